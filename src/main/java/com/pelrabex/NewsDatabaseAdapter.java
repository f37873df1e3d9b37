/*
 * Wraps a SQLite database of two tables: news_data, with one row per feed item keyed by a unique
 * web id, and news_notify, holding a YES or NO flag for unseen news. open must run before any
 * other method, because every query uses the database it obtains, and close ends that use.
 * insertNews adds an item and raises the flag inside one transaction. markasREAD, the flag methods
 * and the two query methods read or change existing rows.
 */
package com.pelrabex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class NewsDatabaseAdapter {
	private Context context;

	// db rows for news table for news alert
	static final String KEY_NEWS_NOTIFY = "newsNotify";
	/**
	 * Index into a news_notify cursor; the other column constants index news_data rows in table
	 * order, where newsID is column 0.
	 */
	static final int NEWS_NOTIFY_COLUMN = 0;
	
	// db rows for news table for news feed
	static final String KEY_NEWS_WEBID = "newsWebID";
	static final int NEWS_WEBID_COLUMN = 1;

	static final String KEY_NEWS_PUBLISHED_DATE = "publishedDate";
	static final int NEWS_PUBLISHED_DATE_COLUMN = 2;

	static final String KEY_NEWS_LINK = "newsLink";
	static final int NEWS_LINK_COLUMN = 3;
	
	static final String KEY_NEWS_READ = "newsRead";
	static final int NEWS_READ_COLUMN = 4;

	static final String KEY_NEWS_TITLE = "newsTitle";
	static final int NEWS_TITLE_COLUMN = 5;

	private static final String KEY_NEWS_ID = "newsID";
	
	private static final int NEWS_ID_COLUMN = 0;

	// Name of database file.
	private static final String DATABASE_NAME = "news.db";
	/**
	 * Raising this value makes onUpgrade drop and recreate both tables, discarding the stored news
	 * and the flag.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String NEWS_TABLE = "news_data";
	private static final String NEWS_NOTIFY_TABLE = "news_notify";
	
	// Helper class creates and updates the database file.
	private newsDatabaseHelper newsOpenHelper;
	// Actual database.
	private SQLiteDatabase newsDB; 

	// Constructor
	NewsDatabaseAdapter(Context c) {
		context = c;
		newsOpenHelper = new newsDatabaseHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
	}

	// Open database for reading and writing.
		public void open() throws SQLException {
			try {
				newsDB = newsOpenHelper.getWritableDatabase();
			} catch (SQLException e) {
				throw e;
			}
			return;
		}

		// Close database.
		public void close() {
			newsDB.close();
			return;
		}
		
		//mark as read
		
		void markasREAD(int newsPK) {
			//Set pk for particular newsitem read
			ContentValues newRows = new ContentValues();
			newRows.put(KEY_NEWS_READ,"YES");
			
			// The argument is compared with the web id column, not with the autoincrement newsID.
			String pk = Integer.toString(newsPK);
			//set selection criteria
			String where =  KEY_NEWS_WEBID + "=?";
			String[] whereArgs = {pk};
			newsDB.update(NEWS_TABLE, newRows, where, whereArgs);
		
		}
		
		//activate notify 
		private boolean activateNotify() {
			ContentValues newRows = new ContentValues();
			newRows.put(KEY_NEWS_NOTIFY,"YES");
			long rowId = -1;
			// If any row exists, every row is updated because no where clause is given; otherwise
			// one row is inserted, so the table holds a single flag row.
			Cursor cursor = newsDB.query(NEWS_NOTIFY_TABLE, null, null, null, null, null, null);
			boolean hasRow = cursor.moveToFirst();
			cursor.close();
			if(hasRow) {
				 rowId = newsDB.update(NEWS_NOTIFY_TABLE, newRows, null, null);
			}
			else {
				rowId=newsDB.insert(NEWS_NOTIFY_TABLE, null, newRows);
			}
	        
	        // update returns the changed-row count and insert returns the row id or -1, so this is
	        // false only when the insert fails.
	        return rowId >= 0;
		}
		
		
		//deactivate notify
		boolean deactivateNotify() {
			ContentValues newRows = new ContentValues();
			newRows.put(KEY_NEWS_NOTIFY,"NO");
			long rowId = -1;
			// Same update-or-insert as activateNotify, writing NO.
			Cursor cursor = newsDB.query(NEWS_NOTIFY_TABLE, null, null, null, null, null, null);
			boolean hasRow = cursor.moveToFirst();
			cursor.close();
			if(hasRow) {
				 rowId = newsDB.update(NEWS_NOTIFY_TABLE, newRows, null, null);
			}
			else {
				 rowId=newsDB.insert(NEWS_NOTIFY_TABLE, null, newRows);
			}
	        
	       return rowId >= 0;
		}
		
		boolean areThereFreshNews() {
			Cursor cursor = newsDB.query(NEWS_NOTIFY_TABLE, new String[]{KEY_NEWS_NOTIFY}, null, null, null, null, null);
			// True only for an exact YES in the first row; an empty table gives false, and finally
			// closes the cursor before either return.
			try {
	        if(cursor.moveToFirst())
	        { 
	        	String notify=cursor.getString(0);
	        	if(notify.equals("YES")){
	        		return true;
	        	}
	        	else {
	        		return false;
	        	}
	        }
	        else {
	        	return false;
	        }
			} finally {
				cursor.close();
			}
		}
		
		//insert News
	long insertNews(ContentValues newNews) {
			//Activate notify
			long newsID = -1;
			newsDB.beginTransaction();
			try {
				// A repeated web id hits the UNIQUE constraint, and CONFLICT_IGNORE returns -1.
				// The flag is therefore raised only for items not stored before, and an existing
				// item keeps its read value.
				newsID = newsDB.insertWithOnConflict(NEWS_TABLE, null, newNews,SQLiteDatabase.CONFLICT_IGNORE);
				if(newsID >= 0) {
					activateNotify();
				}			
				// Any exception skips this call, so endTransaction rolls back the insert together
				// with the flag change.
				newsDB.setTransactionSuccessful();
			}
			catch (Exception e) {
				
			}
			finally {
				newsDB.endTransaction();
			}
			return newsID;
		}
	

	
	//get news for news feed
	Cursor queryNews() {
		// Newest first; publishedDate holds milliseconds, so numeric order is time order. The
		// caller must close the returned cursor.
		return newsDB.query(NEWS_TABLE,null,null,null,null,null,KEY_NEWS_PUBLISHED_DATE + " DESC");
	}
	
	Cursor queryNotify() {
		return newsDB.query(NEWS_NOTIFY_TABLE,null,null,null,null,null,null);
	}
	

	private static class newsDatabaseHelper extends SQLiteOpenHelper {
		private static final String CREATE_TABLE_NEWS = "create table " + NEWS_TABLE + " ("
				+ KEY_NEWS_ID + " integer primary key autoincrement, "
				+ KEY_NEWS_WEBID + " INTEGER UNIQUE, "
				+ KEY_NEWS_PUBLISHED_DATE + " INTEGER, "
				+ KEY_NEWS_LINK + " TEXT, "
				+ KEY_NEWS_READ + " TEXT, "
				+ KEY_NEWS_TITLE + " TEXT);"; 

		//databaseHelper constructor
		newsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}
		
		private static final String CREATE_TABLE_NEWS_NOTIFY = "create table " + NEWS_NOTIFY_TABLE + " ("
				+ KEY_NEWS_NOTIFY + " TEXT);"; 
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_NEWS_NOTIFY);
			db.execSQL(CREATE_TABLE_NEWS);
		}

	
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			//drop both tables and recreate them
			db.execSQL("DROP TABLE IF EXISTS " + NEWS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + NEWS_NOTIFY_TABLE);
			onCreate(db);

		}

	}
}
