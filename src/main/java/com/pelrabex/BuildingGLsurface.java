/*
 * Shows a building's roofs, panel grid cells and chimneys in 3D on an Android SurfaceView, turning
 * the model as the device turns. Sensor listeners store the latest readings and wake a filter
 * thread. After calibrating, the filter thread smooths each new rotation matrix, rotates it by
 * deltaPhi, publishes it as bcormatrix and wakes the OpenGL ES 1.1 render thread, which then draws
 * one frame. surfaceCreated starts the render thread, waits until it has set up, and then starts
 * the filter thread. Setters such as placeStripes2 and the grid-data methods only store data and
 * raise volatile flags; the render thread acts on and clears those flags at its next frame.
 */
package com.pelrabex;

import android.content.Context;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLDebugHelper;
import android.opengl.GLU;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * Funkcja slupiaca do tworzenia drawer - pokazywania obkształtu budynku z nałożonymi foto-ogniwami
 *
 */
public class BuildingGLsurface extends SurfaceView implements  SurfaceHolder.Callback {

    /**
     * When true, the render thread builds grid geometry at start-up and again after panel
     * placement; setGridPowerData2 sets it back to true.
     */
    boolean newAlgoForSections = true;

    /**
     * Filled by getDeviceThetaPhifromBcorMatrix: index 0 holds phi in degrees and index 1 holds
     * theta in degrees.
     */
    private static volatile float[] thetaphi = new float[2];
    private static volatile vector3D pointingtoksi = new vector3D();//do obracania bazy globalnej do i android;
    /**
     * Smoothed and deltaPhi-rotated orientation matrix. correctBfieldSensor replaces the whole
     * array, and the render thread reads it through getAverageValues each frame.
     */
    private static volatile float[] bcormatrix = new float[16];
    /**
     * Snapshot of averageValues that correctBfieldSensor reads from, so every rotated element is
     * computed from the same unrotated input.
     */
    private static volatile float[] averageValueBuffer = new float[16];
    /**
     * Output of the damped-spring filter, updated element by element on the filter thread;
     * zero_all_matrix resets it.
     */
    private static volatile float[] averageValues = new float[16];
    private SurfaceHolder mHolder;

    /**
     * Camera distance along z. zoomIn sets it to -45 divided by the zoom factor, and the render
     * thread applies it before the sensor rotation.
     */
    private volatile float zDistance = -45f;

    private static BuildingSmallGLUT building = null;
    private static ChimneysSmallGLUT chimneys;
    private SensorManager sm;

    private float HorizontalViewAngle;
    private float VerticalViewAngle;

    /**
     * Static so that the static setGLThreadStop can reach the running render thread.
     */
    private static BasicGLThread mGLThread;
    private int index = 0;
    private vector3D sunPosition;
     /**
      * Values below 12 select a monthly grid and any other value selects the stored period; see
      * setMonthGridPowerData.
      */
     int monthForGrid = 0;
    private  int shadowsPolyIndex = 0;
    /**
     * Set by the grid-data setters on the caller's thread, then read and cleared by the render
     * thread inside a frame.
     */
    private volatile boolean switchMonthGrid = false;
    private volatile boolean switchPeriodGrid = false;
    private static BuildingGridsSmallGLUT buildingGrids;
    /**
     * Raised by placeStripes2; the next frame rebuilds the building and the grids from the new
     * lists.
     */
    private volatile boolean panelPlacement = false;
    /**
     * When nonzero, the filter thread remaps the sensor matrix's axes before smoothing it; when
     * zero, it copies the matrix unchanged.
     */
    private int orientation;
    private boolean gridsreadyToDisplay = false;
    private BuildingShadowGrids2 gridPointsPlacement;

    private HashMap<Integer, Integer> panelOrStripeIndexRoofIndex;
    private CheckTimeZone periodStart;
    private CheckTimeZone periodStop;

    private BuildingCastShadowOnGrid2 gridPowerEnergyData2;

    /**
     * Angle passed to Math.cos and Math.sin in correctBfieldSensor, so it is in radians.
     * surfaceCreated copies it from CacheData.deltaPhiTotal.
     */
    private volatile float deltaPhi = 0.0f;

    GlobalState CacheData;

    String thdname;

    private int stripesNo;

    private List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenObjects;

    /**
     * Panel polygons followed by roof polygons; this is the vertex source for BuildingSmallGLUT.
     */
    private volatile List<ArrayList<vector3D>> buildingVectors2 = null;
    /**
     * Stripe polygons followed by roof polygons; the first panelsNo entries are stripes.
     */
    private volatile List<ArrayList<vector3D>> buildingStripesVectors2 = null;

    /**
     * Plane coefficients laid out like buildingStripesVectors2: stripe planes first, then roof
     * planes.
     */
    private volatile List<double[]> roofsABCDs2 = null;
    /**
     * Count of roof polygons plus stripe polygons, recomputed whenever the lists are rebuilt.
     */
    private volatile int how_many_roofs = 1;
    private BatteryOptimizationFluidOrientation thd;

    private float[] projection_matrix = new float[16];
    private float[] model_matrix = new float[16];
    private int[] viewport_vector = new int[4];

    /**
     * Paired with batteryOptimizationGLInitialized. The render thread signals it after setup or on
     * failure, and surfaceCreated waits on it.
     */
    volatile private   Lock batteryOptimizationGLCreatedLock = new ReentrantLock();
    volatile private   Condition batteryOptimizationGLInitialized = batteryOptimizationGLCreatedLock.newCondition();
    /**
     * Paired with batteryOptimizationGLNewDraw. The filter thread signals after each new matrix,
     * and the render thread holds this lock for a whole frame.
     */
    volatile private   Lock batteryOptimizationGLLock = new ReentrantLock();
    volatile private   Condition batteryOptimizationGLNewDraw = batteryOptimizationGLLock.newCondition();
    /**
     * Paired with notEmpty. The sensor listeners signal on each event, and the filter thread waits
     * for one event per step.
     */
    volatile private   Lock batteryOptimizationLock = new ReentrantLock();
    volatile private   Condition notEmpty = batteryOptimizationLock.newCondition();
    /**
     * Paired with newDirection, which the filter thread signals after each orientation update.
     */
    volatile private   Lock batteryOptimizationEnergyLock = new ReentrantLock();
    volatile private   Condition newDirection = batteryOptimizationEnergyLock.newCondition();
    private boolean gyroExists = false;
    /**
     * Latest accelerometer (aValues), magnetometer (mValues) and rotation-vector (qValues)
     * readings; each is replaced by a fresh copy per event.
     */
    volatile private   float [] aValues = new float[16];
    volatile private   float [] mValues = new float[16];
    volatile private   float [] qValues = new float[16];
    /**
     * Raw orientation matrix for the current step, after any axis remap.
     */
    volatile private   float [] rotationMatrix = new float[16];

    /**
     * Matrix produced by the sensor, before any axis remap.
     */
    volatile private    float [] landscapeRotationMatrix = new float[16];

    /**
     * Per-element state of the damped-spring filter. During calibration, deviation and
     * deviationSquared also serve as running sums for the mean and the mean square.
     */
    volatile private   float [] velocity = new float[16];
    volatile private   float [] deviation = new float[16];
    volatile private   float [] deviationSquared = new float[16];

    /**
     * Calibration variance. In the filtering step, squared deviations are divided by it, so the
     * filter must not run while it is zero.
     */
    volatile private    float deltas = 0f;
    volatile private    float [] buffer = new float[16];
    volatile private   float [] force = new float[16];
    /**
     * The filter thread declares its own K, M, A and dt that shadow these constants; only the
     * thread's copies change.
     */
    private final float M = 0.2f;
    private final float K = 1.5f;
    private final float A = 1.0f; //ang velocity
    private final float dt = 0.1f;

    /**
     * Ends both filter loops; onDetachedFromWindow sets it and then interrupts the thread.
     */
    private volatile boolean stop_fluent = false;



    /**
     * Passed to BuildingShadowGrids2; placeStripes2 sets it to the negation of areOnSections.
     */
    private boolean arePanelsFlat = false;

    /**
     * Used when there is no gyroscope. Both accelerometer and magnetometer events arrive here and
     * are told apart by sensor type; the filter thread is woken for each event.
     */
    private final SensorEventListener mySimpleOrientationListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER){
                    aValues=event.values.clone();
                }
                else if (event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD) {
                    mValues=event.values.clone();
                }
                // Signalling a Condition requires holding its lock, hence the lock and unlock
                // around signalAll.
                batteryOptimizationLock.lock();
                notEmpty.signalAll();
                batteryOptimizationLock.unlock();
            }

            @Override
            public void onAccuracyChanged(Sensor arg0, int arg1) {
            }

        };

    /**
     * Used when a gyroscope exists. It stores each rotation-vector sample and wakes the filter
     * thread.
     */
    private final SensorEventListener myOrientationListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                if(event.sensor.getType()==Sensor.TYPE_ROTATION_VECTOR){
                    qValues=event.values.clone();
                }

                batteryOptimizationLock.lock();
                notEmpty.signalAll();
                batteryOptimizationLock.unlock();
            }

            @Override
            public void onAccuracyChanged(Sensor arg0, int arg1) {
            }

        };

    /**
     * Registers the rotation vector at game rate when gyroExists, otherwise the accelerometer and
     * magnetometer at UI rate. It also sets sm, which surfaceDestroyed needs in order to
     * unregister.
     */
    private void registerListeners(){
        this.sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if(gyroExists) {
            sm.registerListener(myOrientationListener, sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
        }
        else {
            sm.registerListener(mySimpleOrientationListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            sm.registerListener(mySimpleOrientationListener, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
        }
    }
    /**
     * Starts the filter thread only while thd is null, so repeated surfaceCreated calls reuse one
     * thread until onDetachedFromWindow clears it. deltas is reset here because calibration adds
     * to it.
     */
    private void readAndStabilizeSensor(){
        if(thd == null) {
            thd = new BatteryOptimizationFluidOrientation();
            thd.setName("stabilizacja");
            deltas=0.0f;
            stop_fluent = false;
            thd.start();
            thd.calibrate();
        }
    }

    /**
     * Clears the filter state and the calibration sums. bcormatrix, force and rotationMatrix are
     * left unchanged.
     */
    private void zero_all_matrix(){
        for(int i=0;i<16;i++){
            buffer[i]=0f;
            averageValues[i]=0f;
            deviation[i]=0f;
            deviationSquared[i]=0f;
            velocity[i]=0f;
        }
    }
    /**
     * Filter thread: it discards 20 warm-up samples, averages the next 20 to estimate variance,
     * then runs every new sensor matrix through a per-element damped spring.
     */
    private class BatteryOptimizationFluidOrientation extends Thread {
        float K = 1.5f;
        float M = 0.2f;
        float dt = 0.1f;
        float A = 1.0f; //ang velocity
        private boolean calibrating = true;

        /**
         * Rotates elements 0-3 and 4-7 of the smoothed matrix by deltaPhi. For example, with
         * deltaPhi = π/2 (cos 0, sin 1), corrected[0] = -avg[4] and corrected[4] = avg[0].
         * Elements 8-15 are copied unchanged.
         */
        private synchronized void correctBfieldSensor(float deltaPhi) {

            // bcormatrix gets a new, fully rotated array on every call instead of being written in
            // place. A reader therefore always sees a complete matrix.
            float[] corrected=averageValues.clone();
            averageValueBuffer=averageValues.clone();
            // With a zero angle the result is a plain copy of averageValues.
            if(deltaPhi != 0.0f) {
                corrected[0] = averageValueBuffer[0] * (float) Math.cos(deltaPhi) - averageValueBuffer[4] * (float) Math.sin(deltaPhi);
                corrected[1] = averageValueBuffer[1] * (float) Math.cos(deltaPhi) - averageValueBuffer[5] * (float) Math.sin(deltaPhi);
                corrected[2] = averageValueBuffer[2] * (float) Math.cos(deltaPhi) - averageValueBuffer[6] * (float) Math.sin(deltaPhi);
                corrected[3] = averageValueBuffer[3] * (float) Math.cos(deltaPhi) - averageValueBuffer[7] * (float) Math.sin(deltaPhi);
                corrected[4] = averageValueBuffer[4] * (float) Math.cos(deltaPhi) + averageValueBuffer[0] * (float) Math.sin(deltaPhi);
                corrected[5] = averageValueBuffer[5] * (float) Math.cos(deltaPhi) + averageValueBuffer[1] * (float) Math.sin(deltaPhi);
                corrected[6] = averageValueBuffer[6] * (float) Math.cos(deltaPhi) + averageValueBuffer[2] * (float) Math.sin(deltaPhi);
                corrected[7] = averageValueBuffer[7] * (float) Math.cos(deltaPhi) + averageValueBuffer[3] * (float) Math.sin(deltaPhi);
            }
            bcormatrix=corrected;
        }

        private int loopIndex = 0;
        private int sampleCount = 0;
        /**
         * Both branches follow the same steps and differ only in where the rotation matrix comes
         * from and in how a non-positive variance is handled.
         */
        @Override
        public void run() {
            try {
                if(gyroExists) {
                    while (!stop_fluent) {
                        if (this.calibrating) {

                            // Warm-up: the first 20 wake-ups are counted without using the
                            // readings.
                            while (sampleCount < 20 && !stop_fluent) {
                                batteryOptimizationLock.lock();
                                try {
                                    notEmpty.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                batteryOptimizationLock.unlock();
                                sampleCount++;
                            }
                            // Samples 20 to 39 each add 1/20 of the element and of its square,
                            // building the mean and the mean square of each matrix element.
                            while (sampleCount >= 20 && sampleCount < 40 && !stop_fluent) {
                                batteryOptimizationLock.lock();
                                try {
                                    notEmpty.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                batteryOptimizationLock.unlock();
                                sampleCount++;
                                SensorManager.getRotationMatrixFromVector(rotationMatrix, qValues);
                                loopIndex = 0;
                                while (loopIndex < 16) {
                                    deviation[loopIndex] += rotationMatrix[loopIndex] / 20.0f;
                                    deviationSquared[loopIndex] += rotationMatrix[loopIndex] * rotationMatrix[loopIndex] / 20.0f;
                                    loopIndex = loopIndex + 1;
                                }
                            }

                            loopIndex = 0;
                            //variance of the calibration samples
                            while (loopIndex < 16) {
                                // Adds the average over the 16 elements of (mean square minus
                                // squared mean). For example, an element alternating between 0.9
                                // and 1.1 has mean 1.0 and mean square 1.01, so it contributes
                                // 0.01/16.
                                deltas += deviationSquared[loopIndex] / 16.0f - deviation[loopIndex] * deviation[loopIndex] / 16.0f;
                                loopIndex = loopIndex + 1;
                            }
                            // In the gyroscope branch, a non-positive variance is replaced by a
                            // fixed 0.0007, so filtering always starts with a positive divisor.
                            if (deltas > 0) {
                                this.calibrating = false;
                            }
                            else{
                                deltas =0.0007f;
                                this.calibrating = false;
                            }
                        } else {
                            batteryOptimizationLock.lock();
                            try {
                                notEmpty.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            batteryOptimizationLock.unlock();
                            // Built from the most recent qValues, whichever event caused the
                            // wake-up.
                            SensorManager.getRotationMatrixFromVector(landscapeRotationMatrix, qValues);

                            // Axes are remapped with the given SensorManager axis constants when
                            // orientation is nonzero; clone otherwise gives rotationMatrix its own
                            // array.
                            if(orientation!=0) {
                                SensorManager.remapCoordinateSystem(landscapeRotationMatrix,2,129,rotationMatrix);
                            }
                            else {
                                rotationMatrix = landscapeRotationMatrix.clone();
                            }

                            //Obliczenia:
                            for (index = 0; index < 16; index++) {
                                deviation[index] = rotationMatrix[index] - averageValues[index];
                                deviationSquared[index] = (deviation[index]) * (deviation[index]) / deltas;

                                if (deviationSquared[index] > 16) {
                                    K = 1.5f * 0.25f;
                                    M = 0.2f * 0.50f;
                                } else {
                                    K = 1.5f;
                                    M = 0.2f;
                                }
                                force[index] = (A * deviation[index]) / M; //Acceleration
                                buffer[index] = velocity[index];
                                velocity[index] = (buffer[index]) * (1.0f - (K / M) * dt) + (force[index]) * dt;
                                buffer[index] = averageValues[index];
                                averageValues[index] = buffer[index] + velocity[index] * dt;
                            }
                            //Calculate Bcor
                            batteryOptimizationGLLock.lock();
                            correctBfieldSensor(deltaPhi);

                            batteryOptimizationGLNewDraw.signalAll();
                            batteryOptimizationGLLock.unlock();
                            batteryOptimizationEnergyLock.lock();
                            newDirection.signalAll();
                            batteryOptimizationEnergyLock.unlock();
                        }
                    }
                }
                else{
                    while (!stop_fluent) {
                        if (this.calibrating) {

                            while (sampleCount < 20 && !stop_fluent) {
                                batteryOptimizationLock.lock();
                                try {
                                    notEmpty.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                batteryOptimizationLock.unlock();
                                sampleCount++;
                            }
                            while (sampleCount >= 20 && sampleCount < 40 && !stop_fluent) {
                                batteryOptimizationLock.lock();
                                try {
                                    notEmpty.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                batteryOptimizationLock.unlock();
                                sampleCount++;
                                SensorManager.getRotationMatrix(rotationMatrix, null, aValues, mValues);
                                loopIndex = 0;
                                while (loopIndex < 16) {
                                    deviation[loopIndex] += rotationMatrix[loopIndex] / 20.0f;
                                    deviationSquared[loopIndex] += rotationMatrix[loopIndex] * rotationMatrix[loopIndex] / 20.0f;
                                    loopIndex = loopIndex + 1;
                                }
                            }

                            loopIndex = 0;
                            //variance of the calibration samples
                            while (loopIndex < 16) {
                                deltas += deviationSquared[loopIndex] / 16.0f - deviation[loopIndex] * deviation[loopIndex] / 16.0f;
                                loopIndex = loopIndex + 1;
                            }
                            // In this branch, a non-positive variance clears all sums and restarts
                            // calibration from warm-up.
                            if (deltas > 0) {
                                this.calibrating = false;
                            }
                            else{
                                zero_all_matrix();
                                deltas = 0f;
                                sampleCount=0;
                            }
                        } else {
                            batteryOptimizationLock.lock();
                            try {
                                notEmpty.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            batteryOptimizationLock.unlock();
                            SensorManager.getRotationMatrix(landscapeRotationMatrix, null, aValues,mValues );

                            if(orientation!=0) {
                                SensorManager.remapCoordinateSystem(landscapeRotationMatrix,2,129,rotationMatrix);
                            }
                            else {
                                rotationMatrix = landscapeRotationMatrix.clone();
                            }

                            //Obliczenia:
                            for (index = 0; index < 16; index++) {
                                deviation[index] = rotationMatrix[index] - averageValues[index];
                                deviationSquared[index] = (deviation[index]) * (deviation[index]) / deltas;

                                if (deviationSquared[index] > 16) {
                                    K = 1.5f * 0.25f;
                                    M = 0.2f * 0.50f;
                                } else {
                                    K = 1.5f;
                                    M = 0.2f;
                                }
                                force[index] = (A * deviation[index]) / M; //Acceleration
                                buffer[index] = velocity[index];
                                velocity[index] = (buffer[index]) * (1.0f - (K / M) * dt) + (force[index]) * dt;
                                buffer[index] = averageValues[index];
                                averageValues[index] = buffer[index] + velocity[index] * dt;
                            }
                            //Calculate Bcor
                            correctBfieldSensor(deltaPhi);

                            batteryOptimizationGLLock.lock();
                            batteryOptimizationGLNewDraw.signalAll();
                            batteryOptimizationGLLock.unlock();
                            batteryOptimizationEnergyLock.lock();
                            newDirection.signalAll();
                            batteryOptimizationEnergyLock.unlock();
                        }
                    }
                }
            }
            finally {
                // Unlocking a ReentrantLock that this thread does not hold throws
                // IllegalMonitorStateException, which is swallowed here.
                try {
                    batteryOptimizationLock.unlock();
                }catch(Exception e){

                }
            }
        }

        /**
         * Restarts the warm-up and sample count. The sums and deltas are reset elsewhere: by
         * zero_all_matrix and by readAndStabilizeSensor.
         */
        void calibrate(){
            this.calibrating = true;
            this.sampleCount=0;
        }
    }





    /**
     * Returns the current array itself; the render thread clones it before use.
     */
    public static float[] getAverageValues() {
        return bcormatrix;
    }

    /**
     * Takes elements 2, 6 and 10 of bcormatrix, scales them by 10 into pointingtoksi, and stores
     * its phi and theta in degrees.
     */
    private static void getDeviceThetaPhifromBcorMatrix(){
        pointingtoksi.x = bcormatrix[2] * 10;
        pointingtoksi.y = bcormatrix[6] * 10;
        pointingtoksi.z = bcormatrix[10] * 10;
        thetaphi[0] = pointingtoksi.getDegPhi();
        thetaphi[1] = pointingtoksi.getDegTheta();
    }
    /**
     * Owns the EGL display, surface and context. The GL wrapper checks the calling thread, so
     * every GL call must run on this thread.
     */
    private class BasicGLThread extends Thread {

        private final static String DEBUG_TAG = "BasicGLActivity$BasicGLThread";
        SurfaceView sv;
        EGL10 mEGL;
        EGLDisplay mGLDisplay;
        EGLConfig mGLConfig;
        EGLSurface mGLSurface;
        EGLContext mGLContext;
        private GLText glText;
        GL11 mGL;
        private float [] result =  new float[16];
        /**
         * When set, the next frame copies the modelview, projection and viewport into the outer
         * fields, after that frame's transforms are applied, and then clears the flag.
         */
        boolean getmatrix = false;
        boolean mDone = false;
        /**
         * EGL attribute list: 5/6/5 colour bits, 8 alpha bits, 16 depth bits, ending with
         * EGL_NONE.
         */
        int[] mConfigSpec = {
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_NONE
        };

        BasicGLThread(SurfaceView sv) {
            this.sv = sv;
        }

        /**
         * Must run on this thread while the context is current, because it reads GL state.
         */
        private void get_geometry_matrices(){

            mGL.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model_matrix, 0);
            mGL.glGetFloatv(GL11.GL_PROJECTION_MATRIX, projection_matrix, 0);
            mGL.glGetIntegerv(GL11.GL_VIEWPORT, viewport_vector, 0);

        }

        /**
         * Builds geometry, sets up EGL and GL, loads the font, reports that set-up is done, and
         * then draws one frame per signal until mDone.
         */
        @Override
        public void run() {
                try {

                    float cg_panel_area = getGridPointsCellSize();

                    // Grid geometry is computed from the current lists before EGL exists; this
                    // step needs no GL context.
                    BuildingShadowGrids2 initialShadowGrids = new BuildingShadowGrids2(roofsABCDs2,buildingStripesVectors2,panelsNo,forbiddenObjects, cg_panel_area, arePanelsFlat);

                    // Both branches build the roofs; only the true branch builds buildingGrids,
                    // which each frame then draws.
                    if(newAlgoForSections==false) {
                        building = new BuildingSmallGLUT(buildingVectors2);
                    }
                    else {
                        building = new BuildingSmallGLUT(buildingVectors2);
                        buildingGrids = new BuildingGridsSmallGLUT(initialShadowGrids.getShadowGrids());
                    }

                    // RGBA colours: yellow roofs, white grid cells, red chimneys.
                    float[] roofsValuest = { 1f, 1f, 0.0f, 1.0f };
                    float[] gridsValuest = { 1f, 1f, 1f, 1.0f };
                    float[] chimneyValues = { 1f, 0f, 0f, 1.0f };

                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                    initEGL();
                    initGL();

                    // The model is shifted by this point after rotation; panel placement
                    // recomputes it.
                    vector3D sr;                                                 //center of building
                    sr = building.getCenterXYPoint();

                    mGL.glMatrixMode(GL11.GL_MODELVIEW);
                    mGL.glLoadIdentity();

                    // GLText is created with mGL, so it must come after initEGL has made the
                    // context current.
                    glText = new GLText(mGL, context.getAssets());

                    // Load the font from file (set size + padding)
                    glText.load( "Roboto-Regular.ttf", 30, 1, 1 );


// Releases surfaceCreated from its wait. The catch block sends the same signal, so a failed set-up
// does not leave it blocked.
batteryOptimizationGLCreatedLock.lock(); //notify
                        batteryOptimizationGLInitialized.signalAll();
                        batteryOptimizationGLCreatedLock.unlock();


                    while (!mDone) {


                        // The lock is held for the whole frame. await releases it while waiting
                        // and takes it back on wake-up. mDone is checked first so a stop requested
                        // earlier does not wait again.
                        batteryOptimizationGLLock.lock(); //wait
                        try {
                            if (!mDone) {
                                batteryOptimizationGLNewDraw.await();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Breaking out leaves the lock held; the finally block releases it.
                        if (mDone) {
                            break;
                        }

                        // Push and pop keep the stored modelview at identity, so transforms do not
                        // build up across frames.
                        mGL.glPushMatrix(); //push current matrix to matrix stack

                        mGL.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                        result =  BuildingGLsurface.getAverageValues().clone();
                        // GL applies the last call to vertices first: the model is shifted by sr,
                        // rotated by the sensor matrix, and then pushed back by zDistance.
                        mGL.glTranslatef(0, 0, zDistance);
                        mGL.glMultMatrixf(result, 0);
                        mGL.glTranslatef(sr.x,  sr.y, 0f);

                        if (getmatrix) {
                            get_geometry_matrices();
                            getmatrix = false;
                        }

                        // Rebuilds the grid cells from the stored placement, applies the
                        // normalized period energies, and evaluates the stripes for the same
                        // period.
                        if (switchPeriodGrid) {
                            buildingGrids = new BuildingGridsSmallGLUT(gridPointsPlacement.getShadowGrids());
                            buildingGrids.setGridEnergies(gridPowerEnergyData2.getNormalizedPeriodGridEnergies(periodStart, periodStop));
                            plotStripesDataForRoofs2(gridPowerEnergyData2,periodStart,  periodStop);
                            switchPeriodGrid = false;

                        }



                        if (switchMonthGrid) {
                            buildingGrids.setGridEnergies(gridPowerEnergyData2.getNormalizedGridEnergies(monthForGrid));
                            switchMonthGrid = false;
                        }

                        // placeStripes2 has replaced buildingVectors2 and the plane lists, so the
                        // roofs, the centre and the grids are rebuilt here. startCGPT requires the
                        // view's context to be a Building.
                        if (panelPlacement) {
                            building = new BuildingSmallGLUT(buildingVectors2);
                            sr = building.getCenterXYPoint();
                            if (newAlgoForSections) {
                                float cg_panel_area1 = getGridPointsCellSize();
                                BuildingShadowGrids2 gridPointsPlacement3 = new BuildingShadowGrids2(roofsABCDs2, buildingStripesVectors2, panelsNo, forbiddenObjects, cg_panel_area1, arePanelsFlat);
                                buildingGrids = new BuildingGridsSmallGLUT(gridPointsPlacement3.getShadowGrids());
                                ((Building) getContext()).startCGPT();
                            }
                            panelPlacement = false;
                        }

                        building.drawRoofs(mGL, roofsValuest, 8.0f);
                        buildingGrids.drawGrids(mGL, gridsValuest, 6.0f);
                        if (chimneys != null) {
                            chimneys.drawChimneys(mGL, chimneyValues, 10.0f);
                        }


                        mGL.glPopMatrix();
                        // Shows the drawn frame; the render lock is released only after the swap.
                        mEGL.eglSwapBuffers(mGLDisplay, mGLSurface);
                        batteryOptimizationGLLock.unlock();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    batteryOptimizationGLCreatedLock.lock();
                    batteryOptimizationGLInitialized.signalAll();
                    batteryOptimizationGLCreatedLock.unlock();
                }finally{
                        // EGL resources are released only when initEGL got past wrapping EGL; the
                        // unlock below is swallowed when this thread does not hold the lock.
                        if (mEGL != null) cleanupGL();
                        mDone = false;
                        try {
                            batteryOptimizationGLLock.unlock();
                        }catch(Exception e){

                        }

                }

            }

        /**
         * Sums the panel areas, divides by 2000 and takes the square root. For example, 40 panels
         * of 1.6 m² give 64 m², then 0.032, so a side of about 0.179. An empty map gives 0.
         */
        private float getGridPointsCellSize() {
            float roofPanelsArea = 0.0f;
            for (Map.Entry<Integer, Float> entry : CacheData.panelIndexPanelArea.entrySet()) {
                float value = entry.getValue();

                roofPanelsArea += value;
            }
            float cell_area = roofPanelsArea / 2000.0f;
            return (float) Math.sqrt(cell_area);

        }


        /**
         * The loop sees this at its next check; surfaceDestroyed also signals NewDraw so a waiting
         * frame wakes up.
         */
        private void requestStop() {
            mDone = true;
        }


        /**
         * Unbinds the context before destroying the surface and context, then terminates the
         * display.
         */
        private void cleanupGL() {
            mEGL.eglMakeCurrent(mGLDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEGL.eglDestroySurface(mGLDisplay, mGLSurface);
            mEGL.eglDestroyContext(mGLDisplay, mGLContext);
            mEGL.eglTerminate(mGLDisplay);
        }

        /**
         * The vertical angle is the field of view and the aspect ratio is horizontal/vertical
         * angle. With onMeasure's values on a 1080x1920 view, vertical = 80·1920/1080 ≈ 142.2 and
         * ratio = 0.5625, equal to width/height. The near plane is at 1 and the far plane at 100.
         */
        private void initGL() {
            int width = sv.getWidth();
            int height = sv.getHeight();
            mGL.glViewport(0, 0, width, height);

            mGL.glMatrixMode(GL11.GL_PROJECTION);
            mGL.glLoadIdentity();
            float ratio = (float) HorizontalViewAngle/VerticalViewAngle;
            GLU.gluPerspective(mGL, VerticalViewAngle, ratio, 1f,100f);

            // A fully transparent clear colour, matching the translucent surface format set in the
            // constructor.
            mGL.glClearColor(0, 0, 0, 0);
            mGL.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        }

        /**
         * Each step must succeed before the next; any failure throws, which run catches.
         */
        private void initEGL() throws Exception {
            mEGL = (EGL10) GLDebugHelper.wrap(EGLContext.getEGL(), GLDebugHelper.CONFIG_CHECK_GL_ERROR | GLDebugHelper.CONFIG_CHECK_THREAD, null);

            if (mEGL == null) {
                throw new Exception("Nie można pobrać EGL");
            }

            mGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mGLDisplay == null) {
                throw new Exception("Nie można pobrać urzadzenia wyswietlajacego GL");
            }

            int[] version = new int[2];
            mEGL.eglInitialize(mGLDisplay, version);

            EGLConfig[] configs = new EGLConfig[1];
            int[] num_configs = new int[1];
            // Asks for a single matching configuration and uses the first entry.
            mEGL.eglChooseConfig(mGLDisplay, mConfigSpec, configs, 1, num_configs);
            mGLConfig = configs[0];

            mGLSurface = mEGL.eglCreateWindowSurface(mGLDisplay, mGLConfig, sv
                    .getHolder(), null);

            if (mGLSurface == null) {
                throw new Exception("Nie można utworzyć nowej powierzchni");
            }

            mGLContext = mEGL.eglCreateContext(mGLDisplay, mGLConfig,
                    EGL10.EGL_NO_CONTEXT, null);

            if (mGLContext == null) {
                throw new Exception("Nie można utworzyć nowego kontekstu");
            }

            if (!mEGL.eglMakeCurrent(mGLDisplay, mGLSurface, mGLSurface,
                    mGLContext)) {
                throw new Exception("Błąd wywołania eglMakeCurrent");
            }

            mGL = (GL11) GLDebugHelper
                    .wrap(
                            mGLContext.getGL(),
                            GLDebugHelper.CONFIG_CHECK_GL_ERROR
                                    | GLDebugHelper.CONFIG_CHECK_THREAD
                                    | GLDebugHelper.CONFIG_LOG_ARGUMENT_NAMES, null);
            if (mGL == null) {
                throw new Exception("Nie udało się pobrać GL");
            }

        }

    }


    /**
     * Stores the sensor mode, orientation and cache, asks for a translucent surface, registers for
     * surface callbacks, then builds geometry with init.
     */
    public BuildingGLsurface(Context context, float HorizontalViewAngle, float VerticalViewAngle,
                             boolean gyroExists, int orientation, GlobalState CacheData) {



        super(context);



        this.CacheData = CacheData;
        this.orientation = orientation;
        this.gyroExists = gyroExists;

        this.context = context;

        this.HorizontalViewAngle = HorizontalViewAngle;
        this.VerticalViewAngle = VerticalViewAngle;

        mHolder=getHolder();
        mHolder.setFormat(PixelFormat.TRANSLUCENT);

        mHolder.addCallback(this);

        init();

    }

    private Context context;

    /**
     * Builds the combined lists from CacheData: stripes (or panels) first, then roofs. panelsNo is
     * the stripe count, so index panelsNo+i is roof i. Chimneys are built only here.
     */
    void init() {

        this.panelsNo = CacheData.stripesPolygons.size();
        this.how_many_roofs = CacheData.roofsGeometriesInMetersForReportDrawings.size()+CacheData.stripesPolygons.size();

        this.buildingVectors2 = new ArrayList<ArrayList<vector3D>>();
        this.buildingStripesVectors2 = new ArrayList<ArrayList<vector3D>>();
        buildingVectors2.addAll(CacheData.panelsPolygons);
        buildingVectors2.addAll(CacheData.roofsGeometriesInMetersForReportDrawings);
        this.buildingStripesVectors2.addAll(CacheData.stripesPolygons);
        this.buildingStripesVectors2.addAll(CacheData.roofsGeometriesInMetersForReportDrawings);
        this.roofsABCDs2 = new ArrayList<double[]>();
        roofsABCDs2.addAll(CacheData.abcdStripes);
        roofsABCDs2.addAll(CacheData.abcdRoofs);
        this.forbiddenObjects = CacheData.forbiddenXYAreasInGlobalFrame;
        chimneys = new ChimneysSmallGLUT(this.setupChimanys(this.forbiddenObjects,this.roofsABCDs2,panelsNo));

    }

    /**
     * Remainder that is never negative for positive b. For example, modulo(-1, 4) gives 3,
     * modulo(-4, 4) gives 0 and modulo(5, 4) gives 1.
     */
    private int modulo(int a, int b) {
        if(a >= 0) {
            return a % b;
        }
        else {
            int rem = a % b;
            if (rem == 0) {
                return 0;
            }
            else {
                return b + rem;
            }
        }
    }

    /**
     * Keeps only forbidden areas whose every corner lies over a roof index 0 to roofs-1. For each
     * one it lists segment endpoints: outline edges (the last point wraps to the first) and, for
     * each outline point, a segment down to the roof plane. That gives 4n points per chimney.
     */
    private List<ArrayList<vector3D>> setupChimanys (List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenObjects,  List<double[]> roofsABCDs, int panelsNo){

        List<ArrayList<vector3D>> chinmeysGeometriesInMeters = new ArrayList<>();
        HashSet<Integer> roofIndexes = new HashSet<>();
        // Local count that shadows the field: the plane entries after the first panelsNo stripes.
        int how_many_roofs = roofsABCDs.size()-panelsNo;
        for(int i = 0; i<how_many_roofs;i++){
            double [] abcd = roofsABCDs.get(i+panelsNo); //SOME ROOFS ARE PANELS
            roofIndexes.add(i);
        }

        for(int i =0;i<forbiddenObjects.size();i++){
            List<Integer> abcdIndexes = forbiddenObjects.get(i).getCornerOverWhichRoof();
            boolean overARoofOnly = true;
            for(int j=0; j<forbiddenObjects.get(i).getCornerOverWhichRoof().size() && overARoofOnly ;j++){
                if(roofIndexes.contains(forbiddenObjects.get(i).getCornerOverWhichRoof().get(j))== false)
                    overARoofOnly = false;
            }

            if(overARoofOnly ) {
                ArrayList<vector3D> chimney = forbiddenObjects.get(i).getGeometryStickinOut(panelsNo,roofsABCDs);
                ArrayList<vector3D> chimneyBuf = new ArrayList<>();

                int n = chimney.size();
                for (int j =0;j<n;j++) {
                    vector3D topVector = new vector3D(chimney.get(j));
                    // For the last point, j+1 equals n and wraps to 0, which closes the outline.
                    vector3D bottomVector = new vector3D(chimney.get(modulo(j + 1, n)));
                    chimneyBuf.add(topVector);
                    chimneyBuf.add(bottomVector);
                }
                for (int j=0; j<n;j++) {
                    vector3D bottomVector = new vector3D(chimney.get(j));
                    float current_x = bottomVector.x;
                    float current_y = bottomVector.y;
                    // Corner roof indexes are roof-local; adding panelsNo moves past the stripe
                    // planes in the combined list.
                    int rootGlobalIndex = abcdIndexes.get(j)+panelsNo;
                    // Solves a·x + b·y + c·z + d = 0 for z. For example, the plane (0, 0, 1, -5)
                    // gives z = 5.
                    float current_z = (float) (-1.0*(roofsABCDs.get(rootGlobalIndex)[3]+roofsABCDs.get(rootGlobalIndex)[0]*current_x+roofsABCDs.get(rootGlobalIndex)[1]*current_y)/roofsABCDs.get(rootGlobalIndex)[2]);
                    vector3D topVector = new vector3D(current_x,current_y,current_z);
                    chimneyBuf.add(bottomVector);
                    chimneyBuf.add(topVector);
                }
                chinmeysGeometriesInMeters.add(chimneyBuf);
            }
        }
        return chinmeysGeometriesInMeters;
    }




    /**
     * Replaces the constructor's angles: horizontal is fixed at 80° and vertical is scaled by
     * height/width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        //Find out how big everything should be
        HorizontalViewAngle=80;
        VerticalViewAngle=HorizontalViewAngle*(float)height/(float)width;
        setMeasuredDimension(width, height);
    }

    /**
     * With UNSPECIFIED it uses 200; with EXACTLY or AT_MOST it takes the full size offered.
     */
    private int measureWidth(int measureSpec) {

        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.UNSPECIFIED) {

            // Default size if no limits are specified.

            result = 200;

        }
        else {
            // Use whatever we were given.

            result = specSize;
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }
        return result;
    }

    /**
     * The viewport and projection are set once in initGL, so size changes are not passed to GL
     * here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        /*
         * Do nothing. Is ok
         */
    }

    /**
     * The lock is taken before the thread starts; the thread can only signal after await releases
     * it, so the signal cannot come before the wait. The filter thread starts only after the
     * render thread has finished set-up or failed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        zero_all_matrix();
        registerListeners();
        batteryOptimizationGLCreatedLock.lock();
        try {

            mGLThread = new BasicGLThread(this);
            mGLThread.start();
            batteryOptimizationGLInitialized.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        finally {
            batteryOptimizationGLCreatedLock.unlock();

        }

        this.deltaPhi = CacheData.deltaPhiTotal;

        readAndStabilizeSensor();




    }

    /**
     * Stops the render thread, wakes it if it is waiting, and joins so EGL clean-up finishes
     * before the surface goes away. Then it unregisters whichever listener registerListeners used.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        setGLThreadStop();
        if (mGLThread != null) {
            batteryOptimizationGLLock.lock();
            batteryOptimizationGLNewDraw.signalAll();
            batteryOptimizationGLLock.unlock();
            try {
                mGLThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(gyroExists) {
            sm.unregisterListener(myOrientationListener);
        }
        else {
            sm.unregisterListener(mySimpleOrientationListener);
        }
    }

    
    /**
     * Interrupting wakes the filter thread from its await; the loop then sees stop_fluent.
     * Clearing thd lets a later surfaceCreated start a new thread.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (thd != null) {
            stop_fluent = true;
            thd.interrupt();
            thd = null;
        }
    }

      public static void setGLThreadStop(){
        if(mGLThread!=null){
            mGLThread.requestStop();
        }
    }

    /**
     * Only raises a flag. For example, 11 selects the month grid and 12 selects the period grid.
     * The change is drawn at the next frame, which follows the next filter update.
     */
    void setMonthGridPowerData(int monthForGrid) {
        this.monthForGrid = monthForGrid;

        if(monthForGrid<12) {
            switchMonthGrid = true;

        }
        else{

            switchPeriodGrid = true;
        }
    }


    /**
     * Builds the period normalizations and stores every field before raising the volatile flag.
     * Writes before a volatile write are visible to the thread that reads the flag.
     */
    void setGridPowerData2 (BuildingShadowGrids2 gridPointsPlacement, BuildingCastShadowOnGrid2 gridPowerEnergyData2, CheckTimeZone periodStart, CheckTimeZone periodStop) {
        this.gridPointsPlacement = gridPointsPlacement;
        this.gridPowerEnergyData2 = gridPowerEnergyData2;
        gridPowerEnergyData2.createNormalizationsForBuildingDailyGridEnergies(periodStart,periodStop);

        this.periodStart = periodStart;
        this.periodStop  = periodStop;
        this.newAlgoForSections = true;
        switchPeriodGrid = true;

    }


    /**
     * Same month/period choice as setMonthGridPowerData.
     */
    void setMonthGridPowerData2(int monthForGrid) {
        this.monthForGrid = monthForGrid;

        if(monthForGrid<12) {
            switchMonthGrid = true;

        }
        else{

            switchPeriodGrid = true;
        }

    }







    /**
     * Places panels on the roofs. When the shape string is "NA" it uses a square of side √(gross
     * area), for example 1.69 m² giving 1.3, shifted by that side along x and y. Each roof gets a
     * unit normal from its best period energy vector. The results are written to CacheData, and
     * the combined lists are rebuilt as in init.
     */
    void placeStripes2 (boolean areOnSections, boolean abbandonAlternativealgo){

    List<vector3D> panelShape;
    vector3D [] panelXYShift;
        if(CacheData.iam.getPanelShapeString().equals("NA")) {
            float panelSide = (float) Math.sqrt(CacheData.iam.getGrossArea());
            List<vector3D> default_panel_shape = new ArrayList<>();
            default_panel_shape.add(new vector3D(0,0,0));
            default_panel_shape.add(new vector3D(panelSide,0,0));
            default_panel_shape.add(new vector3D(panelSide,panelSide,0));
            default_panel_shape.add(new vector3D(0,panelSide,0));
            vector3D [] default_panel_dire = new vector3D [2];
            default_panel_dire[0] = new vector3D(panelSide, 0, 0);
            default_panel_dire[1] = new vector3D(0, panelSide, 0);
            panelShape = default_panel_shape;
            panelXYShift = default_panel_dire;
        }
        else{
            panelShape = CacheData.iam.getPanelShape();
            panelXYShift = CacheData.iam.getPanelXYShift();

        }

        float panelArea = CacheData.iam.getGrossArea();


        List<vector3D> roofNormalVectors = new ArrayList<>();
        for(int i = 0; i<CacheData.roofsGeometriesInMetersForReportDrawings.size();i++){
            // Indexed per roof, so matrix needs one entry for each roof polygon.
            float [] sphericalCoordinatesOfVector = CacheData.matrix.get(i).getMaxPeriodEnergyVector();
            vector3D vect= new vector3D();
            vect.setRhoThetaPhi(1.0f,sphericalCoordinatesOfVector[0],sphericalCoordinatesOfVector[1]);
            roofNormalVectors.add(vect);
        }


        BuildingPlacePanels2 panelPlacer = new BuildingPlacePanels2(CacheData.abcdRoofs,CacheData.roofsGeometriesInMetersForReportDrawings,CacheData.forbiddenXYAreasInGlobalFrame, panelShape, panelXYShift[0], panelXYShift[1], areOnSections,roofNormalVectors);

           CacheData.panelsIndexesOnRoofs = panelPlacer.getPanelPolygonsIndexesOrRoofs();
           CacheData.panelsPolygons = panelPlacer.getPanesPolygons();
           CacheData.abcdPanels = panelPlacer.getPanesAbcdCoefficients();
           CacheData.panelspointingVectors = panelPlacer.getPanelsPointingVects();
           CacheData.stripesIndexesOnRoofs = panelPlacer.getStripesPolygonsIndexesOrRoofs();
           CacheData.stripesPolygons = panelPlacer.getStripesPolygons();
           CacheData.abcdStripes = panelPlacer.getStripesAbcdCoefficients();
           CacheData.stripespointingVectors =panelPlacer.getStripesPointingVects();
           CacheData.panelIndexRoofIndex = panelPlacer.getPanelIndexRoofIndex();
           CacheData.stripeIndexRoofIndex = panelPlacer.getStripeIndexRoofIndex();

            // Every panel index 0 to n-1 gets the same gross area; getGridPointsCellSize reads
            // this map.
            HashMap<Integer,Float> mappedPanelsAreasInSquareMeters = new HashMap<>();
            for(int i=0; i<CacheData.panelsPolygons.size();i++){
                mappedPanelsAreasInSquareMeters.put(i,panelArea);
            }

            CacheData.panelIndexPanelArea = mappedPanelsAreasInSquareMeters;

        // The stripe count again marks where roof entries begin in the combined lists.
        panelsNo = CacheData.stripesPolygons.size();
        this.how_many_roofs = CacheData.roofsGeometriesInMetersForReportDrawings.size()+CacheData.stripesPolygons.size();

        this.buildingVectors2 = new ArrayList<ArrayList<vector3D>>();
        this.buildingStripesVectors2 = new ArrayList<ArrayList<vector3D>>();
        buildingVectors2.addAll(CacheData.panelsPolygons);
        buildingVectors2.addAll(CacheData.roofsGeometriesInMetersForReportDrawings);
        this.buildingStripesVectors2.addAll(CacheData.stripesPolygons);
        this.buildingStripesVectors2.addAll(CacheData.roofsGeometriesInMetersForReportDrawings);
        this.roofsABCDs2 = new ArrayList<double[]>();
        roofsABCDs2.addAll(CacheData.abcdStripes);
        roofsABCDs2.addAll(CacheData.abcdRoofs);

        this.forbiddenObjects = CacheData.forbiddenXYAreasInGlobalFrame;

        arePanelsFlat = !areOnSections;
        // Raised after all lists are replaced, so the render thread rebuilds from the complete new
        // data.
        panelPlacement = true;

        // Set to null together with the replacement of the stripes it was computed from.
        CacheData.stripesYieldFromGridPoints = null;

        CacheData.panelsArePlaced = true;
        CacheData.effectivePanelsPlacement = areOnSections;
        CacheData.recalculatePanelsPlacement = false;


    }

    /**
     * For each roof and each stripe index on it, asks gridEnergies for the average insolation over
     * the period. The returned values are not used here.
     */
    void plotStripesDataForRoofs2(BuildingCastShadowOnGrid2 gridEnergies, CheckTimeZone startTime, CheckTimeZone stopTime){
        for (int i = 0; i < CacheData.stripesIndexesOnRoofs.size(); i++) {
            for(int j = 0; j < CacheData.stripesIndexesOnRoofs.get(i).size(); j++) {
                gridEnergies.getAveragePeriodInsolationForPolygon(CacheData.stripesIndexesOnRoofs.get(i).get(j), startTime, stopTime);
            }
        }




    }

    /**
     * For example, zoom 3 gives -15. Zoom below 0.45 places the model beyond the far plane at 100,
     * and zoom 0 gives negative infinity.
     */
    void zoomIn(float zoom) {
        zDistance = -45f / zoom;
    }



    /**
     * Stripe count: the number of leading stripe entries in roofsABCDs2 and
     * buildingStripesVectors2.
     */
    private int panelsNo;

}
