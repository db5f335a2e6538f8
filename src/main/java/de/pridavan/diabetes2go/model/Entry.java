/*
 * Holds one diary record as public mutable fields, each of which the constructor sets from its
 * arguments.
 */
package de.pridavan.diabetes2go.model;

import java.util.Date;

/**
 * Represents an entry of the diary
 */
public class Entry {
	
	public Date date = null;
	public float bz = 0;
	public float be = 0;
	public int insulin = 0;
	public String notes = null;
	/**
	 * Meal slot as returned by getKindOfMealForNow: 0 breakfast, 1 lunch, 2 supper, 3 rest of the
	 * day.
	 */
	public short kindOfMeal = 0;
	
	public Entry(Date date, float bz, float be, int insulin, String notes, short kindOfMeal) {
		this.date = date;
		this.bz = bz;
		this.be = be;
		this.insulin = insulin;
		this.notes = notes;
		this.kindOfMeal = kindOfMeal;
	}
		
}
