/*
 * Launcher screen: on creation it inflates its layout and opens or creates the database through
 * DatabaseManager, and each click handler starts one further screen with an explicit Intent from
 * this activity.
 */
package de.pridavan.diabetes2go.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.pridavan.diabetes2go.control.DatabaseManager;

/**
 * Startbildschirm: öffnet die Datenbank und führt zu den einzelnen Bildschirmen.
 */
public class Start extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		// Every other DatabaseManager call uses the context stored here.
		DatabaseManager.openOrCreateDatabase(getApplicationContext());
	}

	/**
	 * Each handler has the public void (View) signature that Android's android:onClick layout
	 * attribute needs; the View argument goes unused.
	 */
	public void onClick_addEntry(View v) {
		startActivity(new Intent(this, AddEntry.class));
	}

	public void onClick_entries(View v) {
		startActivity(new Intent(this, Entries.class));
	}

	public void onClick_exportPdf(View v) {
		startActivity(new Intent(this, ExportPdf.class));
	}

	public void onClick_options(View v) {
		startActivity(new Intent(this, Options.class));
	}

	public void onClick_info(View v) {
		startActivity(new Intent(this, Info.class));
	}
}
