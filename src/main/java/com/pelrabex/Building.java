/*
 * Shows the building in a GL surface and works out, on background workers, how much sun energy
 * reaches each cell of the roof and stripe grids and how that energy adds up per roof. onCreate
 * reads the shared GlobalState (CacheData), the selected module model (iam) and the start/stop
 * period, then wires the buttons. onResume either hands cached grid results to the surface or runs
 * CalculateGridPowerTiming2, which traces sky rings and one sun path per month for each surface
 * and feeds makeGridEnergies2 on the shadow grid; onPostExecute writes the results and the
 * recalculation flag back into CacheData, so later resumes reuse them. The month dialog rewrites
 * the period on every energy matrix and triggers a new placement or calculation. The details
 * button runs SummAllToEnergyCurvesTask, which sums stripe curves into per-roof
 * TimeEfficiencyCurves and sun-track strings and then opens PVProjectEnergyCurves; both progress
 * dialogs share the fragment tag "dialog".
 */
package com.pelrabex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * Shows the building with its roofs and panel stripes. The class:
 * 	draws sun trajectories,
 * 	casts shadows of obstructions on the roof grids,
 *  calculates energies of PV modules and panels.
 * */

public class Building extends FragmentActivity {
	/**
	 * Application object cast to GlobalState and re-read in onCreate, onResume and setStartDate.
	 * The calculations read their geometry from it and write their results back, so the results
	 * outlive this activity.
	 */
	GlobalState CacheData;
	/**
	 * Frameless progress dialog for the grid calculation. showProgressDialog adds it under the tag
	 * "dialog", and CalculateGridPowerTiming2.onProgressUpdate finds it by that tag to move the
	 * bar.
	 */
	public static class ProgressDialogFragment extends DialogFragment {
		ProgressBar pgb;
		static ProgressDialogFragment newInstance() {
			ProgressDialogFragment f = new ProgressDialogFragment();
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Theme 0 lets DialogFragment choose the default theme for STYLE_NO_FRAME.
			int style = DialogFragment.STYLE_NO_FRAME, theme = 0;
			setStyle(style, theme);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.battery_optimization_progress_dialog, container, false);
			Button cancel = (Button) v.findViewById(R.id.battery_optimization_dialog_cancel_button);
			pgb = (ProgressBar) v.findViewById(R.id.battery_optimization_dialog_progressbar);

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// cancel(true) makes isCancelled() true, which the day loops poll, and routes
					// the task to onCancelled instead of onPostExecute. doCancel is set as well
					// because the surface and month loops in doInBackground test only that flag.
					// The null check covers a tap before any calculation was created.
					if (((Building) getActivity()).CGPT2 != null) {
						((Building) getActivity()).CGPT2.cancel(true);
						((Building) getActivity()).CGPT2.doCancel = true;
					}
				}
			});
			return v;
		}

		/**
		 * pgb is assigned in onCreateView, so callers must wait until the view exists; the tasks
		 * pass a percentage.
		 */
		public void setProgressbar(int value) {
			pgb.setProgress(value);
		}
	}
	
	
	/**
	 * Same layout as ProgressDialogFragment, but its cancel button stops SATECT, and
	 * SummAllToEnergyCurvesTask.onProgressUpdate feeds its bar.
	 */
	public static class PVPEnergyCurvesProgressDialogFragment extends DialogFragment {
		ProgressBar pgb;

		static PVPEnergyCurvesProgressDialogFragment newInstance() {
			PVPEnergyCurvesProgressDialogFragment f = new PVPEnergyCurvesProgressDialogFragment();
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			int style = DialogFragment.STYLE_NO_FRAME, theme = 0;
			setStyle(style, theme);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View v = inflater.inflate(R.layout.battery_optimization_progress_dialog, container, false);
			Button cancel = (Button) v.findViewById(R.id.battery_optimization_dialog_cancel_button);
			pgb = (ProgressBar) v.findViewById(R.id.battery_optimization_dialog_progressbar);

			cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// SATECT stays null until the details button starts the first aggregation; the
					// task's loops check isCancelled() and end early.
					if (((Building) getActivity()).SATECT != null) {
						((Building) getActivity()).SATECT.cancel(true);
					}
				}
			});
			return v;
		}

		public void setProgressbar(int value) {
			pgb.setProgress(value);
		}
	}
	
    /**
     * Touch modes kept in mode; ScaleListener switches it to ZOOM when a pinch starts.
     */
    private final static int NONE = 0;
    private final static int DRAG = 1;
    private final static int ZOOM = 2;
    private final static int CLICK = 3;
    
    private Context context;
    
	private static IAM iam;   // used to calculate energy in calculateOneDayEnergyIAM2()
	
	BackgroundTask myTask = null;

	/**
	 * Curve aggregation task. It is kept so that startBuildingEnergyCurvesActivityAsync does not
	 * start a second one while it still runs, and so that the curves dialog can cancel it.
	 */
	SummAllToEnergyCurvesTask SATECT;

    private static TextView insolationText;
	
    private boolean panelsPlacementOptimization = true; // set by the placement buttons
    private boolean removeUnimportantShadows = false; // passed to the shadow grid constructors
    
    /**
     * Latest grid calculation. startCGPT replaces it on every call, and the progress dialog's
     * cancel button reaches it through this field.
     */
    private CalculateGridPowerTiming2 CGPT2;
    
private CheckTimeZone date;
/**
 * Bounds of the selected period. onCreate swaps them for the period of the last CacheData.matrix
 * entry, and setStartDate/setStopDate change these same objects in place with setup_time, so every
 * holder of them sees the new dates.
 */
private CheckTimeZone start = new CheckTimeZone(), stop = new CheckTimeZone();
static GlobalState staticCacheData;
public Building() {
		date=new CheckTimeZone(2020,06,15,10.0);
}


	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	   super.onSaveInstanceState(outState);
       }

		/**
		 * Created in onCreate; onResume calls init on it, which relies on the lifecycle running
		 * onCreate first.
		 */
		private BuildingGLsurface mGLSurface;
		
		/**
		 * Values 0..11 select one month's grid and 12 selects the whole period; the month-grid
		 * button cycles through them.
		 */
		private int month=12;
		/**
		 * 1-based months picked in the month dialog, applied when the dialog closes.
		 */
		private int initialSelectedMonth, finalSelectedMonth;
		
        ScaleGestureDetector mScaleDetector;
		private int mode = NONE;
		/**
		 * Accumulated pinch zoom, kept between minScale and maxScale by ScaleListener.
		 */
		private float saveScale = 1f;
		private float maxScale = 4f;
		private float minScale = 0.25f;
	    /**
	     * Needs CacheData.matrix to hold at least one entry, since start and stop come from its
	     * last one. The captions are filled before the GL surface exists, and the surface is added
	     * last so the captions can be raised above it afterwards.
	     */
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        CacheData = (GlobalState) getApplication();
	        setContentView (R.layout.activity_building);
	        // The task chooses between the plain and IAM paths from this static field. A null
	        // CacheData.iam clears it, so the plain path is used.
	        if(CacheData.iam != null){
	        	iam = CacheData.iam; 
	        }else{
	        	iam = null;
	        }
	        context = getApplicationContext();
	    	// The gyroscope flag and the display rotation are only passed on to the GL surface.
	    	boolean gyroExists = getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
	    	
	        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    	int roll = display.getRotation();
	        
	        // The period shown and edited on this screen is the one stored on the last matrix
	        // entry.
	        start=CacheData.matrix.get(CacheData.matrix.size()-1).getStartTime();
	        stop=CacheData.matrix.get(CacheData.matrix.size()-1).getStopTime();
	        
	        setProjectDescriptionText();
	        // month starts at 12, so the first caption names the whole period.
	        setProjectMonthShownText(month);
		        
			((ImageButton) findViewById(R.id.building_start_date_spinner)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The period can only be changed once panels are placed with effective
					// placement; otherwise a toast is shown instead.
					if(CacheData.panelsArePlaced && CacheData.effectivePanelsPlacement){
						showSelectMonthDialog();	
					}else{
			    		Toast toast = Toast.makeText(Building.this, R.string.building_perdiod_change_not_for_flat,  Toast.LENGTH_LONG);
			    		toast.show();
					}
				}
			});
		
		
			((ImageButton) findViewById(R.id.building_month_grid)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Cycles 0..12: 11 becomes 12 (the full period) and 12 wraps to 0, the first
					// month.
					Building.this.month= (Building.this.month+1)%13;
					// The surface and the caption both read the same updated field, so they stay
					// in step.
					Building.this.mGLSurface.setMonthGridPowerData(Building.this.month);
					setProjectMonthShownText(month);
				}
			});
	
			((ImageButton) findViewById(R.id.building_place_panels)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Placement needs a selected module. Both placement buttons set
					// removeUnimportantShadows, which the next CalculateGridPowerTiming2 reads
					// when it builds its BuildingCastShadowOnGrid2, and arePanelsFlat, which it
					// passes to both grid constructors.
					if(CacheData.iam != null){
						CacheData.arePanelsFlat = false;
						Building.this.panelsPlacementOptimization = true;
				        Building.this.removeUnimportantShadows = true;
						// A first argument of true asks placeStripes2 for the optimized placement,
						// while the flat button passes false. The captions are rebuilt afterwards
						// so they reflect the new flags.
						mGLSurface.placeStripes2(true, true);
						setProjectDescriptionText();
						setProjectMonthShownText(month);
					}else{
			    		Toast toast = Toast.makeText(Building.this, R.string.building_no_panel_selected,  Toast.LENGTH_LONG);
			    		toast.show();
					}
				}
			});
		
			((ImageButton) findViewById(R.id.building_place_panels_flat)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(CacheData.iam != null){
						CacheData.arePanelsFlat = true;
						Building.this.panelsPlacementOptimization = false;
				        Building.this.removeUnimportantShadows = true;
						mGLSurface.placeStripes2(false, true);
						setProjectDescriptionText();
						setProjectMonthShownText(month);
					}else{
			    		Toast toast = Toast.makeText(Building.this, R.string.building_no_panel_selected,  Toast.LENGTH_LONG);
			    		toast.show();
					}
				}
			});
		
			
			((ImageButton) findViewById(R.id.building_view_details_button)).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// The dialog is shown before the task starts so the task's progress updates
					// can find it by tag.
					showPVPEnergyCurvesProgressDialog();
					startBuildingEnergyCurvesActivityAsync();
				}
			});
			
			RelativeLayout lay;
			lay = ((RelativeLayout) findViewById(R.id.building_preview));
			// The detector uses the application context kept in the context field.
			mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
			lay.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// Every touch that reaches the layout goes to the pinch detector and is
						// consumed by returning true.
						mScaleDetector.onTouchEvent(event);
						return true;}
					});
			
			
			mGLSurface = new BuildingGLsurface(this, 80, 80, gyroExists, roll, CacheData);
			LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mGLSurface.setLayoutParams(lp);
			lay.addView(mGLSurface);
			
			// The media-overlay Z order and the bringToFront calls keep the two captions visible
			// over the surface.
			mGLSurface.setZOrderMediaOverlay(true);
			((TextView)findViewById(R.id.building_pvproject_description_text)).bringToFront();
			((TextView)findViewById(R.id.building_pvproject_months_shown_text)).bringToFront();
	    }
    
	/**
	 * Builds the caption from three states: no module selected (insolation text), a module with no
	 * placed panels (roof yield), and placed panels, either flat or optimized for the
	 * start-to-stop months. It reads start and stop, so it must be called again after they change.
	 */
	void setProjectDescriptionText(){
		TextView tv=(TextView)findViewById(R.id.building_pvproject_description_text);
		String[] myResArray = getResources().getStringArray(R.array.month_array_string);
		// Months are 1-based; for example, start month 3 maps to index 2 of month_array_string.
		String startString = myResArray[start.getMonth()-1];
		String stopString = myResArray[stop.getMonth()-1];
		String txt;
		if(CacheData.iam != null){
			txt = getResources().getString(R.string.BatteryOptimization_panel)+":\n"+CacheData.iam.getTradeElementName()+"\n"+CacheData.iam.getManufacturer();
			if(CacheData.panelsArePlaced){
				if(CacheData.arePanelsFlat){
					txt += "\n"+getString(R.string.building_standard_placement_flat);
				}else{
					txt += "\n"+getString(R.string.building_placement_optimized_for)+startString+"-"+stopString;
				}
			}else{
				txt += "\n"+getString(R.string.building_roof_yield);
			}
		}else{
			txt = getResources().getString(R.string.BatteryOptimization_insolation_total)+"\n"+getString(R.string.building_roof_insolation);
		}
		tv.setText(txt);
		tv.bringToFront();
	}

	/**
	 * Caption for the grid on screen: yield or insolation wording chosen from the same CacheData
	 * flags, followed by one month name or the start-stop range.
	 */
	void setProjectMonthShownText(int month){
		TextView tv=(TextView)findViewById(R.id.building_pvproject_months_shown_text);
		String[] myResArray = getResources().getStringArray(R.array.month_array_string);
		String txt = new String("");
		if(CacheData.iam != null){
			if(CacheData.panelsArePlaced){
				txt += getString(R.string.building_panels_yield_for);
			}else{
				txt += getString(R.string.building_roof_yield_for);
			}
		}else{
			txt += getString(R.string.building_roof_insolation_for);
		}
		txt += "\n"; 
		// month 0..11 is a direct index into the month names; 12 shows the range, so start 4 and
		// stop 9 use the names at indexes 3 and 8.
		if(month < 12){
			txt += myResArray[month];
		}else{
			txt += myResArray[start.getMonth()-1]+" - "+myResArray[stop.getMonth()-1];
		}
		tv.setText(txt);
		tv.bringToFront();
	}

	/**
	 * Shows the progress dialog first so onProgressUpdate can find it, then runs a fresh task. An
	 * AsyncTask instance can be executed only once, which is why every call creates a new object.
	 */
	void startCGPT(){
		showProgressDialog();
		CGPT2 = new CalculateGridPowerTiming2();
		CGPT2.execute();
	}


    @Override
    public void onResume(){
    	CacheData = (GlobalState) getApplication();
    	mGLSurface.init();
    	// Recalculates when no grid results are cached or buildingRecalculateCGPT is set. If
    	// panels are placed and their placement must be redone, placeStripes2 takes over;
    	// otherwise the grid task runs. When results are cached, the surface simply receives them
    	// with the current start and stop.
    	if( (CacheData.stripesYieldFromGridPoints==null) || CacheData.buildingRecalculateCGPT == true){
    		if( (CacheData.panelsArePlaced==true) && (CacheData.recalculatePanelsPlacement==true) ){
    			mGLSurface.placeStripes2(CacheData.effectivePanelsPlacement,  true);
    		}else{
    			startCGPT();
    		}
    	}else{
    		mGLSurface.setGridPowerData2(CacheData.stripesGridPointsPlacement, CacheData.stripesYieldFromGridPoints,  start, stop);
    	}
		super.onResume();
    }

    @Override
    public void onPostResume(){
        super.onPostResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onRestart() {
    	super.onRestart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {    	
        super.onDestroy();
    }
    
    /**
     * Carries the shadow grid and its energy results from doInBackground to onPostExecute.
     */
    private class CGPTresultsWrapper{
    	BuildingCastShadowOnGrid2 cgptCastGridShadows;
    	BuildingShadowGrids2        cgptShadowGrids;
    }

    /**
     * Background grid calculation. onPreExecute loads site parameters on the UI thread;
     * doInBackground builds the shadow grids, fills their energies surface by surface and
     * publishes percent progress; onPostExecute stores the results. Per-segment intensity passes
     * between methods through the fields below, so energyAfterAtmosphere must run before malink
     * for each segment.
     */
    private class CalculateGridPowerTiming2 extends AsyncTask<Void, Long, CGPTresultsWrapper>{
		/**
		 * Sum of the ring arc lengths, set by drawRings. Both projection methods divide by it, so
		 * drawRings has to run before them.
		 */
		private float total_length_of_rings;
		/**
		 * Set on cancellation; the surface, month and day loops all stop on it.
		 */
		boolean doCancel = false;
        private final double SUNCONSTANT = 135.3;
        
        /**
         * Module gross area times module count, set in onPreExecute when a module is selected;
         * without a module it stays 1.
         */
        private float nModulesTimesGrossarea=1;
        
        /**
         * Working values written by energyAfterAtmosphere and malink and read immediately after by
         * the day loops; intensity_diffuse is recomputed for each segment.
         */
        private double airMass=1;
        private float intensity=0;
        private float intensity_diffuse=0;

        private final double AIRMASS_F1 = 0.50572;
        private final double AIRMASS_F2 = 96.07995;
        private final double AIRMASS_F3 = -1.6364;

        private final double INTENSITY_F1 = 1.0;
        /**
         * Not final: onPreExecute overwrites these from the site parameter files, and the initial
         * values remain only if reading fails before them.
         */
        private double INTENSITY_F2 = 0.7;
        private double INTENSITY_F3 = 0.678;

        /**
         * Zero until the parameter files are read. While A_DIFFUSE is zero, every diffuse term is
         * zero.
         */
        private double A_DIFFUSE = 0.0;
        private double X_DIFFUSE = 0.0;

        /**
         * Pi, but a 'double'.
         */
        private final double MY_PI = 3.141592653589793;

        /**
         * pi, a 'float'.
         */
        private final float  FL_PI = 3.1415926535897932384626433f;

        private final double DEG2RAD = (MY_PI/180.0);   // changes degrees to radians
        
        /**
         * Reference instant (month 1, day 3, hour 12 of start's year), taken from start when the
         * task object is built; malink counts days from it.
         */
        private CheckTimeZone malinkovitch = new CheckTimeZone(start.getYear(), 1 /*January*/ , 3, 12 /*noon*/);
        private float malinkovitchFactor = 0;
        private int   malinkovitchDays = 0;

        /**
         * One entry per surface index, added in doInBackground before the projection methods
         * replace it. Each entry holds one list per sky ring, with one weight per ring segment.
         */
        private ArrayList<ArrayList<ArrayList<Float> > > solidAngleMapsForEachStripeRings = new 
            ArrayList<ArrayList<ArrayList<Float> > >();

        private CalculateGridPowerTiming2() {
        }

        // Rings of the sky every 10 degrees of zenith angle, starting at 5 degrees
        private SunSmallGLUT[] drawRings(SunSmallGLUT[] myGluts, HorizonSmallGLUT horizon1) {
        	// Fills each SunSmallGLUT with a ring of sky points at radius 10 and records
        	// total_length_of_rings. With the nine rings passed in from doInBackground, the polar
        	// angles are 5, 15, ..., 85 degrees.
        	float total=0;
        	float onering;
        	float[] pravec=new float[3];
        	double stopien;
        	SunSmallGLUT space=null;
        	int i;
        	double phi=0;
        	for(i=0, stopien=5.0;i<myGluts.length;i++, stopien+=10.0)
        	{
        		onering=0;
        		double theta=stopien*DEG2RAD;
        		// Arc length of one 45-degree step on this ring: at 5 degrees,
        		// 2*pi*10*sin(5)*45/360 is about 0.685.
        		float itdRATIO=(float) ((2*MY_PI*10.0*Math.sin(theta)*45.0) / 360.0);
        		space= (SunSmallGLUT) myGluts[i];
        		space.clear_vectors();
        		
        		// phi runs 0, 45, ..., 315 and then 360, which is moved to 359; the next step
        		// reaches 404 and ends the loop. Each ring therefore gets nine points and closes
        		// just short of its start.
        		for(phi=0;phi<=360.0;phi+=45.0){
        			if(phi>=360.0)
        				phi=359.0;
	        		
	        		double r=10.0;
		        	double phiRAD = phi*DEG2RAD;
	        		pravec[0] = (float) ( r * Math.sin(theta) * ( Math.sin(phiRAD)));
	        		pravec[1] = (float) ( r * Math.sin(theta) * ( Math.cos(phiRAD)));
	        		pravec[2] = (float) ( r * Math.cos(theta) );
	        		
	        		// Cumulative arc length from phi 0 up to this point, handed to add_one_point
	        		// together with the step length.
	        		onering=(float) (( 2*MY_PI*r*Math.sin(theta)*phi ) / 360.0);
	        		myGluts[i].add_one_point(pravec, false, horizon1, onering, itdRATIO);
        		}
            	// Only the final cumulative length is added, the arc up to 359 degrees: for the
            	// 85-degree ring, 62.83*0.9962*359/360 is about 62.42.
            	total+=onering;
            	// Horizon crossings are corrected before the ring is marked finished.
            	myGluts[i].correctCrossings(horizon1);
            	myGluts[i].setFinishedSunTrajectory(horizon1);
        	}
        	total_length_of_rings = total;
            return myGluts;
        }
        
        /**
         * Incidence angle modifier of the selected module for a ray.
         * 
         * @param ray direction from the module towards the sun
         * @param pvModulePlaneVector normal of the module surface
         * @param w first in-plane direction of the module, set here
         * @param h second in-plane direction of the module, set here
         * @param northAzimuth vertical axis used to build w for tilted modules
         * @param northAzimuthPhi azimuth of the module normal, degrees
         * @param pvModuleFaceAngleFromZAxis
         *        angle from zAxis toward the face of the module, degrees
         *        (0  degrees = face is toward +z direction)
         *        (180 degrees = face is toward -z direction)
         * 
         * @return value given by iam.getIAMvalue for the ray
         */
        float efficiency_for_incidence_angle(final vector3D ray,
        											  final vector3D pvModulePlaneVector,
        											  vector3D w,
        											  vector3D h,
        											  final vector3D northAzimuth,
        											  float northAzimuthPhi,
        											  float pvModuleFaceAngleFromZAxis){
        	
        	// Builds the in-plane axes w and h, then asks the IAM model using the ray's components
        	// along w, h and the normal. For faces tilted more than 2 and less than 178 degrees
        	// from +z, w is the vertical crossed with the normal and h is the normal crossed with
        	// w. Assigning new vectors here rebinds only the local parameters, so the caller's w
        	// and h keep their contents; the near-horizontal branch writes into the caller's
        	// objects instead.
        	if( (pvModuleFaceAngleFromZAxis > 2.0) && (pvModuleFaceAngleFromZAxis < 178)){
        		w = northAzimuth.vectorProduct(pvModulePlaneVector);
        		w.norm();
        		h=pvModulePlaneVector.vectorProduct(w);
        		h.norm();
        	}else{
        		// For near-horizontal faces the cross product is degenerate, so w is built from
        		// angles. It is horizontal and 90 degrees past the normal's azimuth, and
        		// subtracting 270 instead of adding 90 keeps the azimuth below 360 (azimuth 300
        		// gives 30).
        		if(northAzimuthPhi < 270){
            		w.setVecFromAngles(90, northAzimuthPhi+90);
        		}else{
            		w.setVecFromAngles(90, northAzimuthPhi-270);
        		}
        		
        		// h lies in the face. For an upward face at 0 degrees it is horizontal (polar 90)
        		// and points opposite the normal's azimuth; for downward faces its polar angle is
        		// the face angle minus 90, along the normal's azimuth.
        		if(pvModuleFaceAngleFromZAxis <= 90){
        			h.setVecFromAngles(90-pvModuleFaceAngleFromZAxis, northAzimuthPhi+180);
        		}else{
        			h.setVecFromAngles(pvModuleFaceAngleFromZAxis-90, northAzimuthPhi);
        		}
        		w.norm();
        		h.norm();
        	}
        	
        	// iam is the static field set in onCreate. This method is reached only from the IAM
        	// path, which doInBackground chooses when iam is not null.
        	return iam.getIAMvalue( 
                                                         ray.scalarProduct(w), 
                                                         ray.scalarProduct(h), 
                                                         ray.scalarProduct(pvModulePlaneVector) );
        }

        /**
         * Weighted share of the sky rings facing the surface, without IAM. Each visible segment
         * between neighbouring ring points adds its mid direction dotted with plane_vec, times the
         * spacing of the points' stored times. The per-segment map is stored for the surface, and
         * the total divided by total_length_of_rings is returned.
         */
        private float projection_of_rings_on_the_panel2(SunSmallGLUT[] myGluts, final vector3D plane_vec, int currentNum){
        	ArrayList<ArrayList<Float>> empty_matrix = new ArrayList<ArrayList<Float>>();
        	Float total=0.0f;
        	int i, j;
        	List<Float>    t;
        	for(i=0;i<myGluts.length;i++){
        		vector3D half_importance_point_vec;
        		float dt;
        		List<vector3D> s;
        		empty_matrix.add(new ArrayList<Float>());
        		
        		List<Integer> czyPrzedHoryzontem;
        		
        		czyPrzedHoryzontem = myGluts[i].getPointsFrontBehind();
        		s=myGluts[i].get_vectors();
        		t=myGluts[i].getPointsTimes();
        		
        		for(j=0;j<s.size()-1;j++){
        			// A segment whose first point is BEHIND adds nothing, but it still gets a 0
        			// entry so the map keeps one value per segment.
        			if(czyPrzedHoryzontem.get(j).equals(myGluts[i].BEHIND)){
        				empty_matrix.get(i).add(new Float(0));
        				continue;
        			}
        			
        			// Points lie at radius 10, so the sum of two neighbours times 0.05 is their
        			// mid direction, with a length of up to 1.
        			dt = t.get(j+1).floatValue() - t.get(j).floatValue();
	        		half_importance_point_vec = myGluts[i].get_vectors().get(j).sum(
	                		                             myGluts[i].get_vectors().get(j+1)).mult(0.05f);
	        		float itd = half_importance_point_vec.scalarProduct(plane_vec) * dt;
	
	        		// Only positive projections count. Each map entry is divided by
	        		// total_length_of_rings beforehand, so a surface's entries add up to the
	        		// returned value.
	        		if (itd > 0)
	        		{
	        			empty_matrix.get(i).add(new Float(itd / this.total_length_of_rings));
	        			total += itd;
	        		}else{
	        			empty_matrix.get(i).add(new Float(0));
	        		}
        		}
        	}
        	float ret = (float) ( total / this.total_length_of_rings );
        	
        	// set needs an element already at currentNum; doInBackground adds an empty one for
        	// each surface before calling.
        	solidAngleMapsForEachStripeRings.set(currentNum, empty_matrix);
        	return ret;
        	
        }
        
        /**
         * IAM counterpart of projection_of_rings_on_the_panel2. Each segment's weight is the
         * module's IAM value for the mid direction times the time spacing, and the sign test
         * checks the mid direction against currentAxis rather than the weighted value.
         */
        private float projection_of_rings_on_the_panel_IAM2( SunSmallGLUT[] myGluts,
				  final vector3D currentAxis,
				  vector3D w,
				  vector3D h,
				  final  vector3D northAzimuth,
				  float  northAzimuthPhi,
				  float  pvModuleFaceAngleFromZAxis, int currentNum)
        {
    		ArrayList<ArrayList<Float>> empty_matrix = new ArrayList<ArrayList<Float>>();
        	float total=0;
        	int i, j;
        	float dt;
        	List<vector3D> s;
        	List<Float>    t;
        	for(i=0;i<myGluts.length;i++){
        		
        		List<Integer> czyPrzedHoryzontem = myGluts[i].getPointsFrontBehind();
        		
        		s=myGluts[i].get_vectors();
        		t=myGluts[i].getPointsTimes();
        		empty_matrix.add(new ArrayList<Float>());
        		for(j=0;j<s.size()-1;j++){
	        		if(czyPrzedHoryzontem.get(j).equals(myGluts[i].BEHIND)){
	        			empty_matrix.get(i).add(new Float(0));
	        			continue;
	        		}
	        		dt = t.get(j+1).floatValue() - t.get(j).floatValue();
	        		vector3D half_importance_point_vec = myGluts[i].get_vectors().get(j).sum(myGluts[i].get_vectors().get(j+1)).mult(0.05f);
	        		float itd = efficiency_for_incidence_angle(
		      				        			half_importance_point_vec,
		      				        			currentAxis,
		      				        			w, h, northAzimuth, northAzimuthPhi, pvModuleFaceAngleFromZAxis)*dt;
	
	        		// A segment on the back side of the module gets 0 even when its IAM value is
	        		// not zero.
	        		if (half_importance_point_vec.scalarProduct(currentAxis)>0)
	        		{
	        			empty_matrix.get(i).add(new Float(itd / this.total_length_of_rings));
	        			total += itd;
	        		}else{
	        			empty_matrix.get(i).add(new Float(0));
	        		}
        		}
        	}
        	float ret = (float) ( total / this.total_length_of_rings );
        	solidAngleMapsForEachStripeRings.set(currentNum, empty_matrix);
        	return ret;
        }
        
        // Sun positions of one day every 30 minutes, from midnight to midnight
        private SunSmallGLUT drawSunTrajectory(SunSmallGLUT space0, CheckTimeZone start, double latitude, double longitude, HorizonSmallGLUT horizon1)
    	{
            // Traces one day of sun positions for the date in start, which is the caller's show2
            // and hides the activity field of the same name. Zenith and azimuth from Sunpos go
            // straight into Math.sin and Math.cos, so they are radians. The points sit on a sphere
            // of radius 10, with the azimuth turning from +y toward +x.
            double azimuth, zenith;
            Sunpos eph;
            double r=10.0;
            // Moves the caller's date to midnight before the first position is taken.
            start.setup_time(start.getYear(), start.getMonth(), start.getDay(), 0.0);
            float[] pravec2=new float[3];
            // timez takes the values 0, 0.5, ..., 24.0 (24.5 fails the test), which gives 49
            // points.
            for(double timez=0.0; timez < 24.4; timez += 0.5)
            {
            	eph = new Sunpos (start.getYear(), start.getMonth(), start.getDay(), start.getTimeDec(),
            						start.get_time_zone_offset(), latitude, longitude);
                eph.logSunEphem();
                eph.logSunpos();
                zenith = eph.getZenith();
                azimuth = eph.getAzimuth();
                
                pravec2[0] = (float) ( r * Math.sin(zenith) * ( Math.sin(azimuth)));
        		pravec2[1] = (float) ( r * Math.sin(zenith) * ( Math.cos(azimuth)));
        		pravec2[2] = (float) ( r * Math.cos(zenith) );
                // The time of day is stored with each point; the day-energy methods read these
                // values as segment times.
                space0.add_one_point(pravec2, false, horizon1, (float) start.getTimeDec(), 1.0f);
                
                // There is no roll after the last point, so after 48 half-hour steps the date ends
                // at the following midnight.
                if (timez < 24.0) {
                	start.roll(Calendar.MINUTE, 30);
                }
            }
            space0.correctCrossings(horizon1);
            space0.setFinishedSunTrajectory(horizon1);
            // Steps the day back so that the caller's roll(Calendar.MONTH, 1) continues from the
            // same day of the month.
            start.roll(Calendar.DAY_OF_MONTH, -1);
            return space0;
    	}
        
        // air mass for the given zenith angle and the direct intensity left after the atmosphere
        private void energyAfterAtmosphere(float myPolarAngle){
            // myPolarAngle is in degrees. At 0 degrees, cos 0 is 1 and 96.08 raised to -1.6364 is
            // about 0.00057; times 0.50572 that is about 0.00029, so airMass is about 0.9997.
            // airMass grows as the angle approaches 90.
            airMass=1/(Math.cos(myPolarAngle*DEG2RAD)+ Math.pow( (AIRMASS_F2-myPolarAngle), AIRMASS_F3 )*AIRMASS_F1);
            // With the initial F2 of 0.7, F3 of 0.678 and airMass near 1, intensity is about
            // 135.3*0.7, roughly 94.7; onPreExecute normally replaces F2 and F3.
            intensity = (float) (SUNCONSTANT * INTENSITY_F1 * Math.pow( INTENSITY_F2,  Math.pow( airMass , INTENSITY_F3) ) );
        }
       
		// scales the intensity over the year by the days passed since malinkovitch
		private void malink(CheckTimeZone daTime){
			// Scales intensity by 1 plus 0.068*cos(days*2*pi/365): 0 days gives 1.068, and about
			// 182 days gives about 0.932. It must run after energyAfterAtmosphere, which sets
			// intensity afresh.
			malinkovitchDays = daTime.daysAfter(malinkovitch);
			malinkovitchFactor = (float) Math.cos(malinkovitchDays*(FL_PI*2.0f)/(365.0f)) * 0.068f;
			intensity = (malinkovitchFactor + 1.0f) * intensity;
		}

        /**
         * Spreads one day's energy over the shadow grid for surface whichStripesPowerThisIsFor,
         * without IAM. For each segment between neighbouring trajectory points it picks a
         * direction v, a time span, and direct and diffuse values. It then calls makeGridEnergies2
         * with the 0-based month of cal and with energyFactor unchanged.
         */
        private void calculateOneDayEnergy2(
        		      SunSmallGLUT  drawn_vectors,
                      float  energyFactor,
                      vector3D  currentAxis,
                      CheckTimeZone      cal,
                      int     whichStripesPowerThisIsFor,
                      BuildingCastShadowOnGrid2 grid)
        {
    	List<vector3D> vectors = drawn_vectors.get_vectors();
	    List<Float> xyz = drawn_vectors.getPointsTimes();
	    // The final point is the next midnight, whose time of day reads 0. Storing 24 instead
	    // keeps the last segment at 23.5-24, a span of 0.5 hours, rather than a negative one.
	    final int last = xyz.size() - 1;
	    if(xyz.get(last).floatValue() < 0.0001){
	        xyz.set(last, 24.0f);
	    }
	    int j;

		List<Integer> czyPRZED = drawn_vectors.getPointsFrontBehind();
	
	    float energynowa = 0.0f;
	    float time1=0;	//stamp of first point
	    float time2=0;	//stamp of second point
		vector3D v = new vector3D();
		
			// The loop stops on the shared flag or on AsyncTask cancellation; cancellation also
			// sets doCancel so the month and surface loops end too.
			for(j=0;j<vectors.size()-1 && false == doCancel ;j++){
			if( isCancelled() )
			{
				this.doCancel = true;
				break;
			}		
            // Points flagged BEHIND get no direct energy. The diffuse value depends on which side
            // of the horizon plane (polar 90 degrees) each end of the segment lies.
            if(czyPRZED.get(j).equals(drawn_vectors.BEHIND))
            {
            	float theta   = vectors.get(j).getDegTheta();
            	int   indexNp = j+1;
            	float thetaNp = vectors.get(indexNp).getDegTheta();
            	// Rising: only the part of the segment above the plane counts. For example, theta
            	// 95 and thetaNp 85 give delta 5 and beta 0.5; with 0.5 hours between the points,
            	// dtS is 0.25, so the span runs from t(j+1)-0.25 to t(j+1).
            	if( theta > 90 && thetaNp < 90 )
            	{
            		// the sun rises above the horizon plane between the points
            		float delta =     90 - thetaNp;
            		float beta  = delta/( theta - thetaNp );
            		float dtnp   = xyz.get(indexNp).floatValue() - xyz.get(j).floatValue();
            		float dtS   = (dtnp * beta);
            		time2 = xyz.get(indexNp).floatValue();
            		time1 = time2-dtS;
            		// v is the crossing point, interpolated from the later point back toward the
            		// earlier one by beta and divided by 10 to unit scale.
            		v = vectors.get(indexNp).sum(
								(vectors.get(j).sum(vectors.get(indexNp).mult(-1.0f))).mult(beta)
							 ).mult(1.0f/10.0f);
            		// At a crossing, diffuse uses half the elevation gained, sin(delta/2), rather
            		// than the cosine of a midpoint.
            		intensity_diffuse = (float) ( (2 * A_DIFFUSE * 
            				Math.pow(Math.sin(DEG2RAD*(delta)/2), X_DIFFUSE)));
            		energynowa = 0.0f;
            	}
            	else if( theta < 90 && thetaNp > 90 )
            	{
            		// the sun sets below the horizon plane between the points
            		float delta =    90 - theta;
            		// Setting mirrors rising: beta is the fraction above the plane measured from
            		// the earlier point, and the span runs forward from t(j) by dtS.
            		float beta  = delta/( thetaNp - theta );
            		float dtnp   = ( xyz.get(indexNp).floatValue() - xyz.get(j).floatValue() );
	            	float dtS   = dtnp * beta;
            		time1 = xyz.get(j).floatValue();
            		time2 = time1+dtS;
            		v = vectors.get(j).sum(
            						(vectors.get(indexNp).sum(vectors.get(j).mult(-1.0f))).mult(beta)
            					).mult(1.0f/10.0f);
                    intensity_diffuse = (float) ( (2 * A_DIFFUSE * 
                    		Math.pow(Math.sin(DEG2RAD*(delta)/2), X_DIFFUSE)));
                    energynowa = 0.0f;
            	}
            	else if( theta < 90 && thetaNp < 90 )
            	{
            		// Both ends are above the plane but the segment is flagged BEHIND, so it gets
            		// diffuse energy only, taken from the midpoint's polar angle.
            		time1 = xyz.get(j).floatValue();
            		time2 = xyz.get(j+1).floatValue();
            		v = vectors.get(j).sum(vectors.get(j+1)).mult(0.05f);
                    intensity_diffuse = (float) ( (2 * A_DIFFUSE * 
                    		Math.pow(Math.cos(v.getRadTheta()), X_DIFFUSE)));
                    energynowa = 0.0f;
            	}
            	else
            	{
            		if( theta > 90 && thetaNp > 90 )
            		{
                		// Both ends are below the plane, so there is neither direct nor diffuse
                		// energy, but the span is still sent to the grid.
                		time1 = xyz.get(j).floatValue();
                		time2 = xyz.get(j+1).floatValue();
                		v = vectors.get(j).sum(vectors.get(j+1)).mult(0.05f);
                        intensity_diffuse = (float) 0.0;
            		}
            		energynowa = 0.0f;
            	}
            }
            else
            {
        		// Visible segment: first the mid direction, then the atmosphere loss for its polar
        		// angle, then the yearly factor. This order matters because both steps write
        		// intensity.
        		v = vectors.get(j).sum(vectors.get(j+1)).mult(0.05f);
        		time1 = xyz.get(j).floatValue();
        		time2 = xyz.get(j+1).floatValue();
        		energyAfterAtmosphere(v.getDegTheta());
        		malink(cal);
        		// The direct part is the cosine to currentAxis times intensity, scaled by 10; when
        		// the surface faces away from the sun it is clamped to 0.
        		energynowa = v.scalarProduct(currentAxis)*intensity * 10.0f;
            	if( energynowa < 0 )
            		energynowa = 0.0f;
            
            	// The diffuse part is twice A_DIFFUSE times cos(polar) raised to X_DIFFUSE.
            	intensity_diffuse = (float) (A_DIFFUSE * 2 * 
            			Math.pow(Math.cos(v.getRadTheta()), X_DIFFUSE));
            }
            float diffuse  = intensity_diffuse * 1.0f;
            // Math.pow gives NaN for a negative base with a fractional exponent, such as a
            // negative cosine. Both values are zeroed so no NaN reaches the grid.
            if(Float.isNaN(energynowa)){
            	energynowa = 0.0f; 
            }
            if(Float.isNaN(diffuse)){
            	diffuse = 0.0f; 
            }
			// Reached for every segment the loop processes, including BEHIND ones with zero direct
			// energy.
			grid.makeGridEnergies2(v, whichStripesPowerThisIsFor, time1, time2, energynowa, diffuse, cal.getMonth()-1, energyFactor);
            }
        }
   
        
        /**
         * IAM path of calculateOneDayEnergy2, with the same segment cases. Visible segments use a
         * normalized mid direction and scale the direct energy by the module's IAM value; toIAMArg
         * is passed to makeGridEnergies2 unchanged.
         */
        private void calculateOneDayEnergyIAM2(
        		      SunSmallGLUT  drawn_vectors,
                      float  toIAMArg,
                      vector3D  currentAxis,
                      CheckTimeZone      cal,
                      int     whichStripesPowerThisIsFor, BuildingCastShadowOnGrid2 grid)      {
		
		float energynowa=0;
		
		List<vector3D> vectors = drawn_vectors.get_vectors();
		List<Float> xyz = drawn_vectors.getPointsTimes();
	    final int last = xyz.size() - 1;
	    if(xyz.get(last).floatValue() < 0.0001){
	        xyz.set(last, 24.0f);
	    }
		int j;
		List<Integer> czyPRZED = drawn_vectors.getPointsFrontBehind();
	    float time1=0;	//stamp of first point
	    float time2=0;	//stamp of second point
	
		vector3D v = new vector3D();
		// The module-frame inputs are computed once per day from currentAxis: the normalized
		// normal, a vertical axis, and the normal's azimuth and polar angle in degrees.
		vector3D planeVector = currentAxis.normuj();
		// Scratch vectors for efficiency_for_incidence_angle, reused for each segment.
		vector3D w = new vector3D();
		vector3D h = new vector3D();
		final  vector3D northAzimuth = new vector3D(0,0,1);
		float northAzimuthPhi        = currentAxis.getDegPhi();
		float pvModuleFaceAngleFromZAxis = currentAxis.getDegTheta();
		for(j=0;j<vectors.size()-1 && false == doCancel ;j++)      {	
			if( isCancelled() )
			{
				this.doCancel = true;
				break;
			}
            if(czyPRZED.get(j).equals(drawn_vectors.BEHIND)){
            	float theta   = vectors.get(j).getDegTheta();
            	int   indexNp = j+1;
            	float thetaNp = vectors.get(indexNp).getDegTheta();
            	if( theta > 90 && thetaNp < 90 )
            	{
            		// the sun rises above the horizon plane between the points
            		float delta =     90 - thetaNp;
            		float beta  = delta/( theta - thetaNp );
            		float dtnp   = xyz.get(indexNp).floatValue() - xyz.get(j).floatValue();
            		float dtS   = (dtnp * beta);
            		time2 = xyz.get(indexNp).floatValue();
            		time1 = time2-dtS;
            		v = vectors.get(indexNp).sum(
            								(vectors.get(j).sum(vectors.get(indexNp).mult(-1.0f))).mult(beta)
            							).mult(1.0f/10.0f);
            		intensity_diffuse = (float) ( (2 * A_DIFFUSE * 
            				Math.pow(Math.sin(DEG2RAD*(delta)/2), X_DIFFUSE)));
            		energynowa = 0.0f;
            	}
            	else if( theta < 90 && thetaNp > 90 )
            	{
            		// the sun sets below the horizon plane between the points
            		float delta =    90 - theta;
            		float beta  = delta/( thetaNp - theta );
            		float dtnp   = ( xyz.get(indexNp).floatValue() - xyz.get(j).floatValue() );
	            	float dtS   = dtnp * beta;
            		time1 = xyz.get(j).floatValue();
            		time2 = time1+dtS;
            		v = vectors.get(j).sum(
            						(vectors.get(indexNp).sum(vectors.get(j).mult(-1.0f))).mult(beta)
            					).mult(1.0f/10.0f);
            		energynowa = 0.0f;
                    intensity_diffuse = (float) ( (2 * A_DIFFUSE * 
                    		Math.pow(Math.sin(DEG2RAD*(delta)/2), X_DIFFUSE)));
            	}
            	else
            	{
            		if( theta < 90 && thetaNp < 90 )
            		{
                		time1 = xyz.get(j).floatValue();
                		time2 = xyz.get(j+1).floatValue();
                		v = vectors.get(j).sum(vectors.get(j+1)).mult(0.05f);
                        intensity_diffuse = (float) ( (2 * A_DIFFUSE * 
                        		Math.pow(Math.cos(v.getRadTheta()), X_DIFFUSE)));
            		}
            		else if( theta > 90 && thetaNp > 90 )
            		{
                		time1 = xyz.get(j).floatValue();
                		time2 = xyz.get(j+1).floatValue();
                		v = vectors.get(j).sum(vectors.get(j+1)).mult(0.05f);
                        intensity_diffuse = (float) 0.0;
            		}
            		energynowa = 0.0f;
            	} 

            }
            else
            {
        		// Normalized rather than scaled by 0.05, so the IAM model receives a unit ray.
        		v = vectors.get(j).sum(vectors.get(j+1));
        		v.norm();
        		time1 = xyz.get(j).floatValue();
        		time2 = xyz.get(j+1).floatValue();
        		
        	    energyAfterAtmosphere(v.getDegTheta());
    			
        		malink(cal);
        		
        		energynowa = efficiency_for_incidence_angle(v,  planeVector,
        				w, h, northAzimuth,  northAzimuthPhi,  pvModuleFaceAngleFromZAxis) * intensity * 10.0f;
        		
        		// Rays behind the module plane are dropped after the IAM call. The test uses the
        		// unnormalized currentAxis, since only the sign matters.
        		if( v.scalarProduct(currentAxis) < 0)
        			energynowa = 0.0f;

            	intensity_diffuse = (float) ( (A_DIFFUSE * 2 * Math.pow(Math.cos(v.getRadTheta()), X_DIFFUSE)));
            }
            float diffuse  = intensity_diffuse * 1.0f;
            if(Float.isNaN(energynowa)){
            	energynowa = 0.0f; 
            }
            if(Float.isNaN(diffuse)){
            	diffuse = 0.0f; 
            }
			// toIAMArg is the IAM-weighted ring projection computed in doInBackground.
			grid.makeGridEnergies2(v, whichStripesPowerThisIsFor, time1, time2, energynowa, diffuse, cal.getMonth()-1, toIAMArg);
        }
   
        }
        
        // reads the atmosphere parameters of the 1x1 degree cell containing the location
        private void get_nasa_parameters(double fLatitude, double fLongitude)
        {
        	
        	// Finds the row and column of the location's cell. Latitude 52.3 gives round(141.8) =
        	// 142 and longitude 21.0 gives round(200.5) = 201, so the byte offset is
        	// (142*360+201)*4 = 205284. All four files share this layout.
        	int pos_lat = (int) Math.round(fLatitude - 0.5 + 90);
        	int pos_lon = (int) Math.round(fLongitude - 0.5 + 180);
        	
        	AssetManager assetManager = context.getAssets();
        	try
        	{
        		InputStream direct_A = assetManager.open("direct_A.par");
        		InputStream direct_x = assetManager.open("direct_x.par");
        		InputStream diffuse_A = assetManager.open("diffuse_A.par");
        		InputStream diffuse_x = assetManager.open("diffuse_x.par");
        		
        		byte[] buffer = new byte[4];
        		// one big-endian float per cell, 360 cells per latitude row
        		long skip_offset = (pos_lat*360 + pos_lon)*4;
        		
        		// Each stream is skipped to the same offset. One 4-byte value is then read into
        		// the shared buffer and decoded before the next read overwrites it.
        		direct_A.skip(skip_offset);
        		direct_x.skip(skip_offset);
        		diffuse_A.skip(skip_offset);
        		diffuse_x.skip(skip_offset);
        		
        		direct_A.read(buffer);
        		INTENSITY_F2 = Float.intBitsToFloat( ( (buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF) );
        		direct_x.read(buffer);
        		INTENSITY_F3 = Float.intBitsToFloat( ( (buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF) );
        		diffuse_A.read(buffer);
        		// Only the diffuse amplitude is multiplied by 1000 after decoding.
        		A_DIFFUSE = Float.intBitsToFloat( ( (buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF) ) * 1000.0;
        		diffuse_x.read(buffer);
        		X_DIFFUSE = Float.intBitsToFloat( ( (buffer[0] & 0xFF) << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF) );
        		
        		direct_A.close();
        		direct_x.close();
        		diffuse_A.close();
        		diffuse_x.close();
        	}
        	catch (IOException e) 
        	{
        	    // On an I/O error the stack trace is printed. Parameters read before the error
        	    // keep their new values, and the rest keep their initial ones.
        	    e.printStackTrace();
        	}
        }

        /**
         * Runs on the UI thread before doInBackground, so the site parameters are in place before
         * any intensity is computed.
         */
        @Override
        protected void onPreExecute() {
        	get_nasa_parameters(CacheData.latitude, CacheData.longitude);
        	if(CacheData.iam != null){
        		nModulesTimesGrossarea = CacheData.iam.getGrossArea() * CacheData.howManyModules;
        	}
        }
        
        /**
         * Combines stripes and roofs into one list of surfaces and builds shadow grids whose cell
         * size comes from the total panel area. For each surface it computes the ring projection
         * once, then one sun day per month into grid. Both grid objects are returned even after a
         * cancel, but AsyncTask then skips onPostExecute.
         */
        @Override
        protected CGPTresultsWrapper doInBackground(Void... args) {
        	List<double[]> abcd = new ArrayList<double[]>();
        	List<vector3D> pointingVectors=new ArrayList<vector3D>();
        	List<ArrayList<vector3D>> surfaces = new ArrayList<ArrayList<vector3D>>();

        	int last_stripes_index=CacheData.panelsPolygons.size();
        	// stripes_nr tells the grid classes where stripes end and roofs begin in the combined
        	// lists.
        	int stripes_nr=CacheData.stripesPolygons.size();
        	// Stripes come first and roofs after, in surfaces, pointingVectors and abcd alike. Indexes
        	// below stripes_nr are stripes, and the three lists must stay in the same order.
        	surfaces.addAll(CacheData.stripesPolygons);
        	surfaces.addAll(CacheData.roofsGeometriesInMetersForReportDrawings);
        	pointingVectors.addAll(CacheData.stripespointingVectors);
        	pointingVectors.addAll(CacheData.roofspointingVectors);
        	abcd.addAll(CacheData.abcdStripes);
        	abcd.addAll(CacheData.abcdRoofs);
        	HashMap<Integer, Integer> stripeIndexRoofIndex = CacheData.stripeIndexRoofIndex;
        	List<ForbiddenAreaXYmetersInGlobalFrame> forbbidenAreas =  CacheData.forbiddenXYAreasInGlobalFrame;
        	float totalPanelAreas = 0;
        	    				       			
        	// Sum of the areas in panelIndexPanelArea, over every panel.
        	for (Map.Entry<Integer, Float> entry : CacheData.panelIndexPanelArea.entrySet()) {
        	    totalPanelAreas += entry.getValue();
        	}
        	
        	final int mapSideCells = 2000;//approximate number of grid cells over the whole panel area
        	// Cells of side cellSize cover the total area about 2000 times: an area of 50 gives
        	// sqrt(50/2000) = 0.158.
        	float cellSize = (float) Math.sqrt((totalPanelAreas)/(mapSideCells*1.f));
        	
        	BuildingShadowGrids2        mGrids=new BuildingShadowGrids2       ( abcd, surfaces, stripes_nr, forbbidenAreas, 
        			cellSize, CacheData.arePanelsFlat);
        	
        	
        	double shadowGridCellsSum = 0.0;
        	// Progress is counted in grid cells. Each surface adds its cell count once per month,
        	// so after every surface has run 12 months, workDone equals workToBeDone. This needs
        	// one shadow grid per surface index.
        	for(int i=0; i < mGrids.getShadowGrids().size(); i++){
        		shadowGridCellsSum += mGrids.getShadowGrids().get(i).size();
        	}
        	double workToBeDone = 12 * shadowGridCellsSum;
        	
        	
            // removeUnimportantShadows is read here, when the task runs, so the placement buttons
            // must set it before this task starts.
            BuildingCastShadowOnGrid2   grid = 
                       new BuildingCastShadowOnGrid2  (mGrids.getShadowGrids(), surfaces, abcd, pointingVectors, stripes_nr, 
            		   		forbbidenAreas, removeUnimportantShadows, stripeIndexRoofIndex, CacheData.arePanelsFlat);
            double workDone = 0.0;
			// Surfaces share one index across surfaces, abcd, pointingVectors and the shadow
			// grids. A cancel ends the loop before the next surface.
			for(int i=0; i < surfaces.size() && false == doCancel; i++)
            {
    	    	SunSmallGLUT show12 = new SunSmallGLUT (3.0f, context);
            	// Each surface gets its own horizon from its abcd plane, filled with the first
            	// list of scannedHorizonVectors.
            	HorizonSmallGLUT horizon1= new HorizonSmallGLUT(3.0f, abcd.get(i));
            	// Reserves this surface's slot so the projection methods can set it.
            	solidAngleMapsForEachStripeRings.add(new ArrayList<ArrayList<Float>>());
            	for (int jj = 0; jj < CacheData.scannedHorizonVectors.get(0).size(); jj++){
            		horizon1.add_one_point(CacheData.scannedHorizonVectors.get(0).get(jj).toFloatArray(), true);
                }
            	
            	// A fresh date per surface, moved to month 1, day 15, midnight in show2's own
            	// year, so every surface runs through the same month sequence.
            	CheckTimeZone show2=new CheckTimeZone();
            	show2.setup_time(show2.getYear(), 1, 15, 0.0);
            	// Nine rings, so drawRings covers polar angles from 5 to 85 degrees.
            	SunSmallGLUT[] glutARRAY=	{	new SunSmallGLUT (3.0f, context), new SunSmallGLUT (3.0f, context), new SunSmallGLUT (3.0f, context),
            									new SunSmallGLUT (3.0f, context), new SunSmallGLUT (3.0f, context), new SunSmallGLUT (3.0f, context),
            									new SunSmallGLUT (3.0f, context), new SunSmallGLUT (3.0f, context), new SunSmallGLUT (3.0f, context)
            								};
            	
            	glutARRAY = drawRings(glutARRAY, horizon1);


            	// iam chooses the path for the whole run: the plain path weights by the cosine
            	// only, and the IAM path by the module's incidence model.
            	if(iam==null){
        			float whatABuild = projection_of_rings_on_the_panel2( glutARRAY, pointingVectors.get(i), i );
    				// The grid receives the rings and this surface's segment weights before any
    				// day energies arrive.
    				grid.setSolidAngleRingsForStripe2(i, glutARRAY, pointingVectors.get(i),solidAngleMapsForEachStripeRings.get(i));
            		// Months 1..12: each pass traces the 15th from midnight, adds that day's
            		// energy, then rolls show2 one month forward.
            		for(int month = 1; month < 13; month++){
                		if( doCancel )
                		{
                			// Tells the grid object to stop its own work as well.
                			grid.doCancell = true;
                			break;
                		}
                		// The same SunSmallGLUT is cleared and refilled each month.
                		show12.clear_vectors();
                		show12 = drawSunTrajectory(show12, show2, CacheData.latitude, CacheData.longitude, horizon1);
            			calculateOneDayEnergy2(show12, whatABuild, pointingVectors.get(i), show2, i, grid);
            			show2.roll(Calendar.MONTH, 1);
            			workDone += mGrids.getShadowGrids().get(i).size();
            	        // 100*workDone/workToBeDone is a double, and Math.round of a double
            	        // returns a long, which matches the Long progress type.
            	        publishProgress(Math.round(100*workDone/workToBeDone));
            		}
            	}
            	else
            	{
            		// Scratch vectors and module-frame angles for the IAM projection, taken from
            		// this surface's pointing vector.
            		vector3D w			           = new vector3D();
            		vector3D h			           = new vector3D();
            		final  vector3D northAzimuth = new vector3D(0,0,1);
            		float northAzimuthPhi        = pointingVectors.get(i).getDegPhi();
            		float pvModuleFaceAngleFromZAxis = pointingVectors.get(i).getDegTheta();
            		float iamProjection = projection_of_rings_on_the_panel_IAM2(glutARRAY, pointingVectors.get(i), w, h, northAzimuth, northAzimuthPhi, pvModuleFaceAngleFromZAxis, i);
            				
    				grid.setSolidAngleRingsForStripe2(i, glutARRAY, pointingVectors.get(i), solidAngleMapsForEachStripeRings.get(i));					
            		
    				// Same month loop as the plain path, but using the IAM day method.
    				for(int month = 1; month < 13; month++){
                		if( doCancel )
                		{
                			grid.doCancell = true;
                			break;
                		}
                		show12.clear_vectors();
                		show12 = drawSunTrajectory(show12, show2, CacheData.latitude, CacheData.longitude, horizon1);
            			calculateOneDayEnergyIAM2(show12, iamProjection, pointingVectors.get(i), show2, i, grid);
            			show2.roll(Calendar.MONTH, 1);
            			workDone += mGrids.getShadowGrids().get(i).size();
            	        publishProgress(Math.round(100*workDone/workToBeDone));
            		}
            	}
            }
        	
            CGPTresultsWrapper cgptResultsWrapper = new CGPTresultsWrapper();
            cgptResultsWrapper.cgptCastGridShadows = grid;
            cgptResultsWrapper.cgptShadowGrids = mGrids;
            return  cgptResultsWrapper;	
        }
        
        /**
         * Runs on the UI thread. The fragment is looked up by the shared tag each time because
         * closeProgressDialog can remove it while the task runs.
         */
        @Override
        protected void onProgressUpdate(Long... values) {
                ProgressDialogFragment linka=(ProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
                
                if(linka != null){
                        linka.setProgressbar((int)values[0].intValue());
                }
                super.onProgressUpdate(values);
        }
        
        /**
         * Hands the results to the surface with the current period, closes the dialog and caches
         * the results. Clearing buildingRecalculateCGPT makes the next onResume reuse them instead
         * of recalculating.
         */
        @Override
        protected void onPostExecute(CGPTresultsWrapper cgptResultsWrapper) {
        	mGLSurface.setGridPowerData2(cgptResultsWrapper.cgptShadowGrids, cgptResultsWrapper.cgptCastGridShadows, start, stop);
        	closeProgressDialog();
        	CacheData.stripesYieldFromGridPoints     = cgptResultsWrapper.cgptCastGridShadows;
			CacheData.stripesGridPointsPlacement = cgptResultsWrapper.cgptShadowGrids;
			CacheData.buildingRecalculateCGPT = false;
        	super.onPostExecute(cgptResultsWrapper);
        }
        
        /**
         * Called instead of onPostExecute after a cancel, so nothing is cached and CacheData keeps
         * its earlier grid results and flags.
         */
        @Override
        protected void onCancelled(){
        	doCancel = true;
        	closeProgressDialog();
        }
        
    }
	
/**
 * Month list adapter. Each row is a RelativeLayout holding the inflated resource, and both
 * branches set the row text so that recycled rows show the correct month.
 */
private class monthListAdapter extends ArrayAdapter<String>{

	int resource;
	public monthListAdapter(Context context, int resource, List<String> items) {
		super(context, resource, items);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		String item = getItem(position);
		
		// A new row wraps the inflated layout in a fresh RelativeLayout; the inflate call attaches
		// the layout, so v is the wrapper.
		if (convertView == null) {
			v = new RelativeLayout(getContext());
			((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resource, (RelativeLayout) v, true);
			TextView tv = (TextView) v.findViewById(R.id.building_select_month_list_item_textView);
			tv.setText(item);
		} else {
			v = convertView;

			TextView tv = (TextView) v.findViewById(R.id.building_select_month_list_item_textView);
			tv.setText(item);
		}

		return v;
	}

}

/**
 * Pinch zoom: mode becomes ZOOM when a pinch starts, and each scale step updates saveScale and the
 * surface.
 */
private class ScaleListener extends  ScaleGestureDetector.SimpleOnScaleGestureListener {

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mode = ZOOM;
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float mScaleFactor = detector.getScaleFactor();
		float origScale = saveScale;
		// Scale factors multiply: 3.5 times 1.2 is 4.2, clamped to 4; 0.3 times 0.5 is 0.15,
		// clamped to 0.25.
		saveScale *= mScaleFactor;
		if (saveScale > maxScale) {
			saveScale = maxScale;
		} else if (saveScale < minScale) {
			saveScale = minScale;
		}

		mGLSurface.zoomIn(saveScale);
		return true;
	}
	
}


/**
 * Sets start to day 1 of the given 1-based month in start's year and stop to the last day of that
 * month, then pushes both into every energy matrix. closeSelectMonthDialog calls setStopDate right
 * afterwards, which replaces stop.
 */
private void setStartDate(int month){
	CacheData = (GlobalState) getApplication();
	int year = start.getYear();
	start.setup_time(year, month, 1, 0.0);
	// lastDayOfMonth is taken from start, which now lies in the chosen month.
	stop.setup_time(year, month, start.lastDayOfMonth(), start.getTimeDec());
	// Each list has roofs+1 matrices: one per roof and one extra at the index equal to the roof
	// count.
	for(int whichmatrix=0; whichmatrix < CacheData.roofspointingVectors.size()+1; whichmatrix++){
		CacheData.matrix.get(whichmatrix).setStartDates(start);
		CacheData.matrix.get(whichmatrix).setStopDates(stop);
		CacheData.matrixObstructionLess.get(whichmatrix).setStartDates(start);
		CacheData.matrixObstructionLess.get(whichmatrix).setStopDates(stop);
		CacheData.matrixDiffuse.get(whichmatrix).setStartDates(start);
		CacheData.matrixDiffuse.get(whichmatrix).setStopDates(stop);
		CacheData.matrixDirect.get(whichmatrix).setStartDates(start);
		CacheData.matrixDirect.get(whichmatrix).setStopDates(stop);
		CacheData.matrixDirectObstructionless.get(whichmatrix).setStartDates(start);
		CacheData.matrixDirectObstructionless.get(whichmatrix).setStopDates(stop);
	}
	CacheData.matrixGL.setStartDates(start);
	CacheData.matrixGL.setStopDates(stop);
	
}


/**
 * Moves stop to the last day of the given month in start's year, and pushes it one year on when
 * that falls before start. For example, with start month 11 and stop month 2, the end of month 2
 * comes before day 1 of month 11, so stop becomes month 2 of the next year. Only the stop dates of
 * the matrices are updated.
 */
private void setStopDate(int month){
	int year = start.getYear();
	// A day-1 date in the stop month supplies that month's length.
	CheckTimeZone stopformonth = new CheckTimeZone(year, month, 1, 0.0);
	int monthStop = stopformonth.lastDayOfMonth();
	
	stop.setup_time(year, month, monthStop, 0.0);
	if(start.isAfter(stop)){
		stopformonth = new CheckTimeZone(stop.getYear()+1, stop.getMonth(), stop.getDay(), stop.getTimeDec());
		stop.setup_time(stopformonth.getYear(), stopformonth.getMonth(), stopformonth.getDay(), stopformonth.getTimeDec());
	}
	
	for(int whichmatrix=0; whichmatrix < CacheData.roofspointingVectors.size()+1; whichmatrix++){
		CacheData.matrix.get(whichmatrix).setStopDates(stop);
		CacheData.matrixObstructionLess.get(whichmatrix).setStopDates(stop);
		CacheData.matrixDiffuse.get(whichmatrix).setStopDates(stop);
		CacheData.matrixDirect.get(whichmatrix).setStopDates(stop);
		CacheData.matrixDirectObstructionless.get(whichmatrix).setStopDates(stop);
	}
	CacheData.matrixGL.setStopDates(stop);
	
}



	/**
	 * Order matters: setStartDate also overwrites stop, so setStopDate must follow it.
	 * getAngleEnergyPeriod is then called on every matrix. After that, the panels are placed
	 * again, or, when no panels are placed, the grid task runs; the captions are rebuilt last.
	 */
	private void closeSelectMonthDialog(int selectedStart, int selectedStop){
		setStartDate(selectedStart);
		setStopDate(selectedStop);
		
		for(int whichmatrix=0; whichmatrix < CacheData.roofspointingVectors.size()+1; whichmatrix++){
			CacheData.matrix.get(whichmatrix).getAngleEnergyPeriod();
			CacheData.matrixObstructionLess.get(whichmatrix).getAngleEnergyPeriod();
			CacheData.matrixDiffuse.get(whichmatrix).getAngleEnergyPeriod();
			CacheData.matrixDirect.get(whichmatrix).getAngleEnergyPeriod();
			CacheData.matrixDirectObstructionless.get(whichmatrix).getAngleEnergyPeriod();
		}
		CacheData.matrixGL.getAngleEnergyPeriod();
		
		if( (CacheData.panelsArePlaced==true) ){
			mGLSurface.placeStripes2(CacheData.effectivePanelsPlacement,  true);
		}else{
			startCGPT();
		}
		
		setProjectDescriptionText();
		setProjectMonthShownText(month);
	}
	
	/**
	 * Full-screen dialog with two month lists. Taps only change the pending initialSelectedMonth
	 * and finalSelectedMonth, and both OK and Back apply them through closeSelectMonthDialog.
	 */
	private void showSelectMonthDialog(){
	    final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.building_select_month_dialog);
	    final TextView initialTextView = ((TextView)dialog.findViewById(R.id.building_initial_text));
	    final TextView finalTextView = ((TextView)dialog.findViewById(R.id.building_final_text));
	    Button ok_button  = (Button)dialog.findViewById(R.id.building_select_month_dialog_ok_button);
	    final String myResArray[] = getResources().getStringArray(R.array.month_array_string);
		initialTextView.setText(myResArray[start.getMonth()-1]);
		finalTextView.setText(myResArray[stop.getMonth()-1]);
		initialSelectedMonth = start.getMonth();
		finalSelectedMonth = stop.getMonth();
		final ListView month_list_1 = (ListView) dialog.findViewById(R.id.building_select_month_list_1);
	    final ListView month_list_2 = (ListView) dialog.findViewById(R.id.building_select_month_list_2);

	    // Both adapters share one list built from the month names, so a list position matches the
	    // array index.
	    List<String> list = new ArrayList<String>(Arrays.asList(myResArray));
	    monthListAdapter adapter_1 = new monthListAdapter(this, R.layout.building_select_month_list_item, list);
	    monthListAdapter adapter_2 = new monthListAdapter(this, R.layout.building_select_month_list_item, list);

	    month_list_1.setAdapter(adapter_1);
	    month_list_2.setAdapter(adapter_2);

	    ok_button.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		closeSelectMonthDialog(initialSelectedMonth, finalSelectedMonth);
	    		dialog.dismiss();    		    		
	    	}
	    });
	    
	    month_list_1.setOnItemClickListener(new OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		initialTextView.setText(myResArray[position]);
	    		// Months are stored 1-based. If a list was never tapped, the field keeps the
	    		// month shown when the dialog opened.
	    		initialSelectedMonth = position+1;
	    	}
	    });
	    month_list_2.setOnItemClickListener(new OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		finalTextView.setText(myResArray[position]);
	    		finalSelectedMonth = position+1;
	    	}
	    });
	    
	    // Back applies the choice just as OK does. Returning true for every key consumes all keys,
	    // so the dialog's own Back handling never runs.
	    dialog.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialogInterface, int kayCode, KeyEvent event) {
				if(kayCode == KeyEvent.KEYCODE_BACK){
					closeSelectMonthDialog(initialSelectedMonth, finalSelectedMonth);
		    	    dialog.dismiss();
				}
				return true;
			}
		});
	    
	    dialog.show();
	}	

	/**
	 * Removes any fragment tagged "dialog" in the same transaction, then shows a new
	 * ProgressDialogFragment under that tag; show commits the transaction. Both progress dialogs
	 * use this tag, so only one is shown at a time and closeProgressDialog closes whichever is
	 * open.
	 */
	private void showProgressDialog()
	{
		FragmentTransaction t=getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	    	t.remove(prev);
	    }

	    DialogFragment newFragment = ProgressDialogFragment.newInstance();
	    newFragment.show(t, "dialog");       
	}

	/**
	 * Same as showProgressDialog, but with the curves dialog, whose cancel button stops SATECT.
	 */
	private void showPVPEnergyCurvesProgressDialog()
	{
		FragmentTransaction t=getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	    	t.remove(prev);
	    }
	    DialogFragment newFragment = PVPEnergyCurvesProgressDialogFragment.newInstance();
	    newFragment.show(t, "dialog");       
	}
	
	/**
	 * Commits even when nothing is tagged "dialog", in which case the transaction is empty.
	 */
	private void closeProgressDialog(){
		FragmentTransaction t=getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	    	t.remove(prev);
	    }
	    t.commit();
	}
    
	/**
	 * Builds one TimeEfficiencyCurves per roof from the stripe grid results, plus a combined one
	 * when there are several roofs, and stores them in CacheData.pvProjectTec together with
	 * monthly sun-track strings. BackgroundTask runs it; SummAllToEnergyCurvesTask repeats the
	 * same steps with cancellation and progress. When any roof has stripes,
	 * CacheData.stripesYieldFromGridPoints must hold a finished calculation.
	 */
	void startBuildingEnergyCurvesActivity(){
		boolean periodSingleMonthOnly;
		
		int sumarry = 0;
		for(int i=0; i < CacheData.roofspointingVectors.size(); i++){
			sumarry = sumarry + (CacheData.stripesIndexesOnRoofs.get(i).size() * 12);
		}
		int sumOfStripesIndexesOnRoofsSize = sumarry + (CacheData.roofspointingVectors.size() * 12);  
		// True exactly when the total stripe count equals the roof count. With 3 roofs and 3
		// stripes, 12*3+12*3 = 72 = 2*3*12; with 5 stripes the sum is 96, so it is false. The flag
		// picks per-month or all-months curve lookups.
		periodSingleMonthOnly=sumOfStripesIndexesOnRoofsSize == (CacheData.roofspointingVectors.size() * 2) * 12;
		
		if(CacheData.pvProjectTec != null){
			CacheData.pvProjectTec.clear();
		}
		List<TimeEfficiencyCurves> PVproject = new ArrayList<TimeEfficiencyCurves>();
	
		for(int whichRoof=0; whichRoof < CacheData.roofspointingVectors.size(); whichRoof++){
			// A roof without stripes gets flat zero curves and zero daily energies.
			final boolean noStripesOnThisRoof = (CacheData.stripesIndexesOnRoofs.get(whichRoof).size() > 0) ? false : true;
			
			CacheData.matrix.get(whichRoof).putMaxEnergyAtAngleMonths();
			CacheData.matrixObstructionLess.get(whichRoof).putMaxEnergyAtAngleMonths();
			CacheData.matrixDirect.get(whichRoof).putMaxEnergyAtAngleMonths();
			
			
			// Horizon from the first list of scannedHorizonVectors; the pointing vector is set
			// next.
			TimeEfficiencyCurves TEC = new TimeEfficiencyCurves(CacheData.scannedHorizonVectors.get(0), CacheData.latitude, CacheData.longitude, new vector3D(), CacheData, whichRoof);
			vector3D pointingVector = CacheData.roofspointingVectors.get(whichRoof);
			
			if(noStripesOnThisRoof == false){
				// A roof with stripes uses its first stripe's direction instead of the roof's own.
				pointingVector = CacheData.stripespointingVectors.get(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(0));
			}
			
			TEC.setPointingVector(pointingVector.x*10.0f, pointingVector.y*10.0f, pointingVector.z*10.0f); 
	
			float sumPanelAreas = 0.0f;
			
			for(int whichPanel = 0; whichPanel < CacheData.panelsIndexesOnRoofs.get(whichRoof).size() ; whichPanel++){
				sumPanelAreas += CacheData.panelIndexPanelArea.get(CacheData.panelsIndexesOnRoofs.get(whichRoof).get(whichPanel)).floatValue();
			}
			// A roof without panels gets 0.01 instead of 0.
			if(sumPanelAreas>0){
				TEC.setMeasuredModulesArea(sumPanelAreas);
			}else{
				TEC.setMeasuredModulesArea(0.01f);
			}
			
			
			TEC.setHowManyModules(CacheData.panelsIndexesOnRoofs.get(whichRoof).size());
			float[] dailyEnergies = new float[13]; //0-11 are production per month divided by days of month, 12 is the value for the year
			float[] dailyEnergiesDiffuse = new float[13]; //0-11 are diffuse production per month divided by days of month, 12 is the value for the year
			ArrayList<List<PointF>> curvesSum = new ArrayList<List<PointF>>(12);
			ArrayList<List<PointF>> curvesDiffuseSum = new ArrayList<List<PointF>>(12);
			
			ArrayList<ArrayList<Float>> energySum = new ArrayList<ArrayList<Float>>(12);
			ArrayList<ArrayList<Float>> energyDiffuseSum = new ArrayList<ArrayList<Float>>(12);
			ArrayList<ArrayList<Float>> energyTiming = new ArrayList<ArrayList<Float>>(12);
			
			for(int i=0; i < 13; i++){
				dailyEnergies[i]          = 0.0f;
			}
			
			int[] monthCurrentSize = new int[12];
			
			List<List<PointF[]>> categorizedTimes = new ArrayList<List<PointF[]>>(12);
			// The first stripe's curves are fetched here only to size the monthly arrays; every
			// stripe, the first included, is summed below.
			if(noStripesOnThisRoof == false){
				if(periodSingleMonthOnly){
					for(int i=0; i<12; i++){
						categorizedTimes.add(CacheData.stripesYieldFromGridPoints.getEnergyCurveOnStripeSummedOverGridPointsForSelectedMonth(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(0), i));
					}
				}else{
					categorizedTimes.addAll(CacheData.stripesYieldFromGridPoints.getEnergyCurveForMonthsOnStripeSummedOverGridPoints(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(0)));
				}
			}
			for(int month=0; month<12; month++){
				int curveSize;
				if(!noStripesOnThisRoof){
					// Without stripes, the 24 points sit at 0.5, 1.5, ..., 23.5 with value 0.
					curveSize = categorizedTimes.get(month).size();
				}else{ //when no stripes exist on the roof a row of zero points is added so the graph has no gap
					curveSize = 24;
				}
				monthCurrentSize[month] = curveSize;
				curvesSum.add(new ArrayList<PointF>(curveSize));
				curvesDiffuseSum.add(new ArrayList<PointF>(curveSize));
				
				energySum.add(new ArrayList<Float>(curveSize));
				energyDiffuseSum.add(new ArrayList<Float>(curveSize));
				energyTiming.add(new ArrayList<Float>(curveSize));
				
				for(int j=0; j < curveSize; j++){
					energySum.get(month).add(new Float(0.0f));
					energyDiffuseSum.get(month).add(new Float(0.0f));
					energyTiming.get(month).add(new Float(0.0f));
					if(!noStripesOnThisRoof){
						curvesSum.get(month).add(new PointF());
						curvesDiffuseSum.get(month).add(new PointF());
					}else{
						curvesSum.get(month).add(new PointF(j+0.5f, 0.0f));
						curvesDiffuseSum.get(month).add(new PointF(j+0.5f, 0.0f));
					}
				}
			}
			// Daily energies and curve points are summed over all stripes of the roof, then turned
			// into averages per point scaled by panel area.
			if(noStripesOnThisRoof == false){
				int numberOfPoints = 0;
				for(int whichStripe=0; whichStripe < CacheData.stripesIndexesOnRoofs.get(whichRoof).size(); whichStripe++){

					float[] dailyEnergiesStripe = CacheData.stripesYieldFromGridPoints.getDailInsolationForMonthsOnStripeSummedOverGridPoints(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe));
					float[] dailyEnergiesStripeDiffuse = CacheData.stripesYieldFromGridPoints.getDailDiffuseInsolationForMonthsOnStripeSummedOverGridPoints(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe));
					// numberOfPoints adds the sizes of the getPowerTimings entries for the roof's
					// stripes and serves as the divisor below.
					numberOfPoints += CacheData.stripesYieldFromGridPoints.getPowerTimings().get(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe)).size();
					for(int month=0; month < 13; month++){
						dailyEnergies[month] += dailyEnergiesStripe[month];
						dailyEnergiesDiffuse[month] += dailyEnergiesStripeDiffuse[month];
					}

					List<List<PointF[]>> categorizedTims = new ArrayList<List<PointF[]>>(12);
					if(periodSingleMonthOnly){
						for(int i=0; i<12; i++){
							categorizedTims.add(CacheData.stripesYieldFromGridPoints.getEnergyCurveOnStripeSummedOverGridPointsForSelectedMonth(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe), i));
						}
					}else{
						categorizedTims.addAll(CacheData.stripesYieldFromGridPoints.getEnergyCurveForMonthsOnStripeSummedOverGridPoints(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe)));
					}

					for(int month=0; month<12; month++){
						int stripeCurveSize = categorizedTims.get(month).size();
						for(int j=0; j < stripeCurveSize; j++){
							// Point j of each stripe is added into the same slot j, and the x
							// value kept is that of the last stripe having that point.
							float summedEnergyValue = energySum.get(month).get(j) + categorizedTims.get(month).get(j)[0].y;
							energySum.get(month).set(j, summedEnergyValue);
							float summedDiffuseEnergyValue = energyDiffuseSum.get(month).get(j) + categorizedTims.get(month).get(j)[1].y;
							energyDiffuseSum.get(month).set(j, summedDiffuseEnergyValue);
							energyTiming.get(month).set(j, categorizedTims.get(month).get(j)[0].x);
						}
					}	
				}

				int howManyPanels = CacheData.panelsIndexesOnRoofs.get(whichRoof).size();

				for(int month=0; month < 13; month++){
					// Average per point times panel area, divided by 1000: a total of 2000 over
					// 200 points with area 20 gives 2000/200*20/1000 = 0.2. Index 12 is the year
					// value.
					dailyEnergies[month] = ((dailyEnergies[month] / numberOfPoints) * sumPanelAreas / 1000.0f);
					dailyEnergiesDiffuse[month] = ((dailyEnergiesDiffuse[month] / numberOfPoints) * sumPanelAreas / 1000.0f);
				}

				for(int month=0; month < 12; month++){
					int curveSize = monthCurrentSize[month];
					for(int j=0; j < curveSize; j++){
						// Curve values get the same per-point average and area scaling, without
						// the 1000 divisor.
						energySum.get(month).set(j, energySum.get(month).get(j)/(numberOfPoints*1.0f) * sumPanelAreas);

						curvesSum.get(month).set(j, new PointF(energyTiming.get(month).get(j), energySum.get(month).get(j)));
						energyDiffuseSum.get(month).set(j, (energyDiffuseSum.get(month).get(j)/numberOfPoints) * sumPanelAreas);
						curvesDiffuseSum.get(month).set(j, new PointF(energyTiming.get(month).get(j), energyDiffuseSum.get(month).get(j)));
					}
				}
			}

			TEC.setDailyEnergies(dailyEnergies);
			TEC.setDailyEnergiesDiffuse(dailyEnergiesDiffuse);
			TEC.setCurves(curvesSum, curvesDiffuseSum);
	
			PVproject.add(TEC);
		}
		
		// the last matrix holds the whole building
		int which = CacheData.roofspointingVectors.size();
		CacheData.matrix.get(which).putMaxEnergyAtAngleMonths();
		CacheData.matrixObstructionLess.get(which).putMaxEnergyAtAngleMonths();
		CacheData.matrixDirect.get(which).putMaxEnergyAtAngleMonths();
		
		
		// A combined curve set is added only when roofs are drawn and there are at least two of
		// them; it uses the area of all panels.
		if(CacheData.isAnyRoofDrawn){
			if(CacheData.roofspointingVectors.size() > 1){
			
				TimeEfficiencyCurves totalTEC = new TimeEfficiencyCurves(PVproject, CacheData);
				float sumPanelAreas = 0.0f;
				for(int whichRoof=0; whichRoof < CacheData.roofspointingVectors.size(); whichRoof++){
					for(int whichPanel = 0; whichPanel < CacheData.panelsIndexesOnRoofs.get(whichRoof).size() ; whichPanel++){
						sumPanelAreas += CacheData.panelIndexPanelArea.get(CacheData.panelsIndexesOnRoofs.get(whichRoof).get(whichPanel)).floatValue();
					}
				}
				totalTEC.setMeasuredModulesArea(sumPanelAreas);
				PVproject.add(totalTEC);
			}
		}
		CacheData.pvProjectTec = PVproject;
		
		// sunTracks is rebuilt. Each TimeEfficiencyCurves gets 12 strings, one per month on day
		// 15, computed from its own location and horizon.
		CacheData.sunTracks.clear();
		for(int i=0; i < PVproject.size(); i++){
			SunSmallGLUT space0 = new SunSmallGLUT(3.0f, context);
			CheckTimeZone showdade=new CheckTimeZone();
        	showdade.setup_time(showdade.getYear(), 1, 15, 0.0);
        	String[] sunTrack = new String[12];
			
			for(int j=1; j < 13; j++){
				space0.clear_vectors();
				space0 = drawSunTrajectory(space0, showdade, PVproject.get(i).getLatitude(), PVproject.get(i).getLongitude(), PVproject.get(i).getHorizon());
        	    sunTrack[j-1] = sunTrajectoryToString(space0);
				showdade.roll(Calendar.MONTH, 1);
			}
			// The combined entry goes to sunTracksForEntireBuilding, and single-roof entries are
			// inserted at their position i.
			if(PVproject.get(i).isCurveFromSingleRoofSurface() == false){
				CacheData.sunTracksForEntireBuilding = sunTrack;
			}else{
				CacheData.sunTracks.add(i, sunTrack);
			}
		}
	}
	
	// Sun positions of one day every hour, from midnight to midnight
	private SunSmallGLUT drawSunTrajectory(SunSmallGLUT space0, CheckTimeZone showdade, double latitude, double longitude, HorizonSmallGLUT horizon1)
	{
        // Hourly version of the task's sun path: 25 points from midnight to the following midnight
        // on showdade's date. It rolls HOUR_OF_DAY after every point but the last, then steps the
        // day back by one. Like the task version, it first moves the caller's date to midnight.
        double azimuth, zenith;
        Sunpos eph;
        double r=10.0;
        showdade.setup_time(showdade.getYear(), showdade.getMonth(), showdade.getDay(), 0);
        float[] pravec2=new float[3];
        for(int hour=0; hour < 25; hour++)
        {
        	eph = new Sunpos (showdade.getYear(), showdade.getMonth(), showdade.getDay(), showdade.getTimeDec(),
        						showdade.get_time_zone_offset(), latitude, longitude);
            eph.logSunEphem();
            eph.logSunpos();
            zenith = eph.getZenith();
            azimuth = eph.getAzimuth();
            
            pravec2[0] = (float) ( r * Math.sin(zenith) * ( Math.sin(azimuth)));
    		pravec2[1] = (float) ( r * Math.sin(zenith) * ( Math.cos(azimuth)));
    		pravec2[2] = (float) ( r * Math.cos(zenith) );
    		
            space0.add_one_point(pravec2, false, horizon1, (float) showdade.getTimeDec(), 1.0f);
            
            if (hour < 24) {
            	showdade.roll(Calendar.HOUR_OF_DAY, 1);
            }
        }
        
        space0.correctCrossings(horizon1);
        space0.setFinishedSunTrajectory(horizon1);
        showdade.roll(Calendar.DAY_OF_MONTH, -1);
        return space0;
	}

	/**
	 * Writes each point as "[polar,azimuth,time,flag] ", with the angles in degrees and a trailing
	 * space; the flag is the point's front/behind integer.
	 */
	private String sunTrajectoryToString(SunSmallGLUT space0){
		StringBuilder builder = new StringBuilder();
		for(int i=0; i<space0.get_vectors().size(); i++){
			builder.append("[")
				   .append(Float.toString(space0.get_vectors().get(i).getDegTheta()))
				   .append(",")
				   .append(Float.toString(space0.get_vectors().get(i).getDegAzimuth()))
				   .append(",")
				   .append(Float.toString(space0.getPointsTimes().get(i)))
				   .append(",")
				   .append(Integer.toString(space0.getPointsFrontBehind().get(i)))
				   .append("] ");
		}
		return builder.toString();
	}
	
	/**
	 * Calls getAveragePeriodInsolationForPolygon for every stripe of every roof over
	 * dstart..dstop. The return value is not used; the call is made for what it stores in grid.
	 */
	void plotStripesDataForRoofs2(BuildingCastShadowOnGrid2 grid, CheckTimeZone dstart, CheckTimeZone dstop){
		for(int whichRoof=0; whichRoof < CacheData.stripesIndexesOnRoofs.size(); whichRoof++){
			for(int whichStripe=0; whichStripe < CacheData.stripesIndexesOnRoofs.get(whichRoof).size(); whichStripe++)
			{
				grid.getAveragePeriodInsolationForPolygon(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe), dstart,
						dstop );
			}
			CacheData.stripesIndexesOnRoofs.get(whichRoof).size();
			CacheData.stripesIndexesOnRoofs.get(whichRoof).size();
			CacheData.panelsIndexesOnRoofs.get(whichRoof).size();
		}
	}	
	
	
	/**
	 * Starts a new aggregation only when none exists yet or the previous one has finished; a tap
	 * while one is still running leaves that one running.
	 */
	private void startBuildingEnergyCurvesActivityAsync(){
    	if(SATECT == null){
    		SATECT = new SummAllToEnergyCurvesTask(this);
    		SATECT.execute(null);
    	}else{
    		if(SATECT.isFinished()){
    			SATECT = new SummAllToEnergyCurvesTask(this);
        		SATECT.execute(null);
    		}
    	}
		
	}
	
	/**
	 * Plain-thread runner for startBuildingEnergyCurvesActivity that opens PVProjectEnergyCurves
	 * on the UI thread when the work is done.
	 */
	private class BackgroundTask {
		private Thread mThread;
		private Activity activity;
		
		public BackgroundTask(Activity act) {
			this.activity = act;
		}

		private void startBackground() {
			mThread = new Thread( new Runnable() 
			{
				public void run() {
					// The result screen is opened only after the work finishes, through
					// runOnUiThread.
					doInBackground();
					activity.runOnUiThread(new Runnable(){
						public void run() {
				    		onPostExecute();
						}
					});
				}
			});
			
			mThread.start();
		}

		public void execute() {
			startBackground();
		}
		
		private void doInBackground() {
			startBuildingEnergyCurvesActivity();
		}

		private void onPostExecute() {
    		Intent intent = new Intent(activity, PVProjectEnergyCurves.class);
    	    Building.this.startActivity(intent);
		}

		private void onProgressUpdate() {
		}
		
		private void updateProgress(){
			activity.runOnUiThread(new Runnable(){
				public void run() {
		    		onProgressUpdate();
				}
			});
		}
		
		/**
		 * True when the thread was never started or has ended.
		 */
		public boolean isFinished(){
			if(mThread != null){
				return !mThread.isAlive();
			}else{
				return true;
			}
		}
	}
	
	
/**
 * Same aggregation as startBuildingEnergyCurvesActivity, preceded by plotStripesDataForRoofs2,
 * with isCancelled() checks before each curve lookup and progress counted in curve lookups.
 * onPostExecute closes the dialog and opens PVProjectEnergyCurves, and onCancelled clears the
 * results.
 */
private class SummAllToEnergyCurvesTask extends ThreadTask<Void, Integer, Void> {
		
		public SummAllToEnergyCurvesTask(Activity act) {
			super(act);
		}
		
		@Override
		protected Void doInBackground( Void params) {
			// The grid points' daily energies read below are filled here, not only by a GL frame.
			plotStripesDataForRoofs2(CacheData.stripesYieldFromGridPoints, start, stop);
			boolean periodSingleMonthOnly;
			int sumarry = 0;
			for(int i=0; i < CacheData.roofspointingVectors.size(); i++){
				sumarry = sumarry + (CacheData.stripesIndexesOnRoofs.get(i).size() * 12);
			}
			
			int sumOfStripesIndexesOnRoofsSize = sumarry + (CacheData.roofspointingVectors.size() * 12);
			// sumOfStripesIndexesOnRoofsSize is also the progress total: 12 steps per stripe, plus
			// 12 for the first stripe of each roof, which is fetched twice. For example, 2 roofs
			// and 3 stripes give 60, and the first lookup reports 12*100/60 = 20 percent.
			periodSingleMonthOnly=sumOfStripesIndexesOnRoofsSize == (CacheData.roofspointingVectors.size() * 2) * 12;
			
			if(CacheData.pvProjectTec != null){
				CacheData.pvProjectTec.clear();
			}
			List<TimeEfficiencyCurves> PVproject = new ArrayList<TimeEfficiencyCurves>();
			int progressSteps = 0;
			for(int whichRoof=0; whichRoof < CacheData.roofspointingVectors.size(); whichRoof++){
				final boolean noStripesOnThisRoof = (CacheData.stripesIndexesOnRoofs.get(whichRoof).size() > 0 ) ? false : true;
				
				CacheData.matrix.get(whichRoof).putMaxEnergyAtAngleMonths();
				CacheData.matrixObstructionLess.get(whichRoof).putMaxEnergyAtAngleMonths();
				CacheData.matrixDirect.get(whichRoof).putMaxEnergyAtAngleMonths();
				
				
				TimeEfficiencyCurves TEC = new TimeEfficiencyCurves(CacheData.scannedHorizonVectors.get(0), CacheData.latitude, CacheData.longitude, new vector3D(), CacheData, whichRoof);
				vector3D pointingVector = CacheData.roofspointingVectors.get(whichRoof);
				
				if(noStripesOnThisRoof == false){
					pointingVector = CacheData.stripespointingVectors.get(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(0));
				}
				
				TEC.setPointingVector(pointingVector.x*10.0f, pointingVector.y*10.0f, pointingVector.z*10.0f); 
		
				float sumPanelAreas = 0.0f;
				for(int whichPanel = 0; whichPanel < CacheData.panelsIndexesOnRoofs.get(whichRoof).size() ; whichPanel++){
					sumPanelAreas += CacheData.panelIndexPanelArea.get(CacheData.panelsIndexesOnRoofs.get(whichRoof).get(whichPanel)).floatValue();
				}
				if(sumPanelAreas>0){
					TEC.setMeasuredModulesArea(sumPanelAreas);
				}else{
					TEC.setMeasuredModulesArea(0.01f);
				}
				
				
				TEC.setHowManyModules(CacheData.panelsIndexesOnRoofs.get(whichRoof).size());
				float[] dailyEnergies = new float[13]; //0-11 are production per month divided by days of month, 12 is the value for the year
				float[] dailyEnergiesDiffuse = new float[13]; //0-11 are diffuse production per month divided by days of month, 12 is the value for the year
				ArrayList<List<PointF>> curvesSum = new ArrayList<List<PointF>>(12);
				ArrayList<List<PointF>> curvesDiffuseSum = new ArrayList<List<PointF>>(12);

				ArrayList<ArrayList<Float>> energySum = new ArrayList<ArrayList<Float>>(12);
				ArrayList<ArrayList<Float>> energyDiffuseSum = new ArrayList<ArrayList<Float>>(12);
				ArrayList<ArrayList<Float>> energyTiming = new ArrayList<ArrayList<Float>>(12);

				for(int i=0; i < 13; i++){
					dailyEnergies[i]          = 0.0f;
				}
				
				int[] monthCurrentSize = new int[12];
				
				List<List<PointF[]>> categorizedTimes = new ArrayList<List<PointF[]>>(12);
				if(noStripesOnThisRoof == false){
					if(periodSingleMonthOnly){
						for(int i=0; i<12; i++){
							// Cancellation is checked before every curve lookup and ends the work
							// by returning null.
							if( isCancelled() )
							{
								return null;
							}
							categorizedTimes.add(CacheData.stripesYieldFromGridPoints.getEnergyCurveOnStripeSummedOverGridPointsForSelectedMonth(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(0), i));
							progressSteps++;
							publishProgress(progressSteps*100/sumOfStripesIndexesOnRoofsSize); 
						}
					}else{
						if( isCancelled() )
						{
							return null;
						}
						categorizedTimes.addAll(CacheData.stripesYieldFromGridPoints.getEnergyCurveForMonthsOnStripeSummedOverGridPoints(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(0)));
						progressSteps += 12;
						publishProgress(progressSteps*100/sumOfStripesIndexesOnRoofsSize); 
					}
				}
				for(int month=0; month<12; month++){
					int curveSize;
					if(!noStripesOnThisRoof){
						curveSize = categorizedTimes.get(month).size();
					}else{ //when no stripes exist on the roof a row of zero points is added so the graph has no gap
						curveSize = 24;
					}
					monthCurrentSize[month] = curveSize;
					curvesSum.add(new ArrayList<PointF>(curveSize));
					curvesDiffuseSum.add(new ArrayList<PointF>(curveSize));
					
					energySum.add(new ArrayList<Float>(curveSize));
					energyDiffuseSum.add(new ArrayList<Float>(curveSize));
					energyTiming.add(new ArrayList<Float>(curveSize));
					
					for(int j=0; j < curveSize; j++){
						energySum.get(month).add(new Float(0.0f));
						energyDiffuseSum.get(month).add(new Float(0.0f));
						energyTiming.get(month).add(new Float(0.0f));
						if(!noStripesOnThisRoof){
							curvesSum.get(month).add(new PointF());
							curvesDiffuseSum.get(month).add(new PointF());
						}else{
							curvesSum.get(month).add(new PointF(j+0.5f, 0.0f));
							curvesDiffuseSum.get(month).add(new PointF(j+0.5f, 0.0f));
						}
					}
				}
				if(noStripesOnThisRoof == false){

					int numberOfPoints = 0;

					for(int whichStripe=0; whichStripe < CacheData.stripesIndexesOnRoofs.get(whichRoof).size(); whichStripe++){

						float[] dailyEnergiesStripe = CacheData.stripesYieldFromGridPoints.getDailInsolationForMonthsOnStripeSummedOverGridPoints(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe));
						float[] dailyEnergiesStripeDiffuse = CacheData.stripesYieldFromGridPoints.getDailDiffuseInsolationForMonthsOnStripeSummedOverGridPoints(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe));
						numberOfPoints += CacheData.stripesYieldFromGridPoints.getPowerTimings().get(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe)).size();
						for(int month=0; month < 13; month++){
							dailyEnergies[month] += dailyEnergiesStripe[month];
							dailyEnergiesDiffuse[month] += dailyEnergiesStripeDiffuse[month];
						}

						List<List<PointF[]>> categorizedTims = new ArrayList<List<PointF[]>>(12);
						if(periodSingleMonthOnly){
							for(int i=0; i<12; i++){
								if( isCancelled() )
								{
									return null;
								}
								categorizedTims.add(CacheData.stripesYieldFromGridPoints.getEnergyCurveOnStripeSummedOverGridPointsForSelectedMonth(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe), i));
								progressSteps++;
								publishProgress(progressSteps*100/sumOfStripesIndexesOnRoofsSize); 
							}
						}else{
							if( isCancelled() )
							{
								return null;
							}
							categorizedTims.addAll(CacheData.stripesYieldFromGridPoints.getEnergyCurveForMonthsOnStripeSummedOverGridPoints(CacheData.stripesIndexesOnRoofs.get(whichRoof).get(whichStripe)));
							progressSteps += 12;
							publishProgress(progressSteps*100/sumOfStripesIndexesOnRoofsSize); 
						}

						for(int month=0; month<12; month++){
							int stripeCurveSize = categorizedTims.get(month).size();
							for(int j=0; j < stripeCurveSize; j++){
								float summedEnergyValue = energySum.get(month).get(j) + categorizedTims.get(month).get(j)[0].y;
								energySum.get(month).set(j, summedEnergyValue);
								float summedDiffuseEnergyValue = energyDiffuseSum.get(month).get(j) + categorizedTims.get(month).get(j)[1].y;
								energyDiffuseSum.get(month).set(j, summedDiffuseEnergyValue);
								energyTiming.get(month).set(j, categorizedTims.get(month).get(j)[0].x);
							}
						}
					}

					int howManyPanels = CacheData.panelsIndexesOnRoofs.get(whichRoof).size();
					
					for(int month=0; month < 13; month++){
						// Same scaling as in startBuildingEnergyCurvesActivity: the per-point
						// average times panel area, divided by 1000.
						dailyEnergies[month] = ((dailyEnergies[month] / numberOfPoints) * sumPanelAreas / 1000.0f);
						dailyEnergiesDiffuse[month] = ((dailyEnergiesDiffuse[month] / numberOfPoints) * sumPanelAreas / 1000.0f);
					}
					
					for(int month=0; month < 12; month++){
						int curveSize = monthCurrentSize[month];
						for(int j=0; j < curveSize; j++){
							energySum.get(month).set(j, energySum.get(month).get(j)/(numberOfPoints*1.0f) * sumPanelAreas);

							curvesSum.get(month).set(j, new PointF(energyTiming.get(month).get(j), energySum.get(month).get(j)));
							energyDiffuseSum.get(month).set(j, (energyDiffuseSum.get(month).get(j)/numberOfPoints) * sumPanelAreas);
							curvesDiffuseSum.get(month).set(j, new PointF(energyTiming.get(month).get(j), energyDiffuseSum.get(month).get(j)));
						}
					}
				}

				TEC.setDailyEnergies(dailyEnergies);
				TEC.setDailyEnergiesDiffuse(dailyEnergiesDiffuse);
				TEC.setCurves(curvesSum, curvesDiffuseSum);

				PVproject.add(TEC);
			}
		   
			// the last matrix holds the whole building
			int which = CacheData.roofspointingVectors.size();
			CacheData.matrix.get(which).putMaxEnergyAtAngleMonths();
			CacheData.matrixObstructionLess.get(which).putMaxEnergyAtAngleMonths();
			CacheData.matrixDirect.get(which).putMaxEnergyAtAngleMonths();
			
			
		 	if(CacheData.isAnyRoofDrawn){
		 		if(CacheData.roofspointingVectors.size() > 1){
		
					TimeEfficiencyCurves totalTEC = new TimeEfficiencyCurves(PVproject, CacheData);
					float sumPanelAreas = 0.0f;
					for(int whichRoof=0; whichRoof < CacheData.roofspointingVectors.size(); whichRoof++){
						for(int whichPanel = 0; whichPanel < CacheData.panelsIndexesOnRoofs.get(whichRoof).size() ; whichPanel++){
							sumPanelAreas += CacheData.panelIndexPanelArea.get(CacheData.panelsIndexesOnRoofs.get(whichRoof).get(whichPanel)).floatValue();
						}
					}
					totalTEC.setMeasuredModulesArea(sumPanelAreas);
					PVproject.add(totalTEC);
				}
			}
			// The curves are stored in CacheData on the worker thread, before the sun tracks are
			// built.
			CacheData.pvProjectTec = PVproject;
			
			CacheData.sunTracks.clear();
			for(int i=0; i < PVproject.size(); i++){
				SunSmallGLUT space0 = new SunSmallGLUT(3.0f, context);
				CheckTimeZone showdade=new CheckTimeZone();
	        	showdade.setup_time(showdade.getYear(), 1, 15, 0.0);
	        	String[] sunTrack = new String[12];
				
				for(int j=1; j < 13; j++){
					space0.clear_vectors();
					space0 = drawSunTrajectory(space0, showdade, PVproject.get(i).getLatitude(), PVproject.get(i).getLongitude(), PVproject.get(i).getHorizon());
	        	    sunTrack[j-1] = sunTrajectoryToString(space0);
					showdade.roll(Calendar.MONTH, 1);
				}
				if(PVproject.get(i).isCurveFromSingleRoofSurface() == false){
					CacheData.sunTracksForEntireBuilding = sunTrack;
				}else{
					CacheData.sunTracks.add(i, sunTrack);
				}
			}
			return null;
		}
	
		 /**
		  * Finds the curves dialog by the shared tag; nothing happens if the dialog is gone.
		  */
		 @Override
	        protected void onProgressUpdate(Integer value) {
	                PVPEnergyCurvesProgressDialogFragment linka=(PVPEnergyCurvesProgressDialogFragment)getSupportFragmentManager().findFragmentByTag("dialog");
	                
	                if(linka != null){
	                        linka.setProgressbar(value);
	                }
	        }
		
		/**
		 * Closes the dialog first, then opens the curves screen.
		 */
		@Override
		protected void onPostExecute(Void result) { 
			closeProgressDialog();
    		Intent intent = new Intent(Building.this, PVProjectEnergyCurves.class);
    	    Building.this.startActivity(intent);
    	}
		
		@Override
		protected void onPreExecute(){
		}
		
		/**
		 * Clears the curves and sun tracks in CacheData, so a cancelled run leaves none of them
		 * behind.
		 */
		@Override
		protected void onCancelled(){
			CacheData.pvProjectTec.clear();
			CacheData.sunTracks.clear();
			closeProgressDialog();
		}
	}

	}
