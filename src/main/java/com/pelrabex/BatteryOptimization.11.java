package com.pelrabex;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BatteryOptimization extends FragmentActivity {
    private BatteryOptimizationGLsurface mGLSurface;
    private Context context;
    private CheckTimeZone start = new CheckTimeZone();
    private CheckTimeZone stop = new CheckTimeZone();
    private boolean activityStopped = false;
    private int panelArrangement = 0;
    private static IAM iam = null;

    //Cashed data
    GlobalState CacheData;
    angleEfficiencyMatrix glSphereMatrix;

    // Class for returning 5 matrices
    private class MatricesWrapper {
        angleEfficiencyMatrix matrixWithHorizon;
        angleEfficiencyMatrix matrixObstructionless;
        angleEfficiencyMatrix matrixDiffuse;
        angleEfficiencyMatrix matrixDirect;
        angleEfficiencyMatrix matrixDirectObstructionless;
    }

    // Calculates the angle-efficiency matrices for every roof and for the whole sky dome
    private class CalculateAngleEfficiencyMatrix extends AsyncTask<List<angleEfficiencyMatrix>, Integer, List<MatricesWrapper>> {

        private double INTENSITY_F3;
        private double INTENSITY_F2;
        private double A_DIFFUSE;
        private double X_DIFFUSE;
        private float intensity;
        private float intensity_diffuse;
        /**
         * The extra slot is the whole sky dome, which is always the last index. This count is
         * fixed when the task is created.
         */
        private int howManyRoofs = CacheData.roofspointingVectors.size() + 1;
        private List<Float> mesuredRoofAreas = new ArrayList<Float>();
        private List<MatricesWrapper> matrices;

        /*********************************************************************************************************
         * Calculates the energy of the one-day trajectory of the sun caught by a panel facing a given direction
         *
         * @param SUN     Calculated position of the sun in one day
         * @param VECTORS rings used to project the diffuse light on the panel
         * @param PV unit vector the panel faces
         * @param checkTimeZone day of the calculation
         * @param diff boolean checked whether the horizon should be ignored
         * @param SIDEareaM2 area the energy is multiplied by
         * @return A table whose elements are the total energy of the day and its diffuse component
         */
        private float[] calculateOneDayEnergy(SunSmallGLUT SUN, SunSmallGLUT[] VECTORS, vector3D PV, CheckTimeZone checkTimeZone, boolean diff, Float SIDEareaM2) {
            Float catchedEnergy = 0.0f;   //energy caught by PV
            Float catchedEnergyDiffuse = 0.0f;   //energy caught by PV - diffuse component
            Float PVprojectionOnTheSunPath;

            PVprojectionOnTheSunPath = projection_of_rings_on_the_panel(VECTORS, PV, diff);

            List<vector3D> vectors = SUN.get_vectors();
            List<Float> times = SUN.getPointsTimes();
            int last = times.size() - 1;
            // A trajectory that ends at midnight can record its last time as 0. Setting it to 24
            // keeps the final interval positive instead of a large negative step.
            if (times.get(last) < 0.0001) {
                times.set(last,24.0f);
            }
            List<Integer> ifs = SUN.getPointsFrontBehind();
            Float time = 0.0f;
            Float TIME = 0.0f;
            Float total = 0.0f;

            for (int i = 0; i < vectors.size() - 1; i++) {

                if (ifs.get(i).equals(SUN.BEHIND)) {
                    float vector0theta = vectors.get(i).getDegTheta();
                    float vector1theta = vectors.get(i+1).getDegTheta();
                    // This segment is flagged BEHIND and starts below the horizon (theta > 90) but
                    // ends above it. Only the part above the horizon is counted, using linear
                    // interpolation on theta. For example, theta 95 -> 85 over 1 h gives b = 5 and
                    // 5/10 of the hour, 0.5 h, weighted by the diffuse intensity at elevation b.
                    if((vector0theta > 90.0f) && (vector1theta < 90.0f)) {

                        time = times.get(i+1) - times.get(i);
                        // A step across midnight gives a difference near -24. For example, 0.5 -
                        // 23.5 = -23, and adding 24 gives 1.0 h. Differences outside (-24, -22)
                        // are left unchanged.
                        if (time < -22.0f && time > -24.0f) {
                            time = time + 24.0f;
                        }
                        // Any interval longer than about an hour is counted as exactly one hour.
                        if (time > 1.01f)
                            time = 1.0f;
                        Float b = 90.0f - vector1theta;
                        TIME = time * b / (vector0theta - vector1theta);
                        double alfaDiffRad = b * (Math.PI / 180.0);
                        intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow(Math.sin(alfaDiffRad / 2), X_DIFFUSE));
                        TIME = TIME * intensity_diffuse;
                        total = total + TIME;

                    } else if ((vector0theta < 90.0f) && (vector1theta > 90.0f)) {

                        time = times.get(i+1) - times.get(i);
                        if (time < -22.0f && time > -24.0f) {
                            time = time + 24.0f;
                        }
                        if (time > 1.01f)
                            time = 1.0f;
                        Float b = 90.0f - vector0theta;
                        TIME = time * b / (vector1theta - vector0theta);
                        double alfaDiffRad = b * (Math.PI / 180.0);
                        intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow(Math.sin(alfaDiffRad / 2), X_DIFFUSE));
                        TIME = TIME * intensity_diffuse;
                        total = total + TIME;

                    } else if ((vector0theta < 90.0f) && (vector1theta < 90.0f)) { //gdy pomiędzy dwoma punktami nie ma zachodu lub wschodu

                        time = times.get(i+1) - times.get(i);
                        if (time < -22.0f && time > -24.0f) {
                            time = time + 24.0f;
                        }
                        if (time > 1.01f)
                            time = 1.0f;
                        vector3D srednia = vectors.get(i).sum(vectors.get(i+1)).mult(0.5f*0.1f);; //sum of vectors from two sun projection in right scale
                        double alfaRad = srednia.getRadTheta();
                        intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow(Math.cos(alfaRad), X_DIFFUSE));
                        TIME = time * intensity_diffuse;
                        total = total + TIME;
                    }
                } else {
                    // The sun is not behind anything here, so this segment adds both direct energy
                    // (to catchedEnergy) and diffuse weight (to total). Scaling by 0.5*0.1
                    // averages the two trajectory points into a midpoint direction.
                    vector3D srednia = vectors.get(i).sum(vectors.get(i + 1)).mult(0.5f*0.1f); //sum of vectors from two sun projection in right scale
                    time = times.get(i+1) - times.get(i);
                    if (time < -22.0f && time > -24.0f) {
                        time = time + 24.0f;
                    }
                    if (time > 1.01f)
                        time = 1.0f;
                    float alpha = (float) srednia.getDegTheta();
                    energyAfterAtmosphere(alpha);
                    malink(checkTimeZone);
                    TIME = time * intensity;
                    float directContribution = srednia.scalarProduct(PV) * TIME;
                    // A negative scalar product means the sun is on the back of the panel. Those
                    // segments add no direct energy, but they still add diffuse weight below.
                    if (directContribution > 0) {
                        catchedEnergy = catchedEnergy + directContribution; //one day of energy caught by PV
                    }
                    double alfaRad = srednia.getRadTheta();
                    intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow(Math.cos(alfaRad), X_DIFFUSE));
                    TIME = time * intensity_diffuse;
                    total = total + TIME;
                }
            }
            // The diffuse weight summed over the whole day is scaled once by the ring projection
            // worked out at the top.
            catchedEnergyDiffuse = total * PVprojectionOnTheSunPath;

            // SIDEareaM2 is panel cross section so it acts as multiplier
            catchedEnergy = (catchedEnergy + catchedEnergyDiffuse)*SIDEareaM2;
            catchedEnergyDiffuse = catchedEnergyDiffuse*SIDEareaM2;

            return new float[]{catchedEnergy, catchedEnergyDiffuse};
        }

        /*********************************************************************************************************
         * The purpose of this method is to check the entire sphere (every 10 deg in the theta and phi directions)
         * engergy calculations in one day at one measuring point
         *
         * @param SUN - sun trajectory vector
         * @param VECTORS - rings used to project the diffuse light
         */
        private void calculateOneDayEnergyAngleMatrix(SunSmallGLUT SUN, SunSmallGLUT[] VECTORS, angleEfficiencyMatrix glSphereMatrix, angleEfficiencyMatrix diffusePart, angleEfficiencyMatrix directPart, CheckTimeZone checkTimeZone, Float mesuredRoofArea) {
            vector3D unitVector = new vector3D();
            // The float bounds 185 and 355 make the grid include theta 180 and phi 350. That gives
            // 19 x 36 = 684 directions in 10-degree steps.
            for (float theta = 0.0f; theta < 185.0f; theta = theta + 10.0f) {
                for (float phi = 0.0f; phi < 355.0f; phi = phi + 10.0f) {
                    unitVector.setVecFromAngles(theta, phi);
                    // This call keeps the horizon (diff false). Each direction adds to three
                    // matrices: total, diffuse and total minus diffuse.
                    float[] energyTable = calculateOneDayEnergy(SUN, VECTORS, unitVector.normuj(), checkTimeZone, false, mesuredRoofArea);
                    glSphereMatrix.addEnergyAtAngle(theta, phi, energyTable[0], checkTimeZone);
                    diffusePart.addEnergyAtAngle(theta, phi, energyTable[1], checkTimeZone);
                    directPart.addEnergyAtAngle(theta, phi, energyTable[0]-energyTable[1], checkTimeZone);
                }
            }
            // The day counter goes up once per sampled day, after all 684 directions are added,
            // never once per direction.
            glSphereMatrix.incremetDaysSummed(checkTimeZone);
            diffusePart.incremetDaysSummed(checkTimeZone);
            directPart.incremetDaysSummed(checkTimeZone);
        }

        /*********************************************************************************************************
         * The purpose of this method is to check the hull of the sphere (every 10 deg in the theta and phi directions)
         * engergy calculations in one day at one measuring point. Without shading!
         *
         * @param SUN - sun trajectory vector
         * @param directPart - angleEfficiencyMatrix direct part of incoming energy
         */
        private void calculateOneDayEnergyAngleMatrixObstructionless(SunSmallGLUT SUN, SunSmallGLUT[] VECTORS, angleEfficiencyMatrix glSphereMatrix, angleEfficiencyMatrix directPart, CheckTimeZone checkTimeZone, Float mesuredRoofArea) {
            vector3D unitVector = new vector3D();
            for (float theta = 0.0f; theta < 185.0f; theta = theta + 10.0f) {
                for (float phi = 0.0f; phi < 355.0f; phi = phi + 10.0f) {
                    unitVector.setVecFromAngles(theta, phi);
                    // This call ignores the horizon (diff true). No diffuse matrix is filled here;
                    // only the total and direct parts are.
                    float[] energyTable = calculateOneDayEnergy(SUN, VECTORS, unitVector.normuj(), checkTimeZone, true, mesuredRoofArea);
                    glSphereMatrix.addEnergyAtAngle(theta, phi, energyTable[0], checkTimeZone);
                    directPart.addEnergyAtAngle(theta, phi, energyTable[0]-energyTable[1], checkTimeZone);
                }
            }
            glSphereMatrix.incremetDaysSummed(checkTimeZone);
            directPart.incremetDaysSummed(checkTimeZone);
        }

        // Get parameters of a_i(d) and X_i(d) from files for a given latitude and longitude
        private void get_nasa_parameters(double lat, double lon)
        {
            // Calcualte index corresponding to latitude and longitude
            int index_lat = (int)Math.round(lat - 0.5 + 90);
            int index_lon = (int)Math.round(lon - 0.5 + 180);

            // Open the files
            AssetManager assets_manager = context.getAssets();
            try {
                InputStream alpha_i_file = assets_manager.open("direct_A.par");
                InputStream x_i_file = assets_manager.open("direct_x.par");
                InputStream a_diffuse_file = assets_manager.open("diffuse_A.par");
                InputStream x_diffuse_file = assets_manager.open("diffuse_x.par");

                // Skip all records before the one needed
                byte buffer[] = new byte[4];
                // Each file is a row-major grid of 360 four-byte floats per latitude row. For
                // example, index_lat 142 and index_lon 201 give (142*360 + 201)*4 = 205284 bytes.
                int skip_bytes = (index_lat * 360 + index_lon) * 4;
                alpha_i_file.skip(skip_bytes);
                x_i_file.skip(skip_bytes);
                a_diffuse_file.skip(skip_bytes);
                x_diffuse_file.skip(skip_bytes);

                // Read 4 bytes and convert them to float
                alpha_i_file.read(buffer);
                // Each value is read as a big-endian IEEE float. A_DIFFUSE alone is then
                // multiplied by 100.
                INTENSITY_F2 = Float.intBitsToFloat((buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF);
                x_i_file.read(buffer);
                INTENSITY_F3 = Float.intBitsToFloat((buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF);
                a_diffuse_file.read(buffer);
                A_DIFFUSE = 100.0*Float.intBitsToFloat((buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF);
                x_diffuse_file.read(buffer);
                X_DIFFUSE = Float.intBitsToFloat((buffer[0] & 0xFF) << 24 | (buffer[1] & 0xFF) << 16 | (buffer[2] & 0xFF) << 8 | buffer[3] & 0xFF);

                // Close the files
                alpha_i_file.close();
                x_i_file.close();
                a_diffuse_file.close();
                x_diffuse_file.close();
            } catch (IOException e) {
                // On an IOException, the four coefficients keep their previous values, which are 0
                // if they were never read.
                e.printStackTrace();
            }

        }

        @Override
        protected void onPreExecute() {
            showProgressDialog();

            // The roof areas are copied here, on the UI thread, so the background pass reads its
            // own list.
            for(int i = 0; i < CacheData.roofsAreas.size(); i++) {
                float buforFloatLoop = CacheData.roofsAreas.get(i).floatValue();
                mesuredRoofAreas.add(buforFloatLoop);
            }

            // Mark the matrices as not calculated
            CacheData.matrixCalculated = false;

            // Get the NASA parameters at a given latitude and longitude
            get_nasa_parameters(CacheData.latitude, CacheData.longitude);

            // If there's data in the matrices
            if (CacheData.matrixGL != null) {
                // Erase matrix data
                CacheData.matrixGL.clearEfficiencyMatrixPeriod();
                CacheData.matrixGL.clearEfficiencyMatrixMonths();
            }
            // onPostExecute inserts by index starting at 0, so every one of these lists must be
            // empty (or newly created) before the task finishes.
            if (CacheData.matrixDirect != null) {
                CacheData.matrixDirect.clear();
            } else {
                CacheData.matrixDirect = new ArrayList<angleEfficiencyMatrix>();
            }
            if (CacheData.matrixObstructionLess != null) {
                CacheData.matrixObstructionLess.clear();
            } else {
                CacheData.matrixObstructionLess = new ArrayList<angleEfficiencyMatrix>();
            }
            if (CacheData.matrixDirectObstructionless != null) {
                CacheData.matrixDirectObstructionless.clear();
            } else {
                CacheData.matrixDirectObstructionless = new ArrayList<angleEfficiencyMatrix>();
            }
            if (CacheData.matrixDiffuse != null) {
                CacheData.matrixDiffuse.clear();
            } else {
                CacheData.matrixDiffuse = new ArrayList<angleEfficiencyMatrix>();
            }
            if (CacheData.matrix != null) {
                CacheData.matrix.clear();
            } else {
                CacheData.matrix = new ArrayList<angleEfficiencyMatrix>();
            }

        }

        @Override
        protected List<MatricesWrapper> doInBackground(List<angleEfficiencyMatrix>... params) {
            // Indexes into params: 0 is with horizon, 1 is without obstruction, 2 is diffuse, 3 is
            // direct, and 4 is direct without obstruction. Each list must have at least
            // howManyRoofs entries.
            matrices = new ArrayList<MatricesWrapper>();

            matrices.clear();
            for (int i = 0; i < howManyRoofs; i++) {
                params[0].get(i).clearEfficiencyMatrixPeriod();
                params[0].get(i).clearEfficiencyMatrixMonths();
                params[1].get(i).clearEfficiencyMatrixPeriod();
                params[1].get(i).clearEfficiencyMatrixMonths();
                params[2].get(i).clearEfficiencyMatrixPeriod();
                params[2].get(i).clearEfficiencyMatrixMonths();
                params[3].get(i).clearEfficiencyMatrixPeriod();
                params[3].get(i).clearEfficiencyMatrixMonths();
                params[4].get(i).clearEfficiencyMatrixPeriod();
                params[4].get(i).clearEfficiencyMatrixMonths();

                // Every roof gets fresh trajectory and ring objects, so nothing carries over from
                // the previous one.
                SunSmallGLUT sun = new SunSmallGLUT(3.0f, context);
                SunSmallGLUT[] vector = {
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context),
                        new SunSmallGLUT(3.0f, context)
                };
                CheckTimeZone calculationStartDay = new CheckTimeZone();
                CheckTimeZone calculationStopDay = new CheckTimeZone();

                calculationStartDay.setFirstDayOfYear();
                calculationStopDay.setLastDayOfYear();

                int how_many_days_tryal = calculationStopDay.daysAfter(calculationStartDay);

                // The rings come from the horizon of the shaded matrix. They are used for both the
                // shaded and the unshaded pass.
                SunSmallGLUT[] vectors = drawRings(vector, params[0].get(i).getHorizon());

                // Run through the days of the year, one per week

                for (int d = 0; d < how_many_days_tryal; d = d + 7) {

                    // check if thread has been canceled
                    if (isCancelled()) {
                        // Returning null here means onCancelled runs instead of onPostExecute.
                        return null;
                    } else {
                        sun.clear_vectors();

                        // We are doing the calculations for the roof first and then for the whole sky dome
                        // it's a list where surfaces are added on the fly as roofs are scanned.
                        // So the last element of the list will always point at the whole sky dome.
                        // If the index is within bounds, then get the mesureRoofArea. Otherwise give 1.
                        float mesuredRoofArea = i < (howManyRoofs - 1) ? mesuredRoofAreas.get(i).floatValue() : 1.0f;
                        // HORIZON SHADING
                        sun = drawSunTrajectory(sun, calculationStartDay, params[0].get(i).getLatitude(), params[0].get(i).getLongitude(), params[0].get(i).getHorizon());
                        calculateOneDayEnergyAngleMatrix(sun, vectors, params[0].get(i), params[2].get(i), params[3].get(i), calculationStartDay, mesuredRoofArea);

                        // NO HORIZON SHADING
                        sun.clear_vectors();
                        // Each call of the function drawSunTrajectory will do some deletes and adds to 'sun'.
                        sun = drawSunTrajectory(sun, calculationStartDay, params[1].get(i).getLatitude(), params[1].get(i).getLongitude(), params[1].get(i).getHorizon());
                        calculateOneDayEnergyAngleMatrixObstructionless(sun, vectors, params[1].get(i), params[4].get(i), calculationStartDay, mesuredRoofArea);

                        // Increment the calculationStartDay by a week
                        calculationStartDay.roll(Calendar.DAY_OF_MONTH, 7);

                        // This is the overall percentage across all roofs. For example, i = 1,
                        // howManyRoofs = 3, d = 182 and 364 days give 33 + 16 = 49.
                        publishProgress(((i*100)/howManyRoofs) + ((d*100) / (how_many_days_tryal*howManyRoofs)));
                    }
                }
                MatricesWrapper tempMatrixWrapper = new MatricesWrapper();
                tempMatrixWrapper.matrixWithHorizon = params[0].get(i);
                tempMatrixWrapper.matrixObstructionless = params[1].get(i);
                tempMatrixWrapper.matrixDiffuse = params[2].get(i);
                tempMatrixWrapper.matrixDirect = params[3].get(i);
                tempMatrixWrapper.matrixDirectObstructionless = params[4].get(i);
                // Because i only increases, add(i, ...) here appends in roof order.
                matrices.add(i,tempMatrixWrapper);
            }

            return matrices; //return matrix instead of 5 matrices (5 matrices contained in it)
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // The progress dialog is only touched while the activity is not stopped.
            if (!activityStopped) {
                ProgressDialogFragment fragment = (BatteryOptimization.ProgressDialogFragment) getSupportFragmentManager()
                        .findFragmentByTag("dialog");
                if (fragment != null) {
                    fragment.setProgressbar(values[0]);
                }
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<MatricesWrapper> myReturnParam) {
            if (!activityStopped) closeProgressDialog();

            for (int i = 0; i < howManyRoofs; i++) {
                // add(i, ...) relies on the lists that onPreExecute emptied; index i lines up with
                // the roof index.
                CacheData.matrix.add(i, myReturnParam.get(i).matrixWithHorizon);
                CacheData.matrixObstructionLess.add(i, myReturnParam.get(i).matrixObstructionless);
                CacheData.matrixDiffuse.add(i, myReturnParam.get(i).matrixDiffuse);
                CacheData.matrixDirect.add(i, myReturnParam.get(i).matrixDirect);
                CacheData.matrixDirectObstructionless.add(i, myReturnParam.get(i).matrixDirectObstructionless);

                CacheData.matrix.get(i).setStartDates(start);
                CacheData.matrix.get(i).setStopDates(stop);
                CacheData.matrixObstructionLess.get(i).setStartDates(start);
                CacheData.matrixObstructionLess.get(i).setStopDates(stop);
                CacheData.matrixDiffuse.get(i).setStartDates(start);
                CacheData.matrixDiffuse.get(i).setStopDates(stop);
                CacheData.matrixDirect.get(i).setStartDates(start);
                CacheData.matrixDirect.get(i).setStopDates(stop);
                CacheData.matrixDirectObstructionless.get(i).setStartDates(start);
                CacheData.matrixDirectObstructionless.get(i).setStopDates(stop);

                CacheData.matrixObstructionLess.get(i).getAngleEnergyPeriod();
                CacheData.matrix.get(i).getAngleEnergyPeriod();
                CacheData.matrixDirect.get(i).getAngleEnergyPeriod();
            }
            // Assume that the glsphere matrix is the one that we get after handling all surfaces of orientation
            glSphereMatrix.copy(myReturnParam.get(CacheData.roofspointingVectors.size()).matrixWithHorizon);
            CacheData.matrixGL = glSphereMatrix;
            CacheData.matrixGL.setStartDates(start);
            CacheData.matrixGL.setStopDates(stop);

            // The flag is set only after every list and the GL matrix are filled. Readers that
            // check it never see a partial result.
            CacheData.matrixCalculated = true;
            mGLSurface.setMatrix();
            startEnergyReadings();
            mGLSurface.readEnergyMatrix();

            // Reset the graphical user interface
            iam = null;

            CacheData.iam = null;
            panelArrangement = 0;
            mGLSurface.setDrawingCollector(false,panelArrangement);
            super.onPostExecute(myReturnParam);
        }

        @Override
        protected void onCancelled() {
            // Even though the calculations have been canceles, clear the data in an ordered manner
            CacheData.matrixCalculated = false;


            // When cancelled, the result lists stay as onPreExecute left them, and
            // matrixCalculated stays false.
            if (!activityStopped) closeProgressDialog();
        }

    }

}
