/*
 * Robolectric tests of the settings screen, driven through its preference list: a row is tapped by
 * key, its dialog answered, and the result checked in PreferenceManager and in the summaries shown
 * on the next visit. They also cover the BZ unit switch converting stored entries and the guarded
 * delete-all action.
 */
package de.pridavan.diabetes2go.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import de.pridavan.diabetes2go.control.DatabaseManager;
import de.pridavan.diabetes2go.control.PreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

@SuppressWarnings("deprecation")
public class OptionsTest extends UserRun {

	/** Taps the row of that setting and returns the dialog it opens. */
	private static AlertDialog tap(Options options, String key) {
		ListView list = options.getListView();
		ListAdapter adapter = list.getAdapter();
		// Every row whose key matches is clicked; idle() then lets the opened dialog show before
		// the latest alert dialog is returned.
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				shadowOf(list).performItemClick(i);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Picks the item at that index in the list dialog the row opens.
	 */
	private static void choose(Options options, String key, int item) {
		shadowOf(tap(options, key)).clickOnItem(item);
		idle();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static String summary(Options options, String key) {
		return options.findPreference(key).getSummary().toString();
	}

	@Test
	public void settingsAreStoredAndShownOnTheNextVisit() {
		Options options = open(R.string.options, Options.class);
		choose(options, "breakfast_begin", 6);
		choose(options, "be_factor_lunch", 2);
		choose(options, "flush_scheme_too_high", 1);
		AlertDialog name = tap(options, "name");
		((EditTextPreference) options.findPreference("name")).getEditText().setText("Anna");
		press(name, AlertDialog.BUTTON_POSITIVE);
		// List indices map to stored values: item 6 gives breakfast from hour 6, item 2 a lunch
		// factor of 1.5, item 1 a too-high step of 2.
		assertEquals(6, PreferenceManager.getBreakfastTime(start)[0]);
		assertEquals(1.5f, PreferenceManager.getBeFactorLunch(start), 0);
		assertEquals(2, PreferenceManager.getFlushScheme(start, true));
		assertEquals("Anna", PreferenceManager.getName(start));
		options.finish();

		options = open(R.string.options, Options.class);
		assertEquals("6 Uhr", summary(options, "breakfast_begin"));
		assertEquals("1.5", summary(options, "be_factor_lunch"));
		assertEquals("2", summary(options, "flush_scheme_too_high"));
		assertEquals("mmol/l", summary(options, "measurement"));
		assertEquals("Anna", ((EditTextPreference) options.findPreference("name")).getText());
	}

	@Test
	public void unitChangeConvertsStoredBzOnce() throws Exception {
		seed("15.12.2026 08:00", 5.5f, 2f, 3, "", 0);
		Options options = open(R.string.options, Options.class);
		choose(options, "measurement", 1);
		// 5.5 mmol/l becomes 99 mg/dl, a factor of 18.
		assertEquals(99f, DatabaseManager.getAllEntries().get(0).bz, 0.01);
		choose(options, "measurement", 1);
		// Choosing mg/dl again leaves 99 unchanged, so a repeated pick does not convert a second
		// time.
		assertEquals(99f, DatabaseManager.getAllEntries().get(0).bz, 0.01);
		assertEquals("mg/dl", summary(options, "measurement"));
		choose(options, "measurement", 0);
		// Switching back to mmol/l restores 5.5 and stores unit 0.
		assertEquals(5.5f, DatabaseManager.getAllEntries().get(0).bz, 0.01);
		assertEquals(0, PreferenceManager.getMeasurement(start));
	}

	@Test
	public void deleteAllDataAsksFirstAndIsOffForAnEmptyDiary() throws Exception {
		Options options = open(R.string.options, Options.class);
		// With no entries the delete-all row starts disabled.
		assertFalse(options.findPreference("delete_all_data").isEnabled());
		options.finish();

		seed("15.12.2026 08:00", 5.5f, 2f, 3, "", 0);
		options = open(R.string.options, Options.class);
		Preference deleteAll = options.findPreference("delete_all_data");
		assertTrue(deleteAll.isEnabled());
		// The negative button cancels, leaving the entry in place.
		press(tap(options, "delete_all_data"), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, DatabaseManager.getEntryCount());

		press(tap(options, "delete_all_data"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, DatabaseManager.getEntryCount());
		assertEquals(options.getString(R.string.delete_all_data_successful), latestToast());
		// The same preference object becomes disabled once the diary is empty, without reopening
		// the screen.
		assertFalse(deleteAll.isEnabled());
	}
}
