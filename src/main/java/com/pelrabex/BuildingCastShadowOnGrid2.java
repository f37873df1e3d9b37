/*
 * Computes the sunlight that grid points on building surfaces receive. Direct and diffuse power
 * are added up over time and turned into per-point and per-roof energies, normalization maxima and
 * power curves. At construction it builds the sections and shadow polygons above each roof through
 * BuildingSurfaceIntersections2 and BuildingShadows2, and triangulates them once. Each later
 * shadow test casts a finite ray from a grid point along a sun or sky direction and checks it
 * against those triangles. Callers set each roof's diffuse sky weights with a
 * setSolidAngleRingsForStripe method, then call makeGridEnergies2 per roof and time interval.
 * createNormalizationsForBuildingDailyGridEnergies must run before any normalized getter.
 */
package com.pelrabex;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;


/**
 * Instances are stateful accumulators: each makeGridEnergies2 call adds to powerTimings and
 * nothing in this class clears it, so starting over needs a new instance.
 */
public class BuildingCastShadowOnGrid2 {

    /**
     * Checked in the per-point and per-triangle loops of makeGridEnergies2; once true, the
     * remaining grid points get no timing added. Nothing in this class sets it back to false.
     */
    boolean doCancell = false;
    /**
     * Built in the constructor from sectionsAbove; getAbove(roof) supplies the polygons above each
     * roof that are triangulated into buildingTrianglesAbove.
     */
    private BuildingShadows2 shadows;

    /**
     * One new list per roof, holding each grid point passed through the vector3D(vector3D)
     * constructor at construction; makeGridEnergies2 visits these, so later changes to the
     * structure of the caller's lists do not change which points it visits.
     */
    private List<ArrayList<vector3D>> gridpointsBuffer = new ArrayList<ArrayList<vector3D>>();

    /**
     * The outer index is the roof or stripe number shared by every per-roof list in this class;
     * the inner index is the grid point.
     */
    private List<ArrayList<vector3D>> gridPoints;         // buildings grid points
    private List<ArrayList<vector3D>> buildingVectors;    // building vectors
    /**
     * Per-roof plane coefficients; only entries 0 to 2 are read here, as the roof normal, which is
     * flipped to a non-negative z before any sun test.
     */
    private List<double[]> roofsABCDs;
    private List<vector3D> pointingVectsForSurfaces;

    private BuildingSurfaceIntersections2 sectionsAbove;

    /**
     * One reference accumulator per roof, fed by makeMaxGridEnergies with unshaded direct power
     * and diffuse scaled by diffuseMax; its daily and period energies give the normalization
     * maxima.
     */
    private List<GridPointEnergyData> maxPowerTimingsForEachRoof = new ArrayList<GridPointEnergyData>();
    private List<Float> maxGridEnergiesForEachRoof = new ArrayList<Float>();
    /**
     * Output buffer reused by every energy getter: each call overwrites entries in place and
     * returns this same list or one of its inner lists, so values a caller holds change on the
     * next call.
     */
    private List<ArrayList<Float>> gridEnergies = new ArrayList<ArrayList<Float>>();
    /**
     * Per-roof, per-point diffuse weights. Each roof starts with an empty list that a
     * setSolidAngleRingsForStripe method must replace before makeGridEnergies2 reads it; otherwise
     * get(i) throws IndexOutOfBoundsException.
     */
    private List<ArrayList<Float>> diffuseSolidAngles = new ArrayList<ArrayList<Float>>();
    /**
     * Per-roof, per-point accumulators sized to match gridPoints; makeGridEnergies2 adds one power
     * timing per call, and the getters derive energies and curves from them.
     */
    private List<ArrayList<GridPointEnergyData>> powerTimings = new ArrayList<ArrayList<GridPointEnergyData>>();


    /**
     * Indexed [roof][triangulated polygon][triangle][vertex]; polygons with fewer than three
     * vertices are skipped, so the polygon index need not match the index in
     * shadows.getAbove(roof).
     */
    ArrayList<ArrayList<ArrayList<ArrayList<vector3D>>>> buildingTrianglesAbove = new ArrayList<ArrayList<ArrayList<ArrayList<vector3D>>>>();


    /**
     * Null until createNormalizationsForBuildingDailyGridEnergies runs. Slots 0 to 11 hold monthly
     * maxima and slot 12 holds the period maximum; each is -1 when there are no roofs.
     */
    private float[] dailyEnergiesNormalizations;
    /**
     * Only forwarded to BuildingShadows2.
     */
    private boolean panelsAreFlat = false;


    /**
     * Order matters: shadows needs sectionsAbove, and triangulation runs last because it reads
     * shadows. Every per-roof list gets exactly one entry per roof so that roof indices line up.
     * sectionsLimit, forbiddenAreas, testShadows and tringlesOfRoofsNrs are only handed on to the
     * two helper objects.
     */
    BuildingCastShadowOnGrid2(List<ArrayList<vector3D>> gridPoints,
                              List<ArrayList<vector3D>> buildingVectors,
                              List<double[]> roofsABCDs,
                              List<vector3D> pointingVectsForSurfaces,
                              int sectionsLimit,
                              List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenAreas,
                              boolean testShadows,
                              HashMap<Integer, Integer> tringlesOfRoofsNrs,
                              boolean panelsAreFlat) {
        this.panelsAreFlat = panelsAreFlat;
        this.gridPoints = gridPoints;
        // The copy is taken at once, from the lists exactly as passed in.
        makeGridPointsBuffer(this.gridPoints);
        this.buildingVectors = buildingVectors;
        this.roofsABCDs = roofsABCDs;
        this.pointingVectsForSurfaces = pointingVectsForSurfaces;

        // One empty placeholder per roof, so the solid-angle methods have a slot to replace with
        // set(stripeIndex, ...).
        for(int i = 0; i < gridPoints.size(); i++){
            diffuseSolidAngles.add(new ArrayList<Float>());
        }

        // Sections are built from the building vectors and roof planes; shadows then derives from
        // them the polygons above each roof.
        sectionsAbove = new BuildingSurfaceIntersections2(this.buildingVectors,
                                                        this.roofsABCDs, sectionsLimit, forbiddenAreas);

        shadows = new BuildingShadows2(sectionsAbove, sectionsLimit, testShadows, tringlesOfRoofsNrs,
                                        this.panelsAreFlat);

        // Gives each grid point a zero energy and a fresh GridPointEnergyData, and each roof one
        // reference accumulator and a zero maximum, so these lists take the shape of gridPoints.
        for(int j = 0; j < this.gridPoints.size(); j++){
            ArrayList<Float> enerfgiesPerRoof = new ArrayList<Float>();
            ArrayList<GridPointEnergyData> powersForGridPerRoof = new ArrayList<GridPointEnergyData>();
            for(int i = 0; i < this.gridPoints.get(j).size(); i++){
                enerfgiesPerRoof.add(0.0f);
                powersForGridPerRoof.add(new GridPointEnergyData());
            }
            gridEnergies.add(enerfgiesPerRoof);
            powerTimings.add(powersForGridPerRoof);
            maxPowerTimingsForEachRoof.add(new GridPointEnergyData());
            maxGridEnergiesForEachRoof.add(0.0f);
        }

        // Must come after shadows is created; fills buildingTrianglesAbove with one entry per
        // roof.
        triangulateBuildingAboveEachSurface2();

    }

    //=================================================================================================
    private void makeGridPointsBuffer(List<ArrayList<vector3D>> gridPoints2){

        // Builds a parallel list of lists, passing each point through the vector3D(vector3D)
        // constructor and keeping the same roof and point indices.
        for(int i = 0; i < gridPoints2.size(); i++) {
            ArrayList<vector3D> newList = new ArrayList<vector3D>();
            for(int j = 0; j < gridPoints2.get(i).size(); j++) {
                newList.add(new vector3D(gridPoints2.get(i).get(j)));
            }
            gridpointsBuffer.add(newList);
        }
    }


    //=================================================================================================
    private void triangulateBuildingAboveEachSurface2(){

        // For each roof, adds one list, empty when nothing lies above it, and fills it with
        // TriangulateGLUT triangles of every polygon in shadows.getAbove(roof) with more than two
        // vertices. Example: polygons of 2, 4 and 5 vertices give two triangle lists, for the
        // second and third polygons.
        for(int roof = 0; roof < gridPoints.size(); roof++){

            ArrayList<ArrayList<ArrayList<vector3D>>> forTrianguledRoof = new ArrayList<ArrayList<ArrayList<vector3D>>>();
            // Added before filling, so buildingTrianglesAbove.get(roof) is valid even when no
            // polygon qualifies.
            buildingTrianglesAbove.add(forTrianguledRoof);

            for(int s = 0; s < shadows.getAbove(roof).size(); s++) {
                // Two or fewer points bound no area, so such polygons are not triangulated.
                if(shadows.getAbove(roof).get(s).size() > 2){

                    TriangulateGLUT triangulateAboveRoof = new TriangulateGLUT(shadows.getAbove(roof).get(s));
                    ArrayList<ArrayList<vector3D>> trianglesVectors = triangulateAboveRoof.getTrianglesVectors();
                    buildingTrianglesAbove.get(roof).add(trianglesVectors);
                }
            }
        }
    }


    //=================================================================================================
    void makeGridEnergies2(vector3D sunVector, int roof, float t1, float t2, float direct, float diffuse, int dayNr, float diffuseMax){

        // Adds one interval [t1, t2] to every grid point of the roof. Diffuse, scaled by the
        // point's sky weight, is always added; direct only when the roof faces the sun and the
        // sunward ray hits no triangle above the roof. The roof's unshaded reference is then
        // updated.
        double[] roofABCD = roofsABCDs.get(roof);
        vector3D roofVector = new vector3D((float)roofABCD[0], (float)roofABCD[1], (float)roofABCD[2]);

        // Makes the normal point upward, so the facing test does not depend on the sign the plane
        // coefficients were stored with; e.g. (0, 0.3, -0.9) becomes (0, -0.3, 0.9).
        if(roofVector.z < 0){
            roofVector = roofVector.mult(-1);
        }

        boolean surfacePointsAway = false;
        // A negative dot product puts the sun behind the surface, so no point gets direct light
        // and all triangle tests are skipped; e.g. normal (0, 0, 1) and sun (0.5, 0, -0.1) give
        // -0.1.
        if(roofVector.scalarProduct(sunVector) < 0){
            surfacePointsAway = true;
        }

        for(int i = 0; i < gridpointsBuffer.get(roof).size(); i++) {

            if(doCancell == false) {
                // Diffuse is given even to shaded points and to surfaces facing away; e.g. diffuse
                // 100 with weight 0.4 gives 40.
                float localborowa = diffuse * diffuseSolidAngles.get(roof).get(i);

                if (surfacePointsAway == true) {
                    powerTimings.get(roof).get(i).addPowerTiming(t1, t2, 0, localborowa, dayNr);
                } else {
                    boolean clearDirect = true;
                    int si = 0;

                    // Stops at the first triangle hit: the inner break leaves the triangle loop,
                    // and clearDirect false then ends the polygon loop, so points shaded early
                    // cost least.
                    while (si < buildingTrianglesAbove.get(roof).size() && clearDirect == true && doCancell == false) {
                        int tj = 0;
                        while (tj < buildingTrianglesAbove.get(roof).get(si).size() && clearDirect == true && doCancell == false) {
                            // The ray starts at the grid point and runs 200 times sunVector, so
                            // obstructions beyond that distance are not seen.
                            if (insideTriangle3D(gridpointsBuffer.get(roof).get(i), sunVector, buildingTrianglesAbove.get(roof).get(si).get(tj)) == true) {
                                clearDirect = false;
                                break;
                            }
                            tj++;
                        }
                        si++;
                    }

                    if (clearDirect == true) {
                        powerTimings.get(roof).get(i).addPowerTiming(t1, t2, direct, localborowa, dayNr);
                    } else {
                        powerTimings.get(roof).get(i).addPowerTiming(t1, t2, 0, localborowa, dayNr);
                    }

                }

            }
        }

        // The reference uses diffuse times diffuseMax instead of a point's weight and is never
        // shaded, giving the roof's best power for this interval.
        makeMaxGridEnergies( sunVector,  roof,  t1,  t2,  direct,  diffuse*diffuseMax,  dayNr);

    } // method end



    //=================================================================================================
    void makeGridEnergies2OLD(vector3D sunVector, int roof, float t1, float t2, float direct, float diffuse, int dayNr, float diffuseMax){

        // Same computation as makeGridEnergies2, except that it iterates over and casts rays from
        // the points in gridPoints itself instead of the copies in gridpointsBuffer.
        double[] roofABCD = roofsABCDs.get(roof);
        vector3D roofVector = new vector3D((float)roofABCD[0], (float)roofABCD[1], (float)roofABCD[2]);

        if(roofVector.z < 0){
            roofVector = roofVector.mult(-1);
        }

        boolean surfacePointsAway = false;
        if(roofVector.scalarProduct(sunVector) < 0){
            surfacePointsAway = true;
        }

        for(int i = 0; i < gridPoints.get(roof).size(); i++) {

            if(doCancell == false) {
                float localborowa = diffuse * diffuseSolidAngles.get(roof).get(i);

                if (surfacePointsAway == true) {
                    powerTimings.get(roof).get(i).addPowerTiming(t1, t2, 0, localborowa, dayNr);
                } else {
                    boolean clearDirect = true;
                    int si = 0;

                    while (si < buildingTrianglesAbove.get(roof).size() && clearDirect == true && doCancell == false) {
                        int tj = 0;
                        while (tj < buildingTrianglesAbove.get(roof).get(si).size() && clearDirect == true && doCancell == false) {
                            if (insideTriangle3D(gridPoints.get(roof).get(i), sunVector, buildingTrianglesAbove.get(roof).get(si).get(tj)) == true) {
                                clearDirect = false;
                                break;
                            }
                            tj++;
                        }
                        si++;
                    }

                    if (clearDirect == true) {
                        powerTimings.get(roof).get(i).addPowerTiming(t1, t2, direct, localborowa, dayNr);
                    } else {
                        powerTimings.get(roof).get(i).addPowerTiming(t1, t2, 0, localborowa, dayNr);
                    }

                }

            }
        }

        makeMaxGridEnergies( sunVector,  roof,  t1,  t2,  direct,  diffuse*diffuseMax,  dayNr);

    } // method end


    //=================================================================================================
    private void makeMaxGridEnergies(vector3D sunVector, int roof, float t1, float t2,
                                     float direct, float diffuse, int dayNr){

        // Repeats the caller's normal flip and facing test, then adds an unshaded timing to the
        // roof's reference. Direct is zero when the surface faces away and full otherwise; diffuse
        // arrives already multiplied by diffuseMax.
        double[] roofABCD = roofsABCDs.get(roof);
        vector3D roofVector = new vector3D((float)roofABCD[0], (float)roofABCD[1], (float)roofABCD[2]);

        if(roofVector.z < 0){
            roofVector = roofVector.mult(-1);
        }

        boolean surfacePointsAway = false;
        if(roofVector.scalarProduct(sunVector) < 0){
            surfacePointsAway = true;
        }

            if ( surfacePointsAway == true ) {
                maxPowerTimingsForEachRoof.get(roof).addPowerTiming(t1, t2, 0, diffuse, dayNr);
            } else {
                maxPowerTimingsForEachRoof.get(roof).addPowerTiming(t1, t2, direct, diffuse, dayNr);
            }
    }


    //=================================================================================================
    private boolean insideTriangle3D(vector3D point, vector3D sunVect, List<vector3D> tri){

        // Tests whether the segment from point to point + 200·sunVect crosses the triangle. It
        // finds the signed distances of both ends from the triangle's plane, interpolates the
        // crossing point when their signs differ, then checks its planar coordinates relative to
        // tri[1], with u = tri[0] - tri[1] and v = tri[2] - tri[1].
        vector3D u, v, n;              // triangle vectors

        //get triangle edge vectors and plane normal
        u = tri.get(0).subtract(tri.get(1));
        v = tri.get(2).subtract(tri.get(1));

        // The length of this cross product is twice the triangle's area.
        n = u.vectorProduct(v);

    // triangle normal normalized
        double tnormL = n.absoluteValue();             // n.norm()
        // Triangles with area under 0.005 (tiny or near-collinear) count as not hit, which also
        // avoids normalizing a near-zero vector.
        if(tnormL < 0.01){
            return false;
        }
        n = n.normuj();

        // Both segment ends are taken relative to tri[1], so their dot products with the unit
        // normal are signed distances from the plane.
        vector3D vertexa = point.subtract(tri.get(1));
        vector3D vertexb = point.sum(sunVect.mult(200)).subtract(tri.get(1));
        vector3D vertexc =      point.sum(sunVect.mult(200)).subtract(tri.get(1));
    //== simplex method ==============================================
        // is vertexA inside triangle or on its edges?
        boolean simplexMethodsIsInside = false;
        // compute and test cyntural coords
        float uuu = u.scalarProduct(u);
        // uuu, vvv and uvu form the Gram matrix of u and v. denom equals minus the squared length
        // of u×v, so the area check above keeps it at or below -0.0001.
        float vvv = v.scalarProduct(v);
        float uvu = u.scalarProduct(v);
        float denom = uvu * uvu - uuu * vvv; // denom is never positive

        float ra = vertexa.scalarProduct(n);
        float rb = vertexb.scalarProduct(n);
        // segment end points lie on opposite sides of the triangle plane
        if(ra * rb < 0){
            // vertexc minus vertexa leaves the segment vector, 200·sunVect.
            vertexc = vertexc.subtract(vertexa); // vector
            // The fraction of the segment at which the signed distance reaches zero; e.g. ra = 3
            // and rb = -1 give 3/4, three quarters of the way to the far end.
            float ratio_c_a = ra / (ra - rb);
            vertexc = vertexc.mult(ratio_c_a);
            vertexa = vertexa.sum(vertexc);
            // vertexa is now the intersection point with the triangle plane

            float su = u.scalarProduct(vertexa);
            float sv = v.scalarProduct(vertexa);
            // Solves vertexa = s·u + t·v from its dot products with u and v. Example: u = (1,0,0),
            // v = (0,1,0) and crossing (0.25,0.5,0) give denom -1, s 0.25 and t 0.5.
            float s = (uvu * sv - vvv * su) / denom;
            float t = (uvu * su - uuu * sv) / denom;

            // In that example 1 - s - t = 0.25, so the crossing is inside; edges and vertices
            // count as inside because every test uses >= 0.
            if((1 - s - t) >= 0 && s >= 0 && t >= 0) {
                simplexMethodsIsInside = true;
            }
        }

        return simplexMethodsIsInside;

    } // method end



    //=================================================================================================
    @SuppressWarnings("unused")
    private boolean insideTriangle3Dold(vector3D point, vector3D sunVect, List<vector3D> tri){

        // The same segment-crossing test as insideTriangle3D; here vertexc starts as a reference
        // to vertexb itself.
        vector3D u, v, n;              // triangle vectors

        //get triangle edge vectors and plane normal
        u = tri.get(0).subtract(tri.get(1));
        v = tri.get(2).subtract(tri.get(1));
        tri.get(2).subtract(tri.get(0));

        n = u.vectorProduct(v);

        // triangle normal normalized
        double tnormL = n.absoluteValue();             // n.norm()
        if(tnormL < 0.01){
            return false;
        }

        n = n.normuj();

        vector3D vertexa = point.subtract(tri.get(1));
        vector3D vertexb = point.sum(sunVect.mult(200)).subtract(tri.get(1));
        vector3D vertexc = vertexb;
        //== simplex method ==============================================
        // is vertexA inside triangle or on its edges?
        boolean simplexMethodsIsInside = false;
        // compute and test cyntural coords
        float uuu = u.scalarProduct(u);
        float vvv = v.scalarProduct(v);
        float uvu = u.scalarProduct(v);
        float denom = uvu * uvu - uuu * vvv; // denom is never positive

        float ra = vertexa.scalarProduct(n);
        float rb = vertexb.scalarProduct(n);
        // segment end points lie on opposite sides of the triangle plane
        if(ra * rb < 0){
            vertexc = vertexc.subtract(vertexa); // vector
            float ratio_c_a = ra / (ra - rb);
            vertexc = vertexc.mult(ratio_c_a);
            vertexa = vertexa.sum(vertexc);
            // vertexa is now the intersection point with the triangle plane

            float su = u.scalarProduct(vertexa);
            float sv = v.scalarProduct(vertexa);
            float s = (uvu * sv - vvv * su) / denom;
            float t = (uvu * su - uuu * sv) / denom;

            if((1 - s - t) >= 0 && s >= 0 && t >= 0) {
                simplexMethodsIsInside = true;
            }
        }

        return simplexMethodsIsInside;

    } // method end


    //=================================================================================================
    List<ArrayList<Float>> getGridEnergies(){

        // For every roof and point, recomputes the daily energy from the accumulated timings and
        // stores getEnergy(1) in the shared gridEnergies list, which is returned; the zero written
        // first is overwritten at once.
        for(int j = 0; j < powerTimings.size(); j++){
            for(int k = 0; k < powerTimings.get(j).size(); k++){
                gridEnergies.get(j).set(k, 0.0f);
                powerTimings.get(j).get(k).createDailyEnergy();
                gridEnergies.get(j).set(k, powerTimings.get(j).get(k).getEnergy(1));
            }
        }

        return gridEnergies;
    } // method end



    //=================================================================================================
    List<ArrayList<Float>> getNormalizedPeriodGridEnergies(CheckTimeZone from, CheckTimeZone to){

        // Slot 12 holds the period maximum, so createNormalizationsForBuildingDailyGridEnergies
        // must have run or the array is null. Each point's average daily period energy is divided
        // by it: 3.0 over 4.0 gives 0.75, and a maximum of 0 gives infinity or NaN.
        float n = dailyEnergiesNormalizations[12];
        for(int j = 0; j < powerTimings.size(); j++){
            for(int k = 0; k < powerTimings.get(j).size(); k++){
                gridEnergies.get(j).set(k, 0.0f);
                powerTimings.get(j).get(k).createDailyAveragePeriodEnergy(from, to);
                gridEnergies.get(j).set(k, powerTimings.get(j).get(k).getPeriodEnergy()/n);
            }
        }

        return gridEnergies;
    } // method end


    float getAveragePeriodInsolationForPolygon(int polyNr, CheckTimeZone from, CheckTimeZone to){

        // Mean over the roof's points of their average daily period energy; e.g. 2.0, 3.0 and 4.0
        // give 3.0. With no points, 0/0 gives NaN, and gridEnergies is not touched.
        float totalPeriodEnergiesForPolygon = 0;
        for(int k = 0; k < powerTimings.get(polyNr).size(); k++){
            powerTimings.get(polyNr).get(k).createDailyAveragePeriodEnergy(from, to);
            totalPeriodEnergiesForPolygon += powerTimings.get(polyNr).get(k).getPeriodEnergy();
        }
        totalPeriodEnergiesForPolygon = totalPeriodEnergiesForPolygon / (float) powerTimings.get(polyNr).size();

        return totalPeriodEnergiesForPolygon;
    }//===============================================

    //==============================================================================================
    float[] getDailInsolationForMonthsOnStripeSummedOverGridPoints(int polyNr){

        // Sums each of 13 slots across the roof's points from getDailyMonthsEnergies, which must
        // return at least 13 entries; no create method is called here first.
        float[] totalMonthEnergiesForPolygon = new float[13];
        for(int j = 0; j < 13; j++) {
            totalMonthEnergiesForPolygon[j] = 0;
            for (int k = 0; k < powerTimings.get(polyNr).size(); k++) {
                totalMonthEnergiesForPolygon[j] = totalMonthEnergiesForPolygon[j] + powerTimings.get(polyNr).get(k).getDailyMonthsEnergies()[j];
            }
        }
        return totalMonthEnergiesForPolygon;
    }//===============================================


    //==============================================================================================
    float[] getDailDiffuseInsolationForMonthsOnStripeSummedOverGridPoints(int polyNr){

        // Same summation as the method above, over the arrays from getDailyMonthEnergiesDiffuse.
        float[] totalMonthEnergiesForPolygon = new float[13];
        for(int j = 0; j < 13; j++) {
            totalMonthEnergiesForPolygon[j] = 0;
            for (int k = 0; k < powerTimings.get(polyNr).size(); k++) {
                totalMonthEnergiesForPolygon[j] = totalMonthEnergiesForPolygon[j] + powerTimings.get(polyNr).get(k).getDailyMonthEnergiesDiffuse()[j];
            }
        }
        return totalMonthEnergiesForPolygon;
    }//===============================================

    //==============================================================================================
    List<ArrayList<PointF[]>> getEnergyCurveForMonthsOnStripeSummedOverGridPoints(int polyNr){

        // For each of 12 months builds pairs sharing one time value: element 0 sums all points'
        // direct-plus-diffuse curves, element 1 their diffuse curves. The interval count comes
        // from point 0, so the roof needs a point and no point's curve may be longer, or set(m)
        // throws.
        List<ArrayList<PointF[]>> totalBuildingPolygonMonthsPowersCurves = new ArrayList<ArrayList<PointF[]>>(12);
        for(int monthNr = 0; monthNr < 12; monthNr++){
            ArrayList<Float> totalSummedPowerDirect;
            ArrayList<Float> totalSummedPowerDiffuse;
            ArrayList<Float> pTs;
            int intervalsNumber = powerTimings.get(polyNr).get(0).getDirectPlusDiffusePowerCurrveForMonth(monthNr).size();
            totalSummedPowerDirect = new ArrayList<Float>(intervalsNumber);
            totalSummedPowerDiffuse = new ArrayList<Float>(intervalsNumber);
            pTs = new ArrayList<Float>(intervalsNumber);
            for(int i = 0; i < intervalsNumber; i++){
                totalSummedPowerDirect.add(0f);
                totalSummedPowerDiffuse.add(0f);
                pTs.add(0f);
            }

            for(int k = 0; k < powerTimings.get(polyNr).size(); k++){
                List<PointF> powerMonthCurve;
                List<PointF> diffuseMonthCurve;
                powerMonthCurve = powerTimings.get(polyNr).get(k).getDirectPlusDiffusePowerCurrveForMonth(monthNr);
                diffuseMonthCurve = powerTimings.get(polyNr).get(k).getDiffusePowerCurrveForMonth(monthNr);

                for(int m = 0; m < powerMonthCurve.size(); m++){
                    // Time values are read only from the first point; the other points' x values
                    // are not checked against them.
                    if(k < 1) {
                        pTs.set(m, powerMonthCurve.get(m).x);
                    }
                    float pw = totalSummedPowerDirect.get(m);
                    // Example: two points with y 5 and 3 at interval m give 8 in element 0 for
                    // that interval.
                    pw = pw + powerMonthCurve.get(m).y;
                    float pwd = totalSummedPowerDiffuse.get(m);
                    pwd = pwd + diffuseMonthCurve.get(m).y;
                    totalSummedPowerDirect.set(m, pw);
                    totalSummedPowerDiffuse.set(m, pwd);
                }
            }
            ArrayList<PointF[]> mc23 = new ArrayList<PointF[]>();
            for(int K = 0; K < pTs.size(); K++) {
                    float t = pTs.get(K);
                    float pww = totalSummedPowerDirect.get(K);
                    float dif = totalSummedPowerDiffuse.get(K);
                    PointF[] p_solo_mts_powers = new PointF[2];
                    p_solo_mts_powers[0] = new PointF(t, pww);
                    p_solo_mts_powers[1] = new PointF(t, dif);
                    mc23.add(p_solo_mts_powers);
            }
            totalBuildingPolygonMonthsPowersCurves.add(mc23);
        }

        return totalBuildingPolygonMonthsPowersCurves;
    }//===============================================


    //==============================================================================================
    ArrayList<PointF[]> getEnergyCurveOnStripeSummedOverGridPointsForSelectedMonth(int polyNr, int monthNr){

        // Single-month form of the previous method, with the same pair layout and the same
        // reliance on point 0 for the interval count and time values.
        ArrayList<PointF[]> totalCurvesList;
        ArrayList<Float> totalSummedPowerMonthCurve;
        ArrayList<Float> totalSummedPowerDiffuse;
        ArrayList<Float> pointNrVal;
        int intervalsNumber = powerTimings.get(polyNr).get(0).getDirectPlusDiffusePowerCurrveForMonth(monthNr).size();
        totalSummedPowerMonthCurve = new ArrayList<Float>(intervalsNumber);
        totalSummedPowerDiffuse = new ArrayList<Float>(intervalsNumber);
        pointNrVal = new ArrayList<Float>(intervalsNumber);
        for(int i = 0; i < intervalsNumber; i++){
            totalSummedPowerMonthCurve.add(0f);
            totalSummedPowerDiffuse.add(0f);
            pointNrVal.add(0f);
        }
        totalCurvesList = new ArrayList<PointF[]>();
        for(int k = 0; k < powerTimings.get(polyNr).size(); k++){
            List<PointF> powerMonthCurve;
            List<PointF> diffuseMonthCurve;
            powerMonthCurve = powerTimings.get(polyNr).get(k).getDirectPlusDiffusePowerCurrveForMonth(monthNr);
            diffuseMonthCurve = powerTimings.get(polyNr).get(k).getDiffusePowerCurrveForMonth(monthNr);
            for (int m = 0; m < powerMonthCurve.size(); m++) {
                if(k < 1) {
                    pointNrVal.set(m, powerMonthCurve.get(m).x);
                }
                float pw = totalSummedPowerMonthCurve.get(m);
                pw = pw + powerMonthCurve.get(m).y;
                float pwd = totalSummedPowerDiffuse.get(m);
                pwd = pwd + diffuseMonthCurve.get(m).y;
                totalSummedPowerMonthCurve.set(m, pw);
                totalSummedPowerDiffuse.set(m, pwd);
            }
        }



        for(int K = 0; K < pointNrVal.size(); K++) {
            float t = pointNrVal.get(K);
            float pww = totalSummedPowerMonthCurve.get(K);
            float dif = totalSummedPowerDiffuse.get(K);
            PointF[] p_solo_mts_powers = new PointF[2];
            p_solo_mts_powers[0] = new PointF(t, pww);
            p_solo_mts_powers[1] = new PointF(t, dif);
            totalCurvesList.add(p_solo_mts_powers);
        }

        return totalCurvesList;
    }//==============================================================================================


    //==============================================================================================
    List<ArrayList<Float>> getNormalizedGridEnergies(int monthNr){

        // Picks the maximum for this month, recomputes each point's daily energy and divides by
        // it; e.g. 1.2 over 4.8 gives 0.25. createNormalizationsForBuildingDailyGridEnergies must
        // run first.
        float n = dailyEnergiesNormalizations[monthNr];
        for(int j = 0; j < powerTimings.size(); j++){
            for(int k = 0; k < powerTimings.get(j).size(); k++){
                gridEnergies.get(j).set(k, 0.0f);
                powerTimings.get(j).get(k).createDailyEnergy();
                gridEnergies.get(j).set(k, powerTimings.get(j).get(k).getEnergy(monthNr) / n);
            }
        }

        return gridEnergies;
    } // method end


    //=================================================================================================
    List<ArrayList<GridPointEnergyData>> getPowerTimings(){
        // Returns the live accumulators, not a copy, so changes made by the caller affect later
        // energies.
        return powerTimings;
    }


    List<Float> getNormalizedPeriodGridEnergiesForStripe(CheckTimeZone from, CheckTimeZone to, int roofNr){

        // Period normalization for one roof only. Other roofs' entries in gridEnergies keep their
        // previous values, and the list returned is the inner list stored in gridEnergies.
        float n = dailyEnergiesNormalizations[12];

        for(int k = 0; k < powerTimings.get(roofNr).size(); k++){
            gridEnergies.get(roofNr).set(k, 0.0f);
            powerTimings.get(roofNr).get(k).createDailyAveragePeriodEnergy(from, to);
            gridEnergies.get(roofNr).set(k, powerTimings.get(roofNr).get(k).getPeriodEnergy()/n);
        }

        return gridEnergies.get(roofNr);
    } // method end

    //=================================================================================================
    void createNormalizationsForBuildingDailyGridEnergies(CheckTimeZone periodFrom, CheckTimeZone periodTo){     // also make total period daily insolation average

        // For months 0 to 11, stores the largest daily energy among the roofs' unshaded
        // references. Slot 12 gets the largest average daily period energy between periodFrom and
        // periodTo. Starting from -1 leaves -1 everywhere when there are no roofs, and the new
        // array replaces the old one.
        float[] normarizationsList = new float[13];
        float groupMax;

        for(int n = 0; n < 12; n++) {
            groupMax = -1;
            for (int j = 0; j < powerTimings.size(); j++) {
                // Called inside the month loop, so each reference's daily energy is recomputed 12
                // times.
                maxPowerTimingsForEachRoof.get(j).createDailyEnergy();
                if(groupMax < maxPowerTimingsForEachRoof.get(j).getEnergy(n)){
                    groupMax = maxPowerTimingsForEachRoof.get(j).getEnergy(n);
                }
            }
            normarizationsList[n] = groupMax;
        }

        groupMax = -1;
        for(int j = 0; j < powerTimings.size(); j++){
            maxPowerTimingsForEachRoof.get(j).createDailyAveragePeriodEnergy(periodFrom, periodTo);
            if(groupMax < maxPowerTimingsForEachRoof.get(j).getPeriodEnergy()) {
                groupMax = maxPowerTimingsForEachRoof.get(j).getPeriodEnergy();
            }
        }
        normarizationsList[12] = groupMax;
        dailyEnergiesNormalizations = normarizationsList;

    }


    float[] getDailyEnergiesMonthsNormalizations(){
        // Copies the 12 monthly maxima so callers cannot change the stored array; it throws
        // NullPointerException if normalizations were never created.
        float[] n = new float[12];
        for(int i = 0; i < 12; i++){
            n[i] = dailyEnergiesNormalizations[i];
        }
        return n;
    }

    float getDailyEnergiesPeriodNormalization(){
        // Period maximum stored by createNormalizationsForBuildingDailyGridEnergies.
        return dailyEnergiesNormalizations[12];
    }

    //=================================================================================================
    float createPeriodNormalizationForBuildingDailyGridEnergies(CheckTimeZone periodFrom, CheckTimeZone periodTo){     // also make total period daily insolation average

        // Computes the same period maximum as slot 12 of
        // createNormalizationsForBuildingDailyGridEnergies but only returns it; the stored array,
        // which the getters use, stays unchanged.
        float groupMax = -1;

        for(int j = 0; j < powerTimings.size(); j++){
            maxPowerTimingsForEachRoof.get(j).createDailyAveragePeriodEnergy(periodFrom, periodTo);
            if(groupMax < maxPowerTimingsForEachRoof.get(j).getPeriodEnergy()) {
                groupMax = maxPowerTimingsForEachRoof.get(j).getPeriodEnergy();
            }
        }

        return groupMax;
    }

    //=================================================================================================
    List<Float> getNormalizedGridEnergiesForStripe(int monthNr, int index){

        // Single-roof form of getNormalizedGridEnergies: index selects the roof, and only that
        // roof's entries are recomputed.
        float n = dailyEnergiesNormalizations[monthNr];

        for(int k = 0; k < powerTimings.get(index).size(); k++){
            gridEnergies.get(index).set(k, 0.0f);
            powerTimings.get(index).get(k).createDailyEnergy();
            gridEnergies.get(index).set(k, powerTimings.get(index).get(k).getEnergy(monthNr) / n);
        }

        return gridEnergies.get(index);
    } // method end



    //=================================================================================================
    private boolean insideTriangle(vector3D p, List<vector3D> tri){

        // Tests p against a triangle without casting a ray. Solving p - tri[1] = s·u + t·v from
        // dot products judges a point off the plane by its orthogonal projection onto it.
        vector3D u, v;                 // triangle vectors

        //get triangle edge vectors
        u = tri.get(0).subtract(tri.get(1));
        v = tri.get(2).subtract(tri.get(1));
        vector3D w = tri.get(2).subtract(tri.get(0));

        // Any edge shorter than 0.01 makes the triangle count as not containing the point.
        if(u.absoluteValue() < 0.01 || v.absoluteValue() < 0.01 || w.absoluteValue() < 0.01){
            return false;
        }

                                                        // planar coordinates method:
        float uuu = u.scalarProduct(u);                 // dot product
        float vvv = v.scalarProduct(v);                 //
        float uvu = u.scalarProduct(v);                 //
        float denom = uvu * uvu - uuu * vvv;           // denom is never positive

        vector3D w0 = p.subtract(tri.get(1));
        float pv = v.scalarProduct(w0);
        float pu = u.scalarProduct(w0);

        float s = (uvu * pv - vvv * pu) / denom;
        float t = (uvu * pu - uuu * pv) / denom;

        // Example: tri[1] at the origin, u = (2,0,0), v = (0,2,0) and p = (0.5,0.5,0) give s 0.25
        // and t 0.25, so p is inside.
        return ((1 - s - t) >= 0 && s >= 0 && t >= 0);

    } // method end




    //=================================================================================================
    // make Monte Carlo symulated solid angle array (approx.) set into the same array as direct, modeled insolation
    // giving finally insolation profile also incl. diffuse insolation
    void setSolidAngleRingsForStripe(int stripeIndex, SunSmallGLUT[] skyHemisphereList, vector3D normalVect, float numberOfRandomSegments){

        // For each sky segment not flagged BEHIND, one random point along it, scaled by 0.1,
        // serves as the ray direction for all of the stripe's points. Each point whose ray misses
        // every triangle gains direction·normal × segment duration / numberOfRandomSegments when
        // positive. Results vary between runs because Math.random is used.
        float ringValue = 0;

        ArrayList<Float> solidAngleArray = new ArrayList<Float>();
        // Fresh zeros sized to the stripe's points; the finished list replaces the stripe's entry
        // in diffuseSolidAngles rather than adding to it.
        for(int i = 0; i < gridPoints.get(stripeIndex).size(); i++) {
            solidAngleArray.add(0f);
        }
        for(int k = 0; k < skyHemisphereList.length; k++){
            List<Integer> pointsFrontBehindList = skyHemisphereList[k].getPointsFrontBehind();
            List<vector3D> curve_vectors = skyHemisphereList[k].get_vectors();
            List<Float> pointsTimes_List = skyHemisphereList[k].getPointsTimes();
            for(int m = 0; m < curve_vectors.size()-1; m++) {
                // A segment is skipped when its starting point is flagged BEHIND; the flag, vector
                // and time lists of one sky curve are read with the same index m.
                if (pointsFrontBehindList.get(m).equals(skyHemisphereList[k].BEHIND) == false) {
                        // random sample direction on the segment between two sky curve points
                        vector3D vv = curve_vectors.get(m + 1).subtract(curve_vectors.get(m)).mult((float) Math.random());
                        // Math.random is in [0, 1), so the sample lies from the segment's start up
                        // to its end. The 0.1 factor makes the shadow ray 20 times the sample's
                        // length and scales the weight below by 0.1.
                        vector3D vvv = curve_vectors.get(m).sum(vv).mult(0.1f);
                        for(int j = 0; j < gridPoints.get(stripeIndex).size(); j++) {
                            boolean pointIsInsideShadow = false;
                            boolean checkForTriangles = true;
                            int whichShadowMesh = 0;
                            // Same first-hit search over the stripe's triangles as in
                            // makeGridEnergies2, stopped through checkForTriangles instead of
                            // break.
                            while(checkForTriangles == true && whichShadowMesh < buildingTrianglesAbove.get(stripeIndex).size()){
                                int whichShadowMeshTriangle = 0;
                                while(checkForTriangles == true && whichShadowMeshTriangle < buildingTrianglesAbove.get(stripeIndex).get(whichShadowMesh).size()){
                                    if (insideTriangle3D(gridPoints.get(stripeIndex).get(j), vvv, buildingTrianglesAbove.get(stripeIndex).get(whichShadowMesh).get(whichShadowMeshTriangle)) == true) {
                                        pointIsInsideShadow = true;
                                        checkForTriangles = false;
                                    }
                                    whichShadowMeshTriangle++;
                                }
                                whichShadowMesh++;
                            }
                            if (pointIsInsideShadow == false) {

                                float timeDelta = (pointsTimes_List.get(m + 1) - pointsTimes_List.get(m));
                                // The sample's projection on normalVect times the segment's time
                                // span; non-positive values are dropped by the check below.
                                float localborowa = vvv.scalarProduct(normalVect) * timeDelta;

                                if (localborowa > 0) {
                                    // Example: projection 0.5, duration 2 and 10 random segments
                                    // add 0.1 to the point.
                                    ringValue = solidAngleArray.get(j) + localborowa / numberOfRandomSegments;
                                    solidAngleArray.set(j, ringValue);
                                }
                            }
                        } // j
                }
            } // m
        } // k

        // Replaces the stripe's weights in full; makeGridEnergies2 multiplies each by its diffuse
        // value.
        diffuseSolidAngles.set(stripeIndex, solidAngleArray);

    }                               //========= method end =================================================


    //=================================================================================================
    // make Monte Carlo symulated solid angle array (approx.) set into the same array as direct, modeled insolation
    // giving finally insolation profile also incl. diffuse insolation
    void setSolidAngleRingsForStripe2(int stripeIndex, SunSmallGLUT[] skyHemisphereList, vector3D normalVect, ArrayList<ArrayList<Float>> discreteInterv){

        // Same sampling and shadow test as setSolidAngleRingsForStripe, but an unshaded point
        // gains the precomputed discreteInterv.get(k).get(m). discreteInterv must therefore hold
        // an entry for every sky curve k and every segment m that is checked.
        ArrayList<Float> solidAngleList = new ArrayList<Float>();
        for(int i = 0; i < gridPoints.get(stripeIndex).size(); i++) {
            solidAngleList.add(0f);
        }
        for(int k = 0; k < skyHemisphereList.length; k++){
            List<Integer> pointsFrontBehindList = skyHemisphereList[k].getPointsFrontBehind();
            List<vector3D> curve_vectors = skyHemisphereList[k].get_vectors();
            skyHemisphereList[k].getPointsTimes();
            for(int m = 0; m < curve_vectors.size()-1; m++) {
                if (pointsFrontBehindList.get(m).equals(skyHemisphereList[k].BEHIND) == false) {
                    // random sample direction on the segment between two sky curve points
                    vector3D vv = curve_vectors.get(m + 1).subtract(curve_vectors.get(m)).mult((float) Math.random());
                    // The sample only sets the ray direction here, and the 0.1 scale only its
                    // length, since the weight comes from discreteInterv.
                    vector3D vvv = curve_vectors.get(m).sum(vv).mult(0.1f);
                    for(int j = 0; j < gridPoints.get(stripeIndex).size(); j++) {
                        boolean pointIsInsideShadow = false;
                        boolean checkForTriangles = true;
                        int whichShadowMesh = 0;
                        while(checkForTriangles == true && whichShadowMesh < buildingTrianglesAbove.get(stripeIndex).size()){
                            int whichShadowMeshTriangle = 0;
                            while(checkForTriangles == true && whichShadowMeshTriangle < buildingTrianglesAbove.get(stripeIndex).get(whichShadowMesh).size()){
                                if (insideTriangle3D(gridPoints.get(stripeIndex).get(j), vvv, buildingTrianglesAbove.get(stripeIndex).get(whichShadowMesh).get(whichShadowMeshTriangle)) == true) {
                                    pointIsInsideShadow = true;
                                    checkForTriangles = false;
                                }
                                whichShadowMeshTriangle++;
                            }
                            whichShadowMesh++;
                        }
                        if (pointIsInsideShadow == false) {

                            float borowa = discreteInterv.get(k).get(m);

                            // Only positive weights count; e.g. 0.2 and 0.3 from two unshaded
                            // segments give the point 0.5.
                            if(borowa > 0){
                                solidAngleList.set(j, solidAngleList.get(j) + borowa);
                            }
                        }
                    } // j
                }
            } // m
        } // k

        // Replaces the stripe's weights in full, as in the method above.
        diffuseSolidAngles.set(stripeIndex, solidAngleList);
    } //method end



    /**
     * Returns the list given to the constructor, not gridpointsBuffer.
     */
    List<ArrayList<vector3D>> getGridPointsVectors(){
        return gridPoints;
    }


}
