/*
 * Keeps horizons in SQLite as one description row and many vector rows linked by horizon number.
 * open must run before any other method because it sets horizonsDB; close releases it. insert
 * writes the description and then every vector, tagged with the new row id, in one transaction,
 * and delete removes both sides in one transaction. query joins the two tables and returns the
 * vectors ordered by vector number. The helper creates both tables, and on a version upgrade drops
 * and recreates them, discarding the stored horizons.
 */
package com.pelrabex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

class HorizonsDatabaseAdapter {
	private static final String HD_KEY_HNO = "horizon_desc_number";
	static final String HD_KEY_NAME = "horizon_name";
	static final String HD_KEY_HLAT = "horizon_latidute";
	static final String HD_KEY_HLON = "horizon_longitude";
	static final String HD_KEY_DATE = "date";
	static final String HD_KEY_BFIELDOFFSET = "Boffset";
	static final String HD_KEY_COUNTRYCODE = "countrycode";
	/**
	 * These indices follow the projection order in queryDescription, which is also the declared
	 * column order that queryDescriptions returns.
	 */
	static final int HD_HNO_COLUMN = 0;
	static final int HD_NAME_COLUMN = 1;
	static final int HD_HLAT_COLUMN = 2;
	static final int HD_HLON_COLUMN = 3;
	static final int HD_DATE_COLUMN = 4;
	static final int HD_BFIELDOFFSET_COLUMN = 5;
	static final int HD_COUNTRYCODE_COLUMN = 6;
	private static final String HV_KEY_ID = "vector_number";
	private static final String HV_KEY_HNO = "horizon_number";
	static final String HV_KEY_X = "x";
	static final String HV_KEY_Y = "y";
	static final String HV_KEY_Z = "z";
	/**
	 * These indices follow the projection order in query.
	 */
	public static final int HV_ID_COLUMN = 0;
	public static final int HV_HNO_COLUMN = 1;
	static final int HV_X_COLUMN = 2;
	static final int HV_Y_COLUMN = 3;
	static final int HV_Z_COLUMN = 4;
	private static final String HORIZON_VECTORS_TABLE = "horizon_vectors";
	private static final String HORIZON_DESCRIPTION_TABLE = "horizon_description";
	private Context context;
	private SQLiteDatabase horizonsDB;
	private horizonsDatabaseHelper horizonsOpenHelper;
	private static final String DATABASE_NAME = "horizons.db";
	private static final int DATABASE_VERSION = 3;
	HorizonsDatabaseAdapter(Context context) {
		this.context = context;
		horizonsOpenHelper = new horizonsDatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * The helper creates or upgrades the database file here if needed; an SQLException is passed
	 * on unchanged.
	 */
	public void open() throws SQLException {
		try {
			horizonsDB = horizonsOpenHelper.getWritableDatabase();
		} catch (SQLException e) {
			throw e;
		}
	}
	public void close() {
		horizonsDB.close();
	}
	/**
	 * Both deletes share one transaction. If either table has no matching rows, the exception is
	 * swallowed and nothing is deleted, so a horizon with no vector rows cannot be removed here.
	 * The count returned is from the last delete that ran, or 0 if the transaction was rolled back.
	 */
	public int delete(long marker_id) {
	       horizonsDB.beginTransaction();
	       int nr = 0;
	       try {
	            //delete table row
       			String hno = Long.toString(marker_id);
	            // The id is put into the where clause as a decimal number; no selection arguments
	            // are used.
	            nr =  horizonsDB.delete(HORIZON_DESCRIPTION_TABLE, HD_KEY_HNO + "=" + hno, null);
	            if (nr < 1 ) 
	               throw new Exception("cannot remove horizon from description table");
       			nr =  horizonsDB.delete(HORIZON_VECTORS_TABLE, HV_KEY_HNO + "=" + hno, null);
	            if (nr < 1 ) 
	               throw new Exception("cannot remove horizon from vectors table");
	            horizonsDB.setTransactionSuccessful();
	       } catch (Exception e) {
	            nr = 0;
	       } finally {
			   horizonsDB.endTransaction();
	       }
	       return nr;
	}

	/**
	 * The description goes first so that its row id can be written into each vector row; this puts
	 * a key into every ContentValues passed in. Any failure rolls everything back and surfaces as
	 * SQLException. An empty array stores a description with no vectors.
	 */
	long insert(ContentValues descriptionValues, ContentValues[] valuesToInsert) {
		   long rowID = -1;
	       horizonsDB.beginTransaction();
	       try {
			   rowID = horizonsDB.insert(HORIZON_DESCRIPTION_TABLE, null, descriptionValues);
			   if (rowID < 1 ) 
                    throw new Exception("cannot insert horizon description");
			   for (int i = 0; i < valuesToInsert.length; i++) { 
	    	       valuesToInsert[i].put(HV_KEY_HNO, rowID);
	       	       long newid = horizonsDB.insert(HORIZON_VECTORS_TABLE, null, valuesToInsert[i]);
	               if (newid < 0) {
	                   throw new Exception("cannot insert horizon vectors");
	               }
	       	   }
	       	   horizonsDB.setTransactionSuccessful();
	       } catch (Exception e) {
	    	   rowID = -1;
	       } finally {
	    	   horizonsDB.endTransaction();
	       }
		   // rowID is still positive only when the transaction committed.
		   if (rowID > 0) {
			   return rowID;
		   } else {
	           throw new SQLException("failed to insert a row ");
	       }
	}
	Cursor query(long horizon_id) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(HORIZON_DESCRIPTION_TABLE + " INNER JOIN " + HORIZON_VECTORS_TABLE + " ON (" + HORIZON_DESCRIPTION_TABLE + "." + HD_KEY_HNO + " = " + HORIZON_VECTORS_TABLE + "." + HV_KEY_HNO + ")");
		qb.appendWhere(HD_KEY_HNO + "=" + Long.toString(horizon_id));
		// Returns only vector columns; ordering by the autoincrement vector number gives the
		// points back in the order they were inserted.
		return qb.query(horizonsDB,new String[] {HV_KEY_ID, HV_KEY_HNO, HV_KEY_X, HV_KEY_Y, HV_KEY_Z}, null, null, null, null, HV_KEY_ID);
	 }
	Cursor queryDescription(long horizon_id) {
		return horizonsDB.query(HORIZON_DESCRIPTION_TABLE,new String[] {HD_KEY_HNO, HD_KEY_NAME, HD_KEY_HLAT, HD_KEY_HLON, HD_KEY_DATE, HD_KEY_BFIELDOFFSET, HD_KEY_COUNTRYCODE},
				HD_KEY_HNO + " = " + Long.toString(horizon_id),null,null,null,null,null);
	 }
	Cursor queryDescriptions() {
		// Returns every column of every description row.
		return horizonsDB.query(HORIZON_DESCRIPTION_TABLE,null,null,null,null,null,null);
	}
	private static class horizonsDatabaseHelper  extends SQLiteOpenHelper {
		/**
		 * Nothing in the schema ties the vector rows to a description; only insert and delete keep
		 * the two tables matched.
		 */
		private static final String CREATE_TABLE_HORIZON_VECTORS = "create table "
				+ HORIZON_VECTORS_TABLE + " (" 
				+ HV_KEY_ID + " integer " 
				+ "primary key autoincrement, "
				+ HV_KEY_HNO + " INTEGER, "
				+ HV_KEY_X + " FLOAT, "
				+ HV_KEY_Y + " FLOAT, "
				+ HV_KEY_Z + " FLOAT);"; 
		private static final String CREATE_TABLE_HORIZON_DESCRIPTION = "create table "
				+ HORIZON_DESCRIPTION_TABLE + " (" 
				+ HD_KEY_HNO + " integer " 
				+ "primary key autoincrement, "
				+ HD_KEY_NAME + " TEXT, "
				+ HD_KEY_HLAT + " DOUBLE, "
				+ HD_KEY_HLON + " DOUBLE, "
				+ HD_KEY_DATE + " long, "
				+ HD_KEY_BFIELDOFFSET + " FLOAT, "
				+ HD_KEY_COUNTRYCODE + " TEXT);";
		
		horizonsDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(CREATE_TABLE_HORIZON_VECTORS);
			_db.execSQL(CREATE_TABLE_HORIZON_DESCRIPTION);
		}
		@Override
		public void onUpgrade(SQLiteDatabase _db, int oldVersion, int newVersion) {
			_db.execSQL("DROP TABLE IF EXISTS " + HORIZON_VECTORS_TABLE);
			_db.execSQL("DROP TABLE IF EXISTS " + HORIZON_DESCRIPTION_TABLE);
			onCreate(_db);
		}
	}
}
