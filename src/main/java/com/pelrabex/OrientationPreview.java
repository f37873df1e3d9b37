/*
 * Shows a live camera preview with an OpenGL overlay on which a horizon outline is scanned, the
 * sun's path for a chosen day is drawn, and the camera view angles and compass offset are
 * calibrated. onCreate builds the camera preview and wires every button; once the preview calls
 * back through doUpdateGUI, updateGUI adds the GL overlay on top and shows the horizon control
 * layer. Scanned points, location and calibration values live in the application object
 * GlobalState, which the static dialog fragments share to save horizons to HorizonsDatabaseAdapter
 * or load them from it. Every dialog uses the fragment tag "dialog", so opening one replaces any
 * other, and each close method removes whichever one is open. A separate group of methods projects
 * a stored snapshot onto a round sky map, reusing instance fields as scratch values.
 */
package com.pelrabex;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class OrientationPreview extends FragmentActivity {
    CameraManager mCameraManager;
    volatile PreviewSurface mPreviewSurface;
    /**
     * Static so the static nested dialog fragments can reach the overlay; it stays null until
     * updateGUI runs, so anything calling mGLSurface methods needs updateGUI to have run first.
     */
    private static volatile GLsurface mGLSurface;
    /**
     * Filled in onCreate from getApplication(); static so the nested static fragments read and
     * write the same GlobalState instance as the activity.
     */
    private static GlobalState CacheData;
    /**
     * Activity reference for anonymous listeners that need a Context, such as
     * ContextCompat.getColor in the magnetic calibration handlers.
     */
    private Context cont;

    //snapshot mapping
    private final int WRITE_EXTERNAL_REQUEST_CODE = 101;
    private double[] anglesForPhotoMapping = new double[6];
    /**
     * Target canvas of makeMapping, makeElevation and distortion; the round map is centred at
     * (promienKola, promienKola) = (250, 250) with radius 250, so it spans 0 to 500 and leaves a
     * 50-pixel margin on the right and bottom.
     */
    Bitmap snapshotsMapping = Bitmap.createBitmap(550, 550, Bitmap.Config.ARGB_8888);
    /**
     * Scratch points that the mapping loops overwrite for every sampled pixel instead of
     * allocating new ones, so two mapping methods must not run at the same time.
     */
    pair pairIn = new pair(0, 0, 0);
    pair pairOut = new pair(0, 0, 0);

    /**
     * Toggle state of the magnetic calibration button: false means the next press starts
     * calibration, true means the next press finishes it.
     */
    private boolean bfieldCalibrationPressed = false;

    /**
     * Set once updateGUI has added the GL overlay; doUpdateGUI checks it so repeated callbacks
     * from the preview never add a second overlay.
     */
    private volatile boolean GLsurfaceIsPresent = false;



    /**
     * Set from outside through the static setter; when true, one press on the view angle
     * calibration point button returns to the horizon layer and clears the flag again.
     */
    private static boolean hide_view_angle_calibration_buttons;
    private Resources res;
    private String[] monthsStringArray;
    /**
     * Holds today's date; the day button resets it and rolls it hour by hour while sampling,
     * whereas the month button works on monthTimeZone.
     */
    private CheckTimeZone currentTimeZone = new CheckTimeZone();
    /**
     * Starts at the 15th of the current month with time 0.0; each month button press steps it
     * seven days before sampling that day.
     */
    private CheckTimeZone monthTimeZone = new CheckTimeZone(currentTimeZone.getYear(), currentTimeZone.getMonth(), 15, 0.0);

    /**
     * new Handler() without a Looper binds to the Looper of the thread that loads the class; it is
     * handed to PreviewSurface together with doUpdateGUI.
     */
    private static Handler uiHandler = new Handler();

    /**
     * Passed to PreviewSurface in createCameraPreview; the guard lets only the first run build the
     * overlay, later runs do nothing.
     */
    private Runnable doUpdateGUI = new Runnable() {
        public void run() {
            if (!GLsurfaceIsPresent) {
                updateGUI();
            }
        }
    };

    /**
     * Static, so it can be called without an activity instance, and the value is shared by every
     * instance.
     */
    public static void set_hide_view_angle_calibration_buttons(boolean hide) {
        hide_view_angle_calibration_buttons = hide;
    }

    /**
     * Needs setContentView to have run, because it looks up R.id.camera_preview; the preview fills
     * that layout and the GL overlay is later added to the same layout above it.
     */
    private void createCameraPreview() {
        mCameraManager = (CameraManager) this.getSystemService(Context.CAMERA_SERVICE);
        // PreviewSurface gets the handler and doUpdateGUI so it can trigger updateGUI, which then
        // reads the preview's HVA and VVA fields.
        mPreviewSurface = new PreviewSurface(this, mCameraManager, uiHandler, doUpdateGUI);
        RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        previewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        previewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mPreviewSurface.setLayoutParams(previewLayoutParams);
        RelativeLayout layoutCameraPreview = (RelativeLayout) findViewById(R.id.camera_preview);
        layoutCameraPreview.addView(mPreviewSurface);
    }

    /**
     * Builds the GL overlay from the view angles PreviewSurface reports. They are accepted only
     * when both lie strictly between 0 and 180 and the horizontal one is larger: HVA 60 with VVA
     * 45 passes, HVA 45 with VVA 60 fails and falls back to 54 and 43, and the calibration dialog
     * is shown. It ends by showing layer 0 and marking the overlay present.
     */
    private void updateGUI() {
        PackageManager packageManager = getPackageManager();
        boolean gyroscopePresent = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
        boolean compassPresent = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        WindowManager wm = (WindowManager) this.getSystemService(this.WINDOW_SERVICE);
        // getRotation returns the screen rotation as one of the Surface.ROTATION_* constants; it
        // is passed on to GLsurface unchanged.
        int orientation = wm.getDefaultDisplay().getRotation();
        RelativeLayout layoutGLSurface = (RelativeLayout) findViewById(R.id.camera_preview);
        float hva = mPreviewSurface.HVA;
        float vva = mPreviewSurface.VVA;
        boolean calibrate_view_angle = true;
        if (hva < 180f && vva < 180f && hva > vva && hva > 0f && vva > 0f) {
            calibrate_view_angle = false;
            mGLSurface = new GLsurface(this, GLsurface.getNewWidth(), GLsurface.getNewHeight(), hva, vva, gyroscopePresent, orientation, CacheData);
        } else {
            // default view angles when the camera does not report usable ones
            mGLSurface = new GLsurface(this, GLsurface.getNewWidth(), GLsurface.getNewHeight(), 54f, 43f, gyroscopePresent, orientation, CacheData);
        }
        // setZOrderMediaOverlay places this surface above the camera preview surface in the same
        // window, so the overlay draws over the picture.
        mGLSurface.setZOrderMediaOverlay(true);
        RelativeLayout.LayoutParams GLsurfaceParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        GLsurfaceParams.addRule(RelativeLayout.CENTER_VERTICAL);
        GLsurfaceParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mGLSurface.setLayoutParams(GLsurfaceParams);
        layoutGLSurface.addView(mGLSurface);
        show_menu(0);
        GLsurfaceIsPresent = true;
        // The calibration dialog opens only after the overlay exists, because its calibrate button
        // calls mGLSurface.newViewAngle.
        if (calibrate_view_angle) {
            showViewAngleCalibrationDialog();
        }
    }

    /**
     * INVISIBLE keeps each layer's space in the layout, unlike GONE, so switching layers does not
     * reflow the screen.
     */
    private void hide_layers() {
        ScrollView horizon_layer = (ScrollView) findViewById(R.id.horizon_layer);
        ScrollView camcalib_layer = (ScrollView) findViewById(R.id.camcalib_layer);
        ScrollView compass_layer = (ScrollView) findViewById(R.id.compass_layer);
        horizon_layer.setVisibility(View.INVISIBLE);
        camcalib_layer.setVisibility(View.INVISIBLE);
        compass_layer.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides all three layers, then shows one chosen by state % 6: 0 is the horizon layer, 4 camera
     * calibration, 5 compass calibration. Values 1, 2 and 3, or 7 after the modulo, match no case
     * and leave every layer hidden.
     */
    private void show_menu(int state) {
        hide_layers();
        switch (state % 6) {
            case 0:
                ScrollView horizon_layer = (ScrollView) findViewById(R.id.horizon_layer);
                horizon_layer.setVisibility(View.VISIBLE);
                break;

            case 4:
                ScrollView camcalib_layer = (ScrollView) findViewById(R.id.camcalib_layer);
                camcalib_layer.setVisibility(View.VISIBLE);
                break;

            case 5:
                ScrollView compass_layer = (ScrollView) findViewById(R.id.compass_layer);
                compass_layer.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Registers the preview as callback of its surface holder again; this pairs with
        // removeCallback in onDestroy.
        mPreviewSurface.getHolder().addCallback(mPreviewSurface);

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {

        // Before pausing, copies the overlay's current horizon points into every list of
        // scannedHorizonVectors, replacing their old contents, and marks the horizon done, keeping
        // the outline in GlobalState. With two lists and 30 points, each list ends with the same
        // 30 vectors.
        for (int i = 0; i < CacheData.scannedHorizonVectors.size(); i++) {
            CacheData.scannedHorizonVectors.get(i).clear();
            for (int j = 0; j < GLsurface.getHorizonVectors().size(); j++) {
                CacheData.scannedHorizonVectors.get(i).add(GLsurface.getHorizonVectors().get(j));
            }
        }
        CacheData.horizonDone = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the holder callback before teardown, matching the addCallback in onRestart.
        mPreviewSurface.getHolder().removeCallback(mPreviewSurface);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // CacheData is set first because every listener and dialog below reads it.
        CacheData = (GlobalState) getApplication();
        cont = this;
        PackageManager packageManager = getPackageManager();
        boolean compassPresent = packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
        // The dialog is shown before the layout is set; its close button ends the activity through
        // closeNoCompassDialog.
        if (!compassPresent) {
            showNoCompassDialog();
        }
        setContentView(R.layout.activity_orientation_preview);
        res = getResources();
        // createCameraPreview must follow setContentView, as it finds the preview container by id.
        createCameraPreview();
        monthsStringArray = res.getStringArray(R.array.month_array_string);

        ImageButton snapshot_button;
        snapshot_button = (ImageButton) findViewById(R.id.button2);
        // button2 drops the last scanned horizon point and clears matrixCalculated in GlobalState.
        snapshot_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GLsurface.remove_last_horizon_point();
                CacheData.matrixCalculated = false;
            }
        });

        final CorcleProgressView monthbtn;
        monthbtn = (CorcleProgressView) findViewById(R.id.orientation_preview_circle_month_progress);
        // Month button: steps monthTimeZone seven days, updates the label and circle progress,
        // then samples the sun over that day, so repeated presses move the drawn track one week at
        // a time.
        monthbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The previous track is cleared before new points are added, so tracks never pile
                // up.
                GLsurface.clearSunTrack();
                monthTimeZone.roll(Calendar.DATE, 7);
                TextView textView = null;
                textView = (TextView) findViewById(R.id.orientation_preview_sun_layer_textview);
                // getMonth is used as 1-based here: month 1 maps to index 0 of month_array_string.
                textView.setText(monthsStringArray[monthTimeZone.getMonth() - 1]);
                // Percentage of the month passed: day 15 of a 30-day month gives 100 * 15 / 30 =
                // 50, and the last day gives 100.
                monthbtn.progressValue((int) ((float) (100 * monthTimeZone.getDay()) / monthTimeZone.lastDayOfMonth()));

                Sunpos currentSunPosition;

                float[] sunCoords = new float[3];
                float sunSize = (float) 1.0;

                // 25 samples one hour apart: each pass builds a Sunpos for the current date, time,
                // zone offset and stored location, and turns its zenith and azimuth into a point.
                for (int j = 0; j < 25; j++) {
                    currentSunPosition = new Sunpos(monthTimeZone.getYear(), monthTimeZone.getMonth(), monthTimeZone.getDay(), monthTimeZone.getTimeDec(), monthTimeZone.get_time_zone_offset(), CacheData.latitude, CacheData.longitude);
                    currentSunPosition.logSunEphem();
                    currentSunPosition.logSunpos();
                    double zenith = currentSunPosition.getZenith();
                    double azimuth = currentSunPosition.getAzimuth();
                    // Zenith and azimuth in radians become a point on a sphere of radius 10:
                    // zenith 0 gives (0, 0, 10) overhead, and zenith pi/2 with azimuth 0 gives (0,
                    // 10, 0) on the horizon.
                    sunCoords[0] = (float) (10 * Math.sin(zenith) * Math.sin(azimuth));
                    sunCoords[1] = (float) (10 * Math.sin(zenith) * Math.cos(azimuth));
                    sunCoords[2] = (float) (10 * Math.cos(zenith));
                    // Each point is stored with its decimal time and a fixed size of 1.
                    GLsurface.setSunPoint(sunCoords, (float) monthTimeZone.getTimeDec(), sunSize);
                    // The last sample skips the roll, so the hour is moved 24 times, not 25.
                    if (j < 24) {
                        monthTimeZone.roll(Calendar.HOUR_OF_DAY, 1);
                    }
                }
                // After sampling, the date is rolled back by one day.
                monthTimeZone.roll(Calendar.DATE, -1);

                // Both calls run only after all setSunPoint calls, once the full set of points is
                // in place.
                GLsurface.correctSunCrossings();
                GLsurface.setFinishedSunTrajectory();

            }
        });
        // The initial label and progress show the current date before any button is pressed.
        TextView textView = null;
        textView = (TextView) findViewById(R.id.orientation_preview_sun_layer_textview);
        textView.setText(monthsStringArray[currentTimeZone.getMonth() - 1]);
        monthbtn.progressValue((int) ((float) (100 * currentTimeZone.getDay()) / currentTimeZone.lastDayOfMonth()));

        final ImageButton daybtn;
        daybtn = (ImageButton) findViewById(R.id.button1);
        // Day button: resets both time zones to today with a zero time value, draws today's track
        // with the same 25-sample loop as the month button, then marks the sun's present position
        // and shows the track.
        daybtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GLsurface.clearSunTrack();

                Sunpos currentSunPosition;

                float[] sunCoords = new float[3];
                float sunSize = 1;
                currentTimeZone.setup_time(currentTimeZone.getYear(), currentTimeZone.getMonth(), currentTimeZone.getDay(), 0);
                // monthTimeZone is reset too, so the next month press steps seven days from today.
                monthTimeZone.setup_time(currentTimeZone.getYear(), currentTimeZone.getMonth(), currentTimeZone.getDay(), 0);
                TextView textView = null;
                textView = (TextView) findViewById(R.id.orientation_preview_sun_layer_textview);
                textView.setText(monthsStringArray[currentTimeZone.getMonth() - 1]);
                monthbtn.progressValue((int) ((float) (100 * currentTimeZone.getDay()) / currentTimeZone.lastDayOfMonth()));
                for (int j = 0; j < 25; j++) {
                    currentSunPosition = new Sunpos(currentTimeZone.getYear(), currentTimeZone.getMonth(), currentTimeZone.getDay(), currentTimeZone.getTimeDec(), currentTimeZone.get_time_zone_offset(), CacheData.latitude, CacheData.longitude);
                    currentSunPosition.logSunEphem();
                    currentSunPosition.logSunpos();
                    double zenith = currentSunPosition.getZenith();
                    double azimuth = currentSunPosition.getAzimuth();
                    sunCoords[0] = (float) (10 * Math.sin(zenith) * Math.sin(azimuth));
                    sunCoords[1] = (float) (10 * Math.sin(zenith) * Math.cos(azimuth));
                    sunCoords[2] = (float) (10 * Math.cos(zenith));
                    GLsurface.setSunPoint(sunCoords, (float) currentTimeZone.getTimeDec(), sunSize);
                    if (j < 24) {
                        currentTimeZone.roll(Calendar.HOUR_OF_DAY, 1);
                    }
                }

                GLsurface.correctSunCrossings();
                GLsurface.setFinishedSunTrajectory();

                // currentTimeZone is rolled back a day after its hourly rolls; the position marker
                // below uses a fresh CheckTimeZone for the present moment instead.
                currentTimeZone.roll(Calendar.DATE, -1);
                CheckTimeZone nowTimeZone = new CheckTimeZone();
                Sunpos currentSunPos = new Sunpos(nowTimeZone.getYear(), nowTimeZone.getMonth(), nowTimeZone.getDay(), nowTimeZone.getTimeDec(), nowTimeZone.get_time_zone_offset(), CacheData.latitude, CacheData.longitude);
                currentSunPos.logSunEphem();
                currentSunPos.logSunpos();
                // 57.295776 is 180 / pi, turning radians into degrees; the zenith becomes 180
                // minus its degrees, so a zenith of pi/3 (60 degrees) gives 120, and the azimuth
                // is negated.
                float zenith = 180f - 57.295776f * (float) currentSunPos.getZenith();
                float azimuth = -57.295776f * (float) currentSunPos.getAzimuth();
                mGLSurface.setSunPozition(azimuth, zenith);
                mGLSurface.showSunTrack();

            }
        });

        ImageButton finish_button;
        finish_button = (ImageButton) findViewById(R.id.button3);
        // button3 copies the current horizon into the first list only, then opens the save dialog;
        // MyDialogFragment reads that list's size in its onCreate, so the copy must come first.
        finish_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CacheData.scannedHorizonVectors.get(0).clear();
                for (int i = 0; i < GLsurface.getHorizonVectors().size(); i++) {
                    CacheData.scannedHorizonVectors.get(0).add(GLsurface.getHorizonVectors().get(i));
                }
                showSaveHorizonDialog();
            }
        });

        ImageButton clear_button;
        clear_button = (ImageButton) findViewById(R.id.orientation_preview_clear_button);
        clear_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clears both the stored copy in GlobalState and the points shown on the overlay.
                CacheData.clearHorizon();
                mGLSurface.clearHorizon();
            }
        });

        // Camera calibration button
        ImageButton camera_calibration_button;
        camera_calibration_button = (ImageButton) findViewById(R.id.orientation_preview_camera_calibration_button);
        camera_calibration_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the camera calibration layer and starts a new view angle measurement on
                // the overlay.
                show_menu(4);
                mGLSurface.newViewAngle();

            }
        });


        // Compass calibration layer with the current sun position
        ImageButton compass_calibration_button;
        compass_calibration_button = (ImageButton) findViewById(R.id.orientation_preview_compass_calibration_button);
        compass_calibration_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_menu(5);
                // A fresh CheckTimeZone for the present moment; this local hides the field, so the
                // field's rolled date is neither read nor changed.
                CheckTimeZone currentTimeZone;
                currentTimeZone = new CheckTimeZone();
                Sunpos currentSunPos = new Sunpos(currentTimeZone.getYear(), currentTimeZone.getMonth(), currentTimeZone.getDay(), currentTimeZone.getTimeDec(), currentTimeZone.get_time_zone_offset(), CacheData.latitude, CacheData.longitude);
                currentSunPos.logSunEphem();
                currentSunPos.logSunpos();
                float zenith = 180f - 57.295776f * (float) currentSunPos.getZenith();
                float azimuth = -57.295776f * (float) currentSunPos.getAzimuth();
                mGLSurface.setSunPozition(azimuth, zenith);
                // Puts the sun marker at its current position and hides the day track while the
                // compass is calibrated.
                mGLSurface.hideSunTrack();
            }
        });


        ImageButton view_angle_calibration_point_button;
        view_angle_calibration_point_button = (ImageButton) findViewById(R.id.orientation_preview_view_angle_calibration_point);
        view_angle_calibration_point_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press calls newViewAngle; the static flag, when set from outside, returns
                // to the horizon layer once and is then cleared.
                mGLSurface.newViewAngle();
                if (hide_view_angle_calibration_buttons) {
                    show_menu(0);
                    hide_view_angle_calibration_buttons = false;
                }
            }
        });

        ImageButton view_angle_calibration_cancel_button;
        view_angle_calibration_cancel_button = (ImageButton) findViewById(R.id.orientation_preview_view_angle_calibration_cancel);
        view_angle_calibration_cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel resets the overlay's calibration toggle and goes back to the horizon
                // layer.
                mGLSurface.resetToggleViewAngleCalibration();
                show_menu(0);
            }
        });

        Button finish_button1;
        finish_button1 = (Button) findViewById(R.id.orientation_preview_finish_button);
        finish_button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same copy as onPause: every list in scannedHorizonVectors gets the overlay's
                // points, horizonDone is set, and the activity closes.
                for (int i = 0; i < CacheData.scannedHorizonVectors.size(); i++) {
                    CacheData.scannedHorizonVectors.get(i).clear();
                    for (int j = 0; j < GLsurface.getHorizonVectors().size(); j++) {
                        CacheData.scannedHorizonVectors.get(i).add(GLsurface.getHorizonVectors().get(j));
                    }
                }
                CacheData.horizonDone = true;
                OrientationPreview.this.finish();
            }
        });

        ImageButton load_button;
        load_button = (ImageButton) findViewById(R.id.orientation_preview_load_button);
        load_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadHorizonDialog();
            }
        });


        ImageButton help_button;
        help_button = (ImageButton) findViewById(R.id.orientation_preview_help_button);
        help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHelpDialog();
            }
        });


        ImageButton camcalib_help_button;
        camcalib_help_button = (ImageButton) findViewById(R.id.orientation_preview_view_angle_calibration_help_button);
        camcalib_help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCamcalibHelpDialog();
            }
        });

        ImageButton magcalib_help_button;
        magcalib_help_button = (ImageButton) findViewById(R.id.orientation_preview_compass_calibration_help_button);
        magcalib_help_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMagcalibHelpDialog();
            }
        });

        final ImageButton calibrateBfield;
        calibrateBfield = (ImageButton) findViewById(R.id.orientation_preview_calibrate_magnetic_sensor);
        // Acts on ACTION_DOWN only; every event is consumed by returning true, so one press
        // toggles calibration on and the next toggles it off.
        calibrateBfield.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The old state is read before it is set to true, so this press branches
                        // on whether calibration was already running.
                        boolean pressed = bfieldCalibrationPressed;
                        bfieldCalibrationPressed = true;
                        if (!pressed) {
                            v.setBackgroundColor(ContextCompat.getColor(cont, R.color.pure_white));

                            vector3D sunpositionVec = new vector3D();
                            // clone copies the array, so the overlay's own values stay untouched;
                            // elements 2, 6 and 10, each scaled by -10, form the vector whose
                            // getRadPhi starts the calibration.
                            float[] sunpositionvals = GLsurface.getAverageValues().clone();
                            sunpositionVec.x = (-10) * sunpositionvals[2];
                            sunpositionVec.y = (-10) * sunpositionvals[6];
                            sunpositionVec.z = (-10) * sunpositionvals[10];

                            GLsurface.toggleCalibrationOn(sunpositionVec.getRadPhi());

                        } else {
                            // Second press: stops calibration, applies the measured phi change to
                            // the overlay only when it is nonzero, and stores the overlay's total
                            // in deltaPhiTotal, which saveCurrentHorizon writes as Boffset.
                            v.setBackgroundColor(ContextCompat.getColor(cont, R.color.transparent));
                            GLsurface.toggleCalibrationOff();
                            float diff = GLsurface.getDeltaOfPhi();
                            if (diff != 0) mGLSurface.setUpDeltaPhi(diff);
                            float total_diff = mGLSurface.getTotalDeltaOfPhi();
                            CacheData.deltaPhiTotal = total_diff;
                            // The flag is reset last, so the next press starts a new calibration.
                            OrientationPreview.this.show_menu(0);
                            bfieldCalibrationPressed = false;
                        }
                        break;
                    }
                }
                return true;
            }
        });

        ImageButton calibrateBfieldCancel;
        calibrateBfieldCancel = (ImageButton) findViewById(R.id.orientation_preview_calibrate_magnetic_sensor_cancel);
        calibrateBfieldCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel resets the button look and state and stops calibration without reading or
                // applying any phi change, so deltaPhiTotal keeps its old value.
                calibrateBfield.setBackgroundColor(ContextCompat.getColor(cont, R.color.transparent));
                bfieldCalibrationPressed = false;
                GLsurface.toggleCalibrationOff();
                OrientationPreview.this.show_menu(0);
            }
        });




    }

    /**
     * Without storage permission it only requests it, and the snapshot is then taken in
     * onRequestPermissionsResult; with permission it records the mapping angles before taking the
     * snapshot.
     */
    private void snapshot() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_EXTERNAL_REQUEST_CODE);
        } else {
            mGLSurface.takeAnglesForPhotoMapping();
            mPreviewSurface.takeSnapshot();
        }
    }

    /**
     * Reads snapshot.jpg from the app's external files directory, maps it onto the round sky map
     * through makeMapping and writes the result as snapshot_2.png beside it. View angles arrive in
     * degrees and are turned into radians here.
     */
    private void rotate_bitmap3(double fi, double theta, double rho, double ksi, double hva, double vva) {
        // ksi_deg takes theta in degrees before theta is overwritten three lines below, so this
        // step must stay first.
        float ksi_deg = (float) (theta * 180 / Math.PI);
        hva = hva * Math.PI / 180;
        vva = vva * Math.PI / 180;
        // theta is rebuilt from rho as -(acos(rho) - pi/2): rho 1 gives pi/2, and rho 0 gives 0.
        theta = Math.acos(rho);
        theta -= Math.PI / 2;
        theta *= -1;
        // A positive incoming ksi becomes -(theta + pi), otherwise ksi becomes theta; theta 0 with
        // ksi 0.3 gives -pi.
        ksi = 0 < ksi ? -1 * (theta + Math.PI) : theta;

        File imgDir;
        File img;

        File sdCard = cont.getExternalFilesDir(null);
        imgDir = new File(sdCard.toString());
        img = new File(imgDir, "/snapshot.jpg");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The file must exist and decode: decodeFile returns null otherwise, and the next line
        // needs a bitmap.
        Bitmap bmpOrg = BitmapFactory.decodeFile(img.getAbsolutePath(), options);
        bmpOrg.setHasAlpha(true);

        makeMapping(bmpOrg, hva, vva, fi, ksi_deg, ksi);

        File sdCard2 = new File(sdCard.toString());
        File image_2 = new File(sdCard2, "/snapshot_2.png");

        try (FileOutputStream fout = new FileOutputStream(image_2)) {
            // PNG is lossless, so the quality value 85 has no effect; try-with-resources closes
            // the stream even when writing fails, and failures are only printed.
            snapshotsMapping.compress(Bitmap.CompressFormat.PNG, 85, fout);
            fout.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    /**
     * Mutable point reused for every pixel: x and y hold either pixel coordinates (pairIn) or
     * computed map coordinates (pairOut), and col holds the pixel color.
     */
    private class pair {
        double x;
        double y;
        int col;

        pair(double x, double y, int col) {
            this.x = x;
            this.y = y;
            this.col = col;
        }

        void set(double x, double y, int col) {
            this.x = x;
            this.y = y;
            this.col = col;
        }
    }

    /**
     * Turns pairIn's pixel position into two angles measured from the image centre: the centre
     * pixel gives 0 and 0, and the left edge on the centre row gives a horizontal angle of -hva/2.
     * Results go to phiPoint, thetaPoint and pairOut.
     */
    private void transform2(double piksel_x, double piksel_y, double fi, double hva, double vva) {
        phiPoint = Math.atan(Math.cos(pairIn.y * vva / piksel_y - vva / 2) * Math.tan(pairIn.x * hva / piksel_x - hva / 2));
        thetaPoint = Math.atan(Math.cos(pairIn.x * hva / piksel_x - hva / 2) * Math.tan(vva / 2 - pairIn.y * vva / piksel_y));

        pairOut.set(phiPoint, thetaPoint, pairIn.col);
    }

    /**
     * Adds pi_y to the point's elevation thetaZero and recomputes fiAngle and thetaAngle from the
     * shifted value, leaving both for the caller.
     */
    private void rotateElevation(double pi_y) {

        // thetaZero comes from a square root and so is never negative; the next line puts back the
        // sign of thetaPoint.
        thetaZero = Math.sqrt(Math.atan(Math.tan(thetaPoint) * Math.tan(thetaPoint) * (Math.tan(phiPoint) * Math.tan(phiPoint) + 1) / (1 - Math.tan(thetaPoint) * Math.tan(thetaPoint) * Math.tan(phiPoint) * Math.tan(phiPoint))));
        if (thetaPoint < 0) thetaZero *= -1;

        fiAngle = Math.atan(Math.tan(phiPoint) / Math.cos(thetaZero + pi_y));
        thetaAngle = Math.atan(Math.cos(Math.atan(Math.tan(phiPoint) / Math.cos(thetaZero + pi_y))) * Math.tan(thetaZero + pi_y));
        // atan cannot return more than pi/2, so a shifted elevation beyond pi/2 gets pi added.
        if (thetaZero + pi_y > Math.PI / 2) {
            thetaAngle += Math.PI;
        }
    }

    /**
     * Maps pairIn directly to a point on the round map for a camera pitched by fi, with the map
     * centre at (promienKola, promienKola).
     */
    private void transform(double piksel_x, double piksel_y, double fi, double hva, double vva) {
        phiPoint = Math.atan(Math.cos(pairIn.y * vva / piksel_y - vva / 2) * Math.tan(pairIn.x * hva / piksel_x - hva / 2));

        // When this cosine is exactly zero the ratio is undefined, so fiAngle is set to plus or
        // minus pi/2 by which side of the centre the pixel lies on.
        if (Math.cos(Math.PI / 2 - fi + vva / 2 - pairIn.y * vva / piksel_y) != 0)
            fiAngle = Math.atan(Math.tan(phiPoint) / Math.cos(Math.PI / 2 - fi + vva / 2 - pairIn.y * vva / piksel_y));

        else {
            if (pairIn.x * hva / piksel_x - hva / 2 >= 0) fiAngle = Math.PI / 2;
            if (pairIn.x * hva / piksel_x - hva / 2 < 0) fiAngle = -1.0 * Math.PI / 2;
        }

        rhoAngle = Math.PI / 2 - Math.atan(Math.cos(fiAngle) * Math.tan(Math.PI / 2 - fi + vva / 2 - pairIn.y * vva / piksel_y));
        // Keeps rhoAngle below pi/2 by subtracting pi; exactly pi/2 becomes -pi/2.
        if (rhoAngle >= Math.PI / 2) rhoAngle -= Math.PI;
        // The radius grows linearly with the angle: rhoAngle pi/2 gives 250, the rim, and 0 gives
        // the centre.
        rhoRadius = promienKola * 2 / Math.PI * rhoAngle;

        // sin goes to x and cos to y, so fiAngle 0 points straight down from the centre, since
        // bitmap y grows downward.
        pairOut.set((promienKola + rhoRadius * Math.sin(fiAngle)), (promienKola + 1 * rhoRadius * Math.cos(fiAngle)), pairIn.col);
    }

    /**
     * Main mapping used by rotate_bitmap3: for every second pixel in each direction, a quarter of
     * all pixels, it finds the pixel's viewing direction, turns it by ksi_rad, tilts it by pi_y
     * and draws its color at the matching point of snapshotsMapping. The canvas is also rotated by
     * ksi degrees about the map centre.
     */
    private void makeMapping(Bitmap bitmap, double hva, double vva, double fi, float ksi, double ksi_rad) {

        // pi_y is the tilt measured from the vertical: fi = pi/2 gives 0.
        double pi_y = Math.PI / 2 - fi;

        int piksel_x = bitmap.getWidth();
        int piksel_y = bitmap.getHeight();
        Canvas canvas = new Canvas(snapshotsMapping);
        canvas.save();
        // The rotation about (250, 250) applies to every point drawn before restore; the blue
        // outline drawn after restore is not rotated.
        canvas.rotate(ksi, (float) promienKola, (float) promienKola);
        Paint paint = new Paint();

        // Half the pixels per radian of horizontal view: 1000 pixels with hva 1 rad gives 500.
        // makeElevation reads this field, so a method that sets it must run first.
        distorted_bitmap_radius = (piksel_x / hva) / 2;

        for (int x = 0; x < piksel_x; x += 2) {
            for (int y = 0; y < piksel_y; y += 2) {
                int color = bitmap.getPixel(x, y);
                paint.setColor(color);
                pairIn.set(x, y, color);

                // Horizontal and vertical angles of the pixel from the image centre, each from its
                // pixel offset scaled by tan of a half view angle; the centre pixel gives 0 and 0.
                phiZero = Math.atan((pairIn.x - piksel_x / 2.0) / (piksel_y / 2.0) * Math.tan(vva / 2));
                thetaZero = Math.atan((piksel_y / 2.0 - pairIn.y) / (piksel_x / 2.0) * Math.tan(hva / 2));

                // atan only spans -pi/2 to pi/2; the next lines add pi when phiZero is negative,
                // or 2 pi when only thetaZero is negative, putting ksiZero in the range 0 to 2 pi.
                ksiZero = Math.atan(Math.tan(Math.PI / 2 - phiZero) / Math.tan(Math.PI / 2 - thetaZero));

                if (phiZero < 0) ksiZero += Math.PI;
                else if (thetaZero < 0) ksiZero += (2 * Math.PI);

                // Within pi/4 of 0 or pi, alphaZero comes from phiZero through cos(ksiZero),
                // elsewhere from thetaZero through cos(pi/2 - ksiZero); either way the cosine
                // factor stays at least about 0.707.
                if ((ksiZero <= 5 * Math.PI / 4 && ksiZero >= 3 * Math.PI / 4) || (ksiZero <= Math.PI / 4 || ksiZero >= 7 * Math.PI / 4))
                    alphaZero = Math.atan(Math.cos(ksiZero) * Math.tan(Math.PI / 2 - phiZero));
                else
                    alphaZero = Math.atan(Math.cos(Math.PI / 2 - ksiZero) * Math.tan(Math.PI / 2 - thetaZero));

                // Wraps ksiZero + ksi_rad into 0 to 2 pi: ksiZero 0.5 with ksi_rad -1 becomes 0.5
                // + 2 pi - 1, about 5.78.
                if (ksiZero + ksi_rad < 0) ksizero_plus_deltaksi = ksiZero + 2 * Math.PI + ksi_rad;
                else if (ksiZero + ksi_rad > 2 * Math.PI)
                    ksizero_plus_deltaksi = ksiZero + ksi_rad - 2 * Math.PI;
                else ksizero_plus_deltaksi = ksiZero + ksi_rad;

                phiOne = Math.PI / 2 - Math.atan(Math.tan(alphaZero) / Math.cos(ksizero_plus_deltaksi));
                thetaOne = Math.PI / 2 - Math.atan(Math.tan(alphaZero) / Math.cos(Math.PI / 2 - ksizero_plus_deltaksi));
                // Shifts phiOne by pi in the left half (between pi/2 and 3 pi/2) and thetaOne by
                // pi in the lower half (between pi and 2 pi), which atan alone cannot distinguish.
                if (ksizero_plus_deltaksi > Math.PI / 2 && ksizero_plus_deltaksi < 3 * Math.PI / 2)
                    phiOne -= Math.PI;
                if (ksizero_plus_deltaksi > Math.PI && ksizero_plus_deltaksi < 2 * Math.PI)
                    thetaOne -= Math.PI;

                tanPhip = Math.cos(thetaOne) * Math.tan(phiOne);
                fiAngle = Math.atan(tanPhip / Math.cos(thetaOne + pi_y));
                // When the tilted elevation thetaOne + pi_y lies between pi/2 and pi, fiAngle
                // moves by pi, up or down by the sign of tanPhip, into the opposite half-plane.
                if (thetaOne + pi_y > Math.PI / 2 && thetaOne + pi_y < Math.PI && tanPhip >= 0)
                    fiAngle += Math.PI;
                if (thetaOne + pi_y > Math.PI / 2 && thetaOne + pi_y < Math.PI && tanPhip < 0)
                    fiAngle -= Math.PI;

                thetaAngle = Math.atan(Math.cos(fiAngle) * Math.tan(thetaOne + pi_y));
                // Map radius from elevation: thetaAngle pi/2 lands at the centre, and 0 lands 250
                // out on the rim.
                rhoRadius = promienKola * 2 / Math.PI * (Math.PI / 2 - thetaAngle);

                pairOut.set(promienKola + rhoRadius * Math.sin(fiAngle), promienKola + 1 * rhoRadius * Math.cos(fiAngle), color);

                canvas.drawPoint((float) pairOut.x, (float) pairOut.y, paint);

            }
        }
        canvas.restore();
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        // The outline is drawn after restore, so it stays unrotated, with the same centre and
        // radius as the map.
        canvas.drawCircle(250f, 250f, 250f, paint);
    }

    double fiAngle;
    double thetaAngle;
    double rhoAngle;
    double rhoRadius;
    double promienKola = 250;
    double phiPoint, thetaPoint, thetaZero, phiZero, ksiZero, alphaZero, phiOne, thetaOne, tanPhip, ksizero_plus_deltaksi;
    double distorted_bitmap_radius;

    /**
     * Builds a half-size image: every second pixel is moved by transform2 to dpi times its two
     * angles, offset by a quarter of the source size so the centre pixel lands at the centre of
     * the new bitmap. It also stores dpi in distorted_bitmap_radius for makeElevation.
     */
    private Bitmap makeDistortion(Bitmap bitmap, double hva, double vva) {
        int piksel_x = bitmap.getWidth();
        int piksel_y = bitmap.getHeight();
        Bitmap pictureBitmap = Bitmap.createBitmap(piksel_x / 2, piksel_y / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pictureBitmap);
        Paint paint = new Paint();
        double dpi = (piksel_x / hva) / 2;
        distorted_bitmap_radius = dpi;
        for (int x = 0; x < piksel_x; x += 2) {
            for (int y = 0; y < piksel_y; y += 2) {
                int color = bitmap.getPixel(x, y);
                paint.setColor(color);
                pairIn.set(x, y, color);
                transform2(piksel_x, piksel_y, 0.0, hva, vva);
                canvas.drawPoint((float) ((dpi * pairOut.x + piksel_x / 4.0)), (float) ((dpi * pairOut.y + piksel_y / 4.0)), paint);
            }
        }
        return pictureBitmap;
    }

    /**
     * Draws every pixel, step 1 unlike the other loops, of an image from makeDistortion onto
     * snapshotsMapping: pixel offsets divided by distorted_bitmap_radius give angles,
     * rotateElevation tilts them by pi/2 - fi, and the canvas is rotated by ksi converted from
     * radians to degrees.
     */
    private void makeElevation(Bitmap bitmap, double fi, double ksi, double ksi_rad, double hva, double vva) {
        // hva and vva do not needed to calculate in this case (use distorted_bitmap_radius)
        int piksel_x = bitmap.getWidth();
        int piksel_y = bitmap.getHeight();
        // dpi must be the value makeDistortion stored for this same image, or every angle is
        // scaled wrongly.
        double dpi = distorted_bitmap_radius;
        Paint paint = new Paint();
        Canvas canvas = new Canvas(snapshotsMapping);
        canvas.save();
        canvas.rotate((float) (180 * ksi / Math.PI), (float) promienKola, (float) promienKola);
        for (int x = 0; x < piksel_x; x++) {
            for (int y = 0; y < piksel_y; y++) {
                int color = bitmap.getPixel(x, y);
                paint.setColor(color);
                phiPoint = (x - piksel_x / 2.0) / dpi;
                thetaPoint = (y - piksel_y / 2.0) / dpi;
                rotateElevation(Math.PI / 2 - fi);
                rhoRadius = promienKola * 2 / Math.PI * (Math.PI / 2 - thetaAngle);
                pairOut.set(promienKola + rhoRadius * Math.sin(fiAngle), promienKola + 1 * rhoRadius * Math.cos(fiAngle), color);
                canvas.drawPoint((float) (pairOut.x), (float) (pairOut.y), paint);
            }
        }
        canvas.restore();
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        canvas.drawCircle(250f, 250f, 250f, paint);
    }

    /**
     * Same drawing as makeMapping but through transform, which handles only the pitch fi; ksi
     * comes in radians and is converted to degrees for the canvas rotation.
     */
    private void distortion(Bitmap bitmap, double fi, double ksi, double ksi_rad, double hva, double vva) {
        Canvas canvas = new Canvas(snapshotsMapping);
        canvas.save();
        canvas.rotate((float) (180 * ksi / Math.PI), (float) promienKola, (float) promienKola);
        int piksel_x = bitmap.getWidth();
        int piksel_y = bitmap.getHeight();
        Paint paint = new Paint();
        for (int x = 0; x < piksel_x; x += 2) {
            for (int y = 0; y < piksel_y; y += 2) {
                int color = bitmap.getPixel(x, y);
                paint.setColor(color);
                pairIn.set(x, y, color);
                transform(piksel_x, piksel_y, fi, hva, vva);
                canvas.drawPoint((float) pairOut.x, (float) pairOut.y, paint);
            }
        }
        canvas.restore();
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        canvas.drawCircle(250f, 250f, 250f, paint);
    }



    /**
     * Save dialog: opens the database in onCreate and closes it in onDestroy; its save button
     * writes the first list of scannedHorizonVectors together with location and compass offset,
     * then closes the dialog.
     */
    public static class MyDialogFragment extends DialogFragment {
        private HorizonsDatabaseAdapter dbAdapter;
        private TextView saveDialogTextView;
        private Resources res;
        private EditText nameEditText;
        private int noOfHorizonPoints = 0;

        public static MyDialogFragment newInstance() {
            MyDialogFragment f = new MyDialogFragment();
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            res = getResources();
            dbAdapter = new HorizonsDatabaseAdapter(getActivity());
            dbAdapter.open();
            // The point count is fixed when the fragment is created; the save loop reads exactly
            // this many entries from list 0, so that list must not shrink before saving.
            noOfHorizonPoints = CacheData.scannedHorizonVectors.get(0).size();
            int style = DialogFragment.STYLE_NO_FRAME;
            int theme = 0;
            setStyle(style, theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.activity_save_horizon, container, false);
            saveDialogTextView = (TextView) v.findViewById(R.id.saveHorizonTextView);
            nameEditText = (EditText) v.findViewById(R.id.saveHorizonNameEditText);

            Button saveButton = (Button) v.findViewById(R.id.saveHorizonSaveButton);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCurrentHorizon();
                    ((OrientationPreview) getActivity()).closeSaveHorizonDialog();
                }
            });

            return v;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            dbAdapter.close();
        }


        /**
         * Writes one description row plus one x, y, z row per point through dbAdapter.insert,
         * stores the returned value, name and time in GlobalState and shows a confirmation. With
         * zero points the vectors array is empty.
         */
        private void saveCurrentHorizon() {
            Double latitude = CacheData.latitude;
            Double longitude = CacheData.longitude;
            float boffset = CacheData.deltaPhiTotal;
            String isoCountryCode = CacheData.countryCode;
            // Current time in milliseconds since the epoch, saved as "date" and kept as
            // horizonCreationDate.
            long currentDate = (new GregorianCalendar()).getTimeInMillis();

            ContentValues initialValues = new ContentValues();
            String horizonName = nameEditText.getText().toString();
            // Keys are passed to dbAdapter.insert exactly as written, so they must match its
            // column names, spelling included.
            initialValues.put("horizon_name", horizonName);
            initialValues.put("horizon_latidute", latitude);
            initialValues.put("horizon_longitude", longitude);
            initialValues.put("date", currentDate);
            initialValues.put("Boffset", boffset);
            initialValues.put("countrycode", isoCountryCode);


            ContentValues[] vectorsValues = new ContentValues[noOfHorizonPoints];
            for (int i = 0; i < noOfHorizonPoints; i++) {
                ContentValues v = new ContentValues();
                v.put("x", CacheData.scannedHorizonVectors.get(0).get(i).x);
                v.put("y", CacheData.scannedHorizonVectors.get(0).get(i).y);
                v.put("z", CacheData.scannedHorizonVectors.get(0).get(i).z);
                vectorsValues[i] = v;
            }

            // The returned value is kept as horizonId.
            long id = dbAdapter.insert(initialValues, vectorsValues);

            CacheData.horizonName = horizonName;
            CacheData.horizonId = id;
            CacheData.horizonCreationDate = currentDate;


            saveDialogTextView.setText(res.getString(R.string.OrientationPreview_Horizon) + horizonName + " " + res.getString(R.string.OrientationPreview_saved));
        }

    }

    /**
     * Removes any fragment tagged "dialog" and shows the save dialog under the same tag within one
     * transaction, which show commits.
     */
    private void showSaveHorizonDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment dialogFragment = MyDialogFragment.newInstance();
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Removes whatever fragment currently has the tag "dialog", not only the save dialog.
     */
    private void closeSaveHorizonDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
    }

/**
 * Shown by updateGUI when the reported view angles fail its check; calibrate starts a new
 * measurement, switches to layer 4 and closes, while cancel only closes.
 */
public static class ViewAngleCalibrationDialogFragment extends DialogFragment {

    public static ViewAngleCalibrationDialogFragment newInstance() {
        ViewAngleCalibrationDialogFragment f = new ViewAngleCalibrationDialogFragment();
        return f;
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
        View v = inflater.inflate(R.layout.activity_orientation_preview_view_angle_calibration_dialog, container, false);

        Button calibrateButton = (Button) v.findViewById(R.id.orientation_preview_dialog_view_angle_calibration_calibrate_button);

        calibrateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startViewAngleCalibration();
                ((OrientationPreview) getActivity()).show_menu(4);
                ((OrientationPreview) getActivity()).closeViewAngleCalibrationDialog();
            }
        });

        Button cancelButton = (Button) v.findViewById(R.id.orientation_preview_dialog_view_angle_calibration_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OrientationPreview) getActivity()).closeViewAngleCalibrationDialog();
            }
        });

        return v;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();}

    /**
     * Reaches the overlay through the static field, since this static fragment holds no activity
     * reference of its own.
     */
    private void startViewAngleCalibration() { OrientationPreview.mGLSurface.newViewAngle(); }
}

    /**
     * Same replace-by-tag pattern as the save dialog.
     */
    private void showViewAngleCalibrationDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment dialogFragment = ViewAngleCalibrationDialogFragment.newInstance();
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Removes whatever fragment is tagged "dialog".
     */
    private void closeViewAngleCalibrationDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
    }






    /**
     * Lists saved horizons; selecting one loads its description and points into GlobalState and
     * the overlay. Orientation updates are paused by showLoadHorizonDialog and resumed in this
     * fragment's onDestroy.
     */
    public static class LoadDialogFragment extends DialogFragment {
        private ListView horizonsDescriptionListView;
        private ArrayList<HorizonDescriptions> horizonsDescriptionList;
        private horizonsDescriptionAdapter listAdapter;
        private HorizonsDatabaseAdapter dbAdapter;
        private HorizonDescriptions selectedhor;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            dbAdapter = new HorizonsDatabaseAdapter(getActivity());
            dbAdapter.open();
            int style = DialogFragment.STYLE_NO_FRAME;
            int theme = 0;
            setStyle(style, theme);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.activity_load_horizon, container, false);
            horizonsDescriptionListView = (ListView) v.findViewById(R.id.loadHorizonsListView);
            horizonsDescriptionList = new ArrayList<HorizonDescriptions>();
            listAdapter = new horizonsDescriptionAdapter(getActivity(), R.layout.load_horizon_list_item, horizonsDescriptionList);
            horizonsDescriptionListView.setAdapter(listAdapter);
            // The list is filled after the adapter is attached, and notifyDataSetChanged then
            // refreshes the view.
            updateHorizonDescriptionList();
            horizonsDescriptionListView.setOnItemClickListener(
                    new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectedhor = horizonsDescriptionList.get(position);

                            // The placeholder row for an empty database has number -1, so only
                            // real rows load; any click closes the dialog.
                            if (selectedhor.get_number() >= 0) {
                                loadHorizon(selectedhor.get_number());
                            }

                            ((OrientationPreview) getActivity()).closeLoadHorizonDialog();
                        }
                    }
            );

            return v;
        }

        @Override
        public void onDestroy() {
            // Closes the database opened in onCreate and resumes the orientation updates paused
            // when the dialog opened.
            super.onDestroy();
            dbAdapter.close();
            ((OrientationPreview) getActivity()).continueFluidOrientation();
        }

        /**
         * Clears the cached horizon, copies description columns 0 to 6 by position into
         * GlobalState, appends each point row's columns 2, 3 and 4 as x, y, z to the first list,
         * and finally has the overlay load it. A missing description row leaves those fields
         * unchanged.
         */
        private void loadHorizon(long id) {
            CacheData.clearHorizon();

            Cursor cursor = dbAdapter.queryDescription(id);
            if (cursor.moveToFirst()) {
                CacheData.horizonId = cursor.getLong(0);
                CacheData.horizonName = cursor.getString(1);
                CacheData.latitude = cursor.getDouble(2);
                CacheData.longitude = cursor.getDouble(3);
                CacheData.horizonCreationDate = cursor.getLong(4);
                CacheData.deltaPhiTotal = cursor.getFloat(5);
                CacheData.countryCode = cursor.getString(6);
            }


            cursor.close();
            cursor = dbAdapter.query(id);

            if (cursor.moveToFirst()) {
                do {
                    vector3D v = new vector3D(cursor.getFloat(2), cursor.getFloat(3), cursor.getFloat(4));
                    CacheData.scannedHorizonVectors.get(0).add(v);
                } while (cursor.moveToNext());
            }
            cursor.close();

            mGLSurface.loadCachedHorizon();

        }


        /**
         * Adds one entry per description row; with no rows it adds a single placeholder with
         * number -1 and the no_saved_horizon text instead.
         */
        private void updateHorizonDescriptionList() {
            Cursor desc = dbAdapter.queryDescriptions();
            if (desc.moveToFirst()) {

                do {
                    HorizonDescriptions hor = new HorizonDescriptions(desc.getLong(0), desc.getString(1), desc.getDouble(2), desc.getDouble(3), desc.getLong(4));
                    horizonsDescriptionList.add(hor);
                } while (desc.moveToNext());

                listAdapter.notifyDataSetChanged();
            } else {
                HorizonDescriptions hor = new HorizonDescriptions(-1, getResources().getString(R.string.no_saved_horizon), 500.5, 500.5, 0);
                horizonsDescriptionList.add(hor);

                listAdapter.notifyDataSetChanged();
            }
            desc.close();
        }


        /**
         * Keeps the row layout resource so getView can inflate it.
         */
        private class horizonsDescriptionAdapter extends ArrayAdapter<HorizonDescriptions> {
            int resource;

            horizonsDescriptionAdapter(Context context, int resource, List<HorizonDescriptions> items) {
                super(context, resource, items);
                this.resource = resource;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RelativeLayout load_horizon_item;

                // Name and date text come from the entry at this position.
                HorizonDescriptions d = getItem(position);
                String n = "";
                String date = "";
                if (d != null) {
                    n = d.get_name();
                }
                date = d.getDateString();

                // Reuses convertView when given; otherwise inflates the row layout into a new
                // RelativeLayout and returns that.
                if (convertView == null) {
                    load_horizon_item = new RelativeLayout(getContext());
                    String inflater = Context.LAYOUT_INFLATER_SERVICE;
                    LayoutInflater li;
                    li = (LayoutInflater) getContext().getSystemService(inflater);
                    li.inflate(resource, load_horizon_item, true);
                } else {
                    load_horizon_item = (RelativeLayout) convertView;
                }

                TextView name = (TextView) load_horizon_item.findViewById(R.id.loadHorizonListItemName);
                TextView pub_date = (TextView) load_horizon_item.findViewById(R.id.loadHorizonListItemDate);

                name.setText(n);
                pub_date.setText(date);

                return load_horizon_item;
            }
        }

        /**
         * Row model for the load list: database number, name and creation time in milliseconds.
         */
        private class HorizonDescriptions {
            private long number;
            private String name;
            private long date;

            HorizonDescriptions(long n, String na, double lat, double lon, long d) {
                number = n;
                name = na;
                date = d;
            }

            long get_number() {
                return number;
            }

            String get_name() {
                return name;
            }

            /**
             * Zero means no date and gives an empty string. Fields are not zero-padded, so minute
             * 7 shows as 7, and the month gets 1 added because Calendar months start at 0.
             */
            String getDateString() {
                String date_str = "";
                if (date != 0) {

                    GregorianCalendar cal = new GregorianCalendar();
                    cal.setTimeInMillis(date);
                    date_str += Integer.toString(cal.get(Calendar.YEAR));
                    date_str += "-";
                    date_str += Integer.toString(cal.get(Calendar.MONTH) + 1);
                    date_str += "-";
                    date_str += Integer.toString(cal.get(Calendar.DATE));
                    date_str += " ";
                    date_str += Integer.toString(cal.get(Calendar.HOUR_OF_DAY));
                    date_str += ":";
                    date_str += Integer.toString(cal.get(Calendar.MINUTE));
                    date_str += ":";
                    date_str += Integer.toString(cal.get(Calendar.SECOND));
                }

                return date_str;
            }
        }

    }

    /**
     * Pauses the overlay's orientation calculations while the list is open;
     * LoadDialogFragment.onDestroy resumes them.
     */
    private void showLoadHorizonDialog() {
        mGLSurface.cancelFluidOrientationCalculations();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment dialogFragment = new LoadDialogFragment();
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Removal is by tag, so the help dialogs also close through this method.
     */
    private void closeLoadHorizonDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
    }

    /**
     * Called from dialog onDestroy methods to resume what their show methods paused.
     */
    private void continueFluidOrientation() {
        mGLSurface.continueFluidOrientationCalculations();
    }



    /**
     * Full-screen translucent help; its close button uses closeLoadHorizonDialog, which removes
     * whatever is tagged "dialog", and onDestroy resumes the orientation updates paused by
     * showHelpDialog.
     */
    public static class OrientationPreviewHelpDialogFragment extends DialogFragment {

        public static OrientationPreviewHelpDialogFragment newInstance() {
            OrientationPreviewHelpDialogFragment f = new OrientationPreviewHelpDialogFragment();
            return f;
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
            View v = inflater.inflate(R.layout.activity_orientation_preview_help_dialog, container, false);

            Button closeButton = (Button) v.findViewById(R.id.orientation_preview_dialog_help_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OrientationPreview) getActivity()).closeLoadHorizonDialog();
                }
            });

            return v;

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            ((OrientationPreview) getActivity()).continueFluidOrientation();
        }

    }


    private void showHelpDialog() {
        mGLSurface.cancelFluidOrientationCalculations();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment dialogFragment = OrientationPreviewHelpDialogFragment.newInstance();
        dialogFragment.show(ft, "dialog");
    }



    /**
     * Same pattern as the main help dialog, with the camera calibration help layout;
     * showCamcalibHelpDialog pauses updates first.
     */
    public static class OrientationPreviewCamcalibHelpDialogFragment extends DialogFragment {

        public static OrientationPreviewCamcalibHelpDialogFragment newInstance() {
            OrientationPreviewCamcalibHelpDialogFragment f = new OrientationPreviewCamcalibHelpDialogFragment();
            return f;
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
            View v = inflater.inflate(R.layout.activity_orientation_preview_camcalib_help_dialog, container, false);

            Button closeButton = (Button) v.findViewById(R.id.orientation_preview_dialog_camcalib_help_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OrientationPreview) getActivity()).closeLoadHorizonDialog();
                }
            });

            return v;

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            ((OrientationPreview) getActivity()).continueFluidOrientation();
        }

    }

    private void showCamcalibHelpDialog() {
        mGLSurface.cancelFluidOrientationCalculations();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment dialogFragment = OrientationPreviewCamcalibHelpDialogFragment.newInstance();
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Same pattern again, with the compass calibration help layout; showMagcalibHelpDialog pauses
     * updates first.
     */
    public static class OrientationPreviewMagcalibHelpDialogFragment extends DialogFragment {

        public static OrientationPreviewMagcalibHelpDialogFragment newInstance() {
            OrientationPreviewMagcalibHelpDialogFragment f = new OrientationPreviewMagcalibHelpDialogFragment();
            return f;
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
            View v = inflater.inflate(R.layout.activity_orientation_preview_magcalib_help_dialog, container, false);

            Button closeButton = (Button) v.findViewById(R.id.orientation_preview_dialog_magcalib_help_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OrientationPreview) getActivity()).closeLoadHorizonDialog();
                }
            });

            return v;

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            ((OrientationPreview) getActivity()).continueFluidOrientation();
        }

    }

    private void showMagcalibHelpDialog() {
        mGLSurface.cancelFluidOrientationCalculations();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment dialogFragment = OrientationPreviewMagcalibHelpDialogFragment.newInstance();
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Shown from onCreate when the device reports no compass; closing it ends the activity, and it
     * does not pause orientation updates.
     */
    public static class NoCompassDialogFragment extends DialogFragment {

        public static NoCompassDialogFragment newInstance() {
            NoCompassDialogFragment f = new NoCompassDialogFragment();
            return f;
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
            View v = inflater.inflate(R.layout.activity_orientation_preview_no_compass_dialog, container, false);

            Button closeButton = (Button) v.findViewById(R.id.orientation_preview_dialog_no_compass_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OrientationPreview) getActivity()).closeNoCompassDialog();
                }
            });

            return v;

        }

        @Override
        public void onDestroy() {
            super.onDestroy();}
    }

    private void showNoCompassDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment dialogFragment = NoCompassDialogFragment.newInstance();
        dialogFragment.show(ft, "dialog");
    }

    /**
     * Also finishes the activity, so dismissing the no-compass dialog leaves this screen.
     */
    private void closeNoCompassDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.commit();
        finish();
    }

    /**
     * Only the storage request code is handled; on a grant the permission is checked again and
     * only takeSnapshot runs, without the takeAnglesForPhotoMapping call that snapshot makes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_REQUEST_CODE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(cont, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        mPreviewSurface.takeSnapshot();
                    }
                }
                return;
            }
        }
    }
}
