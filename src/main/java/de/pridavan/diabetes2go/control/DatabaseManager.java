package de.pridavan.diabetes2go.control;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.pridavan.diabetes2go.model.Entry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Every method is static and shares one database handle. openOrCreateDatabase must run first,
 * because the other methods use the context it stores. Each call opens the database and closes it
 * again in its finally block.
 */
public class DatabaseManager {
	private static final String DB_NAME = "diabetes2go.db";
	/**
	 * The date text is the primary key, so two entries with the same timestamp to the second
	 * cannot both be stored.
	 */
	private static final String DB_CREATE_TABLE_ENTRIES = "CREATE TABLE IF NOT EXISTS entries(date TEXT PRIMARY KEY,bz FLOAT,be FLOAT,insulin INTEGER,notes TEXT,kind_of_meal SHORT);";
	/**
	 * The fields are zero-padded and fixed-width, so comparing the strings orders them by time.
	 */
	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	
	private static Context context = null;
	private static SQLiteDatabase db = null;
	
	// erzeuge die Datenbank, falls noch nicht vorhanden, ansonsten öffne sie
	public static void openOrCreateDatabase(Context _context){
		context = _context;
		try{
			// erzeuge oder öffne die Datenbank
			db = _context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			// erzeuge die Tabellen
			db.execSQL(DB_CREATE_TABLE_ENTRIES);
		}catch(SQLException e){
			Log.d("DIABETES2GO","Fehler beim Erstellen oder Öffnen der Datenbank: "+e.getMessage());
		}finally{
			// schließe die Datenbank, da diese nur initialisiert werden soll
			if(db != null && db.isOpen())
				db.close();
		}
	}
	
	// lösche die Datenbank und lege sie neu an
	public static void dropDatabase(Context _context){
		try{
			// This deletes through the stored context, not _context, so an earlier
			// openOrCreateDatabase call is required.
			context.deleteDatabase(DB_NAME);
			openOrCreateDatabase(_context);
		}catch(Exception e){
			Log.d("DIABETES2GO","Fehler bei drop_database(): "+e.getMessage());
		}
	}
	
	// fuege einen neuen Wert hinzu
	public static boolean addEntry(Entry entry){
		try{
			// öffne oder erzeuge die DB
			db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
			
			// die Notizen werden als Parameter gebunden
			db.execSQL("INSERT INTO entries VALUES('"+sdf.format(entry.date)+"',"+
					entry.bz+","+entry.be+","+entry.insulin+",?,"+
					entry.kindOfMeal+");", new Object[]{String.valueOf(entry.notes)});
		}catch(Exception e){
			Log.d("DIABETES2GO","Fehler beim Hinzufügen des Wertes in die Datenbank: "+e.getMessage());
			// Any failure returns false, including a duplicate date.
			return false;
		}finally{
			if(db != null && db.isOpen())
				db.close();
		}
		
		return true;
	}
	
	// erhalte alle Einträge aus der Datenbank, neueste zuerst
	public static ArrayList<Entry> getAllEntries(){
		Cursor cur = null;
		ArrayList<Entry> entries = new ArrayList<Entry>();
		try{
			db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			// Rows are read in ascending order and reversed at the end, so the newest entry comes
			// first.
			cur = db.rawQuery("SELECT * FROM entries ORDER BY date ASC;", null);
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
				
				String date = cur.getString(0);
				// runde den Blutzucker auf eine Nachkommastelle
				float bz = Float.parseFloat(Math.round(cur.getFloat(1)*Math.pow(10.0, 1))/Math.pow(10.0, 1)+"");
				float be = cur.getFloat(2);
				int insulin = cur.getInt(3);
				String notes = cur.getString(4);
				short kind_of_meal = cur.getShort(5);
				
				// If a date fails to parse, reading stops. The rows read so far are still reversed
				// and returned.
				entries.add(new Entry(sdf.parse(date), bz, be, insulin, notes, kind_of_meal));
				cur.moveToNext();
			}
		}catch(Exception e){
			Log.d("DIABETES2GO","Fehler beim holen der Einträge aus der DB: "+e.getMessage());
		}finally{
			if(cur != null && !cur.isClosed())
				cur.close();
			
			if(db != null && db.isOpen())
				db.close();
		}
		Collections.reverse(entries);
		
		return entries;
	}
	
	// erhalte eine Liste an Einträgen zwischen zwei Datums
	public static ArrayList<Entry> getEntriesBetweenDates(Date begin, Date end){
		Cursor cur = null;
		
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
		// Addiere einen Tag (1d = 24h*60min*60sec*1000ms) zum Ende, da die Einträge eines Tages nach
		// dessen bloßem Datum liegen; der Beginn liegt als bloßes Datum schon vor seinen Einträgen
		end = new Date(end.getTime()+1*24*60*60*1000);
		
		ArrayList<Entry> entries = new ArrayList<Entry>();
		try{
			// dann verbinde mit der DB
			db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			// aufsteigend gelesen und am Ende umgedreht, also neueste zuerst
			cur = db.rawQuery("SELECT * FROM entries WHERE date BETWEEN date('"+
					sdf.format(begin)+"') AND date('"+sdf.format(end)+"') ORDER BY date ASC;", null);
			cur.moveToFirst();
			while(!cur.isAfterLast()){
				String date = cur.getString(0);
				// runde den Blutzucker auf eine Nachkommastelle
				float bz = Float.parseFloat(Math.round(cur.getFloat(1)*Math.pow(10.0, 1))/Math.pow(10.0, 1)+"");
				float be = cur.getFloat(2);
				int insulin = cur.getInt(3);
				String notes = cur.getString(4);
				short kind_of_meal = cur.getShort(5);
				
				entries.add(new Entry(sdf.parse(date), bz, be, insulin, notes, kind_of_meal));
				cur.moveToNext();
			}
		}catch(Exception e){
			Log.d("DIABETES2GO","Fehler beim holen der Einträge aus der DB: "+e.getMessage());
		}finally{
			if(cur != null && !cur.isClosed())
				cur.close();
			
			if(db != null && db.isOpen())
				db.close();
		}
		Collections.reverse(entries);
		
		return entries;
	}
	
	// ermittel die Anzahl der Eintraege in der DB
	public static long getEntryCount(){
		// Stays -1 on failure, so a failure is not confused with an empty table (0).
		long c = -1;
		try{
			db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			SQLiteStatement s = db.compileStatement("SELECT count(*) FROM entries;");
			c = s.simpleQueryForLong();
			s.close();
		}catch(Exception e){
			Log.d("DIABETES2GO","Fehler beim Zählen der Einträge in der Datenbank: "+e.getMessage());
		}finally{
			if(db != null && db.isOpen())
				db.close();
		}
		return c;
	}
	
	// konvertiere die Eintraege
	public static boolean convertEntries(int measurement){
		try{
			db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			// With measurement 0, every stored bz is divided by 18 (180 becomes 10). Any other
			// value multiplies by 18. Calling twice with the same value applies the factor twice.
			if(measurement == 0)
				db.execSQL("UPDATE entries SET bz = bz / 18;");
			else
				db.execSQL("UPDATE entries SET bz = bz * 18;");
		}catch(Exception e){
			Log.d("DIABETES2GO","Fehler beim Konvertieren der Werte in der Datenbank: "+e.getMessage());
			return false;
		}finally{
			if(db != null && db.isOpen())
				db.close();
		}
		return true;
	}
	
	// loesche einen Eintrag aus der DB
	public static boolean deleteEntry(Entry entry){
		try{
			db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN);
			// Matches on the timestamp formatted to the second. The primary key allows at most one
			// such row.
			db.execSQL("DELETE FROM entries WHERE date = '"+sdf.format(entry.date)+"';");
		}catch(Exception e){
			Log.d("DIABETES2GO","Fehler beim Löschen des Wertes aus der Datenbank: "+e.getMessage());
			return false;
		}finally{
			if(db != null && db.isOpen())
				db.close();
		}
		return true;
	}
}
