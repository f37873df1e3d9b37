/*
 * Wraps one SQLite table, iam_data, that stores panel IAM records as text columns next to an
 * autoincrement localID. The nested helper creates the table and, on any version change, drops and
 * recreates it. open must be called before any other method, because they all use the handle it
 * sets. delete, deleteAll and insert each run in a transaction that is committed only when the
 * operation touched at least one row. query returns full rows for one localID, and
 * queryIAMOrderByName returns a short list filtered by thermal_or_electric; both return open
 * cursors.
 */
package com.pelrabex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

class IAMDatabaseAdapter {
    static final String KEY_MANUFACTURER = "manufacturer";
    static final String KEY_TRADE_ELEMENT_NAME = "tradeelementname";
    static final String KEY_PANELTYPE = "paneltype";
    static final String KEY_ZLEGROSS= "zleGross";
    static final String KEY_TRANSVERSALIAM = "transversalIAM";
    static final String KEY_LONGITUDALIAM = "longitudalIAM";
    static final String KEY_WEBID = "webID";
    static final String KEY_VARIOUS = "variousArrangements";
    static final String KEY_STANDARDARRANAME = "standardArrangementName";
    static final String KEY_TRANSVERSALDIR = "transversalDIR";
    static final String KEY_LONGITUDALDIR = "longitudalDIR";
    static final String KEY_TORE = "thermal_or_electric";
    static final String KEY_PANEL_SHAPE = "panel_shape";

    /**
     * These indices follow the projection order in query(long), where localID is 0 and panel_shape
     * is 14; they do not fit the four-column cursor from queryIAMOrderByName, where only ID_COLUMN
     * matches.
     */
    static final int MANUFACTURER_COLUMN = 2;
    static final int TRADENAMEELEMENT_COLUMN = 3;
    static final int PANELTYPE_COLUMN = 4;
    static final int ZLEGROSS_COLUMN = 5;
    static final int TRANSVERSALIAM_COLUMN = 6;
    static final int LONGITUDALIAM_COLUMN = 7;
    static final int TRANSVERSALDIR_COLUMN = 8;
    static final int LONGITUDALDIR_COLUMN = 9;
    static final int VARIOUS_COLUMN = 10;
    static final int STANDARDARRANAME_COLUMN = 11;
    static final int GROSS_AREA_COLUMN = 12;
    static final int WEBID_COLUMN = 1;
    static final int TORE_COLUMN = 13;
    static final int PANEL_SHAPE_COLUMN = 14;

    private static final String IAM_TABLE = "iam_data";
    static final String KEY_GROSS_AREA = "grossarea";

    public static final int ID_COLUMN = 0;
    private static final String KEY_ID = "localID";
    static final String PVE_PANEL ="pve";
    static final String THR_PANEL = "thr";

    private static class IAMDatabaseHelper extends SQLiteOpenHelper{

        private static final String CREATE_TABLE_IAM =
                "create table " + IAM_TABLE + " (" + KEY_ID + " integer primary key autoincrement, "
                        + KEY_WEBID  + " INTEGER, "
                        + KEY_MANUFACTURER + " TEXT, "
                        + KEY_TRADE_ELEMENT_NAME + " TEXT, "
                        + KEY_PANELTYPE + " TEXT, "
                        + KEY_ZLEGROSS + " TEXT, "
                        + KEY_TRANSVERSALIAM + " TEXT, "
                        + KEY_LONGITUDALIAM + " TEXT, "
                        + KEY_TRANSVERSALDIR + " TEXT, "
                        + KEY_LONGITUDALDIR + " TEXT, "
                        + KEY_VARIOUS + " TEXT, "
                        + KEY_STANDARDARRANAME + " TEXT, "
                        + KEY_GROSS_AREA + " TEXT, "
                        + KEY_TORE + " TEXT, "
                        + KEY_PANEL_SHAPE + " TEXT);"
                ;


        IAMDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context,name,factory,version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_IAM);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every stored row is lost whenever DATABASE_VERSION differs from the version on the
            // device.
            db.execSQL("DROP TABLE IF EXISTS " + IAM_TABLE );
            onCreate(db);
        }
    }

    private static final  String DATABASE_NAME = "IAMs.db";
    private static final int DATABASE_VERSION = 4;

    private Context context;
    private IAMDatabaseHelper IAMOpenHelper;
    private SQLiteDatabase IAMsDB;

    IAMDatabaseAdapter(Context context) {
        this.context = context;
        this.IAMOpenHelper = new IAMDatabaseHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Assigns the writable handle that every other method uses; the catch rethrows the same
     * exception unchanged.
     */
    public void open() throws SQLException {
        try{
            IAMsDB = this.IAMOpenHelper.getWritableDatabase();
        }catch (SQLException e){
            throw e;
        }
    }

    public void close(){
        IAMsDB.close();
    }

    /**
     * Deletes by localID. When no row matches, the exception is swallowed, the transaction is not
     * marked successful, and 0 is returned rather than thrown.
     */
    public int delete(long id) {
        IAMsDB.beginTransaction();
        int res = 0;
        try {
            String row = Long.toString(id);
            res = IAMsDB.delete(IAM_TABLE, KEY_ID + "=" + row, null);
            if (res < 1) {
                throw new Exception("cannot remove horizon from description table");
            }
            IAMsDB.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            IAMsDB.endTransaction();
        }
        return res;
    }

    /**
     * Like delete, returns 0 on an already empty table instead of failing.
     */
    int deleteAll() {
        IAMsDB.beginTransaction();
        int res = 0;
        try {
            res = IAMsDB.delete(IAM_TABLE, null, null);
            if (res < 1) {
                throw new Exception("cannot remove panels from table");
            }
            IAMsDB.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            IAMsDB.endTransaction();
        }
        return res;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, which skips setTransactionSuccessful. The
     * SQLException is thrown only after endTransaction, so the transaction is always closed first.
     */
    long insert(ContentValues cv) {
        IAMsDB.beginTransaction();
        long res = -1L;
        try {
            res = IAMsDB.insert(IAM_TABLE, null, cv);
            if (res < 1) {
                throw new Exception("cannot insert panel into database");
            }
            IAMsDB.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            IAMsDB.endTransaction();
        }
        if (res <= 0){
            throw new SQLException("failed to insert a row ");
        }
        return res;
    }

    /**
     * The id is passed as a bound argument, not concatenated as in delete. Ordering by name does
     * not matter here, since localID matches at most one row.
     */
    Cursor query(long id) {
        SQLiteQueryBuilder builder= new SQLiteQueryBuilder();
        builder.setTables(IAM_TABLE);
        String[] args = { Long.toString(id)};
        return builder.query(IAMsDB,new String[]{KEY_ID,KEY_WEBID,KEY_MANUFACTURER,KEY_TRADE_ELEMENT_NAME,KEY_PANELTYPE,KEY_ZLEGROSS,KEY_TRANSVERSALIAM,KEY_LONGITUDALIAM,KEY_TRANSVERSALDIR,KEY_LONGITUDALDIR,KEY_VARIOUS,KEY_STANDARDARRANAME,KEY_GROSS_AREA,KEY_TORE, KEY_PANEL_SHAPE},KEY_ID+"=?",args,null,null,KEY_TRADE_ELEMENT_NAME);
    }

    /**
     * Returns localID, manufacturer, tradeelementname and thermal_or_electric for rows whose
     * thermal_or_electric equals typeOfpanel exactly, sorted by trade element name; the caller
     * must close the cursor.
     */
    Cursor queryIAMOrderByName(String typeOfpanel) {
        SQLiteQueryBuilder builder= new SQLiteQueryBuilder();
        builder.setTables(IAM_TABLE);
        String[] args = { typeOfpanel};
        return builder.query(IAMsDB,new String[]{KEY_ID,KEY_MANUFACTURER,KEY_TRADE_ELEMENT_NAME,KEY_TORE},KEY_TORE+"=?",args,null,null,KEY_TRADE_ELEMENT_NAME);
    }

    /**
     * moveToFirst is true only when at least one row exists, and the finally block closes the
     * cursor on every path.
     */
    boolean notEmpty(){
        SQLiteQueryBuilder builder= new SQLiteQueryBuilder();
        builder.setTables(IAM_TABLE);
        Cursor cursor = builder.query(IAMsDB,new String[]{KEY_ID},null,null,null,null,null);
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
