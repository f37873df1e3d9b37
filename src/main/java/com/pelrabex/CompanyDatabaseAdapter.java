/*
 * SQLite storage for cached companies, plus a separate table holding a refresh time. The nested
 * helper creates both tables on first use. On any version change it drops and recreates them, so
 * the stored data is lost. companyDB is null until open() runs, so callers must open before any
 * query, insert or delete and close afterwards. Start and stop dates are stored as INTEGER
 * milliseconds. The column index constants follow the column order of the create statement.
 */
package com.pelrabex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.GregorianCalendar;

class CompanyDatabaseAdapter
{
	static final String KEY_WEBID = "webID";
	static final String KEY_NAME = "name";
	static final String KEY_COUNTRYCODE = "countryCode";
	static final String KEY_COUNTRYNAME = "countryName";
	static final String KEY_SERVICETYPE = "serviceType";
	static final String KEY_LINK = "link";
	static final String KEY_START_DATE = "startDate";
	static final String KEY_STOP_DATE = "stopDate";
	private static final String KEY_ID = "localID";

	private static final String DATABASE_NAME = "companies.db";
	private static final String COMPANY_TABLE = "company_data";
	private static final String COMPANY_REFRESH_TIMES_TABLE = "refresh_time";
	private static final int DATABASE_VERSION = 3;

	static final String KEY_REFRESH_TIME = "refresh_time";

	/**
	 * Index in a cursor from queryLastRefresh; the refresh table has this single column.
	 */
	static final int REFRESH_TIME_COLUMN = 0;

	/**
	 * These positions match both the create statement and the explicit projections below. They
	 * also hold for the null projection of queryCompanies and deleteExpiredCompanies, which
	 * returns columns in table order.
	 */
	private static final int ID_COLUMN = 0;
	static final int WEBID_COLUMN = 1;
	static final int COUNTRYCODE_COLUMN = 2;
	static final int COUNTRYNAME_COLUMN = 3;
	static final int LINK_COLUMN = 4;
	static final int NAME_COLUMN = 5;
	static final int SERVICETYPE_COLUMN = 6;
	static final int START_DATE_COLUMN = 7;
	static final int STOP_DATE_COLUMN = 8;

	private companyDatabaseHelper companyOpenHelper;
	private SQLiteDatabase companyDB;
	private Context context;

	CompanyDatabaseAdapter( Context c )
	{
		this.context = c;
		this.companyOpenHelper = new companyDatabaseHelper( this.context,
				DATABASE_NAME, null, DATABASE_VERSION );
	}

	/**
	 * Failures propagate to the caller as SQLException. The first call creates or upgrades the
	 * database file through the helper.
	 */
	public void open() throws SQLException
	{
        try
        {
            this.companyDB = this.companyOpenHelper.getWritableDatabase();
		} catch ( SQLException e )
        {
			throw e;
		}
	}

	public void close()
	{
		this.companyDB.close();
	}

	/**
	 * Removes one row by local id inside a transaction and returns the count removed. When no row
	 * matches, the exception is caught here, the transaction is not marked successful and 0 is
	 * returned.
	 */
	private int delete( long rowIndex )
	{
		int removed_rows = 0;

		this.companyDB.beginTransaction();

		try
		{

            String fields = Long.toString( rowIndex );

            removed_rows = companyDB.delete( COMPANY_TABLE,
                    KEY_ID + "=" + fields, null );

			if ( removed_rows < 1 )
			{
				throw new Exception( "cannot remove horizon from description table" );
			}

			this.companyDB.setTransactionSuccessful();

		} catch ( Exception e )
		{
		} finally
		{
			this.companyDB.endTransaction();
		}

		return removed_rows;

	}

	boolean insertRefreshTime( ContentValues time_params )
	{
		// only the latest refresh time is kept
		companyDB.delete( COMPANY_REFRESH_TIMES_TABLE, null, null );

		long rowIndex = companyDB.insert( COMPANY_REFRESH_TIMES_TABLE, null,
				time_params );
		// SQLiteDatabase.insert returns -1 on failure, so any row id of 0 or more counts as
		// success.
		return rowIndex >= 0;
	}

	Cursor queryLastRefresh()
	{
		return companyDB.query( COMPANY_REFRESH_TIMES_TABLE, null, null,
				null, null, null, null );
	}

	/**
	 * Autoincrement ids start at 1, so a row id below 1 is treated as failure. The inner exception
	 * only prevents setTransactionSuccessful, which rolls the insert back. The SQLException thrown
	 * after the transaction ends is what reaches the caller.
	 */
	long insert( ContentValues cv )
	{

		long rowIndex = -1;

		companyDB.beginTransaction();

		try
		{
			rowIndex = this.companyDB.insert( COMPANY_TABLE, null, cv );

            if ( rowIndex < 1 )
            {
                throw new Exception( "cannot insert company into database" );
            }

            this.companyDB.setTransactionSuccessful();

        } catch ( Exception ex )
        {
		} finally
		{
			this.companyDB.endTransaction();
		}

		if ( rowIndex <= 0 )
		{
			throw new SQLException( "failed to insert a row " );
		}

		return rowIndex;
	}

	Cursor webQuery( long webid )
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables( COMPANY_TABLE );
		// The id is a long rendered as digits, so the where clause needs no quoting. Matches are
		// sorted by name.
		qb.appendWhere( KEY_WEBID + "=" + Long.toString( webid ) );

		return qb.query( companyDB, new String[] { KEY_ID, KEY_WEBID,
				KEY_COUNTRYCODE, KEY_COUNTRYNAME, KEY_LINK, KEY_NAME,
				KEY_SERVICETYPE, KEY_START_DATE, KEY_STOP_DATE }, null, null, null, null,
				KEY_NAME );
	}

    public Cursor query( long rowID)
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables( COMPANY_TABLE );
        qb.appendWhere( KEY_ID + "=" + Long.toString( rowID ) );

        // Same projection order as the column constants; newest stop dates come first.
        return qb.query( companyDB, new String[] { KEY_ID, KEY_WEBID, KEY_COUNTRYCODE,
                KEY_COUNTRYNAME, KEY_LINK, KEY_NAME, KEY_SERVICETYPE, KEY_START_DATE, KEY_STOP_DATE}, null, null,
                null, null, KEY_STOP_DATE + " DESC" );
    }

	Cursor countryCodeQuery( String countryCode )
	{
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables( COMPANY_TABLE );

		// The country code is bound as a ? argument, not concatenated into the SQL; results are
		// newest stop date first.
		return qb.query( companyDB, new String[] { KEY_ID, KEY_WEBID,
				KEY_COUNTRYCODE, KEY_COUNTRYNAME, KEY_LINK, KEY_NAME,
				KEY_SERVICETYPE, KEY_START_DATE, KEY_STOP_DATE }, KEY_COUNTRYCODE + "=?",
				new String[] { countryCode }, null, null, KEY_STOP_DATE
						+ " DESC" );
	}

    Cursor queryCountryCodeCompaniesOrderByName( String countryCode )
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables( COMPANY_TABLE );

        return qb.query( companyDB, new String[] { KEY_ID, KEY_WEBID,
                KEY_COUNTRYCODE, KEY_COUNTRYNAME, KEY_LINK, KEY_NAME,
                KEY_SERVICETYPE, KEY_START_DATE, KEY_STOP_DATE }, KEY_COUNTRYCODE + "=?",
                new String[] { countryCode }, null, null, KEY_NAME );
    }


    Cursor queryCompaniesOrderByName()
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables( COMPANY_TABLE );

        return qb.query( companyDB, new String[] { KEY_ID, KEY_WEBID,
                KEY_COUNTRYCODE, KEY_COUNTRYNAME, KEY_LINK, KEY_NAME,
                KEY_SERVICETYPE, KEY_START_DATE, KEY_STOP_DATE }, null, null, null, null,
                KEY_NAME );
    }


    Cursor queryCompaniesOrderByCountry()
    {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables( COMPANY_TABLE );

        return qb.query( companyDB, new String[] { KEY_ID, KEY_WEBID,
                KEY_COUNTRYCODE, KEY_COUNTRYNAME, KEY_LINK, KEY_NAME,
                KEY_SERVICETYPE, KEY_START_DATE, KEY_STOP_DATE }, null, null, null, null,
                KEY_COUNTRYNAME );
    }

	Cursor queryCompanies()
	{
		return companyDB
				.query( COMPANY_TABLE, null, null, null, null, null,
						KEY_STOP_DATE + " DESC" );
	}

    /**
     * Collects the local ids of rows whose stop time is before now while walking the cursor. It
     * deletes them only after the walk, so the cursor is not read while its rows change. The
     * return value is the number of delete calls made, not the rows actually removed, and is 0 for
     * an empty table.
     */
    int deleteExpiredCompanies()
	{
		GregorianCalendar ourCal = new GregorianCalendar();

		long currentTime = System.currentTimeMillis();
        ArrayList<Long> keysToDelete = new ArrayList<Long>();

        Cursor remove = companyDB.query( COMPANY_TABLE, null, null, null, null, null, null );

		int i = 0;

		if ( remove.moveToFirst() )
		{
			do
			{
				long companyMS = remove.getLong( STOP_DATE_COLUMN );
				ourCal.setTimeInMillis( companyMS );
				ourCal.setTimeInMillis( currentTime );

                // Both sides are epoch milliseconds; a stop time equal to now is not expired.
                if ( remove.getLong( STOP_DATE_COLUMN ) < currentTime )
                {
                    keysToDelete.add( remove.getLong( ID_COLUMN ) );
                }


			} while ( remove.moveToNext() );

            for ( ; i < keysToDelete.size(); i++ )
                {
                    delete( keysToDelete.get( i ) );
                }

                keysToDelete.clear();
            }

        remove.close();

        return i;

	}

	private static class companyDatabaseHelper extends SQLiteOpenHelper
	{
		/**
		 * The order of these columns fixes the *_COLUMN index constants.
		 */
		private static final String CREATE_TABLE_COMPANY =
				"create table " + COMPANY_TABLE + " ("
						+ KEY_ID + " integer primary key autoincrement, "
						+ KEY_WEBID + " INTEGER, "
						+ KEY_COUNTRYCODE + " TEXT, "
						+ KEY_COUNTRYNAME + " TEXT, "
						+ KEY_LINK + " TEXT, "
						+ KEY_NAME + " TEXT, "
						+ KEY_SERVICETYPE + " TEXT, "
						+ KEY_START_DATE + " INTEGER, "
						+ KEY_STOP_DATE + " INTEGER);";

		private static final String CREATE_TABLE_REFRESH_TIMES =
				"create table " + COMPANY_REFRESH_TIMES_TABLE + " (" + KEY_REFRESH_TIME
						+ " INTEGER);";

		companyDatabaseHelper( Context c, String db_name,
				SQLiteDatabase.CursorFactory factory, int db_version )
		{
			super( c, db_name, factory, db_version );
		}

		@Override
		public void onCreate( SQLiteDatabase db )
		{
			db.execSQL( CREATE_TABLE_COMPANY );
			db.execSQL( CREATE_TABLE_REFRESH_TIMES );
		}

		@Override
		public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
		{
			// Any version change, up or down the number, drops both tables, so cached companies
			// and the refresh time start empty after onCreate.
			db.execSQL( "DROP TABLE IF EXISTS " + COMPANY_TABLE );
			db.execSQL( "DROP TABLE IF EXISTS " + COMPANY_REFRESH_TIMES_TABLE );
			onCreate( db );
		}
	}
}
