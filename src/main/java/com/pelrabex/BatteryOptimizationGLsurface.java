/*
 * Shows an OpenGL ES 1.1 scene on a translucent surface, rotated by a smoothed device orientation,
 * and reports an interpolated energy value for the direction the device points. Sensor callbacks
 * store the latest rotation-vector, or accelerometer and magnetic, readings and wake a filter
 * thread. That thread calibrates a noise level, runs a per-element mass-spring filter on the 4x4
 * rotation matrix, rotates the result by deltaPhi into bcormatrix, then wakes the rendering thread
 * and the energy thread. The rendering thread owns the EGL context and redraws from bcormatrix;
 * the energy thread interpolates energy on a 10-degree grid and posts a UI runnable. The threads
 * hand work to each other through four lock and condition pairs.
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
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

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
 * Acts as its own SurfaceHolder callback, so the surface lifecycle starts the sensors and threads.
 * The rendering thread reference lives in a static field shared by every instance.
 */
class BatteryOptimizationGLsurface extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Static output of getDeviceThetaPhifromBcorMatrix: index 0 holds the vector's getDegPhi value
     * and index 1 its getDegTheta value. The rendering thread reads it to orient the collector.
     */
    private static volatile float[] thetaphi = new float[2];
    /**
     * Static vector reused by getDeviceThetaPhifromBcorMatrix, so no new vector is built on each
     * frame.
     */
    private static volatile vector3D pointingtoksi = new vector3D();
    /**
     * Latest filtered and deltaPhi-rotated matrix. correctBfieldSensor replaces the reference with
     * a fresh array on each step instead of writing into it. The rendering and energy threads
     * clone it before use.
     */
    private static volatile float[] bcormatrix = new float[16];
    /**
     * Copy of the filter state that the deltaPhi rotation reads from, so entries 0–3 and 4–7 come
     * from the same step while the result is built in a separate array.
     */
    private static volatile float[] averageValueBuffer = new float[16];
    /**
     * Filter state: the smoothed 16-element rotation matrix, which the mass-spring update moves
     * towards each new reading.
     */
    private static volatile float[] averageValues = new float[16];
    /**
     * Sphere model created by the rendering thread after EGL is ready, so setMatrix and
     * setRoofIndicesToHighlight can only run after the startup handshake has completed.
     */
    private static EnergySmallGLUT energySphere;
    String thdname;
    private SurfaceHolder mHolder;
    private SensorManager sm;
    /**
     * Written from outside through setDrawingCollector and setRoofIndicesToHighlight, and read by
     * the rendering thread on every frame without a lock, hence volatile.
     */
    private volatile boolean drawingcollector = false;
    private volatile boolean drawingroofsdirections = false;
    /**
     * Extra rotation about z, in degrees, for the collector. setDrawingCollector stores minus the
     * collector count, so 3 collectors give -3.
     */
    private volatile float collectorArrangement = 0.0f;
    /**
     * Passed to Math.cos and Math.sin in correctBfieldSensor, so it is taken in radians.
     * surfaceCreated copies it from CacheData.deltaPhiTotal.
     */
    private volatile float deltaPhi = 0.0f;
    private Context context;
    /**
     * Handler and runnable that the energy thread posts after each interpolation, so the UI reads
     * BatteryOptimization.interpolatedEnergy on its own thread.
     */
    private volatile Handler uiTargetHandler;
    private volatile Runnable runnablePassedFromUI;
    /**
     * onMeasure replaces both angles, so the constructor values last only until the first measure
     * pass. initGL turns them into the field of view and the aspect ratio.
     */
    private float HorizontalViewAngle;
    private float VerticalViewAngle;
    /**
     * Startup handshake: surfaceCreated waits on this condition until the rendering thread has
     * finished, or failed, its EGL and GL setup.
     */
    private volatile Lock batteryOptimizationGLCreatedLock = new ReentrantLock();
    private volatile Condition batteryOptimizationGLInitialized = batteryOptimizationGLCreatedLock.newCondition();
    /**
     * Rendering lock: the rendering thread holds it while drawing a frame, and the filter thread
     * signals the condition for each new frame. Changes to energySphere are made under this lock,
     * so they do not interleave with a draw.
     */
    private volatile Lock batteryOptimizationGLLock = new ReentrantLock();
    private volatile Condition batteryOptimizationGLNewDraw = batteryOptimizationGLLock.newCondition();
    /**
     * Sensor hand-off: each sensor event signals notEmpty, and the filter thread waits on it once
     * per filter step.
     */
    private volatile Lock batteryOptimizationLock = new ReentrantLock();
    private volatile Condition notEmpty = batteryOptimizationLock.newCondition();
    /**
     * Direction hand-off: the filter thread signals newDirection after each step, and the energy
     * thread waits on it before each interpolation.
     */
    private volatile Lock batteryOptimizationEnergyLock = new ReentrantLock();
    private volatile Condition newDirection = batteryOptimizationEnergyLock.newCondition();
    /**
     * Latest raw readings. The arrays start as 16 zeros but are replaced by copies of the event
     * values as events arrive.
     */
    private volatile float[] aValues = new float[16];
    private volatile float[] mValues = new float[16];
    private volatile float[] qValues = new float[16];
    /**
     * landscapeRotationMatrix holds the matrix built straight from the readings. rotationMatrix
     * holds it after the optional axis remap. Both are 4x4 matrices stored as 16 floats.
     */
    private volatile float[] rotationMatrix = new float[16];
    private volatile float[] landscapeRotationMatrix = new float[16];
    /**
     * Per-element filter arrays: velocity of each matrix element, ds the error to the new reading,
     * ds2 its square scaled by deltas, buforValues the previous value, and F the control term.
     * During calibration, ds and ds2 instead accumulate the mean and the mean square.
     */
    private volatile float[] velocity = new float[16];
    private volatile float[] ds = new float[16];
    private volatile float[] ds2 = new float[16];
    /**
     * Noise estimate from calibration: the mean variance of the 16 elements over 20 samples. It
     * divides the squared error in the outlier test, so it must be positive before filtering
     * starts.
     */
    private volatile float deltas = 0;
    private volatile float[] buforValues = new float[16];
    private volatile float[] F = new float[16];
    /**
     * Filter constants: mass M, damping K, gain A and step DT. With these, K/M*DT is 0.75, so each
     * step keeps a quarter of the velocity and adds half of the current error.
     */
    private final float M = 0.2f;
    private final float K = 1.5f;
    private final float A = 1.0f;
    private final float DT = 0.1f;
    /**
     * Stop flags for the filter and energy threads, set by onDetachedFromWindow. The threads check
     * them only after a wait returns, so the matching conditions are signalled as well.
     */
    private boolean stop_fluent = false;
    private boolean stopReadEnergyMatrix = false;
    /**
     * Loop counter used by the filter thread, kept as a field.
     */
    private int index = 0;
    private BatteryOptimizationFluidOrientation thd;
    private FindEnergyFromDirection FEFDthd;
    /**
     * Listener used when gyroExists. It stores a copy of each rotation-vector reading, because the
     * framework may reuse an event's values array, then wakes the filter thread.
     */
    private final SensorEventListener myOrientationListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
                qValues = event.values.clone();
            }
            // Condition.signalAll must be called with its lock held, so the lock is taken just
            // around the signal. The filter thread is the waiter here.
            batteryOptimizationLock.lock();
            notEmpty.signalAll();    // Poinformuj czekających w kolejnosci w jakiej czekają, że sa nowe dane
            batteryOptimizationLock.unlock();
        }

    };
    /**
     * Listener used without a gyroscope. Accelerometer and magnetic readings arrive as separate
     * events; each is stored as a copy and each wakes the filter thread. The filter step rate is
     * therefore the sum of both sensors' rates.
     */
    private final SensorEventListener mySimpleOrientationListener = new SensorEventListener() {
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                aValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                mValues = event.values.clone();
            }
            batteryOptimizationLock.lock();
            notEmpty.signalAll();    // Poinformuj czekających w kolejnosci w jakiej czekają, że sa nowe dane
            batteryOptimizationLock.unlock();
        }

    };
    private float[] projection_matrix = new float[16];
    private float[] model_matrix = new float[16];
    private int[] viewport_vector = new int[4];
    GlobalState CacheData;
    private int orientation;
    private boolean gyroExists;

    /**
     * Only stores its arguments and registers for surface callbacks; sensors and threads start in
     * surfaceCreated. The translucent format, together with the fully transparent clear colour set
     * in initGL, lets content behind the view show through undrawn areas.
     */
    public BatteryOptimizationGLsurface(Context context, float HorizontalViewAngle, float VerticalViewAngle, Handler uiHandlerPassedFromUI, Runnable runnablePassedFromUi, boolean gyroExists, int orientation, GlobalState CacheData) {
        super(context);
        this.CacheData = CacheData;
        this.orientation = orientation;
        this.gyroExists = gyroExists;
        this.context = context;
        uiTargetHandler = uiHandlerPassedFromUI;
        runnablePassedFromUI = runnablePassedFromUi;
        this.HorizontalViewAngle = HorizontalViewAngle;
        this.VerticalViewAngle = VerticalViewAngle;
        mHolder = getHolder();
        mHolder.setFormat(PixelFormat.TRANSLUCENT);
        mHolder.addCallback(this);
    }

    /**
     * Returns the shared corrected matrix itself, not averageValues and not a copy. The callers
     * shown here clone it before use.
     */
    public static float[] getAverageValues() {
        return bcormatrix;
    }

    /**
     * Takes entries 2, 6 and 10 of the corrected matrix, scaled by 10, as the pointing direction
     * and stores its two angles in thetaphi. It runs on the rendering thread while drawing the
     * collector.
     */
    private static void getDeviceThetaPhifromBcorMatrix() {
        //wektor kierunku czujnika
        pointingtoksi.x = bcormatrix[2] * 10.0f;
        pointingtoksi.y = bcormatrix[6] * 10.0f;
        pointingtoksi.z = bcormatrix[10] * 10.0f;

        thetaphi[0] = pointingtoksi.getDegPhi();
        thetaphi[1] = pointingtoksi.getDegTheta();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.View#onMeasure(int,
     * int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The horizontal angle is fixed at 80 degrees and the vertical one follows the view's
        // aspect. For example, 1080 x 1920 gives 80 * 1920 / 1080 ≈ 142.2, computed in float
        // arithmetic. A zero width gives an infinite or NaN angle rather than an exception.
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        HorizontalViewAngle = 80f;
        VerticalViewAngle = HorizontalViewAngle * height / width;
        setMeasuredDimension(width, height);
    }

    /**
     * Określa szerokość widoku
     *
     * @param measureSpec Rzeczywiste wymiary widoku
     * @return Szerokość widoku
     */
    private int measureWidth(int measureSpec) {
        // UNSPECIFIED gets a default of 200 pixels; EXACTLY and AT_MOST both take the full size
        // offered.
        int result;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        if (specMode == View.MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }
        return result;
    }

    /**
     * Określa wysokość widoku
     *
     * @param measureSpec Rzeczywiste wymiary widoku
     * @return Wysokość widoku
     */
    private int measureHeight(int measureSpec) {
        // Same rule as measureWidth, applied to the height.
        int result;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);
        if (specMode == View.MeasureSpec.UNSPECIFIED) {
            result = 200;
        } else {
            result = specSize;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.SurfaceHolder.Callback#
     * surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.SurfaceHolder.Callback#
     * surfaceCreated(android.view.SurfaceHolder)
     */
    public void surfaceCreated(SurfaceHolder holder) {

        // Filter state is reset before the sensors start, so filtering begins from a zero matrix
        // with zero velocity.
        zero_all_matrix();
        //utworz nasluch odczyt rotation vector sensora
        registerListeners();
        //utworz i uruchom osobny watek dla openGL
        batteryOptimizationGLCreatedLock.lock();
        try {
            // The startup lock is already held when the thread starts. The thread's signalAll
            // therefore cannot run until await has released the lock, so the signal is not lost
            // before surfaceCreated starts waiting.
            mGLThread = new BasicGLThread(this);
            mGLThread.start();
            // Returns when the rendering thread signals, either after its setup or from its catch
            // block when setup throws. An interrupt only ends the wait early.
            batteryOptimizationGLInitialized.await();
        } catch (InterruptedException e2) {
            e2.printStackTrace();
        } finally {
            batteryOptimizationGLCreatedLock.unlock();
        }
        // Read before the filter thread is first started, so its first correction already uses the
        // cached angle.
        deltaPhi = CacheData.deltaPhiTotal;
        //utworz i uruchom filtr
        readAndStabilizeSensor();

        // setMatrix uses energySphere, which the rendering thread created before signalling, so
        // this block must stay after the await above.
        if (CacheData.matrixCalculated) {
            setMatrix();
            BatteryOptimization.startEnergyReadings();
            readEnergyMatrix();
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.SurfaceHolder.Callback#
     * surfaceDestroyed(android.view.SurfaceHolder)
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the GL thread is asked to stop, and it is woken so that it notices mDone.
        setGLThreadStop();
        batteryOptimizationGLLock.lock();
        batteryOptimizationGLNewDraw.signalAll();
        batteryOptimizationGLLock.unlock();
        // Removes the same listener that registerListeners chose. The filter and energy threads
        // are stopped separately, in onDetachedFromWindow.
        if (gyroExists)
            sm.unregisterListener(myOrientationListener);
        else
            sm.unregisterListener(mySimpleOrientationListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Sets both stop flags, then signals both conditions, so the filter and energy threads
        // leave their waits and see the flags.
        stop_fluent = true;
        stopReadEnergyMatrix = true;
        batteryOptimizationLock.lock();
        notEmpty.signalAll();
        batteryOptimizationLock.unlock();
        batteryOptimizationEnergyLock.lock();
        newDirection.signalAll();
        batteryOptimizationEnergyLock.unlock();
    }

    private void registerListeners() {
        // The rotation vector is read at SENSOR_DELAY_GAME, and the two raw sensors at
        // SENSOR_DELAY_UI. In the fallback the same listener is registered twice and tells the
        // events apart by sensor type.
        sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (gyroExists) {
            sm.registerListener(myOrientationListener,
                    sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                    SensorManager.SENSOR_DELAY_GAME);
        } else {
            sm.registerListener(mySimpleOrientationListener,
                    sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
            sm.registerListener(mySimpleOrientationListener,
                    sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void readAndStabilizeSensor() {
        // Creates and starts the filter once per view; later surfaceCreated calls reuse the
        // running thread. calibrate() right after start sets the same initial values the new
        // thread already has.
        if (thd == null) {
            thd = new BatteryOptimizationFluidOrientation();
            thd.setName("stabilizacja");
            deltas = 0;
            thd.start();
            thd.calibrate();
        }
    }

    /**
     * The first call starts the energy thread, which loads the table and the maximum itself. Later
     * calls only reload both from CacheData.matrixGL into the running thread.
     */
    public void readEnergyMatrix() {
        if (FEFDthd == null) {
            FEFDthd = new FindEnergyFromDirection();
            FEFDthd.start();
        } else {
            FEFDthd.setEnergyMatrixAgain();
            FEFDthd.setEnergyMAxAgain();
        }
    }

    /**
     * FEFDthd is dereferenced without a check, so readEnergyMatrix must have created the thread
     * first.
     */
    public void setMaxEnergyForEnergyMatrixAgain() {
        FEFDthd.setEnergyMAxAgain();
    }

    /**
     * Clears the filter's working arrays but not bcormatrix, rotationMatrix or deltas. The
     * fallback calibration also uses it to start over.
     */
    private void zero_all_matrix() {
        int i;
        for (i = 0; i < 16; i++) {
            buforValues[i] = 0.0f;
            averageValues[i] = 0.0f;
            ds[i] = 0.0f;
            ds2[i] = 0.0f;
            velocity[i] = 0.0f;
        }
    }

    /**
     * Static because mGLThread is static. It only sets the stop flag and does not wake the thread,
     * so callers also signal batteryOptimizationGLNewDraw, as surfaceDestroyed does.
     */
    public static void setGLThreadStop() {
        if (mGLThread != null)
            mGLThread.requestStop();
    }

    /**
     * Runs under the rendering lock, so the sphere's cached triangles and roof vectors change
     * between frames and not during one.
     */
    public void setMatrix() {
        batteryOptimizationGLLock.lock();
        energySphere.setCachedMatrixDataTriangles();
        if (CacheData.isAnyRoofDrawn) energySphere.setRoofVectors();
        batteryOptimizationGLLock.unlock();
    }

    /**
     * Only toggles a flag. The energy thread keeps waking on each new direction but skips the
     * interpolation and the UI post until continueEnergyInterpolation clears the flag.
     */
    public void breakEnergyInterpolation() {
        if (FEFDthd != null) FEFDthd.breakUInotifivation();
    }

    public void continueEnergyInterpolation() {
        if (FEFDthd != null) FEFDthd.startUInotifivation();
    }

    /**
     * collectorArrangement becomes minus the count in degrees; for example, 4 collectors rotate
     * the collector by -4 degrees about z.
     */
    public void setDrawingCollector(boolean drawCollector, int numberOfCollectors) {
        collectorArrangement = -1.0f * numberOfCollectors;
        drawingcollector = drawCollector;
    }

    /**
     * Turns roof drawing on for all later frames. The indices are handed to the sphere under the
     * rendering lock, so no frame draws while they change.
     */
    public void setRoofIndicesToHighlight(int[] roofsSelectedIndices) {
        drawingroofsdirections = true;
        batteryOptimizationGLLock.lock();
        energySphere.setRoofIndices(roofsSelectedIndices);
        batteryOptimizationGLLock.unlock();
    }

    /**
     * Energy thread. On each new direction it converts the corrected matrix into angles, picks the
     * 10-degree cell of the energy table around them, and interpolates a normalised energy
     * linearly over one of the cell's two triangles.
     */
    private class FindEnergyFromDirection extends Thread {
        private boolean stopHandler = false;

        /**
         * Energy table indexed as [theta / 10][phi / 10]. Phi columns wrap at 36 but theta rows do
         * not, so the table needs a row for thetaIndex + 1.
         */
        private float[][] angleEnergyMatrixPeriod;
        private float[][] angleEnergyMatrixPeriodObstructionless;

        /**
         * Vertices of the two triangles that split the current cell along its diagonal, with x =
         * phi, y = theta and z = energy divided by maxEnergy.
         */
        private vector3D tA1 = new vector3D();
        private vector3D tA2 = new vector3D();
        private vector3D tA3 = new vector3D();

        private vector3D tB1 = new vector3D();
        private vector3D tB2 = new vector3D();
        private vector3D tB3 = new vector3D();

        private float[] RotationValues = new float[16];
        private vector3D pointingDevice = new vector3D(); //wektor z którym skojarzona ma byc energia
        /**
         * Result of the last successful interpolation. It stays unchanged when the point falls
         * inside neither triangle.
         */
        private float energy = 0f;
        private float maxEnergy = 0f;
        private int thetaIndex = 0;
        private int phiIndex = 0;
        //wspolrzedne kartezjanskie trojkata na ktorym znajduje sie wektor kierunku
        private float floortheta1;
        /**
         * Cell bounds in degrees: floortheta1/floorphi1 are the lower edges and
         * floortheta2/floorphi2 the upper edges, 10 degrees apart.
         */
        private float floorphi1;
        private float floortheta2;
        private float floorphi2;

        //Therefore, if u = S1S2 and v = S1S3.
        private vector3D u = new vector3D();
        /**
         * Edge vectors from the first vertex, the plane normal, their dot products and the shared
         * denominator of the barycentric formulas.
         */
        private vector3D v = new vector3D();
        private vector3D n = new vector3D();
        private float uu;
        private float vv;
        private float uv;
        private float mianownik;
        private float u1;
        private float u2;
        private float u3;
        //Next, find the coordinate intersection of the ray on the plane
        private vector3D t1;
        /**
         * Aliases of either triangle A or triangle B for the current pass; no vertex data is
         * copied.
         */
        private vector3D t2;
        private vector3D t3;
        private vector3D t = new vector3D();
        private float tn;

        /**
         * p1 and p2 are the ends of a vertical segment through the device direction; p is the
         * point where it crosses the triangle's plane.
         */
        private vector3D p1 = new vector3D();
        private vector3D p2 = new vector3D();
        private vector3D p = new vector3D();
        private float p1n;
        private float p2n;
        private vector3D w = new vector3D();
        private float d;
        private float k;
        private float wu;
        private float wv;

        private float theta = 0;
        private float phi = 0;

        /**
         * Same computation as the outer static method, but on this thread's own clone and its own
         * fields, so it does not share thetaphi with the rendering thread.
         */
        private void getDeviceThetaPhifromMatrix() {
            //wektor kierunku czujnika
            pointingDevice.x = RotationValues[2] * 10.0f;
            pointingDevice.y = RotationValues[6] * 10.0f;
            pointingDevice.z = RotationValues[10] * 10.0f;

            phi = pointingDevice.getDegPhi();
            theta = pointingDevice.getDegTheta();
        }

        private void setTrianglesFromThetaPhi() {
            // Example: theta 47 and phi 355 give thetaIndex 4 and phiIndex 35, a cell from 40 to
            // 50 in theta and from 350 to 360 in phi. The indices are used without range checks.
            if (CacheData.matrixCalculated) {
                //wyliczanie indeksów kierunku (siatka co 10 stopni)
                thetaIndex = (int) Math.floor(theta / 10.0f);
                phiIndex = (int) Math.floor(phi / 10.0f);
                //deklaracja trojkata A
                floortheta1 = 10.0f * thetaIndex;
                floorphi1 = 10.0f * phiIndex;
                floortheta2 = 10.0f * (thetaIndex + 1);
                floorphi2 = 10.0f * (phiIndex + 1);

                tA1.x = floorphi1;
                tA1.y = floortheta1;
                // Each vertex energy is divided by maxEnergy. If maxEnergy is 0, the float
                // division gives infinity or NaN rather than an exception.
                tA1.z = angleEnergyMatrixPeriod[thetaIndex][phiIndex] / maxEnergy;

                tA2.x = floorphi1;
                tA2.y = floortheta2;
                tA2.z = angleEnergyMatrixPeriod[thetaIndex + 1][phiIndex] / maxEnergy;

                tA3.x = floorphi2;
                tA3.y = floortheta2;
                // (phiIndex + 1) % 36 wraps the column back to 0 at the 360-degree edge, while x
                // stays at 360, so the cell stays 10 degrees wide.
                tA3.z = angleEnergyMatrixPeriod[thetaIndex + 1][(phiIndex + 1) % 36] / maxEnergy;

                //deklaracja trojkata B
                tB1.x = floorphi1;
                // Triangle B shares the diagonal from (phi1, theta1) to (phi2, theta2) with
                // triangle A; together the two triangles cover the whole cell.
                tB1.y = floortheta1;
                tB1.z = angleEnergyMatrixPeriod[thetaIndex][phiIndex] / maxEnergy;

                tB2.x = floorphi2;
                tB2.y = floortheta2;
                tB2.z = angleEnergyMatrixPeriod[thetaIndex + 1][(phiIndex + 1) % 36] / maxEnergy;

                tB3.x = floorphi2;
                tB3.y = floortheta1;
                tB3.z = angleEnergyMatrixPeriod[thetaIndex][(phiIndex + 1) % 36] / maxEnergy;
            }
        }

        private void getEnergyFromTrianglesCrossing() {
            //Get coordinates of ray from pointingDevice vector and starting degrees
            //p1 is a theta and phi vector where vector start from (0,0,0) point
            p1.x = phi;
            // The segment runs from z = -600 to z = 600 at the device's (phi, theta). The
            // triangles' edges are not parallel in x-y, so the plane is never vertical. The
            // segment therefore crosses the plane whenever the plane's height there lies between
            // -600 and 600.
            p1.y = theta;
            p1.z = -600;

            p2.x = phi;
            p2.y = theta;
            p2.z = 600;
            //START LOOP

            for (thetaIndex = 0; thetaIndex < 2; thetaIndex++) {

                // The loop reuses thetaIndex as its counter, since the cell index is no longer
                // needed once the vertices are set. Pass 0 tests triangle A and pass 1 triangle B.
                // t is the first vertex, u and v are the edges from it, and n = u x v is the plane
                // normal.
                if (thetaIndex == 0) {
                    t1 = tA1;
                    t2 = tA2;
                    t3 = tA3;
                } else {
                    t1 = tB1;
                    t2 = tB2;
                    t3 = tB3;
                }

                //Calculate the normal vector of the surface normal
                t = t1;
                //t= [Pxt1;Pyt1;fEnergy[Pxt1,Pyt1]]
                u = t2.subtract(t1);
                //u = [Px2-Px1;Py2-Py1;fEnergy[Px2,Q2y]-fEnergy[Px1,Py1]]
                v = t3.subtract(t1);
                //v = [Px3-Px1;Py3-Py1;fEnergy[Px3,Q3y]-fEnergy[Px1,Py1]]
                //u x v
                n = u.vectorProduct(v);
                //n = [UyVz-UzVy;UzVx-UzVz;UxVy-UyVx]

                //Calculate whether the straight line penetrates the triangle
                uu = u.scalarProduct(u);
                vv = v.scalarProduct(v);
                uv = u.scalarProduct(v);
                // Equals (u.v)^2 - |u|^2 |v|^2, which is nonzero for any non-degenerate triangle,
                // so the barycentric divisions below are defined. For these 10-degree triangles it
                // is always negative.
                mianownik = uv * uv - (uu * vv);

                //Find the point where the surface intersects the straight line
                //Point w = n * p1 / n * ( p1 - p2 )
                //Point w = (point-v) * normal / (point-direction) * normal;

                tn = t.scalarProduct(n);
                // A point q lies on the plane when q.n equals t.n.
                p1n = p1.scalarProduct(n);
                p2n = p2.scalarProduct(n);

                // Opposite signs of p1.n - t.n and p2.n - t.n put the segment's ends on opposite
                // sides of the plane. k is the fraction of the way from p1 to p2 where the
                // crossing lies, and p.z at that point is the interpolated normalised energy.
                if ((p1n - tn) * (p2n - tn) < 0) {
                    d = tn;
                    k = (p1n - tn) / (p1n - p2n);
                    //Energy at point Q[p.x,p.y] -> energyAtQ>Z
                    p = p1.sum(p2.subtract(p1).mult(k));
                    //p = [Px1;Py1;(PzEnergy2 - PzEnergy1) * k]

                    //Compute the position vector w: w=PQ
                    w = p.subtract(t1);
                    //w = [px - px1; py - py1; pz-p1z]

                    wu = w.scalarProduct(u);
                    wv = w.scalarProduct(v);

                    // u2 and u3 are the weights of edges u and v obtained by solving w = u2·u +
                    // u3·v; u1 is the weight left for the first vertex. Example: at the midpoint
                    // of edge v, w = v/2 gives u2 = 0 and u3 = 0.5. The strict > 0 test rejects
                    // such edge points, so a direction exactly on a grid line or the diagonal
                    // leaves energy unchanged.
                    u2 = (uv * wv - vv * wu) / mianownik;
                    //alfa=aSPr/aP1;

                    u3 = (uv * wu - uu * wv) / mianownik;
                    //beta=bSPr/bP1;

                    u1 = 1.0f - u2 - u3;
                    //gamma=1-alfa2-alfa3;

                    //We now have a point Q on a triangular plane,
                    // which we will try to express as a linear combinatio of its vertices
                    // S1=[Px1;Py1; energy z , S2=[Px2;Py3; energy z , S3=[Px3;Py3; energy z
                    if (u1 > 0 && u2 > 0 && u3 > 0) {
                        //restraint conditions for alphas have been met
                        energy = p.z;
                    }
                }
            } //END LOOP
        }

        void breakUInotifivation() {
            stopHandler = true;
        }

        void startUInotifivation() {
            stopHandler = false;
        }

        /**
         * Reloads the maximum used to normalise the vertex energies; it takes effect from the next
         * interpolation.
         */
        void setEnergyMAxAgain() {
            maxEnergy = CacheData.matrixGL.getMaxEnergyPeriod();
        }

        void setEnergyMatrixAgain() {
            angleEnergyMatrixPeriod = CacheData.matrixGL.getAngleEnergyPeriod();
        }

        public void run() {
            // Loads the table and the maximum once at start. Later changes come through
            // setEnergyMatrixAgain and setEnergyMAxAgain.
            angleEnergyMatrixPeriod = CacheData.matrixGL.getAngleEnergyPeriod();
            maxEnergy = CacheData.matrixGL.getMaxEnergyPeriod();
            try {
                while (!stopReadEnergyMatrix) {
                    // The lock is held from the wait to the end of the step. The filter thread
                    // needs this lock to signal, so its next signal waits until the current
                    // interpolation has finished.
                    batteryOptimizationEnergyLock.lock();
                    try {
                        newDirection.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (!stopHandler) {
                        // Works on a clone, so the filter thread replacing bcormatrix during this
                        // step does not change the data being used.
                        RotationValues = getAverageValues().clone();
                        getDeviceThetaPhifromMatrix();
                        setTrianglesFromThetaPhi();
                        getEnergyFromTrianglesCrossing();
                        // Publishes even when neither triangle was hit; in that case the previous
                        // energy is posted again.
                        BatteryOptimization.interpolatedEnergy = energy;
                        uiTargetHandler.post(runnablePassedFromUI);
                    }

                    batteryOptimizationEnergyLock.unlock();
                }
            } finally {
                // Releases the lock if an exception left it held. When it is not held, unlock
                // throws IllegalMonitorStateException, which is ignored.
                try {
                    batteryOptimizationEnergyLock.unlock();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Static so the static setGLThreadStop can reach it. Each surfaceCreated replaces it with a
     * new thread.
     */
    private static BasicGLThread mGLThread;

    /**
     * Rendering thread. It owns the EGL display, surface and context, which are current only on
     * this thread, and draws one frame for each signal on batteryOptimizationGLNewDraw.
     */
    private class BasicGLThread extends Thread {
        private static final String DEBUG_TAG = "BasicGLActivity$BasicGLThread";
        private GLText glText;
        private float[] result = new float[16];
        EGL10 mEGL;
        EGLDisplay mGLDisplay;
        EGLConfig mGLConfig;
        EGLSurface mGLSurface;
        EGLContext mGLContext;

        GL11 mGL;

        /**
         * When set, the next frame copies the GL modelview, projection and viewport into the outer
         * fields, after the device rotation has been applied, and then clears the flag.
         */
        boolean getmatrix = false;
        boolean mDone = false;
        /**
         * EGL attribute list terminated by EGL_NONE: 5-6-5 colour bits, 8 alpha bits and a 16-bit
         * depth buffer.
         */
        int[] mConfigSpec = {EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE,
                6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE};
        SurfaceView sv;

        BasicGLThread(SurfaceView aView) {
            sv = aView;
        }

        private void get_geometry_matrices() {
            mGL.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model_matrix, 0);
            mGL.glGetFloatv(GL11.GL_PROJECTION_MATRIX, projection_matrix, 0);
            mGL.glGetIntegerv(GL11.GL_VIEWPORT, viewport_vector, 0);
        }

        @Override
        public void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
                // OpenGL and EGL Initialization
                initEGL();
                initGL();
                energySphere = new EnergySmallGLUT(3.0f, CacheData);
                mGL.glMatrixMode(GL11.GL_MODELVIEW);
                mGL.glLoadIdentity();
                glText = new GLText(mGL, context.getAssets());
                // Load the font from file (set size + padding), creates the texture
                // NOTE: after a successful call to this the font is ready for rendering!
                glText.load("Roboto-Regular.ttf", 30, 1, 1);  // Create Font (Height: 30 Pixels / X+Y Padding 1 Pixel)
                // Wakes surfaceCreated only after the sphere exists and the font is loaded.
                batteryOptimizationGLCreatedLock.lock();
                batteryOptimizationGLInitialized.signalAll();
                batteryOptimizationGLCreatedLock.unlock();
                while (!mDone) {
                    batteryOptimizationGLLock.lock();
                    try {
                        // Checking mDone before the wait avoids waiting when a stop was requested
                        // during the previous frame. The check after the wait leaves the loop
                        // still holding the lock, which the finally block releases.
                        if (!mDone) batteryOptimizationGLNewDraw.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mDone) break;
                    mGL.glPushMatrix();
                    mGL.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
                    // Push and pop keep the modelview at identity between frames, and each frame
                    // multiplies in a clone of the corrected matrix. glMultMatrixf reads the array
                    // column-major, so the row-major sensor matrix is applied as its transpose.
                    result = getAverageValues().clone();
                    mGL.glMultMatrixf(result, 0);

                    if (getmatrix) {
                        get_geometry_matrices();
                        getmatrix = false;
                    }

                    energySphere.draw_matrix(mGL, glText);
                    if (drawingroofsdirections) energySphere.draw_roof(mGL, glText);
                    // Rotates by phi about z, then by theta about y, then by the arrangement angle
                    // about z, so the collector follows the device direction. These rotations sit
                    // inside the push/pop and do not carry over to the next frame.
                    if (drawingcollector) {
                        // Dodaj kolektory do projektu
                        getDeviceThetaPhifromBcorMatrix();
                        mGL.glRotatef(thetaphi[0], 0, 0, 1);
                        mGL.glRotatef(thetaphi[1], 0, 1, 0);
                        mGL.glRotatef(collectorArrangement, 0, 0, 1);
                        energySphere.draw_Collector(mGL, glText);
                    }
                    mGL.glPopMatrix();
                    // Swaps buffers while still holding the lock, so sphere updates from other
                    // threads wait until the frame is on screen.
                    mEGL.eglSwapBuffers(mGLDisplay, mGLSurface);
                    batteryOptimizationGLLock.unlock();
                }
            } catch (Exception e) {
                // Wyjątek kończy pętlę rysowania
                e.printStackTrace();
                // Signals the startup condition on failure too, so surfaceCreated does not stay
                // blocked. In that case the sphere may not have been created.
                batteryOptimizationGLCreatedLock.lock();
                batteryOptimizationGLInitialized.signalAll();
                batteryOptimizationGLCreatedLock.unlock();
            } finally {
                // Cleans up only when EGL was obtained, and resets mDone. The unlock releases the
                // lock when the loop was left by break or by an exception during a frame;
                // otherwise its error is ignored.
                if (mEGL != null) cleanupGL();
                mDone = false;
                try {
                    batteryOptimizationGLLock.unlock();
                } catch (Exception er) {
                }
            }
        }

        /*
         * Ustawia flagę mDone, tak aby wątek zakończył działanie
         */
        private void requestStop() {
            mDone = true;
        }

        /*
         * Uzyskuje dostęp do GL i niszczy wszelkie niepotrzebne zasoby
         */
        private void cleanupGL() {
            // Unbinds the context from this thread before destroying the surface and the context,
            // then releases the display.
            mEGL.eglMakeCurrent(mGLDisplay, EGL10.EGL_NO_SURFACE,
                    EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEGL.eglDestroySurface(mGLDisplay, mGLSurface);
            mEGL.eglDestroyContext(mGLDisplay, mGLContext);
            mEGL.eglTerminate(mGLDisplay);
        }

        private void initGL() {
            // The viewport covers the whole view. The projection uses VerticalViewAngle as the
            // field of view and the ratio of the two angles as the aspect, which after onMeasure
            // equals width / height, with near and far planes at 1 and 30.
            int width = sv.getWidth();
            int height = sv.getHeight();
            mGL.glViewport(0, 0, width, height);
            mGL.glMatrixMode(GL11.GL_PROJECTION);
            mGL.glLoadIdentity();
            float aspectRatio = HorizontalViewAngle / VerticalViewAngle;
            GLU.gluPerspective(mGL, VerticalViewAngle, aspectRatio, 1.0f, 30.0f);

            // Fully transparent clear colour, so areas that are not drawn stay see-through on the
            // translucent surface.
            mGL.glClearColor(0, 0, 0, 0);

            // Vertex arrays are enabled once here and stay enabled for all later drawing.
            mGL.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        }

        private void initEGL() throws Exception {
            // Wraps EGL with checks for GL errors and for calls from other threads, so all later
            // EGL and GL calls must come from this thread.
            mEGL = (EGL10) GLDebugHelper.wrap(EGLContext.getEGL(),
                    GLDebugHelper.CONFIG_CHECK_GL_ERROR |
                            GLDebugHelper.CONFIG_CHECK_THREAD, null);
            if (mEGL == null) {
                throw new Exception("Nie mo\u017cna pobra\u0107 EGL");
            }
            mGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (mGLDisplay == null) {
                throw new Exception(
                        "Nie mo\u017cna pobra\u0107 urzadzenia wyswietlajacego GL");
            }
            int[] version = new int[2];
            mEGL.eglInitialize(mGLDisplay, version);

            EGLConfig[] configs = new EGLConfig[1];
            int[] num_config = new int[1];
            // Asks for a single config and takes the first one matching mConfigSpec.
            mEGL.eglChooseConfig(mGLDisplay, mConfigSpec, configs, 1, num_config);
            mGLConfig = configs[0];

            // The window surface is bound to this view's holder, so it is valid only between
            // surfaceCreated and surfaceDestroyed.
            mGLSurface =
                    mEGL.eglCreateWindowSurface(mGLDisplay, mGLConfig, sv.getHolder(), null);
            if (mGLSurface == null) {
                throw new Exception("Nie mo\u017cna utworzy\u0107 nowej powierzchni");
            }

            // EGL_NO_CONTEXT means the new context shares no objects with another context.
            mGLContext = mEGL.eglCreateContext(mGLDisplay, mGLConfig,
                    EGL10.EGL_NO_CONTEXT, null);
            if (mGLContext == null) {
                throw new Exception("Nie mo\u017cna utworzy\u0107 nowego kontekstu");
            }

            // Binds the context and the surface to this thread; the GL object below is usable only
            // after this call.
            if (!mEGL.eglMakeCurrent(mGLDisplay, mGLSurface, mGLSurface,
                    mGLContext)) {
                throw new Exception("B\u0142\u0105d wywo\u0142ania eglMakeCurrent");
            }

            // The GL wrapper checks errors and the calling thread after each call and logs
            // argument names.
            mGL = (GL11) GLDebugHelper.wrap(mGLContext.getGL(),
                    GLDebugHelper.CONFIG_CHECK_GL_ERROR |
                            GLDebugHelper.CONFIG_CHECK_THREAD |
                            GLDebugHelper.CONFIG_LOG_ARGUMENT_NAMES, null);
            if (mGL == null) {
                throw new Exception("Nie uda\u0142o si\u0119 pobra\u0107 GL");
            }
        }


    }

    /**
     * Filter thread. It waits for sensor signals, calibrates a noise level from samples 21 to 40,
     * then smooths each matrix element with a mass-spring step. After each step it publishes the
     * rotated matrix and the pointing vector and wakes the rendering and energy threads.
     */
    private class BatteryOptimizationFluidOrientation extends Thread {
        /**
         * Working copies of the constants. The outlier test switches K and M for a single element
         * to 0.375 and 0.1, giving K/M*DT = 0.375 and F*DT = ds, so an outlier keeps more of its
         * velocity and is pulled harder.
         */
        float Kprime = K;
        float Mprime = M;
        float DTprime = DT;
        float Aprime = A;
        private boolean calibrating = true;
        private int element = 0;
        private int sampleCount = 0;

        /**
         * Rotates by deltaPhi in the plane of entries 0–3 and 4–7, the first two rows of the
         * row-major layout, and leaves the other eight entries as filtered. Example: deltaPhi =
         * π/2 gives corrected[0] = -buffer[4] and corrected[4] = buffer[0]. The zero check reads
         * the outer field; both callers pass that same field.
         */
        private synchronized void correctBfieldSensor(float deltaPhi) {
            //obrót wokół osi B
            float[] corrected = averageValues.clone();
            averageValueBuffer = averageValues.clone();
            if (BatteryOptimizationGLsurface.this.deltaPhi != 0.0f) {
                corrected[0] = (averageValueBuffer[0] * (float) Math.cos(deltaPhi) - averageValueBuffer[4] * (float) Math.sin(deltaPhi));
                corrected[1] = (averageValueBuffer[1] * (float) Math.cos(deltaPhi) - averageValueBuffer[5] * (float) Math.sin(deltaPhi));
                corrected[2] = (averageValueBuffer[2] * (float) Math.cos(deltaPhi) - averageValueBuffer[6] * (float) Math.sin(deltaPhi));
                corrected[3] = (averageValueBuffer[3] * (float) Math.cos(deltaPhi) - averageValueBuffer[7] * (float) Math.sin(deltaPhi));

                corrected[4] = (averageValueBuffer[4] * (float) Math.cos(deltaPhi) + averageValueBuffer[0] * (float) Math.sin(deltaPhi));
                corrected[5] = (averageValueBuffer[5] * (float) Math.cos(deltaPhi) + averageValueBuffer[1] * (float) Math.sin(deltaPhi));
                corrected[6] = (averageValueBuffer[6] * (float) Math.cos(deltaPhi) + averageValueBuffer[2] * (float) Math.sin(deltaPhi));
                corrected[7] = (averageValueBuffer[7] * (float) Math.cos(deltaPhi) + averageValueBuffer[3] * (float) Math.sin(deltaPhi));
            }
            // Publishes a new array, so a reader cloning the previous reference still gets a
            // complete matrix.
            bcormatrix = corrected;

        }

        /**
         * Both branches follow the same steps and differ only in how the matrix is built from the
         * sensors and in how a failed calibration is handled.
         */
        public void run() {
            try {
                if (gyroExists) {
                    while (!stop_fluent) {
                        // Calibration discards 20 wake-ups, then accumulates 20 more, then derives
                        // deltas. Each phase also ends when stop_fluent is set.
                        if (calibrating) {
                            //Skip the first 20 sensor samples
                            while (sampleCount < 20 && !stop_fluent) {
                                // The lock is held only around each wait, so the sensor callbacks
                                // can lock and signal while this thread computes.
                                batteryOptimizationLock.lock();
                                try {
                                    notEmpty.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                batteryOptimizationLock.unlock();
                                // Counts wake-ups rather than distinct readings; the signal sent
                                // by onDetachedFromWindow is counted too.
                                sampleCount++;
                            }
                            //Get initial estimate uncertainty from the next 20 samples
                            //Wait for new sensors data
                            //e.g. [date,Xreading] = reading_sensor(); sample_count=sample_count+1;
                            while (sampleCount >= 20 && sampleCount < 40 && !stop_fluent) {
                                batteryOptimizationLock.lock();
                                try {
                                    notEmpty.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                batteryOptimizationLock.unlock();
                                sampleCount++;
                                // Each of samples 21 to 40 adds 1/20 of every element and of its
                                // square, so ds and ds2 end as the mean and the mean square.
                                SensorManager.getRotationMatrixFromVector(rotationMatrix, qValues);
                                //accumulate mean and mean square of each element
                                for (element = 0; element < 16; element++) {
                                    ds[element] += rotationMatrix[element] / 20.0f;
                                    ds2[element] += rotationMatrix[element] * rotationMatrix[element] / 20.0f;
                                }
                            }
                            //compute estimated disturbance uncertainty by computing
                            //the variance of the input signal over the interval
                            for (element = 0; element < 16; element++)
                                deltas += (ds2[element] / 16.0f) - ((ds[element] * ds[element]) / 16.0f);
                            // deltas is the average over the 16 elements of mean square minus
                            // squared mean. For example, an element alternating between 0.9 and
                            // 1.1 has variance 0.01 and adds 0.000625. A very steady device can
                            // give 0 or a negative value from rounding; this branch then uses
                            // 0.0007.
                            if (deltas > 0.0f)
                                calibrating = false;
                            else {
                                deltas = 0.0007f;
                                calibrating = false;
                            }
                        } else {
                            //Wait for new sensors data
                            //e.g. [date,Xreading] = reading_sensor();
                            batteryOptimizationLock.lock();
                            try {
                                notEmpty.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            batteryOptimizationLock.unlock();
                            // Builds a 4x4 matrix from the latest rotation vector. When
                            // orientation is non-zero, the axes are remapped so the new X is the
                            // device Y axis and the new Y is the device minus X axis.
                            SensorManager.getRotationMatrixFromVector(landscapeRotationMatrix, qValues);
                            if (orientation != 0)
                                SensorManager.remapCoordinateSystem(landscapeRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotationMatrix);
                            else
                                rotationMatrix = landscapeRotationMatrix.clone();
                            // One step per element. With the normal constants, state 0, velocity 0
                            // and reading 1 give F = 5, a velocity of 0.5 and a state of 0.05. ds2
                            // > 16 marks an outlier when the error exceeds four times the square
                            // root of deltas.
                            for (index = 0; index < 16; index++) {
                                //e.g. ds = Xreading-X(state);
                                ds[index] = rotationMatrix[index] - averageValues[index];
                                //e.g. ds2=ds^2/d;
                                ds2[index] = (ds[index] * ds[index]) / deltas;
                                //e.g. if ds2>16 % 4-sigma test for outlier rejection
                                if (ds2[index] > 16) {
                                    Kprime = 0.375f;
                                    Mprime = 0.1f;
                                } else {
                                    Kprime = K;
                                    Mprime = M;
                                }
                                //Filtering takes place below.Suitable for implemantaion in softwere.
                                //EQ 1   %Compute control signal
                                //e.g. F=  A*ds/M
                                F[index] = (Aprime * ds[index]) / Mprime;
                                //Eq 2
                                //Estimate the next state at time
                                //e.g. buf=X(state); %buffering state variables
                                //e.g. X=X*(1-(K/M)*dt)+F*dt;
                                buforValues[index] = velocity[index];
                                velocity[index] = buforValues[index] * (1 - ((Kprime / Mprime) * DTprime)) + (F[index] * DTprime);
                                //Eq 3
                                //Estimate angular position according to
                                //e.g. X(state)=buf+X*dt;
                                buforValues[index] = averageValues[index];
                                averageValues[index] = buforValues[index] + (velocity[index] * DTprime);
                            }
                            //rotation vector display in relation to the magnetic field vector
                            // to which is perpendicular
                            //lock display thread
                            batteryOptimizationGLLock.lock();
                            // In this branch the correction runs under the rendering lock, so a
                            // frame cannot start in the middle of an update. The pointing vector
                            // is entries 2, 6 and 10 times 10.
                            correctBfieldSensor(deltaPhi);
                            //wektor kierunku czujnika
                            BatteryOptimization.pointingDeviceVector.x = bcormatrix[2] * 10.0f;
                            BatteryOptimization.pointingDeviceVector.y = bcormatrix[6] * 10.0f;
                            BatteryOptimization.pointingDeviceVector.z = bcormatrix[10] * 10.0f;
                            // Wakes the rendering thread for one frame, then the energy thread for
                            // one interpolation.
                            batteryOptimizationGLNewDraw.signalAll();
                            batteryOptimizationGLLock.unlock();

                            batteryOptimizationEnergyLock.lock();
                            newDirection.signalAll();
                            batteryOptimizationEnergyLock.unlock();
                        }
                    }
                } else {
                    // Same structure built from accelerometer and magnetic readings. Here a
                    // non-positive variance restarts calibration, and the correction runs without
                    // the rendering lock.
                    while (!stop_fluent) {
                        if (calibrating) {
                            //Skip the first 20 sensor samples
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
                            //Get initial estimate uncertainty from the next 20 samples
                            //Wait for new sensors data
                            //e.g. [date,Xreading] = reading_sensor(); sample_count=sample_count+1;
                            while (sampleCount >= 20 && sampleCount < 40 && !stop_fluent) {
                                batteryOptimizationLock.lock();
                                try {
                                    notEmpty.await();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                batteryOptimizationLock.unlock();
                                sampleCount++;
                                // getRotationMatrix is given a null inclination matrix. When it
                                // fails, for instance before both sensors have reported or in free
                                // fall, it leaves the output unchanged and the previous matrix is
                                // used.
                                SensorManager.getRotationMatrix(rotationMatrix, null, aValues, mValues);
                                //accumulate mean and mean square of each element
                                for (element = 0; element < 16; element++) {
                                    ds[element] += rotationMatrix[element] / 20.0f;
                                    ds2[element] += rotationMatrix[element] * rotationMatrix[element] / 20.0f;
                                }
                            }
                            //compute estimated disturbance uncertainty by computing
                            //the variance of the input signal over the interval
                            for (element = 0; element < 16; element++)
                                deltas += (ds2[element] / 16.0f) - ((ds[element] * ds[element]) / 16.0f);
                            // Unlike the rotation-vector branch, a zero or negative variance
                            // clears the filter arrays and repeats both 20-sample phases.
                            if (deltas > 0.0f) calibrating = false;
                            else {
                                //zero matrix and calibrate again
                                zero_all_matrix();
                                deltas = 0;
                                sampleCount = 0;
                            }
                        } else {
                            //Wait for new sensors data
                            //e.g. [date,Xreading] = reading_sensor();
                            batteryOptimizationLock.lock();
                            try {
                                notEmpty.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            batteryOptimizationLock.unlock();
                            // Built the same way as in calibration; a failed call leaves the
                            // previous landscape matrix in place.
                            SensorManager.getRotationMatrix(landscapeRotationMatrix, null, aValues, mValues);

                            if (orientation != 0)
                                // Remap to camera's point-of-view
                                SensorManager.remapCoordinateSystem(landscapeRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotationMatrix);
                            else
                                rotationMatrix = landscapeRotationMatrix.clone();
                            for (index = 0; index < 16; index++) {
                                //e.g. ds = Xreading-X(state);
                                ds[index] = rotationMatrix[index] - averageValues[index];
                                //e.g. ds2=ds^2/d;
                                ds2[index] = (ds[index] * ds[index]) / deltas;
                                //e.g. if ds2>16 % 4-sigma test for outlier rejection
                                if (ds2[index] > 16) {
                                    Kprime = 0.375f;
                                    Mprime = 0.1f;
                                } else {
                                    Kprime = K;
                                    Mprime = M;
                                }
                                //Filtering takes place below.Suitable for implemantaion in softwere.
                                //EQ 1   %Compute control signal
                                //e.g. F=  A*ds/M
                                F[index] = (Aprime * ds[index]) / Mprime;
                                //Eq 2
                                //Estimate the next state at time
                                //e.g. buf=X(state); %buffering state variables
                                //e.g. X=X*(1-(K/M)*dt)+F*dt;
                                buforValues[index] = velocity[index];
                                velocity[index] = buforValues[index] * (1 - ((Kprime / Mprime) * DTprime)) + (F[index] * DTprime);
                                //Eq 3
                                //Estimate angular position according to
                                //e.g. X(state)=buf+X*dt;
                                buforValues[index] = averageValues[index];
                                averageValues[index] = buforValues[index] + (velocity[index] * DTprime);
                            }
                            //rotation vector display in relation to the magnetic field vector to which is perpendicular
                            correctBfieldSensor(deltaPhi);
                            //wektor kierunku czujnika
                            BatteryOptimization.pointingDeviceVector.x = bcormatrix[2] * 10.0f;
                            BatteryOptimization.pointingDeviceVector.y = bcormatrix[6] * 10.0f;
                            BatteryOptimization.pointingDeviceVector.z = bcormatrix[10] * 10.0f;

                            batteryOptimizationGLLock.lock();
                            batteryOptimizationGLNewDraw.signalAll();
                            batteryOptimizationGLLock.unlock();

                            batteryOptimizationEnergyLock.lock();
                            newDirection.signalAll();
                            batteryOptimizationEnergyLock.unlock();
                        }
                    }
                }
            } finally {

                // Releases the sensor lock if an exception left it held; otherwise the unlock
                // fails and the error is ignored.
                try {
                    batteryOptimizationLock.unlock();
                } catch (Exception er) {
                }
            }
        }

        /**
         * Resets only the flag and the counter. The sums in ds, ds2 and deltas are cleared by
         * zero_all_matrix and readAndStabilizeSensor, not here.
         */
        void calibrate() {
            calibrating = true;
            sampleCount = 0;
        }
    }

}
