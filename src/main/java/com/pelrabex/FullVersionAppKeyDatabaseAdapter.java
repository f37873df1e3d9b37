/*
 * Stores activation keys in a SQLite table and decides their state. insertFullAppVerKey checks a
 * key pair against a salted SHA-1 prefix, derives an expiry time from the first five characters of
 * the time string, and inserts the key unless its timepass is already stored. markasEXPIRED and
 * setThisKeyExpired set the expired flag, and queryActivationKeys reports per flavour whether any
 * unexpired key exists. The query and update methods use the handle that open sets, so open must
 * run before them and close after.
 */
package com.pelrabex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class FullVersionAppKeyDatabaseAdapter
{
	//table related constants	
	static final String KEY_TIMEPASS = "time_pass";
	/**
	 * These indices match the column order of the created table and of the projections passed to
	 * the queries below.
	 */
	static final int TIMEPASS_COLUMN = 0;
	
	static final String KEY_TIME = "time_sec";
	static final int TIME_COLUMN = 1;
	
	static final String KEY_TIME_INT = "time_int";
	static final int TIME_INT_COLUMN = 2;
	
	static final String KEY_EXPIRED = "expired";
	static final int EXPIRED_COLUMN = 3;
	
	static final String KEY_FLAVOUR = "flavour";
	static final int FLAVOUR_COLUMN = 4;
	
	static final String PARTNERS_FLAVOUR = "PARTNERS";
	static final String EXPERTS_FLAVOUR = "EXPERTS";
	
	private Context context;
	private fullAppVerDatabaseHelper fullAppVerOpenHelper;
	private SQLiteDatabase fullVerKeyDB;
	
	private static final String HEX = "0123456789ABCDEF";
	
	private static final int DATABASE_VERSION = 3;
	
	private static final String DATABASE_NAME = "full_app_version.db";
	
	private static final String OWNED_KEY_TABLE = "ownedKey";
	
	public enum KeyState {
	    ACTIVATION, VALID, EXPIRED, WRONG
	}
	
	FullVersionAppKeyDatabaseAdapter(Context _context)
	{		
		context = _context;		 
	    fullAppVerOpenHelper = new fullAppVerDatabaseHelper(context, DATABASE_NAME, 
	                                    null, DATABASE_VERSION);
	}
	
	 //---opens the database---
    public void open() throws SQLException 
    {
    	try
    	{
    		fullVerKeyDB = fullAppVerOpenHelper.getWritableDatabase();
    	}
    	catch (SQLException e) 
    	{
    	}
    }

    //---closes the database---    
    public void close() 
    {
    	fullVerKeyDB.close();
    }

    /**
     * Scans all rows; each row whose stored expiry (time_int) is at or before currentTime is set
     * to expired YES, matched by its unique timepass. The count includes rows that were already
     * YES.
     */
    int markasEXPIRED(long currentTime)
    {
    	int updates=0;
    	Cursor cursor = fullVerKeyDB.query(		        		
        		OWNED_KEY_TABLE, null, null,null,null,null, "time_sec DESC");
    	
    	if (cursor.moveToFirst()) {
            do {
            	if(cursor.getLong(FullVersionAppKeyDatabaseAdapter.TIME_INT_COLUMN)<=currentTime)
            	{
            		String timePass = cursor.getString(FullVersionAppKeyDatabaseAdapter.TIMEPASS_COLUMN);
            		ContentValues vals = new ContentValues();
            		vals.put(FullVersionAppKeyDatabaseAdapter.KEY_EXPIRED, "YES");
            		fullVerKeyDB.update(OWNED_KEY_TABLE, vals, FullVersionAppKeyDatabaseAdapter.KEY_TIMEPASS+" = ?", new String[] {timePass});
            		
            		updates++;
            	}
            } while (cursor.moveToNext());
    	}
    	return updates;
    }
    
    //---insert an activation key into the database---
    KeyState insertFullAppVerKey(String timeTimePass, String timeSec, long currentTimeSec, String flavour)
    {    		
    	ContentValues initialValues = new ContentValues();    	
    	initialValues.put(KEY_TIMEPASS, timeTimePass);
    	initialValues.put(KEY_TIME, timeSec);
    	KeyState keyState = KeyState.VALID;
    	
    	// Both strings need at least 10 characters, since the expiry uses the first five and the
    	// password check reads the first ten.
    	if(timeSec.length()<10 || timeTimePass.length()<10) return KeyState.WRONG;
    	
    	long timeInSeconds=0;
    	try {    		
             // Expiry is the first five characters followed by 99999, e.g. "12345xxxxx" gives
             // 1234599999, the end of its 100000-second block; a non-numeric prefix makes the key
             // WRONG.
             timeInSeconds = Long.parseLong((timeSec.substring(0,5)+"99999"));            
        } catch(NumberFormatException nfe) {           
             return KeyState.WRONG;
        }
    	
    	initialValues.put(KEY_TIME_INT, timeInSeconds);  
    	initialValues.put(KEY_EXPIRED, "NO");
    	initialValues.put(KEY_FLAVOUR, flavour);

    	// The hash is taken of timeSec plus salt and compared with the start of timeTimePass.
    	if(passwordCheck(timeSec, timeTimePass))
    	{
    		// A key whose expiry is already past is reported EXPIRED without being stored.
    		if(timeInSeconds>currentTimeSec)
    		{

    			long rowsUpdated=-1;    			    			    			
				
    			fullVerKeyDB.beginTransaction();
        	    
        	    try 
        	    {
        	    	// timepass is UNIQUE, and CONFLICT_IGNORE makes a duplicate return -1 instead
        	    	// of throwing; otherwise the new row id is returned.
        	    	rowsUpdated = fullVerKeyDB.insertWithOnConflict(FullVersionAppKeyDatabaseAdapter.OWNED_KEY_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
        	    	// Only a fresh insert reports ACTIVATION; an exception leaves rowsUpdated at
        	    	// -1 and takes the same path as a duplicate.
        	    	if(rowsUpdated >=0) keyState = KeyState.ACTIVATION;
        			fullVerKeyDB.setTransactionSuccessful();  			
        		
        		}
        		catch (Exception e) 
        		{
        		} 
        		finally 
        		{
        			fullVerKeyDB.endTransaction();

        		}
				// -1 means the key was not inserted (already stored), so its stored expiry state decides
        	    if(rowsUpdated ==-1)
        	    {
					if(hasExpired(timeTimePass)) return KeyState.EXPIRED;
					else return keyState;
        	    }
        	    else return keyState;
    		}
			else return KeyState.EXPIRED;
    	}
    	else return KeyState.WRONG;
    }
    
    /**
     * Returns true when no row has this timepass or when its expired column is YES;
     * appendWhereEscapeString quotes the value into the WHERE clause.
     */
    boolean hasExpired(String timepass)
    {
		SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(FullVersionAppKeyDatabaseAdapter.OWNED_KEY_TABLE);		
		sqlBuilder.appendWhere(KEY_TIMEPASS+"=");
		sqlBuilder.appendWhereEscapeString(timepass);
		
		Cursor c = sqlBuilder.query(
	    		fullVerKeyDB,    	    		
	    	    new String[] {KEY_TIMEPASS, KEY_TIME, KEY_TIME_INT, KEY_EXPIRED}, 
	    	    null, 
	    	    null,
	    	    null, 
	    	    null, 
	    	    KEY_TIME + " DESC");

	    if (!c.moveToFirst()) 
	    {
	      return true;
	    }
	    else
	    {
	    	if(c.getString(EXPIRED_COLUMN).equals("YES"))
	    	{
	    		return true;
	    	}
	    	else return false;
	    }
    }    
    
    /**
     * Gives WRONG when the flavour has no rows, VALID as soon as one row has expired NO, and
     * EXPIRED when rows exist but all are YES.
     */
    KeyState queryActivationKeys(String flavour)
    {
    	SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(FullVersionAppKeyDatabaseAdapter.OWNED_KEY_TABLE);
		sqlBuilder.appendWhere("("+KEY_FLAVOUR+"=");
		sqlBuilder.appendWhereEscapeString(flavour);
		sqlBuilder.appendWhere(")");
		Cursor c = sqlBuilder.query(
	    		fullVerKeyDB,    	    		
	    	    new String[] {KEY_TIMEPASS, KEY_TIME, KEY_TIME_INT, KEY_EXPIRED, KEY_FLAVOUR}, 
	    	    null, 
	    	    null,
	    	    null, 
	    	    null, 
	    	    KEY_TIME + " DESC");
		
    	KeyState keyState = KeyState.WRONG;
    	
    	if (c.moveToFirst()) 
    	{
    		keyState = KeyState.EXPIRED;
	    	do 
	    	{	    		
	    		if(c.getString(EXPIRED_COLUMN).equals("NO"))
	    		{	    			
	    			return keyState = KeyState.VALID;
	    		}
	    	} while (c.moveToNext());	    	
    	}
    	return keyState;
    }
    
    /**
     * Returns the open cursor, newest time first, with flavour at index 4 of the projection; the
     * caller is responsible for closing it.
     */
    Cursor queryActivatioKeyForServerUpload(String flavour)
    {
    	SQLiteQueryBuilder sqlBuilder = new SQLiteQueryBuilder();
		sqlBuilder.setTables(FullVersionAppKeyDatabaseAdapter.OWNED_KEY_TABLE);
		sqlBuilder.appendWhere("("+KEY_FLAVOUR+"=");
		sqlBuilder.appendWhereEscapeString(flavour);
		sqlBuilder.appendWhere(")");
		Cursor c = sqlBuilder.query(
	    		fullVerKeyDB,    	    		
	    	    new String[] {KEY_TIMEPASS, KEY_TIME, KEY_TIME_INT, KEY_EXPIRED, KEY_FLAVOUR}, 
	    	    null, 
	    	    null,
	    	    null, 
	    	    null, 
	    	    KEY_TIME + " DESC");
    	
    	return c;
    	
    }
    
    /**
     * Returns the number of rows updated, 0 when the timepass is unknown.
     */
    int setThisKeyExpired(String timepass)
    {
    	ContentValues vals = new ContentValues();
		vals.put(KEY_EXPIRED, "YES");
		return fullVerKeyDB.update(OWNED_KEY_TABLE, vals, KEY_TIMEPASS+" = ?", new String[] {timepass});
    }
    
	boolean passwordClockCheck(String password, String timepass)
	{		
		// Compares the first ten uppercase hex characters of the salted hash with the first ten
		// characters of timepass uppercased, so the case of timepass does not matter.
		if((SHA1(password+"CLOCK_SALT_PLACEHOLDER").substring(0, 10)).equals(timepass.substring(0,10).toUpperCase())) return true;
		else return false;
	}
    
    private boolean passwordCheck(String password, String timepass)
	{		
		if((SHA1(password+"KEY_SALT_PLACEHOLDER").substring(0, 10)).equals(timepass.substring(0,10).toUpperCase())) return true;
		else return false;
	}
	
	/**
	 * Returns the uppercase hex SHA-1 of the text's UTF-8 bytes, or null if the algorithm or
	 * encoding is unavailable.
	 */
	private static String SHA1(String text)
	{
		
		    try
		    {
		        MessageDigest md;
		        md = MessageDigest.getInstance("SHA-1");
		        byte[] sha1hash;	        
		        md.update(text.getBytes("UTF-8"), 0, text.length());
		        sha1hash = md.digest();
		        
		        return toHex(sha1hash);
		    } 
		    catch (NoSuchAlgorithmException e)
		    {
		        e.printStackTrace();
		    }
		    catch (UnsupportedEncodingException e)
		    {
				e.printStackTrace();
			}
		    return null;
	}
	
	private static String toHex(byte[] buf) 
	{
		if (buf == null)
		{
			return "";
		}
		
		int l = buf.length;
		
		StringBuffer result = new StringBuffer(2*l);

		for (int i = 0; i < buf.length; i++) 
		{
			appendHex(result, buf[i]);  
		}
		return result.toString();
	} 

	private static void appendHex(StringBuffer sb, byte b) 
	{
		// Writes the high nibble, then the low one; masking with 0x0f removes sign extension, so
		// byte -1 becomes "FF".
		sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));  
	} 
	
    /**
     * Creates the key table; the UNIQUE constraint on timepass is what lets insertFullAppVerKey
     * detect a key that is already stored.
     */
    private static class fullAppVerDatabaseHelper extends SQLiteOpenHelper 
    {
	  //SQL Statement to create a new database.
	  private static final String CREATE_TABLE_FULL_APP_VER =
			  "create table " + OWNED_KEY_TABLE + " (" 
            + KEY_TIMEPASS + " TEXT UNIQUE, " 
	        + KEY_TIME + " TEXT, "
            + KEY_TIME_INT + " INTEGER, " 
	        + KEY_EXPIRED + " TEXT, "
	        + KEY_FLAVOUR + " TEXT);";
	  
    	  
	  fullAppVerDatabaseHelper(Context context, String name,
          SQLiteDatabase.CursorFactory factory, int version) 
      {
         super(context, name, factory, version);
      }
	  
	  @Override  
	  public void onCreate(SQLiteDatabase db) 
	  {
          db.execSQL(CREATE_TABLE_FULL_APP_VER);
      }	  
	  
	  @Override  
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      { 	    	     
	    // An upgrade drops the table, so every stored key is lost before the table is recreated.
	    db.execSQL("DROP TABLE IF EXISTS ownedKey");
	    onCreate(db);
	  } 	        
	  
      	
    }
}
