package com.pelrabex;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen that shows the panel's energy percentage, azimuth and tilt. Readings, text views and roof
 * state are static, so every instance shares them.
 */
public class BatteryOptimization extends FragmentActivity {

	private BatteryOptimizationGLsurface mGLSurface;
	
	//variables
	
	private static boolean startEreadings;
	private static int roundedEnergy;
	private static int azimuthdeg;
	private static int tiltdeg;
	
	static float interpolatedEnergy;
	
	private static TextView tview;
	private static TextView azimuthview;
	private static TextView tiltview;
	
	public static vector3D pointingDeviceVector = new vector3D();   

		
	
	/**
	 * Handed to the GL surface with uiHandler. It raises the priority of whichever thread runs it
	 * before refreshing the readings.
	 */
	private volatile Runnable doUpdateGUI = new Runnable() {
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
			updateEnergy();
		}
	};
	/**
	 * Does nothing until startEnergyReadings has been called. The energy fraction is shown as a
	 * whole percent: 0.734 becomes "73 %".
	 */
	void updateEnergy() {
		
		if(startEreadings==false)return;
		
		roundedEnergy = Math.round(interpolatedEnergy*100);
		azimuthdeg = Math.round(pointingDeviceVector.getDegAzimuth());
		tiltdeg = Math.round(pointingDeviceVector.getDegTheta());
		

		
		
		tview.setText( Integer.toString(roundedEnergy)+" %");
		azimuthview.setText( Integer.toString(azimuthdeg));
		tiltview.setText( Integer.toString(tiltdeg));
		
		// The roof picture follows the same pointing vector that fills the azimuth and tilt
		// fields.
		if(isRoofDrawn==true)showRoofPicture(pointingDeviceVector);
	}
	
	public static void startEnergyReadings(){
		startEreadings=true;
	}
	
	public static void stopEnergyReadings(){
		startEreadings=false;
	}
	
	GlobalState CacheData;
	
	public Dialog connectivityDialogRef;
	private int finalSelectedMonth;
	private int initialSelectedMonth;
	private Handler uiHandler;
	private int selectedPaidActivityToStart = 0;
	private int whichRoof = 0;
	private int roofsNumber = 1;
	static GlobalState staticCacheData;
	private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;
	private Context context;
	private static TextView insolationText;
	
	// NFC for reading activation keys
	NfcAdapter mNfcAdapter;
	PendingIntent mNfcPendingIntent;
	IntentFilter[] mReadTagFilters;
	
    // paid activities that can be selected to start
    static final int START_PAID_ACTIVITY_ENERGY_CURVES = 1;
    static final int START_PAID_ACTIVITY_PVPROJECT = 2;
    
    CalculateAngleEfficiencyMatrix2 CAEM;
    CalculateAngleEfficiencyMatrixIAM2 CAEMIAM;
    CalculateDailyEnergyCurves2 CDEC;
    
    
    List<angleEfficiencyMatrix> resultMatrix;
	List<angleEfficiencyMatrix> obstructionlessMatrix;
	List<angleEfficiencyMatrix> diffuseMatrix;
	List<angleEfficiencyMatrix> directMatrix;
	List<angleEfficiencyMatrix> directObstructionlessMatrix;

	angleEfficiencyMatrix glSphereMatrix;
	
	// roofs management
	private static List<vector3D> roofsVectors;
	private static boolean isRoofDrawn;
	private static View roofsLayout;
	private static RoofsView roofsView;
	private static float potiningScalarProductRoofVector;
	private static float bestScalarProduct = -1.0F;
	private static int weFaceRoofNumber = -2;
	
	
	

	
	

	/**
	 * Only a traded selection resumes the interpolation and the readings. Otherwise both stay as
	 * they were.
	 */
	public void closeSelectPanelDialog(boolean isTraded){
		if(isTraded){
			mGLSurface.continueEnergyInterpolation();
			BatteryOptimization.startEnergyReadings();
		}
	}
	
	
	private static IAM iam;
    private boolean activityStopped = false;
	
		IAMrefresh iamref;
		private String pvOrThermal = "";
		private int howManyPanels = 10;
		private CheckTimeZone start = new CheckTimeZone();
		private CheckTimeZone stop= new CheckTimeZone();
		private int panelArrangement = 0;
		



	
	
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	
		
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// reserve the CacheData created at initialization
        CacheData = (GlobalState) this.getApplication();
        staticCacheData = (GlobalState) this.getApplication();
    	 	
	    	isRoofDrawn = CacheData.isAnyRoofDrawn;
	    	roofsVectors = CacheData.roofspointingVectors;
	    	// One more slot than the drawn roofs. The last index always uses the flat plane {0, 0,
	    	// 1, 0}.
	    	roofsNumber = CacheData.roofspointingVectors.size()+1;
	
    	
    	
    	setContentView(R.layout.activity_battery_optimization);
    	fvakdbAdapter = new FullVersionAppKeyDatabaseAdapter(getApplicationContext());
    	// work NFC
    	mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        
    	
        uiHandler = new Handler();
        
        this.context = getApplicationContext();
        
        
        
        activityStopped = false;
        iamref = new IAMrefresh(context, this);
        
        PackageManager PM = getPackageManager();
        boolean hasGyro = PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);  
        
        final WindowManager window = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);  
        // This holds the display rotation constant, not a width. It is passed on to the GL
        // surface.
        int width = window.getDefaultDisplay().getRotation();
        
        
       
        TextView insolationTitle = (TextView) findViewById(R.id.battery_optimization_insolation_text);
        
        if(CacheData.showTotal) insolationTitle.setText(R.string.BatteryOptimization_insolation_total);
        else insolationTitle.setText(R.string.BatteryOptimization_insolation_direct);
       
        
        
        start.setFirstDayOfYear();
		stop.setLastDayOfYear();
		
		resultMatrix = new ArrayList<angleEfficiencyMatrix>();
		obstructionlessMatrix = new ArrayList<angleEfficiencyMatrix>();
		diffuseMatrix = new ArrayList<angleEfficiencyMatrix>();
		directMatrix = new ArrayList<angleEfficiencyMatrix>();
		directObstructionlessMatrix = new ArrayList<angleEfficiencyMatrix>();
	
		
		
		double[] one2one = {0.0, 0.0, 1.0, 0.0};
		
		// Each pass adds exactly one entry to each of the five lists, so index i means the same
		// roof in all of them. Drawn roofs take indices 0 to roofsNumber-2. When no roof is drawn,
		// every index uses the flat plane.
		for(int i=0; i < roofsNumber; i++) {
			double []abcdRoof = {0.0, 0.0, 1.0, 0.0};
			if( (i < (roofsNumber-1)) && (isRoofDrawn==true) ){
				abcdRoof[0] = CacheData.abcdRoofs.get(i)[0];
				abcdRoof[1] = CacheData.abcdRoofs.get(i)[1];
				abcdRoof[2] = CacheData.abcdRoofs.get(i)[2];
				abcdRoof[3] = CacheData.abcdRoofs.get(i)[3];
			}
			
			angleEfficiencyMatrix resultMat = new angleEfficiencyMatrix(start,stop,CacheData.latitude, CacheData.longitude,
					CacheData.scannedHorizonVectors.get(0),abcdRoof);
			resultMatrix.add(i,resultMat);
			
			
			// The obstructionless matrices ignore the horizon and the roof plane.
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
			// Appends rather than inserting at i. Because every pass adds one entry, the index is
			// still i.
			directObstructionlessMatrix.add(directMatObstructionless);
		}
	
		
		glSphereMatrix = new angleEfficiencyMatrix(start,stop,CacheData.latitude, CacheData.longitude,
				new ArrayList<>(),one2one);
		

    	tview = (TextView) findViewById(R.id.battery_optimization_percentagel);
   		azimuthview = (TextView) findViewById(R.id.battery_optimization_azimuthvalue);
   		tiltview = (TextView) findViewById(R.id.battery_optimization_tiltvalue);
   		roofsView = (RoofsView) findViewById(R.id.battery_optimization_roofs_plot);
    	roofsLayout = findViewById(R.id.battery_optimization_roofs_layout);
    	

    	
		// Going back to the total view here keeps showTotal in step with the matrices being
		// computed.
		if(CacheData.matrixCalculated==false && CAEM==null){
			CacheData.showTotal=true;
			CAEM = new CalculateAngleEfficiencyMatrix2(this);
			// The task receives the lists in this fixed order: result, obstructionless, diffuse,
			// direct, direct obstructionless.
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
				// Recorded before the paid check, so it is set even when the activation dialog
				// opens instead.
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
				 showPanelTypeSelectionDialog();
			}
		});
		
		
		ImageButton changeDirectTotalButton = (ImageButton) findViewById(R.id.battery_optimization_direct_total);
		changeDirectTotalButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Points at the last index, which holds the flat-plane entry.
				whichRoof = CacheData.roofspointingVectors.size();
			
				CacheData.showTotal = !(CacheData.showTotal);
				
				change_matrix(CacheData.showTotal);
				
				
				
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
				selectedPaidActivityToStart = START_PAID_ACTIVITY_PVPROJECT;
				if(CacheData.allowPaidVersion){
					// If a roof is drawn but the matrices are not ready yet, the tap does nothing.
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
	        
	        mGLSurface = new BatteryOptimizationGLsurface(this, 80.0F, 
	        							80.0F, uiHandler, doUpdateGUI, hasGyro, width, CacheData);
            
            params.addRule( RelativeLayout.CENTER_VERTICAL);
	        params.addRule( RelativeLayout.CENTER_HORIZONTAL);
            mGLSurface.setLayoutParams( params);

	        preview.addView(mGLSurface);
            
	        // Places the GL surface above other surfaces but below the window. The labels are then
	        // raised among their siblings so they stay visible over it.
	        mGLSurface.setZOrderMediaOverlay(true);
	        
	        tview.bringToFront();
	        azimuthview.bringToFront();
	        tiltview.bringToFront();
	        if(CacheData.isAnyRoofDrawn==true) roofsLayout.bringToFront();
	        
	        TextView txview = (TextView) findViewById(R.id.battery_optimization_tilt);
	        TextView azimuthlabel = (TextView) findViewById(R.id.battery_optimization_azimuth);
	        azimuthlabel.bringToFront();
	        txview.bringToFront();
    		
    		
    		TextView pctext = (TextView) findViewById(R.id.battery_optimization_below_precent);
    		pctext.bringToFront();
    		
    		// Same view as insolationTitle. The static field is set here, before onResume and the
    		// click handlers use it.
    		insolationText = (TextView) findViewById(R.id.battery_optimization_insolation_text);
    		insolationText.bringToFront();
   
    		
    	
	}
	
	
	
	
	
	private void startPVProjectActivity() {
		Intent i = new Intent(this,Building.class);
		startActivity(i);
	}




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
		    // Only NDEF messages with this MIME type are dispatched here.
		    ndef.addDataType("application/com.pelrabex");
		}
		catch (IntentFilter.MalformedMimeTypeException e) {
		    throw new RuntimeException("Could not add mime type", e);
		}
		mReadTagFilters = new IntentFilter[] { ndef };
		
		// The adapter is null on devices without NFC. Foreground dispatch is only valid while
		// resumed, so onPause turns it off again.
		if(mNfcAdapter!=null)mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent, mReadTagFilters, null);
		
		// Restores the panel chosen earlier, its label and its collector drawing after a return to
		// this screen.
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
            // A tag without "_" produces a single part and is rejected.
            if(activationKeyTabString.length < 2)
            	Toast.makeText(this, getString(R.string.not_cerified_tag), Toast.LENGTH_SHORT).show();
            else insertActivationKey(activationKeyTabString[1],activationKeyTabString[0]);
        }
        else {
        	 Toast.makeText(this, getString(R.string.not_cerified_tag), Toast.LENGTH_SHORT).show();
        }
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
		activityStopped = true;
		
		
		
		super.onStop();
		
	}
	
	
	@Override
    protected void onPause() {
        super.onPause();
        
        activityStopped = true;
        
        // interrupt async tasks
        if(CAEM!=null) CAEM.cancel(false);
        if(CAEMIAM!=null) CAEMIAM.cancel(true);
        
        
    	// Dispatch must end before the activity leaves the foreground. The pending intent is
    	// rebuilt in onResume.
    	mNfcPendingIntent = null;
    	if(mNfcAdapter!=null)mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        activityStopped = true;
        
    }

    /**
     * Fills the list from the database ordered by OrderAttribute. An empty result adds a single
     * "download panels" entry with number -1 so the list is never empty.
     */
    private void updateIAMDescriptionList( IAMDatabaseAdapter IAMdb, ArrayList<IAMDescriptions> myListOfIAMDescriptions, 
    		IAMDescriptionAdapter adapter, final String OrderAttribute) {
    	
    	Cursor cIAM = IAMdb.queryIAMOrderByName(OrderAttribute);

		
     	   if( cIAM.moveToFirst() ) {
		
     		do {
     			// Columns 0, 1 and 2 map to number, manufacturer and trade name.
     			myListOfIAMDescriptions.add( new IAMDescriptions( cIAM.getInt(0), cIAM.getString(1), cIAM.getString(2) ) );
     		} while( cIAM.moveToNext() );
     		
    		
     	   }else {
     		// add a "button" to download panel types
    		IAMDescriptions secondIAMDescriptions = new IAMDescriptions(-1, getResources().getString(R.string.BatteryOptimization_download_panels),
    				getResources().getString(R.string.BatteryOptimization_tap_to_download));
    		
    		myListOfIAMDescriptions.add(secondIAMDescriptions);
     	   }

        adapter.notifyDataSetChanged();

	}
    
    /**
     * Builds the IAM from the row for IAMIdentifier and makes it the global choice. If no row
     * matches, the current IAM and label stay unchanged.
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
    		
    		// Columns 2 to 14 are passed in this order, so the IAM constructor depends on the
    		// column layout.
    		iam = new IAM( IAMIdentifier, trade, manuf, IAMa1, noSQL,
					IAMa0, MAXPOWERmax, IAMmax1, IAMmax0, MAXPOWERmin, IAMmin1, IAMmin0, 
					Ac, Ap );

			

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
    	
    }

    
    /**
     * One row of the panel-type list. Number -1 marks the download entry.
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
	
}
