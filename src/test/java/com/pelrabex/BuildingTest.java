/*
 * Robolectric tests drive the Building activity from roof drawing to panel placement and energy
 * curves, reading results back from the shared GlobalState application. Each test first fills that
 * state through EnergyCurvesTest helpers (roofs, then matrices). It then opens the activity,
 * starts its GL surface by hand and feeds fake accelerometer and magnetometer samples so that
 * frames are drawn and the grid energy appears. Clicks on buttons, list dialogs and a save dialog
 * are checked against state fields, toasts, drawn texts and a written JPEG. Waiting always idles
 * the main looper, so results posted to it can arrive.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BuildingTest {

    /**
     * The test writes its roofs and panel type into this application object and reads the computed
     * grids, panels, matrices and curves back from it.
     */
    private final GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();
    private Building screen;

    /**
     * A single flat roof: a 10 by 10 square with every corner at z = 5.
     */
    static final float[][][] FLAT_ROOF = {{{0, 0, 5}, {10, 0, 5}, {10, 10, 5}, {0, 10, 5}}};

    /**
     * Polls for up to 300000 ms (five minutes), idling the main looper every 20 ms; the assertion
     * fails with "timed out" once the deadline passes before the condition holds.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 300_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private final SensorManager sensors = state.getSystemService(SensorManager.class);
    /**
     * Shadow sensors are needed because the sensor manager has none until addSensor registers
     * them.
     */
    private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    private final Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

    /**
     * Opens Building the way step 3 does once paid, creates its GL surface as the window system
     * would, and waits for the grid energy it computes.
     */
    private void openBuilding() throws InterruptedException {
        // Registered before the activity is built, so both sensors are present during its setup.
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        screen = Robolectric.buildActivity(Building.class, new Intent(state, Building.class)).setup().get();
        RelativeLayout preview = screen.findViewById(R.id.building_preview);
        // Robolectric attaches no real surface, so surfaceCreated is called directly on each
        // BuildingGLsurface child to start its rendering.
        for (int i = 0; i < preview.getChildCount(); i++)
            if (preview.getChildAt(i) instanceof BuildingGLsurface)
                ((SurfaceHolder.Callback) preview.getChildAt(i)).surfaceCreated(((BuildingGLsurface) preview.getChildAt(i)).getHolder());
        waitFor(() -> state.stripesYieldFromGridPoints != null);
        // The first frame colours the grid by its period averages, point by point.
        List<GridPointEnergyData> points = state.stripesYieldFromGridPoints.getPowerTimings().get(0);
        // Feeds at most 2000 sample pairs, stopping once the last grid point of roof 0 has a
        // positive period energy.
        drawFrames(() -> points.get(points.size() - 1).getPeriodEnergy() > 0, 2000);
        Thread.sleep(200);
    }

    /** The phone lying still, slightly noisy: each filtered sample draws one GL frame. */
    private void drawFrames(BooleanSupplier done, int samples) throws InterruptedException {
        // Each pass sends one accelerometer and one magnetometer event and then idles the looper;
        // the loop ends early once done is true.
        for (int i = 0; i < samples && !done.getAsBoolean(); i++) {
            // Gravity of 9.81 along z with a 0.02 wobble on x that alternates sign, so consecutive
            // samples differ while the phone stays flat.
            float noise = (i % 2 == 0) ? 0.02f : -0.02f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{noise, 0f, 9.81f}).build());
            Thread.sleep(3);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{0f, 20f, -40f}).build());
            Thread.sleep(3);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Strict bounds, so a point lying exactly on the chimney edge at 4 or 5 counts as outside.
     */
    private static boolean inChimney(float x, float y) {
        return x > 4 && x < 5 && y > 4 && y < 5;
    }

    /** Panels as rows (distinct lower edges); fails if one covers the chimney. */
    private int panelRows() {
        // Rows are keyed by each panel's lowest y rounded to centimetres; for example y0 = 2.456
        // becomes 246, so panels sharing a lower edge count once.
        Set<Long> rows = new HashSet<>();
        for (ArrayList<vector3D> panel : state.panelsPolygons) {
            // These starting bounds assume every coordinate lies between -99 and 99.
            float x0 = 99, x1 = -99, y0 = 99, y1 = -99;
            for (vector3D v : panel) {
                x0 = Math.min(x0, v.x); x1 = Math.max(x1, v.x); y0 = Math.min(y0, v.y); y1 = Math.max(y1, v.y);
            }
            // Fails when the panel's bounding box overlaps the open chimney square 4 < x < 5, 4 <
            // y < 5.
            assertFalse(x0 < 5 && x1 > 4 && y0 < 5 && y1 > 4);
            rows.add((long) Math.round(y0 * 100));
        }
        return rows.size();
    }

    /**
     * The arguments are list positions starting at 0, so pickPeriod(5, 7) selects the sixth and
     * eighth months; null leaves that list unclicked and keeps its current choice.
     */
    private void pickPeriod(Integer first, Integer last) {
        screen.findViewById(R.id.building_start_date_spinner).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView starts = dialog.findViewById(R.id.building_select_month_list_1);
        ListView stops = dialog.findViewById(R.id.building_select_month_list_2);
        if (first != null) starts.performItemClick(null, first, first);
        if (last != null) stops.performItemClick(null, last, last);
        dialog.findViewById(R.id.building_select_month_dialog_ok_button).performClick();
    }

    @Test
    public void gridEnergyPanelPlacementMonthsAndPeriod() throws Exception {
        ForbiddenAreaXYmetersInGlobalFrame chimney = new ForbiddenAreaXYmetersInGlobalFrame();
        // A 1 m square chimney footprint from (4, 4) to (5, 5), 1 m high.
        for (float[] c : new float[][]{{4, 4}, {5, 4}, {5, 5}, {4, 5}}) chimney.add(new vector3D(c[0], c[1], 0f), 0);
        chimney.setHeight(1);
        EnergyCurvesTest.drawRoofs(state, FLAT_ROOF, chimney);
        EnergyCurvesTest.computeMatrices(state);
        openBuilding();
        String[] months = screen.getResources().getStringArray(R.array.month_array_string);

        // About 2000 grid points on the roof, none inside the chimney, which shades its north side in December
        // (the sun is south all day, so no point south of it is shaded).
        List<ArrayList<vector3D>> grid = state.stripesGridPointsPlacement.getShadowGrids();
        // Roughly 2000 points on roof 0.
        assertTrue(grid.get(0).size() > 1900 && grid.get(0).size() < 2100);
        // Index 11 is December; a point counts as shaded when its December energy is below half of
        // this normalization.
        float december = state.stripesYieldFromGridPoints.getDailyEnergiesMonthsNormalizations()[11];
        int shaded = 0;
        for (int k = 0; k < grid.get(0).size(); k++) {
            vector3D p = grid.get(0).get(k);
            assertFalse(inChimney(p.x, p.y));
            if (state.stripesYieldFromGridPoints.getPowerTimings().get(0).get(k).getEnergy(11) < 0.5f * december) {
                shaded++;
                // Shaded points must lie in a band from x = 3 to 6 and y = 4 to 10, the chimney's
                // north side.
                assertTrue(p.x > 3 && p.x < 6 && p.y > 4 && p.y < 10);
            }
        }
        assertTrue(shaded > 10);
        assertTrue(text(R.id.building_pvproject_description_text).startsWith(screen.getString(R.string.BatteryOptimization_insolation_total)));

        // The month button steps the grid colouring from the period to January.
        screen.findViewById(R.id.building_month_grid).performClick();
        // One click moves the colouring from the period to the first month name.
        assertTrue(text(R.id.building_pvproject_months_shown_text).endsWith("\n" + months[0]));

        // Panels need a chosen panel type.
        screen.findViewById(R.id.building_place_panels_flat).performClick();
        // Without state.iam, placement only shows this toast.
        assertEquals(screen.getString(R.string.building_no_panel_selected), ShadowToast.getTextOfLatestToast());
        // Setting state.iam supplies the panel type that placement needs.
        state.iam = new IAM(1, "Example Solar", "ES-300 Mono", "flatplate", "0.2",
                "a0m1.0_a30m0.99_a50m0.96_a60m0.92_a70m0.82_a80m0.56_a90m0.0_", "1.6", "pve", "NA");

        // Flat: 1.6 m2 squares in 7 rows on the roof plane, two cells left free for the chimney.
        screen.findViewById(R.id.building_place_panels_flat).performClick();
        assertEquals(47, state.panelsPolygons.size());
        assertEquals(7, panelRows());
        // Flat placement points every stripe straight up, a theta of 0 degrees.
        for (vector3D n : state.stripespointingVectors) assertEquals(0f, n.getDegTheta(), 0.01f);
        assertTrue(text(R.id.building_pvproject_description_text).endsWith(screen.getString(R.string.building_standard_placement_flat)));
        // The next GL frame rebuilds the building and computes the grid energy on the panel rows.
        drawFrames(() -> state.stripesYieldFromGridPoints != null, 1000);
        waitFor(() -> state.stripesYieldFromGridPoints != null);
        int points = 0;
        // Counts grid points over every stripe, none of which may fall inside the chimney.
        for (int s = 0; s < state.stripesPolygons.size(); s++)
            for (vector3D p : state.stripesGridPointsPlacement.getShadowGrids().get(s)) {
                assertFalse(inChimney(p.x, p.y));
                points++;
            }
        assertTrue(points > 1900 && points < 2100);
        screen.findViewById(R.id.building_start_date_spinner).performClick();
        // The period dialog is refused for flat placement and only a toast appears.
        assertEquals(screen.getString(R.string.building_perdiod_change_not_for_flat), ShadowToast.getTextOfLatestToast());

        // Optimized: rows tilted to the roof's best period direction (the matrix maximum), fewer of them.
        screen.findViewById(R.id.building_place_panels).performClick();
        // best[0] is compared with the pointing theta and best[1] with phi, both in degrees.
        float[] best = state.matrix.get(0).getMaxPeriodEnergyVector();
        assertEquals(33, state.panelsPolygons.size());
        assertEquals(5, panelRows());
        for (vector3D n : state.stripespointingVectors) {
            assertEquals(best[0], n.getDegTheta(), 0.1f);
            assertEquals(best[1], n.getDegPhi(), 0.1f);
        }

        // The period: OK without a pick keeps it; June to August re-sums the matrices.
        pickPeriod(null, null);
        assertEquals(new CheckTimeZone().getYear(), state.matrix.get(0).getStartTime().getYear());
        assertEquals(1, state.matrix.get(0).getStartTime().getMonth());
        assertEquals(12, state.matrix.get(1).getStopTime().getMonth());
        // Positions 5 and 7 become months 6 and 8, June and August, and both the obstruction-less
        // and the direct matrices must carry the new bounds.
        pickPeriod(5, 7);
        assertEquals(6, state.matrixObstructionLess.get(0).getStartTime().getMonth());
        assertEquals(8, state.matrixDirect.get(1).getStopTime().getMonth());
        assertTrue(text(R.id.building_pvproject_description_text).endsWith(
                screen.getString(R.string.building_placement_optimized_for) + months[5] + "-" + months[7]));
    }

    @Test
    public void detailsBuildProjectCurvesShownByRoofAndMonth() throws Exception {
        EnergyCurvesTest.drawRoofs(state, EnergyCurvesTest.GABLE);
        EnergyCurvesTest.computeMatrices(state);
        openBuilding();

        screen.findViewById(R.id.building_view_details_button).performClick();
        // A one-element array lets the lambda store the intent it finds.
        Intent[] started = new Intent[1];
        // The details intent is started later, so the test waits for it instead of reading it at
        // once.
        waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(PVProjectEnergyCurves.class.getName(), started[0].getComponent().getClassName());

        // One curve set per roof plus the whole building, a sun track per roof for each month.
        List<TimeEfficiencyCurves> tecs = state.pvProjectTec;
        // Gable: the south roof, the north roof and the whole building.
        assertEquals(3, tecs.size());
        assertEquals(2, state.sunTracks.size());
        assertEquals(12, state.sunTracks.get(1).length);
        TimeEfficiencyCurves south = tecs.get(0), north = tecs.get(1), building = tecs.get(2);
        BuildingCastShadowOnGrid2 grid = state.stripesYieldFromGridPoints;
        float[] wh = grid.getDailInsolationForMonthsOnStripeSummedOverGridPoints(0);
        int points = grid.getPowerTimings().get(0).size();
        // December's Wh summed over the grid points is divided by the point count to give a mean
        // per point, multiplied by the panel area and divided by 1000 for kWh, and must match the
        // south curve within 0.001.
        assertEquals(wh[11] / points * state.panelIndexPanelArea.get(0) / 1000, south.getTotalEnergyFromCurve(11), 1e-3);
        assertTrue(south.getAveragePeriodEnergy() > north.getAveragePeriodEnergy() && north.getAveragePeriodEnergy() > 0);
        // The building curve is the sum of both roofs.
        assertEquals(south.getAveragePeriodEnergy() + north.getAveragePeriodEnergy(), building.getAveragePeriodEnergy(), 1e-3);

        PVProjectEnergyCurves curves = Robolectric.buildActivity(PVProjectEnergyCurves.class, started[0]).setup().get();
        PVProjectEnergyCurvesView view = curves.findViewById(R.id.pv_project_plotEnergy1);
        String[] months = curves.getResources().getStringArray(R.array.month_array_string);
        List<String> texts = EnergyCurvesTest.drawnTexts(view);
        assertTrue(texts.contains(EnergyCurvesTest.kWh(building.getAveragePeriodEnergy())));

        // Next area: the south roof; next month: January, then February, on that roof.
        curves.findViewById(R.id.pv_project_next_area).performClick();
        curves.findViewById(R.id.pv_project_next_month_button).performClick();
        curves.findViewById(R.id.pv_project_next_month_button).performClick();
        texts = EnergyCurvesTest.drawnTexts(view);
        assertTrue(texts.contains(months[1]) && !texts.contains(months[0]));
        assertTrue(texts.contains(EnergyCurvesTest.kWh(south.getTotalEnergyFromCurve(1))));

        // Writing the JPEG to external storage needs this permission granted first.
        shadowOf(state).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        curves.findViewById(R.id.pv_project_save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = curves.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        ((EditText) dialog.getView().findViewById(R.id.energyCurvesSaveNameEditText)).setText("project.jpg");
        dialog.getView().findViewById(R.id.energyCurvesSaveSaveButton).performClick();
        // The file path is the external storage directory, then the app's energy-curves path, then
        // the typed name.
        File jpeg = new File(Environment.getExternalStorageDirectory() + curves.getString(R.string.energy_curves_path) + "project.jpg");
        assertTrue(jpeg.length() > 0);
    }
}
