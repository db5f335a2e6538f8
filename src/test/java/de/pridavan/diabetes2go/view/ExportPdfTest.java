/*
 * Robolectric tests of the PDF export: entries are seeded, a December 2026 range is picked on two
 * DatePickers, export is clicked, and the written file is read back with iText to check headlines,
 * rows, the name and the averages. AsyncTasks run inline, so the file exists once the click
 * returns.
 */
package de.pridavan.diabetes2go.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.DatePicker;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import de.pridavan.diabetes2go.control.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.text.DecimalFormat;

public class ExportPdfTest extends UserRun {

	@Before
	public void runExportInline() {
		// Runs every AsyncTask body on the calling thread instead of a pool thread, so the export
		// finishes inside the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Picks the days from begin to end of December 2026 and clicks export. */
	private static void export(ExportPdf screen, int beginDay, int endDay) {
		((DatePicker) screen.findViewById(R.id.dp_date_begin)).updateDate(2026, 11, beginDay);
		((DatePicker) screen.findViewById(R.id.dp_date_end)).updateDate(2026, 11, endDay);
		click(screen, screen.getString(R.string.export));
	}

	/** Exports those days and reads the PDF's text. */
	private static String exportedText(ExportPdf screen, int beginDay, int endDay) throws Exception {
		export(screen, beginDay, endDay);
		// The last dialog the export showed must already be closed again once the export is done.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The file lies in external storage, named by the file_name_pdf string and both dates;
		// begin 10 and end 15 give "<name> 10.12.2026 - 15.12.2026.pdf".
		File pdf = new File(Environment.getExternalStorageDirectory(), String.format("%s %02d.12.2026 - %02d.12.2026.pdf",
				screen.getString(R.string.file_name_pdf), beginDay, endDay));
		PdfReader reader = new PdfReader(pdf.getPath());
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1; a newline after each page keeps text of adjacent pages
		// apart.
		for (int page = 1; page <= reader.getNumberOfPages(); page++)
			text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
		return text.toString();
	}

	@Test
	public void exportWritesTheChosenDaysWithAverages() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PreferenceManager.setName(start, "Anna");
		PreferenceManager.setSurName(start, "Muster");
		seed("09.12.2026 09:00", 11.1f, 4f, 7, "", 3);
		seed("10.12.2026 08:00", 5.2f, 1f, 2, "", 0);
		seed("14.12.2026 12:30", 6.3f, 2f, 3, "", 1);
		seed("15.12.2026 18:45", 8.4f, 3f, 5, "", 2);
		ExportPdf screen = open(R.string.export_pdf, ExportPdf.class);
		String text = exportedText(screen, 10, 15);

		assertTrue(text, text.contains("10.12.2026 " + screen.getString(R.string.my_diabetes2go_diary_to) + " 15.12.2026"));
		assertTrue(text, text.contains("Anna") && text.contains("Muster"));
		// The range is inclusive at both ends and dates are listed newest first, each with its own
		// headline and column header.
		assertTrue(text, text.contains("15.12.2026\nUhrzeit Blutzucker Broteinheiten Insulineinheiten\n18:45 8.4 3.0 5\n"
				+ "14.12.2026\nUhrzeit Blutzucker Broteinheiten Insulineinheiten\n12:30 6.3 2.0 3\n"
				+ "10.12.2026\nUhrzeit Blutzucker Broteinheiten Insulineinheiten\n08:00 5.2 1.0 2"));
		// The 9th lies outside the range, so neither its date nor its BZ may appear.
		assertFalse(text, text.contains("09.12.2026") || text.contains("11.1"));
		DecimalFormat f = new DecimalFormat("#0.00");
		// Only the three entries in range count: (5.2 + 6.3 + 8.4) / 3 gives 6.63 with two
		// decimals.
		assertTrue(text, text.contains(screen.getString(R.string.average_bz_overall) + " " + f.format((5.2f + 6.3f + 8.4f) / 3.0)));
		assertTrue(text, text.contains(screen.getString(R.string.average_bz_lunch) + " " + f.format(6.3f)));
		// The only default-kind entry is outside the range, so no default average line is written.
		assertFalse(text, text.contains(screen.getString(R.string.average_bz_default)));
	}

	@Test
	public void sameWeekdayOnTwoDatesGetsTwoHeadlines() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The 7th and 14th are a week apart, on the same weekday, yet each date keeps its own
		// headline.
		seed("07.12.2026 08:00", 5.0f, 1f, 2, "", 0);
		seed("14.12.2026 08:00", 6.0f, 1f, 2, "", 0);
		String text = exportedText(open(R.string.export_pdf, ExportPdf.class), 7, 14);
		assertTrue(text, text.contains("14.12.2026\nUhrzeit Blutzucker Broteinheiten Insulineinheiten\n08:00 6.0 1.0 2\n"
				+ "07.12.2026\nUhrzeit Blutzucker Broteinheiten Insulineinheiten\n08:00 5.0 1.0 2"));
	}

	@Test
	public void exportRefusesWithoutStorageOrEntries() throws Exception {
		seed("20.12.2026 09:00", 11.1f, 4f, 7, "", 3);
		ExportPdf screen = open(R.string.export_pdf, ExportPdf.class);
		// Storage is not mounted yet, so export stops with the storage toast.
		click(screen, screen.getString(R.string.export));
		assertEquals(screen.getString(R.string.cannot_write_external_storage), latestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		export(screen, 10, 15);
		assertEquals(screen.getString(R.string.no_entries_for_selected_dates), latestToast());
		// The only entry, on the 20th, is outside 10 to 15, so export stops before any dialog is
		// shown.
		assertNull(ShadowDialog.getLatestDialog());
	}
}
