/*
 * Exports the blood-sugar diary entries between two dates picked on screen into a PDF file on
 * external storage. A click first checks that storage is mounted. makePdf then reads the picker
 * dates, loads the entries from DatabaseManager and hands the writing to a background task, which
 * opens an iText Document kept in a shared field. The summary block with title, name, BE factors
 * and averages is written first. Each entry then becomes a four-column row, with a date heading
 * and a header table opened whenever the day changes. A progress dialog is shown before the task
 * and dismissed when it ends, including after an error.
 */
package de.pridavan.diabetes2go.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import de.pridavan.diabetes2go.control.DatabaseManager;
import de.pridavan.diabetes2go.control.PreferenceManager;
import de.pridavan.diabetes2go.model.Entry;

import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ExportPdf extends Activity {
	/**
	 * Root of external storage with a trailing slash; the exported file name is appended directly
	 * to it.
	 */
	private final String PATH = Environment.getExternalStorageDirectory().getPath() + "/";
	private final String DATE_PATTERN = "dd.MM.yyyy";
	private final String TIME_PATTERN = "HH:mm";
	
	/**
	 * Bounds of the green band used in addTableRow: the lower bound is inclusive and the upper
	 * exclusive, so 4.0 is green and 7.0 is red.
	 */
	private final float NORMAL_BZ_MIN = 4f;
	private final float NORMAL_BZ_MAX = 7f;
	
	private final int TEXT_SIZE_HEADLINE = 16;
	private final int TEXT_SIZE_DATE = 16;
	private final int TEXT_SIZE_HEADER = 12;
	private final int TEXT_SIZE_DEFAULT_INFO = 10;
	
	/**
	 * Set by the background task in makePdf and used by every add method, so those methods only
	 * work between document.open() and close().
	 */
	private Document document = null;
	private ProgressDialog progressDialog = null;
	
	private DatePicker dp_date_begin = null;
	private DatePicker dp_date_end = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_pdf);
        
        this.dp_date_begin = (DatePicker) findViewById(R.id.dp_date_begin);
        this.dp_date_end = (DatePicker) findViewById(R.id.dp_date_end);
    }
    
    /**
	 * Lässt für eine bestimmte Zeit ein Toast der übergebenen Länge anzeigen.
	 * @param message Anzuzeigende Nachricht.
	 * @param length Anzuzeigende Zeit.
	 */
	private void showToast(String message, int length) {
		Toast toast = Toast.makeText(this, message, length);
		// Reaches into the toast's default view, a LinearLayout whose first child is the TextView,
		// to center the message text horizontally.
		final TextView tv = (TextView) ((LinearLayout) toast.getView()).getChildAt(0);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		toast.show();
	}
	
	/**
	 * Prüft, ob der Externe Speicher beschreibbar ist.
	 * @return true, falls der Speicher beschreibbar ist, andernfalls false.
	 */
	private boolean externalStorageWritable() {
	    // Only the fully mounted state counts; a read-only mount reports a different state and
	    // yields false.
	    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Hinzufügen des Tabellenkopfes.
	 * @throws Exception
	 */
	private void addTableHeader() throws Exception {
		// Each call adds its own four-column table, so the header and every row are separate
		// tables stacked in the document that line up because they share the column count.
		PdfPTable table = new PdfPTable(4);
		
		// One cell object is reused, so the font, gray background and centering set here apply to
		// all four labels.
		PdfPCell cell = new PdfPCell();
        cell.setPhrase(new Phrase("Uhrzeit", FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_HEADER, Font.BOLD, BaseColor.BLACK)));
        cell.setBackgroundColor(BaseColor.LIGHT_GRAY);
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell.setPhrase(new Phrase("Blutzucker", FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_HEADER, Font.BOLD, BaseColor.BLACK)));
        table.addCell(cell);
        cell.setPhrase(new Phrase("Broteinheiten", FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_HEADER, Font.BOLD, BaseColor.BLACK)));
        table.addCell(cell);
        cell.setPhrase(new Phrase("Insulineinheiten", FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_HEADER, Font.BOLD, BaseColor.BLACK)));
        table.addCell(cell);
        
		this.document.add(table);
	}
	
	/**
	 * Hinzufügen einer Tabellenzeile zur Tabelle.
	 * @param entry Der einzufügende Eintrag.
	 * @throws Exception
	 */
	private void addTableRow(Entry entry) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(this.TIME_PATTERN);
		PdfPTable table = new PdfPTable(4);
		
		// As in the header, the same cell is reconfigured for each column, so its settings carry
		// forward into the later columns.
		PdfPCell cell = new PdfPCell();
        cell.setPhrase(new Phrase(sdf.format(entry.date)));
        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
        table.addCell(cell);
        cell.setPhrase(new Phrase(entry.bz + ""));
        // Only the blood-sugar column is coloured: below 4 blue, from 4 up to under 7 green, 7 and
        // above red.
        if (entry.bz >= NORMAL_BZ_MIN && entry.bz < NORMAL_BZ_MAX) // Im bzNormal
        	cell.setBackgroundColor(BaseColor.GREEN);
        else if (entry.bz < NORMAL_BZ_MIN) // Im bzNiedrig
        	cell.setBackgroundColor(BaseColor.BLUE);
        else // bzHoch
        	cell.setBackgroundColor(BaseColor.RED);
        table.addCell(cell);
        cell.setPhrase(new Phrase(entry.be + ""));
        // Resets the colour left over from the blood-sugar cell so the BE and insulin columns stay
        // white.
        cell.setBackgroundColor(BaseColor.WHITE);
        table.addCell(cell);
        cell.setPhrase(new Phrase(entry.insulin + ""));
        table.addCell(cell);
        
		this.document.add(table);
	}
	
	/**
	 * Fügt allgemeine Informationen zur PDF-Datei hinzu.
	 * @param entries Liste an Einträgen zu Berechnungszwecke.
	 * @param date_begin Startdatum für die Berechnungen.
	 * @param date_end Enddatum für die Berechnungen.
	 * @throws Exception
	 */
	private void addDefaultInformationParagraphs(ArrayList<Entry> entries, Date date_begin, Date date_end) throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat(this.DATE_PATTERN);
		// Two decimal places with at least one integer digit, using the device locale's separator,
		// so an average of 5.5 prints as 5.50 or 5,50.
		DecimalFormat f = new DecimalFormat("#0.00");
		
		// Berechnen der Durchschnittwerte
		double average_bz_overall = 0, average_bz_breakfast = 0, average_bz_lunch = 0, average_bz_supper = 0, average_bz_default = 0;
		double count_entries_breakfast = 0, count_entries_lunch = 0, count_entries_supper = 0, count_entries_default = 0;
		
		// Sums blood sugar into one total per kind of meal and into an overall total; a kindOfMeal
		// outside 0 to 3 adds to no sum.
		for (int i = 0; i < entries.size(); i++) {
			switch (entries.get(i).kindOfMeal) {
			case 0: // Frühstück
				average_bz_breakfast += entries.get(i).bz;
				average_bz_overall += entries.get(i).bz;
				count_entries_breakfast++;
				break;
				
			case 1: // Mittagessen
				average_bz_lunch += entries.get(i).bz;
				average_bz_overall += entries.get(i).bz;
				count_entries_lunch++;
				break;
				
			case 2: // Abendessen
				average_bz_supper += entries.get(i).bz;
				average_bz_overall += entries.get(i).bz;
				count_entries_supper++;
				break;
				
			case 3: // Sonstige
				average_bz_default += entries.get(i).bz;
				average_bz_overall += entries.get(i).bz;
				count_entries_default++;
				break;
			}
		}
		
		// The overall sum is divided by the full list size, which makePdf keeps nonzero. Each meal
		// average is divided only when that meal has entries; otherwise it stays 0 and is not
		// printed. Example: breakfast readings 5.0 and 7.0 give 6.00.
		average_bz_overall /= entries.size();
		if (count_entries_breakfast != 0)
			average_bz_breakfast /= count_entries_breakfast;
		if (count_entries_lunch != 0)
			average_bz_lunch /= count_entries_lunch;
		if (count_entries_supper != 0)
			average_bz_supper /= count_entries_supper;
		if (count_entries_default != 0)
			average_bz_default /= count_entries_default;
		
		// Überschrift und Datumsspanne
        Paragraph paragraph = new Paragraph(getString(R.string.my_diabetes2go_diary_from) + " " + sdf.format(date_begin) + " " + getString(R.string.my_diabetes2go_diary_to) + " " + sdf.format(date_end), FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_HEADLINE, Font.BOLD, BaseColor.BLACK));
        paragraph.setAlignment(Element.ALIGN_CENTER);
        this.document.add(paragraph);
        this.document.add(Chunk.NEWLINE);
        this.document.add(Chunk.NEWLINE);
        
        // Info Vorname
        if (PreferenceManager.getName(this.getApplicationContext()) != null) {
        	// Name and surname lines appear only when the preference value is non-null; each
        	// getter is called twice, once to test and once to print.
        	paragraph = new Paragraph(getString(R.string.name) + " " + PreferenceManager.getName(this.getApplicationContext()), FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_DEFAULT_INFO, Font.BOLD, BaseColor.BLACK));
        	paragraph.setAlignment(Element.ALIGN_LEFT);
        	this.document.add(paragraph);
        }
        
        // Info Familienname
        if (PreferenceManager.getSurName(this.getApplicationContext()) != null) {
        	paragraph = new Paragraph(getString(R.string.surname) + " " + PreferenceManager.getSurName(this.getApplicationContext()), FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_DEFAULT_INFO, Font.BOLD, BaseColor.BLACK));
        	paragraph.setAlignment(Element.ALIGN_LEFT);
        	this.document.add(paragraph);
        }
        
        this.document.add(Chunk.NEWLINE);
        
        // Info BE-Faktoren
        paragraph = new Paragraph(getString(R.string.be_factors_pdf) + " " + PreferenceManager.getBeFactorBreakfast(this.getApplicationContext()) + ", " + PreferenceManager.getBeFactorLunch(this.getApplicationContext()) + ", " + PreferenceManager.getBeFactorSupper(this.getApplicationContext()) + ", " + PreferenceManager.getBeFactorDefault(this.getApplicationContext()), FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_DEFAULT_INFO, Font.BOLD, BaseColor.BLACK));
        paragraph.setAlignment(Element.ALIGN_LEFT);
        this.document.add(paragraph);
        
        this.document.add(Chunk.NEWLINE);
        
        // Info Average Blutzucker over all
        paragraph = new Paragraph(getString(R.string.average_bz_overall) + " " + f.format(average_bz_overall), FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_DEFAULT_INFO, Font.BOLD, BaseColor.BLACK));
        paragraph.setAlignment(Element.ALIGN_LEFT);
        this.document.add(paragraph);
        
        // Info Durchschnittliche Blutzuckerwerte zum Frühstück
        if (count_entries_breakfast != 0) {
        	// Each per-meal line is skipped when that meal had no entries, matching the guarded
        	// divisions above.
        	paragraph = new Paragraph(getString(R.string.average_bz_breakfast) + " " + f.format(average_bz_breakfast), FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_DEFAULT_INFO, Font.BOLD, BaseColor.BLACK));
	        paragraph.setAlignment(Element.ALIGN_LEFT);
	        this.document.add(paragraph);
        }
        
        // Info Durchschnittliche Blutzuckerwerte zum Mittagessen
        if (count_entries_lunch != 0) {
        	paragraph = new Paragraph(getString(R.string.average_bz_lunch) + " " + f.format(average_bz_lunch), FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_DEFAULT_INFO, Font.BOLD, BaseColor.BLACK));
	        paragraph.setAlignment(Element.ALIGN_LEFT);
	        this.document.add(paragraph);
        }
        
        // Info Durchschnittliche Blutzuckerwerte zum Abendessen
        if (count_entries_supper != 0) {
        	paragraph = new Paragraph(getString(R.string.average_bz_supper) + " " + f.format(average_bz_supper), FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_DEFAULT_INFO, Font.BOLD, BaseColor.BLACK));
	        paragraph.setAlignment(Element.ALIGN_LEFT);
	        this.document.add(paragraph);
        }
        
        // Info Durchschnittliche Blutzuckerwerte des restlichen Tages
        if (count_entries_default != 0) {
        	paragraph = new Paragraph(getString(R.string.average_bz_default) + " " + f.format(average_bz_default), FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_DEFAULT_INFO, Font.BOLD, BaseColor.BLACK));
	        paragraph.setAlignment(Element.ALIGN_LEFT);
	        this.document.add(paragraph);
        }
        
        this.document.add(Chunk.NEWLINE);
        this.document.add(Chunk.NEWLINE);
	}
	
	/**
	 * Fügt den Titel eines Tages hinzu.
	 * @param entry Der einzufügende Eintrag.
	 * @throws Exception
	 */
	private void addDateParagraph(Entry entry) throws Exception {
		// Formats only the day part of the entry's date, so all entries of one day share this
		// heading.
		SimpleDateFormat sdf = new SimpleDateFormat(this.DATE_PATTERN);
		
		Paragraph paragraph = new Paragraph(sdf.format(entry.date), FontFactory.getFont(FontFactory.HELVETICA, TEXT_SIZE_DATE, Font.BOLD, BaseColor.BLACK));
        paragraph.setAlignment(Element.ALIGN_CENTER);
        this.document.add(paragraph);
	}
	
	/**
	 * Erstellt die PDF-Datei für den gewählten Zeitraum.
	 */
	private void makePdf() {
		// Builds midnight dates from the pickers. Date counts years from 1900 and, like
		// DatePicker, months from 0, so only the year needs adjusting.
		final Date date_begin = new Date(dp_date_begin.getYear() - 1900, dp_date_begin.getMonth(), dp_date_begin.getDayOfMonth());
		final Date date_end = new Date(dp_date_end.getYear() - 1900, dp_date_end.getMonth(), dp_date_end.getDayOfMonth());
		final ArrayList<Entry> entries = DatabaseManager.getEntriesBetweenDates(date_begin, date_end);
		// Returning before any file or dialog is created keeps the later division by
		// entries.size() from seeing zero.
		if (entries.size() == 0) {
			showToast(getString(R.string.no_entries_for_selected_dates), Toast.LENGTH_LONG);
			return;
		}
		
		// The division is integer division before rounding. For example, 30 entries give 3 per
		// entry, so the bar ends at 90. More than 100 entries give 1 each, so the bar is full from
		// the 100th entry on.
		final int increment = Math.max(1, Math.round(100 / entries.size()));

		// Shared by the file name and the day-change test in the loop, so a new date heading
		// appears whenever the dd.MM.yyyy text differs.
		final SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		
		// Shown on the UI thread before the task starts and dismissed only in onPostExecute.
		showProgressDialog();
		
		new AsyncTask<Void, Void, Void>() {
			
			@Override
			protected Void doInBackground(Void... arg0) {
				// Any exception from creating the file or from iText ends the export, shows an
				// error toast and logs the message; the dialog is still dismissed afterwards.
				try {
					document = new Document();
					
					// Binds the document to a file named from the app string, the begin date and
					// the end date, as "<name> <begin> - <end>.pdf"; an existing file of that name
					// is overwritten.
					PdfWriter.getInstance(document, new FileOutputStream(PATH + getString(R.string.file_name_pdf) + " " + sdf.format(date_begin) + " - " + sdf.format(date_end) + ".pdf"));
					
					// Must come before every add call, and the summary block is written before any
					// table.
					document.open();
					addDefaultInformationParagraphs(entries, date_begin, date_end);
					
					int i = 0;
					while (i < entries.size()) {
						// A date heading and a fresh header table start whenever the formatted day
						// differs from the previous entry's. Each run of entries in list order that
						// shares that day forms one block.
						if (i == 0 || !sdf.format(entries.get(i - 1).date).equals(sdf.format(entries.get(i).date))) {
							addDateParagraph(entries.get(i));
							addTableHeader();
							addTableRow(entries.get(i));
						}
						else
							addTableRow(entries.get(i));
						
						// Advances the bar once per entry by the step computed before the task
						// started.
						incrementProgressBy(increment);
						
						i++;
					}
				} catch (Exception e) {
					// Toasts dürfen nur im UI-Thread angezeigt werden
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast(getString(R.string.error_export), Toast.LENGTH_SHORT);
						}
					});
					Log.d("DIABETES2GO", "Fehler beim Exportieren: " + e.getMessage());
				}
				finally {
					// Closing finishes the PDF; the isOpen check skips it when open() was never
					// reached.
					if (document != null && document.isOpen())
						document.close();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after doInBackground returns, whether or not the export
				// failed.
				dismissProgressDialog();
			}
		}.execute();
	}
	
	/**
	 * Anzeigen des ProgressDialogs.
	 */
	private void showProgressDialog() {
		this.progressDialog = new ProgressDialog(this);
		this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.progressDialog.setMessage(getString(R.string.please_wait));
		// Not cancelable, so the user cannot dismiss it while the task is writing.
		this.progressDialog.setCancelable(false);
		this.progressDialog.show();
	}
	
	/**
	 * Schließen des ProgressDialogs, falls dieser angezeigt wird.
	 */
	private void dismissProgressDialog() {
		// Guards against a dialog that was never created or has already been dismissed.
		if (this.progressDialog != null && this.progressDialog.isShowing())
			this.progressDialog.dismiss();
	}
	
	/**
	 * Verändern des angezeigten Werts des ProgressDialogs.
	 * @param inc Anzahl an Inkrementierungen.
	 */
	private void incrementProgressBy(int inc) {
		// Progress updates are ignored once the dialog is no longer showing.
		if (this.progressDialog != null && this.progressDialog.isShowing())
			this.progressDialog.incrementProgressBy(inc);
	}
    
    /**
     * OnClick Listener.
     * @param v Auslöser.
     */
    public void onClick_exportPdf(View v) {
    	// Click handler: checks storage before any date is read or any file is opened.
    	if (externalStorageWritable())
    		makePdf();
		else
			showToast(getString(R.string.cannot_write_external_storage), Toast.LENGTH_SHORT);
    }
}
