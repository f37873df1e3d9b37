/*
 * Runs a screen that checks the device's pointing direction against a precomputed sphere of annual
 * solar energy per panel orientation, and shows the energy percent, azimuth and tilt. Dialogs
 * choose the panel type, module count, panel rotation and month range, and take activation keys.
 * Background tasks build five angle-efficiency matrices for each drawn roof plus one extra
 * whole-site entry, store them in the application-wide GlobalState, and copy the last entry into
 * the matrix the GL surface draws. Dialogs and computations freeze the readouts with the static
 * startEreadings flag and the surface's break/continue interpolation calls. Date changes, the
 * direct/total toggle and the paid screens expect the matrices to be computed already.
 */
package com.pelrabex;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Much of the state is static, so that the static start/stopEnergyReadings and the static readout
 * views are shared by every instance. Each onCreate reassigns the views, so the most recently
 * created instance owns them.
 */
public class BatteryOptimization extends FragmentActivity {

	/**
	 * Created at the end of onCreate. Almost every dialog and task calls
	 * break/continueEnergyInterpolation or setMatrix on it, so none of them may run before
	 * onCreate has finished.
	 */
	private BatteryOptimizationGLsurface mGLSurface;
	
	//variables
	
	private static boolean startEreadings;
	/**
	 * Percent shown in tview: interpolatedEnergy times 100, rounded to an int.
	 */
	private static int roundedEnergy;
	/**
	 * Azimuth of pointingDeviceVector in whole degrees, shown in azimuthview.
	 */
	private static int azimuthdeg;
	/**
	 * Polar angle (getDegTheta) of pointingDeviceVector in whole degrees, shown in tiltview.
	 */
	private static int tiltdeg;
	
	/**
	 * Nothing in this class assigns it. updateEnergy reads it as a fraction, so 0.734 appears as
	 * "73 %".
	 */
	static float interpolatedEnergy;
	
	/**
	 * Static so that the task's onPreExecute can also reset it to "0 %" before a recomputation.
	 */
	private static TextView tview;
	private static TextView azimuthview;
	private static TextView tiltview;
	
	/**
	 * Public static pointing vector. updateEnergy reads its angles each refresh, and
	 * startEnergyCurvesActivity stores its normuj() result as roof 0 when no roof is drawn.
	 */
	public static vector3D pointingDeviceVector = new vector3D();   

		
	
	/**
	 * Handed with uiHandler to the GL surface constructor. Each run raises the priority of the
	 * thread running it to URGENT_DISPLAY, then refreshes the readouts.
	 */
	private volatile Runnable doUpdateGUI = new Runnable() {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
			updateEnergy();
		}
	};
	/**
	 * Rounds the shared energy and the pointing angles into the three text views, then updates
	 * roof highlighting. It returns at once while readings are stopped, so a paused screen keeps
	 * the last values.
	 */
	void updateEnergy() {
		
		if(startEreadings==false)return;
		
		// Example: interpolatedEnergy 0.4567 gives Math.round(45.67) = 46, shown as "46 %".
		roundedEnergy = Math.round(interpolatedEnergy*100);
		azimuthdeg = Math.round(pointingDeviceVector.getDegAzimuth());
		tiltdeg = Math.round(pointingDeviceVector.getDegTheta());
		

		
		
		tview.setText( Integer.toString(roundedEnergy)+" %");
		azimuthview.setText( Integer.toString(azimuthdeg));
		tiltview.setText( Integer.toString(tiltdeg));
		
		// Roof highlighting needs roofsVectors, roofsView and the GL surface. It only runs when at
		// least one roof was drawn, as cached from GlobalState in onCreate.
		if(isRoofDrawn==true)showRoofPicture(pointingDeviceVector);
	}
	
	/**
	 * Re-enables the readouts. Callers pair it with mGLSurface.continueEnergyInterpolation when a
	 * dialog closes without starting a computation.
	 */
	public static void startEnergyReadings(){
		startEreadings=true;
	}
	
	/**
	 * Freezes the readouts without touching the GL surface. Callers pair it with
	 * breakEnergyInterpolation.
	 */
	public static void stopEnergyReadings(){
		startEreadings=false;
	}
	
	/**
	 * The Application cast to GlobalState, reloaded in onCreate, onResume and setStartDate. It
	 * holds the matrices, roofs, panel (iam), module counts and paid-version flags that other
	 * screens read too.
	 */
	GlobalState CacheData;
	
	/**
	 * Last dialog created by showRotatePanelDialog or showConnectivityDialog. It is public so code
	 * outside this class can reach that dialog.
	 */
	public Dialog connectivityDialogRef;
	/**
	 * 1-based month (January = 1) chosen in the final list of the month dialog, passed to
	 * setStopDate.
	 */
	private int finalSelectedMonth;
	/**
	 * 1-based month chosen in the initial list of the month dialog, passed to setStartDate.
	 */
	private int initialSelectedMonth;
	private Handler uiHandler;
	/**
	 * Remembers which paid button was pressed before activation. insertActivationKey and
	 * EnableFullVerFragment compare it with 1 and 2 to continue to that screen once a key is
	 * accepted.
	 */
	private int selectedPaidActivityToStart = 0; // 1 - energy curves 2 - project (trail & screenshots)
	/**
	 * Index into the CacheData matrix lists used by change_matrix. The direct/total button sets it
	 * to roofspointingVectors.size(), which is the last, whole-site entry.
	 */
	private int whichRoof = 0;
	/**
	 * Number of matrix sets built: one per roof pointing vector plus one whole-site set. With two
	 * roof vectors it is 3.
	 */
	private int roofsNumber = 1;
	static GlobalState staticCacheData;
	/**
	 * Opened and closed around each key check or insert, in insertActivationKey and in
	 * EnableFullVerFragment.
	 */
	private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;
	private Context context;
	private static TextView insolationText;
	
	// NFC for reading activation keys
	NfcAdapter mNfcAdapter;
	/**
	 * Rebuilt in onResume and cleared in onNewIntent and onPause. It re-delivers tag intents to
	 * this same instance, so they arrive through onNewIntent.
	 */
	PendingIntent mNfcPendingIntent;
	/**
	 * Single filter for NDEF_DISCOVERED with the app's MIME type, built in onResume.
	 */
	IntentFilter[] mReadTagFilters;
	
    // paid activities that can be selected to start
    static final int START_PAID_ACTIVITY_ENERGY_CURVES = 1;
    /**
     * Values of selectedPaidActivityToStart. Other code compares against the literals 1 and 2, so
     * these numbers must not change.
     */
    static final int START_PAID_ACTIVITY_PVPROJECT = 2;
    
    /**
     * Plain (no panel IAM) matrix task. It is started from onCreate only when GlobalState reports
     * no calculated matrix, and it is cancelled in onPause and from the progress dialog.
     */
    CalculateAngleEfficiencyMatrix2 CAEM;
    /**
     * Latest IAM-aware matrix task. Rotation and module-count dialogs replace this reference, so
     * cancel calls reach only the most recent one.
     */
    CalculateAngleEfficiencyMatrixIAM2 CAEMIAM;
    /**
     * Task that builds the monthly daily curves and then opens EnergyCurves. Its progress dialog's
     * cancel button calls cancel(false) on it.
     */
    CalculateDailyEnergyCurves2 CDEC;
    
    
    /**
     * Total energy with horizon obstruction, one matrix per roof plus the whole-site entry. The
     * tasks receive these five lists in a fixed order (result, obstructionless, diffuse, direct,
     * direct-obstructionless) and read them by index 0 to 4.
     */
    List<angleEfficiencyMatrix> resultMatrix;
	/**
	 * Same geometry without horizon (empty horizon list, default plane). The tasks fill it with
	 * getForAll/EnableBehind set to true.
	 */
	List<angleEfficiencyMatrix> obstructionlessMatrix;
	/**
	 * Diffuse share of the obstructed total. Only the obstructed pass writes it.
	 */
	List<angleEfficiencyMatrix> diffuseMatrix;
	/**
	 * Obstructed total minus diffuse. change_matrix shows it when the direct view is selected.
	 */
	List<angleEfficiencyMatrix> directMatrix;
	/**
	 * Obstructionless total minus diffuse, written by the second pass of each task.
	 */
	List<angleEfficiencyMatrix> directObstructionlessMatrix;

	/**
	 * Target of copy() from the whole-site result. It becomes CacheData.matrixGL, which the GL
	 * surface draws.
	 */
	angleEfficiencyMatrix glSphereMatrix;
	
	// roofs management
	private static List<vector3D> roofsVectors;
	/**
	 * Copied from GlobalState in onCreate. It decides whether updateEnergy calls showRoofPicture
	 * and whether the roofs layout is raised.
	 */
	private static boolean isRoofDrawn;
	/**
	 * Overlay holding roofsView, brought to the front only when a roof is drawn.
	 */
	private static View roofsLayout;
	private static RoofsView roofsView;
	/**
	 * Scratch value for showRoofPicture. It first holds the cosine between the pointing vector and
	 * a roof, then the cosine between two roofs.
	 */
	private static float potiningScalarProductRoofVector;
	/**
	 * Best cosine found in the current showRoofPicture call. It is reset to -1 at the end of each
	 * call so stale maxima do not carry over.
	 */
	private static float bestScalarProduct = -1.0F;
	/**
	 * Roof highlighted last time. It starts at -2, a value showRoofPicture never produces, so the
	 * first call always pushes a highlight array.
	 */
	private static int weFaceRoofNumber = -2;
	
	
	

	
	

	/**
	 * Called when the panel list closes. true resumes interpolation and readouts. false leaves
	 * them paused because the chosen panel leads to the module-count dialog and an IAM
	 * recomputation, whose onPostExecute resumes them.
	 */
	public void closeSelectPanelDialog(boolean isTraded){
		if(isTraded){
			mGLSurface.continueEnergyInterpolation();
			BatteryOptimization.startEnergyReadings();
		}
	}
	
	
	/**
	 * Currently selected panel model. It is static and shared with the tasks: the IAM task calls
	 * it for efficiencies and gross area, and the curves task picks its IAM path when it is
	 * non-null.
	 */
	private static IAM iam;
    /**
     * Cleared in onCreate, onStart, onRestart and onResume; set in onPause, onStop and onDestroy.
     * Task callbacks check it before touching fragments, so nothing is shown or removed on a
     * stopped screen.
     */
    private boolean activityStopped = false;
	
		/**
		 * Refreshes the panel database. getPanelsData calls refresh() on it and the downloading
		 * connectivity dialog calls interrupt(true).
		 */
		IAMrefresh iamref;
		/**
		 * Either "thr" or "pve", set by the panel-type dialog and passed as the order attribute to
		 * queryIAMOrderByName.
		 */
		private String pvOrThermal = "";
		/**
		 * Module count used when no roof is drawn; it starts at 10. With roofs it is rebuilt as
		 * the sum of modules that fit on each roof.
		 */
		private int howManyPanels = 10;
		/**
		 * Period start for all matrices: the first day of the year, set in onCreate and moved by
		 * setStartDate.
		 */
		private CheckTimeZone start = new CheckTimeZone();
		/**
		 * Period end: the last day of the year at first, later moved by setStartDate/setStopDate.
		 */
		private CheckTimeZone stop= new CheckTimeZone();
		/**
		 * Panel rotation index from iam.getRotation(), passed to setDrawingCollector. The plain
		 * matrix task resets it to 0.
		 */
		private int panelArrangement = 0;
		



	
	
	
	/**
	 * Only the default state is saved. Matrices and selections survive through GlobalState, not
	 * the Bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	
		
	/**
	 * Builds the screen in this order: GlobalState caches, layout, NFC adapter, the five per-roof
	 * matrix lists, the plain matrix task (when nothing is cached), button handlers, and finally
	 * the GL surface. The GL surface must exist before any handler that uses it can be clicked.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// reserve the CacheData created at initialization
        CacheData = (GlobalState) this.getApplication();
        // Same object as CacheData, kept in a static field.
        staticCacheData = (GlobalState) this.getApplication();
    	 	
	    	isRoofDrawn = CacheData.isAnyRoofDrawn;
	    	roofsVectors = CacheData.roofspointingVectors;
	    	// One more than the number of roof vectors, so that the last slot is the whole-site
	    	// set.
	    	roofsNumber = CacheData.roofspointingVectors.size()+1;
	
    	
    	
    	// Must come before every findViewById below.
    	setContentView(R.layout.activity_battery_optimization);
    	// The database adapter gets the application context, so it does not hold this activity.
    	fvakdbAdapter = new FullVersionAppKeyDatabaseAdapter(getApplicationContext());
    	// work NFC
    	mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        
    	
        // Handler on the main thread. The GL surface receives it with doUpdateGUI to post readout
        // refreshes.
        uiHandler = new Handler();
        
        this.context = getApplicationContext();
        
        
        
        activityStopped = false;
        // IAMrefresh receives both the application context and this activity.
        iamref = new IAMrefresh(context, this);
        
        PackageManager PM = getPackageManager();
        // Passed to the GL surface, which receives whether a gyroscope is present.
        boolean hasGyro = PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);  
        
        final WindowManager window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);  
        // Holds the display rotation constant, not a pixel width. It is passed to the GL surface
        // as is.
        int width = window.getDefaultDisplay().getRotation();
        
        
       
        // The same view is later stored in insolationText. Its initial label follows the current
        // direct/total choice.
        TextView insolationTitle = (TextView) findViewById(R.id.battery_optimization_insolation_text);
        
        if(CacheData.showTotal) insolationTitle.setText(R.string.BatteryOptimization_insolation_total);
        else insolationTitle.setText(R.string.BatteryOptimization_insolation_direct);
       
        
        
        // Resets this activity's period to the whole year. The matrices built below take it as
        // their start and stop.
        start.setFirstDayOfYear();
		stop.setLastDayOfYear();
		
		resultMatrix = new ArrayList<angleEfficiencyMatrix>();
		obstructionlessMatrix = new ArrayList<angleEfficiencyMatrix>();
		diffuseMatrix = new ArrayList<angleEfficiencyMatrix>();
		directMatrix = new ArrayList<angleEfficiencyMatrix>();
		directObstructionlessMatrix = new ArrayList<angleEfficiencyMatrix>();
	
		
		
		// Default plane coefficients a, b, c, d used for the obstructionless matrices, the
		// whole-site slot and the GL sphere.
		double[] one2one = {0.0, 0.0, 1.0, 0.0};
		
		// Roofs 0 to roofsNumber-2 take their own plane from abcdRoofs. The last index keeps the
		// default plane. Example: two roofs give roofsNumber 3; indices 0 and 1 copy
		// abcdRoofs.get(0) and get(1), and index 2 stays {0,0,1,0}.
		for(int i=0; i < roofsNumber; i++) {
			double []abcdRoof = {0.0, 0.0, 1.0, 0.0};
			// When no roof is drawn, roofsNumber is 1 and even index 0 keeps the default plane.
			if( (i < (roofsNumber-1)) && (isRoofDrawn==true) ){
				abcdRoof[0] = CacheData.abcdRoofs.get(i)[0];
				abcdRoof[1] = CacheData.abcdRoofs.get(i)[1];
				abcdRoof[2] = CacheData.abcdRoofs.get(i)[2];
				abcdRoof[3] = CacheData.abcdRoofs.get(i)[3];
			}
			
			// Obstructed matrices use the first scanned horizon, so scannedHorizonVectors must
			// hold at least one entry.
			angleEfficiencyMatrix resultMat = new angleEfficiencyMatrix(start,stop,CacheData.latitude, CacheData.longitude,
					CacheData.scannedHorizonVectors.get(0),abcdRoof);
			resultMatrix.add(i,resultMat);
			
			
			// The empty horizon list and default plane make this matrix ignore obstructions and
			// roof geometry.
			angleEfficiencyMatrix obstructionlessMat = new angleEfficiencyMatrix(start,stop,CacheData.latitude, CacheData.longitude,
					new ArrayList<>(),one2one);
			obstructionlessMatrix.add(i,obstructionlessMat);
			
			angleEfficiencyMatrix diffuseMat = new angleEfficiencyMatrix(start,stop,CacheData.latitude, CacheData.longitude,
					CacheData.scannedHorizonVectors.get(0),abcdRoof);
			diffuseMatrix.add(i,diffuseMat);
			
			angleEfficiencyMatrix directMat = new angleEfficiencyMatrix(start,stop,CacheData.latitude, CacheData.longitude,
					CacheData.scannedHorizonVectors.get(0),abcdRoof);
			directMatrix.add(i,directMat);
			
			angleEfficiencyMatrix directMatObstructionless = new angleEfficiencyMatrix(start,stop,CacheData.latitude,
					CacheData.longitude, new ArrayList<>(), one2one);
			// Appends at the end, which is the same position as add(i, …) because the loop fills
			// the lists in order.
			directObstructionlessMatrix.add(directMatObstructionless);
		}
	
		
		// Built with the same dates and site as the others. Its content is replaced by copy() in
		// each task's onPostExecute or in change_matrix.
		glSphereMatrix = new angleEfficiencyMatrix(start,stop,CacheData.latitude, CacheData.longitude,
				new ArrayList<>(),one2one);
		

    	tview = (TextView) findViewById(R.id.battery_optimization_percentagel);
   		azimuthview = (TextView) findViewById(R.id.battery_optimization_azimuthvalue);
   		tiltview = (TextView) findViewById(R.id.battery_optimization_tiltvalue);
   		// Cast to RoofsView, so the layout must declare that class for this id.
   		roofsView = (RoofsView) findViewById(R.id.battery_optimization_roofs_plot);
    	roofsLayout = findViewById(R.id.battery_optimization_roofs_layout);
    	

    	
		// CAEM is always null in a fresh onCreate, so whether the matrices are computed depends
		// only on GlobalState.matrixCalculated. When they are cached, the existing matrices are
		// reused.
		if(CacheData.matrixCalculated==false && CAEM==null){
			// The plain task publishes the total-with-horizon matrix to the GL surface, so the
			// label state is switched to total to match.
			CacheData.showTotal=true;
			CAEM = new CalculateAngleEfficiencyMatrix2(this);
			// Order fixes the indices read by doInBackground: 0 result, 1 obstructionless, 2
			// diffuse, 3 direct, 4 direct-obstructionless.
			List< List<angleEfficiencyMatrix> > matricesWrapper = new ArrayList<List<angleEfficiencyMatrix>>();
			matricesWrapper.add(resultMatrix);
			matricesWrapper.add(obstructionlessMatrix);
			matricesWrapper.add(diffuseMatrix);
			matricesWrapper.add(directMatrix);
			matricesWrapper.add(directObstructionlessMatrix);
			
			CAEM.execute(matricesWrapper);
		}
		
		
		// create button actions
		ImageButton viewDetailsButton = (ImageButton) findViewById(R.id.battery_optimization_view_details_button);
		viewDetailsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Recorded before the version check so activation can later continue to the energy
				// curves.
				selectedPaidActivityToStart = START_PAID_ACTIVITY_ENERGY_CURVES;
				if(CacheData.allowPaidVersion) startEnergyCurvesActivity();
				else showActivateDialog();
			}			
		});
		
		
		ImageButton changeDateButton = (ImageButton) findViewById(R.id.battery_optimization_start_date_spinner);
		changeDateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showSelectMonthDialog();
			}
		});
		

		ImageButton helpButton = (ImageButton) findViewById(R.id.battery_optimization_help_button);
		helpButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showHelpDialog();
			}
		});
		
		
		ImageButton showRoofsButton = (ImageButton) findViewById(R.id.battery_optimization_panels_button);
		showRoofsButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				 // Panel type first, then the panel list, then the module count, then an IAM
				 // recomputation, each step opened by the previous one.
				 showPanelTypeSelectionDialog();
			}
		});
		
		
		ImageButton changeDirectTotalButton = (ImageButton) findViewById(R.id.battery_optimization_direct_total);
		changeDirectTotalButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Always selects the whole-site slot, the last index, whatever roof was shown
				// before.
				whichRoof = CacheData.roofspointingVectors.size();
			
				CacheData.showTotal = !(CacheData.showTotal);
				
				// Copies the direct or total matrix of whichRoof into the GL matrix, so
				// CacheData.matrix and matrixDirect must already hold that index.
				change_matrix(CacheData.showTotal);
				
				
				
				// The label names the panel when one is loaded. Otherwise it only states direct or
				// total.
				if(CacheData.iam!=null){
					String text;
					if(CacheData.showTotal){
						text=getResources().getString(R.string.BatteryOptimization_effective_insolation)+" "
							+getResources().getString(R.string.BatteryOptimization_insolation_total) +"\n" + getResources().getString(R.string.BatteryOptimization_panel)+":"+"\n"
							+ CacheData.iam.getTradeElementName()+"\n"+CacheData.iam.getManufacturer();
					} else {
						text=getResources().getString(R.string.BatteryOptimization_effective_insolation)+" "
								+getResources().getString(R.string.BatteryOptimization_insolation_direct) +"\n" + getResources().getString(R.string.BatteryOptimization_panel)+":"+"\n"
								+ CacheData.iam.getTradeElementName()+"\n"+CacheData.iam.getManufacturer();
					}
					insolationText.setText(text);
				} else {
					if(CacheData.showTotal) insolationText.setText(R.string.BatteryOptimization_insolation_total);
					else insolationText.setText(R.string.BatteryOptimization_insolation_direct);
				}
				
				
				
			}
		});
		
		

		ImageButton changeRotateButton = (ImageButton) findViewById(R.id.battery_optimization_panels_rotate_button);
		changeRotateButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				showRotatePanelDialog();
			}
		});
		
		
		ImageButton changePVPRoject = (ImageButton) findViewById(R.id.battery_optimization_pvproject_button);
		changePVPRoject.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Recorded before the checks so activation can later continue to the project
				// screen.
				selectedPaidActivityToStart = START_PAID_ACTIVITY_PVPROJECT;
				if(CacheData.allowPaidVersion){
					// Both a finished matrix and a drawn roof are required. With a roof drawn but
					// matrices still computing, the press does nothing.
					if(CacheData.matrixCalculated && CacheData.isAnyRoofDrawn==true) {
					startPVProjectActivity(); 
				} else if(CacheData.isAnyRoofDrawn==false){
					Toast.makeText(BatteryOptimization.this, R.string.draw_pv_area_first, Toast.LENGTH_LONG).show();
				}
				}else {
					showActivateDialog();
				}
			}
		});
		
		
	        RelativeLayout preview = (RelativeLayout) findViewById( R.id.compass_preview);
	        
	        RelativeLayout.LayoutParams params = 
	        		new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
	        
	        // The GL surface receives the handler and runnable for readout refreshes, the
	        // gyroscope flag, the rotation and GlobalState.
	        mGLSurface = new BatteryOptimizationGLsurface(this, 80.0F, 
	        							80.0F, uiHandler, doUpdateGUI, hasGyro, width, CacheData);
            
            params.addRule( RelativeLayout.CENTER_VERTICAL);
	        params.addRule( RelativeLayout.CENTER_HORIZONTAL);
            mGLSurface.setLayoutParams( params);

	        preview.addView(mGLSurface);
            
	        // Places the GL surface in the media-overlay layer. The bringToFront calls that follow
	        // then order the text views inside the layout.
	        mGLSurface.setZOrderMediaOverlay(true);
	        
	        tview.bringToFront();
	        azimuthview.bringToFront();
	        tiltview.bringToFront();
	        // The roofs overlay is raised only when there are roofs to show.
	        if(CacheData.isAnyRoofDrawn==true) roofsLayout.bringToFront();
	        
	        TextView txview = (TextView) findViewById(R.id.battery_optimization_tilt);
	        TextView azimuthlabel = (TextView) findViewById(R.id.battery_optimization_azimuth);
	        azimuthlabel.bringToFront();
	        txview.bringToFront();
    		
    		
    		TextView pctext = (TextView) findViewById(R.id.battery_optimization_below_precent);
    		pctext.bringToFront();
    		
    		// The same view as insolationTitle above, kept static so that onResume and the toggle
    		// handler can relabel it.
    		insolationText = (TextView) findViewById(R.id.battery_optimization_insolation_text);
    		insolationText.bringToFront();
   
    		
    	
	}
	
	
	
	
	
	/**
	 * Opens the Building screen. Callers check for a drawn roof and a computed matrix first.
	 */
	private void startPVProjectActivity() {
		Intent i = new Intent(this,Building.class);
		startActivity(i);
	}




	/**
	 * Re-reads GlobalState, re-enables NFC foreground dispatch, and restores the panel label and
	 * collector drawing from CacheData.iam. Another screen may have changed the panel while this
	 * one was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		CacheData = (GlobalState) this.getApplication();
		staticCacheData = (GlobalState) this.getApplication();
		// create callbacks to launch OnNewIntent when NFC is pressed near the device
		mNfcPendingIntent = PendingIntent.getActivity(this, 0, 
		        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

		// Setup recurring NFC tag detection
		IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		try {
		    // Only NDEF messages with this MIME type are dispatched here. A malformed type is
		    // turned into a RuntimeException, which stops the activity.
		    ndef.addDataType("application/com.pelrabex");
		}
		catch (IntentFilter.MalformedMimeTypeException e) {
		    throw new RuntimeException("Could not add mime type", e);
		}
		mReadTagFilters = new IntentFilter[] { ndef };
		
		// Devices without NFC have a null adapter, and dispatch is skipped. onPause disables it
		// again, because foreground dispatch must not stay enabled past onPause.
		if(mNfcAdapter!=null)mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mReadTagFilters, null);
		
		if(CacheData.iam!=null){
			
			String text;
			// load actual IAM
			iam = CacheData.iam;
			if(CacheData.showTotal){
				text=getResources().getString(R.string.BatteryOptimization_effective_insolation)+" "
					+getResources().getString(R.string.BatteryOptimization_insolation_total) +"\n" + getResources().getString(R.string.BatteryOptimization_panel)+":"+"\n"
					+ iam.getTradeElementName()+"\n"+iam.getManufacturer();
			} else {
				text=getResources().getString(R.string.BatteryOptimization_effective_insolation)+" "
						+getResources().getString(R.string.BatteryOptimization_insolation_direct) +"\n" + getResources().getString(R.string.BatteryOptimization_panel)+":"+"\n"
						+ iam.getTradeElementName()+"\n"+iam.getManufacturer();
			}
			insolationText.setText(text);
			
        
            
            // draw correct panel type
            if(iam.getType().equals("flatplate")) {
            	panelArrangement = iam.getRotation();
            	mGLSurface.setDrawingCollector(false, panelArrangement);
            } else {
            	panelArrangement = iam.getRotation();
            	mGLSurface.setDrawingCollector(true, panelArrangement);
            }
            
		} else {
			// Clears the static panel so the tasks and rotation dialog treat the screen as having
			// no panel.
			iam = null;
			if(CacheData.showTotal) insolationText.setText(R.string.BatteryOptimization_insolation_total);
			else insolationText.setText(R.string.BatteryOptimization_insolation_direct);
		}
		
    	activityStopped = false;
    }
	
	
	@Override
	protected void onNewIntent(Intent intent) {
        if(intent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {
            NdefMessage[] msgs = getNdefMessageFromIntent(intent);
            String tabContent = readRecordsFromMessage(msgs); 
            
            // insert the activation key
            String[] activationKeyTabString = tabContent.split("_");
            if(activationKeyTabString.length < 2)
            	Toast.makeText(this, getString(R.string.not_cerified_tag), Toast.LENGTH_SHORT).show();
            else insertActivationKey(activationKeyTabString[1],activationKeyTabString[0]);
        }
        else {
        	 Toast.makeText(this, getString(R.string.not_cerified_tag), Toast.LENGTH_SHORT).show();
        }
        // onResume creates a new pending intent, so clearing it here has no effect on the next
        // dispatch.
        mNfcPendingIntent = null;
    }


	@Override
	public void onPostResume() {
		super.onPostResume();
	}
	
	
	@Override
    public void onStart() {
    	super.onStart();
    	
    	activityStopped = false;
    	
        
    }
	
	@Override
    public void onRestart() {
    	super.onRestart();
    	
        activityStopped = false;
    }
	
	@Override
	protected void onStop() {
		// Blocks task callbacks from touching fragments while the screen is stopped.
		activityStopped = true;
		
		
		
		super.onStop();
		
	}
	
	
	/**
	 * Marks the screen stopped, cancels the running matrix tasks and turns off NFC dispatch. CAEM
	 * is cancelled without interrupting its worker and CAEMIAM with interruption. Their
	 * onCancelled resets matrixCalculated, so onCreate recomputes next time.
	 */
	@Override
    protected void onPause() {
        super.onPause();
        
        activityStopped = true;
        
        // interrupt async tasks
        if(CAEM!=null) CAEM.cancel(false);
        if(CAEMIAM!=null) CAEMIAM.cancel(true);
        
        
    	mNfcPendingIntent = null;
    	if(mNfcAdapter!=null)mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Lets a task that finishes after destruction skip its dialog work.
        activityStopped = true;
        
    }

    /**
     * Fills the list from a cursor ordered by OrderAttribute: column 0 is the id, 1 the
     * manufacturer, 2 the trade name. An empty result adds one entry with id -1 whose texts invite
     * a download. The click handler treats that id as "download panels". The adapter is notified
     * after the cursor closes.
     */
    private void updateIAMDescriptionList( IAMDatabaseAdapter IAMdb, ArrayList<IAMDescriptions> myListOfIAMDescriptions, 
    		IAMDescriptionAdapter adapter, final String OrderAttribute) {
    	
    	Cursor cIAM = IAMdb.queryIAMOrderByName(OrderAttribute);

		
     	   if( cIAM.moveToFirst() ) {
		
     		do {
     			myListOfIAMDescriptions.add( new IAMDescriptions( cIAM.getInt(0), cIAM.getString(1), cIAM.getString(2) ) );
     		} while( cIAM.moveToNext() );
     		
    		
     	   }else {
     		// add a "button" to download panel types
    		IAMDescriptions secondIAMDescriptions = new IAMDescriptions(-1, getResources().getString(R.string.BatteryOptimization_download_panels),
    				getResources().getString(R.string.BatteryOptimization_tap_to_download));
    		
    		myListOfIAMDescriptions.add(secondIAMDescriptions);
     	   }

        cIAM.close();
        adapter.notifyDataSetChanged();

	}
    
    /**
     * Reads one panel row and builds the static iam from columns 2 to 14. It also stores it in
     * GlobalState, takes its rotation, and relabels the insolation text. IAMIdentifier is replaced
     * by column 1 of the row. When no row matches, nothing changes except closing the cursor.
     */
    private void loadIAM( long IAMIdentifier, IAMDatabaseAdapter IAMdb ) {
    	
    	String trade, manuf, IAMa1, noSQL, IAMa0, MAXPOWERmax, IAMmax1, IAMmax0, MAXPOWERmin, IAMmin1, IAMmin0, Ac, Ap;

    	Cursor cIAMlit = IAMdb.query(IAMIdentifier);
    	if( cIAMlit.moveToFirst() ) {
    		// retrieve the data relative to the selected IAM
    		IAMIdentifier = cIAMlit.getLong(1);
    		trade = cIAMlit.getString(2);
    		manuf = cIAMlit.getString(3);
    		IAMa1 = cIAMlit.getString(4);
    		noSQL = cIAMlit.getString(5);
    		IAMa0 = cIAMlit.getString(6);
    		MAXPOWERmax = cIAMlit.getString(7);
    		IAMmax1 = cIAMlit.getString(8);
    		IAMmax0 = cIAMlit.getString(9);
    		MAXPOWERmin = cIAMlit.getString(10);
    		IAMmin1 = cIAMlit.getString(11);
    		IAMmin0 = cIAMlit.getString(12);
    		Ac = cIAMlit.getString(13);
    		Ap = cIAMlit.getString(14);
    		
    		iam = new IAM( IAMIdentifier, trade, manuf, IAMa1, noSQL,
					IAMa0, MAXPOWERmax, IAMmax1, IAMmax0, MAXPOWERmin, IAMmin1, IAMmin0, 
					Ac, Ap );

			

    		// Rotation is taken from the new panel so that later setDrawingCollector calls draw it
    		// correctly.
    		panelArrangement = iam.getRotation();
    		CacheData.iam = iam;
    		
    		String text;
			
			if(CacheData.showTotal){
				text=getResources().getString(R.string.BatteryOptimization_effective_insolation)+" "
					+getResources().getString(R.string.BatteryOptimization_insolation_total) +"\n" + getResources().getString(R.string.BatteryOptimization_panel)+":"+"\n"
					+ iam.getTradeElementName()+"\n"+iam.getManufacturer();
			} else {
				text=getResources().getString(R.string.BatteryOptimization_effective_insolation)+" "
						+getResources().getString(R.string.BatteryOptimization_insolation_direct) +"\n" + getResources().getString(R.string.BatteryOptimization_panel)+":"+"\n"
						+ iam.getTradeElementName()+"\n"+iam.getManufacturer();
			}
			
			insolationText.setText(text);
			

    	}
    	cIAMlit.close();
    }

    
    /**
     * One row of the panel list. number is the database id, or -1 for the download entry, and is
     * returned widened to long.
     */
    private class IAMDescriptions {

    	private int number;
    	private String manufacturer;
    	private String tradeelementname;
    	
    	
    	IAMDescriptions( int number, String manufacturer, String tradeelementname ) {
    		
    		this.number = number;
    		this.manufacturer = manufacturer;
    		this.tradeelementname = tradeelementname;

    	}
    	
    	long get_number() {return(number);}
    	String get_manufacturer() {return(manufacturer);}
    	String get_ten() {return(tradeelementname);}
    	
    }
	/**
	 * Month list rows. Each row wraps the inflated item layout in a new RelativeLayout, or reuses
	 * a recycled one. The int passed as textViewId is used as a layout resource to inflate.
	 */
	private class monthListAdapter extends ArrayAdapter<String> {
	    int resource;

		public monthListAdapter(Context context, int textViewId, List<String> items) {
	       super(context, textViewId, items);
	       resource = textViewId;
	    }

		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	          String item = getItem(position);
	          RelativeLayout v;
	          if (convertView == null) {
	             v = new RelativeLayout(getContext());
	             LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	             inflater.inflate(resource, v, true);
	          } else v = (RelativeLayout) convertView;
	          ((TextView)(v.findViewById(R.id.battery_optimization_select_month_list_item_textView))).setText(item);
	          return v;
	    }
	}

	/**
	 * Pauses readouts and interpolation, opens the panel database, lists panels ordered by
	 * pvOrThermal, and waits for a choice. A real panel is loaded and leads to the module-count
	 * dialog. The download entry resumes the readouts and starts the refresh.
	 */
	private void showSelectPanelDialog(){
    	stopEnergyReadings();
		mGLSurface.breakEnergyInterpolation();
		// custom dialog
		final Dialog dialog = new Dialog(BatteryOptimization.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.activity_battery_optimization_select_panel_dialog);

		// The adapter stays open until one of the two list branches or the back key below closes it.
		IAMDatabaseAdapter dbAdapter = new IAMDatabaseAdapter(BatteryOptimization.this);
		dbAdapter.open();

        ListView selectPanelList = (ListView) dialog.findViewById(R.id.selectPanelListView);
        
        // Refresh the list selectPanelList
        final ArrayList<IAMDescriptions> iamDescriptionList = new ArrayList<IAMDescriptions>();
        final IAMDescriptionAdapter arrayAdapter = new IAMDescriptionAdapter(this,R.layout.activity_battery_optimization_select_panel_list_item, iamDescriptionList);
		selectPanelList.setAdapter(arrayAdapter);
		updateIAMDescriptionList(dbAdapter,iamDescriptionList,arrayAdapter,pvOrThermal);

		selectPanelList.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long childID) {
		        IAMDescriptions panel = iamDescriptionList.get(position);
		        long id = panel.get_number();
		        // Ids 0 and above are database rows. -1 is the download entry built when the query
		        // returned nothing.
		        if (id >= 0) {
		        	// Keeps readouts paused. The IAM task started from the module-count dialog
		        	// resumes them when it finishes.
		        	closeSelectPanelDialog(false);
		        	// Must run before dbAdapter.close() because it queries the same adapter.
		        	loadIAM(panel.get_number(), dbAdapter);
		        	dbAdapter.close();
		        	dialog.dismiss();
		        	// Uses iam.getGrossArea() to count modules per roof, so it relies on loadIAM
		        	// having found the row.
		        	showHowManyPanelsDialog();
		        } else if (id == -1) {
    	        	closeSelectPanelDialog(true);
    	        	dialog.dismiss();
		        	getPanelsData();
					dbAdapter.close();
		        }
			}
		});

		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
				// Back resumes readouts, dismisses the dialog and closes the database. Returning
				// true consumes every key, so other keys do nothing here.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					closeSelectPanelDialog(true);
					dialog.dismiss();
					dbAdapter.close();
				}
				return true;
			}
        });
		
		dialog.show();
    }

	/**
	 * Shown only for panels that allow several arrangements. Otherwise the call does nothing and
	 * the readouts keep running. Each direction button rotates the panel and starts an IAM
	 * recomputation.
	 */
	public void showRotatePanelDialog() {
		if ((iam != null) && (iam.getvariousArrangements())) {
			stopEnergyReadings();
			mGLSurface.breakEnergyInterpolation();
			// custom dialog
			final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			connectivityDialogRef = dialog;
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.activity_battery_optimization_select_panel_rotation_dialog);

			// set the custom dialog components - close and rotation buttons
			Button closeButton = (Button) dialog.findViewById(R.id.battery_optimization_dialog_rotate_panel_close_button);
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Closing without a choice resumes readouts at once. The direction buttons
					// pass false because the recomputation they start resumes them itself.
					closeRotatePanelDialog(true);
		            dialog.dismiss();
				}
		    });

			RelativeLayout buttonUp = (RelativeLayout) dialog.findViewById(R.id.battery_optimization_rotation_up);
			buttonUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRotatePanelDialog(false);
					rotatePanelUp();
					dialog.dismiss();
				}
		    });

			RelativeLayout buttonRight = (RelativeLayout) dialog.findViewById(R.id.battery_optimization_rotation_right);
			buttonRight.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRotatePanelDialog(false);
					rotatePanelRight();
					dialog.dismiss();
				}
		    });
	
			RelativeLayout buttonDown = (RelativeLayout) dialog.findViewById(R.id.battery_optimization_rotation_down);
			buttonDown.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRotatePanelDialog(false);
					rotatePanelDown();
					dialog.dismiss();
				}
		    });
	
			RelativeLayout buttonLeft = (RelativeLayout) dialog.findViewById(R.id.battery_optimization_rotation_left);
			buttonLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeRotatePanelDialog(false);
					rotatePanelLeft();
					dialog.dismiss();
				}
		    });

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						closeRotatePanelDialog(true);
						dialog.dismiss();
					}
					return true;
				}
	        });
			
			dialog.show();
		}
    }

	/**
	 * true resumes the GL interpolation and the readouts; false leaves them paused for a
	 * computation that will resume them. Back in the panel-type dialog also calls it.
	 */
	public void closeRotatePanelDialog(boolean b) {
		if (b) {
			mGLSurface.continueEnergyInterpolation();
			startEnergyReadings();
		}
	}
	
	/**
	 * All dialog fragments share the tag "dialog". Removing the previous one keeps a single tagged
	 * dialog. show(ft, tag) adds the new one and commits the transaction.
	 */
	private void showProgressDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ProgressDialogFragment newFragment = ProgressDialogFragment.newInstance();
		newFragment.show(ft, "dialog");
	}

	/**
	 * Removes whatever fragment holds the "dialog" tag, which may not be a progress dialog, and
	 * commits.
	 */
	private void closeProgressDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.commit();
	}
	
	public void getPanelsData(){
        // Starts the panel-database refresh. The download entry and the no-data button call it.
        iamref.refresh();
	}

    /**
     * Applies the chosen months to every stored matrix and recomputes their period sums. It then
     * reloads the GL matrix, rescales its maximum and resumes readouts and interpolation. The
     * loops index roofsNumber entries, so the CacheData lists must already be filled by a task.
     */
    private void closeSelectMonthDialog(int initial, int finish){
	    setStartDate(initial);
	    setStopDate(finish);
	    // Marks the matrices as usable again, since only the period changed, not the yearly data.
	    CacheData.matrixCalculated=true;

		for(int i = 0; i < roofsNumber; i++){
			CacheData.matrix.get(i).getAngleEnergyPeriod();
			CacheData.matrixObstructionLess.get(i).getAngleEnergyPeriod();
			CacheData.matrixDiffuse.get(i).getAngleEnergyPeriod();
			CacheData.matrixDirect.get(i).getAngleEnergyPeriod();
			CacheData.matrixDirectObstructionless.get(i).getAngleEnergyPeriod();
		}
		CacheData.matrixGL.getAngleEnergyPeriod();
		
	    mGLSurface.setMatrix();
	    mGLSurface.setMaxEnergyForEnergyMatrixAgain();
	    startEnergyReadings();
	    continueEnergyReadings();
    }

	/**
	 * Shows two month lists preset to the current start and stop months. OK and back both apply
	 * the current pair through closeSelectMonthDialog.
	 */
	private void showSelectMonthDialog(){
		// custom dialog
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.battery_optimization_select_month_dialog);
		
		final TextView initialTextView = (TextView)dialog.findViewById(R.id.battery_optimization_initial_text);
		final TextView finalTextView = (TextView)dialog.findViewById(R.id.battery_optimization_final_text);
		Button button = (Button)dialog.findViewById(R.id.battery_optimization_select_month_dialog_ok_button);
	    
	    final String [] myResArray = getResources().getStringArray(R.array.month_array_string);
	    
	    // getMonth() is 1-based and the array is 0-based. March (3) shows myResArray[2].
	    initialTextView.setText(myResArray[start.getMonth()-1]);
	    finalTextView.setText(myResArray[stop.getMonth()-1]);
	    initialSelectedMonth = start.getMonth();
	    finalSelectedMonth = stop.getMonth();
	    
	    ListView initialMonthListView = (ListView)dialog.findViewById(R.id.battery_optimization_select_month_list_1);
	    ListView finalMonthListView = (ListView)dialog.findViewById(R.id.battery_optimization_select_month_list_2);
	    
	    ArrayList<String> list = new ArrayList<String>(Arrays.asList(myResArray));
	    
	    monthListAdapter initialMonthListAdapter = new monthListAdapter(this, R.layout.battery_optimization_select_month_list_item, list);
	    monthListAdapter finalMonthListAdapter = new monthListAdapter(this, R.layout.battery_optimization_select_month_list_item, list);
	    
	    initialMonthListView.setAdapter(initialMonthListAdapter);
	    finalMonthListView.setAdapter(finalMonthListAdapter);
	    button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        closeSelectMonthDialog(initialSelectedMonth, finalSelectedMonth);
				dialog.dismiss();
			}
	    });
	    
	    initialMonthListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long childID) {
				initialTextView.setText(myResArray[position]);
				// After the dialog opens, only these list clicks write the selected months. The OK button and the back key
				// both pass the current values to closeSelectMonthDialog, so dismissing also
				// applies the selection.
				initialSelectedMonth = position+1;
				// A new period makes the stored panel placement and the building values stale, so
				// other screens are told to recompute them.
				if(CacheData.panelsArePlaced && CacheData.effectivePanelsPlacement) CacheData.recalculatePanelsPlacement = true;
				CacheData.buildingRecalculateCGPT = true;
			}
		});
	    
	    finalMonthListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long childID) {
				finalTextView.setText(myResArray[position]);
				finalSelectedMonth = position+1;
				if(CacheData.panelsArePlaced && CacheData.effectivePanelsPlacement) CacheData.recalculatePanelsPlacement = true;
				CacheData.buildingRecalculateCGPT = true;
			}
		});
	    
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
			        closeSelectMonthDialog(initialSelectedMonth, finalSelectedMonth);
					dialog.dismiss();
				}
				return true;
			}
		});
	    
	    dialog.show();
	}
    
	/**
	 * Moves start to day 1 of month m, time 0, in start's year. It sets stop to the last day of
	 * the same month and pushes both to every matrix and the GL matrix. setStopDate, called right
	 * after, replaces that provisional stop.
	 */
	private void setStartDate(int m){
		CacheData = (GlobalState) getApplication();
		int j = start.getYear();
		start.setup_time(j,m,1,0);
		stop.setup_time(j,m,start.lastDayOfMonth(),start.getTimeDec());
		
		for(int i = 0; i < roofsNumber; i++){
			CacheData.matrix.get(i).setStartDates(start);
			CacheData.matrix.get(i).setStopDates(stop);
			CacheData.matrixObstructionLess.get(i).setStartDates(start);
			CacheData.matrixObstructionLess.get(i).setStopDates(stop);
			CacheData.matrixDiffuse.get(i).setStartDates(start);
			CacheData.matrixDiffuse.get(i).setStopDates(stop);
			CacheData.matrixDirect.get(i).setStartDates(start);
			CacheData.matrixDirect.get(i).setStopDates(stop);
			CacheData.matrixDirectObstructionless.get(i).setStartDates(start);
			CacheData.matrixDirectObstructionless.get(i).setStopDates(stop);
		}
		CacheData.matrixGL.setStartDates(start);
		CacheData.matrixGL.setStopDates(stop);
	}
	
	/**
	 * Sets stop to the last day of month m in start's year. When that date lies before start, the
	 * period wraps into the next year. Example: start November 1, m = 2: February 28 of the same
	 * year is earlier, so stop becomes February 28 of the next year, giving November to February.
	 * Only stop dates are pushed; setStartDate has already set the starts.
	 */
	private void setStopDate(int m){
		int i=start.getYear();
	    int lastTemptDay = (new CheckTimeZone(i, m, 1, 0)).lastDayOfMonth();
    	stop.setup_time(i,m,lastTemptDay,0);
    	//If start is after stop, we consider it to be part of the next year.
    	if(start.isAfter(stop)){
    		CheckTimeZone nextYear = new CheckTimeZone(stop.getYear()+1,stop.getMonth(),stop.getDay(),stop.getTimeDec());
    		stop.setup_time(nextYear.getYear(),nextYear.getMonth(),nextYear.getDay(),nextYear.getTimeDec());
    	}
	    
		for(int k = 0; k < roofsNumber; k++){
			CacheData.matrix.get(k).setStopDates(stop);
			CacheData.matrixObstructionLess.get(k).setStopDates(stop);
			CacheData.matrixDiffuse.get(k).setStopDates(stop);
			CacheData.matrixDirect.get(k).setStopDates(stop);
			CacheData.matrixDirectObstructionless.get(k).setStopDates(stop);
		}
		CacheData.matrixGL.setStopDates(stop);
	}
	
	/**
	 * false copies the direct matrix of whichRoof into the GL matrix and true copies the total
	 * one. The current period is set after the copy so the sphere shows the chosen months. The GL
	 * surface is then reloaded and readings restart.
	 */
	private void change_matrix(boolean b){
		if(!b){
			CacheData.matrixGL.copy(CacheData.matrixDirect.get(whichRoof));
			CacheData.matrixGL.setStartDates(start);
			CacheData.matrixGL.setStopDates(stop);
		}else{
			CacheData.matrixGL.copy(CacheData.matrix.get(whichRoof));
			CacheData.matrixGL.setStartDates(start);
			CacheData.matrixGL.setStopDates(stop);
		}
	
	    // The copied data counts as computed, so other checks of matrixCalculated pass.
	    CacheData.matrixCalculated = true;
	    
	    mGLSurface.setMatrix();
	    startEnergyReadings();
	    mGLSurface.readEnergyMatrix();
	}
	
	/**
	 * Also called from the help fragment's onDestroy, whichever way that dialog closes.
	 */
	private void continueEnergyReadings() {
		mGLSurface.continueEnergyInterpolation();
	}

	/**
	 * Same tag and replace-then-show pattern as showProgressDialog, so it removes any progress or
	 * help dialog still shown.
	 */
	private void showDailyCurvesProgressDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		
		DailyCurvesProgressDialogFragment newFragment = DailyCurvesProgressDialogFragment.newInstance();
		newFragment.show(ft, "dialog");
	}

	/**
	 * Removes the fragment tagged "dialog" and commits. CalculateDailyEnergyCurves2 calls it on
	 * success and on cancel.
	 */
	private void closeDailyCurvesProgressDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		
		ft.commit();
	}

	/**
	 * Pauses only the GL interpolation; the readout flag is untouched. The help fragment resumes
	 * it in its onDestroy.
	 */
	private void showHelpDialog() {
		mGLSurface.breakEnergyInterpolation();
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		BatteryOptimizationHelpDialogFragment newFragment = BatteryOptimizationHelpDialogFragment.newInstance();
		newFragment.show(ft, "dialog");
	}

	/**
	 * Removes whatever holds the "dialog" tag, so the activation fragment and the progress dialogs
	 * also close through it.
	 */
	private void closeHelpDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.commit();
	}

	/**
	 * Rotates the panel one step, pauses readouts and starts an IAM recomputation with the five
	 * matrix lists. Only panels that allow several arrangements react. Before the task starts, the
	 * current stop date is applied again to the obstructionless matrices.
	 */
	private void rotatePanelUp() {
		if ((iam != null) && (iam.getvariousArrangements())) {
		    iam.rotateUp();
		    panelArrangement = iam.getRotation();
	    	stopEnergyReadings();
			mGLSurface.breakEnergyInterpolation();
			
			for(int i = 0; i < roofsNumber; i++){
				obstructionlessMatrix.get(i).setStopDates(stop);
			}

			// A new task replaces the reference. A task still running keeps going but can no
			// longer be cancelled through CAEMIAM.
			CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);
			List<List<angleEfficiencyMatrix>> matrixSet = new ArrayList<List<angleEfficiencyMatrix>>();
			matrixSet.add(resultMatrix);
			matrixSet.add(obstructionlessMatrix);
			matrixSet.add(diffuseMatrix);
			matrixSet.add(directMatrix);
			matrixSet.add(directObstructionlessMatrix);
			CAEMIAM.execute(matrixSet);
		}
    }
    
	/**
	 * Same flow as rotatePanelUp with rotateRight, minus the stop-date loop.
	 */
	private void rotatePanelRight() {
		if ((iam != null) && (iam.getvariousArrangements())) {
		    iam.rotateRight();
		    panelArrangement = iam.getRotation();
	    	stopEnergyReadings();
			mGLSurface.breakEnergyInterpolation();

			CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);
			List<List<angleEfficiencyMatrix>> matrixSet = new ArrayList<List<angleEfficiencyMatrix>>();
			matrixSet.add(resultMatrix);
			matrixSet.add(obstructionlessMatrix);
			matrixSet.add(diffuseMatrix);
			matrixSet.add(directMatrix);
			matrixSet.add(directObstructionlessMatrix);
			CAEMIAM.execute(matrixSet);
		}
    }
    
	/**
	 * Same flow as rotatePanelRight with rotateDown.
	 */
	private void rotatePanelDown() {
		if ((iam != null) && (iam.getvariousArrangements())) {
		    iam.rotateDown();
		    panelArrangement = iam.getRotation();
	    	stopEnergyReadings();
			mGLSurface.breakEnergyInterpolation();

			CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);
			List<List<angleEfficiencyMatrix>> matrixSet = new ArrayList<List<angleEfficiencyMatrix>>();
			matrixSet.add(resultMatrix);
			matrixSet.add(obstructionlessMatrix);
			matrixSet.add(diffuseMatrix);
			matrixSet.add(directMatrix);
			matrixSet.add(directObstructionlessMatrix);
			CAEMIAM.execute(matrixSet);
		}
    }

	/**
	 * Same flow as rotatePanelRight with rotateLeft.
	 */
	private void rotatePanelLeft() {
		if ((iam != null) && (iam.getvariousArrangements())) {
		    iam.rotateLeft();
		    panelArrangement = iam.getRotation();
	    	stopEnergyReadings();
			mGLSurface.breakEnergyInterpolation();

			CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);
			List<List<angleEfficiencyMatrix>> matrixSet = new ArrayList<List<angleEfficiencyMatrix>>();
			matrixSet.add(resultMatrix);
			matrixSet.add(obstructionlessMatrix);
			matrixSet.add(diffuseMatrix);
			matrixSet.add(directMatrix);
			matrixSet.add(directObstructionlessMatrix);
			CAEMIAM.execute(matrixSet);
		}
    }
    
    /**
     * Public entry that pauses the readouts and interpolation. hasData false shows a no-connection
     * message. true shows a downloading message, and closing it (button or back) also interrupts
     * the panel refresh. Either close resumes the readouts.
     */
    public void showConnectivityDialog(final boolean hasData) {
		mGLSurface.breakEnergyInterpolation();
    	stopEnergyReadings();
		mGLSurface.breakEnergyInterpolation();

    	// custom dialog
		final Dialog dialog = new Dialog(BatteryOptimization.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		connectivityDialogRef = dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.battery_optimization_connectivity_dialog);

		// set the custom dialog components - text and button
		TextView  text = (TextView) dialog.findViewById(R.id.battery_optimization_dialog_connectivity_text_view);
		Button closeButton = (Button) dialog.findViewById(R.id.battery_optimization_dialog_connectivity_close_button);
		
		if (!hasData) {
			text.setText(getResources().getString(R.string.BatteryOptimization_connectivity_noconnection));
			
		    closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeConnectivityDialog();
		            dialog.dismiss();
				}
		    });
		} else {
			text.setText(getResources().getString(R.string.BatteryOptimization_connectivity_downloading));
			
		    closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeConnectivityDialog();
		            dialog.dismiss();
		            iamref.interrupt(true);
				}
		    });
		}
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (!hasData) {
						closeConnectivityDialog();
			            dialog.dismiss();
					} else {
						closeConnectivityDialog();
			            dialog.dismiss();
			            iamref.interrupt(true);
					}
				}
				return true;
			}
        });
		
		dialog.show();
    }

	/**
	 * Resumes interpolation and readouts. Every close path of the connectivity dialog calls it
	 * before dismissing.
	 */
	public void closeConnectivityDialog()
	{
		mGLSurface.continueEnergyInterpolation();
		startEnergyReadings();
	}	
	

	//---------------------PV or THERMAL----------------------------------------
		

			public void showPanelTypeSelectionDialog()
			{
				// The database is opened only to check whether it holds panels and is closed again
				// before any button can be pressed.
				IAMDatabaseAdapter pdbAdapter = new IAMDatabaseAdapter(this);
				pdbAdapter.open();
				
				stopEnergyReadings();	
				mGLSurface.breakEnergyInterpolation();
				

				final Dialog dialog = new Dialog(BatteryOptimization.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.activity_battery_optimization_pv_or_thermal_selection_dialog);

				Button solarThermalButton = (Button) dialog.findViewById(R.id.battery_optimization_select_thermal_collector_button);
				Button PVPanelButton = (Button) dialog.findViewById(R.id.battery_optimization_select_pv_panel_button);
				TextView noPanelsDataTV = (TextView) dialog.findViewById(R.id.battery_optimization_no_panels_data_text_view);
				TextView wybierzTV = (TextView) dialog.findViewById(R.id.battery_optimization_thermal_or_pv_text_view);
				Button noPanelDataBut= (Button) dialog.findViewById(R.id.battery_optimization_pv_or_thermal_no_data_button);
			
				// jesli baza jest pusta - zmien dialog
				if(!pdbAdapter.notEmpty())
					{
					// With an empty database the two type buttons and the prompt are hidden and
					// the text asks to download panels. The no-data button keeps its layout
					// visibility.
					solarThermalButton.setVisibility(View.GONE);
					PVPanelButton.setVisibility(View.GONE);
					wybierzTV.setVisibility(View.GONE);
					
					noPanelsDataTV.setText(getResources().getString(R.string.download_panels_database));
					}
				
				pdbAdapter.close();
				
				noPanelDataBut.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{	
							dialog.dismiss();
							// The dialog closes before the refresh starts, and the readouts stay
							// paused.
							getPanelsData();	
						}
					});
				
				solarThermalButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{	
						dialog.dismiss();
						// "thr" is later passed as the order attribute to the panel query.
						pvOrThermal = "thr";
						showSelectPanelDialog();
						
						
					}
				});

				PVPanelButton.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						
						dialog.dismiss();
						// "pve" is later passed as the order attribute to the panel query.
						pvOrThermal = "pve";
						showSelectPanelDialog();
						
					}
				});

				dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode,
																 KeyEvent keyEvent)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							// Back resumes readouts and interpolation by reusing the rotation
							// dialog's close method.
							closeRotatePanelDialog(true);
							dialog.dismiss();
						}
						return true;
					}
				});
				dialog.show();
			}


			
//--------------------------------------------LICZBA PANELI->OBLICZ---------------------------------------------------
		public void showHowManyPanelsDialog()
			{


			// With roofs drawn the module count is derived, not chosen: the modules that fit on
			// each roof are summed, and each roof's count is stored in howManyModulesOnRoof.
			// Without roofs, the current howManyPanels is offered and the +/- buttons adjust it.
			if (CacheData.isAnyRoofDrawn) 
				{
				howManyPanels = 0;
		
				if(CacheData.howManyModulesOnRoof.size() > 0)
					CacheData.howManyModulesOnRoof.clear();

				for(int i = 0; i < CacheData.roofsAreas.size(); i++)
					{
					// Whole modules that fit: a 20.5 m² roof with a 1.6 m² gross module area gives
					// floor(12.81) = 12.
					Integer howManyModulesOnRoof = Double.valueOf(Math.floor(CacheData.roofsAreas.get(i).doubleValue() / iam.getGrossArea())).intValue();
					howManyPanels += howManyModulesOnRoof;
					CacheData.howManyModulesOnRoof.add(howManyModulesOnRoof);
					}
			
					
			}

	
		final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.battery_optimization_how_many_modules_dialog);
		
		
		Button handlicz = (Button) dialog.findViewById(R.id.battery_optimization_decrement_modules_button); 
		Button hdodaj = (Button) dialog.findViewById(R.id.battery_optimization_increment_modules_button);
		TextView rodzajPlaszczyzny = (TextView) dialog.findViewById(R.id.battery_optimization_how_many_modules_text_view);
		
		if(CacheData.isAnyRoofDrawn)
			{
			// The buttons are hidden because the counts come from the roof areas.
			handlicz.setVisibility(View.INVISIBLE);
			hdodaj.setVisibility(View.INVISIBLE);
			rodzajPlaszczyzny.setText(getResources().getString(R.string.roof_area_modules_area));
			}
	
		TextView jakieRodzajeTV = (TextView) dialog.findViewById(R.id.battery_optimization_modules_to_install_text_view);
		
		jakieRodzajeTV.setText(Integer.toString(howManyPanels) + getString(R.string.battery_optimization_modules));
		
		Button obliczBtn = (Button) dialog.findViewById(R.id.battery_optimization_how_many_modules_confirm_button); 

		jakieRodzajeTV.setText(Integer.toString(howManyPanels) + getString(R.string.battery_optimization_modules));

		
		handlicz.setOnClickListener(new View.OnClickListener()
			{
			@Override
			public void onClick(View v)
				{
				// The count never drops below 1 through this button.
				if(howManyPanels > 1)
					{
					howManyPanels = howManyPanels - 1;
					CacheData.howManyModules = howManyPanels;
					
					// Without roofs the per-roof list holds a single entry equal to the total.
					CacheData.howManyModulesOnRoof.clear();
					CacheData.howManyModulesOnRoof.add(howManyPanels);
					
					jakieRodzajeTV.setText(Integer.toString(howManyPanels) + getString(R.string.battery_optimization_modules));
					}
				}
			});
	
		hdodaj.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
					{
						// No upper bound is applied.
						howManyPanels = howManyPanels + 1;
						CacheData.howManyModules = howManyPanels;
						CacheData.howManyModulesOnRoof.clear();
						CacheData.howManyModulesOnRoof.add(howManyPanels);
						
						jakieRodzajeTV.setText(Integer.toString(howManyPanels) + getString(R.string.battery_optimization_modules));
					}
			});
		
		// Confirm stores the count; without roofs it also becomes the single per-roof entry. A new
		// IAM task starts only when none exists or the previous one has finished. Otherwise the
		// running task continues and its onPostExecute resumes the readouts.
		obliczBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
					{	
					CacheData.howManyModules = howManyPanels;
					
					if(!CacheData.isAnyRoofDrawn)
						{
						CacheData.howManyModulesOnRoof.clear();
						CacheData.howManyModulesOnRoof.add(howManyPanels);
						}
					
					dialog.dismiss(); 
					
					// isFinished lets a completed task be replaced while a running one is left
					// alone.
					if( (CAEMIAM == null) || CAEMIAM.isFinished())
						{
						CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);  
						List<List<angleEfficiencyMatrix>> matricesList = new ArrayList<List<angleEfficiencyMatrix>>();
						
						matricesList.add(resultMatrix);
						matricesList.add(obstructionlessMatrix);
						matricesList.add(diffuseMatrix);
						matricesList.add(directMatrix);
						matricesList.add(directObstructionlessMatrix);
						
				
	
						CAEMIAM.execute(matricesList);
	
					}
	
				
			}
		});	
		
		// Back does the same as confirm: it stores the count and starts the IAM task under the
		// same condition.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
					{
					if (keyCode == KeyEvent.KEYCODE_BACK)
						{
						CacheData.howManyModules = howManyPanels;
						
						if(!CacheData.isAnyRoofDrawn)
							{
							CacheData.howManyModulesOnRoof.clear();
							CacheData.howManyModulesOnRoof.add(howManyPanels);
							}
						
						dialog.dismiss();
						
						if((CAEMIAM == null) || CAEMIAM.isFinished())
							{
							CAEMIAM = new CalculateAngleEfficiencyMatrixIAM2(BatteryOptimization.this);
							List<List<angleEfficiencyMatrix>> matricesList = new ArrayList<List<angleEfficiencyMatrix>>();
							
							matricesList.add(resultMatrix);
							matricesList.add(obstructionlessMatrix);
							matricesList.add(diffuseMatrix);
							matricesList.add(directMatrix);
							matricesList.add(directObstructionlessMatrix);
							
							CAEMIAM.execute(matricesList);
	
						}
	
					}
					return true;
				}
			});

			dialog.show();

			}


	

//----------------------------Byt Fullver------------------------------------------------
		
		
		
		public void showFullAppVerScreens()
		{
			final Dialog dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.activity_battery_optimization_full_ver_screenshots);
			TextView tv1 = (TextView) dialog.findViewById(R.id.abofvtv1);
			TextView tv2 = (TextView) dialog.findViewById(R.id.abofvtv2);
			TextView tv3 = (TextView) dialog.findViewById(R.id.abofvtv3);
			TextView tv4 = (TextView) dialog.findViewById(R.id.abofvtv4);
			
			tv1.setMovementMethod(LinkMovementMethod.getInstance());
			tv2.setMovementMethod(LinkMovementMethod.getInstance());
			tv3.setMovementMethod(LinkMovementMethod.getInstance());
			tv4.setMovementMethod(LinkMovementMethod.getInstance());
			
			
			Button przyciskZamknij = (Button) dialog.findViewById(R.id.batteryoptimization_full_ver_screenshots_closebtn);
			
			przyciskZamknij.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					dialog.dismiss();
				}
			});

			dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
			{
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK) 
						dialog.dismiss();

					return true;
				}
			});


			dialog.show();

		
		}


	// highlights the roofs facing the same way as the roof the device points at
	private void showRoofPicture(vector3D pointing)
	{
		// One entry per roof vector: 1 marks a roof to highlight and -1 one to leave plain.
		int[] roofsToPlot = new int[roofsVectors.size()];
		int bestRoof = -1;

		for (int i = 0; i < roofsVectors.size(); i++)
		{
			// Dividing by 10 gives the cosine of the angle between the two vectors when pointing
			// has length 10 and the roof vectors have length 1.
			potiningScalarProductRoofVector = pointing.scalarProduct(roofsVectors.get(i)) / 10.0f;
			if (potiningScalarProductRoofVector > bestScalarProduct)
			{
				bestScalarProduct = potiningScalarProductRoofVector;
				bestRoof = i;
			}
		}

		// 0.95 requires the device to point within about 18.2 degrees of a roof, since acos(0.95)
		// ≈ 18.2°. Otherwise no roof is taken.
		if (bestScalarProduct < 0.95f)
			bestRoof = -1;

		// Views are updated only when the faced roof changes, not on every refresh.
		if (bestRoof != weFaceRoofNumber)
		{
			weFaceRoofNumber = bestRoof;

			for (int i = 0; i < roofsVectors.size(); i++)
			{
				if (weFaceRoofNumber >= 0)
				{
					potiningScalarProductRoofVector = roofsVectors.get(weFaceRoofNumber).scalarProduct(roofsVectors.get(i));
					// Roofs whose unit vectors give a dot product above 0.998, within about 3.6
					// degrees, count as facing the same way and are highlighted together.
					if (potiningScalarProductRoofVector > 0.998)
						roofsToPlot[i] = 1;
					else
						roofsToPlot[i] = -1;
				}
				else
					roofsToPlot[i] = -1;
			}

			if (weFaceRoofNumber >= 0)
				roofsToPlot[weFaceRoofNumber] = 1;

			roofsView.setRoofToPlot(roofsToPlot);
			mGLSurface.setRoofIndicesToHighlight(roofsToPlot);
		}

		// Static, so without this reset a high value from this call would stop later calls from
		// choosing any roof.
		bestScalarProduct = -1;
	}
		
	
	
	//----------------------ACTIVATE APP DIALOG -------------------
	
	private void startEnergyCurvesActivity()
		{

			// update roofs vectors preferences before
			if(!CacheData.isAnyRoofDrawn)
				CacheData.roofspointingVectors.set(0,pointingDeviceVector.normuj());

		List<TimeEfficiencyCurves> curves = new ArrayList<TimeEfficiencyCurves>();
		
		for (int i = 0; i < CacheData.roofspointingVectors.size(); i++)
			{
			TimeEfficiencyCurves tec = new TimeEfficiencyCurves(CacheData.scannedHorizonVectors.get(0), CacheData.latitude, CacheData.longitude, new vector3D(), CacheData, i);
			// Roof vectors are stored with length 1 and the curves receive them scaled by 10.
			tec.setPointingVector(CacheData.roofspointingVectors.get(i).x*10.0f, CacheData.roofspointingVectors.get(i).y*10.0f, CacheData.roofspointingVectors.get(i).z*10.0f);
			curves.add(tec);
			}
		
		// Stored curves are cleared before the new task fills CacheData.tec in onPostExecute.
		CacheData.clearTimeEfficiencyCurves();
		
		CDEC = new CalculateDailyEnergyCurves2(this);
		CDEC.execute(curves);

		}
	
	/**
	 * Only the first record of the first message is decoded, as UTF-8 text. UTF-8 is a charset
	 * every Java platform must support, so the catch path should not run in practice.
	 */
	private String readRecordsFromMessage(NdefMessage[] msgs)
	{
		String tagCode;
		// only the first record of the first message is read
		NdefRecord record = msgs[0].getRecords()[0];

		// Get the text of the message
		byte[] payload = record.getPayload();
		try {
			tagCode = new String(payload, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Toast.makeText(this, "Message not converted to String", Toast.LENGTH_SHORT).show();
			tagCode = "";
		}

		record.getId();
		record.getType();
		record.getTnf();
		return tagCode;
	} // end readRecordsFromMessage()


	/**
	 * Casts each Parcelable from the NFC intent extra to NdefMessage, keeping their order.
	 */
	private NdefMessage[] getNdefMessageFromIntent(Intent intent)
	{

		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
				NfcAdapter.EXTRA_NDEF_MESSAGES);
		NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
		for (int i = 0; i < rawMsgs.length; i++) 
		{
			msgs[i] = (NdefMessage) rawMsgs[i];
		}
		return msgs;
	}

	/**
	 * Expires keys that are past their time (markasEXPIRED) and then inserts the new one with
	 * flavour "PARTNERS". The returned state sets the paid flag. dialogOn is read before
	 * closeHelpDialog removes the tagged fragment; when it was showing, an accepted key continues
	 * to the paid screen the user had asked for.
	 */
	private void insertActivationKey(String key, String type) 
	{
		
		FullVersionAppKeyDatabaseAdapter.KeyState result;
		
		boolean dialogOn = (getSupportFragmentManager().findFragmentByTag("dialog") != null);
		
		// Key times are handled in seconds since the epoch.
		long now = System.currentTimeMillis()/1000;

		fvakdbAdapter.open();
		
		fvakdbAdapter.markasEXPIRED(now);
		
		result = fvakdbAdapter.insertFullAppVerKey(key, type, System.currentTimeMillis()/1000, "PARTNERS");

		switch (result) 
		{
		// A new activation and an already valid key both grant the paid version and continue the
		// same way.
		case ACTIVATION:
			{
				Toast.makeText(this, getString(R.string.app_activated), Toast.LENGTH_SHORT).show();
				CacheData.allowPaidVersion = true;
				CacheData.flavour = "PARTNERS";
				
				
				closeHelpDialog();
				
				if(dialogOn)
				{
					if(selectedPaidActivityToStart == 1)
						startEnergyCurvesActivity();
					if(selectedPaidActivityToStart == 2)
						startPVProjectActivity();
			
				}
				
				


			}
			break;

		case VALID:
			{
				CacheData.allowPaidVersion = true;
				CacheData.flavour = "PARTNERS";
				Toast.makeText(this, getString(R.string.app_activated), Toast.LENGTH_SHORT).show();

				closeHelpDialog();
				
				if(dialogOn)
				{
					if(selectedPaidActivityToStart == 1)
					{
						startEnergyCurvesActivity();
					}
				
					if(selectedPaidActivityToStart == 2)
					{
						startPVProjectActivity();
					}
				}
								
				
			}
			break;
		// EXPIRED, WRONG and unknown states all withdraw the paid version and only differ in the
		// message.
		case EXPIRED:
			{
				CacheData.allowPaidVersion = false;
				Toast.makeText(this, getString(R.string.code_expired), Toast.LENGTH_SHORT).show();
			}
			break;

		case WRONG:
			{
				CacheData.allowPaidVersion = false;
				Toast.makeText(this, getString(R.string.code_incorrect), Toast.LENGTH_SHORT).show();
			}
			break;

		default :
			CacheData.allowPaidVersion = false;
			Toast.makeText(this, getString(R.string.tag_not_recognized), Toast.LENGTH_SHORT).show();

		}	
		
		fvakdbAdapter.close();
	}

	/**
	 * Shows the activation fragment under the shared "dialog" tag, replacing any dialog that holds
	 * it.
	 */
	private void showActivateDialog()
	{


		EnableFullVerFragment newFragment = EnableFullVerFragment.newInstance(); 


		// Add the DialogFragment.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) 
		{
			transaction.remove(prev);
		}
		newFragment.show(transaction, "dialog");
	}

//-------------------------------------------------------------------------------------------------------------
	// class matrices wrapper
    private class MatricesWrapper{
        /* Holds the five matrices computed for one roof */
        angleEfficiencyMatrix matrixWithHorizon;
        /**
         * Index 1: obstructionless total.
         */
        angleEfficiencyMatrix matrixObstructionless;
        /**
         * Index 2: obstructed diffuse.
         */
        angleEfficiencyMatrix matrixDiffuse;
        /**
         * Index 3: obstructed total minus diffuse.
         */
        angleEfficiencyMatrix matrixDirect;
        /**
         * Index 4: obstructionless total minus diffuse.
         */
        angleEfficiencyMatrix matrixDirectObstructionless;
    }

    // Task takes: list of 1-RoofNumber, 2-ObstructionlessRoofNumber, 3-DiffuseRoof,
    // 4-DirectRoof,5-DirectObstructionless
		private class CalculateAngleEfficiencyMatrixIAM2 extends ThreadTask<List<List<angleEfficiencyMatrix>>, Integer, List<MatricesWrapper>>
			{
			
			/**
			 * Fixed when the task is constructed. Roofs drawn later are not counted.
			 */
			private int howManyRoofs = CacheData.roofspointingVectors.size() + 1;
			private List<Float> mesuredRoofAreas = new ArrayList<Float>();
			
			private final double SUNCONSTANT = 135.3; 
			/**
			 * Overwritten by energyAfterAtmosphere on each front sun segment.
			 */
			private double airMass = 1.0;
			private float intensity = 0.0f; 	
			private float intensity_diffuse = 0.0f;
			
			private final double AIRMASS_F1 = 0.50572;
			private final double AIRMASS_F2 = 96.07995;
			private final double AIRMASS_F3 = -1.6364;
			private final double INTENSITY_F1 = 1.0;
			private double INTENSITY_F2 = 0.7; //Global radiation = 135.3*INTENSITY_F2^(airMass^INTENSITY_F3)
			/**
			 * Replaced by get_nasa_parameters in onPreExecute; the value here only stays if the
			 * asset read fails.
			 */
			private double INTENSITY_F3 = 0.678;
			
			private double A_DIFFUSE = 0.0; //Diffuse radiation = 2*A_DIFFUSE*sin(alpha_rad/2)^X_DIFFUSE
			/**
			 * Zero by default, so without the asset values the diffuse terms are 0.
			 */
			private double X_DIFFUSE = 0.0; //alpha_rad - altitude angle in radians

        /* Active modules gross areas calculated basing on roofs areas and glossAreaModule  */
			private List<Float> nModulesTimesGrossareaOnRoof = new ArrayList<Float>();
			/**
			 * Per-roof module counts filled in onPreExecute. Only the area products in the list
			 * above feed the computation.
			 */
			private List<Integer> nModulesOnRoof = new ArrayList<Integer>();
			
			private final double MY_PI = 3.14159265358979323846;
			private final float FL_PI = 3.1415926535f;
			private final double DEG2RAD = Math.PI/180.0; 
			/**
			 * Reference day for malink: month 1, day 3, time 12.0 of start's year.
			 */
			private CheckTimeZone malinkovitch = new CheckTimeZone(start.getYear(), 1, 3, 12.0);
			private float malinkovitchFactor = 0.0f;
			private int malinkovitchDays = 0;


			public CalculateAngleEfficiencyMatrixIAM2(Activity activity)
				{
				super(activity);
				}

			
			private List<MatricesWrapper> matrices = new ArrayList<MatricesWrapper>(); 
			/**
			 * Sum of the ring lengths built by drawRings. projection_of_rings_on_the_panel divides
			 * by it to turn summed contributions into a fraction.
			 */
			private float total_length_of_rings = 0.f;
			
			
			
			//------------roofs-------------------------
			float efficiency_for_incidence_angle(vector3D sun, vector3D ccd, vector3D left, vector3D up, vector3D north, float camera_angle_x_deg, float camera_angle_z_deg)
			{
				
				if (camera_angle_z_deg > (2.0f) && camera_angle_z_deg < (178.0f))
				{
					// Reassigning left and up leaves the caller's objects untouched. In the else
					// branch, setVecFromAngles overwrites the caller's vectors instead.
					left = north.vectorProduct(ccd);
					left.norm();
					up = ccd.vectorProduct(left);
					up.norm();
				}
				else
				{
					// Example: gamma 0 and fi 30 give left at (90°, 120°), and up at polar 90° and
					// azimuth 210°.
					if (camera_angle_x_deg < 270)
						left.setVecFromAngles(90.0f, camera_angle_x_deg + 90);
					else
						left.setVecFromAngles(90.0f, camera_angle_x_deg - 270);

					if (camera_angle_z_deg <= 90.0f)
						up.setVecFromAngles(90.0f - camera_angle_z_deg, camera_angle_x_deg + 180);
					else
						up.setVecFromAngles(camera_angle_z_deg - 90.0f, camera_angle_x_deg);

					left.norm();
					up.norm();
				}
				
				
				return iam.getIAMvalue(sun.scalarProduct(left), sun.scalarProduct(up), sun.scalarProduct(ccd));
				}


        /**
         * Fills each ring with nine points at azimuth 0, 45, …, 315 and 359, on a sphere of radius
         * 10. Ring k sits 5 + 10k degrees from the zenith. Each point carries its arc length from
         * azimuth 0 as its time value. Example, the 5° ring: radius 0.872, segment 0.685, last arc
         * 5.46, which is added to total_length_of_rings.
         */
        private SunSmallGLUT[] drawRings(SunSmallGLUT[] rings, HorizonSmallGLUT horizon) {
            double elevationAngle = 5;
            int i;
            // rings have octagonal base and are set at angles from 5 deg to 85 deg off the zenith
            double azimuthRad;
            double elevationAngleRad;
            double radius;
            float[] position = new float[3];
            float currentSize = 0.0f;
            float segmentSize;
            total_length_of_rings = 0.0f;


            for (i = 0; i < rings.length; i++) {
                elevationAngleRad = elevationAngle * Math.PI / 180.0;

                /* arc length of one 45 deg segment of the ring on a sphere of radius 10 */
                segmentSize = (float) (2 * Math.PI * 10.0 * Math.sin(elevationAngleRad) * 45.0 / 360.0);

                rings[i].clear_vectors();


                // At j = 360 the body sets j to 359, and the next increment to 404 ends the loop,
                // so the ring closes just short of its start point.
                for (double j = 0; j <= 360; j += 45) { // j is used for azimuth

                    if (j >= 360)       // sure the last point in ring is drawn by moving slightly leftwards
                        j = 359;

                    azimuthRad = j * Math.PI / 180.0;

                    radius = 10.0 * Math.sin(elevationAngleRad);
                    position[0] = (float) (radius * Math.sin(azimuthRad));
                    position[1] = (float) (radius * Math.cos(azimuthRad));
                    position[2] = (float) (10.0 * Math.cos(elevationAngleRad));

                    currentSize = (float)(2 * Math.PI * 10.0 * Math.sin(elevationAngleRad) * j / 360.0);

                    rings[i].add_one_point(position, false, horizon, currentSize, segmentSize);
                }
                // Only the arc at the last point (359°) is added, so each ring contributes nearly
                // its full circumference.
                total_length_of_rings += currentSize;

                rings[i].correctCrossings(horizon);
                rings[i].setFinishedSunTrajectory(horizon);

                elevationAngle += 10;
            }
            return rings;
        }

        /* domyslnie startowy element wektora JEST UZYWANY */
        private float projection_of_rings_on_the_panel(SunSmallGLUT[] rings, vector3D panelNotJuj, vector3D panelNormalArr, vector3D panelLineArr, vector3D panelDownArr, float tiltAngle, float panelAngleRotate, boolean getForAll) {
            Integer i, j;
            Float result = 0.0f;
            List<Integer> frontBehind;
            List<vector3D> vect;
            List<Float> times;
            vector3D middlePoint;
            Float eff;
            Float dt;

            for (i = 0; i < rings.length; i++) {
                frontBehind = rings[i].getPointsFrontBehind();
                vect = rings[i].get_vectors();
                times = rings[i].getPointsTimes();

                for (j = 0; j < vect.size() - 1; j++) {
                    if (frontBehind.get(j).equals(rings[i].BEHIND) && (getForAll == false))
                        continue;

                    dt = times.get(j + 1) - times.get(j); // mamy czas dt pomiedzy 2ma elementami wektora trajektorii slonca
                    // The two endpoints lie at radius 10, so their sum times 0.05 is a midpoint
                    // direction of length at most 1.
                    middlePoint = vect.get(j).sum(vect.get(j + 1)).mult(0.05f);
                    eff = efficiency_for_incidence_angle(middlePoint, panelNotJuj, panelNormalArr, panelLineArr, panelDownArr, tiltAngle, panelAngleRotate);
                    eff *= dt;
                    if (middlePoint.scalarProduct(panelNotJuj) > 0)
                        result += eff;
                }
            }
            return (float) (result / total_length_of_rings);
        }

        /**
         * Puts the sun's position for the day's hours 0 through 24 (25 points) on a radius-10
         * sphere. Each point's time is getTimeDec and its step is 1. The Sunpos zenith and azimuth
         * go straight into sin/cos, so they are in radians. After the horizon crossings are set,
         * the date is moved one day back; the caller then rolls it forward by 7.
         */
        private SunSmallGLUT drawSunTrajectory(SunSmallGLUT sun, CheckTimeZone timezone, double localLat, double localLon, HorizonSmallGLUT horizon) {
            Sunpos sunCoords;
            int i;
            double zenithAngle;
            double azimuthAngle;
            float[] position = new float[3];

            timezone.setup_time(timezone.getYear(), timezone.getMonth(), timezone.getDay(), 0);

            for (i = 0; i < 25; i++) {

                sunCoords = new Sunpos(timezone.getYear(), timezone.getMonth(), timezone.getDay(),
                        timezone.getTimeDec(), timezone.get_time_zone_offset(),
                        localLat, localLon);


                sunCoords.logSunEphem();
                sunCoords.logSunpos();

                zenithAngle = sunCoords.getZenith();
                azimuthAngle = sunCoords.getAzimuth();

                position[0] = (float) (10 * Math.sin(zenithAngle) * Math.sin(azimuthAngle));
                position[1] = (float) (10 * Math.sin(zenithAngle) * Math.cos(azimuthAngle));
                position[2] = (float) (10 * Math.cos(zenithAngle));

                sun.add_one_point(position, false, horizon, (float) timezone.getTimeDec(), 1);

                // No roll after the 25th point, so the last point is hour 24 of the sampled range.
                if (i < 24)
                    timezone.roll(Calendar.HOUR_OF_DAY, 1);
            }

            sun.correctCrossings(horizon);
            sun.setFinishedSunTrajectory(horizon);
            timezone.roll(Calendar.DAY_OF_MONTH, -1);

            return sun;
        }

        /**
         * Converts a zenith angle in degrees into air mass, then into beam intensity with the site
         * parameters. With the defaults, 0° gives about 94.7 and 60° gives air mass about 1.99 and
         * intensity about 76.6.
         */
        private void energyAfterAtmosphere(float alpha_degrees) {
            double alpha = (double) alpha_degrees;
            airMass = (1 / (Math.cos(alpha * Math.PI / 180.0f) + AIRMASS_F1 * Math.pow(AIRMASS_F2 - alpha, AIRMASS_F3)));

            // Global horizontal irradiance = Bir^(m^Gir)=INTENSITY_F2^(airMass^INTENSITY_F3)
            intensity = (float) (SUNCONSTANT * Math.pow(INTENSITY_F2, Math.pow(airMass, INTENSITY_F3)));
        }

        /**
         * Scales intensity by 1 + 0.068·cos(2π·days/365), with days counted from the reference
         * day. The reference day gives ×1.068 and about 182 days later ×0.932.
         */
        private void malink(CheckTimeZone tdate) {
            malinkovitchDays = tdate.daysAfter(malinkovitch);
            malinkovitchFactor = (float) Math.cos(malinkovitchDays * 6.2831855f / 365f);
            malinkovitchFactor *= 0.068f;
            intensity = intensity * (1 + malinkovitchFactor);
        }

        /**
         * Returns {total, diffuse}, both multiplied by multipleGrossForRoof. Direct energy sums
         * IAM efficiency × intensity × dt over front segments facing the panel. Diffuse energy
         * collects sky intensity over time, including partial hours around horizon crossings, and
         * is weighted by the ring projection. The ring projection is recomputed for each
         * orientation call.
         */
        private float[] calculateOneDayEnergy(SunSmallGLUT sun, SunSmallGLUT[] rings, vector3D panelNotJuj, CheckTimeZone day, float tiltAngle, float panelAngleRotate, boolean getForAll, float multipleGrossForRoof) {
            Integer i;
            Float directEnergy = 0.0f;
            Float diffuseEnergy = 0.0f;
            Float diffuseOnPanel;
            Float globalEnergy;
            List<vector3D> vect;
            List<Float> times;
            List<Integer> frontBehind;
            Float dt;

            vector3D panelNormalArr = new vector3D();
            vector3D panelLineArr = new vector3D();
            // (0,0,1) is passed as the north argument of efficiency_for_incidence_angle. The other
            // two vectors are scratch axes it may overwrite.
            vector3D panelDownArr = new vector3D(0, 0, 1);

            vect = sun.get_vectors();
            times = sun.getPointsTimes();

            Integer timeListLen = times.size();
            /* a last point at midnight reads as 0.0, count it as 24h */
            if (times.get(timeListLen-1) < 0.0001) times.set(timeListLen-1, 24f);

            frontBehind = sun.getPointsFrontBehind();

            vector3D middlePoint;
            Float eff;
            float altitude_degrees;
            float projectionAngleOnPanel;

            // Depends only on orientation and rings, not on the sun path, yet it is evaluated for
            // every day and orientation.
            projectionAngleOnPanel = projection_of_rings_on_the_panel(rings, panelNotJuj, panelNormalArr, panelLineArr, panelDownArr, tiltAngle, panelAngleRotate, getForAll);

            float elevation, range_time, angle;


            for (i = 0; i < vect.size() - 1; i++) {

                if (!frontBehind.get(i).equals(sun.BEHIND)) {
                    // The sum of two radius-10 points is normalized here, so the altitude and dot
                    // products use a unit vector.
                    middlePoint = vect.get(i).sum(vect.get(i + 1));
                    middlePoint.norm();

                    dt = times.get(i + 1) - times.get(i); // time elapsed between 2 sunpoints (vector)
                    if (dt < -22 && dt > -24)
                        dt = 24 + dt;   // the step wraps across midnight, keep dt>0
                    if (dt > 1.01) // a single step is at most one hour
                        dt = 1.0f;

                    altitude_degrees = middlePoint.getDegTheta();
                    energyAfterAtmosphere(altitude_degrees);

                    malink(day); // corrects intensity for the day of the year

                    eff = efficiency_for_incidence_angle(middlePoint, panelNotJuj, panelNormalArr, panelLineArr, panelDownArr, tiltAngle, panelAngleRotate);

                    eff *= intensity * dt;

                    // Direct energy counts only when the sun is on the panel's front side (dot
                    // product ≥ 0). Diffuse is added either way.
                    if (middlePoint.scalarProduct(panelNotJuj) >= 0)
                        directEnergy += eff;



                    intensity_diffuse = (float) (2.0 * A_DIFFUSE * Math.pow(Math.cos(middlePoint.getRadTheta()), X_DIFFUSE));
                    eff = intensity_diffuse * dt;
                    diffuseEnergy += eff;


                } else {
                    dt = times.get(i + 1) - times.get(i);
                    if (dt < -22 && dt > -24)
                        dt = 24 + dt;   // the step wraps across midnight, keep dt>0
                    if (dt > 1.01) // a single step is at most one hour
                        dt = 1.0f;

                    // The sun rises across the horizon during the step. Only the part above the
                    // horizon counts, in proportion to the angles. Example: theta 95 → 85 with dt
                    // 1 gives elevation 5, angle 10 and range_time 0.5 h.
                    if ((vect.get(i).getDegTheta() > 90) && (vect.get(i + 1).getDegTheta() < 90)) {
                        elevation = 90.0f - vect.get(i + 1).getDegTheta();
                        angle = vect.get(i).getDegTheta() - vect.get(i + 1).getDegTheta();
                        range_time = (float) ((dt * elevation) / (angle*1.0f));

                        intensity_diffuse = (float) (2.0 * A_DIFFUSE * Math.pow(Math.sin(elevation * Math.PI / 180.0 / 2.0), X_DIFFUSE));
                        eff = intensity_diffuse * range_time;
                        diffuseEnergy += eff;
                    } else if ((vect.get(i + 1).getDegTheta() > 90) && (vect.get(i).getDegTheta() < 90)) {
                        elevation = 90.0f - vect.get(i).getDegTheta();
                        angle = vect.get(i + 1).getDegTheta() - vect.get(i).getDegTheta();
                        range_time = (float) ((dt * elevation) / (angle*1.0f));

                        intensity_diffuse = (float) (2.0 * A_DIFFUSE * Math.pow(Math.sin(elevation * Math.PI / 180.0 / 2.0), X_DIFFUSE));
                        eff = intensity_diffuse * range_time;
                        diffuseEnergy += eff;

                    } else if ((vect.get(i).getDegTheta() < 90) && (vect.get(i + 1).getDegTheta() < 90)) {
                        middlePoint = vect.get(i).sum(vect.get(i+1)).mult(0.05f);
                        intensity_diffuse = (float) (2.0 * A_DIFFUSE * Math.pow(Math.cos(middlePoint.getRadTheta()), X_DIFFUSE));
                        range_time = dt;
                        eff = intensity_diffuse * range_time;
                        diffuseEnergy += eff;



                    }
                }
            }

            /* wazenie kata krotnosc modulow*/
            diffuseOnPanel = diffuseEnergy * projectionAngleOnPanel;
            // Direct plus projected diffuse, scaled by the module gross area, or by 1.0 for the
            // whole-site slot.
            globalEnergy = (directEnergy + diffuseOnPanel) * multipleGrossForRoof;


            return (new float[]{globalEnergy, diffuseOnPanel * multipleGrossForRoof});
        }


        /**
         * Adds one sampled day to the matrices for 19 tilts (0 to 180 step 10) × 36 azimuths (0 to
         * 350 step 10) = 684 orientations. result gets the total, oneAxisDirect the total minus
         * diffuse, and oneAxisDiff the diffuse when it is not null. Each matrix then counts the
         * day once.
         */
        private void calculateOneDayEnergyAngleMatrix(SunSmallGLUT sun, SunSmallGLUT rings[], angleEfficiencyMatrix result, angleEfficiencyMatrix oneAxisDiff, angleEfficiencyMatrix oneAxisDirect, CheckTimeZone day, boolean is_obstructionless, float multipleGrossForRoof) {

            float gamma, fi;
            float energy[];

            vector3D panelDirectionNot = new vector3D();


            // madly trying to get efficiency for angles with geometry
            for (gamma = 0.0f; gamma < 180 + 2.0; gamma += 10.0f) // iteracja po kacie pochylenia paneli
            {
                for (fi = 0.0f; fi < 360.0f - 8.0f; fi += 10.0f) {

                    panelDirectionNot.setVecFromAngles(gamma,fi);

                    energy = calculateOneDayEnergy(sun, rings, panelDirectionNot.normuj(), day, fi, gamma, is_obstructionless, multipleGrossForRoof);

                    // energy for set gamma and fi for 1 day
                    result.addEnergyAtAngle(gamma, fi, energy[0], day);
                    oneAxisDirect.addEnergyAtAngle(gamma, fi, energy[0] - energy[1], day);

                    if (oneAxisDiff != null)
                        oneAxisDiff.addEnergyAtAngle(gamma, fi, energy[1], day);

                }
            }

            // count this day in the summed days
            result.incremetDaysSummed(day);
            oneAxisDirect.incremetDaysSummed(day);

            if (oneAxisDiff != null)
                oneAxisDiff.incremetDaysSummed(day);
        }

        /**
         * Reads four big-endian floats for the site from the .par assets. The grid has 360 columns
         * per latitude row and one float per cell. Example: latitude 52.2 and longitude 21.0 give
         * row round(141.7) = 142 and column round(200.5) = 201, cell 51321, so 205284 bytes are
         * skipped. A_DIFFUSE is multiplied by 100. On IOException the trace is printed and fields
         * not yet read keep their values.
         */
        private void get_nasa_parameters(double latitude, double longitude) {
            int IM, IN;

            IM = (int) Math.round((latitude - 0.5 + 90.0));
            IN = (int) Math.round((longitude - 0.5 + 180.0));

            AssetManager assetManager = context.getAssets();

            try {

                // Parameters for global horizontal irradiance
                InputStream directA = assetManager.open("direct_A.par");
                InputStream directX = assetManager.open("direct_x.par");
                InputStream diffuseA = assetManager.open("diffuse_A.par");
                InputStream diffuseX = assetManager.open("diffuse_x.par");
                byte[] b = new byte[4];
                int MR = 360;
                int IR = 1;
                int tempInt;

                tempInt = ((IM * MR + IN) * IR); // offset
                directA.skip(4 * tempInt);
                directX.skip(4 * tempInt);
                diffuseA.skip(4 * tempInt);
                diffuseX.skip(4 * tempInt);
                directA.read(b);
                INTENSITY_F2 = (double) Float.intBitsToFloat((0xFF & b[0]) << 24 | (0xFF & b[1]) << 16 | (0xFF & b[2]) << 8 | (0xFF & b[3]) << 0);
                directX.read(b);
                INTENSITY_F3 = (double) Float.intBitsToFloat((0xFF & b[0]) << 24 | (0xFF & b[1]) << 16 | (0xFF & b[2]) << 8 | (0xFF & b[3]) << 0);
                diffuseA.read(b);
                A_DIFFUSE = 100 * (double) (Float.intBitsToFloat((0xFF & b[0]) << 24 | (0xFF & b[1]) << 16 | (0xFF & b[2]) << 8 | (0xFF & b[3]) << 0));
                diffuseX.read(b);
                X_DIFFUSE = (double) Float.intBitsToFloat((0xFF & b[0]) << 24 | (0xFF & b[1]) << 16 | (0xFF & b[2]) << 8 | (0xFF & b[3]) << 0);

                directA.close();
                directX.close();
                diffuseA.close();
                diffuseX.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs before the background work: sizes module areas per roof, shows the progress dialog,
         * marks the matrices not calculated, loads the site parameters, and pauses readouts and
         * interpolation. It also draws a plain panel during the work and empties the GL matrix and
         * the five CacheData lists. The lists stay empty until onPostExecute refills them, so
         * readers in between see no matrices.
         */
        @Override
        protected void onPreExecute() {
            if(CacheData.isAnyRoofDrawn)
            {
                // jesli dach istnieje, sprawdz ktore dachy istnieja
                for(int i = 0;i<CacheData.roofsAreas.size();i++) {
                    Double rRead =  CacheData.roofsAreas.get(i);
                    mesuredRoofAreas.add(rRead.floatValue());
                    // Example: 20.5 m² with a 1.6 m² module gives 12 modules and 19.2 m² of active
                    // area for that roof.
                    Integer nRead = (int) Math.floor(rRead/iam.getGrossArea());
                    nModulesOnRoof.add(nRead);
                    Float t = (float)(nRead*iam.getGrossArea());
                    nModulesTimesGrossareaOnRoof.add(t);
                }
            } else { // setting for the default roof
                // Without roofs a single entry holds gross area × howManyModules, used for the
                // first slot.
                nModulesTimesGrossareaOnRoof.add(iam.getGrossArea() * CacheData.howManyModules);
                nModulesOnRoof.add(CacheData.howManyModules);
            }


            showProgressDialog();

            CacheData.matrixCalculated = false;

            // Posszukiwanie w NASA Surface meteorology and Solar Energy parametrow

            get_nasa_parameters(CacheData.latitude,CacheData.longitude);
            stopEnergyReadings();

            mGLSurface.setDrawingCollector(false,panelArrangement);

            if (CacheData.matrixGL != null) {
                CacheData.matrixGL.clearEfficiencyMatrixPeriod();
                CacheData.matrixGL.clearEfficiencyMatrixMonths();
            }

            // direct
            if (CacheData.matrixDirect != null) {
                CacheData.matrixDirect.clear();
            } else {
                CacheData.matrixDirect = new ArrayList<>();
            }

            // obstructionless
            if (CacheData.matrixObstructionLess != null) {
                CacheData.matrixObstructionLess.clear();
            } else {
                CacheData.matrixObstructionLess = new ArrayList<>();
            }

            // direct obstructionless
            if (CacheData.matrixDirectObstructionless != null) {
                CacheData.matrixDirectObstructionless.clear();
            } else {
                CacheData.matrixDirectObstructionless = new ArrayList<>();
            }

            // diffuse
            if (CacheData.matrixDiffuse != null) {
                CacheData.matrixDiffuse.clear();
            } else {
                CacheData.matrixDiffuse = new ArrayList<>();
            }

            // matrix
            if (CacheData.matrix != null) {
                CacheData.matrix.clear();
            } else {
                CacheData.matrix = new ArrayList<>();
            }

            mGLSurface.breakEnergyInterpolation();

            // reset the progress counter
            tview.setText(Integer.toString(0) + " %");
        }

        /**
         * The parameter named CacheData shadows the GlobalState field, so every CacheData in this
         * method is the list of five matrix lists from execute(). For each roof it clears the five
         * matrices, builds rings on that roof's horizon, and then per sampled week runs the
         * obstructed pass and then the obstructionless pass.
         */
        @Override
        protected List<MatricesWrapper> doInBackground(List<List<angleEfficiencyMatrix>> CacheData) {
            matrices.clear();

            for (Integer nowRoof = 0;nowRoof<howManyRoofs;nowRoof++) { // 1 Roof =  1 * 3D Computing section
                // clear period & clear months
                CacheData.get(0).get(nowRoof).clearEfficiencyMatrixPeriod();
                CacheData.get(0).get(nowRoof).clearEfficiencyMatrixMonths();

                //// obstructionless matrix
                CacheData.get(1).get(nowRoof).clearEfficiencyMatrixPeriod();
                CacheData.get(1).get(nowRoof).clearEfficiencyMatrixMonths();

                // matrixDiffuse
                CacheData.get(2).get(nowRoof).clearEfficiencyMatrixPeriod();
                CacheData.get(2).get(nowRoof).clearEfficiencyMatrixMonths();

                // matrixDirect
                CacheData.get(3).get(nowRoof).clearEfficiencyMatrixPeriod();
                CacheData.get(3).get(nowRoof).clearEfficiencyMatrixMonths();

                // matrixDirect-Obstructionless
                CacheData.get(4).get(nowRoof).clearEfficiencyMatrixPeriod();
                CacheData.get(4).get(nowRoof).clearEfficiencyMatrixMonths();

                // sun path and the rings used for diffuse radiation
                SunSmallGLUT sun = new SunSmallGLUT(3.0f, context);
                SunSmallGLUT rings[] = new SunSmallGLUT[9]; // rings, circles at 5-85 deg from the zenith
                for (int i = 0; i < 9; i++) rings[i] = new SunSmallGLUT(3.0f, context);

                CheckTimeZone day = new CheckTimeZone(); // day is the day when we calculating sun trajectory
                CheckTimeZone endDay = new CheckTimeZone();
                day.setFirstDayOfYear();
                endDay.setLastDayOfYear();
                // Days from the first to the last day of the year. Stepping by 7 samples about 52
                // days; with 364 days the indices are 0, 7, …, 357.
                int daysTotalInYear = endDay.daysAfter(day);

                // objects needed for angle matrix computing
                rings = drawRings(rings, CacheData.get(0).get(nowRoof).getHorizon()); // rings with horizon

                // total_length is later used for casting angles (vectors) to ring radiuses (projections)

                int indexOfDay;
                for (indexOfDay = 0; indexOfDay < daysTotalInYear; indexOfDay+=7) {
                    // Checked once per sampled week. On cancel it returns null before storing any
                    // wrapper.
                    if (isCancelled())
                        return null;

                    //////with horizon matrix
                    sun.clear_vectors();

                    sun = drawSunTrajectory(sun, day, CacheData.get(0).get(nowRoof).getLatitude(), CacheData.get(0).get(nowRoof).getLongitude(), CacheData.get(0).get(nowRoof).getHorizon());
                    // Roof slots are scaled by their module area. The whole-site slot passes 1.0
                    // and gets no diffuse list of its own beyond index 2.
                    if(nowRoof < (howManyRoofs-1)) // the last matrix is not scaled by the modules area
                        calculateOneDayEnergyAngleMatrix(sun, rings, CacheData.get(0).get(nowRoof), CacheData.get(2).get(nowRoof), CacheData.get(3).get(nowRoof), day, false, nModulesTimesGrossareaOnRoof.get(nowRoof)); // one day added
                    else
                        calculateOneDayEnergyAngleMatrix(sun, rings, CacheData.get(0).get(nowRoof), CacheData.get(2).get(nowRoof), CacheData.get(3).get(nowRoof), day, false, 1.0f); // one day added



                    //// clear vectors for next sun -> max energy
                    sun.clear_vectors();
                    // The second pass uses the obstructionless matrix's empty horizon and includes
                    // ring segments behind it (true). It writes only totals and direct, not
                    // diffuse.
                    sun = drawSunTrajectory(sun, day, CacheData.get(1).get(nowRoof).getLatitude(), CacheData.get(1).get(nowRoof).getLongitude(), CacheData.get(1).get(nowRoof).getHorizon());

                    if(nowRoof < (howManyRoofs-1))
                        calculateOneDayEnergyAngleMatrix(sun, rings, CacheData.get(1).get(nowRoof), null, CacheData.get(4).get(nowRoof), day, true, nModulesTimesGrossareaOnRoof.get(nowRoof));
                    else
                        calculateOneDayEnergyAngleMatrix(sun, rings, CacheData.get(1).get(nowRoof), null, CacheData.get(4).get(nowRoof), day, true, 1.0f);

                    day.roll(Calendar.DAY_OF_MONTH, 7); // one week later

                    // Each roof takes an equal share of 100. Example: 3 roofs, roof 1, day 182 of
                    // 364 give 33 + 16 = 49.
                    int percentDone = nowRoof * 100 / howManyRoofs;
                    percentDone += (indexOfDay * 100) / (daysTotalInYear*howManyRoofs);
                    // onProgressUpdate - updating progress
                    publishProgress(percentDone);

                }

                MatricesWrapper m = new MatricesWrapper();
                m.matrixWithHorizon = CacheData.get(0).get(nowRoof);
                m.matrixObstructionless = CacheData.get(1).get(nowRoof);
                m.matrixDiffuse = CacheData.get(2).get(nowRoof);
                m.matrixDirect = CacheData.get(3).get(nowRoof);
                m.matrixDirectObstructionless = CacheData.get(4).get(nowRoof);

                matrices.add(nowRoof,m);
            }

            return matrices;
        }

        /**
         * Ignores updates while the screen is stopped, and also when no fragment holds the
         * "dialog" tag.
         */
        @Override
        protected void onProgressUpdate(Integer progress) {
            if (activityStopped)
                return;

            ProgressDialogFragment progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
            if (progressDialog != null) {
                progressDialog.setProgressbar(progress);
            }
        }

		/**
		 * Restores the panel drawing and closes the dialog only when the screen is visible. It
		 * always refills the CacheData lists by index, applies the period to each matrix and
		 * recomputes the period sums. The wrapper at index roofspointingVectors.size(), the
		 * whole-site slot, is copied into the GL matrix, readings resume, and the building and
		 * placement screens are told to recompute.
		 */
		@Override
		protected void onPostExecute(List<MatricesWrapper> result) {
			if (!activityStopped) {
				if (iam.getType().equals("flatplate"))
					mGLSurface.setDrawingCollector(false, panelArrangement);
				else
					mGLSurface.setDrawingCollector(true, panelArrangement);
				closeProgressDialog();
			}
			for (int i = 0; i < howManyRoofs; i++) {
				CacheData.matrix.add(i, result.get(i).matrixWithHorizon);
				CacheData.matrixObstructionLess.add(i, result.get(i).matrixObstructionless);
				CacheData.matrixDiffuse.add(i, result.get(i).matrixDiffuse);
				CacheData.matrixDirect.add(i, result.get(i).matrixDirect);
				CacheData.matrixDirectObstructionless.add(i, result.get(i).matrixDirectObstructionless);
				CacheData.matrix.get(i).setStartDates(start);
				CacheData.matrix.get(i).setStopDates(stop);
				CacheData.matrixObstructionLess.get(i).setStartDates(start);
				CacheData.matrixObstructionLess.get(i).setStopDates(stop);
				CacheData.matrixDiffuse.get(i).setStartDates(start);
				CacheData.matrixDiffuse.get(i).setStopDates(stop);
				CacheData.matrixDirect.get(i).setStartDates(start);
				CacheData.matrixDirect.get(i).setStopDates(stop);
				CacheData.matrixDirectObstructionless.get(i).setStartDates(start);
				CacheData.matrixDirectObstructionless.get(i).setStopDates(stop);
				CacheData.matrixObstructionLess.get(i).getAngleEnergyPeriod();
				CacheData.matrix.get(i).getAngleEnergyPeriod();
				CacheData.matrixDirect.get(i).getAngleEnergyPeriod();
			}
			glSphereMatrix.copy(result.get(CacheData.roofspointingVectors.size()).matrixWithHorizon);
			CacheData.matrixGL = glSphereMatrix;
			CacheData.matrixGL.setStartDates(start);
			CacheData.matrixGL.setStopDates(stop);
			CacheData.matrixCalculated = true;
			mGLSurface.setMatrix();
			startEnergyReadings();
			mGLSurface.readEnergyMatrix();
			mGLSurface.continueEnergyInterpolation();
			// Results changed, so dependent screens must rebuild their values.
			CacheData.buildingRecalculateCGPT = true;
			CacheData.recalculatePanelsPlacement = true;
		}

		/**
		 * Leaves the matrices marked not calculated and the readouts frozen, and removes the
		 * dialog only if the screen is visible.
		 */
		@Override
		protected void onCancelled() {
			CacheData.matrixCalculated = false;
			stopEnergyReadings();
			if (!activityStopped)
				closeProgressDialog();
		}
	}

	/**
	 * Builds the same five yearly matrices without a panel model: direct energy uses the plain
	 * cosine to the orientation and each roof is scaled by its measured area. Started from
	 * onCreate when nothing is cached. At the end it clears any selected panel, so the screen
	 * shows plain orientation energy.
	 */
	private class CalculateAngleEfficiencyMatrix2 extends
			ThreadTask<List<List<angleEfficiencyMatrix>>, Integer, List<MatricesWrapper>> {

		/**
		 * Fixed at construction from the roof count plus the whole-site slot.
		 */
		private int howManyRoofs = CacheData.roofspointingVectors.size() + 1;
		private List<Float> mesuredRoofAreas = new ArrayList<Float>();
		final private double SUNCONSTANT = 135.3;

		private double airMass = 1;
		private float intensity = 0;
		private float intensity_diffuse = 0;
		final private double AIRMASS_F1 = 0.50572;
		final private double AIRMASS_F2 = 96.07995;
		final private double AIRMASS_F3 = -1.6364;
		final private double INTENSITY_F1 = 1;
		private double INTENSITY_F2 = 0.7;
		private double INTENSITY_F3 = 0.678;
		private double A_DIFFUSE = 0;
		private double X_DIFFUSE = 0;
		final private double MY_PI = 3.14159265358979323846;
		final private float FL_PI = (float) 3.14159265358979323846;
		/**
		 * Degrees-to-radians factor, equal to π/180.
		 */
		final private double DEG2RAD = ((2.0 * MY_PI) / 360.0);

		private CheckTimeZone malinkovitch = new CheckTimeZone(start.getYear(), 1, 3, 12);
		private float malinkovitchFactor = 0;
		private int malinkovitchDays = 0;
		private List<MatricesWrapper> matrices = new ArrayList<BatteryOptimization.MatricesWrapper>();

		private float total_length_of_rings = 0;

		/**
		 * Unlike the IAM task, it does not stop the readouts or switch the panel drawing. It only
		 * shows progress, loads the site parameters and empties the GlobalState lists.
		 */
		@Override
		protected void onPreExecute() {
			showProgressDialog();
			for (int i = 0; i < CacheData.roofsAreas.size(); i++) {
				float tmp = CacheData.roofsAreas.get(i).floatValue();
				mesuredRoofAreas.add(tmp);
			}
			
			CacheData.matrixCalculated = false;
			get_nasa_parameters(CacheData.latitude, CacheData.longitude);
			if (CacheData.matrixGL != null) {
				CacheData.matrixGL.clearEfficiencyMatrixPeriod();
				CacheData.matrixGL.clearEfficiencyMatrixMonths();
			}
			if (CacheData.matrixDirect != null)
				CacheData.matrixDirect.clear();
			else
				CacheData.matrixDirect = new ArrayList<angleEfficiencyMatrix>();
			if (CacheData.matrixObstructionLess != null)
				CacheData.matrixObstructionLess.clear();
			else
				CacheData.matrixObstructionLess = new ArrayList<angleEfficiencyMatrix>();
			if (CacheData.matrixDirectObstructionless != null)
				CacheData.matrixDirectObstructionless.clear();
			else
				CacheData.matrixDirectObstructionless = new ArrayList<angleEfficiencyMatrix>();
			if (CacheData.matrixDiffuse != null)
				CacheData.matrixDiffuse.clear();
			else
				CacheData.matrixDiffuse = new ArrayList<angleEfficiencyMatrix>();
			if (CacheData.matrix != null)
				CacheData.matrix.clear();
			else
				CacheData.matrix = new ArrayList<angleEfficiencyMatrix>();
		}

		/**
		 * Same ring geometry as the IAM task: nine points per ring at 45° steps, ending at 359°,
		 * with the last arc summed into total_length_of_rings.
		 */
		private SunSmallGLUT[] drawRings(SunSmallGLUT[] ring_of_sun, HorizonSmallGLUT horizonGLUT) {
			// horizon is projected on polar grid as data png06
			// south 0 and 360 -- phi = 0
			// west 90 -- phi = pi/2;
			// north 180 -- phi = pi;
			// east 270 -- phi=(3/2)*pi
			// but first quadrant on the xy graphics is in the upper right
			// corner, second in the upper left, third in lower left, fourth in
			// lower right -- as to angles in polar coordinates
			float x = 0;
			float y = 0;
			float z = 0;
			float tmp_length_of_rings = 0;
			total_length_of_rings = 0;
			float temp[] = { x, y, z };
			final float r = 10;
			double degTheta = 5;
			for (int ring_nr = 0; ring_nr < ring_of_sun.length; ring_nr++) {
				double myTheta = degTheta * DEG2RAD;
				float segm_area = (float) ((2 * MY_PI * 10 * Math.sin(myTheta)) * 45.0 / 360.0);
				ring_of_sun[ring_nr].clear_vectors();
				// ring nr is the number of ring of sun trajectories passing
				// from the dome
				for (double i = 0; i <= 360; i += 45) {
					double degPhi = i;
					if (degPhi >= 360)
						degPhi = 359;
					y = (float) (r * Math.sin(myTheta) * Math.cos(degPhi * DEG2RAD));
					x = (float) (r * Math.sin(myTheta) * Math.sin(degPhi * DEG2RAD));
					z = (float) (r * Math.cos(myTheta));
					temp[0] = x;
					temp[1] = y;
					temp[2] = z;
					// length of segment named "rings"
					tmp_length_of_rings = (float) ((2 * MY_PI * 10 * Math.sin(myTheta)) * degPhi / 360.0);
					ring_of_sun[ring_nr].add_one_point(temp, false, horizonGLUT, tmp_length_of_rings, segm_area);
				}
				total_length_of_rings += tmp_length_of_rings;
				ring_of_sun[ring_nr].correctCrossings(horizonGLUT);
				ring_of_sun[ring_nr].setFinishedSunTrajectory(horizonGLUT);
				degTheta += 10;
			}
			return ring_of_sun;
		}

		/**
		 * Sums the positive cosine projection of each ring segment midpoint on n times its
		 * arc-length step, divided by total ring length. BEHIND segments are skipped unless
		 * EnableBehind is set.
		 */
		private float projection_of_rings_on_the_panel(SunSmallGLUT[] ring_of_sun, vector3D n, boolean EnableBehind) {
			Float length = (float) 0.0;
			for (int drawns = 0; drawns < ring_of_sun.length; drawns++) {

				List<Integer> ring_PointsFrontBehind = ring_of_sun[drawns].getPointsFrontBehind();
				List<vector3D> vectors = ring_of_sun[drawns].get_vectors();
				List<Float> times = ring_of_sun[drawns].getPointsTimes();
				vector3D horizontal_vector;
				Float tmp_length = (float) 0.0;
				// go over all points after sunrise
				for (int i = 0; i < vectors.size() - 1; i++) {
					if ((!ring_PointsFrontBehind.get(i).equals(ring_of_sun[drawns].BEHIND)) || EnableBehind) {
						// calculate the dot product of frontal initial and
						// final position
						Float deltaT = times.get(i + 1) - times.get(i);
						horizontal_vector = vectors.get(i);
						horizontal_vector = horizontal_vector.sum(vectors.get(i + 1));
						horizontal_vector = horizontal_vector.mult((float) 0.05);

						tmp_length = horizontal_vector.scalarProduct(n);

						tmp_length = tmp_length * deltaT;
					} else
						continue;
					if (tmp_length > 0)
						length = length + tmp_length;
				}
			}
			return length / total_length_of_rings;
		}

		/**
		 * The parameter named start shadows the activity's start field, so the date moved here is
		 * the caller's sliding day, never the chosen period start.
		 */
		private SunSmallGLUT drawSunTrajectory(SunSmallGLUT ring_of_sun, CheckTimeZone start, double latitude,
				double longitude, HorizonSmallGLUT horizonGLUT) {
			float x = 0;
			float y = 0;
			float z = 0;
			start.setup_time(start.getYear(), start.getMonth(), start.getDay(), 0);
			Sunpos sp;
			float temp[] = { x, y, z };
			final float r = 10;
			int it = 0;
			for (it = 0; it < 25; it++) {
				sp = new Sunpos(start.getYear(), start.getMonth(), start.getDay(), start.getTimeDec(),
						start.get_time_zone_offset(), latitude, longitude);
				sp.logSunEphem();
				sp.logSunpos();
				double degTheta = sp.getZenith();
				double degPhi = sp.getAzimuth();
				x = (float) (r * Math.sin(degTheta) * Math.sin(degPhi));
				y = (float) (r * Math.sin(degTheta) * Math.cos(degPhi));
				z = (float) (r * Math.cos(degTheta));
				temp[0] = x;
				temp[1] = y;
				temp[2] = z;
				ring_of_sun.add_one_point(temp, false, horizonGLUT, (float) start.getTimeDec(), (float) 1.0);
				if (it < 24)
					start.roll(Calendar.HOUR_OF_DAY, 1);
			}
			ring_of_sun.correctCrossings(horizonGLUT);
			ring_of_sun.setFinishedSunTrajectory(horizonGLUT);
			start.roll(Calendar.DATE, -1);
			return ring_of_sun;
		}

		/**
		 * Same air-mass and intensity formula as the IAM task, with the angle converted by
		 * DEG2RAD.
		 */
		private void energyAfterAtmosphere(float degTheta) {

			// degTheta in degrees

			// airmass as a function of theta
			airMass = 1. / (Math.cos(degTheta * DEG2RAD) + AIRMASS_F1 * Math.pow(AIRMASS_F2 - degTheta, AIRMASS_F3));
			intensity = (float) (SUNCONSTANT * (Math.pow(INTENSITY_F2, Math.pow(airMass, INTENSITY_F3))));
		}

		private void malink(CheckTimeZone now) {
			malinkovitchDays = now.daysAfter(malinkovitch);
			// yearly variation of the sun's intensity, largest at the reference date
			malinkovitchFactor = (float) Math.cos(malinkovitchDays * 2.0f * FL_PI / 365.0f);
			malinkovitchFactor *= 0.068f;
			intensity *= malinkovitchFactor + 1;
		}

		// returns [0] direct + diffuse, [1] diffuse
		private float[] calculateOneDayEnergy(SunSmallGLUT sunTrajectory, SunSmallGLUT[] rings, vector3D n,
				CheckTimeZone actual_time, boolean EnableBehind, Float factorMeasures) {
			// Diffuse share for this orientation from the rings, applied after the diffuse sum.
			Float proj_length = projection_of_rings_on_the_panel(rings, n, EnableBehind);
			List<Float> horizontal_distance = new ArrayList<Float>();
			List<Float> horizontal_time = new ArrayList<Float>();
			List<Float> horizontal_angles = new ArrayList<Float>();
			float tmpAngle;
			float tmp;
			vector3D horizontal_vector;
			List<vector3D> vectors = sunTrajectory.get_vectors();
			List<Float> times = sunTrajectory.getPointsTimes();
			if (times.get(times.size() - 1) < 1e-4)
				times.set(times.size() - 1, (float) 24.0);
			List<Integer> SunPointsFrontBehind = sunTrajectory.getPointsFrontBehind();
			Float energy = (float) 0;
			Float energy_diffuse = (float) 0;

			// calculate the energy for time and direction
			// go over all points after sunrise
			for (int i = 0; i < vectors.size() - 1; i++) {
				if (SunPointsFrontBehind.get(i).equals(sunTrajectory.BEHIND)) {
					float before = vectors.get(i).getDegTheta();
					float after = vectors.get(i + 1).getDegTheta();
					if ((before > 90) && (after < 90)) {
						Float deltaT = times.get(i + 1) - times.get(i);
						if ((deltaT < -22.0) && (deltaT > -24.0))
							deltaT += 24;
						if (deltaT > 1.01)
							deltaT = (float) 1.0;
						// Only the part of dt above the horizon counts. Example: theta 93 → 87
						// with dt 1 gives 1 × 3/6 = 0.5 h.
						Float length = deltaT * (90 - after) / (before - after);
						intensity_diffuse = (float) (A_DIFFUSE * 2.0
								* Math.pow(Math.sin((90 - after) * DEG2RAD / 2.0), X_DIFFUSE));
						energy_diffuse += intensity_diffuse * length;
					} else if ((before < 90) && (after > 90)) {
						Float deltaT = times.get(i + 1) - times.get(i);
						if ((deltaT < -22.0) && (deltaT > -24.0))
							deltaT += 24;
						if (deltaT > 1.01)
							deltaT = (float) 1.0;
						Float length = deltaT * (90 - before) / (after - before);
						intensity_diffuse = (float) (A_DIFFUSE * 2.0
								* Math.pow(Math.sin((90 - before) * DEG2RAD / 2.0), X_DIFFUSE));
						energy_diffuse += intensity_diffuse * length;
					} // np. 86 i 86.01
					else if ((before < 90) && (after < 90)) {
						Float deltaT = times.get(i + 1) - times.get(i);
						if ((deltaT < -22.0) && (deltaT > -24.0))
							deltaT += 24;
						if (deltaT > 1.01) {
							deltaT = (float) 1.0;
						}
						horizontal_vector = vectors.get(i);
						horizontal_vector = horizontal_vector.sum(vectors.get(i + 1));
						horizontal_vector = horizontal_vector.mult((float) 0.05);
						intensity_diffuse = (float) (A_DIFFUSE * 2.0 * Math
								.pow(Math.cos(horizontal_vector.getRadTheta()), X_DIFFUSE));
						energy_diffuse += intensity_diffuse * deltaT;
					}
					// e.g. in the morning first point 0.00
					// second 1.00 and third 17:05
				} else {
					// front
					horizontal_vector = vectors.get(i);
					horizontal_vector = horizontal_vector.sum(vectors.get(i + 1));
					horizontal_vector = horizontal_vector.mult((float) 0.05);
					// mnozymy czas na jaki jest przedzial (zmienia sie liniowo)
					// mnozymy moc wiazki
					// mnozymy kosinus kata miedzy panelem a padajaca wiazka
					// get the time!!!
					Float deltaT = times.get(i + 1) - times.get(i);
					if ((deltaT < -22.0) && (deltaT > -24.0))
						deltaT += 24;
					if (deltaT > 1.01) {
						deltaT = (float) 1.0;
					}
					// Altitude from the scaled midpoint; scaling does not change its angle.
					tmpAngle = horizontal_vector.getDegTheta();
					energyAfterAtmosphere(tmpAngle);
					malink(actual_time);
					tmp = deltaT * intensity;
					// The plain cosine between the sun midpoint and the unit orientation replaces
					// the IAM efficiency used by the other task.
					tmp = tmp * horizontal_vector.scalarProduct(n);
					if (tmp > 0)
						energy += tmp;
					intensity_diffuse = (float) (A_DIFFUSE * 2.0 * Math
							.pow(Math.cos(horizontal_vector.getRadTheta()), X_DIFFUSE));
					energy_diffuse += intensity_diffuse * deltaT;
				}
			}
			energy_diffuse *= proj_length;

			// multiply by the vlaue measured by photodiode at the same time
			return new float[] { (energy + energy_diffuse) * factorMeasures, energy_diffuse * factorMeasures };

		}

		/**
		 * Adds one day for 19 tilts × 36 azimuths into the obstructed total, its diffuse share and
		 * total minus diffuse. Each of the three matrices then counts the day.
		 */
		private void calculateOneDayEnergyAngleMatrix(SunSmallGLUT ring_gluts, SunSmallGLUT[] rings,
				angleEfficiencyMatrix matrixWhithHorizon, angleEfficiencyMatrix matrixDiffuse,
				angleEfficiencyMatrix matrixDirect, CheckTimeZone actual_time, Float factorMeasures) {
			vector3D n_int = new vector3D();
			for (float alphaInitial = 0.0f; alphaInitial < 185.0f; alphaInitial += 10.0f) {
				for (float fiInitial = 0.0f; fiInitial < 355.0f; fiInitial += 10.0f) {
					n_int.setVecFromAngles(alphaInitial, fiInitial);
					float[] oneDayEnergy = calculateOneDayEnergy(ring_gluts, rings, n_int.normuj(), actual_time, false,
							factorMeasures);
					matrixWhithHorizon.addEnergyAtAngle(alphaInitial, fiInitial, oneDayEnergy[0], actual_time);
					matrixDiffuse.addEnergyAtAngle(alphaInitial, fiInitial, oneDayEnergy[1], actual_time);
					matrixDirect.addEnergyAtAngle(alphaInitial, fiInitial, oneDayEnergy[0] - oneDayEnergy[1],
							actual_time);
				}
			}
			matrixWhithHorizon.incremetDaysSummed(actual_time);
			matrixDiffuse.incremetDaysSummed(actual_time);
			matrixDirect.incremetDaysSummed(actual_time);
		}

		/**
		 * Obstructionless version: ring segments behind the horizon are included and only the
		 * total and total minus diffuse are written.
		 */
		private void calculateOneDayEnergyAngleMatrixObstructionless(SunSmallGLUT ring_gluts, SunSmallGLUT[] rings,
				angleEfficiencyMatrix matrixObstructionLess, angleEfficiencyMatrix matrixDirectObstructionless,
				CheckTimeZone actual_time, Float factorMeasures) {
			vector3D n_int = new vector3D();
			for (float alphaInitial = 0.0f; alphaInitial < 185.0f; alphaInitial += 10.0f) {
				for (float fiInitial = 0.0f; fiInitial < 355.0f; fiInitial += 10.0f) {
					n_int.setVecFromAngles(alphaInitial, fiInitial);
					float[] oneDayEnergy = calculateOneDayEnergy(ring_gluts, rings, n_int.normuj(), actual_time, true,
							factorMeasures);
					matrixObstructionLess.addEnergyAtAngle(alphaInitial, fiInitial, oneDayEnergy[0], actual_time);
					matrixDirectObstructionless.addEnergyAtAngle(alphaInitial, fiInitial,
							oneDayEnergy[0] - oneDayEnergy[1], actual_time);
				}
			}
			matrixObstructionLess.incremetDaysSummed(actual_time);
			matrixDirectObstructionless.incremetDaysSummed(actual_time);
		}

		/**
		 * Same grid lookup and byte order as the IAM task's method, with A_DIFFUSE multiplied by
		 * 100.
		 */
		private void get_nasa_parameters(double latitude, double longitude) {
			int i, j;
			i = (int) Math.round((latitude - 0.5) + 90);
			j = (int) Math.round((longitude - 0.5) + 180);
			AssetManager assetManager = context.getAssets();
			InputStream isF2;
			InputStream isF3;
			InputStream isA;
			InputStream isx;

			try {
				isF2 = assetManager.open("direct_A.par");
				isF3 = assetManager.open("direct_x.par");
				isA = assetManager.open("diffuse_A.par");
				isx = assetManager.open("diffuse_x.par");
				byte buf[] = new byte[4];
				int i1 = 0, i2 = 0, i3 = 0, i4 = 0;
				isF2.skip((i * 360 + j) * 4);
				isF3.skip((i * 360 + j) * 4);
				isA.skip((i * 360 + j) * 4);
				isx.skip((i * 360 + j) * 4);

				isF2.read(buf);
				i1 = buf[0] & 0xff;
				i2 = buf[1] & 0xff;
				i3 = buf[2] & 0xff;
				i4 = buf[3] & 0xff;
				int intb = (int) ((i1 << 24) | (i2 << 16) | (i3 << 8) | i4);
				INTENSITY_F2 = Float.intBitsToFloat(intb);
				isF3.read(buf);
				i1 = buf[0] & 0xff;
				i2 = buf[1] & 0xff;
				i3 = buf[2] & 0xff;
				i4 = buf[3] & 0xff;
				intb = (int) ((i1 << 24) | (i2 << 16) | (i3 << 8) | i4);
				INTENSITY_F3 = Float.intBitsToFloat(intb);
				isA.read(buf);
				i1 = buf[0] & 0xff;
				i2 = buf[1] & 0xff;
				i3 = buf[2] & 0xff;
				i4 = buf[3] & 0xff;
				intb = (int) ((i1 << 24) | (i2 << 16) | (i3 << 8) | i4);
				A_DIFFUSE = Float.intBitsToFloat(intb);
				A_DIFFUSE = A_DIFFUSE * 100;
				isx.read(buf);
				i1 = buf[0] & 0xff;
				i2 = buf[1] & 0xff;
				i3 = buf[2] & 0xff;
				i4 = buf[3] & 0xff;
				intb = (int) ((i1 << 24) | (i2 << 16) | (i3 << 8) | i4);
				X_DIFFUSE = Float.intBitsToFloat(intb);

				isF2.close();
				isF3.close();
				isA.close();
				isx.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onCancelled() {
			CacheData.matrixCalculated = false;
			stopEnergyReadings();
			if (!activityStopped)
				closeProgressDialog();
		}

		public CalculateAngleEfficiencyMatrix2(Activity activity) {
			super(activity);
		}
		/**
		 * For each roof slot it clears the five matrices, draws rings on the slot's horizon and
		 * samples one day per week. Each sample runs the obstructed and then the obstructionless
		 * pass, scaled by the roof's measured area (1.0 for the whole-site slot). Wrappers are
		 * returned in slot order.
		 */
		@Override
		protected List<MatricesWrapper> doInBackground(List<List<angleEfficiencyMatrix> >   matricesNonEmpy) {
			matrices.clear();
			for(int i=0; i< howManyRoofs; i++){
				matricesNonEmpy.get(0).get(i).clearEfficiencyMatrixPeriod();
				matricesNonEmpy.get(0).get(i).clearEfficiencyMatrixMonths();
				matricesNonEmpy.get(1).get(i).clearEfficiencyMatrixPeriod();
				matricesNonEmpy.get(1).get(i).clearEfficiencyMatrixMonths();
				matricesNonEmpy.get(2).get(i).clearEfficiencyMatrixPeriod();
				matricesNonEmpy.get(2).get(i).clearEfficiencyMatrixMonths();
				matricesNonEmpy.get(3).get(i).clearEfficiencyMatrixPeriod();
				matricesNonEmpy.get(3).get(i).clearEfficiencyMatrixMonths();
				matricesNonEmpy.get(4).get(i).clearEfficiencyMatrixPeriod();
				matricesNonEmpy.get(4).get(i).clearEfficiencyMatrixMonths();


				SunSmallGLUT sunEphemerides = new SunSmallGLUT( 3.0f,context);
				SunSmallGLUT ring[] = new SunSmallGLUT[9];	// 9 horizontal rings
				for(int j=0; j< 9; j++)
					ring[j] = new SunSmallGLUT(3.0f,context);
				CheckTimeZone sliding_time = new CheckTimeZone();
				CheckTimeZone last = new CheckTimeZone();
				sliding_time.setFirstDayOfYear();
				last.setLastDayOfYear();
				int days_after_simulation_day_zero = last.daysAfter(sliding_time);

				ring=drawRings(ring, matricesNonEmpy.get(0).get(i).getHorizon());

				for(int day=0; day<days_after_simulation_day_zero; day+=7){	//simulation over whole year, with step of per week,
					if(isCancelled())
						return null;
					sunEphemerides.clear_vectors();
					sunEphemerides = drawSunTrajectory( sunEphemerides, sliding_time, matricesNonEmpy.get(0).get(i).getLatitude(), matricesNonEmpy.get(0).get(i).getLongitude(), matricesNonEmpy.get(0).get(i).getHorizon() );


					float pannel_area = 1.0f;
					// Roof slots index mesuredRoofAreas, so roofsAreas needs an entry for every
					// roof vector.
					if(i<howManyRoofs-1)		// separate area for every roof
						pannel_area = mesuredRoofAreas.get(i);

					// run with horizon obstruction
					calculateOneDayEnergyAngleMatrix(sunEphemerides, ring,
							matricesNonEmpy.get(0).get(i),
							matricesNonEmpy.get(2).get(i),
							matricesNonEmpy.get(3).get(i),
							sliding_time, pannel_area);		


					sunEphemerides.clear_vectors();
					sunEphemerides = drawSunTrajectory( sunEphemerides, sliding_time, matricesNonEmpy.get(1).get(i).getLatitude(), matricesNonEmpy.get(1).get(i).getLongitude(), matricesNonEmpy.get(1).get(i).getHorizon() );

					// run without obstruction
					calculateOneDayEnergyAngleMatrixObstructionless(sunEphemerides, ring,
							matricesNonEmpy.get(1).get(i),
							matricesNonEmpy.get(4).get(i),
							sliding_time, pannel_area);				// panel area

					sliding_time.roll(Calendar.DATE, 7);
					// Same percentage split as the IAM task: equal shares per slot plus the
					// progress through the year.
					publishProgress( 100*i/howManyRoofs + (100*day/(howManyRoofs*days_after_simulation_day_zero)) );
				}
				//	one year calculated
				MatricesWrapper wrapper = new MatricesWrapper();
				wrapper.matrixWithHorizon = matricesNonEmpy.get(0).get(i);
				wrapper.matrixObstructionless = matricesNonEmpy.get(1).get(i);
				wrapper.matrixDiffuse = matricesNonEmpy.get(2).get(i);
				wrapper.matrixDirect = matricesNonEmpy.get(3).get(i);
				wrapper.matrixDirectObstructionless=matricesNonEmpy.get(4).get(i);
				matrices.add(i,wrapper);

			}
			return matrices;
		}

		@Override
		protected void onProgressUpdate(Integer procentDone){
			if(!activityStopped) {
				ProgressDialogFragment newFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
				if (newFragment != null) {
					newFragment.setProgressbar(procentDone);
				}
			}
		}

		/**
		 * Closes the dialog when visible, stores all slots in GlobalState with the current period
		 * and publishes the whole-site matrix to the GL surface. It then clears the static and
		 * cached panel and resets rotation and drawing to a plain panel.
		 */
		@Override
		protected void onPostExecute(List<MatricesWrapper> matrices){
			if(!activityStopped) {
				closeProgressDialog();	
			}
			for(int i=0; i< howManyRoofs; i++){
				CacheData.matrix.add(i, matrices.get(i).matrixWithHorizon);
				CacheData.matrixObstructionLess.add(i, matrices.get(i).matrixObstructionless);
				CacheData.matrixDiffuse.add(i, matrices.get(i).matrixDiffuse);
				CacheData.matrixDirect.add(i, matrices.get(i).matrixDirect);
				CacheData.matrixDirectObstructionless.add(i,matrices.get(i).matrixDirectObstructionless);
				CacheData.matrix.get(i).setStartDates(start);
				CacheData.matrix.get(i).setStopDates(stop);
				CacheData.matrixObstructionLess.get(i).setStartDates(start);
				CacheData.matrixObstructionLess.get(i).setStopDates(stop);
				CacheData.matrixDiffuse.get(i).setStartDates(start);
				CacheData.matrixDiffuse.get(i).setStopDates(stop);
				CacheData.matrixDirect.get(i).setStartDates(start);
				CacheData.matrixDirect.get(i).setStopDates(stop);
				CacheData.matrixDirectObstructionless.get(i).setStartDates(start);
				CacheData.matrixDirectObstructionless.get(i).setStopDates(stop);
				CacheData.matrixObstructionLess.get(i).getAngleEnergyPeriod();
				CacheData.matrix.get(i).getAngleEnergyPeriod();
				CacheData.matrixDirect.get(i).getAngleEnergyPeriod();
			}
			glSphereMatrix.copy(matrices.get(CacheData.roofspointingVectors.size()).matrixWithHorizon );

			CacheData.matrixGL = glSphereMatrix;
			CacheData.matrixGL.setStartDates(start) ;
			CacheData.matrixGL.setStopDates(stop);
			CacheData.matrixCalculated=true;

			mGLSurface.setMatrix();
			BatteryOptimization.startEnergyReadings();
			mGLSurface.readEnergyMatrix();

			iam=null;
			CacheData.iam=null;
			Log.i("WYWAL","iam=null");
			panelArrangement=0;
			mGLSurface.setDrawingCollector(false,panelArrangement);
			return;
		}

	}

	
    // Nested private class
	private class CalculateDailyEnergyCurves2 extends ThreadTask< List<TimeEfficiencyCurves> , Integer, List<TimeEfficiencyCurves> > {
		public CalculateDailyEnergyCurves2(Activity activity) {
			super(activity);
		}
		private final double SUNCONSTANT = 135.3;

		/**
		 * total_length_of_rings is set by drawRings; the projections divide by it.
		 */
		private float intensity_diffuse,total_length_of_rings;

		/**
		 * Set in onPreExecute from the panel gross area times the module count.
		 */
		private float nModulesTimesGrossarea=1.0f;
		private double airMass= 1.0;
		private float intensity=0.0f;
		private final double AIRMASS_F1 = 0.50572;
		private final double AIRMASS_F2 = 96.07995;
		private final double AIRMASS_F3 =-1.6364;


		private final double INTENSITY_F1 = 1.0;
		private double INTENSITY_F2 = 0.7; // direct beam intensity
		private double INTENSITY_F3 = 0.678;

		private double A_DIFFUSE = 0.0;
		private double X_DIFFUSE = 0.0;

		private final double MY_PI = 3.14159265358979323846;
		private final float FL_PI = 3.1415927f;
		private final double DEG2RAD = MY_PI/180.0;
		
		/**
		 * Same axis construction as the matrix task. Here Norm is the panel normal and Dis the
		 * zenith (0,0,1) passed by the callers. height is the normal's polar angle and direction
		 * its azimuth. The vectors passed as solar1/solar2 are overwritten in place only in the
		 * near-horizontal branch.
		 */
		float efficiency_for_incidence_angle(vector3D r, vector3D Norm, vector3D solar1, vector3D solar2, vector3D Dis, float direction, float height){
			if (height>2 && height<178) {
				solar1 = Dis.vectorProduct(Norm);
				solar1.norm();
				solar2 = Norm.vectorProduct(solar1);
				solar2.norm();
			} else {
				// panel close to horizontal: axes taken from the panel direction
				if(direction<(360.0f-(90.0f)))
					solar1.setVecFromAngles( 90.f, direction+90.f);
				else
					solar1.setVecFromAngles( 90.f, direction-270.f);	
				if(height<=90)
					solar2.setVecFromAngles( 90.f-height, direction+180.f);		
				else
					solar2.setVecFromAngles( height-90.0f, direction);		
				solar1.norm();
				solar2.norm();
			}

			return(iam.getIAMvalue( r.scalarProduct(solar1) , r.scalarProduct(solar2), r.scalarProduct(Norm) ) );
		}

		/**
		 * Plain diffuse share: the sum of positive midpoint·Norm products times the arc-length
		 * step, over ring segments not behind the horizon, divided by total ring length.
		 */
		private float projection_of_rings_on_the_panel(SunSmallGLUT ring[], vector3D Norm){
			vector3D temp;
			Float projection = 0.f; 
			for(int r=0; r<ring.length; r++){
				List<Integer> s = ring[r].getPointsFrontBehind();
				List<vector3D> v = ring[r].get_vectors();		// each point of ring
				List<Float> tt = ring[r].getPointsTimes();
				for(int i=0; i<v.size()-1; i++){
					if(s.get(i).equals(ring[r].BEHIND)) continue;	// segment hidden behind the horizon
					Float x = tt.get(i+1) - tt.get(i);
					temp = v.get(i).sum(v.get(i+1));
					temp = temp.mult(0.005f);						// midpoint of the segment, scaled down
					float contribution = temp.scalarProduct(Norm);
					contribution*=x;
					if(contribution>0)projection += contribution; 
				}
			}
			return projection/total_length_of_rings;
		}	


		/**
		 * IAM diffuse share: the IAM efficiency of each visible segment midpoint times its arc
		 * step, counted when the midpoint is on the front side of Reflection, the panel normal.
		 */
		private float projection_of_rings_on_the_panel_IAM(SunSmallGLUT ring[],vector3D Reflection,vector3D Norm,vector3D solar1,vector3D solar2, float direction, float height){
			vector3D temp;
			Float projection = 0.f;
			for(int r=0; r<ring.length; r++){
				List<Integer> s = ring[r].getPointsFrontBehind();
				List<vector3D> v = ring[r].get_vectors();		// each point of ring
				List<Float> tt = ring[r].getPointsTimes();
				for(int i=0; i<v.size()-1; i++){
					if(s.get(i).equals(ring[r].BEHIND)) continue;	// segment hidden behind the horizon
					float x = tt.get(i+1) - tt.get(i);
					temp = v.get(i).sum(v.get(i+1));
					temp = temp.mult(0.05f);						// midpoint of the segment, scaled down
					float contribution = efficiency_for_incidence_angle( temp, Reflection, Norm, solar1, solar2 ,direction, height);
					contribution*=x;
					float reflectionProduct = temp.scalarProduct(Reflection);	
					if(reflectionProduct>0)projection += contribution;
				}
			}
			return projection/total_length_of_rings;
		}	

		private SunSmallGLUT drawSunTrajectory(SunSmallGLUT sunEphemerides, CheckTimeZone sliding_time, double lat, double lng, HorizonSmallGLUT horizon ){		// sunEphemerides keeps ephemerides for all points in time during simulated day
			sliding_time.setup_time( sliding_time.getYear(), sliding_time.getMonth(), sliding_time.getDay(), 0 );
			float r[]=new float[3];
			for(int h=0; h<25; h++){		// one point per hour of the simulated day
				Sunpos sp = new Sunpos(	 sliding_time.getYear(),
										 sliding_time.getMonth(),
										 sliding_time.getDay(),
										 sliding_time.getTimeDec(),
										 sliding_time.get_time_zone_offset(),
										 lat,
										 lng );
				sp.logSunEphem();
				sp.logSunpos();
				double z=sp.getZenith(), as=sp.getAzimuth();

				r[0] = (float) (10.0 * Math.sin(z)*Math.sin(as));
				r[1] = (float) (10.0 * Math.sin(z)*Math.cos(as));
				r[2] = (float) (10.0 * Math.cos(z));

				sunEphemerides.add_one_point(r,false, horizon, (float) sliding_time.getTimeDec(), (float) 1 );
				if(h<24)
					sliding_time.roll(Calendar.HOUR_OF_DAY, 1);
			}	
			sunEphemerides.correctCrossings( horizon );
			sunEphemerides.setFinishedSunTrajectory(horizon);
			sliding_time.roll(Calendar.DATE, -1);

			return sunEphemerides;
		}

		/**
		 * Nine rings from 5° to 85° from the zenith, nine points each, with the last arc added to
		 * total_length_of_rings; the same layout as the matrix tasks.
		 */
		private SunSmallGLUT[] drawRings(SunSmallGLUT[] one_day_ephemerides_ring, HorizonSmallGLUT horizon ){
			float[] r = new float[3];
			float arc1 = 0.f;
			total_length_of_rings = 0.f;
			arc1=0;
			double start_stopnie_lat_zenith = 5;

			for(int j=0; j< one_day_ephemerides_ring.length; j++ ){
				double sin = Math.sin( start_stopnie_lat_zenith * DEG2RAD );
				float dif_rad = (float) (sin * (2 * 10 * MY_PI) * 45 / 360 );
				one_day_ephemerides_ring[j].clear_vectors();
				for(double deg = 0.f; deg <= 360.f; deg+=45.f ){
					if(deg>=360.f)deg=359.f;
					sin = Math.sin( start_stopnie_lat_zenith * DEG2RAD );
					double zenith = start_stopnie_lat_zenith,
					azimuth = deg;
					r[0] = (float) (10.0 * sin*Math.sin(azimuth*DEG2RAD));
					r[1] = (float) (10.0 * sin*Math.cos(azimuth*DEG2RAD));
					r[2] = (float) (10.0 * Math.cos(zenith*DEG2RAD));
					arc1 = (float) (sin * (2 * 10 * MY_PI) * deg / 360.f );
					one_day_ephemerides_ring[j].add_one_point( r, false ,  horizon, arc1, dif_rad );
				}
				total_length_of_rings += arc1;
				one_day_ephemerides_ring[j].correctCrossings( horizon );
				one_day_ephemerides_ring[j].setFinishedSunTrajectory(horizon);
				start_stopnie_lat_zenith+=10.f;
			}

			return one_day_ephemerides_ring;
		}

		/**
		 * Air mass from the zenith angle in degrees, then intensity = 135.3 × F2^(airMass^F3),
		 * computed in two pow steps.
		 */
		private void energyAfterAtmosphere(float zenith){
			double dZ=(double) zenith;	

			airMass = 1.0 / ( Math.cos( dZ * DEG2RAD ) + AIRMASS_F1 * ( Math.pow( AIRMASS_F2 - dZ , AIRMASS_F3 ) ) );				

			double g = Math.pow(  airMass, INTENSITY_F3 );
			g = Math.pow( INTENSITY_F2 , g );

			intensity= (float) (SUNCONSTANT * g);
		}	// koniec energyAfterAtmosphere

		/**
		 * Reference day for malink: day 3 of month 1 of start's year at 12.0.
		 */
		private CheckTimeZone malinkovitch = new CheckTimeZone( start.getYear() ,1, 3, 12.0 );

		private float malinkovitchFactor = 0.0f;
		private int malinkovitchDays = 0;
		/**
		 * Scales intensity by 1 + 0.068·cos(2π·days/365) for the sampled day.
		 */
		private void malink( CheckTimeZone sliding ){
			// yearly variation of the sun's intensity, counted from the reference day
			malinkovitchDays=sliding.daysAfter(malinkovitch);
			malinkovitchFactor = (float) Math.cos( (float) malinkovitchDays * (2.0f * FL_PI ) / (365.0f) );
			malinkovitchFactor *= 0.068f;
			intensity *= (1 + malinkovitchFactor) ;
		}

		/**
		 * Adds one point per hour segment to the curves at the segment's mid time, for example
		 * 10.5 between 10 and 11. Each point holds total and diffuse power times the roof area,
		 * filed under the 0-based month. These are intensities at that time, not energy summed
		 * over dt.
		 */
		private void calculateOneDayEnergy(SunSmallGLUT sunEphemerides, SunSmallGLUT ring[], vector3D normal, TimeEfficiencyCurves matr, CheckTimeZone time){
			
			Float intensity_ByRings_Projection = projection_of_rings_on_the_panel( ring, normal );
			
			List<vector3D> v = sunEphemerides.get_vectors();
			List<Float> t = sunEphemerides.getPointsTimes();
			int sizeT=t.size()-1;
			if(t.get(sizeT)<0.0001){
				t.set(sizeT,24.f);
			}			
			List<Integer> s = sunEphemerides.getPointsFrontBehind();
			for(int i=0; i<v.size()-1; i++){
				float xo;

				// Hidden segments have no direct part (xo = 0). The diffuse part depends on
				// whether the step crosses the horizon, and is 0 when both points are below it.
				if(s.get(i).equals(sunEphemerides.BEHIND)){ // segment behind the horizon: diffuse light only

					float ht1 = v.get(i).getDegTheta();
					float ht2 = v.get(i+1).getDegTheta();

					if(ht1>90.f && ht2<90.f){
						float sinn = 90.f-ht2;
						intensity_diffuse = (float) ( A_DIFFUSE * 2.0 * ( Math.pow( Math.sin( sinn * DEG2RAD / 2.0 ), X_DIFFUSE ) ) );
					} else if(ht1<90.f && ht2>90.f){
						float sinn = 90.f-ht1;
						intensity_diffuse = (float) ( A_DIFFUSE * 2.0 * ( Math.pow( Math.sin( sinn * DEG2RAD / 2.0 ), X_DIFFUSE ) ) );
					} else if(ht1<90.f && ht2<90.f){
						vector3D temp = v.get(i).sum(v.get(i+1)).mult(0.05f);
						intensity_diffuse = (float) ( A_DIFFUSE * 2.0 * (Math.pow( Math.cos( temp.getRadTheta() ), X_DIFFUSE ) ) );
					} else if(ht1>90.f && ht2>90.f){
						intensity_diffuse = 0.f;
					}
					xo = 0.f;
				} else {
					vector3D temp = v.get(i).sum(v.get(i+1)).mult(0.05f);		// position of the sun half way along the arc
					energyAfterAtmosphere( temp.getDegTheta() );
					malink( time );

					// A negative cosine means the sun is behind the panel, so direct power is set
					// to 0.
					xo = temp.scalarProduct(normal) * intensity;
					if(xo<0)
						xo=0;
					intensity_diffuse = (float) ( A_DIFFUSE * 2.0 * (Math.pow( Math.cos( temp.getRadTheta() ), X_DIFFUSE ) ) );
				}

				float tmpInt = intensity_diffuse * intensity_ByRings_Projection;

				matr.insertPointIntoList((t.get(i+1)+t.get(i))/2.f,
										 (xo + tmpInt)* matr.getFloatRoofArea(),
										 tmpInt* matr.getFloatRoofArea(),
										 time.getMonth()-1 );
			}
			return;

		}		

    /**
     * IAM variant of calculateOneDayEnergy. Direct power is IAM efficiency × intensity × 10 on the
     * panel's front side. Diffuse is weighted by the IAM ring projection, computed once for the
     * day. Points are inserted at each segment's mid time with values scaled by the roof area.
     */
    private void calculateOneDayEnergyIAM(SunSmallGLUT S,  SunSmallGLUT RingArray[], vector3D rooftopDirection, TimeEfficiencyCurves tec, CheckTimeZone CheckTimeZone){
	List<Float> OutputData1 = new ArrayList<Float>();
	List<Float> OutputData2 = new ArrayList<Float>();
	List<Float> OutputData3 = new ArrayList<Float>();
	List<vector3D> v_list = S.get_vectors();
	List<Float> TimeList = S.getPointsTimes();
	int last = TimeList.size()-1;
	if (TimeList.get(last)<0.0001) 
	    TimeList.set(last, 24.0f);
	List<Integer> BehindFrontList = S.getPointsFrontBehind(); 
	Float direct = 0.0f, area_ratio = 0.0f;

	// A normalized copy of the normal is used for the IAM axes and projection. The front-side test
	// below uses the original vector.
	vector3D rooftopDirection2 = rooftopDirection.normuj();
	vector3D S2 = new vector3D();
	vector3D vec_xprime = new vector3D();

	// Passed as the axis-building reference. It is never overwritten because both axis branches
	// write only S2 and vec_xprime.
	vector3D ZENITH = new vector3D(0.0f,0.0f,1.0f);
	float PHI = rooftopDirection.getDegPhi();
	float TETA = rooftopDirection.getDegTheta();
	area_ratio = projection_of_rings_on_the_panel_IAM(RingArray, rooftopDirection2, S2, vec_xprime, ZENITH, PHI, TETA);
	for (int i = 0; i < v_list.size()-1; i++)
	{

	    if (BehindFrontList.get(i).equals(S.BEHIND))
	    {
		float teta1 = v_list.get(i).getDegTheta();
		float teta2 = v_list.get(i+1).getDegTheta();
		if (teta1 > 90 && teta2 < 90)
		    intensity_diffuse = (float)(2*A_DIFFUSE*Math.pow(Math.sin((90-teta2)*Math.PI/180.0/2), X_DIFFUSE));
		else if (teta1 < 90 && teta2 > 90)
		    intensity_diffuse = (float)(2*A_DIFFUSE*Math.pow(Math.sin((90-teta1)*Math.PI/180.0/2), X_DIFFUSE));
		else if (teta1 < 90 && teta2 < 90)
		{

		    vector3D vv = v_list.get(i).sum(v_list.get(i+1));
		    // vv is twice the average direction
		    vv = vv.mult(0.05f);
		    intensity_diffuse = (float)(2*A_DIFFUSE*Math.pow(Math.cos(vv.getRadTheta()), X_DIFFUSE));
		}
		else if (teta1 > 90 && teta2 > 90)
		    intensity_diffuse = 0.0f;
		direct = 0.0f;
	    }
	    else{

		vector3D vv = v_list.get(i).sum(v_list.get(i+1));
		// vv is twice the average direction
		vv.norm();
		energyAfterAtmosphere(vv.getDegTheta());
		malink(CheckTimeZone);
		direct = efficiency_for_incidence_angle(vv,rooftopDirection2,S2,vec_xprime,ZENITH,PHI,TETA)*intensity*10.0f;
		if (vv.scalarProduct(rooftopDirection) < 0) // ray carrying positive energy can come only from the direction of the surface; otherwise it is zero.
		    direct = 0.0f;
		intensity_diffuse = (float)(2*A_DIFFUSE*Math.pow(Math.cos(vv.getRadTheta()), X_DIFFUSE));
	    }
	    float indirect = intensity_diffuse*area_ratio;
	    tec.insertPointIntoList((TimeList.get(i+1)+TimeList.get(i))/2,
				    (direct+indirect)*tec.getFloatRoofArea(),
				    indirect*tec.getFloatRoofArea(),
				    CheckTimeZone.getMonth() - 1);
	}
    }
    

    /**
     * Same grid lookup as the matrix tasks. pos is a long, so the byte offset is computed in long
     * arithmetic. Here A_DIFFUSE is multiplied by 1000.
     */
    private void get_nasa_parameters(double lat, double lng){
	int x = 0, y = 0;
	x = (int) Math.round((lat-0.5+90)); // index for lat
	y = (int) Math.round((lng-0.5+180)); // index for long
	// read binary files with NASA parameters
	AssetManager am = context.getAssets();
	InputStream fA, fX, fAdiffuse, fXdiffuse;
	try {
	    fA = am.open("direct_A.par");
	    fX = am.open("direct_x.par");
	    fAdiffuse = am.open("diffuse_A.par");
	    fXdiffuse = am.open("diffuse_x.par");
	    byte [] buff = new byte [4];
	    long pos = x*360 + y;
	    fA.skip(4*pos); // open files and skip , setting file position correctly
	    fX.skip(4*pos);
	    fAdiffuse.skip(4*pos);
	    fXdiffuse.skip(4*pos);
	    fA.read(buff);
	    INTENSITY_F2 = Float.intBitsToFloat(((buff[0]&0xFF)<<24)|((buff[1]&0xFF)<<16)|((buff[2]&0xFF)<<8)|(buff[3]&0xFF));
	    fX.read(buff);
	    INTENSITY_F3 = Float.intBitsToFloat(((buff[0]&0xFF)<<24)|((buff[1]&0xFF)<<16)|((buff[2]&0xFF)<<8)|(buff[3]&0xFF));
	    fAdiffuse.read(buff);
	    A_DIFFUSE = Float.intBitsToFloat(((buff[0]&0xFF)<<24)|((buff[1]&0xFF)<<16)|((buff[2]&0xFF)<<8)|(buff[3]&0xFF))*1000.0;
	    fXdiffuse.read(buff);
	    X_DIFFUSE = Float.intBitsToFloat(((buff[0]&0xFF)<<24)|((buff[1]&0xFF)<<16)|((buff[2]&0xFF)<<8)|(buff[3]&0xFF));
	    fA.close();
	    fX.close();
	    fAdiffuse.close();
	    fXdiffuse.close();
	} catch (IOException e) {
	    e.printStackTrace();
	}

    }

    /**
     * Writes each trajectory point as "[theta,azimuth,time,frontBehind] ". These strings, one per
     * month, go into CacheData.sunTracks.
     */
    private String sunTrajectoryToString(SunSmallGLUT trajectory){
	StringBuilder sb = new StringBuilder();
	for (int i = 0; i < trajectory.get_vectors().size(); i++){
	    sb.append("[");
	    sb.append(Float.toString(trajectory.get_vectors().get(i).getDegTheta()));
	    sb.append(",");
	    sb.append(Float.toString(trajectory.get_vectors().get(i).getDegAzimuth()));
	    sb.append(",");
	    sb.append(Float.toString(trajectory.getPointsTimes().get(i)));
	    sb.append(",");
	    sb.append(Integer.toString(trajectory.getPointsFrontBehind().get(i)));
	    sb.append("] ");
	}
	return(sb.toString());
    }    

    /**
     * Shows the curves progress dialog and loads the site parameters before the background work.
     * The module area is computed only when a panel is cached.
     */
    @Override
    protected void onPreExecute(){
	showDailyCurvesProgressDialog();
	get_nasa_parameters(CacheData.latitude, CacheData.longitude);
	if(CacheData.iam!=null){
	    nModulesTimesGrossarea = CacheData.iam.getGrossArea()*CacheData.howManyModules;
	}
    }

    /**
     * For each curve: starts at January 15, hour 0, draws rings on the curve's horizon, then adds
     * one sampled day per month, using the IAM path when the static iam is set. The paths are then
     * computed for the whole building. The returned list gets an extra combined curve when roofs
     * are drawn and more than one roof vector exists.
     */
    @Override
    protected List<TimeEfficiencyCurves> doInBackground(List<TimeEfficiencyCurves> tecl) {
	CacheData.sunTracks.clear();
        for (int i = 0; i < tecl.size(); i++){

            SunSmallGLUT trajectoryLocal = new SunSmallGLUT(3.0f, context);
            CheckTimeZone CheckTimeZone_ = new CheckTimeZone();	
            // setup initial parameters
            CheckTimeZone_.setup_time(CheckTimeZone_.getYear(), 1, 15, 0.0);
	    tecl.get(i).getEnergyFromDeviceDirection();
	    // create multi array for projected shadow on the surface of rooftop
	    SunSmallGLUT[] projectionOfShadowRings2;
	    projectionOfShadowRings2 = drawRings(
	    	    new SunSmallGLUT[]{
	    		    new SunSmallGLUT(3.0f, context),
	    		    new SunSmallGLUT(3.0f, context),
	    		    new SunSmallGLUT(3.0f, context),
	    		    new SunSmallGLUT(3.0f, context),
	    		    new SunSmallGLUT(3.0f, context),
	    		    new SunSmallGLUT(3.0f, context),
	    		    new SunSmallGLUT(3.0f, context),
	    		    new SunSmallGLUT(3.0f, context),
	    		    new SunSmallGLUT(3.0f, context)}, tecl.get(i).getHorizon()); 
	    
	    String[] MonthTrajectories = new String[12];

	    if (iam==null){
		for (int k = 1; k <=12; k++){
		    //choosing 15-th day of each month
		    trajectoryLocal.clear_vectors();
		    trajectoryLocal = drawSunTrajectory(trajectoryLocal, CheckTimeZone_, tecl.get(i).getLatitude(), tecl.get(i).getLongitude(), tecl.get(i).getHorizon());
		    // for a specific trajectory
		    calculateOneDayEnergy(trajectoryLocal, 
					  projectionOfShadowRings2,
					  tecl.get(i).getPointingVector(), 
					  tecl.get(i),
					  CheckTimeZone_);
		    MonthTrajectories[k-1] = sunTrajectoryToString(trajectoryLocal);
		    CheckTimeZone_.roll(Calendar.MONTH, 1);
		    // The extra twelfth of the bar is left for the whole-building pass. Example: two
		    // curves, first curve, k = 12 gives 1200/36 = 33.
		    publishProgress((i*12+k)*100/((tecl.size()+1)*12));
		}
	    }
	    else{
		for (int k = 1; k <=12; k++){
		    //choosing 15-th day of each month
		    trajectoryLocal.clear_vectors();
		    trajectoryLocal = drawSunTrajectory(trajectoryLocal, CheckTimeZone_, tecl.get(i).getLatitude(), tecl.get(i).getLongitude(), tecl.get(i).getHorizon());
		    // for a specific trajectory
		    calculateOneDayEnergyIAM(trajectoryLocal, 
					     projectionOfShadowRings2,
					     tecl.get(i).getPointingVector(), 
					     tecl.get(i),
					     CheckTimeZone_);
		    MonthTrajectories[k-1] = sunTrajectoryToString(trajectoryLocal);
		    CheckTimeZone_.roll(Calendar.MONTH, 1);
		    publishProgress((i*12+k)*100/((tecl.size()+1)*12));
		}
	    }
	    // The month strings are stored at the curve's index, in step with tecl.
	    CacheData.sunTracks.add(i, MonthTrajectories);
            tecl.get(i).getEnergyFromDeviceDirection();
        }
	// last one is entire building energy
	HorizonSmallGLUT horizonEntireBuilding = CacheData.matrix.get(tecl.size()).getHorizon();
	SunSmallGLUT trajectoryLocal = new SunSmallGLUT(3.0f, context);
	CheckTimeZone CheckTimeZone_ = new CheckTimeZone();	
	// setup initial parameters
	CheckTimeZone_.setup_time(CheckTimeZone_.getYear(), 1, 15, 0.0);
	String[] MonthTrajectories = new String[12];
 	for (int k = 1; k <=12; k++){
	    //choosing 15-th day of each month
	    trajectoryLocal.clear_vectors();
	    // The whole-building paths use the first curve's site, so tecl must not be empty.
	    trajectoryLocal = drawSunTrajectory(trajectoryLocal, CheckTimeZone_, tecl.get(0).getLatitude(), tecl.get(0).getLongitude(), horizonEntireBuilding);
	    MonthTrajectories[k-1] = sunTrajectoryToString(trajectoryLocal);
	    CheckTimeZone_.roll(Calendar.MONTH, 1);
	    publishProgress((tecl.size()*12+k)*100/((tecl.size()+1)*12));
	}
	CacheData.sunTracksForEntireBuilding = MonthTrajectories;
	String[] bbb = CacheData.sunTracksForEntireBuilding;
	if(CacheData.isAnyRoofDrawn && CacheData.roofspointingVectors.size()>1){
	    // The combined curve is appended after the per-roof ones, so it has the last index in
	    // CacheData.tec.
	    tecl.add(new TimeEfficiencyCurves(tecl, CacheData));
	}
	return (tecl);
    }


    @Override
    protected void onProgressUpdate(Integer progress) {
	DailyCurvesProgressDialogFragment f = (DailyCurvesProgressDialogFragment)
	    getSupportFragmentManager().findFragmentByTag("dialog");
	if (f!=null){
	    f.setProgressbar(progress);
	}
    }

    /**
     * Stores the curves in GlobalState before starting EnergyCurves, which reads them from there.
     */
    @Override
    protected void onPostExecute(List<TimeEfficiencyCurves> tdc){
	closeDailyCurvesProgressDialog();
	CacheData.tec = tdc;
	Intent intent = new Intent(BatteryOptimization.this, EnergyCurves.class);
	startActivity(intent);
    }

    /**
     * Removes the dialog; no curves are stored and no screen is opened.
     */
    @Override
    protected void onCancelled(){
	closeDailyCurvesProgressDialog();
    }

	}// koniec CalculateDailyEnergyCurves



    /**
     * Full-screen help dialog. Its close button removes it through closeHelpDialog.
     */
    public static class BatteryOptimizationHelpDialogFragment extends DialogFragment {
        public static BatteryOptimizationHelpDialogFragment newInstance() {
            return new BatteryOptimizationHelpDialogFragment();
        }
        @Override
	    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No frame with a translucent full-screen theme, so the layout supplies the whole
            // look.
            int style = DialogFragment.STYLE_NO_FRAME;
            int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
            setStyle(style, theme);
        }
        @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
				     Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.activity_battery_optimization_help_dialog, container, false);
            Button closeButton =
		(Button)view.findViewById(R.id.battery_optimization_dialog_help_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                        public void onClick(View v) {
                        ((BatteryOptimization)getActivity()).closeHelpDialog();
                    }
                });
	    return view;
	}

        @Override
	    public void onDestroy() {
            super.onDestroy();
            // note: this code will be called both if user presses accepts or cancels
            ((BatteryOptimization)getActivity()).continueEnergyReadings();
        }
    }


    /**
     * Shows a dialog window that asks for an activation code
     */
    public static class EnableFullVerFragment extends DialogFragment {
        public static EnableFullVerFragment newInstance() {
            return new EnableFullVerFragment();
        }
        @Override
	    public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int style = DialogFragment.STYLE_NO_FRAME;
            int theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
            setStyle(style, theme);
        }
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
				 Bundle savedInstanceState) {
	    View view = inflater.inflate(R.layout.activity_pelrabex_enter_activation_code_dialog, container, false);
            // Watch for button clicks.
            final Button button = (Button)view.findViewById(R.id.pelrabex_dialog_enter_code_button);
            final EditText tendigits = (EditText)view.findViewById(R.id.pelrabex_enter_ten_digits_code_edit_text);
            final EditText passwordEdt = (EditText)view.findViewById(R.id.pelrabex_enter_password_code_edit_text);
            final TextView headerView = (TextView)view.findViewById(R.id.pelrabex_enter_codes_header_text_view);
            final TextView statusView = (TextView)view.findViewById(R.id.pelrabex_enter_codes_status_text_view);
	    // Read when the view is built, so a later button press does not change where activation
	    // continues.
	    final int activityToStart = ((BatteryOptimization)getActivity()).selectedPaidActivityToStart;
            checkValidity(headerView);
            button.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {

			boolean success;
			success=insertActivationKeyString(passwordEdt.getText().toString(), tendigits.getText().toString(),statusView);
			// On failure the dialog stays open with the reason in the status view.
			if(success){
			    button.setVisibility(Button.INVISIBLE);
			    ((BatteryOptimization)getActivity()).closeHelpDialog();
			    if (activityToStart==1){
				((BatteryOptimization)getActivity()).startEnergyCurvesActivity();
			    }
			    if (activityToStart==2){
				((BatteryOptimization)getActivity()).startPVProjectActivity();
			    }
			}
		    }
		});
	    Button cancelButton =(Button)view.findViewById(R.id.pelrabex_dialog_cancel_enter_code_button);
            cancelButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
			((BatteryOptimization)getActivity()).closeHelpDialog();
		    }
		});
	    Button getFreeCodeButton =
		(Button)view.findViewById(R.id.pelrabex_dialog_get_free_code_button);
            getFreeCodeButton.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {
			((BatteryOptimization)getActivity()).closeHelpDialog();
			// Closes the dialog and opens the address from a string resource in a browser.
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW, 
							       Uri.parse(getString(R.string.get_free_activation_url))));
		    }
		});
            return view;
        }

	@Override
	    public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Opens the key database, shows the stored "EXPERTS" key state in the header, and closes
         * it again.
         */
        private void checkValidity(TextView updateView){
	    ((BatteryOptimization)getActivity()).fvakdbAdapter.open();
	    FullVersionAppKeyDatabaseAdapter.KeyState state = ((BatteryOptimization)getActivity()).fvakdbAdapter.queryActivationKeys("EXPERTS");
	    switch(state){
	    case WRONG:
		updateView.setText(R.string.provide_activation_codes);
		break;
	    case VALID:
		updateView.setText(R.string.activation_code_valid);
		break;
	    case EXPIRED:
		updateView.setText(R.string.activation_code_expired);
		break;
	    default:
		updateView.setText(R.string.activation_code_state_unknown);
	    }
	    ((BatteryOptimization)getActivity()).fvakdbAdapter.close();
	}

	/**
	 * Expires keys whose time has passed, then inserts the typed pair with flavour "EXPERTS". The
	 * state sets the paid flag and the status text. Returns true for ACTIVATION and VALID, false
	 * otherwise.
	 */
	private boolean insertActivationKeyString(String password, String tendigits, TextView textView){
	    boolean status = true;
	    long time = System.currentTimeMillis()/1000;
	    ((BatteryOptimization)getActivity()).fvakdbAdapter.open();
	    //time expiration transition now:
	    ((BatteryOptimization)getActivity()).fvakdbAdapter.markasEXPIRED(time);
	    //now insert activation string
	    FullVersionAppKeyDatabaseAdapter.KeyState state = ((BatteryOptimization)getActivity()).fvakdbAdapter.insertFullAppVerKey(password,tendigits,System.currentTimeMillis()/1000,"EXPERTS");
	    switch(state){
	    case ACTIVATION:
		textView.setText(R.string.application_activated);
		((BatteryOptimization)getActivity()).CacheData.allowPaidVersion=true;
		((BatteryOptimization)getActivity()).CacheData.flavour="EXPERTS";
		break;
	    case WRONG:
		((BatteryOptimization)getActivity()).CacheData.allowPaidVersion=false;
		textView.setText(R.string.activation_code_mismatch);
		status=false;
		break;
	    case VALID:
		((BatteryOptimization)getActivity()).CacheData.allowPaidVersion=true;
		((BatteryOptimization)getActivity()).CacheData.flavour="EXPERTS";
		textView.setText(R.string.valid_activation_code);
		break;
	    case EXPIRED:
		((BatteryOptimization)getActivity()).CacheData.allowPaidVersion=false;
		textView.setText(R.string.activation_code_expired);
		status=false;
		break;
	    default:
		((BatteryOptimization)getActivity()).CacheData.allowPaidVersion=false;
		textView.setText(R.string.activation_code_not_recognized);
		status=false;
	    }
	    ((BatteryOptimization)getActivity()).fvakdbAdapter.close();
	    return status;
        }

    
    }

    /**
     * Progress dialog for the curves task. Its cancel button asks that task to cancel without
     * interrupting its worker thread.
     */
    public static class DailyCurvesProgressDialogFragment extends DialogFragment {

        ProgressBar pgb;

        static DailyCurvesProgressDialogFragment newInstance() {
            return new DailyCurvesProgressDialogFragment();
        }
        
	@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Theme 0 lets DialogFragment pick its default theme for the no-frame style.
            int style = DialogFragment.STYLE_NO_FRAME, theme = 0;
            setStyle(style, theme);
        }
        
        /**
         * The system calls this to get the DialogFragment's layout, regardless
         * of whether it's being displayed as a dialog or an embedded fragment.
         */
	@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
	    View v=inflater.inflate(R.layout.battery_optimization_progress_dialog, container, false);
	    Button cancelButton = (Button)v.findViewById(R.id.battery_optimization_dialog_cancel_button);
	    pgb=(ProgressBar)v.findViewById(R.id.battery_optimization_dialog_progressbar);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			((BatteryOptimization)getActivity()).CDEC.cancel(false);
		    }
		});

            return v;
        }
	
	/**
	 * pgb is set in onCreateView, so this must not be called before the view exists.
	 */
	public void setProgressbar(int progress){
	    pgb.setProgress(progress);
	}
    }

	/**
	 * Progress dialog for the matrix tasks. Cancel stops the plain task and the latest IAM task,
	 * interrupting their workers.
	 */
	public static class ProgressDialogFragment extends DialogFragment {

		static ProgressDialogFragment newInstance()
		{
			return new ProgressDialogFragment();
		}

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		}

		ProgressBar pgb;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View root = inflater.inflate(R.layout.battery_optimization_progress_dialog,
					container, false);

			Button cancelButton = (Button) root.findViewById(R.id.battery_optimization_dialog_cancel_button);
			pgb = (ProgressBar)root.findViewById(R.id.battery_optimization_dialog_progressbar);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(((BatteryOptimization)getActivity()).CAEM != null)
						((BatteryOptimization)getActivity()).CAEM.cancel(true);
					if(((BatteryOptimization)getActivity()).CAEMIAM != null)
						((BatteryOptimization)getActivity()).CAEMIAM.cancel(true);
				}
			});

			return root;
		}

		public void setProgressbar(int value) {
			pgb.setProgress(value);
		}
	}

	/**
	 * Custom ArrayAdapter that adapts a list of IAM descriptions into list items.
	 */
	private class IAMDescriptionAdapter extends ArrayAdapter<IAMDescriptions> {

		int resource;

		IAMDescriptionAdapter(Context context,
							  int resource,
							  List<IAMDescriptions> objects) {
			super(context, resource, objects);
			this.resource = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			IAMDescriptions iamAlternative = getItem(position);
			String itemName = "";
			String itemManufacturer = "";
			if (iamAlternative != null) {
				itemManufacturer = iamAlternative.get_manufacturer();
			}
			if (iamAlternative != null) {
				itemName = iamAlternative.get_ten();
			}

			RelativeLayout newView;

			if (convertView == null) {
				// Create a new view if no re-usable views are passed in
				newView = new RelativeLayout(getContext());
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi;
				vi = (LayoutInflater) getContext().getSystemService(inflater);
				vi.inflate(resource, newView, true);
			} else {
				// Recycle an existing view if passed in.  In this case, we can substitute the text in the existing view
				newView = (RelativeLayout) convertView;
			}


			TextView itemNameTextView;
			itemNameTextView = (TextView) newView.findViewById(R.id.selectPanelListItemName);

			TextView itemManufacturerTextView;
			itemManufacturerTextView = (TextView) newView.findViewById(R.id.selectPanelListItemManufacturer);

			itemNameTextView.setText(itemName);
			itemManufacturerTextView.setText(itemManufacturer);

			return newView;
		}
	}

	
}
