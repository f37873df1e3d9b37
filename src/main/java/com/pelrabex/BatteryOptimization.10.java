/*
 * Builds yearly sun-exposure matrices for a solar collector in a background task, one set per
 * drawn roof plus one for the whole sphere, and publishes them through the shared GlobalState to
 * the GL view. onPreExecute works out the module area for each roof, pauses energy readings and
 * empties the CacheData result lists. doInBackground samples one day per week, traces that day's
 * hourly sun path and a set of sky rings against the horizon, and fills five matrices per index.
 * onPostExecute copies the results into CacheData, stamps them with the start and stop dates and
 * restarts readings. onCancelled clears them instead. The abstract helper holds the ring geometry,
 * the sun-trajectory tracing and the atmosphere and yearly intensity math.
 */
package com.pelrabex;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Shared state for the tasks: CacheData holds the inputs and receives the results, the static iam
 * supplies module gross area and collector type, and the static tview shows the percentage text.
 */
public class BatteryOptimization extends FragmentActivity {

    /**
     * Receives a copy of the last (sphere) result in onPostExecute and is then published as
     * CacheData.matrixGL.
     */
    angleEfficiencyMatrix glSphereMatrix;
    GlobalState CacheData;
    private BatteryOptimizationGLsurface mGLSurface;
    private Context context;
    /**
     * Checked before touching the progress dialog or collector drawing, so no fragment work is
     * done once this is true.
     */
    private boolean activityStopped = false;
    /**
     * Applied as the start and stop dates of every result matrix in onPostExecute; start's year
     * also fixes the malinkovitch reference date in the helper constructor.
     */
    private CheckTimeZone start = new CheckTimeZone();
    private CheckTimeZone stop = new CheckTimeZone();
    private static IAM iam;
    private static TextView tview;

    /**
     * Passed unchanged with every setDrawingCollector call.
     */
    private int panelArrangement = 0;

    /**
     * Must be executed with five lists of angleEfficiencyMatrix, each holding at least
     * howManyRoofs entries, in the order given at doInBackground; results flow back to the UI
     * thread as one MatricesWrapper per index.
     */
    private class CalculateAngleEfficiencyMatrixIAM extends AsyncTask<List<angleEfficiencyMatrix>, Integer, List<MatricesWrapper>> {

        // one entry per drawn roof plus one for the sphere matrix
        private int howManyRoofs = CacheData.roofspointingVectors.size() + 1;
        /**
         * Filled in onPreExecute, one entry per roof when roofs are drawn; only
         * nModulesTimesGrossareaOnRoof is read later, as the area factor for roof indexes.
         */
        private List<Float> mesuredRoofAreas = new ArrayList<>();
        private List<Float> nModulesTimesGrossareaOnRoof = new ArrayList<>();
        private List<Integer> nModulesOnRoof = new ArrayList<>();
        private List<MatricesWrapper> matrices = new ArrayList<>();

        @Override
        protected void onPreExecute(){
            if (CacheData.isAnyRoofDrawn) {
                for (int i = 0; i < CacheData.roofsAreas.size(); i++) {
                    Double roofArea = CacheData.roofsAreas.get(i);
                    int numberOfModules;
                    mesuredRoofAreas.add((float) (double) roofArea);
                    // Whole modules only: a roof of 20.0 with gross area 1.6 gives floor(12.5) =
                    // 12 modules and a usable area of 12 * 1.6 = 19.2.
                    numberOfModules = (int) Math.floor(roofArea /
                            BatteryOptimization.iam.getGrossArea());
                    nModulesOnRoof.add(numberOfModules);
                    float totalModulesGrossExposedArea = numberOfModules *
                            BatteryOptimization.iam.getGrossArea();
                    nModulesTimesGrossareaOnRoof.add(totalModulesGrossExposedArea);
                }
            }
                else {
                // With no roof drawn there is a single entry, the configured module count times
                // one module's gross area.
                nModulesTimesGrossareaOnRoof.add((float)(BatteryOptimization.iam.getGrossArea() * (float)BatteryOptimization.this.CacheData.howManyModules));
                nModulesOnRoof.add(BatteryOptimization.this.CacheData.howManyModules);
            }
            showProgressDialog();
            // Stays false until onPostExecute has stored all results, so readers can tell the
            // matrices are being rebuilt.
            BatteryOptimization.this.CacheData.matrixCalculated = false;

            get_nasa_parameters(CacheData.latitude, CacheData.longitude);
            stopEnergyReadings();
            BatteryOptimization.this.mGLSurface.setDrawingCollector(false,panelArrangement);
            if (BatteryOptimization.this.CacheData.matrixGL != null) {
                BatteryOptimization.this.CacheData.matrixGL.clearEfficiencyMatrixPeriod();
                BatteryOptimization.this.CacheData.matrixGL.clearEfficiencyMatrixMonths();
            }
            // Each result list is emptied or created here so onPostExecute can add entries from
            // index 0 in order.
            if (BatteryOptimization.this.CacheData.matrixDirect != null) {
                BatteryOptimization.this.CacheData.matrixDirect.clear();
            } else
            {
                BatteryOptimization.this.CacheData.matrixDirect = new ArrayList<>();
            }

            if (BatteryOptimization.this.CacheData.matrixObstructionLess != null) {
                BatteryOptimization.this.CacheData.matrixObstructionLess.clear();
            } else
            {
                BatteryOptimization.this.CacheData.matrixObstructionLess = new ArrayList<>();
            }

            if (BatteryOptimization.this.CacheData.matrixDirectObstructionless != null) {
                BatteryOptimization.this.CacheData.matrixDirectObstructionless.clear();
            } else
            {
                BatteryOptimization.this.CacheData.matrixDirectObstructionless = new ArrayList<>();
            }

            if (BatteryOptimization.this.CacheData.matrixDiffuse != null) {
                BatteryOptimization.this.CacheData.matrixDiffuse.clear();
            } else
            {
                BatteryOptimization.this.CacheData.matrixDiffuse = new ArrayList<>();
            }
            if (BatteryOptimization.this.CacheData.matrix != null) {
                BatteryOptimization.this.CacheData.matrix.clear();
            } else
            {
                BatteryOptimization.this.CacheData.matrix = new ArrayList<>();
            }

            // Energy interpolation is paused while matrices are rebuilt and resumed only in
            // onPostExecute.
            BatteryOptimization.this.mGLSurface.breakEnergyInterpolation();
            tview.setText(Integer.toString(0) + " %");
        }

        @Override
        protected List<MatricesWrapper> doInBackground(List<angleEfficiencyMatrix>... par) {
            // par: 0 = with horizon, 1 = obstructionless, 2 = diffuse, 3 = direct, 4 = direct obstructionless
            matrices.clear();
            // Index i below howManyRoofs - 1 is a roof; the last index is the sphere matrix.
            for(int i=0;i<howManyRoofs;i++) {
                par[0].get(i).clearEfficiencyMatrixPeriod();
                par[0].get(i).clearEfficiencyMatrixMonths();
                par[1].get(i).clearEfficiencyMatrixPeriod();
                par[1].get(i).clearEfficiencyMatrixMonths();
                par[2].get(i).clearEfficiencyMatrixPeriod();
                par[2].get(i).clearEfficiencyMatrixMonths();
                par[3].get(i).clearEfficiencyMatrixPeriod();
                par[3].get(i).clearEfficiencyMatrixMonths();
                par[4].get(i).clearEfficiencyMatrixPeriod();
                par[4].get(i).clearEfficiencyMatrixMonths();

                // drawSunTrajectory returns the object it is given, so a_sunMapGlut and
                // b_sunMapGlut below refer to this same instance and are reused for every sampled
                // day.
                SunSmallGLUT a_sunMapGlut = new SunSmallGLUT(3.0f, context);

                // Nine rings, which drawRings places at zenith angles 5, 15, and so on up to 85
                // degrees.
                SunSmallGLUT[] rings = {new SunSmallGLUT(3.0f, context), new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context), new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context), new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context), new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context)
                };
                CheckTimeZone checktime = new CheckTimeZone();
                CheckTimeZone checktimeEnd = new CheckTimeZone();
                checktime.setFirstDayOfYear();
                checktimeEnd.setLastDayOfYear();
                int numberOfDaysToIteration = checktimeEnd.daysAfter(checktime);
                // Rings are traced once per index against the horizon of the with-horizon matrix
                // and reused for both passes of every sampled day.
                rings = drawRings(rings,par[0].get(i).getHorizon());
                int increaseBy = 7;
                // One sample per week: if numberOfDaysToIteration is 364, m runs 0, 7, ..., 357,
                // giving 52 days.
                for(int m=0;m<numberOfDaysToIteration;m+=increaseBy) {
                    // Returning null here means onPostExecute is skipped and onCancelled runs
                    // instead.
                    if (isCancelled() == true) {
                        return null;
                    }
                    a_sunMapGlut.clear_vectors();

                    SunSmallGLUT b_sunMapGlut = drawSunTrajectory(a_sunMapGlut, checktime, par[0].get(i).getLatitude(),
                            par[0].get(i).getLongitude(),par[0].get(i).getHorizon());
                    // First pass, with the horizon: fills the with-horizon, diffuse and direct
                    // matrices; roofs are scaled by their module area, the sphere by 1.0.
                    if (i < (howManyRoofs -1))
                        calculateOneDayEnergyAngleMatrix(b_sunMapGlut, rings, par[0].get(i), par[2].get(i),
                                par[3].get(i), checktime, false, nModulesTimesGrossareaOnRoof.get(i).floatValue());
                    else {
                        calculateOneDayEnergyAngleMatrix(b_sunMapGlut, rings, par[0].get(i), par[2].get(i),
                                par[3].get(i), checktime, false, 1.0f);
                    }
                    b_sunMapGlut.clear_vectors();

                    // Second pass uses the obstructionless matrix's horizon, passes no diffuse
                    // matrix, and fills the obstructionless and direct-obstructionless matrices.
                    a_sunMapGlut = drawSunTrajectory(b_sunMapGlut, checktime, par[1].get(i).getLatitude(),
                            par[1].get(i).getLongitude(), par[1].get(i).getHorizon());
                    if(i < (howManyRoofs -1))
                        calculateOneDayEnergyAngleMatrix(a_sunMapGlut, rings, par[1].get(i), null,
                            par[4].get(i), checktime, true, nModulesTimesGrossareaOnRoof.get(i).floatValue());
                    else {
                        calculateOneDayEnergyAngleMatrix(a_sunMapGlut, rings, par[1].get(i), null,
                            par[4].get(i), checktime, true, 1.0f);
                    }
                    // Field 5 is the value of Calendar.DAY_OF_MONTH, so this moves the sampled
                    // date on by increaseBy days.
                    checktime.roll(5,increaseBy);
                    // Roof share plus day share in integer math: with howManyRoofs 3, 364 days, i
                    // = 1 and m = 182, progress is 33 + 18200/1092 = 33 + 16 = 49.
                    publishProgress(i*100/howManyRoofs + m*100/(howManyRoofs*numberOfDaysToIteration) );
                }
                MatricesWrapper m = new MatricesWrapper();
                m.matrixWithHorizon = par[0].get(i);
                m.matrixObstructionless = par[1].get(i);
                m.matrixDiffuse = par[2].get(i);
                m.matrixDirect = par[3].get(i);
                m.matrixDirectObstructionless = par[4].get(i);
                // Wrappers are added in index order starting empty, so position i matches roof
                // index i.
                matrices.add(i,m);
            }
            return matrices;
        }

        @Override
        protected void onProgressUpdate( Integer... progress){

            // The dialog fragment is looked up only while the activity is running.
            if(BatteryOptimization.this.activityStopped == false) {
                ProgressDialogFragment progressDialog = (ProgressDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("dialog");

                if (progressDialog != null) {
                    progressDialog.setProgressbar(progress[0]);
                }
            }
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(List<MatricesWrapper> par) {
            // Collector drawing and dialog closing are skipped when stopped, but the results below
            // are still stored into CacheData.
            if(!(BatteryOptimization.this.activityStopped) == true) {
                if(BatteryOptimization.iam.getType().equals("flatplate")){
                    mGLSurface.setDrawingCollector(false,panelArrangement);//draw flat sheet
                }
                else {
                    mGLSurface.setDrawingCollector(true,panelArrangement);
                }
                // ---Closes the progressdialog---
                closeProgressDialog();
            }

            // The lists were emptied in onPreExecute, so add(i, ...) appends and keeps each list
            // aligned by roof index.
            for(int i=0;i<howManyRoofs;i++) {
                CacheData.matrix.add(i,par.get(i).matrixWithHorizon);
                CacheData.matrixObstructionLess.add(i,par.get(i).matrixObstructionless);
                CacheData.matrixDiffuse.add(i,par.get(i).matrixDiffuse);
                CacheData.matrixDirect.add(i,par.get(i).matrixDirect);
                CacheData.matrixDirectObstructionless.add(i,par.get(i).matrixDirectObstructionless);

                CacheData.matrix.get(i).setStartDates(BatteryOptimization.this.start);
                CacheData.matrix.get(i).setStopDates(BatteryOptimization.this.stop);
                CacheData.matrixObstructionLess.get(i).setStartDates(BatteryOptimization.this.start);
                CacheData.matrixObstructionLess.get(i).setStopDates(BatteryOptimization.this.stop);
                CacheData.matrixDiffuse.get(i).setStartDates(BatteryOptimization.this.start);
                CacheData.matrixDiffuse.get(i).setStopDates(BatteryOptimization.this.stop);
                CacheData.matrixDirect.get(i).setStartDates(BatteryOptimization.this.start);
                CacheData.matrixDirect.get(i).setStopDates(BatteryOptimization.this.stop);
                CacheData.matrixDirectObstructionless.get(i).setStartDates(BatteryOptimization.this.start);
                CacheData.matrixDirectObstructionless.get(i).setStopDates(BatteryOptimization.this.stop);
                // Only these three matrices get getAngleEnergyPeriod called; the returned value is
                // not kept here.
                CacheData.matrixObstructionLess.get(i).getAngleEnergyPeriod();
                CacheData.matrix.get(i).getAngleEnergyPeriod();
                CacheData.matrixDirect.get(i).getAngleEnergyPeriod();
            }
            // The sphere result sits at index roofspointingVectors.size(), one past the last roof.
            glSphereMatrix.copy(par.get(CacheData.roofspointingVectors.size()).matrixWithHorizon);
            CacheData.matrixGL = glSphereMatrix;

            CacheData.matrixGL.setStartDates(BatteryOptimization.this.start);
            CacheData.matrixGL.setStopDates(BatteryOptimization.this.stop);

            // The flag is set before setMatrix and the energy readings restart, so those steps see
            // a finished matrix.
            BatteryOptimization.this.CacheData.matrixCalculated = true;
            mGLSurface.setMatrix();

            startEnergyReadings(); //we have matrix angles here
            mGLSurface.readEnergyMatrix();
            mGLSurface.continueEnergyInterpolation();
            super.onPostExecute(par);

        }

        @Override
        protected void onCancelled() {
            stopEnergyReadings();

            // Bounded by CacheData.matrix size because cancellation can arrive before
            // onPostExecute refills the lists; the other four lists are assumed to have the same
            // length.
            for(int i=0;i<howManyRoofs && i<CacheData.matrix.size();i++) {
                if (CacheData.matrix.get(i) != null) {
                    CacheData.matrix.get(i).clearEfficiencyMatrixPeriod();
                    CacheData.matrix.get(i).clearEfficiencyMatrixMonths();
                }
                if (CacheData.matrixObstructionLess.get(i) != null) {
                    CacheData.matrixObstructionLess.get(i).clearEfficiencyMatrixPeriod();
                    CacheData.matrixObstructionLess.get(i).clearEfficiencyMatrixMonths();
                }

                if (CacheData.matrixDiffuse.get(i) != null) {
                    CacheData.matrixDiffuse.get(i).clearEfficiencyMatrixPeriod();
                    CacheData.matrixDiffuse.get(i).clearEfficiencyMatrixMonths();
                }

                if (CacheData.matrixDirect.get(i) != null) {
                    CacheData.matrixDirect.get(i).clearEfficiencyMatrixPeriod();
                    CacheData.matrixDirect.get(i).clearEfficiencyMatrixMonths();
                }
                if (CacheData.matrixDirectObstructionless.get(i) != null) {
                    CacheData.matrixDirectObstructionless.get(i).clearEfficiencyMatrixPeriod();
                    CacheData.matrixDirectObstructionless.get(i).clearEfficiencyMatrixMonths();
                }


            }
            // matrixGL may still be null if no run has completed.
            if (CacheData.matrixGL != null) {
            CacheData.matrixGL.clearEfficiencyMatrixPeriod();
            CacheData.matrixGL.clearEfficiencyMatrixMonths();
            }
            mGLSurface.setMatrix();
            tview.setText(Integer.toString(0) + " %");
            if(BatteryOptimization.this.activityStopped == false) {
                closeProgressDialog();
            }
        }
    }

    /**
     * Geometry and atmosphere helpers: drawRings must run before projection_of_rings_on_the_panel,
     * because it sets total_length_of_rings, which the projection divides by.
     */
    private abstract class CalculateAngleEfficiencyMatrix extends AsyncTask<List<angleEfficiencyMatrix>, Integer, List<MatricesWrapper>> {

        private int howManyRoofs;
        private List<Float> mesuredRoofAreas;
        /**
         * Used with the AIRMASS and INTENSITY constants in energyAfterAtmosphere; INTENSITY_F1,
         * A_DIFFUSE and X_DIFFUSE are not read by the methods shown.
         */
        private final double SUNCONSTANT = 135.3;
        private double airMass;
        private float intensity;
        private float intensity_diffuse;
        private final double AIRMASS_F1 = 0.50572;
        private final double AIRMASS_F2 = 96.07995;
        private final double AIRMASS_F3 = -1.6364;
        private final double INTENSITY_F1 = 1.0;
        private double INTENSITY_F2 = 0.7;
        private double INTENSITY_F3 = 0.678;
        private double A_DIFFUSE = 0.0;
        private double X_DIFFUSE = 0.0;
        private final double MY_PI = 3.14159265358979323846;
        private final float FL_PI = 3.14159265358979323846f;
        private final double DEG2RAD = (MY_PI/180.0);
        /**
         * Reference date for malink, built in the constructor from start's year.
         */
        private CheckTimeZone malinkovitch;
        private float malinkovitchFactor;
        private int malinkovitchDays;
        private List<MatricesWrapper> matrices;
        /**
         * Sum of the final arc length of every ring; reset on each drawRings call.
         */
        private float total_length_of_rings;


        private CalculateAngleEfficiencyMatrix(){
            howManyRoofs = CacheData.roofspointingVectors.size() + 1;
            mesuredRoofAreas  = new ArrayList<>();
            intensity = 0.0f;
            intensity_diffuse = 0.0f;
            airMass = 1.0;
            malinkovitch = new CheckTimeZone(start.getYear(),1,3,12);
            malinkovitchFactor = 0.0f;
            malinkovitchDays = 0;
            matrices = new ArrayList<>();
            total_length_of_rings = 0;

        }
        /**
         * Each ring gets points every 45 degrees of azimuth on a sphere of radius 10, with the arc
         * length so far passed as the point's time, then crossings and the horizon are resolved on
         * it.
         */
        private SunSmallGLUT[] drawRings(SunSmallGLUT[] myRings,HorizonSmallGLUT horizon){
            int numPrecision = 45;
            float ringLength = 0.0f;
            total_length_of_rings = 0.0f;
            float[] xyz = new float[3];
            // rings start 5 degrees from the zenith and are 10 degrees apart
            double zenithDegrees = 5.0;
            for(int r=0;r<myRings.length;r++) {
                double zenith = zenithDegrees * DEG2RAD;
                // length of one step along a ring of radius 10 (circumference 20 * PI)
                float ringsizeFactor = (float)(Math.sin(zenith) * 62.83185307179586 * numPrecision / 360.0);
                myRings[r].clear_vectors();
                for (double azim = 0; azim <= 360; azim += numPrecision) {
                    // Clamping 360 to 359 keeps the closing point distinct from the azimuth 0
                    // point; the next step reaches 404 and ends the loop, so each ring gets 9
                    // points.
                    if(azim >= 360) azim = 359;
                    double azimRadians = azim * DEG2RAD;
                    xyz[0] = (float)(Math.sin(zenith) * 10.0 * Math.sin(azimRadians));
                    xyz[1] = (float)(Math.sin(zenith) * 10.0 * Math.cos(azimRadians));
                    xyz[2] = (float)(Math.cos(zenith) * 10.0);
                    ringLength = (float)(Math.sin(zenith) * 62.83185307179586 * azim / 360.0);
                    myRings[r].add_one_point(xyz,false,horizon,ringLength,ringsizeFactor);
                }

                // Adds the ring's full arc: about 0.08716 * 62.83 * 359 / 360 = 5.46 for the 5
                // degree ring.
                total_length_of_rings += ringLength;
                myRings[r].correctCrossings(horizon);
                myRings[r].setFinishedSunTrajectory(horizon);
                zenithDegrees += 10.0;
            }
            return myRings;
        }

        /**
         * Returns the weighted mean cosine between the panel vector and the sky rings: each
         * segment's midpoint direction is dotted with the panel and weighted by its arc length,
         * and only positive (facing) parts count.
         */
        private float projection_of_rings_on_the_panel(SunSmallGLUT[] allMyRings, vector3D panel,boolean includeBehind){
            Float projection_on_panel = 0.0f;
            for(int r=0;r<allMyRings.length;r++) {
                List<Integer> pointsFrontBehind = allMyRings[r].getPointsFrontBehind();
                List<vector3D> allPoints = allMyRings[r].get_vectors();
                List<Float> pointaTimes = allMyRings[r].getPointsTimes();
                float time_of_a_point;
                for(int em=0;em < allPoints.size() - 1;em ++){
                    // Segments starting at a point marked BEHIND are skipped unless includeBehind
                    // is set.
                    if(!pointsFrontBehind.get(em).equals(allMyRings[r].BEHIND)
                            || includeBehind){
                        // The difference of the stored times gives the segment's weight; for rings
                        // these times are the arc lengths set in drawRings.
                        time_of_a_point = pointaTimes.get(em+1) - pointaTimes.get(em);
                        float projection = allPoints.get(em).sum(allPoints.get(em + 1))
                                .mult(0.05f)//segment midpoint scaled from radius 10 to unit length
                                .scalarProduct(panel) * time_of_a_point;
                        // Negative dot products mean the sky patch is behind the panel plane and
                        // add nothing.
                        if(projection > 0) projection_on_panel += projection;
                    }
                }
            }
            // With total_length_of_rings at zero, as before any drawRings call, this float
            // division yields NaN or infinity.
            return projection_on_panel / total_length_of_rings;
        }
        /**
         * Mutates checktime in place: its hour is reset to 0, it is rolled hourly, then its day
         * field is rolled back by one, so the caller's later date step starts from that state.
         */
        private SunSmallGLUT drawSunTrajectory(SunSmallGLUT aglut,CheckTimeZone checktime,
                double latitude, double longitude,HorizonSmallGLUT horizon){
            checktime.setup_time(checktime.getYear(),checktime.getMonth(),checktime.getDay(),0);//start time of day
            // Radius 10 matches the rings, so sun points and rings lie on the same sphere.
            float d = 10;
            float[] xyz = new float[3];
            // 25 samples, hours 0 to 24; the hour is rolled only 24 times, so the last sample is
            // taken after the final roll.
            for (int i = 0; i < 25; i++) {
                Sunpos currentsunpos = new Sunpos(checktime.getYear(),checktime.getMonth(),  checktime.getDay(),
                        checktime.getTimeDec(), checktime.get_time_zone_offset(),latitude,longitude);
                double azimuth;
                double zenith;
                currentsunpos.logSunEphem();
                currentsunpos.logSunpos();
                zenith = currentsunpos.getZenith();
                // Zenith and azimuth are fed straight into Math.sin and Math.cos, so they are
                // taken in radians.
                azimuth = currentsunpos.getAzimuth();
                //convert zenith and azimuth into x, y, z
                xyz[0] = (float) (d * Math.sin(zenith) * Math.sin(azimuth));
                xyz[1] = (float) (d * Math.sin(zenith) * Math.cos(azimuth));
                xyz[2] = (float) (d * Math.cos(zenith));
                // The decimal time of day is stored as the point's time, which later serves as
                // segment weights.
                aglut.add_one_point(xyz, false,horizon,(float)checktime.getTimeDec(),1.0f);
                if (i<24) checktime.roll(Calendar.HOUR_OF_DAY,1);
            }
            aglut.correctCrossings(horizon);
            aglut.setFinishedSunTrajectory(horizon);
            checktime.roll(Calendar.DAY_OF_MONTH, -1);
            return aglut;
        }

        // air mass for the given sun angle in degrees, then the intensity left after the atmosphere
        private void energyAfterAtmosphere(float z){
            // For z = 60: cos = 0.5, 0.50572 * 36.08^-1.6364 = 0.00143, airMass = 1 / 0.50143 =
            // 1.994; above 96.07995 degrees the base goes negative and Math.pow returns NaN.
            airMass = 1.0d / (Math.cos(z * DEG2RAD) + AIRMASS_F1 * Math.pow(AIRMASS_F2 - z, AIRMASS_F3));
            // For airMass 1.994: 1.994^0.678 = 1.597, 0.7^1.597 = 0.566, intensity = 135.3 * 0.566
            // = 76.6; at z = 0 it is about 135.3 * 0.7 = 94.7.
            intensity = (float)(SUNCONSTANT * Math.pow(INTENSITY_F2, Math.pow(airMass, INTENSITY_F3)));
        }
        // scales the intensity by a yearly cosine term counted from the malinkovitch reference date
        private void malink(CheckTimeZone day){
            malinkovitchDays = day.daysAfter(malinkovitch);
            // Day 0 gives factor 0.068 (intensity times 1.068); about 182 days later the cosine is
            // near -1, giving times 0.932.
            malinkovitchFactor = (float)Math.cos(malinkovitchDays * 2.0f * FL_PI / 365.0f)*0.068f;
            intensity = intensity * (1+malinkovitchFactor);
        }
    }

    /**
     * Holds the five matrices for one index as produced by doInBackground, in the same roles as
     * the five input lists.
     */
    private class MatricesWrapper{
        angleEfficiencyMatrix matrixWithHorizon;
        angleEfficiencyMatrix matrixObstructionless;
        angleEfficiencyMatrix matrixDiffuse;
        angleEfficiencyMatrix matrixDirect;
        angleEfficiencyMatrix matrixDirectObstructionless;
    }
}
