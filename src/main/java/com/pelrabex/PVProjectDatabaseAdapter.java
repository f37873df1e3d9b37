/*
 * Stores locally computed energy results in an Android SQLite file and reads them back by numeric
 * id. Each result set gets one data-description row with an autoincremented id. Inside a single
 * transaction, insert copies that id as description_id into rows of twenty-one other tables:
 * monthly text columns, period integrals, physical features, and grid-point and panel blobs.
 * Upload state sits in a separate table written by insertLink, and roof rows grouped by group_id
 * are joined to it to decide which roofs still need uploading. Callers construct the adapter, call
 * open() before any query or insert, and call close() at the end; getLinkToLastUploaded reads the
 * link left by the last getAllSinglesIdFromGroup call.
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

/**
 * Each instance owns one open helper and, after open(), one writable connection in serverDB that
 * every method below uses without reopening it.
 */
public class PVProjectDatabaseAdapter {

	/**
	 * Cursor positions that match the projection order of the query methods below. For example,
	 * queryDataDescriptionTable projects description_id, date, entry_name, company, email,
	 * app_version, so DDT_EMAIL_COLUMN is 4. The UST values index the cursor of getSavedResults,
	 * where position 1 is on_server and 2 is upload_link. Reordering a projection means changing
	 * these constants too.
	 */
	public static final int DESCRIPTION_ID_COLUMN = 0;
	public static final int UST_ALREADY_ON_SERVER_COLUMN = 1;
	public static final int UST_LINK_COLUMN = 2;
	public static final int PIT_PHONE_IDENTIFICATOR_COLUMN = 0;
	public static final int DDT_ID_COLUMN = 0;
	public static final int DDT_DATE_COLUMN = 1;
	public static final int DDT_NAME_COLUMN = 2;
	public static final int DDT_COMPANY_COLUMN = 3;
	public static final int DDT_EMAIL_COLUMN = 4;
	public static final int DDT_APP_VERSION_COLUMN = 5;
	/**
	 * PF and PI positions start at 1 because position 0 of queryPhysicalfeaturesTable and
	 * queryPeriodIntergalsTable is description_id; PI_STOP_MONTH_COLUMN is 12, the last of
	 * thirteen projected columns.
	 */
	public static final int PF_LAT_COLUMN = 1;
	public static final int PF_LON_COLUMN = 2;
	public static final int PF_HORIZON_COLUMN = 3;
	public static final int PF_BFIELD_OFFSET_COLUMN = 4;
	public static final int PF_POINTING_VECTOR_COLUMN = 5;
	public static final int PF_PHONE_ID_COLUMN = 6;
	public static final int PF_PHONE_MODEL_COLUMN = 7;
	public static final int PF_IAM_COLUMN = 8;
	public static final int PI_ACHIEVABLE_COLUMN = 1;
	public static final int PI_MAX_COLUMN = 2;
	public static final int PI_TOTAL_COLUMN = 3;
	public static final int PI_DIRECT_COLUMN = 4;
	public static final int PI_DIFFUSE_COLUMN = 5;
	public static final int PI_MAX_VECT_TOTAL_COLUMN = 6;
	public static final int PI_MAX_VECT_DIRECT_COLUMN = 7;
	public static final int PI_SUMMED_DAYS_COLUMN = 8;
	public static final int PI_SUMMED_DAYS_DIFFUSE_COLUMN = 9;
	public static final int PI_TWELVE_MONTHS_STREAM_MAX_COLUMN = 10;
	public static final int PI_START_MONTH_COLUMN = 11;
	public static final int PI_STOP_MONTH_COLUMN = 12;
	/**
	 * Month positions for every month-layout cursor: description_id sits at 0, so January is 1 and
	 * December 12, matching the jan..dec order of both the projections and the create statements.
	 */
	public static final int JAN_COLUMN = 1;
	public static final int FEB_COLUMN = 2;
	public static final int MAR_COLUMN = 3;
	public static final int APR_COLUMN = 4;
	public static final int MAY_COLUMN = 5;
	public static final int JUN_COLUMN = 6;
	public static final int JUL_COLUMN = 7;
	public static final int AUG_COLUMN = 8;
	public static final int SEP_COLUMN = 9;
	public static final int OCT_COLUMN = 10;
	public static final int NOV_COLUMN = 11;
	public static final int DEC_COLUMN = 12;

	/**
	 * Blob columns sit at position 1 because the blob queries project description_id first and the
	 * single data column second. The MRST values index queryRoofDrawings, which projects
	 * single_id, group_id, roofs_drawing.
	 */
	static final int GPE_ZIPDATA_COLUMN = 1;
	public static final int MRST_SINGLE_ID_COLUMN = 0;
	public static final int MRST_GROUP_ID_COLUMN = 1;
	public static final int MRST_ROOFS_DRAWING_STRING_COLUMN = 2;
	static final int PDD_XYZDATA_COLUMN = 1;
	static final int GPC_ZIPDATA_COLUMN = 1;
	static final int GPEC_ZIPDATA_COLUMN = 1;
	static final int GPP_XYZDATA_COLUMN = 1;
	/**
	 * Passed to SQLiteOpenHelper; raising it makes onUpgrade drop and recreate every table,
	 * discarding all stored results.
	 */
	private static final int DATABASE_VERSION = 1; // TODO wersja

	/**
	 * File name inside the app's database directory; the file is created on the first
	 * getWritableDatabase call.
	 */
	private static final String DATABASE_NAME = "PVProjectserver.db";
	/**
	 * Table names are concatenated into the SQL of onCreate, onUpgrade and the queries. Renaming
	 * one here without raising DATABASE_VERSION leaves existing databases with the old table and
	 * makes queries on the new name fail.
	 */
	static final String MATRIX_DIR_DIF_TABLE = "dir_diff_matrices";
	static final String MATRIX_DIR_TABLE = "dir_matrices";
	static final String MAX_VECT_TOTAL_TABLE = "max_vect_total";
	static final String MAX_VECT_DIRECT_TABLE = "max_vect_direct";
	static final String ENERGY_CURVES_TOTAL_TABLE = "energy_curves_total";
	static final String ENERGY_CURVES_DIFFUSE_TABLE = "energy_curves_diffuse";
	static final String MONTHS_SUMMED_DAYS_TOTAL_TABLE = "months_summed_days_total";
	static final String MONTHS_SUMMED_DAYS_DIFFUSE_TABLE = "months_summed_days_diffuse";
	static final String KWH_TOTALS_ACHIEVABLE_TABLE = "kwh_totals_achievable";
	static final String KWH_TOTALS_MAX_TABLE = "kwh_totals_max";
	static final String KWH_TOTALS_TABLE = "kwh_totals";
	static final String KWH_DIFFUSE_TABLE = "kwh_diffuse";
	static final String KWH_DIRECT_TABLE = "kwh_direct";
	static final String DATA_DESCRIPTION_TABLE = "data_description";
	static final String PERIOD_INTERGALS_TABLE = "period_integrals";
	static final String PHYSICAL_FEATURES_TABLE = "physical_features";
	static final String UPLOAD_STATUS_TABLE = "upload_status_table";
	static final String SUNTRACKS_TABLE = "suntracks";
	static final String MANY_ROOFS_SURFACES_TABLE = "many_roofs_surfaces";
	static final String PANELS_DRAWING_DATA_TABLE = "panels_drawing";

	static final String PHONE_ID_TABLE = "phone_identificator";
	static final String GRID_POINTS_ENERGY_CURVES_TABLE = "grid_points_energy_curves";
	static final String GRID_POINTS_ENERGIES_TABLE = "grid_points_energies";
	static final String GRID_POINTS_COLORS_TABLE = "grid_points_colors";
	static final String GRID_POINTS_POSITIONS_TABLE = "grid_points_positions";

	// PHONE IDENTIFICATOR TABLE
	static final String PIT_PHONE_IDENTIFICATOR = "phone_identif";

	// UPLOAD STATUS TABLE
	static final String UST_ALREADY_ON_SERVER = "on_server";
	/**
	 * The roof-upload queries match on_server against the literal 'NO', so any other stored value
	 * counts as uploaded.
	 */
	static final String UST_LINK = "upload_link";

	// MANY ROOFS SURFACES TABLE
	static final String MRST_SINGLE_ID = "single_id";
	/**
	 * group_id has no constraint; several single_id rows sharing one value form a roof group, and
	 * a roof absent from this table is treated as standing alone.
	 */
	static final String MRST_GROUP_ID = "group_id";
	static final String MRST_ROOFS_DRAWING_STRING = "roofs_drawing";

	// GRID POINTS POSITIONS TABLE
	static final String GPP_XYZDATA = "xyz_data";

	// PANELS_DRAWING_DATA TABLE
	static final String PDD_XYZDATA = "xyz_data";

	// DATA DESCRIPTION TABLE
	static final String DESCRIPTION_ID = "description_id";
	/**
	 * Same string as DESCRIPTION_ID, so both constants name the one key column shared by all
	 * result tables.
	 */
	static final String DDT_ID = "description_id";
	static final String DDT_DATE = "date";
	static final String DDT_NAME = "entry_name";
	static final String DDT_COMPANY = "company";
	static final String DDT_EMAIL = "email";
	static final String DDT_APP_VERSION = "app_version";

	// PERIOD INTERGALS
	// DESCRIPTION_ID
	static final String PI_ACHIEVABLE = "period_achievable";
	static final String PI_MAX = "period_max";
	static final String PI_TOTAL = "period_total";
	static final String PI_DIRECT = "period_direct";
	static final String PI_DIFFUSE = "period_diffuse";
	static final String PI_MAX_VECT_TOTAL = "period_max_vect_total";
	static final String PI_MAX_VECT_DIRECT = "period_max_vect_direct";
	static final String PI_SUMMED_DAYS = "period_summed_days";
	static final String PI_SUMMED_DAYS_DIFFUSE = "period_summed_days_diffuse";
	static final String PI_TWELVE_MONTHS_STREAM_MAX = "period_twelve_months_stream_max";
	static final String PI_START_MONTH = "period_start_month";
	static final String PI_STOP_MONTH = "period_stop_month";

	// PHYSICAL FEATURES
	// DESCRIPTION_ID
	static final String PF_LAT = "latitude";
	static final String PF_LON = "longitude";
	static final String PF_HORIZON = "horizon";
	static final String PF_BFIELD_OFFSET = "b_offset";
	static final String PF_POINTING_VECTOR = "pointing_vector";
	static final String PF_PHONE_ID = "phone_id";
	static final String PF_PHONE_MODEL = "phone_model";
	static final String PF_IAM = "iam_data";

	// GRID POINTS ENERGIES
	// descriptionID
	static final String ZIPDATA = "zipdata";

	// MONTH COLUMNS
	// DESCRIPTION_ID
	static final String JAN = "jan";
	static final String FEB = "feb";
	static final String MAR = "mar";
	static final String APR = "apr";
	static final String MAY = "may";
	static final String JUN = "jun";
	static final String JUL = "jul";
	static final String AUG = "aug";
	static final String SEP = "sep";
	static final String OCT = "oct";
	static final String NOV = "nov";
	static final String DEC = "dec";
	static final String PER = "period";

	/**
	 * Shared with getLinkToLastUploaded; "NO" means there is no earlier uploaded roof whose link
	 * should be reused. Only getAllSinglesIdFromGroup writes it.
	 */
	private String linkToLastLoaded = "NO";

	/**
	 * Owns the schema: SQLiteOpenHelper calls onCreate when the file is missing and onUpgrade when
	 * DATABASE_VERSION differs from the stored version, both during its own open call.
	 */
	private static class serverDatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Only data_description generates its key (autoincrement). Every other result table
		 * declares description_id as a plain integer primary key filled in by insert, which limits
		 * each of them to one row per description. Period integrals, like the month tables, keep
		 * all values as TEXT, so callers convert numbers to and from strings.
		 */
		private final String CREATE_TABLE_DATA_DESCRIPTION = "create table "
				+ DATA_DESCRIPTION_TABLE + " (" + DESCRIPTION_ID
				+ " integer primary key autoincrement, " + DDT_DATE
				+ " LONG, " + DDT_NAME + " TEXT, " + DDT_COMPANY + " TEXT, "
				+ DDT_EMAIL + " TEXT, " + DDT_APP_VERSION + " TEXT);";

		// ALL PERIOD INTERGALS WILL BE WRITTEN AS "TEXT"
		private final String CREATE_TABLE_PERIOD_INTEGRALS = "create table "
				+ PERIOD_INTERGALS_TABLE + " (" + DESCRIPTION_ID
				+ " integer primary key, " + PI_ACHIEVABLE + " TEXT, "
				+ PI_MAX + " TEXT, " + PI_TOTAL + " TEXT, " + PI_DIRECT
				+ " TEXT, " + PI_DIFFUSE + " TEXT, " + PI_MAX_VECT_TOTAL
				+ " TEXT, " + PI_MAX_VECT_DIRECT + " TEXT, " + PI_SUMMED_DAYS
				+ " TEXT, " + PI_SUMMED_DAYS_DIFFUSE + " TEXT,"
				+ PI_TWELVE_MONTHS_STREAM_MAX + " TEXT," + PI_START_MONTH
				+ " TEXT," + PI_STOP_MONTH + " TEXT);";

		/**
		 * Only latitude and longitude are declared DOUBLE; the other features are TEXT.
		 */
		private final String CREATE_TABLE_PHYSICAL_FEATURES = "create table "
				+ PHYSICAL_FEATURES_TABLE + " (" + DESCRIPTION_ID
				+ " integer primary key, " + PF_LAT + " DOUBLE, " + PF_LON
				+ " DOUBLE, " + PF_HORIZON + " TEXT, " + PF_BFIELD_OFFSET
				+ " TEXT, " + PF_POINTING_VECTOR + " TEXT," + PF_PHONE_ID
				+ " TEXT, " + PF_PHONE_MODEL + " TEXT, " + PF_IAM + " TEXT);";

		/**
		 * Keyed by the same description_id but filled separately by insertLink, not by insert. A
		 * description may therefore lack an upload row, and it then drops out of the inner joins
		 * below.
		 */
		private final String CREATE_TABLE_UPLOAD_STATUS = "create table "
				+ UPLOAD_STATUS_TABLE + " (" + DESCRIPTION_ID
				+ " integer primary key, " + UST_ALREADY_ON_SERVER + " TEXT, "
				+ UST_LINK + " TEXT);";

		// PHONE_ID WILL BE STRING TOO
		private static final String CREATE_TABLE_PHONE_IDENTIFICATOR = "create table "
				+ PHONE_ID_TABLE + " (" + PIT_PHONE_IDENTIFICATOR + " TEXT);";

		// MAX VECTOR
		// MONTH
		private static final String CREATE_TABLE_MAX_VECT_TOTAL = "create table "
				+ MAX_VECT_TOTAL_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		/**
		 * All twelve-month tables share this exact layout, which lets queryAnyMonthsTable read any
		 * of them with one projection.
		 */
		private static final String CREATE_TABLE_MAX_VECT_DIRECT = "create table "
				+ MAX_VECT_DIRECT_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		// ENERGY CURVES DIFFERENT MONTHS VECTORS
		// MONTH
		private static final String CREATE_TABLE_ENERGY_CURVES_TOTAL = "create table "
				+ ENERGY_CURVES_TOTAL_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		private static final String CREATE_TABLE_ENERGY_CURVES_DIFFUSE = "create table "
				+ ENERGY_CURVES_DIFFUSE_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		// SUMMED DAYS TABLES
		// MONTH
		private static final String CREATE_TABLE_MONTHS_SUMMED_DAYS_TOTAL = "create table "
				+ MONTHS_SUMMED_DAYS_TOTAL_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		private static final String CREATE_TABLE_MONTHS_SUMMED_DAYS_DIFFUSE = "create table "
				+ MONTHS_SUMMED_DAYS_DIFFUSE_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		// KWH TOTALS TABLES
		// MONTH
		private static final String CREATE_TABLE_KWH_TOTALS = "create table "
				+ KWH_TOTALS_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		private static final String CREATE_TABLE_KWH_TOTALS_ACHIEVABLE = "create table "
				+ KWH_TOTALS_ACHIEVABLE_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		private static final String CREATE_TABLE_KWH_TOTALS_MAX = "create table "
				+ KWH_TOTALS_MAX_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		private static final String CREATE_TABLE_KWH_DIFFUSE = "create table "
				+ KWH_DIFFUSE_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		private static final String CREATE_TABLE_KWH_DIRECT = "create table "
				+ KWH_DIRECT_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT, "
				+ "mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT, "
				+ "aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		// MONTHLY MATRIX FOR DIRECT, DIFFUSE AND TOTAL ENERGIES
		// MONTH
		private static final String CREATE_TABLE_MATRIX_DIR_DIF = "create table "
				+ MATRIX_DIR_DIF_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT,"
				+ " mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT,"
				+ " aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		private static final String CREATE_TABLE_MATRIX_DIR = "create table "
				+ MATRIX_DIR_TABLE
				+ " (description_id integer primary key, jan TEXT, feb TEXT,"
				+ " mar TEXT, apr TEXT, may TEXT, jun TEXT, jul TEXT,"
				+ " aug TEXT, sep TEXT, oct TEXT, nov TEXT, dec TEXT);";

		/**
		 * single_id is an integer primary key without autoincrement, so the caller supplies it.
		 * The roof queries join single_id to upload_status.description_id, so each single id is
		 * expected to be a description id.
		 */
		private static final String CREATE_TABLE_MANY_ROOFS_SURFACES = "create table "
				+ MANY_ROOFS_SURFACES_TABLE
				+ " (single_id integer primary key, group_id integer,"
				+ " roofs_drawing TEXT);";

		private static final String CREATE_TABLE_SUNTRACKS = "create table "
				+ SUNTRACKS_TABLE + " (description_id integer primary key,"
				+ " jan TEXT, feb TEXT," + " mar TEXT, apr TEXT, may TEXT,"
				+ " jun TEXT, jul TEXT," + " aug TEXT, sep TEXT, oct TEXT,"
				+ " nov TEXT, dec TEXT);";

		/**
		 * The four grid-point tables and panels_drawing each keep one BLOB per description;
		 * grid-point positions and panel drawings name their column xyz_data, the others zipdata.
		 */
		private static final String CREATE_TABLE_GRID_POINTS_ENERGY_CURVES = "create table "
				+ GRID_POINTS_ENERGY_CURVES_TABLE
				+ " (description_id integer primary key, zipdata BLOB);";
		private static final String CREATE_TABLE_GRID_POINTS_ENERGIES = "create table "
				+ GRID_POINTS_ENERGIES_TABLE
				+ " (description_id integer primary key, zipdata BLOB);";
		private static final String CREATE_TABLE_GRID_POINTS_COLORS = "create table "
				+ GRID_POINTS_COLORS_TABLE
				+ " (description_id integer primary key, zipdata BLOB);";
		private static final String CREATE_TABLE_GRID_POINTS_POSITIONS = "create table "
				+ GRID_POINTS_POSITIONS_TABLE
				+ " (description_id integer primary key, xyz_data BLOB);";
		
		private static final String CREATE_TABLE_PANELS_DRAWING_DATA = "create table "
				+ PANELS_DRAWING_DATA_TABLE
				+ " (description_id integer primary key, xyz_data BLOB);";

		serverDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs only when the file does not exist yet. A table added here must also be dropped in
		 * onUpgrade, or an upgrade fails with a table-already-exists error when onCreate recreates
		 * it.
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
			db.execSQL(CREATE_TABLE_DATA_DESCRIPTION);
			db.execSQL(CREATE_TABLE_PERIOD_INTEGRALS);
			db.execSQL(CREATE_TABLE_PHYSICAL_FEATURES);
			db.execSQL(CREATE_TABLE_UPLOAD_STATUS);
			db.execSQL(CREATE_TABLE_PHONE_IDENTIFICATOR);
			db.execSQL(CREATE_TABLE_MANY_ROOFS_SURFACES);
			db.execSQL(CREATE_TABLE_GRID_POINTS_ENERGY_CURVES);
			db.execSQL(CREATE_TABLE_GRID_POINTS_ENERGIES);
			db.execSQL(CREATE_TABLE_GRID_POINTS_COLORS);
			db.execSQL(CREATE_TABLE_GRID_POINTS_POSITIONS);
			db.execSQL(CREATE_TABLE_PANELS_DRAWING_DATA);
		}

		/**
		 * No migration: every table is dropped and recreated empty, including phone_identificator
		 * and upload_status, so the stored phone id is regenerated on the next getIDnumber call.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + MATRIX_DIR_DIF_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MATRIX_DIR_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MAX_VECT_TOTAL_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + MAX_VECT_DIRECT_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + ENERGY_CURVES_TOTAL_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + ENERGY_CURVES_DIFFUSE_TABLE);
			db.execSQL("DROP TABLE IF EXISTS "
					+ MONTHS_SUMMED_DAYS_TOTAL_TABLE);
			db.execSQL("DROP TABLE IF EXISTS "
					+ MONTHS_SUMMED_DAYS_DIFFUSE_TABLE);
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
			db.execSQL("DROP TABLE IF EXISTS " + GRID_POINTS_ENERGY_CURVES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + GRID_POINTS_ENERGIES_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + GRID_POINTS_COLORS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + GRID_POINTS_POSITIONS_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + PANELS_DRAWING_DATA_TABLE);
			onCreate(db);
		}
	}

	private Context context;
	private serverDatabaseHelper serverOpenHelper;
	private SQLiteDatabase serverDB;

	/**
	 * Only builds the helper; the file is not opened or created until open().
	 */
	PVProjectDatabaseAdapter(Context context) {
		this.context = context;
		serverOpenHelper = new serverDatabaseHelper(this.context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * getWritableDatabase creates or upgrades the file on first use and may throw SQLException,
	 * which reaches the caller unchanged. Every other method dereferences serverDB, so this must
	 * run first.
	 */
	public void open() throws SQLException {
			try {
				serverDB = serverOpenHelper.getWritableDatabase();
			} catch (SQLException ex) {
				throw ex;
			}
	}

	/**
	 * Requires a prior open(), because before it serverDB is null. After close, the adapter needs
	 * open() again before further use.
	 */
	public void close() {
		serverDB.close();
	}

	// returns the stored phone id, creating a random one on first use
	String getIDnumber() {
		ContentValues initialValues = new ContentValues();
		// "nieznany" is only the initial value; both branches below assign phoneID before it is
		// returned.
		String phoneID = "nieznany";
		// look into db if exists
		Cursor cursor = serverDB.query(PHONE_ID_TABLE, new String[] { PIT_PHONE_IDENTIFICATOR }, null, null, null, null,
				null, null);
		// The table has no key, so only the first row counts; a new row is written only when the
		// table is empty.
		if (cursor.moveToFirst()) { // db nonempty
			phoneID = cursor.getString(cursor
					.getColumnIndex(PIT_PHONE_IDENTIFICATOR));
		} else { // empty !
			serverDB.beginTransaction();
			try {
				// Random id in 0..999999999999 without zero padding; for example, Math.random() =
				// 0.5 gives 499999999999.5, rounded to 500000000000. It is assigned before the
				// insert, so it is returned even when the insert fails and the transaction rolls
				// back. In that case the next call produces a different value.
				phoneID = Long.toString(Math
						.round(Math.random() * 999999999999d));
				initialValues.put(PIT_PHONE_IDENTIFICATOR, phoneID);
				long idphone = serverDB.insert(PHONE_ID_TABLE, null,
						initialValues);
				// insert returns -1 on error; any value below 1 skips setTransactionSuccessful.
				if (idphone < 1)
					throw new Exception("cannot insert phone id row");
				serverDB.setTransactionSuccessful();
			} catch (Exception ex) {
				// cannot insert!?!?
			} finally {
				// Runs on every path; endTransaction commits only when setTransactionSuccessful
				// ran and otherwise rolls back.
				serverDB.endTransaction();
			}
		}
		// Closed on both branches before returning.
		cursor.close();
		return phoneID;
	}

	/**
	 * Returns insert's row id, which equals the supplied single_id because single_id is the
	 * integer primary key. On failure insert gives -1, and that -1 is returned because the
	 * exception thrown for values below 1 is caught here.
	 */
	long insertManyRoofSurfaces(ContentValues mrstValues) {
		// single id:
		long singleID = -1;

		try {


			singleID = serverDB.insert(MANY_ROOFS_SURFACES_TABLE, null,
					mrstValues);
			if (singleID < 1)
				throw new Exception("cannot form the roofs group");
		} catch (Throwable ex) {

		}
		return singleID;
	}

	/**
	 * Writes one complete result set, and all twenty-two ContentValues must be non-null. Returns
	 * the new description id or throws SQLException. All inserts share one transaction, so a
	 * failure leaves no partial result behind.
	 */
	long insert(ContentValues ddtValues, ContentValues pfValues,
			ContentValues piValues, ContentValues matrixDirDifValues,
			ContentValues matrixDirValues, ContentValues maxVectTotalValues,
			ContentValues maxVectDirectValues,
			ContentValues energyCurvesTotalValues,
			ContentValues energyCurvesDiffuseValues,
			ContentValues summedDaysTotalValues,
			ContentValues summedDaysDiffuseValues,
			ContentValues kwhTotalsAchievableValues,
			ContentValues kwhTotalsMaxValues, ContentValues kwhTotalsValues,
			ContentValues kwhDiffuseValues, ContentValues kwhDirectValues,
			ContentValues suntracksValues,
			ContentValues gridPointsEnergyCurveValues,
			ContentValues gridPointsEnergiesValues,
			ContentValues gridPointsColorsValues,
			ContentValues gridPointsPositionsValues,
			ContentValues panelsDrawingDataValues) {
		// first insert data description, get descID and put it down into all
		// other contentValues/initialValues
		long insertedDescriptionID = -1;
		serverDB.beginTransaction();
		try {
			// The generated autoincrement id becomes the key of every other row written below.
			insertedDescriptionID = serverDB.insert(DATA_DESCRIPTION_TABLE, null, ddtValues);

			if (insertedDescriptionID < 1)
				throw new Exception("cannot insert data description row");

			// The caller's ContentValues are modified in place and still hold description_id after
			// the method returns.
			pfValues.put(DESCRIPTION_ID, insertedDescriptionID);
			piValues.put(DESCRIPTION_ID, insertedDescriptionID);
			matrixDirDifValues.put(DESCRIPTION_ID, insertedDescriptionID);
			matrixDirValues.put(DESCRIPTION_ID, insertedDescriptionID);
			maxVectTotalValues.put(DESCRIPTION_ID, insertedDescriptionID);
			maxVectDirectValues.put(DESCRIPTION_ID, insertedDescriptionID);
			energyCurvesTotalValues.put(DESCRIPTION_ID, insertedDescriptionID);
			energyCurvesDiffuseValues
					.put(DESCRIPTION_ID, insertedDescriptionID);
			summedDaysTotalValues.put(DESCRIPTION_ID, insertedDescriptionID);
			summedDaysDiffuseValues.put(DESCRIPTION_ID, insertedDescriptionID);
			kwhTotalsAchievableValues
					.put(DESCRIPTION_ID, insertedDescriptionID);
			kwhTotalsMaxValues.put(DESCRIPTION_ID, insertedDescriptionID);
			kwhTotalsValues.put(DESCRIPTION_ID, insertedDescriptionID);
			kwhDiffuseValues.put(DESCRIPTION_ID, insertedDescriptionID);
			kwhDirectValues.put(DESCRIPTION_ID, insertedDescriptionID);
			suntracksValues.put(DESCRIPTION_ID, insertedDescriptionID);

			gridPointsEnergyCurveValues.put(DESCRIPTION_ID,
					insertedDescriptionID);
			gridPointsEnergiesValues.put(DESCRIPTION_ID,
					insertedDescriptionID);
			gridPointsColorsValues.put(DESCRIPTION_ID,
					insertedDescriptionID);
			gridPointsPositionsValues.put(DESCRIPTION_ID,
					insertedDescriptionID);
			panelsDrawingDataValues.put(DESCRIPTION_ID, insertedDescriptionID);

			// A failed insert returns -1 and throws, jumping to the catch. The catch sets the id
			// to -1, so the transaction rolls back and no row of this set stays, not even the
			// description row.
			if (serverDB.insert(PHYSICAL_FEATURES_TABLE, null, pfValues) < 0)
				throw new Exception("cannot insert PF row");

			if (serverDB.insert(PERIOD_INTERGALS_TABLE, null, piValues) < 0)
				throw new Exception("cannot insert PI row");

			if (serverDB
					.insert(MATRIX_DIR_DIF_TABLE, null, matrixDirDifValues) < 0)
				throw new Exception("cannot insert MATRIXDIRDIFF row");

			if (serverDB.insert(MATRIX_DIR_TABLE, null, matrixDirValues) < 0)
				throw new Exception("cannot insert MATRIXDIR row");

			if (serverDB.insert(MAX_VECT_TOTAL_TABLE, null, maxVectTotalValues) < 0)
				throw new Exception("cannot insert MAXVECTTOTAL row");

			if (serverDB.insert(MAX_VECT_DIRECT_TABLE, null, maxVectDirectValues) < 0)
				throw new Exception("cannot insert MAXVECTDIRECT row");

			if (serverDB.insert(ENERGY_CURVES_TOTAL_TABLE, null,
					energyCurvesTotalValues) < 0)
				throw new Exception("cannot insert ECT row");

			if (serverDB.insert(ENERGY_CURVES_DIFFUSE_TABLE, null,
					energyCurvesDiffuseValues) < 0)
				throw new Exception("cannot insert ECD row");

			if (serverDB.insert(MONTHS_SUMMED_DAYS_TOTAL_TABLE, null,
					summedDaysTotalValues) < 0)
				throw new Exception("cannot insert SDT row");

			if (serverDB.insert(MONTHS_SUMMED_DAYS_DIFFUSE_TABLE, null,
					summedDaysDiffuseValues) < 0)
				throw new Exception("cannot insert SDD row");

			if (serverDB.insert(KWH_TOTALS_ACHIEVABLE_TABLE, null,
					kwhTotalsAchievableValues) < 0)
				throw new Exception("cannot insert KWHACH row");

			if (serverDB.insert(KWH_TOTALS_MAX_TABLE, null, kwhTotalsMaxValues) < 0)
				throw new Exception("cannot insert KWHMAX row");

			if (serverDB.insert(KWH_TOTALS_TABLE, null, kwhTotalsValues) < 0)
				throw new Exception("cannot insert KWHTOT row");

			if (serverDB.insert(KWH_DIFFUSE_TABLE, null, kwhDiffuseValues) < 0)
				throw new Exception("cannot insert KWHDIFF row");

			if (serverDB.insert(KWH_DIRECT_TABLE, null, kwhDirectValues) < 0)
				throw new Exception("cannot insert KWHDIR row");

			if (serverDB.insert(SUNTRACKS_TABLE, null, suntracksValues) < 0)
				throw new Exception("cannot insert SUNTRACK row");

			if (serverDB.insert(GRID_POINTS_ENERGY_CURVES_TABLE, null,
					gridPointsEnergyCurveValues) < 0)
				throw new Exception("cannot insert GRIDPOINTS DATA row");

			if (serverDB.insert(GRID_POINTS_ENERGIES_TABLE, null,
					gridPointsEnergiesValues) < 0)
				throw new Exception("cannot insert GRIDPOINTS ENERGIES row");
			
			if (serverDB.insert(GRID_POINTS_COLORS_TABLE, null,
					gridPointsColorsValues) < 0)
				throw new Exception("cannot insert GRIDPOINTS COLORS row");
			
			if (serverDB.insert(GRID_POINTS_POSITIONS_TABLE, null,
					gridPointsPositionsValues) < 0)
				throw new Exception("cannot insert GRIDPOINTS POSITIONS row");
			
			if (serverDB.insert(PANELS_DRAWING_DATA_TABLE, null,
					panelsDrawingDataValues) < 0)
				throw new Exception("cannot insert PANELSDRAWING DATA VALUES row");

			// Reached only when all twenty-two inserts succeeded; without it endTransaction would
			// roll everything back.
			serverDB.setTransactionSuccessful();
		} catch (Exception ex) {
			// cannot insert!?!?
			insertedDescriptionID = -1;
		} finally {
			serverDB.endTransaction();
		}

		// SQLException is thrown when any row could not be written.
		if (insertedDescriptionID > 0) {
			return insertedDescriptionID;
		} else {
			// Failures surface as this exception rather than as a return value, so the method
			// never returns a value below 1.
			throw new SQLException("failed to insert a row ");
		}
	}

	/**
	 * Insert-or-replace keyed by description_id: calling it again for the same id replaces the
	 * whole row. Both on_server and upload_link must therefore be supplied each time, or the
	 * missing one becomes null. Returns the row id, or -1 when the insert fails, since that error
	 * is caught here.
	 */
	long insertLink(ContentValues usedValues) {
		long usTableRowID = -1;
		try {

			usTableRowID = serverDB.insertWithOnConflict(UPLOAD_STATUS_TABLE,
					null, usedValues, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);

			if (usTableRowID < 0)
				throw new Exception("cannot insert PF row");

		} catch (Exception ex) {

		}
		return usTableRowID;
	}

	Cursor getSavedResults() {
		// saved results joined with their upload status
		SQLiteQueryBuilder queryBuilder3 = new SQLiteQueryBuilder();
		// The inner join keeps only descriptions that already have an upload_status row; a result
		// saved by insert but never passed to insertLink is not listed.
		queryBuilder3.setTables(DATA_DESCRIPTION_TABLE + " INNER JOIN "
				+ UPLOAD_STATUS_TABLE + " ON ("
				+ DATA_DESCRIPTION_TABLE + "." + DESCRIPTION_ID + " = "
				+ UPLOAD_STATUS_TABLE + "." + DESCRIPTION_ID + ")");
		// Columns come back as id, on_server, upload_link, date, entry_name, email, company, so
		// DESCRIPTION_ID_COLUMN, UST_ALREADY_ON_SERVER_COLUMN and UST_LINK_COLUMN index them. Rows
		// are ordered by date ascending, and the caller closes the cursor.
		return queryBuilder3.query(
				serverDB,
				new String[] { UPLOAD_STATUS_TABLE + "." + DESCRIPTION_ID,
						UST_ALREADY_ON_SERVER,
						UST_LINK,
						DDT_DATE,
						DDT_NAME,
						DDT_EMAIL,
						DDT_COMPANY },
				null, null, null, null, DDT_DATE);
	}

	/**
	 * Same join and columns as getSavedResults, narrowed to one id; the cursor holds at most one
	 * row because description_id is unique in both tables.
	 */
	Cursor getSavedResultsForId(long descriptionID) {
		// saved result with its upload status for one description id
		SQLiteQueryBuilder queryBuilder4 = new SQLiteQueryBuilder();
		queryBuilder4.setTables(DATA_DESCRIPTION_TABLE + " INNER JOIN "
				+ UPLOAD_STATUS_TABLE + " ON ("
				+ DATA_DESCRIPTION_TABLE + "." + DESCRIPTION_ID + " = "
				+ UPLOAD_STATUS_TABLE + "." + DESCRIPTION_ID + ")");
		// The id is written as a quoted text literal. It still matches the integer key because
		// SQLite applies the column's integer affinity to the text operand before comparing.
		queryBuilder4.appendWhere("(" + UPLOAD_STATUS_TABLE + "."
				+ DESCRIPTION_ID + "='" + Long.toString(descriptionID) + "')");
		return queryBuilder4.query(
				serverDB,
				new String[] { UPLOAD_STATUS_TABLE + "." + DESCRIPTION_ID,
						UST_ALREADY_ON_SERVER,
						UST_LINK,
						DDT_DATE,
						DDT_NAME,
						DDT_EMAIL,
						DDT_COMPANY },
				null, null, null, null, DDT_DATE);
	}

	// true when the roof (or every roof of its group) is already on the server
	boolean checkIfManyRoofsUploaded(long singleID) {
		long groupID = -1;
		// Starts true, so a roof with no 'NO' row anywhere counts as uploaded.
		boolean isDone = true;

		// search for single id in table, get group id and if group exist for
		// single do everything for whole roofs
		SQLiteQueryBuilder mfst = new SQLiteQueryBuilder();
		// Membership lookup: a row here means the roof belongs to a group, and the whole group
		// decides the answer.
		mfst.setTables(MANY_ROOFS_SURFACES_TABLE);
		mfst.appendWhere("(" + MRST_SINGLE_ID + "='"
				+ Long.toString(singleID) + "')");

		Cursor groupIDCursor = mfst
				.query(serverDB,
						new String[] { MRST_GROUP_ID }, null, null, null, null, null);
		// No row means the roof was never registered in many_roofs_surfaces, and the else branch
		// checks it alone.
		if (groupIDCursor.moveToFirst()) {
			// get group id
			groupID = groupIDCursor.getLong(groupIDCursor
					.getColumnIndex(MRST_GROUP_ID));

			// check if any single id in table is not uploaded
			SQLiteQueryBuilder queryBuilder6 = new SQLiteQueryBuilder();
			// The inner join skips group members without an upload_status row, so such members do
			// not stop the group from counting as uploaded.
			queryBuilder6
					.setTables(MANY_ROOFS_SURFACES_TABLE + " INNER JOIN "
							+ UPLOAD_STATUS_TABLE
							+ " ON ("
							+ MANY_ROOFS_SURFACES_TABLE
							+ "."
							+ MRST_SINGLE_ID
							+ " = "
							+ UPLOAD_STATUS_TABLE
							+ "." + DESCRIPTION_ID + ")");

			// appendWhere concatenates, so the trailing " AND " joins this condition with the next
			// call into (group_id='g') AND (on_server='NO').
			queryBuilder6.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "."
					+ MRST_GROUP_ID + "='" + Long.toString(groupID) + "') AND ");
			queryBuilder6.appendWhere("("+UPLOAD_STATUS_TABLE+"."+UST_ALREADY_ON_SERVER+"='NO')");

			Cursor tracker = queryBuilder6.query(
					serverDB,
					new String[] { MANY_ROOFS_SURFACES_TABLE + "."
							+ MRST_SINGLE_ID,
							UPLOAD_STATUS_TABLE + "." + DESCRIPTION_ID }, null,
					null, null, null, null);
			// One pending member is enough. For example, group 4 with roof 3 on 'YES' and roof 5
			// on 'NO' gives false when asked for 3 and when asked for 5.
			if (tracker.moveToFirst()) {
				isDone = false;
				// uploadable
			} else {
				isDone = true;
				// it does not have to be uploaded..
			}
			tracker.close();

		} else {
			// there is no group, check the single roof itself
			SQLiteQueryBuilder queryBuilder7 = new SQLiteQueryBuilder();
			// Lone roof: the result is false only when its own upload row exists with on_server
			// 'NO'; having no upload row leaves isDone true.
			queryBuilder7.setTables(UPLOAD_STATUS_TABLE);
			queryBuilder7.appendWhere("(" + DESCRIPTION_ID + "='"
					+ Long.toString(singleID) + "') AND ");
			queryBuilder7.appendWhere("(" + UST_ALREADY_ON_SERVER + "='NO')");

			Cursor singleTracker = queryBuilder7.query(serverDB,
					new String[] { DESCRIPTION_ID, UST_ALREADY_ON_SERVER },
					null, null, null, null, null);
			if (singleTracker.moveToFirst()) {
				isDone = false;
			}
			singleTracker.close();
		}
		// Closed after both branches because it stays open while the nested queries run.
		groupIDCursor.close();
		return isDone;
	}

	/**
	 * Returns, ascending by single_id, every roof in the group of singleIDtoUpload whose on_server
	 * is 'NO'. As a side effect it stores in linkToLastLoaded the link of the uploaded roof just
	 * before the last pending run. A roof without a group yields a list holding only itself,
	 * whatever its upload state.
	 */
	List<Long> getAllSinglesIdFromGroup(long singleIDtoUpload) {
		// query to have list of all single roof id's with same group id ...
		// ordered by ID
		List<Long> pendingSingleIds = new ArrayList<Long>();
		// search for single id in table, get group id and if group exist for
		// single do everything for whole roofs
		SQLiteQueryBuilder mfst = new SQLiteQueryBuilder();
		mfst.setTables(MANY_ROOFS_SURFACES_TABLE);
		mfst.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "."
				+ MRST_SINGLE_ID + "='" + Long.toString(singleIDtoUpload) + "')");
		Cursor groupIDCursor = mfst.query(serverDB, new String[] {
				MRST_SINGLE_ID,
				MRST_GROUP_ID }, null, null,
				null, null, null);

		if (groupIDCursor.moveToFirst()) {
			// get group id
			long groupID = groupIDCursor.getLong(1);

			SQLiteQueryBuilder queryBuilder8 = new SQLiteQueryBuilder();
			queryBuilder8
					.setTables(MANY_ROOFS_SURFACES_TABLE + " INNER JOIN "
							+ UPLOAD_STATUS_TABLE
							+ " ON ("
							+ MANY_ROOFS_SURFACES_TABLE
							+ "."
							+ MRST_SINGLE_ID
							+ " = "
							+ UPLOAD_STATUS_TABLE
							+ "." + DESCRIPTION_ID + ")");
			queryBuilder8.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "."
					+ MRST_GROUP_ID + "='" + Long.toString(groupID) + "')");

			Cursor groupStatusCursor = queryBuilder8.query(
					serverDB,
					new String[] {
							MANY_ROOFS_SURFACES_TABLE + "."
									+ MRST_SINGLE_ID,
							UPLOAD_STATUS_TABLE + "." + UST_ALREADY_ON_SERVER,
							UPLOAD_STATUS_TABLE + "." + UST_LINK }, null,
					null, null, null, MANY_ROOFS_SURFACES_TABLE + "."
							+ MRST_SINGLE_ID + " ASC");
			// When no member has an upload_status row, the loop never runs and the list comes back
			// empty.
			if (groupStatusCursor.moveToFirst()) {
				String alsoStringAlreadyUploaded = "";
				int istep = 0;
				String previousLink = "";
				String currentLink = "";

				// At each step, alsoStringAlreadyUploaded holds this row's on_server and
				// currentAlreadyUploaded holds the previous row's, with "YES" assumed for the
				// first row. previousLink likewise trails currentLink and starts at "NO".
				do {
					Long safe = groupStatusCursor.getLong(groupStatusCursor
							.getColumnIndex(MANY_ROOFS_SURFACES_TABLE + "."
									+ MRST_SINGLE_ID));
					String currentAlreadyUploaded;
					if (istep == 0) {
						alsoStringAlreadyUploaded = groupStatusCursor
								.getString(groupStatusCursor
										.getColumnIndex(UPLOAD_STATUS_TABLE
												+ "." + UST_ALREADY_ON_SERVER));
						currentLink = groupStatusCursor.getString(groupStatusCursor
								.getColumnIndex(UPLOAD_STATUS_TABLE + "."
										+ UST_LINK));
						previousLink = "NO";
						currentAlreadyUploaded = "YES";
					} else {
						currentAlreadyUploaded = alsoStringAlreadyUploaded;
						alsoStringAlreadyUploaded = groupStatusCursor
								.getString(groupStatusCursor
										.getColumnIndex(UPLOAD_STATUS_TABLE
												+ "." + UST_ALREADY_ON_SERVER));
						previousLink = currentLink;
						currentLink = groupStatusCursor.getString(groupStatusCursor
								.getColumnIndex(UPLOAD_STATUS_TABLE + "."
										+ UST_LINK));
					}
					istep++;
					// Example rows 3 (YES, L3), 5 (NO), 7 (NO): at 5 the previous row is YES, so
					// linkToLastLoaded becomes L3 and 5 is added; at 7 only the second branch runs
					// and adds 7. If row 3 were NO instead, the first step sets the link to "NO".
					// When no YES-to-NO step occurs, linkToLastLoaded keeps the value from an
					// earlier call.
					if (alsoStringAlreadyUploaded.equals("NO")
							&& currentAlreadyUploaded.equals("YES")) {
						// first not uploaded roof after an uploaded one

						linkToLastLoaded = previousLink;
						pendingSingleIds.add(safe);
					} else if (alsoStringAlreadyUploaded.equals("NO")) {
						pendingSingleIds.add(safe);
					}

				} while (groupStatusCursor.moveToNext());
			}
			groupStatusCursor.close();
		} else {
			// Roof absent from many_roofs_surfaces: it is returned alone without checking its
			// upload state, and the shared link is reset so no earlier link is reused.
			pendingSingleIds.add(singleIDtoUpload);
			linkToLastLoaded = "NO";
		}
		groupIDCursor.close();

		return pendingSingleIds;
	}

	/**
	 * Decides which roof represents its group. Returns singleID when the roof has no group row or
	 * is the highest single_id of its group, otherwise -1. Example group {3, 5, 7}: 7 returns 7
	 * while 3 and 5 return -1; an ungrouped roof 9 returns 9.
	 */
	long getSingleOrGroupId(long singleID) {
		long singleOrGroupId = singleID;
		// get group id for given single id
		SQLiteQueryBuilder queryBuilder9 = new SQLiteQueryBuilder();
		queryBuilder9.setTables(MANY_ROOFS_SURFACES_TABLE);
		queryBuilder9.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "."
				+ MRST_SINGLE_ID + "='" + Long.toString(singleID) + "')");
		Cursor groupIDCursor = queryBuilder9.query(serverDB, new String[] {
				MRST_SINGLE_ID,
				MRST_GROUP_ID }, null, null,
				null, null, null);

		if (groupIDCursor.moveToFirst()) {
			// Position 1 is group_id in the two-column projection.
			long groupID = groupIDCursor.getLong(1);
			// there is group id
			SQLiteQueryBuilder queryBuilder10 = new SQLiteQueryBuilder();
			queryBuilder10.setTables(MANY_ROOFS_SURFACES_TABLE);
			queryBuilder10.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "."
					+ MRST_GROUP_ID + "='" + Long.toString(groupID) + "')");

			Cursor groupMembersCursor = queryBuilder10.query(serverDB, new String[] {
					MRST_SINGLE_ID,
					MRST_GROUP_ID }, null,
					null, null, null, MRST_SINGLE_ID + " DESC");
			// Reset so that any grouped roof other than the top one yields -1; the member query
			// always finds at least the roof itself.
			singleOrGroupId = -1;
			if (groupMembersCursor.moveToFirst()) {
				// only the highest single id of the group stands for the group
				if (singleID == groupMembersCursor.getLong(0)) { // first id
					singleOrGroupId = singleID;
				}

			}
			groupMembersCursor.close();

		}
		groupIDCursor.close();
		// if there was no group at all, it is single anyway!
		return singleOrGroupId;
	}

	/**
	 * Returns zero or one row, since description_id is the key; positions follow the DDT_*_COLUMN
	 * constants, and the caller closes the cursor.
	 */
	Cursor queryDataDescriptionTable(long descriptionID) {
		return serverDB.query(DATA_DESCRIPTION_TABLE, new String[] {
				DESCRIPTION_ID, DDT_DATE, DDT_NAME, DDT_COMPANY, DDT_EMAIL,
				DDT_APP_VERSION }, DESCRIPTION_ID + " = "
				+ Long.toString(descriptionID), null, null, null, null, null);
	}

	/**
	 * At most one row; positions match PF_*_COLUMN, with latitude and longitude readable as
	 * doubles and the rest as text.
	 */
	Cursor queryPhysicalfeaturesTable(long descriptionID) {
		return serverDB.query(PHYSICAL_FEATURES_TABLE, new String[] {
				DESCRIPTION_ID, PF_LAT, PF_LON, PF_HORIZON, PF_BFIELD_OFFSET,
				PF_POINTING_VECTOR, PF_PHONE_ID, PF_PHONE_MODEL, PF_IAM },
				DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}

	/**
	 * At most one row; all integrals come back as TEXT at positions PI_ACHIEVABLE_COLUMN through
	 * PI_STOP_MONTH_COLUMN.
	 */
	Cursor queryPeriodIntergalsTable(long descriptionID) {
		return serverDB.query(PERIOD_INTERGALS_TABLE, new String[] {
				DESCRIPTION_ID, PI_ACHIEVABLE, PI_MAX, PI_TOTAL, PI_DIRECT,
				PI_DIFFUSE, PI_MAX_VECT_TOTAL, PI_MAX_VECT_DIRECT,
				PI_SUMMED_DAYS, PI_SUMMED_DAYS_DIFFUSE,
				PI_TWELVE_MONTHS_STREAM_MAX, PI_START_MONTH, PI_STOP_MONTH },
				DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}

	/**
	 * This and the matrix, vector, curve, summed-day, kWh and suntrack readers below all use the
	 * month layout: description_id at 0 and jan..dec at JAN_COLUMN..DEC_COLUMN, with at most one
	 * row per id.
	 */
	Cursor queryMatrixDirDifTable(long descriptionID) {
		return serverDB.query(MATRIX_DIR_DIF_TABLE, new String[] {
				DESCRIPTION_ID, JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP,
				OCT, NOV, DEC }, DESCRIPTION_ID + " = "
				+ Long.toString(descriptionID), null, null, null, null, null);
	}

	Cursor queryMatrixDirTable(long descriptionID) {
		return serverDB.query(MATRIX_DIR_TABLE, new String[] { DESCRIPTION_ID,
				JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC },
				DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}

	Cursor queryMaxVectTotalTable(long descriptionID) {
		return serverDB.query(MAX_VECT_TOTAL_TABLE, new String[] {
				DESCRIPTION_ID, JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP,
				OCT, NOV, DEC }, DESCRIPTION_ID + " = "
				+ Long.toString(descriptionID), null, null, null, null, null);
	}

	Cursor queryMaxVectDirectTable(long descriptionID) {
		return serverDB.query(MAX_VECT_DIRECT_TABLE, new String[] {
				DESCRIPTION_ID, JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP,
				OCT, NOV, DEC }, DESCRIPTION_ID + " = "
				+ Long.toString(descriptionID), null, null, null, null, null);
	}

	Cursor queryEnergyCurvesTotalTable(long descriptionID) {
		return serverDB.query(ENERGY_CURVES_TOTAL_TABLE, new String[] {
				DESCRIPTION_ID, JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP,
				OCT, NOV, DEC }, DESCRIPTION_ID + " = "
				+ Long.toString(descriptionID), null, null, null, null, null);
	}

	Cursor queryEnergyCurvesDiffuseTable(long descriptionID) {
		return serverDB.query(ENERGY_CURVES_DIFFUSE_TABLE, new String[] {
				DESCRIPTION_ID, JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP,
				OCT, NOV, DEC }, DESCRIPTION_ID + " = "
				+ Long.toString(descriptionID), null, null, null, null, null);
	}

	Cursor querySummedDaysTotalTable(long descriptionID) {
		return serverDB.query(MONTHS_SUMMED_DAYS_TOTAL_TABLE, new String[] {
				DESCRIPTION_ID, JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP,
				OCT, NOV, DEC }, DESCRIPTION_ID + " = "
				+ Long.toString(descriptionID), null, null, null, null, null);
	}

	Cursor querySummedDaysDiffuseTable(long descriptionID) {
		return serverDB.query(MONTHS_SUMMED_DAYS_DIFFUSE_TABLE, new String[] {
				DESCRIPTION_ID, JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP,
				OCT, NOV, DEC }, DESCRIPTION_ID + " = "
				+ Long.toString(descriptionID), null, null, null, null, null);
	}

	Cursor queryKwhAchievableTable(long descriptionID) {
		return serverDB.query(KWH_TOTALS_ACHIEVABLE_TABLE, new String[] {
				DESCRIPTION_ID, JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP,
				OCT, NOV, DEC }, DESCRIPTION_ID + " = "
				+ Long.toString(descriptionID), null, null, null, null, null);
	}

	Cursor queryKwhMaxTable(long descriptionID) {
		return serverDB.query(KWH_TOTALS_MAX_TABLE, new String[] {
				DESCRIPTION_ID, JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP,
				OCT, NOV, DEC }, DESCRIPTION_ID + " = "
				+ Long.toString(descriptionID), null, null, null, null, null);
	}

	Cursor queryKwhTotalTable(long descriptionID) {
		return serverDB.query(KWH_TOTALS_TABLE, new String[] { DESCRIPTION_ID,
				JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC },
				DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}

	Cursor queryKwhDiffuseTable(long descriptionID) {
		return serverDB.query(KWH_DIFFUSE_TABLE, new String[] { DESCRIPTION_ID,
				JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC },
				DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}

	Cursor queryKwhDirectTable(long descriptionID) {
		return serverDB.query(KWH_DIRECT_TABLE, new String[] { DESCRIPTION_ID,
				JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC },
				DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}

	Cursor querySuntracksTable(long descriptionID) {
		return serverDB.query(SUNTRACKS_TABLE, new String[] { DESCRIPTION_ID,
				JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC },
				DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}

	/**
	 * Generic form of the month readers. The table must have description_id and jan..dec columns,
	 * as every twelve-month table from onCreate does; otherwise the query throws on the unknown
	 * columns.
	 */
	Cursor queryAnyMonthsTable(long descriptionID, String table) {
		return serverDB.query(table, new String[] { DESCRIPTION_ID, JAN, FEB,
				MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC },
				DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}

	/**
	 * Filters on single_id only, so the cursor holds at most the one row of that roof, not its
	 * whole group. Positions follow MRST_*_COLUMN, and a roof never added by
	 * insertManyRoofSurfaces gives an empty cursor.
	 */
	Cursor queryRoofDrawings(long singleID) {
		// gets roof drawings for any roof - one or group
		// cursor will have to have: single id, and roof drawing string!

		SQLiteQueryBuilder mfst = new SQLiteQueryBuilder();
		mfst.setTables(MANY_ROOFS_SURFACES_TABLE);
		mfst.appendWhere("(" + MANY_ROOFS_SURFACES_TABLE + "."
				+ MRST_SINGLE_ID + "='" + Long.toString(singleID) + "')");

		return mfst.query(serverDB, new String[] { MRST_SINGLE_ID,
				MRST_GROUP_ID, MRST_ROOFS_DRAWING_STRING }, null, null,
				null, null, null);
	}
	
	/**
	 * Returns the panel drawing blob for one description at PDD_XYZDATA_COLUMN, or an empty cursor
	 * when none was stored.
	 */
	Cursor queryPanelsDrawing(long descriptionID){
		SQLiteQueryBuilder kfst = new SQLiteQueryBuilder();
		return serverDB.query(PANELS_DRAWING_DATA_TABLE, new String[] { DESCRIPTION_ID,
				PDD_XYZDATA }, DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}
	
	
	/**
	 * The grid-point readers return at most one row with the BLOB at position 1, read with
	 * getBlob; an id returned by insert has a row in each of these tables.
	 */
	Cursor queryGridPointsEnergies(long descriptionID){
		return serverDB.query(GRID_POINTS_ENERGIES_TABLE, new String[] { DESCRIPTION_ID,
				ZIPDATA }, DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}
	
	Cursor queryGridPointsColors(long descriptionID){
		return serverDB.query(GRID_POINTS_COLORS_TABLE, new String[] { DESCRIPTION_ID,
				ZIPDATA }, DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}
	
	/**
	 * Position data uses the xyz_data column name, so GPP_XYZDATA rather than ZIPDATA must be
	 * projected here.
	 */
	Cursor queryGridPointsPositions(long descriptionID){		
		return serverDB.query(GRID_POINTS_POSITIONS_TABLE, new String[] { DESCRIPTION_ID,
				GPP_XYZDATA }, DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}
	
	Cursor queryGridPointsEnergyCurves(long descriptionID){
		return serverDB.query(GRID_POINTS_ENERGY_CURVES_TABLE, new String[] { DESCRIPTION_ID,
				ZIPDATA }, DESCRIPTION_ID + " = " + Long.toString(descriptionID), null,
				null, null, null, null);
	}

	// link of the last uploaded roof, set by getAllSinglesIdFromGroup()
	String getLinkToLastUploaded() {
		// Meaningful only after getAllSinglesIdFromGroup; it is "NO" before any call and after a
		// call for an ungrouped roof.
		return linkToLastLoaded;
	}

}
