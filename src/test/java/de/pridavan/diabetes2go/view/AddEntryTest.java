/*
 * Robolectric tests of the add-entry screen, opened from the launcher through UserRun: they set BE
 * factors, flush schemes, meal times and the unit through PreferenceManager, type into the fields
 * and check the insulin suggestion, the toast after saving, and what reaches the database and the
 * diary. Settings changed while the screen is open take effect on the next typed value.
 */
package de.pridavan.diabetes2go.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TableLayout;

import de.pridavan.diabetes2go.control.DatabaseManager;
import de.pridavan.diabetes2go.control.PreferenceManager;
import de.pridavan.diabetes2go.model.Entry;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class AddEntryTest extends UserRun {

	private Context app() {
		return start.getApplicationContext();
	}

	/**
	 * Sets the same BE factor for all four meal slots, so the suggestion no longer depends on the
	 * time of day the test runs.
	 */
	private void allFactors(float factor) {
		PreferenceManager.setBeFactorBreakfast(app(), factor);
		PreferenceManager.setBeFactorLunch(app(), factor);
		PreferenceManager.setBeFactorSupper(app(), factor);
		PreferenceManager.setBeFactorDefault(app(), factor);
	}

	@Test
	public void savedEntryShowsInTheDiary() {
		allFactors(1.5f);
		AddEntry screen = open(R.string.add_entry, AddEntry.class);
		// The date field starts at now and ends in " Uhr"; only the date part is compared, so the
		// current minute cannot break the check.
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		assertTrue(text(screen, R.id.et_date).startsWith(today) && text(screen, R.id.et_date).endsWith(" Uhr"));

		type(screen, R.id.et_bz, "5.5");
		type(screen, R.id.et_be, "2");
		// BE 2 times factor 1.5 gives the 3 units suggested.
		assertEquals("3", text(screen, R.id.et_insulin));
		type(screen, R.id.et_notes, "Apfel");
		click(screen, screen.getString(R.string.save));

		assertEquals(screen.getString(R.string.add_entry_successful), latestToast());
		assertTrue(screen.isFinishing());
		Entry saved = DatabaseManager.getAllEntries().get(0);
		assertEquals("Apfel", saved.notes);
		assertEquals(3, saved.kindOfMeal); // no meal times set: rest of the day
		Entries diary = open(R.string.entries, Entries.class);
		// The diary shows a date headline, a column header, then the row; BE is printed as a
		// float, hence 2.0.
		assertEquals(Arrays.asList(today, "BZ BE Insulin", "5.5 2.0 3"),
				lines((TableLayout) diary.findViewById(R.id.tl_entries)));
	}

	@Test
	public void suggestionCorrectsLowAndHighBzByFlushScheme() {
		allFactors(1.5f);
		// Sets 1 as the step for a too-high BZ and 2 for a too-low one, applied to the base of 3
		// from BE 2 and factor 1.5.
		PreferenceManager.setFlushScheme(app(), 1, true);
		PreferenceManager.setFlushScheme(app(), 2, false);
		AddEntry screen = open(R.string.add_entry, AddEntry.class);
		type(screen, R.id.et_be, "2");
		type(screen, R.id.et_bz, "9.5"); // 3 + three steps of 1 above 7 mmol/l
		assertEquals("6", text(screen, R.id.et_insulin));
		type(screen, R.id.et_bz, "3"); // 3 - four steps of 2 below 7: never below 0
		assertEquals("0", text(screen, R.id.et_insulin));
		// A comma is not taken as the decimal separator, so the suggestion shows # instead of a
		// number.
		type(screen, R.id.et_bz, "5,5");
		assertEquals("#", text(screen, R.id.et_insulin));
		type(screen, R.id.et_be, "");
		assertEquals("", text(screen, R.id.et_insulin));

		PreferenceManager.setMeasurement(app(), 1);
		type(screen, R.id.et_be, "2");
		type(screen, R.id.et_bz, "200"); // 3 + five steps of 18 above 120 mg/dl
		assertEquals("8", text(screen, R.id.et_insulin));
		type(screen, R.id.et_bz, "100"); // normal in mg/dl
		assertEquals("3", text(screen, R.id.et_insulin));
	}

	@Test
	public void factorComesFromTheFirstMealSlotCoveringNow() {
		// Distinct factors 1 to 4 let the suggestion, BE 2 times the factor, reveal the chosen
		// slot: 8 from the default, 6 supper, 4 lunch, 2 breakfast.
		PreferenceManager.setBeFactorBreakfast(app(), 1f);
		PreferenceManager.setBeFactorLunch(app(), 2f);
		PreferenceManager.setBeFactorSupper(app(), 3f);
		PreferenceManager.setBeFactorDefault(app(), 4f);
		AddEntry screen = open(R.string.add_entry, AddEntry.class);
		type(screen, R.id.et_be, "2");
		type(screen, R.id.et_bz, "5.5"); // no meal times: rest of the day
		assertEquals("8", text(screen, R.id.et_insulin));
		// A slot from hour 0 to 24 covers any time of day, so the result does not depend on the
		// clock.
		PreferenceManager.setSupperTime(app(), 0, true);
		PreferenceManager.setSupperTime(app(), 24, false);
		type(screen, R.id.et_bz, "5.5");
		assertEquals("6", text(screen, R.id.et_insulin));
		PreferenceManager.setLunchTime(app(), 0, true);
		PreferenceManager.setLunchTime(app(), 24, false);
		type(screen, R.id.et_bz, "5.5"); // lunch is tested before supper
		assertEquals("4", text(screen, R.id.et_insulin));
		// With all three slots covering now, breakfast wins over lunch and supper.
		PreferenceManager.setBreakfastTime(app(), 0, true);
		PreferenceManager.setBreakfastTime(app(), 24, false);
		type(screen, R.id.et_bz, "5.5");
		assertEquals("2", text(screen, R.id.et_insulin));
	}

	@Test
	public void savingRefusesMissingOrImplausibleValues() {
		allFactors(1.5f);
		AddEntry screen = open(R.string.add_entry, AddEntry.class);
		type(screen, R.id.et_bz, "5.5");
		// BE left empty triggers the required-fields toast even though BZ is set.
		click(screen, screen.getString(R.string.save));
		assertEquals(screen.getString(R.string.fill_required_fields), latestToast());

		type(screen, R.id.et_be, "2");
		// A BZ of zero is refused with its own message, separate from the generic error.
		type(screen, R.id.et_bz, "0");
		click(screen, screen.getString(R.string.save));
		assertEquals(screen.getString(R.string.bz_must_not_be_zero), latestToast());

		type(screen, R.id.et_bz, "5,5");
		click(screen, screen.getString(R.string.save));
		assertEquals(screen.getString(R.string.error), latestToast());

		assertFalse(screen.isFinishing());
		assertEquals(0, DatabaseManager.getEntryCount());
	}
}
