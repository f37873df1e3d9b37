/*
 * Computes the solar energy a panel receives over a day, inside an activity that holds a
 * background task for the work. Sun directions are laid out on a dome of radius 10, either as
 * hourly points along one day's path or as fixed rings of sky directions, and a horizon object
 * tags each point as in front of or behind it. Direct energy per segment comes from air-mass
 * attenuation with a yearly cosine correction, and diffuse energy from a per-location power law
 * weighted by a ring projection. Results are scaled by roof area and filed per month, with an IAM
 * variant that weights direct light by incidence angle.
 */
package com.pelrabex;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BatteryOptimization extends FragmentActivity {

	/**
	 * Static, so every instance of the activity and every task share it;
	 * efficiency_for_incidence_angle reads it, so it must be set before any IAM calculation runs.
	 */
	private static IAM iam;
	CalculateAngleEfficiencyMatrix2 CAEM;
	CalculateAngleEfficiencyMatrixIAM2 CAEMIAM;
	private Context context;

	/**
	 * Created with the activity; its year fixes the reference date that the intensity correction
	 * counts days from.
	 */
	private CheckTimeZone start = new CheckTimeZone();
	/**
	 * One IAM entry: its number, manufacturer and trade element name.
	 */
	private class IAMDescriptions {
		private int number;
		private String manufacturer;
		private String tradeelementname;

		IAMDescriptions(int number, String manufacturer, String tradeelementname) {
			this.number = number;
			this.manufacturer = manufacturer;
			this.tradeelementname = tradeelementname;
		}

		/**
		 * Widens the stored int to long.
		 */
		long get_number() {
			return number;
		}

		String get_manufacturer() {
			return manufacturer;
		}

		String get_ten() {
			return tradeelementname;
		}

	}

	// Calculates the daily energy curves of the panel
	private class CalculateDailyEnergyCurves extends AsyncTask<List<TimeEfficiencyCurves>, Integer, List<TimeEfficiencyCurves>> {
		private final double SUNCONSTANT = 135.3;

		private float nModulesTimesGrossarea = 1.0f;
		/**
		 * airMass and intensity are overwritten by energyAfterAtmosphere and then scaled in place
		 * by malink, and intensity_diffuse carries over between segments, so one task instance
		 * holds per-segment state and computes one curve at a time.
		 */
		private double airMass = 1;
		private float intensity = 0.0f;
		private float intensity_diffuse = 0.0f;
		private final double AIRMASS_F1 = 0.50572;
		private final double AIRMASS_F2 = 96.07995;
		private final double AIRMASS_F3 = -1.6364;
		private final double INTENSITY_F1 = 1.0;
		/**
		 * Base and exponent of the direct attenuation; get_nasa_parameters replaces both, along
		 * with A_DIFFUSE and X_DIFFUSE, for the chosen location.
		 */
		private double INTENSITY_F2 = 0.7;
		private double INTENSITY_F3 = 0.678;
		/**
		 * Zero until loaded, so without per-location data every diffuse term is zero.
		 */
		private double A_DIFFUSE = 0.0;
		private double X_DIFFUSE = 0.0;
		/**
		 * Set by drawRings and used as the divisor of both ring projections, so drawRings must run
		 * before either of them.
		 */
		private float total_length_of_rings;

		private final double MY_PI  = 3.14159265358979323846 ; //3,1415926535897932384626433832795
		private final float FL_PI = (float) MY_PI;

		private final double DEG2RAD = MY_PI / 180.0;

		private CheckTimeZone malinkovitch;
		private float malinkovitchFactor;
		private int malinkovitchDays;

		/**
		 * Builds the reference date in the year of the activity's start date and clears the
		 * correction state.
		 */
		private CalculateDailyEnergyCurves() {
			malinkovitch = new CheckTimeZone(start.getYear(), 1, 3, 12.0);
			malinkovitchFactor = 0.0f;
			malinkovitchDays = 0;
            nModulesTimesGrossarea = 1.0f;
		}

		/**
		 * Rebuilds each ring as a circle of points on the radius-10 dome at one polar angle,
		 * starting at 5 degrees and growing by 10 per ring, so three rings sit at 5, 15 and 25
		 * degrees. Each point's time is its arc length along the ring.
		 */
		private SunSmallGLUT [] drawRings(SunSmallGLUT [] rings, HorizonSmallGLUT horizonGl)
		{
			float [] one_point;
			one_point = new float [3];
			total_length_of_rings = 0.0f;
			double angle_step_deg = 5.0; //distance between trajectories of the sun on the sky dome
			double angle_step = 45.0; //points on the one trajectory in the sky
			double local_angle_step = 0.0;
			float length_interval = 0.0f;
			float temp_length = 0.0f;


			for(int i = 0; i < rings.length; i++)
			{
				int sun_radius = 10;

				local_angle_step = angle_step_deg * DEG2RAD;

				// Arc length of one 45-degree step on this ring; at 5 degrees it is
				// sin(5°)·2π·10·45/360 ≈ 0.68.
				length_interval = (float)(Math.sin(local_angle_step) * (2.0 * MY_PI * sun_radius) * angle_step / 360.0);

				// Drops points from any earlier call so the rings can be reused.
				rings[i].clear_vectors();

				// j runs 0, 45, ..., 315, then 360 is clamped to 359 and the next step to 404 ends
				// the loop, giving nine points with the last just short of closing the circle.
				for (double j = 0; j <= 360.0; j += angle_step) {
					if (j >= 360.0) {
						j = 359.0;
					}

					one_point[0] = (float)(sun_radius * Math.sin(local_angle_step) * Math.sin(j * DEG2RAD));
					one_point[1] = (float)(sun_radius * Math.sin(local_angle_step) * Math.cos(j * DEG2RAD));
					one_point[2] = (float)(sun_radius * Math.cos(local_angle_step));
					temp_length = (float)(Math.sin(local_angle_step) * (2.0 * MY_PI * sun_radius) * j / 360.0);
					rings[i].add_one_point(one_point, false, horizonGl, temp_length, length_interval);
				}

				// Only the last point's arc length, taken at 359 degrees, is added for the ring.
				total_length_of_rings += temp_length;

				rings[i].correctCrossings(horizonGl);
				rings[i].setFinishedSunTrajectory(horizonGl);
				angle_step_deg += 10.0;
			}

			return rings;
		}

		/**
		 * Builds a panel frame of tangent, binormal and normal, then asks iam for the efficiency
		 * from the ray's three components in that frame.
		 */
		float efficiency_for_incidence_angle (vector3D sunray, vector3D normal, vector3D tengent, vector3D binormal, vector3D polar_normal, float azimuth, float tilt) {
			// for a nearly horizontal panel the cross product with the vertical vanishes, so the axes come from the angles
			if(!(tilt > 2.0f && tilt < 178.0f)) {
				// Both branches place the tangent 90 degrees of azimuth past the panel; for
				// azimuth 300 the second gives 30 rather than 390.
				if (azimuth < 270.0f) {
					tengent.setVecFromAngles(90.0f, 90.0f + azimuth);
				} else {
					tengent.setVecFromAngles(90.0f, -270.0f + azimuth);
				}

				// Above 90 degrees of tilt the binormal switches to the panel's own azimuth with
				// the complementary elevation.
				if (tilt <= 90.0f) {
					binormal.setVecFromAngles(90.0f - tilt, 180.0f + azimuth);
				} else {
					binormal.setVecFromAngles(-90.0f + tilt, azimuth);
				}

				// norm tengent vector
				tengent.norm();
				//norm binormal vector
				binormal.norm();
			} else {
				// Here the parameters are reassigned, so the caller's tangent and binormal objects
				// are not updated; only this local frame reaches getIAMvalue.
				tengent = polar_normal.vectorProduct(normal);
				//norm tengent vector
				tengent.norm();
				binormal = normal.vectorProduct(tengent);
				binormal.norm();
			}
			return iam.getIAMvalue(sunray.scalarProduct(tengent), sunray.scalarProduct(binormal), sunray.scalarProduct(normal));
		}

		/**
		 * Time-weighted sum of positive scalar products between the panel normal and each ring
		 * segment's midpoint, skipping segments whose first point is behind the horizon, divided
		 * by total_length_of_rings; calculateOneDayEnergy uses it to weight diffuse light.
		 */
		private float projection_of_rings_on_the_panel (SunSmallGLUT [] rings, vector3D normal)
		{
			Float total = 0.0f;
			float time_interval = 0;

			for(int i = 0; i < rings.length; i++)
			{
				List < Integer > sun_ray_front_behind = rings[i].getPointsFrontBehind();
				List < vector3D > sun_ray = rings[i].get_vectors();
				List < Float > time_for_rays = rings[i].getPointsTimes();

				for (int j = 0; j < sun_ray.size() - 1; j++) {
					if (!sun_ray_front_behind.get(j).equals(rings[i].BEHIND)) {
						time_interval = time_for_rays.get(j + 1) - time_for_rays.get(j);
						// Summing two radius-10 points and scaling by 0.005 gives a midpoint of
						// about length 0.1; time_interval here is the ring arc length between the
						// points.
						float tmpfloat = sun_ray.get(j).sum(sun_ray.get(j + 1)).mult(0.005f).scalarProduct(normal) * time_interval;
						if (tmpfloat > 0)
							total += tmpfloat;
					}
				}
			}

			return total / total_length_of_rings;
		}

		/**
		 * Same walk as projection_of_rings_on_the_panel, but each facing segment adds its IAM
		 * efficiency instead of the scalar product, and the facing test is made on the scaled
		 * midpoint.
		 */
		private float projection_of_rings_on_the_panel_IAM (SunSmallGLUT [] rings, vector3D normal, vector3D tengent, vector3D binormal, vector3D polar_normal, float azimuth, float tilt)
		{
			Float total = 0.0f;
			float time_interval = 0;

			for(int i = 0; i < rings.length; i++)
			{
				List < Integer > sun_ray_front_behind = rings[i].getPointsFrontBehind();
				List < vector3D > sun_ray = rings[i].get_vectors();
				List < Float > time_for_rays = rings[i].getPointsTimes();

				for (int j = 0; j < sun_ray.size() - 1; j++) {
					if (!sun_ray_front_behind.get(j).equals(rings[i].BEHIND)) {
						time_interval = time_for_rays.get(j + 1) - time_for_rays.get(j);
						vector3D a = sun_ray.get(j).sum(sun_ray.get(j + 1));
						// 0.05 brings the sum of two radius-10 points back to about unit length.
						a = a.mult(0.05f);
						float tmpfloat = time_interval * efficiency_for_incidence_angle(a, normal, tengent, binormal, polar_normal, azimuth, tilt);
						if (a.scalarProduct(normal) > 0)
							total += tmpfloat;
					}
				}
			}

			return total / total_length_of_rings;
		}

		/**
		 * Fills a trajectory with 25 hourly sun positions from midnight of the iterator's date,
		 * turning zenith and azimuth (used as radians by Math.sin) into points on the radius-10
		 * dome tagged with the decimal hour.
		 */
		private SunSmallGLUT drawSunTrajectory (SunSmallGLUT sunTrajectory,
				CheckTimeZone month_curve_iterator, double latitude,
				double longitude,
				HorizonSmallGLUT horizonGl)
		{
			Sunpos sunpos;

			month_curve_iterator.setup_time(
					month_curve_iterator.getYear(),
					month_curve_iterator.getMonth(),
					month_curve_iterator.getDay(),
					0);

			int sun_radius = 10;
			float[] one_point = new float[3];

			for (int hour = 0; hour < 25; hour++) {

				sunpos = new Sunpos(month_curve_iterator.getYear(),
						month_curve_iterator.getMonth(),
						month_curve_iterator.getDay(),
						month_curve_iterator.getTimeDec(),
						month_curve_iterator.get_time_zone_offset(),
						latitude,
						longitude);

				sunpos.logSunEphem();

				sunpos.logSunpos();

				double zenith = sunpos.getZenith();

				double azimuth = sunpos.getAzimuth();

				one_point[0] = (float)(Math.sin(zenith) * sun_radius * Math.sin(azimuth));
				one_point[1] = (float)(Math.sin(zenith) * sun_radius * Math.cos(azimuth));
				one_point[2] = (float)(Math.cos(zenith) * sun_radius);

				sunTrajectory.add_one_point(one_point, false, horizonGl, (float)month_curve_iterator.getTimeDec(), 1.0f);

				// No roll follows the 25th point, so exactly 24 hourly steps are taken.
				if(hour<24)
					month_curve_iterator.roll(11, 1);
			}

			sunTrajectory.correctCrossings(horizonGl);
			sunTrajectory.setFinishedSunTrajectory(horizonGl);
			month_curve_iterator.roll(5, -1); // one day back

			return sunTrajectory;
		}

		/**
		 * Sets airMass from the zenith angle in degrees and intensity as
		 * SUNCONSTANT·F2^(airMass^F3); at zenith 0 the air mass is about 0.9997, giving about 94.7
		 * with the defaults 0.7 and 0.678. The formula holds only below 96.07995 degrees, where
		 * the power's base stays positive.
		 */
		private void energyAfterAtmosphere (float sun_rad)
		{
			airMass = 1 / (Math.cos(sun_rad * DEG2RAD) + AIRMASS_F1 * Math.pow((AIRMASS_F2 - sun_rad) , AIRMASS_F3));

			intensity =  (float) (SUNCONSTANT * Math.pow(INTENSITY_F2, Math.pow(airMass, INTENSITY_F3)) );
		}

		/**
		 * Scales intensity in place, so each call must follow a fresh energyAfterAtmosphere call
		 * or the factor would compound.
		 */
		private void malink(CheckTimeZone month_curve_iterator)
		{
			// yearly correction of the intensity, counted in days after the reference date
			malinkovitchDays = month_curve_iterator.daysAfter(malinkovitch);

			// Ranges over ±6.8%: 0 days gives ×1.068, about 182 days gives about ×0.932.
			malinkovitchFactor = (float)Math.cos(2*FL_PI*malinkovitchDays/365.0f) * 0.068f;
			intensity = (malinkovitchFactor + 1.0f)*intensity;
		}

		/**
		 * Walks consecutive points of one day's trajectory; each segment becomes one slot at its
		 * midpoint hour holding direct plus diffuse energy, filed under the zero-based month of
		 * curve_iterator. rings must already hold drawRings output.
		 */
		private void calculateOneDayEnergy (SunSmallGLUT dailyCurve, SunSmallGLUT [] rings, vector3D panelNormal, TimeEfficiencyCurves oneDayEnergyCurve, CheckTimeZone curve_iterator) {
			Float sun_ray_projection = projection_of_rings_on_the_panel(rings, panelNormal);

			List <Float> energy_per_time_slot;
			List <Float> diffuse_energy_per_time_slot;
			List <Float> time_slot;
			energy_per_time_slot = new ArrayList<Float>();
			diffuse_energy_per_time_slot = new ArrayList<Float>();
			time_slot = new ArrayList<Float>();
			List < vector3D > sun_ray = dailyCurve.get_vectors();
			List < Float > time_for_rays = dailyCurve.getPointsTimes();
			// The final hourly point can carry time 0; setting it to 24 keeps the last interval
			// positive.
			if(time_for_rays.get(time_for_rays.size()-1) < 0.0001)
				time_for_rays.set(time_for_rays.size()-1, 24.0f);
			List < Integer > sun_ray_front_behind = dailyCurve.getPointsFrontBehind();

			Float time_interval = 0.0f;

			for (int j = 0; j < sun_ray.size() - 1; j++)
			{
				float total = 0.0f;
				float direct_energy;

				// Segments starting behind the horizon get only diffuse light, chosen by where the
				// two points' polar angles lie relative to 90 degrees; a point exactly at 90
				// matches no branch, so intensity_diffuse keeps the previous segment's value.
				if(sun_ray_front_behind.get(j).equals(dailyCurve.BEHIND)) {
					float a_sun_rad = sun_ray.get(j).getDegTheta();
					float b_sun_rad = sun_ray.get(j + 1).getDegTheta();
					if (a_sun_rad > 90.0 && b_sun_rad < 90.0) {
						time_interval = time_for_rays.get(j + 1) - time_for_rays.get(j);
						// delta is how far above the horizon the visible point sits; with b at 80
						// degrees delta is 10 and the base becomes sin(5°) ≈ 0.087.
						float delta = 90.0f - b_sun_rad;
						float u = time_interval * delta / (a_sun_rad - b_sun_rad);
						intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow(Math.sin( (DEG2RAD * delta) /2), X_DIFFUSE));
					} else if (a_sun_rad < 90.0 && b_sun_rad > 90.0) {
						time_interval = time_for_rays.get(j + 1) - time_for_rays.get(j);
						float delta = 90.0f - a_sun_rad;
						float u = time_interval * delta / (b_sun_rad - a_sun_rad);
						intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow(Math.sin( (DEG2RAD * delta) /2), X_DIFFUSE));
					} else if (a_sun_rad < 90.0 && b_sun_rad < 90.0) {
						time_interval = time_for_rays.get(j + 1) - time_for_rays.get(j);
						vector3D a = sun_ray.get(j).sum(sun_ray.get(j + 1));
						a = a.mult(0.05f);
						intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow( Math.cos(a.getRadTheta()), X_DIFFUSE));
					} else if (a_sun_rad > 90.0 && b_sun_rad > 90.0)
					{
						intensity_diffuse = 0.0f;
					}
					direct_energy = 0.0f;
				} else {
					// The midpoint is scaled to about unit length, so its scalar product is the
					// cosine of incidence times the length of panelNormal.
					vector3D a = sun_ray.get(j).sum(sun_ray.get(j + 1));
					a = a.mult(0.05f);
					energyAfterAtmosphere(a.getDegTheta());
					// Order matters: malink scales the intensity just computed.
					malink(curve_iterator);
					direct_energy = a.scalarProduct(panelNormal) * intensity;

					if (direct_energy < 0)
						direct_energy = 0;

					intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow(Math.cos(a.getRadTheta()), X_DIFFUSE));
				}

				// Diffuse light uses the sky projection computed once for the whole day.
				float diffuse_energy = intensity_diffuse * sun_ray_projection;
				total += direct_energy + diffuse_energy;
				energy_per_time_slot.add(total);
				diffuse_energy_per_time_slot.add(diffuse_energy);
				time_slot.add((time_for_rays.get(j + 1) + time_for_rays.get(j))/2.0f);
			}

			for (int k = 0; k < time_slot.size(); k++) {
				// Energies are multiplied by the roof area at insertion; months are stored from 0.
				oneDayEnergyCurve.insertPointIntoList(time_slot.get(k), energy_per_time_slot.get(k)*oneDayEnergyCurve.getFloatRoofArea(), diffuse_energy_per_time_slot.get(k)*oneDayEnergyCurve.getFloatRoofArea(), curve_iterator.getMonth() - 1);
			}
		}

		/**
		 * Variant of calculateOneDayEnergy where direct light is the IAM efficiency of the
		 * normalized midpoint times intensity and 10, zeroed when the midpoint faces away, and the
		 * diffuse weight comes from the IAM ring projection.
		 */
		private void calculateOneDayEnergyIAM (SunSmallGLUT dailyCurve, SunSmallGLUT [] rings, vector3D panelNormal, TimeEfficiencyCurves oneDayEnergyCurve, CheckTimeZone curve_iterator) {
			List <Float> energy_per_time_slot;
			List <Float> diffuse_energy_per_time_slot;
			List <Float> time_slot;
			energy_per_time_slot = new ArrayList<Float>();
			diffuse_energy_per_time_slot = new ArrayList<Float>();
			time_slot = new ArrayList<Float>();
			List < vector3D > sun_ray = dailyCurve.get_vectors();
			List < Float > time_for_rays = dailyCurve.getPointsTimes();
			if(time_for_rays.get(time_for_rays.size()-1) < 0.0001)
				time_for_rays.set(time_for_rays.size()-1, 24.0f);
			List < Integer > sun_ray_front_behind = dailyCurve.getPointsFrontBehind();

			Float time_interval = 0.0f;
			vector3D body_normal = panelNormal;
			// The normalized normal feeds the frame, while azimuth and tilt come from the raw
			// panelNormal.
			body_normal = body_normal.normuj();
			vector3D tengent = new vector3D();
			vector3D binormal = new vector3D();
			vector3D polar_normal = new vector3D(0.0f, 0.0f, 1.0f);

			float azimuth = panelNormal.getDegPhi();
			float tilt = panelNormal.getDegTheta();
			// tengent and binormal are scratch vectors passed through every efficiency call.
			Float sun_ray_projection = projection_of_rings_on_the_panel_IAM(rings, body_normal, tengent, binormal, polar_normal, azimuth, tilt);

			for (int j = 0; j < sun_ray.size() - 1; j++)
			{
				float total = 0.0f;
				float direct_energy;
				if(sun_ray_front_behind.get(j).equals(dailyCurve.BEHIND)) {
					float a_sun_rad = sun_ray.get(j).getDegTheta();
					float b_sun_rad = sun_ray.get(j + 1).getDegTheta();
					if (a_sun_rad > 90.0 && b_sun_rad < 90.0) {
						float delta = 90.0f - b_sun_rad;
						intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow(Math.sin( (DEG2RAD * delta) /2), X_DIFFUSE));
					} else if (a_sun_rad < 90.0 && b_sun_rad > 90.0) {
						float delta = 90.0f - a_sun_rad;
						intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow(Math.sin( (DEG2RAD * delta) /2), X_DIFFUSE));
					} else if (a_sun_rad < 90.0 && b_sun_rad < 90.0) {
						vector3D a = sun_ray.get(j).sum(sun_ray.get(j + 1));
						a = a.mult(0.05f);
						intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow( Math.cos(a.getRadTheta()), X_DIFFUSE));
					} else if (a_sun_rad > 90.0 && b_sun_rad > 90.0) {
						intensity_diffuse = 0.0f;
					}
					direct_energy = 0.0f;
				} else {
					vector3D a = sun_ray.get(j).sum(sun_ray.get(j + 1));
					// Normalized here, not scaled by 0.05 as in the plain version, because the IAM
					// lookup takes direction components.
					a.norm();
					energyAfterAtmosphere(a.getDegTheta());
					malink(curve_iterator);
					direct_energy = efficiency_for_incidence_angle(a, body_normal, tengent, binormal, polar_normal, azimuth, tilt) * intensity;
					direct_energy = direct_energy * 10.0f;

					// Facing is tested against the raw panelNormal; the efficiency lookup does not
					// itself exclude rays from behind.
					if (a.scalarProduct(panelNormal) < 0)
						direct_energy = 0;

					intensity_diffuse = (float) (A_DIFFUSE * 2 * Math.pow(Math.cos(a.getRadTheta()), X_DIFFUSE));
				}

				float diffuse_energy = intensity_diffuse * sun_ray_projection;
				total += direct_energy + diffuse_energy;
				energy_per_time_slot.add(total);
				diffuse_energy_per_time_slot.add(diffuse_energy);
				time_slot.add((time_for_rays.get(j + 1) + time_for_rays.get(j))/2.0f);
			}

			for (int k = 0; k < time_slot.size(); k++) {
				oneDayEnergyCurve.insertPointIntoList(time_slot.get(k), energy_per_time_slot.get(k)*oneDayEnergyCurve.getFloatRoofArea(), diffuse_energy_per_time_slot.get(k)*oneDayEnergyCurve.getFloatRoofArea(), curve_iterator.getMonth() - 1);
			}
		}

		/**
		 * Reads four per-location values from binary assets by one-degree cell and overwrites this
		 * task's attenuation and diffuse parameters. For latitude 45.3 and longitude 14.5 the
		 * indexes are 135 and 194, so each stream skips (135·360+194)·4 = 195176 bytes.
		 */
		private void get_nasa_parameters (double latitude, double longitude)
		{
			int latIndex = (int)Math.round(latitude - 0.5 + 90 );
			int lonIndex = (int)Math.round(longitude - 0.5 + 180);

			// Depends on the activity's context field being set.
			AssetManager assetManager = context.getAssets();
			InputStream directA, directX, diffuseA, diffuseX;
			try {
				directA = assetManager.open("direct_A.par");
				directX = assetManager.open("direct_x.par");
				diffuseA = assetManager.open("diffuse_A.par");
				diffuseX = assetManager.open("diffuse_x.par");
				byte b[] = new byte[4];
				// one big-endian float per degree cell, 360 cells per latitude row
				long skipCount = (latIndex * 360 + lonIndex) * 4;

				directA.skip(skipCount);
				directX.skip(skipCount);
				diffuseA.skip(skipCount);
				diffuseX.skip(skipCount);

				directA.read(b);
				INTENSITY_F2 = Float.intBitsToFloat((
						(b[0] & 0xFF) << 24) |
						((b[1] & 0xFF) << 16) |
						((b[2] & 0xFF) << 8) |
						(b[3] & 0xFF));

				directX.read(b);
				INTENSITY_F3 = Float.intBitsToFloat((
						(b[0] & 0xFF) << 24) |
						((b[1] & 0xFF) << 16) |
						((b[2] & 0xFF) << 8) |
						(b[3] & 0xFF));

				diffuseA.read(b);
				A_DIFFUSE = Float.intBitsToFloat((
						(b[0] & 0xFF) << 24) |
						((b[1] & 0xFF) << 16) |
						((b[2] & 0xFF) << 8) |
						(b[3] & 0xFF))*1000.0;

				diffuseX.read(b);
				X_DIFFUSE = Float.intBitsToFloat((
						(b[0] & 0xFF) << 24) |
						((b[1] & 0xFF) << 16) |
						((b[2] & 0xFF) << 8) |
						(b[3] & 0xFF));

				directA.close();
				directX.close();
				diffuseA.close();
				diffuseX.close();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Formats each point as [polar angle, azimuth, time, front/behind tag], separated by
		 * spaces.
		 */
		private String sunTrajectoryToString(SunSmallGLUT tmpSun) {
			StringBuilder tmpStringBuilder = new StringBuilder();
			for(int i = 0; i < tmpSun.get_vectors().size(); i++) {
				tmpStringBuilder.append("[");
				tmpStringBuilder.append(Float.toString(tmpSun.get_vectors().get(i).getDegTheta()));
				tmpStringBuilder.append(",");
				tmpStringBuilder.append(Float.toString(tmpSun.get_vectors().get(i).getDegAzimuth()));
				tmpStringBuilder.append(",");
				tmpStringBuilder.append(Float.toString(tmpSun.getPointsTimes().get(i)));
				tmpStringBuilder.append(",");
				tmpStringBuilder.append(Integer.toString(tmpSun.getPointsFrontBehind().get(i)));
				tmpStringBuilder.append("] ");
			}

			return tmpStringBuilder.toString();
		}

	}

}
