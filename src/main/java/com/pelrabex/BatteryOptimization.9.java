/*
 * Computes solar energy for panel directions in background tasks that share one GlobalState.
 * CalculateDailyEnergyCurves works through each curve month by month: it builds a sun path from
 * the curve's latitude, longitude and horizon, adds up that day's energy, stores twelve track
 * strings per curve in CacheData, and then opens EnergyCurves. CalculateAngleEfficiencyMatrixIAM
 * holds the physics. Sky-dome rings and hourly sun positions become SunSmallGLUT paths. Direct
 * intensity comes from an air-mass model scaled by a yearly cosine factor, diffuse light uses
 * per-location parameters read from asset grids, and each step is weighted by the static iam
 * incidence factor. Atmosphere parameters and rings must be ready before daily energies are
 * summed.
 */
package com.pelrabex;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.cos;
import static java.lang.Math.pow;
import static java.lang.Math.sin;

/**
 * Both inner tasks read CacheData, so it must be non-null before either is constructed.
 * CalculateAngleEfficiencyMatrixIAM reads its roof list in a field initializer.
 */
public class BatteryOptimization extends FragmentActivity {

    /**
     * Static and shared: when it is null the daily-curve task takes its non-IAM branch, while
     * efficiency_for_incidence_angle calls it with no null check.
     */
    private static IAM iam;
    GlobalState CacheData;
    private Context context;
    /**
     * Its year sets the reference date that malink counts days from.
     */
    private CheckTimeZone start = new CheckTimeZone();

    /**
     * Groups the five angle-efficiency matrices that make up one entry of the matrices list.
     */
    private class MatricesWrapper{
        angleEfficiencyMatrix matrixObstructionless, matrixWithHorizon, matrixDirectObstructionless, matrixDirect, matrixDiffuse;

    }

    /**
     * Takes a single list of curves as lists[0] and returns that same list, extended by one
     * combined curve when several roofs exist.
     */
    private class CalculateDailyEnergyCurves extends AsyncTask<List<TimeEfficiencyCurves>,Integer,List<TimeEfficiencyCurves>> {
        private float nModulesTimesGrossarea;

        @Override
        protected void onPreExecute()
        {
            // Runs on the UI thread, so the progress dialog is up before any progress is
            // published.
            BatteryOptimization.this.showDailyCurvesProgressDialog();
            get_nasa_parameters(CacheData.latitude, CacheData.longitude);
            // Without an IAM object on CacheData, nModulesTimesGrossarea keeps its default of 0.
            if (CacheData.iam != null)
                nModulesTimesGrossarea = CacheData.iam.getGrossArea() * CacheData.howManyModules;
        }

        @Override
        protected List<TimeEfficiencyCurves> doInBackground(List<TimeEfficiencyCurves>... lists)
        {
            // Cleared first so that the insert at index curve below keeps sunTracks positions
            // matched to list positions.
            CacheData.sunTracks.clear();
            for (int curve = 0; curve < lists[0].size(); curve++)
            {
                // A fresh path object for each curve, also cleared at the start of every month, so
                // no vertices carry over between curves.
                SunSmallGLUT sunGLUT = new SunSmallGLUT(3.0f, context);
                CheckTimeZone day = new CheckTimeZone();
                // Every curve starts again at January 15, midnight; the roll(2, 1) at the end of
                // each month moves this date on before the next sample.
                day.setup_time(day.getYear(), 1, 15, 0.0);
                lists[0].get(curve).getEnergyFromDeviceDirection();
                // Nine rings, which drawRings places at 5, 15 … 85 degrees from the zenith,
                // clipped by this curve's own horizon.
                SunSmallGLUT[] rings = drawRings(new SunSmallGLUT[]{
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context)}, lists[0].get(curve).getHorizon());
                String[] tracks = new String[12];
                // The static iam picks the per-day energy routine; the two month loops are
                // otherwise identical.
                if (BatteryOptimization.iam == null)
                {
                    for (int month = 1; month < 13; month++)
                    {
                        sunGLUT.clear_vectors();
                        sunGLUT = drawSunTrajectory(sunGLUT, day, lists[0].get(curve).getLatitude(),
                                lists[0].get(curve).getLongitude(), lists[0].get(curve).getHorizon());
                        calculateOneDayEnergy(sunGLUT, rings, lists[0].get(curve).getPointingVector(), lists[0].get(curve), day);
                        tracks[month - 1] = sunTrajectoryToString(sunGLUT);
                        day.roll(2, 1);
                        // With two curves the divisor is (2+1)*12 = 36. Curve 0, month 1 reports
                        // 100/36 = 2 (integer division), and curve 1, month 12 reports 2400/36 =
                        // 66, which leaves the last third for the building pass.
                        publishProgress((curve * 12 + month) * 100 / ((lists[0].size() + 1) * 12));
                    }
                }
                else
                {
                    for (int month = 1; month < 13; month++)
                    {
                        sunGLUT.clear_vectors();
                        sunGLUT = drawSunTrajectory(sunGLUT, day, lists[0].get(curve).getLatitude(),
                                lists[0].get(curve).getLongitude(), lists[0].get(curve).getHorizon());
                        calculateOneDayEnergyIAM(sunGLUT, rings, lists[0].get(curve).getPointingVector(), lists[0].get(curve), day);
                        tracks[month - 1] = sunTrajectoryToString(sunGLUT);
                        day.roll(2, 1);
                        publishProgress((curve * 12 + month) * 100 / ((lists[0].size() + 1) * 12));
                    }
                }
                // tracks[0] holds January's path and tracks[11] December's, stored at the curve's
                // index.
                CacheData.sunTracks.add(curve, tracks);
                lists[0].get(curve).getEnergyFromDeviceDirection();
            }

            // sun tracks for the horizon of the entire building
            HorizonSmallGLUT buildingHorizon = CacheData.matrix.get(lists[0].size()).getHorizon();
            SunSmallGLUT buildingGLUT = new SunSmallGLUT(3.0f, context);
            CheckTimeZone buildingDay = new CheckTimeZone();
            buildingDay.setup_time(buildingDay.getYear(), 1, 15, 0.0);
            String[] buildingTracks = new String[12];
            for (int month = 1; month < 13; month++)
            {
                buildingGLUT.clear_vectors();
                buildingGLUT = drawSunTrajectory(buildingGLUT, buildingDay, lists[0].get(0).getLatitude(),
                        lists[0].get(0).getLongitude(), buildingHorizon);
                buildingTracks[month - 1] = sunTrajectoryToString(buildingGLUT);
                buildingDay.roll(2, 1);
                // Starting from size*12 lets the final month land on exactly 100: with two curves,
                // (24+12)*100/36 = 100.
                publishProgress((lists[0].size() * 12 + month) * 100 / ((lists[0].size() + 1) * 12));
            }
            CacheData.sunTracksForEntireBuilding = buildingTracks;
            // A combined curve is built and appended only if a roof is drawn and there are at
            // least two roof vectors. It gets no sun tracks of its own.
            if (CacheData.isAnyRoofDrawn && CacheData.roofspointingVectors.size() > 1)
            {
                TimeEfficiencyCurves curves = new TimeEfficiencyCurves(lists[0], CacheData);
                lists[0].add(curves);
            }
            return lists[0];
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Runs on the UI thread; if no fragment tagged "dialog" is attached, the update is
            // dropped.
            DailyCurvesProgressDialogFragment fragment = (DailyCurvesProgressDialogFragment) getSupportFragmentManager()
                    .findFragmentByTag("dialog");
            if (fragment != null)
                fragment.setProgressbar(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<TimeEfficiencyCurves> tec)
        {
            BatteryOptimization.this.closeDailyCurvesProgressDialog();
            // The result goes into shared state before EnergyCurves is started, so it is already
            // there when that activity opens.
            CacheData.tec = tec;
            Intent intent = new Intent(BatteryOptimization.this, EnergyCurves.class);
            startActivity(intent);
            super.onPostExecute(tec);
        }

        @Override
        protected void onCancelled()
        {
            // Only closes the dialog; CacheData.sunTracks may already hold tracks for the curves
            // finished so far.
            BatteryOptimization.this.closeDailyCurvesProgressDialog();
        }
    }

    private class CalculateAngleEfficiencyMatrixIAM extends AsyncTask<List<angleEfficiencyMatrix>,Integer,List<MatricesWrapper>> {
        /**
         * Evaluated when the task object is created, so CacheData and its roofspointingVectors
         * must exist by then; the count is one more than the number of roof vectors.
         */
        private int howManyRoofs = CacheData.roofspointingVectors.size()+1;
        private List<Float> mesuredRoofAreas = new ArrayList<Float>();

        private final double SUNCONSTANT = 135.3;
        private double airMass = 1;
        private float intensity = 0, intensity_diffuse=0;
        /**
         * Used only by energyAfterAtmosphere's air-mass formula.
         */
        private final double AIRMASS_F1 = 0.50572, AIRMASS_F2 = 96.07995, AIRMASS_F3 = -1.6364;
        private final double INTENSITY_F1 = 1.0;
        /**
         * Defaults that get_nasa_parameters overwrites. While A_DIFFUSE stays 0, every diffuse
         * term is 0.
         */
        private double INTENSITY_F2 = 0.70, INTENSITY_F3 = 0.678;
        private double A_DIFFUSE = 0.0, X_DIFFUSE = 0.0;
        private List<Float> nModulesTimesGrossareaOnRoof = new ArrayList<>();
        private List<Integer> nModulesOnRoof = new ArrayList<>();
        private final double MY_PI = 3.141592653589793;
        private final float FL_PI = (float) Math.PI;
        private final double DEG2RAD = MY_PI / 180.0;
        /**
         * Reference date for malink: the days between it and the simulated day drive the yearly
         * cosine factor.
         */
        private CheckTimeZone malinkovitch = new CheckTimeZone(start.getYear(), 1, 3, 12.0);
        private float malinkovitchFactor=0;
        private int malinkovitchDays = 0;

        private List<MatricesWrapper> matrices = new ArrayList<>();

        /**
         * Builds a frame around the panel normal v2 and returns the iam value of the sun direction
         * v1 projected on that frame's three axes. v3 and v4 serve as work vectors.
         */
        float efficiency_for_incidence_angle(vector3D v1, vector3D v2, vector3D v3, vector3D v4, vector3D phi0_vector, float phi0, float theta0)
        {
            // Near theta0 = 0 or 180 the panel normal is almost parallel to the vertical
            // phi0_vector, so their cross product nearly vanishes; within 2 degrees of either end
            // the frame is built from angles instead.
            if (theta0>2 && theta0<178)
            {
                v3=phi0_vector.vectorProduct(v2);
                v3.norm();
                v4=v2.vectorProduct(v3);
                v4.norm();
            }
            else
            {
                // Keeps the azimuth below 360: phi0 = 300 gives 30 rather than 390.
                if (phi0<270)
                    v3.setVecFromAngles(90,phi0+90);
                else
                    v3.setVecFromAngles(90,phi0-270);
                // v4 leans toward phi0+180 for panels facing upward (theta0 ≤ 90) and toward phi0
                // for those facing downward, so it stays perpendicular to both the panel normal
                // and v3.
                if (theta0<=90)
                    v4.setVecFromAngles(90-theta0,phi0+180);
                else
                    v4.setVecFromAngles(theta0-90,phi0);

                v3.norm();
                v4.norm();

            }

            return BatteryOptimization.iam.getIAMvalue(v1.scalarProduct(v3), v1.scalarProduct(v4), v1.scalarProduct(v2));

        }

        /** Rings of the sky dome, the first 5 degrees from the zenith and each next one 10 degrees further */
        private SunSmallGLUT[] drawRings(SunSmallGLUT[] rings, HorizonSmallGLUT horizon)
        {
            // The running total is reset here because projection_of_rings_on_the_panel divides by
            // it, so drawRings must run before that method.
            float ring_length = 0;
            total_length_of_rings = 0;
            float[] point = new float[3];
            double theta = 5.0;
            for (int ring=0;ring<rings.length;ring++)
            {
                double theta_rad = theta * DEG2RAD;
                // length of a 45 degree arc of the ring (radius 10)
                float step_length = (float) (sin(theta_rad) * 62.83185307179586 * 45.0 / 360.0);
                rings[ring].clear_vectors();
                // Each ring gets nine vertices: phi 0, 45 … 315, then 360 clamped to 359. That
                // closes the ring just short of its start, and the next step to 404 ends the loop.
                for (double phi=0.0;phi<=360.0;phi+=45.0)
                {
                    if (phi>=360.0)
                        phi=359.0;
                    // Points lie on a sphere of radius 10. For theta = 5, the radius is about
                    // 0.872, z is about 9.962, and step_length is about 0.685.
                    double ring_radius = sin(theta_rad) * 10.0;
                    double phi_rad = phi * DEG2RAD;
                    point[0] = (float) (ring_radius * sin(phi_rad));
                    point[1] = (float) (sin(theta_rad) * 10.0 * cos(phi_rad));
                    point[2] = (float) (cos(theta_rad) * 10.0);
                    // The cumulative arc length goes into add_one_point's time slot, so later
                    // "period_of_time" weights on rings are arc lengths.
                    ring_length = (float) (sin(theta_rad) * 62.83185307179586 * phi / 360.0);
                    rings[ring].add_one_point(point, false, horizon, ring_length, step_length);
                }
                // Adds each ring's full length up to 359 degrees.
                total_length_of_rings += ring_length;
                rings[ring].correctCrossings(horizon);
                rings[ring].setFinishedSunTrajectory(horizon);
                theta += 10.0;
            }
            return rings;
        }

        /**We have to calculate how much sees the sun ring, at which the panel looks*/
        private float total_length_of_rings = 0;
        /**
         * Returns the arc-length-weighted, incidence-weighted share of the sky-dome rings that
         * face the panel.
         */
        private float projection_of_rings_on_the_panel(SunSmallGLUT rings[],vector3D v2, vector3D v3, vector3D v4, vector3D phi0_vector, float phi0, float theta0, boolean isBehind)
        {

            Float insolation=0.f;


            for (int ring=0;ring<rings.length;ring++)
            {
                List<Integer> frontBehind = rings[ring].getPointsFrontBehind();
                List<vector3D> pointsInVector = rings[ring].get_vectors();
                List<Float> points_times = rings[ring].getPointsTimes();
                int verticesInRing = pointsInVector.size();

                for (int i=0;i<verticesInRing-1;i++)
                {
                    // Segments marked BEHIND the horizon are skipped unless isBehind asks for them
                    // to be counted.
                    if (frontBehind.get(i).equals(rings[ring].BEHIND)&&isBehind==false)
                    { /**ignoring points behind*/}
                    else {

                        float period_of_time = points_times.get(i + 1) - points_times.get(i);
                        vector3D v1 = pointsInVector.get(i).sum(pointsInVector.get(i + 1));
                        // The sum of two radius-10 points has length at most 20, so scaling by
                        // 0.05 gives a direction of length at most 1 at the segment's midpoint.
                        v1 = v1.mult(0.05f);
                        float effectiveness = efficiency_for_incidence_angle(v1, v2, v3, v4, phi0_vector, phi0, theta0)*period_of_time;
                        // Only segments strictly in front of the panel's plane count.
                        if (v1.scalarProduct(v2)>0)
                            insolation+=effectiveness;

                    }

                }
            }
            // If every segment is visible, faces the panel and has efficiency 1, the weights add
            // up to total_length_of_rings and the result is 1. A total of 0 makes this a division
            // by zero.
            return insolation/total_length_of_rings;

        }

        private SunSmallGLUT drawSunTrajectory(SunSmallGLUT sunGLUT, CheckTimeZone day, double latitude, double longitude, HorizonSmallGLUT horizon)
        {
            // Resets the time to midnight of the current date before sampling.
            day.setup_time(day.getYear(), day.getMonth(), day.getDay(), 0);
            float[] point = new float[3];
            // Takes 25 hourly samples, hours 0 to 24, and rolls the time only between samples (24
            // times).
            for (int hour=0;hour<25;hour++)
            {
                Sunpos sunpos = new Sunpos(day.getYear(), day.getMonth(), day.getDay(), day.getTimeDec(),
                        day.get_time_zone_offset(), latitude, longitude);
                sunpos.logSunEphem();
                sunpos.logSunpos();
                double zenith = sunpos.getZenith();
                double azimuth = sunpos.getAzimuth();
                // Converts zenith and azimuth, passed straight to sin and cos, into a point on the
                // radius-10 sphere with z pointing up.
                point[0] = (float) (sin(zenith) * 10.0 * sin(azimuth));
                point[1] = (float) (sin(zenith) * 10.0 * cos(azimuth));
                point[2] = (float) (cos(zenith) * 10.0);
                // The decimal hour is stored as the point's time; calculateOneDayEnergy later
                // turns a last time near 0 into 24.
                sunGLUT.add_one_point(point, false, horizon, (float) day.getTimeDec(), 1.0f);
                if (hour<24)
                    day.roll(11, 1);
            }
            // Crossings are corrected only after all points are added, and before the path is
            // marked finished.
            sunGLUT.correctCrossings(horizon);
            sunGLUT.setFinishedSunTrajectory(horizon);
            day.roll(5, -1);
            return sunGLUT;
        }

        private void energyAfterAtmosphere(float highdeg)
        {
            // The air-mass denominator is 1/(cos h + F1*(F2-h)^F3). At h = 0 the air mass is about
            // 1.000 and intensity about 135.3*0.70 ≈ 94.7. At h = 90 the air mass is about 37.9.
            // Above 96.07995 degrees, pow of a negative base gives NaN.
            airMass = 1.0 / (Math.cos(DEG2RAD * highdeg) + AIRMASS_F1 * pow(AIRMASS_F2 - highdeg, AIRMASS_F3));

            intensity = (float) (SUNCONSTANT * pow(INTENSITY_F2, pow(airMass, INTENSITY_F3)));

        }

        private void malink(CheckTimeZone time)
        {
            // Multiplies the current intensity, so it must follow energyAfterAtmosphere, and
            // calling it twice compounds. At 0 days the factor is ×1.068; near 182 days it is
            // about ×0.932.
            malinkovitchDays = time.daysAfter(malinkovitch);
            malinkovitchFactor= (float) cos(malinkovitchDays*(2*FL_PI)/365)*.068f;
            intensity = intensity * (1+malinkovitchFactor);
        }
        /** Calculate one day*/
        private  float[] calculateOneDayEnergy(SunSmallGLUT sunGLUT, SunSmallGLUT[] rings, vector3D pointing_vector,CheckTimeZone day, float phi0, float theta0, boolean isBehind, float nModuleGrossArea_or_roofArea) {

            // Returns {total energy, diffuse-only energy}, both multiplied by the area argument;
            // the first already includes the second.
            List<Float> distr = new ArrayList<>();
            List<Float> azim = new ArrayList<>();
            List<Float> elev = new ArrayList<>();
            List<vector3D> points_on_trajectory = sunGLUT.get_vectors();
            List<Float> points_times = sunGLUT.getPointsTimes();
            int verticesInTrajectory = points_times.size();
            // A final sample whose time wrapped to midnight is rewritten as 24, so the last step
            // has a positive length.
            if (points_times.get(verticesInTrajectory-1)<.0001){ // the last point at midnight counts as 24 h
                points_times.set(verticesInTrajectory-1,24.f);
            }



            List<Integer> frontBehind = sunGLUT.getPointsFrontBehind();

            Float energy_the_day=0.f;
            Float energy_the_day_diffuse = 0.f;
            Float energy_the_day_diffuse_only=0.f;
            // Work vectors passed into efficiency_for_incidence_angle as its v3 and v4.
            vector3D v1 = new vector3D();
            vector3D v2 = new vector3D();
            vector3D phi0_vector = new vector3D(0,0,1);
            // The sky-dome share depends on the panel and rings, not on the sun path, so it is
            // computed once per call.
            Float insolation_from_rings = projection_of_rings_on_the_panel(rings,pointing_vector,v1,v2,phi0_vector, phi0, theta0, isBehind);

            for (int i=0;i<points_on_trajectory.size()-1;i++)
            {
                // Segments blocked by the horizon add diffuse light only, and only for the part
                // above the horizon plane (theta < 90).
                if (frontBehind.get(i).equals(sunGLUT.BEHIND))// we will ignore the point behind the sun disk to get diffuse irradiance
                {
                    float theta1=points_on_trajectory.get(i).getDegTheta();
                    float theta2=points_on_trajectory.get(i+1).getDegTheta();

                    // Sun rising through the plane: with theta1 = 100, theta2 = 80 and one hour,
                    // 10 of the 20 degrees are visible, giving 0.5 h at a height of 10 degrees.
                    if (theta1>90 && theta2<90)
                    {
                        Float delta_t = points_times.get(i+1)-points_times.get(i);

                        // A wrap from hour 24 to hour 1 gives -23, which becomes 1.
                        if (delta_t<-22 && delta_t >-24) delta_t+=24; // if we mix 24 and 1 then add +24;

                        // Steps longer than one hour (beyond 1.01 for rounding) are capped at 1 h.
                        if (delta_t>1.01) delta_t=1.0f;

                        Float period_of_time = delta_t;
                        float height_behing_visible = (90-theta2);
                        float subtended_angle= theta1-theta2;
                        Float percentage_real = period_of_time*height_behing_visible/subtended_angle;
                        intensity_diffuse = (float)( A_DIFFUSE * 2 * pow(sin(height_behing_visible * DEG2RAD / 2) , X_DIFFUSE));
                        energy_the_day_diffuse+= intensity_diffuse*percentage_real;

                    }
                    else if (theta1<90 && theta2>90)
                    {
                        // Sun setting through the plane: the same share rule, using the height of
                        // the first point.
                        Float delta_t = points_times.get(i+1)-points_times.get(i);
                        if (delta_t<-22 && delta_t >-24) delta_t+=24; // if we mix 24 and 1 then add +24;
                        if (delta_t>1.01) delta_t=1.0f;
                        Float period_of_time = delta_t;
                        float height_behing_visible = (90-theta1);
                        float subtended_angle= theta2-theta1;
                        Float percentage_real = period_of_time*height_behing_visible/subtended_angle;
                        intensity_diffuse = (float)( A_DIFFUSE * 2 * pow(sin(height_behing_visible * DEG2RAD / 2) , X_DIFFUSE));
                        energy_the_day_diffuse+= intensity_diffuse*percentage_real;
                    }
                    else if (theta1<90 && theta2<90)
                    {
                        Float delta_t = points_times.get(i+1)-points_times.get(i);
                        if (delta_t<-22 && delta_t >-24) delta_t+=24; // if we mix 24 and 1 then add +24;
                        if (delta_t>1.01) delta_t=1.0f;
                        Float period_of_time = delta_t;
                        // Not normalized, but getRadTheta depends only on direction, so the
                        // midpoint angle is still correct.
                        vector3D v_sun_diffuse= points_on_trajectory.get(i).sum(points_on_trajectory.get(i+1));
                        v_sun_diffuse=v_sun_diffuse.mult(0.05f);
                        intensity_diffuse = (float)( A_DIFFUSE * 2 * pow(cos(v_sun_diffuse.getRadTheta()) , X_DIFFUSE));
                        energy_the_day_diffuse+= intensity_diffuse*period_of_time;


                    }




                }
                else
                {
                    // For visible segments, direct light uses the normalized midpoint direction.
                    vector3D v_sun = points_on_trajectory.get(i).sum(points_on_trajectory.get(i+1));
                    v_sun.norm();
                    Float delta_t = points_times.get(i+1)-points_times.get(i);
                    if (delta_t<-22 && delta_t>-24) delta_t+=24; // if we mix 24 and 1 then add +24;
                    if (delta_t>1.01) delta_t=1.0f;

                    Float period_of_time = delta_t;
                    // The order matters: energyAfterAtmosphere sets intensity and malink then
                    // scales it.
                    energyAfterAtmosphere(v_sun.getDegTheta());
                    malink(day);

                    float energy_current_angle = (float)(period_of_time*intensity);

                    energy_current_angle*=efficiency_for_incidence_angle(v_sun, pointing_vector,v1,v2,phi0_vector, phi0, theta0);

                    // Direct light counts when the sun is on or in front of the panel's plane (≥
                    // 0), whereas rings use > 0.
                    if (v_sun.scalarProduct(pointing_vector)>=0)
                        energy_the_day+=energy_current_angle;

                    intensity_diffuse = (float)( A_DIFFUSE * 2 * pow(cos(v_sun.getRadTheta()) , X_DIFFUSE));

                    energy_the_day_diffuse+= intensity_diffuse*period_of_time;

                }

            }
            // The day's diffuse sum is scaled by the share of sky rings the panel sees.
            energy_the_day_diffuse_only=energy_the_day_diffuse*insolation_from_rings;
            energy_the_day+=energy_the_day_diffuse_only;


            return new float[]{energy_the_day*nModuleGrossArea_or_roofArea,energy_the_day_diffuse_only*nModuleGrossArea_or_roofArea};

        }


        private void calculateOneDayEnergyAngleMatrix(SunSmallGLUT sunGLUT, SunSmallGLUT[] rings, angleEfficiencyMatrix matrixMirrorPlusDiffuse, angleEfficiencyMatrix matrixJustDiffuse ,angleEfficiencyMatrix matrixJustMirror, CheckTimeZone day, boolean isBehindHorizon, float nModuleGrossArea_or_roofArea)
        {

            vector3D pointing_vector = new vector3D();
            float phi0,theta0;   // mirrored on Y axis theta should be always between 0-180

            // Covers theta0 0 to 180 and phi0 0 to 350 in 10-degree steps: 19 × 36 = 684
            // orientations per day.
            for (theta0=0;theta0<182;theta0+=10)
                for (phi0=0;phi0<352;phi0+=10)
                {
                    pointing_vector.setVecFromAngles(theta0, phi0);

                    float [] energy_the_day=calculateOneDayEnergy(sunGLUT, rings, pointing_vector.normuj(), day,phi0,theta0, isBehindHorizon, nModuleGrossArea_or_roofArea);
                    matrixMirrorPlusDiffuse.addEnergyAtAngle(theta0, phi0,energy_the_day[0], day);
                    // The direct-only matrix gets total minus diffuse.
                    matrixJustMirror.addEnergyAtAngle(theta0, phi0,energy_the_day[0]-energy_the_day[1], day);
                    if (matrixJustDiffuse!=null)
                        matrixJustDiffuse.addEnergyAtAngle(theta0, phi0,energy_the_day[1], day);

                }
            // Incremented once per simulated day, after all orientations have been added.
            matrixMirrorPlusDiffuse.incremetDaysSummed(day);
            matrixJustMirror.incremetDaysSummed(day);
            if (matrixJustDiffuse!=null)
                matrixJustDiffuse.incremetDaysSummed(day);
        }

        /** Reads the atmosphere parameters of the location from the 1 degree grids in the assets */
        private void get_nasa_parameters(double latitude, double longitude)
        {
            // On a 1-degree grid: latitude 48.2 gives round(137.7) = 138, and longitude 17.1 gives
            // round(196.6) = 197.
            int latitude_index = (int) Math.round(latitude - 0.5 + 90.0);
            int longitude_index = (int) Math.round(longitude - 0.5 + 180.0);
            AssetManager assets = context.getAssets();
            try
            {
                InputStream direct_A = assets.open("direct_A.par");
                InputStream direct_x = assets.open("direct_x.par");
                InputStream diffuse_A = assets.open("diffuse_A.par");
                InputStream diffuse_x = assets.open("diffuse_x.par");
                byte[] buffer = new byte[4];
                // Each grid row has 360 four-byte cells: (138*360+197)*4 = 199508.
                long offset = (latitude_index * 360 + longitude_index) * 4;
                direct_A.skip(offset);
                direct_x.skip(offset);
                diffuse_A.skip(offset);
                diffuse_x.skip(offset);
                // each value is a big-endian float
                direct_A.read(buffer);
                INTENSITY_F2 = Float.intBitsToFloat((buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16
                        | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff);
                direct_x.read(buffer);
                INTENSITY_F3 = Float.intBitsToFloat((buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16
                        | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff);
                diffuse_A.read(buffer);
                A_DIFFUSE = Float.intBitsToFloat((buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16
                        | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff) * 100.0;
                diffuse_x.read(buffer);
                X_DIFFUSE = Float.intBitsToFloat((buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16
                        | (buffer[2] & 0xff) << 8 | buffer[3] & 0xff);
                direct_A.close();
                direct_x.close();
                diffuse_A.close();
                diffuse_x.close();
            }
            catch (IOException e)
            {
                // If opening, skipping or reading fails, the remaining parameters keep their
                // earlier values.
                e.printStackTrace();
            }
        }

    }

}
