/*
 * Base class for the view tests: before each test it sets up the launcher, which opens the
 * database, and offers helpers that click buttons by label, type into fields, seed entries and
 * read tables and toasts.
 */
package de.pridavan.diabetes2go.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import de.pridavan.diabetes2go.control.DatabaseManager;
import de.pridavan.diabetes2go.model.Entry;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Starts each run at the launcher and drives the screens as a user does. */
@RunWith(RobolectricTestRunner.class)
public abstract class UserRun {
	protected Start start;

	@Before
	public void openLauncher() {
		// setup() takes Start through creation to resumed, so its onCreate has opened the database
		// before any test code runs.
		start = Robolectric.buildActivity(Start.class).setup().get();
	}

	/** Clicks the launcher's button with that label and opens the screen it starts. */
	protected <T extends Activity> T open(int label, Class<T> screen) {
		click(start, start.getString(label));
		// The intent the button fired is read back rather than followed, then checked and used to
		// build the target screen through its own lifecycle.
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Runs idle() after the click so dialogs, toasts and started screens it caused are in place
	 * when the test looks.
	 */
	protected static void click(Activity activity, String label) {
		Button button = findButton(activity.getWindow().getDecorView(), label);
		button.performClick();
		idle();
	}

	/**
	 * Depth-first search of the view tree for a Button with exactly that text; null when none
	 * matches.
	 */
	private static Button findButton(View view, String label) {
		if (view instanceof Button && label.equals(((Button) view).getText().toString()))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = findButton(((ViewGroup) view).getChildAt(i), label);
				if (found != null) return found;
			}
		return null;
	}

	/**
	 * Sets the text directly, which notifies the field's text listeners at once, with no idle()
	 * needed.
	 */
	protected static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/** A diary entry stored as the app stores it, at "dd.MM.yyyy HH:mm". */
	protected static void seed(String when, float bz, float be, int insulin, String notes, int kind) throws Exception {
		// Parsed in the JVM's default time zone; addEntry must report success, else the test fails
		// at once.
		Date date = new SimpleDateFormat("dd.MM.yyyy HH:mm").parse(when);
		assertTrue(DatabaseManager.addEntry(new Entry(date, bz, be, insulin, notes, (short) kind)));
	}

	/** What a table shows, a line per headline or row, empty cells left out. */
	protected static List<String> lines(TableLayout table) {
		// Each table child gives one line of its shown texts joined by single spaces, and children
		// showing nothing are dropped; a row of 5.5, 2.0, 3 with a hidden notes cell gives "5.5
		// 2.0 3".
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < table.getChildCount(); i++) {
			StringBuilder line = new StringBuilder();
			appendShownText(table.getChildAt(i), line);
			if (line.length() > 0) lines.add(line.toString());
		}
		return lines;
	}

	private static void appendShownText(View view, StringBuilder line) {
		// Only a visible, non-empty TextView or subclass such as Button adds text; the visibility
		// of its parent groups is not checked.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
			line.append(line.length() > 0 ? " " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				appendShownText(((ViewGroup) view).getChildAt(i), line);
	}

	protected static String latestToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void idle() {
		// Runs all work queued on the main looper so the effects of a click are visible.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
