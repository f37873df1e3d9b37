/*
 * Robolectric tests of `OrientationPreview`, step 2 of the flow, where the user scans the horizon
 * over a camera preview with a GL overlay. `setUp` gives `GlobalState` the position and the one
 * empty horizon list that step 1 leaves. It also registers a back camera with a known sensor size
 * and focal length, the compass and gyroscope features, and a rotation-vector sensor. Most tests
 * start the screen through `startWithSurfaces`, which fires the surface callbacks the window
 * system would. They then press buttons, touch the overlay, feed sensor samples and inspect the
 * views, the fragment tagged "dialog", the static state of `GLsurface` and the horizon database,
 * reading private fields by reflection where needed.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SizeF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Step 2, the horizon scan: camera preview, GL overlay on the GPU stand-in, sensors, dialogs. */
@RunWith(RobolectricTestRunner.class)
public class OrientationPreviewTest {
    private GlobalState state;
    private Sensor rotationSensor;
    /**
     * A fixed seed gives the same noise sequence, and so the same filtered pose, on every run.
     */
    private final Random jitter = new Random(5);

    @Before
    public void setUp() {
        state = (GlobalState) RuntimeEnvironment.getApplication();
        // as step 1 leaves it: a position and one empty horizon list
        state.latitude = 52.23;
        state.longitude = 21.01;
        state.gpslocationDone = true;
        // Finishing a scan is expected to store the points into this first list, which
        // `touchesScanTheHorizon` compares against.
        state.scannedHorizonVectors.add(new ArrayList<vector3D>());

        // back camera: 6.17 x 4.55 mm sensor, 4.25 mm lens
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(camera).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(6.17f, 4.55f));
        shadowOf(camera).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.25f});
        // The camera is registered under id "0";
        // `unusableCameraAnglesFallBackAndOpenViewAngleCalibration` replaces it under that same
        // id.
        shadowOf(state.getSystemService(CameraManager.class)).addCamera("0", camera);

        // The compass is present by default; `withoutCompassTheDialogClosesTheScreen` turns it off
        // to reach the no-compass dialog.
        shadowOf(state.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        shadowOf(state.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        // `feedSensorUntil` addresses its events to this same sensor instance, so it must be the
        // one added to the manager.
        rotationSensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(state.getSystemService(SensorManager.class)).addSensor(rotationSensor);
    }

    @Test
    public void previewOpensAndOverlayStartsOnTop() {
        OrientationPreview activity = startWithSurfaces();
        ViewGroup preview = activity.findViewById(R.id.camera_preview);

        // 2·atan(6.17 / (2·4.25)) and 2·atan(4.55 / (2·4.25)) in degrees
        assertEquals(71.94f, activity.mPreviewSurface.HVA, 0.05f);
        assertEquals(56.33f, activity.mPreviewSurface.VVA, 0.05f);
        // Child 0 is the camera preview and child 1 is the GL overlay, the order that `overlay()`
        // relies on.
        assertEquals(2, preview.getChildCount());
        assertTrue(preview.getChildAt(0) instanceof PreviewSurface);
        // A non-null private `session` shows that the camera preview session was opened after the
        // surface was created.
        assertNotNull(field(activity.mPreviewSurface, PreviewSurface.class, "session"));   // preview running
        View overlay = preview.getChildAt(1);
        assertTrue(overlay instanceof GLsurface);
        // A width above zero shows the overlay was laid out; it must match the preview in both
        // width and height.
        assertTrue(overlay.getWidth() > 0);
        assertEquals(activity.mPreviewSurface.getWidth(), overlay.getWidth());
        assertEquals(activity.mPreviewSurface.getHeight(), overlay.getHeight());
        // With valid camera angles no view-angle calibration dialog is expected.
        assertNull(dialog(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.horizon_layer).getVisibility());
    }

    @Test
    public void leavingTheScreenEndsTheOverlaysThreads() throws InterruptedException {
        SurfaceView overlay = overlay(startWithSurfaces());
        // `mGLThread` is read as a static field (null owner) and `thd` from the overlay instance;
        // both are captured before teardown so they can still be joined.
        Thread[] threads = {(Thread) field(null, GLsurface.class, "mGLThread"), (Thread) field(overlay, GLsurface.class, "thd")};
        // Iterates over a copy so the loop does not fail if a callback changes the holder's
        // callback list while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(overlay).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceDestroyed(overlay.getHolder());
        ((ViewGroup) overlay.getParent()).removeView(overlay);
        for (Thread thread : threads) {
            // Waits at most 5 s per thread; the thread's name becomes the failure message if it is
            // still alive.
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    @Test
    public void withoutCompassTheDialogClosesTheScreen() {
        // Overrides `setUp`'s compass feature for this test only, before the screen starts.
        shadowOf(state.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, false);
        OrientationPreview activity = start();

        assertTrue(dialog(activity) instanceof OrientationPreview.NoCompassDialogFragment);
        dialog(activity).getView().findViewById(R.id.orientation_preview_dialog_no_compass_close_button).performClick();
        // Lets the click's posted work run so the screen reaches finishing.
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void touchesScanTheHorizon() {
        OrientationPreview activity = startWithSurfaces();
        SurfaceView overlay = overlay(activity);
        int w = overlay.getWidth(), h = overlay.getHeight();
        // The condition is never true, so exactly 150 samples are sent before any touch.
        feedSensorUntil(() -> false, 150);   // the filter calibrates and settles on the pose

        // the screen centre looks north at the horizon: the point lies due north
        touch(overlay, w / 2f, h / 2f, 1);
        // Only the direction matters, so the first point is compared after `normuj()`: due north
        // is (0, 1, 0).
        vector3D north = GLsurface.getHorizonVectors().get(0).normuj();
        assertEquals(0f, north.x, 0.02f);
        assertEquals(1f, north.y, 0.02f);
        assertEquals(0f, north.z, 0.02f);
        // a touch right of the centre lies east of north
        touch(overlay, 0.9f * w, h / 2f, 2);
        // The second point is read as stored, unnormalized, and its x component is expected above
        // 1.
        assertTrue(GLsurface.getHorizonVectors().get(1).x > 1f);

        activity.findViewById(R.id.button2).performClick();
        // After `button2` one point is expected to remain of the two.
        assertEquals(1, GLsurface.getHorizonVectors().size());
        activity.findViewById(R.id.orientation_preview_clear_button).performClick();
        assertEquals(0, GLsurface.getHorizonVectors().size());

        // After clear the counts start from 1 again, since `touch` waits for the list size to
        // reach the given count.
        touch(overlay, 0.2f * w, h / 2f, 1);
        touch(overlay, 0.8f * w, h / 2f, 2);
        activity.findViewById(R.id.orientation_preview_finish_button).performClick();
        // Finish is expected to store the scanned points in the state's first horizon list, set
        // `horizonDone` and close the screen.
        assertEquals(GLsurface.getHorizonVectors(), state.scannedHorizonVectors.get(0));
        assertEquals(2, state.scannedHorizonVectors.get(0).size());
        assertTrue(state.horizonDone);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dayAndMonthButtonsComputeTheSunsPath() {
        OrientationPreview activity = startWithSurfaces();

        // `button1` is expected to compute the sun's track for one day.
        activity.findViewById(R.id.button1).performClick();
        float[] track = sunTrack();
        // At least 25 vertices of three floats each are expected.
        assertTrue(track.length >= 25 * 3);
        // over 24 hours at 52° N the sun rises above and sets below the horizon
        float highest = -10f, lowest = 10f;
        // Every third float from index 2 is a vertex's z, its height against the horizon.
        for (int i = 2; i < track.length; i += 3) {
            highest = Math.max(highest, track[i]);
            lowest = Math.min(lowest, track[i]);
        }
        assertTrue(highest > 1f);
        assertTrue(lowest < -2f);

        // each press of the month button steps a week on from the day shown: its month and its
        // day as the share of the month on the button's ring
        CheckTimeZone weekLater = new CheckTimeZone();
        // Each click below must match a date seven days further on, kept in `weekLater`.
        View monthButton = activity.findViewById(R.id.orientation_preview_circle_month_progress);
        String[] months = activity.getResources().getStringArray(R.array.month_array_string);
        for (int week = 1; week <= 2; week++) {
            weekLater.roll(Calendar.DATE, 7);
            monthButton.performClick();
            // The "- 1" turns the month from `getMonth()` into an index of the zero-based month
            // array.
            assertEquals(months[weekLater.getMonth() - 1],
                    ((TextView) activity.findViewById(R.id.orientation_preview_sun_layer_textview)).getText().toString());
            // The ring angle is the day's percent of the month times 3.6, cast to int: day 15 of a
            // 30-day month gives 100·15/30 = 50, and 50·3.6 = 180.
            assertEquals((int) (100 * weekLater.getDay() / weekLater.lastDayOfMonth() * 3.6f),
                    field(monthButton, CorcleProgressView.class, "arcangle"));
            float[] weekTrack = sunTrack();
            assertTrue(weekTrack.length >= 25 * 3);
            // Each week must produce a different track from the one before.
            assertFalse(Arrays.equals(track, weekTrack));
            track = weekTrack;
        }
    }

    @Test
    public void savedHorizonIsListedAndLoadsBack() {
        OrientationPreview activity = startWithSurfaces();

        // nothing saved yet: the list shows the message, clicking it only closes
        activity.findViewById(R.id.orientation_preview_load_button).performClick();
        // The dialog shows only after the main looper runs the posted work.
        idle();
        ListView list = dialog(activity).getView().findViewById(R.id.loadHorizonsListView);
        // With nothing saved, position 0 of the list holds the "no saved horizon" message instead
        // of a name.
        assertEquals(activity.getString(R.string.no_saved_horizon), itemName(list, 0));
        list.performItemClick(null, 0, 0);
        idle();
        assertNull(dialog(activity));

        // `setHorizonPoint` adds points straight to `GLsurface` without touches or sensor samples.
        GLsurface.setHorizonPoint(new float[]{0f, 9f, 1f});
        GLsurface.setHorizonPoint(new float[]{9f, 0f, 2f});
        // `button3` is expected to open the save dialog.
        activity.findViewById(R.id.button3).performClick();
        idle();
        View saveView = dialog(activity).getView();
        ((EditText) saveView.findViewById(R.id.saveHorizonNameEditText)).setText("garden");
        saveView.findViewById(R.id.saveHorizonSaveButton).performClick();
        idle();
        assertNull(dialog(activity));
        HorizonsDatabaseAdapter db = new HorizonsDatabaseAdapter(activity);
        db.open();
        // Saving is expected to set `state.horizonId`; the description columns 1 to 3 hold the
        // name and the latitude and longitude from `setUp`.
        Cursor description = db.queryDescription(state.horizonId);
        assertTrue(description.moveToFirst());
        assertEquals("garden", description.getString(1));
        assertEquals(52.23, description.getDouble(2), 1e-9);
        assertEquals(21.01, description.getDouble(3), 1e-9);
        description.close();
        // One stored row is expected per horizon point.
        Cursor points = db.query(state.horizonId);
        assertEquals(2, points.getCount());
        points.close();
        db.close();

        // The list is cleared first, so the points checked after loading can only have come from
        // the database.
        activity.findViewById(R.id.orientation_preview_clear_button).performClick();
        assertEquals(0, GLsurface.getHorizonVectors().size());
        activity.findViewById(R.id.orientation_preview_load_button).performClick();
        idle();
        list = dialog(activity).getView().findViewById(R.id.loadHorizonsListView);
        assertEquals("garden", itemName(list, 0));
        list.performItemClick(null, 0, 0);
        idle();
        assertNull(dialog(activity));
        List<vector3D> loaded = GLsurface.getHorizonVectors();
        assertEquals(2, loaded.size());
        // Order is preserved: the first point keeps y = 9 and the second keeps z = 2.
        assertEquals(9f, loaded.get(0).y, 1e-4f);
        assertEquals(2f, loaded.get(1).z, 1e-4f);
    }

    @Test
    public void calibrationsAndHelpDialogsOpenAndClose() {
        OrientationPreview activity = startWithSurfaces();

        activity.findViewById(R.id.orientation_preview_camera_calibration_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camcalib_layer).getVisibility());
        activity.findViewById(R.id.orientation_preview_view_angle_calibration_cancel).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.horizon_layer).getVisibility());

        activity.findViewById(R.id.orientation_preview_compass_calibration_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_layer).getVisibility());
        View calibrate = activity.findViewById(R.id.orientation_preview_calibrate_magnetic_sensor);
        // Two presses with no sensor samples in between are expected to leave the total correction
        // at exactly 0 and return to the horizon layer.
        press(calibrate);
        press(calibrate);
        assertEquals(0f, state.deltaPhiTotal, 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.horizon_layer).getVisibility());

        // Each pair holds a help button and the close button of the dialog it opens.
        int[][] helps = {
                {R.id.orientation_preview_help_button, R.id.orientation_preview_dialog_help_close_button},
                {R.id.orientation_preview_view_angle_calibration_help_button, R.id.orientation_preview_dialog_camcalib_help_close_button},
                {R.id.orientation_preview_compass_calibration_help_button, R.id.orientation_preview_dialog_magcalib_help_close_button}};
        for (int[] help : helps) {
            activity.findViewById(help[0]).performClick();
            idle();
            dialog(activity).getView().findViewById(help[1]).performClick();
            idle();
            assertNull(dialog(activity));
        }
    }

    @Test
    public void unusableCameraAnglesFallBackAndOpenViewAngleCalibration() {
        // The replacement characteristics have no sensor size and no focal length, so the view
        // angles cannot be computed.
        shadowOf(state.getSystemService(CameraManager.class)).removeCamera("0");
        shadowOf(state.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        OrientationPreview activity = startWithSurfaces();

        // `HVA` is expected to stay exactly 0, and the view-angle calibration dialog is expected
        // to open instead.
        assertEquals(0f, activity.mPreviewSurface.HVA, 0f);
        assertTrue(dialog(activity) instanceof OrientationPreview.ViewAngleCalibrationDialogFragment);
        dialog(activity).getView().findViewById(R.id.orientation_preview_dialog_view_angle_calibration_calibrate_button).performClick();
        idle();
        assertNull(dialog(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camcalib_layer).getVisibility());
    }

    private OrientationPreview start() {
        Intent intent = new Intent(state, OrientationPreview.class);
        // `setup()` takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(OrientationPreview.class, intent).setup().get();
    }

    /** Starts the screen, then creates the preview's and the overlay's surfaces as the window system would. */
    private OrientationPreview startWithSurfaces() {
        OrientationPreview activity = start();
        createSurface(activity.mPreviewSurface);
        // Runs what the preview's surface creation posted to the main looper before the overlay's
        // surface is created.
        idle();
        createSurface(overlay(activity));
        return activity;
    }

    private static void createSurface(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        // Iterates over a copy of the callbacks, as in `leavingTheScreenEndsTheOverlaysThreads`,
        // then calls `surfaceCreated` on each.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(holder);
    }

    private static SurfaceView overlay(OrientationPreview activity) {
        return (SurfaceView) ((ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(1);
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs every task that falls due, including
        // delayed dialog work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static DialogFragment dialog(OrientationPreview activity) {
        // All dialogs of this screen are looked up under the tag "dialog"; null means none is
        // shown.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("dialog");
        return (DialogFragment) f;
    }

    private static String itemName(ListView list, int position) {
        // Builds the row view straight from the adapter, so the name can be read without a
        // laid-out list.
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(R.id.loadHorizonListItemName)).getText().toString();
    }

    private static void press(View view) {
        long now = SystemClock.uptimeMillis();
        // Sends only an `ACTION_DOWN` at (1, 1), with no matching up event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
    }

    /** Touches the overlay and feeds the rotation sensor until the touch became horizon point number count. */
    private void touch(SurfaceView overlay, float x, float y, int count) {
        long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The point appears only once sensor samples arrive after the touch, so up to 3000 samples
        // are fed until the list reaches `count`.
        feedSensorUntil(() -> GLsurface.getHorizonVectors().size() == count, 3000);
        assertEquals(count, GLsurface.getHorizonVectors().size());
    }

    /**
     * Sends rotation-vector samples of a phone held upright, its back camera looking north at the
     * horizon (90° about the x axis), with a little noise, as a hand would.
     */
    private void feedSensorUntil(BooleanSupplier done, int maxSamples) {
        SensorManager sensors = state.getSystemService(SensorManager.class);
        // A 90° turn about x has quaternion x = sin 45° and scalar part cos 45°, which are the
        // same value, so one constant fills both places.
        float half = (float) Math.sin(Math.PI / 4);
        for (int i = 0; i < maxSamples && !done.getAsBoolean(); i++) {
            // The noise lies within ±0.001 and is added to the x component only.
            float noise = (jitter.nextFloat() - 0.5f) * 2e-3f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(rotationSensor)
                    .setValues(new float[]{half + noise, 0f, 0f, half})
                    .setTimestamp(i)
                    .build());
            try {
                // The 1 ms pause gives threads outside the test time to take up each sample before
                // the next one.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static float[] sunTrack() {
        // `sun` is a static field of `GLsurface`, so it is read with a null owner.
        return ((SunSmallGLUT) field(null, GLsurface.class, "sun")).getVertices();
    }

    /**
     * Reads a private field by name, with a null owner for static fields; any reflection failure
     * becomes an `AssertionError` so the test fails at once.
     */
    private static Object field(Object owner, Class<?> type, String name) {
        try {
            java.lang.reflect.Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
