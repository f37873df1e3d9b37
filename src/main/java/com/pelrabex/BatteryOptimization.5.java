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
	 * The five matrices computed for one roof, or for the extra entry.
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

		/**
		 * One entry per roof plus one extra, captured when the task is built; a later change to
		 * the roof count does not resize it.
		 */
		private int howManyRoofs = CacheData.roofspointingVectors.size() + 1;
		private List<Float> mesuredRoofAreas = new ArrayList<Float>();
		final private double SUNCONSTANT = 135.3;

		private double airMass = 1;
		private float intensity = 0;
		private float intensity_diffuse = 0;
		final private double AIRMASS_F1 = 0.50572;
		final private double AIRMASS_F2 = 96.07995;
		final private double AIRMASS_F3 = -1.6364;
		final private double INTENSITY_F1 = 1;
		private double INTENSITY_F2 = 0.7;
		private double INTENSITY_F3 = 0.678;
		private double A_DIFFUSE = 0;
		private double X_DIFFUSE = 0;
		final private double MY_PI = 3.14159265358979323846;
		final private float FL_PI = (float) 3.14159265358979323846;
		final private double DEG2RAD = ((2.0 * MY_PI) / 360.0);

		private CheckTimeZone malinkovitch = new CheckTimeZone(start.getYear(), 1, 3, 12);
		private float malinkovitchFactor = 0;
		private int malinkovitchDays = 0;
		private List<MatricesWrapper> matrices = new ArrayList<BatteryOptimization.MatricesWrapper>();

		private float total_length_of_rings = 0;

		@Override
		protected void onPreExecute() {
			showProgressDialog();
			for (int i = 0; i < CacheData.roofsAreas.size(); i++) {
				float tmp = (float) CacheData.roofsAreas.get(i);
				mesuredRoofAreas.add(tmp);
			}
			
			// Stays false until onPostExecute has stored all matrices; onCancelled resets it.
			CacheData.matrixCalculated = false;
			// Loads the site parameters into the fields used by the energy formulas, before any
			// calculation runs.
			get_nasa_parameters(CacheData.latitude, CacheData.longitude);
			if (CacheData.matrixGL != null) {
				CacheData.matrixGL.clearEfficiencyMatrixPeriod();
				CacheData.matrixGL.clearEfficiencyMatrixMonths();
			}
			// The lists are emptied here because onPostExecute fills them by index, starting from
			// 0.
			if (CacheData.matrixDirect != null)
				CacheData.matrixDirect.clear();
			else
				CacheData.matrixDirect = new ArrayList<angleEfficiencyMatrix>();
			if (CacheData.matrixObstructionLess != null)
				CacheData.matrixObstructionLess.clear();
			else
				CacheData.matrixObstructionLess = new ArrayList<angleEfficiencyMatrix>();
			if (CacheData.matrixDirectObstructionless != null)
				CacheData.matrixDirectObstructionless.clear();
			else
				CacheData.matrixDirectObstructionless = new ArrayList<angleEfficiencyMatrix>();
			if (CacheData.matrixDiffuse != null)
				CacheData.matrixDiffuse.clear();
			else
				CacheData.matrixDiffuse = new ArrayList<angleEfficiencyMatrix>();
			if (CacheData.matrix != null)
				CacheData.matrix.clear();
			else
				CacheData.matrix = new ArrayList<angleEfficiencyMatrix>();
		}

		private SunSmallGLUT[] drawRings(SunSmallGLUT[] ring_of_sun, HorizonSmallGLUT horizonGLUT) {
			// horizon is projected on polar grid as data png06
			// south 0 and 360 -- phi = 0
			// west 90 -- phi = pi/2;
			// north 180 -- phi = pi;
			// east 270 -- phi=(3/2)*pi
			// but first quadrant on the xy graphics is in the upper right
			// corner, second in the upper left, third in lower left, fourth in
			// lower right -- as to angles in polar coordinates
			float x = 0;
			float y = 0;
			float z = 0;
			float tmp_length_of_rings = 0;
			total_length_of_rings = 0;
			float temp[] = { x, y, z };
			final float r = 10;
			double degTheta = 5;
			// Ring k lies at zenith 5 + 10k degrees.
			for (int ring_nr = 0; ring_nr < ring_of_sun.length; ring_nr++) {
				double myTheta = degTheta * DEG2RAD;
				// Area of one 45 degree sector; at zenith 5 degrees the ring circumference is
				// about 5.48, so the sector is about 0.685.
				float segm_area = (float) ((2 * MY_PI * 10 * Math.sin(myTheta)) * 45.0 / 360.0);
				ring_of_sun[ring_nr].clear_vectors();
				// ring nr is the number of ring of sun trajectories passing
				// from the dome
				for (double i = 0; i <= 360; i += 45) {
					double degPhi = i;
					// 360 is taken as 359 so the ring closes on a point distinct from phi = 0;
					// each ring has nine points.
					if (degPhi >= 360)
						degPhi = 359;
					y = (float) (r * Math.sin(myTheta) * Math.cos(degPhi * DEG2RAD));
					x = (float) (r * Math.sin(myTheta) * Math.sin(degPhi * DEG2RAD));
					z = (float) (r * Math.cos(myTheta));
					temp[0] = x;
					temp[1] = y;
					temp[2] = z;
					// length of segment named "rings"
					tmp_length_of_rings = (float) ((2 * MY_PI * 10 * Math.sin(myTheta)) * degPhi / 360.0);
					ring_of_sun[ring_nr].add_one_point(temp, false, horizonGLUT, tmp_length_of_rings, segm_area);
				}
				// This is the value at phi = 359, almost the whole circumference of the ring.
				total_length_of_rings += tmp_length_of_rings;
				ring_of_sun[ring_nr].correctCrossings(horizonGLUT);
				ring_of_sun[ring_nr].setFinishedSunTrajectory(horizonGLUT);
				degTheta += 10;
			}
			return ring_of_sun;
		}

		private float projection_of_rings_on_the_panel(SunSmallGLUT[] ring_of_sun, vector3D n, boolean EnableBehind) {
			Float length = (float) 0.0;
			for (int drawns = 0; drawns < ring_of_sun.length; drawns++) {

				List<Integer> ring_PointsFrontBehind = ring_of_sun[drawns].getPointsFrontBehind();
				List<vector3D> vectors = ring_of_sun[drawns].get_vectors();
				List<Float> times = ring_of_sun[drawns].getPointsTimes();
				vector3D horizontal_vector;
				Float tmp_length = (float) 0.0;
				// go over all points after sunrise
				for (int i = 0; i < vectors.size() - 1; i++) {
					if ((!ring_PointsFrontBehind.get(i).equals(ring_of_sun[drawns].BEHIND)) || EnableBehind) {
						// calculate the dot product of frontal initial and
						// final position
						Float deltaT = times.get(i + 1) - times.get(i);
						horizontal_vector = vectors.get(i);
						horizontal_vector = horizontal_vector.sum(vectors.get(i + 1));
						// Both points lie on a sphere of radius 10, so half their sum divided by
						// 10 points to the middle of the segment with length close to 1.
						horizontal_vector = horizontal_vector.mult((float) 0.05);

						tmp_length = horizontal_vector.scalarProduct(n);

						tmp_length = tmp_length * deltaT;
					} else
						continue;
					if (tmp_length > 0)
						length = length + tmp_length;
				}
			}
			// drawRings must run first; total_length_of_rings is only set there.
			return length / total_length_of_rings;
		}

		private SunSmallGLUT drawSunTrajectory(SunSmallGLUT ring_of_sun, CheckTimeZone start, double latitude,
				double longitude, HorizonSmallGLUT horizonGLUT) {
			float x = 0;
			float y = 0;
			float z = 0;
			// start is changed in place: its hours are rolled through the day and its date is
			// rolled back by one at the end.
			start.setup_time(start.getYear(), start.getMonth(), start.getDay(), 0);
			Sunpos sp;
			float temp[] = { x, y, z };
			final float r = 10;
			int it = 0;
			// 25 samples, hours 0 to 24; the hour is not rolled after the last one.
			for (it = 0; it < 25; it++) {
				sp = new Sunpos(start.getYear(), start.getMonth(), start.getDay(), start.getTimeDec(),
						start.get_time_zone_offset(), latitude, longitude);
				sp.logSunEphem();
				sp.logSunpos();
				double degTheta = sp.getZenith();
				double degPhi = sp.getAzimuth();
				x = (float) (r * Math.sin(degTheta) * Math.sin(degPhi));
				y = (float) (r * Math.sin(degTheta) * Math.cos(degPhi));
				z = (float) (r * Math.cos(degTheta));
				temp[0] = x;
				temp[1] = y;
				temp[2] = z;
				ring_of_sun.add_one_point(temp, false, horizonGLUT, (float) start.getTimeDec(), (float) 1.0);
				if (it < 24)
					start.roll(Calendar.HOUR_OF_DAY, 1);
			}
			ring_of_sun.correctCrossings(horizonGLUT);
			ring_of_sun.setFinishedSunTrajectory(horizonGLUT);
			start.roll(Calendar.DATE, -1);
			return ring_of_sun;
		}

		/**
		 * Zenith angle is in degrees. Valid only below AIRMASS_F2 (96.08), since a negative base
		 * under Math.pow gives NaN. At 0 the air mass is about 1.0 and intensity about 94.7 with
		 * the default INTENSITY_F2 and INTENSITY_F3; at 90 the air mass is about 37.9.
		 */
		private void energyAfterAtmosphere(float degTheta) {

			// degTheta in degrees

			// airmass as a function of theta
			airMass = 1. / (Math.cos(degTheta * DEG2RAD) + AIRMASS_F1 * Math.pow(AIRMASS_F2 - degTheta, AIRMASS_F3));
			intensity = (float) (SUNCONSTANT * (Math.pow(INTENSITY_F2, Math.pow(airMass, INTENSITY_F3))));
		}

		/**
		 * Scales intensity by a factor between 0.932 and 1.068. Calling it twice for one
		 * energyAfterAtmosphere call applies the factor twice.
		 */
		private void malink(CheckTimeZone now) {
			malinkovitchDays = now.daysAfter(malinkovitch);
			// yearly variation of the sun's intensity, largest at the reference date
			malinkovitchFactor = (float) Math.cos(malinkovitchDays * 2.0f * FL_PI / 365.0f);
			malinkovitchFactor *= 0.068f;
			intensity *= malinkovitchFactor + 1;
		}

		// returns [0] direct + diffuse, [1] diffuse
		private float[] calculateOneDayEnergy(SunSmallGLUT sunTrajectory, SunSmallGLUT[] rings, vector3D n,
				CheckTimeZone actual_time, boolean EnableBehind, Float factorMeasures) {
			// EnableBehind only changes the ring projection; points of the sun path marked BEHIND
			// still give no direct energy.
			Float proj_length = projection_of_rings_on_the_panel(rings, n, EnableBehind);
			List<Float> horizontal_distance = new ArrayList<Float>();
			List<Float> horizontal_time = new ArrayList<Float>();
			List<Float> horizontal_angles = new ArrayList<Float>();
			float tmpAngle;
			float tmp;
			vector3D horizontal_vector;
			List<vector3D> vectors = sunTrajectory.get_vectors();
			List<Float> times = sunTrajectory.getPointsTimes();
			// The last hourly sample of a day can be recorded as 0.0; treating it as 24 keeps the
			// final interval positive.
			if (times.get(times.size() - 1) < 1e-4)
				times.set(times.size() - 1, (float) 24.0);
			List<Integer> SunPointsFrontBehind = sunTrajectory.getPointsFrontBehind();
			Float energy = (float) 0;
			Float energy_diffuse = (float) 0;

			// calculate the energy for time and direction
			// go over all points after sunrise
			for (int i = 0; i < vectors.size() - 1; i++) {
				if (SunPointsFrontBehind.get(i).equals(sunTrajectory.BEHIND)) {
					float before = vectors.get(i).getDegTheta();
					float after = vectors.get(i + 1).getDegTheta();
					if ((before > 90) && (after < 90)) {
						Float deltaT = times.get(i + 1) - times.get(i);
						// Crossing midnight, e.g. 23.5 to 0.5, gives -23, so 24 is added to get a
						// 1 hour step.
						if ((deltaT < -22.0) && (deltaT > -24.0))
							deltaT += 24;
						// Samples are hourly, so any longer gap counts as one hour.
						if (deltaT > 1.01)
							deltaT = (float) 1.0;
						// Only the part of the interval above the horizon counts, by linear
						// interpolation: before 95, after 85, deltaT 1 gives 0.5.
						Float length = deltaT * (90 - after) / (before - after);
						intensity_diffuse = (float) (A_DIFFUSE * 2.0
								* Math.pow(Math.sin((90 - after) * DEG2RAD / 2.0), X_DIFFUSE));
						energy_diffuse += intensity_diffuse * length;
					} else if ((before < 90) && (after > 90)) {
						Float deltaT = times.get(i + 1) - times.get(i);
						if ((deltaT < -22.0) && (deltaT > -24.0))
							deltaT += 24;
						if (deltaT > 1.01)
							deltaT = (float) 1.0;
						Float length = deltaT * (90 - before) / (after - before);
						intensity_diffuse = (float) (A_DIFFUSE * 2.0
								* Math.pow(Math.sin((90 - before) * DEG2RAD / 2.0), X_DIFFUSE));
						energy_diffuse += intensity_diffuse * length;
					} // np. 86 i 86.01
					else if ((before < 90) && (after < 90)) {
						Float deltaT = times.get(i + 1) - times.get(i);
						if ((deltaT < -22.0) && (deltaT > -24.0))
							deltaT += 24;
						if (deltaT > 1.01) {
							deltaT = (float) 1.0;
						}
						horizontal_vector = vectors.get(i);
						horizontal_vector = horizontal_vector.sum(vectors.get(i + 1));
						horizontal_vector = horizontal_vector.mult((float) 0.05);
						intensity_diffuse = (float) (A_DIFFUSE * 2.0 * Math
								.pow(Math.cos(horizontal_vector.getRadTheta()), X_DIFFUSE));
						energy_diffuse += intensity_diffuse * deltaT;
					}
					// e.g. in the morning first point 0.00
					// second 1.00 and third 17:05
				} else {
					// front
					horizontal_vector = vectors.get(i);
					horizontal_vector = horizontal_vector.sum(vectors.get(i + 1));
					horizontal_vector = horizontal_vector.mult((float) 0.05);
					// mnozymy czas na jaki jest przedzial (zmienia sie liniowo)
					// mnozymy moc wiazki
					// mnozymy kosinus kata miedzy panelem a padajaca wiazka
					// get the time!!!
					Float deltaT = times.get(i + 1) - times.get(i);
					if ((deltaT < -22.0) && (deltaT > -24.0))
						deltaT += 24;
					if (deltaT > 1.01) {
						deltaT = (float) 1.0;
					}
					tmpAngle = horizontal_vector.getDegTheta();
					// energyAfterAtmosphere must run before malink, because malink scales the
					// intensity field in place.
					energyAfterAtmosphere(tmpAngle);
					malink(actual_time);
					// Energy is counted only while the sun is in front of the panel; a negative
					// cosine means the sun is behind it and is skipped.
					tmp = deltaT * intensity;
					tmp = tmp * horizontal_vector.scalarProduct(n);
					if (tmp > 0)
						energy += tmp;
					intensity_diffuse = (float) (A_DIFFUSE * 2.0 * Math
							.pow(Math.cos(horizontal_vector.getRadTheta()), X_DIFFUSE));
					energy_diffuse += intensity_diffuse * deltaT;
				}
			}
			// The diffuse sum is weighted by how much of the sky dome the panel sees, from
			// projection_of_rings_on_the_panel.
			energy_diffuse *= proj_length;

			// multiply by the vlaue measured by photodiode at the same time
			return new float[] { (energy + energy_diffuse) * factorMeasures, energy_diffuse * factorMeasures };

		}

		private void calculateOneDayEnergyAngleMatrix(SunSmallGLUT ring_gluts, SunSmallGLUT[] rings,
				angleEfficiencyMatrix matrixWhithHorizon, angleEfficiencyMatrix matrixDiffuse,
				angleEfficiencyMatrix matrixDirect, CheckTimeZone actual_time, Float factorMeasures) {
			vector3D n_int = new vector3D();
			// 19 tilts (0 to 180) by 36 azimuths (0 to 350), 684 orientations per day.
			for (float alphaInitial = 0.0f; alphaInitial < 185.0f; alphaInitial += 10.0f) {
				for (float fiInitial = 0.0f; fiInitial < 355.0f; fiInitial += 10.0f) {
					n_int.setVecFromAngles(alphaInitial, fiInitial);
					float[] oneDayEnergy = calculateOneDayEnergy(ring_gluts, rings, n_int.normuj(), actual_time, false,
							factorMeasures);
					matrixWhithHorizon.addEnergyAtAngle(alphaInitial, fiInitial, oneDayEnergy[0], actual_time);
					matrixDiffuse.addEnergyAtAngle(alphaInitial, fiInitial, oneDayEnergy[1], actual_time);
					// Direct energy is the total minus the diffuse part.
					matrixDirect.addEnergyAtAngle(alphaInitial, fiInitial, oneDayEnergy[0] - oneDayEnergy[1],
							actual_time);
				}
			}
			// The day count is raised once per day, after every orientation has been added.
			matrixWhithHorizon.incremetDaysSummed(actual_time);
			matrixDiffuse.incremetDaysSummed(actual_time);
			matrixDirect.incremetDaysSummed(actual_time);
		}

		private void calculateOneDayEnergyAngleMatrixObstructionless(SunSmallGLUT ring_gluts, SunSmallGLUT[] rings,
				angleEfficiencyMatrix matrixObstructionLess, angleEfficiencyMatrix matrixDirectObstructionless,
				CheckTimeZone actual_time, Float factorMeasures) {
			vector3D n_int = new vector3D();
			for (float alphaInitial = 0.0f; alphaInitial < 185.0f; alphaInitial += 10.0f) {
				for (float fiInitial = 0.0f; fiInitial < 355.0f; fiInitial += 10.0f) {
					n_int.setVecFromAngles(alphaInitial, fiInitial);
					float[] oneDayEnergy = calculateOneDayEnergy(ring_gluts, rings, n_int.normuj(), actual_time, true,
							factorMeasures);
					matrixObstructionLess.addEnergyAtAngle(alphaInitial, fiInitial, oneDayEnergy[0], actual_time);
					matrixDirectObstructionless.addEnergyAtAngle(alphaInitial, fiInitial,
							oneDayEnergy[0] - oneDayEnergy[1], actual_time);
				}
			}
			matrixObstructionLess.incremetDaysSummed(actual_time);
			matrixDirectObstructionless.incremetDaysSummed(actual_time);
		}

		private void get_nasa_parameters(double latitude, double longitude) {
			int i, j;
			// One record per whole degree, 360 per latitude row, four bytes each. For latitude
			// 52.2, longitude 21.0: i = round(141.7) = 142, j = round(200.5) = 201, so the offset
			// is (142*360+201)*4 = 205284 bytes.
			i = (int) Math.round((latitude - 0.5) + 90);
			j = (int) Math.round((longitude - 0.5) + 180);
			AssetManager assetManager = context.getAssets();
			InputStream isF2;
			InputStream isF3;
			InputStream isA;
			InputStream isx;

			try {
				isF2 = assetManager.open("direct_A.par");
				isF3 = assetManager.open("direct_x.par");
				isA = assetManager.open("diffuse_A.par");
				isx = assetManager.open("diffuse_x.par");
				byte buf[] = new byte[4];
				int i1 = 0, i2 = 0, i3 = 0, i4 = 0;
				isF2.skip((i * 360 + j) * 4);
				isF3.skip((i * 360 + j) * 4);
				isA.skip((i * 360 + j) * 4);
				isx.skip((i * 360 + j) * 4);

				isF2.read(buf);
				i1 = buf[0] & 0xff;
				i2 = buf[1] & 0xff;
				i3 = buf[2] & 0xff;
				i4 = buf[3] & 0xff;
				// The four bytes are read high byte first and taken as the raw bits of a float.
				int intb = (int) ((i1 << 24) | (i2 << 16) | (i3 << 8) | i4);
				INTENSITY_F2 = Float.intBitsToFloat(intb);
				isF3.read(buf);
				i1 = buf[0] & 0xff;
				i2 = buf[1] & 0xff;
				i3 = buf[2] & 0xff;
				i4 = buf[3] & 0xff;
				intb = (int) ((i1 << 24) | (i2 << 16) | (i3 << 8) | i4);
				INTENSITY_F3 = Float.intBitsToFloat(intb);
				isA.read(buf);
				i1 = buf[0] & 0xff;
				i2 = buf[1] & 0xff;
				i3 = buf[2] & 0xff;
				i4 = buf[3] & 0xff;
				intb = (int) ((i1 << 24) | (i2 << 16) | (i3 << 8) | i4);
				A_DIFFUSE = Float.intBitsToFloat(intb);
				// Only A_DIFFUSE is scaled by 100 after reading; the other three are used as
				// stored.
				A_DIFFUSE = A_DIFFUSE * 100;
				isx.read(buf);
				i1 = buf[0] & 0xff;
				i2 = buf[1] & 0xff;
				i3 = buf[2] & 0xff;
				i4 = buf[3] & 0xff;
				intb = (int) ((i1 << 24) | (i2 << 16) | (i3 << 8) | i4);
				X_DIFFUSE = Float.intBitsToFloat(intb);

				isF2.close();
				isF3.close();
				isA.close();
				isx.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// after calculating matrices
		@Override
		protected void onPostExecute(List<MatricesWrapper> result) {
			// UI updates are skipped once the activity has stopped, but the results are still
			// stored.
			if (!activityStopped) {
				if (iam.getType().equals("flatplate"))
					mGLSurface.setDrawingCollector(false, panelArrangement);
				else
					mGLSurface.setDrawingCollector(true, panelArrangement);
				closeProgressDialog();
			}
			for (int i = 0; i < howManyRoofs; i++) {
				// result must hold howManyRoofs entries; the last one, at index
				// roofspointingVectors.size(), also feeds the sphere view.
				CacheData.matrix.add(i, result.get(i).matrixWithHorizon);
				CacheData.matrixObstructionLess.add(i, result.get(i).matrixObstructionless);
				CacheData.matrixDiffuse.add(i, result.get(i).matrixDiffuse);
				CacheData.matrixDirect.add(i, result.get(i).matrixDirect);
				CacheData.matrixDirectObstructionless.add(i, result.get(i).matrixDirectObstructionless);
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
			// The sphere view gets a copy, so later changes to glSphereMatrix do not touch the
			// stored list entry.
			glSphereMatrix.copy(result.get(CacheData.roofspointingVectors.size()).matrixWithHorizon);
			CacheData.matrixGL = glSphereMatrix;
			CacheData.matrixGL.setStartDates(start);
			CacheData.matrixGL.setStopDates(stop);
			CacheData.matrixCalculated = true;
			mGLSurface.setMatrix();
			startEnergyReadings();
			mGLSurface.readEnergyMatrix();
			mGLSurface.continueEnergyInterpolation();
			CacheData.buildingRecalculateCGPT = true;
			CacheData.recalculatePanelsPlacement = true;

		}

		@Override
		protected void onCancelled() {
			CacheData.matrixCalculated = false;
			stopEnergyReadings();
			if (!activityStopped)
				closeProgressDialog();
		}

		public CalculateAngleEfficiencyMatrix2(Activity activity) {
			super(activity);
		}
	}

	/**
	 * Same result handling as CalculateAngleEfficiencyMatrix2; the CacheData lists must be empty
	 * when the result arrives, since entries are inserted by index.
	 */
	private class CalculateAngleEfficiencyMatrixIAM2
			extends ThreadTask<List<List<angleEfficiencyMatrix>>, Integer, List<MatricesWrapper>> {

		private int howManyRoofs = CacheData.roofspointingVectors.size() + 1;

		@Override
		protected void onPostExecute(List<MatricesWrapper> result) {
			if (!activityStopped) {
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
			glSphereMatrix.copy(result.get(CacheData.roofspointingVectors.size()).matrixWithHorizon);
			CacheData.matrixGL = glSphereMatrix;
			CacheData.matrixGL.setStartDates(start);
			CacheData.matrixGL.setStopDates(stop);
			CacheData.matrixCalculated = true;
			mGLSurface.setMatrix();
			startEnergyReadings();
			mGLSurface.readEnergyMatrix();
			mGLSurface.continueEnergyInterpolation();
			CacheData.buildingRecalculateCGPT = true;
			CacheData.recalculatePanelsPlacement = true;
		}

		@Override
		protected void onCancelled() {
			CacheData.matrixCalculated = false;
			stopEnergyReadings();
			if (!activityStopped)
				closeProgressDialog();
		}
	}
}
