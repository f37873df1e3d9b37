/*
 * Keeps, for one roof surface or for a sum of several, twelve monthly daily curves of (time,
 * energy) points, direct and diffuse, plus 13-slot energy arrays where slots 0 to 11 are January
 * to December and slot 12 is the whole period. The single-roof constructor reads start and stop
 * times, areas and averaged maxima from the shared GlobalState lists at one roof index. The
 * summing constructor merges other instances' curves by piecewise-linear interpolation and sums
 * their energies. The nested finder reads the energy for the pointing direction by intersecting a
 * vertical line with a triangulated 10-degree theta/phi grid. setMeasuredModulesArea rescales
 * every maximum by the module-to-roof area fraction.
 */
package com.pelrabex;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

class TimeEfficiencyCurves {
	private HorizonSmallGLUT horizon;
	private List<List<PointF>> monthLists;	// from 0 to 11 - Jan to Dec
	private List<List<PointF>> monthListsDiffuse;
	private double  latitude;
	private double  longitude;
	private vector3D pointingVector;
	private int howManyModules = 0;
	/**
	 * Slot layout is 0 to 11 for the months and 12 for the whole period, as getAveragePeriodEnergy
	 * reads slot 12.
	 */
	private float[] dailyEnergies;
	private float[] dailyEnergiesDiffuse;
	/**
	 * Averaged maxima from the matrices, times pvAreaOverRoofAreaScalingFactor; setDailyEnergies
	 * can raise a slot so that it is never below the matching daily energy.
	 */
	private float[] dailyMaxTotalEnergies;
	private GlobalState CacheData;
	private boolean curveFromSingleRoofSurface = true;	// energies are summed up from several roofs' matrices when curveFromSingleRoofSurface=false
	/**
	 * In summed mode, methods read the CacheData matrices 0 to howManyRoofsSummed-1 by position,
	 * not the indices of the roofs whose curves were summed.
	 */
	private int howManyRoofsSummed = 1;
	private int whichRoof = 0;
	private Float measuredRoofArea;
	/**
	 * Each roof's points end with "<>". A "#" separates the unselected roofs, which come first,
	 * from the selected one; the string is "NO" when no roof is drawn.
	 */
	private String roofDrawingString = "";
	private Float pvAreaOverRoofAreaScalingFactor;
	private CheckTimeZone startTime;
	private CheckTimeZone stopTime;

	/**
	 * index must be valid in abcdRoofs, matrix, matrixObstructionLess, matrixDirect and in
	 * howManyModulesOnRoof or roofsAreas, depending on which branch below runs.
	 */
	TimeEfficiencyCurves(List<vector3D> horizonVector, double Latitude, double Longitude, vector3D vector, GlobalState userCacheData, int index) {
		dailyEnergies = new float[13];
		dailyEnergiesDiffuse = new float[13];
		dailyMaxTotalEnergies = new float[13];
		monthLists = new ArrayList<>();
		monthListsDiffuse = new ArrayList<>();
		// Double.MAX_VALUE marks an unset position; clear() sets it again.
		latitude = Double.MAX_VALUE;
		longitude = Double.MAX_VALUE;
		pvAreaOverRoofAreaScalingFactor = 1.0F;	// fraction of roof area covered with modules

		CacheData = userCacheData;

		horizon = new HorizonSmallGLUT(3.0F, CacheData.abcdRoofs.get(index));

		double[] abcd = CacheData.abcdRoofs.get(index);
		startTime = CacheData.matrix.get(index).getStartTime();
		stopTime = CacheData.matrix.get(index).getStopTime();

		// These run on all three matrices of this roof before setTotalMaxEnergyFromCurve, at the
		// end of the constructor, reads their averaged maxima.
		CacheData.matrixObstructionLess.get(index).putMaxEnergyAtAnglePeriod();
		CacheData.matrix.get(index).putMaxEnergyAtAnglePeriod();
		CacheData.matrixDirect.get(index).putMaxEnergyAtAnglePeriod();

		CacheData.matrix.get(index).putMaxEnergyAtAngleMonths();
		CacheData.matrixObstructionLess.get(index).putMaxEnergyAtAngleMonths();
		CacheData.matrixDirect.get(index).putMaxEnergyAtAngleMonths();

		whichRoof = index;

		// Twelve empty lists let insertPointIntoList and clearCurves index months 0 to 11 straight
		// away.
		for (int i=0; i<12; i++){
			ArrayList<PointF> dummyArray = new ArrayList<>();
			monthLists.add(dummyArray);
			ArrayList<PointF> dummyArrayDiffuse = new ArrayList<>();
			monthListsDiffuse.add(dummyArrayDiffuse);
		}

// Create horizon arrays and fill with data in local structures

		createHorizonFromVectors(horizonVector);

		latitude = Latitude;
		longitude = Longitude;

		pointingVector = vector;

		// With module data present, the area is the gross module area times the module count, for
		// example 1.7 × 10 = 17. Without it, the stored roof area is used and howManyModules stays
		// 0.
		if (CacheData.iam != null){
			measuredRoofArea = CacheData.iam.getGrossArea() * CacheData.howManyModulesOnRoof.get(index).intValue();
			howManyModules = CacheData.howManyModulesOnRoof.get(index).intValue();
		}
		else {
			measuredRoofArea = CacheData.roofsAreas.get(index).floatValue();
		}

		// Example with three roofs and index 1 selected: "r0<>r2<>#r1<>", where each rN is that
		// roof's points joined by their toString values.
		if(CacheData.isAnyRoofDrawn) {

			// collect points for all NO selected roofs first
			String temp = "";
			for (int i = 0; i < CacheData.roofsGeometriesInMetersForReportDrawings.size(); ++i) {
				if (i != whichRoof) {
					for (int j = 0; j < CacheData.roofsGeometriesInMetersForReportDrawings.get(i).size(); ++j) {
						roofDrawingString += CacheData.roofsGeometriesInMetersForReportDrawings.get(i).get(j).toString();
					}
					roofDrawingString += "<>";
				} else {
					for (int j = 0; j < CacheData.roofsGeometriesInMetersForReportDrawings.get(i).size(); ++j) {
						temp += CacheData.roofsGeometriesInMetersForReportDrawings.get(i).get(j).toString();
					}
					temp += "<>";
				}
			}
			roofDrawingString += "#";
			roofDrawingString += temp;
		}
		else { roofDrawingString = "NO"; }

		// The scaling factor is still 1 here, so the maxima stay unscaled until
		// setMeasuredModulesArea is called.
		setTotalMaxEnergyFromCurve();
	}


	/**
	 * curvesList must not be empty: element 0 is read, and the list size is used as a divisor.
	 * Energies, areas and module counts are summed; latitude and longitude are averaged, so for
	 * example 50 and 52 give 51.
	 */
	TimeEfficiencyCurves(List<TimeEfficiencyCurves> curvesList, GlobalState userCacheData) {	// curve summing constructor

		dailyEnergies = new float[13];
		dailyEnergiesDiffuse = new float[13];
		dailyMaxTotalEnergies = new float[13];
		monthLists = new ArrayList<>();
		monthListsDiffuse = new ArrayList<>();
		latitude = Double.MAX_VALUE;
		longitude = Double.MAX_VALUE;
		pvAreaOverRoofAreaScalingFactor = 1.0F;	// fraction of roof area covered with modules

		CacheData = userCacheData;

		curveFromSingleRoofSurface = false;
		howManyRoofsSummed = curvesList.size();

		measuredRoofArea = 0.0F;
		// Resetting to 0 lets the loop below add to them; the MAX_VALUE set above would make the
		// sum overflow to infinity.
		latitude = 0;
		longitude = 0;
		for (int i=0; i<13; ++i){
			dailyEnergies[i] = 0.0F;
			dailyEnergiesDiffuse[i] = 0.0F;
		}
		for (int i=0; i<13; ++i){
			for (int ii=0; ii<curvesList.size(); ++ii){
				dailyEnergies[i] += curvesList.get(ii).getTotalEnergyFromCurve(i);
				dailyEnergiesDiffuse[i] += curvesList.get(ii).getTotalEnergyFromCurveDiffuse(i);
			}
		}
		for (int i=0; i<curvesList.size(); ++i){
			measuredRoofArea += curvesList.get(i).measuredRoofArea;
			howManyModules += curvesList.get(i).getHowManyModules();
			latitude += curvesList.get(i).latitude;
			longitude += curvesList.get(i).longitude;
		}
		latitude /= curvesList.size();
		longitude /= curvesList.size();
// Create horizon arrays and fill with data in local structures

		double[] abcd0 = {0, 0, 1, 0};
		horizon = new HorizonSmallGLUT(3.0F, abcd0);
		createHorizonFromVectors(curvesList.get(0).horizon.get_vectors());

		// These replace the empty month lists created above with merged copies, so the summed
		// instance holds no references to the input lists.
		monthLists = sumPowerCurves(curvesList);
		monthListsDiffuse = sumPowerCurvesDiffuse(curvesList);

		pointingVector = curvesList.get(0).getPointingVector();

		// The leading "#" leaves the unselected part empty; every roof then follows as selected.
		roofDrawingString += "#";

		for (int i=0; i<CacheData.roofsGeometriesInMetersForReportDrawings.size(); ++i) {
			for (int j=0; j<CacheData.roofsGeometriesInMetersForReportDrawings.get(i).size(); ++j) {
				roofDrawingString += CacheData.roofsGeometriesInMetersForReportDrawings.get(i).get(j).toString();
			}
			roofDrawingString += "<>";
		}
		setTotalMaxEnergyFromCurve();
	}

	private void createHorizonFromVectors(List<vector3D> horizonVector) {
		float[] temp_horizon = new float[3];
		for (int i1 = 0; i1 < horizonVector.size(); ++i1) {
			temp_horizon = horizonVector.get(i1).toFloatArray();
			horizon.add_one_point(temp_horizon, true);
		}
	}

	/**
	 * Copies the first curve's month lists, then merges each further curve into that running sum.
	 * For every segment [ax,bx] of the sum and every segment [ox,oy] of the other curve, a point
	 * is emitted at whichever left end lies inside the other segment. Its value is that point's
	 * own y plus the other curve interpolated there. Here oy holds the x of the other curve's next
	 * point. Example: sum (8,0)-(10,4), other (9,2)-(11,6): since ox=9 lies in [8,10), the point
	 * is (9, 0.5×4+0+2) = (9,4).
	 */
	private List<List<PointF>> sumPowerCurves(List<TimeEfficiencyCurves> curves){

		List<List<PointF>> retLists = new ArrayList<>();

		float ax, bx, ay, by, xx, x_tilde, dx_tilde, dx, ox, oy;
		int Azer, oAzer;

		for (int i=0; i<curves.size(); ++i){
			for (int month=0; month<curves.get(i).monthLists.size(); ++month){
				if (i==0) {
					List<PointF> tempList = new ArrayList<>();
					tempList.addAll(curves.get(i).monthLists.get(month));
					retLists.add(tempList);
				} else {
					List<PointF> summedList = new ArrayList<>();

					for (int Azer1=0; Azer1<retLists.get(month).size()-1; ++Azer1) {
						Azer = Azer1;
						ax = retLists.get(month).get(Azer).x;
						bx = retLists.get(month).get(Azer+1).x;
						ay = retLists.get(month).get(Azer).y;
						by = retLists.get(month).get(Azer+1).y;

						dx = (bx-ax);
						// x values must rise; a repeated x gives zero width, and skipping it keeps
						// the interpolation below from dividing by zero.
						if (dx < 1e-07) continue;	// for equal X, do nothing

						for (int oAzer1 = 0; oAzer1<curves.get(i).getOneList(month).size()-1; ++oAzer1) {
							oAzer = oAzer1;
							ox = curves.get(i).getOneList(month).get(oAzer).x;
							oy = curves.get(i).getOneList(month).get(oAzer+1).x;

							dx_tilde = (oy-ox);
							if (dx_tilde < 1e-07) continue;	// for equal X, do nothing

							xx = curves.get(i).getOneList(month).get(oAzer).y;
							x_tilde = curves.get(i).getOneList(month).get(oAzer+1).y;

							if (ax >= ox && ax < oy){
								summedList.add(new PointF(ax, xx+((ax-ox)/dx_tilde)*(x_tilde-xx) + ay));
							}
							else if (ax <= ox && ox < bx){
								summedList.add(new PointF(ox, ((ox-ax)/dx)*(by-ay) + ay + xx));
							}
							else if (ax == ox){
								summedList.add(new PointF(ax, xx+ay));
							}
						}
					}

					// The loops only emit left ends, so the closing points are added here. Every
					// month list needs at least two points, because size()-2 is read. Example: sum
					// (8,0)-(10,4), other (9,2)-(12,6): bx < oy, so (10, 2+(1/3)×4+4) ≈ (10,7.33)
					// is added, then (12,6).
					Azer = retLists.get(month).size()-2;	// last measured day point
					oAzer = curves.get(i).getOneList(month).size()-2;
					ax = retLists.get(month).get(Azer).x;
					bx = retLists.get(month).get(Azer+1).x;
					ay = retLists.get(month).get(Azer).y;
					by = retLists.get(month).get(Azer+1).y;
					ox = curves.get(i).getOneList(month).get(oAzer).x;
					oy = curves.get(i).getOneList(month).get(oAzer+1).x;
					xx = curves.get(i).getOneList(month).get(oAzer).y;
					x_tilde = curves.get(i).getOneList(month).get(oAzer+1).y;
					if (bx == oy){
						summedList.add(new PointF(bx, by+x_tilde));	// both are equal
					}
					else if (bx < oy){
						summedList.add(new PointF(bx, xx+((bx-ox)/(oy-ox))*(x_tilde-xx) + by)); // first interp from horizon
						summedList.add(new PointF(oy, x_tilde));	// point from horizon list
					}
					else {
						summedList.add(new PointF(oy, ay+((oy-ax)/(bx-ax))*(by-ay) + x_tilde));	// interp. points from horizon
						summedList.add(new PointF(bx, by));	// point from daily list
					}
					retLists.set(month, summedList);
				}
			}
		}
		return retLists;
	}

	/**
	 * Same merge as sumPowerCurves but with strict comparisons, so an equal start goes through the
	 * ax == ox branch. For example, sum (8,1) and other (8,2) give (8,3). There is no zero-width
	 * skip and no closing step, so each merged month holds only the points emitted at segment
	 * starts.
	 */
	private List<List<PointF>> sumPowerCurvesDiffuse(List<TimeEfficiencyCurves> curves){

		List<List<PointF>> retLists = new ArrayList<>();

		float ax, bx, ay, by, xx, x_tilde, ox, oy;
		int Azer, oAzer;

		for (int i=0; i<curves.size(); ++i){
			for (int month=0; month<curves.get(i).monthListsDiffuse.size(); ++month){
				if (i==0) {
					List<PointF> tempList = new ArrayList<>();
					tempList.addAll(curves.get(i).monthListsDiffuse.get(month));
					retLists.add(tempList);
				} else {
					List<PointF> summedList = new ArrayList<>();

					for (int Azer1=0; Azer1<retLists.get(month).size()-1; ++Azer1) {
						Azer = Azer1;
						ax = retLists.get(month).get(Azer).x;
						bx = retLists.get(month).get(Azer+1).x;
						ay = retLists.get(month).get(Azer).y;
						by = retLists.get(month).get(Azer+1).y;

						for (int oAzer1 = 0; oAzer1<curves.get(i).getOneList(month).size()-1; ++oAzer1) {
							oAzer = oAzer1;
							ox = curves.get(i).getOneListDiffuse(month).get(oAzer).x;
							oy = curves.get(i).getOneListDiffuse(month).get(oAzer + 1).x;

							xx = curves.get(i).getOneListDiffuse(month).get(oAzer).y;
							x_tilde = curves.get(i).getOneListDiffuse(month).get(oAzer + 1).y;

							if (ax > ox && ax < oy){
								summedList.add(new PointF(ax, xx+((ax-ox)/(oy-ox))*(x_tilde-xx) + ay));
							}
							else if (ax < ox && ox < bx){
								summedList.add(new PointF(ox, ((ox-ax)/(bx-ax))*(by-ay) + ay + xx));
							}
							else if (ax == ox){
								summedList.add(new PointF(ax, xx+ay));
							}
						}
					}
					retLists.set(month, summedList);
				}
			}
		}
		return retLists;
	}

	/**
	 * Adds the same time to both lists of month j, keeping the direct and diffuse curves paired
	 * point for point; j must be 0 to 11.
	 */
	void insertPointIntoList(float time, float ene, float eneDiffuse, int j){
		PointF dummy = new PointF(time, ene);
		monthLists.get(j).add(dummy);
		dummy = new PointF(time, eneDiffuse);
		monthListsDiffuse.get(j).add(dummy);
	}

	/**
	 * Returns a new list, so callers cannot add or remove stored points, but the PointF objects in
	 * it are the stored instances.
	 */
	List<PointF> getOneList (int j) { 
		List<PointF> ret = new ArrayList<>();
		ret.addAll(monthLists.get(j)); 
		return ret; 
	}

	List<PointF> getOneListDiffuse (int j) { 
		List<PointF> ret = new ArrayList<>();
		ret.addAll(monthListsDiffuse.get(j));
		return ret; 
	}

	public HorizonSmallGLUT getHorizon() {
		return horizon;
	}

	/**
	 * pointingVector is the object passed to the constructor, not a copy, so this also changes the
	 * caller's vector.
	 */
	void setPointingVector(float x, float y, float z) {
		pointingVector.x = x;
		pointingVector.y = y;
		pointingVector.z = z;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * A summed curve has no single direction and returns a new (0, 0, -100) vector on each call.
	 */
	vector3D getPointingVector() {
		if (curveFromSingleRoofSurface) {
			return pointingVector;
		} else {
			vector3D temp = new vector3D();
			temp.x = 0;
			temp.y = 0;
			temp.z = -100;
			return temp;
		}
	}

	public void reportCurves(){
		List<PointF> temp = new ArrayList<>();
		for (int i=0; i<12; ++i){
			temp.clear();
			temp.addAll(monthLists.get(i));
		}
	}

	private void clearCurves(){
		for (int i = 0; i<12; ++i){
			monthLists.get(i).clear();
			monthListsDiffuse.get(i).clear();
		}
	}

	/**
	 * Empties the horizon and curves and restores the unset-position marker; the energy arrays
	 * keep their values.
	 */
	public void clear(){
		if (horizon != null) {
			horizon.clear_vectors();
		}
		clearCurves();
		latitude = Double.MAX_VALUE;
		longitude = Double.MAX_VALUE;
	}

	/**
	 * indexOfMonth 0 to 11 selects a month and 12 the period; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	float getTotalEnergyFromCurve(int indexOfMonth) {
		return dailyEnergies[indexOfMonth];
	}

	float getTotalEnergyFromCurveDiffuse(int indexOfMonth) {
		return dailyEnergiesDiffuse[indexOfMonth];
	}

	float getTotalMaxEnergyFromCurve(int indexOfMonth) {
		return dailyMaxTotalEnergies[indexOfMonth];
	}

	/**
	 * Example in summed mode: two roofs with monthly maxima 3.0 and 2.0 and a factor of 0.5 give
	 * 2.5. Slot 12 is filled the same way from the period maxima.
	 */
	void setTotalMaxEnergyFromCurve() {

		// calculate month max
			float totalEnergy = 0.0F;
			for (int i=0; i<12; ++i) {
				if (curveFromSingleRoofSurface) {
					dailyMaxTotalEnergies[i] = CacheData.matrix.get(whichRoof).getAveragedMaxEnergyMoth(i)*pvAreaOverRoofAreaScalingFactor;
				} else {
					totalEnergy = 0;
					for (int ii=0; ii<howManyRoofsSummed; ++ii) {
						totalEnergy += CacheData.matrix.get(ii).getAveragedMaxEnergyMoth(i);
					}
					dailyMaxTotalEnergies[i] = totalEnergy*pvAreaOverRoofAreaScalingFactor;
				}
			}

			if (curveFromSingleRoofSurface) {
				dailyMaxTotalEnergies[12] = CacheData.matrix.get(whichRoof).getAveragedMaxEnergyPeriod()*pvAreaOverRoofAreaScalingFactor;
			} else {
				totalEnergy = 0;
				for (int ii=0; ii<howManyRoofsSummed; ++ii) {
					totalEnergy += CacheData.matrix.get(ii).getAveragedMaxEnergyPeriod();
				}
				dailyMaxTotalEnergies[12] = totalEnergy*pvAreaOverRoofAreaScalingFactor;
			}
	}

	float getAveragePeriodEnergy() {
		return dailyEnergies[12];
	}

	float getAveragePeriodEnergyDiffuse() {
		return dailyEnergiesDiffuse[12];
	}

	float getAveragePeriodMaxEnergy() {
		return dailyMaxTotalEnergies[12];
	}

	/**
	 * Only single-roof curves are recomputed; both arrays are replaced with fresh ones. Summed
	 * curves keep the sums built in their constructor.
	 */
	void getEnergyFromDeviceDirection() {
		if (curveFromSingleRoofSurface) {
			FindEnergyFromDirection dummy = new FindEnergyFromDirection();
			dummy.setPointingDevice(pointingVector);
			dailyEnergies = dummy.getEnergyFromMatrixForDeviceDirection(false).clone();
			dailyEnergiesDiffuse = dummy.getEnergyFromMatrixForDeviceDirection(true).clone();
		}
	}

	/**
	 * After setMeasuredModulesArea this equals the measured module area, since the factor is that
	 * area over measuredRoofArea. For example, 20 × (15/20) = 15.
	 */
	Float getFloatRoofArea(){		// AFTER modules were defined on this surface!
		return measuredRoofArea*pvAreaOverRoofAreaScalingFactor;		// area in meters squared
	}

	boolean isCurveFromSingleRoofSurface() {
		return curveFromSingleRoofSurface;
	}

	/**
	 * For summed curves, returns the earliest start among matrices 0 to howManyRoofsSummed-1;
	 * getStopTime returns the latest stop the same way.
	 */
	CheckTimeZone getStartTime() {
		CheckTimeZone temp;
		if(curveFromSingleRoofSurface) {
			temp = this.startTime;
		} else {
			temp = CacheData.matrix.get(0).getStartTime();
			for (int i=1; i<howManyRoofsSummed; ++i) {
				if (temp.isAfter(CacheData.matrix.get(i).getStartTime())) {
					temp = CacheData.matrix.get(i).getStartTime();
				}
			}
		}
		return temp;
	}

	CheckTimeZone getStopTime() {
		CheckTimeZone temp;
		if(curveFromSingleRoofSurface) {
			temp = this.stopTime;
		} else {
			temp = CacheData.matrix.get(0).getStopTime();
			for (int i=1; i<howManyRoofsSummed; ++i) {
				if (CacheData.matrix.get(i).getStopTime().isAfter(temp)) {
					temp = CacheData.matrix.get(i).getStopTime();
				}
			}
		}
		return temp;
	}

	float getAveragedMaxEnergyPeriod() {	// for obstructionless condition
		float totalEnergy = 0.0F;
		if (curveFromSingleRoofSurface) {
			totalEnergy = CacheData.matrixObstructionLess.get(whichRoof).getAveragedMaxEnergyPeriod();
		} else {
			for (int i=0; i<howManyRoofsSummed; ++i){
				totalEnergy += CacheData.matrixObstructionLess.get(i).getAveragedMaxEnergyPeriod();
			}
		}
		return totalEnergy*pvAreaOverRoofAreaScalingFactor;
	}

	/**
	 * Same sum-and-scale rule as getAveragedMaxEnergyPeriod, for one month 0 to 11.
	 */
	float getAveragedMaxEnergyMoth(int month) {	// for obstructionless condition
		float totalEnergy = 0.0F;
		if (curveFromSingleRoofSurface) {
			totalEnergy = CacheData.matrixObstructionLess.get(whichRoof).getAveragedMaxEnergyMoth(month);
		} else {
			for (int i=0; i<howManyRoofsSummed; ++i){
				totalEnergy += CacheData.matrixObstructionLess.get(i).getAveragedMaxEnergyMoth(month);
			}
		}
		return totalEnergy*pvAreaOverRoofAreaScalingFactor;
	}

/////////////////// NESTED CLASS - ONLY HERE /////////////////////
	private class FindEnergyFromDirection {	// only this method can use this class

		/**
		 * Used only by getEnergyFromDeviceDirection. Its fields carry state between its steps,
		 * which must run in order: direction, then triangles, then crossing.
		 */
		private float theta, phi;	// degrees
		private vector3D tA1, tA2, tA3, tB1, tB2, tB3;
		private vector3D pointingDevice = new vector3D();
		/**
		 * Energy grid with 19 theta rows (0 to 180) and 36 phi columns (0 to 350) in 10-degree
		 * steps; a fresh clone is put here before each lookup.
		 */
		private float [][] angleEnergyMatrixPeriod = new float [19][36];
		/**
		 * Kept between lookups: when no triangle is hit, the previous result is reused.
		 */
		private float energy = 0;
		private int i = 0, j = 0;

		private vector3D u = new vector3D();
		private vector3D v = new vector3D();
		private vector3D n = new vector3D();              // triangle vectors
		private vector3D w = new vector3D(), t1, t2, t3;
		private vector3D p1 = new vector3D(), p2 = new vector3D(), p = new vector3D(), t = new vector3D();
		private float uu, uv, vv, wu, wv, mianownik, k, u1, u2, u3;
		private float p1n, p2n, d, tn, periodEnergy;
		private float floortheta1, floortheta2, floorphi1, floorphi2;

		private int mies = 0;

		FindEnergyFromDirection(){
			super();
			tA1 = new vector3D();
			tA2 = new vector3D();
			tA3 = new vector3D();
			tB1 = new vector3D();
			tB2 = new vector3D();
			tB3 = new vector3D();
		}


		/**
		 * The direction does not change across months, so this runs once for the period lookup and
		 * the monthly lookups reuse theta and phi.
		 */
		private void getDeviceThetaPhifromMatrix(){

			phi = pointingDevice.getDegPhi();

			theta = pointingDevice.getDegTheta();

		}

		/**
		 * Example: theta 34, phi 355 gives i=3, j=35, with corners at phi 350/360 and theta 30/40.
		 * (j+1)%36 wraps phi 360 back to column 0. Triangle A takes the corners (phi1,theta1),
		 * (phi1,theta2), (phi2,theta2); triangle B takes (phi1,theta1), (phi2,theta2),
		 * (phi2,theta1), so they share the diagonal. Row i+1 exists only when theta < 180. When
		 * matrixCalculated is false, the triangles from the last call stay.
		 */
		private void setTrianglesFromThetaPhi(){

			if (CacheData.matrixCalculated) {
				i = (int) Math.floor(theta / 10);	// 10 degree grid cell of the angle energy matrix
				j = (int) Math.floor(phi / 10);

				floortheta1 = ((float) i) * 10;
				floorphi1 = ((float) j) * 10;
				floortheta2 = ((float) i + 1) * 10;
				floorphi2 = ((float) j + 1) * 10;

				tA1.x = floorphi1;
				tA1.y = floortheta1;
				tB1.x = floorphi1;
				tB1.y = floortheta1;
				tA1.z = angleEnergyMatrixPeriod[i][j] / 100;
				tB1.z = angleEnergyMatrixPeriod[i][j] / 100;
				tA2.x = floorphi1;
				tA2.y = floortheta2;
				tA2.z = angleEnergyMatrixPeriod[i + 1][j] / 100;
				tA3.x = floorphi2;
				tA3.y = floortheta2;
				tB2.x = floorphi2;
				tB2.y = floortheta2;
				tB2.z = angleEnergyMatrixPeriod[i + 1][(j + 1) % 36] / 100;
				tA3.z = angleEnergyMatrixPeriod[i + 1][(j + 1) % 36] / 100;
				tB3.x = floorphi2;
				tB3.y = floortheta1;
				tB3.z = angleEnergyMatrixPeriod[i][(j + 1) % 36] / 100;
			}
			// matrix energies are divided by 100
		}

		/**
		 * A vertical segment at (phi, theta) runs from z = -600 up to a height set by area or
		 * module count. Where it meets a triangle's plane, the z there is the plane-interpolated
		 * energy. Example: corners z=1 at (0,0), 2 at (0,10) and 3 at (10,10) give the plane z = 1
		 * + 0.1·phi + 0.1·theta; at phi 2, theta 6, which lies inside A, energy is 1.8.
		 */
		private void getEnergyFromTrianglesCrossing(){

			p1.x = phi;
			p1.y = theta;
			p1.z = -600;

			p2.x = phi;
			p2.y = theta;
			if (CacheData.isAnyRoofDrawn) {
				p2.z = measuredRoofArea * 600;
			} else {
				p2.z = CacheData.howManyModules * 600;
			}

			for (int i1=0; i1<2; ++i1){

				if (i1==0){
					t1 = tA1;
					t2 = tA2;
					t3 = tA3;
				} else {
					t1 = tB1;
					t2 = tB2;
					t3 = tB3;
				}

				t = t1;
				u = t2.subtract(t);
				v = t3.subtract(t1);
				n = u.vectorProduct(v);

				uu = u.scalarProduct(u);
				vv = v.scalarProduct(v);
				uv = u.scalarProduct(v);
				// Denominator of the barycentric solve; it is zero only for a degenerate triangle.
				mianownik = (uv * uv - uu * vv);

				tn = t.scalarProduct(n);

				p1n = p1.scalarProduct(n);
				p2n = p2.scalarProduct(n);

				// The endpoints lie on opposite sides of the plane only if the segment's z range
				// spans the surface; otherwise this triangle gives no result.
				if((p1n-tn)*(p2n-tn) < 0){

					d = tn;			// intersection point with triangle plane
					// Fraction along p1→p2 where the plane is crossed; the 0.5 point, for example,
					// sits halfway up.
					k=(p1n-tn)/(p1n-p2n);
					p = p1.sum((p2.subtract(p1)).mult(k));

					w = p.subtract(t1);
					wu = w.scalarProduct(u);
					wv = w.scalarProduct(v);

					u2 = (uv * wv - vv * wu) / mianownik;
					u3 = (uv * wu - uu * wv) / mianownik;
					u1 = 1 - u2 - u3;

					// All three barycentric weights non-negative means the point lies inside or on
					// the triangle; -1e-4 lets a point on an edge pass despite float rounding. With
					// no hit, energy keeps its value from the previous call, 0 at first.
					if ( (u1 >= -1e-4f) && (u2 >= -1e-4f) && (u3 >= -1e-4f) ){
						energy = p.z;
					}
				}
			}

			if (theta < 1) energy = tA1.z;		// near the zenith use the corner value

		}

		/**
		 * Each looked-up total is divided by its day count to give a per-day value, for example
		 * 300/30 = 10. This is float division, so a count of 0 yields Infinity or NaN rather than
		 * an exception. Slot 12 comes from the period grid and slots 0 to 11 from the monthly
		 * grids.
		 */
		private float[] getEnergyFromMatrixForDeviceDirection(boolean inputDiffuse){
			float[] retValues = new float[13];
			if (inputDiffuse){
				final int diffuseReductionFactor = CacheData.matrixDiffuse.get(whichRoof).getNumberOfDaysForPeriod();
				angleEnergyMatrixPeriod = CacheData.matrixDiffuse.get(whichRoof).getAngleEnergyPeriod().clone();
				getDeviceThetaPhifromMatrix();
				setTrianglesFromThetaPhi();
				getEnergyFromTrianglesCrossing();
				periodEnergy = energy / diffuseReductionFactor;
				retValues[12] = periodEnergy;

				for (mies = 0; mies<12; ++mies){
					angleEnergyMatrixPeriod = CacheData.matrixDiffuse.get(whichRoof).getAngleEnergyMonth(mies).clone();
					final int daysNumber = CacheData.matrixDiffuse.get(whichRoof).getNumberOfDaysForMonth(mies);
					setTrianglesFromThetaPhi();
					getEnergyFromTrianglesCrossing();
					periodEnergy = energy / daysNumber;
					retValues[mies] = periodEnergy;
				}
			}else{
				final int daysNumber = CacheData.matrix.get(whichRoof).getNumberOfDaysForPeriod();
				angleEnergyMatrixPeriod = CacheData.matrix.get(whichRoof).getAngleEnergyPeriod().clone();
				getDeviceThetaPhifromMatrix();
				setTrianglesFromThetaPhi();
				getEnergyFromTrianglesCrossing();
				periodEnergy = energy / daysNumber;
				retValues[12] = periodEnergy;

				for (mies = 0; mies<12; ++mies){
					angleEnergyMatrixPeriod = CacheData.matrix.get(whichRoof).getAngleEnergyMonth(mies).clone();
					final int daysNumber1 = CacheData.matrix.get(whichRoof).getNumberOfDaysForMonth(mies);
					setTrianglesFromThetaPhi();
					getEnergyFromTrianglesCrossing();
					periodEnergy = energy / daysNumber1;
					retValues[mies] = periodEnergy;
				}
			}
			return retValues;
		}

		/**
		 * Stores the reference; the finder reads the vector but does not change it.
		 */
		private void setPointingDevice(vector3D vectorF){

			pointingDevice = vectorF;
		}

	}
/////////////////// NESTED CLASS END /////////////////////

	int getHowManyModules() {
		return howManyModules;
	}

	String getRoofDrawingString(){
		return roofDrawingString;
	}

	/**
	 * Needs at least 13 values. Raising the maximum keeps each daily energy from exceeding its
	 * stored maximum.
	 */
	void setDailyEnergies(float[] inputEnergies){
		for(int i = 0; i<13; ++i) {
			dailyEnergies[i] = inputEnergies[i];
			if(inputEnergies[i] > dailyMaxTotalEnergies[i]){
				dailyMaxTotalEnergies[i] = inputEnergies[i];
			}
		}
	}

	/**
	 * Copies 13 values; unlike setDailyEnergies, it leaves the maxima unchanged.
	 */
	void setDailyEnergiesDiffuse(float[] inputEnergiesDiffuse){
		for(int i = 0; i<13; ++i) {
			dailyEnergiesDiffuse[i] = inputEnergiesDiffuse[i];
		}
	}

	/**
	 * The factor is always taken against the unscaled roof area, so repeated calls do not
	 * compound; for example 12/16 gives 0.75. A roof area of 0 yields Infinity or NaN. The maxima
	 * are then recomputed with the new factor.
	 */
	void setMeasuredModulesArea(Float measArea){

		pvAreaOverRoofAreaScalingFactor = measArea / measuredRoofArea;
		setTotalMaxEnergyFromCurve();
	}

	void setHowManyModules(int inModules){
		howManyModules = inModules;
	}

	/**
	 * Stores the caller's array itself, so later changes to it show here; the maxima are not
	 * raised.
	 */
	void setAverageYieldEnergies(float [] temp){
		dailyEnergies = temp;
	}

	/**
	 * Sets only the period slot; the monthly diffuse slots keep their values.
	 */
	void setAverageYieldEnergiesDiffuse(float temp){
		dailyEnergiesDiffuse[12] = temp;
	}

	/**
	 * Lists are stored by reference; each should hold 12 months, because clearCurves and
	 * insertPointIntoList index 0 to 11.
	 */
	void setCurves(ArrayList<List<PointF>> listPointFlist, ArrayList<List<PointF>> listPointFlistDiffuse){
		monthLists = listPointFlist;
		monthListsDiffuse = listPointFlistDiffuse;
	}

}
