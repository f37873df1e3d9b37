/*
 * Holds the app-wide mutable state of a solar project as fields on the Application object, so
 * every screen that reaches it shares the same roof geometry, panel and stripe layouts, forbidden
 * areas, horizon scan and efficiency results. Each roof is described by one entry in each of many
 * parallel lists. clearRoofs empties those lists together and ends with clearPVProject, which
 * drops the panel, stripe and shadow-grid results and raises the recalculate flags. clear,
 * clearHorizon and clearMatrix reset the location, horizon and matrix groups on their own, and
 * clearTimeEfficiencyCurves empties tec.
 */
package com.pelrabex;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GlobalState extends Application {


    vector3D userPositionInMetersInGlobalFrame = null;
    boolean panelsArePlaced = false;
    boolean gpslocationDone = false;
    boolean horizonDone = false;
    /**
     * clearPVProject sets this and recalculatePanelsPlacement to true after dropping the placed
     * panels, so the dependent work is marked to be redone.
     */
    boolean buildingRecalculateCGPT = false;
    boolean recalculatePanelsPlacement = false;
    boolean effectivePanelsPlacement = false;
    String flavour = "EXPERTS";


    /**
     * Both start null, and clearPVProject sets them back to null, so readers must allow for null.
     */
    BuildingCastShadowOnGrid2 stripesYieldFromGridPoints = null;
    BuildingShadowGrids2 stripesGridPointsPlacement = null;

    double perspectiveDistanceOverZ = 0;
    double perspectiveBearing = 0;
    boolean undoPerspective = false;
    ArrayList<RoofObject> perspectiveSideWalls = new ArrayList<>();
    boolean isAnyRoofDrawn = false;
    /**
     * Selects which scanned horizon list clearHorizon empties; clearRoofs resets it to 0.
     */
    int currentIndexRoof = 0;

    List<vector3D> roofspointingVectorsPerspective = new ArrayList<>();
    List<vector3D> roofspointingVectors = new ArrayList<>();
    List<double[]> abcdRoofsToTranslate = new ArrayList<>();
    List<double[]> abcdRoofsPerspective = new ArrayList<>();
    List<double[]> abcdRoofs = new ArrayList<>();
    List<RoofObject> roofs = new ArrayList<>();
    List<ArrayList<vector3D>> roofsGeometriesInMeters = new ArrayList<>();
    List<ArrayList<vector3D>> roofsGeometriesInMetersForReportDrawingsToTranslate = new ArrayList<>();
    List<ArrayList<vector3D>> roofsGeometriesInMetersForReportDrawingsPerspective = new ArrayList<>();
    List<ArrayList<vector3D>> roofsGeometriesInMetersForReportDrawingsWithNothes = new ArrayList<>();
    List<ArrayList<vector3D>> roofsGeometriesInMetersForReportDrawings = new ArrayList<>();
    List<Double> roofsAreasPerspective = new ArrayList<>();
    List<Double> roofsAreas = new ArrayList<>();
    List<PolygonOptions> polygonOptions = new ArrayList<>();
    List<ArrayList<vector3D>> panelsPolygons = new ArrayList<>();
    List<double[]> abcdPanels = new ArrayList<>();
    List<vector3D> panelspointingVectors = new ArrayList<>();
    /**
     * This and the other collections declared without an initializer start null, which is why
     * clearPVProject and clearRoofs check them before clearing.
     */
    List<ArrayList<Integer>> panelsIndexesOnRoofs;//jesli np. 2 panele to {{1,2,3}, {4,5}}
    HashMap<Integer, Float> panelIndexPanelArea;
    HashMap<Integer, Integer> panelIndexRoofIndex;
    List<ArrayList<vector3D>> stripesPolygons = new ArrayList<>();
    List<double[]> abcdStripes = new ArrayList<>();
    List<vector3D> stripespointingVectors = new ArrayList<>();
    List<ArrayList<Integer>> stripesIndexesOnRoofs;//jesli np. 2 panele to {{1,2,3}, {4,5}}
    HashMap<Integer, Integer> stripeIndexRoofIndex;
    boolean arePanelsFlat = false;
    List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenXYAreasInGlobalFramePerspective = new ArrayList<>();
    List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenXYAreasInGlobalFrame = new ArrayList<>();
    List<PolygonOptions> forbiddenAreasOptions = new ArrayList<>();
    List<RoofObject> forbiddenAreas = new ArrayList<>();
    List<ArrayList<ArrayList<vector3D>>> triangulatedRoof;
    List<Float> forbiddenAreasHeight = new ArrayList<>();
    public boolean intentUsed = false;
    public boolean allowPaidVersion = false;


    public boolean showTotal = true;
    public int howManyModules = 1;
    public List<Integer> howManyModulesOnRoof =  new ArrayList<>();



    /**
     * Double.MAX_VALUE is the value at start and after clear(), outside any real coordinate.
     */
    public double latitude = Double.MAX_VALUE;
    public double longitude = Double.MAX_VALUE;
    public long horizonId = -1;
    public String horizonName = new String("no_name");
    public long horizonCreationDate = -1;
    /**
     * One inner list of vectors per entry; clearHorizon empties only the entry at
     * currentIndexRoof, clear() removes them all.
     */
    public List<ArrayList<vector3D>> scannedHorizonVectors = new ArrayList<>();
    public boolean matrixCalculated = false;
    public boolean matrixCalculationInProgress = false;
    public float deltaPhiTotal = 0.0f;
    public String countryCode = "";
    public IAM iam;
    public List<angleEfficiencyMatrix> matrix;
    public List<angleEfficiencyMatrix> matrixDirect;
    public List<angleEfficiencyMatrix> matrixDiffuse;

    public angleEfficiencyMatrix matrixGL;

    public List<angleEfficiencyMatrix> matrixObstructionLess;
    public List<angleEfficiencyMatrix> matrixDirectObstructionless;

    public List<TimeEfficiencyCurves> tec = new ArrayList<>();
    public List<TimeEfficiencyCurves> pvProjectTec = new ArrayList<>();
    public List<String[]> sunTracks = new ArrayList<>();
    public String[] sunTracksForEntireBuilding;





    /**
     * Builds a newline-separated summary with no newline after the last line. The count is the
     * number of inner lists in scannedHorizonVectors, not the total of vectors; e.g. after clear()
     * it reads "No. of vectors: 0".
     */
    public String convertToString()
    {
        String out = new String();
        String linia = "\n";
        out += "name: " + horizonName + linia;
        out += "id: " + Long.toString(horizonId) + linia;
        out += "date: " + Long.toString(horizonCreationDate) + linia;
        out += "longitude: " + Double.toString(longitude) + linia;
        out += "latitude: " + Double.toString(latitude) + linia;
        out += "No. of vectors: " + Integer.toString(scannedHorizonVectors.size());
        return out;

    }
    /**
     * Empties and then nulls matrix and matrixObstructionLess; the other matrix fields keep their
     * values.
     */
    public void clearMatrix()
    {
        matrixCalculated = false;
        if (matrix != null)
        {
            matrix.clear();
            matrix = null;
        }

        if (matrixObstructionLess != null)
        {
            matrixObstructionLess.clear();
            matrixObstructionLess = null;
        }


    }

    /**
     * Throws IndexOutOfBoundsException when scannedHorizonVectors has no entry at
     * currentIndexRoof, e.g. straight after clear() has emptied it.
     */
    public void clearHorizon()
    {
        matrixCalculated = false;
        horizonId = -1;
        horizonName = new String("no_name");
        horizonCreationDate = -1;
        scannedHorizonVectors.get(currentIndexRoof).clear();
    }

    /**
     * Restores location and horizon fields to their start values, removes all scanned horizon
     * lists and nulls matrix; matrixObstructionLess and the curves are not touched.
     */
    public void clear()
    {

        latitude = Double.MAX_VALUE;
        longitude = Double.MAX_VALUE;
        horizonId = -1;
        horizonName = new String("no_name");
        horizonCreationDate = -1;
        scannedHorizonVectors.clear();
        matrixCalculated = false;
        if (matrix != null)
        {
            matrix.clear();
            matrix = null;
        }
    }


    /**
     * Leaves tec empty, so a curves run cancelled before it assigned new ones can start again.
     */
    public void clearTimeEfficiencyCurves()
    {
        for (TimeEfficiencyCurves teci : tec)
        {
            // Clearing each curve before emptying the list also empties those objects for any
            // other code still holding them; null entries are skipped.
            if (teci!=null) teci.clear();
        }
        tec.clear();
    }

    /**
     * Drops every panel and stripe result and both shadow-grid objects, and raises the two
     * recalculate flags so that work is redone later.
     */
    void clearPVProject()
    {
        //clear building cast shadows at grid points
        stripesGridPointsPlacement = null;
        stripesYieldFromGridPoints = null;

        buildingRecalculateCGPT = true;
        //clean panels
        panelsArePlaced = false;
        recalculatePanelsPlacement = true;
        if (panelsPolygons != null) panelsPolygons.clear();
        if (abcdPanels != null) abcdPanels.clear();
        if (panelspointingVectors != null) panelspointingVectors.clear();
        if (panelsIndexesOnRoofs != null) panelsIndexesOnRoofs.clear();
        if (panelIndexPanelArea != null) panelIndexPanelArea.clear();
        //clean stipes
        if (stripesPolygons != null) stripesPolygons.clear();
        if (abcdStripes != null) abcdStripes.clear();
        if (stripespointingVectors != null) stripespointingVectors.clear();
        if (stripesIndexesOnRoofs != null) stripesIndexesOnRoofs.clear();
        if (panelIndexRoofIndex != null) panelIndexRoofIndex.clear();
        if (stripeIndexRoofIndex != null) stripeIndexRoofIndex.clear();


        arePanelsFlat = false;
    }
    /**
     * Resets the roof index to 0 and ends with clearPVProject, since panels and stripes placed on
     * the removed roofs no longer apply; clearing the panel lists twice does no harm.
     */
    public void clearRoofs()
    {
        isAnyRoofDrawn = false;
        currentIndexRoof = 0;
        roofspointingVectors.clear();
        roofspointingVectorsPerspective.clear();
        roofs.clear();
        roofsGeometriesInMeters.clear();
        roofsGeometriesInMetersForReportDrawingsToTranslate.clear();
        roofsGeometriesInMetersForReportDrawingsPerspective.clear();
        roofsGeometriesInMetersForReportDrawings.clear();
        roofsAreas.clear();
        roofsAreasPerspective.clear();
        abcdRoofs.clear();
        abcdRoofsPerspective.clear();
        abcdRoofsToTranslate.clear();
        polygonOptions.clear();
        panelsPolygons.clear();
        abcdPanels.clear();
        panelspointingVectors.clear();
        forbiddenXYAreasInGlobalFramePerspective.clear();
        forbiddenXYAreasInGlobalFrame.clear();
        forbiddenAreasOptions.clear();
        forbiddenAreas.clear();
        if (triangulatedRoof != null) triangulatedRoof.clear();
        forbiddenAreasHeight.clear();
        clearPVProject();
    }

    /**
     * Only logs after the platform callback; no data is released.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.i("WYWAL","LOW MEMO DETECTED");
    }


}
