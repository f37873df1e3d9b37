/*
 * Shows a PV project's monthly energy curves and lets the user step through months and roofs, save
 * the plot as a JPEG and upload every result set to a server. The activity wires buttons to the
 * plotting view, and three dialog fragments call back into its private methods to save, upload or
 * show help. An upload has the view write its data into database rows through dump_all_data, then
 * runs one ServerUpload2 task per row, one after another: each task posts a multipart form built
 * from that row's tables, and its onPostExecute records the returned link or error and starts the
 * next task. Batch progress lives in activity fields (tec_upload_iterator, hasAnyTecBeenLost,
 * lostTecInfo, linkToLastLoadedTec, doSendEmail) that each task in a chain reads and writes, and
 * upload status reaches the user only through the fragment tagged "upload_dialog".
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
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * A FragmentActivity so the support fragment manager can host the dialogs; the plotting view with
 * id pv_project_plotEnergy1 is looked up again by each handler instead of being kept in a field.
 */
public class PVProjectEnergyCurves extends FragmentActivity {

    /**
     * Application object cast to GlobalState in onCreate; static, and also read by the upload task
     * for its flavour.
     */
    static GlobalState CacheData = null;

    /**
     * Holds the file name while the storage permission request is pending, so
     * onRequestPermissionsResult can save under it.
     */
    private String energyCurvesCaptureBitmapFileName;
    public static final int WRITE_STORAGE_REQUEST_CODE = 11;
    private Resources res;
    private static Resources resour;

    /**
     * Next month index handed to the view; starts at 1 and advances modulo 13.
     */
    private int monthToShow = 1;
    /**
     * Index of the roof being plotted; taken from the view in onCreate and cycled by the next-area
     * button.
     */
    private int roofToShow = 0;

    private PVProjectDatabaseAdapter servPVPdbAdapter;
    /**
     * Current or most recent upload task, null until the first upload. A non-null, unfinished task
     * blocks new uploads and keeps onDestroy from closing servPVPdbAdapter.
     */
    private ServerUpload2 lastLookup = null;

    /**
     * Number of result sets to upload, one per entry of CacheData.pvProjectTec; it bounds
     * tec_upload_iterator.
     */
    private int how_many_tec_screens = 1;
    /**
     * Row ids returned by dump_all_data, indexed by tec_upload_iterator; must hold at least
     * how_many_tec_screens entries.
     */
    private long[] roofsDataBaseIdsInGroup;
    /**
     * Position in roofsDataBaseIdsInGroup of the upload in progress; reset by uploadResults and
     * advanced by onPostExecute or onCancelled.
     */
    private int tec_upload_iterator = 0;
    /**
     * Set by insertLinkForUpload on the first non-success reply; after that the chain stops
     * posting and copies lostTecInfo to the remaining rows.
     */
    private boolean hasAnyTecBeenLost = false;
    private String lostTecInfo = "";

    /**
     * Server link of the previous successful upload, sent as link_to_previous with the next one;
     * set to "NO" after a failure and cleared for each new batch.
     */
    private String linkToLastLoadedTec = "";
    /**
     * Sent as do_send_email; onPreExecute sets it to "NO" for every upload but the last of a batch
     * and to an empty string for the last.
     */
    private String doSendEmail = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CacheData = (GlobalState) getApplication();
        // This adapter is handed to each upload task, which opens and closes it again around its
        // own queries.
        servPVPdbAdapter = new PVProjectDatabaseAdapter(this);
        servPVPdbAdapter.open();

        setContentView(R.layout.activity_pv_project_energy_curves);
        res = getResources();
        resour = getResources();

        PVProjectEnergyCurvesView gc = (PVProjectEnergyCurvesView) this.findViewById(R.id.pv_project_plotEnergy1);
        gc.setCache(CacheData);
        gc.setTimeEfficiencyCurves(CacheData.pvProjectTec);
        // Starts the roof cycle from whichever roof the view already shows rather than from 0.
        roofToShow = gc.whichRoofIsShown();

        float fontScale = res.getDisplayMetrics().density;

        ImageButton nextMonthButton = (ImageButton) findViewById(R.id.pv_project_next_month_button);
        // One upload per entry of pvProjectTec; this id array is replaced by the result of
        // dump_all_data before any upload reads it.
        how_many_tec_screens =  CacheData.pvProjectTec.size();
        roofsDataBaseIdsInGroup = new long[how_many_tec_screens];

        nextMonthButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PVProjectEnergyCurvesView gc = (PVProjectEnergyCurvesView) PVProjectEnergyCurves.this.findViewById(R.id.pv_project_plotEnergy1);
                // The view gets the current value before it advances, so clicks plot 1, 2, ...,
                // 12, then 0, then 1 again: after 12, (12 + 1) % 13 gives 0.
                gc.setMonthToPlot(monthToShow);
                monthToShow = (monthToShow + 1) % 13;
            }
        });

        ImageButton saveButton = (ImageButton) findViewById(R.id.pv_project_save_button);

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSaveEnergyCurveDialog();
            }
        });

        ImageButton nextAreaButton = (ImageButton) findViewById(R.id.pv_project_next_area);

        nextAreaButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With n roof pointing vectors and more than one roof, the index cycles through
                // the n + 1 values 0..n; for n = 3, clicks from 0 give 1, 2, 3, 0. With one roof
                // or none drawn it stays at 0.
                if(CacheData.isAnyRoofDrawn && CacheData.roofspointingVectors.size() > 1){
                    roofToShow = (roofToShow + 1)%(CacheData.roofspointingVectors.size() + 1);
                } else {
                    roofToShow = 0;
                }

                PVProjectEnergyCurvesView gc = (PVProjectEnergyCurvesView) PVProjectEnergyCurves.this.findViewById(R.id.pv_project_plotEnergy1);
                gc.setRoofToPlot(roofToShow);
            }
        });

        ImageButton uploadButton = (ImageButton) findViewById(R.id.pv_project_server_upload_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showServerUploadDialog();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // a running upload opens and closes this adapter itself
        if (lastLookup == null || lastLookup.isFinished()) servPVPdbAdapter.close();
        super.onDestroy();
    }

    /**
     * Records a not-on-server link row for each id, with infotext as the stored link text, when no
     * upload could be attempted. It uses its own adapter, opened and closed around each insert,
     * and returns the id of the last inserted row, or -1 when the array is empty.
     */
    private long insertUnableToUploadInfo(String infotext, long[] upload_row_ids) {

        PVProjectDatabaseAdapter dba = new PVProjectDatabaseAdapter(PVProjectEnergyCurves.this);
        long to_return = -1;

        for(int i = 0; i < upload_row_ids.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("description_id", upload_row_ids[i]);
            cv.put("on_server", "NO");
            cv.put("upload_link", infotext);

            dba.open();
            to_return = dba.insertLink(cv);
            dba.close();
        }

        return to_return;
    }

    /**
     * Entry point from the upload dialog. While a task is still running it only repeats the
     * waiting message; otherwise it has the view write all data to the database, resets the batch
     * fields so state from an earlier batch does not carry over, and starts with the first row.
     */
    private void uploadResults(String streetAddress, String who, String email){

        if (lastLookup != null && lastLookup.isFinished() == false) {
            setResponseText(getString(R.string.now_uploading_wait_for_response));
            return;
        }
        PVProjectEnergyCurvesView gc = (PVProjectEnergyCurvesView) PVProjectEnergyCurves.this.findViewById(R.id.pv_project_plotEnergy1);
        // Called with the user's address, name and email; returns the ids the chain uploads in
        // order.
        roofsDataBaseIdsInGroup = gc.dump_all_data(streetAddress, who, email);
        tec_upload_iterator = 0;
        hasAnyTecBeenLost = false;
        lostTecInfo = "";
        linkToLastLoadedTec = "";

        letsUpload(roofsDataBaseIdsInGroup);

    }

    /**
     * Checks the active network before posting. When connected it shows the waiting message only
     * on the first upload and starts with upload_row_ids[0]; later rows are started by
     * onPostExecute, not here. With no network or no connection, every row is recorded as not on
     * server with the reason, and the dialog switches to its close button.
     */
    private void letsUpload(long upload_row_ids[]) {

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null) {
            if (networkInfo.isConnected()) {
                if(tec_upload_iterator == 0){
                    setResponseText(getString(R.string.now_uploading_wait_for_response));
                }
                startUploading(upload_row_ids[0]);
            } else {
                insertUnableToUploadInfo(getString(R.string.cannot_connect_to_internet), upload_row_ids);
                setResponseText(getString(R.string.cannot_connect_to_internet) + " " + getString(R.string.saved_in_measurements));
                setShowCloseButton();
            }
        } else {
            insertUnableToUploadInfo(getString(R.string.no_network_available), upload_row_ids);
            setResponseText(getString(R.string.no_network_available) + " " + getString(R.string.saved_in_measurements));
            setShowCloseButton();
        }
    }

    private void startUploading(long upload_row_id) {
        // Starts a task only when none is running; the new task shares the activity's adapter and
        // gets the row id boxed as its single Long argument.
        if (lastLookup == null || lastLookup.isFinished() == true) {
            lastLookup = new ServerUpload2(this);
            lastLookup.pvpDbAdapter = servPVPdbAdapter;
            lastLookup.execute(Long.valueOf(upload_row_id));
        }
    }

    /**
     * Removes any dialog tagged "dialog" in the same transaction that shows the new one, so at
     * most one save dialog is attached.
     */
    private void showSaveEnergyCurveDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if(prev != null) ft.remove(prev);
        DialogFragment newFragment = SaveEnergyCurveFragment.newInstance();
        newFragment.show(ft, "dialog");
    }

    /**
     * Removes by tag and commits; when no dialog has that tag, only the empty transaction is
     * committed.
     */
    private void closeSaveEnergyCurveDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if(prev != null) ft.remove(prev);
        ft.commit();
    }

    /**
     * The tag "upload_dialog" is also how setResponseText and setShowCloseButton find this dialog,
     * so the strings must match.
     */
    private void showServerUploadDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("upload_dialog");
        if(prev != null) ft.remove(prev);
        DialogFragment newFragment = UploadResultsFragment.newInstance();
        newFragment.show(ft, "upload_dialog");
    }

    private void closeServerUploadDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("upload_dialog");
        if(prev != null) ft.remove(prev);
        ft.commit();
    }

    private void showServerUploadHelpDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Showing help removes the upload dialog.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("upload_dialog");
        if(prev != null) ft.remove(prev);
        // With the upload dialog removed, status messages from a running upload have no target,
        // because setResponseText finds nothing under "upload_dialog".
        DialogFragment newFragment = ServerUploadHelpFragment.newInstance();
        newFragment.show(ft, "upload_help_dialog");
    }

    private void closeServerUploadHelpDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("upload_help_dialog");
        if(prev != null) ft.remove(prev);
        ft.commit();
    }

    /**
     * Frameless dialog asking for a file name; its save button passes the name to the activity and
     * then closes the dialog through the activity.
     */
    public static class SaveEnergyCurveFragment extends DialogFragment {

        static SaveEnergyCurveFragment newInstance() {
            return new SaveEnergyCurveFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_FRAME, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.energy_curves_save_dialog, container, false);
            et = (EditText) v.findViewById(R.id.energyCurvesSaveNameEditText);

            Button saveButton = (Button) v.findViewById(R.id.energyCurvesSaveSaveButton);

            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String s = et.getText().toString();
                    // Adds the extension only when it is missing: "roof" becomes "roof.jpg",
                    // "roof.jpg" stays as is, and an empty field gives ".jpg".
                    if(!s.endsWith(".jpg")){
                        s += ".jpg";
                    }

                    ((PVProjectEnergyCurves) getActivity()).saveEnergyCurve(s);
                    ((PVProjectEnergyCurves) getActivity()).closeSaveEnergyCurveDialog();
                }
            });
            return v;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        private EditText et;

    }

    /**
     * Saves the plot as a bitmap file only when write-storage permission is already granted.
     * Otherwise, on API 23 and above, it stores the name and requests permission, and saving
     * resumes in onRequestPermissionsResult; below 23 it returns without saving.
     */
    private void saveEnergyCurve(String s){
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION.SDK_INT >= 23) {
                energyCurvesCaptureBitmapFileName = s;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        WRITE_STORAGE_REQUEST_CODE);
            }
            return;
        }
        PVProjectEnergyCurvesView gc = (PVProjectEnergyCurvesView) PVProjectEnergyCurves.this.findViewById(R.id.pv_project_plotEnergy1);
        gc.saveBitmapFile(s);

    }

    /**
     * Frameless dialog that collects address, name and email, shows upload status and swaps its
     * buttons as the upload moves on: save and help before, cancel during, close after. The
     * activity drives it through setResponseFromServer and showCloseButton.
     */
    public static class UploadResultsFragment extends DialogFragment {

        static UploadResultsFragment newInstance() {
            return new UploadResultsFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_FRAME, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.energy_curves_upload_dialog, container, false);
            streetAddressEt = (EditText) v.findViewById(R.id.energyCurvesUploadAddressEditText);
            whoEt = (EditText) v.findViewById(R.id.energyCurvesUploadWhoEditText);
            emailEt = (EditText) v.findViewById(R.id.energyCurvesUploadEmailEditText);
            resTV = (TextView) v.findViewById(R.id.energyCurvesUploadStatusNotifTextView);
            //to make possible to show links:
            resTV.setMovementMethod(LinkMovementMethod.getInstance());
            cancelButton = (Button) v.findViewById(R.id.energyCurvesCancelUploadButton);
            closeButton = (Button) v.findViewById(R.id.energyCurvesCloseUploadButton);
            ust = (TextView) v.findViewById(R.id.energyCurvesUploadStatusTextView);
            helpButton = (Button) v.findViewById(R.id.energyCurvesHelpUploadButton);

            Button saveButton = (Button) v.findViewById(R.id.energyCurvesUploadSaveButton);

            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    String streeAddress = streetAddressEt.getText().toString();
                    String who = whoEt.getText().toString();
                    String email = emailEt.getText().toString();
                    ust.setText(R.string.uploadstatus);

                    // All three fields are required; if any is empty the click stops here with a
                    // message and the buttons stay as they were.
                    if(streeAddress.length() == 0 ||  who.length() == 0  ||  email.length() == 0){
                        resTV.setText(R.string.cannot_upload_empty_fields);
                    } else {
                        // With save hidden the user cannot start another batch from this dialog;
                        // cancel is the only action until showCloseButton runs.
                        saveButton.setVisibility(View.GONE);
                        cancelButton.setVisibility(View.VISIBLE);
                        helpButton.setVisibility(View.GONE);
                        ((PVProjectEnergyCurves) getActivity()).uploadResults(streeAddress, who, email);
                    }

                }
            });

            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // cancel(false) asks the running task to stop without interrupting it; the
                    // task checks isCancelled while copying file data and before reading the
                    // reply. Before the first upload lastLookup is null and the click does
                    // nothing.
                    if (((PVProjectEnergyCurves) getActivity()).lastLookup != null) {
                        ((PVProjectEnergyCurves) getActivity()).lastLookup.cancel(false);
                        resTV.setText(R.string.server_upload_cancelling);
                    }
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((PVProjectEnergyCurves) getActivity()).closeServerUploadDialog();
                }
            });

            helpButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ((PVProjectEnergyCurves) getActivity()).showServerUploadHelpDialog();
                }
            });

            return v;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Called through setResponseText; needs onCreateView to have run first, since resTV is set
         * there.
         */
        public void setResponseFromServer(String text){
            resTV.setText(text);
        }

        /**
         * Final state of the dialog, reached when a batch ends, cannot start for lack of network,
         * or is cancelled.
         */
        public void showCloseButton(){
            cancelButton.setVisibility(View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        }

        private EditText streetAddressEt;
        private EditText whoEt;
        private EditText emailEt;
        private TextView resTV;
        private Button cancelButton;
        private Button closeButton;
        private TextView ust;
        private Button helpButton;

    }

    /**
     * Sends status text to the upload dialog if it is attached under "upload_dialog"; otherwise
     * the text is dropped.
     */
    void setResponseText(String text){
        UploadResultsFragment urf = (UploadResultsFragment) getSupportFragmentManager().findFragmentByTag("upload_dialog");
        if(urf != null){
            urf.setResponseFromServer(text);
        }
    }

    private void setShowCloseButton(){
        UploadResultsFragment urf = (UploadResultsFragment) getSupportFragmentManager().findFragmentByTag("upload_dialog");
        if(urf != null){
            urf.showCloseButton();
        }
    }

    /**
     * Full-screen translucent help dialog whose only control is a close button.
     */
    public static class ServerUploadHelpFragment extends DialogFragment {

        static ServerUploadHelpFragment newInstance() {
            return new ServerUploadHelpFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.server_upload_help_dialog, container, false);
            Button closeButton = (Button) v.findViewById(R.id.server_upload_help_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((PVProjectEnergyCurves) getActivity()).closeServerUploadHelpDialog();
                }
            });

            return v;
        }
    }


    /**
     * One multipart POST of a single result set. As an inner class it reads and writes the
     * activity's batch fields directly. onPreExecute reads the activation key, doInBackground
     * builds and sends the form and returns the reply text, and onPostExecute and onCancelled each
     * record an outcome and advance tec_upload_iterator.
     */
    class ServerUpload2 extends ThreadTask<Long, String, String> {

        private String doInBackgroundResultString = "";

        /**
         * Activation key fields sent with every form and set in onPreExecute; time_pass also picks
         * the key to mark as expired when the server rejects it.
         */
        private String time_sec = "";
        private String time_pass = "";
        long local_id_of_uploaded_data = -1;

        public PVProjectDatabaseAdapter pvpDbAdapter = null;

        public ServerUpload2(Activity a) {
            super(a);
        }

        HttpsURLConnection con = null;
        InputStream is = null;
        private String delimiter = "--";
        /**
         * Built once per task from the current time, so each chained upload uses its own boundary;
         * every part starts with "--" followed by this string.
         */
        private String boundary = "SwA" + Long.toString(System.currentTimeMillis()) + "SwA";
        BufferedOutputStream os = null;

        private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;

        /**
         * Must run before any addFormPart or addFilePart, because it creates os; opening the
         * output stream starts the request. Chunked mode with 0 uses the default chunk size, so
         * the body length need not be known, and both timeouts are 10 seconds.
         */
        public void connectForMultipart() throws Exception
        {
            URL url = new URL(getString(R.string.upload_pvp_results_url));
            con = (HttpsURLConnection) url.openConnection();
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

        public void addFormPart(String paramName, String paramValue) throws Exception
        {
            writeParamData(paramName, paramValue);
        }

        /**
         * Writes one text part: for name kwh_totals and value v, the bytes are "--" plus the
         * boundary and CRLF, the Content-Disposition line with name="kwh_totals", a blank line,
         * then v and CRLF. Strings are encoded in the platform default charset, and the stream is
         * flushed after each part.
         */
        private void writeParamData(String paramName, String paramValue) throws Exception
        {
            os.write((delimiter + boundary + "\r\n").getBytes());
            os.write(("Content-Disposition: form-data; name=\"" + paramName + "\"\r\n").getBytes());
            os.write(("\r\n" + paramValue + "\r\n").getBytes());
            os.flush();
        }

        /**
         * Writes one binary part declared as application/zip, copying data in 64-byte reads: a
         * 200-byte blob goes out as 64, 64, 64 and 8 bytes. Once the task is cancelled copying
         * stops, but the trailing CRLF is still written, so the part ends short. An empty array
         * gives a part with no body.
         */
        public void addFilePart(String paramName, String fileName, byte[] data) throws Exception
        {
            os.write((delimiter + boundary + "\r\n").getBytes());
            os.write(("Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" + fileName + "\"\r\n").getBytes());
            os.write(("Content-Type: application/zip\r\n").getBytes());
            os.write(("Content-Transfer-Encoding: binary\r\n\r\n").getBytes());

            InputStream is = new ByteArrayInputStream(data);
            int bufferSize = 64;

            int v = 0;

            byte[] buf = new byte[bufferSize];
            while(v != -1 && isCancelled() == false)
            {
                v = is.read(buf, 0, bufferSize);
                if(v > 0 && isCancelled() == false) {
                    os.write(buf, 0, v);
                }
            }

            os.write("\r\n".getBytes());
        }

        /**
         * Reads every table stored for one result set and streams it as form parts. Text tables
         * are flattened into "<>"-joined strings, and blob tables go out as file parts. A table
         * with no row leaves its string empty or its blob as a zero-length array, and the part is
         * still sent. The adapter is opened at the start and closed at the end; write errors are
         * printed and swallowed, so the close is still reached.
         */
        public void addSightingTextData(long local_id_of_uploaded_data){
            this.local_id_of_uploaded_data = local_id_of_uploaded_data;
            pvpDbAdapter.open();

            // Columns 1 to 12 of each monthly table; column 0 is not sent.
            int columntosendintables [] = {1,2,3,4,5,6,7,8,9,10,11,12};

            String dataDescription = "";
            String periodIntegrals = "";
            String physicalFeatures = "";
            String roofsDrawing = "";

            Cursor cursor = pvpDbAdapter.queryDataDescriptionTable(local_id_of_uploaded_data);

            if(cursor.moveToFirst()) {
                // Six fields joined by five "<>": two longs then four strings, for example
                // "a<>b<>c<>d<>e<>f".
                dataDescription = Long.toString(cursor.getLong(0)) + "<>";
                dataDescription += Long.toString(cursor.getLong(1)) + "<>";
                dataDescription += cursor.getString(2) + "<>";
                dataDescription += cursor.getString(3) + "<>";
                dataDescription += cursor.getString(4) + "<>";
                dataDescription += cursor.getString(5);
            }

            cursor.close();
            cursor = pvpDbAdapter.queryPeriodIntergalsTable(local_id_of_uploaded_data);

            if(cursor.moveToFirst()) {
                // Columns 1 to 12 joined by "<>", with no trailing separator.
                periodIntegrals = cursor.getString(1) + "<>";
                periodIntegrals += cursor.getString(2) + "<>";
                periodIntegrals += cursor.getString(3) + "<>";
                periodIntegrals += cursor.getString(4) + "<>";
                periodIntegrals += cursor.getString(5) + "<>";
                periodIntegrals += cursor.getString(6) + "<>";
                periodIntegrals += cursor.getString(7) + "<>";
                periodIntegrals += cursor.getString(8) + "<>";
                periodIntegrals += cursor.getString(9) + "<>";
                periodIntegrals += cursor.getString(10) + "<>";
                periodIntegrals += cursor.getString(11) + "<>";
                periodIntegrals += cursor.getString(12);
            }

            cursor.close();
            cursor = pvpDbAdapter.queryPhysicalfeaturesTable(local_id_of_uploaded_data);

            if(cursor.moveToFirst()) {
                // Two doubles then six strings from columns 1 to 8; column 0 is skipped.
                physicalFeatures = Double.toString(cursor.getDouble(1)) + "<>";
                physicalFeatures += Double.toString(cursor.getDouble(2)) + "<>";
                physicalFeatures += cursor.getString(3) + "<>";
                physicalFeatures += cursor.getString(4) + "<>";
                physicalFeatures += cursor.getString(5) + "<>";
                physicalFeatures += cursor.getString(6) + "<>";
                physicalFeatures += cursor.getString(7) + "<>";
                physicalFeatures += cursor.getString(8);
            }


            // The order of these names sets each result's index in monthsTablesValues, and the
            // addFormPart calls below read those results by position, so the two lists must change
            // together.
            String tableNamesDB[] = {"dir_diff_matrices","dir_matrices","max_vect_total","max_vect_direct","energy_curves_total"
                    ,"energy_curves_diffuse","months_summed_days_total","months_summed_days_diffuse","kwh_totals","kwh_totals_achievable"
                    ,"kwh_totals_max","kwh_diffuse","kwh_direct","suntracks"};

            // one "<>"-separated row of 12 monthly values per table
            String monthsTablesValues[] = new String[tableNamesDB.length];

            // Closing at the top of each pass closes the physical-features cursor on the first
            // pass and the previous table's cursor after that. Each row string ends with "<>": for
            // values a to l it is "a<>b<>...<>l<>".
            for(int i = 0; i < tableNamesDB.length; i++){
                monthsTablesValues[i] = "";
                cursor.close();
                cursor = pvpDbAdapter.queryAnyMonthsTable(local_id_of_uploaded_data, tableNamesDB[i]);
                if(cursor.moveToFirst()){
                    for(int j = 0; j < 12; j++) {
                        monthsTablesValues[i] = monthsTablesValues[i] + cursor.getString(columntosendintables[j]) + "<>";
                    }
                }
            }

            cursor.close();
            cursor = pvpDbAdapter.queryRoofDrawings(local_id_of_uploaded_data);
            // Only column 2 of the first drawing row is sent.
            if(cursor.moveToFirst()){
                roofsDrawing += cursor.getString(2);
            }

            // Defaults for the file parts when a blob table has no row for this id.
            byte[] panels = new byte[0];
            byte[] gridPointsColors = new byte[0];
            byte[] gridPointsPositions = new byte[0];
            byte[] gridPointsEnergies = new byte[0];
            byte[] gridPointsEnergyCurves = new byte[0];

            cursor.close();
            cursor = pvpDbAdapter.queryPanelsDrawing(local_id_of_uploaded_data);
            if(cursor.moveToFirst()){
                panels = cursor.getBlob(1);
            }

            cursor.close();
            cursor = pvpDbAdapter.queryGridPointsColors(local_id_of_uploaded_data);
            if(cursor.moveToFirst()){
                gridPointsColors = cursor.getBlob(1);
            }

            cursor.close();
            cursor = pvpDbAdapter.queryGridPointsPositions(local_id_of_uploaded_data);
            if(cursor.moveToFirst()){
                gridPointsPositions = cursor.getBlob(1);
            }

            cursor.close();
            cursor = pvpDbAdapter.queryGridPointsEnergies(local_id_of_uploaded_data);
            if(cursor.moveToFirst()){
                gridPointsEnergies = cursor.getBlob(1);
            }

            cursor.close();
            cursor = pvpDbAdapter.queryGridPointsEnergyCurves(local_id_of_uploaded_data);
            if(cursor.moveToFirst()){
                gridPointsEnergyCurves = cursor.getBlob(1);
            }
            cursor.close();


            try {
                // Key fields go first; when onPreExecute found no usable key they carry its error
                // text instead.
                addFormPart("activation_key_unix_time", time_sec);
                addFormPart("activation_key_password", time_pass);

                addFormPart("data_description", dataDescription);

                addFormPart("period_integrals", periodIntegrals);
                addFormPart("physical_features", physicalFeatures);

                addFormPart("dir_diff_matrices", monthsTablesValues[0]);
                addFormPart("dir_matrices", monthsTablesValues[1]);
                addFormPart("max_vect_total", monthsTablesValues[2]);
                addFormPart("max_vect_direct", monthsTablesValues[3]);
                addFormPart("energy_curves_total", monthsTablesValues[4]);
                addFormPart("energy_curves_diffuse", monthsTablesValues[5]);
                addFormPart("months_summed_days_total", monthsTablesValues[6]);
                addFormPart("months_summed_days_diffuse", monthsTablesValues[7]);
                addFormPart("kwh_totals", monthsTablesValues[8]);
                addFormPart("kwh_totals_achievable", monthsTablesValues[9]);
                addFormPart("kwh_totals_max", monthsTablesValues[10]);
                addFormPart("kwh_diffuse", monthsTablesValues[11]);
                addFormPart("kwh_direct", monthsTablesValues[12]);
                addFormPart("suntracks", monthsTablesValues[13]);

                addFormPart("roofs_drawing", roofsDrawing);

                // Empty for the first upload of a batch, then either the previous link or "NO".
                addFormPart("link_to_previous", linkToLastLoadedTec);
                addFormPart("do_send_email", doSendEmail);

                addFilePart("panels_drawing", "panels_drawings.zip", panels);

                addFilePart("grid_points_colors", "grid_points_colors.zip", gridPointsColors);
                addFilePart("grid_points_positions", "grid_points_positions.zip", gridPointsPositions);
                addFilePart("grid_points_energies", "grid_points_energies.zip", gridPointsEnergies);
                addFilePart("grid_points_energy_curves", "grid_points_energy_curves.zip", gridPointsEnergyCurves);

            } catch (Exception e) {
                e.printStackTrace();
            }

            pvpDbAdapter.close();
        }

        /**
         * Finishes the form with a flag part whose value depends on getpic, writes the final
         * delimiter, closes the output stream and reads the reply. If reading fails the result is
         * "uploadstatus=UNKNOWN\n". The progress text is published first, and the activity shows
         * it only for the last upload of a batch.
         */
        public String getResponse(boolean getpic) throws IOException {
            String to_return;
            publishProgress(getString(R.string.data_uploaded_waiting_response));
            if(getpic) {
                try {
                    addFormPart("obrazek", "caly");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    addFormPart("obrazek", "fragment");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // send multipart form data necesssary after file data
            os.write((delimiter + boundary).getBytes());
            // close streams
            try {
                os.flush();
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Asking for the response code waits for the server's answer; an error here is
                // printed and reading is still attempted.
                con.getResponseCode();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // read response from server
            StringBuilder responseBuilder = new StringBuilder();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                // read the response line by line
                while ((line = reader.readLine()) != null) {
                    // Each reply line is kept with a newline so onPostExecute can split the reply
                    // back into lines.
                    responseBuilder.append(line + "\n");
                }
                to_return = responseBuilder.toString();
            } catch (Exception e) {
                e.printStackTrace();
                to_return = "uploadstatus=UNKNOWN\n";
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                con.getResponseMessage();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Disconnects once the reply is read; the next task in the chain opens its own
            // connection.
            con.disconnect();

            return to_return;
        }

        @Override
        protected String doInBackground(Long local_id_of_uploaded_data) {

            String to_return = "uploadstatus=Error during data transfer.\n";

            try {
                connectForMultipart();
                addFormPart("message", "dziendobry");

                addSightingTextData(local_id_of_uploaded_data);

                if(isCancelled()){
                    to_return = getResponse(false);
                    publishProgress(getString(R.string.server_upload_cancelling));
                } else {
                    to_return = getResponse(true);
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // The connection may not exist when opening it failed.
                if (con != null) {
                    con.disconnect();
                }
                to_return = "uploadstatus=Error during data transfer.\n";
            }
            // kept for onCancelled, which parses the last result
            doInBackgroundResultString = to_return;

            return to_return;
        }

        private long  insertLinkForUpload(String realInfo, long data_description_id){

            ContentValues cv = new ContentValues();
            if(realInfo.startsWith("Data uploaded and available under:")){

                cv.put("description_id", data_description_id);
                cv.put("on_server", "YES");
                cv.put("upload_link", "https://" + realInfo.substring(35));
                linkToLastLoadedTec = realInfo.substring(35);

            } else {

                cv.put("description_id", data_description_id);
                cv.put("on_server", "NO");
                cv.put("upload_link", realInfo);

                hasAnyTecBeenLost = true;
                lostTecInfo = realInfo;
                linkToLastLoadedTec = "NO";
            }

            pvpDbAdapter.open();
            long to_return = pvpDbAdapter.insertLink(cv);
            pvpDbAdapter.close();

            return to_return;
        }

        @Override
        protected void onPreExecute() {

            // Opened here, before the background work; the same field is used again by
            // onPostExecute to mark a rejected key.
            fvakdbAdapter = new FullVersionAppKeyDatabaseAdapter(getApplicationContext());
            fvakdbAdapter.open();
            Cursor c = fvakdbAdapter.queryActivatioKeyForServerUpload(CacheData.flavour);
            // When rows exist the defaults are the expired message, replaced by the first row
            // whose column 3 is "NO"; with no rows the not-activated message is sent instead.
            // Column 1 becomes time_sec and column 0 becomes time_pass.
            if(c.moveToFirst()){
                time_sec =  "ERROR ACTIVATION KEY EXPIRED";
                time_pass =  "ERROR ACTIVATION KEY EXPIRED";
                // take the first key not marked as expired
                do{
                    if(c.getString(3).equals("NO")){
                        time_sec =  c.getString(1);
                        time_pass = c.getString(0);
                        break;
                    }
                }while(c.moveToNext());

            } else {
                time_sec =  "ERROR PELRABEX NOT ACTIVATED";
                time_pass =  "ERROR PELRABEX NOT ACTIVATED";
            }
            fvakdbAdapter.close();

            // For 3 uploads, iterators 0 and 1 get "NO" and iterator 2 gets an empty string.
            if(tec_upload_iterator + 1 < how_many_tec_screens){
                doSendEmail = "NO";
            } else {
                doSendEmail = "";
            }
        }

        @Override
        protected void onProgressUpdate(String progress) {
            // For every upload except the last, the progress text is replaced by a count: iterator
            // 0 of 3 shows "1 out of 3".
            if(tec_upload_iterator < how_many_tec_screens - 1) {
                setResponseText(Integer.toString(tec_upload_iterator + 1) + " out of " + Integer.toString(how_many_tec_screens));
            } else {
                setResponseText(progress);
            }

        }

        @Override
        protected void onPostExecute(final String s) {

            // The reply is split into lines and each line into fields on "~"; only the first line
            // is used, and it is expected to be "uploadstatus" followed by the message. The
            // fallback texts from doInBackground and getResponse use "=" instead, so their first
            // field is the whole line and they take the unknown-status branch.
            BufferedReader br = new BufferedReader(new StringReader(s));

            String line;
            List<String[]> results = new ArrayList<String[]>();

            try {
                while ((line = br.readLine()) != null) {
                    String[] parts = line.split("~");
                    results.add(parts);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // An empty reply is replaced by a synthetic status line so the checks below have a
            // second field.
            if(results.size() == 0){

                results.add(new String[] {"uploadstatus","No server response. Upload status: UNKNOWN"});
            }
            if(results.get(0)[0].equals("uploadstatus") == true) {

                // A reply saying the key is unregistered, wrong or expired marks the key sent in
                // time_pass as expired, so the next onPreExecute skips it.
                if(results.get(0)[1].startsWith("upload status: KEY NOT REGISTERED TO THIS PHONE") == true || results.get(0)[1].startsWith("upload status: WRONG ACTIVATION KEY") == true ||  results.get(0)[1].startsWith("upload status: ACTIVATION KEY EXPIRED") == true){
                    fvakdbAdapter.open();
                    fvakdbAdapter.setThisKeyExpired(time_pass);
                    fvakdbAdapter.close();
                    setResponseText(results.get(0)[1]);
                } else if (results.get(0)[1].startsWith("Data uploaded and available under:") == true && tec_upload_iterator < how_many_tec_screens - 1){
                    setResponseText(Integer.toString(tec_upload_iterator + 1) + " out of "+ Integer.toString(how_many_tec_screens));
                } else {
                    setResponseText(results.get(0)[1]);
                }

                // Recorded for every reply in this branch; a non-success text sets
                // hasAnyTecBeenLost, which decides below whether the chain goes on.
                insertLinkForUpload(results.get(0)[1], roofsDataBaseIdsInGroup[tec_upload_iterator]);
            } else {
                setResponseText(getString(R.string.no_server_response_status_unknown) + " " + getString(R.string.saved_in_measurements));
                insertLinkForUpload(getString(R.string.upload_status_unknown), roofsDataBaseIdsInGroup[tec_upload_iterator]);
                setShowCloseButton();
            }

            // Advanced before the next row is chosen, so the index now points at the next
            // unrecorded row.
            tec_upload_iterator++;

            // The next upload is chained from here rather than from letsUpload, so rows go out one
            // at a time. After a failure, for example 3 rows with row 1 failing, row 2 is stored
            // with row 1's text without being posted.
            if(tec_upload_iterator < how_many_tec_screens) {
                if(hasAnyTecBeenLost == false) {
                    lastLookup = new ServerUpload2(PVProjectEnergyCurves.this);
                    lastLookup.pvpDbAdapter = servPVPdbAdapter;
                    lastLookup.execute(Long.valueOf(roofsDataBaseIdsInGroup[tec_upload_iterator]));
                } else {
                    // mark all remaining uploads with the same failure info
                    while(tec_upload_iterator < how_many_tec_screens) {
                        insertLinkForUpload(lostTecInfo, roofsDataBaseIdsInGroup[tec_upload_iterator]);
                        tec_upload_iterator++;
                    }
                    setShowCloseButton();
                }
            } else {
                setShowCloseButton();
            }
        }

        @Override
        protected void onCancelled() {

            String s = doInBackgroundResultString;

            BufferedReader br = new BufferedReader(new StringReader(s));

            String line;
            List<String[]> results = new ArrayList<String[]>();

            try {
                while ((line = br.readLine()) != null) {
                    String[] parts = line.split("~");
                    results.add(parts);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            if(results.size() == 0){
                results.add(new String[] {"uploadstatus","No server response. Upload status: UNKNOWN"});
            }
            if(results.get(0)[0].equals("uploadstatus") == true) {
                insertLinkForUpload(results.get(0)[1], roofsDataBaseIdsInGroup[tec_upload_iterator]);

                // Only a cancelled status adds the saved-in-measurements note to the message.
                if(results.get(0)[1].startsWith("upload status: CANCELLED") == true){
                    setResponseText("Server response: " + results.get(0)[1] + " " + getString(R.string.saved_in_measurements));
                } else {
                    setResponseText("Server response: " + results.get(0)[1]);
                }
            } else {
                setResponseText(getString(R.string.no_server_response_status_unknown) + " " + getString(R.string.saved_in_measurements));
                insertLinkForUpload(getString(R.string.upload_status_unknown), roofsDataBaseIdsInGroup[tec_upload_iterator]);
            }

            tec_upload_iterator++;

            // in cancel all the rest must be cancelled
            while(tec_upload_iterator < how_many_tec_screens){
                insertLinkForUpload("upload status: CANCELLED", roofsDataBaseIdsInGroup[tec_upload_iterator]);
                setResponseText("Server response: upload status: CANCELLED" + " " + getString(R.string.saved_in_measurements));
                tec_upload_iterator++;
            }

            setShowCloseButton();
        }

    }

    /**
     * Completes a save that saveEnergyCurve put off: on grant it saves under the stored file name;
     * otherwise it shows a toast and the plot is not saved.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){

        switch (requestCode) {
            case WRITE_STORAGE_REQUEST_CODE: {
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(this, "No permission granted", Toast.LENGTH_SHORT).show();
                } else {

                    PVProjectEnergyCurvesView gc = (PVProjectEnergyCurvesView) PVProjectEnergyCurves.this.findViewById(R.id.pv_project_plotEnergy1);
                    gc.saveBitmapFile(energyCurvesCaptureBitmapFileName);

                }
            }
        }
    }
}
