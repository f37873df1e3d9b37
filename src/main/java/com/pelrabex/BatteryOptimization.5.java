/*
 * Takes the angle-efficiency matrices computed on a background thread, stores them in the shared
 * GlobalState and passes a final sphere matrix to the GL surface. The task's onPostExecute runs
 * once the work is done. It changes the collector drawing only while the activity has not stopped.
 * It then always fills the cache, sets date ranges, marks the matrices as calculated and starts
 * the energy readings and interpolation.
 */
package com.pelrabex;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BatteryOptimization extends FragmentActivity {

	private static IAM iam = null;
	GlobalState CacheData;
	private Context context;
	angleEfficiencyMatrix glSphereMatrix;
	private BatteryOptimizationGLsurface mGLSurface;
	private boolean activityStopped = false;
	private CheckTimeZone start = new CheckTimeZone();
	private CheckTimeZone stop = new CheckTimeZone();
	private int panelArrangement = 0;

	/**
	 * Groups the five matrix variants computed for one result entry, so each list element carries
	 * all of them together.
	 */
	private class MatricesWrapper {
		angleEfficiencyMatrix matrixDiffuse;
		angleEfficiencyMatrix matrixDirect;
		angleEfficiencyMatrix matrixDirectObstructionless;
		angleEfficiencyMatrix matrixObstructionless;
		angleEfficiencyMatrix matrixWithHorizon;
	}

	private class CalculateAngleEfficiencyMatrix2 extends
			ThreadTask<List<List<angleEfficiencyMatrix>>, Integer, List<MatricesWrapper>> {

		// after calculating matrices
		@Override
		protected void onPostExecute(List<MatricesWrapper> result) {
			// UI updates are skipped once the activity has stopped, but the cache below is still
			// filled with the results.
			if (!activityStopped) {
				// A "flatplate" type draws the collector with false; any other type passes true.
				if (iam.getType().equals("flatplate"))
					mGLSurface.setDrawingCollector(false, panelArrangement);
				else
					mGLSurface.setDrawingCollector(true, panelArrangement);
				closeProgressDialog();
			}
			for (int i = 0; i < howManyRoofs; i++) {
				CacheData.matrix.add(i, result.get(i).matrixWithHorizon);
				CacheData.matrixObstructionLess.add(i, result.get(i).matrixObstructionless);
				CacheData.matrixDiffuse.add(i, result.get(i).matrixDiffuse);
				CacheData.matrixDirect.add(i, result.get(i).matrixDirect);
				CacheData.matrixDirectObstructionless.add(i, result.get(i).matrixDirectObstructionless);
				// Each matrix gets the same start and stop dates before the getAngleEnergyPeriod
				// calls below, so those calls use this range.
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
			// The result list has one entry past the roofs. With 3 roof vectors, index 3 is the
			// entry copied into the GL sphere matrix.
			glSphereMatrix.copy(result.get(CacheData.roofspointingVectors.size()).matrixWithHorizon);
			CacheData.matrixGL = glSphereMatrix;
			CacheData.matrixGL.setStartDates(start);
			CacheData.matrixGL.setStopDates(stop);
			CacheData.matrixCalculated = true;
			// This runs after matrixCalculated is set, and before the energy matrix is read and
			// interpolation continues.
			mGLSurface.setMatrix();
			startEnergyReadings();
			mGLSurface.readEnergyMatrix();
			mGLSurface.continueEnergyInterpolation();
			CacheData.buildingRecalculateCGPT = true;
			CacheData.recalculatePanelsPlacement = true;

		}

	}

	private class CalculateAngleEfficiencyMatrixIAM2
			extends ThreadTask<List<List<angleEfficiencyMatrix>>, Integer, List<MatricesWrapper>> {

		/**
		 * One more than the roof count, matching the extra trailing result entry used for the GL
		 * sphere.
		 */
		private int howManyRoofs = CacheData.roofspointingVectors.size() + 1;

	}
}
