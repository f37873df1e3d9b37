/*
 * Runs BatteryOptimization under Robolectric with GlobalState filled in by hand the way the
 * earlier steps leave it, and with an accelerometer and a magnetometer registered on the shadow
 * sensor manager. start creates the screen, creates its GL surface by hand and waits until the
 * matrices computed off the main thread are in; point then feeds readings for a given tilt and
 * azimuth. The tests check the shown values, the matrices, the dialogs and the threads. Most
 * helpers idle the main looper after each action so posted results and dialog changes land before
 * the assertions; shownNow deliberately does not.
 */
package com.pelrabex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Step 3: the screen started as steps 1 and 2 leave GlobalState. */
@RunWith(RobolectricTestRunner.class)
public class BatteryOptimizationTest {

    /**
     * The application object; the tests write its fields directly to set up the earlier steps and
     * read them to check results.
     */
    private GlobalState app;
    private ActivityController<BatteryOptimization> controller;
    private BatteryOptimization screen;
    private ShadowSensorManager sensors;
    private Sensor accelerometer, magnetometer;

    /** Steps 1 and 2 without a roof: a position, a scanned horizon and step 1's placeholder roof. */
    @Before
    public void positionAndHorizon() {
        app = (GlobalState) RuntimeEnvironment.getApplication();
        app.latitude = 52.2;
        app.longitude = 21.0;
        app.gpslocationDone = true;
        app.horizonDone = true;
        ArrayList<vector3D> horizon = new ArrayList<>();
        // 36 horizon vectors, one per 10 degrees of phi from 0 to 350, with theta 80 for phi below
        // 180 and 87 from 180 on.
        for (int phi = 0; phi < 360; phi += 10) {
            vector3D v = new vector3D();
            v.setRhoThetaPhi(10.0f, phi < 180 ? 80.0f : 87.0f, phi);
            horizon.add(v);
        }
        app.scannedHorizonVectors.add(horizon);
        // One placeholder entry in each roof list, so the screen sees a single roof beside its
        // flat slot.
        app.roofspointingVectors.add(new vector3D(1.0f, 1.0f, 1.0f).normuj());
        app.roofsAreas.add(1.0);
        app.abcdRoofs.add(new double[] {0, 0, 1, 0});
        // The screen finds both sensors through the shadow manager, and point sends events to its
        // listeners.
        sensors = shadowOf(app.getSystemService(SensorManager.class));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
    }

    /** Two roofs drawn in step 1: one facing south at 30 degrees, one facing east at 60 degrees. */
    private void twoRoofs() {
        app.isAnyRoofDrawn = true;
        // The placeholder is cleared first so each list holds exactly the two roofs; their
        // outlines are 5 by 4 m rectangles, the second shifted 6 m along x, while the areas are
        // given separately as 20 and 15.
        app.roofspointingVectors.clear();
        app.roofsAreas.clear();
        app.abcdRoofs.clear();
        // direction(30, 180) ≈ (0, −0.5, 0.866), pointing south and up; direction(60, 90) ≈
        // (0.866, 0, 0.5), pointing east and up.
        float[][] normals = {direction(30, 180), direction(60, 90)};
        for (int i = 0; i < 2; i++) {
            app.roofspointingVectors.add(new vector3D(normals[i]));
            app.abcdRoofs.add(new double[] {normals[i][0], normals[i][1], normals[i][2], 0});
            app.roofsGeometriesInMetersForReportDrawings.add(new ArrayList<>(Arrays.asList(new vector3D(6f * i, 0f, 0f),
                    new vector3D(6f * i + 5f, 0f, 0f), new vector3D(6f * i + 5f, 4f, 0f), new vector3D(6f * i, 4f, 0f))));
            // The first scanned horizon is shared by each roof, giving scannedHorizonVectors three
            // entries.
            app.scannedHorizonVectors.add(app.scannedHorizonVectors.get(0));
        }
        app.roofsAreas.add(20.0);
        app.roofsAreas.add(15.0);
    }

    /** Unit vector (east, north, up) at a tilt from the zenith and an azimuth clockwise from north. */
    private static float[] direction(double tilt, double azimuth) {
        // east = sin tilt · sin azimuth, north = sin tilt · cos azimuth, up = cos tilt; tilt 0
        // gives (0, 0, 1) for any azimuth.
        double t = Math.toRadians(tilt), a = Math.toRadians(azimuth);
        return new float[] {(float) (Math.sin(t) * Math.sin(a)), (float) (Math.sin(t) * Math.cos(a)), (float) Math.cos(t)};
    }

    /** Starts the screen by its Intent, creates the GL surface as the window system would and waits for the matrices. */
    private void start() throws Exception {
        // Only onCreate runs here; the GL surface is the last child of the compass preview.
        controller = Robolectric.buildActivity(BatteryOptimization.class, new Intent(app, BatteryOptimization.class)).create();
        screen = controller.get();
        RelativeLayout preview = screen.findViewById(R.id.compass_preview);
        BatteryOptimizationGLsurface surface = (BatteryOptimizationGLsurface) preview.getChildAt(preview.getChildCount() - 1);
        // Robolectric creates no window surfaces, so the callback is invoked by hand; the progress
        // dialog must be up right after, checked before the looper runs queued work that could
        // dismiss it.
        surface.surfaceCreated(surface.getHolder());
        assertTrue(shownNow() instanceof BatteryOptimization.ProgressDialogFragment);
        // The rest of the lifecycle follows, then the wait for app.matrixCalculated.
        controller.start().postCreate(null).resume().visible();
        await(() -> app.matrixCalculated);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 180 s, idling the main looper each round so results posted
        // from background threads get applied; the deadline fails the test instead of hanging it.
        long end = System.currentTimeMillis() + 180000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Fragment dialogFragment() {
        // Idled first so pending dismissals and commits have happened before the lookup by the
        // "dialog" tag.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    /** The dialog fragment just committed, without running anything else queued on the main thread. */
    private Fragment shownNow() {
        // Commits pending fragment transactions only, leaving other queued main-thread messages
        // unrun.
        screen.getSupportFragmentManager().executePendingTransactions();
        return screen.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private Dialog click(int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the latest dialog ever shown, which may be an older one if the click opened
        // none.
        return ShadowDialog.getLatestDialog();
    }

    /** Holds the phone with its screen facing the given direction: accelerometer and magnetometer readings, slightly noisy. */
    private void point(double tilt, double azimuth, int samples) throws InterruptedException {
        // Builds the phone's axes in world (east, north, up) coordinates: z is the screen normal,
        // x horizontal and perpendicular to the azimuth, y = z × x. Each reading is a world vector
        // projected on these axes; at tilt 30 the accelerometer's z reads 9.81 · cos 30 ≈ 8.50.
        float[] z = direction(tilt, azimuth);
        float[] x = {(float) Math.cos(Math.toRadians(azimuth)), (float) -Math.sin(Math.toRadians(azimuth)), 0f};
        float[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
        // Gravity points straight up and the field north and down; only the accelerometer gets the
        // alternating ±0.02 noise.
        float[] gravity = {0f, 0f, 9.81f}, field = {0f, 20f, -40f};
        for (int i = 0; i < samples; i++) {
            float noise = (i % 2 == 0) ? 0.02f : -0.02f;
            float[] a = new float[3], m = new float[3];
            float[][] axes = {x, y, z};
            for (int k = 0; k < 3; k++) {
                a[k] = axes[k][0] * gravity[0] + axes[k][1] * gravity[1] + axes[k][2] * gravity[2] + noise;
                m[k] = axes[k][0] * field[0] + axes[k][1] * field[1] + axes[k][2] * field[2];
            }
            // Accelerometer and magnetometer events alternate 3 ms apart; the 100 ms pause and the
            // idle at the end let the screen's updates reach the views.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, a).build());
            Thread.sleep(3);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, m).build());
            Thread.sleep(3);
        }
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int reading(int id) {
        // Example: "87 %" gives 87; the tilt and azimuth views go through the same parsing.
        return Integer.parseInt(text(id).replace(" %", "").trim());
    }

    @Test
    public void openingComputesMatricesForEachRoofAndTheFlatSlot() throws Exception {
        twoRoofs();
        start();
        // The progress dialog is gone once the matrices are in; each list holds the two roofs and
        // the flat slot at index 2.
        assertNull(dialogFragment());
        assertEquals(3, app.matrix.size());
        assertEquals(3, app.matrixDirect.size());
        assertEquals(3, app.matrixDiffuse.size());
        assertEquals(3, app.matrixObstructionLess.size());
        assertEquals(3, app.matrixDirectObstructionless.size());
        // the flat slot feeds the sphere; the diffuse light makes total and direct differ
        assertEquals(app.matrix.get(2).getMaxEnergyPeriod(), app.matrixGL.getMaxEnergyPeriod(), 1e-6f);
        assertTrue(app.matrix.get(2).getMaxEnergyPeriod() > app.matrixDirect.get(2).getMaxEnergyPeriod());
        // roof slots are scaled by the roof areas (20 and 15 m2)
        assertTrue(app.matrix.get(0).getMaxEnergyPeriod() > 10 * app.matrix.get(2).getMaxEnergyPeriod());
    }

    @Test
    public void readingsFollowThePhoneAndTheFacedRoofIsHighlighted() throws Exception {
        twoRoofs();
        start();
        // 150 samples facing south at 30 degrees, the first roof's orientation: readings within 3
        // degrees, and plotRoof marks roof 0 with 1 and roof 1 with −1.
        point(30, 180, 150);
        assertEquals(180, reading(R.id.battery_optimization_azimuthvalue), 3);
        assertEquals(30, reading(R.id.battery_optimization_tiltvalue), 3);
        int south = reading(R.id.battery_optimization_percentagel);
        RoofsView roofs = screen.findViewById(R.id.battery_optimization_roofs_plot);
        assertArrayEquals(new int[] {1, -1}, (int[]) ReflectionHelpers.getField(roofs, "plotRoof"));

        // Facing the east roof at 60 degrees flips the marks and gives a lower percentage than
        // facing south.
        point(60, 90, 150);
        assertEquals(90, reading(R.id.battery_optimization_azimuthvalue), 3);
        assertEquals(60, reading(R.id.battery_optimization_tiltvalue), 3);
        assertTrue(reading(R.id.battery_optimization_percentagel) < south);
        assertArrayEquals(new int[] {-1, 1}, (int[]) ReflectionHelpers.getField(roofs, "plotRoof"));
    }

    @Test
    public void monthRangeSumsThePeriodAgain() throws Exception {
        // Without twoRoofs: the placeholder roof and the flat slot only.
        start();
        float year = app.matrixGL.getMaxEnergyPeriod();
        // confirmed without a tap, the dialog keeps the whole year
        click(R.id.battery_optimization_start_date_spinner).findViewById(R.id.battery_optimization_select_month_dialog_ok_button).performClick();
        assertEquals(1, app.matrixGL.getStartTime().getMonth());
        assertEquals(12, app.matrixGL.getStopTime().getMonth());
        assertEquals(year, app.matrixGL.getMaxEnergyPeriod(), 1e-3f);
        Dialog months = click(R.id.battery_optimization_start_date_spinner);
        ListView first = months.findViewById(R.id.battery_optimization_select_month_list_1);
        ListView last = months.findViewById(R.id.battery_optimization_select_month_list_2);
        // List positions are zero-based and months one-based: positions 5 and 6 give months 6 and
        // 7. The taps alone set buildingRecalculateCGPT before the dialog is confirmed.
        first.performItemClick(null, 5, 5);
        last.performItemClick(null, 6, 6);
        assertTrue(app.buildingRecalculateCGPT);
        months.findViewById(R.id.battery_optimization_select_month_dialog_ok_button).performClick();
        assertEquals(6, app.matrixGL.getStartTime().getMonth());
        assertEquals(7, app.matrixGL.getStopTime().getMonth());
        assertTrue(app.matrixGL.getMaxEnergyPeriod() > 0);
        assertNotEquals(year, app.matrixGL.getMaxEnergyPeriod(), 1e-3f);
    }

    @Test
    public void theSurfacesThreadsEndWhenItGoesAway() throws Exception {
        start();
        RelativeLayout preview = screen.findViewById(R.id.compass_preview);
        BatteryOptimizationGLsurface surface = (BatteryOptimizationGLsurface) preview.getChildAt(preview.getChildCount() - 1);
        // The three threads are read by reflection before the surface is destroyed and removed;
        // each must end within 5 s.
        Thread[] threads = {ReflectionHelpers.getStaticField(BatteryOptimizationGLsurface.class, "mGLThread"),
                ReflectionHelpers.getField(surface, "thd"), ReflectionHelpers.getField(surface, "FEFDthd")};
        surface.surfaceDestroyed(surface.getHolder());
        preview.removeView(surface);
        for (Thread thread : threads) {
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    /** Names the select-panel dialog lists. */
    private List<String> listed(Dialog dialog) {
        ListView list = dialog.findViewById(R.id.selectPanelListView);
        List<String> names = new ArrayList<>();
        // Builds each row's view through the adapter to read the name as shown.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.selectPanelListItemName)).getText().toString());
        return names;
    }

    private Dialog pick(Dialog dialog, int position) {
        ListView list = dialog.findViewById(R.id.selectPanelListView);
        // Passes the adapter's item id, as a real tap would; the dialog that opens next is
        // returned.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void panelsAreDownloadedListedByTypeAndLoaded() throws Exception {
        LocalServer.get();
        start();
        // With one roof, slot 0 is the placeholder and slot 1 the flat slot; both have area 1, so
        // their sums start equal.
        float placeholderRoof = app.matrix.get(0).getMaxEnergyPeriod(), flat = app.matrix.get(1).getMaxEnergyPeriod();

        Dialog type = click(R.id.battery_optimization_panels_button);
        // With no panel data yet the PV choice is hidden; the no-data button starts the download
        // and shows the connectivity dialog, which closes when the download ends.
        assertEquals(View.GONE, type.findViewById(R.id.battery_optimization_select_pv_panel_button).getVisibility());
        type.findViewById(R.id.battery_optimization_pv_or_thermal_no_data_button).performClick();
        Dialog connectivity = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.BatteryOptimization_connectivity_downloading),
                ((TextView) connectivity.findViewById(R.id.battery_optimization_dialog_connectivity_text_view)).getText().toString());
        await(() -> !connectivity.isShowing());
        IAMDatabaseAdapter db = new IAMDatabaseAdapter(app);
        db.open();
        // Checked straight from the database that the download filled it.
        assertTrue(db.notEmpty());
        db.close();

        click(R.id.battery_optimization_panels_button).findViewById(R.id.battery_optimization_select_pv_panel_button).performClick();
        Dialog panels = ShadowDialog.getLatestDialog();
        // Two PV panels are listed, in this order; picking the second loads it into app.iam and
        // names it in the insolation text.
        assertEquals(Arrays.asList("ES-300 Mono", "ES-410 Half-cut"), listed(panels));
        Dialog modules = pick(panels, 1);
        assertEquals("ES-410 Half-cut", app.iam.getTradeElementName());
        assertTrue(text(R.id.battery_optimization_insolation_text).contains("ES-410 Half-cut"));
        // the IAM table comes back from IAMs.db whole, up to its last value
        assertEquals("a-90m0.0_a-60m0.9_a-30m0.98_a0m1.0_a30m0.98_a60m0.9_a90m0.0", app.iam.getTransversalIAM());

        // One press of + makes 11 modules; confirming clears matrixCalculated and starts the
        // recalculation.
        modules.findViewById(R.id.battery_optimization_increment_modules_button).performClick();
        assertTrue(((TextView) modules.findViewById(R.id.battery_optimization_modules_to_install_text_view)).getText().toString().startsWith("11"));
        modules.findViewById(R.id.battery_optimization_how_many_modules_confirm_button).performClick();
        assertFalse(app.matrixCalculated);
        await(() -> app.matrixCalculated);
        assertEquals(11, app.howManyModules);
        // 11 modules of 1.7 m2 on the placeholder roof (it had area 1 like the flat slot); the IAM weights the light
        assertEquals(1.0f, placeholderRoof / flat, 1e-3f);
        // Roof over flat slot ≈ 11 × 1.7 = 18.7 within 0.05, and the flat slot's sum drops below
        // its value from before the panel was chosen.
        assertEquals(11 * 1.7f, app.matrix.get(0).getMaxEnergyPeriod() / app.matrix.get(1).getMaxEnergyPeriod(), 0.05f);
        assertTrue(app.matrix.get(1).getMaxEnergyPeriod() < flat);
    }

    @Test
    public void rotatingAPanelRecalculatesAndDirectTotalSwitchesTheSphere() throws Exception {
        // A thermal vacuum-tube row of 2.0 m2 gross area is inserted straight into the IAM
        // database before the screen starts, so this test needs no download.
        ContentValues tube = new ContentValues();
        String[][] row = {{"webID", "3"}, {"manufacturer", "Sunpipe Thermal"}, {"tradeelementname", "ST-20 Vacuum Tube"},
                {"paneltype", "vacuumtube"}, {"zleGross", "0.6"}, {"transversalIAM", "a-90m0.0_a-40m1.3_a0m1.0_a40m1.3_a90m0.0_"},
                {"longitudalIAM", "a-90m0.0_a-30m0.96_a0m1.0_a30m0.96_a90m0.0_"}, {"transversalDIR", "EW"}, {"longitudalDIR", "NS"},
                {"variousArrangements", "on"}, {"standardArrangementName", "tubes vertical"}, {"grossarea", "2.0"},
                {"thermal_or_electric", "thr"}, {"panel_shape", "NA"}};
        for (String[] column : row)
            tube.put(column[0], column[1]);
        IAMDatabaseAdapter db = new IAMDatabaseAdapter(app);
        db.open();
        db.insert(tube);
        db.close();
        twoRoofs();
        start();

        click(R.id.battery_optimization_panels_button).findViewById(R.id.battery_optimization_select_thermal_collector_button).performClick();
        Dialog panels = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("ST-20 Vacuum Tube"), listed(panels));
        Dialog modules = pick(panels, 0);
        // per roof from the areas: 20 / 2.0 + 15 / 2.0 modules, no +/- buttons
        assertEquals(View.INVISIBLE, modules.findViewById(R.id.battery_optimization_increment_modules_button).getVisibility());
        assertTrue(((TextView) modules.findViewById(R.id.battery_optimization_modules_to_install_text_view)).getText().toString().startsWith("17"));
        modules.findViewById(R.id.battery_optimization_how_many_modules_confirm_button).performClick();
        await(() -> app.matrixCalculated);
        // Per roof the count rounds down: 20 / 2.0 = 10 and 15 / 2.0 = 7.5 give 10 and 7, shown as
        // 17.
        assertEquals(Arrays.asList(10, 7), app.howManyModulesOnRoof);
        float unrotated = app.matrix.get(2).getMaxEnergyPeriod();

        // Rotating right sets rotation 90 and triggers a recalculation that changes the flat
        // slot's sum.
        click(R.id.battery_optimization_panels_rotate_button).findViewById(R.id.battery_optimization_rotation_right).performClick();
        assertFalse(app.matrixCalculated);
        await(() -> app.matrixCalculated);
        assertEquals(90, app.iam.getRotation());
        assertNotEquals(unrotated, app.matrix.get(2).getMaxEnergyPeriod(), 1e-3f);

        // The direct/total toggle flips showTotal, renames the insolation text and switches
        // matrixGL between matrixDirect and matrix at slot 2.
        click(R.id.battery_optimization_direct_total);
        assertFalse(app.showTotal);
        assertTrue(text(R.id.battery_optimization_insolation_text).contains(screen.getString(R.string.BatteryOptimization_insolation_direct)));
        assertEquals(app.matrixDirect.get(2).getMaxEnergyPeriod(), app.matrixGL.getMaxEnergyPeriod(), 1e-6f);
        click(R.id.battery_optimization_direct_total);
        assertTrue(app.showTotal);
        assertEquals(app.matrix.get(2).getMaxEnergyPeriod(), app.matrixGL.getMaxEnergyPeriod(), 1e-6f);
    }

    /**
     * One NDEF message with a single MIME record of type application/com.pelrabex carrying the
     * payload bytes, delivered as an NDEF_DISCOVERED intent.
     */
    private Intent tag(String payload) {
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
                new NdefMessage(NdefRecord.createMime("application/com.pelrabex", payload.getBytes()))});
        return intent;
    }

    @Test
    public void paidScreensStayBehindTheActivationCheck() throws Exception {
        start();
        click(R.id.battery_optimization_view_details_button);
        Fragment activation = dialogFragment();
        assertTrue(activation instanceof BatteryOptimization.EnableFullVerFragment);
        View form = activation.getView();
        ((EditText) form.findViewById(R.id.pelrabex_enter_ten_digits_code_edit_text)).setText("1234567890");
        ((EditText) form.findViewById(R.id.pelrabex_enter_password_code_edit_text)).setText("abcdef1234");
        form.findViewById(R.id.pelrabex_dialog_enter_code_button).performClick();
        assertEquals(screen.getString(R.string.activation_code_mismatch),
                ((TextView) form.findViewById(R.id.pelrabex_enter_codes_status_text_view)).getText().toString());
        assertFalse(app.allowPaidVersion);
        form.findViewById(R.id.pelrabex_dialog_cancel_enter_code_button).performClick();
        assertNull(dialogFragment());

        // The project button is behind the same check: it shows the activation dialog and starts
        // no activity.
        click(R.id.battery_optimization_pvproject_button);
        assertTrue(dialogFragment() instanceof BatteryOptimization.EnableFullVerFragment);
        assertNull(shadowOf(screen).getNextStartedActivity());

        // A tag payload with an underscore is reported as an incorrect code, one without as an
        // uncertified tag; neither unlocks the paid version.
        controller.newIntent(tag("1234567890_abcdef1234"));
        assertEquals(screen.getString(R.string.code_incorrect), ShadowToast.getTextOfLatestToast());
        controller.newIntent(tag("1234567890abcdef1234"));
        assertEquals(screen.getString(R.string.not_cerified_tag), ShadowToast.getTextOfLatestToast());
        assertFalse(app.allowPaidVersion);
    }

    @Test
    public void dailyCurvesAreComputedForEachMonthAndCanBeCancelled() throws Exception {
        twoRoofs();
        start();
        // startEnergyCurvesActivity is private, so it is called by reflection; it shows a progress
        // dialog and, when done, starts EnergyCurves.
        ReflectionHelpers.callInstanceMethod(screen, "startEnergyCurvesActivity");
        assertTrue(shownNow() instanceof BatteryOptimization.DailyCurvesProgressDialogFragment);
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(EnergyCurves.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, app.tec.size()); // two roofs and their sum
        assertTrue(app.tec.get(0).getTotalEnergyFromCurve(6) > 2 * app.tec.get(0).getTotalEnergyFromCurve(0)); // south roof: July over January
        // Each of the three curve sets has some positive point in each of the 12 months.
        for (TimeEfficiencyCurves roof : app.tec)
            for (int month = 0; month < 12; month++)
                assertTrue(roof.getOneList(month).stream().anyMatch(point -> point.y > 0));

        CountDownLatch cancelPressed = new CountDownLatch(1);
        // The replacement list makes the run block in clear until Cancel is pressed, so the cancel
        // lands while the task is running; the 20 s limit keeps a broken run from hanging.
        app.sunTracks = new ArrayList<String[]>() {
            @Override
            public void clear() { // the task's first step: held here until Cancel is pressed
                try {
                    cancelPressed.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                super.clear();
            }
        };
        ReflectionHelpers.callInstanceMethod(screen, "startEnergyCurvesActivity");
        shownNow().getView().findViewById(R.id.battery_optimization_dialog_cancel_button).performClick();
        cancelPressed.countDown();
        // Once cancelled, the dialog goes away and no activity starts; a third run still reaches
        // EnergyCurves.
        await(() -> dialogFragment() == null);
        assertNull(shadowOf(screen).getNextStartedActivity());
        ReflectionHelpers.callInstanceMethod(screen, "startEnergyCurvesActivity"); // again after a cancelled run
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
    }

    @Test
    public void helpDialogPausesTheReadingsUntilItCloses() throws Exception {
        start();
        // While help is open, 100 samples leave the percentage unchanged; after it closes, 20
        // samples update the percentage and the tilt.
        String before = text(R.id.battery_optimization_percentagel);
        click(R.id.battery_optimization_help_button);
        Fragment help = dialogFragment();
        assertTrue(help instanceof BatteryOptimization.BatteryOptimizationHelpDialogFragment);
        point(30, 180, 100);
        assertEquals(before, text(R.id.battery_optimization_percentagel));

        help.getView().findViewById(R.id.battery_optimization_dialog_help_close_button).performClick();
        assertNull(dialogFragment());
        point(30, 180, 20);
        assertTrue(text(R.id.battery_optimization_percentagel).endsWith(" %"));
        assertEquals(30, reading(R.id.battery_optimization_tiltvalue), 3);
    }
}
