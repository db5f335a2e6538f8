/*
 * Robolectric tests of the diary screen: entries are seeded straight into the database, the diary
 * is opened from the launcher, and its table is read back as text lines while the notes and delete
 * controls of single rows are clicked.
 */
package de.pridavan.diabetes2go.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import de.pridavan.diabetes2go.control.DatabaseManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

public class EntriesTest extends UserRun {

	/**
	 * Finds a row by the text of its second cell, the BZ value; children that are not TableRows
	 * are skipped, and null comes back when no row matches.
	 */
	private static TableRow row(TableLayout table, String bz) {
		for (int i = 0; i < table.getChildCount(); i++)
			if (table.getChildAt(i) instanceof TableRow
					&& bz.equals(((TextView) ((TableRow) table.getChildAt(i)).getChildAt(1)).getText().toString()))
				return (TableRow) table.getChildAt(i);
		return null;
	}

	@Test
	public void diaryGroupsDaysShowsNotesAndDeletes() throws Exception {
		seed("14.12.2026 12:00", 4.9f, 1f, 2, "", 1);
		seed("15.12.2026 08:00", 6.1f, 2f, 3, "", 0);
		seed("15.12.2026 19:00", 8.2f, 3f, 5, "Pizza", 2);
		Entries diary = open(R.string.entries, Entries.class);
		TableLayout table = (TableLayout) diary.findViewById(R.id.tl_entries);
		// Days come newest first and, within a day, entries newest first; each day has its own
		// headline and column header.
		assertEquals(Arrays.asList("15.12.2026", "BZ BE Insulin", "8.2 3.0 5", "6.1 2.0 3",
				"14.12.2026", "BZ BE Insulin", "4.9 1.0 2"), lines(table));

		// Cell 4 holds the notes control, hidden for an entry with empty notes; cell 5 deletes the
		// entry.
		assertEquals(View.INVISIBLE, row(table, "6.1").getChildAt(4).getVisibility());
		row(table, "8.2").getChildAt(4).performClick();
		// idle() runs the queued main-looper work before the dialog is checked.
		idle();
		AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notes.isShowing());
		assertEquals("Pizza", shadowOf(notes).getMessage().toString());

		row(table, "6.1").getChildAt(5).performClick();
		idle();
		assertEquals(Arrays.asList("15.12.2026", "BZ BE Insulin", "8.2 3.0 5",
				"14.12.2026", "BZ BE Insulin", "4.9 1.0 2"), lines(table));
		assertEquals(2, DatabaseManager.getEntryCount());
		assertFalse(diary.isFinishing());
	}

	@Test
	public void deletingTheLastEntryClosesTheDiary() throws Exception {
		seed("15.12.2026 08:00", 6.1f, 2f, 3, "", 0);
		Entries diary = open(R.string.entries, Entries.class);
		row((TableLayout) diary.findViewById(R.id.tl_entries), "6.1").getChildAt(5).performClick();
		// Removing the only remaining entry finishes the screen instead of leaving an empty table.
		assertTrue(diary.isFinishing());
		assertEquals(0, DatabaseManager.getEntryCount());
	}
}
