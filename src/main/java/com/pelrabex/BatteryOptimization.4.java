package com.pelrabex;
import android.content.Context;
import android.content.res.AssetManager;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BatteryOptimization extends FragmentActivity {
    private static IAM iam;
    private BatteryOptimizationGLsurface mGLSurface;
    private Context context;
    private static TextView tview;
    GlobalState CacheData;
    private boolean activityStopped = false;
    private int panelArrangement = 0;


    private class MatricesWrapper{
        /* Holds the five matrices computed for one roof */
        angleEfficiencyMatrix matrixWithHorizon;
        angleEfficiencyMatrix matrixObstructionless;
        angleEfficiencyMatrix matrixDiffuse;
        angleEfficiencyMatrix matrixDirect;
        angleEfficiencyMatrix matrixDirectObstructionless;
    }

    // Task takes: list of 1-RoofNumber, 2-ObstructionlessRoofNumber, 3-DiffuseRoof,
    // 4-DirectRoof,5-DirectObstructionless
    private class CalculateAngleEfficiencyMatrixIAM2 extends ThreadTask<List<List<angleEfficiencyMatrix>>,Integer,List<MatricesWrapper> >{


        private List<MatricesWrapper> matrices;

        /**
         * One matrix per drawn roof plus one more. The last one is computed with a scale of 1.0
         * instead of a module area.
         */
        private int howManyRoofs = CacheData.roofspointingVectors.size()+1;
        private List<Float> mesuredRoofAreas = new ArrayList<>();

        /* Active modules gross areas calculated basing on roofs areas and glossAreaModule  */
        private List<Float> nModulesTimesGrossareaOnRoof;
        private List<Integer> nModulesOnRoof;

        private float total_length_of_rings;
        private float intensity;
        private float intensity_diffuse;
        private CheckTimeZone malinkovitch;
        private float malinkovitchFactor;
        private int malinkovitchDays;
        private double airMass;
        private double INTENSITY_F2; //Global radiation = 135.3*INTENSITY_F2^(airMass^INTENSITY_F3)
        private double INTENSITY_F3;
        private double A_DIFFUSE; //Diffuse radiation = 2*A_DIFFUSE*sin(alpha_rad/2)^X_DIFFUSE
        private double X_DIFFUSE; //alpha_rad - altitude angle in radians



        /**
         * Builds the nine horizon-clipped rings used to weight diffuse light. It also resets
         * total_length_of_rings, which projection_of_rings_on_the_panel divides by.
         */
        private SunSmallGLUT[] drawRings(SunSmallGLUT[] rings, HorizonSmallGLUT horizon) {
            double elevationAngle = 5;
            int i;
            // rings have octagonal base and are set at angles from 5 deg to 85 deg off the zenith
            double azimuthRad;
            double elevationAngleRad;
            double radius;
            float[] position = new float[3];
            float currentSize = 0.0f;
            float segmentSize;
            total_length_of_rings = 0.0f;


            for (i = 0; i < rings.length; i++) {
                // elevationAngle runs 5, 15, ..., 85 and is measured from the zenith: the ring
                // radius uses its sine and the height uses its cosine.
                elevationAngleRad = elevationAngle * Math.PI / 180.0;

                /* arc length of one 45 deg segment of the ring on a sphere of radius 10 */
                segmentSize = (float) (2 * Math.PI * 10.0 * Math.sin(elevationAngleRad) * 45.0 / 360.0);

                rings[i].clear_vectors();


                // j takes 0, 45, ..., 315, 359, giving nine points per ring. After 359 the step
                // reaches 404 and ends the loop.
                for (double j = 0; j <= 360; j += 45) { // j is used for azimuth

                    if (j >= 360)       // sure the last point in ring is drawn by moving slightly leftwards
                        j = 359;

                    azimuthRad = j * Math.PI / 180.0;

                    radius = 10.0 * Math.sin(elevationAngleRad);
                    position[0] = (float) (radius * Math.sin(azimuthRad));
                    position[1] = (float) (radius * Math.cos(azimuthRad));
                    position[2] = (float) (10.0 * Math.cos(elevationAngleRad));

                    currentSize = (float)(2 * Math.PI * 10.0 * Math.sin(elevationAngleRad) * j / 360.0);

                    rings[i].add_one_point(position, false, horizon, currentSize, segmentSize);
                }
                // Adds the length up to the last point, drawn at 359 deg. The 5 deg ring gives
                // 2*pi*10*sin(5 deg)*359/360, about 5.46.
                total_length_of_rings += currentSize;

                rings[i].correctCrossings(horizon);
                rings[i].setFinishedSunTrajectory(horizon);

                elevationAngle += 10;
            }
            return rings;
        }

        /* domyslnie startowy element wektora JEST UZYWANY */
        private float projection_of_rings_on_the_panel(SunSmallGLUT[] rings, vector3D panelNotJuj, vector3D panelNormalArr, vector3D panelLineArr, vector3D panelDownArr, float tiltAngle, float panelAngleRotate, boolean getForAll) {
            Integer i, j;
            Float result = 0.0f;
            List<Integer> frontBehind;
            List<vector3D> vect;
            List<Float> times;
            vector3D middlePoint;
            Float eff;
            Float dt;

            for (i = 0; i < rings.length; i++) {
                frontBehind = rings[i].getPointsFrontBehind();
                vect = rings[i].get_vectors();
                times = rings[i].getPointsTimes();

                for (j = 0; j < vect.size() - 1; j++) {
                    if (frontBehind.get(j).equals(rings[i].BEHIND) && (getForAll == false))
                        continue;

                    dt = times.get(j + 1) - times.get(j); // mamy czas dt pomiedzy 2ma elementami wektora trajektorii slonca
                    // The sum times 0.05 is the chord midpoint divided by the radius 10, a vector
                    // of length just under 1.
                    middlePoint = vect.get(j).sum(vect.get(j + 1)).mult(0.05f);
                    eff = efficiency_for_incidence_angle(middlePoint, panelNotJuj, panelNormalArr, panelLineArr, panelDownArr, tiltAngle, panelAngleRotate);
                    eff *= dt;
                    // Only midpoints strictly in front of the panel plane add to the result.
                    if (middlePoint.scalarProduct(panelNotJuj) > 0)
                        result += eff;
                }
            }
            // Divides by the ring length that drawRings leaves in total_length_of_rings, so
            // drawRings must run first. While that field is still 0, the float division gives
            // Infinity or NaN.
            return (float) (result / total_length_of_rings);
        }

        private SunSmallGLUT drawSunTrajectory(SunSmallGLUT sun, CheckTimeZone timezone, double localLat, double localLon, HorizonSmallGLUT horizon) {
            Sunpos sunCoords;
            int i;
            double zenithAngle;
            double azimuthAngle;
            float[] position = new float[3];

            // Starts at hour 0 of the date held in timezone. The object passed in is changed in
            // place, so the caller's date and hour move with it.
            timezone.setup_time(timezone.getYear(), timezone.getMonth(), timezone.getDay(), 0);

            // 25 samples at hours 0..24 make 24 one-hour steps, and there is no roll after the
            // last one.
            for (i = 0; i < 25; i++) {

                sunCoords = new Sunpos(timezone.getYear(), timezone.getMonth(), timezone.getDay(),
                        timezone.getTimeDec(), timezone.get_time_zone_offset(),
                        localLat, localLon);


                sunCoords.logSunEphem();
                sunCoords.logSunpos();

                zenithAngle = sunCoords.getZenith();
                azimuthAngle = sunCoords.getAzimuth();

                position[0] = (float) (10 * Math.sin(zenithAngle) * Math.sin(azimuthAngle));
                position[1] = (float) (10 * Math.sin(zenithAngle) * Math.cos(azimuthAngle));
                position[2] = (float) (10 * Math.cos(zenithAngle));

                sun.add_one_point(position, false, horizon, (float) timezone.getTimeDec(), 1);

                if (i < 24)
                    timezone.roll(Calendar.HOUR_OF_DAY, 1);
            }

            sun.correctCrossings(horizon);
            sun.setFinishedSunTrajectory(horizon);
            timezone.roll(Calendar.DAY_OF_MONTH, -1);

            return sun;
        }

        private void energyAfterAtmosphere(float alpha_degrees) {
            double alpha = (double) alpha_degrees;
            // alpha is the angle from the zenith in degrees. alpha 0 gives airMass about 1.0, and
            // alpha 60 gives about 1.99. Past 96.07995 the base of pow is negative and the result
            // is NaN.
            airMass = (1 / (Math.cos(alpha * Math.PI / 180.0f) + 0.50572 * Math.pow(96.07995 - alpha, -1.6364)));

            // Global horizontal irradiance = Bir^(m^Gir)=INTENSITY_F2^(airMass^INTENSITY_F3)
            intensity = (float) (135.3 * Math.pow(INTENSITY_F2, Math.pow(airMass, INTENSITY_F3)));
        }

        private void malink(CheckTimeZone tdate) {
            malinkovitchDays = tdate.daysAfter(malinkovitch);
            // A cosine over a 365-day period, scaled to 0.068. At 0 days the factor is 1.068, and
            // at about 182 days it is about 0.932.
            malinkovitchFactor = (float) Math.cos(malinkovitchDays * 6.2831855f / 365f);
            malinkovitchFactor *= 0.068f;
            // Multiplies intensity in place, so energyAfterAtmosphere must recompute intensity
            // before every call. Called twice without it, the correction would compound.
            intensity = intensity * (1 + malinkovitchFactor);
        }

        /**
         * Returns {global, diffuse} energy for one day and one panel direction, both already
         * multiplied by multipleGrossForRoof.
         */
        private float[] calculateOneDayEnergy(SunSmallGLUT sun, SunSmallGLUT[] rings, vector3D panelNotJuj, CheckTimeZone day, float tiltAngle, float panelAngleRotate, boolean getForAll, float multipleGrossForRoof) {
            Integer i;
            Float directEnergy = 0.0f;
            Float diffuseEnergy = 0.0f;
            Float diffuseOnPanel;
            Float globalEnergy;
            List<vector3D> vect;
            List<Float> times;
            List<Integer> frontBehind;
            Float dt;

            vector3D panelNormalArr = new vector3D();
            vector3D panelLineArr = new vector3D();
            vector3D panelDownArr = new vector3D(0, 0, 1);

            vect = sun.get_vectors();
            times = sun.getPointsTimes();

            // Needs at least one sampled point. An empty time list makes the index below -1 and
            // throws.
            Integer timeListLen = times.size();
            /* a last point at midnight reads as 0.0, count it as 24h */
            if (times.get(timeListLen-1) < 0.0001) times.set(timeListLen-1, 24f);

            frontBehind = sun.getPointsFrontBehind();

            vector3D middlePoint;
            Float eff;
            float altitude_degrees;
            float projectionAngleOnPanel;

            // Computed once per orientation. With getForAll set (the obstructionless pass), ring
            // points marked BEHIND are counted too.
            projectionAngleOnPanel = projection_of_rings_on_the_panel(rings, panelNotJuj, panelNormalArr, panelLineArr, panelDownArr, tiltAngle, panelAngleRotate, getForAll);

            float elevation, range_time, angle;


            for (i = 0; i < vect.size() - 1; i++) {

                if (!frontBehind.get(i).equals(sun.BEHIND)) {
                    middlePoint = vect.get(i).sum(vect.get(i + 1));
                    middlePoint.norm();

                    dt = times.get(i + 1) - times.get(i); // time elapsed between 2 sunpoints (vector)
                    if (dt < -22 && dt > -24)
                        dt = 24 + dt;   // the step wraps across midnight, keep dt>0
                    if (dt > 1.01) // a single step is at most one hour
                        dt = 1.0f;

                    // Theta is measured from the zenith, so values above 90 lie below the horizon.
                    // This is the angle energyAfterAtmosphere expects.
                    altitude_degrees = middlePoint.getDegTheta();
                    energyAfterAtmosphere(altitude_degrees);

                    malink(day); // corrects intensity for the day of the year

                    eff = efficiency_for_incidence_angle(middlePoint, panelNotJuj, panelNormalArr, panelLineArr, panelDownArr, tiltAngle, panelAngleRotate);

                    eff *= intensity * dt;

                    // Direct light counts only when the sun is on the front side of the panel.
                    // Diffuse is summed either way and is weighted later by the ring projection.
                    if (middlePoint.scalarProduct(panelNotJuj) >= 0)
                        directEnergy += eff;



                    intensity_diffuse = (float) (2.0 * A_DIFFUSE * Math.pow(Math.cos(middlePoint.getRadTheta()), X_DIFFUSE));
                    eff = intensity_diffuse * dt;
                    diffuseEnergy += eff;


                } else {
                    dt = times.get(i + 1) - times.get(i);
                    if (dt < -22 && dt > -24)
                        dt = 24 + dt;   // the step wraps across midnight, keep dt>0
                    if (dt > 1.01) // a single step is at most one hour
                        dt = 1.0f;

                    if ((vect.get(i).getDegTheta() > 90) && (vect.get(i + 1).getDegTheta() < 90)) {
                        elevation = 90.0f - vect.get(i + 1).getDegTheta();
                        angle = vect.get(i).getDegTheta() - vect.get(i + 1).getDegTheta();
                        // Keeps only the share of dt spent above the horizon, linear in angle.
                        // Theta 95 -> 85 with dt 1 gives elevation 5, angle 10 and range_time 0.5.
                        // angle is never 0 here, because one end is above 90 and the other below.
                        range_time = (float) ((dt * elevation) / (angle*1.0f));

                        intensity_diffuse = (float) (2.0 * A_DIFFUSE * Math.pow(Math.sin(elevation * Math.PI / 180.0 / 2.0), X_DIFFUSE));
                        eff = intensity_diffuse * range_time;
                        diffuseEnergy += eff;
                    } else if ((vect.get(i + 1).getDegTheta() > 90) && (vect.get(i).getDegTheta() < 90)) {
                        elevation = 90.0f - vect.get(i).getDegTheta();
                        angle = vect.get(i + 1).getDegTheta() - vect.get(i).getDegTheta();
                        range_time = (float) ((dt * elevation) / (angle*1.0f));

                        intensity_diffuse = (float) (2.0 * A_DIFFUSE * Math.pow(Math.sin(elevation * Math.PI / 180.0 / 2.0), X_DIFFUSE));
                        eff = intensity_diffuse * range_time;
                        diffuseEnergy += eff;

                    } else if ((vect.get(i).getDegTheta() < 90) && (vect.get(i + 1).getDegTheta() < 90)) {
                        middlePoint = vect.get(i).sum(vect.get(i+1)).mult(0.05f);
                        intensity_diffuse = (float) (2.0 * A_DIFFUSE * Math.pow(Math.cos(middlePoint.getRadTheta()), X_DIFFUSE));
                        range_time = dt;
                        eff = intensity_diffuse * range_time;
                        diffuseEnergy += eff;



                    }
                }
            }

            /* wazenie kata krotnosc modulow*/
            diffuseOnPanel = diffuseEnergy * projectionAngleOnPanel;
            // Both parts scale by the active module area of the roof. The diffuse share is
            // returned separately so that direct can be taken as global minus diffuse.
            globalEnergy = (directEnergy + diffuseOnPanel) * multipleGrossForRoof;


            return (new float[]{globalEnergy, diffuseOnPanel * multipleGrossForRoof});
        }


        /**
         * Adds one day's energy for every panel orientation to result, to oneAxisDirect and, when
         * given, to oneAxisDiff. Then it counts that day once in each.
         */
        private void calculateOneDayEnergyAngleMatrix(SunSmallGLUT sun, SunSmallGLUT rings[], angleEfficiencyMatrix result, angleEfficiencyMatrix oneAxisDiff, angleEfficiencyMatrix oneAxisDirect, CheckTimeZone day, boolean is_obstructionless, float multipleGrossForRoof) {

            float gamma, fi;
            float energy[];

            vector3D panelDirectionNot = new vector3D();


            // madly trying to get efficiency for angles with geometry
            for (gamma = 0.0f; gamma < 180 + 2.0; gamma += 10.0f) // iteracja po kacie pochylenia paneli
            {
                // Tilt gamma covers 0..180 and azimuth fi covers 0..350 in 10 deg steps, giving 19
                // x 36 = 684 orientations per day. The +2 and -8 margins include 180 and leave out
                // 360, which would repeat 0.
                for (fi = 0.0f; fi < 360.0f - 8.0f; fi += 10.0f) {

                    panelDirectionNot.setVecFromAngles(gamma,fi);

                    energy = calculateOneDayEnergy(sun, rings, panelDirectionNot.normuj(), day, fi, gamma, is_obstructionless, multipleGrossForRoof);

                    // energy for set gamma and fi for 1 day
                    result.addEnergyAtAngle(gamma, fi, energy[0], day);
                    // The direct share is the global energy minus the diffuse share in energy[1].
                    oneAxisDirect.addEnergyAtAngle(gamma, fi, energy[0] - energy[1], day);

                    // Null for the obstructionless pass, which records no diffuse matrix.
                    if (oneAxisDiff != null)
                        oneAxisDiff.addEnergyAtAngle(gamma, fi, energy[1], day);

                }
            }

            // count this day in the summed days
            result.incremetDaysSummed(day);
            oneAxisDirect.incremetDaysSummed(day);

            if (oneAxisDiff != null)
                oneAxisDiff.incremetDaysSummed(day);
        }

        /**
         * Reads the four irradiance coefficients for the grid cell of this location from the asset
         * files.
         */
        private void get_nasa_parameters(double latitude, double longitude) {
            int IM, IN;

            // Index into a 1 degree grid of 360 columns. Lat 52.2 and lon 21.0 give IM 142 and IN
            // 201, so the record is 142*360+201 = 51321 and 205284 bytes are skipped.
            IM = (int) Math.round((latitude - 0.5 + 90.0));
            IN = (int) Math.round((longitude - 0.5 + 180.0));

            AssetManager assetManager = context.getAssets();

            try {

                // Parameters for global horizontal irradiance
                InputStream directA = assetManager.open("direct_A.par");
                InputStream directX = assetManager.open("direct_x.par");
                InputStream diffuseA = assetManager.open("diffuse_A.par");
                InputStream diffuseX = assetManager.open("diffuse_x.par");
                byte[] b = new byte[4];
                int MR = 360;
                int IR = 1;
                int tempInt;

                tempInt = ((IM * MR + IN) * IR); // offset
                directA.skip(4 * tempInt);
                directX.skip(4 * tempInt);
                diffuseA.skip(4 * tempInt);
                diffuseX.skip(4 * tempInt);
                directA.read(b);
                // Each record is a 4-byte big-endian IEEE float.
                INTENSITY_F2 = (double) Float.intBitsToFloat((0xFF & b[0]) << 24 | (0xFF & b[1]) << 16 | (0xFF & b[2]) << 8 | (0xFF & b[3]) << 0);
                directX.read(b);
                INTENSITY_F3 = (double) Float.intBitsToFloat((0xFF & b[0]) << 24 | (0xFF & b[1]) << 16 | (0xFF & b[2]) << 8 | (0xFF & b[3]) << 0);
                diffuseA.read(b);
                // Only the diffuse A value is multiplied by 100.
                A_DIFFUSE = 100 * (double) (Float.intBitsToFloat((0xFF & b[0]) << 24 | (0xFF & b[1]) << 16 | (0xFF & b[2]) << 8 | (0xFF & b[3]) << 0));
                diffuseX.read(b);
                X_DIFFUSE = (double) Float.intBitsToFloat((0xFF & b[0]) << 24 | (0xFF & b[1]) << 16 | (0xFF & b[2]) << 8 | (0xFF & b[3]) << 0);

                directA.close();
                directX.close();
                diffuseA.close();
                diffuseX.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            if(CacheData.isAnyRoofDrawn)
            {
                // jesli dach istnieje, sprawdz ktore dachy istnieja
                for(int i = 0;i<CacheData.roofsAreas.size();i++) {
                    Double rRead =  CacheData.roofsAreas.get(i);
                    mesuredRoofAreas.add(rRead.floatValue());
                    // Whole modules only: area 10.0 with a gross area of 1.6 gives 6 modules and
                    // 9.6 of active area.
                    Integer nRead = (int) Math.floor(rRead/iam.getGrossArea());
                    nModulesOnRoof.add(nRead);
                    Float t = (float)(nRead*iam.getGrossArea());
                    nModulesTimesGrossareaOnRoof.add(t);
                }
            } else { // setting for the default roof
                nModulesTimesGrossareaOnRoof.add(iam.getGrossArea() * CacheData.howManyModules);
                nModulesOnRoof.add(CacheData.howManyModules);
            }


            showProgressDialog();

            // Marks the cached matrices as not calculated before they are cleared below.
            CacheData.matrixCalculated = false;

            // Posszukiwanie w NASA Surface meteorology and Solar Energy parametrow

            get_nasa_parameters(CacheData.latitude,CacheData.longitude);
            stopEnergyReadings();

            mGLSurface.setDrawingCollector(false,panelArrangement);

            // Lists are cleared in place when present and created only when null.
            if (CacheData.matrixGL != null) {
                CacheData.matrixGL.clearEfficiencyMatrixPeriod();
                CacheData.matrixGL.clearEfficiencyMatrixMonths();
            }

            // direct
            if (CacheData.matrixDirect != null) {
                CacheData.matrixDirect.clear();
            } else {
                CacheData.matrixDirect = new ArrayList<>();
            }

            // obstructionless
            if (CacheData.matrixObstructionLess != null) {
                CacheData.matrixObstructionLess.clear();
            } else {
                CacheData.matrixObstructionLess = new ArrayList<>();
            }

            // direct obstructionless
            if (CacheData.matrixDirectObstructionless != null) {
                CacheData.matrixDirectObstructionless.clear();
            } else {
                CacheData.matrixDirectObstructionless = new ArrayList<>();
            }

            // diffuse
            if (CacheData.matrixDiffuse != null) {
                CacheData.matrixDiffuse.clear();
            } else {
                CacheData.matrixDiffuse = new ArrayList<>();
            }

            // matrix
            if (CacheData.matrix != null) {
                CacheData.matrix.clear();
            } else {
                CacheData.matrix = new ArrayList<>();
            }

            mGLSurface.breakEnergyInterpolation();

            // reset the progress counter
            tview.setText(Integer.toString(0) + " %");
        }

        @Override
        protected List<MatricesWrapper> doInBackground(List<List<angleEfficiencyMatrix>> CacheData) {
            matrices.clear();

            for (Integer nowRoof = 0;nowRoof<howManyRoofs;nowRoof++) { // 1 Roof =  1 * 3D Computing section
                // clear period & clear months
                CacheData.get(0).get(nowRoof).clearEfficiencyMatrixPeriod();
                CacheData.get(0).get(nowRoof).clearEfficiencyMatrixMonths();

                //// obstructionless matrix
                CacheData.get(1).get(nowRoof).clearEfficiencyMatrixPeriod();
                CacheData.get(1).get(nowRoof).clearEfficiencyMatrixMonths();

                // matrixDiffuse
                CacheData.get(2).get(nowRoof).clearEfficiencyMatrixPeriod();
                CacheData.get(2).get(nowRoof).clearEfficiencyMatrixMonths();

                // matrixDirect
                CacheData.get(3).get(nowRoof).clearEfficiencyMatrixPeriod();
                CacheData.get(3).get(nowRoof).clearEfficiencyMatrixMonths();

                // matrixDirect-Obstructionless
                CacheData.get(4).get(nowRoof).clearEfficiencyMatrixPeriod();
                CacheData.get(4).get(nowRoof).clearEfficiencyMatrixMonths();

                // sun path and the rings used for diffuse radiation
                SunSmallGLUT sun = new SunSmallGLUT((Float) 3.0f, context);
                SunSmallGLUT rings[] = new SunSmallGLUT[9]; // rings, circles at 5-85 deg from the zenith
                for (int i = 0; i < 9; i++) rings[i] = new SunSmallGLUT((Float) 3.0f, context);

                CheckTimeZone day = new CheckTimeZone(); // day is the day when we calculating sun trajectory
                CheckTimeZone endDay = new CheckTimeZone();
                day.setFirstDayOfYear();
                endDay.setLastDayOfYear();
                // Only every seventh day is computed, about 52 sampled days per roof.
                int daysTotalInYear = endDay.daysAfter(day);

                // objects needed for angle matrix computing
                rings = drawRings(rings, CacheData.get(0).get(nowRoof).getHorizon()); // rings with horizon

                // total_length is later used for casting angles (vectors) to ring radiuses (projections)

                int indexOfDay;
                for (indexOfDay = 0; indexOfDay < daysTotalInYear; indexOfDay+=7) {
                    // Checked once per sampled day. On cancel the matrices keep the days summed so
                    // far.
                    if (isCancelled())
                        return null;

                    //////with horizon matrix
                    sun.clear_vectors();

                    sun = drawSunTrajectory(sun, day, CacheData.get(0).get(nowRoof).getLatitude(), CacheData.get(0).get(nowRoof).getLongitude(), CacheData.get(0).get(nowRoof).getHorizon());
                    if(nowRoof < (howManyRoofs-1)) // the last matrix is not scaled by the modules area
                        calculateOneDayEnergyAngleMatrix(sun, rings, CacheData.get(0).get(nowRoof), CacheData.get(2).get(nowRoof), CacheData.get(3).get(nowRoof), day, false, nModulesTimesGrossareaOnRoof.get(nowRoof)); // one day added
                    else
                        calculateOneDayEnergyAngleMatrix(sun, rings, CacheData.get(0).get(nowRoof), CacheData.get(2).get(nowRoof), CacheData.get(3).get(nowRoof), day, false, 1.0f); // one day added



                    //// clear vectors for next sun -> max energy
                    sun.clear_vectors();
                    // The second pass uses the horizon of the obstructionless matrix and the same
                    // date, since day only moves after both passes.
                    sun = drawSunTrajectory(sun, day, CacheData.get(1).get(nowRoof).getLatitude(), CacheData.get(1).get(nowRoof).getLongitude(), CacheData.get(1).get(nowRoof).getHorizon());

                    if(nowRoof < (howManyRoofs-1))
                        calculateOneDayEnergyAngleMatrix(sun, rings, CacheData.get(1).get(nowRoof), null, CacheData.get(4).get(nowRoof), day, true, nModulesTimesGrossareaOnRoof.get(nowRoof));
                    else
                        calculateOneDayEnergyAngleMatrix(sun, rings, CacheData.get(1).get(nowRoof), null, CacheData.get(4).get(nowRoof), day, true, 1.0f);

                    day.roll(Calendar.DAY_OF_MONTH, 7); // one week later

                    // Integer percent: with 3 roofs, roof 1 and day 182 of 364, this gives 33 + 16
                    // = 49.
                    int percentDone = nowRoof * 100 / howManyRoofs;
                    percentDone += (indexOfDay * 100) / (daysTotalInYear*howManyRoofs);
                    // onProgressUpdate - updating progress
                    publishProgress(percentDone);

                }

                MatricesWrapper m = new MatricesWrapper();
                m.matrixWithHorizon = CacheData.get(0).get(nowRoof);
                m.matrixObstructionless = CacheData.get(1).get(nowRoof);
                m.matrixDiffuse = CacheData.get(2).get(nowRoof);
                m.matrixDirect = CacheData.get(3).get(nowRoof);
                m.matrixDirectObstructionless = CacheData.get(4).get(nowRoof);

                // Indices match nowRoof because matrices is cleared first and filled in roof
                // order.
                matrices.add(nowRoof,m);
            }

            return matrices;
        }

        @Override
        protected void onProgressUpdate(Integer progress) {
            // No UI update while the activity is stopped. The dialog is looked up by its tag each
            // time and may be absent.
            if (activityStopped)
                return;

            ProgressDialogFragment progressDialog = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
            if (progressDialog != null) {
                progressDialog.setProgressbar(progress);
            }
        }
    }

}
