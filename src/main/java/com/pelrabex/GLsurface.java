/*
 * A SurfaceView that draws an OpenGL ES 1.x scene (horizon, sun track, text) turned to follow the
 * device's attitude. Sensor listeners store raw readings and signal notEmpty. The fluidOrientation
 * thread waits on that signal, calibrates a variance from the readings, smooths the 16-element
 * rotation matrix with a mass-spring filter, turns it about z by deltaPhi into bcormatrix, and
 * signals glNewDraw. BasicGLThread owns the EGL context; for each signal it multiplies the
 * modelview by that matrix and draws, and it also handles touch capture, photo-mapping angles and
 * view-angle calibration. surfaceCreated starts the GL thread and blocks until GL is ready, then
 * starts the stabilizer. Static fields hold the GL thread and the drawable objects, so the static
 * helpers act on the latest created surface.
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
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;


class GLsurface extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Reassigned to a fresh clone on every filter step instead of being filled in place.
	 * getAverageValues therefore hands the draw loop a whole array, and because the field is
	 * static it is shared by all instances.
	 */
	private static volatile float[] bcormatrix = new float[16];			//usrednione katy obrocone o deltaPhi
	/**
	 * Unrotated copy that the rotation reads from, so each bcormatrix entry is computed from the
	 * original values and not from entries already rotated.
	 */
	private static volatile float[] averageValueBuffer = new float[16];

	/**
	 * Source of the cached horizon vectors and of the initial deltaPhiTotal.
	 */
	GlobalState CacheData;
	
	/**
	 * Set only in onDetachedFromWindow and tested by every loop of the stabilizer thread. Once the
	 * thread exits, thd stays non-null, so readAndStabilizeSensor will not start another one.
	 */
	private boolean stop_fluent=false;

	/**
	 * The reading is cloned so the stabilizer never sees an array the sensor framework reuses.
	 * signalAll must be called while holding lock, which is why it is taken here.
	 */
	private final SensorEventListener myOrientationListener= new SensorEventListener() {		//listener dla czujnika wektora rotacji
		public void onSensorChanged(SensorEvent event) {
			if(event.sensor.getType()==Sensor.TYPE_ROTATION_VECTOR)
				qValues=event.values.clone();
			lock.lock();
			notEmpty.signalAll();
			lock.unlock();
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy){ }
	};
	/**
	 * Only used without a rotation-vector sensor. Each accelerometer or magnetometer reading wakes
	 * the stabilizer, so one calibration count can be a reading from either sensor.
	 */
	private final SensorEventListener mySimpleOrientationListener= new SensorEventListener() {	//listener dla prostego pomiaru orientacji
		public void onSensorChanged(SensorEvent event) {
			if(event.sensor.getType()==Sensor.TYPE_ACCELEROMETER)
				aValues=event.values.clone();
			else if(event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD)
				mValues=event.values.clone();
			lock.lock();
			notEmpty.signalAll();												    //sygnalizuje do watku, ze jest juz nowy pomiar
			lock.unlock();
		}
		public void onAccuracyChanged(Sensor sensor, int accuracy){ }				//nie uzywane

	};
	/**
	 * Loop counter of the filter step, kept as a field.
	 */
	private volatile int index;
	/**
	 * Filter parameters: K is stiffness, M is mass, DT is the time step and A is the force gain.
	 * Kprime and Mprime are reset for each matrix element, depending on how far that element lies
	 * from its average.
	 */
	private class fluidOrientation extends Thread{
		private boolean cancelSensorAnalysis=false;			//jesli true ignoruje pomiary orientacji
		float Kprime=1.5f;
		float Mprime=0.2f;
		float DTprime=0.1f; 				
		float Aprime=1.0f;
		/**
		 * Starts true, so a new thread calibrates before it filters anything.
		 */
		private boolean calibrating=true;
		private int component=0;
		/**
		 * Counts 0–19 for readings that are skipped, and 20–39 for readings that are accumulated
		 * into the variance.
		 */
		private int calibrationCount=0;

		/**
		 * While the cancel flag is set, the filter loop still waits for readings and builds
		 * rotationMatrix, but it leaves averageValues and bcormatrix untouched, so the drawn view
		 * freezes.
		 */
		private synchronized void cancelCalculations(){			  //ustawia anulowanie pomiarow orientacji
			cancelSensorAnalysis=true;
		}
		private synchronized void continueCalculations(){		  //kasuje anulowanie pomiarow orientacji
			cancelSensorAnalysis=false;
		}
		/**
		 * Post-multiplies the averaged matrix by a rotation about z. Column 0 (entries 0–3)
		 * becomes col0·cos − col1·sin, and column 1 (entries 4–7) becomes col1·cos + col0·sin.
		 * Columns 2 and 3 are kept. For angle π/2, entry 0 becomes −avg[4] and entry 4 becomes
		 * avg[0]. When deltaPhi is 0, bcormatrix stays a plain copy.
		 */
		private synchronized void correctBfieldSensor(float angle){
			bcormatrix=averageValues.clone();
			averageValueBuffer=averageValues.clone();
			if(deltaPhi!=0){
				//rotacja matrycy rotacji wzgledem osi z.
				bcormatrix[0]=averageValueBuffer[0]*(float)Math.cos(angle)-averageValueBuffer[4]*(float)Math.sin(angle);
				bcormatrix[1]=averageValueBuffer[1]*(float)Math.cos(angle)-averageValueBuffer[5]*(float)Math.sin(angle);
				bcormatrix[2]=averageValueBuffer[2]*(float)Math.cos(angle)-averageValueBuffer[6]*(float)Math.sin(angle);
				bcormatrix[3]=averageValueBuffer[3]*(float)Math.cos(angle)-averageValueBuffer[7]*(float)Math.sin(angle);
				bcormatrix[4]=averageValueBuffer[4]*(float)Math.cos(angle)+averageValueBuffer[0]*(float)Math.sin(angle);
				bcormatrix[5]=averageValueBuffer[5]*(float)Math.cos(angle)+averageValueBuffer[1]*(float)Math.sin(angle);
				bcormatrix[6]=averageValueBuffer[6]*(float)Math.cos(angle)+averageValueBuffer[2]*(float)Math.sin(angle);
				bcormatrix[7]=averageValueBuffer[7]*(float)Math.cos(angle)+averageValueBuffer[3]*(float)Math.sin(angle);
			}
		}
		public void run(){
			try{
				// The two branches below differ only in how the rotation matrix is built and in
				// the outlier threshold.
				if(gyroExists){		/** Jesli urzadzenie ma czujnik wektora rotacji. */
					while(!stop_fluent){
						if(calibrating==true){		//kalibracja: pomija 20 pomiarow, z kolejnych 20 liczy wariancje
							// Discards the first 20 wake-ups so that early readings do not enter
							// the variance.
							while(calibrationCount<20 && !stop_fluent){
								lock.lock();
								try {
									notEmpty.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								calibrationCount++;
								lock.unlock();
							}
							// Each of 20 readings adds m/20 and m²/20 per element. Afterwards
							// deltaRotation holds each element's mean and deltaRotationSquared
							// holds its mean square.
							while(calibrationCount>=20 && calibrationCount < 40 && !stop_fluent){
								lock.lock();
								try {
									notEmpty.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								calibrationCount++;
								SensorManager.getRotationMatrixFromVector(rotationMatrix, qValues);
								for (component = 0; component < 16; component++) {
									deltaRotation[component] += rotationMatrix[component]/20;
									deltaRotationSquared[component] += rotationMatrix[component] * rotationMatrix[component] /20;
								}
								lock.unlock();
							}
							// deltas becomes the average over the 16 elements of the variance
							// E[m²] − E[m]². For example, an element alternating between 0.9 and
							// 1.1 has mean 1.0, mean square 1.01 and variance 0.01, and
							// contributes 0.01/16.
							for (component = 0; component < 16; component++) {
								deltas += deltaRotationSquared[component]/16 - (deltaRotation[component])*(deltaRotation[component])/16;
							}
							// A positive variance is required because the filter divides by
							// deltas. Zero variance resets every accumulator and repeats the whole
							// calibration.
							if(deltas>0)
									calibrating=false;
							else {												//kalibracja od nowa
								zero_all_matrix();
								deltas=0;
								calibrationCount=0;
							}
						} else {			//po kalibracji: filtrowanie pomiarow
							lock.lock();
							try {
								// Sleeps until the next sensor reading. The filter runs once per
								// reading, not on a timer.
								notEmpty.await();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							lock.unlock();
							SensorManager.getRotationMatrixFromVector(landscapeRotationMatrix, qValues);
							// For orientations other than ROTATION_0 the axes are remapped: new X
							// is device Y and new Y is device −X. Otherwise a clone is used, so
							// rotationMatrix and landscapeRotationMatrix stay separate arrays.
							if (orientation != Surface.ROTATION_0)
								SensorManager.remapCoordinateSystem(landscapeRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotationMatrix);
							else
								rotationMatrix=landscapeRotationMatrix.clone();

							if(cancelSensorAnalysis==false){
								// Per element, d = measured − average, normalized by the
								// calibration variance. In the normal case K/M·DT = 0.75, so
								// velocity keeps 25% of its value and gains d·0.5. For an outlier
								// (normalized d² > 2.25) it keeps 62.5% and gains d·1.0. Example:
								// average 0, velocity 0, d 0.2 gives velocity 0.1 and a new
								// average of 0.01.
								for (index = 0; index < 16; index++) {
									deltaRotation[index] = (rotationMatrix[index] - averageValues[index]);
									deltaRotationSquared[index] = deltaRotation[index] * deltaRotation[index] /deltas;
									//przy duzym odchyleniu od sredniej zmienia parametry filtru
									if (deltaRotationSquared[index] > (1.5f * 1.5f)) {
										Kprime = 0.375f;            //sztywnosc
										Mprime = 0.1f;              //masa
									} else {
										Kprime = 1.5f;
										Mprime = 0.2f;
									}
									forceBuffer[index] = Aprime * deltaRotation[index] / Mprime;
									buforValues[index] = velocity[index];
									velocity[index] = (1 - (Kprime / Mprime) * DTprime) * buforValues[index] + forceBuffer[index] * DTprime;
									buforValues[index] = averageValues[index];
									averageValues[index] = buforValues[index] + velocity[index] * DTprime;
								}
								// signalAll needs glLock. Taking it also delays the update until
								// the draw loop is parked in await, because the loop holds the
								// lock for the whole frame.
								glLock.lock();
								correctBfieldSensor(deltaPhi);

								glNewDraw.signalAll();    //budzi petle rysowania BasicGLThread
								glLock.unlock();
							}
						}
					}
				}
				else {		/**Jesli urzadzenie tylko z akcelerometrem i magnetometrem.*/
					// Same calibration and filter as above, with a rotation matrix from
					// accelerometer plus magnetometer and a looser outlier threshold of 16 instead
					// of 2.25.
					while(!stop_fluent){
						if(calibrating==true){
							while(calibrationCount<20 && !stop_fluent){
								lock.lock();
								try {
									notEmpty.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								calibrationCount++;
								lock.unlock();
							}
							while(calibrationCount>=20 && calibrationCount < 40 && !stop_fluent){
								lock.lock();
								try {
									notEmpty.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								calibrationCount++;
								// The inclination matrix is not needed, so null is passed.
								SensorManager.getRotationMatrix(rotationMatrix, null, aValues, mValues);
								for (component = 0; component < 16; component++) {
									deltaRotation[component] += rotationMatrix[component]/20;
									deltaRotationSquared[component] += rotationMatrix[component] * rotationMatrix[component] /20;
								}
								lock.unlock();
							}
							for (component = 0; component < 16; component++) {
								deltas += deltaRotationSquared[component]/16 - (deltaRotation[component])*(deltaRotation[component])/16;
							}
							if(deltas>0)
									calibrating=false;
							else {
								zero_all_matrix();
								deltas=0;
								calibrationCount=0;
							}
						} else {
							lock.lock();
							try {
								notEmpty.await();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							lock.unlock();
							SensorManager.getRotationMatrix(landscapeRotationMatrix, null, aValues, mValues);
							if (orientation != Surface.ROTATION_0)
								SensorManager.remapCoordinateSystem(landscapeRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, rotationMatrix);
							else
								rotationMatrix=landscapeRotationMatrix.clone();

							if(cancelSensorAnalysis==false){
								for (index = 0; index < 16; index++) {
									deltaRotation[index] = (rotationMatrix[index] - averageValues[index]);
									deltaRotationSquared[index] = deltaRotation[index] * deltaRotation[index] / deltas;
									if (deltaRotationSquared[index] > (4.0f * 4.0f)) {
										Kprime = 0.375f;
										Mprime = 0.1f;
									} else {
										Kprime = 1.5f;
										Mprime = 0.2f;
									}
									forceBuffer[index] = Aprime * deltaRotation[index] / Mprime;
									buforValues[index] = velocity[index];
									velocity[index] = (1 - (Kprime / Mprime) * DTprime) * buforValues[index] + forceBuffer[index] * DTprime;
									buforValues[index] = averageValues[index];
									averageValues[index] = buforValues[index] + velocity[index] * DTprime;
								}
								glLock.lock();
								correctBfieldSensor(deltaPhi);
								glNewDraw.signalAll();
								glLock.unlock();
							}
						}
					}
				}
			}finally{
				// On a normal exit the lock is not held, and ReentrantLock.unlock then throws
				// IllegalMonitorStateException, which is swallowed here. If an exception leaves a
				// loop while the lock is held, this releases it.
				try {
					lock.unlock();
				}catch(Exception e) {}
			}
		}

		/**
		 * Called right after start and resets the counters that a fresh thread already begins
		 * with.
		 */
		void calibrate(){
			calibrating=true;
			calibrationCount=0;
		}
	}
	/**
	 * Filled by the draw thread in the frame after takeAnglesForPhotoMapping. It holds theta and
	 * phi in radians, cosine and sine of the roll, then the horizontal and vertical view angles.
	 * Reading it earlier returns the previous values.
	 */
	double[] photoMappingAngles = new double[6];

	/**
	 * Filter state, zeroed on each surface creation and on a failed calibration. It starts as an
	 * all-zero matrix and moves toward the measured matrix over successive steps.
	 */
	private static volatile float[] averageValues=new float[16];			 //zebrane katy.

	private SensorManager sm;			
	private fluidOrientation thd;		//watek obliczajacy wskazania sensora
	private Context context;
	private int orientation;			//dla okreslenia Landscape/Portrait.
	/**
	 * Chooses both the sensors registered and the branch of the stabilizer thread.
	 */
	private boolean gyroExists;
	String thdname;

	private SurfaceHolder mHolder;
	/**
	 * glCreatedLock/glInitialized form the start-up handshake between surfaceCreated and the GL
	 * thread. glLock/glNewDraw pace the frames. lock/notEmpty pass sensor readings to the
	 * stabilizer.
	 */
	private volatile Lock glCreatedLock=new ReentrantLock();
	private volatile Condition glInitialized=glCreatedLock.newCondition();	//sygnalizuje zakonczenie inicjalizacji GL
	/**
	 * The draw loop holds this lock for an entire frame and releases it only inside await. Any
	 * code that takes it, such as horizon edits, is therefore serialized with drawing.
	 */
	private volatile Lock glLock=new ReentrantLock();
	private volatile Condition glNewDraw=glLock.newCondition();	//sygnalizuje nowa klatke do narysowania
	private volatile Lock lock=new ReentrantLock();
	private volatile Condition notEmpty=lock.newCondition();	//sygnalizuje nowy pomiar sensora
	/**
	 * Every GL and EGL call must be made on this thread. The GLDebugHelper wrappers are created
	 * with CONFIG_CHECK_THREAD, so calls from other threads are caught.
	 */
	private class BasicGLThread extends Thread{
		private GLText glText;			//rysuje napisy
		private GLText glTextBig;
		private GLText glTextSmall;
		EGL10 mEGL;
		GL11 mGL;
		EGLContext mGLContext;
		EGLDisplay mGLDisplay;
		EGLSurface mGLSurface;
		EGLConfig mGLConfig;
		SurfaceView surfaceView;
		boolean wantAnglesForPhotoMapping=false;
		double cosKsiForPhotoMapping = 0;
		double sinKsiForPhotoMapping = 0;
		double radThetaForPhotoMapping=0;
		double radPhiForPhotoMapping=0;
		/**
		 * Starts at −1. newViewAngle increments it before the frame, so successive presses give
		 * stages 0 (show the target), 1 (capture the first point) and 2 (capture the second point
		 * and compute). Java's −1 % 3 is −1, which matches no stage.
		 */
		private int toggleViewAngleCalibration =-1;
		private vector3D pointingvector=new vector3D(); 
		private float referencePhi=0;
		private float phiOfPointing=0;
		private float thetaOfPointing=0;
		private float deltaPhiCurrent=0;
		private float ksi1=0;
		private float ksi2=0;
		private float ksisum1=0;
		private float ksisum2=0;
		private vector3D pointingVectorViewAngle1 = new vector3D();
		private vector3D pointingVectorViewAngle2 = new vector3D();
		private boolean takeViewAngleCalibrationPoint=false;
		private vector3D parallelVector1 = new vector3D();
		private vector3D parallelVector2 = new vector3D();
		/**
		 * Up direction. Its cross product with a pointing vector gives a horizontal vector
		 * perpendicular to that pointing.
		 */
		private vector3D zenithVector = new vector3D(0,0,10);
		private vector3D geodeticVector = new vector3D();
		private float gamma1=0;
		private float gamma2=0;
		private vector3D coneAxis = new vector3D();
		private vector3D pointingFlat1 = new vector3D();
		private vector3D pointingFlat2 = new vector3D();
		private vector3D pointingFinal1 = new vector3D();
		private vector3D pointingFinal2 = new vector3D();
		private vector3D tiltVector = new vector3D();
		private vector3D meanPointing= new vector3D();
		private vector3D deltaPointing= new vector3D();
		private vector3D pointing2Corrected=new vector3D();

		private float[] result=new float[16];
		boolean getmatrix=false;		// ustawiane dotykiem: pobierz macierze i dodaj punkt
		boolean doBcalibration=false;	// kalibracja Bfieldsensor
		boolean changeAngle=false;		// kalibracja kata widzenia

		/**
		 * While this is on, each frame turns the scene about z by the difference between the
		 * current pointing azimuth and referencePhi.
		 */
		private void startBcalibration(float referencePhi){
			this.referencePhi=referencePhi;
			doBcalibration=true;
		}

		private void stopBcalibration(){
			doBcalibration=false;
		}

		/**
		 * Negated correction from the last calibration frame. It is 0 until such a frame has run.
		 */
		private float getDeltaPhi(){
			return -1f*deltaPhiCurrent;
		}

		BasicGLThread(SurfaceView view)
		{
			this.surfaceView = view;
		}
		boolean mDone =false;

		//RGBA 8888, bufor glebi 16
		int[] mConfigSpec={EGL10.EGL_RED_SIZE,   8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE,  8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 16,
				EGL10.EGL_NONE};

		/**
		 * Rebuilds the projection with the current view angles. It is only called from the draw
		 * loop, which already holds the reentrant glLock, so the lock here only adds a hold count.
		 * It ends in MODELVIEW mode so that later transforms apply to the scene. Example: 60°/45°
		 * gives aspect 1.333.
		 */
		private synchronized void changeViewAngle(){
			glLock.lock();
			mGL.glDisableClientState(GL11.GL_VERTEX_ARRAY);
			mGL.glMatrixMode(GL11.GL_PROJECTION);
			mGL.glLoadIdentity();

			float ratio = HorizontalViewAngle / VerticalViewAngle;
			GLU.gluPerspective(mGL, VerticalViewAngle, ratio, 1f, 30);
			mGL.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			glLock.unlock();
			mGL.glMatrixMode(GL11.GL_MODELVIEW);
		}
		/**
		 * The flag alone does not wake the loop; glNewDraw must also be signalled, as
		 * surfaceDestroyed does.
		 */
		private void requestStop(){mDone=true;}

		/**
		 * The context is detached from the thread before the surface and context are destroyed,
		 * and the display is terminated last.
		 */
		private void cleanupGL()
		{
			mEGL.eglMakeCurrent(mGLDisplay,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_SURFACE,EGL10.EGL_NO_CONTEXT);
			mEGL.eglDestroySurface(mGLDisplay,mGLSurface);
			mEGL.eglDestroyContext(mGLDisplay,mGLContext);
			mEGL.eglTerminate(mGLDisplay);
		}
		/**
		 * The vertical field of view is in degrees. Anything closer than 1 or farther than 30
		 * units is clipped. Clearing to alpha 0 lets the transparent surface show what lies behind
		 * it.
		 */
		private void initGL() {
			int w = surfaceView.getWidth();
			int h = surfaceView.getHeight();
			mGL.glViewport(0, 0, w, h);
			mGL.glMatrixMode(GL11.GL_PROJECTION);
			mGL.glLoadIdentity();

			float ratio = HorizontalViewAngle / VerticalViewAngle;
			GLU.gluPerspective(mGL, VerticalViewAngle, ratio, 1f, 30);
			mGL.glEnableClientState(GL11.GL_VERTEX_ARRAY);
			mGL.glClearColor(0, 0, 0, 0);
		}
		/**
		 * Any failure throws, so run jumps to its catch block. That block still signals
		 * glInitialized, and surfaceCreated is released.
		 */
		private void initEGL() throws Exception		{
			mEGL=(EGL10)GLDebugHelper.wrap(EGLContext.getEGL(), GLDebugHelper.CONFIG_CHECK_GL_ERROR | GLDebugHelper.CONFIG_CHECK_THREAD, null);

			if(mEGL==null)
				throw new Exception("Nie mo\u017cna pobra\u0107 EGL");

			mGLDisplay=mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			if(mGLDisplay==null)
				throw new Exception("Nie mo\u017cna pobra\u0107 urzadzenia wyswietlajacego GL");

			int iVersion[]=new int[2];
			mEGL.eglInitialize(mGLDisplay, iVersion);

			EGLConfig configs[]=new EGLConfig[1];
			int numConfigs[]=new int[1];

			mEGL.eglChooseConfig(mGLDisplay, mConfigSpec, configs, 1, numConfigs);
			mGLConfig=configs[0];

			// Needs the holder's surface to exist, which is why this thread is only started from
			// surfaceCreated.
			mGLSurface=mEGL.eglCreateWindowSurface(mGLDisplay, mGLConfig, surfaceView.getHolder(), null);
			if(mGLSurface==null)
				throw new Exception("Nie mo\u017cna utworzy\u0107 nowej powierzchni");

			mGLContext=mEGL.eglCreateContext(mGLDisplay, mGLConfig,EGL10.EGL_NO_CONTEXT, null);
			if(mGLContext==null)
				throw new Exception("Nie mo\u017cna utworzy\u0107 nowego kontekstu");

			if(!mEGL.eglMakeCurrent(mGLDisplay, mGLSurface, mGLSurface, mGLContext))
				throw new Exception("B\u0142\u0105d wywo\u0142ania eglMakeCurrent");

			mGL=(GL11)GLDebugHelper.wrap(mGLContext.getGL(), GLDebugHelper.CONFIG_CHECK_GL_ERROR | GLDebugHelper.CONFIG_CHECK_THREAD | GLDebugHelper.CONFIG_LOG_ARGUMENT_NAMES, null);
			if(mGL==null)
				throw new Exception("Nie uda\u0142o si\u0119 pobra\u0107 GL");
		}

		/**
		 * Must run after the frame's orientation, and any calibration rotation, has been applied,
		 * so that unprojecting a touch matches what is drawn.
		 */
		private void get_geometry_matrices(){
			mGL.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model_matrix, 0);
			mGL.glGetFloatv(GL11.GL_PROJECTION_MATRIX, projection_matrix, 0);
			mGL.glGetIntegerv(GL11.GL_VIEWPORT, viewport_vector, 0);
		}

		public void run(){
			try {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);	//ustawia priorytet watku (priorytet rysowania)
				initEGL();
				initGL();

				double[] horizonNormal = {0, 0, 1, 0}; 
				// triangle and sun are static and are recreated each time a surface is created.
				triangle = new HorizonSmallGLUT(3f, horizonNormal);
				sun = new SunSmallGLUT(3f, context);
				mGL.glMatrixMode(GL11.GL_MODELVIEW);
				mGL.glLoadIdentity();

				glText = new GLText(mGL, context.getAssets());
				glText.load("Roboto-Regular.ttf", 15, 1, 1);

				glTextBig = new GLText(mGL, context.getAssets()); 
				glTextBig.load("Roboto-Regular.ttf", 30, 1, 1); 

				glTextSmall = new GLText(mGL, context.getAssets()); 
				glTextSmall.load("Roboto-Regular.ttf", 30, 1, 1); 

				// Signals only after every drawable exists, so surfaceCreated can add cached
				// horizon points straight away.
				glCreatedLock.lock();
				glInitialized.signalAll();
				glCreatedLock.unlock();		//sygnalizuj ze wszystko zainicjowane
				while (!mDone) {
					glLock.lock();
					try {
						// Checking mDone before await keeps a stop requested between frames from
						// leaving the thread blocked.
						if (!mDone)
							glNewDraw.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (mDone) break;
					// The push/pop limits the orientation matrix to the horizon and sun.
					// draw_center after the pop is drawn fixed to the screen.
					mGL.glPushMatrix();
					mGL.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
					// Gives the frame its own copy of the current orientation.
					result=getAverageValues().clone();
					mGL.glMultMatrixf(result, 0);
					if(doBcalibration){
						// The negated third row of a column-major rotation is the world-space
						// direction along which the camera looks, since OpenGL looks down −z.
						pointingvector.x = result[2]*-1f;
						pointingvector.y = result[6]*-1f;
						pointingvector.z = result[10]*-1f;
						phiOfPointing=pointingvector.getRadPhi();
						// Example: referencePhi 0.5 rad and pointing azimuth 0.8 rad give 0.3 rad,
						// a turn of about 17.19° about z, and getDeltaPhi returns −0.3.
						deltaPhiCurrent = phiOfPointing-referencePhi;
						mGL.glRotatef(deltaPhiCurrent*180/(float)Math.PI, 0, 0, 1);
					}
					// onTouchEvent only sets the flag, because the glGet calls must run here. The
					// point is taken in the next frame, which comes only after a new sensor
					// reading.
					if (getmatrix) {
						get_geometry_matrices();
						add_touch_3D_point();
						getmatrix=false;
					}
					triangle.draw_groundCone(mGL, glTextBig, glTextSmall);
					triangle.draw(mGL);
					sun.draw_sun(mGL, glText);
					sun.draw_currentPozition(mGL, glText);

					mGL.glPopMatrix();

					triangle.draw_center(mGL);
					// After the azimuth and the elevation (offset by 90°) are undone, the
					// remaining rotation is about the viewing axis. Entries 5 and 4 of the
					// modelview are read as its cosine and sine.
					if(wantAnglesForPhotoMapping==true){
						mGL.glPushMatrix();
						mGL.glMultMatrixf(result, 0);
						pointingVectorViewAngle1.x = result[2]*-1f;
						pointingVectorViewAngle1.y = result[6]*-1f;
						pointingVectorViewAngle1.z = result[10]*-1f;
						radPhiForPhotoMapping=pointingVectorViewAngle1.getRadPhi();
						radThetaForPhotoMapping=pointingVectorViewAngle1.getRadTheta();
						phiOfPointing= pointingVectorViewAngle1.getDegPhi();
						thetaOfPointing=pointingVectorViewAngle1.getDegTheta()-90f;
						mGL.glRotatef(phiOfPointing, 0, 0, 1);
						mGL.glRotatef(thetaOfPointing, 0, 1, 0);
						mGL.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model_matrix, 0);
						cosKsiForPhotoMapping=model_matrix[5];
						sinKsiForPhotoMapping=model_matrix[4];

						mGL.glPopMatrix();
						photoMappingAngles[0]=radThetaForPhotoMapping; 

						photoMappingAngles[1]=radPhiForPhotoMapping; 
						photoMappingAngles[2]=cosKsiForPhotoMapping;
						photoMappingAngles[3]=sinKsiForPhotoMapping;
						photoMappingAngles[4]=HorizontalViewAngle;
						photoMappingAngles[5]=VerticalViewAngle;
						wantAnglesForPhotoMapping=false;
					}
					if(changeAngle==true){
						// takeViewAngleCalibrationPoint, set by the press that enters stage 0,
						// stays true until stage 1 consumes it.
						if (toggleViewAngleCalibration % 3 == 0) {
							sun.hideSunTrajectory();
							sun.setOffCurrentPozition();
							sun.draw_viewAngleCalibration(mGL, glText, HorizontalViewAngle, VerticalViewAngle,1);
						}else if (toggleViewAngleCalibration % 3 == 1) {
							if (takeViewAngleCalibrationPoint == true) {
								mGL.glPushMatrix();
								mGL.glMultMatrixf(result, 0);
								pointingVectorViewAngle1.x = result[2] * -1f;
								pointingVectorViewAngle1.y = result[6] * -1f;
								pointingVectorViewAngle1.z = result[10] * -1f;

								phiOfPointing = pointingVectorViewAngle1.getDegPhi();
								thetaOfPointing = pointingVectorViewAngle1.getDegTheta() - 90f;
								mGL.glRotatef(phiOfPointing, 0, 0, 1);
								mGL.glRotatef(thetaOfPointing, 0, 1, 0);
								mGL.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model_matrix, 0);
								// Roll at the first calibration point, in radians between 0 and π.
								ksi1 = (float) Math.acos(model_matrix[5]);
								takeViewAngleCalibrationPoint = false;
								mGL.glPopMatrix();
							}
							sun.draw_viewAngleCalibration(mGL, glText, HorizontalViewAngle, VerticalViewAngle,2);
						}else if(toggleViewAngleCalibration % 3 == 2){
							if(takeViewAngleCalibrationPoint==true){
								mGL.glPushMatrix();
								mGL.glMultMatrixf(result, 0);
								pointingVectorViewAngle2.x = result[2]*-1f;
								pointingVectorViewAngle2.y = result[6]*-1f;
								pointingVectorViewAngle2.z = result[10]*-1f;
								phiOfPointing= pointingVectorViewAngle2.getDegPhi();
								thetaOfPointing=pointingVectorViewAngle2.getDegTheta()-90f;
								mGL.glRotatef(phiOfPointing, 0, 0, 1);
								mGL.glRotatef(thetaOfPointing, 0, 1, 0);
								mGL.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model_matrix, 0);
								ksi2=(float) Math.acos(model_matrix[5]);
								takeViewAngleCalibrationPoint=false;
								mGL.glPopMatrix();
							}
							//wyznaczenie katow widzenia z dwoch punktow kalibracji
							parallelVector1=pointingVectorViewAngle1.vectorProduct(zenithVector);
							parallelVector2=pointingVectorViewAngle2.vectorProduct(zenithVector);
							parallelVector1.norm();
							parallelVector2.norm();
							geodeticVector=pointingVectorViewAngle1.vectorProduct(pointingVectorViewAngle2);
							geodeticVector.norm();
							gamma1=(float)Math.acos(parallelVector1.scalarProduct(geodeticVector));
							gamma2=(float)Math.acos(parallelVector2.scalarProduct(geodeticVector));
							ksisum1=ksi1+gamma1;
							ksisum2=ksi2+gamma2;
							// Chord between the two pointings, stretched by 1/cos of half the roll
							// difference. With equal rolls it is unchanged.
							float delta=pointingVectorViewAngle2.subtract(pointingVectorViewAngle1).absoluteValue();
							delta=delta/(float)Math.cos((ksisum2-ksisum1)/2d);
							if((ksisum2-ksisum1)>=0){
								tiltVector=pointingVectorViewAngle2.vectorProduct(pointingVectorViewAngle1).normuj();
							}else{
								tiltVector=pointingVectorViewAngle1.vectorProduct(pointingVectorViewAngle2).normuj();
							}
							meanPointing=pointingVectorViewAngle1.sum(pointingVectorViewAngle2);
							meanPointing= meanPointing.mult(0.5f);
							deltaPointing=pointingVectorViewAngle2.subtract(pointingVectorViewAngle1);
							// aAngle = asin((√(delta² − |Δp|²)/2)/|mean|). distanceFromMean then
							// shifts the mean pointing along the tilt direction to give the cone
							// axis.
							double aAngle=(float)Math.asin(((float)Math.sqrt(delta*delta-deltaPointing.scalarProduct(deltaPointing))*0.5f)/meanPointing.absoluteValue());
							float distanceFromMean=(float)Math.tan(aAngle)*meanPointing.absoluteValue();
							tiltVector=tiltVector.mult(distanceFromMean);
							coneAxis=meanPointing.sum(tiltVector).normuj();
							float coneRadM1=meanPointing.absoluteValue()*(float)Math.cos(aAngle);
							coneAxis=coneAxis.mult(coneRadM1);
							// Reflects the first pointing through the cone axis: p1 + 2(axis −
							// p1).
							pointing2Corrected=pointingVectorViewAngle1. sum (coneAxis.subtract(pointingVectorViewAngle1).mult(2f));
							pointing2Corrected.subtract(pointingVectorViewAngle1).absoluteValue();

							// Two unit-circle points symmetric about the x axis at y = ±delta/2.
							// For example, delta 0.6 gives y ±0.3 and x ≈ 0.954.
							pointingFlat1.y = delta*0.5f;
							pointingFlat1.x = (float)Math.sqrt(1-(pointingFlat1.y*pointingFlat1.y));
							pointingFlat2.x = pointingFlat1.x;
							pointingFlat2.y = pointingFlat1.y*-1f;

							parallelVector2=pointing2Corrected.vectorProduct(zenithVector);
							parallelVector2.norm();
							geodeticVector=pointingVectorViewAngle1.vectorProduct(pointing2Corrected);
							geodeticVector.norm();
							gamma1=(float)Math.acos(parallelVector1.scalarProduct(geodeticVector));
							ksisum1=ksi1+gamma1;
							ksisum1=ksisum1-((float)Math.PI);
							pointingFinal1.x = pointingFlat1.x;
							pointingFinal2.x = pointingFlat1.x;
							// Both flat points are rotated about the x axis by ksisum1, which has
							// had π subtracted.
							pointingFinal1.y = pointingFlat1.y*(float)Math.cos(ksisum1)+pointingFlat1.z*(float)Math.sin(ksisum1);
							pointingFinal1.z = pointingFlat1.z*(float)Math.cos(ksisum1)-pointingFlat1.y*(float)Math.sin(ksisum1);
							pointingFinal2.y = pointingFlat2.y*(float)Math.cos(ksisum1)+pointingFlat2.z*(float)Math.sin(ksisum1);
							pointingFinal2.z = pointingFlat2.z*(float)Math.cos(ksisum1)-pointingFlat2.y*(float)Math.sin(ksisum1);
							pointingFinal1=pointingFinal1.mult(10);
							pointingFinal2=pointingFinal2.mult(10);
							// The span between the two points is taken as two thirds of the field.
							// Example: azimuths 20° and 350° give (20 − 350 + 360)·3/2 = 45°
							// horizontally, and a theta difference of 20° gives 30° vertically.
							HorizontalViewAngle=(pointingFinal1.getDegPhi()-pointingFinal2.getDegPhi()+360)*3/2;
							VerticalViewAngle=(pointingFinal2.getDegTheta()-pointingFinal1.getDegTheta())*3/2;
							changeViewAngle();
							sun.setOnCurrentPozition();
							changeAngle=false;
						}
					}



					mEGL.eglSwapBuffers(mGLDisplay, mGLSurface);
					// The swap happens before the unlock, so waiting writers see a finished frame.
					glLock.unlock();
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Releases surfaceCreated if initialization failed before its own signal.
				glCreatedLock.lock();
				glInitialized.signalAll();
				glCreatedLock.unlock();
			} finally {
				if (mEGL != null) cleanupGL();
				mDone = false;
				// After the break at the mDone check, glLock is still held and is released here.
				// Otherwise unlock throws, and the exception is ignored.
				try { glLock.unlock(); }catch(Exception e2){
				}
			}

		}
	}
	/**
	 * width and height fix the measured size. The view angles are in degrees and feed the
	 * projection.
	 */
	public GLsurface(Context context, int width, int height, float hViewAngle, float vViewAngle, boolean isThereGyro, int userOrientation, GlobalState globalStateCache)
	{
		super(context);
		CacheData=globalStateCache;
		deltaPhi=globalStateCache.deltaPhiTotal;

		this.orientation = userOrientation;			
		gyroExists = isThereGyro;
		this.context = context;
		surfaceWidth = width;
		surfaceHeight = height;
		HorizontalViewAngle = hViewAngle;
		VerticalViewAngle = vViewAngle;
		mHolder = getHolder();
		// A translucent format, so the pixels the scene clears to alpha 0 show through.
		mHolder.setFormat(PixelFormat.TRANSPARENT);				//kanal -alfa
		mHolder.addCallback(this);
	}


	/**
	 * With a rotation-vector sensor, readings come at game rate. Otherwise the accelerometer and
	 * magnetometer feed one listener at UI rate, and each reading from either one wakes the
	 * stabilizer.
	 */
	private void registerListeners(){
		sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);					//pobierz sensor managera

		if(gyroExists)
			sm.registerListener(myOrientationListener, sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME); //rejestr sensora rotacji
		else {
			sm.registerListener(mySimpleOrientationListener, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
			sm.registerListener(mySimpleOrientationListener, sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
		}
	}

	/**
	 * One stabilizer thread per view. Later surface creations find it and reuse it. deltas is
	 * reset first because calibration adds to it.
	 */
	private void readAndStabilizeSensor(){
		if(thd==null) {
			thd=new fluidOrientation();
			thd.setName("stabilizacja");
			deltas = 0;
			thd.start();
			thd.calibrate();
		}
	}

	private volatile float[] qValues = new float[16];
	private volatile float[] mValues = new float[16];
	private volatile float[] aValues = new float[16];
	private volatile float[] rotationMatrix = new float[16];
	private volatile float[] landscapeRotationMatrix = new float[16];

	/**
	 * Also resets the filter's velocity and averages, so smoothing restarts from an all-zero
	 * matrix.
	 */
	private void zero_all_matrix(){
		for (int i=0;i<16;i++){
			buforValues[i]=0.0f;
			averageValues[i]=0.0f;
			deltaRotation[i]=0.0f;
			deltaRotationSquared[i]=0.0f;
			velocity[i]=0.0f;
		}
	}

	/**
	 * Azimuth correction in radians, used by correctBfieldSensor on every filter step. It is set
	 * from the global state, changed by setUpDeltaPhi and reloaded by loadCachedHorizon.
	 */
	private volatile float deltaPhi;

	private volatile float[] velocity=new float[16];
	private volatile float[] deltaRotation=new float[16];
	private volatile float[] deltaRotationSquared=new float[16];
	/**
	 * Mean variance from calibration, used as the divisor of the outlier test.
	 */
	private volatile float deltas=0.0f;
	private volatile float[] buforValues=new float[16];
	private volatile float[] forceBuffer=new float[16];
	/**
	 * Same values as the filter's normal-case parameters.
	 */
	private final float dampingM=0.2f;
	private final float stiffnessK=1.5f;
	private final float gainA=1f;
	private final float timeStep=0.1f;
	/**
	 * Returns the shared array itself. A caller that keeps it should clone it, as the draw loop
	 * does.
	 */
	public static float[] getAverageValues() {
		return bcormatrix;
	}

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Both spec arguments are ignored; the view always asks for the size given to the
		// constructor.
		setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
	}
	private int measureWidth(int measureSpec)
	{
		return surfaceWidth;
	}
	private int measureHeight(int measureSpec)
	{
		return surfaceHeight;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The filter restarts from zero with each new surface.
		zero_all_matrix();
		registerListeners();
		// The lock is taken before the thread starts. The GL thread can only signal once await has
		// released the lock, so the signal cannot be missed.
		glCreatedLock.lock();
		try{
			mGLThread = new BasicGLThread(this);
			mGLThread.start();
			glInitialized.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}finally{
			glCreatedLock.unlock();
		}
		// Only the first list of scannedHorizonVectors is replayed, and the call assumes that list
		// exists. glLock is free here because the draw loop is parked in await.
		int pointCount = CacheData.scannedHorizonVectors.get(0).size();
		if(pointCount>0){
			glLock.lock();
			for(int i=0;i<pointCount;i++)
				setHorizonPoint(CacheData.scannedHorizonVectors.get(0).get(i).toFloatArray());
			glLock.unlock();
		}
		readAndStabilizeSensor();
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}	//nie uzywane
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Sets mDone and wakes the draw loop, so it ends and releases EGL. The stabilizing thread
		// stays parked and is reused when the surface is created again.
		GLsurface.setGLThreadStop();
		// Unregistering stops new signals. The stabilizer then stays blocked in await until the
		// next registration or until stop_fluent is set.
		if(gyroExists)
			sm.unregisterListener(myOrientationListener);
		else
			sm.unregisterListener(mySimpleOrientationListener);
		// Wakes the draw loop so it sees mDone and cleans up EGL.
		glLock.lock();
		glNewDraw.signalAll();
		glLock.unlock();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The stabilizer checks stop_fluent after each wake-up, so the signal lets it leave its
		// loop. In filter mode it may run one more step first.
		stop_fluent = true;
		lock.lock();
		notEmpty.signalAll();
		lock.unlock();
	}


	/**
	 * Assigned by the GL thread's run. The static helpers below dereference them, so they need a
	 * surface to have been created first.
	 */
	private static volatile SunSmallGLUT sun;
	private static volatile HorizonSmallGLUT triangle;

	/**
	 * Written and read only on the draw thread, by get_geometry_matrices, the photo-mapping and
	 * calibration steps, and add_touch_3D_point.
	 */
	private volatile float[] projection_matrix=new float[16];
	private volatile float[] model_matrix=new float[16];
	private volatile int[] viewport_vector=new int[4];




	/**
	 * Touch position in view pixels, measured from the top. −1 until the first touch.
	 */
	private volatile int xPos=-1;	
	private volatile int yPos=-1;
	private volatile int surfaceWidth=0;
	private volatile int surfaceHeight=0;
	private volatile float HorizontalViewAngle;
	private volatile float VerticalViewAngle;

	/**
	 * Called from the draw loop, which already holds glLock. The touch is unprojected at window
	 * depth 0.93, between the near plane (0) and far plane (1). y is flipped because OpenGL counts
	 * from the bottom: with viewport height 800, a touch at y 100 becomes 700.
	 */
	private void add_touch_3D_point(){
		glLock.lock();
		float[] dane=new float[4];			//punkt we wspolrzednych sceny odpowiadajacy miejscu dotyku
		GLU.gluUnProject(xPos,(float)viewport_vector[3]-yPos, 0.93f, model_matrix, 0, projection_matrix, 0, viewport_vector, 0, dane, 0);
		for(int i=0;i<3;i++)
			dane[i]=dane[i]/dane[3];
		glLock.unlock();
		setHorizonPoint(dane);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		final int action=event.getAction();
		xPos=(int)event.getX();
		yPos=(int) event.getY();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mGLThread.getmatrix = true;
			CacheData.matrixCalculated =false;
			break;
		case MotionEvent.ACTION_MOVE:
			boolean pending = mGLThread.getmatrix;
			break;
		}
		return true;
	}

	/**
	 * Static, so it stops the latest GL thread. Without a thread it does nothing.
	 */
	public static void setGLThreadStop(){
		if(mGLThread!=null)
			mGLThread.requestStop();
	}

	private static BasicGLThread mGLThread;

	public static void toggleCalibrationOn(float referencePhi){
		mGLThread.startBcalibration(referencePhi);
	}

	public static void toggleCalibrationOff(){
		mGLThread.stopBcalibration();
	}

	/**
	 * Value computed in the last drawn frame, not at the time of the call.
	 */
	public static float getDeltaOfPhi(){
		return mGLThread.getDeltaPhi();
	}

	public float getTotalDeltaOfPhi(){
		return deltaPhi;
	}

	/**
	 * The result appears in photoMappingAngles after the next drawn frame.
	 */
	public void takeAnglesForPhotoMapping(){
		mGLThread.wantAnglesForPhotoMapping=true;
	}
	/**
	 * Each call advances one stage. The third call after a reset (counter 2) captures the second
	 * point, triggers the view-angle computation and hides the calibration buttons.
	 */
	public void newViewAngle(){
		mGLThread.takeViewAngleCalibrationPoint=true;
		mGLThread.changeAngle=true;

		mGLThread.toggleViewAngleCalibration++;
		if(mGLThread.toggleViewAngleCalibration % 3 ==2)
			OrientationPreview.set_hide_view_angle_calibration_buttons(true);
	}
	/**
	 * Callers here invoke it from the draw thread or while holding glLock, so edits do not
	 * interleave with a frame.
	 */
	public static void setHorizonPoint(float[] point){		
		triangle.add_one_point(point,true);
	}
	public static void remove_last_horizon_point(){
		triangle.remove_last_point();
	}
	public static void setSunPoint(float[] point, float hangle, float vangle){
		sun.add_one_point(point, false, triangle, hangle, vangle);
	}
	public void setSunPozition(float y, float z){
		sun.setOnCurrentPozition();
		sun.setPozition(z,y);

	}
	public void hideSunPosiztion(){
		sun.setOffCurrentPozition();
	}
	public static void clearSunTrack(){sun.clear_vectors();}
	public static void correctSunCrossings(){
		sun.correctCrossings(triangle);
	}
	public static List<vector3D> getHorizonVectors(){
		return triangle.get_vectors_order();
	}
	public static void setNewWidth(int x){newWidth=x;}
	public static void setNewHeight(int y){newHeight=y;}
	/**
	 * glLock keeps the clear from happening in the middle of a frame. The cached copy is cleared
	 * after the lock is released.
	 */
	public void clearHorizon(){
		glLock.lock();
		triangle.clear_vectors();
		glLock.unlock();
		CacheData.clearHorizon();
	}
	public void viewAngleCalibration(){
	}
	/**
	 * Replaces the drawn horizon with the cached points. deltaPhi is refreshed from the cache even
	 * when the cache has no points.
	 */
	public void loadCachedHorizon(){
		int pointCount = CacheData.scannedHorizonVectors.get(0).size();
		if(pointCount>0){
			glLock.lock();
			deltaPhi=CacheData.deltaPhiTotal;
			triangle.clear_vectors();
			for(int i=0;i<pointCount;i++)
				setHorizonPoint(CacheData.scannedHorizonVectors.get(0).get(i).toFloatArray());
			glLock.unlock();
		}
		deltaPhi=CacheData.deltaPhiTotal;
	}
	public static int getNewWidth(){return newWidth;}
	public static int getNewHeight(){return newHeight;}
	private static int newWidth;
	private static int newHeight;
	public static void setFinishedSunTrajectory(){
		sun.setFinishedSunTrajectory(triangle);
	}
	/**
	 * Accumulates: two calls with 0.1 give 0.2 more. It takes effect at the next filter step.
	 */
	public void setUpDeltaPhi(float f){
		deltaPhi+=f;
	}
	/**
	 * Does nothing until the stabilizer thread exists.
	 */
	public void cancelFluidOrientationCalculations(){
		if(thd!=null)
			thd.cancelCalculations();
	}
	public void continueFluidOrientationCalculations(){
		if(thd!=null)
			thd.continueCalculations();
	}
	public void hideSunTrack(){
		sun.hideSunTrajectory();
	}
	public void showSunTrack(){
		sun.showSunTrajectory();
	}

	/**
	 * Back to −1, so the next newViewAngle starts again at stage 0.
	 */
	public void resetToggleViewAngleCalibration(){
		mGLThread.toggleViewAngleCalibration=-1;
	}

}
