/*
 * Shows the energy-curve plot for the curves held in the shared GlobalState, lets the user step
 * through months and roofs, save the plot as a JPEG and upload the curve data to a server. An
 * upload starts in the upload dialog, passes through uploadResults and letsUpload, and runs one
 * ServerUpload task per curve id. Each task posts a multipart form, and its completion hook
 * records the outcome in the local database and starts the task for the next id. The activity
 * fields tec_upload_iterator, how_many_tec_screens, hasAnyTecBeenLost, lostTecInfo and
 * linkToLastLoadedTec carry progress from one task to the next. Dialog fragments are found again
 * by their tags to update the status text and buttons.
 */
package com.pelrabex;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Activity that owns the plot view, the database adapter shared with upload tasks and the progress
 * state of a multi-curve upload chain.
 */
public class EnergyCurves extends FragmentActivity {
	
	/**
	 * Static so the nested task and listeners reach the application state; it is assigned in
	 * onCreate, so it is only valid after the first activity has been created.
	 */
	static GlobalState CacheData;
	
	//helper variables to navigate through roofs and months
	private int monthToShow = 1;
	/**
	 * Valid range is 0 to the number of drawn roofs, because the next-area button wraps with that
	 * count plus one.
	 */
	private int roofToShow = 0; // 0 means all roofs together
	private Resources res; 
	
	/**
	 * Opened in onCreate and handed to every ServerUpload task, which opens and closes it around
	 * its own queries.
	 */
	private ServerDatabaseAdapter servdbAdapter;
	/**
	 * Reference to the most recent upload task; uploadResults, startUploading and onDestroy test
	 * it with isFinished to tell whether an upload is still running.
	 */
	private ServerUpload lastLookup = null;
	private ServerUpload currentLookup = null;
	private String energyCurvesCaptureBitmapFileName;

	/**
	 * Static copy of the resources, assigned alongside res in onCreate.
	 */
	private static Resources resour;
	
	//upload progress
	private int how_many_tec_screens = 1;
	/**
	 * Index into roofsDataBaseIdsInGroup of the curve whose upload is in progress; each completion
	 * or cancellation advances it by one.
	 */
	private int tec_upload_iterator = 0; //number of TEC uploaded since the beginning of the current upload
	/**
	 * Set once any curve's server reply is not a success; after that, the remaining curves are
	 * recorded with lostTecInfo instead of being uploaded.
	 */
	private boolean hasAnyTecBeenLost = false;
	private String lostTecInfo = "";
	/**
	 * Sent with each upload as link_to_previous so the server can chain the curves; it holds the
	 * path from the previous success or "NO" after a failure.
	 */
	private String linkToLastLoadedTec = "";
	/**
	 * Empty for the last curve of a chain and "NO" for every earlier one, set in onPreExecute
	 * before each task runs.
	 */
	private String doSendEmail = "";
	
	/**
	 * One local description id per curve, filled by the view's dump_all_data when an upload
	 * begins; tec_upload_iterator indexes it.
	 */
	private long[] roofsDataBaseIdsInGroup; //database ids of the curves being uploaded
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the view setup below, because the view is given this cache and its tec
		// list.
		CacheData = (GlobalState) getApplication(); 
		servdbAdapter = new ServerDatabaseAdapter(this); 
		servdbAdapter.open(); 
		
		setContentView(R.layout.energy_curves_activity); 
		
		res = getResources();
		resour = getResources();
		
		EnergyCurvesView ecv = (EnergyCurvesView) findViewById(R.id.plotEnergy1);
		ecv.setCache(CacheData); 
		ecv.setTimeEfficiencyCurves(CacheData.tec); 
		// Takes the initial roof from the view so the first next-area click moves on from the roof
		// already shown.
		roofToShow = ecv.whichRoofIsShown();
		
		ImageButton NextMonth = (ImageButton) findViewById(R.id.energy_curves_next_month_button);
		
		// Sets the curve count from the cache's tec list and allocates the id array at that size
		// in one expression; how_many_tec_screens keeps this value until the activity is
		// recreated.
		roofsDataBaseIdsInGroup = new long[how_many_tec_screens = CacheData.tec.size()];
				
	    NextMonth.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	EnergyCurvesView ecv = (EnergyCurvesView) findViewById(R.id.plotEnergy1);
	        	// Plots the current value first and then advances. Starting from 1, clicks show
	        	// months 1 through 12, then 0 (the whole year), then 1 again, because of the
	        	// modulo 13 below.
	        	ecv.setMonthToPlot(monthToShow); // 0 is year 0...12
	        	monthToShow++;
	        	monthToShow %= 13; 
	        }
	    });
	    
	    ImageButton TECSave = (ImageButton) findViewById(R.id.energy_curves_save_button);
	    
	    TECSave.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	showSaveEnergyCurveDialog();
	        }
	    });
	    
	    ImageButton NextArea = (ImageButton) findViewById(R.id.energy_curves_next_area);
	    NextArea.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	// Cycles 0 to N, where N is the number of roof vectors. With 3 roofs the modulo is
	        	// 4, so clicks give 1, 2, 3, 0, 1. With zero or one roof, or when no roof is
	        	// drawn, it stays at 0.
	        	if(CacheData.isAnyRoofDrawn && CacheData.roofspointingVectors.size() > 1){ //roof 0 to show = 'all roofs together'
	        		roofToShow++;
	        		roofToShow %= (CacheData.roofspointingVectors.size() + 1);
	        	}else{
	        		roofToShow = 0;
	        	}
	        	
	        	EnergyCurvesView ecv = (EnergyCurvesView) findViewById(R.id.plotEnergy1);
	        	ecv.setRoofToPlot(roofToShow);
	        }
	    });
	    
	    
	    ImageButton EnergyCurvesServerUploadButton = (ImageButton) findViewById(R.id.energy_curves_server_upload_button); 
	    
	    EnergyCurvesServerUploadButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	showServerUploadDialog();
	        }
	    });
	    
	    
	}
	
	@Override
	protected void onDestroy() {
		// a running upload opens and closes this adapter itself
		if (lastLookup == null || lastLookup.isFinished()) servdbAdapter.close();
		super.onDestroy();
	}
	
	/**
	 * Records every id in the group as not on the server, with the given reason as its link text.
	 * It opens and closes its own adapter for each insert and returns the last row id, or -1 when
	 * the array is empty.
	 */
	private long insertUnableToUploadInfo(String unableTo, long[] roofsDataBaseIdsInGroup){
		long ll = -1;
		ServerDatabaseAdapter server_db_adapter = new ServerDatabaseAdapter(this);
		for (int i = 0; i < roofsDataBaseIdsInGroup.length; i++){
			ContentValues AllProjectRoofsInitialValues = new ContentValues(); 
			AllProjectRoofsInitialValues.put("description_id", roofsDataBaseIdsInGroup[i]);
	    	AllProjectRoofsInitialValues.put("on_server", "NO");
	    	AllProjectRoofsInitialValues.put("upload_link", unableTo);
	    	server_db_adapter.open();
	    	ll = server_db_adapter.insertLink(AllProjectRoofsInitialValues); 
	    	server_db_adapter.close();
		}
		return ll; // last inserted row id
	}
	
	/**
	 * Entry point from the upload dialog. If an earlier task has not finished, it only shows the
	 * waiting text and starts nothing. Otherwise the view writes the curves to the database and
	 * returns their ids, and the chain restarts from index 0 with cleared loss and link state.
	 */
	private void uploadResults(String address, String who, String responseTo){
		if (lastLookup != null && !lastLookup.isFinished()) {
			setResponseText(getString(R.string.now_uploading_wait_for_response));
			return;
		}
		EnergyCurvesView ecv = (EnergyCurvesView) findViewById(R.id.plotEnergy1);
		roofsDataBaseIdsInGroup = ecv.dump_all_data(address, who, responseTo);
		// every new upload starts again from the first curve
		tec_upload_iterator = 0;
		hasAnyTecBeenLost = false;
		lostTecInfo = "";
		linkToLastLoadedTec = "";
		letsUpload(roofsDataBaseIdsInGroup);
	}
	
	/**
	 * Starts only the first id. Each later id is started by onPostExecute of the previous task.
	 * With no active network, or a network that is not connected, every id is recorded as not
	 * uploaded with the matching reason, and the close button replaces cancel.
	 */
	private void letsUpload(long[] roofsDataBaseIdsInGroup){
		//let's check connectivity...
		ConnectivityManager conManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
		
		if (networkInfo != null){
			  if (networkInfo.isConnected()){
				  // The iterator is 0 on the first call of a chain, so the waiting text is shown
				  // once, and later progress messages can overwrite it.
				  if (tec_upload_iterator == 0){ //set the Text only once, when all is only beginning - then it may possibly change..
					  setResponseText(getString(R.string.now_uploading_wait_for_response));
				  }
				  startUploading(roofsDataBaseIdsInGroup[0]);
			  }else{
				  insertUnableToUploadInfo(getString(R.string.cannot_connect_to_internet), roofsDataBaseIdsInGroup);
				  setResponseText(getString(R.string.cannot_connect_to_internet) + " " + getString(R.string.saved_in_measurements)); 
				  setShowCloseButton();
			  }
			}else{
				insertUnableToUploadInfo(getString(R.string.no_network_available), roofsDataBaseIdsInGroup);
				setResponseText(getString(R.string.no_network_available) + " " + getString(R.string.saved_in_measurements));
		     	setShowCloseButton();
			}
	}
	
	/**
	 * Ignores the request while a previous task is still running, so two tasks never write the
	 * shared adapter and progress fields at once.
	 */
	private void startUploading(long ref_time_efficiency_curves){
		//start the upload task unless one is still running
		if (lastLookup == null || lastLookup.isFinished()){
			lastLookup = new ServerUpload(this); 
			lastLookup.dbAdapter = servdbAdapter;
			lastLookup.execute(ref_time_efficiency_curves);
		}
	}
	
	/**
	 * Removes any fragment already under the "dialog" tag in the same transaction, so repeated
	 * clicks never stack save dialogs; show commits the transaction.
	 */
	private void showSaveEnergyCurveDialog() {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    DialogFragment newFragment = SaveEnergyCurveFragment.newInstance();
	    newFragment.show(ft, "dialog");
	}
	
	/**
	 * Commits a removal of the "dialog" fragment and does nothing visible if none is attached.
	 */
	private void closeSaveEnergyCurveDialog() {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    
	    ft.commit();
	}
	
	/**
	 * Uses its own "upload_dialog" tag because setResponseText and setShowCloseButton look the
	 * dialog up by that tag.
	 */
	private void showServerUploadDialog() {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("upload_dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    DialogFragment newFragment = UploadResultsFragment.newInstance();
	    newFragment.show(ft, "upload_dialog");
	}
	
	private void closeServerUploadDialog() {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("upload_dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.commit();
	}
	
	/**
	 * Showing the help dialog removes the upload dialog.
	 */
	private void showServerUploadHelpDialog() {
	    // Opening help takes the upload dialog away, so while help is shown, status updates from a
	    // running upload find no dialog to update.
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("upload_dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    DialogFragment newFragment = ServerUploadHelpFragment.newInstance();
	    newFragment.show(ft, "upload_help_dialog");
	}
	
	/**
	 * Closes help only, without bringing back the upload dialog.
	 */
	private void closeServerUploadHelpDialog() {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("upload_help_dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.commit();
	}
		
	   /**
	    * Silently drops the text when no fragment is attached under "upload_dialog", for example
	    * after it was closed or replaced by help.
	    */
	   void setResponseText(String text){
		   UploadResultsFragment rf = (UploadResultsFragment) getSupportFragmentManager().findFragmentByTag("upload_dialog");
			if (rf != null){
				rf.setResponseFromServer(text);
			}
		   
	   }
	   
	   /**
	    * Swaps cancel for close on the attached upload dialog; it does nothing if the dialog is
	    * not attached.
	    */
	   private void setShowCloseButton(){
		   UploadResultsFragment rf = (UploadResultsFragment) getSupportFragmentManager().findFragmentByTag("upload_dialog");
			if (rf != null){
				rf.showCloseButton();
			}
	   }
	   
	   /**
	    * Form for the address, the name and the reply e-mail, which also shows upload status and
	    * the cancel, close and help buttons while an upload runs.
	    */
	   public static class UploadResultsFragment extends DialogFragment {
		    private EditText streetAddressEt;
		    private EditText whoEt;
		    private EditText emailEt;
		    private TextView resTV;
		    private Button cancelButton;
		    private Button closeButton;
		    private TextView ust;
		    private Button helpButton;
		    

		    /**
		     * Takes no arguments; the fields are read from the edit texts when the upload button
		     * is pressed.
		     */
		    static UploadResultsFragment newInstance() {
		    	UploadResultsFragment f = new UploadResultsFragment();
		        return f;
		    }

		    @Override
		    public void onCreate(Bundle savedInstanceState) { 
		        super.onCreate(savedInstanceState);
		        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		    }

		    @Override
		    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                             Bundle savedInstanceState) {
		        View v = inflater.inflate(R.layout.energy_curves_upload_dialog, container, false);
		        
		        streetAddressEt = (EditText) v.findViewById(R.id.energyCurvesUploadAddressEditText);
		        whoEt = (EditText) v.findViewById(R.id.energyCurvesUploadWhoEditText);
		        emailEt = (EditText) v.findViewById(R.id.energyCurvesUploadEmailEditText);
		        resTV = (TextView) v.findViewById(R.id.energyCurvesUploadStatusNotifTextView);
		        // Lets links in server replies, such as the returned upload address, be followed
		        // from the status text.
		        resTV.setMovementMethod(LinkMovementMethod.getInstance());
		        cancelButton = (Button) v.findViewById(R.id.energyCurvesCancelUploadButton);
		        closeButton = (Button) v.findViewById(R.id.energyCurvesCloseUploadButton);
		        ust = (TextView) v.findViewById(R.id.energyCurvesUploadStatusTextView);
		        helpButton = (Button) v.findViewById(R.id.energyCurvesHelpUploadButton);
		        
		        final Button b = (Button) v.findViewById(R.id.energyCurvesUploadSaveButton);
		        b.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	String streetAddress = streetAddressEt.getText().toString(); 
		            	String who = whoEt.getText().toString();
		            	String responseTo = emailEt.getText().toString();
		            	ust.setText(R.string.uploadstatus);
		            	// All three fields must be non-empty; otherwise only the error text is
		            	// shown and the form stays editable.
		            	if (streetAddress.length() == 0 || who.length() == 0 || responseTo.length() == 0){
		            		resTV.setText(R.string.cannot_upload_empty_fields);
		            		
		            	}else{
		            		// Hides upload and help and shows cancel before the upload starts, so
		            		// the same form cannot start a second upload.
		            		b.setVisibility(View.GONE);
		            		cancelButton.setVisibility(View.VISIBLE);
		            		helpButton.setVisibility(View.GONE);
		            		((EnergyCurves) getActivity()).uploadResults(streetAddress, who, responseTo);
		            	}
		            }
		        });
		        
		        cancelButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	// Cancelling before any upload has started does nothing; otherwise
		            	// cancel(false) is sent to the latest task, and the cancelled path is
		            	// handled in its onCancelled.
		            	if (((EnergyCurves) getActivity()).lastLookup != null){
		            		((EnergyCurves) getActivity()).lastLookup.cancel(false);
		            		resTV.setText(R.string.server_upload_cancelling);
		            	  
		            	}
		            }
		        });
		        
		        closeButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	((EnergyCurves) getActivity()).closeServerUploadDialog(); 
		            	   
		            }
		        });
		        
		        helpButton.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	((EnergyCurves) getActivity()).showServerUploadHelpDialog(); 
		            	   
		            }
		        });

		        return v;
		    }

		    @Override
		    public void onDestroy() {
		        super.onDestroy();
		    }
		    
		    
		    /**
		     * Called by the activity through setResponseText; resTV exists only after onCreateView
		     * has run.
		     */
		    public void setResponseFromServer(String s){
		    	resTV.setText(s);
		    }
		    
		    /**
		     * Used when an upload chain ends or fails, so the user can dismiss the dialog instead
		     * of cancelling.
		     */
		    public void showCloseButton(){
		    	cancelButton.setVisibility(View.GONE);
		    	closeButton.setVisibility(View.VISIBLE);
		    }
		}
	
	
	   /**
	    * Full-screen translucent help page whose only control closes it again.
	    */
	   public static class ServerUploadHelpFragment extends DialogFragment {
		    

		    static ServerUploadHelpFragment newInstance() {
		    	ServerUploadHelpFragment f = new ServerUploadHelpFragment();
		        return f;
		    }

		    @Override
		    public void onCreate(Bundle savedInstanceState) { 
		        super.onCreate(savedInstanceState);
		        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		    }

		    @Override
		    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                             Bundle savedInstanceState) {
		        View v = inflater.inflate(R.layout.server_upload_help_dialog, container, false);
		        Button b = (Button) v.findViewById(R.id.server_upload_help_close_button);
		        b.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	((EnergyCurves) getActivity()).closeServerUploadHelpDialog();
		            }
		        });

		        return v;
		    }

		}
	   
	   
	   /**
	    * Asks for a file name and saves the current plot under it.
	    */
	   public static class SaveEnergyCurveFragment extends DialogFragment {
		
		    private EditText et;

		    static SaveEnergyCurveFragment newInstance() {
		    	SaveEnergyCurveFragment f = new SaveEnergyCurveFragment();
		        return f;
		    }

		    @Override
		    public void onCreate(Bundle savedInstanceState) { 
		        super.onCreate(savedInstanceState);
		        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		    }

		    @Override
		    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		                             Bundle savedInstanceState) {
		        View v = inflater.inflate(R.layout.energy_curves_save_dialog, container, false);
		        et = (EditText) v.findViewById(R.id.energyCurvesSaveNameEditText);
		        final Button b = (Button) v.findViewById(R.id.energyCurvesSaveSaveButton);
		        
		        b.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View v) {
		            	String image_name = et.getText().toString();
		            	// Adds the extension when it is missing: "roof" becomes "roof.jpg",
		            	// "roof.jpg" is left as it is, and an empty field gives ".jpg".
		            	if (image_name.endsWith(".jpg") == false){
		            		image_name = image_name + ".jpg";
		            	}
		            	
		            	((EnergyCurves) getActivity()).saveEnergyCurve(image_name);
		            	((EnergyCurves) getActivity()).closeSaveEnergyCurveDialog(); 
		            }
		        });

		        return v;
		    }

		    @Override
		    public void onDestroy() {
		        super.onDestroy();
		    }
		}
	  
	   /**
	    * Request code matched in onRequestPermissionsResult to resume a save after the storage
	    * permission dialog.
	    */
	   public static final int WRITE_STORAGE_REQUEST_CODE = 11;
	   
	   /**
	    * Saves at once when write permission is held. On API 23 and later it stores the name and
	    * requests the permission, and the save happens in onRequestPermissionsResult. On older
	    * versions without the permission it returns without saving.
	    */
	   private void saveEnergyCurve(String image_name){
	    	TextView debugTextView = (TextView) findViewById(R.id.GPSLocalizationTextView1);
	    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
	    		if (Build.VERSION.SDK_INT >= 23){
	    			energyCurvesCaptureBitmapFileName = image_name; //so that we can save bitmap after permission is granted
	    			ActivityCompat.requestPermissions(EnergyCurves.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_STORAGE_REQUEST_CODE); 
	    		}
	    		return;
	    	}
				
	    	EnergyCurvesView ecv = (EnergyCurvesView) findViewById(R.id.plotEnergy1);
	    	ecv.saveBitmapFile(image_name);
	    }
	  
	   /**
	    * One upload of a single curve id: it posts the curve's database rows as a multipart form,
	    * parses the reply, records it locally and, when it completes, starts the next id's task.
	    */
	   class ServerUpload extends ThreadTask<Long, String, String>{
			private String time_sec = "";
			private String time_pass = "";
			long local_id_of_uploaded_data = -1;
			HttpsURLConnection connection = null;
			BufferedOutputStream outputStream = null;
			InputStream inputStream = null;
			//string for consistent boundary
			private String delimiter = "--";
			/**
			 * The boundary includes the current time in milliseconds, so each task uses its own
			 * marker, and the same value goes into the Content-Type header and every part.
			 */
			private String boundary =  "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
			
			private String doInBackgroundResultString = "";
			
			public ServerUpload(Activity parent) {
				super(parent);
			}
			
			private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;
			public ServerDatabaseAdapter dbAdapter;
			
			
	    	//open the multipart POST connection
	    	 public void connectForMultipart() throws Exception
	     	{
	     		// Opens the POST to the URL from resources with 10-second connect and read
	     		// timeouts. Chunked streaming with size 0 uses the default chunk size, so the body
	     		// is sent as it is written rather than buffered to learn its length.
	     		URL url = new URL( getString(R.string.upload_results_url) );
	    		connection = (HttpsURLConnection) url.openConnection();	
	     		connection.setConnectTimeout( 10000 );
	     		connection.setReadTimeout( 10000 );
	    		connection.setChunkedStreamingMode( 0 );
	     		connection.setRequestMethod( "POST" );
	     		connection.setDoInput( true );
	     		connection.setDoOutput( true );
	     		connection.setRequestProperty( "Connection", "Keep-Alive" );
	     		connection.setRequestProperty( "Content-Type", "multipart/form-data; boundary=" + boundary );

	     		outputStream = new BufferedOutputStream( connection.getOutputStream() );
	     	}

	     	//write parts
	     	public void addFormPart( String paramName, String value ) throws Exception
	     	{
	     		// Writes each form value straight to the open stream, so connectForMultipart must
	     		// have run first.
	     		writeParamData( paramName, value );
	     	}

	     	// Write param value to the stream
	     	private void writeParamData( String paramName, String value ) throws Exception
	     	{
	     		// Each part is the boundary line, one Content-Disposition header, a blank line and
	     		// the value, ending with CRLF; the flush pushes each part out as it is written.
	     		outputStream.write( (delimiter + boundary + "\r\n").getBytes() );
	     		outputStream.write( ("Content-Disposition: form-data; name=\"" + paramName + "\"\r\n").getBytes()  );
	     		outputStream.write( ("\r\n" + value + "\r\n").getBytes() );
	     		outputStream.flush();
	     	}
	     	
	     	// writes only the header of a file part
	     	public void addFilePart( String fieldName, String fileName ) throws Exception
	     	{
	     		// Writes the boundary line, the disposition with file name and the content
	     		// headers, ending with a blank line before the file bytes.
	     		outputStream.write( (delimiter + boundary + "\r\n").getBytes() );
	     		outputStream.write( ("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName+"\"\r\n" ).getBytes() );
	            outputStream.write( "Content-Type: image/jpeg\r\n".getBytes()  );
	     		outputStream.write( "Content-Transfer-Encoding: binary\r\n\r\n".getBytes() );
	     	}
	     	
	     	/**
	     	 * Reads every table row for the given id through the shared adapter and sends each
	     	 * table as one form field. Values are joined with "<>". A table with no row for the id
	     	 * is sent as an empty string. Write errors are printed and swallowed, so the request
	     	 * still goes on to getResponse.
	     	 */
	     	public void addSightingTextData(long id){
	     		//adding sighting fields values
	     		local_id_of_uploaded_data = id;
	     		
	     		dbAdapter.open();
	     		
	     		String data_description_columns = "";
	     		String period_integrals_columns = "";
	     		String physicalfeatures_columns = "";
	     		String roofs_coordinates = "";
	     		
	     		// Cursor column indexes 1 to 12, one per month, read from each of the 14 month
	     		// tables named below.
	     		int[] monthscolumnsnumbers = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
	     		String[] monthsColNames = {"dir_diff_matrices", "dir_matrices", "max_vect_total", "max_vect_direct",
	     				"energy_curves_total", "energy_curves_diffuse", "months_summed_days_total",
	     				"months_summed_days_diffuse", "kwh_totals", "kwh_totals_achievable", "kwh_totals_max",
	     				"kwh_diffuse", "kwh_direct", "suntracks"};
	     		// One joined string per name in monthsColNames, in the same order, so index i is
	     		// sent under monthsColNames[i].
	     		String[] monthsColumns = new String[14];
	     		
	     		Cursor cursor = dbAdapter.queryDataDescriptionTable(id); 
	    	    if (cursor.moveToFirst()) 
	    	    {
	    	    	// Columns 0 and 1 are read as longs and 2 to 5 as strings; the last value has
	    	    	// no trailing separator.
	    	    	data_description_columns += Long.toString(cursor.getLong(0)) + "<>";
	    	    	data_description_columns += Long.toString(cursor.getLong(1)) + "<>";
	    	    	data_description_columns += cursor.getString(2) + "<>";
	    	    	data_description_columns += cursor.getString(3) + "<>";
	    	    	data_description_columns += cursor.getString(4) + "<>";
	    	    	data_description_columns += cursor.getString(5); 
	    	    }
	    	    
	    	    cursor.close();
	    	    cursor = dbAdapter.queryPeriodIntergalsTable(id);
	    	    if (cursor.moveToFirst()) 
	    	    {
	    	    	// Columns 1 to 12 of the period integrals row; column 0 is not sent.
	    	    	period_integrals_columns += cursor.getString(1) + "<>";
	    	    	period_integrals_columns += cursor.getString(2) + "<>";
	    	    	period_integrals_columns += cursor.getString(3) + "<>";
	    	    	period_integrals_columns += cursor.getString(4) + "<>";
	    	    	period_integrals_columns += cursor.getString(5) + "<>"; 
	    	    	period_integrals_columns += cursor.getString(6) + "<>";
	    	    	period_integrals_columns += cursor.getString(7) + "<>";
	    	    	period_integrals_columns += cursor.getString(8) + "<>";
	    	    	period_integrals_columns += cursor.getString(9) + "<>";
	    	    	period_integrals_columns += cursor.getString(10) + "<>";
	    	    	period_integrals_columns += cursor.getString(11) + "<>";
	    	    	period_integrals_columns += cursor.getString(12); 
	    	    }
	    	    
	    	    cursor.close();
	    	    cursor = dbAdapter.queryPhysicalfeaturesTable(id);
	    	    if (cursor.moveToFirst()) 
	    	    {
	    	    	// Columns 1 and 2 are read as doubles and 3 to 8 as strings.
	    	    	physicalfeatures_columns += Double.toString(cursor.getDouble(1)) + "<>";
	    	    	physicalfeatures_columns += Double.toString(cursor.getDouble(2)) + "<>";
	    	    	physicalfeatures_columns += cursor.getString(3) + "<>";
	    	    	physicalfeatures_columns += cursor.getString(4) + "<>";
	    	    	physicalfeatures_columns += cursor.getString(5) + "<>"; 
	    	    	physicalfeatures_columns += cursor.getString(6) + "<>";
	    	    	physicalfeatures_columns += cursor.getString(7) + "<>";
	    	    	physicalfeatures_columns += cursor.getString(8);
	    	    }
	    	    
	    	    for (int i = 0; i < 14; i++){
	    	    	//the twelve month columns of each table, named as in the local data base
	    	    	monthsColumns[i] = "";
	    	    	// Closes the previous table's cursor before each query, so only one cursor is
	    	    	// open at a time.
	    	    	cursor.close();
	    	    	cursor = dbAdapter.queryAnyMonthsTable(id, monthsColNames[i]);
	    	    	if (cursor.moveToFirst()) 
	    	    	{
	    	    		for (int ij = 0; ij < 12; ij++){
	    	    			// Every month value, the twelfth included, is followed by "<>", unlike
	    	    			// the single-row tables above.
	    	    			monthsColumns[i] += cursor.getString(monthscolumnsnumbers[ij]) + "<>";
	    	    		}
	    	    	}
	    	    }
	    	    
	    	    cursor.close();
	    	    cursor = dbAdapter.queryRoofDrawings(id);
	    	    if (cursor.moveToFirst()) 
	    	    {
	    	    	roofs_coordinates += cursor.getString(2);
	    	    }
	    	    cursor.close();
	    	    
	    	    //note that if roofs's coordinates have no data inserted - then function addFormPart adds just '' 
	    	    
	    	    try{
	    	    	// These two values come from onPreExecute and hold either the activation key
	    	    	// or an error text.
	    	    	addFormPart("activation_key_unix_time", time_sec);
	    	    	addFormPart("activation_key_password", time_pass);
	    	    	addFormPart("data_description", data_description_columns);
	    	    	addFormPart("period_integrals", period_integrals_columns);
	    	    	addFormPart("physical_features", physicalfeatures_columns);
	    	    	for (int i = 0; i < 14; i++){
	    	    		addFormPart(monthsColNames[i], monthsColumns[i]);
	    	    	}
	    	    	addFormPart("roofs_drawing", roofs_coordinates);
	    	    	
	    	    	// Links this curve to the previous one in the same chain, or holds "NO" after
	    	    	// a failure.
	    	    	addFormPart("link_to_previous", linkToLastLoadedTec);
	    	    	addFormPart("do_send_email", doSendEmail);
	    	    	
	    	    }catch(Exception e){
	    	    	e.printStackTrace();
	    	    }
	    	    
	    	    // Closing here leaves the shared adapter closed between tasks; insertLinkForUpload
	    	    // opens it again.
	    	    dbAdapter.close();
	    	    
	     		
	     	}
	     	    
	     	//read the response
	     	public String getResponse( boolean should_try_to_send_image) throws IOException{
	     		
	     		// Shown on the dialog through onProgressUpdate, which replaces it with a count for
	     		// every curve except the last.
	     		publishProgress(getString(R.string.data_uploaded_waiting_response));
	    	
	     		// The final field tells the server whether the upload was cancelled: "caly" when
	     		// it was not and "fragment" when it was.
	     		if (should_try_to_send_image){
	     			try{
	     				addFormPart("obrazek", "caly"); 
	     			}catch(Exception e){
	     				e.printStackTrace();
	     			}
	     		}else{
	     			try{
	     				addFormPart("obrazek", "fragment"); 
	     			}catch(Exception e){
	     				e.printStackTrace();
	     			}
	     		}
	     		// Writes the closing boundary marker; the stream is then flushed and closed to
	     		// finish the request body.
	     		outputStream.write( (delimiter + boundary).getBytes() );
	     		
	     		try {
	     		   	outputStream.flush();
	     			outputStream.close();
	     			
	     			
	     		} catch (IOException e1) {
	     			e1.printStackTrace();
	     		}
	     		
	     		try{
	     			// Sending the request and waiting for the status happen here; the code is not
	     			// used, and an IOException only gets printed.
	     			connection.getResponseCode();
	     		}catch(IOException e ) {
	     		   e.printStackTrace();
	     		}
	     		
	     		// Returned unchanged when the body cannot be read. It has no "~", so onPostExecute
	     		// sends it to its no-status branch.
	     		String result = "uploadstatus=UNKNOWN\n";
	     		
	     		BufferedReader reader = null;
	            try
	            {   reader = new BufferedReader(
	                new InputStreamReader(connection.getInputStream()));
	                StringBuilder sb = new StringBuilder();
	                String line = null;
	                while ((line = reader.readLine()) != null)
	                {
	                    // Each reply line is kept with a newline so onPostExecute can split the
	                    // reply back into lines.
	                    sb.append(line + "\n");
	                }
	                result = sb.toString();
	            }
	            catch (Exception e)
	            {
	                e.printStackTrace();
	            }
	            finally
	            {
	                if (reader != null)
	                {
	                    try
	                    {
	                        reader.close();
	                    }
	                    catch (IOException e)
	                    {
	                        e.printStackTrace(); // ignoring close exceptions   
	                    }
	                }
	            }
	            
	            	try{
	            		connection.getResponseMessage();
	            	}catch(IOException ioex){
	            		ioex.printStackTrace();
	            	}
	
	     		// The connection is released on every path out of this method, including after a
	     		// read error.
	     		connection.disconnect();
	     			return result;
	     	}
	     	//end reading
		  
			@Override
			protected String doInBackground(Long id) {
				// Runs the whole request. If the task was cancelled while the text fields were
				// written, the request is still finished, using the cancelled marker, so the
				// server can reply. Any throwable gives a fixed error line, which also has no "~".
				// The result is also stored for onCancelled to parse.
				String responseMSG;
				try{
					connectForMultipart();
					addFormPart( "message", "dziendobry" );
					addSightingTextData(id);
					if (isCancelled()){
						responseMSG = getResponse(false); //no need to send image since upload was manually cancelled by the user
						publishProgress(getString(R.string.server_upload_cancelling));
					}else{
						responseMSG = getResponse(true);
					}
				}catch ( Throwable e  )
				{
					e.printStackTrace();
					if (connection != null) connection.disconnect();
					responseMSG = "uploadstatus=" + "Error during data transfer.\n";
				}
				doInBackgroundResultString = responseMSG;
				return responseMSG;
			}
			
			/**
			 * A reply starting with the success prefix is stored as "YES" with an https link.
			 * substring(35) drops the 34-character prefix and one more character. Any other reply
			 * is stored as "NO" with the reply text, sets the loss flag and breaks the link chain.
			 * The row id is returned, or -1.
			 */
			private long insertLinkForUpload(String responseMsg, long ref_time_efficiency_curves){
				long rowId = -1;
				ContentValues AllProjectRoofsInitialValues = new ContentValues();
				
				if (responseMsg.startsWith("Data uploaded and available under:")){
					String on_server = "YES";
					String response = "https://" + responseMsg.substring(35);
					
					AllProjectRoofsInitialValues.put("description_id", ref_time_efficiency_curves);
					AllProjectRoofsInitialValues.put("on_server", on_server);
					AllProjectRoofsInitialValues.put("upload_link", response);
					linkToLastLoadedTec = responseMsg.substring(35);
				}else{
					String on_server = "NO";
					String response = responseMsg;
					AllProjectRoofsInitialValues.put("description_id", ref_time_efficiency_curves);
					AllProjectRoofsInitialValues.put("on_server", on_server);
					AllProjectRoofsInitialValues.put("upload_link", response);
					hasAnyTecBeenLost = true;
					lostTecInfo = responseMsg;
					linkToLastLoadedTec = "NO";
				}
				    dbAdapter.open();
					rowId = dbAdapter.insertLink(AllProjectRoofsInitialValues);
					dbAdapter.close();
					return rowId;
			}
			
			/**
			 * Picks the activation key before the request is built: the first row whose fourth
			 * column is "NO" supplies the time from column 1 and the password from column 0. Rows
			 * that all fail that test leave the expired text, and no rows give the not-activated
			 * text.
			 */
			@Override
			protected void onPreExecute() {
				//read the activation key for the server
				fvakdbAdapter = new FullVersionAppKeyDatabaseAdapter(getApplicationContext());
				fvakdbAdapter.open();
				
				Cursor cursor = fvakdbAdapter.queryActivatioKeyForServerUpload(CacheData.flavour);
			    if (cursor.moveToFirst()){
			    	time_sec = "ERROR ACTIVATION KEY EXPIRED";
			    	time_pass = "ERROR ACTIVATION KEY EXPIRED"; 
			      do {
			      if (cursor.getString(3).equals("NO")) //only if not expired
			      {
			    	time_sec = cursor.getString(1);
			    	time_pass = cursor.getString(0);
			    	break; 
			      }
			      } while (cursor.moveToNext());
			      
			    }else{ 
			    	time_sec = "ERROR PELRABEX NOT ACTIVATED";
			    	time_pass = "ERROR PELRABEX NOT ACTIVATED";
			    }
			    fvakdbAdapter.close();
			    
			    
			    // With 3 curves, iterations 0 and 1 send "NO" and iteration 2 sends an empty
			    // value, so only the last upload of a chain asks for the reply e-mail.
			    if (tec_upload_iterator + 1 < how_many_tec_screens){
					//do not send email to all upload, except from the last one
			    	doSendEmail = "NO";
				}else{
					doSendEmail = "";
				}
			}
			
			/**
			 * With 3 curves, progress during iterations 0 and 1 reads "1 out of 3" and "2 out of
			 * 3"; only iteration 2 shows the message itself.
			 */
			@Override
			protected void onProgressUpdate(String message){
				if (tec_upload_iterator < how_many_tec_screens - 1){
					setResponseText(Integer.toString(tec_upload_iterator + 1) + " out of " + Integer.toString(how_many_tec_screens)); // only the last upload shows the message itself
				}else{
					setResponseText(message);
				}
			}

			/**
			 * Splits the reply into lines and each line on "~". A first line whose first field is
			 * "uploadstatus" holds the server message in its second field. A key rejection marks
			 * the used key as expired, and every outcome is recorded for the current id. An empty
			 * reply becomes a synthetic UNKNOWN status line.
			 */
			@Override
			protected void onPostExecute(String message) {
				BufferedReader reader = new BufferedReader(new StringReader(message));
			    List<String[]> l = new ArrayList<String[]>();
			    try{
			        while(true){
			            String line = reader.readLine();
			            if(line == null) break;
			            l.add(line.split("~"));
			        }
			    } catch(IOException e){
			        e.printStackTrace();
			    }
			    String responseMsg = "";
			    if (l.size() == 0){ //to be sure not to have OutOfBound exception
			    	l.add(new String[]{"uploadstatus", "No server response. Upload status: UNKNOWN"}); //in case we have no response from server
			    }
			    if(l.get(0)[0].equals("uploadstatus")){
			    	if (l.get(0)[1].startsWith("upload status: KEY NOT REGISTERED TO THIS PHONE") || l.get(0)[1].startsWith("upload status: WRONG ACTIVATION KEY") ||
			    		l.get(0)[1].startsWith("upload status: ACTIVATION KEY EXPIRED")){
			    		
			    		fvakdbAdapter.open();
			    		fvakdbAdapter.setThisKeyExpired(time_pass);
			    		fvakdbAdapter.close();
			    		
			    		setResponseText(l.get(0)[1]);
			    	}else if(l.get(0)[1].startsWith("Data uploaded and available under:") && tec_upload_iterator < how_many_tec_screens - 1){ // only the last upload shows the message itself
			    		setResponseText(Integer.toString(tec_upload_iterator + 1) + " out of " + Integer.toString(how_many_tec_screens));
			    	}else{
			    		setResponseText(l.get(0)[1]);
			    	}
			    	responseMsg = l.get(0)[1]; 
			    	// Recording the result here also updates the link and loss state that the next
			    	// task in the chain reads.
			    	insertLinkForUpload(responseMsg, roofsDataBaseIdsInGroup[tec_upload_iterator]);
			    }else{
			    	responseMsg = getString(R.string.no_server_response_status_unknown); 
			    	
			    	setResponseText(responseMsg + " " + getString(R.string.saved_in_measurements));
			    	// The unknown text does not start with the success prefix, so it sets
			    	// hasAnyTecBeenLost and the remaining ids are recorded with it below.
			    	insertLinkForUpload(getString(R.string.upload_status_unknown), roofsDataBaseIdsInGroup[tec_upload_iterator]);
			    	setShowCloseButton();
			    }
			    tec_upload_iterator++;
			   
			    // After a failure, every remaining id is written with the same failure text
			    // without contacting the server. Otherwise a new task is started for the next id
			    // and saved in lastLookup, so the guards and the cancel button see the running
			    // one.
			    if (tec_upload_iterator < how_many_tec_screens){
			    	if (hasAnyTecBeenLost){
			    		while (tec_upload_iterator < how_many_tec_screens){
			    			insertLinkForUpload(lostTecInfo, roofsDataBaseIdsInGroup[tec_upload_iterator]);
			    			tec_upload_iterator++;
			    		}
			    		setShowCloseButton();
			    	}else{
			    		ServerUpload currentLookup = new ServerUpload(EnergyCurves.this); 
						currentLookup.dbAdapter = servdbAdapter;
						lastLookup = currentLookup; //save reference
						currentLookup.execute(roofsDataBaseIdsInGroup[tec_upload_iterator]);
						
			    	}
				}else{
					setShowCloseButton();
				}
			    
			}
			
			/**
			 * Parses the stored result the same way as onPostExecute, records it for the current
			 * id, then records every later id as cancelled. With 3 curves cancelled during the
			 * first, id 0 gets the server's reply and ids 1 and 2 get the cancelled status.
			 */
			@Override
			protected void onCancelled(){
				// store the result of the cancelled upload and mark all remaining uploads as cancelled

				BufferedReader reader = new BufferedReader(new StringReader(doInBackgroundResultString));
			    List<String[]> l = new ArrayList<String[]>();
			    try{
			        while(true){
			            String line = reader.readLine();
			            if(line == null) break;
			            l.add(line.split("~"));
			        }
			    } catch(IOException e){
			        e.printStackTrace();
			    }
			    
			    String responseMsg = "";
			    // The size check guards the empty-result case; the fixed error line from
			    // doInBackground also has no "~", so it lands in the unknown branch.
			    if(l.size() > 0 && l.get(0)[0].equals("uploadstatus")){
			    	responseMsg = l.get(0)[1];
			    	insertLinkForUpload(responseMsg, roofsDataBaseIdsInGroup[tec_upload_iterator]); //putting upload info for this cancelled upload
			    	if (l.get(0)[1].startsWith("upload status: CANCELLED")){
				    	setResponseText("Server response: " + responseMsg + " " + getString(R.string.saved_in_measurements));
				    }else{
				    	setResponseText("Server response: " + responseMsg);
				    }
			    }else{
			    	responseMsg = getString(R.string.no_server_response_status_unknown);
			    	
			    	setResponseText(responseMsg + " " + getString(R.string.saved_in_measurements));
			    	insertLinkForUpload(getString(R.string.upload_status_unknown), roofsDataBaseIdsInGroup[tec_upload_iterator]);
			    }
			   
			    tec_upload_iterator++;
			    while (tec_upload_iterator < how_many_tec_screens){
			    	responseMsg = "upload status: CANCELLED";
					insertLinkForUpload(responseMsg, roofsDataBaseIdsInGroup[tec_upload_iterator]);
					setResponseText("Server response: " + responseMsg + " " + getString(R.string.saved_in_measurements));
					tec_upload_iterator++;
				}
			    
			    setShowCloseButton();
			}	
		}

		/**
		 * Completes a save that waited for the storage permission, using the file name stored
		 * before the request; a denial or an empty result array only shows a toast.
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		    switch (requestCode) {
		        case WRITE_STORAGE_REQUEST_CODE: {
		            // If request is cancelled, the result arrays are empty.
		            if (grantResults.length > 0
		                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		                ((EnergyCurvesView) findViewById(R.id.plotEnergy1)).saveBitmapFile(energyCurvesCaptureBitmapFileName);
		            
		            } else {
			        	Toast.makeText(this, "No permission granted", Toast.LENGTH_SHORT).show();
		            }
		            return;
		        }
		    }
		}

}
