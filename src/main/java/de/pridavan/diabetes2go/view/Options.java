/*
 * Settings screen that inflates the preferences in R.xml.options, fills each one from the values
 * kept by PreferenceManager, and writes user changes back through one shared listener. onCreate
 * inflates the XML first, so that findPreference in instantiateViewsAndSetValues can find the
 * items. The listener stores each new value itself and then sets the widget, and it returns false
 * so the Preference does not persist the raw value on its own. Meal time lists use the stored
 * index directly, BE factor lists are matched through BE_FACTORS, and flush scheme lists are
 * shifted by one. Deleting all data and switching the measurement unit both go through
 * DatabaseManager.
 */
package de.pridavan.diabetes2go.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.pridavan.diabetes2go.control.DatabaseManager;
import de.pridavan.diabetes2go.control.PreferenceManager;

public class Options extends PreferenceActivity{

	/**
	 * These keys must match the keys in the options XML; they are used both for findPreference and
	 * for choosing a branch in the listener.
	 */
	private final String KEY_BREAKFAST_BEGIN = "breakfast_begin";
	private final String KEY_BREAKFAST_END = "breakfast_end";
	private final String KEY_LUNCH_BEGIN = "lunch_begin";
	private final String KEY_LUNCH_END = "lunch_end";
	private final String KEY_SUPPER_BEGIN = "supper_begin";
	private final String KEY_SUPPER_END = "supper_end";
	private final String KEY_BE_FACTOR_BREAKFAST = "be_factor_breakfast";
	private final String KEY_BE_FACTOR_LUNCH = "be_factor_lunch";
	private final String KEY_BE_FACTOR_SUPPER = "be_factor_supper";
	private final String KEY_BE_FACTOR_DEFAULT = "be_factor_default";
	private final String KEY_FLUSH_SCHEME_TOO_HIGH = "flush_scheme_too_high";
	private final String KEY_FLUSH_SCHEME_TOO_LOW = "flush_scheme_too_low";
	private final String KEY_NAME = "name";
	private final String KEY_SURNAME = "surname";
	private final String KEY_DELETE_ALL_DATA = "delete_all_data";
	private final String KEY_MEASUREMENT = "measurement";
	
	/**
	 * Choices of the BE factor lists in list order, so position i is the list index (1.5 is index
	 * 2). Values are compared with exact float equality, which works because every entry is a
	 * multiple of 0.5 and exact in binary. A stored factor that is not in this array leaves the
	 * list unchanged.
	 */
	private final float[] BE_FACTORS = {0.5f, 1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 3.5f, 4.0f, 4.5f, 5.0f};
	
	
	private ListPreference lp_breakfast_begin = null;
	private ListPreference lp_breakfast_end = null;
	private ListPreference lp_lunch_begin = null;
	private ListPreference lp_lunch_end = null;
	private ListPreference lp_supper_begin = null;
	private ListPreference lp_supper_end = null;
	private ListPreference lp_be_factor_breakfast = null;
	private ListPreference lp_be_factor_lunch = null;
	private ListPreference lp_be_factor_supper = null;
	private ListPreference lp_be_factor_default = null;
	private ListPreference lp_flush_scheme_too_high = null;
	private ListPreference lp_flush_scheme_too_low = null;
	private EditTextPreference etp_name = null;
	private EditTextPreference etp_surname = null;
	private Preference p_delete_all_data = null;
	private ListPreference lp_measurement = null;
	 
	/**
	 * One instance serves every preference that reports changes; it tells them apart by key.
	 */
	private MyOnPreferenceChangeListener myOnPreferenceChangeListener = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before instantiateViewsAndSetValues, because findPreference finds nothing until
		// the XML is inflated.
		addPreferencesFromResource(R.xml.options);
		instantiateViewsAndSetValues();
	}
	
	
	
	/**
	 * Jedes Adaptermuster instanziert alle benötigten Views in einer ihr
	 * untergeordneten Methode und belegt diese auch mit Daten.
	 */
	private void instantiateViewsAndSetValues()
	{
		// Created first, because every setOnPreferenceChangeListener call below hands over this
		// same instance.
		myOnPreferenceChangeListener = new MyOnPreferenceChangeListener();
		
		// Each array holds the begin index at [0] and the end index at [1]; -1 means nothing is
		// stored, and the list keeps its XML default.
		int[] breakfast_time = PreferenceManager.getBreakfastTime(getApplicationContext());
		int[] lunch_time = PreferenceManager.getLunchTime(getApplicationContext());
		int[] supper_time = PreferenceManager.getSupperTime(getApplicationContext());
		
		lp_breakfast_begin = (ListPreference)findPreference(KEY_BREAKFAST_BEGIN);
		lp_breakfast_begin.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		// Setting the index in code does not go through the change listener, so loading values
		// does not write them back.
		if(breakfast_time[0] != -1) lp_breakfast_begin.setValueIndex(breakfast_time[0]);
		
		lp_breakfast_end = (ListPreference)findPreference(KEY_BREAKFAST_END);
		lp_breakfast_end.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		if(breakfast_time[1] != -1) lp_breakfast_end.setValueIndex(breakfast_time[1]);
				
		lp_lunch_begin = (ListPreference)findPreference(KEY_LUNCH_BEGIN);
		lp_lunch_begin.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		if(lunch_time[0] != -1) lp_lunch_begin.setValueIndex(lunch_time[0]);
	
		lp_lunch_end = (ListPreference)findPreference(KEY_LUNCH_END);
		lp_lunch_end.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		if(lunch_time[1] != -1) lp_lunch_end.setValueIndex(lunch_time[1]);
		
		lp_supper_begin = (ListPreference)findPreference(KEY_SUPPER_BEGIN);
		lp_supper_begin.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		if(supper_time[0] != -1) lp_supper_begin.setValueIndex(supper_time[0]);
	
		lp_supper_end = (ListPreference)findPreference(KEY_SUPPER_END);
		lp_supper_end.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		if(supper_time[1] != -1) lp_supper_end.setValueIndex(supper_time[1]);
		
		
		// Reused by all four BE factor blocks below.
		float be_factor = 0.0f;
		lp_be_factor_breakfast = (ListPreference)findPreference(KEY_BE_FACTOR_BREAKFAST);
		lp_be_factor_breakfast.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		// -1 means no factor is stored. In that case the list is left as the XML defines it, and
		// the getter is called again to read the value.
		if(PreferenceManager.getBeFactorBreakfast(getApplicationContext()) != -1)
		{
			be_factor = PreferenceManager.getBeFactorBreakfast(getApplicationContext());
			// The loop does not stop at a match, but since the array has no duplicates at most one
			// index is set.
			for(int i = 0; i < BE_FACTORS.length; i++) 
				if(be_factor == BE_FACTORS[i]) lp_be_factor_breakfast.setValueIndex(i);
		}
			
		lp_be_factor_lunch = (ListPreference)findPreference(KEY_BE_FACTOR_LUNCH);
		lp_be_factor_lunch.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		if(PreferenceManager.getBeFactorLunch(getApplicationContext()) != -1)
		{
			be_factor = PreferenceManager.getBeFactorLunch(getApplicationContext());
			for(int i = 0; i < BE_FACTORS.length; i++) 
				if(be_factor == BE_FACTORS[i]) lp_be_factor_lunch.setValueIndex(i);
		}
		
		lp_be_factor_supper = (ListPreference)findPreference(KEY_BE_FACTOR_SUPPER);
		lp_be_factor_supper.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		if(PreferenceManager.getBeFactorSupper(getApplicationContext()) != -1)
		{
			be_factor = PreferenceManager.getBeFactorSupper(getApplicationContext());
			for(int i = 0; i < BE_FACTORS.length; i++) 
				if(be_factor == BE_FACTORS[i]) lp_be_factor_supper.setValueIndex(i);
		}
	
		lp_be_factor_default = (ListPreference)findPreference(KEY_BE_FACTOR_DEFAULT);
		lp_be_factor_default.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		if(PreferenceManager.getBeFactorDefault(getApplicationContext()) != -1)
		{
			be_factor = PreferenceManager.getBeFactorDefault(getApplicationContext());
			for(int i = 0; i < BE_FACTORS.length; i++) 
				if(be_factor == BE_FACTORS[i]) lp_be_factor_default.setValueIndex(i);
		}
		
		lp_flush_scheme_too_high = (ListPreference)findPreference(KEY_FLUSH_SCHEME_TOO_HIGH);
		lp_flush_scheme_too_high.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		// Stored scheme numbers start at 1 while list indices start at 0, so scheme 1 maps to
		// index 0 and scheme 3 to index 2.
		if(PreferenceManager.getFlushScheme(getApplicationContext(), true) != -1) lp_flush_scheme_too_high.setValueIndex(PreferenceManager.getFlushScheme(getApplicationContext(), true) - 1);
				
		lp_flush_scheme_too_low = (ListPreference)findPreference(KEY_FLUSH_SCHEME_TOO_LOW);
		lp_flush_scheme_too_low.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		if(PreferenceManager.getFlushScheme(getApplicationContext(), false) != -1) lp_flush_scheme_too_low.setValueIndex(PreferenceManager.getFlushScheme(getApplicationContext(), false) - 1);
		
		etp_name = (EditTextPreference)findPreference(KEY_NAME);
		etp_name.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		// Names are set without a -1 check, since they are strings.
		etp_name.setText(PreferenceManager.getName(getApplicationContext()));
		
		etp_surname = (EditTextPreference)findPreference(KEY_SURNAME);
		etp_surname.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		etp_surname.setText(PreferenceManager.getSurName(getApplicationContext()));
		
		p_delete_all_data = findPreference(KEY_DELETE_ALL_DATA);
		// Clicking only opens the confirmation dialog; the data is deleted in its positive button.
		p_delete_all_data.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				showAlertDialogForDeletingAllData();
				return false;
			}
		});
		
		lp_measurement = (ListPreference)findPreference(KEY_MEASUREMENT);
		lp_measurement.setOnPreferenceChangeListener(myOnPreferenceChangeListener);
		// Used as a list index without a -1 check, so the getter must return a valid index here.
		int measurement = PreferenceManager.getMeasurement(getApplicationContext());
		lp_measurement.setValueIndex(measurement);
		
		// With no entries there is nothing to delete. The entry is enabled again only when this
		// screen is recreated.
		if(DatabaseManager.getEntryCount() == 0) p_delete_all_data.setEnabled(false);
	}
	
	/**
	 * Zeigt einen Toast mit dem angegebenen Text und der gewünschten Länge an und
	 * zentriert diesen.
	 */
	private void showToast(String text, int length)
	{
		// Centring relies on the default toast view being a LinearLayout whose first child is the
		// message TextView.
		Toast toast = Toast.makeText(this, text, length);
    	((TextView)((LinearLayout) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
        toast.show();
	}
	
	/**
	 * Zeigt einen Klassischen Benachrichtigungsdialog mit der Option "Ja" und "Nein".
	 */
	private void showAlertDialogForDeletingAllData()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.really_want_to_delete_all_data_title));
		builder.setCancelable(true);
		// No just closes the dialog and leaves the data in place.
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		
		// Yes drops the database, confirms with a toast and disables the delete entry, so it
		// cannot be triggered again on an empty database.
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int id) {
				DatabaseManager.dropDatabase(getApplicationContext());
				showToast(getString(R.string.delete_all_data_successful), Toast.LENGTH_SHORT);
				p_delete_all_data.setEnabled(false);
				dialog.cancel();
			}
		});
		// show() is called before the lookups below, because an AlertDialog creates its message
		// and button views only when it is shown.
		AlertDialog dialog = builder.show();
		
		TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
		messageText.setGravity(Gravity.CENTER);
		// button1 is the positive (Yes) button and button2 the negative (No) button.
		Button btn1 = (Button)dialog.findViewById(android.R.id.button1);
		btn1.setTextSize(12);
		Button btn2 = (Button)dialog.findViewById(android.R.id.button2);
		btn2.setTextSize(12);
	}
	
	
	
	/**
	 * Each branch parses newValue, which is the string entry value of the list or text field,
	 * stores it through PreferenceManager and then sets the widget by hand.
	 */
	public class MyOnPreferenceChangeListener implements OnPreferenceChangeListener {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if(preference.getKey().equals(KEY_BREAKFAST_BEGIN))
			{
				// Time entry values equal their list index, so "7" is stored as 7 and also selects
				// index 7.
				int value = Integer.parseInt(newValue.toString());
				PreferenceManager.setBreakfastTime(getApplicationContext(), value, true);
				lp_breakfast_begin.setValueIndex(value);
			}
			else if(preference.getKey().equals(KEY_BREAKFAST_END))
			{
				int value = Integer.parseInt(newValue.toString());
				PreferenceManager.setBreakfastTime(getApplicationContext(), value, false);
				lp_breakfast_end.setValueIndex(value);
			}
			else if(preference.getKey().equals(KEY_LUNCH_BEGIN))
			{
				int value = Integer.parseInt(newValue.toString());
				PreferenceManager.setLunchTime(getApplicationContext(), value, true);
				lp_lunch_begin.setValueIndex(value);
			}
			else if(preference.getKey().equals(KEY_LUNCH_END)) 
			{
				int value = Integer.parseInt(newValue.toString());
				PreferenceManager.setLunchTime(getApplicationContext(), value, false);
				lp_lunch_end.setValueIndex(value);
			}
			else if(preference.getKey().equals(KEY_SUPPER_BEGIN))
			{
				int value = Integer.parseInt(newValue.toString());
				PreferenceManager.setSupperTime(getApplicationContext(), value, true);
				lp_supper_begin.setValueIndex(value);
			}
			else if(preference.getKey().equals(KEY_SUPPER_END)) 
			{
				int value = Integer.parseInt(newValue.toString());
				PreferenceManager.setSupperTime(getApplicationContext(), value, false);
				lp_supper_end.setValueIndex(value);
			}
			else if(preference.getKey().equals(KEY_BE_FACTOR_BREAKFAST))
			{
				// A factor entry such as "2.5" is stored as 2.5f and then found at index 4 of
				// BE_FACTORS.
				float value = Float.parseFloat(newValue.toString());
				PreferenceManager.setBeFactorBreakfast(getApplicationContext(), value);
				for(int i = 0; i < BE_FACTORS.length; i++) if(value == BE_FACTORS[i]) lp_be_factor_breakfast.setValueIndex(i);
			}
			else if(preference.getKey().equals(KEY_BE_FACTOR_LUNCH))
			{
				float value = Float.parseFloat(newValue.toString());
				PreferenceManager.setBeFactorLunch(getApplicationContext(), value);
				for(int i = 0; i < BE_FACTORS.length; i++) if(value == BE_FACTORS[i]) lp_be_factor_lunch.setValueIndex(i);
			}
			else if(preference.getKey().equals(KEY_BE_FACTOR_SUPPER)) 
			{
				float value = Float.parseFloat(newValue.toString());
				PreferenceManager.setBeFactorSupper(getApplicationContext(), value);
				for(int i = 0; i < BE_FACTORS.length; i++) if(value == BE_FACTORS[i]) lp_be_factor_supper.setValueIndex(i);
			}
			else if(preference.getKey().equals(KEY_BE_FACTOR_DEFAULT)) 
			{
				float value = Float.parseFloat(newValue.toString());
				PreferenceManager.setBeFactorDefault(getApplicationContext(), value);
				for(int i = 0; i < BE_FACTORS.length; i++) if(value == BE_FACTORS[i]) lp_be_factor_default.setValueIndex(i);
			}
			else if(preference.getKey().equals(KEY_FLUSH_SCHEME_TOO_HIGH)) 
			{
				int value = Integer.parseInt(newValue.toString());
				PreferenceManager.setFlushScheme(getApplicationContext(), value, true);
				// Undoes the one-based scheme number: value 2 selects index 1.
				lp_flush_scheme_too_high.setValueIndex(value - 1);
			}
			else if(preference.getKey().equals(KEY_FLUSH_SCHEME_TOO_LOW)) 
			{
				int value = Integer.parseInt(newValue.toString());
				PreferenceManager.setFlushScheme(getApplicationContext(), value, false);
				lp_flush_scheme_too_low.setValueIndex(value - 1);
			}
			else if(preference.getKey().equals(KEY_MEASUREMENT)) 
			{
				int value = Integer.parseInt(newValue.toString());
				// Choosing the unit that is already set does nothing. Otherwise the stored entries
				// are converted first; only if convertEntries returns true are the new unit and
				// the selection saved. On failure a toast appears and the old unit stays selected.
				if(value != PreferenceManager.getMeasurement(getApplicationContext()))
				{
					if(DatabaseManager.convertEntries(value))
					{
						PreferenceManager.setMeasurement(getApplicationContext(), value);
						lp_measurement.setValueIndex(value);
					}
					else showToast(getString(R.string.error_convert_values), Toast.LENGTH_SHORT);
				}
			}	
			else if(preference.getKey().equals(KEY_NAME)) 
			{
				// Text is stored unchanged, including an empty string.
				PreferenceManager.setName(getApplicationContext(), newValue.toString());
				etp_name.setText(newValue.toString());
			}
			else if(preference.getKey().equals(KEY_SURNAME)) 
			{
				PreferenceManager.setSurName(getApplicationContext(), newValue.toString());
				etp_surname.setText(newValue.toString());
			}
			// Returned for every key, so the framework never applies newValue itself; each branch
			// above has already stored it and updated its widget.
			return false;
		}
	}
	
	
}
