/*
 * Uploads data for one sighting to a server as an HTTPS multipart POST and interprets the text
 * reply, running as a ThreadTask with a Long input. onPreExecute reads an activation key from
 * FullVersionAppKeyDatabaseAdapter into time_sec and time_pass, and doInBackground opens the
 * connection, writes form parts including those two values, ends the body and returns the reply
 * text. The reply is read as lines whose fields are split on "~", and onPostExecute or onCancelled
 * choose a status from the first line; some replies mark the stored key as expired. The connection
 * and stream fields are shared by every write method, so connectForMultipart must run before any
 * part is added.
 */
package com.pelrabex;

import android.app.Activity;
import android.database.Cursor;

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

public class ServerUpload extends ThreadTask<Long, String, String>{

	private Activity activity;

	/**
	 * Holds the last doInBackground result, because onCancelled receives no argument and parses
	 * this copy instead.
	 */
	private String doInBackgroundResultString="";

	/**
	 * Filled in onPreExecute and sent as form fields; time_pass is also the value passed to
	 * setThisKeyExpired when the server rejects the key.
	 */
	private String time_sec="";
	private String time_pass="";
	private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;
	GlobalState CacheData;

	public ServerUpload(Activity activity) {
		super(activity);
		this.activity=activity;
		CacheData= (GlobalState) activity.getApplication();
	}

	/**
	 * One request per instance: connectForMultipart sets con and os, and every part writer appends
	 * to os.
	 */
	HttpsURLConnection con=null;
	BufferedOutputStream os=null;
	InputStream is = null;

	private String delimiter = "--";
	/**
	 * Fixed when the object is built, so the Content-Type header and every part separator use the
	 * same value.
	 */
	private String boundary =  "SwA"+Long.toString(System.currentTimeMillis())+"SwA";

	public void connectForMultipart() throws Exception {
		String prod = activity.getString(R.string.upload_post_url); 

		con = (HttpsURLConnection) (new URL(prod)).openConnection();
		con.setConnectTimeout(10000);
		con.setReadTimeout(10000);
		// A chunk length of 0 selects the default size, so the body can be streamed without
		// knowing its total length first.
		con.setChunkedStreamingMode(0);
		con.setRequestMethod("POST");
		con.setDoInput(true); 
		con.setDoOutput(true);

		con.setRequestProperty("Connection", "Keep-Alive");
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);

		os = new BufferedOutputStream(con.getOutputStream());
	}

	public void addFormPart(String paramName, String value) throws Exception {
		writeParamData(paramName, value);
	}

	/**
	 * Each part is written as "--" plus the boundary, CRLF, a Content-Disposition line, a blank
	 * line, then the value and CRLF; getBytes uses the platform default charset.
	 */
	private void writeParamData(String paramName, String value) throws Exception {
		os.write( (delimiter + boundary + "\r\n").getBytes());
		os.write( ("Content-Disposition: form-data; name=\"" + paramName + "\"\r\n")
				.getBytes());
		os.write( ("\r\n" + value + "\r\n").getBytes());
		os.flush();	
	}

	/**
	 * Writes only the part headers; because they end with a blank line, whatever is written to os
	 * next becomes this part's body.
	 */
	public void addFilePart(String fieldName, String fileName) throws Exception {
		os.write( (delimiter + boundary + "\r\n").getBytes());
		os.write( ("Content-Disposition: form-data; name=\"" + fieldName
				+ "\"; filename=\"" + fileName + "\"\r\n")
				.getBytes());
		os.write( ("Content-Type: image/jpeg\r\n").getBytes());
		os.write( ("Content-Transfer-Encoding: binary\r\n\r\n").getBytes());  
	}

	/**
	 * Exceptions are printed and swallowed, so a failed part does not stop doInBackground from
	 * going on to the reply.
	 */
	public void addSightingTextData(long sighting_id){
		try {
			addFormPart("activation_key_unix_time", time_sec);
			addFormPart("activation_key_password", time_pass);
			//TODO use sighting_id to produce the uploaded data
			addFormPart("data", "some data based on sighting_id identificator produced here somheow");
		} catch (Exception e) {
			e.printStackTrace();
		};

	}

	/**
	 * Adds one last field whose value depends on allPicPixels, writes the closing separator,
	 * closes os, then reads the reply line by line with "\n" re-added. If reading fails, the
	 * result stays "uploadstatus=UNKNOWN\n"; it has no "~", so the first field is
	 * "uploadstatus=UNKNOWN", and onPostExecute falls through to the unknown-status message.
	 */
	public String getResponse(boolean allPicPixels) throws IOException {

		publishProgress(activity.getString(R.string.data_uploaded_waiting_response));

		if(allPicPixels){
			try {
				addFormPart("obrazek","caly");
			} catch (Exception e) {
				e.printStackTrace();
			};
		} else {
			try {
				addFormPart("obrazek", "fragment");
			} catch (Exception e) {
				e.printStackTrace();
			};
		}

		os.write((delimiter + boundary).getBytes());

		// Close multipart form data
		try { 
			os.flush();
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Get response from server
		try {
			// Calling getResponseCode makes the connection finish the request and receive the
			// reply headers; the code is ignored, and a failure here is only printed before
			// getInputStream is tried.
			con.getResponseCode();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		BufferedReader br = null;  
		String line;  

		StringBuilder response = new StringBuilder();
		String response1="uploadstatus=UNKNOWN\n";

		try {
			br = new BufferedReader( new InputStreamReader(con.getInputStream()));
			while ((line = br.readLine()) != null) {
				response.append(line + "\n");
			}
			response1=response.toString();

		} catch (Exception e) {
			e.printStackTrace();
		}finally {  
			if (br != null) {  
				try {  
					br.close();  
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
		// disconnect   
		con.disconnect();
		return response1;
	}

	/**
	 * Cancellation is checked once, after all parts are written, and a cancelled run still
	 * completes the request with the shorter field value. Any Throwable becomes
	 * "uploadstatus~Error during data transfer.\n", whose status matches none of onPostExecute's
	 * prefixes, so only insertLinkForUpload receives it.
	 */
	@Override  
	protected String doInBackground(Long sighting_id) {  
		String response_text="";
		try {
			connectForMultipart();
			addFormPart("message", "dziendobry");
			addSightingTextData(sighting_id);
			if(isCancelled()){
				response_text= getResponse(false);
				publishProgress(activity.getString(R.string.server_upload_cancelling));
			}else{
				response_text = getResponse(true);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			response_text="uploadstatus~Error during data transfer.\n";
		}
		doInBackgroundResultString = response_text;
		return response_text ;
	}  

	/**
	 * Traced outcomes: no rows gives the not-activated text; rows without any "NO" in column 3
	 * keep the expired text; otherwise the first matching row supplies columns 1 and 0.
	 */
	@Override
	protected void onPreExecute() {
		fvakdbAdapter = new FullVersionAppKeyDatabaseAdapter(activity);
		fvakdbAdapter.open();
		Cursor activation_keys_list = fvakdbAdapter.queryActivatioKeyForServerUpload(CacheData.flavour);
		if (activation_keys_list.moveToFirst()){
			time_sec = "ERROR ACTIVATION KEY EXPIRED";
			time_pass = "ERROR ACTIVATION KEY EXPIRED";
			do {
				// The break keeps the first matching row, so later rows never overwrite its
				// values.
				if (activation_keys_list.getString(3).equals("NO")){
					time_sec=activation_keys_list.getString(1); 
					time_pass=activation_keys_list.getString(0); 
					break;
				}
			} while (activation_keys_list.moveToNext());
		} else {
			time_sec = "ERROR PELRABEX NOT ACTIVATED";
			time_pass = "ERROR PELRABEX NOT ACTIVATED";
		}
		fvakdbAdapter.close();
	}

	//parses server response
	@Override  
	protected void onPostExecute(String resultString) {  
		// A line such as "uploadstatus~upload status: X" splits into two fields; only the first
		// line of the reply is examined.
		BufferedReader bufReader = new BufferedReader(new StringReader(resultString));
		String line=null;
		List<String[]> resultStringFromServer = new ArrayList<String[]>();
		try {
			while( (line=bufReader.readLine()) != null )
			{
				resultStringFromServer.add(line.split("~"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// An empty reply gets a placeholder pair so that get(0) and index 1 exist.
		if (resultStringFromServer.size()==0) resultStringFromServer.add(new String[] {"uploadstatus", "No server response. Upload status: UNKNOWN"});
		if(resultStringFromServer.get(0)[0].equals("uploadstatus")){
			// For these three rejections the key sent as time_pass is marked expired; the adapter
			// is reopened because onPreExecute closed it.
			if (resultStringFromServer.get(0)[1].startsWith("upload status: KEY NOT REGISTERED TO THIS PHONE") ||
					resultStringFromServer.get(0)[1].startsWith("upload status: WRONG ACTIVATION KEY") ||
					resultStringFromServer.get(0)[1].startsWith("upload status: ACTIVATION KEY EXPIRED")){
				fvakdbAdapter.open();
				fvakdbAdapter.setThisKeyExpired(time_pass);
				fvakdbAdapter.close();
				setResponseText(resultStringFromServer.get(0)[1]);
			}else if(resultStringFromServer.get(0)[1].startsWith("upload status:  Data uploaded and available under:")){
				setResponseText(resultStringFromServer.get(0)[1]);
			}
			insertLinkForUpload(resultStringFromServer.get(0)[1]);
		}else{
			setResponseText(activity.getString(R.string.no_server_response_status_unknown));
		}
	}



	@Override  
	protected void onCancelled() {   
		// If doInBackground never stored a result, the string is empty and the placeholder pair
		// below applies.
		BufferedReader bufReader = new BufferedReader(new StringReader(doInBackgroundResultString));
		String line=null;
		List<String[]> resultStringFromServer = new ArrayList<String[]>();
		try {
			while( (line=bufReader.readLine()) != null )
			{
				resultStringFromServer.add(line.split("~"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (resultStringFromServer.size()==0) resultStringFromServer.add(new String[] {"uploadstatus", "No server response. Upload status: UNKNOWN"});
		if(resultStringFromServer.get(0)[0].equals("uploadstatus")){
			insertLinkForUpload(resultStringFromServer.get(0)[1]);
			if (resultStringFromServer.get(0)[1].startsWith("upload status: CANCELLED")){
				setResponseText("Server response: "+resultStringFromServer.get(0)[1]);
			}else{
				setResponseText("Server response: "+resultStringFromServer.get(0)[1]);
			}
		}else{
			setResponseText(activity.getString(R.string.no_server_response_status_unknown));
			insertLinkForUpload(activity.getString(R.string.upload_status_unknown));
		}
	}  

	@Override
	protected void onProgressUpdate(String status) {
	}
	private void setResponseText(String status_option) { 
	}

	private long insertLinkForUpload(String link) {
		return 1;
	}
}
