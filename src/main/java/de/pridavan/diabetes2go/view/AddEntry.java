package de.pridavan.diabetes2go.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.pridavan.diabetes2go.control.DatabaseManager;
import de.pridavan.diabetes2go.control.PreferenceManager;
import de.pridavan.diabetes2go.model.Entry;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AddEntry extends Activity {

	private final String DATE_PATTERN = "dd.MM.yyyy HH:mm";
	
	private EditText et_date = null;
	private EditText et_be = null;
	private EditText et_bz = null;
	private EditText et_insulin = null;
	private EditText et_notes = null;
	
	/**
	 * Captured once when the screen opens. Both the meal slot and the saved entry's date use this
	 * instant, not the time of the click.
	 */
	private Date now = null;
		
	private MyTextWatcher myTextWatcher = null;
	
	
	/**
	 * Recomputes the suggested insulin whenever BZ or BE changes. It is registered on both fields,
	 * so an edit to either one triggers a full recalculation.
	 */
	private class MyTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			if(!et_be.getText().toString().equals("") && !et_bz.getText().toString().equals("")) { // Both fields must be filled
				
				float f_bz = 0, f_be = 0;
				try {
					f_bz = Float.parseFloat(et_bz.getText().toString());
					f_be = Float.parseFloat(et_be.getText().toString());
				} catch(NumberFormatException e) {
					
					if(BuildConfig.DEBUG)
						Log.d("DIABETES2GO", "Fehler beim Parsen des BZ und/oder BE: " + e.getMessage());
					
					// "#" marks unparsable input. It also makes the later Integer.parseInt fail,
					// so saving shows the error toast instead of storing a dose.
					et_insulin.setText("#");
					return;
				}
				
				float calculatedValue = 0;
				
				// Dose is BE times the factor for the current meal slot, plus a correction that is
				// negative when low and positive when high. Example in mg/dl with BE 3, factor
				// 1.5, flush scheme 1 and BZ 200: 4.5 + 5 = 9.5, shown as 10.
				if(isTooLow(f_bz)) {
					
					int correction = calculateCorrectionWithFlushScheme(f_bz, false);
					
					//BE-Factor depends on time of day when insulin is calculated
					switch(getKindOfMealForNow()) {
					
					case 0: // breakfast
						calculatedValue = (f_be*PreferenceManager.getBeFactorBreakfast(AddEntry.this.getApplicationContext()))+correction;
						
						// Rounding happens before the check, so only results below -0.5 are
						// clamped. The field never shows a negative dose.
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));
						
						break;
					case 1: // lunch
						calculatedValue = (f_be*PreferenceManager.getBeFactorLunch(AddEntry.this.getApplicationContext()))+correction;
						
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));
						
						break;
					case 2: // supper
						calculatedValue = (f_be*PreferenceManager.getBeFactorSupper(AddEntry.this.getApplicationContext()))+correction;
						
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));
						
						break;
					case 3: // rest of the day
						calculatedValue = (f_be*PreferenceManager.getBeFactorDefault(AddEntry.this.getApplicationContext()))+correction;
						
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));
						
						break;
					}
					
				} else if(isNormal(f_bz)) { // in this case no correction scheme required
					
					//BE-Factor depends on time of day when insulin is calculated
					
					switch(getKindOfMealForNow()) {
					
					case 0: // breakfast
						calculatedValue = f_be*PreferenceManager.getBeFactorBreakfast(AddEntry.this.getApplicationContext());
										
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));

						break;
					case 1: // lunch
						calculatedValue = f_be*PreferenceManager.getBeFactorLunch(AddEntry.this.getApplicationContext());
										
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));

						break;
					case 2: // supper
						calculatedValue = f_be*PreferenceManager.getBeFactorSupper(AddEntry.this.getApplicationContext());
										
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));
						
						break;
					default:
						calculatedValue = f_be*PreferenceManager.getBeFactorDefault(AddEntry.this.getApplicationContext());
										
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));
						
						break;
					}
					
				} else { // Implicitly: blood sugar is too high
					
					// Reached for values at or above the upper normal bound (7 mmol/l or 140
					// mg/dl).
					int correction = calculateCorrectionWithFlushScheme(f_bz, true);
					
					//BE-Factor depends on time of day when insulin is calculated
					switch(getKindOfMealForNow()) {
					
					case 0: // breakfast
						calculatedValue = (f_be*PreferenceManager.getBeFactorBreakfast(AddEntry.this.getApplicationContext()))+correction;
						
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));
						
						break;
					case 1: // lunch
						calculatedValue = (f_be*PreferenceManager.getBeFactorLunch(AddEntry.this.getApplicationContext()))+correction;
						
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));
						
						break;
					case 2: // supper
						calculatedValue = (f_be*PreferenceManager.getBeFactorSupper(AddEntry.this.getApplicationContext()))+correction;
						
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));
						
						break;
					default:
						calculatedValue = (f_be*PreferenceManager.getBeFactorDefault(AddEntry.this.getApplicationContext()))+correction;
						
						if(Math.round(calculatedValue) < 0)
							et_insulin.setText("0");
						else
							et_insulin.setText(""+Math.round(calculatedValue));
						
						break;
					}
										
				}
				
			} else { //at least one EditText is empty
				// Clearing stops a suggestion from staying on screen after one of its inputs has
				// been emptied.
				et_insulin.setText("");
			}
								
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.add_entry);
	        	
	    et_date = (EditText) findViewById(R.id.et_date);
        et_be = (EditText) findViewById(R.id.et_be);
        et_bz = (EditText) findViewById(R.id.et_bz);
        et_insulin = (EditText) findViewById(R.id.et_insulin);
        et_notes = (EditText) findViewById(R.id.et_notes);
        
        myTextWatcher = new MyTextWatcher();
        et_be.addTextChangedListener(myTextWatcher);
        et_bz.addTextChangedListener(myTextWatcher);
        
        setDate();
	}
	
	/**
	 * Sets the date
	 */
	private void setDate() {
		
		if(et_date != null) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
				// now is set before formatting, so it holds the current time even if formatting
				// fails and the error text is shown.
				now = new Date();
				
				et_date.setText(sdf.format(now)+" Uhr");
			} catch(Exception e) {
				if(BuildConfig.DEBUG)
					Log.d("DIABETES2GO", "Fehler beim Setzen des Datums: "+e.getMessage());
				et_date.setText(getString(R.string.error));
			}
		}
		
	}
	
	/**
	 * Checks if the given blood sugar value is tolerated in the current measurement (mg/dl or mmol/l)
	 * @param f_bz
	 * @return
	 */
	private boolean isNormal(float f_bz) {
		// The normal range is half-open: [4.5, 7) mmol/l or [80, 140) mg/dl. Anything at or above
		// the upper bound counts as too high.
		int measurement = PreferenceManager.getMeasurement(this.getApplicationContext());
		
		// measurement 0 is mmol/l, otherwise mg/dl
		if(measurement == 0) 
			return (f_bz >= 4.5 && f_bz < 7);
		else 
			return (f_bz >= 80 && f_bz < 140);
	}
	
	/**
	 * Checks if the given blood sugar is too low in the current measurement (mg/dl or mmol/l)
	 * @param f_bz
	 * @return
	 */
	private boolean isTooLow(float f_bz) {
		int measurement = PreferenceManager.getMeasurement(this.getApplicationContext());
		
		// measurement 0 is mmol/l, otherwise mg/dl
		if(measurement == 0) 
			return (f_bz < 4.5);
		else 
			return (f_bz < 80);
		
	}
	
	/**
	 * Calculates the correction depending of the flush scheme corresponding to the kind of deviation from the norm
	 * @param f_bz
	 * @param isHigh
	 * @return
	 */
	@SuppressWarnings("deprecation")
	private int calculateCorrectionWithFlushScheme(float f_bz, boolean isHigh) {
		int correction = 0;
		
		// flushScheme is the dose added or removed per step. A step is 1 mmol/l or 18 mg/dl away
		// from a baseline of 7 or 120.
		int flushScheme = PreferenceManager.getFlushScheme(this.getApplicationContext(), isHigh);
		int measurement = PreferenceManager.getMeasurement(this.getApplicationContext());
		float f_bzBaseline = 0;
		
		// 1 mmol/l corresponds to 18 mg/dl
		if(measurement == 0)
			f_bzBaseline = 7.0F;
		else
			f_bzBaseline = 120.0F;
		
		// Moves the baseline toward f_bz one step at a time and stops once it reaches or passes
		// it, so a partial step counts as a full one. Example in mg/dl at BZ 70 (low): 120, 102
		// and 84 lie above 70, giving -3 × flushScheme. At BZ 200 (high): 120, 138, 156, 174 and
		// 192 give +5 × flushScheme. Iterations grow with the distance from the baseline.
		while(true) {
			
			if(!isHigh) {
				if(measurement == 0) {
					if(f_bzBaseline > f_bz) {
						correction -= flushScheme;
						f_bzBaseline -= 1;
					} else {
						break;
					}
				} else {
					if(f_bzBaseline > f_bz) {
						correction -= flushScheme;
						f_bzBaseline -= 18;
					} else {
						break;
					}
				}
			} else {
				if(measurement == 0) {
					if(f_bzBaseline < f_bz) {
						correction += flushScheme;
						f_bzBaseline += 1;
					} else {
						break;
					}
				} else {
					if(f_bzBaseline < f_bz) {
						correction += flushScheme;
						f_bzBaseline += 18;
					} else {
						break;
					}
				}
			}
				
		}
		
		return correction;		
	}
	
	/**
	 * Returns the time frame of the day
	 * @return 	0 breakfast, 1 lunch, 2 supper, 3 rest of the day
	 */
	private short getKindOfMealForNow() {
		int[] breakfastTime = PreferenceManager.getBreakfastTime(this.getApplicationContext());
		int[] lunchTime = PreferenceManager.getLunchTime(this.getApplicationContext());
		int[] supperTime = PreferenceManager.getSupperTime(this.getApplicationContext());
		
		// Each slot covers the hours [start, end), with end exclusive. Slots are tested in the
		// order breakfast, lunch, supper, so the first match wins on overlap. A range whose end is
		// not after its start never matches, and the fallback is 3.
		if(now.getHours() >= breakfastTime[0] && now.getHours() < breakfastTime[1])
			return 0;
		else if(now.getHours() >= lunchTime[0] && now.getHours() < lunchTime[1])
			return 1;
		else if(now.getHours() >= supperTime[0] && now.getHours() < supperTime[1])
			return 2;
		else
			return 3;
	}
	
	/**
	 * Shows a Toast with text and duration
	 * @param text
	 * @param duration
	 */
	private void showToast(String text, int duration) {
		// Option "duration":	Toast.LENGTH_SHORT or Toast.LENGTH_LONG
		Toast toast = Toast.makeText(this, text, duration);
		((TextView) ((LinearLayout) toast.getView()).getChildAt(0)).setGravity(Gravity.CENTER_HORIZONTAL);
		toast.show();
	}
	
	/**
	 * Checks if required fields are filled, if not a Toast is shown
	 * @return true if required fields are filled, otherwise false
	 */
	private boolean checkRequiredFieldsFilled() {
		// Insulin and notes are not checked here. An empty insulin field still fails parsing in
		// onClick_addEntry.
		if(et_bz.getText().toString().equals("") ||  et_be.getText().toString().equals("")) {
			showToast(getString(R.string.fill_required_fields), Toast.LENGTH_LONG);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks if the inserted values for the entry are plausible (not null or below zero)
	 * @param entry
	 * @return
	 */
	private boolean isEntryValid(Entry entry) {
						
		// Checks run in this order and only the first failure is reported. A BE of zero is
		// accepted.
		if(entry.date == null) { // No date set
			
			showToast(getString(R.string.error_set_date), Toast.LENGTH_SHORT);
		} else if(entry.bz < 0) { // No valid blood sugar entered
			
			showToast(getString(R.string.bz_not_lower_than_zero), Toast.LENGTH_SHORT);
		} else if(entry.bz == 0) { // Blood sugar has to be greater than zero
			
			showToast(getString(R.string.bz_must_not_be_zero), Toast.LENGTH_SHORT);
		} else if(entry.be < 0) { // No valid BE entered
			
			showToast(getString(R.string.be_not_lower_than_zero), Toast.LENGTH_SHORT);
		} else {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Is called when the user clicks to the Button 'addEntry' and checks for plausible inputs and writes them, together with the time where he clicked the button, in the database when everything is ok
	 */
	public void onClick_addEntry(View v) {
				
		if(checkRequiredFieldsFilled()) {
			
			float f_bz = 0;
			float f_be = 0;
			int i_insulin = 0;
			String str_notes = "";		
			
			try {
				f_bz = Float.parseFloat(et_bz.getText().toString());
				f_be = Float.parseFloat(et_be.getText().toString());
				// The dose must be a whole number, matching the rounded suggestion. "#" or empty
				// text lands in the catch.
				i_insulin = Integer.parseInt(et_insulin.getText().toString());
				str_notes = et_notes.getText().toString();
			} catch(Exception e) {
				if(BuildConfig.DEBUG)
					Log.d("DIABETES2GO", "Fehler beim Parsen der Werte für das Hinzufügen eines Eintrags: "+e.getMessage());
				showToast(getString(R.string.error), Toast.LENGTH_SHORT);
				return;
			}
						
			// Create an entry
			Entry entry = new Entry(now, f_bz, f_be, i_insulin, str_notes, getKindOfMealForNow());
						
			if(isEntryValid(entry)) {
				
				// Try to add entry
				if(DatabaseManager.addEntry(entry)) {
					
					showToast(getString(R.string.add_entry_successful), Toast.LENGTH_SHORT);
					// The screen closes only after a successful insert. On failure it stays open
					// with the inputs intact for another try.
					finish();
				} else {
					showToast(getString(R.string.add_entry_unsuccessful), Toast.LENGTH_SHORT);
				}
				
			} 
		}
	}

}
