package com.pelrabex;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BatteryOptimization extends FragmentActivity {
    private static IAM iam;
    GlobalState CacheData;
    private Context context;
    private int selectedPaidActivityToStart = 0;
    private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;
    CalculateDailyEnergyCurves2 CDEC;


    // Nested private class

    private class CalculateDailyEnergyCurves2 extends ThreadTask<List<TimeEfficiencyCurves>, Integer, List<TimeEfficiencyCurves> >{
	private double INTENSITY_F2; // direct beam intensity
	private double INTENSITY_F3;
	private float intensity;
	private double A_DIFFUSE;
	private double X_DIFFUSE;
	private float intensity_diffuse;
	private float nModulesTimesGrossarea;

    private void calculateOneDayEnergyIAM(SunSmallGLUT S,  SunSmallGLUT RingArray[], vector3D rooftopDirection, TimeEfficiencyCurves tec, CheckTimeZone CheckTimeZone){
	List<Float> OutputData1 = new ArrayList<Float>();
	List<Float> OutputData2 = new ArrayList<Float>();
	List<Float> OutputData3 = new ArrayList<Float>();
	List<vector3D> v_list = S.get_vectors();
	List<Float> TimeList = S.getPointsTimes();
	int last = TimeList.size()-1;
	// A last time of about 0 is midnight at the end of the track and is set to 24. Without this,
	// the last segment's midpoint from 23.0 and 0.0 would be 11.5 instead of 23.5.
	if (TimeList.get(last)<0.0001) 
	    TimeList.set(last, 24.0f);
	List<Integer> BehindFrontList = S.getPointsFrontBehind(); 
	Float direct = 0.0f, area_ratio = 0.0f;

	vector3D rooftopDirection2 = rooftopDirection.normuj();
	vector3D S2 = new vector3D();
	vector3D vec_xprime = new vector3D();

	vector3D ZENITH = new vector3D(0.0f,0.0f,1.0f);
	float PHI = rooftopDirection.getDegPhi();
	float TETA = rooftopDirection.getDegTheta();
	// The share of diffuse light is computed once per day from the shadow rings and then reused
	// for every segment.
	area_ratio = projection_of_rings_on_the_panel_IAM(RingArray, rooftopDirection2, S2, vec_xprime, ZENITH, PHI, TETA);
	for (int i = 0; i < v_list.size()-1; i++)
	{

	    // Each segment runs from point i to i+1, and its status is taken from its first point.
	    // Behind segments get no direct part, only diffuse light.
	    if (BehindFrontList.get(i).equals(S.BEHIND))
	    {
		float teta1 = v_list.get(i).getDegTheta();
		float teta2 = v_list.get(i+1).getDegTheta();
		// A theta of 90 degrees is the horizon. When a segment crosses it, the diffuse term uses
		// the endpoint above the horizon. For example, teta2 = 60 gives sin(15 degrees), about
		// 0.259.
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
		// Only the sign matters here, so the unnormalised rooftop vector gives the same answer as
		// the normalised one.
		if (vv.scalarProduct(rooftopDirection) < 0) // ray carrying positive energy can come only from the direction of the surface; otherwise it is zero.
		    direct = 0.0f;
		intensity_diffuse = (float)(2*A_DIFFUSE*Math.pow(Math.cos(vv.getRadTheta()), X_DIFFUSE));
	    }
	    float indirect = intensity_diffuse*area_ratio;
	    // Each point is stored at the segment's mid time. Energy is scaled by roof area, and the
	    // month is passed as a zero-based index.
	    tec.insertPointIntoList((TimeList.get(i+1)+TimeList.get(i))/2,
				    (direct+indirect)*tec.getFloatRoofArea(),
				    indirect*tec.getFloatRoofArea(),
				    CheckTimeZone.getMonth() - 1);
	}
    }
    

    private void get_nasa_parameters(double lat, double lng){
	int x = 0, y = 0;
	// Grid cells are one degree wide, so this rounds to the cell index. For example, lat 50.3
	// gives round(139.8) = 140, and lng 14.4 gives round(193.9) = 194.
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
	    // Each latitude row holds 360 longitude cells of 4 bytes. Cell (140, 194) gives pos 50594
	    // and byte offset 202376, and all four files share this layout.
	    long pos = x*360 + y;
	    fA.skip(4*pos); // open files and skip , setting file position correctly
	    fX.skip(4*pos);
	    fAdiffuse.skip(4*pos);
	    fXdiffuse.skip(4*pos);
	    fA.read(buff);
	    // The four bytes are read big-endian, most significant first, so changing the order of the
	    // shifts changes the value.
	    INTENSITY_F2 = Float.intBitsToFloat(((buff[0]&0xFF)<<24)|((buff[1]&0xFF)<<16)|((buff[2]&0xFF)<<8)|(buff[3]&0xFF));
	    fX.read(buff);
	    INTENSITY_F3 = Float.intBitsToFloat(((buff[0]&0xFF)<<24)|((buff[1]&0xFF)<<16)|((buff[2]&0xFF)<<8)|(buff[3]&0xFF));
	    fAdiffuse.read(buff);
	    // Only the diffuse amplitude is scaled by 1000 after decoding; the other three values are
	    // used as stored.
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
     * Each point is written as "[theta,azimuth,time,frontBehind] " with a trailing space, and an
     * empty trajectory gives "". The times and flags lists are indexed alongside the vectors.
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

    @Override
    protected void onPreExecute(){
	showDailyCurvesProgressDialog();
	get_nasa_parameters(CacheData.latitude, CacheData.longitude);
	if(CacheData.iam!=null){
	    // The product is set only when CacheData.iam is present; otherwise it keeps its default of
	    // 0.
	    nModulesTimesGrossarea = CacheData.iam.getGrossArea()*CacheData.howManyModules;
	}
    }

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

	    // This tests the static iam field of the activity, not the CacheData.iam checked in
	    // onPreExecute.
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
		    // The date moves on only after the month's trajectory is stored, so
		    // MonthTrajectories[k-1] matches the date that was drawn.
		    CheckTimeZone_.roll(2, 1);
		    // The n rows plus the building-wide track share the 0..100 range. With n = 2, row 0
		    // ends at 12*100/36 = 33, and the final loop reaches (24+12)*100/36 = 100.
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
		    CheckTimeZone_.roll(2, 1);
		    publishProgress((i*12+k)*100/((tecl.size()+1)*12));
		}
	    }
	    // The list is cleared above and filled in row order, so index i always equals its current
	    // size.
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
	    trajectoryLocal = drawSunTrajectory(trajectoryLocal, CheckTimeZone_, tecl.get(0).getLatitude(), tecl.get(0).getLongitude(), horizonEntireBuilding);
	    MonthTrajectories[k-1] = sunTrajectoryToString(trajectoryLocal);
	    CheckTimeZone_.roll(2, 1);
	    publishProgress((tecl.size()*12+k)*100/((tecl.size()+1)*12));
	}
	CacheData.sunTracksForEntireBuilding = MonthTrajectories;
	String[] bbb = CacheData.sunTracksForEntireBuilding;
	// The combined curve is added only when a roof is drawn and more than one pointing vector
	// exists. Otherwise the list returns unchanged in size.
	if(CacheData.isAnyRoofDrawn && CacheData.roofspointingVectors.size()>1){
	    tecl.add(new TimeEfficiencyCurves(tecl, CacheData));
	}
	return (tecl);
    }


    @Override
    protected void onProgressUpdate(Integer progress) {
	DailyCurvesProgressDialogFragment f = (DailyCurvesProgressDialogFragment)
	    getSupportFragmentManager().findFragmentByTag("dialog");
	// The dialog is looked up by the tag "dialog" and may be absent, for example before it is
	// shown or after it is closed.
	if (f!=null){
	    f.setProgressbar(progress);
	}
    }

    @Override
    protected void onPostExecute(List<TimeEfficiencyCurves> tdc){
	closeDailyCurvesProgressDialog();
	CacheData.tec = tdc;
	Intent intent = new Intent(BatteryOptimization.this, EnergyCurves.class);
	startActivity(intent);
    }

    @Override
    protected void onCancelled(){
	closeDailyCurvesProgressDialog();
    }
}


    public static class BatteryOptimizationHelpDialogFragment extends DialogFragment {
        public static BatteryOptimizationHelpDialogFragment newInstance() {
            return new BatteryOptimizationHelpDialogFragment();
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
	    View view = inflater.inflate(R.layout.activity_battery_optimization_help_dialog, container, false);
            Button closeButton =
		(Button)view.findViewById(R.id.battery_optimization_dialog_help_close_button);
            // Closing goes through the activity, and the dismissal then triggers onDestroy below.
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


    private class monthListAdapter extends ArrayAdapter<String> {

        int resource;
    
	public monthListAdapter(Context _context, int _resource, List<String> items) {
	    super(_context, _resource, items);
	    resource = _resource;
	}

	@Override
	    public View getView(int position, View convertView, ViewGroup parent){
	    RelativeLayout codeView;
	    String activityItem = getItem(position);
	    // Recycled views are the RelativeLayout wrappers made below, so the cast holds. New rows
	    // inflate the item layout into a fresh wrapper.
	    if(convertView == null){
		codeView = new RelativeLayout(getContext());
		String inflator = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater)getContext().getSystemService(inflator);
		li.inflate(resource, codeView, true);
	    }
	    else{
		codeView = (RelativeLayout) convertView;
	    }
	    TextView tv = (TextView)codeView.findViewById(R.id.battery_optimization_select_month_list_item_textView);
	    tv.setText(activityItem);
	    return codeView;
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
	    // The target is read once, when the view is built. A value of 1 opens energy curves, 2
	    // opens the PV project, and anything else only closes the dialog.
	    final int activityToStart = ((BatteryOptimization)getActivity()).selectedPaidActivityToStart;
            checkValidity(headerView);
            button.setOnClickListener(new View.OnClickListener() {
		    @Override
			public void onClick(View v) {

			boolean success;
			success=insertActivationKeyString(passwordEdt.getText().toString(), tendigits.getText().toString(),statusView);
			// The button hides only on ACTIVATION or VALID; a failed entry leaves it usable for
			// another try.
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

        private void checkValidity(TextView updateView){
	    ((BatteryOptimization)getActivity()).fvakdbAdapter.open();
	    // This only shows the stored key state; it does not change CacheData.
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

	private boolean insertActivationKeyString(String password, String tendigits, TextView textView){
	    boolean status = true;
	    long time = System.currentTimeMillis()/1000;
	    ((BatteryOptimization)getActivity()).fvakdbAdapter.open();
	    //time expiration transition now:
	    ((BatteryOptimization)getActivity()).fvakdbAdapter.markasEXPIRED(time);
	    //now insert activation string
	    FullVersionAppKeyDatabaseAdapter.KeyState state = ((BatteryOptimization)getActivity()).fvakdbAdapter.insertFullAppVerKey(password,tendigits,System.currentTimeMillis()/1000,"EXPERTS");
	    // Only ACTIVATION and VALID return true and allow the paid version, and every other state
	    // clears it. The adapter is opened and closed within this call.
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

    public static class DailyCurvesProgressDialogFragment extends DialogFragment {

        ProgressBar pgb;

        static DailyCurvesProgressDialogFragment newInstance() {
            return new DailyCurvesProgressDialogFragment();
        }
        
	@Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A theme of 0 lets DialogFragment pick its default theme for the chosen style.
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
	 * This needs onCreateView to have run first, since pgb is assigned there.
	 */
	public void setProgressbar(int progress){
	    pgb.setProgress(progress);
	}
    }
}
