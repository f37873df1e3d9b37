package com.pelrabex;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import java.util.List;

public class BatteryOptimization extends FragmentActivity {
	private static IAM iam;

	GlobalState CacheData;

	private Context context;

	private boolean activityStopped = false;
	
	angleEfficiencyMatrix glSphereMatrix;

	private BatteryOptimizationGLsurface mGLSurface;

	private CheckTimeZone start = new CheckTimeZone();
	private CheckTimeZone stop =  new CheckTimeZone();

	private int panelArrangement=0;

	private class CalculateAngleEfficiencyMatrix2  extends ThreadTask< List<List<angleEfficiencyMatrix> >, Integer, List<MatricesWrapper> > {
		/**
		 * One entry per roof plus one extra last entry, which gets panel area 1.0 and is the one
		 * copied into matrixGL after the run.
		 */
		private int howManyRoofs = CacheData.roofspointingVectors.size()+1;		// separate area for every roof
		private List<Float> mesuredRoofAreas = new ArrayList<Float>(); 		
		private List<MatricesWrapper> matrices = new ArrayList<MatricesWrapper>();
		@Override
		protected List<MatricesWrapper> doInBackground(List<List<angleEfficiencyMatrix> >   matricesNonEmpy) {
			matrices.clear();
			for(int i=0; i< howManyRoofs; i++){
				matricesNonEmpy.get(0).get(i).clearEfficiencyMatrixPeriod();
				matricesNonEmpy.get(0).get(i).clearEfficiencyMatrixMonths();
				matricesNonEmpy.get(1).get(i).clearEfficiencyMatrixPeriod();
				matricesNonEmpy.get(1).get(i).clearEfficiencyMatrixMonths();
				matricesNonEmpy.get(2).get(i).clearEfficiencyMatrixPeriod();
				matricesNonEmpy.get(2).get(i).clearEfficiencyMatrixMonths();
				matricesNonEmpy.get(3).get(i).clearEfficiencyMatrixPeriod();
				matricesNonEmpy.get(3).get(i).clearEfficiencyMatrixMonths();
				matricesNonEmpy.get(4).get(i).clearEfficiencyMatrixPeriod();
				matricesNonEmpy.get(4).get(i).clearEfficiencyMatrixMonths();


				SunSmallGLUT sunEphemerides = new SunSmallGLUT( 3.0f,context);
				SunSmallGLUT ring[] = new SunSmallGLUT[9];	// 9 horizontal rings
				for(int j=0; j< 9; j++)
					ring[j] = new SunSmallGLUT(3.0f,context);
				CheckTimeZone sliding_time = new CheckTimeZone();
				CheckTimeZone last = new CheckTimeZone();
				sliding_time.setFirstDayOfYear();
				last.setLastDayOfYear();
				int days_after_simulation_day_zero = last.daysAfter(sliding_time);

				ring=drawRings(ring, matricesNonEmpy.get(0).get(i).getHorizon());

				for(int day=0; day<days_after_simulation_day_zero; day+=7){	//simulation over whole year, with step of per week,
					if(isCancelled())
						return null;
					sunEphemerides.clear_vectors();
					sunEphemerides = drawSunTrajectory( sunEphemerides, sliding_time, matricesNonEmpy.get(0).get(i).getLatitude(), matricesNonEmpy.get(0).get(i).getLongitude(), matricesNonEmpy.get(0).get(i).getHorizon() );


					float pannel_area = 1.0f;
					if(i<howManyRoofs-1)		// separate area for every roof
						pannel_area = mesuredRoofAreas.get(i);

					// run with horizon obstruction
					calculateOneDayEnergyAngleMatrix(sunEphemerides, ring,
							matricesNonEmpy.get(0).get(i),
							matricesNonEmpy.get(2).get(i),
							matricesNonEmpy.get(3).get(i),
							sliding_time, pannel_area);		


					sunEphemerides.clear_vectors();
					sunEphemerides = drawSunTrajectory( sunEphemerides, sliding_time, matricesNonEmpy.get(1).get(i).getLatitude(), matricesNonEmpy.get(1).get(i).getLongitude(), matricesNonEmpy.get(1).get(i).getHorizon() );

					// run without obstruction
					calculateOneDayEnergyAngleMatrixObstructionless(sunEphemerides, ring,
							matricesNonEmpy.get(1).get(i),
							matricesNonEmpy.get(4).get(i),
							sliding_time, pannel_area);				// panel area

					sliding_time.roll( 5, 7);
					// Each roof gets an equal share of 100. With 3 entries, i=1, day=182 and 364
					// days: 33 + 16 = 49, using integer division.
					publishProgress( 100*i/howManyRoofs + (100*day/(howManyRoofs*days_after_simulation_day_zero)) );
				}
				//	one year calculated
				MatricesWrapper mws = new MatricesWrapper();
				mws.matrixWithHorizon = matricesNonEmpy.get(0).get(i);
				mws.matrixObstructionless = matricesNonEmpy.get(1).get(i);
				mws.matrixDiffuse = matricesNonEmpy.get(2).get(i);
				mws.matrixDirect = matricesNonEmpy.get(3).get(i);
				mws.matrixDirectObstructionless=matricesNonEmpy.get(4).get(i);
				// matrices was cleared and i counts up from 0, so inserting at i appends.
				matrices.add(i,mws);

			}
			return matrices;
		}

		@Override
		protected void onProgressUpdate(Integer procentDone){
			// The fragment manager is not touched once the activity has stopped.
			if(!activityStopped) {
				ProgressDialogFragment newFragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
				if (newFragment != null) {
					newFragment.setProgressbar(procentDone);
				}
			}
		}

		@Override
		protected void onPostExecute(List<MatricesWrapper> matrices){
			if(!activityStopped) {
				closeProgressDialog();	
			}
			for(int i=0; i< howManyRoofs; i++){
				// List.add(i, ...) inserts at i and shifts later entries; it does not replace.
				CacheData.matrix.add(i, matrices.get(i).matrixWithHorizon);
				CacheData.matrixObstructionLess.add(i, matrices.get(i).matrixObstructionless);
				CacheData.matrixDiffuse.add(i, matrices.get(i).matrixDiffuse);
				CacheData.matrixDirect.add(i, matrices.get(i).matrixDirect);
				CacheData.matrixDirectObstructionless.add(i,matrices.get(i).matrixDirectObstructionless);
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
				// These follow setStartDates and setStopDates so they see the new period.
				CacheData.matrixObstructionLess.get(i).getAngleEnergyPeriod();
				CacheData.matrix.get(i).getAngleEnergyPeriod();
				CacheData.matrixDirect.get(i).getAngleEnergyPeriod();
			}
			glSphereMatrix.copy(matrices.get(CacheData.roofspointingVectors.size()).matrixWithHorizon );

			CacheData.matrixGL = glSphereMatrix;
			CacheData.matrixGL.setStartDates(start) ;
			CacheData.matrixGL.setStopDates(stop);
			CacheData.matrixCalculated=true;

			mGLSurface.setMatrix();
			BatteryOptimization.startEnergyReadings();
			mGLSurface.readEnergyMatrix();

			// efficiency_for_incidence_angle dereferences iam, so it must be set again before an
			// IAM-based run.
			iam=null;
			CacheData.iam=null;
			Log.i("WYWAL","iam=null");
			panelArrangement=0;
			mGLSurface.setDrawingCollector(false,panelArrangement);
			return;
		}

		@Override
		protected void onCancelled(){
			CacheData.matrixCalculated=false;
			if(!activityStopped) {
				closeProgressDialog();
			}
		}

	}	

	private class MatricesWrapper {
		angleEfficiencyMatrix matrixWithHorizon;
		angleEfficiencyMatrix matrixObstructionless;
		angleEfficiencyMatrix matrixDiffuse;
		angleEfficiencyMatrix matrixDirect;
		angleEfficiencyMatrix matrixDirectObstructionless;
	}


	
	private class CalculateDailyEnergyCurves2 extends ThreadTask< List<TimeEfficiencyCurves> , Integer, List<TimeEfficiencyCurves> > {
		public CalculateDailyEnergyCurves2(Activity activity) {
			super(activity);
		}
		private final double SUNCONSTANT = 135.3;

		private float intensity_diffuse,total_length_of_rings;

		private float nModulesTimesGrossarea=1.0f;
		private double airMass= 1.0;
		private float intensity=0.0f;
		private final double AIRMASS_F1 = 0.50572;
		private final double AIRMASS_F2 = 96.07995;
		private final double AIRMASS_F3 =-1.6364;


		private final double INTENSITY_F1 = 1.0;
		private double INTENSITY_F2 = 0.7;
		private double INTENSITY_F3 = 0.678;

		private double A_DIFFUSE = 0.0;
		private double X_DIFFUSE = 0.0;

		private final double MY_PI = 3.14159265358979323846;
		private final float FL_PI = 3.1415927f;
		private final double DEG2RAD = MY_PI/180.0;
		
		float efficiency_for_incidence_angle(vector3D r, vector3D Norm, vector3D solar1, vector3D solar2, vector3D Dis, float direction, float height){
			// Panel normal far from vertical: the panel axes come from cross products. Reassigning
			// solar1 and solar2 here leaves the caller's vectors untouched, while the other branch
			// changes them through setVecFromAngles.
			if (height>2 && height<178) {
				solar1 = Dis.vectorProduct(Norm);
				solar1.norm();
				solar2 = Norm.vectorProduct(solar1);
				solar2.norm();
			} else {
				// panel close to horizontal: axes taken from the panel direction
				if(direction<(360.0f-(90.0f)))
					solar1.setVecFromAngles( 90.f, direction+90.f);
				else
					solar1.setVecFromAngles( 90.f, direction-270.f);	
				if(height<=90)
					solar2.setVecFromAngles( 90.f-height, direction+180.f);		
				else
					solar2.setVecFromAngles( height-90.0f, direction);		
				solar1.norm();
				solar2.norm();
			}

			return(iam.getIAMvalue( r.scalarProduct(solar1) , r.scalarProduct(solar2), r.scalarProduct(Norm) ) );
		}

		private float projection_of_rings_on_the_panel(SunSmallGLUT ring[], vector3D Norm){
			vector3D temp;
			Float projection = 0.f; 
			for(int r=0; r<ring.length; r++){
				List<Integer> s = ring[r].getPointsFrontBehind();
				List<vector3D> v = ring[r].get_vectors();		// each point of ring
				List<Float> tt = ring[r].getPointsTimes();
				for(int i=0; i<v.size()-1; i++){
					if(s.get(i).equals(ring[r].BEHIND)) continue;	// segment hidden behind the horizon
					Float x = tt.get(i+1) - tt.get(i);
					temp = v.get(i).sum(v.get(i+1));
					temp = temp.mult(0.005f);						// midpoint of the segment, scaled down
					float TMPP = temp.scalarProduct(Norm);
					TMPP*=x;
					if(TMPP>0)projection += TMPP; 
				}
			}
			// total_length_of_rings is set by drawRings, which must run first; before that it is 0
			// and the result is not finite.
			return projection/total_length_of_rings;
		}	


		private float projection_of_rings_on_the_panel_IAM(SunSmallGLUT ring[],vector3D Reflection,vector3D Norm,vector3D solar1,vector3D solar2, float direction, float height){
			vector3D temp;
			Float projection = 0.f;
			for(int r=0; r<ring.length; r++){
				List<Integer> s = ring[r].getPointsFrontBehind();
				List<vector3D> v = ring[r].get_vectors();		// each point of ring
				List<Float> tt = ring[r].getPointsTimes();
				for(int i=0; i<v.size()-1; i++){
					if(s.get(i).equals(ring[r].BEHIND)) continue;	// segment hidden behind the horizon
					float x = tt.get(i+1) - tt.get(i);
					temp = v.get(i).sum(v.get(i+1));
					// Two radius-10 points summed and scaled by 0.05 give a vector of about unit
					// length, for example (0,0,10) twice gives (0,0,1).
					temp = temp.mult(0.05f);						// midpoint of the segment, scaled down
					float TMPP = efficiency_for_incidence_angle( temp, Reflection, Norm, solar1, solar2 ,direction, height);
					TMPP*=x;
					float TMPPnorm = temp.scalarProduct(Reflection);	
					if(TMPPnorm>0)projection += TMPP;
				}
			}
			return projection/total_length_of_rings;
		}	

		private SunSmallGLUT drawSunTrajectory(SunSmallGLUT sunEphemerides, CheckTimeZone sliding_time, double lat, double lng, HorizonSmallGLUT horizon ){		// sunEphemerides keeps ephemerides for all points in time during simulated day
			sliding_time.setup_time( sliding_time.getYear(), sliding_time.getMonth(), sliding_time.getDay(), 0 );
			float r[]=new float[3];
			// Twenty-five hourly points, 0 to 24, so the last segment closes at the following
			// midnight; only 24 rolls are made, and the roll back on field 5 afterwards returns
			// sliding_time to the simulated date for the caller's weekly step.
			for(int h=0; h<25; h++){		// one point per hour of the simulated day
				Sunpos sp = new Sunpos(	 sliding_time.getYear(),
										 sliding_time.getMonth(),
										 sliding_time.getDay(),
										 sliding_time.getTimeDec(),
										 sliding_time.get_time_zone_offset(),
										 lat,
										 lng );
				sp.logSunEphem();
				sp.logSunpos();
				double z=sp.getZenith(), as=sp.getAzimuth();

				// Points lie on a sphere of radius 10 with z toward the zenith; zenith and azimuth
				// go straight into Math.sin, so they must be radians.
				r[0] = (float) (10.0 * Math.sin(z)*Math.sin(as));
				r[1] = (float) (10.0 * Math.sin(z)*Math.cos(as));
				r[2] = (float) (10.0 * Math.cos(z));

				sunEphemerides.add_one_point(r,false, horizon, (float) sliding_time.getTimeDec(), (float) 1 );
				if(h<24)
					sliding_time.roll( 11, 1);
			}	
			sunEphemerides.correctCrossings( horizon );
			sunEphemerides.setFinishedSunTrajectory(horizon);
			sliding_time.roll( 5, -1);

			return sunEphemerides;
		}

		private SunSmallGLUT[] drawRings(SunSmallGLUT[] one_day_ephemerides_ring, HorizonSmallGLUT horizon ){
			float[] r = new float[3];
			float arc1 = 0.f;
			total_length_of_rings = 0.f;
			arc1=0;
			// Ring zeniths run 5, 15, ... 85 degrees, one per ring for 9 rings.
			double start_stopnie_lat_zenith = 5;

			for(int j=0; j< one_day_ephemerides_ring.length; j++ ){
				double sin = Math.sin( start_stopnie_lat_zenith * DEG2RAD );
				// Arc length of one 45-degree step on a ring of radius 10*sin(zenith); at 5
				// degrees about 0.685.
				float dif_rad = (float) (sin * (2 * 10 * MY_PI) * 45 / 360 );
				one_day_ephemerides_ring[j].clear_vectors();
				for(double deg = 0.f; deg <= 360.f; deg+=45.f ){
					// The closing point is clamped to 359 so it does not repeat azimuth 0; the
					// next step, 404, ends the loop.
					if(deg>=360.f)deg=359.f;
					sin = Math.sin( start_stopnie_lat_zenith * DEG2RAD );
					double zenith = start_stopnie_lat_zenith,
					azimuth = deg;
					r[0] = (float) (10.0 * sin*Math.sin(azimuth*DEG2RAD));
					r[1] = (float) (10.0 * sin*Math.cos(azimuth*DEG2RAD));
					r[2] = (float) (10.0 * Math.cos(zenith*DEG2RAD));
					arc1 = (float) (sin * (2 * 10 * MY_PI) * deg / 360.f );
					one_day_ephemerides_ring[j].add_one_point( r, false ,  horizon, arc1, dif_rad );
				}
				// Adds the last arc1, which is 359/360 of this ring's circumference.
				total_length_of_rings += arc1;
				one_day_ephemerides_ring[j].correctCrossings( horizon );
				one_day_ephemerides_ring[j].setFinishedSunTrajectory(horizon);
				start_stopnie_lat_zenith+=10.f;
			}

			return one_day_ephemerides_ring;
		}

		private void energyAfterAtmosphere(float zenith){
			double dZ=(double) zenith;	

			// Zenith is in degrees. At 0 the air mass is about 1.0; at 90 it is about 37.9. From
			// 96.07995 upwards the power of a negative base gives NaN, so callers must stay below
			// that.
			airMass = 1.0 / ( Math.cos( dZ * DEG2RAD ) + AIRMASS_F1 * ( Math.pow( AIRMASS_F2 - dZ , AIRMASS_F3 ) ) );				

			// intensity = 135.3 * 0.7^(airMass^0.678); at air mass 1 this is about 94.7.
			double g = Math.pow(  airMass, INTENSITY_F3 );
			g = Math.pow( INTENSITY_F2 , g );

			intensity= (float) (SUNCONSTANT * g);
		}	// koniec energyAfterAtmosphere

		/**
		 * Built when the task is constructed, from start's year at that moment.
		 */
		private CheckTimeZone malinkovitch = new CheckTimeZone( start.getYear() ,1, 3, 12.0 );

		private float malinkovitchFactor = 0.0f;
		private int malinkovitchDays = 0;
		private void malink( CheckTimeZone sliding ){
			// yearly variation of the sun's intensity, counted from the reference day
			malinkovitchDays=sliding.daysAfter(malinkovitch);
			// Example: 0 days gives 1 + 0.068, so intensity times 1.068; about 182 days gives cos
			// near -1, so times 0.932.
			malinkovitchFactor = (float) Math.cos( (float) malinkovitchDays * (2.0f * FL_PI ) / (365.0f) );
			malinkovitchFactor *= 0.068f;
			// Multiplies the field in place, so it must run exactly once after each
			// energyAfterAtmosphere; a second call compounds the factor.
			intensity *= (1 + malinkovitchFactor) ;
		}

		private void calculateOneDayEnergy(SunSmallGLUT sunEphemerides, SunSmallGLUT ring[], vector3D normal, TimeEfficiencyCurves matr, CheckTimeZone time){
			
			Float intensity_ByRings_Projection = projection_of_rings_on_the_panel( ring, normal );
			
			List<vector3D> v = sunEphemerides.get_vectors();
			List<Float> t = sunEphemerides.getPointsTimes();
			int sizeT=t.size()-1;
			// The midnight point at the end of the day reads 0, so it is moved to 24 to keep times
			// increasing and the last segment's midpoint at 12 to 24 hours, not negative.
			if(t.get(sizeT)<0.0001){
				t.set(sizeT,24.f);
			}			
			List<Integer> s = sunEphemerides.getPointsFrontBehind();
			for(int i=0; i<v.size()-1; i++){
				float xo;

				// If a segment end sits exactly at 90 degrees none of the branches match, and
				// intensity_diffuse keeps its previous value.
				if(s.get(i).equals(sunEphemerides.BEHIND)){ // segment behind the horizon: diffuse light only

					float ht1 = v.get(i).getDegTheta();
					float ht2 = v.get(i+1).getDegTheta();

					// Segment crossing the horizon: the end that is above it is used.
					if(ht1>90.f && ht2<90.f){
						float sinn = 90.f-ht2;
						intensity_diffuse = (float) ( A_DIFFUSE * 2.0 * ( Math.pow( Math.sin( sinn * DEG2RAD / 2.0 ), X_DIFFUSE ) ) );
					} else if(ht1<90.f && ht2>90.f){
						float sinn = 90.f-ht1;
						intensity_diffuse = (float) ( A_DIFFUSE * 2.0 * ( Math.pow( Math.sin( sinn * DEG2RAD / 2.0 ), X_DIFFUSE ) ) );
					} else if(ht1<90.f && ht2<90.f){
						vector3D temp = v.get(i).sum(v.get(i+1)).mult(0.05f);
						intensity_diffuse = (float) ( A_DIFFUSE * 2.0 * (Math.pow( Math.cos( temp.getRadTheta() ), X_DIFFUSE ) ) );
					} else if(ht1>90.f && ht2>90.f){
						intensity_diffuse = 0.f;
					}
					xo = 0.f;
				} else {
					vector3D temp = v.get(i).sum(v.get(i+1)).mult(0.05f);		// position of the sun half way along the arc
					energyAfterAtmosphere( temp.getDegTheta() );
					malink( time );

					xo = temp.scalarProduct(normal) * intensity;
					// A negative product means the sun is behind the panel, so no direct
					// contribution.
					if(xo<0)
						xo=0;
					intensity_diffuse = (float) ( A_DIFFUSE * 2.0 * (Math.pow( Math.cos( temp.getRadTheta() ), X_DIFFUSE ) ) );
				}

				float tmpInt = intensity_diffuse * intensity_ByRings_Projection;

				matr.insertPointIntoList((t.get(i+1)+t.get(i))/2.f,
										 (xo + tmpInt)* matr.getFloatRoofArea(),
										 tmpInt* matr.getFloatRoofArea(),
										 time.getMonth()-1 );
			}
			return;

		}		

	}// koniec CalculateDailyEnergyCurves

}
