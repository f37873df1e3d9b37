/*
 * Wraps one GregorianCalendar in the device's default time zone and reads back that zone's offset
 * in hours, including daylight saving, at a chosen date and time. Callers either construct it from
 * a date and time or call setup_time. They can then shift it with roll, move it to the first or
 * last minute of its year, compare it with another instance, and read the fields back. The int
 * fields only mirror the last values written into the calendar. Every getter reads the calendar
 * itself.
 */
package com.pelrabex;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.GregorianCalendar;

class CheckTimeZone
{

	private GregorianCalendar cal;

	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	private double offset;

	public static final int MINUTE = Calendar.MINUTE;
	public static final int HOUR_OF_DAY = Calendar.HOUR_OF_DAY;
	static final int DAY = Calendar.DAY_OF_MONTH;
	static final int MONTH = Calendar.MONTH;
	public static final int YEAR = Calendar.YEAR;

	CheckTimeZone()
	{
		this.cal = new GregorianCalendar();
	}

	CheckTimeZone( int year, int month, int day, double time )
	{
		this.cal = new GregorianCalendar();
		setup_time( year, month, day, time );
	}

	/**
	 * Uses Calendar.add rather than Calendar.roll, so overflow carries into larger fields: adding
	 * 1 to DAY on 31 January gives 1 February.
	 */
	void roll( int field, int amount )
	{
		cal.add( field, amount );
	}

	/**
	 * Takes a 1-based month and a decimal hour. For example, 13.75 gives hour 13 and minute
	 * floor(0.75 * 60) = 45. BigDecimal.valueOf works from the double's decimal text, so 13.1
	 * yields exactly 6 minutes rather than flooring 5.999... to 5. Seconds and milliseconds are
	 * not set, so they keep the time of construction.
	 */
	void setup_time( int year, int month, int day, double time )
	{
		this.year = year;
		this.month = month - 1;
		this.day = day;
		this.hour = (int) Math.floor( time );
		this.minute = BigDecimal.valueOf( time ).subtract( BigDecimal.valueOf( this.hour ) )
				.multiply( BigDecimal.valueOf( 60 ) ).setScale( 0, RoundingMode.FLOOR ).intValue();

		cal.set( Calendar.YEAR, this.year );
		cal.set( Calendar.MONTH, this.month );
		cal.set( Calendar.DAY_OF_MONTH, this.day );
		cal.set( Calendar.HOUR_OF_DAY, this.hour );
		cal.set( Calendar.MINUTE, this.minute );
	}

	double get_time_zone_offset()
	{
		// offset in hours, including daylight saving time
		this.offset = ( cal.get( Calendar.DST_OFFSET ) + cal.get( Calendar.ZONE_OFFSET ) ) / 3600000.0;
		return this.offset;
	}

	int getYear()
	{
		return cal.get( Calendar.YEAR );
	}

	public int getMonth()
	{
		// Calendar months run from 0, so the +1 returns 1 to 12, the same range setup_time
		// accepts.
		return cal.get( Calendar.MONTH ) + 1;
	}

	int getDay()
	{
		return cal.get( Calendar.DAY_OF_MONTH );
	}

	double getTimeDec()
	{
		// Inverse of setup_time down to whole minutes: 13:45 gives 13.75.
		return cal.get( Calendar.HOUR_OF_DAY ) + cal.get( Calendar.MINUTE ) / 60.0;
	}

	@Override
	public String toString()
	{
		return cal.toString();
	}

	boolean isAfter( CheckTimeZone other )
	{
		return cal.after( other.cal );
	}

	int daysAfter( CheckTimeZone other )
	{
		// The millisecond difference is truncated toward zero: 36 hours apart gives 1. It is
		// negative when other is later, and a 23-hour daylight-saving day counts as 0.
		return (int) (( cal.getTimeInMillis() - other.cal.getTimeInMillis() ) / 1000 / 60 / 60 / 24 );
	}

	int lastDayOfMonth()
	{
		return cal.getActualMaximum( Calendar.DAY_OF_MONTH );
	}

	void setFirstDayOfYear()
	{
		// Keeps the current year and moves to 1 January 00:00; seconds are left as they were.
		this.year = cal.get( Calendar.YEAR );
		this.month = 0;
		this.day = 1;

		cal.set( Calendar.MONTH, this.month );
		cal.set( Calendar.DAY_OF_MONTH, this.day );
		this.hour = 0;
		this.minute = 0;
		cal.set( Calendar.HOUR_OF_DAY, this.hour );
		cal.set( Calendar.MINUTE, this.minute );
	}

	void setLastDayOfYear()
	{
		this.year = cal.get( Calendar.YEAR );
		this.month = 11;

		// December must be set before reading the actual maximum, so the day count is December's
		// 31 and not the previous month's.
		cal.set( Calendar.MONTH, this.month );
		this.day = cal.getActualMaximum( Calendar.DAY_OF_MONTH );
		cal.set( Calendar.DAY_OF_MONTH, this.day );
		this.hour = 23;
		this.minute = 59;
		cal.set( Calendar.HOUR_OF_DAY, this.hour );
		cal.set( Calendar.MINUTE, this.minute );

	}
}
