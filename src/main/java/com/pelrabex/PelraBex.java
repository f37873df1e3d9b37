/*
 * Main menu activity. Its buttons start the app's other screens, and some are held back until
 * flags in the shared GlobalState application object report that the earlier steps are done. On
 * creation, when a network is up, it starts background refreshes of news, companies and activation
 * keys. On each resume it checks Google Play services, re-reads stored activation keys to set the
 * paid-version flag, recolors the news button, and turns on NFC foreground dispatch. An NDEF tag,
 * whether it launched the activity or arrives while the activity is resumed, is split on an
 * underscore into a country code and a key, and the key is stored through insertActivationKey.
 */
package com.pelrabex;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.UnsupportedEncodingException;

public class PelraBex extends FragmentActivity {

    /**
     * Created in onCreate and opened and closed around each use in onResume and
     * insertActivationKey, so no database handle stays open between lifecycle calls.
     */
    private FullVersionAppKeyDatabaseAdapter fvakdbAdapter;
    private Intent ScanHorizonIntent;
    private Intent TakeMapsLocalization;
    private Intent ShowCompanies;
    private Intent ShowResults;
    private Intent ShowNews;
    private Intent BatteryOptimization;
    private Intent buildinIntent;
    private NewsDatabaseAdapter newsdbAdapter;
    /**
     * Application-wide state shared with the other screens. Flags such as gpslocationDone,
     * horizonDone, allowPaidVersion and intentUsed are read and written both here and elsewhere.
     */
    private GlobalState CacheData;
    /**
     * The three refresh tasks are only assigned in refreshNews when a connection is up; otherwise
     * they stay null.
     */
    private NewsRefreshTask newsLookupThread = null;
    private CompanyRefreshTask companiesLookupThread = null;
    private FullVersionClockRefreshTask keysLookupThread = null;
    /**
     * Request code passed to the Play services error dialog in onResume.
     */
    public final static int REQUEST_GOOGLE_PLAY_SERVICES = 1972;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast fails with a ClassCastException unless the manifest's application class is
        // GlobalState, so every later CacheData access depends on it.
        CacheData = (GlobalState) this.getApplication();
        fvakdbAdapter = new FullVersionAppKeyDatabaseAdapter(getApplicationContext());
        // These two shared values are reset each time the activity is created, not on every
        // resume.
        CacheData.deltaPhiTotal = 0.0f;
        CacheData.countryCode = "";
        setContentView(R.layout.activity_scan_the_sun);

        // Request the camera permission if it is not granted yet
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    50);
        }
        //Intent to start the solar horizon scan
        ScanHorizonIntent = new Intent(PelraBex.this, OrientationPreview.class);
        //Intent to start determine the position on MapView
        TakeMapsLocalization = new Intent(PelraBex.this, MapsLocalization.class);
        //Intent to show companies
        ShowCompanies = new Intent(PelraBex.this, CompanyViewer.class);
        //Intent to show results
        ShowResults = new Intent(PelraBex.this, PVPServerViewer.class);
        //Intent to show news
        ShowNews = new Intent(PelraBex.this, NewsViewver.class);
        //Intent to start battery optimization
        BatteryOptimization = new Intent(PelraBex.this, BatteryOptimization.class);

        //Intent to start the Building activity
        buildinIntent = new Intent(PelraBex.this, Building.class);

        // getDefaultAdapter returns null on devices without NFC hardware; every later use of
        // mNfcAdapter checks for null first.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // view Start_Horizon_scan button listener
        ImageButton start_horizon_scan_button = findViewById(R.id.start_horizon_scan);
        start_horizon_scan_button.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                // Go to ScanHorizon Activity
                if (CacheData.gpslocationDone) // if localization is alrady set up finish the job
                    startActivity(ScanHorizonIntent);
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.goto_step_1), Toast.LENGTH_SHORT).show();
            }
        });

        Button CompaniesButton = findViewById(R.id.start_company_viewer);
        CompaniesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ShowCompanies);
            }
        });

        Button ResultsButton = findViewById(R.id.mainscreen_results);
        ResultsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(ShowResults);
            }
        });

        Button MainscreenHelpButton = findViewById(R.id.mainscreen_help);
        MainscreenHelpButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });

        Button MainscreenAboutButton = findViewById(R.id.mainscreen_about);
        MainscreenAboutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                showAboutDialog();
            }
        });

        // view Start_Maps_Localization button listener
        ImageButton start_maps_localization_button = findViewById(R.id.start_maps_localization);
        start_maps_localization_button.setOnClickListener(new OnClickListener() {
      // The shared matrix state is reset on every press, before the map screen starts.
      public void onClick(View view) {
        CacheData.clearMatrix();
        startActivity(TakeMapsLocalization);
      }
    });

        // view Start_Battery_Optimization button listener
        ImageButton start_battery_optimization_button = findViewById(R.id.start_battery_optimization);
        start_battery_optimization_button.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                // Go to Battery Optimization
                if (CacheData.horizonDone) // if horizon scan is already done
                    startActivity(BatteryOptimization);
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.make_step_2), Toast.LENGTH_SHORT).show();
            }
        });
        final Button news_button = findViewById(R.id.mainscreen_news);
        news_button.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {
                // Opening the news resets the highlight to white. On the next resume,
                // showNewsNotification colors it again from the database.
                news_button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.pure_white));
                startActivity(ShowNews);
            }
        });

        // Runs once per onCreate, so a rotation or re-creation starts another round of refreshes.
        refreshNews();
    }

    // Start refreshing news, installers and activation keys when a network is available
    private void refreshNews()
    {
        // getActiveNetworkInfo returns null when there is no default network. Both null and
        // not-connected skip all three refreshes, and nothing is shown to the user.
        ConnectivityManager checkConnectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo internetConnectionInfo = checkConnectivity.getActiveNetworkInfo();
        if (internetConnectionInfo == null || !internetConnectionInfo.isConnected())
        {
            // No network connection
        }
        else
        {
            newsLookupThread = new NewsRefreshTask(this, false);
            newsLookupThread.refreshNews();

            companiesLookupThread = new CompanyRefreshTask(this);
            companiesLookupThread.refreshCompanies();

            keysLookupThread = new FullVersionClockRefreshTask(this);
            keysLookupThread.refreshKeys();
        }
    }

    /**
     * Opens the news database, asks whether fresh news exists, and sets the news button color to
     * match before closing the database again. Called from onResume.
     */
    void showNewsNotification()
    {
        final Button news_button = findViewById(R.id.mainscreen_news);

        newsdbAdapter = new NewsDatabaseAdapter(this);
        newsdbAdapter.open();
        if(newsdbAdapter.areThereFreshNews())
        {
            news_button.setTextColor(ContextCompat.getColor(this, R.color.news_active));
        }
        else
        {
            news_button.setTextColor(ContextCompat.getColor(this, R.color.pure_white));
        }
        newsdbAdapter.close();

    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The launch intent is captured only on the first resume after intentUsed is cleared.
        // onDestroy clears it again, so a tag that launched the app is handled once per activity
        // life.
        if(! CacheData.intentUsed) {
            gottenIntent = getIntent();
            CacheData.intentUsed = true;
        }

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // Checked on every resume. Only errors the user can resolve get a dialog; any other
        // failure is passed over silently.
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (googleApiAvailability.isUserResolvableError(resultCode)) {
                googleApiAvailability.getErrorDialog(this, resultCode,
                        REQUEST_GOOGLE_PLAY_SERVICES).show();
            }
        }

        // Skipped once the paid version is allowed. Otherwise keys are first marked expired
        // against the current time in whole seconds (5,999 ms becomes 5), then the EXPERTS keys
        // are queried.
        if(! CacheData.allowPaidVersion){
            fvakdbAdapter.open();
            fvakdbAdapter.markasEXPIRED(System.currentTimeMillis()/1000);

            FullVersionAppKeyDatabaseAdapter.KeyState keyState = fvakdbAdapter.queryActivationKeys("EXPERTS");

            // Only VALID turns the paid version on and sets the flavour. WRONG, EXPIRED and any
            // other state, such as ACTIVATION, leave it off.
            switch(keyState) {
                case WRONG:
                    CacheData.allowPaidVersion = false;
                    break;
                case VALID:
                    CacheData.allowPaidVersion = true;
                    CacheData.flavour = "EXPERTS";
                    break;
                case EXPIRED:
                    CacheData.allowPaidVersion = false;
                    break;
                default:
                    CacheData.allowPaidVersion = false;
                    break;
            }
            fvakdbAdapter.close();
        }

        showNewsNotification();

        // The PendingIntent re-targets this activity with SINGLE_TOP, so a tag scanned while it is
        // in front arrives through onNewIntent rather than starting a new instance. It must be
        // mutable because the NFC system adds the tag extras to it.
        mNfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        // Only NDEF_DISCOVERED intents whose data has this MIME type are dispatched here. A
        // malformed type would throw, and it is rethrown unchecked so the resume fails outright.
        IntentFilter ndef = new IntentFilter(
                NfcAdapter.ACTION_NDEF_DISCOVERED);
        try {
            ndef.addDataType("application/com.pelrabex");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("Could not add mime type", e);
        }
        mReadTagFilters = new IntentFilter[]{ndef};

        // Foreground dispatch may only be enabled while the activity is resumed; onPause disables
        // it again.
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mNfcPendingIntent,
                    mReadTagFilters, null);
        }

        // A payload "PL_ABC123" splits into ["PL", "ABC123"] and calls
        // insertActivationKey("ABC123", "PL"). "A_B_C" uses A and B and ignores C. "ABC" or an
        // empty payload gives a single part and the not-certified toast.
        if (gottenIntent != null && gottenIntent.getAction() != null &&
                gottenIntent.getAction().equals(NfcAdapter.ACTION_NDEF_DISCOVERED)) {

            NdefMessage[] messages = getNdefMessageFromIntent(getIntent());
            String asciiTxt = readRecordsFromMessage(messages);
            String[] parts = asciiTxt.split("_");

            if (parts.length < 2) {
                Toast.makeText(this, getString(R.string.not_cerified_tag), Toast.LENGTH_SHORT).show();
            } else {
                insertActivationKey(parts[1], parts[0]);
            }
        }

        // Clearing intent after usage
        if (gottenIntent != null) {
            // Dropping the action and storing the intent back through setIntent keeps a later
            // resume from seeing ACTION_NDEF_DISCOVERED again and inserting the same key twice.
            gottenIntent.setAction(null);
            setIntent(gottenIntent);
        }

    }

    @Override
    protected void onNewIntent(final Intent newIntent) {
        Log.i("WYWAL", "pelrabex onnewintent");
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(newIntent.getAction())) {
            NdefMessage[] messages = getNdefMessageFromIntent(newIntent);
            String asciiTxt = readRecordsFromMessage(messages);
            String[] parts = asciiTxt.split("_");
            if (parts.length < 2) {
                Toast.makeText(this, getString(R.string.not_cerified_tag), Toast.LENGTH_SHORT).show();
            } else {
                insertActivationKey(parts[1], parts[0]);
            }
        } else { Toast.makeText(this, getString(R.string.not_cerified_tag), Toast.LENGTH_SHORT).show(); }

        mNfcPendingIntent = null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onPause(){
        // Foreground dispatch has to be disabled before the activity leaves the foreground, or NFC
        // dispatch stays bound to a paused activity.
        super.onPause();
        mNfcPendingIntent = null;
        if (mNfcAdapter != null) { mNfcAdapter.disableForegroundDispatch(this); }
    }

    @Override
    protected void onDestroy() {
        // Resets the shared flags so the next instance re-reads the activation keys and captures
        // its launch intent again.
        super.onDestroy();
        CacheData.allowPaidVersion = false;
        CacheData.intentUsed = false;
        CacheData.iam = null;
    }

    /**
     * All dialogs in this activity use the tag "dialog", so only one is shown at a time. If none
     * is shown, the commit is an empty transaction.
     */
    private void closeNoNetworkConnectionDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
    }

    private void closeHelpDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
    }

    /**
     * The previous dialog is removed in the same transaction that show() adds and commits the new
     * one, so the two never overlap.
     */
    private void showHelpDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment MainHelpDialog = MainHelpDialogFragment.newInstance();
        MainHelpDialog.show(ft, "dialog");
    }

    private void showAboutDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment AboutDialog = AboutDialogFragment.newInstance();
        AboutDialog.show(ft, "dialog");
    }

    /**
     * Full-screen translucent dialog without a frame. The class is public and static with an empty
     * constructor so the framework can re-create it. Its close button calls closeHelpDialog, which
     * removes whichever fragment holds the "dialog" tag, and that is this dialog.
     */
    public static class AboutDialogFragment extends DialogFragment {
        public AboutDialogFragment() {
        }

        public static AboutDialogFragment newInstance() {
            AboutDialogFragment dialogFragment = new AboutDialogFragment();
            return dialogFragment;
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
            View view = inflater.inflate(R.layout.activity_pelrabex_about_dialog, container, false);

            Button button = view.findViewById(R.id.pelrabex_dialog_about_close_button);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PelraBex) getActivity()).closeHelpDialog();
                }
            });

            TextView tv = view.findViewById(R.id.scanthesyn_dialog_about_text_view);
            // LinkMovementMethod makes the links in the text clickable.
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }

    /**
     * Built like the about dialog, from the help layout, and closed through the same "dialog" tag
     * removal.
     */
    public static class MainHelpDialogFragment extends DialogFragment {
        public MainHelpDialogFragment() {
        }

        public static MainHelpDialogFragment newInstance() {
            MainHelpDialogFragment dialogFragment = new MainHelpDialogFragment();
            return dialogFragment;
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
            View view = inflater.inflate(R.layout.activity_pelrabex_help_dialog, container, false);

            Button button = view.findViewById(R.id.pelrabex_dialog_help_close_button);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PelraBex) getActivity()).closeHelpDialog();
                }
            });

            TextView tv = view.findViewById(R.id.pelrabex_dialog_help_text_view);
            tv.setMovementMethod(LinkMovementMethod.getInstance());

            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }

    /**
     * Theme 0 lets setStyle pick the default theme for STYLE_NO_FRAME. Its OK button removes the
     * fragment tagged "dialog".
     */
    public static class NoNetworkConnectionDialogFragment extends DialogFragment {
        public NoNetworkConnectionDialogFragment() {
        }

        public static NoNetworkConnectionDialogFragment newInstance() {
            NoNetworkConnectionDialogFragment dialogFragment = new NoNetworkConnectionDialogFragment();
            return dialogFragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int style = DialogFragment.STYLE_NO_FRAME;
            int theme = 0;
            setStyle(style, theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_sunaid_no_network_connection_dialog, container, false);

            Button button = view.findViewById(R.id.sunaid_dialog_no_network_connection_ok_button);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PelraBex) getActivity()).closeNoNetworkConnectionDialog();
                }
            });

            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }

    /**
     * Null on devices without NFC. The pending intent and filters are rebuilt on each resume, and
     * gottenIntent holds the intent captured once per activity life.
     */
    NfcAdapter mNfcAdapter;
    PendingIntent mNfcPendingIntent;
    IntentFilter[] mReadTagFilters;
    Intent gottenIntent;

    /**
     * Keys are first expired against the current time in seconds, then the new key is stored with
     * that time and the PARTNERS flavour. VALID and ACTIVATION both turn the paid version on and
     * dismiss any open "dialog" fragment. WRONG, EXPIRED and any other state turn it off, each
     * with its own toast.
     */
    private void insertActivationKey(String AppKey, String CountryCode) {
        long howRecentInteger = System.currentTimeMillis() / 1000;
        fvakdbAdapter.open();
        fvakdbAdapter.markasEXPIRED(howRecentInteger);
        FullVersionAppKeyDatabaseAdapter.KeyState keyState = fvakdbAdapter.insertFullAppVerKey(AppKey, CountryCode, System.currentTimeMillis() / 1000, "PARTNERS");
        switch (keyState) {
            case WRONG:
                CacheData.allowPaidVersion = false;
                Toast.makeText(this, getString(R.string.code_incorrect), Toast.LENGTH_SHORT).show();
                break;
            case VALID:
                CacheData.allowPaidVersion = true;
                CacheData.flavour = "PARTNERS";
                Toast.makeText(this, getString(R.string.app_activated), Toast.LENGTH_SHORT).show();
                closeHelpDialog();
                break;
            case EXPIRED:
                CacheData.allowPaidVersion = false;
                Toast.makeText(this, getString(R.string.code_expired), Toast.LENGTH_SHORT).show();
                break;
            case ACTIVATION:
                Toast.makeText(this, getString(R.string.app_activated), Toast.LENGTH_SHORT).show();
                CacheData.allowPaidVersion = true;
                CacheData.flavour = "PARTNERS";
                closeHelpDialog();
                break;
            default:
                CacheData.allowPaidVersion = false;
                Toast.makeText(this, getString(R.string.tag_not_recognized), Toast.LENGTH_SHORT).show();
                break;
        }
        fvakdbAdapter.close();
    }

    /**
     * Returns an empty array when the intent carries no NDEF extra. Entries that are not
     * NdefMessage stay null, which is why readRecordsFromMessage checks element 0 for null.
     */
    NdefMessage[] getNdefMessageFromIntent(Intent intent) {
        Parcelable[] rawMessage = intent
                .getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessage == null) {
            return new NdefMessage[0];
        }
        NdefMessage[] ndefMessage = new NdefMessage[rawMessage.length];
        for (int index = 0; index < rawMessage.length; index++) {
            if (rawMessage[index] instanceof NdefMessage) {
                ndefMessage[index] = (NdefMessage) rawMessage[index];
            }
        }
        return ndefMessage;
    }

    /**
     * Only the first record of the first message is read. Its whole payload is decoded as UTF-8,
     * and a missing message, record or payload returns "". UTF-8 is always supported, so the catch
     * leaves text as "" only in theory.
     */
    String readRecordsFromMessage(NdefMessage[] mMessages) {
        String text = "";
        if (mMessages == null || mMessages.length == 0 || mMessages[0] == null) {
            return text;
        }
        NdefMessage msg = mMessages[0];
        NdefRecord[] records = msg.getRecords();
        if (records == null || records.length == 0 || records[0] == null) {
            return text;
        }
        NdefRecord activeRecord = records[0];
        // gets payload
        byte[] payload = activeRecord.getPayload();
        if (payload == null) {
            return text;
        }

        try {
            text = new String(payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(this, "Message not converted to String", Toast.LENGTH_SHORT).show();
        }
        // record metadata is read but not used
        activeRecord.getId();
        activeRecord.getType();
        activeRecord.getTnf();
        return text;
    }

    /**
     * Uses the same single-slot "dialog" pattern as the other show methods, so it replaces any
     * dialog already shown.
     */
    private void showEnableNFCDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment Dialog = EnableNFCFragment.newInstance();
        Dialog.show(ft, "dialog");
    }

    /**
     * Has two buttons. Enable dismisses the dialog and opens the system NFC settings; close only
     * dismisses it.
     */
    public static class EnableNFCFragment extends DialogFragment {
        public EnableNFCFragment() {
        }

        public static EnableNFCFragment newInstance() {
            EnableNFCFragment dialogFragment = new EnableNFCFragment();
            return dialogFragment;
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
            View view = inflater.inflate(R.layout.activity_pelrabex_enable_nfc_dialog, container, false);

            Button button = view.findViewById(R.id.pelrabex_dialog_enable_nfc_button);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PelraBex) getActivity()).closeHelpDialog();
                    // Started from the fragment's own context after the dismissal is requested, so
                    // the user comes back to the main menu without the dialog.
                    Intent NFCsettings = new Intent(Settings.ACTION_NFC_SETTINGS);
                    startActivity(NFCsettings);
                }
            });

            button = view.findViewById(R.id.pelrabex_dialog_close_nfc_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((PelraBex) getActivity()).closeHelpDialog();
                }
            });

            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
    }
}
