/*
 * Builds a roof model directly in GlobalState, without the map screen, and drives EnergyCurves
 * over it. drawRoofs fills the roof, panel and stripe lists for each polygon. computeMatrices
 * fills five angle-energy matrices from a sun model sampled on one day a month. dailyCurves builds
 * one TimeEfficiencyCurves per roof, plus a combined one when there are at least two roofs.
 * drawRoofs must run first, because the other two read the roof lists it fills. The first test
 * checks the text drawn on the plot and the saved JPEG; the second checks how the combined curve
 * merges roof curves of different lengths.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EnergyCurvesTest {

    private final GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();

    /** Step 1: the site and the roofs, left in roof-yield mode as MapsLocalization's Next does. */
    static void drawRoofs(GlobalState gs, float[][][] roofs, ForbiddenAreaXYmetersInGlobalFrame... chimneys) {
        // Fixed site coordinates feed Sunpos and the matrices; an empty horizon list is added so
        // that index 0 exists for the matrix and curve constructors.
        gs.latitude = 52.23;
        gs.longitude = 21.01;
        gs.scannedHorizonVectors.add(new ArrayList<vector3D>());
        // These three maps are replaced, but every other list is appended to, so calling this
        // twice on one GlobalState adds the roofs a second time.
        gs.panelsIndexesOnRoofs = new ArrayList<>();
        gs.panelIndexRoofIndex = new HashMap<>();
        gs.panelIndexPanelArea = new HashMap<>();
        for (int i = 0; i < roofs.length; i++) {
            ArrayList<vector3D> poly = new ArrayList<>();
            for (float[] p : roofs[i]) poly.add(new vector3D(p[0], p[1], p[2]));
            // The flag is true when corner 0 and corner 2 have the same height; in GABLE they are
            // 5 vs 8 and 8 vs 5, so both slopes count as tilted.
            PlaneFit fit = new PlaneFit(poly, roofs[i][0][2] == roofs[i][2][2]);
            vector3D n = fit.getRoofPointingVector().normuj();
            double[] abcd = fit.getRoofABCDvalues();
            vector3D twice = new vector3D();
            // The cross products of consecutive corners, with the last wrapping back to the first,
            // sum to twice the polygon's vector area, and half its length is the area; for the
            // south slope, 10 m along x by √(5²+3²) ≈ 5.83 m up the slope gives about 58.3 m².
            for (int j = 0; j < poly.size(); j++) twice = twice.sum(poly.get(j).vectorProduct(poly.get((j + 1) % poly.size())));
            float area = twice.absoluteValue() / 2;
            gs.roofsGeometriesInMetersForReportDrawings.add(poly);
            gs.abcdRoofs.add(abcd);
            gs.roofspointingVectors.add(n);
            gs.roofsAreas.add((double) area);
            // lift is 0.05 times the length of (a,b,c); subtracting it from d moves the plane by a
            // distance of 0.05, the same offset applied to the panel and stripe polygons below.
            double lift = Math.sqrt(abcd[0] * abcd[0] + abcd[1] * abcd[1] + abcd[2] * abcd[2]) * 0.05;
            // Panels and stripes each get their own list holding the roof polygon raised 0.05
            // along the unit normal; there is one panel per roof, indexed like the roof.
            for (List<ArrayList<vector3D>> lifted : List.of(gs.panelsPolygons, gs.stripesPolygons)) {
                ArrayList<vector3D> up = new ArrayList<>();
                for (vector3D v : poly) up.add(v.sum(n.mult(0.05f)));
                lifted.add(up);
            }
            gs.abcdPanels.add(new double[]{abcd[0], abcd[1], abcd[2], abcd[3] - lift});
            gs.abcdStripes.add(new double[]{abcd[0], abcd[1], abcd[2], abcd[3] - lift});
            gs.panelspointingVectors.add(n);
            ArrayList<Integer> onRoof = new ArrayList<>();
            onRoof.add(i);
            gs.panelsIndexesOnRoofs.add(onRoof);
            gs.panelIndexRoofIndex.put(i, i);
            gs.panelIndexPanelArea.put(i, area);
        }
        // The stripe lists are the panel and roof objects themselves, not copies, so a change made
        // through either name shows through both.
        gs.stripesIndexesOnRoofs = gs.panelsIndexesOnRoofs;
        gs.stripespointingVectors = gs.roofspointingVectors;
        gs.stripeIndexRoofIndex = gs.panelIndexRoofIndex;
        // Chimney areas are optional; the GABLE tests pass none.
        for (ForbiddenAreaXYmetersInGlobalFrame c : chimneys) gs.forbiddenXYAreasInGlobalFrame.add(c);
        // dailyCurves checks this flag before it adds the combined curve.
        gs.isAnyRoofDrawn = true;
    }

    /** Sun direction (x east, y north, z up) on the 15th of a month at a local hour. */
    static vector3D sun(GlobalState gs, int year, int month, double hour) {
        // Day 15 of the month at the given hour; both log calls run before the zenith and azimuth
        // are read.
        Sunpos sp = new Sunpos(year, month, 15, hour, 1.0, gs.latitude, gs.longitude);
        sp.logSunEphem();
        sp.logSunpos();
        double z = sp.getZenith(), a = sp.getAzimuth();
        // Converts zenith z and azimuth a to a unit vector: a = 0 gives +y (north) and a = π/2
        // gives +x (east), and z past 90° gives a negative vertical part, so the sun is below the
        // horizon.
        return new vector3D(Math.sin(z) * Math.sin(a), Math.sin(z) * Math.cos(a), Math.cos(z));
    }

    /**
     * Step 3: one matrix per roof plus the whole building, for the year (one sample day a month,
     * 1 kW/m2 direct sun and a diffuse sky), summed for the period as its task leaves them.
     */
    static void computeMatrices(GlobalState gs) {
        // The matrices span the current year, from its first day to its last.
        CheckTimeZone start = new CheckTimeZone(), stop = new CheckTimeZone();
        start.setFirstDayOfYear();
        stop.setLastDayOfYear();
        List<List<angleEfficiencyMatrix>> lists = new ArrayList<>();
        // Five parallel lists: 0 is the total with direct light cut when the sun is behind the
        // roof plane, 1 is the total without that cut, 2 is diffuse only, 3 is direct with the
        // cut, and 4 is direct without it; the GlobalState fields at the end take them in this
        // order.
        for (int l = 0; l < 5; l++) lists.add(new ArrayList<angleEfficiencyMatrix>());
        int roofs = gs.roofspointingVectors.size();
        // i runs one past the last roof; that extra entry stands for the whole building and uses a
        // horizontal plane and an area of 1.
        for (int i = 0; i <= roofs; i++) {
            double[] plane = i < roofs ? gs.abcdRoofs.get(i) : new double[]{0, 0, 1, 0};
            float area = i < roofs ? gs.roofsAreas.get(i).floatValue() : 1f;
            for (List<angleEfficiencyMatrix> l : lists)
                l.add(new angleEfficiencyMatrix(start, stop, gs.latitude, gs.longitude, gs.scannedHorizonVectors.get(0), plane));
            vector3D roofNormal = new vector3D((float) plane[0], (float) plane[1], (float) plane[2]);
            for (int m = 1; m <= 12; m++) {
                // The 15th at noon stands for each month, and incremetDaysSummed counts it once
                // per month, even for hours that add nothing.
                CheckTimeZone day = new CheckTimeZone(start.getYear(), m, 15, 12.0);
                for (int h = 0; h < 24; h++) {
                    vector3D s = sun(gs, start.getYear(), m, h + 0.5);
                    // Hours with the sun at or below the horizon add nothing to any matrix.
                    if (s.z <= 0) continue;
                    // seen compares the sun with the roof plane's normal (a,b,c), not with the
                    // sampled orientation n; it decides whether direct light reaches lists 0 and
                    // 3.
                    boolean seen = s.scalarProduct(roofNormal) > 0;
                    // Tilt t from 0 to 180 and azimuth p from 0 to 350 in 10° steps: 19 × 36 = 684
                    // orientations each hour.
                    for (int t = 0; t <= 180; t += 10)
                        for (int p = 0; p < 360; p += 10) {
                            vector3D n = new vector3D();
                            n.setRhoThetaPhi(1, t, p);
                            // Direct light is 1000 times the cosine of incidence, clamped at 0;
                            // diffuse is 100 times (1 + n.z)/2. Both are scaled by the area, so on
                            // the 58.3 m² south slope a face with n.z = 1 gets 5830 diffuse.
                            float direct = Math.max(0, s.scalarProduct(n)) * 1000 * area;
                            float diffuse = 100 * (1 + n.z) / 2 * area;
                            lists.get(1).get(i).addEnergyAtAngle(t, p, direct + diffuse, day);
                            lists.get(4).get(i).addEnergyAtAngle(t, p, direct, day);
                            // From here on, direct light is zeroed when the roof faces away; lists
                            // 1 and 4 were filled before the cut, and lists 0, 2 and 3 after it.
                            if (!seen) direct = 0;
                            lists.get(0).get(i).addEnergyAtAngle(t, p, direct + diffuse, day);
                            lists.get(2).get(i).addEnergyAtAngle(t, p, diffuse, day);
                            lists.get(3).get(i).addEnergyAtAngle(t, p, direct, day);
                        }
                }
                for (List<angleEfficiencyMatrix> l : lists) l.get(i).incremetDaysSummed(day);
            }
            // Only lists 1, 0 and 3 are summed for the period, in that order; the diffuse and
            // unobstructed direct matrices are left as accumulated.
            for (int l : new int[]{1, 0, 3}) lists.get(l).get(i).getAngleEnergyPeriod();
        }
        gs.matrix = lists.get(0);
        gs.matrixObstructionLess = lists.get(1);
        gs.matrixDiffuse = lists.get(2);
        gs.matrixDirect = lists.get(3);
        gs.matrixDirectObstructionless = lists.get(4);
        // A separate matrix with no horizon and a horizontal plane; the whole-building entry of
        // list 0 is copied into it.
        gs.matrixGL = new angleEfficiencyMatrix(start, stop, gs.latitude, gs.longitude, new ArrayList<vector3D>(), new double[]{0, 0, 1, 0});
        gs.matrixGL.copy(gs.matrix.get(roofs));
        gs.matrixCalculated = true;
    }

    /** What step 3's daily-curves task computes before it starts EnergyCurves. */
    static List<TimeEfficiencyCurves> dailyCurves(GlobalState gs) {
        List<TimeEfficiencyCurves> curves = new ArrayList<>();
        // The year comes from a new CheckTimeZone, as it does for computeMatrices' start.
        int year = new CheckTimeZone().getYear();
        for (int i = 0; i < gs.roofspointingVectors.size(); i++) {
            vector3D n = gs.roofspointingVectors.get(i);
            TimeEfficiencyCurves tec = new TimeEfficiencyCurves(gs.scannedHorizonVectors.get(0), gs.latitude, gs.longitude, new vector3D(), gs, i);
            // n is a unit vector from drawRoofs, so the pointing vector set here has length 10.
            tec.setPointingVector(n.x * 10.0f, n.y * 10.0f, n.z * 10.0f);
            for (int m = 1; m <= 12; m++)
                for (int h = 0; h < 24; h++) {
                    vector3D s = sun(gs, year, m, h + 0.5);
                    // Irradiance per m² for this roof's own normal, zero at night; both values are
                    // multiplied by the curve's roof area on insertion.
                    float diffuse = s.z > 0 ? 100 * (1 + n.z) / 2 : 0;
                    float direct = s.z > 0 ? Math.max(0, s.scalarProduct(n)) * 1000 : 0;
                    // One point at each half hour, giving the total energy and its diffuse share;
                    // months are indexed from 0.
                    tec.insertPointIntoList(h + 0.5f, (direct + diffuse) * tec.getFloatRoofArea(), diffuse * tec.getFloatRoofArea(), m - 1);
                }
            // Called once all twelve months hold their 24 points each.
            tec.getEnergyFromDeviceDirection();
            curves.add(tec);
        }
        // The combined curve is added last and only with two or more roofs; for GABLE it is
        // element 2.
        if (gs.isAnyRoofDrawn && gs.roofspointingVectors.size() > 1) curves.add(new TimeEfficiencyCurves(curves, gs));
        return curves;
    }

    /** Two roofs of a gable, south and north slopes. */
    static final float[][][] GABLE = {
            {{0, 0, 5}, {10, 0, 5}, {10, 5, 8}, {0, 5, 8}},
            {{0, 5, 8}, {10, 5, 8}, {10, 10, 5}, {0, 10, 5}}};

    /**
     * Records every string the view draws by passing a Canvas whose drawText(String, float, float,
     * Paint) is overridden; text drawn through other overloads is not captured. The view must
     * already be laid out at a nonzero size for createBitmap.
     */
    static List<String> drawnTexts(View view) {
        List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /**
     * Two decimals in the default locale; for example 3.14159 gives "3.14".
     */
    static String kWh(float v) {
        return String.format("%.2f", v);
    }

    @Test
    public void curvesStepThroughMonthsAndRoofsAndSaveAsJpeg() throws Exception {
        // The curves are stored in state.tec before the activity is built.
        drawRoofs(state, GABLE);
        computeMatrices(state);
        state.tec = dailyCurves(state);
        // The order follows GABLE: 0 is the south slope and 1 the north slope.
        TimeEfficiencyCurves south = state.tec.get(0), north = state.tec.get(1);

        EnergyCurves screen = Robolectric.buildActivity(EnergyCurves.class).setup().get();
        EnergyCurvesView view = screen.findViewById(R.id.plotEnergy1);
        String[] months = screen.getResources().getStringArray(R.array.month_array_string);

        // First shown: both roofs together, over the whole period; the dial sums the roofs.
        List<String> texts = drawnTexts(view);
        assertTrue(texts.contains(screen.getString(R.string.energy_curves_tap_next_area)));
        assertTrue(texts.contains(months[0]) && texts.contains(months[11]));
        // The first view's dial must show the sum of both roofs' period averages.
        float both = south.getAveragePeriodEnergy() + north.getAveragePeriodEnergy();
        assertTrue(both > 0);
        assertTrue(texts.contains(kWh(both)));

        // Next roof: the south slope, its tilt and azimuth and its own figures.
        screen.findViewById(R.id.energy_curves_next_area).performClick();
        texts = drawnTexts(view);
        vector3D n = state.roofspointingVectors.get(0);
        // The expected label is one exact concatenation: the tilt text, the rounded tilt, the
        // azimuth text, the rounded azimuth, a space, and the degrees unit.
        assertTrue(texts.contains(screen.getString(R.string.panel_tilt) + Math.round(n.getDegTheta())
                + screen.getString(R.string.azimuth) + Math.round(n.getDegAzimuth()) + " " + screen.getString(R.string.degs)));
        assertTrue(texts.contains(kWh(south.getAveragePeriodEnergy())));
        // The direct share: the period average minus its diffuse part.
        assertTrue(texts.contains(kWh(south.getAveragePeriodEnergy() - south.getAveragePeriodEnergyDiffuse())));

        // Next month: June alone, then the north slope in that month.
        for (int i = 0; i < 6; i++) screen.findViewById(R.id.energy_curves_next_month_button).performClick();
        // From the whole-period view, six month clicks reach month index 5 (June); the area click
        // that follows then moves on to the north slope.
        screen.findViewById(R.id.energy_curves_next_area).performClick();
        texts = drawnTexts(view);
        assertTrue(texts.contains(months[5]) && !texts.contains(months[4]));
        assertTrue(texts.contains(kWh(north.getTotalEnergyFromCurve(5))));
        // In June the north slope collects less than the south slope.
        assertTrue(north.getTotalEnergyFromCurve(5) < south.getTotalEnergyFromCurve(5));

        // Save under the typed name.
        shadowOf(state).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.energy_curves_save_button).performClick();
        // Idling lets the dialog fragment that the save click committed attach before it is looked
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) dialog.getView().findViewById(R.id.energyCurvesSaveNameEditText)).setText("gable");
        dialog.getView().findViewById(R.id.energyCurvesSaveSaveButton).performClick();
        // The file path is the external storage root, then the path resource, then the typed name
        // and ".jpg".
        File jpeg = new File(Environment.getExternalStorageDirectory() + screen.getString(R.string.energy_curves_path) + "gable.jpg");
        assertTrue(jpeg.isFile());
        try (FileInputStream in = new FileInputStream(jpeg)) {
            // A file that starts with the bytes FF D8 begins with the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void wholeBuildingCurveEndsWithTheSumOfBothRoofs() {
        drawRoofs(state, GABLE);
        computeMatrices(state);
        // Curves given as (hour, energy) points: one ends at 12 h, the other at 14 h.
        float[][] shortCurve = {{8, 0}, {12, 4}}, longCurve = {{8, 0}, {14, 6}};
        // Both orders are tried, so the merge must not depend on which roof has the longer curve.
        for (float[][][] order : new float[][][][]{{shortCurve, longCurve}, {longCurve, shortCurve}}) {
            List<TimeEfficiencyCurves> roofs = new ArrayList<>();
            for (int r = 0; r < 2; r++) {
                TimeEfficiencyCurves tec = new TimeEfficiencyCurves(state.scannedHorizonVectors.get(0), state.latitude, state.longitude, new vector3D(), state, r);
                for (int m = 0; m < 12; m++)
                    for (float[] p : order[r]) tec.insertPointIntoList(p[0], p[1], 0, m);
                roofs.add(tec);
            }
            // The merged month-6 list has points at 8, 12 and 14 h. At 12 h the short curve gives
            // 4 and the long curve, interpolated between (8,0) and (14,6), also gives 4, for 8; at
            // 14 h the short curve has ended, leaving 6.
            List<PointF> sum = new TimeEfficiencyCurves(roofs, state).getOneList(6);
            assertEquals(3, sum.size());
            assertEquals(12f, sum.get(1).x, 1e-4);
            assertEquals(8f, sum.get(1).y, 1e-4);
            assertEquals(14f, sum.get(2).x, 1e-4);
            assertEquals(6f, sum.get(2).y, 1e-4);
        }
    }
}
