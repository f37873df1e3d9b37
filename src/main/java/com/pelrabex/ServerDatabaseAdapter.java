/*
 * Keeps computed result records in a local SQLite database and reads them back for upload
 * bookkeeping. A caller builds the adapter and calls open() so serverDB is set. insert() then
 * writes one data_description row plus sixteen dependent rows under the same description_id in a
 * single transaction. insertLink() separately records per-entry upload state, and
 * insertManyRoofSurfaces() ties single entries into groups that checkIfManyRoofsUploaded,
 * getAllSinglesIdFromGroup and getSingleOrGroupId inspect through joins on on_server = "NO".
 * getAllSinglesIdFromGroup also leaves a link in a field read by getLinkToLastUploaded, and the
 * nested helper creates the twenty tables and rebuilds them when the stored version is below 9.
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
import java.util.List;

public class ServerDatabaseAdapter {

    // general

	static final String DESCRIPTION_ID ="description_id";
	/**
	 * Index 0 because each query*Table method puts description_id first in its projection. The
	 * same name is the primary key of data_description, of upload_status_table and of every month,
	 * period and physical features table, so one value joins a description with all its other
	 * rows.
	 */
	public static final int DESCRIPTION_ID_COLUMN = 0;
   

    /**
     * Used only to build the helper in the constructor.
     */
    private Context context;
    private static final String DATABASE_NAME = "server.db";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open. That method only
     * rebuilds the schema when the stored version is below 9, so a stored version of 9 or later is
     * left unchanged.
     */
    private static final int DATABASE_VERSION = 9;

    /**
     * Opens or creates server.db lazily; nothing touches the file until open() asks it for a
     * writable database.
     */
    private serverDatabaseHelper serverOpenHelper;
    /**
     * Null until open() runs, so every insert, query and close call needs open() first.
     */
    private SQLiteDatabase serverDB;
    
    // osobna tabela tabela do wyciagnięcia phone identificatora
 	// tabela identyfikatora telefonu
 	
 	static final String PHONE_ID_TABLE = "phone_identificator";
 	/**
 	 * Single-column table that getIDnumber reads and fills.
 	 */
 	static final String PIT_PHONE_IDENTIFICATOR ="phone_identif";
 	/**
 	 * Index 0 matches the one-column projection built in getIDnumber.
 	 */
 	public static final int PIT_PHONE_IDENTIFICATOR_COLUMN = 0; 

     // tabela Data Description
     static final String DATA_DESCRIPTION_TABLE = "data_description";

     
     /**
      * The DDT_*_COLUMN indexes follow the projection order of queryDataDescriptionTable, where
      * description_id sits at 0. getSavedResults orders its columns differently, with date at 3
      * and name at 4, so these indexes do not apply to its cursor.
      */
     static final String DDT_DATE ="date";
 	  public static final int DDT_DATE_COLUMN = 1;
     
     	
 	  static final String DDT_NAME ="entry_name";
        public static final int DDT_NAME_COLUMN = 2;
     
    static final String DDT_COMPANY ="company";
       public static final int DDT_COMPANY_COLUMN = 3;
     
    static final String DDT_EMAIL ="email";
       public static final int DDT_EMAIL_COLUMN = 4;
    
    static final String DDT_APP_VERSION ="app_version";
       public static final int DDT_APP_VERSION_COLUMN = 5;
      
   // tabela Physical Features
    static final String PHYSICAL_FEATURES_TABLE = "physical_features";

	// kolumna z szerokością geograficzną
	static final String PF_LAT ="latitude";
		/**
		 * The PF_*_COLUMN indexes match the array built in queryPhysicalfeaturesTable. Latitude
		 * and longitude live in DOUBLE columns, which SQLite gives REAL affinity, while the other
		 * columns are TEXT.
		 */
		public static final int PF_LAT_COLUMN = 1;
	// kolumna z długością geograficzną
	static final String PF_LON ="longitude";
		public static final int PF_LON_COLUMN = 2;
	// kolumna z horyzontem
	static final String PF_HORIZON ="horizon";
	      public static final int PF_HORIZON_COLUMN = 3;
	// kolumna z offsetem pola B
	static final String PF_BFIELD_OFFSET ="b_offset";
		public static final int PF_BFIELD_OFFSET_COLUMN = 4;
	// kolumna z wektorem kierunku
	static final String PF_POINTING_VECTOR ="pointing_vector";
	      public static final int PF_POINTING_VECTOR_COLUMN = 5;
	// estymacja/kolumna z identyfikatorem telefonu - aby uniknąć wysłania pare razy to samo
	static final String PF_PHONE_ID ="phone_id";
	      public static final int PF_PHONE_ID_COLUMN = 6;
	// estymacja/kolumna z modelem telefonu
	static final String PF_PHONE_MODEL ="phone_model";
	      public static final int PF_PHONE_MODEL_COLUMN = 7;
	// kolumna z danymi IAM
	static final String PF_IAM ="iam_data";
	      public static final int PF_IAM_COLUMN = 8;
	      
	 // tabela Period Integrals
	      
		 // Period Integrals table
		   static final String PERIOD_INTERGALS_TABLE = "period_integrals";
			// estymacja/kolumna z wartoscia powierzchnia achievable
			static final String PI_ACHIEVABLE ="period_achievable";
				/**
				 * The PI_*_COLUMN indexes match queryPeriodIntergalsTable, with description_id at
				 * 0 and the twelve period values at 1 to 12, all stored as TEXT.
				 */
				public static final int PI_ACHIEVABLE_COLUMN = 1;
			// estymacja/kolumna z wartoscia powierzchnia max
			static final String PI_MAX ="period_max";
				public static final int PI_MAX_COLUMN = 2;
			// estymacja/kolumna z wartoscia powierzchnia total
			static final String PI_TOTAL ="period_total";
				public static final int PI_TOTAL_COLUMN = 3;
			// estymacja/kolumna z wartoscia powierzchnia dir
			static final String PI_DIRECT ="period_direct";
			      public static final int PI_DIRECT_COLUMN = 4;
			// estymacja/kolumna z wartoscia powierzchnia dife
			static final String PI_DIFFUSE ="period_diffuse";
			      public static final int PI_DIFFUSE_COLUMN = 5;
			// estymacja/kolumna z wartoscia efekt max vect total
			static final String PI_MAX_VECT_TOTAL ="period_max_vect_total";
			      public static final int PI_MAX_VECT_TOTAL_COLUMN = 6;
			// estymacja/kolumna z wartoscia efekt max vect dire
			static final String PI_MAX_VECT_DIRECT ="period_max_vect_direct";
			      public static final int PI_MAX_VECT_DIRECT_COLUMN = 7;
			// estymacja/kolumna z wartoscia suma dni
			static final String PI_SUMMED_DAYS ="period_summed_days";
			      public static final int PI_SUMMED_DAYS_COLUMN = 8;
			// estymacja/kolumna z wartoscia suma dni diffuse 
			static final String PI_SUMMED_DAYS_DIFFUSE ="period_summed_days_diffuse";
			      public static final int PI_SUMMED_DAYS_DIFFUSE_COLUMN = 9;
			// estymacja/kolumna z wartoscia 12 miesieczna
			static final String PI_TWELVE_MONTHS_STREAM_MAX ="period_twelve_months_stream_max";
			      public static final int PI_TWELVE_MONTHS_STREAM_MAX_COLUMN = 10;
			// estymacja/kolumna z wartoscia start month
			static final String PI_START_MONTH ="period_start_month";
			      public static final int PI_START_MONTH_COLUMN = 11;
			// estymacja/kolumna z wartoscia stop month
			static final String PI_STOP_MONTH ="period_stop_month";
			      public static final int PI_STOP_MONTH_COLUMN = 12;
			      
		// tabela z macierzą dir-diff data
			static final String MATRIX_DIR_DIF_TABLE = "dir_diff_matrices";
			// identyfikatory
		    static final String JAN ="jan";
		      /**
		       * These month names are shared by the fourteen month tables the helper creates, each
		       * with description_id at 0 and jan to dec at 1 to 12, so one set of indexes reads
		       * any of them.
		       */
		      public static final int JAN_COLUMN = 1;
		    static final String FEB ="feb";
		      public static final int FEB_COLUMN = 2;
		    static final String MAR ="mar";
		      public static final int MAR_COLUMN = 3;
		    static final String APR ="apr";
		      public static final int APR_COLUMN = 4;
		    static final String MAY ="may";
		      public static final int MAY_COLUMN = 5;
		    static final String JUN ="jun";
		      public static final int JUN_COLUMN = 6;
		    static final String JUL ="jul";
		      public static final int JUL_COLUMN = 7;
		    static final String AUG ="aug";
		      public static final int AUG_COLUMN = 8;
		    static final String SEP ="sep";
		      public static final int SEP_COLUMN = 9;
		    static final String OCT ="oct";
		      public static final int OCT_COLUMN = 10;
		    static final String NOV ="nov";
		      public static final int NOV_COLUMN = 11;
		    static final String DEC ="dec";
		      public static final int DEC_COLUMN = 12;
		      
		// tabela z macierzą dir data
		static final String MATRIX_DIR_TABLE = "dir_matrices";
		

		// tabela z macierzą max vect total data
		static final String MAX_VECT_TOTAL_TABLE = "max_vect_total";
		
		// tabela z macierzą max vect direct data
		static final String MAX_VECT_DIRECT_TABLE = "max_vect_direct";
		
		// tabela z macierzą energy curves total data
		static final String ENERGY_CURVES_TOTAL_TABLE = "energy_curves_total";
		
		// tabela z macierzą energy curves diffuse data
		static final String ENERGY_CURVES_DIFFUSE_TABLE = "energy_curves_diffuse";
		
		// tabela z macierzą months summed days total data
		static final String MONTHS_SUMMED_DAYS_TOTAL_TABLE = "months_summed_days_total";
		
		// tabela z macierzą months summed days diffuse data
		static final String MONTHS_SUMMED_DAYS_DIFFUSE_TABLE = "months_summed_days_diffuse";
		
		// tabela z macierzą kwh na koniec miesiąca achievable
		static final String KWH_TOTALS_ACHIEVABLE_TABLE = "kwh_totals_achievable";
		
		// tabela z macierzą kwh na koniec miesiąca max
		static final String KWH_TOTALS_MAX_TABLE = "kwh_totals_max";
		
		// tabela z macierzą kwh na koniec miesiąca
		static final String KWH_TOTALS_TABLE = "kwh_totals";
		
		// tabela z macierzą kwh na koniec miesiąca diffuse
		static final String KWH_DIFFUSE_TABLE = "kwh_diffuse";
		
		// tabela z macierzą kwh na koniec miesiąca direct
		static final String KWH_DIRECT_TABLE = "kwh_direct";
				
		// tabela z macierzą suntracks
		static final String SUNTRACKS_TABLE = "suntracks";
		      
		// tabela z macierzą ALL SURFACES JOIN ALL ROOFS
		static final String MANY_ROOFS_SURFACES_TABLE = "many_roofs_surfaces";
		// grupowe id dachów
		static final String MRST_GROUP_ID ="group_id";
		/**
		 * group_id carries no uniqueness rule, so several single_id rows with the same value form
		 * one group; the three group methods below rely on this.
		 */
		public static final int MRST_GROUP_ID_COLUMN = 1;
		// informacja o narysowanym dachu jako string
		static final String MRST_ROOFS_DRAWING_STRING ="roofs_drawing";
		/**
		 * Index 2 matches the projection of queryRoofDrawings.
		 */
		public static final int MRST_ROOFS_DRAWING_STRING_COLUMN = 2;

		// id pojedynczego dachu
		static final String MRST_SINGLE_ID ="single_id";
		/**
		 * single_id is the integer primary key of many_roofs_surfaces, so a lookup by it yields at
		 * most one row, and its value equals the rowid that insertManyRoofSurfaces returns.
		 */
		public static final int MRST_SINGLE_ID_COLUMN = 0;
		
        // DATA dla tabeli z info czy dane zostały załadowane
		static final String UPLOAD_STATUS_TABLE = "upload_status_table";
		
		// ID from data description table
		static final String DDT_ID ="description_id";
		/**
		 * Same column name as DESCRIPTION_ID. It is the primary key of upload_status_table, so
		 * each description has at most one status row, and the group queries join single_id
		 * against it.
		 */
		public static final int DDT_ID_COLUMN = 0;
		
		// czy dane z danego ID zostały załadowane na serwer
		static final String UST_ALREADY_ON_SERVER ="on_server";
		/**
		 * The group queries compare this column with the literal "NO"; any other stored value,
		 * such as "YES", counts as already uploaded.
		 */
		public static final int UST_ALREADY_ON_SERVER_COLUMN = 1;
		
		// link do danych z danego ID na serwerze
		static final String UST_LINK ="upload_link";
		/**
		 * Index 2 matches getSavedResults. getAllSinglesIdFromGroup reads this column to remember
		 * the link of the uploaded member just before the first pending one.
		 */
		public static final int UST_LINK_COLUMN = 2;
		
		
		// link poprzednio załadowanego elementu grupy
		private String linkToLastLoaded = "NO";


    /**
     * Creating the helper neither opens nor creates the file; that waits for open().
     */
    ServerDatabaseAdapter(Context context) {
        this.context = context;
        serverOpenHelper = new serverDatabaseHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    /**
     * getWritableDatabase runs onCreate when the file is missing and onUpgrade when the stored
     * version is older, so the first open() may build or rebuild every table. Any SQLException
     * reaches the caller unchanged.
     */
    public void open() throws SQLException {
        try {
            serverDB = serverOpenHelper.getWritableDatabase();
        } catch (SQLException e) {
            throw e;
        }
    }

    /**
     * Requires a prior open(), since serverDB is only set there.
     */
    public void close() {
        serverDB.close();
    }

    /**
     * Returns the stored phone identifier, or creates and saves one on first use so later calls
     * return the same value.
     */
    String getIDnumber() {
    	String id_number = "nieznany";

        ContentValues initialValues = new ContentValues();
    	// najpierw sprawdzam, czy juz jest udane
    	String[] columnNames = new String[1];
    	columnNames[0] = PIT_PHONE_IDENTIFICATOR;
    	
    	// No selection, so the cursor holds every stored row; only the first is read.
    	Cursor IDCursor = serverDB.query(PHONE_ID_TABLE, columnNames, null, null, null, null, null, null);
    	// On an empty cursor moveToFirst fails and isAfterLast reports true, so an empty table
    	// leads to the else branch that creates the id.
    	IDCursor.moveToFirst();
		if (!IDCursor.isAfterLast()) {// next
			id_number = IDCursor.getString(PIT_PHONE_IDENTIFICATOR_COLUMN);

		}
        else
		{
	        // The insert runs in its own transaction. If insert reports a rowid below 1, the
	        // thrown exception is caught, setTransactionSuccessful is skipped and endTransaction
	        // rolls the row back.
	        serverDB.beginTransaction();
		    try
		    {
		    	
			    double m1 = Math.random();
		    	// Math.random gives a value in [0,1), so the result lies between 0 and
		    	// 999999999999 and has at most 12 digits with no zero padding. For example, 0.5
		    	// gives 499999999999.5, which Math.round turns into 500000000000.
		    	long m3 = Math.round(m1*999999999999.0); // losowy identyfikator do 12 cyfr
		        id_number = Long.toString(m3);

		        initialValues.put(PIT_PHONE_IDENTIFICATOR, id_number);
		        
			    long newPhoneID = serverDB.insert(PHONE_ID_TABLE, null, initialValues);

			    if (newPhoneID < 1) {
			        throw new Exception("cannot insert phone id row");
			    }
			    serverDB.setTransactionSuccessful();
		    	
		    } catch(Exception e){
		    } finally{
		        serverDB.endTransaction();
		    }
		}
		// Sits after the if, so the cursor is closed in both branches.
		IDCursor.close();
		return id_number;
    }
    
    
    /**
     * Adds one group membership row and returns its rowid, which equals single_id because that
     * column is the integer primary key. A result below 1 is returned as it is instead of being
     * thrown.
     */
    long insertManyRoofSurfaces(ContentValues initialValues) {
        long newRoofsID = -1;

        try {
            newRoofsID = serverDB.insert(MANY_ROOFS_SURFACES_TABLE, null, initialValues);

		    if (newRoofsID < 1) {
		        throw new Exception("cannot form the roofs group");
		    }
        } catch (Throwable e) {
        }
		return newRoofsID;
    }


    /**
     * Writes one complete result set: the description row first, then the sixteen dependent rows.
     * Everything happens in one transaction, so either every table gets its row or none does.
     */
    long insert(ContentValues initialDataDescription,
    		ContentValues initialPF,
    		ContentValues initialPI,
    		ContentValues initialMatrixDirDif,
    		ContentValues initialMatrixDir,
    		ContentValues initialMaxVectTotal,
    		ContentValues initialMaxVectDirect,
    		ContentValues initialEnergyCurvesTotal,
    		ContentValues initialEnergyCurvesDiffuse,
    		ContentValues initialSummedDaysTotal,
    		ContentValues initialSummedDaysDiffuse,
    		ContentValues initialKwhAchievable,
    		ContentValues initialKwhMax,
    		ContentValues initialKwhTotals,
    		ContentValues initialKwhDiffuse,
    		ContentValues initialKwhDirect,
    		ContentValues initialSuntracks


    		) {
        long rowID = -1;
        serverDB.beginTransaction();
	    try {
		    // data_description uses autoincrement, so a successful insert yields a fresh id of at
		    // least 1 that is never reused; anything below 1 aborts the whole set.
		    rowID = serverDB .insert(DATA_DESCRIPTION_TABLE, null, initialDataDescription);
		    if (rowID < 1) {
		        throw new Exception("cannot insert data description row");
		    }
		    
		    // Each dependent table has description_id as its integer primary key, so stamping the
		    // new id into all sixteen value sets gives their rows the description's key. These
		    // puts change the caller's ContentValues objects, and a null argument throws here and
		    // ends in the same rollback.
		    initialPF.put(DESCRIPTION_ID, rowID);

		    initialPI.put(DESCRIPTION_ID, rowID);

		    initialMatrixDirDif.put(DESCRIPTION_ID, rowID);

		    initialMatrixDir.put(DESCRIPTION_ID, rowID);

		    initialMaxVectTotal.put(DESCRIPTION_ID, rowID);

		    initialMaxVectDirect.put(DESCRIPTION_ID, rowID);

		    initialEnergyCurvesTotal.put(DESCRIPTION_ID, rowID);

		    initialEnergyCurvesDiffuse.put(DESCRIPTION_ID, rowID);

		    initialSummedDaysTotal.put(DESCRIPTION_ID, rowID);

		    initialSummedDaysDiffuse.put(DESCRIPTION_ID, rowID);

		    initialKwhAchievable.put(DESCRIPTION_ID, rowID);

		    initialKwhMax.put(DESCRIPTION_ID, rowID);

		    initialKwhTotals.put(DESCRIPTION_ID, rowID);

		    initialKwhDiffuse.put(DESCRIPTION_ID, rowID);

		    initialKwhDirect.put(DESCRIPTION_ID, rowID);

		    initialSuntracks.put(DESCRIPTION_ID, rowID);

		    
		    
		   // A failed dependent insert returns -1, and the throw jumps to the catch. That skips
		   // setTransactionSuccessful, so endTransaction discards the description row and every
		   // earlier dependent row. Upload status is not written here; insertLink adds it
		   // afterwards.
		   if (serverDB.insert(PHYSICAL_FEATURES_TABLE, null, initialPF)<0L) throw new Exception("cannot insert PF row");; 
		   
		   if (serverDB.insert(PERIOD_INTERGALS_TABLE, null, initialPI)<0L) throw new Exception("cannot insert PI row"); 
		   
   		   if (serverDB.insert(MATRIX_DIR_DIF_TABLE, null, initialMatrixDirDif)<0L) throw new Exception("cannot insert MATRIXDIRDIFF row"); ; 
		   
   		   if (serverDB.insert(MATRIX_DIR_TABLE, null, initialMatrixDir)<0L) throw new Exception("cannot insert MATRIXDIR row");

   		   if (serverDB.insert(MAX_VECT_TOTAL_TABLE, null, initialMaxVectTotal)<0L) throw new Exception("cannot insert MAXVECTTOTAL row");
   		   
	       if (serverDB.insert(MAX_VECT_DIRECT_TABLE, null, initialMaxVectDirect)<0L) throw new Exception("cannot insert MAXVECTDIRECT row");
	       
	       if (serverDB.insert(ENERGY_CURVES_TOTAL_TABLE, null, initialEnergyCurvesTotal)<0L) throw new Exception("cannot insert ECT row");
	       
	       if (serverDB.insert(ENERGY_CURVES_DIFFUSE_TABLE, null, initialEnergyCurvesDiffuse)<0L) throw new Exception("cannot insert ECD row");
	       
	       if (serverDB.insert(MONTHS_SUMMED_DAYS_TOTAL_TABLE, null, initialSummedDaysTotal)<0L) throw new Exception("cannot insert SDT row");

	       if (serverDB.insert(MONTHS_SUMMED_DAYS_DIFFUSE_TABLE, null, initialSummedDaysDiffuse)<0L) throw new Exception("cannot insert SDD row");

	       if (serverDB.insert(KWH_TOTALS_ACHIEVABLE_TABLE, null, initialKwhAchievable)<0L) throw new Exception("cannot insert KWHACH row");

	       if (serverDB.insert(KWH_TOTALS_MAX_TABLE, null, initialKwhMax)<0L) throw new Exception("cannot insert KWHMAX row");
	       
	       if (serverDB.insert(KWH_TOTALS_TABLE , null, initialKwhTotals)<0L) throw new Exception("cannot insert KWHTOT row");  

	       if (serverDB.insert(KWH_DIFFUSE_TABLE, null, initialKwhDiffuse)<0L) throw new Exception("cannot insert KWHDIFF row");

	       if (serverDB.insert(KWH_DIRECT_TABLE, null, initialKwhDirect)<0L) throw new Exception("cannot insert KWHDIR row");

	       if (serverDB.insert(SUNTRACKS_TABLE, null, initialSuntracks)<0L) throw new Exception("cannot insert SUNTRACK row");
		    

		    // Reached only after all seventeen inserts succeed; endTransaction in the finally
		    // block then commits them.
		    serverDB.setTransactionSuccessful();
	    } catch(Exception e){
	        // Any failure, including a null argument, lands here and forces the SQLException
	        // below.
	        rowID = -1;
	    } finally{
	        serverDB.endTransaction();
	    }

       // rowID is -1 or 0 when any insert fails and the transaction is rolled back.
       if (rowID <= 0) throw new SQLException("failed to insert a row ");
        // This id is the key that the query*Table methods and insertLink expect.
        return rowID;
    }

    
    /**
     * Writes the upload status row for one description_id. CONFLICT_REPLACE removes an existing
     * row with the same key first, so calling again with on_server "YES" and a link updates the
     * status. Returns the rowid, or -1 when the insert fails.
     */
    long insertLink(ContentValues initialLink) {
        long rowID = -1;
        
        try {
    	 
		    rowID = serverDB.insertWithOnConflict(UPLOAD_STATUS_TABLE, null, initialLink, SQLiteDatabase.CONFLICT_REPLACE);
		    if (rowID < 0) {
		        throw new Exception("cannot insert PF row");
		    }
        } 
        
        catch(Exception e){
           	 
        }

        return rowID;
    }
    
    /**
     * Lists every description that has an upload status row, oldest date first; the inner join
     * drops descriptions without a status row. Cursor columns are id, on_server, upload_link,
     * date, entry_name, email and company at 0 to 6, and the caller closes the cursor.
     */
    Cursor getSavedResults() {
      	SQLiteQueryBuilder queryB = new SQLiteQueryBuilder();
      	
      	// Both tables own a description_id column, so the join condition and column 0 qualify it
      	// with the table name; the other columns exist in only one table and stay bare.
      	queryB.setTables(DATA_DESCRIPTION_TABLE + " INNER JOIN " + UPLOAD_STATUS_TABLE + " ON (" + DATA_DESCRIPTION_TABLE + "." + DESCRIPTION_ID + " = " +UPLOAD_STATUS_TABLE + "." + DDT_ID + ")");

        String[] columns = new String[7];
        
        columns[0] = UPLOAD_STATUS_TABLE +"."+DESCRIPTION_ID; // wspólny ID
        columns[1] = UST_ALREADY_ON_SERVER;
        columns[2] = UST_LINK;
        columns[3] = DDT_DATE;
        columns[4] = DDT_NAME;
        columns[5] = DDT_EMAIL;
        columns[6] = DDT_COMPANY;
        
        return queryB.query(serverDB, columns, null, null, null, null, DDT_DATE);
     
    }
    
    /**
     * Same join, columns and order as getSavedResults, narrowed to one id, so the cursor has at
     * most one row.
     */
    Cursor getSavedResultsForId(long id) {
      	SQLiteQueryBuilder queryB = new SQLiteQueryBuilder();
      	
      	queryB.setTables(DATA_DESCRIPTION_TABLE + " INNER JOIN " + UPLOAD_STATUS_TABLE + " ON (" + DATA_DESCRIPTION_TABLE + "." + DESCRIPTION_ID + " = " +UPLOAD_STATUS_TABLE + "." + DDT_ID + ")");
      	// The id is quoted as text, but SQLite applies the integer column's affinity to the
      	// literal, so '12' still matches key 12.
      	queryB.appendWhere("(" + UPLOAD_STATUS_TABLE + "." + DESCRIPTION_ID +"='"+ Long.toString(id) + "')");
        String[] columns = new String[7];
        
        columns[0] = UPLOAD_STATUS_TABLE +"."+DESCRIPTION_ID; // wspólny ID
        columns[1] = UST_ALREADY_ON_SERVER;
        columns[2] = UST_LINK;
        columns[3] = DDT_DATE;
        columns[4] = DDT_NAME;
        columns[5] = DDT_EMAIL;
        columns[6] = DDT_COMPANY;
        
        return queryB.query(serverDB, columns, null, null, null, null, DDT_DATE);
     
    }
    
    /**
     * Returns false when the entry, or any member of its group, still has on_server "NO". It
     * returns true otherwise, including when no status row exists at all.
     */
    boolean checkIfManyRoofsUploaded(long singleID) {
    	boolean alreadyUploaded = true;
    	
	  	SQLiteQueryBuilder queryC = new SQLiteQueryBuilder(); // sprawdzam, czy dany ID jest w tabelce as single
      	
      	queryC.setTables(MANY_ROOFS_SURFACES_TABLE);
      	// The quoted id matches the integer single_id through column affinity, as in
      	// getSavedResultsForId.
      	queryC.appendWhere("(" + MRST_SINGLE_ID +"='"+ Long.toString(singleID) + "')");
        String[] columnsC = new String[1]; // nas interesuje, jakie jest grupowe ID
        columnsC[0] = MRST_GROUP_ID;
        // szukam, bo jeśli na początku się nie znajdzie, to nie rozpocznie nam się zapytanie o group_ID
        Cursor groupIdCursor = queryC.query(serverDB, columnsC, null, null, null, null, null);

        // najpierw spr czy click_id jest juz w tabelce z roofami
    	if (groupIdCursor.moveToFirst()) { // są jakieś wiersze
    		
    		// The projection holds only group_id, so getColumnIndex resolves to index 0 here,
    		// unlike the two-column projections below that use MRST_GROUP_ID_COLUMN.
    		long groupID = groupIdCursor.getLong(groupIdCursor.getColumnIndex(MRST_GROUP_ID)); // to jest grupowe id
    		
           	SQLiteQueryBuilder queryD = new SQLiteQueryBuilder(); // szukam niezaładowanych elementów grupy
          	
          	// Joining single_id to the status table's description_id ties each group member to its
          	// upload status; members without a status row drop out and cannot make the result
          	// false.
          	queryD.setTables(MANY_ROOFS_SURFACES_TABLE + " INNER JOIN " + UPLOAD_STATUS_TABLE + " ON (" + MANY_ROOFS_SURFACES_TABLE + "." + MRST_SINGLE_ID + " = " +UPLOAD_STATUS_TABLE + "." + DDT_ID + ")");
          	// The two appendWhere calls concatenate, and the trailing " AND " joins them into one
          	// condition; without it the two bracketed parts would sit side by side as invalid SQL.
          	queryD.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "." + MRST_GROUP_ID +"='"+ Long.toString(groupID) + "')"+" AND ");
          	queryD.appendWhere("("+UPLOAD_STATUS_TABLE + "." + UST_ALREADY_ON_SERVER + "='" + "NO" + "')");

            String[] columnsD = new String[2];
            columnsD[0] = MANY_ROOFS_SURFACES_TABLE+"."+MRST_SINGLE_ID;
            columnsD[1] =  UPLOAD_STATUS_TABLE+"."+DDT_ID;
            
            Cursor upStatCursor = queryD.query(serverDB, columnsD, null, null, null, null, null);

            // For group 7 with members 3 YES, 4 NO and 5 YES, the row for 4 matches, so a call
            // with 3, 4 or 5 returns false.
            if (upStatCursor.moveToFirst()) { // jesli znajdzie choć jeden, nie uploaduję
            	alreadyUploaded = false;
            }
            upStatCursor.close();

    	} else
    	{
           	// An id absent from many_roofs_surfaces is judged by its own status row alone.
           	SQLiteQueryBuilder queryE = new SQLiteQueryBuilder(); // sprawdzam czy to jest osobny
          	
          	queryE.setTables(UPLOAD_STATUS_TABLE);
          	
          	// An ungrouped entry's status row is keyed by its own description id, so singleID is
          	// compared with description_id directly.
          	queryE.appendWhere("("+UPLOAD_STATUS_TABLE + "." + DESCRIPTION_ID +"='"+ Long.toString(singleID) + "')"+" AND ");
          	queryE.appendWhere("("+UPLOAD_STATUS_TABLE + "." + UST_ALREADY_ON_SERVER + "='" + "NO" + "')");

            String[] columnsE = new String[2];
            columnsE[0] =  UPLOAD_STATUS_TABLE+"."+DESCRIPTION_ID;
            columnsE[1] =  UPLOAD_STATUS_TABLE+"."+UST_ALREADY_ON_SERVER;
            
            Cursor upStatCursor = queryE.query(serverDB, columnsE, null, null, null, null, null);

            if (upStatCursor.moveToFirst()) { // jesli znajdzie choć jeden, nie uploaduję
            	alreadyUploaded = false;
            }
            upStatCursor.close();
    	}
    	groupIdCursor.close();
    	
    	return alreadyUploaded;
    }

    
    /**
     * Returns the ids of the entry's group that are still to upload, in ascending single_id order.
     * As a side effect it sets linkToLastLoaded, which getLinkToLastUploaded reads.
     */
    List<Long> getAllSinglesIdFromGroup(long singleID) {
    	List<Long> singleIdTab = new ArrayList<Long>();
    	
	  	SQLiteQueryBuilder queryC = new SQLiteQueryBuilder(); // sprawdzam, czy dany ID jest w tabelce as single
      	
      	queryC.setTables(MANY_ROOFS_SURFACES_TABLE);
      	
      	queryC.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "." + MRST_SINGLE_ID +"='"+ Long.toString(singleID) + "')");
        String[] columnsC = new String[2]; // nas interesuje, jakie jest grupowe ID
        columnsC[0] = MRST_SINGLE_ID;
        columnsC[1] = MRST_GROUP_ID;
        // szukam, bo jeśli na początku się nie znajdzie, to nie rozpocznie nam się zapytanie o group_ID
        Cursor groupIdCursor = queryC.query(serverDB, columnsC, null, null, null, null, null);

        // najpierw spr czy click_id jest juz w tabelce z roofami
    	if (groupIdCursor.moveToFirst()) { // są jakieś wiersze
    		
    		// The projection here is single_id then group_id, so MRST_GROUP_ID_COLUMN, which is 1,
    		// points at group_id.
    		long groupID = groupIdCursor.getLong(MRST_GROUP_ID_COLUMN);// to jest grupowe id
    		
           	SQLiteQueryBuilder queryD = new SQLiteQueryBuilder(); // pobieram wszystkie elementy grupy ze statusem uploadu
          	
          	// The inner join limits the walk to group members that have a status row.
          	queryD.setTables(MANY_ROOFS_SURFACES_TABLE + " INNER JOIN " + UPLOAD_STATUS_TABLE + " ON (" + MANY_ROOFS_SURFACES_TABLE + "." + MRST_SINGLE_ID + " = " +UPLOAD_STATUS_TABLE + "." + DDT_ID + ")");
          	queryD.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "." + MRST_GROUP_ID +"='"+ Long.toString(groupID) + "')");

          	
            String[] columnsD = new String[3];
            columnsD[0] = MANY_ROOFS_SURFACES_TABLE+"."+MRST_SINGLE_ID;
            columnsD[1] =  UPLOAD_STATUS_TABLE+"."+UST_ALREADY_ON_SERVER;
            columnsD[2] =  UPLOAD_STATUS_TABLE+"."+UST_LINK;
            
            // sortuję rosnąco po single_id
            Cursor upStatCursor = queryD.query(serverDB, columnsD, null, null, null, null, MANY_ROOFS_SURFACES_TABLE+"."+MRST_SINGLE_ID + " ASC"); // 

            // The loop keeps a one-row window. notLoadedAll and link hold the current row's
            // on_server and upload_link, while loadedAll and previousLink hold the previous row's
            // values.
            if (upStatCursor.moveToFirst()) {
            	String link="";
            	String previousLink = "";
            	String notLoadedAll = "";
            	String loadedAll = "YES";
            	
            	int linkCounter = 0;
            	do {
           			// Android's cursor getColumnIndex drops a table prefix up to the last dot, so
           			// the qualified name finds the plain result column.
           			long tempID = upStatCursor.getLong(upStatCursor.getColumnIndex(MANY_ROOFS_SURFACES_TABLE+"."+MRST_SINGLE_ID));

            		// The first row has no predecessor, so its previous status is taken as "YES"
            		// and its previous link as "NO". A pending first member therefore sets
            		// linkToLastLoaded to "NO".
            		if (linkCounter ==0){ 
  
                		notLoadedAll = upStatCursor.getString(upStatCursor.getColumnIndex(UPLOAD_STATUS_TABLE+"."+UST_ALREADY_ON_SERVER));
                		link = upStatCursor.getString(upStatCursor.getColumnIndex(UPLOAD_STATUS_TABLE+"."+UST_LINK));
                		previousLink = "NO";
                		loadedAll ="YES";
            		}
            		else {
                		loadedAll = notLoadedAll; // pamietam status poprzedniego
                		previousLink = link; // pamietam linka poprzedniego
                		notLoadedAll = upStatCursor.getString(upStatCursor.getColumnIndex(UPLOAD_STATUS_TABLE+"."+UST_ALREADY_ON_SERVER));
                		link = upStatCursor.getString(upStatCursor.getColumnIndex(UPLOAD_STATUS_TABLE+"."+UST_LINK));
            		}
            		
            		// Trace with members 3 (YES, L3), 4 (NO) and 5 (NO). Row 3 adds nothing. Row 4
            		// sees a previous YES and a current NO, so it stores L3 and adds 4. Row 5 has
            		// a previous NO and only adds 5, giving [4, 5] with L3 remembered. A later
            		// YES-then-NO step would overwrite the link.
            		if (notLoadedAll.equals("NO") && loadedAll.equals("YES")) // poprzedni YES a aktualny NO
            		{
            			linkToLastLoaded = previousLink;// zapamietuję link poprzednio załadowanego
            			singleIdTab.add(tempID);
            		} else if(notLoadedAll.equals("NO")) // pozostałe, które nie były na serwerze
            		{
            			singleIdTab.add(tempID);
            		} 
            		
            		linkCounter++;
            	} while (upStatCursor.moveToNext());
            	
            } 
            // If every member is already uploaded, the list stays empty and linkToLastLoaded keeps
            // the value left by an earlier call.
            upStatCursor.close();

    	} else
    	{ // to wskazuje na to, że nie jest w tabelce as single wiec i tak jest tak. ze uploadem tylko 1 ID
    		// An ungrouped id is returned alone whatever its upload status, with "NO" as the
    		// previous link.
    		singleIdTab.add(singleID);
    		linkToLastLoaded = "NO";
    	}
    	
    	groupIdCursor.close();
    	return singleIdTab;
    }
    
    /**
     * Returns -1 when the id is in a group but is not its highest single id.
     */
    long getSingleOrGroupId(long singleID) {
    	// Starts at -1, so a grouped id that is not its group's top member keeps this value.
    	long selectedID = -1;
    	
	  	SQLiteQueryBuilder queryC = new SQLiteQueryBuilder(); // sprawdzam, czy dany ID jest w tabelce as single
      	
      	queryC.setTables(MANY_ROOFS_SURFACES_TABLE);
      	queryC.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "." + MRST_SINGLE_ID +"='"+ Long.toString(singleID) + "')");
        String[] columnsC = new String[2]; // nas interesuje, jakie jest grupowe ID
        columnsC[0] = MRST_SINGLE_ID;
        columnsC[1] = MRST_GROUP_ID;
        // szukam, bo jeśli na początku się nie znajdzie, to nie rozpocznie nam się zapytanie o group_ID
        Cursor groupIdCursor = queryC.query(serverDB, columnsC, null, null, null, null, null);

        // najpierw spr czy click_id jest juz w tabelce z roofami
    	if (groupIdCursor.moveToFirst()) { // są jakieś wiersze
    		
    		long groupID = groupIdCursor.getLong(MRST_GROUP_ID_COLUMN);// to jest grupowe id
    		
           	SQLiteQueryBuilder queryD = new SQLiteQueryBuilder(); // pobieram elementy grupy
          	
          	queryD.setTables(MANY_ROOFS_SURFACES_TABLE);
          	queryD.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "." + MRST_GROUP_ID +"='"+ Long.toString(groupID) + "')");

            String[] columnsD = new String[2];
            columnsD[0] = MANY_ROOFS_SURFACES_TABLE+"."+MRST_SINGLE_ID;
            columnsD[1] = MANY_ROOFS_SURFACES_TABLE+"."+MRST_GROUP_ID;
            
            // sortuję malejąco, pierwszy wiersz ma najwyższy single_id w grupie
            Cursor upStatCursor = queryD.query(serverDB, columnsD, null, null, null, null, MANY_ROOFS_SURFACES_TABLE+"."+MRST_SINGLE_ID + " DESC"); // 

            // Descending order puts the highest single_id first, so only that row is read. For
            // group 7 with members 3, 4 and 5, a call with 5 returns 5, and calls with 3 or 4
            // return -1.
            if (upStatCursor.moveToFirst()) {
           			long tempID = upStatCursor.getLong(upStatCursor.getColumnIndex(MANY_ROOFS_SURFACES_TABLE+"."+MRST_SINGLE_ID));
           			if (singleID == tempID) selectedID = singleID; // tylko ostatni element grupy
            } 
            upStatCursor.close();

    	} else
    	{ // to wskazuje na to, że nie jest w tabelce as single wiec i tak jest tak. ze uploadem tylko 1 ID
    		// Not in any group, so the id stands for itself.
    		selectedID = singleID;
    	}
    	
    	groupIdCursor.close();
    	return selectedID;
    }
    
    /**
     * Reads the description row written by insert. description_id is the primary key, so the
     * cursor has zero or one row, with columns in DDT_*_COLUMN order.
     */
    Cursor queryDataDescriptionTable(long rowId) {
    	String[] columns = new String[6];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = DDT_DATE;
        columns[2] = DDT_NAME;
        columns[3] = DDT_COMPANY;
        columns[4] = DDT_EMAIL;
        columns[5] = DDT_APP_VERSION;

        // rowId arrives as a long and is written into the selection as plain digits, so no
        // selection arguments are passed.
        return serverDB.query(DATA_DESCRIPTION_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }

    /**
     * Physical features row for one description id, zero or one row, in PF_*_COLUMN order.
     */
    Cursor queryPhysicalfeaturesTable(long rowId) {
    	String[] columns = new String[9];
    	
    	columns[0] = DESCRIPTION_ID;
    	columns[1] = PF_LAT;
    	columns[2] = PF_LON;
    	columns[3] = PF_HORIZON;
    	columns[4] = PF_BFIELD_OFFSET;
    	columns[5] = PF_POINTING_VECTOR;
    	columns[6] = PF_PHONE_ID;
    	columns[7] = PF_PHONE_MODEL;
    	columns[8] = PF_IAM;

    	return serverDB.query(PHYSICAL_FEATURES_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }

    /**
     * Period values for one description in PI_*_COLUMN order; the constant and the create
     * statement both name the table period_integrals.
     */
    Cursor queryPeriodIntergalsTable(long rowId) {
    	String[] columns = new String[13];
    	
    	columns[0] = DESCRIPTION_ID;
    	columns[1] = PI_ACHIEVABLE;
    	columns[2] = PI_MAX;
    	columns[3] = PI_TOTAL;
    	columns[4] = PI_DIRECT;
    	columns[5] = PI_DIFFUSE;
    	columns[6] = PI_MAX_VECT_TOTAL;
    	columns[7] = PI_MAX_VECT_DIRECT;
    	columns[8] = PI_SUMMED_DAYS;
    	columns[9] = PI_SUMMED_DAYS_DIFFUSE;
    	columns[10] = PI_TWELVE_MONTHS_STREAM_MAX;
    	columns[11] = PI_START_MONTH;
    	columns[12] = PI_STOP_MONTH;
    	
    	return serverDB.query(PERIOD_INTERGALS_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    /**
     * Each month reader from here on projects description_id and jan to dec in JAN_COLUMN to
     * DEC_COLUMN order and differs only in the table it reads. Each returns zero or one row for
     * the id that insert gave the set.
     */
    Cursor queryMatrixDirDifTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(MATRIX_DIR_DIF_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor queryMatrixDirTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(MATRIX_DIR_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor queryMaxVectTotalTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(MAX_VECT_TOTAL_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor queryMaxVectDirectTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(MAX_VECT_DIRECT_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor queryEnergyCurvesTotalTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(ENERGY_CURVES_TOTAL_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor queryEnergyCurvesDiffuseTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(ENERGY_CURVES_DIFFUSE_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor querySummedDaysTotalTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(MONTHS_SUMMED_DAYS_TOTAL_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor querySummedDaysDiffuseTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(MONTHS_SUMMED_DAYS_DIFFUSE_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    /**
     * Reads the achievable monthly kWh values that insert stores from initialKwhAchievable.
     */
    Cursor queryKwhAchievableTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(KWH_TOTALS_ACHIEVABLE_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor queryKwhMaxTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(KWH_TOTALS_MAX_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor queryKwhTotalTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(KWH_TOTALS_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor queryKwhDiffuseTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(KWH_DIFFUSE_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    Cursor queryKwhDirectTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(KWH_DIRECT_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    /**
     * Reads the month values that insert stores from initialSuntracks.
     */
    Cursor querySuntracksTable(long rowId) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(SUNTRACKS_TABLE, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    /**
     * Generic form of the month readers. tableName must be one of the fourteen month tables,
     * because a table without jan to dec columns makes the query throw.
     */
    Cursor queryAnyMonthsTable(long rowId, String tableName) {
    	String[] columns = new String[13];
    	
        columns[0] = DESCRIPTION_ID;
        columns[1] = JAN;
        columns[2] = FEB;
        columns[3] = MAR;
        columns[4] = APR;
        columns[5] = MAY;
        columns[6] = JUN;
        columns[7] = JUL;
        columns[8] = AUG;
        columns[9] = SEP;
        columns[10] = OCT;
        columns[11] = NOV;
        columns[12] = DEC;
    	
        return serverDB.query(tableName, columns, DESCRIPTION_ID + " = " + Long.toString(rowId),  null, null, null, null, null);
    }
    
    /**
     * Returns the group row for one single id, with single_id, group_id and roofs_drawing at
     * indexes 0, 1 and 2 to match the MRST_*_COLUMN constants. The cursor is empty when the id was
     * never grouped.
     */
    Cursor queryRoofDrawings(long singleID) {
    	
      	SQLiteQueryBuilder queryF = new SQLiteQueryBuilder();
      	
      	queryF.setTables(MANY_ROOFS_SURFACES_TABLE);
      	queryF.appendWhere("("+MANY_ROOFS_SURFACES_TABLE + "." + MRST_SINGLE_ID +"='"+ Long.toString(singleID) + "')");
      	
      	String[] columns = new String[3];
      	columns[0] = MRST_SINGLE_ID;

      	columns[1] = MRST_GROUP_ID;
      	columns[2] = MRST_ROOFS_DRAWING_STRING;

        return queryF.query(serverDB, columns, null, null, null, null, null);
    }
    
    /**
     * Returns the link remembered by the latest getAllSinglesIdFromGroup call, or "NO" before any
     * call or when the first pending member has no uploaded predecessor. Call it after that method
     * for the same group.
     */
    String getLinkToLastUploaded() {
     	return linkToLastLoaded;
     }
    
    
    /**
     * Owns the schema: it builds every table on a fresh file and drops and rebuilds them on an
     * upgrade from a version below 9.
     */
    private static class serverDatabaseHelper extends SQLiteOpenHelper {

        /**
         * This table has no key column, so repeated inserts would add rows; getIDnumber only
         * inserts when the table is empty and always reads the first row.
         */
        private static final String CREATE_TABLE_PHONE_IDENTIFICATOR = "create table phone_identificator (phone_identif TEXT);";

    // Tabela Matrix Dir Diff
        private static final String CREATE_TABLE_MATRIX_DIR_DIF = "create table dir_diff_matrices (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Matrix Dir
        private static final String CREATE_TABLE_MATRIX_DIR = "create table dir_matrices (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Max Vect Total
        private static final String CREATE_TABLE_MAX_VECT_TOTAL = "create table max_vect_total (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Max Vect Direct
        private static final String CREATE_TABLE_MAX_VECT_DIRECT = "create table max_vect_direct (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";
        
    // Tabela Energy Curves Total
        private static final String CREATE_TABLE_ENERGY_CURVES_TOTAL = "create table energy_curves_total (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Energy Curves Diffuse
        private static final String CREATE_TABLE_ENERGY_CURVES_DIFFUSE = "create table energy_curves_diffuse (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";
        
    // Tabela Months Summed Days Total
        private static final String CREATE_TABLE_MONTHS_SUMMED_DAYS_TOTAL = "create table months_summed_days_total (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Months Summed Days Diffuse
        private static final String CREATE_TABLE_MONTHS_SUMMED_DAYS_DIFFUSE = "create table months_summed_days_diffuse (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Kwh Totals
        private static final String CREATE_TABLE_KWH_TOTALS = "create table kwh_totals (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Kwh Totals Achievable
        private static final String CREATE_TABLE_KWH_TOTALS_ACHIEVABLE = "create table kwh_totals_achievable (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Kwh Totals Max
        private static final String CREATE_TABLE_KWH_TOTALS_MAX = "create table kwh_totals_max (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Kwh Diffuse
        private static final String CREATE_TABLE_KWH_DIFFUSE = "create table kwh_diffuse (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Kwh Direct
        private static final String CREATE_TABLE_KWH_DIRECT = "create table kwh_direct (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

    // Tabela Suntracks
        private static final String CREATE_TABLE_SUNTRACKS = "create table suntracks (description_id integer primary key, "
                + "jan TEXT, feb TEXT, mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";
        
    // Tabela Many roofs surfaces
        private static final String CREATE_TABLE_MANY_ROOFS_SURFACES = "create table many_roofs_surfaces (single_id integer primary key, "
                + "group_id integer, roofs_drawing TEXT);";

    // Tabela Data Description
        private final String CREATE_TABLE_DATA_DESCRIPTION = "create table data_description (description_id integer primary key autoincrement, "
                + "date LONG, entry_name TEXT, company TEXT, email TEXT, app_version TEXT);";

    // Tabela Period Integrals
        private final String CREATE_TABLE_PERIOD_INTEGRALS = "create table period_integrals (description_id integer primary key, "
                + "period_achievable TEXT, period_max TEXT, period_total TEXT, period_direct TEXT, period_diffuse TEXT, "
                + "period_max_vect_total TEXT, period_max_vect_direct TEXT, period_summed_days TEXT, period_summed_days_diffuse TEXT,"
                + "period_twelve_months_stream_max TEXT,period_start_month TEXT,period_stop_month TEXT);";

    // Tabela Physical Features
        private final String CREATE_TABLE_PHYSICAL_FEATURES = "create table physical_features (description_id integer primary key, "
                + "latitude DOUBLE, longitude DOUBLE, horizon TEXT, b_offset TEXT, pointing_vector TEXT,phone_id TEXT, phone_model TEXT, iam_data TEXT);";

    // Tabela Upload Status
        private final String CREATE_TABLE_UPLOAD_STATUS = "create table upload_status_table (description_id integer primary key, "
                + "on_server TEXT, upload_link TEXT);";
        
        
        /**
         * Passes the name and version straight to SQLiteOpenHelper; the adapter supplies server.db
         * and DATABASE_VERSION.
         */
        serverDatabaseHelper(Context context, String name,
        		SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Runs when server.db does not exist, and again from onUpgrade. The literal table and
         * column names in these statements must match the outer class constants, since every
         * insert and query uses the constants.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(CREATE_TABLE_MATRIX_DIR_DIF);
            db.execSQL(CREATE_TABLE_MATRIX_DIR);
            db.execSQL(CREATE_TABLE_MAX_VECT_TOTAL);
            db.execSQL(CREATE_TABLE_MAX_VECT_DIRECT);
            db.execSQL(CREATE_TABLE_ENERGY_CURVES_TOTAL);
            db.execSQL(CREATE_TABLE_ENERGY_CURVES_DIFFUSE);
            db.execSQL(CREATE_TABLE_MONTHS_SUMMED_DAYS_TOTAL);
            db.execSQL(CREATE_TABLE_MONTHS_SUMMED_DAYS_DIFFUSE);
            db.execSQL(CREATE_TABLE_KWH_TOTALS);
            db.execSQL(CREATE_TABLE_KWH_TOTALS_ACHIEVABLE);
            db.execSQL(CREATE_TABLE_KWH_TOTALS_MAX);
            db.execSQL(CREATE_TABLE_KWH_DIFFUSE);
            db.execSQL(CREATE_TABLE_KWH_DIRECT);
            db.execSQL(CREATE_TABLE_SUNTRACKS);
            // data_description is the only autoincrement table, so it alone generates ids, and
            // every other table keyed by description_id takes the id that insert copies in. Its
            // date column is declared LONG, which SQLite gives NUMERIC affinity.
            db.execSQL(CREATE_TABLE_DATA_DESCRIPTION);
            db.execSQL(CREATE_TABLE_PERIOD_INTEGRALS);
            db.execSQL(CREATE_TABLE_PHYSICAL_FEATURES);
            db.execSQL(CREATE_TABLE_UPLOAD_STATUS);
            db.execSQL(CREATE_TABLE_PHONE_IDENTIFICATOR);
            db.execSQL(CREATE_TABLE_MANY_ROOFS_SURFACES);
            
        }

        /**
         * Only stored versions below 9 are handled; an upgrade from 9 or later runs nothing, so a
         * new version number needs its own branch here.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	
          if (oldVersion < 9) {
        	  // Every table is dropped, so all saved results, upload statuses, group rows and the
        	  // phone identifier are lost, and getIDnumber creates a new identifier afterwards.
        	  db.execSQL("DROP TABLE IF EXISTS " + MATRIX_DIR_DIF_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + MATRIX_DIR_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + MAX_VECT_TOTAL_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + MAX_VECT_DIRECT_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + ENERGY_CURVES_TOTAL_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + ENERGY_CURVES_DIFFUSE_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + MONTHS_SUMMED_DAYS_TOTAL_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + MONTHS_SUMMED_DAYS_DIFFUSE_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + KWH_TOTALS_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + KWH_TOTALS_ACHIEVABLE_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + KWH_TOTALS_MAX_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + KWH_DIFFUSE_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + KWH_DIRECT_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + SUNTRACKS_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + DATA_DESCRIPTION_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + PERIOD_INTERGALS_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + PHYSICAL_FEATURES_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + UPLOAD_STATUS_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + PHONE_ID_TABLE);
        	  db.execSQL("DROP TABLE IF EXISTS " + MANY_ROOFS_SURFACES_TABLE);

        	  // Rebuilds the schema through the same path as a fresh install.
        	  onCreate(db);
          }

        }

    }
}
