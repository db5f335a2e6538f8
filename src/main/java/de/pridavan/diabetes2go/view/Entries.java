/*
 * Shows every entry from DatabaseManager in one table, grouped by calendar day. onCreate builds
 * two shared click listeners and then calls fillEntries. fillEntries clears the table and rebuilds
 * it, adding a date headline and a column header for each new day and then one data row per entry.
 * The notes and delete images of a row carry the entry's position in the entries list as their
 * view id, and the listeners use that id to look the entry up again. Deleting an entry rebuilds
 * the table, or closes the activity once no entries remain.
 */
package de.pridavan.diabetes2go.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import de.pridavan.diabetes2go.R;
import de.pridavan.diabetes2go.control.DatabaseManager;
import de.pridavan.diabetes2go.model.Entry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class Entries extends Activity {

	// members
	private final String DATE_PATTERN = "dd.MM.yyyy";
	private final short TEXT_SIZE_ENTRY = 24;
	private final short TEXT_SIZE_DATE = 24;
	private final short TEXT_SIZE_TABLE_HEADER = 20;
	private TableLayout tl_entries = null;
	/**
	 * Indexed by list position; the ids on the row images are these positions, so the list must be
	 * reloaded whenever the table is rebuilt, as fillEntries does.
	 */
	private ArrayList<Entry> entries = null;
	/**
	 * Created once in onCreate and shared by every row; a click is matched to its row only through
	 * the clicked view's id.
	 */
	private MyOnDeleteButtonClickListener myOnDeleteButtonClickListener = null;
	private MyOnNotesButtonClickListener myOnNotesButtonClickListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.entries);
		
		// The table and both listeners must exist before fillEntries runs, because addDataRow adds
		// views to tl_entries and attaches the listeners to each row.
		tl_entries = (TableLayout)findViewById(R.id.tl_entries);
		myOnDeleteButtonClickListener = new MyOnDeleteButtonClickListener();
		myOnNotesButtonClickListener = new MyOnNotesButtonClickListener();
		
		fillEntries();
	} // onCreate
	
	/**
	 * For any day after the first, a black separator 2 pixels high comes before the date, and the
	 * date gets 10 pixels of top padding. The first day's headline therefore has no line above it.
	 */
	private void addDateHeadline(Entry entry, boolean isFirstDate) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
		TableRow.LayoutParams lp_tv = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lp_tv.gravity = Gravity.CENTER_VERTICAL;
		TextView tv_date = new TextView(this);
		if(!isFirstDate) {
			TextView tv_separator = new TextView(this);
			TableRow.LayoutParams lp_tv_separator = new TableRow.LayoutParams(
					LayoutParams.FILL_PARENT,
					2);
			tv_separator.setLayoutParams(lp_tv_separator);
			tv_separator.setBackgroundColor(Color.BLACK);
			tl_entries.addView(tv_separator);
			tv_date.setPadding(0, 10, 0, 0);
		} // if
		tv_date.setLayoutParams(lp_tv);
		tv_date.setTypeface(null, Typeface.BOLD);
		tv_date.setTextSize(TEXT_SIZE_DATE);
		tv_date.setTextColor(Color.BLACK);
		tv_date.setText(dateFormat.format(entry.date));
		tl_entries.addView(tv_date);
	} // addDateHeadline
	
	/**
	 * Builds a six-cell header in columns 0 to 5, matching the data rows. The kind, notes and
	 * delete cells are INVISIBLE rather than GONE, so they still take up space and the BZ, BE and
	 * insulin labels stay above their data columns.
	 */
	private void addTableHeader() {
		TableRow.LayoutParams lp_tv = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_tv.setMargins(0, 2, 0, 2);
		lp_tv.column = 0;
		lp_tv.weight = 16;	
		TextView tv_kind = new TextView(this);
		tv_kind.setLayoutParams(lp_tv);
		tv_kind.setTypeface(null, Typeface.ITALIC);
		tv_kind.setGravity(Gravity.CENTER);
		tv_kind.setTextSize(TEXT_SIZE_TABLE_HEADER);
		tv_kind.setTextColor(Color.BLACK);
		tv_kind.setVisibility(View.INVISIBLE);
		
		TextView tv_bz = new TextView(this);
		lp_tv.column = 1;
		tv_bz.setLayoutParams(lp_tv);
		tv_bz.setTypeface(null, Typeface.ITALIC);
		tv_bz.setGravity(Gravity.CENTER);
		tv_bz.setTextSize(TEXT_SIZE_TABLE_HEADER);
		tv_bz.setTextColor(Color.BLACK);
		tv_bz.setText(getString(R.string.bz));
		
		TextView tv_be = new TextView(this);
		lp_tv.column = 2;
		tv_be.setLayoutParams(lp_tv);
		tv_be.setTypeface(null, Typeface.ITALIC);
		tv_be.setGravity(Gravity.CENTER);
		tv_be.setTextSize(TEXT_SIZE_TABLE_HEADER);
		tv_be.setTextColor(Color.BLACK);
		tv_be.setText(getString(R.string.be));
		
		TextView tv_insulin = new TextView(this);
		lp_tv.column = 3;
		tv_insulin.setLayoutParams(lp_tv);
		tv_insulin.setTypeface(null, Typeface.ITALIC);
		tv_insulin.setGravity(Gravity.CENTER);
		tv_insulin.setTextSize(TEXT_SIZE_TABLE_HEADER);
		tv_insulin.setTextColor(Color.BLACK);
		tv_insulin.setText(getString(R.string.insulin));		
		
		TextView tv_notes = new TextView(this);
		lp_tv.column = 4;
		tv_notes.setLayoutParams(lp_tv);
		tv_notes.setTypeface(null, Typeface.ITALIC);
		tv_notes.setGravity(Gravity.CENTER);
		tv_notes.setTextSize(TEXT_SIZE_TABLE_HEADER);
		tv_notes.setTextColor(Color.BLACK);
		tv_notes.setVisibility(View.INVISIBLE);
		
		TextView tv_delete = new TextView(this);
		lp_tv.column = 5;
		tv_delete.setLayoutParams(lp_tv);
		tv_delete.setTypeface(null, Typeface.ITALIC);
		tv_delete.setGravity(Gravity.CENTER);
		tv_delete.setTextSize(TEXT_SIZE_TABLE_HEADER);
		tv_delete.setTextColor(Color.BLACK);
		tv_delete.setVisibility(View.INVISIBLE);
		
		TableRow row = new TableRow(this);
		TableRow.LayoutParams lp_row = new TableRow.LayoutParams(
									LayoutParams.MATCH_PARENT,
									LayoutParams.WRAP_CONTENT);
		row.setLayoutParams(lp_row);
		row.setBackgroundColor(Color.TRANSPARENT);
		row.addView(tv_kind);
		row.addView(tv_bz);
		row.addView(tv_be);
		row.addView(tv_insulin);
		row.addView(tv_notes);
		row.addView(tv_delete);
		tl_entries.addView(row);
	} // addTableHeader
	
	/**
	 * entry_id is the entry's index in the entries list, not a database key; the notes and delete
	 * listeners read it back from the view id.
	 */
	private void addDataRow(Entry entry, int entry_id) {
		TableRow.LayoutParams lp_tv = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
		lp_tv.column = 1;
		lp_tv.weight = 16;
		
		TableRow.LayoutParams lp_img = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);		
		lp_img.column = 0;
		lp_img.weight = 16;	
		ImageView img_kind = new ImageView(this);
		img_kind.setLayoutParams(lp_img);
		// Only kindOfMeal values 0 to 3 set an icon. Any other value leaves the image empty, but
		// the image still fills column 0.
		switch(entry.kindOfMeal) {
			case 0:
				img_kind.setImageResource(R.drawable.breakfast_icon);
				break;
			case 1:
				img_kind.setImageResource(R.drawable.lunch_icon);
				break;
			case 2:
				img_kind.setImageResource(R.drawable.supper_icon);
				break;
			case 3:
				img_kind.setImageResource(R.drawable.default_icon);
				break;
		} // switch
		
		TextView tv_bz = new TextView(this);
		tv_bz.setLayoutParams(lp_tv);
		tv_bz.setGravity(Gravity.CENTER);
		tv_bz.setPadding(0, 0, 2, 0);
		tv_bz.setTextSize(TEXT_SIZE_ENTRY);
		tv_bz.setTextColor(Color.BLACK);
		tv_bz.setText(entry.bz + "");
		
		TextView tv_be = new TextView(this);
		lp_tv.column = 2;
		tv_be.setLayoutParams(lp_tv);
		tv_be.setGravity(Gravity.CENTER);
		tv_be.setPadding(0, 0, 2, 0);
		tv_be.setTextSize(TEXT_SIZE_ENTRY);
		tv_be.setTextColor(Color.BLACK);
		tv_be.setText(entry.be + "");
		
		TextView tv_insulin = new TextView(this);
		lp_tv.column = 3;
		tv_insulin.setLayoutParams(lp_tv);
		tv_insulin.setGravity(Gravity.CENTER);
		tv_insulin.setTextSize(TEXT_SIZE_ENTRY);
		tv_insulin.setTextColor(Color.BLACK);
		tv_insulin.setText(entry.insulin + "");
		
		ImageView img_notes = new ImageView(this);
		lp_img.column = 4;
		img_notes.setLayoutParams(lp_img);
		img_notes.setPadding(3, 0, 0, 0);
		img_notes.setId(entry_id);
		img_notes.setImageResource(R.drawable.notes_selector);
		img_notes.setOnClickListener(myOnNotesButtonClickListener);
		
		// entry.notes must not be null, because equals is called on it. When the notes are empty
		// the icon is hidden but keeps its column, so the delete button stays aligned.
		if (!entry.notes.equals("")) {
			img_notes.setClickable(true);
			img_notes.setOnClickListener(myOnNotesButtonClickListener);
		} else {
			img_notes.setVisibility(View.INVISIBLE);
		}
		
		ImageView img_delete = new ImageView(this);
		lp_img.column = 5;
		img_delete.setLayoutParams(lp_img);
		// This uses the same id as the notes image; the delete listener reads it as an index into
		// entries.
		img_delete.setId(entry_id);
		img_delete.setImageResource(R.drawable.btn_delete_entry_selector);
		img_delete.setClickable(true);
		img_delete.setOnClickListener(myOnDeleteButtonClickListener);
		
		TableRow row = new TableRow(this);
		row.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		row.setPadding(0, 5, 0, 0);
		row.setBackgroundColor(Color.TRANSPARENT);
		row.addView(img_kind);
		row.addView(tv_bz);
		row.addView(tv_be);		
		row.addView(tv_insulin);
		row.addView(img_notes);
		row.addView(img_delete);
		tl_entries.addView(row);
	} // addDataRow
	
	private void fillEntries() {
		// Clearing first matters when this runs again after a delete; without it the new rows
		// would be appended below the old table.
		tl_entries.removeAllViews();
		// Reloading here keeps the list positions in step with the ids given to the new rows.
		entries = DatabaseManager.getAllEntries();
		// a new headline starts whenever the calendar date changes
		SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
		// An empty list adds nothing, leaving the table blank.
		for(int i=0; i<entries.size(); i++) {
			if (i==0) {
					addDateHeadline(entries.get(i), true);
					addTableHeader();
			}
			else {
				// Each entry is compared only with the one before it, so grouping depends on the
				// order getAllEntries returns. For days A, A, B this gives headline A, header, two
				// rows, then separator, headline B, header, one row. For A, B, A, day A gets a
				// second headline.
				if (!dateFormat.format(entries.get(i-1).date).equals(dateFormat.format(entries.get(i).date))) {
					addDateHeadline(entries.get(i), false);
					addTableHeader();
				}				
			} // if
			addDataRow(entries.get(i), i);
		} // for
	} // fillEntries

    /**
     * Centers the message by casting the toast's default view to a LinearLayout and its first
     * child to a TextView.
     */
    private void showToast(String text, int duration) {
    	Toast toast = Toast.makeText(this, text, duration);
    	LinearLayout linearLayout = (LinearLayout) toast.getView();
    	TextView messageTextView = (TextView) linearLayout.getChildAt(0);
    	messageTextView.setGravity(Gravity.CENTER_HORIZONTAL);
    	toast.show();
    } // showToast
    
    /**
     * Turns the clicked image's id back into a position in entries.
     */
    private class MyOnDeleteButtonClickListener implements View.OnClickListener {
    	public void onClick(View v) {   
    		ImageView img_delete = (ImageView) v;  
    		// On success, the activity finishes if no entries remain; otherwise the list and table
    		// are rebuilt so the row ids match the reloaded positions. On failure the table is
    		// left as it was and a toast reports the error.
    		if(DatabaseManager.deleteEntry(entries.get(img_delete.getId()))) {
    			if (DatabaseManager.getEntryCount()==0) {
    				finish();
    			} else {
    				fillEntries();
    			}    			
    		} else {
    			showToast(getString(R.string.error_deleting_entry),Toast.LENGTH_SHORT);
    		} // if
        } // onClick    	
    } // MyOnDeleteButtonClickListener   
    
    private void showAlertDialog(String message) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
    	builder.setCancelable(true);
    	builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			dialog.cancel();
    			
    		}
    	});
    	// show() comes before the findViewById calls because the dialog's message and button views
    	// can be looked up only after the dialog is shown.
    	AlertDialog alert = builder.show();
    	TextView tv = ((TextView)alert.findViewById(android.R.id.message));
    	tv.setGravity(Gravity.CENTER);
    	// button1 is the positive (OK) button; its text is set to size 12.
    	Button b = ((Button)alert.findViewById(android.R.id.button1));
    	b.setTextSize(12);
    } // showAlertDialog
    
    /**
     * Looks up the entry by the clicked image's id and shows its notes in a dialog. Only rows with
     * non-empty notes have a visible icon.
     */
    private class MyOnNotesButtonClickListener implements View.OnClickListener {
    	public void onClick(View v) {   
    		ImageView img_notes = (ImageView) v;
    		showAlertDialog(entries.get(img_notes.getId()).notes);
        } // onClick    	
    } // MyOnNotesButtonClickListener 
	
} // class Entries
