/*
 * Lists saved PV project results from the local database as one row per group and lets the user
 * upload a group's roofs to an HTTPS form endpoint, or open a group's stored link in a browser.
 * Tapping a row with no roof on the server calls letsUpload, which collects the group's roof ids
 * and starts ServerUpload2 on the first one. Each finished task records its status through
 * insertLinkForUpload and then starts a fresh task for the next id. The activity fields
 * tec_upload_iterator, how_many_tec_screens, roofsDataBaseIdsInGroup, hasAnyTecBeenLost,
 * lostTecInfo, linkToLastLoadedTec and doSendEmail hold the group's progress between these chained
 * tasks, and the inner task reads and writes them directly.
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class PVPServerViewer extends FragmentActivity {

	/**
	 * Application object cast to GlobalState; its flavour value selects which activation keys
	 * onPreExecute reads.
	 */
	private GlobalState CacheData;
	private PVProjectDatabaseAdapter servPVPdbAdapter;
	/**
	 * Backing list shared with serverArrayAdapter; updateServerDataList clears and refills it in
	 * place, so the adapter keeps the same list object.
	 */
	private ArrayList<ServerData> serverDataList;
	private ListView serverDataListView;
	private ServerArrayAdapter serverArrayAdapter;
	private ServerData selectedResult;
    /**
     * Position of the last tapped row; updateLinkView uses it to find the row whose link text
     * shows upload progress and status.
     */
    private int itemNum;

	/**
	 * Current upload task, null before the first upload; letsUpload refuses to start while it
	 * exists and is not finished, and onPostExecute replaces it with each chained task.
	 */
	private ServerUpload2 lastLookup2 = null;

    /**
     * Number of roof ids in the group being uploaded, set by letsUpload; compared against
     * tec_upload_iterator to decide progress text, email flag and chaining.
     */
    private int how_many_tec_screens = 1;
    /**
     * Ordered roof ids of the current group; tec_upload_iterator indexes the roof whose task is
     * running.
     */
    private List<Long> roofsDataBaseIdsInGroup;
    /**
     * Index of the roof being uploaded; startUploading resets it to 0 and onPostExecute advances
     * it after each result.
     */
    private int tec_upload_iterator = 0;
    /**
     * Set by insertLinkForUpload when a status is not the success text; onPostExecute then stops
     * chaining and writes lostTecInfo to the remaining roofs instead.
     */
    private boolean hasAnyTecBeenLost = false;
    private String lostTecInfo = "";
    /**
     * Sent as link_to_previous with each roof; starts as "NO", holds the last link without its
     * scheme after a success, and goes back to "NO" after a failure.
     */
    private String linkToLastLoadedTec = "NO";
    /**
     * Sent as do_send_email; onPreExecute sets it to "NO" for every roof but the last of the
     * group.
     */
    private String doSendEmail = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pvp_server_viewer);
		
		// The application class must be GlobalState, otherwise this cast throws.
		CacheData = (GlobalState) getApplication();
		servPVPdbAdapter = new PVProjectDatabaseAdapter(this);
		
		serverDataListView = (ListView) findViewById(R.id.pvp_serverViewerListView);
		serverDataList = new ArrayList<ServerData>();	
		serverArrayAdapter = new ServerArrayAdapter(this, R.layout.server_viewer_list_item, serverDataList);		
		serverDataListView.setAdapter(serverArrayAdapter);
		
		// The list is filled before the click listener exists, so the first taps already see
		// current rows.
		updateServerDataList();
		
		serverDataListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position,
					long id) {
				// Stored before letsUpload runs so that progress and status texts from the task
				// reach this row.
				itemNum = position;
				selectedResult = serverDataList.get(position);				
				
				// "NO" here means checkIfManyRoofsUploaded found no roof of the group on the
				// server, so the tap starts an upload; any other value opens the stored upload
				// link.
				if(selectedResult.getSentToServer().equals("NO")) {
					letsUpload(selectedResult.getDescriptioId());
				} else {					
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedResult.getUploadLink()));
					startActivity(browserIntent);
				}
				
			}
		});
		
		
        // The measurements button replaces this screen with ServerViewer; finish removes this
        // activity from the back stack and both overridePendingTransition(0,0) calls suppress the
        // open and close animations.
        final Intent serverViewverIntent = new Intent(this, ServerViewer.class);
        serverViewverIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        ((ImageButton) findViewById(R.id.pvp_server_viewer_show_measurements)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(serverViewverIntent);
                overridePendingTransition(0,0);
                finish();
                overridePendingTransition(0,0);
            }
        });

    }

    /**
     * Writes a message straight into the visible row view without touching the data list, so the
     * text is lost when the row scrolls away until updateServerDataList rebuilds it from the
     * database.
     */
    private void updateLinkView(String message) {

        ListView listView = serverDataListView;

        //Get the view to update, it is null when the item is not visible
        View viewToBeUpdated = listView.getChildAt(itemNum - listView.getFirstVisiblePosition());
        if (viewToBeUpdated == null) {
            return;
        }
        //Update the view
        TextView linkTextView = (TextView) viewToBeUpdated.findViewById(R.id.serverViewerListItemUploadLink);
        linkTextView.setText(message);
    }

    /**
     * Rebuilds the list from the database: each saved result is mapped through getSingleOrGroupId,
     * and a row is added only when that returns an id above zero, using the data of that first
     * entry.
     */
    private void updateServerDataList() {
		
		serverDataList.clear();
		
		servPVPdbAdapter.open();
		Cursor servResults = servPVPdbAdapter.getSavedResults();
		
			if( servResults.moveToFirst() ) {
				
				do {
					
					long localID = servResults.getLong(servResults.getColumnIndex("description_id"));

					//check if it is first entry in "std" pvp or in "single" group pvp
					Long firstEntryId = servPVPdbAdapter.getSingleOrGroupId(localID);

					// The Long is unboxed for this comparison, so getSingleOrGroupId must not
					// return null.
					if(firstEntryId > 0) {
						//it is group -> display only first
						Cursor servResults_single = servPVPdbAdapter.getSavedResultsForId(firstEntryId);
						if(servResults_single.moveToFirst()) {

							//out of all server results in that group check if at least one is on server (sentToServer != NO -> YES)
							String anyOfOnServer = "NO";
							if(servPVPdbAdapter.checkIfManyRoofsUploaded(firstEntryId)) {
								anyOfOnServer = "YES";
							}

							// localID is replaced by the first entry's id, which is the id the
							// click handler later passes to letsUpload.
							localID = servResults_single.getLong(servResults_single.getColumnIndex("description_id"));
							Long creationUnixDate = servResults_single.getLong(servResults_single.getColumnIndex("date"));
							String whoMeasured = servResults_single.getString(servResults_single.getColumnIndex("company"));
							String emailAddress = servResults_single.getString(servResults_single.getColumnIndex("email"));
							String streetAddress = servResults_single.getString(servResults_single.getColumnIndex("entry_name"));
							String uploadLink = servResults_single.getString(servResults_single.getColumnIndex("upload_link"));
							String sentToServer = anyOfOnServer;

							ServerData tempServerData = new ServerData(localID, creationUnixDate, whoMeasured, emailAddress, streetAddress, uploadLink, sentToServer);

							serverDataList.add(tempServerData);

						}
						servResults_single.close();
					}

				} while(servResults.moveToNext() );


				// Only this branch notifies the adapter; if the cursor has rows but every one is
				// skipped, the list ends up empty and no dialog or toast appears.
				serverArrayAdapter.notifyDataSetChanged();
			} else {
                // No saved results at all: the full-screen hint dialog and a toast are both shown.
                showNoUploadsYetFragment();
				Toast.makeText(getApplicationContext(), R.string.server_view_no_saved_elements, Toast.LENGTH_SHORT).show();
			}
			servResults.close();
		
		// The database is opened and closed inside this method, so callers such as
		// insertLinkForUpload close their own use first.
		servPVPdbAdapter.close();
		
	}

    /**
     * Inflates the given row layout into a new RelativeLayout wrapper; recycled views are cast
     * back to RelativeLayout, which holds because this adapter creates every row view that way.
     */
    private class ServerArrayAdapter extends ArrayAdapter<ServerData> {
		
		int resource;
		
		ServerArrayAdapter(Context context, int resourceId, List<ServerData> listData) {
			
			super(context, resourceId, listData);
			resource = resourceId;
			
		}
				
		/**
		 * A null item falls back to empty texts and "NO", which shows the "Upload" label; the
		 * labels "Upload" and "View" match the two branches of the row click handler.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ServerData sD = getItem(position);		
			
			String whoMeasured = "";
			String streetAddress = "";
			String uploadLink = "";
			String creationTime = "";
			String sentToServer = "NO";
			
			if(sD != null) {
				
				whoMeasured = sD.getWhoMeasured();
				sD.getEmailAddress();
				streetAddress = sD.getStreetAddress();
				uploadLink = sD.getUploadLink();
				creationTime = sD.getCreationString();
				sentToServer = sD.getSentToServer();
				
			}
			
			RelativeLayout resultLayout;
			
			// Inflating with attachToRoot true puts the layout inside the wrapper, so findViewById
			// below searches the wrapper's children.
			if(convertView == null) {
				
				resultLayout = new RelativeLayout(getContext());
				
				LayoutInflater li;
				li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				li.inflate(resource, resultLayout, true);
								
			} else {
				
				resultLayout = (RelativeLayout) convertView;
				
			}
			
			TextView streetTextView = (TextView) resultLayout.findViewById(R.id.serverViewerListItemStreetAddress);			
			TextView whoTextView = (TextView) resultLayout.findViewById(R.id.serverViewerListItemWhoMeasured);
			TextView linkTextView = (TextView) resultLayout.findViewById(R.id.serverViewerListItemUploadLink);
			TextView dateTextView = (TextView) resultLayout.findViewById(R.id.serverViewerListItemCreationDate);
			TextView sentToTextView = (TextView) resultLayout.findViewById(R.id.serverViewerListItemSentToServer);
			
			streetTextView.setText(streetAddress);
			whoTextView.setText(whoMeasured);
			linkTextView.setText(uploadLink);
			dateTextView.setText(creationTime);
			if(sentToServer.equals("NO")) {
				sentToTextView.setText("Upload");
			} else {
				sentToTextView.setText("View");
			}
			
			return resultLayout;
		}

	}
	
	/**
	 * Holds one list row as read from the database; values are set once in the constructor and
	 * only read afterwards.
	 */
	private class ServerData {

		private Long descriptionId;
		private Long creationUnixDate;
		private String whoMeasured;
		private String emailAddress;
		private String streetAddress;
		private String uploadLink;
		private String sentToServer;
		
		ServerData( Long dId, Long creationDate, String who, String email, String street, 
				String link, String sent ) {
			
			descriptionId = dId;
			creationUnixDate = creationDate;
			whoMeasured = who;
			emailAddress = email;
			streetAddress = street;
			uploadLink = link;
			sentToServer = sent;
			
		}
		
		/**
		 * Treats the stored date as milliseconds since the epoch in the device time zone; MONTH is
		 * zero-based, hence the +1, and no field is zero-padded, so day 5, month index 2, hour 9,
		 * minute 7, second 3 render as "5.3.<year> - 9:7:3".
		 */
		String getCreationString() {
			
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeInMillis(creationUnixDate);
			
			Integer yearOfMeasurements = gc.get(Calendar.YEAR);
			Integer monthOfMeasurements = gc.get(Calendar.MONTH) + 1;					
			Integer dayOfMesasurements = gc.get(Calendar.DAY_OF_MONTH);		
			Integer hourOfMeasurements = gc.get(Calendar.HOUR_OF_DAY);
			Integer minuteOfMeasurements = gc.get(Calendar.MINUTE);
			Integer secondOfMeasurements = gc.get(Calendar.SECOND);	
			
			String creationStringtoReturn = dayOfMesasurements.toString() + "." + monthOfMeasurements.toString() + "." + yearOfMeasurements.toString() +  " - " + 
					hourOfMeasurements.toString() + ":" + minuteOfMeasurements.toString() + ":" + secondOfMeasurements.toString();
			
			return creationStringtoReturn;
			
		}
		
		String getWhoMeasured() {
			
			return whoMeasured;
			
		}
		
		String getEmailAddress() {
			
			return emailAddress;
			
		}
		
		String getStreetAddress() {
			
			return streetAddress;
			
		}
		
		String getUploadLink() {
			
			return uploadLink;
			
		}
		
		String getSentToServer() {
			
			return sentToServer;
			
		}
		
		Long getDescriptioId() {
			
			return descriptionId;
			
		}
		
	}

    /**
     * Entry point the upload task uses to reach the tapped row's link text.
     */
    void setResponseText(String responseText) {
        updateLinkView(responseText);
    }
	
	/**
	 * Starts uploading the group that contains dId: a null active network shows the no-network
	 * text, a network that is not connected shows the cannot-connect text, and otherwise the
	 * group's roof ids and the last uploaded link are loaded before the first roof is sent.
	 */
	private void letsUpload(long dId) {
		
		NetworkInfo activeNetwork = ((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE)).
		getActiveNetworkInfo();
		
		if( activeNetwork != null ) {

			if(activeNetwork.isConnected()) {
                // Taps during a running group upload are ignored without any message.
                if(lastLookup2 != null && !lastLookup2.isFinished()) return; // a group is still uploading
                if(roofsDataBaseIdsInGroup != null) {
                    roofsDataBaseIdsInGroup.clear();
                }

                //get roof ids in the group
                servPVPdbAdapter.open();
                // The group must hold at least one id, since get(0) below throws on an empty list.
                roofsDataBaseIdsInGroup = servPVPdbAdapter.getAllSinglesIdFromGroup(dId);


                //get link to last uploaded tec
                linkToLastLoadedTec = servPVPdbAdapter.getLinkToLastUploaded();
                if(linkToLastLoadedTec.startsWith("http://")) {
                    linkToLastLoadedTec = linkToLastLoadedTec.substring("http://".length());
                }
                if(linkToLastLoadedTec.startsWith("https://")) {
                    linkToLastLoadedTec = linkToLastLoadedTec.substring("https://".length());
                }

                servPVPdbAdapter.close();

                // This count drives how many chained tasks run and which of them asks the server
                // to send an email.
                how_many_tec_screens = roofsDataBaseIdsInGroup.size();
                startUploading(roofsDataBaseIdsInGroup.get(0));

            } else {
				updateLinkView(getString(R.string.cannot_connect_to_internet));
			}
		} else {
			updateLinkView(getString(R.string.no_network_available));
		}
		
	}

    /**
     * Resets the per-group state and starts the first task; after the guard in letsUpload the
     * condition here holds, and chained tasks bypass this method so their index is not reset.
     */
    private void startUploading(long dId) {

        if(lastLookup2 == null || lastLookup2.isFinished()) {
            //a new group upload starts from its first roof
            tec_upload_iterator = 0;
            hasAnyTecBeenLost = false;
            lostTecInfo = "";

            lastLookup2 = new ServerUpload2(this);
            // The task shares the activity's database adapter, opening and closing it around its
            // own reads and writes.
            lastLookup2.pvpDbAdapter = servPVPdbAdapter;
            lastLookup2.execute(dId);
        }
    }

    /*
     * Uploads the saved data of one roof to the server as a multipart form
     * and returns the server response as a string.
     */
    class ServerUpload2 extends ThreadTask<Long, String, String> {

        //set by the activity before the task is executed
        public PVProjectDatabaseAdapter pvpDbAdapter;
        /**
         * Opened in onPreExecute to read keys and reused in onPostExecute to mark a rejected key
         * as expired.
         */
        private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;
        /**
         * Kept because onCancelled receives no result and parses this stored response instead.
         */
        private String doInBackgroundResultString = "";
        /**
         * Activation values sent with every roof: column 1 and column 0 of the chosen key row, or
         * an error text when no usable key exists.
         */
        private String time_sec = "";
        private String time_pass = "";
        long local_id_of_uploaded_data = -1;

        /**
         * The connection and stream live across connectForMultipart, the form writers and
         * getResponse, which must be called in that order: open, write parts, then close and read.
         */
        HttpsURLConnection urlConnection = null;
        BufferedOutputStream dataOutputStream = null;
        InputStream dataInputStream = null;

        private String delimiter = "--";
        /**
         * Boundary built from the current time, for example 1000 ms gives "SwA1000SwA"; every part
         * begins with "--" followed by it.
         */
        private String boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";

        //constructor taking the host activity
        public ServerUpload2(Activity act) {
            super(act);
        }

        /**
         * The target URL comes from a string resource; 10-second connect and read timeouts apply,
         * and chunked streaming with 0 lets the body be sent without knowing its length in
         * advance.
         */
        public void connectForMultipart() throws Exception {
            URL url = new URL(getString(R.string.upload_pvp_results_url));

            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            urlConnection.setChunkedStreamingMode(0);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // Requesting the output stream opens the connection, so connection failures surface
            // here and are caught by doInBackground.
            dataOutputStream = new BufferedOutputStream(urlConnection.getOutputStream());
        }

        public void addFormPart(String paramName, String value) throws Exception {
            writeParamData(paramName, value);
        }

        /**
         * Each text field is written as boundary line, disposition header, blank line, value and
         * CRLF, converted with the platform default charset and flushed right away.
         */
        private void writeParamData(String paramName, String value) throws Exception {
            dataOutputStream.write((delimiter + boundary + "\r\n").getBytes());
            dataOutputStream.write(("Content-Disposition: form-data; name=\"" + paramName + "\"\r\n")
                    .getBytes());
            dataOutputStream.write(("\r\n" + value + "\r\n").getBytes());
            dataOutputStream.flush();
        }

        /**
         * Writes a binary part with zip headers, copying the bytes 64 at a time: 150 bytes go out
         * as 64, 64 and 22 before read returns -1.
         */
        public void addFilePart(String paramName, String fileName, byte[] data) throws Exception {
            dataOutputStream.write((delimiter + boundary + "\r\n").getBytes());
            dataOutputStream.write(("Content-Disposition: form-data; name=\"" + paramName
                    + "\"; filename=\"" + fileName + "\"\r\n").getBytes());
            dataOutputStream.write(("Content-Type: application/zip" + "\r\n").getBytes());
            dataOutputStream.write(("Content-Transfer-Encoding: binary" + "\r\n\r\n").getBytes());

            InputStream input = new ByteArrayInputStream(data);

            byte[] buffer = new byte[64];
            int noOfByteRead = 0;
            // Cancellation stops the copy between chunks, leaving a truncated file part;
            // doInBackground then marks the form as "fragment".
            while (noOfByteRead != -1 && !isCancelled()) {
                noOfByteRead = input.read(buffer, 0, buffer.length);
                if ((noOfByteRead > 0) && !isCancelled()) {
                    dataOutputStream.write(buffer, 0, noOfByteRead);
                }
            }
            isCancelled();

            dataOutputStream.write(("\r\n").getBytes());
        }

        /**
         * Finishes the form and reads the reply: the "obrazek" field says whether the whole data
         * ("caly") or a part ("fragment") was sent, the closing boundary is written, the stream is
         * closed and the response body is read line by line.
         */
        public String getResponse(boolean wholeDataUploaded) throws IOException {
            publishProgress(getString(R.string.data_uploaded_waiting_response));

            if(wholeDataUploaded) {
                try {
                    addFormPart("obrazek", "caly");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    addFormPart("obrazek", "fragment");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            dataOutputStream.write((delimiter + boundary).getBytes());

            try {
                dataOutputStream.flush();
                dataOutputStream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }

            try {
                // getResponseCode makes the request complete before the body is read; its value is
                // not used.
                urlConnection.getResponseCode();
            } catch(IOException e) {
                e.printStackTrace();
            }

            String answer = "";
            BufferedReader br = null;

            try {
                String line;
                br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while ((line = br.readLine())!= null) { sb.append(line+"\n"); }
                answer = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();

                // This fallback uses "=" rather than "~", so the parsers in onPostExecute and
                // onCancelled do not see an "uploadstatus" field and take their unknown-status
                // branch.
                answer = "uploadstatus=UNKNOWN\n";
            } finally {
                if(br!= null) {
                    try {
                        br.close();
                    } catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                urlConnection.getResponseMessage();
            } catch(IOException e) {
                e.printStackTrace();
            }
            urlConnection.disconnect();

            return answer;

        }

        /**
         * Reads every table stored for one roof and writes them as form fields: text columns are
         * joined with "<>", and a column that holds null appears as the text "null".
         */
        public void addSightingTextData(long dId) {

            local_id_of_uploaded_data = dId;

            pvpDbAdapter.open();

            String data_description = "";
            String period_integrals = "";
            String physical_features = "";

            Cursor savedDataCursor = pvpDbAdapter.queryDataDescriptionTable(dId);

            if(savedDataCursor.moveToFirst()) {
                // Description row: columns 0 and 1 are read as longs and columns 2 to 5 as
                // strings; with no row the field stays empty.
                data_description = Long.toString(savedDataCursor.getLong(0)) + "<>";
                data_description += Long.toString(savedDataCursor.getLong(1)) + "<>";
                data_description += savedDataCursor.getString(2) + "<>";
                data_description += savedDataCursor.getString(3) + "<>";
                data_description += savedDataCursor.getString(4) + "<>";
                data_description += savedDataCursor.getString(5);
            }

            savedDataCursor.close();
            savedDataCursor = pvpDbAdapter.queryPeriodIntergalsTable(dId);

            if(savedDataCursor.moveToFirst()) {
                period_integrals += savedDataCursor.getString(1) + "<>";
                period_integrals += savedDataCursor.getString(2) + "<>";
                period_integrals += savedDataCursor.getString(3) + "<>";
                period_integrals += savedDataCursor.getString(4) + "<>";
                period_integrals += savedDataCursor.getString(5) + "<>";
                period_integrals += savedDataCursor.getString(6) + "<>";
                period_integrals += savedDataCursor.getString(7) + "<>";
                period_integrals += savedDataCursor.getString(8) + "<>";
                period_integrals += savedDataCursor.getString(9) + "<>";
                period_integrals += savedDataCursor.getString(10) + "<>";
                period_integrals += savedDataCursor.getString(11) + "<>";
                period_integrals += savedDataCursor.getString(12);
            }

            savedDataCursor.close();
            savedDataCursor = pvpDbAdapter.queryPhysicalfeaturesTable(dId);

            if(savedDataCursor.moveToFirst()) {
                // Physical features: columns 1 and 2 as doubles, then columns 3 to 8 as strings.
                physical_features += Double.toString(savedDataCursor.getDouble(1)) + "<>";
                physical_features += Double.toString(savedDataCursor.getDouble(2)) + "<>";
                physical_features += savedDataCursor.getString(3) + "<>";
                physical_features += savedDataCursor.getString(4) + "<>";
                physical_features += savedDataCursor.getString(5) + "<>";
                physical_features += savedDataCursor.getString(6) + "<>";
                physical_features += savedDataCursor.getString(7) + "<>";
                physical_features += savedDataCursor.getString(8);
            }

            //one column per month
            int[] columnsNums = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
            String[] tables = {"dir_diff_matrices", "dir_matrices", "max_vect_total", "max_vect_direct",
                    "energy_curves_total", "energy_curves_diffuse", "months_summed_days_total",
                    "months_summed_days_diffuse", "kwh_totals", "kwh_totals_achievable","kwh_totals_max",
                    "kwh_diffuse", "kwh_direct", "suntracks"};
            String[] anyData = new String[14];
            // Each of the 14 monthly tables gives columns 1 to 12, each followed by "<>", so these
            // fields end with a trailing "<>", unlike the fields above; the first pass closes the
            // physical features cursor.
            for(int i=0; i<14; i++) {
                anyData[i] = "";
                savedDataCursor.close();
                savedDataCursor = pvpDbAdapter.queryAnyMonthsTable(dId, tables[i]);

                if(savedDataCursor.moveToFirst()) {
                    for(int j=0; j<12; j++) {
                        anyData[i] +=savedDataCursor.getString(columnsNums[j]) + "<>";
                    }
                }
            }


            String roofsDrawing = "";

            savedDataCursor.close();
            savedDataCursor = pvpDbAdapter.queryRoofDrawings(dId);
            if(savedDataCursor.moveToFirst()) {
                roofsDrawing += savedDataCursor.getString(2);
            }

            // Blobs default to empty arrays, so all five file parts are written even for a roof
            // with no stored drawings or grid data.
            byte[] panels_drawing = new byte[0];
            byte[] grid_points_colors = new byte[0];
            byte[] grid_points_positions = new byte[0];
            byte[] grid_points_energies = new byte[0];
            byte[] grid_points_energy_curves = new byte[0];

            savedDataCursor.close();
            savedDataCursor = pvpDbAdapter.queryPanelsDrawing(dId);
            if(savedDataCursor.moveToFirst()) {
                panels_drawing = savedDataCursor.getBlob(1);
            }

            savedDataCursor.close();
            savedDataCursor = pvpDbAdapter.queryGridPointsColors(dId);
            if(savedDataCursor.moveToFirst()) {
                grid_points_colors = savedDataCursor.getBlob(1);
            }

            savedDataCursor.close();
            savedDataCursor = pvpDbAdapter.queryGridPointsPositions(dId);
            if(savedDataCursor.moveToFirst()) {
                grid_points_positions = savedDataCursor.getBlob(1);
            }

            savedDataCursor.close();
            savedDataCursor = pvpDbAdapter.queryGridPointsEnergies(dId);
            if(savedDataCursor.moveToFirst()) {
                grid_points_energies = savedDataCursor.getBlob(1);
            }

            savedDataCursor.close();
            savedDataCursor = pvpDbAdapter.queryGridPointsEnergyCurves(dId);
            if(savedDataCursor.moveToFirst()) {
                grid_points_energy_curves = savedDataCursor.getBlob(1);
            }
            savedDataCursor.close();

            // The field order is keys, description, integrals, features, monthly tables, drawing,
            // link, email flag, then files; any write error is printed and swallowed, so
            // doInBackground still goes on to getResponse.
            try {
                addFormPart("activation_key_unix_time", time_sec);
                addFormPart("activation_key_password", time_pass);

                addFormPart("data_description", data_description);
                addFormPart("period_integrals", period_integrals);
                addFormPart("physical_features", physical_features);


                for(int i=0; i<14; i++) {
                    addFormPart(tables[i], anyData[i]);
                }

                addFormPart("roofs_drawing", roofsDrawing);

                addFormPart("link_to_previous", linkToLastLoadedTec);
                addFormPart("do_send_email", doSendEmail);

                addFilePart("panels_drawing", "panels_drawings.zip", panels_drawing);
                addFilePart("grid_points_colors", "grid_points_colors.zip", grid_points_colors);
                addFilePart("grid_points_positions", "grid_points_positions.zip", grid_points_positions);
                addFilePart("grid_points_energies", "grid_points_energies.zip", grid_points_energies);
                addFilePart("grid_points_energy_curves", "grid_points_energy_curves.zip", grid_points_energy_curves);

            } catch(Exception e) {
                e.printStackTrace();
            }

            pvpDbAdapter.close();
        }

        /**
         * Chooses the activation key: if key rows exist the values default to the expired text and
         * then the first row whose column 3 is "NO" is used; with no rows the not-activated text
         * is sent instead.
         */
        @Override
        protected void onPreExecute() {

            fvakdbAdapter = new FullVersionAppKeyDatabaseAdapter(getApplicationContext());
            fvakdbAdapter.open();

            Cursor queryResults = fvakdbAdapter.queryActivatioKeyForServerUpload(CacheData.flavour);
            if(queryResults.moveToFirst()) {
                time_sec = "ERROR ACTIVATION KEY EXPIRED";
                time_pass = "ERROR ACTIVATION KEY EXPIRED";

                //take the first key that has not expired
                do {
                    if(queryResults.getString(3).equals("NO")) {
                        time_sec = queryResults.getString(1);
                        time_pass = queryResults.getString(0);
                        break;
                    }
                } while(queryResults.moveToNext());
            } else {
                time_sec = "ERROR PELRABEX NOT ACTIVATED";
                time_pass = "ERROR PELRABEX NOT ACTIVATED";
            }

            fvakdbAdapter.close();


            //only the last upload of a group may send an email
            if((tec_upload_iterator + 1) < how_many_tec_screens) {
                doSendEmail = "NO";
            } else {
                doSendEmail = "";
            }

        }

        /**
         * Opens the connection, writes a greeting field and the roof's data, then reads the reply;
         * any Throwable disconnects and yields a fixed error text, which also uses "=" and so ends
         * in the unknown-status branch.
         */
        @Override
        protected String doInBackground (Long dId) {

            String responseString = "";

            try {

                connectForMultipart();

                addFormPart("message", "dziendobry");

                addSightingTextData(dId);

                // Cancellation is checked only after all data is written, so a cancelled upload
                // still reads the server reply for the partial form.
                if(isCancelled()) {
                    responseString = getResponse(false);
                    publishProgress(getString(R.string.server_upload_cancelling));
                } else {
                    responseString = getResponse(true);
                }

            } catch (Throwable eT) {
                eT.printStackTrace();
                if(urlConnection != null) {
                    urlConnection.disconnect();
                }
                responseString = "uploadstatus=Error during data transfer.\n";
            }

            doInBackgroundResultString = responseString;

            return responseString;
        }

        /**
         * Until the last roof the row shows a counter instead of the published text: with 3 roofs,
         * index 0 shows "1 out of 3" and index 2 shows the published message.
         */
        @Override
        protected void onProgressUpdate(String value) {

            if(tec_upload_iterator < (how_many_tec_screens - 1)) {

                setResponseText(Integer.toString(tec_upload_iterator+1) + " out of " + Integer.toString(how_many_tec_screens));

            } else {

                setResponseText(value);

            }
        }

        /**
         * Parses the stored response like onPostExecute, but has no empty-list default, so the
         * stored string must contain at least one line; it records the status and does not advance
         * to the next roof.
         */
        @Override
        protected void onCancelled() {

            String responseString = doInBackgroundResultString;

            BufferedReader br = new BufferedReader(new StringReader(responseString));
            String line;
            List<String[]> dataList = new ArrayList<String[]>();

            try {
                while ((line = br.readLine())!= null) {
                    dataList.add(line.split("~"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reply lines are fields split on "~"; a first line such as "uploadstatus~text" yields
            // the status text at index 1.
            if(dataList.get(0)[0].equals("uploadstatus")) {

                insertLinkForUpload(dataList.get(0)[1], roofsDataBaseIdsInGroup.get(tec_upload_iterator));

                setResponseText("Server response: " + dataList.get(0)[1]);

            } else {
                setResponseText(getString(R.string.no_server_response_status_unknown));

                insertLinkForUpload(getString(R.string.upload_status_unknown), roofsDataBaseIdsInGroup.get(tec_upload_iterator));

            }
        }

        /**
         * Records the current roof's status, then either chains the next roof or fills the
         * remaining roofs with the failure text.
         */
        @Override
        protected void onPostExecute(String responseString) {

            BufferedReader br = new BufferedReader(new StringReader(responseString));
            String line;
            List<String[]> dataList = new ArrayList<String[]>();

            try {
                while ((line = br.readLine())!= null) {
                    dataList.add(line.split("~"));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An empty reply is replaced by an unknown-status entry, so get(0) below has a line to
            // read.
            if(dataList.size() == 0) {
                dataList.add(new String[]{"uploadstatus", "No server response. Upload status: UNKNOWN"});
            }

            if(dataList.get(0)[0].equals("uploadstatus")) {

                setResponseText(dataList.get(0)[1]);

                insertLinkForUpload(dataList.get(0)[1], roofsDataBaseIdsInGroup.get(tec_upload_iterator));

                // These three key rejections mark the sent key as expired, so the next
                // onPreExecute picks another row whose column 3 is "NO" or sends the expired text.
                if(dataList.get(0)[1].startsWith("upload status: KEY NOT REGISTERED TO THIS PHONE") ||
                        dataList.get(0)[1].startsWith("upload status: WRONG ACTIVATION KEY") ||
                        dataList.get(0)[1].startsWith("upload status: ACTIVATION KEY EXPIRED")) {
                    fvakdbAdapter.open();
                    fvakdbAdapter.setThisKeyExpired(time_pass);
                    fvakdbAdapter.close();
                }

            } else {
                setResponseText(getString(R.string.no_server_response_status_unknown));

                insertLinkForUpload(getString(R.string.upload_status_unknown), roofsDataBaseIdsInGroup.get(tec_upload_iterator));
            }

            // insertLinkForUpload has just updated hasAnyTecBeenLost, so the branch below already
            // sees the current roof's outcome.
            tec_upload_iterator++;
            if(tec_upload_iterator < how_many_tec_screens) {

                // For a group of 3 where roof 2 fails, roof 3 gets roof 2's status text and no
                // further task starts.
                if(hasAnyTecBeenLost) {
                    //mark the remaining roofs of the group with the failure info
                    while(tec_upload_iterator < how_many_tec_screens) {
                        insertLinkForUpload(lostTecInfo, roofsDataBaseIdsInGroup.get(tec_upload_iterator));
                        tec_upload_iterator++;
                    }
                } else {
                    // A new task object is needed per roof; the replacement keeps the guard in
                    // letsUpload active until the last roof finishes.
                    lastLookup2 = new ServerUpload2(PVPServerViewer.this);
                    lastLookup2.pvpDbAdapter = servPVPdbAdapter;
                    lastLookup2.execute(roofsDataBaseIdsInGroup.get(tec_upload_iterator));
                }

            }

        }

        /**
         * Stores one roof's status in the database and refreshes the list; the return value of
         * insertLink is not used by callers.
         */
        private long insertLinkForUpload(String linkString, long local_id_for_upload) {

            ContentValues cValues = new ContentValues();

            //insert uploadlink into database
            if(linkString.startsWith("Data uploaded and available under:")) {
                cValues.put("description_id", local_id_for_upload);

                //does not contain http
                cValues.put("on_server", "YES");
                cValues.put("upload_link", "https://" + linkString.substring(35));

                linkToLastLoadedTec = linkString.substring(35);
            } else {
                // Any other text is stored as the link with on_server "NO", so the row shows it
                // and offers upload again.
                cValues.put("description_id", local_id_for_upload);

                cValues.put("on_server", "NO");
                cValues.put("upload_link", linkString);


                //stop further uploads of this group
                hasAnyTecBeenLost = true;
                lostTecInfo = linkString;
                linkToLastLoadedTec = "NO";
            }

            pvpDbAdapter.open();

            long l_id = pvpDbAdapter.insertLink(cValues);

            pvpDbAdapter.close();

            // Reloads the whole list from the database, so the status text survives scrolling,
            // unlike updateLinkView.
            updateServerDataList();

            return l_id;

        }

    }

    /**
     * Full-screen translucent hint shown when no results are saved; its close button casts the
     * host to PVPServerViewer, so it must be shown from that activity.
     */
    public static class NoUploadsYetFragment extends DialogFragment {

        static NoUploadsYetFragment newInstance() {

            return new NoUploadsYetFragment();

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            final View rootView = inflater.inflate(R.layout.server_viewer_no_uploads_yet, container, false);

            ((Button) rootView.findViewById(R.id.server_viewer_no_uploads_close_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ((PVPServerViewer)getActivity()).closeNoUploadsYetFragment();

                }
            });

            return rootView;

        }

    }

    /**
     * Removes the hint dialog by its tag if present; the empty transaction is committed when it is
     * absent.
     */
    private void closeNoUploadsYetFragment() {

        FragmentManager fM = getSupportFragmentManager();

        FragmentTransaction fT = fM.beginTransaction();

        Fragment ofT = fM.findFragmentByTag("no_upload_dialog");
        if(ofT != null) {

            fT.remove(ofT);

        }

        fT.commit();

    }

    /**
     * Removing any dialog with the same tag in the same transaction leaves one hint on screen
     * after repeated calls; show adds the new dialog and commits the transaction.
     */
    private void showNoUploadsYetFragment() {

        FragmentManager fM = getSupportFragmentManager();

        FragmentTransaction fT = fM.beginTransaction();


        Fragment ofT = fM.findFragmentByTag("no_upload_dialog");
        if(ofT != null) {

            fT.remove(ofT);

        }


        NoUploadsYetFragment menff = NoUploadsYetFragment.newInstance();

        menff.show(fT, "no_upload_dialog");

    }
	

}
