/*
 * Checks that the launcher starts with an empty database and that each of its buttons starts the
 * expected screen, which then sets up.
 */
package de.pridavan.diabetes2go.view;

import static org.junit.Assert.assertEquals;

import de.pridavan.diabetes2go.control.DatabaseManager;

import org.junit.Test;

public class StartTest extends UserRun {

	@Test
	public void launcherOpensDatabaseAndLeadsToEveryScreen() {
		assertEquals(0, DatabaseManager.getEntryCount());
		open(R.string.add_entry, AddEntry.class);
		open(R.string.entries, Entries.class);
		open(R.string.export_pdf, ExportPdf.class);
		open(R.string.options, Options.class);
		open(R.string.info, Info.class);
	}
}
