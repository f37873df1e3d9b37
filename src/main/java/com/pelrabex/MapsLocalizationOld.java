/*
 * Lets the user fix a site position, either from a GPS fix or by tapping the map, and then outline
 * roofs on a hybrid satellite map. The user enters corner heights so PlaneFit can fit a plane to
 * each roof, marks forbidden areas on those roofs, and can optionally correct how a building leans
 * in the imagery. Roof data lives in parallel lists indexed by roof, first as LatLng corners and
 * then in meters in a frame anchored at the first corner of roof 0 and shifted so no coordinate is
 * negative. Map listeners, button listeners and a ZoomableImageView all edit this shared state;
 * the view shows a snapshot past the map's maximum zoom and returns its taps through
 * passClickFromZoomable. The Next button and onPause translate the roofs, undo perspective and
 * copy the results into the application-level GlobalState.
 */
package com.pelrabex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Roof lists come in two groups. roof, polygonOptions and roofPolygon get an entry as soon as an
 * outline is accepted. roofsInMeters, roofsPointingsVects, roofsABCDsToTranslate,
 * roofsInMetersForReportDrawingsToTranslate, roofsInMetersForReportDrawingss and roofsAreas get
 * one only when the altitude dialog finishes that roof. The size of
 * roofsInMetersForReportDrawingss therefore counts the roofs already processed, and onCameraIdle
 * uses it to pick the next roof to ask about. Code that adds or removes a roof must keep each
 * group's lists in step, because loops index them with the same roof number.
 */
public class MapsLocalizationOld extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Request code used by every permission request made here; onRequestPermissionsResult starts
     * the location search again when the answer comes back granted.
     */
    public static final int FINE_LOCATION_REQUEST_CODE = 101;
    /**
     * Handled in onRequestPermissionsResult, where a grant changes nothing and a denial shows the
     * no-permission text.
     */
    public static final int COARSE_LOCATION_REQUEST_CODE = 102;

    /**
     * Set in onMapReady, which the map fragment calls asynchronously after onCreate; the drawing
     * and camera methods use it without a null check.
     */
    private GoogleMap map;
    private SupportMapFragment mapfragment;
    /**
     * Chosen site position; null until a GPS fix or a map tap sets it, and the Next button and
     * onPause export roof data only when it is set.
     */
    private LatLng yourposition;
    private LocationManager locationManager;
    /**
     * Provider returned by getBestProvider for the current criteria each time a search starts.
     */
    private String provider;
    private Criteria criteria;
    /**
     * Activity resources, used for every status and prompt string.
     */
    private Resources res;
    private Context cont;
    private int activePolygon;
    /**
     * Screen size in pixels read in onCreate; zoomTwice and
     * resetZoomableImageViewLatLngCoordinates divide the visible map span by it to get degrees per
     * pixel.
     */
    private int phoneHeight;
    private int phoneWidth;
    /**
     * Set when forbidden areas are finished; the next onCameraIdle clears it and opens the height
     * dialog once.
     */
    private boolean diplayEditChamneysAltitudesDialog = false;
    /**
     * True while the ZoomableImageView snapshot covers the map; zoomTwice sets it and bringMapBack
     * clears it.
     */
    private boolean zoomableIsInFront = false;
    /**
     * Roof corner picked by the first click of the perspective correction, carrying the
     * plane-fitted height of that corner as its altitude.
     */
    private RoofCorner reductingPerspectiveFirstpoint;
    private RoofCorner reductingPerspectiveSecondpoint;
    /**
     * True while the perspective correction is active; map taps then go to
     * reducePerspectiveMapClicksEventHandler2 instead of moving the position marker.
     */
    private boolean redducingPerspective = false;
    /**
     * Step of the perspective correction: 0 waits for a roof corner, 1 waits for the second point,
     * 2 means the walls have been computed and can be kept.
     */
    private int reducingPerspectivePoint = 0;
    /**
     * Wall quadrilaterals built by the perspective correction; the map polygons drawn from them
     * are held in wallsReducePerspectivePolygons.
     */
    private ArrayList<RoofObject> wallsReducePerspectiveObjects = null;
    private  List<PolygonOptions> wallsReducePerspectiveOptions = null;
    private List<Polygon>       wallsReducePerspectivePolygons = null;
    /**
     * Forbidden areas after the perspective correction, emptied and rebuilt by
     * reducePerspectiveForBuilding at every export.
     */
    private List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenXYAreasInGlobalFrameNoPerspective=null;
    /**
     * Toggle that makes refreshBitmap take exactly two snapshots per call.
     */
    private boolean readyToSnapshot = false;


    /**
     * Corners of the roof just finished in the altitude dialog, in meters relative to its first
     * corner; only corners that have an altitude are kept.
     */
    ArrayList<vector3D> currentRoofGeometryInMeters;
    /**
     * The same roof with every corner placed on the fitted plane, used for the report drawings.
     */
    ArrayList<vector3D> currentRoofGeometryInMetersForReportDrawing;
    GlobalState CacheData;                   //object holding all global(application-level) variables


    /**
     * forbiddenAreaOptions, forbiddenAreas, forbiddenAreaPolygons and forbiddenAreasHeight are
     * parallel lists indexed by forbidden area, appended together when an area with more than two
     * corners is kept.
     */
    private List<PolygonOptions> forbiddenAreaOptions   =null;
    private List<RoofObject>     forbiddenAreas         =null;
    private List<ArrayList<vector3D>>        forbiddenAreasInMetersForDownhillRect =null;
    private List<Polygon>        forbiddenAreaPolygons  =null;
    private List<ArrayList<vector3D>> forbiddenAreasInMetersForReportDrawingsToTranslate=null;
    private List<ArrayList<vector3D>> ForbiddenAreasInMetersForReportDrawingss=null;

    /**
     * True while the forbidden-area menu is active; map taps then build forbidden areas instead of
     * roofs or the position.
     */
    boolean drawingForbiddenAreas=false;

    /**
     * Set once the zoomable snapshot is shown or the camera is animated to a roof, so zooming in
     * further does not swap the views again; any zoom out clears it in onCameraMove.
     */
    private boolean blockZoomableMapShowing = false;
    private boolean exchangeMapsInCamIdle = false;
    /**
     * Zoom level seen by the previous onCameraMove, used to tell zooming in from zooming out; -1
     * before the first move.
     */
    private float previousZoomLevel = -1;
    /**
     * Shift returned by the last translateRoofDrawings call in prepareWhichPolyTouchedDetection;
     * adding it to a map offset puts a tap in the same frame as triangulatedRoof.
     */
    private vector3D toGlobalFrame = new vector3D(0,0,0);

    /**
     * State of the forbidden area being drawn; the options and polygon are replaced at every
     * redraw of that area.
     */
    private PolygonOptions currentForbiddenAreaOptions;
    private Polygon currentForbiddenAreaPolygon=null;
    /**
     * Every tap of the current forbidden area in meters in the shifted frame; taps stay here even
     * after the map corners are replaced by a rectangle.
     */
    private List<vector3D> currentForbiddenAreaInMeters=new ArrayList<vector3D>();
    private RoofObject currentForbiddenAreaObject;
    /**
     * Forbidden area shown in the height dialog; it is reduced modulo the number of areas before
     * use.
     */
    private int forbiddenAreaIndex=0;
    private LatLng point0;                                                  //point of the first click of the forbidden area
    private int polIndex0;                                                  //index of the roof touched by the first click
    /**
     * Height of each forbidden area, indexed like forbiddenAreas; -1 marks a height not yet
     * entered, and the dialog's back key turns those into 0.
     */
    private List<Float> forbiddenAreasHeight = new ArrayList<Float>();


    /**
     * True from the start of a location search until a fix is accepted or the user stops it;
     * toggleGPSbutton paints the button from it.
     */
    private boolean lookingForGPSLocation = false;
    /**
     * Marker on yourposition; it is removed while roofs are being drawn.
     */
    Marker positionMarker =null;
    /**
     * True while the roof menu is active; map taps then add roof corners.
     */
    boolean drawingAreas=false;
    /**
     * Lets onMapLoaded reload cached roofs once, on the first load that finds roofs in
     * GlobalState.
     */
    boolean firsttimeloaded=true;

    /**
     * Last reverse geocoding task; a new one starts only when none exists or the last one has
     * finished.
     */
    private ReverseGeocodingFromLocalizationAsyncTask lastLookup = null;
    /**
     * Best accuracy in meters reported so far; it is written only in locationListener, so a later
     * search compares against the best fix of all earlier searches.
     */
    private float accuracy=Float.MAX_VALUE;
    /**
     * Set when the user opens the location settings from the GPS dialog, so onResume starts a
     * search on return.
     */
    private boolean searchGPSonOnResume = false;

    /**
     * Marker options shared by the position marker, the roof-corner marker and the forbidden-area
     * marker; each of them overwrites or repositions it.
     */
    private MarkerOptions options =null;

    private List<RoofObject>          roof;
    private List<ArrayList<vector3D>> roofsInMeters = null;  //argument of vectors in X,Y,Z for PlaneFit class constructor, before translating
    private List<ArrayList<vector3D>> roofsInMetersForReportDrawingsToTranslate = null; //geometry of the roof for the report, in meters, before translation
    private List<ArrayList<vector3D>> roofsInMetersForReportDrawingss = null; //geometry of the roof for the report, translated
    /**
     * No-perspective versions of the report geometry, plane coefficients, pointing vectors and
     * areas, rebuilt by reducePerspectiveForBuilding; without a correction they hold copies of the
     * perspective lists.
     */
    private List<ArrayList<vector3D>> roofsInMetersForReportDrawingsNoPerspective=null;
    private List<double[]>            roofsABCDsToTranslate = null; //same as above, used to translate origin
    /**
     * Plane coefficients of each roof in the shifted frame, read as Ax + By + Cz + D = 0, rebuilt
     * from roofsABCDsToTranslate by translateRoofDrawings.
     */
    private List<double[]>            roofsABCDs = null;
    private List<double[]>            roofsABCDsNoPerspective=null;
    private List<Double>              roofsAreasNoPerspective = null;
    /**
     * Sloped area of each roof in square meters: the map area divided by the z part of the roof's
     * pointing vector.
     */
    private List<Double>              roofsAreas = null;
    /**
     * Options of each finished roof polygon; the Polygon drawn from polygonOptions.get(p) is
     * stored at roofPolygon.get(p) with tag p.
     */
    private List<PolygonOptions>      polygonOptions=null;
    private List<Polygon>             roofPolygon=null;
    /**
     * Small square markers on corners; the options and the drawn polygons are emptied together by
     * clearCornerMarkings.
     */
    private List<PolygonOptions>      cornerMarkings=null;
    private List<Polygon>             cornerMarkingsPolys=null;
    /**
     * Pointing vector of each fitted roof plane from PlaneFit, indexed by roof.
     */
    private List<vector3D>            roofsPointingsVects = null;
    private List<vector3D>            roofsPointingsVectsNoPerspective = null;
    //to find which triangle is touched, for each roof. First index is roof index, second is triangle index
    private List<ArrayList<ArrayList<vector3D>>> triangulatedRoof;
    /**
     * Outline being drawn; insert_new_Polygon sets it to null when drawing stops and creates a new
     * one when drawing goes on.
     */
    private RoofObject                currentRoofObject;
    private PolygonOptions            currentPolygonoptions;
    private Polygon                   currentPolygon=null;
    /**
     * Roof that the dialogs and the polygon click act on; during the altitude dialogs it is the
     * roof whose heights are being entered.
     */
    private int currentRoofIndex=0;
    /**
     * Corner shown in the altitude dialog, advanced cyclically by its next button and reset to 0
     * when a dialog opens.
     */
    private int currentCornerIndex=0;

    /**
     * Result of the perspective correction: horizontal shift per meter of height, its bearing, and
     * whether the correction is applied.
     */
    private perspectiveDistanceBearingFactor distBearFact;

    /**
     * Marker on the corner or forbidden area being edited in a dialog; replaced at each step and
     * removed when the dialog finishes.
     */
    private Marker                    currentMarker;
    /**
     * Keeps onCameraIdle opening the altitude dialog for the next unprocessed roof until every
     * roof has been processed.
     */
    private boolean                   displayEditRoofAltitudeDialog=false;
    /**
     * Whether the roof in the altitude dialog is treated as horizontal; it is passed to
     * altsMissingForTilt and PlaneFit.
     */
    private boolean                   isCurrentRoofFlat=false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The application object is the GlobalState store this activity reads cached roofs from
        // and writes its results to.
        CacheData = (GlobalState) getApplication();


        this.setContentView(R.layout.map_localization);
        firsttimeloaded = true;
        cont = this;

        distBearFact = new perspectiveDistanceBearingFactor();
        forbiddenXYAreasInGlobalFrameNoPerspective = new ArrayList<ForbiddenAreaXYmetersInGlobalFrame>();

        // Screen size is read once here and reused for every snapshot's pixel conversion.
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        phoneHeight = metrics.heightPixels;
        phoneWidth = metrics.widthPixels;


        // The screen opens on the location menu, level 0.
        show_menu(0);

        // These lists must exist before the listeners below, since the button handlers and map
        // callbacks index them without null checks.
        wallsReducePerspectiveObjects = new ArrayList<RoofObject>();
        wallsReducePerspectiveOptions = new ArrayList<PolygonOptions>();
        wallsReducePerspectivePolygons = new ArrayList<Polygon>();
        forbiddenAreaOptions = new ArrayList<PolygonOptions>();
        forbiddenAreaPolygons = new ArrayList<Polygon>();
        forbiddenAreasInMetersForReportDrawingsToTranslate = new ArrayList<ArrayList<vector3D>>();
        ForbiddenAreasInMetersForReportDrawingss = new ArrayList<ArrayList<vector3D>>();

        roof = new ArrayList<RoofObject>();
        polygonOptions  = new ArrayList<PolygonOptions>();
        roofPolygon = new ArrayList<Polygon>();
        cornerMarkings = new ArrayList<PolygonOptions>();
        cornerMarkingsPolys = new ArrayList<Polygon>();
        roofsInMeters   = new ArrayList<ArrayList<vector3D>>();
        roofsInMetersForReportDrawingsToTranslate  = new ArrayList<ArrayList<vector3D>>();
        roofsInMetersForReportDrawingss = new ArrayList<ArrayList<vector3D>>();
        roofsInMetersForReportDrawingsNoPerspective = new ArrayList<ArrayList<vector3D>>();
        roofsABCDsToTranslate =  new ArrayList<double[]>();
        roofsABCDs             = new ArrayList<double[]>();
        roofsABCDsNoPerspective = new ArrayList<double[]>();
        roofsPointingsVects = new ArrayList<vector3D>();
        roofsPointingsVectsNoPerspective = new ArrayList<vector3D>();
        roofsAreas = new ArrayList<Double>();
        roofsAreasNoPerspective = new ArrayList<Double>();

        res = this.getResources();
        searchGPSonOnResume = false;

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        mapfragment = SupportMapFragment.newInstance();

        // The fragment from the layout replaces the freshly created one, so getMapAsync is called
        // on the fragment actually shown; map stays null until onMapReady runs.
        mapfragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mapfragment.getMapAsync(this);

        forbiddenAreas = new ArrayList<RoofObject>();

        // Next exports everything to GlobalState and closes the screen, but only once a position
        // exists.
        Button mapNextButton = (Button) findViewById(R.id.map_localization_next_button);
        mapNextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (yourposition != null) {


                        // isAnyRoofDrawn is set when the altitude dialog finishes a roof, so
                        // outlines that never got their heights do not take this branch.
                        if(CacheData.isAnyRoofDrawn) { //copy roofs data to cache

                            // These are reference assignments: GlobalState and this activity share
                            // the same list objects from here on, so later edits in this activity
                            // show up in the cache too.
                            CacheData.roofs = roof;
                            CacheData.roofspointingVectorsPerspective = roofsPointingsVects;
                            CacheData.roofsGeometriesInMeters = roofsInMeters;
                            CacheData.roofsGeometriesInMetersForReportDrawingsToTranslate = roofsInMetersForReportDrawingsToTranslate;

                            // translateRoofDrawings must run before the copies below, because it
                            // rebuilds roofsInMetersForReportDrawingss and roofsABCDs and its
                            // shift places the forbidden areas in the same frame.
                            vector3D shift = translateRoofDrawings();

                            CacheData.roofsGeometriesInMetersForReportDrawingsPerspective = roofsInMetersForReportDrawingss;
                            CacheData.roofsAreasPerspective                               = roofsAreas;
                            CacheData.abcdRoofsToTranslate                                = roofsABCDsToTranslate;
                            CacheData.abcdRoofsPerspective                                = roofsABCDs;
                            CacheData.polygonOptions                                      = polygonOptions;
                            // The shifted forbidden areas carry only corners, per-corner roof
                            // indices and heights.
                            List<ForbiddenAreaXYmetersInGlobalFrame> shiftedForbiddenAreas = translateForbiddenAreaDrawings(shift);  //has only corners and heights set
                            CacheData.forbiddenXYAreasInGlobalFramePerspective            = shiftedForbiddenAreas;
                            CacheData.forbiddenAreasOptions                               = forbiddenAreaOptions;
                            CacheData.forbiddenAreas                                      = forbiddenAreas;
                            CacheData.triangulatedRoof                                    = triangulatedRoof;
                            CacheData.forbiddenAreasHeight                                = forbiddenAreasHeight;

                            // Reads the translated roofs and roofsABCDs from above and fills the
                            // NoPerspective lists copied right after it.
                            reducePerspectiveForBuilding(shiftedForbiddenAreas);

                            CacheData.roofsGeometriesInMetersForReportDrawings            = roofsInMetersForReportDrawingsNoPerspective;
                            CacheData.abcdRoofs                                           = roofsABCDsNoPerspective;
                            CacheData.roofspointingVectors                                = roofsPointingsVectsNoPerspective;
                            CacheData.forbiddenXYAreasInGlobalFrame                       = forbiddenXYAreasInGlobalFrameNoPerspective;
                            CacheData.roofsAreas                                          = roofsAreasNoPerspective;

                            // Panels and stripes start as the corrected roof outlines lifted 0.05
                            // m along each roof's pointing vector, with their planes moved by the
                            // same distance in upliftABCD.
                            CacheData.panelsPolygons = uplift(roofsInMetersForReportDrawingsNoPerspective, roofsPointingsVectsNoPerspective, 0.05f);
                            CacheData.abcdPanels = upliftABCD(roofsABCDsNoPerspective, 0.05);

                            // The panel pointing vectors are copied into GlobalState's own list,
                            // whereas stripespointingVectors below shares this activity's list
                            // object.
                            CacheData.panelspointingVectors.clear();
                            CacheData.panelspointingVectors.addAll(roofsPointingsVectsNoPerspective);

                            // One panel per roof: panel r holds index r and maps back to roof r,
                            // e.g. three roofs give [[0],[1],[2]] and {0:0, 1:1, 2:2}; stripes
                            // reuse the same objects.
                            List<ArrayList<Integer>> panelsIndexesOnRoofs = new ArrayList<ArrayList<Integer>>();
                            HashMap<Integer, Integer> panelIndexRoofIndex = new HashMap<Integer, Integer>();

                            for(int r = 0; r < roofsInMetersForReportDrawingss.size(); r++){
                                ArrayList<Integer> oneRoofPanelsIndexes = new ArrayList<Integer>();
                                oneRoofPanelsIndexes.add(r);
                                panelsIndexesOnRoofs.add(oneRoofPanelsIndexes);
                                panelIndexRoofIndex.put(r, r);
                            }

                            CacheData.panelsIndexesOnRoofs  = panelsIndexesOnRoofs;
                            CacheData.stripesIndexesOnRoofs = panelsIndexesOnRoofs;

                            CacheData.stripesPolygons = uplift(roofsInMetersForReportDrawingsNoPerspective, roofsPointingsVectsNoPerspective, 0.05f);
                            CacheData.abcdStripes = upliftABCD(roofsABCDsNoPerspective, 0.05);
                            CacheData.stripespointingVectors = roofsPointingsVectsNoPerspective;
                            CacheData.panelIndexRoofIndex  = panelIndexRoofIndex; //same for stripes and panels
                            CacheData.stripeIndexRoofIndex = panelIndexRoofIndex;

                            HashMap<Integer, Float> panelIndexPanelArea = new HashMap<Integer, Float>();
                            // panelsPolygons has one entry per corrected roof, so p also indexes
                            // roofsAreasNoPerspective.
                            for(int p = 0; p < CacheData.panelsPolygons.size(); p++){
                                panelIndexPanelArea.put(p, (float) roofsAreasNoPerspective.get(p).doubleValue());
                            }

                            CacheData.panelIndexPanelArea =  panelIndexPanelArea;


                            // Stored so that reload_polygons can restore the correction and its
                            // walls when the screen is opened again.
                            CacheData.perspectiveDistanceOverZ = distBearFact.distanceOverZ;
                            CacheData.perspectiveBearing = distBearFact.bearing;
                            CacheData.undoPerspective = distBearFact.undoPerspective;
                            CacheData.perspectiveSideWalls = wallsReducePerspectiveObjects;



                        }
                        else{ //no roofs are drawn

                            // Without roofs a single placeholder roof is exported: area 1.0, an
                            // empty horizon scan, a pointing vector along (1,1,1) normalised, and
                            // the horizontal plane z = 0 as {0,0,1,0}.
                            CacheData.scannedHorizonVectors.clear();
                            CacheData.roofspointingVectors.clear();
                            CacheData.roofspointingVectorsPerspective.clear();
                            CacheData.roofsAreasPerspective.clear();
                            CacheData.roofsAreas.clear();
                            //default values
                            CacheData.roofsAreasPerspective.add(1.0);
                            CacheData.roofsAreas.add(1.0);
                            ArrayList<vector3D> scannedHorizon = new ArrayList<vector3D>();
                            CacheData.scannedHorizonVectors.add(scannedHorizon);
                            vector3D poitingVect = new vector3D(1,1,1);
                            CacheData.roofspointingVectorsPerspective.add(poitingVect.normuj());
                            CacheData.roofspointingVectors.add(poitingVect.normuj());
                            CacheData.abcdRoofs.clear();
                            CacheData.abcdRoofsToTranslate.clear();
                            CacheData.abcdRoofsPerspective.clear();
                            // The same array instance goes into all three plane lists.
                            double[] map = {0,0,1,0};
                            CacheData.abcdRoofs.add(map);               //default placeholder plane
                            CacheData.abcdRoofsToTranslate.add(map);
                            CacheData.abcdRoofsPerspective.add(map);



                        }

                        // This line is reached only with a position, so gpslocationDone is true
                        // together with real coordinates.
                        CacheData.latitude = yourposition.latitude;
                        CacheData.longitude = yourposition.longitude;

                        CacheData.gpslocationDone = true;

                    finish();
                }else{
                    // Without a position the screen stays open, the dialog asks for one, and the
                    // coordinates get Double.MAX_VALUE as the no-location value.
                    showNoLocationDialog();
                    CacheData.latitude = Double.MAX_VALUE;
                    CacheData.longitude = Double.MAX_VALUE;
                    CacheData.gpslocationDone = false;
                }


            }
        } );



        // The GPS button toggles: one press starts a search, the next stops it and shows the last
        // known position or the initial text.
        ImageButton mapGetGPSLocation = (ImageButton) findViewById(R.id.map_localization_get_GPS_localization);
        mapGetGPSLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(!lookingForGPSLocation){
                    // Offers the location settings when GPS is off; the search below starts only
                    // if GPS is already enabled at this moment.
                    checkGPSenabled(locationManager);

                    if (locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
                        TextView tv = (TextView) findViewById(R.id.GPSLocalizationTextView1);

                        // With neither location permission held, both are requested on API 23 and
                        // later and the press ends here; onRequestPermissionsResult then starts
                        // the search.
                        if (ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            if (Build.VERSION.SDK_INT >= 23) {
                                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_REQUEST_CODE);
                            }
                            return;
                        }


                        tv.setText(res.getString(R.string.GPS_Localization_signal));
                        criteria = new Criteria();
                        criteria.setAccuracy(Criteria.ACCURACY_FINE);
                        criteria.setAltitudeRequired(false);
                        criteria.setBearingRequired(false);
                        criteria.setCostAllowed(false);
                        criteria.setPowerRequirement(Criteria.POWER_HIGH);
                        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
                        criteria.setSpeedRequired(false);

                        // enabledOnly is true, so only a provider that is switched on can be
                        // returned.
                        provider = locationManager.getBestProvider(criteria, true);
                        lookingForGPSLocation = true;
                        toggleGPSbutton();

                        // Updates every 200 ms with no minimum distance; locationListener decides
                        // when a fix is good enough and then removes these updates.
                        locationManager.requestLocationUpdates(provider, 200, 0, locationListener);
                    }
                }
                else {
                    // A second press stops the search without waiting for a fix.
                    locationManager.removeUpdates(locationListener);
                    lookingForGPSLocation = false;

                    toggleGPSbutton();
                    TextView tv = (TextView) findViewById(R.id.GPSLocalizationTextView1);
                    if(yourposition != null){
                        tv.setText(res.getString(R.string.Maps_localization_latitude) + Double.toString(yourposition.latitude)+"\n"+res.getString(R.string.Maps_localization_longitude) + Double.toString(yourposition.longitude));
                    }
                    else{
                        tv.setText(res.getString(R.string.GPS_Initial_inscription));
                    }
                }
            }
        });

        // Help dialog; its close button goes through closeNoLocationDialog, which removes
        // whichever fragment holds the "dialog" tag.
        ImageButton mapsHelpButton = (ImageButton) findViewById(R.id.map_localization_help);
        mapsHelpButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showHelpDialog();
            }
        });

        // Toggles the perspective correction: the first press starts picking two points on the
        // zoomable snapshot, the second keeps or drops the result and returns to the map.
        final ImageButton reduce_perspectiveBtn = (ImageButton) findViewById(R.id.map_localization_reduce_perspective);
        reduce_perspectiveBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Refreshes roofsInMetersForReportDrawingss, which the zoomable view draws and
                // from which the first click takes its corner height.
                translateRoofDrawings();
                if(!redducingPerspective){
                    reduce_perspectiveBtn.setBackgroundColor(ContextCompat.getColor(cont, R.color.pure_white));
                    reduce_perspectiveBtn.setImageResource(R.drawable.remove_perspective_button_black);
                    ZoomableImageView zoomableImageView = (ZoomableImageView) findViewById(R.id.map_localization_zoom_extend);
                    zoomableImageView.reducePerspectiveFingerMove =  true;

                    // The correction works on the zoomable snapshot: with the map in front a
                    // snapshot is taken first, otherwise the roofs are drawn on the current image
                    // and its pixel mapping is renewed.
                    if(!zoomableIsInFront) {
                        exchangeMapForMoreZooming(false);
                    }
                    else{ //zoomableIsInFront, just redraw polygons
                        zoomableImageView.drawRoofPolygons(roof, roofsInMetersForReportDrawingss, true);
                        resetZoomableImageViewLatLngCoordinates();
                    }


                    // Starts at step 0, with walls and corner markers from an earlier attempt
                    // removed.
                    redducingPerspective = true;
                    reducingPerspectivePoint = 0;
                    removeReducePerspectiveWalls();
                    clearCornerMarkings();

                }
                else{
                    // With fewer than two points picked the correction is cancelled and
                    // undoPerspective turned off, so the exports leave the roofs as drawn.
                    if(reducingPerspectivePoint < 2){
                        redducingPerspective =false;
                        reducingPerspectivePoint = 0;
                        distBearFact.undoPerspective = false;
                        removeReducePerspectiveWalls();
                        clearCornerMarkings();
                    }
                    else{
                        // With both points picked, the walls on the zoomable view are moved onto
                        // the map and undoPerspective stays true as the second click set it.
                        ZoomableImageView zoomableImageView = (ZoomableImageView) findViewById(R.id.map_localization_zoom_extend);
                        zoomableImageView.transferPerspectiveWallsToMap();
                        redducingPerspective =false;
                        reducingPerspectivePoint = 0;

                    }
                    reduce_perspectiveBtn.setBackgroundColor(ContextCompat.getColor(cont, R.color.transparent));
                    reduce_perspectiveBtn.setImageResource(R.drawable.remove_perspective_button_white);
                    ZoomableImageView zoomableImageView = (ZoomableImageView) findViewById(R.id.map_localization_zoom_extend);
                    zoomableImageView.transferPerspectiveWallsToMap();
                    zoomableImageView.reducePerspectiveFingerMove =  false;


                    // bringMapBack zooms to the maximum minus this shift, which is the current
                    // zoom: with maximum 21 and zoom 20.5 the shift is 0.5 and the camera stays at
                    // 20.5.
                    CameraPosition cameraPosition = map.getCameraPosition();
                    float maxZoom = map.getMaxZoomLevel();
                    bringMapBack(maxZoom-cameraPosition.zoom);
                }
            }
        });


        // Starts a new roof outline: the position marker is removed, existing roofs are redrawn
        // unclickable, and the roof menu is shown.
        ImageButton mapsDrawRoofButton = (ImageButton) findViewById(R.id.map_localization_draw_roof);
        mapsDrawRoofButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                if(positionMarker != null) {
                    positionMarker.remove();
                }

                drawingAreas = true;
                currentCornerIndex =0;


                // drawAllPolygons sets clickable(false) on the stored options while drawingAreas
                // is true, so taps on finished roofs reach the map click handler and become
                // corners.
                if(roof.size() != 0){
                    drawAllPolygons();

                }


                currentRoofObject = new RoofObject();
                // This is -1 with no roofs; drawCurrentPolygon tags the new outline with this
                // index plus one, which is the index the roof gets when it is added.
                currentRoofIndex = roof.size() - 1;
                show_menu(1);

            }
        });

        // Keeps the current outline if it has enough corners and starts another one right away.
        ImageButton mapsNextRoofButton = (ImageButton) findViewById(R.id.map_localization_next_roof);
        mapsNextRoofButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // insert_new_Polygon(true) also creates the new RoofObject; the snapshot is
                // retaken both before and after the corner markers are removed.
                insert_new_Polygon(true);
                refreshBitmap();
                clearCornerMarkings();
                refreshBitmap();
            }
        });

        // Ends roof drawing: the map comes back in front, the last outline is kept if long enough,
        // and the altitude dialogs start for roofs still without heights.
        ImageButton mapsFinishButton = (ImageButton) findViewById(R.id.map_localization_exit_draw_roof);
        mapsFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                bringMapBack(0);

                drawingAreas = false;
                // The finished roofs are redrawn before insert_new_Polygon, so the outline being
                // closed is not redrawn; its existing polygon is moved into roofPolygon.
                drawAllPolygons();
                insert_new_Polygon(false);
                insertPolygonsCornersAltitudes();
                show_menu(0);

            }
        });

        // Removes every roof and every forbidden area, both here and in GlobalState through
        // clearRoofs.
        ImageButton mapsClearPolygon = (ImageButton) findViewById(R.id.map_localization_clear_roof);
        mapsClearPolygon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(currentPolygon != null) {
                    currentPolygon.remove();
                }

                // This needs a current RoofObject; insert_new_Polygon(false) sets it to null when
                // roof drawing finishes.
                currentPolygonoptions = null;
                currentPolygon =null;
                currentRoofObject.getList().clear();
                currentCornerIndex=0;

                clearCornerMarkings();

                roofsInMeters.clear();
                roofsInMetersForReportDrawingsToTranslate.clear();
                roofsInMetersForReportDrawingss.clear();
                roofsInMetersForReportDrawingsNoPerspective.clear();
                roofsAreas.clear();
                roofsAreasNoPerspective.clear();
                polygonOptions.clear();
                // The map polygons are removed before the list is emptied; emptying the list alone
                // would leave them on the map.
                for(int p = 0; p < roofPolygon.size(); p++){
                    roofPolygon.get(p).remove();
                }
                roofPolygon.clear();
                cornerMarkings.clear();
                cornerMarkingsPolys.clear();
                roof.clear();
                roofsPointingsVects.clear();
                roofsABCDsToTranslate.clear();
                roofsABCDs.clear();
                currentRoofIndex=0;
                currentCornerIndex=0;

                CacheData.clearRoofs();


                // The forbidden area being drawn is dropped, and polIndex0 goes to -1, meaning
                // that no first tap lies on a roof.
                if(currentForbiddenAreaPolygon != null) {
                    currentForbiddenAreaPolygon.remove();
                    currentForbiddenAreaOptions = null;
                    currentForbiddenAreaPolygon = null;
                    currentForbiddenAreaObject.getList().clear();
                    currentForbiddenAreaInMeters.clear();
                    polIndex0 = -1;
                }

                if(forbiddenAreaOptions != null) forbiddenAreaOptions.clear();
                if(forbiddenAreas != null)       forbiddenAreas.clear();
                if(forbiddenAreasInMetersForDownhillRect != null) forbiddenAreasInMetersForDownhillRect.clear();
                if(triangulatedRoof != null)         triangulatedRoof.clear();
                if(forbiddenAreaPolygons != null){
                    for(int p = 0; p < forbiddenAreaPolygons.size(); p++){forbiddenAreaPolygons.get(p).remove();}
                }
                if(forbiddenAreasHeight != null)     forbiddenAreasHeight.clear();
                forbiddenAreaIndex=0;
                refreshBitmap();
            }

        });

        // Undo: with fewer than three entries the whole outline is dropped, otherwise
        // RoofObject.undo takes off a corner and the outline is redrawn.
        ImageButton mapsUndoCornerBtn = (ImageButton) findViewById(R.id.map_localization_undo_corner);
        mapsUndoCornerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(currentPolygon != null){
                    if(currentRoofObject.getList().size() < 3){
                        currentPolygon.remove();
                        currentPolygonoptions = null;
                        currentPolygon = null;
                        currentRoofObject.getList().clear();
                        currentCornerIndex = 0;

                        clearCornerMarkings();
                    }
                    else{
                        currentRoofObject.undo();
                        clearCornerMarkings();
                        drawCurrentPolygon(currentRoofObject);
                    }
                    refreshBitmap();
                }
            }
        });


        /* -------------------------FORBIDDEN AREAS-----------------------------------------  */

        ImageButton mapsForbiddenAreasDrawButton = (ImageButton) findViewById(R.id.map_localization_draw_chamney);
        // Starts forbidden areas, which need at least one processed roof because each tap is
        // located on the triangulated roofs.
        mapsForbiddenAreasDrawButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {


                if(roofsInMetersForReportDrawingss.size() > 0){
                    refreshBitmap();
                    // Triangulates the translated roofs and stores the shift in toGlobalFrame for
                    // whichPolyTouched.
                    triangulatedRoof =prepareWhichPolyTouchedDetection();
                    currentForbiddenAreaObject = new RoofObject();
                    currentForbiddenAreaInMeters.clear();
                    drawingForbiddenAreas = true;
                    show_menu(2);
                }
                else{
                    Toast.makeText(cont, R.string.maps_localization_draw_roofs_first, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Ends forbidden areas: the area being drawn is kept if it has more than two corners, and
        // the camera then frames all areas.
        ImageButton mapsForbiddenAreasFinishButton = (ImageButton) findViewById(R.id.map_localization_exit_draw_chamney);
        mapsForbiddenAreasFinishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                bringMapBack(0);

                drawingForbiddenAreas = false;


                // -1 marks the height as not yet entered.
                if(currentForbiddenAreaObject.howManyCorners() > 2){
                    forbiddenAreas.add(currentForbiddenAreaObject);
                    forbiddenAreaOptions.add(currentForbiddenAreaOptions);
                    forbiddenAreaPolygons.add(currentForbiddenAreaPolygon);
                    forbiddenAreasHeight.add(-1.0f);
                }

                // The height dialog opens from onCameraIdle once showForbiddenAreas below has
                // animated the camera.
                if(forbiddenAreaPolygons.size() > 0)diplayEditChamneysAltitudesDialog = true;
                drawAllForbiddenPolygons();
                show_menu(0);

                showForbiddenAreas();
            }
        });


        // Drops only the forbidden area being drawn; areas already kept stay.
        ImageButton mapsClearChamney = (ImageButton) findViewById(R.id.map_localization_clear_chamney);
        mapsClearChamney.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if(currentForbiddenAreaPolygon != null) {


                    currentForbiddenAreaPolygon.remove();
                    currentForbiddenAreaOptions = null;
                    currentForbiddenAreaPolygon = null;
                    currentForbiddenAreaObject.getList().clear();
                    currentForbiddenAreaInMeters.clear();
                    polIndex0 = -1;
                    clearCornerMarkings();
                    refreshBitmap();
                }
            }
        });


        // Keeps the current area under the same rule as the finish button and starts a fresh one;
        // drawAllForbiddenPolygons redraws the kept areas from their options.
        ImageButton mapsNextChamney = (ImageButton) findViewById(R.id.map_localization_next_chamney);
        mapsNextChamney.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                if(currentForbiddenAreaObject.howManyCorners() > 2){
                    forbiddenAreas.add(currentForbiddenAreaObject);
                    forbiddenAreaOptions.add(currentForbiddenAreaOptions);
                    forbiddenAreaPolygons.add(currentForbiddenAreaPolygon);
                    forbiddenAreasHeight.add(-1.0f);
                }

                currentForbiddenAreaObject = new RoofObject();
                if(currentForbiddenAreaInMeters != null)currentForbiddenAreaInMeters.clear();
                drawAllForbiddenPolygons();
                refreshBitmap();
            }
        });
        /* -------------------------FORBIDDEN AREAS--------------------------------------------  */


    }




    /**
     * Accepts the current outline when its corner list has more than three entries and otherwise
     * removes its map polygon. Either way it clears the drawing state and the position marker, and
     * when new_polygon is true it stays in drawing mode with a fresh RoofObject. It returns
     * whether the outline was added.
     */
    private boolean insert_new_Polygon(boolean new_polygon) {
        boolean inserted = false;

        if(currentRoofObject.getList().size() > 3){        //only if more than 3 corners
            polygonOptions.add(currentPolygonoptions);
            roofPolygon.add(currentPolygon);
            roof.add(currentRoofObject);
            currentRoofIndex = roof.size() -1;
            currentCornerIndex=0;
            inserted =true;
        }
        else{
            if(currentPolygon != null) {
                currentPolygon.remove();
            }
        }

        clearCornerMarkings();

        currentPolygonoptions = null;
        currentPolygon        = null;
        currentRoofObject     = null;

        if(positionMarker != null) {
            positionMarker.remove();
        }

        drawingAreas = new_polygon;
        currentCornerIndex=0;

        if(new_polygon) {
            currentRoofObject = new RoofObject();

        }
        // roof.size() - 1 is the roof just added, or the last older roof when nothing was added.
        currentRoofIndex = roof.size() - 1;

        return inserted;
    }

    /**
     * When some roofs still lack altitude results, sets the flag that makes onCameraIdle open the
     * altitude dialog and animates the camera to the roof at currentRoofIndex; the end of that
     * animation raises the camera idle event.
     */
    private void insertPolygonsCornersAltitudes(){
        if(roofsInMetersForReportDrawingss.size() < roof.size()){
            displayEditRoofAltitudeDialog = true;
            showEntireRoof(roof.get(currentRoofIndex));

        }

    }

    /**
     * Starts at most one reverse geocoding task at a time, for the current yourposition.
     */
    private void startGeocoder(){
        if(lastLookup == null || lastLookup.getStatus().equals(AsyncTask.Status.FINISHED)){
            lastLookup = new ReverseGeocodingFromLocalizationAsyncTask();
            lastLookup.execute(new LatLng[]{yourposition});
        }
    }
    /**
     * Geocoding needs the network, so without an active connected network the country code stays
     * as it is.
     */
    private void getYourCountryCode(){

        ConnectivityManager connectivityManager =(ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if(networkInfo != null && networkInfo.isConnected()){
            startGeocoder();
        }


    }

    /**
     * After a return from the location settings, starts the search if GPS is now on and a
     * permission is held, with updates every 1000 ms.
     */
    @Override
    public void onResume(){
        super.onResume();
        // searchGPSonOnResume is not cleared here, so each later resume with GPS on starts a
        // search again.
        if(searchGPSonOnResume) {
            if(locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {


                if (ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, FINE_LOCATION_REQUEST_CODE);
                    }
                    return;
                }

                criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setAltitudeRequired(false);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(false);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);

                provider = locationManager.getBestProvider(criteria, true);

                lookingForGPSLocation = true;
                toggleGPSbutton();

                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
            }
        }


    }

    /**
     * Exports to GlobalState the same way as the Next button, so the data reaches the cache
     * however the screen is left, and also asks for the country code.
     */
    @Override
    public void onPause(){

        if(yourposition != null) {
            vector3D shift;

            if(CacheData.isAnyRoofDrawn) { //copy roofs data to cache

                CacheData.roofs = roof;
                CacheData.roofspointingVectorsPerspective = roofsPointingsVects;
                CacheData.roofsGeometriesInMeters = roofsInMeters;
                CacheData.roofsGeometriesInMetersForReportDrawingsToTranslate = roofsInMetersForReportDrawingsToTranslate;

                // Same order as in the Next button: translation before the copies and before
                // reducePerspectiveForBuilding.
                shift = translateRoofDrawings();

                CacheData.roofsGeometriesInMetersForReportDrawingsPerspective = roofsInMetersForReportDrawingss;
                CacheData.roofsAreasPerspective                               = roofsAreas;
                CacheData.abcdRoofsToTranslate                                = roofsABCDsToTranslate;
                CacheData.abcdRoofsPerspective                                = roofsABCDs;
                CacheData.polygonOptions                                      = polygonOptions;
                List<ForbiddenAreaXYmetersInGlobalFrame> shiftedForbiddenAreas = translateForbiddenAreaDrawings(shift);  //has only corners and heights set
                CacheData.forbiddenXYAreasInGlobalFramePerspective            = shiftedForbiddenAreas;
                CacheData.forbiddenAreasOptions                               = forbiddenAreaOptions;
                CacheData.forbiddenAreas                                      = forbiddenAreas;
                CacheData.triangulatedRoof                                    = triangulatedRoof;
                CacheData.forbiddenAreasHeight                                = forbiddenAreasHeight;

                reducePerspectiveForBuilding(shiftedForbiddenAreas);

                CacheData.roofsGeometriesInMetersForReportDrawings            = roofsInMetersForReportDrawingsNoPerspective;
                CacheData.abcdRoofs                                           = roofsABCDsNoPerspective;
                CacheData.roofspointingVectors                                = roofsPointingsVectsNoPerspective;
                CacheData.forbiddenXYAreasInGlobalFrame                       = forbiddenXYAreasInGlobalFrameNoPerspective;
                CacheData.roofsAreas                                          = roofsAreasNoPerspective;

                CacheData.panelsPolygons = uplift(roofsInMetersForReportDrawingsNoPerspective, roofsPointingsVectsNoPerspective, 0.05f);
                CacheData.abcdPanels = upliftABCD(roofsABCDsNoPerspective, 0.05);

                CacheData.panelspointingVectors.clear();
                CacheData.panelspointingVectors.addAll(roofsPointingsVectsNoPerspective);

                // One panel and one stripe per roof, indexed like the roofs.
                List<ArrayList<Integer>> panelsIndexesOnRoofs = new ArrayList<ArrayList<Integer>>();
                HashMap<Integer, Integer> panelIndexRoofIndex = new HashMap<Integer, Integer>();
                for(int r = 0; r < roofsInMetersForReportDrawingss.size(); r++){

                    ArrayList<Integer> oneRoofPanelsIndexes = new ArrayList<Integer>();
                    oneRoofPanelsIndexes.add(r);
                    panelIndexRoofIndex.put(r, r);
                    panelsIndexesOnRoofs.add(oneRoofPanelsIndexes);
                }
                CacheData.panelsIndexesOnRoofs  = panelsIndexesOnRoofs;

                CacheData.stripesPolygons = uplift(roofsInMetersForReportDrawingsNoPerspective, roofsPointingsVectsNoPerspective, 0.05f);
                CacheData.abcdStripes = upliftABCD(roofsABCDsNoPerspective, 0.05);
                CacheData.stripespointingVectors = roofsPointingsVectsNoPerspective;
                CacheData.panelIndexRoofIndex = panelIndexRoofIndex;
                CacheData.stripeIndexRoofIndex = panelIndexRoofIndex;

                HashMap<Integer, Float> panelIndexPanelArea = new HashMap<Integer, Float>();
                for(int p = 0; p < CacheData.panelsPolygons.size(); p++){
                    panelIndexPanelArea.put(p, (float) roofsAreasNoPerspective.get(p).doubleValue());
                }
                CacheData.panelIndexPanelArea = panelIndexPanelArea;

                CacheData.perspectiveDistanceOverZ = distBearFact.distanceOverZ;
                CacheData.perspectiveBearing = distBearFact.bearing;
                CacheData.undoPerspective = distBearFact.undoPerspective;
                CacheData.perspectiveSideWalls = wallsReducePerspectiveObjects;

            }
            else{ //no roofs are drawn

                CacheData.scannedHorizonVectors.clear();
                CacheData.roofspointingVectors.clear();
                CacheData.roofspointingVectorsPerspective.clear();
                CacheData.roofsAreasPerspective.clear();
                CacheData.roofsAreas.clear();
                //default values
                CacheData.roofsAreasPerspective.add(1.0);
                CacheData.roofsAreas.add(1.0);
                ArrayList<vector3D> scannedHorizon = new ArrayList<vector3D>();
                CacheData.scannedHorizonVectors.add(scannedHorizon);
                vector3D poitingVect = new vector3D(1,1,1);
                CacheData.roofspointingVectorsPerspective.add(poitingVect.normuj());
                CacheData.roofspointingVectors.add(poitingVect.normuj());
                CacheData.abcdRoofs.clear();
                CacheData.abcdRoofsToTranslate.clear();
                CacheData.abcdRoofsPerspective.clear();
                double[] map = {0,0,1,0};
                CacheData.abcdRoofs.add(map);               //default placeholder plane
                CacheData.abcdRoofsToTranslate.add(map);
                CacheData.abcdRoofsPerspective.add(map);



            }

            CacheData.longitude = yourposition.longitude;
            CacheData.latitude  = yourposition.latitude;
            CacheData.gpslocationDone=true;


        /*
         *                              TRYING TO GET COUNTRY CODE
         * */
            getYourCountryCode();





        }
        else{
            // No position: the coordinates get the Double.MAX_VALUE no-location value and nothing
            // roof-related is written.
            CacheData.longitude = Double.MAX_VALUE;
            CacheData.latitude  = Double.MAX_VALUE;
            CacheData.gpslocationDone=false;
        }



        super.onPause();
    }

    /**
     * Removes the listener so no fixes arrive after the activity is gone.
     */
    @Override
    public void onDestroy(){
        locationManager.removeUpdates(locationListener);
        super.onDestroy();
    }

    /**
     * Shows the best accuracy so far while the search keeps running.
     */
    private void updateAccuracyChanges(float accuracy){
        TextView tv = (TextView) findViewById(R.id.GPSLocalizationTextView1);
        tv.setText(res.getString(R.string.Maps_localization_accuracy) + Float.toString(accuracy));
    }

    /**
     * Accepts a fix: it stores the position in GlobalState and yourposition, stops the search,
     * centres the map at zoom 19 and moves the marker. A null location only shows the not-found
     * text.
     */
    private void updateWithNewLocation(Location location){
        String latLonString = "";
        TextView tv = (TextView) findViewById(R.id.GPSLocalizationTextView1);
        if(location != null){
            // The coordinates go to GlobalState before the permission check, so they are stored
            // even when the method returns early below.
            CacheData.latitude =  location.getLatitude();
            CacheData.longitude = location.getLongitude();

            latLonString = res.getString(R.string.Maps_localization_latitude) + location.getLatitude()+"\n"+res.getString(R.string.Maps_localization_longitude) + location.getLongitude();


            // This early return also skips the status text at the end.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            lookingForGPSLocation = false;
            toggleGPSbutton();

            // Updates stop after the first accepted fix.
            locationManager.removeUpdates(locationListener);
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            yourposition = latLng;
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 19.0f));


            // Anchor (0.5, 1.0) puts the bottom centre of the marker icon on the position.
            if (options == null) {
                options = new MarkerOptions().anchor(0.5f, 1.0f).position(
                        latLng).draggable(false);
                positionMarker= map.addMarker(options);
            } else {
                options.position(latLng);
                if(positionMarker != null) {
                    positionMarker.remove();
                }
                positionMarker= map.addMarker(options);
            }



        }else{
            latLonString = res.getString(R.string.Maps_localization_noLocationFound);
        }

        tv.setText(res.getString(R.string.Maps_localization_yourLocationPositionIs)+ "\n"+latLonString);
    }


    /**
     * Accepts a fix once accuracy stops improving: fixes of 30 m, 12 m and 15 m show 30 and then
     * 12 as the accuracy, and the 15 m fix, no better than 12, is the one accepted.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            float currentAccuracy = location.getAccuracy();
            if(accuracy > currentAccuracy){
                accuracy = currentAccuracy;
                updateAccuracyChanges(accuracy);

            }
            else if(accuracy <= currentAccuracy){
                updateWithNewLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        // Disabling the provider shows the not-found text without removing the updates.
        @Override
        public void onProviderDisabled(String s) {
            updateWithNewLocation(null);
        }
    };


    /**
     * Only shows the dialog; the caller goes on without waiting for an answer.
     */
    private void checkGPSenabled(LocationManager manager){
        if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ){
            buildAlertMessageNoGps();

        }
    }

    /**
     * Not cancellable, so it closes only through its buttons: yes opens the location settings and
     * marks onResume to search, no closes it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getString(R.string.Maps_localization_GPSDisabled_anebale))
                .setCancelable(false)
                .setPositiveButton(res.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        searchGPSonOnResume = true;
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(res.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Removes any fragment tagged "dialog" in the same transaction before showing the new one, so
     * these methods keep at most one such dialog.
     */
    private void showNoLocationDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if(prev != null){
            ft.remove(prev);
        }

        NoLocationDialogFragment.newInstance().show(ft,"dialog");
    }


    /**
     * Frameless dialog shown when Next is pressed without a position; its OK button calls back
     * into the hosting activity, which must be a MapsLocalizationOld for the cast to work.
     */
    public static class NoLocationDialogFragment extends DialogFragment {
        public static NoLocationDialogFragment newInstance(){
            return new NoLocationDialogFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);
            // Theme 0 keeps the default theme for this style.
            setStyle(STYLE_NO_FRAME, 0);
        }

        @Override
        public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState){
            Button ok;


            View rootView = inflator.inflate(R.layout.activity_map_localization_no_location_dialog, container, false);


            ok = (Button) rootView.findViewById(R.id.map_localization_dialog_no_location_ok_button);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MapsLocalizationOld parentActivity = (MapsLocalizationOld) getActivity();
                    parentActivity.closeNoLocationDialog();
                }
            });




            return rootView;
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
        }
    }

    /**
     * Shared close for both dialogs, removing the fragment tagged "dialog".
     */
    private void closeNoLocationDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if(prev != null){
            ft.remove(prev);
        }
        ft.commit();
    }



    private void showHelpDialog(){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if(prev != null){
            ft.remove(prev);
        }

        MapsHelpDialogFragment.newInstance().show(ft,"dialog");
    }


    /**
     * Full-screen translucent help dialog; its close button uses the same close method as the
     * no-location dialog, since both carry the "dialog" tag.
     */
    public static class MapsHelpDialogFragment extends DialogFragment {
        public static MapsHelpDialogFragment newInstance(){
            return new MapsHelpDialogFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState){
            super.onCreate(savedInstanceState);

            setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }

        @Override
        public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState){
            Button ok;


            View rootView = inflator.inflate(R.layout.activity_map_localization_help_dialog, container, false);


            ok = (Button) rootView.findViewById(R.id.map_localization_dialog_help_close_button);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    MapsLocalizationOld parentActivity = (MapsLocalizationOld) getActivity();
                    parentActivity.closeNoLocationDialog();
                }
            });




            return rootView;
        }

        @Override
        public void onDestroy(){
            super.onDestroy();
        }
    }


    /**
     * Configures the map once it exists and wires its listeners; most of the screen's interaction
     * runs through these callbacks.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;

        // Hybrid shows satellite imagery with labels.
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        map.setMaxZoomPreference(25.0f);
        // Rotation gestures are off, so the map stays north up; the per-pixel conversions in
        // zoomTwice take longitude across and latitude down the screen.
        map.getUiSettings().setRotateGesturesEnabled(false);

        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {


                // While the snapshot is in front, a finished camera move retakes it so the image
                // matches the map.
                if(zoomableIsInFront) exchangeMapForMoreZooming(true);

                // Chains the altitude dialogs: the size of roofsInMetersForReportDrawingss is the
                // index of the next roof without heights, and the flag drops once every roof is
                // processed.
                if(displayEditRoofAltitudeDialog){

                    currentRoofIndex = roofsInMetersForReportDrawingss.size();
                    if( currentRoofIndex < roof.size() ) {
                        showEditRoofAltitudeDialog();
                    }
                    else{
                        displayEditRoofAltitudeDialog = false;
                    }
                }

                // Cleared before the dialog opens, so the dialog shows once per finish of the
                // forbidden areas.
                if(diplayEditChamneysAltitudesDialog){
                    diplayEditChamneysAltitudesDialog = false;

                    if(forbiddenAreas.size() > 0) showEditForbiddenAreaAltitudeDialog();

                }
            }
        });

        // Map taps have three modes: roof drawing adds corners, forbidden-area drawing adds area
        // points, and otherwise the tap goes to the perspective correction or sets the position.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {

                if(!drawingAreas){
                    if(drawingForbiddenAreas){
                        // Index of the roof under the tap, or -1; it needs triangulatedRoof from
                        // prepareWhichPolyTouchedDetection.
                        int polyTouched = whichPolyTouched( latLng, triangulatedRoof, toGlobalFrame);
                        RoofCorner corner = new RoofCorner(latLng, 1.0);


                        // The first tap fixes point0, the origin for placing the rectangle on the
                        // map, and remembers which roof it lies on.
                        if(currentForbiddenAreaObject.getList().size() < 1){
                            point0 = latLng;
                            polIndex0 = polyTouched;
                            currentForbiddenAreaObject.add(corner);

                            currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(latLng, toGlobalFrame));
                            drawCurrentForbiddenPolygon(currentForbiddenAreaObject);
                        }
                        else{
                            /* when a roof is touched, the area becomes a rectangle aligned with the downhill of that roof,
                               built from the points in meters and placed on the map relative to point0
                            */
                            if(polyTouched >= 0 || polIndex0 >= 0){
                                // Once the first tap or this one lies on a roof, the area becomes
                                // the bounding rectangle of all taps aligned with that roof's
                                // downhill; downhill (1,0,0) with taps at (0,0) and (3,2) m gives
                                // corners (0,0), (0,2), (3,2) and (3,0) m from point0.
                                vector3D rectangleDownhill = new vector3D();

                                currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(latLng, toGlobalFrame));

                                if(polIndex0 >= 0){         //first point clicked lies on a roof
                                    rectangleDownhill = getDownhill(polIndex0);
                                }
                                else{
                                    if(polyTouched >= 0){     //current point clicked lies on a roof
                                        rectangleDownhill = getDownhill(polyTouched);
                                        polIndex0 = polyTouched;
                                    }
                                }
                                List<vector3D> forbiddenPolygonrectangle = makeForbiddenPolygonRectangle(rectangleDownhill, currentForbiddenAreaInMeters);
                                List<LatLng>   forbiddenRectangleForMap = makeForbiddenRectangleForMap(point0, forbiddenPolygonrectangle);

                                // The previous corners are replaced by the four rectangle corners
                                // at every tap.
                                currentForbiddenAreaObject.getList().clear();
                                for(int p = 0; p < forbiddenRectangleForMap.size(); p++){
                                    RoofCorner cor = new RoofCorner(forbiddenRectangleForMap.get(p), 1.0);
                                    currentForbiddenAreaObject.add(cor);

                                }

                            }
                            else{
                                // Away from any roof the tap is added as a plain polygon corner.
                                currentForbiddenAreaObject.add(corner);
                                currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(latLng, toGlobalFrame));
                            }

                            drawCurrentForbiddenPolygon(currentForbiddenAreaObject);

                        }




                    }
                    else{
                        if(redducingPerspective){
                            reducePerspectiveMapClicksEventHandler2(latLng);

                        }
                        else{
                            // The country code is cleared because the position changed; onPause
                            // looks it up again.
                            CacheData.countryCode = "";
                            yourposition = latLng;

                            if (options == null) {
                                options = new MarkerOptions().anchor(0.5f, 1.0f).position(
                                        latLng).draggable(false);
                                positionMarker= map.addMarker(options);
                            } else {
                                options.position(latLng);
                                if(positionMarker != null) {
                                    positionMarker.remove();
                                }
                                positionMarker= map.addMarker(options);
                            }


                            String latLonString = res.getString(R.string.Maps_localization_latitude) + Double.toString(yourposition.latitude)+"\n"+res.getString(R.string.Maps_localization_longitude) + Double.toString(yourposition.longitude);
                            TextView tv = (TextView) findViewById(R.id.GPSLocalizationTextView1);
                            tv.setText(res.getString(R.string.Maps_localization_yourLocationPositionIs)+ "\n"+latLonString);

                        }



                    }

                }
                else{

                    // A tap within 0.5 m of a corner of a finished roof snaps to that corner
                    // through addNearesPoint; otherwise the raw tap is used.
                    if(!addNearesPoint(latLng)){
                        RoofCorner corner = new RoofCorner(latLng, 10); //a point nearer than 20cm to the last corner is not added
                        int cornerSize = currentRoofObject.howManyCorners();
                        if(cornerSize > 0){
                            double distanceBetweenCorners = SphericalUtil.computeDistanceBetween(currentRoofObject.getList().get(cornerSize-1).getPos(), latLng);
                            if(distanceBetweenCorners > 0.20) {currentRoofObject.add(corner);} //if more than 20cm of distance between corners, add to the polygon
                        }
                        else{
                            currentRoofObject.add(corner);
                        }

                    }
                    // Redrawn even when no corner was added, which also re-adds the corner
                    // markers.
                    drawCurrentPolygon(currentRoofObject);
                }

            }
        });


        // Selecting a roof outside drawing mode: its tag holds its index, it is painted white, and
        // the other roofs are restored from their stored options.
        map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
            @Override
            public void onPolygonClick(Polygon polygon) {
                if(!drawingAreas){
                    // Corner markers, walls and the outline being drawn are not clickable, so the
                    // tag here is a roof index set by drawAllPolygons or redrawOtherPolygons.
                    currentRoofIndex = (Integer) polygon.getTag();
                    CacheData.currentIndexRoof = currentRoofIndex;
                    polygon.setFillColor(0x88FFFFFF);
                    polygon.setStrokeColor(Color.WHITE);
                    redrawOtherPolygons(currentRoofIndex);
                }


            }
        });

        // On the first full map load that finds cached roofs, reloads them once.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if(firsttimeloaded){
                    if(CacheData.roofs.size() > 0){
                        firsttimeloaded = false;
                        reload_polygons();
                    }

                }
            }
        });


        // Swaps in the zoomable snapshot when zooming in comes within 0.2 of the maximum zoom,
        // e.g. above 20.8 when the maximum is 21.
        map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
            @Override
            public void onCameraMove() {

                CameraPosition cameraPosition = map.getCameraPosition();

                if(previousZoomLevel > cameraPosition.zoom) blockZoomableMapShowing = false; //each zoom out allows the zoomable map again

                // The swap needs a zoom increase since the last move and no block.
                if(cameraPosition.zoom > (map.getMaxZoomLevel()-0.2f) && previousZoomLevel < cameraPosition.zoom && !blockZoomableMapShowing){
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));  //move camera before zoomable map appears so it can take a snapshot
                    map.getUiSettings().setZoomGesturesEnabled(false);
                    map.stopAnimation();

                    Long tsLong = SystemClock.uptimeMillis();
                    // A synthetic ACTION_UP far outside the view is sent to the zoomable view with
                    // initZoom set, just before the swap.
                    MotionEvent motionEvent = MotionEvent.obtain(tsLong, tsLong + 100, MotionEvent.ACTION_UP, -Float.MAX_VALUE, -Float.MAX_VALUE, 0);
                    ZoomableImageView zoomableImageView = (ZoomableImageView) findViewById(R.id.map_localization_zoom_extend);
                    zoomableImageView.initZoom=true;
                    zoomableImageView.dispatchTouchEvent(motionEvent);


                    exchangeMapForMoreZooming(true);
                    previousZoomLevel = cameraPosition.zoom;
                }





                // Updated on every move, so the next call compares against this zoom.
                previousZoomLevel = cameraPosition.zoom;



            }
        });


        // A cancelled camera move also retakes the snapshot while it is in front.
        map.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
            @Override
            public void onCameraMoveCanceled() {
                if(zoomableIsInFront){
                    exchangeMapForMoreZooming(true);
                }
            }
        });




    }


    /**
     * Two-click perspective correction. The first click picks a roof corner within 0.5 m and takes
     * its fitted height. The second click gives a distance and bearing from that corner, and
     * distance over height becomes the shift per meter of height. Walls are then built along roof
     * edges from the shifted corners.
     */
    void reducePerspectiveMapClicksEventHandler2(LatLng pos){
        if(reducingPerspectivePoint == 0){

            // Marks every roof corner so the user sees which points can be picked.
            clearCornerMarkings();
            for(int r = 0; r < roof.size(); r++){
                for(int c = 0; c < roof.get(r).howManyCorners(); c++){
                    cornerMarkings.add(markCorner(roof.get(r).getList().get(c).getPos(),  0.2));

                }

            }

            for(int c = 0; c < cornerMarkings.size(); c++){
                Polygon prepareSmallSquare = map.addPolygon(cornerMarkings.get(c));
                prepareSmallSquare.setTag("cornerMarker");
                cornerMarkingsPolys.add(prepareSmallSquare);
            }


            // Returns [roof, corner, prev, next], or -1 in the first two slots when nothing is
            // within 0.5 m; a miss leaves the step at 0.
            int[] returnedIndexes = getNearestPointRoofIndexCornerIndex(pos);

            if(returnedIndexes[0] >= 0 && returnedIndexes[1] >= 0){
                reducingPerspectivePoint = 1;
                clearCornerMarkings();

                // The height comes from the plane-fitted, translated report geometry that the menu
                // button refreshed before this mode began.
                vector3D vect = new vector3D(roofsInMetersForReportDrawingss.get(returnedIndexes[0]).get(returnedIndexes[1]));
                reductingPerspectiveFirstpoint = new RoofCorner(roof.get(returnedIndexes[0]).getList().get(returnedIndexes[1]).getPos(), vect.z);
                cornerMarkings.add(markCorner(roof.get(returnedIndexes[0]).getList().get(returnedIndexes[1]).getPos(),  0.2));
                for(int c = 0; c < cornerMarkings.size(); c++){
                    Polygon marker = map.addPolygon(cornerMarkings.get(c));
                    marker.setTag("cornerMarker");
                    cornerMarkingsPolys.add(marker);
                }

                // Triangulates the roofs for the whichPolyTouched tests of the second step.
                triangulatedRoof =prepareWhichPolyTouchedDetection();
            }
        }
        else{ //reducingPerspecitvePoint == 1
            // Each second click rebuilds the walls from scratch.
            wallsReducePerspectiveObjects.clear();

            double distance = SphericalUtil.computeDistanceBetween(reductingPerspectiveFirstpoint.getPos(), pos);
            double bearing  = SphericalUtil.computeHeading(reductingPerspectiveFirstpoint.getPos(), pos);

            // Shift per meter of height: a corner at 6 m and a second click 3 m away give 0.5, so
            // a corner at 4 m moves 2 m along the bearing.
            distBearFact.distanceOverZ = distance/reductingPerspectiveFirstpoint.getAltitude();
            distBearFact.bearing = bearing;
            distBearFact.undoPerspective = true;

            for(int r = 0; r < roofsInMetersForReportDrawingss.size(); r++){
                int size = roofsInMetersForReportDrawingss.get(r).size();


                for(int c = 0; c < roofsInMetersForReportDrawingss.get(r).size(); c++){
                    // cc wraps to corner 0 after the last corner, closing the outline.
                    int cc = (c+1)%size;

                    vector3D corOnRoof1 = new vector3D(roofsInMetersForReportDrawingss.get(r).get(c));
                    LatLng   corUpOnWall1 = SphericalUtil.computeOffset(roof.get(r).getList().get(c).getPos(), distance*corOnRoof1.z/reductingPerspectiveFirstpoint.getAltitude(), bearing);

                    vector3D corOnRoof2 = new vector3D(roofsInMetersForReportDrawingss.get(r).get(cc));
                    LatLng corUpOnWall2 = SphericalUtil.computeOffset(roof.get(r).getList().get(cc).getPos(), distance*corOnRoof2.z/reductingPerspectiveFirstpoint.getAltitude(), bearing);

                    int insideOut1 = whichPolyTouched(corUpOnWall1, triangulatedRoof, toGlobalFrame);
                    int insideOut2 = whichPolyTouched(corUpOnWall2, triangulatedRoof, toGlobalFrame);


                    // A wall is made only for edges whose shifted ends both land outside every
                    // roof triangle; its corners are the roof edge at the fitted heights followed
                    // by the shifted edge at altitude 0.
                    if(insideOut1 < 0 && insideOut2 < 0){
                        RoofObject wallOptions = new RoofObject();
                        RoofCorner cor0 = new RoofCorner(roof.get(r).getList().get(c).getPos(), corOnRoof1.z);
                        wallOptions.add(cor0);
                        RoofCorner cor1 = new RoofCorner(roof.get(r).getList().get(cc).getPos(), corOnRoof2.z);
                        wallOptions.add(cor1);
                        RoofCorner cor2 = new RoofCorner(corUpOnWall2, 0.0f);
                        wallOptions.add(cor2);
                        RoofCorner cor3 = new RoofCorner(corUpOnWall1, 0.0f);
                        wallOptions.add(cor3);
                        wallsReducePerspectiveObjects.add(wallOptions);


                    }
                }



            }
            // Step 2 lets the menu button keep the walls.
            reducingPerspectivePoint = 2;
            drawReducePerspectiveWalls2(wallsReducePerspectiveObjects);

        }
    }



    /**
     * Applies a correction chosen elsewhere: the walls are taken over as given, and only the
     * distance factor, bearing and flag are computed from the two corners, using the first one's
     * altitude as its height.
     */
    void setPerspectiveWalls(RoofCorner first, RoofCorner second, ArrayList<RoofObject> wallsReducePerspectiveObjects){

        double distance = SphericalUtil.computeDistanceBetween(first.getPos(), second.getPos());
        double bearing  = SphericalUtil.computeHeading(first.getPos(), second.getPos());

        distBearFact.distanceOverZ = distance/first.getAltitude();
        distBearFact.bearing = bearing;
        distBearFact.undoPerspective = true;
        this.wallsReducePerspectiveObjects = wallsReducePerspectiveObjects;
        drawReducePerspectiveWalls2(wallsReducePerspectiveObjects);

    }

    /**
     * Returns a unit horizontal direction used to align forbidden rectangles with a roof.
     */
    vector3D getDownhill(int roofIndex){
        vector3D downhill = new vector3D();

        vector3D roofPointingVect = roofsPointingsVects.get(roofIndex);

        // Roofs tilted less than 2 degrees count as flat, and their longest edge gives the
        // direction; edges of 4 m and 6 m pick the 6 m one.
        if(roofPointingVect.getDegTheta() < 2.0f){      //flat roof: longest edge

            float maxLength = 0;
            vector3D commonDownhill = new vector3D();
            int size = roofsInMetersForReportDrawingss.get(roofIndex).size();

            for(int c = 0; c < size; c++){
                vector3D corner1 = new vector3D(roofsInMetersForReportDrawingss.get(roofIndex).get(c%size));
                vector3D corner2 = new vector3D(roofsInMetersForReportDrawingss.get(roofIndex).get((c+1)%size));

                // Edge vector from corner2 to corner1.
                vector3D diff = corner1.sum(corner2.mult(-1));
                float absDiff = diff.absoluteValue();
                if(absDiff > maxLength){
                    commonDownhill = diff;
                    maxLength = absDiff;
                }



            }
            downhill = commonDownhill;

        }
        else{                                            //only x and y of ABC are taken
            // A and B are the horizontal part of the plane's normal, which lies along the line of
            // steepest slope.
            downhill.x = (float)roofsABCDs.get(roofIndex)[0];
            downhill.y = (float)roofsABCDs.get(roofIndex)[1];
            downhill.z = 0;
        }
        // z is 0, so norm yields a horizontal unit vector.
        downhill.norm();
        return downhill;
    }


    /**
     * Snapping for roof drawing: finds the corner of a finished roof nearest the tap and, within
     * 0.5 m, adds a copy of it instead of the raw tap. It returns true whenever a corner was
     * within 0.5 m, even when the copy was not added, so the caller then drops the raw tap.
     */
    boolean addNearesPoint(LatLng latLng){
        if(roof.size() < 1){
            return false;
        }
        int nearestPointRoofIndex = -1;
        int nearestPointCornerIndex = -1;
        double distance = Double.MAX_VALUE;

        //find nearest point, taking all corners in to consideration
        for(int r = 0; r < roof.size(); r++){
            // Leaves out the last list entry of each roof, as the other loops over getList() here
            // do.
            for(int c = 0; c < roof.get(r).getList().size()-1; c++){
                double dist = SphericalUtil.computeDistanceBetween(roof.get(r).getList().get(c).getPos(), latLng);
                if( dist < distance){
                    distance = dist;
                    nearestPointRoofIndex = r;
                    nearestPointCornerIndex = c;
                }
            }
        }

        if(distance < 0.50) {
            RoofCorner corner = new RoofCorner(roof.get(nearestPointRoofIndex).getList().get(nearestPointCornerIndex).getPos(), 10);

            // A corner with a known altitude brings it along and is marked as defining
            // orientation, so the altitude dialog pre-fills it.
            if(roof.get(nearestPointRoofIndex).getList().get(nearestPointCornerIndex).hasAltitude()){
                corner.setAltitude(roof.get(nearestPointRoofIndex).getList().get(nearestPointCornerIndex).getAltitude());
                corner.setDefinesRoofOrientation(true);
            }

            // The copy is added only if it lies more than 0.20 m from every corner of the outline
            // being drawn.
            double minDistanceFromOthersCorners = Double.MAX_VALUE;
            for(int c = 0; c < currentRoofObject.howManyCorners(); c++){
                double dist = SphericalUtil.computeDistanceBetween(currentRoofObject.getList().get(c).getPos(), corner.getPos());
                if(dist < minDistanceFromOthersCorners){
                    minDistanceFromOthersCorners = dist;
                }
            }

            if(minDistanceFromOthersCorners > 0.20){
                currentRoofObject.add(corner);
            }

            return true;
        }
        return false;
    }

    /**
     * Same nearest-corner search as addNearesPoint, but over howManyCorners and without adding
     * anything.
     */
    int[] getNearestPointRoofIndexCornerIndex(LatLng latLng){
        // Slots 2 and 3 hold the previous and next corner indices and stay 0 on a miss.
        int[] roofCornerIdx = new int[4];
        roofCornerIdx[0] = -1;
        roofCornerIdx[1] = -1;

        if(roof.size() < 1){
            return roofCornerIdx;
        }
        int nearestPointRoofIndex = -1;
        int nearestPointCornerIndex = -1;
        double distance = Double.MAX_VALUE;

        //find nearest point, taking all corners in to consideration
        for(int r = 0; r < roof.size(); r++){
            for(int c = 0; c < roof.get(r).howManyCorners(); c++){
                double dist = SphericalUtil.computeDistanceBetween(roof.get(r).getList().get(c).getPos(), latLng);
                if( dist < distance){
                    distance = dist;
                    nearestPointRoofIndex = r;
                    nearestPointCornerIndex = c;
                }
            }
        }

        if(distance < 0.50) {
            // modulo keeps the index non-negative: nearest corner 0 of 5 gives prev 4 and next 1.
            int prev = modulo((nearestPointCornerIndex - 1), roof.get(nearestPointRoofIndex).howManyCorners());
            int next = (nearestPointCornerIndex + 1)%roof.get(nearestPointRoofIndex).howManyCorners();

            roofCornerIdx[0] = nearestPointRoofIndex;
            roofCornerIdx[1] = nearestPointCornerIndex;
            roofCornerIdx[2] = prev;
            roofCornerIdx[3] = next;
        }


        return roofCornerIdx;
    }

    /**
     * Square marker centred on a corner, with its vertices sideSize meters away at headings 0, 90,
     * 180 and 270, so it is a diamond 2 × sideSize across; 0.2 gives 0.4 m.
     */
    private PolygonOptions markCorner(LatLng center, double sideSize){
        PolygonOptions marker = new PolygonOptions();

        double angle = 0.0f;
        LatLng p   = SphericalUtil.computeOffset(center, sideSize, angle);
        marker.add(p);

        angle += 90.0f;
        p   = SphericalUtil.computeOffset(center, sideSize, angle);
        marker.add(p);

        angle += 90.0f;
        p   = SphericalUtil.computeOffset(center, sideSize, angle);
        marker.add(p);

        angle += 90.0f;
        p   = SphericalUtil.computeOffset(center, sideSize, angle);
        marker.add(p);



        // Opaque and unclickable, so taps on a marker still reach the map.
        marker.strokeWidth(8.0f);
        marker.strokeColor(0xFFffffff);
        marker.fillColor(0xFFffffff);
        marker.clickable(false);

        return marker;
    }

    /**
     * Removes the marker polygons from the map and empties both marker lists.
     */
    private void clearCornerMarkings(){
        for(int m = 0; m < cornerMarkingsPolys.size(); m++){
            cornerMarkingsPolys.get(m).remove();
        }
        cornerMarkingsPolys.clear();
        cornerMarkings.clear();
    }

    /**
     * Redraws the outline being drawn from its corners, replacing the previous polygon and adding
     * a marker on each corner.
     */
    private void drawCurrentPolygon(RoofObject object){
        if(currentPolygon != null) {
            currentPolygon.remove();
        }

        currentPolygonoptions = new PolygonOptions();

        for(int i=0; i < object.getList().size(); i++){
            currentPolygonoptions.add(object.getList().get(i).getPos());
            cornerMarkings.add(markCorner(object.getList().get(i).getPos(), 0.2));

        }
        currentPolygonoptions.strokeWidth(8.0f);
        currentPolygonoptions.strokeColor(0xFFF57F17);
        currentPolygonoptions.fillColor(0x88F57F17);

        currentPolygon = map.addPolygon(currentPolygonoptions);
        // The tag is the index the roof will get once added.
        currentPolygon.setTag(currentRoofIndex+1);

        for(int m = 0; m < cornerMarkings.size(); m++){
            Polygon marker = map.addPolygon(cornerMarkings.get(m));
            marker.setTag("cornerMarker");
            cornerMarkingsPolys.add(marker);
        }
    }

    /**
     * Removes the wall polygons from the map but keeps the list; drawReducePerspectiveWalls2
     * empties it.
     */
    private void removeReducePerspectiveWalls(){
        for(int w = 0; w < wallsReducePerspectivePolygons.size(); w++){
            if(wallsReducePerspectivePolygons.get(w) != null) {wallsReducePerspectivePolygons.get(w).remove();}
        }
    }

    /**
     * Replaces the drawn walls with one translucent blue polygon per wall object.
     */
    private void drawReducePerspectiveWalls2(ArrayList<RoofObject> wallsObjects){
        removeReducePerspectiveWalls();

        wallsReducePerspectivePolygons.clear();



        for(int w = 0; w < wallsObjects.size(); w++){
            PolygonOptions wallOptions = new PolygonOptions();

            for(int c = 0; c < wallsObjects.get(w).getList().size(); c++){
                wallOptions.add(wallsObjects.get(w).getList().get(c).getPos());
            }
            wallOptions.strokeWidth(4.0f);
            wallOptions.strokeColor(0xFF0000FF);
            wallOptions.fillColor(0x880000FF);

            Polygon wall = map.addPolygon(wallOptions);

            wallsReducePerspectivePolygons.add(wall);

        }

    }

    /**
     * Clears the markers first, so only this area's corners are marked, with 0.05 m markers.
     */
    private void drawCurrentForbiddenPolygon(RoofObject object){
        clearCornerMarkings();

        currentForbiddenAreaOptions = new PolygonOptions();
        for(int i=0; i < object.getList().size(); i++){
            currentForbiddenAreaOptions.add(object.getList().get(i).getPos());
            cornerMarkings.add(markCorner(object.getList().get(i).getPos(), 0.05));

        }

        currentForbiddenAreaOptions.strokeWidth(4.0f);
        currentForbiddenAreaOptions.strokeColor(0xFFFF0000);
        currentForbiddenAreaOptions.fillColor(0x88FF0000);

        if(currentForbiddenAreaPolygon != null) {
            currentForbiddenAreaPolygon.remove();

        }
        currentForbiddenAreaPolygon = map.addPolygon(currentForbiddenAreaOptions);


        for(int m = 0; m < cornerMarkings.size(); m++){
            Polygon marker = map.addPolygon(cornerMarkings.get(m));
            marker.setTag("cornerMarker");
            cornerMarkingsPolys.add(marker);
        }
    }

    /**
     * Recreates the map polygon of every finished roof from polygonOptions, tagged with its index,
     * after removing the old ones.
     */
    private void drawAllPolygons(){

        clearCornerMarkings();

        for(int p = 0; p < roofPolygon.size(); p++){
            roofPolygon.get(p).remove();
        }
        roofPolygon.clear();


        for(int p = 0; p < polygonOptions.size(); p++){
            // Sets clickable(false) on the stored options themselves, so later redraws from them
            // inherit it.
            if(drawingAreas)polygonOptions.get(p).clickable(false);
            Polygon polygon = map.addPolygon(polygonOptions.get(p));
            polygon.setTag(p);
            roofPolygon.add(polygon);

        }
        // Walls are redrawn whenever a correction is in effect.
        if(distBearFact.undoPerspective) drawReducePerspectiveWalls2(wallsReducePerspectiveObjects);
    }

    /**
     * Restores every roof but the selected one from its stored options, undoing an earlier white
     * highlight.
     */
    private void redrawOtherPolygons(int current){

        clearCornerMarkings();

        for(int p = 0; p < roof.size(); p++){
            if(p != current) {
                roofPolygon.get(p).remove();
                Polygon polygon = map.addPolygon(polygonOptions.get(p));
                polygon.setTag(p);
                roofPolygon.set(p, polygon);
            }
        }

    }

    private void drawAllForbiddenPolygons(){       //the same as drawAllPolygons, for the forbidden areas
        clearCornerMarkings();

        for(int p = 0; p < forbiddenAreaPolygons.size(); p++){
            forbiddenAreaPolygons.get(p).remove();
        }
        forbiddenAreaPolygons.clear();


        for(int p = 0; p < forbiddenAreaOptions.size(); p++){
            if(drawingForbiddenAreas)forbiddenAreaOptions.get(p).clickable(false);
            else forbiddenAreaOptions.get(p).clickable(false);
            Polygon polygon = map.addPolygon(forbiddenAreaOptions.get(p));
            polygon.setTag(p);
            forbiddenAreaPolygons.add(polygon);

        }
    }


    /**
     * Resumes the location search after the permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TextView tv;
        switch (requestCode) {
            case FINE_LOCATION_REQUEST_CODE:

                // grantResults[0] is the answer for the first permission requested, coarse
                // location.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Both permissions are checked again; the search starts if either one is held.
                    if (ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }


                    criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    criteria.setAltitudeRequired(false);
                    criteria.setBearingRequired(false);
                    criteria.setCostAllowed(false);
                    criteria.setPowerRequirement(Criteria.POWER_HIGH);

                    provider = locationManager.getBestProvider(criteria, true);

                    lookingForGPSLocation = true;
                    toggleGPSbutton();

                    // 1000 ms between updates, as in onResume.
                    locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
                    tv = (TextView) findViewById(R.id.GPSLocalizationTextView1);
                    tv.setText(res.getString(R.string.GPS_Localization_signal));


                } else {
                    tv = (TextView) findViewById(R.id.GPSLocalizationTextView1);
                    tv.setText(res.getString(R.string.GPS_no_permissions_granted));
                }
                break;

            case COARSE_LOCATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    tv = (TextView) findViewById(R.id.GPSLocalizationTextView1);
                    tv.setText(res.getString(R.string.GPS_no_permissions_granted));
                }
                break;
        }

    }

    /**
     * Shows a marker titled with the altitude on the corner at currentCornerIndex and returns that
     * corner. The marker replaces currentMarker, and its options replace the shared options field.
     */
    RoofCorner editRoofCorner(RoofObject currentRoof){
        RoofCorner cor;
        cor = currentRoof.getList().get(currentCornerIndex);
        LatLng latLng = cor.getPos();
        options = new MarkerOptions().anchor(0.5f, 1.0f).position(
            latLng).title("altitude:" + Double.toString(cor.getAltitude())).draggable(false);

        if(currentMarker != null) {
            currentMarker.remove();
        }
        currentMarker = map.addMarker(options);

        return cor;

    }

    /**
     * Puts a marker at the mean latitude and longitude of the area's corners; corners at latitudes
     * 10.0 and 10.2 give 10.1.
     */
    void forbiddenAreaPutMarker(int index){
        LatLng average;
        double latAve=0.0;
        double lonAve=0.0;
        for(int c = 0; c < forbiddenAreas.get(index).howManyCorners(); c++){
            LatLng latlon = forbiddenAreas.get(index).getList().get(c).getPos();
            latAve += latlon.latitude;
            lonAve += latlon.longitude;
        }
        latAve /= forbiddenAreas.get(index).howManyCorners();
        lonAve /= forbiddenAreas.get(index).howManyCorners();

        average = new LatLng(latAve, lonAve);


        options = new MarkerOptions().anchor(0.5f, 1.0f).position(
                average).draggable(false);

        if(currentMarker != null) {
            currentMarker.remove();
        }
        currentMarker = map.addMarker(options);


    }



    /**
     * Snapshots the map and shows it in the ZoomableImageView on top, together with the
     * coefficients that turn its pixels back into LatLng; the work happens in the snapshot
     * callback.
     */
    private void zoomTwice(boolean initializationZoomable){

        GoogleMap.SnapshotReadyCallback snap = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap;
                @Override
                public void onSnapshotReady(Bitmap snapshot) {

                    // Blocks a second swap until the next zoom out.
                    blockZoomableMapShowing = true;


                    VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
                    LatLng latLngFarLeft = visibleRegion.farLeft;
                    LatLng latLngFarRight = visibleRegion.farRight;
                    LatLng latLngNearLeft = visibleRegion.nearLeft;
                    LatLng latLngnearRight = visibleRegion.nearRight;

                    double topLeftLongitude = visibleRegion.farLeft.longitude;
                    double topLeftLatitude  = visibleRegion.farLeft.latitude;

                    // Degrees per pixel: 0.0009 degrees of longitude across 1080 pixels gives
                    // about 8.3e-7. The latitude factor is negative because latitude falls from
                    // the top of the screen to the bottom.
                    double factorLongitudeToPixel = (visibleRegion.farRight.longitude - visibleRegion.farLeft.longitude)/ (double) phoneWidth;
                    double factorlatitudeToPixel = (visibleRegion.nearLeft.latitude - visibleRegion.farLeft.latitude)/ (double)phoneHeight;


                    double[] pointingPixels = {topLeftLongitude, factorLongitudeToPixel, topLeftLatitude, factorlatitudeToPixel};


                    /*set pixels to position coefficients + snapshot into Zoomable view*/
                    bitmap = snapshot;
                    ZoomableImageView zoomableImageView = (ZoomableImageView) findViewById(R.id.map_localization_zoom_extend);
                    zoomableImageView.setPhoneSize(phoneWidth, phoneHeight);
                    zoomableImageView.setPixelsTopositionCoefficients(pointingPixels);
                    // initZoom holds while the bitmap is set and goes back to false right after.
                    zoomableImageView.initZoom = initializationZoomable;
                    zoomableImageView.setImageBitmap(bitmap);


                    // Brings the zoomable view forward first and the map container after it.
                    zoomableImageView.bringToFront();
                    LinearLayout mapContainer = (LinearLayout) findViewById(R.id.maksymalsize);
                    mapContainer.bringToFront();
                    zoomableIsInFront=true;
                    zoomableImageView.initZoom = false;




                    // In the perspective mode the roofs are drawn onto the new snapshot.
                    if(zoomableImageView.reducePerspectiveFingerMove) zoomableImageView.drawRoofPolygons(roof, roofsInMetersForReportDrawingss, false);

                }
        };

        map.snapshot(snap);
    }




    /**
     * Recomputes the pixel-to-LatLng coefficients for the current camera without taking a new
     * snapshot.
     */
    void resetZoomableImageViewLatLngCoordinates(){
        VisibleRegion visibleRegion = map.getProjection().getVisibleRegion();
        LatLng latLngFarLeft = visibleRegion.farLeft;
        LatLng latLngFarRight = visibleRegion.farRight;
        LatLng latLngNearLeft = visibleRegion.nearLeft;
        LatLng latLngnearRight = visibleRegion.nearRight;

        double topLeftLongitude = visibleRegion.farLeft.longitude;
        double topLeftLatitude  = visibleRegion.farLeft.latitude;

        double factorLongitudeToPixel = (visibleRegion.farRight.longitude - visibleRegion.farLeft.longitude)/ (double) phoneWidth;
        double factorlatitudeToPixel = (visibleRegion.nearLeft.latitude - visibleRegion.farLeft.latitude)/ (double)phoneHeight;


        double[] pointingPixels = {topLeftLongitude, factorLongitudeToPixel, topLeftLatitude, factorlatitudeToPixel};

        ZoomableImageView zoomableImageView = (ZoomableImageView) findViewById(R.id.map_localization_zoom_extend);
        zoomableImageView.setPhoneSize(phoneWidth, phoneHeight);
        zoomableImageView.setPixelsTopositionCoefficients(pointingPixels);

    }

    /**
     * Replaces the zoomable image with fresh snapshots after a drawing changes. readyToSnapshot
     * makes the callback ask for one more: false becomes true and a second snapshot follows, then
     * true becomes false and it stops, so each call yields two.
     */
    void refreshBitmap(){

        GoogleMap.SnapshotReadyCallback snap = new GoogleMap.SnapshotReadyCallback() {
            Bitmap bitmap;

            @Override
            public void onSnapshotReady(Bitmap snapshot) {


                bitmap = snapshot;
                ZoomableImageView zoomableImageView = (ZoomableImageView) findViewById(R.id.map_localization_zoom_extend);
                zoomableImageView.initZoom = false;
                zoomableImageView.setImageBitmap(bitmap);

                //takes a second snapshot once
                if(readyToSnapshot){
                    readyToSnapshot  = false;
                }
                else{
                    readyToSnapshot = true;
                    refreshBitmap();
                }

            }
        };

        map.snapshot(snap);
    }

    /**
     * Renders a view into a new ARGB_8888 bitmap of the given size, painting its background, or
     * white when it has none, before the view itself.
     */
    private Bitmap loadBitmapFromView(View v, int width, int height){
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas =  new Canvas(bitmap);
        v.layout(0,0,width, height);

        Drawable bgDrawable = v.getBackground();
        if(bgDrawable != null){
            bgDrawable.draw(canvas);
        }
        else{
            canvas.drawColor(Color.WHITE);
        }
        v.draw(canvas);

        return bitmap;
    }

    /**
     * Animates the camera to a box around all forbidden areas, widened so the areas sit in its
     * upper part; with no areas the camera does not move.
     */
    void showForbiddenAreas(){
        if(forbiddenAreas.size() == 0){
            return;
        }
        // Stops the zoomable swap during this animation.
        blockZoomableMapShowing = true;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for(RoofObject roofObject : forbiddenAreas) { // foreach object in collection
            for (RoofCorner corner : roofObject.getList()) {
                builder.include(corner.getPos());
            }
        }
        LatLngBounds bounds = builder.build();
        /* animate the zoom */
        double dLatitude  = (bounds.northeast.latitude-bounds.southwest.latitude);
        double dLongitude = (bounds.northeast.longitude-bounds.southwest.longitude);

        LatLng northeast;
        LatLng southwest;

        // The box grows by one span to the east and two spans to the west and south, so a 1 by 1
        // span box becomes 4 wide and 3 high, framed with 20 px padding.
        northeast = new LatLng(bounds.northeast.latitude, bounds.northeast.longitude + dLongitude);
        southwest = new LatLng(bounds.southwest.latitude - 2.0 * dLatitude, bounds.southwest.longitude - 2.0 * dLongitude);

        LatLng northeastFinal = northeast;
        LatLng southwestFinal = southwest;

        LatLngBounds.Builder builderFinal = new LatLngBounds.Builder();
        builderFinal.include(northeastFinal);
        builderFinal.include(southwestFinal);

        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builderFinal.build(), 20);
        map.animateCamera(update);


    }

    /**
     * Same framing as showForbiddenAreas for one roof; the end of the move raises onCameraIdle,
     * which opens the next altitude dialog when one is pending.
     */
    void showEntireRoof(RoofObject roofObject){
        blockZoomableMapShowing = true;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

            for (RoofCorner corner : roofObject.getList()) {
                builder.include(corner.getPos());
            }

        LatLngBounds bounds = builder.build();
        /* animate the zoom */
        double dLatitude  = (bounds.northeast.latitude-bounds.southwest.latitude);
        double dLongitude = (bounds.northeast.longitude-bounds.southwest.longitude);

        LatLng northeast;
        LatLng southwest;

        northeast = new LatLng(bounds.northeast.latitude, bounds.northeast.longitude + dLongitude);
        southwest = new LatLng(bounds.southwest.latitude - 2.0 * dLatitude, bounds.southwest.longitude - 2.0 * dLongitude);

        LatLng northeastFinal = northeast;
        LatLng southwestFinal = southwest;

        LatLngBounds.Builder builderFinal = new LatLngBounds.Builder();
        builderFinal.include(northeastFinal);
        builderFinal.include(southwestFinal);

        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builderFinal.build(), 20);
        map.animateCamera(update);


    }

    /**
     * Centres on all roof corners at one level below the maximum zoom.
     */
    public void showAllRoofs(){
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for(RoofObject roofObject : roof) { // foreach object in collection
            for (RoofCorner corner : roofObject.getList()) {
                builder.include(corner.getPos());
            }
        }
        LatLngBounds bounds = builder.build();

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), map.getMaxZoomLevel()-1.0f);
        map.animateCamera(update);


    }

    /**
     * Altitude dialog for the roof at currentRoofIndex. The user steps through its corners
     * entering heights, then finishes to fit the plane and insert the roof's data, at its index,
     * into the lists of the second group.
     */
    public void showEditRoofAltitudeDialog(){
        bringMapBack(0);

        // Each roof starts as tilted, at corner 0.
        isCurrentRoofFlat = false;
        currentCornerIndex = 0;

        final Dialog editRoofAltitudeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);


        editRoofAltitudeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editRoofAltitudeDialog.setContentView(R.layout.maps_localization_roof_corner_infowindow);
        final Button nextCornerBtn = (Button) editRoofAltitudeDialog.findViewById(R.id.roof_corner_info_window_next_button);
        final TextView tv = (TextView) editRoofAltitudeDialog.findViewById(R.id.roof_corner_info_window_textview);

        final Button finishBtn = (Button) editRoofAltitudeDialog.findViewById(R.id.roof_corner_info_window_finish_button);
        final EditText et = (EditText) editRoofAltitudeDialog.findViewById(R.id.password_field);

        // Pre-fills a height copied from a snapped corner or entered earlier.
        if(roof.get(currentRoofIndex).getList().get(currentCornerIndex).getDefinesRoofOrientation()){
            et.setText(Double.toString(roof.get(currentRoofIndex).getList().get(currentCornerIndex).getAltitude()));
        }

        editRoofCorner(roof.get(currentRoofIndex));


        // Finish builds the roof's data, inserts it at currentRoofIndex in each list and then
        // moves on to the next roof.
        finishBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){

                    // Only corners with an altitude go into the plane fit.
                    currentRoofGeometryInMeters = getRoofGeometryInMeters(roof.get(currentRoofIndex));
                    roofsInMeters.add(currentRoofIndex, currentRoofGeometryInMeters);
                    PlaneFit fit = new PlaneFit(currentRoofGeometryInMeters, isCurrentRoofFlat);
                    vector3D pointingVector = fit.getRoofPointingVector();
                    roofsPointingsVects.add(currentRoofIndex, pointingVector);
                    roofsABCDsToTranslate.add(currentRoofIndex, fit.getRoofABCDvalues());

                    // Places every corner on the fitted plane, including corners without an
                    // altitude.
                    currentRoofGeometryInMetersForReportDrawing = getRoofGeometryInMetersForReportDrawing(roof.get(currentRoofIndex), fit);
                    roofsInMetersForReportDrawingsToTranslate.add(currentRoofIndex, currentRoofGeometryInMetersForReportDrawing);
                    // Empty list at this index, filled by translateRoofDrawings; its presence is
                    // what counts the roof as processed.
                    roofsInMetersForReportDrawingss.add(currentRoofIndex, new ArrayList<vector3D>());

                    // Map area divided by the z part of the pointing vector; for a unit vector z
                    // is the cosine of the tilt, so 100 m² at 30 degrees (z ≈ 0.866) gives about
                    // 115.5 m².
                    double area = SphericalUtil.computeArea(roof.get(currentRoofIndex).getLatLngPath());
                    area = area/pointingVector.z;

                    roofsAreas.add(currentRoofIndex, area);



                    ArrayList<vector3D> scannedHorizon = new ArrayList<vector3D>();
                    // Empty horizon scan for this roof, inserted at the same index.
                    CacheData.scannedHorizonVectors.add(currentRoofIndex, scannedHorizon);
                    CacheData.isAnyRoofDrawn=true;
                    if(currentMarker != null) {
                        currentMarker.remove();
                    }



                    currentRoofIndex++;
                    editRoofAltitudeDialog.dismiss();
                    // Animating to the next roof leads to onCameraIdle, which opens the dialog for
                    // it.
                    if( currentRoofIndex < roof.size() ){
                        showEntireRoof(roof.get(currentRoofIndex));
                    }




            }
        });


        // Next saves a typed height to the current corner when it parses, then moves to the next
        // corner cyclically and updates the prompt and the finish button.
        nextCornerBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){


                String strAltitude = et.getText().toString();
                if(strAltitude.length() != 0 && MapsLocalization.isParsableNumber(strAltitude)){
                    double altitude = Double.parseDouble(strAltitude);
                    RoofCorner corner = roof.get(currentRoofIndex).getList().get(currentCornerIndex);
                    corner.setAltitude(altitude);
                    corner.setDefinesRoofOrientation(true);

                    roof.get(currentRoofIndex).getList().set(currentCornerIndex, corner);
                    // Corner 0 is also written to the last list entry, keeping the two in step.
                    if(currentCornerIndex == 0){
                        int lastIndex = roof.get(currentRoofIndex).getList().size() -1;
                        roof.get(currentRoofIndex).getList().set(lastIndex, corner);
                    }

                }
                // Wraps after the last corner: with 4 corners, index 3 goes to 0.
                currentCornerIndex = (currentCornerIndex+1)%roof.get(currentRoofIndex).howManyCorners();

                editRoofCorner(roof.get(currentRoofIndex));

                RoofCorner altCor = roof.get(currentRoofIndex).getList().get(currentCornerIndex);
                if(altCor.getDefinesRoofOrientation()){
                    et.setText(Double.toString(altCor.getAltitude()));
                }
                else{
                    et.setText("");
                }

                // The finish button appears once no more altitudes are missing.
                int cornersMissing = roof.get(currentRoofIndex).altsMissingForTilt(isCurrentRoofFlat);
                if(cornersMissing > 0){
                    tv.setText(Integer.toString(cornersMissing)+res.getString(R.string.more_corners));
                }
                else{
                    finishBtn.setVisibility(View.VISIBLE);
                    tv.setText(res.getString(R.string.add_extra_corners));
                }


            }
        });

        // Back key: if heights are still missing, the roof becomes flat with height 1.0 on the
        // current corner, and the roof is then stored as in finish without moving to the next one.
        // The still-set flag lets the next onCameraIdle open the dialog for the following roof.
        editRoofAltitudeDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:
                    {
                        if(roof.get(currentRoofIndex).altsMissingForTilt(isCurrentRoofFlat) > 0) {
                            isCurrentRoofFlat = true;
                            RoofCorner corner = roof.get(currentRoofIndex).getList().get(currentCornerIndex);
                            corner.setAltitude(1.0);
                            corner.setDefinesRoofOrientation(true);

                            roof.get(currentRoofIndex).getList().set(currentCornerIndex, corner);
                            if (currentCornerIndex == 0) {
                                int lastIndex = roof.get(currentRoofIndex).getList().size() - 1;
                                roof.get(currentRoofIndex).getList().set(lastIndex, corner);
                            }
                        }

                            currentRoofGeometryInMeters = getRoofGeometryInMeters(roof.get(currentRoofIndex));
                            roofsInMeters.add(currentRoofIndex, currentRoofGeometryInMeters);
                            PlaneFit fit = new PlaneFit(currentRoofGeometryInMeters, isCurrentRoofFlat);
                            vector3D pointingVector = fit.getRoofPointingVector();
                            roofsPointingsVects.add(currentRoofIndex, pointingVector);
                            roofsABCDsToTranslate.add(currentRoofIndex, fit.getRoofABCDvalues());

                            currentRoofGeometryInMetersForReportDrawing = getRoofGeometryInMetersForReportDrawing(roof.get(currentRoofIndex), fit);
                            roofsInMetersForReportDrawingsToTranslate.add(currentRoofIndex, currentRoofGeometryInMetersForReportDrawing);
                            roofsInMetersForReportDrawingss.add(currentRoofIndex, new ArrayList<vector3D>());

                            double area = SphericalUtil.computeArea(roof.get(currentRoofIndex).getLatLngPath());
                            area = area / pointingVector.z;

                            roofsAreas.add(currentRoofIndex, area);

                            ArrayList<vector3D> scannedHorizon = new ArrayList<vector3D>();
                            CacheData.scannedHorizonVectors.add(currentRoofIndex, scannedHorizon);
                            CacheData.isAnyRoofDrawn = true;
                            if (currentMarker != null) {
                                currentMarker.remove();
                            }


                        editRoofAltitudeDialog.dismiss();
                    }
                    break;

                }
                return false;
            }
        });


        // Choosing horizontal reveals the finish button when no altitudes are missing. Choosing
        // tilted hides it while altitudes are missing.
        RadioGroup radroofTypeGrp = (RadioGroup) editRoofAltitudeDialog.findViewById(R.id.roof_corner_info_window_roof_type_radiogroup);
        radroofTypeGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch(checkedId){
                    case R.id.roof_corner_info_window_horizontal_roof_radio:
                        isCurrentRoofFlat=true;

                        int cornersMissing = roof.get(currentRoofIndex).altsMissingForTilt(isCurrentRoofFlat);
                        if(cornersMissing > 0){
                            tv.setText(Integer.toString(cornersMissing)+res.getString(R.string.more_corners));
                        }
                        else{
                            tv.setText(res.getString(R.string.add_extra_corners));
                            finishBtn.setVisibility(View.VISIBLE);
                        }
                        break;
                    case R.id.roof_corner_info_window_tilted_roof_radio:
                        isCurrentRoofFlat=false;
                        cornersMissing = roof.get(currentRoofIndex).altsMissingForTilt(isCurrentRoofFlat);
                        if(cornersMissing > 0){
                            tv.setText(Integer.toString(cornersMissing)+res.getString(R.string.more_corners));
                            finishBtn.setVisibility(View.GONE);
                        }
                        else{
                            tv.setText(res.getString(R.string.add_extra_corners));
                        }
                        break;
                    // Reached when the selection is cleared, which gives -1.
                    case -1:
                    default:
                        tv.setText("default roof");

                        break;
                }

            }
        });

        editRoofAltitudeDialog.show();




    }

    /**
     * Height dialog for forbidden areas: it steps through the areas cyclically with a marker on
     * each, saves typed heights, and shows finish once no height is still negative.
     */
    public void showEditForbiddenAreaAltitudeDialog(){
        final Dialog editForbiddenAreaAltitudeDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        editForbiddenAreaAltitudeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        editForbiddenAreaAltitudeDialog.setContentView(R.layout.maps_localization_forbidden_area_height_infor_window);

        final Button nextCornerBtn = (Button) editForbiddenAreaAltitudeDialog.findViewById(R.id.forbidden_area_info_window_next_button);
        final TextView tv = (TextView) editForbiddenAreaAltitudeDialog.findViewById(R.id.forbidden_area_info_window_textview);
        final Button finishBtn = (Button) editForbiddenAreaAltitudeDialog.findViewById(R.id.forbidden_area_info_window_finish_button);
        final EditText et = (EditText) editForbiddenAreaAltitudeDialog.findViewById(R.id.password_field);

        // After finish the index equals the list size, so the next opening starts again at 0; with
        // 3 areas, 3 % 3 = 0.
        forbiddenAreaIndex = forbiddenAreaIndex%forbiddenAreas.size();
        forbiddenAreaPutMarker(forbiddenAreaIndex);
        if(forbiddenAreasHeight.get(forbiddenAreaIndex) >= 0.0){
            et.setText(Float.toString(forbiddenAreasHeight.get(forbiddenAreaIndex)));
        }

        finishBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                if(currentMarker != null) {currentMarker.remove();}
                forbiddenAreaIndex = forbiddenAreasHeight.size();


                // Zooms out to the maximum minus 0.5 when within 0.2 of it, which leaves the
                // camera below the level at which onCameraMove swaps in the snapshot.
                if(map.getCameraPosition().zoom >= map.getMaxZoomLevel()-0.2) {
                    CameraUpdate update = CameraUpdateFactory.zoomTo(map.getMaxZoomLevel() - 0.5f);
                    map.animateCamera(update);
                }
                editForbiddenAreaAltitudeDialog.dismiss();
            }
        });

        nextCornerBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){


                String strAltitude = et.getText().toString();
                if(strAltitude.length() != 0 && MapsLocalization.isParsableNumber(strAltitude)){
                    float altitude = Float.parseFloat(strAltitude);
                    forbiddenAreasHeight.set(forbiddenAreaIndex, altitude);

                }
                // Wraps after the last area and moves the marker there.
                forbiddenAreaIndex = (forbiddenAreaIndex+1)%forbiddenAreas.size();
                forbiddenAreaPutMarker(forbiddenAreaIndex);
                if(forbiddenAreasHeight.get(forbiddenAreaIndex) >= 0.0){
                    et.setText(Float.toString(forbiddenAreasHeight.get(forbiddenAreaIndex)));
                }
                else{
                    et.setText("");
                }

                // Finish appears only when no height is still negative.
                boolean allForbiddenareasDone = true;
                for(int a = 0; a < forbiddenAreasHeight.size(); a++){
                    if(forbiddenAreasHeight.get(a) < 0.0) allForbiddenareasDone = false;
                }
                if(allForbiddenareasDone) finishBtn.setVisibility(View.VISIBLE);

            }
        });

        editForbiddenAreaAltitudeDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:
                    {

                        // Back key: heights still unset become 0.
                        for(int a = 0; a < forbiddenAreasHeight.size(); a++){
                            if(forbiddenAreasHeight.get(a) < 0.0) forbiddenAreasHeight.set(a, 0.0f);
                        }

                        editForbiddenAreaAltitudeDialog.dismiss();
                    }
                    break;

                }
                return false;
            }
        });



        editForbiddenAreaAltitudeDialog.show();

    }





    /**
     * Corner offsets in meters from corner 0, with x east and y north, via distance and heading.
     * Corners without an altitude are left out, and the last list entry is not read.
     */
    ArrayList<vector3D> getRoofGeometryInMeters(RoofObject roof){
        ArrayList<vector3D> geometry = new ArrayList<vector3D>();
        List<RoofCorner> corners = roof.getList();
        for(int c = 0; c < corners.size() -1; c++){
            if(corners.get(c).hasAltitude()){

                if(c == 0){                                                       //first corner lays on origin
                    vector3D cor = new vector3D(0.0f, 0.0f, (float) corners.get(0).getAltitude());
                    geometry.add(cor);
                }
                else{
                    double distance = SphericalUtil.computeDistanceBetween(corners.get(0).getPos(), corners.get(c).getPos());
                    double heading  = SphericalUtil.computeHeading(corners.get(0).getPos(), corners.get(c).getPos());

                    // Heading runs clockwise from north, so sine gives the east part and cosine
                    // the north part; 10 m at heading 90 gives (10, 0).
                    float x = (float) (Math.sin(unsignHeadingRad(heading))*distance);
                    float y = (float) (distance*Math.cos(unsignHeadingRad(heading)));
                    float z = (float) corners.get(c).getAltitude();
                    vector3D cor = new vector3D(x, y, z);
                    geometry.add(cor);
                }

            }
        }
        return geometry;
    }


    /**
     * Places all corners on the fitted plane Ax + By + Cz + D = 0 by solving for z, in the same
     * x/y frame as getRoofGeometryInMeters.
     */
    ArrayList<vector3D> getRoofGeometryInMetersForReportDrawing(RoofObject roof, PlaneFit planeABCDvalues){
        ArrayList<vector3D> geometry = new ArrayList<vector3D>();
        List<RoofCorner> corners = roof.getList();
        double[] ABCDvalues = planeABCDvalues.getRoofABCDvalues();

        for(int c = 0; c < corners.size() -1; c++){

            if(c == 0){                                                       //first corner lays on origin
                // At x = y = 0 the plane gives z = -D / C.
                double altitude = -1.0 * (ABCDvalues[3] / ABCDvalues[2]);

                vector3D cor = new vector3D(0.0f, 0.0f, (float) altitude);
                geometry.add(cor);
            }
            else{
                double distance = SphericalUtil.computeDistanceBetween(corners.get(0).getPos(), corners.get(c).getPos());
                double heading  = SphericalUtil.computeHeading(corners.get(0).getPos(), corners.get(c).getPos());

                double x = distance*Math.sin(unsignHeadingRad(heading));
                double y = distance*Math.cos(unsignHeadingRad(heading));

                // For the plane 0.5x - z + 2 = 0 (A 0.5, B 0, C -1, D 2), x = 4 gives z = 2 + 2 =
                // 4.
                double altitude = -1.0*(ABCDvalues[0] / ABCDvalues[2])*x - (ABCDvalues[1] /ABCDvalues[2])*y - (ABCDvalues[3] / ABCDvalues[2]);
                vector3D cor = new vector3D((float) x, (float) y, (float) altitude);
                geometry.add(cor);
            }


        }
        return geometry;
    }

    /**
     * Places every roof in one shared frame whose origin is the first corner of the first roof,
     * shifted so that no corner has a negative x or y. It rebuilds roofsInMetersForReportDrawingss
     * and roofsABCDs from their ToTranslate lists. It translates only the roofs that already have
     * an entry in roofsInMetersForReportDrawingsToTranslate, roofsInMetersForReportDrawingss and
     * roofsABCDsToTranslate. It returns the shift so that other shapes can be moved the same way;
     * with no roofs the shift is zero and roofsABCDs ends empty.
     */
    vector3D translateRoofDrawings(){
        double minX, minY;
        minX=0;
        minY=0;

        // The first pass finds the most negative x and y of all corners relative to roof 0's first
        // corner.
        for(int r = 0; r < roof.size(); r++){
            for(int c = 0; c < roof.get(r).getList().size() -1 ; c++){

                // The origin itself lies at 0,0.
                if(r==0 && c==0) continue;

                double distance = SphericalUtil.computeDistanceBetween(roof.get(0).getList().get(0).getPos(), roof.get(r).getList().get(c).getPos());
                double heading  = SphericalUtil.computeHeading(roof.get(0).getList().get(0).getPos(), roof.get(r).getList().get(c).getPos());

                double x = Math.sin(unsignHeadingRad(heading))*distance;
                double y = distance*Math.cos(unsignHeadingRad(heading));
                if(x < minX) minX = x;
                if(y < minY) minY = y;
            }

        }

        // A corner 3 m west and 2 m south gives minX -3 and minY -2, so the shift is (3, 2, 0).
        vector3D transVect = new vector3D((float) minX*-1.0f, (float) minY*-1.0f, 0.0f);
        vector3D distanceVect= new vector3D();

        // Refilled in roof order by translateOneABCDset, so index r stays roof r.
        roofsABCDs.clear();

        // Each roof's geometry is relative to its own first corner, so that corner's offset from
        // roof 0's first corner is added together with the shift.
        for(int r = 0; r < roofsInMetersForReportDrawingss.size(); r++){

            if(r == 0){
                distanceVect = new vector3D(0.0f, 0.0f, 0.0f);
                distanceVect = distanceVect.sum(transVect);
            }
            else {
                double distance = SphericalUtil.computeDistanceBetween(roof.get(0).getList().get(0).getPos(), roof.get(r).getList().get(0).getPos());
                double heading  = SphericalUtil.computeHeading(roof.get(0).getList().get(0).getPos(), roof.get(r).getList().get(0).getPos());

                double x = Math.sin(unsignHeadingRad(heading))*distance;
                double y = distance*Math.cos(unsignHeadingRad(heading));
                distanceVect = new vector3D((float) x, (float) y, 0.0f);
                distanceVect = distanceVect.sum(transVect);
            }

            translateOneRoofDrawing(r, distanceVect);
            translateOneABCDset(r, distanceVect);
        }

        return transVect;
    }

    /**
     * Rewrites the inner list in place, so references held elsewhere, such as in GlobalState, see
     * the new coordinates.
     */
    private void translateOneRoofDrawing(int roofIndex, vector3D roofTranslationDistanceVect){

        roofsInMetersForReportDrawingss.get(roofIndex).clear();
        for(int c = 0; c < roofsInMetersForReportDrawingsToTranslate.get(roofIndex).size(); c++){
            vector3D curCor = roofsInMetersForReportDrawingsToTranslate.get(roofIndex).get(c);
            curCor = curCor.sum(roofTranslationDistanceVect);
            roofsInMetersForReportDrawingss.get(roofIndex).add(curCor);
        }
    }

    /**
     * Moving the plane by t keeps A, B and C and sets D' = D - A·tx - B·ty, so a point p on the
     * old plane gives p + t on the new one.
     */
    private void translateOneABCDset(int roofIndex, vector3D roofTranslationDistanceVect){
        double originalA = roofsABCDsToTranslate.get(roofIndex)[0];
        double originalB = roofsABCDsToTranslate.get(roofIndex)[1];
        double changedD  = roofsABCDsToTranslate.get(roofIndex)[3] - (originalA*roofTranslationDistanceVect.x) - (originalB*roofTranslationDistanceVect.y);
        double ABCDset[] = {originalA, originalB, roofsABCDsToTranslate.get(roofIndex)[2], changedD};

        roofsABCDs.add(ABCDset);

    }

    /**
     * Puts each forbidden area's corners in the shifted roof frame, together with the index of the
     * roof each corner lies on and the area's height.
     */
    private List<ForbiddenAreaXYmetersInGlobalFrame> translateForbiddenAreaDrawings(vector3D roofTranslation){

        vector3D distanceVect= new vector3D();
        List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenRectanglesXYmetersInGlobalFrame = new ArrayList<ForbiddenAreaXYmetersInGlobalFrame>();


        for(int forArea = 0; forArea < forbiddenAreas.size(); forArea++){

            ForbiddenAreaXYmetersInGlobalFrame forRectXmetersYmeters = new ForbiddenAreaXYmetersInGlobalFrame();

            // The last list entry is left out, as elsewhere.
            for(int c = 0; c < forbiddenAreas.get(forArea).getList().size() -1 ; c++){


                double distance = SphericalUtil.computeDistanceBetween(roof.get(0).getList().get(0).getPos(), forbiddenAreas.get(forArea).getList().get(c).getPos());
                double heading  = SphericalUtil.computeHeading(roof.get(0).getList().get(0).getPos(), forbiddenAreas.get(forArea).getList().get(c).getPos());

                double x = Math.sin(unsignHeadingRad(heading))*distance;
                double y = distance*Math.cos(unsignHeadingRad(heading));
                LatLng cornerOnMap = forbiddenAreas.get(forArea).getList().get(c).getPos();

                distanceVect = new vector3D((float) x, (float) y, 0.0f);
                distanceVect = distanceVect.sum(roofTranslation);
                // The triangles were built with the shift of prepareWhichPolyTouchedDetection; it
                // equals roofTranslation while the roofs stay as they were then.
                int roofIndex = whichPolyTouched(cornerOnMap, triangulatedRoof, roofTranslation);   //-1 if no roof is touched
                forRectXmetersYmeters.add(distanceVect, roofIndex);
            }
            float areaHeight = forbiddenAreasHeight.get(forArea);
            forRectXmetersYmeters.setHeight(areaHeight);
            forbiddenRectanglesXYmetersInGlobalFrame.add(forRectXmetersYmeters);
        }

        return forbiddenRectanglesXYmetersInGlobalFrame;
    }

    /**
     * Restores roofs and forbidden areas by taking over GlobalState's lists, then draws them and
     * frames the roofs.
     */
    private void reload_polygons(){
        if(CacheData.polygonOptions.size() > 0){

            // roofsABCDs and the NoPerspective lists are not restored here; translateRoofDrawings
            // and reducePerspectiveForBuilding rebuild them at the next export.
            polygonOptions = CacheData.polygonOptions;
            roof = CacheData.roofs;
            roofsPointingsVects = CacheData.roofspointingVectorsPerspective;
            roofsPointingsVectsNoPerspective = CacheData.roofspointingVectors;
            roofsABCDsToTranslate = CacheData.abcdRoofsToTranslate;
            roofsAreas = CacheData.roofsAreasPerspective;
            roofsAreasNoPerspective = CacheData.roofsAreas;
            roofsInMeters = CacheData.roofsGeometriesInMeters;
            roofsInMetersForReportDrawingss  = CacheData.roofsGeometriesInMetersForReportDrawingsPerspective;
            roofsInMetersForReportDrawingsToTranslate = CacheData.roofsGeometriesInMetersForReportDrawingsToTranslate;
            distBearFact.undoPerspective = CacheData.undoPerspective;
            distBearFact.distanceOverZ = CacheData.perspectiveDistanceOverZ;
            distBearFact.bearing = CacheData.perspectiveBearing;
            wallsReducePerspectiveObjects = CacheData.perspectiveSideWalls;
            drawAllPolygons();
            showAllRoofs();

        }

        if(CacheData.forbiddenAreasOptions.size() > 0){
            forbiddenAreaOptions = CacheData.forbiddenAreasOptions;
            forbiddenAreas       = CacheData.forbiddenAreas;
            triangulatedRoof     = CacheData.triangulatedRoof;
            forbiddenAreasHeight = CacheData.forbiddenAreasHeight;
            drawAllForbiddenPolygons();
        }
    }

    /**
     * Hides the three menu layers.
     */
    private void hideLayers(){
        ScrollView scrViewLayer;

        scrViewLayer = (ScrollView) findViewById(R.id.maps_localization_gps_layer);
        scrViewLayer.setVisibility(View.INVISIBLE);

        scrViewLayer = (ScrollView) findViewById(R.id.maps_localization_draw_roof_layer);
        scrViewLayer.setVisibility(View.INVISIBLE);

        scrViewLayer = (ScrollView) findViewById(R.id.maps_localization_draw_chamney_layer);
        scrViewLayer.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows one menu: level 0 is location, 1 is roof drawing and 2 is forbidden areas; other
     * levels wrap modulo 3.
     */
    private void show_menu(int level){
        hideLayers();
        switch(level%3){
            case 0:

                ((ScrollView) findViewById(R.id.maps_localization_gps_layer)).setVisibility(View.VISIBLE);
                break;
            case 1:
                ((ScrollView) findViewById(R.id.maps_localization_draw_roof_layer)).setVisibility(View.VISIBLE);
                break;
            case 2:
                ((ScrollView) findViewById(R.id.maps_localization_draw_chamney_layer)).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * White background with a dark icon while searching, transparent background otherwise.
     */
    private void toggleGPSbutton(){
        final ImageButton toggleBtn = (ImageButton) findViewById(R.id.map_localization_get_GPS_localization);
        if(lookingForGPSLocation){
            toggleBtn.setBackgroundColor(ContextCompat.getColor(cont, R.color.pure_white));
            toggleBtn.setImageResource(R.drawable.gps);
        }
        else{
            toggleBtn.setBackgroundColor(ContextCompat.getColor(cont, R.color.transparent));
            toggleBtn.setImageResource(R.drawable.gps_white);
        }
    }


     /* Turns a latitude/longitude position on the map into meters relative to the first corner of the first roof, */
     /* shifted by the given translation vector                                                                     */
    private vector3D touchToGlobalReferenceFrameInMeters(LatLng onMap, vector3D translate){
        // The origin is roof 0's first corner, so at least one roof must exist.
        double distance = SphericalUtil.computeDistanceBetween(roof.get(0).getList().get(0).getPos(), onMap);
        double heading  = SphericalUtil.computeHeading(roof.get(0).getList().get(0).getPos(), onMap);


        double x = Math.sin(unsignHeadingRad(heading))*distance;
        double y = distance*Math.cos(unsignHeadingRad(heading));
        vector3D curvedOnMap = new vector3D((float) x, (float) y, 0.0f);

        curvedOnMap = curvedOnMap.sum(translate);

        return curvedOnMap;
    }

    /**
     * Bounding rectangle of the points along the downhill and its perpendicular, returned as
     * offsets from the first point.
     */
    private List<vector3D> makeForbiddenPolygonRectangle(vector3D commonDownhill, List<vector3D> roofPremiterOnMap){
        vector3D commonPerpendicular  = new vector3D();
        // Unit vector with theta 90 degrees and phi 90 degrees beyond the downhill's phi.
        commonPerpendicular.setRhoThetaPhi(1.0f, 90.0f, commonDownhill.getDegPhi() + 90.0f);

        // Ranges start at 0, so the first point lies on or inside the rectangle.
        float maxdownhill=0.0f;
        float mindownhill=0.0f;
        float maxperpendicular=0.0f;
        float minperpendicular=0.0f;

        for(int p = 1; p < roofPremiterOnMap.size(); p++){
            vector3D vect = roofPremiterOnMap.get(p).sum(roofPremiterOnMap.get(0).mult(-1.0f));

            float commDown = vect.scalarProduct(commonDownhill);
            float commPerp = vect.scalarProduct(commonPerpendicular);
            if(commDown < mindownhill) mindownhill = commDown;
            if(commDown > maxdownhill) maxdownhill = commDown;
            if(commPerp < minperpendicular) minperpendicular = commPerp;
            if(commPerp > maxperpendicular) maxperpendicular = commPerp;
        }
        // The corners are (min,min), (min,max), (max,min) and (max,max) along (downhill,
        // perpendicular); adding them in the order 1, 2, 4, 3 traces the outline without crossing.
        vector3D corner1 = commonDownhill.mult(mindownhill).sum(commonPerpendicular.mult(minperpendicular));
        vector3D corner2 = commonDownhill.mult(mindownhill).sum(commonPerpendicular.mult(maxperpendicular));
        vector3D corner3 = commonDownhill.mult(maxdownhill).sum(commonPerpendicular.mult(minperpendicular));
        vector3D corner4 = commonDownhill.mult(maxdownhill).sum(commonPerpendicular.mult(maxperpendicular));

        List<vector3D> forRect = new ArrayList<vector3D>();
        forRect.add(corner1);
        forRect.add(corner2);
        forRect.add(corner4);
        forRect.add(corner3);

        return forRect;
    }

    /**
     * Turns meter offsets from the origin into LatLng, using each offset's length and the heading
     * from headingFromDegPhi.
     */
    private List<LatLng> makeForbiddenRectangleForMap(LatLng originInLatLng, List<vector3D> forbiddenAreaInMeters){

        List<LatLng> forbiddenAreasXYOnMap = new ArrayList<LatLng>();

        for(int c = 0; c < forbiddenAreaInMeters.size(); c++){
            vector3D corner = forbiddenAreaInMeters.get(c);
            LatLng cor = SphericalUtil.computeOffset(originInLatLng, corner.absoluteValue(), headingFromDegPhi(corner.getDegPhi()));
            forbiddenAreasXYOnMap.add(cor);
        }
        return forbiddenAreasXYOnMap;
    }

    //LatLng to global frame, then return the index of the roof whose triangle contains it, or -1
    private int whichPolyTouched(LatLng posOnMap,  List<ArrayList<ArrayList<vector3D>>> roof, vector3D toGlobalFrame){

        // Converts the tap into the roof-0 frame and adds the shift so it matches the translated
        // triangles; the parameter roof shadows the field, hence this.roof for the origin.
        double distance = SphericalUtil.computeDistanceBetween(this.roof.get(0).getList().get(0).getPos(), posOnMap);
        double heading  = SphericalUtil.computeHeading(this.roof.get(0).getList().get(0).getPos(), posOnMap);

        double x = Math.sin(unsignHeadingRad(heading))*distance;
        double y = distance*Math.cos(unsignHeadingRad(heading));

        vector3D mapPositionToGlobalFrame = new vector3D((float) x, (float) y, 0.0f);
        mapPositionToGlobalFrame = mapPositionToGlobalFrame.sum(toGlobalFrame);

        // The first roof in list order that has a triangle containing the point wins.
        for(int r = 0; r < roof.size(); r++){
            for(int p = 0; p < roof.get(r).size(); p++){

                boolean result = insideTriangle3D(mapPositionToGlobalFrame, new vector3D(0,0,1), roof.get(r).get(p));

                if(result){
                    return r;
                }
            }

        }
        return -1;
    }

    private List<ArrayList<ArrayList<vector3D>>> prepareWhichPolyTouchedDetection(){
        // Side effect: refreshes roofsInMetersForReportDrawingss and roofsABCDs, and records the
        // shift in toGlobalFrame.
        toGlobalFrame = translateRoofDrawings();

        List<ArrayList<ArrayList<vector3D>>> triangulatroofTrianglesVects = new ArrayList<ArrayList<ArrayList<vector3D>>>(); //index on house, triangle and corner

        for(int h = 0; h < roofsInMetersForReportDrawingss.size(); h++){
            // One list of triangles per roof from TriangulateGLUT, indexed like
            // roofsInMetersForReportDrawingss.
            triangulatroofTrianglesVects.add((new TriangulateGLUT(roofsInMetersForReportDrawingss.get(h))).getTrianglesVectors()); //add decomposition for single poly
        }
        return triangulatroofTrianglesVects;
    }

    /**
     * Tests whether the segment from three to three + 200·anVec crosses the triangle's plane
     * inside the triangle. Taps have z = 0 and callers pass (0,0,1), so it asks whether the roof
     * lies above the tap within 200 m.
     */
    private boolean insideTriangle3D(vector3D three, vector3D anVec, List<vector3D> threePoints){

        vector3D uBA = threePoints.get(0).subtract(threePoints.get(1));
        vector3D uBC = threePoints.get(2).subtract(threePoints.get(1));
        vector3D uAC = threePoints.get(2).subtract(threePoints.get(0));


        // A near-zero normal length means a degenerate triangle, which counts as a miss.
        vector3D normalVec = uBA.vectorProduct(uBC);
        float trMod = normalVec.absoluteValue();
        if(trMod < 0.010){
            return false;
        }
        normalVec = normalVec.normuj();

        // Dot products for solving w = u·BC + v·BA for the crossing point w relative to the second
        // vertex.
        float numA = uBC.scalarProduct(uBC);
        float numB = uBA.scalarProduct(uBC);
        float numC = uBC.scalarProduct(uBA);
        float numD = uBA.scalarProduct(uBA);
        float denominator = numB*numC-numA*numD;



        vector3D interfere0 = three.subtract(threePoints.get(1));
        vector3D interfere1 = three.sum(anVec.mult(200)).subtract(threePoints.get(1));
        float fMod0 = interfere0.scalarProduct(normalVec);
        float fMod1 = interfere1.scalarProduct(normalVec);

        // Opposite signs of the two distances to the plane mean the segment crosses it.
        if(fMod0*fMod1 < 0){
            // The crossing lies a fraction fMod0 / (fMod0 - fMod1) along the segment; distances 3
            // and -1 give 0.75.
            vector3D interfereWithArea = interfere0.sum(interfere1.subtract(interfere0).mult(fMod0/(fMod0-fMod1)));

            float numu = interfereWithArea.scalarProduct(uBC);
            float numv = interfereWithArea.scalarProduct(uBA);
            // Cramer's rule on the 2×2 system; numB equals numC.
            float u_found = (numB*numv - numD*numu)/denominator;
            float v_found = (numB*numu - numA*numv)/denominator;

            float mod2= 1 - u_found - v_found;


            // Inside when u, v and 1 - u - v are all non-negative.
            if(mod2 >= 0 && u_found >= 0 && v_found >= 0) return true;
        }


        return false;
    }

    /**
     * Handles a tap passed from the zoomable snapshot the same way as onMapClick, then retakes the
     * snapshot so the change shows on the image.
     */
    void passClickFromZoomable(LatLng pos){

        if(!drawingAreas){
            if(drawingForbiddenAreas){
                int polyTouched = whichPolyTouched( pos, triangulatedRoof, toGlobalFrame);
                RoofCorner corner = new RoofCorner(pos, 1.0);


                if(currentForbiddenAreaObject.getList().size() < 1){
                    point0 = pos;
                    polIndex0 = polyTouched;
                    currentForbiddenAreaObject.add(corner);

                    currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(pos, toGlobalFrame));
                    drawCurrentForbiddenPolygon(currentForbiddenAreaObject);
                }
                else{
                    /* when a roof is touched, the area becomes a rectangle aligned with the downhill of that roof,
                       built from the points in meters and placed on the map relative to point0
                    */
                    if(polyTouched >= 0 || polIndex0 >= 0){
                        vector3D rectangleDownhill = new vector3D();

                        currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(pos, toGlobalFrame));

                        if(polIndex0 >= 0){         //first point clicked lies on a roof
                            rectangleDownhill = getDownhill(polIndex0);
                        }
                        else{
                            if(polyTouched >= 0){     //current point clicked lies on a roof
                                rectangleDownhill = getDownhill(polyTouched);
                                polIndex0 = polyTouched;
                            }
                        }
                        List<vector3D> forbiddenPolygonrectangle = makeForbiddenPolygonRectangle(rectangleDownhill, currentForbiddenAreaInMeters);
                        List<LatLng>   forbiddenRectangleForMap = makeForbiddenRectangleForMap(point0, forbiddenPolygonrectangle);

                        currentForbiddenAreaObject.getList().clear();
                        for(int p = 0; p < forbiddenRectangleForMap.size(); p++){
                            RoofCorner cor = new RoofCorner(forbiddenRectangleForMap.get(p), 1.0);
                            currentForbiddenAreaObject.add(cor);

                        }

                    }
                    else{
                        currentForbiddenAreaObject.add(corner);
                        currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(pos, toGlobalFrame));
                    }

                    drawCurrentForbiddenPolygon(currentForbiddenAreaObject);

                }




            }
            else{
                if(redducingPerspective){
                    reducePerspectiveMapClicksEventHandler2(pos);

                }
                else{
                    // Both coordinates at Double.MAX_VALUE clear the position.
                    if(pos.latitude == Double.MAX_VALUE && pos.longitude == Double.MAX_VALUE){
                        yourposition = null;
                    }
                    else{
                        yourposition = pos;
                    }
                    CacheData.countryCode ="";

                    if (options == null) {
                        options = new MarkerOptions().anchor(0.5f, 1.0f).position(
                                pos).draggable(false);
                        positionMarker= map.addMarker(options);
                    } else {
                        options.position(pos);
                        if(positionMarker != null) {
                            positionMarker.remove();
                        }
                        positionMarker= map.addMarker(options);
                    }

                    String latLonString = res.getString(R.string.Maps_localization_latitude) + Double.toString(yourposition.latitude)+"\n"+res.getString(R.string.Maps_localization_longitude) + Double.toString(yourposition.longitude);
                    TextView tv = (TextView) findViewById(R.id.GPSLocalizationTextView1);
                    tv.setText(res.getString(R.string.Maps_localization_yourLocationPositionIs)+ "\n"+latLonString);



                }



            }
        }
        else{
            if(!addNearesPoint(pos)){
                RoofCorner corner = new RoofCorner(pos, 10); //a point nearer than 20cm to the last corner is not added
                int cornerSize = currentRoofObject.howManyCorners();
                if(cornerSize > 0){
                    double distanceBetweenCorners = SphericalUtil.computeDistanceBetween(currentRoofObject.getList().get(cornerSize-1).getPos(), pos);
                    if(distanceBetweenCorners > 0.20) {
                        currentRoofObject.add(corner);
                    } //if more than 20cm of distance between corners, add to the polygon
                }
                else{
                    currentRoofObject.add(corner);
                }

            }
            drawCurrentPolygon(currentRoofObject);

        }


        refreshBitmap();

    }


    /**
     * Swaps the map for the zoomable snapshot; startZoomer becomes the view's initZoom while the
     * image is set.
     */
    private void exchangeMapForMoreZooming(boolean startZoomer){



        zoomTwice(startZoomer);



    }

    /**
     * Puts the map back in front and re-enables zoom gestures; a positive shift zooms to the
     * maximum minus that shift, while 0 leaves the camera alone.
     */
    void bringMapBack(float zoomLevelShift){
        blockZoomableMapShowing = false;
        zoomableIsInFront = false;

        map.getUiSettings().setZoomGesturesEnabled(true);


        if(zoomLevelShift > 0) {

            CameraUpdate update = CameraUpdateFactory.zoomTo(map.getMaxZoomLevel() - zoomLevelShift);
            map.animateCamera(update);

        }


        LinearLayout mainMapLayout = (LinearLayout) findViewById(R.id.mapContainer);
        mainMapLayout.bringToFront();
        LinearLayout mainMapLayoutContainer = (LinearLayout) findViewById(R.id.maksymalsize);
        mainMapLayoutContainer.bringToFront();

        ZoomableImageView zoomableImageView = (ZoomableImageView) findViewById(R.id.map_localization_zoom_extend);
        // Prepares the zoomable view for its next swap and ends finger moves of the perspective
        // mode.
        zoomableImageView.initZoom = true;
        zoomableImageView.reducePerspectiveFingerMove =  false;



    }

    /* Shifts each vertex of every roof along the roof's pointing vector by the lifting value in meters */
    /* The original roofs are preserved                                                                  */
    List<ArrayList<vector3D>> uplift(List<ArrayList<vector3D>> roofs, List<vector3D> pointingVectors, float liftingValue){

        List<ArrayList<vector3D>> roofsLiftedArrays = new ArrayList<ArrayList<vector3D>>();

        for(int r = 0; r < roofs.size(); r++){
            // A pointing vector (0,0,1) with 0.05 raises each corner by 0.05 m in z.
            vector3D roofLiftingVector = pointingVectors.get(r).mult(liftingValue);
            ArrayList<vector3D> upwardLiftingCorners = new ArrayList<vector3D>();
            for(int c = 0; c < roofs.get(r).size(); c++){
                upwardLiftingCorners.add(roofs.get(r).get(c).sum(roofLiftingVector));
            }
            roofsLiftedArrays.add(upwardLiftingCorners);

        }
        return roofsLiftedArrays;
    }


    /**
     * Moves each plane by the given distance toward positive z: D drops by |n|·d when C > 0 and
     * rises otherwise. {0,0,1,0} (z = 0) with 0.05 becomes {0,0,1,-0.05}, which is z = 0.05.
     */
    List<double[]> upliftABCD(List<double[]> roofsABCD, double upliftingFlangeDistance){
        List<double[]> roofsABCDafterLiftingArray = new ArrayList<double[]>();
        for(int r = 0; r < roofsABCD.size(); r++){
            double[] upliftedABCD = new double[4];
            double Aval = roofsABCD.get(r)[0];
            double Bval = roofsABCD.get(r)[1];
            double Cval = roofsABCD.get(r)[2];
            double Dval = roofsABCD.get(r)[3];
            if(Cval > 0){
                upliftedABCD[0] = Aval;
                upliftedABCD[1] = Bval;
                upliftedABCD[2] = Cval;
                upliftedABCD[3] = Dval - Math.sqrt(Aval * Aval + Bval * Bval + Cval * Cval) * upliftingFlangeDistance;
            }
            else{
                upliftedABCD[0] = Aval;
                upliftedABCD[1] = Bval;
                upliftedABCD[2] = Cval;
                upliftedABCD[3] = Dval + Math.sqrt(Aval * Aval + Bval * Bval + Cval * Cval) * upliftingFlangeDistance;

            }
            roofsABCDafterLiftingArray.add(upliftedABCD);
        }

        return roofsABCDafterLiftingArray;
    }

    /**
     * Modulo with a non-negative result for negative x: modulo(-1, 5) is 4 and modulo(-5, 5) is 0.
     */
    private int modulo(int x, int N){
        if(x >= 0){
            return x % N;
        }
        else{
            int rest = x % N;
            if(rest == 0) return 0;
            return N + rest;

        }
    }


    /**
     * Builds the NoPerspective lists from the translated roofs. With a correction, each corner
     * moves by distanceOverZ·z along the bearing and the set is shifted so x and y are not
     * negative. Planes, pointing vectors and areas are then refitted; without a correction they
     * are copied.
     */
    void reducePerspectiveForBuilding(List<ForbiddenAreaXYmetersInGlobalFrame> forbAreasInGlobalFrame){

        // Emptied first, so every call rebuilds them from scratch.
        roofsInMetersForReportDrawingsNoPerspective.clear();
        roofsPointingsVectsNoPerspective.clear();
        roofsABCDsNoPerspective.clear();
        roofsAreasNoPerspective.clear();
        forbiddenXYAreasInGlobalFrameNoPerspective.clear();

        if(distBearFact.undoPerspective){
            double minX =0.0;
            double minY =0.0;

            for(int r = 0; r < roofsInMetersForReportDrawingss.size(); r++){
                ArrayList<vector3D> roofNoPerspective = new ArrayList<vector3D>();
                for(int c = 0; c < roofsInMetersForReportDrawingss.get(r).size(); c++){
                    // distanceOverZ 0.5 and bearing 90 move a corner at z = 4 by 2 m east.
                    double x = roofsInMetersForReportDrawingss.get(r).get(c).x + distBearFact.distanceOverZ*roofsInMetersForReportDrawingss.get(r).get(c).z*Math.sin(unsignHeadingRad(distBearFact.bearing));
                    double y = roofsInMetersForReportDrawingss.get(r).get(c).y + distBearFact.distanceOverZ*roofsInMetersForReportDrawingss.get(r).get(c).z*Math.cos(unsignHeadingRad(distBearFact.bearing));
                    double z = roofsInMetersForReportDrawingss.get(r).get(c).z;

                    if(x < minX) minX = x;
                    if(y < minY) minY = y;

                    vector3D corner = new vector3D(x, y, z);
                    roofNoPerspective.add(corner);
                }
                roofsInMetersForReportDrawingsNoPerspective.add(roofNoPerspective);
            }

            // minX and minY start at 0, so the shift is never negative.
            vector3D translate = new vector3D(-minX, -minY, 0.0);
            for(int r = 0; r < roofsInMetersForReportDrawingsNoPerspective.size(); r++){
                for(int c = 0; c < roofsInMetersForReportDrawingsNoPerspective.get(r).size(); c++){
                    vector3D corner = roofsInMetersForReportDrawingsNoPerspective.get(r).get(c).sum(translate);
                    roofsInMetersForReportDrawingsNoPerspective.get(r).set(c, corner);
                }
            }

            for(int r = 0; r < roofsInMetersForReportDrawingsNoPerspective.size(); r++){
                // The corrected roofs are fitted as tilted, whatever was chosen in the dialog.
                PlaneFit plane = new PlaneFit(roofsInMetersForReportDrawingsNoPerspective.get(r), false);
                vector3D pointingVector = plane.getRoofPointingVector();
                roofsPointingsVectsNoPerspective.add(pointingVector);
                roofsABCDsNoPerspective.add(plane.getRoofABCDvalues());

                // Corrected corners are already in meters, so the shoelace area takes the place of
                // the map area.
                double area = getAreaByGreensFunction(roofsInMetersForReportDrawingsNoPerspective.get(r));
                area = area/pointingVector.z;
                roofsAreasNoPerspective.add(area);
            }

            for(int fa = 0; fa < forbAreasInGlobalFrame.size(); fa++){
                // Areas get the same factor, bearing and shift; roofsABCDs here are the translated
                // planes before correction.
                forbiddenXYAreasInGlobalFrameNoPerspective.add(forbAreasInGlobalFrame.get(fa).newInstanceWithCorrectedPerspective(distBearFact.distanceOverZ, distBearFact.bearing, 0, roofsABCDs, translate));
            }



        }
        else{
            // Pointing vectors and corners are copied, while the ABCD arrays and the area values
            // are shared.
            for(int r = 0; r < roofsInMetersForReportDrawingss.size(); r++){
                roofsPointingsVectsNoPerspective.add(new vector3D(roofsPointingsVects.get(r)));
                roofsABCDsNoPerspective.add(roofsABCDs.get(r));
                roofsAreasNoPerspective.add(roofsAreas.get(r));
                ArrayList<vector3D> roofNoPerspective = new ArrayList<vector3D>();
                for(int c = 0; c < roofsInMetersForReportDrawingss.get(r).size(); c++){
                    roofNoPerspective.add(new vector3D(roofsInMetersForReportDrawingss.get(r).get(c)));
                }
                roofsInMetersForReportDrawingsNoPerspective.add(roofNoPerspective);
            }

            for(int fa = 0; fa < forbAreasInGlobalFrame.size(); fa++){
                forbiddenXYAreasInGlobalFrameNoPerspective.add(forbAreasInGlobalFrame.get(fa));
            }

        }


    }

    /**
     * Shoelace formula on x and y with z ignored, taking the absolute value so winding order does
     * not matter: the square (0,0), (2,0), (2,2), (0,2) gives 8 / 2 = 4.
     */
    double getAreaByGreensFunction(List<vector3D> corners2Dpolygon){
        int size = corners2Dpolygon.size();
        double area = 0.0;

        for(int c = 0; c < size; c++){
            area = area + corners2Dpolygon.get(c).x * corners2Dpolygon.get((c+1)%size).y - corners2Dpolygon.get(c).y*corners2Dpolygon.get((c+1)%size).x;
        }

        if(area < 0) area *= (-1.0);
        area /= 2.0;

        return area;
    }

    /**
     * Turns degPhi into a compass heading as 90 minus degPhi, after subtracting 360 from values
     * outside 0..270: 0 gives 90, 90 gives 0 and 300 gives 150.
     */
    double headingFromDegPhi(double degPhi){
        double heading = degPhi;

        if(!(heading >= 0 && heading <= 270.0)){
            heading -= 360.0;
        }

        heading -= 90.0;
        heading *= (-1.0);

        return heading;
    }

    /**
     * computeHeading returns values from -180 to 180; negatives gain 360 before conversion, so -90
     * becomes 270 degrees, about 4.712 rad.
     */
    double unsignHeadingRad(double signedHeading){
        double unsignedHeading = signedHeading;

        if(unsignedHeading < 0.0){
            unsignedHeading += 360.0;
        }

        double unsignedHeadingRad = unsignedHeading*Math.PI/180.0;

        return unsignedHeadingRad;
    }



    /**
     * Holder for the perspective correction; undoPerspective stays false until a second click or
     * setPerspectiveWalls sets it, or reload_polygons restores it.
     */
    private class perspectiveDistanceBearingFactor{
        double distanceOverZ;
        double bearing;
        boolean undoPerspective;

        perspectiveDistanceBearingFactor(){
            this.undoPerspective = false;
        }

    }

    /**
     * Looks up the country code of the position off the UI thread and stores it in GlobalState; a
     * failed lookup leaves it empty.
     */
    private class ReverseGeocodingFromLocalizationAsyncTask extends AsyncTask<LatLng, Void, Void>{
        /**
         * The Geocoder is built when the task object is created, on the thread that creates it.
         */
        Geocoder gc = new Geocoder(MapsLocalizationOld.this, Locale.getDefault());
        private List<Address> addresses = null;


        @Override
        protected Void doInBackground(LatLng... latLngs) {
            try {
                // Asks for one address; an IOException leaves addresses null.
                addresses = gc.getFromLocation(latLngs[0].latitude, latLngs[0].longitude, 1);
            } catch (IOException e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // A null result or an empty list sets the country code to an empty string.
            if(addresses != null){
                if(addresses.size() > 0){
                    Address address = addresses.get(0);
                    int maxLines= address.getMaxAddressLineIndex();
                    for(int l = 0; l <= maxLines; l++){
                        address.getAddressLine(l);

                    }
                    CacheData.countryCode = address.getCountryCode();


                }
                else{
                    CacheData.countryCode ="";

                }
            }
            else{
                CacheData.countryCode ="";
            }

        }
    }
}
