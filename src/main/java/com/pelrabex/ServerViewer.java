/*
 * Lists saved measurement results from a local database, one row per entry, and uploads a chosen
 * entry to a server as a multipart HTTPS POST, or opens its stored link if it was already sent.
 * onCreate fills the list through updateServerDataList. A click on an unsent row calls letsUpload,
 * which loads the ids of every plane in that entry's group and the link of the last upload, then
 * startUploading launches a ServerViewerUpload for the first id. Each task's onPostExecute records
 * the server's answer through insertLinkForUpload, which reloads the list, and then starts a new
 * task for the next id. The counters tec_upload_iterator, how_many_tec_screens, hasAnyTecBeenLost,
 * lostTecInfo, linkToLastLoadedTec and doSendEmail are activity fields that all chained tasks
 * share.
 */
package com.pelrabex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.GregorianCalendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class ServerViewer extends FragmentActivity {
	/**
	 * One list row, built in updateServerDataList from a data-description row plus a sent flag
	 * that is computed there rather than read from the row.
	 */
	private class ServerData{
		private Long descriptionId;
		private Long creationUnixDate;
		private String whoMeasured;
		private String emailAddress;
		private String streetAddress;   //entry_name
		private String uploadLink;
		/**
		 * Holds "YES" or "NO" as set in updateServerDataList; the adapter and the click handler
		 * both test it against "NO".
		 */
		private String sentToServer;
		
		ServerData(Long descrip_id, Long creation_date, String who_meas, String email, String address, String upload_link, String sent_to_server){
			this.descriptionId = descrip_id;
			this.creationUnixDate = creation_date;
			this.whoMeasured = who_meas;
			this.emailAddress = email;
			this.streetAddress = address;
			this.uploadLink = upload_link;
			this.sentToServer = sent_to_server;
		}
		
		/**
		 * Reads creationUnixDate as milliseconds in the default time zone and prints
		 * day.month.year - hour:minute:second with no zero padding, so 5 March at 09:07:03 of year
		 * Y becomes "5.3.Y - 9:7:3".
		 */
		String getCreationString(){
			GregorianCalendar tempDate = new GregorianCalendar();
			tempDate.setTimeInMillis(this.creationUnixDate);

			Integer year = tempDate.get(tempDate.YEAR);
			// Calendar months count from 0, so the +1 gives 1 to 12.
			Integer month = tempDate.get(tempDate.MONTH)+1;
			Integer day = tempDate.get(tempDate.DAY_OF_MONTH);
			Integer hour = tempDate.get(tempDate.HOUR_OF_DAY);
			Integer minute = tempDate.get(tempDate.MINUTE);
			Integer second = tempDate.get(tempDate.SECOND);
			
			return day.toString()+"."+month.toString()+"."+year.toString()+" - "+hour.toString()+":"+minute.toString()+":"+second.toString();
		}
		String getWhoMeasured(){
			return this.whoMeasured;
		}
		String getEmailAddress(){
			return this.emailAddress;
		}
		String getStreetAddress(){
			return this.streetAddress;
		}
		String getUploadLink(){
			return this.uploadLink;
		}
		String getSentToServer(){
			return this.sentToServer;
		}
		Long getDescriptioId(){
			return this.descriptionId;
		}
		
	}
	/**
	 * Binds each ServerData to one row of the given layout, reusing recycled row views when the
	 * list passes them in.
	 */
	private class ServerArrayAdapter extends ArrayAdapter<ServerData>{
		int resource;
		
		ServerArrayAdapter(Context context, int res, List<ServerData> serverDatas){
			super(context, res, serverDatas);
			resource = res;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){

			ServerData serverData = getItem(position);
			
			String strAdress = "";
			String strWhoMeasured = "";
			String strEmail = "";
			String strUploadLink = "";
			String strCreationDate ="";
			String strIsSentToServer = "NO";
			
			strWhoMeasured = (serverData!=null? serverData.getWhoMeasured() : "");
			strEmail = (serverData!=null? serverData.getEmailAddress() : "");
			strAdress = (serverData!=null? serverData.getStreetAddress() : "");
			strUploadLink = (serverData!=null? serverData.getUploadLink() : "");
			strCreationDate = (serverData!=null? serverData.getCreationString() : "");
			strIsSentToServer = (serverData!=null? serverData.getSentToServer() : "NO");

			RelativeLayout resultView;
			// The row layout is inflated into a new RelativeLayout wrapper, so every view this
			// adapter creates is a RelativeLayout and the cast of a recycled convertView below
			// holds.
			if (convertView==null){
				resultView= new RelativeLayout(getContext());
	            String layoutInflater = Context.LAYOUT_INFLATER_SERVICE;
	            LayoutInflater li = (LayoutInflater)getContext().getSystemService(layoutInflater);
	            li.inflate(resource, resultView, true);
			}
			else{
				resultView=(RelativeLayout)convertView;
			}
			
	        TextView textViewStreetAddress = (TextView)resultView.findViewById(R.id.serverViewerListItemStreetAddress);
	        TextView textViewWhoMeasured = (TextView)resultView.findViewById(R.id.serverViewerListItemWhoMeasured);
	        TextView textViewUploadLink = (TextView)resultView.findViewById(R.id.serverViewerListItemUploadLink);
	        TextView textViewCreationDate = (TextView)resultView.findViewById(R.id.serverViewerListItemCreationDate);
	        TextView textViewIsSentToServer = (TextView)resultView.findViewById(R.id.serverViewerListItemSentToServer);

	        textViewStreetAddress.setText(strAdress);
	        textViewWhoMeasured.setText(strWhoMeasured);
	        textViewUploadLink.setText(strUploadLink);
	        textViewCreationDate.setText(strCreationDate);
	        // The last column shows the action a click will take: "Upload" for unsent entries and
	        // "View" for sent ones, matching the branch in the click handler.
	        textViewIsSentToServer.setText(strIsSentToServer.equals("NO")?"Upload":"View");
	        
			return resultView;
		}
	}
	
	private GlobalState CacheData;
	private ArrayList<ServerData> serverDataList;
	private ServerArrayAdapter serverArrayAdapter;
	private ListView serverDataListView;
	
	private ServerDatabaseAdapter dbAdapter;
	private ServerData selectedResult;
	
	/**
	 * The upload task now running or last run; letsUpload and startUploading check it to keep a
	 * second group from starting while one is unfinished.
	 */
	private ServerViewerUpload lastLookup = null;
	
	
	/**
	 * Position of the last clicked row; updateLinkView writes upload status text into that row.
	 */
	private int itemNum;
	/**
	 * Ids of the planes in the group being uploaded; tec_upload_iterator indexes it and the task
	 * uses it to know which id a result belongs to.
	 */
	private List<Long> roofsDataBaseIdsInGroup;
	
//-------------------------------------it's for multiplanes uploading----------------MULTIPLANES-----------
	private int how_many_tec_screens = 1; //this for loop through many tec panes for uploading at once
	/**
	 * Index of the plane whose upload is in progress, advanced in onPostExecute.
	 */
	private int tec_upload_iterator = 0;
	/**
	 * Set by insertLinkForUpload on the first failed plane; after that the remaining planes are
	 * only recorded with lostTecInfo, not uploaded.
	 */
	private boolean hasAnyTecBeenLost = false;
	private String lostTecInfo = "";
	private String linkToLastLoadedTec = "NO"; //by this a last loaded tec knows link to it foa case it is a multiplane upload situation
//-------------------------------------------------------END-------------MULTIPLANES-----------	
	private String doSendEmail = ""; //"NO" for every plane of a group but the last one
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_server_viewer);
		
		CacheData = (GlobalState)getApplication();
		
		dbAdapter = new ServerDatabaseAdapter(this);
		
		serverDataListView = (ListView)findViewById(R.id.serverViewerListView);
		serverDataList = new ArrayList<ServerData>();
		serverArrayAdapter = new ServerArrayAdapter(this, R.layout.server_viewer_list_item,serverDataList);
		serverDataListView.setAdapter(serverArrayAdapter);

		// The list is filled before the click listener is set, so positions used by the listener
		// index the current serverDataList.
		updateServerDataList();
		
		serverDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
				itemNum = position;
				selectedResult = serverDataList.get(position);
				
				// Unsent entries start a group upload by description id; sent ones open their
				// stored link.
				if (selectedResult.getSentToServer().equals("NO")){
					letsUpload(selectedResult.getDescriptioId());
				}
				else{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedResult.getUploadLink()));    
					startActivity(intent);
				}
			}
		});		
		
		final Intent pvpServerViewverIntent = new Intent(this,PVPServerViewer.class); 
		pvpServerViewverIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);		
		ImageButton showPvpButton = (ImageButton) findViewById(R.id.server_viewer_show_PVP);
		showPvpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				  // Switches to PVPServerViewer and finishes this screen; calling
				  // overridePendingTransition(0, 0) after both startActivity and finish suppresses
				  // the open and close animations.
				  startActivity(pvpServerViewverIntent); 
				  overridePendingTransition(0, 0);
				  finish();
				  overridePendingTransition(0, 0);
			}
		});
	}
	
	/**
	 * Writes status text straight into the visible row of the clicked item. getChildAt counts only
	 * visible children, so the position is offset by the first visible one: item 12 with item 10
	 * at the top is child 2.
	 */
	private void updateLinkView(String text_to_show){
		ListView listView = serverDataListView;
		// get the view at the position of the listview for us to manipulate 
		// minus the index of the first child in the listview
		View child = listView.getChildAt(itemNum - listView.getFirstVisiblePosition());
		// A row scrolled off screen has no child view, and the status text is then not shown.
		if (child == null) return;
		((TextView) child.findViewById(R.id.serverViewerListItemUploadLink)).setText(text_to_show);
	}
	
	/**
	 * Rebuilds serverDataList from the database: each saved result id is mapped to its
	 * single-or-group id, ids of zero or less are skipped, and the description row for the mapped
	 * id supplies the row's fields. With no saved results it shows the no-uploads dialog and a
	 * toast instead.
	 */
	private void updateServerDataList(){
		Cursor cursor = null;
		long description_id = -1l;
		long single_or_group_id = -1l;
		
		serverDataList.clear();
		
		dbAdapter.open();
		cursor = dbAdapter.getSavedResults();
		
		if (cursor.moveToFirst()){
			do {
				description_id = cursor.getLong(cursor.getColumnIndex("description_id"));
				
				single_or_group_id = dbAdapter.getSingleOrGroupId(description_id);
				// Only a positive single-or-group id produces a row.
				if (single_or_group_id>0){
					Cursor data_description_cursor = dbAdapter.getSavedResultsForId(single_or_group_id);
					// A mapped id with no description row is skipped after closing its cursor.
					if (!data_description_cursor.moveToFirst()) data_description_cursor.close();
					else {
						String sent_to_server= "";
						// The sent flag depends on checkIfManyRoofsUploaded for the whole mapped
						// id, not on the upload_link column.
						if (dbAdapter.checkIfManyRoofsUploaded(single_or_group_id)){
							sent_to_server = "YES";
						}
						else{
							sent_to_server = "NO";
						}
						
						ServerData serverData = new ServerData(
								data_description_cursor.getLong(data_description_cursor.getColumnIndex("description_id")),
								data_description_cursor.getLong(data_description_cursor.getColumnIndex("date")),
								data_description_cursor.getString(data_description_cursor.getColumnIndex("company")),
								data_description_cursor.getString(data_description_cursor.getColumnIndex("email")),
								data_description_cursor.getString(data_description_cursor.getColumnIndex("entry_name")),
								data_description_cursor.getString(data_description_cursor.getColumnIndex("upload_link")),
								sent_to_server								
						);
						serverDataList.add(serverData);
						data_description_cursor.close();
					}					
				}
				
			} while (cursor.moveToNext());
			cursor.close();
			serverArrayAdapter.notifyDataSetChanged();
		}//if there are uploaded ones
		else{
			showNoUploadsYetFragment();
			Toast.makeText(getApplicationContext(), R.string.server_view_no_saved_elements, Toast.LENGTH_SHORT).show();
			cursor.close();
		}
		dbAdapter.close();
	}
	
	/**
	 * Entry point the upload task uses to put progress and result text into the clicked row.
	 */
	void setResponseText(final String str){
		updateLinkView(str);
	}	
	
	/**
	 * Starts uploading a whole group: checks for a connected network, returns while a previous
	 * task is unfinished, loads the group's plane ids and the last uploaded link, then starts the
	 * first plane. Without a network the status text goes into the clicked row instead.
	 */
	private void letsUpload(long tec_to_upload_id){
		// gets the connectivity manager so you can get network info to determine
		// if you have access to the internet
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// null check then if connected to you can launch the task using the
		// execute method.
		NetworkInfo myNetworkInfo = connManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, hence the separate
		// message.
		if (myNetworkInfo != null) {
			if (myNetworkInfo.isConnected()) {
				// While a group upload is running, further clicks are ignored so the shared
				// counters and id list are not replaced mid-upload.
				if (lastLookup != null && !lastLookup.isFinished()) return; // a group is still uploading
				if (roofsDataBaseIdsInGroup!=null) roofsDataBaseIdsInGroup.clear();
				dbAdapter.open();
				roofsDataBaseIdsInGroup = dbAdapter.getAllSinglesIdFromGroup(tec_to_upload_id);
				// the link to the previous plane is sent without its scheme
				linkToLastLoadedTec = dbAdapter.getLinkToLastUploaded();
				
				if(linkToLastLoadedTec.startsWith("http://")){
					linkToLastLoadedTec = linkToLastLoadedTec.substring(7);
				}
				if(linkToLastLoadedTec.startsWith("https://")){
					linkToLastLoadedTec = linkToLastLoadedTec.substring(8);
				}

				
				dbAdapter.close();
				// The group size drives both the doSendEmail choice in onPreExecute and the
				// chaining in onPostExecute.
				how_many_tec_screens = roofsDataBaseIdsInGroup.size();
				
				// Only the first plane is started here; each following one is started from the
				// previous task's onPostExecute.
				startUploading(roofsDataBaseIdsInGroup.get(0));					
	
			} else {
				updateLinkView(getString(R.string.cannot_connect_to_internet));
			}
		} else {
			updateLinkView(getString(R.string.no_network_available));
		}		
	}
	
	/**
	 * Resets the group counters and starts a task only when no task is running; the task shares
	 * the activity's dbAdapter.
	 */
	private void startUploading(long singleIdToUpload){
		if (lastLookup == null || lastLookup.isFinished()) {
			// a new group starts again from its first plane
			tec_upload_iterator = 0;
			hasAnyTecBeenLost = false;
			lastLookup = new ServerViewerUpload(this);
			lastLookup.dbAdapter = dbAdapter;
			lastLookup.execute(singleIdToUpload);
		}
	}	
	
	/**
	 * One plane's upload: onPreExecute picks the activation key, doInBackground opens the
	 * connection, writes all form parts and reads the response, and onPostExecute or onCancelled
	 * parse the first "~" separated line, store the result and continue the group.
	 */
	class ServerViewerUpload extends ThreadTask<Long, String, String> {
		public ServerDatabaseAdapter dbAdapter;
		// stores the raw server response.
		private String doInBackgroundResultString = "";
		
		/**
		 * Activation key values sent as the first two form parts; onPreExecute sets them, and
		 * onPostExecute passes time_pass to setThisKeyExpired when the server rejects the key.
		 */
		private String time_sec = "";
		private String time_pass = "";
		
		/**
		 * Description id of the plane this task sends, set in addSightingTextData.
		 */
		long local_id_of_uploaded_data = -1l;

		private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;
		
		HttpsURLConnection con = null;
		BufferedOutputStream os = null;
		InputStream is = null;
		private String delimiter = "--";
		/**
		 * Each part opens with "--" plus this boundary; the time in the middle makes it differ
		 * between tasks.
		 */
		private String boundary =  "SwA"+Long.toString(System.currentTimeMillis())+"SwA";
		

		//this costructor matches Activity parent class
		public ServerViewerUpload(Activity _act) {
			super(_act);
			
		}

		/**
		 * Opens a POST to the upload URL resource with 10 second connect and read timeouts.
		 * Chunked mode with length 0 uses the default chunk size, so the body is streamed rather
		 * than buffered whole. All request properties are set before getOutputStream, which
		 * connects; this must run before any part is written, since os is null until then.
		 */
		public void connectForMultipart() throws Exception
		{
		    con = (HttpsURLConnection) ( new URL(getString(R.string.upload_results_again_url)).openConnection());
			con.setConnectTimeout(10000);
			con.setReadTimeout(10000);
		    
		    con.setChunkedStreamingMode(0);
		    
		    con.setRequestMethod("POST");
		    con.setDoInput(true);

		    con.setDoOutput(true);
		
		    con.setRequestProperty("Connection", "Keep-Alive");
		    con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		    os = new BufferedOutputStream(con.getOutputStream());
		}
		 
		public void addFormPart(final String paramName, final String value) throws Exception {
			writeParamData(paramName, value);
		}

		/**
		 * Writes one text part as delimiter, boundary, CRLF, the Content-Disposition line, a blank
		 * line, then the value and CRLF, and flushes so each part goes out as it is built.
		 */
		private void writeParamData(final String paramName, final String value) throws Exception {
		    os.write( (delimiter + boundary + "\r\n").getBytes());
		    os.write( ("Content-Disposition: form-data; name=\"" + paramName + "\"\r\n").getBytes());
		    os.write( ("\r\n" + value + "\r\n").getBytes());		 
		    os.flush();
		}
		/**
		 * Writes only the headers of a JPEG file part, ending with the blank line; the file bytes
		 * and the closing CRLF are left to the caller.
		 */
		public void addFilePart(final String fieldName, final String uploadFileName) throws Exception {
		    os.write( (delimiter + boundary + "\r\n").getBytes());
		    os.write( ("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFileName + "\"\r\n"  ).getBytes());
		    os.write( ("Content-Type: image/jpeg\r\n").getBytes());
		    os.write( ("Content-Transfer-Encoding: binary\r\n\r\n").getBytes());

		}

		// joins the twelve month columns of a months table row, each followed by "<>"
		private String parseCursorToStringWithMonths(Cursor monthsCursor, int[] columns){
			// Columns 1 to 12 are read, skipping column 0, and every value keeps its trailing
			// separator, so "a", "b" … "l" gives "a<>b<>…l<>".
			String parsed = "";
			for (int i = 0; i < 12; i++){
				parsed += monthsCursor.getString(columns[i])+"<>";
			}
			return parsed;
		}

		/**
		 * Reads every stored table for one plane, turns each row into a "<>" separated string and
		 * writes them as form parts to the open connection. A table with no row is sent as an
		 * empty string. It opens dbAdapter here and closes it at the end.
		 */
		public void addSightingTextData (long descrip_id){
			
	    	Cursor cursor;
	    	
			Cursor cursor1 = null,
					cursor2 = null,
					cursor3 = null,
					cursor4 = null,
					cursor5 = null,
					cursor6 = null,
					cursor7 = null,
					cursor8 = null,
					cursor9 = null,
					cursor10 = null,
					cursor11 = null,
					cursor12 = null,
					cursor13 = null,
					cursor14 = null,
					cursor15 = null,
					cursor16 = null;
			
			
	    	String data_description_row_in_cr = "";
	    	String period_integrals_row_in_cr = "";
	    	String physical_features_rows_in_cr = "";
	    	
	    	String[] months = new String[14];
	    	String[] monthsTableNames = new String[14];
	    	int[] columns = {1,2,3,4,5,6,7,8,9,10,11,12};
	    	
	    	String drawingSuperPoints = "";
	    	
	    	local_id_of_uploaded_data = descrip_id;
	    	
	    	dbAdapter.open();
	    	
	    	//data description
	        cursor = dbAdapter.queryDataDescriptionTable(local_id_of_uploaded_data);
	        
	        if (cursor.moveToFirst()){
	        	// Data description sends columns 0 to 5, the first two as longs, with no trailing
	        	// separator.
	        	data_description_row_in_cr += Long.toString(cursor.getLong(0))+"<>";
	        	data_description_row_in_cr += Long.toString(cursor.getLong(1))+"<>";
	        	data_description_row_in_cr += cursor.getString(2)+"<>";
	        	data_description_row_in_cr += cursor.getString(3)+"<>";
	        	data_description_row_in_cr += cursor.getString(4)+"<>";
	        	data_description_row_in_cr += cursor.getString(5);
			}

	        //period integrals
	        cursor1 = dbAdapter.queryPeriodIntergalsTable(local_id_of_uploaded_data);
	        
	        if (cursor1.moveToFirst()){
	        	// Period integrals send columns 1 to 12 and leave out column 0.
	        	period_integrals_row_in_cr += cursor1.getString(1)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(2)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(3)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(4)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(5)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(6)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(7)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(8)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(9)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(10)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(11)+"<>";
	        	period_integrals_row_in_cr += cursor1.getString(12);
			}
	        
	        //physical features
	        cursor2 = dbAdapter.queryPhysicalfeaturesTable(local_id_of_uploaded_data);
	        
	        if (cursor2.moveToFirst()){
	        	// Physical features send columns 1 to 8, the first two formatted as doubles.
	        	physical_features_rows_in_cr += Double.toString(cursor2.getDouble(1))+"<>";
	        	physical_features_rows_in_cr += Double.toString(cursor2.getDouble(2))+"<>";
	        	physical_features_rows_in_cr += cursor2.getString(3)+"<>";
	        	physical_features_rows_in_cr += cursor2.getString(4)+"<>";
	        	physical_features_rows_in_cr += cursor2.getString(5)+"<>";
	        	physical_features_rows_in_cr += cursor2.getString(6)+"<>";
	        	physical_features_rows_in_cr += cursor2.getString(7)+"<>";
	        	physical_features_rows_in_cr += cursor2.getString(8);
			}
	        
	        // Empty starting strings mean a months table with no row is sent as "" rather than
	        // "null".
	        for(int i=0;i<14;i++){
	        	months[i]="";
	        }
	        monthsTableNames[0] = "dir_diff_matrices";
	        monthsTableNames[1] = "dir_matrices";
	        monthsTableNames[2] = "max_vect_total";
	        monthsTableNames[3] = "max_vect_direct";
	        monthsTableNames[4] = "energy_curves_total";
	        monthsTableNames[5] = "energy_curves_diffuse";
	        monthsTableNames[6] = "months_summed_days_total";
	        monthsTableNames[7] = "months_summed_days_diffuse";
	        monthsTableNames[8] = "kwh_totals";
	        monthsTableNames[9] = "kwh_totals_achievable";
	        monthsTableNames[10] = "kwh_totals_max";
	        monthsTableNames[11] = "kwh_diffuse";
	        monthsTableNames[12] = "kwh_direct";
	        monthsTableNames[13] = "suntracks";
	        
	        //dir_dif_matrices
	               
	        cursor3 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[0]);
	        
	        if (cursor3.moveToFirst())
	        	months[0]+= parseCursorToStringWithMonths(cursor3,columns);

	        //dir_matrices
	               
	        cursor4 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[1]);
	        
	        if (cursor4.moveToFirst())	        
	        	months[1]+= parseCursorToStringWithMonths(cursor4,columns);
	        
	        //max_vect_total
	    
	        cursor5 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[2]);
	        
	        if (cursor5.moveToFirst())	        
	        	months[2]+= parseCursorToStringWithMonths(cursor5,columns);	        	        
	      
	        //max_vect_direct      
	        cursor6 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[3]);
	        
	        if (cursor6.moveToFirst())	        
	        	months[3]+= parseCursorToStringWithMonths(cursor6,columns);
	        
	        //energy_curves_total	      
	        cursor7 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[4]);
	        
	        if (cursor7.moveToFirst())	        
	        	months[4]+= parseCursorToStringWithMonths(cursor7,columns);
	        
	        //energy_curves_diffuse
	        cursor8 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[5]);
	        
	        if (cursor8.moveToFirst())
	        	months[5]+= parseCursorToStringWithMonths(cursor8,columns);
	        
	        //months_summed_days_total
	        cursor9 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[6]);
	        
	        if (cursor9.moveToFirst())
	        	months[6]+= parseCursorToStringWithMonths(cursor9,columns);
	        
	        //months_summed_days_diffuse     
	        cursor10 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[7]);
	    
	        if (cursor10.moveToFirst())
	        	months[7]+= parseCursorToStringWithMonths(cursor10,columns);
	        
	        //kwh_totals	      
	        cursor11 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[8]);
	       
	        if (cursor11.moveToFirst())
	        	months[8]+= parseCursorToStringWithMonths(cursor11,columns);
	        
	        //kwh_totals_achievable	      
	        cursor12 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[9]);
	       
	        if (cursor12.moveToFirst())
	        	months[9]+= parseCursorToStringWithMonths(cursor12,columns);
	        
	        //kwh_totals_max	      
	        cursor13 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[10]);
	        
	        if (cursor13.moveToFirst())
	        	months[10]+= parseCursorToStringWithMonths(cursor13,columns);
	        
	        //kwh_diffuse	      
	        cursor14 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[11]);
	       
	        if (cursor14.moveToFirst())
	        	months[11]+= parseCursorToStringWithMonths(cursor14,columns);
	        
	        //kwh_direct
	        cursor15 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[12]);
	        
	        if (cursor15.moveToFirst())
	        	months[12]+= parseCursorToStringWithMonths(cursor15,columns);
	        
	        //suntracks
	        cursor16 = dbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data,monthsTableNames[13]);
	        
	        if (cursor16.moveToFirst())
	        	months[13]+= parseCursorToStringWithMonths(cursor16,columns);
	        
	    	Cursor cursorDrawing = dbAdapter.queryRoofDrawings(local_id_of_uploaded_data);
	    	if (cursorDrawing.moveToFirst()){
	    		
	    		// Only column 2 of the first drawing row is sent.
	    		drawingSuperPoints += cursorDrawing.getString(2);
	    		
	    	}
	        
	        cursor.close(); cursor1.close(); cursor2.close(); cursor3.close(); cursor4.close();
	        cursor5.close(); cursor6.close(); cursor7.close(); cursor8.close(); cursor9.close();
	        cursor10.close(); cursor11.close(); cursor12.close(); cursor13.close();
	        cursor14.close(); cursor15.close(); cursor16.close(); cursorDrawing.close();
	        
	        // Part order is key time, key password, the three description rows, the fourteen
	        // months tables, the drawing, link_to_previous and do_send_email. A write failure
	        // skips the remaining parts and is only logged, so getResponse still closes and sends
	        // what was written.
	        try {
	        	addFormPart("activation_key_unix_time",time_sec);
	        	addFormPart("activation_key_password",time_pass);
	        	addFormPart("data_description",data_description_row_in_cr);
				addFormPart("period_integrals",period_integrals_row_in_cr);
				addFormPart("physical_features",physical_features_rows_in_cr);						
					addFormPart(monthsTableNames[0],months[0]);
					addFormPart(monthsTableNames[1],months[1]);				
					addFormPart(monthsTableNames[2],months[2]);
					addFormPart(monthsTableNames[3],months[3]);
					addFormPart(monthsTableNames[4],months[4]);					
					addFormPart(monthsTableNames[5],months[5]);
					addFormPart(monthsTableNames[6],months[6]);				
					addFormPart(monthsTableNames[7],months[7]);
					addFormPart(monthsTableNames[8],months[8]);
					addFormPart(monthsTableNames[9],months[9]);				
					addFormPart(monthsTableNames[10],months[10]);
					addFormPart(monthsTableNames[11],months[11]);
					addFormPart(monthsTableNames[12],months[12]);				
					addFormPart(monthsTableNames[13],months[13]);
				addFormPart("roofs_drawing",drawingSuperPoints);
				// Holds the previous plane's link without its scheme, taken from the database for
				// the first plane and from insertLinkForUpload for later ones, or "NO" after a
				// failure.
				addFormPart("link_to_previous",linkToLastLoadedTec);
				addFormPart("do_send_email",doSendEmail);
			} catch (Exception e) {
				e.printStackTrace();
			}
	        dbAdapter.close();	        
		}
		
		/**
		 * Finishes the request and reads the answer: publishes a waiting message, adds the
		 * "obrazek" part with a value chosen by the flag, writes the closing delimiter, closes the
		 * stream and reads all response lines joined with "\n".
		 */
		public String getResponse(boolean big_image_code) throws IOException {
			publishProgress(getString(R.string.data_uploaded_waiting_response));
			
			String responseString = "";
			
			if (big_image_code){
				try {
					addFormPart("obrazek", "caly");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			else{
				try {
					addFormPart("obrazek", "fragment");
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			 
			
			// The final delimiter ends the multipart body before the stream is closed.
			os.write((delimiter + boundary).getBytes());
			
			try {
				os.flush();
				os.close();
			} catch (IOException e0) {
				e0.printStackTrace();
			}
		
			try {
				// Its result is not used; a failure here is logged and reading the response is
				// still tried.
				con.getResponseCode();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
			 
			BufferedReader in = null;
			
			
			try { 
				in = new BufferedReader(new InputStreamReader(con.getInputStream()));
 
				StringBuilder builder = new StringBuilder(); 
				
				String aux = ""; 

				while ((aux = in.readLine()) != null) {
				    
				    builder.append(aux+"\n");					
					
				}
			
				responseString = builder.toString(); 
			} catch (Exception e) { 
				e.printStackTrace(); 
			    // The fallback starts with "uploadstatus~" so onPostExecute still finds a status
			    // line and records the error text for this plane.
			    responseString = "uploadstatus~Getting server response error\n";  
				 
				
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			try {
				con.getResponseMessage();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		    con.disconnect();
			
			
			return responseString;		

		}
		
		// Runs on the background thread.
		@Override
		protected String doInBackground(Long id) {// which cursor row we want
			String returnstring = "";
		
			try {
				connectForMultipart();
				addFormPart("message", "dziendobry");			
				addSightingTextData(id);
				
				if (isCancelled()){
					returnstring = getResponse(false);
					publishProgress(getString(R.string.server_upload_cancelling));
				}
				else {
					returnstring = getResponse(true);
				}
			} catch (Throwable e){
				e.printStackTrace();
				if (con != null) con.disconnect();
				returnstring = "uploadstatus~Data transfer error\n";
			}
			// Saved for onCancelled, which reads this field instead of receiving the result.
			doInBackgroundResultString = returnstring;
			return returnstring;
		}

		private long insertLinkForUpload(String link, long descrip_id){
			ContentValues values = new ContentValues();
			long id;
			 
			if (link.startsWith("Data uploaded and available under:")){
				values.put("description_id", descrip_id);
				values.put("on_server", "YES");
				values.put("upload_link", "https://"+link.substring(35));
				
				linkToLastLoadedTec = link.substring(35);
			}
			else{

				values.put("description_id", descrip_id);
				values.put("on_server", "NO");
				values.put("upload_link", link);
				
				hasAnyTecBeenLost = true;
				lostTecInfo = link;
				linkToLastLoadedTec = "NO";
			}
			
			dbAdapter.open();
			id = dbAdapter.insertLink(values);
			dbAdapter.close();
			
			
			// Reloading the list makes the row show the new state, such as "View" instead of
			// "Upload" once the group counts as uploaded.
			updateServerDataList();
			return id;
		}
		
		// Called as a result of progress being published in
		// doInBackground
		@Override
		protected void onProgressUpdate(String state) {
			// update the progress
			setResponseText(state);
		}
		
		// Picks the activation key to send before the upload starts.
		@Override
		protected void onPreExecute() {					
			
			// Chooses the key to send: with rows for this flavour, the first row whose column 3 is
			// "NO" gives time_sec from column 1 and time_pass from column 0, otherwise the expired
			// message is sent; with no rows the not-activated message is sent.
			fvakdbAdapter = new FullVersionAppKeyDatabaseAdapter(getApplicationContext());
			fvakdbAdapter.open();

			Cursor fvakeyscursor = fvakdbAdapter.queryActivatioKeyForServerUpload(CacheData.flavour);
			if (fvakeyscursor.moveToFirst()){
				time_sec = "ERROR ACTIVATION KEY EXPIRED";
				time_pass = "ERROR ACTIVATION KEY EXPIRED";
				
				do{
					String for_ini = fvakeyscursor.getString(3);
					if (for_ini.equals("NO")){
						time_sec = fvakeyscursor.getString(1);
						time_pass = fvakeyscursor.getString(0);
						break;
					}
				}while(fvakeyscursor.moveToNext());
			}
			else{
				time_sec = "ERROR EXAMPLEAPP NOT ACTIVATED";
				time_pass = "ERROR EXAMPLEAPP NOT ACTIVATED";
			}
			fvakdbAdapter.close();		
			// Every plane but the last sends "NO": with three planes, indexes 0 and 1 send "NO"
			// and index 2 sends "".
			if (tec_upload_iterator +1 < how_many_tec_screens){
				doSendEmail = "NO";
			}
			else{
				doSendEmail = "";
			}
		}
		
		// Called once the background thread has completed
		@Override
		protected void onPostExecute(String result) {
			// Splits each response line on "~"; a result of "uploadstatus~Data uploaded and
			// available under: host/p\n" gives the status text in element 1 of the first line.
			BufferedReader br = new BufferedReader(new StringReader(result));
			String line = "";
			
			List<String[]> templist = new ArrayList<String[]>();
			try {
				while ((line = br.readLine()) != null) {
					templist.add(line.split("~"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// An empty response is replaced by a synthetic unknown status line so the plane is
			// still recorded.
			if (templist.size() == 0) {
				templist.add(new String[] { "uploadstatus",
						"No server response. Upload status: UNKNOWN" });
			}

			if (templist.get(0)[0].equals("uploadstatus")) {
				setResponseText(templist.get(0)[1]);				
				
				// The result is stored under the id of the plane this task sent, picked by
				// tec_upload_iterator.
				insertLinkForUpload(templist.get(0)[1], roofsDataBaseIdsInGroup.get(tec_upload_iterator));
				
				// the server rejected the key, so it is marked as expired here too
				if (templist.get(0)[1].startsWith("upload status: KEY NOT REGISTERED TO THIS PHONE")
						||templist.get(0)[1].startsWith("upload status: WRONG ACTIVATION KEY")
						||templist.get(0)[1].startsWith("upload status: ACTIVATION KEY EXPIRED")
						)
				{
					fvakdbAdapter.open();
					//byl rekord pasujący do tego klucza oznako mu że wygasł
					fvakdbAdapter.setThisKeyExpired(time_pass);
					fvakdbAdapter.close();			
				}					
				
			} else {
				// A first line that is not a status line is stored as the unknown-status text,
				// which also marks the group as lost.
				setResponseText(getString(R.string.no_server_response_status_unknown));						
			
				insertLinkForUpload(getString(R.string.upload_status_unknown), roofsDataBaseIdsInGroup.get(tec_upload_iterator));
				
			}
			
			//------------Mutli tec upload part---before next tec upload-------MULTIPLANES----
			//after a lost one the remaining ones are only inserted into database as not uploaded
			tec_upload_iterator++;
			
			// Each further plane gets a new task, started directly rather than through
			// startUploading, so the counters are not reset. After a failure the rest are only
			// recorded: with four planes and the second failing, the third and fourth get
			// lostTecInfo and are never sent.
			if (tec_upload_iterator<how_many_tec_screens){
				if (hasAnyTecBeenLost){//put all next to the db and not upload them
					for(;tec_upload_iterator<how_many_tec_screens;tec_upload_iterator++){
						insertLinkForUpload(lostTecInfo, roofsDataBaseIdsInGroup.get(tec_upload_iterator));
					}
				}
				else{//upload normally;
					lastLookup = new ServerViewerUpload(ServerViewer.this);
					lastLookup.dbAdapter = dbAdapter;
					lastLookup.execute(roofsDataBaseIdsInGroup.get(tec_upload_iterator));
				}
			}			
			//----------end before next tec upload----------------------------------------------
		}
		
		@Override
		protected void onCancelled() 
		{
			// Parses the result saved by doInBackground the same way as onPostExecute and records
			// it for the current plane, but does not start the next plane.
			String resultsString = doInBackgroundResultString;
			
			BufferedReader br = new BufferedReader(new StringReader(resultsString));
			String line = "";
			List<String[]> templist = new ArrayList<String[]>();
			try {
				while ((line = br.readLine()) != null) {
					templist.add(line.split("~"));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (templist.get(0)[0].equals("uploadstatus")) {
				insertLinkForUpload(templist.get(0)[1],roofsDataBaseIdsInGroup.get(tec_upload_iterator));

				setResponseText("Server response: "+templist.get(0)[1]);

			} else {
				setResponseText(getString(R.string.no_server_response_status_unknown));						
				
				insertLinkForUpload(getString(R.string.upload_status_unknown),roofsDataBaseIdsInGroup.get(tec_upload_iterator));
			}	
		}
	}	
	
	/**
	 * Removes the no-uploads dialog by its tag; when none is shown the transaction commits with no
	 * change.
	 */
	private void closeNoUploadsYetFragment(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();		
		Fragment prev = getSupportFragmentManager().findFragmentByTag("no_upload_dialog");
		 if (prev != null) {
		                ft.remove(prev);
		            }

		ft.commit();
	}
	
	/**
	 * Any dialog already under the same tag is removed in the same transaction, so only one copy
	 * is shown.
	 */
	private void showNoUploadsYetFragment(){
		 FragmentTransaction ft = getSupportFragmentManager().beginTransaction();		
		 Fragment prev = getSupportFragmentManager().findFragmentByTag("no_upload_dialog");
		 if (prev != null) {
		                ft.remove(prev);
		            }

		// Create and show the dialog.
		DialogFragment newFragment = NoUploadsYetFragment.newInstance();
		newFragment.show(ft, "no_upload_dialog");		 
	}
	
	/**
	 * Full screen dialog shown when there are no saved results; its close button calls back into
	 * the hosting ServerViewer to remove it.
	 */
	public static class NoUploadsYetFragment extends DialogFragment{
		static NoUploadsYetFragment newInstance(){
			NoUploadsYetFragment f = new NoUploadsYetFragment();
            
            return f;			
		}

		@Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // No frame plus a translucent full screen theme lets the layout itself cover the
                // whole screen.
                int style = DialogFragment.STYLE_NO_FRAME, theme = 0;
                theme = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen; 
                
                setStyle(style, theme); 
                
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        	View v = inflater.inflate(R.layout.server_viewer_no_uploads_yet, container, false);
        	
        	Button close_button = (Button)v.findViewById(R.id.server_viewer_no_uploads_close_button);
        	
        	
        	
        	close_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					
					// The cast works only when the dialog is hosted by ServerViewer, as
					// showNoUploadsYetFragment does.
					ServerViewer myActivity = (ServerViewer)NoUploadsYetFragment.this.getActivity();
					
					myActivity.closeNoUploadsYetFragment();
				}
			});
        	
        	return v;
            
        }
        
	}

}
