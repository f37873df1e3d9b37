package com.pelrabex;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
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

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.SphericalUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Roof state is split across parallel lists indexed by roof order: index i of roof,
 * polygonOptions, roofPolygon, roofsInMeters, roofsInMetersForReportDrawingsToTranslate,
 * roofsInMetersForReportDrawingss, roofsPointingsVects, roofsABCDsToTranslate and roofsAreas all
 * describe the same roof once its altitude dialog has been finished.
 */
public class MapsLocalization extends FragmentActivity implements OnMapReadyCallback {
	private GoogleMap map;
	private Context cont;
	private SupportMapFragment mapfragment;
	/**
	 * Holds the perspective correction (horizontal shift per metre of height, compass bearing and
	 * an on/off flag); set by the second perspective tap or setPerspectiveWalls, cleared by the
	 * clear-roof button and exported to or restored from CacheData.
	 */
	private perspectiveDistanceBearingFactor distBearFact;

	/**
	 * Application-wide state; this activity reads previously drawn roofs from it in onMapLoaded
	 * and writes every result into it on "next" and in onPause.
	 */
	GlobalState CacheData;

	private List<RoofObject> roof;
	private List<ArrayList<ArrayList<vector3D>>> triangulatedRoof;//triangles vectors generated from polys stored in roofsInMetersForReportDrawingss
	private List<PolygonOptions> polygonOptions;//PolygonOptions to draw a poly for every roof
	private List<Polygon> roofPolygon;//to store polys Polygons
	private List<PolygonOptions> cornerMarkings;//PolygonOptions to mark the corners of roof being drawn
	private List<Polygon> cornerMarkingsPolys;
	/**
	 * roofsInMetersForReportDrawingss gets an empty placeholder per roof in the altitude dialog
	 * and is only filled by translateRoofDrawings; its size is also used as the count of roofs
	 * whose plane is already fitted. The NoPerspective list is rebuilt from scratch by
	 * reducePerspectiveForBuilding.
	 */
	private List<ArrayList<vector3D>> roofsInMeters,//holds roofs in meters in reference coord (one corner origin, altitude axis z)
									  roofsInMetersForReportDrawingsToTranslate,//roofs in meters positioned with the first corner in 0,0
									  roofsInMetersForReportDrawingss,//roofs translated to the common reference point of all drawings
									  roofsInMetersForReportDrawingsNoPerspective;
	/**
	 * roofsABCDs is cleared and refilled by translateRoofDrawings, so it is only valid after that
	 * call; the NoPerspective list is rebuilt by reducePerspectiveForBuilding.
	 */
	private List<double[]> roofsABCDsToTranslate,//position of roofs denoted by Ax+By+Cz+d=0, the one to transform
									  roofsABCDs,//translated to overall coord system.
									  roofsABCDsNoPerspective;
	private List<vector3D> roofsPointingsVects,//connections between roofs in meters and pointing vects.
	                       roofsPointingsVectsNoPerspective;
	/**
	 * Areas are sloped surface areas: the horizontal area divided by the z component of the roof's
	 * pointing vector.
	 */
	private List<Double> roofsAreasNoPerspective,
	                roofsAreas;//connections between roofs in meters and areas

	/**
	 * Output of reducePerspectiveForBuilding: forbidden areas either copied or shifted to remove
	 * the measured lean.
	 */
	private List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenXYAreasInGlobalFrameNoPerspective;

	private RoofObject currentRoofObject;
	private PolygonOptions currentPolygonoptions;
	private Polygon currentPolygon;
	
	/**
	 * forbiddenAreas, forbiddenAreaOptions, forbiddenAreaPolygons and forbiddenAreasHeight are
	 * parallel lists; an area is appended to all of them together only when it has more than two
	 * corners.
	 */
	private List<RoofObject> forbiddenAreas;
	private List<PolygonOptions> forbiddenAreaOptions;
	private RoofObject currentForbiddenAreaObject;
	private List<ArrayList<vector3D>> forbiddenAreasInMetersForDownhillRect;
	private List<Polygon> forbiddenAreaPolygons,//to store forbiddenArea polygons
	                      wallsReducePerspectivePolygons;//to store walls to reduce perspective id polygons
	private Polygon currentForbiddenAreaPolygon = null;
	private PolygonOptions currentForbiddenAreaOptions;//to store currentForbiddenArea
	/**
	 * Tap positions of the forbidden area being drawn, in the global metric frame; element 0 is
	 * the first tap and serves as the origin for the rectangle built around the later taps.
	 */
	private List<vector3D> currentForbiddenAreaInMeters = new ArrayList<vector3D>();//to store currentForbiddenArea in meters

	private List<ArrayList<vector3D>> forbiddenAreasInMetersForReportDrawingsToTranslate,
									  ForbiddenAreasInMetersForReportDrawingss;
	/**
	 * A height of -1 marks an area whose height has not been entered yet; the height dialog treats
	 * any negative value as missing.
	 */
	private List<Float> forbiddenAreasHeight = new ArrayList<Float>();//holds heights of the forbidden areas
	private int activePolygon;

	/**
	 * yourposition stays null until a GPS fix or a plain map tap sets it, and the "next" button
	 * refuses to finish while it is null. point0 is the first tap of the current forbidden area
	 * and is the lat/lng origin of its rectangle corners.
	 */
	private LatLng yourposition,
	               point0;
	/**
	 * Roof index under the first tap of the current forbidden area, or -1 when that tap missed
	 * every roof; reset to -1 when the area is cleared.
	 */
	private int polIndex0;
	/**
	 * True while location updates are wanted; onPause keeps its value across stopLocationUpdates
	 * so onResume can restart updates.
	 */
	private boolean lookingForGPSLocation = false;
	boolean drawingAreas = false,
			firsttimeloaded = true, drawingForbiddenAreas = false;
	/**
	 * Both location request sites pass FINE_LOCATION_REQUEST_CODE; REQUEST_CHECK_SETTINGS
	 * identifies the location-settings resolution result in onActivityResult.
	 */
	public static final int FINE_LOCATION_REQUEST_CODE = 101;
	public static final int COARSE_LOCATION_REQUEST_CODE = 102;
    protected static final int REQUEST_CHECK_SETTINGS = 1;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

	/**
	 * Full display size in pixels, used to turn snapshot pixels into longitude and latitude steps.
	 */
	private int phoneHeight, phoneWidth;

	private Marker currentMarker;
	/**
	 * Marker for the chosen site position; it is removed and re-added on each new position so only
	 * one exists at a time.
	 */
	Marker positionMarker = null;

	/**
	 * diplayEditChamneysAltitudesDialog is a one-shot request to open the forbidden-area height
	 * dialog when the camera next goes idle; zoomableIsInFront tells whether the snapshot view
	 * covers the map; redducingPerspective is true while the perspective tool is active.
	 */
	private boolean diplayEditChamneysAltitudesDialog = false,
	                zoomableIsInFront = false,
					redducingPerspective = false;
	/**
	 * reductingPerspectiveFirstpoint stores the chosen roof corner with its metric height as
	 * altitude, which later divides the tapped shift distance.
	 */
	private RoofCorner reductingPerspectiveFirstpoint,
					   reductingPerspectiveSecondpoint;
	/**
	 * Perspective tool state: 0 waits for a roof corner, 1 waits for the displaced position, 2
	 * means walls were computed; the toolbar button only keeps the result when it is 2.
	 */
	private int reducingPerspectivePoint = 0;
	/**
	 * Side-wall quadrilaterals created by the perspective tool, each with two roof corners at
	 * their heights and two shifted corners at altitude 0; exported as
	 * CacheData.perspectiveSideWalls.
	 */
	private ArrayList<RoofObject> wallsReducePerspectiveObjects = null;
	private List<PolygonOptions> wallsReducePerspectiveOptions = null;

	/**
	 * Toggled by refreshBitmap so that each call takes exactly two snapshots before stopping.
	 */
	private boolean readyToSnapshot = false;

	/**
	 * blockZoomableMapShowing prevents the snapshot swap while the code itself animates the camera
	 * in; it is released when the user zooms out or the map is brought back.
	 */
	private boolean blockZoomableMapShowing=false,
			exchangeMapsInCamIdle = false;
	/**
	 * Last seen camera zoom, used to tell zooming in from zooming out; -1 before the first camera
	 * move.
	 */
	private float previousZoomLevel = -1;

	/**
	 * Translation from the frame anchored at the first corner of roof 0 into the shared
	 * non-negative frame; set by prepareWhichPolyTouchedDetection and used to convert taps.
	 */
	private vector3D toGlobalFrame = new vector3D(0f, 0f, 0f);

	private Resources res;

	/**
	 * Shared marker options; the site marker, the altitude marker and the forbidden-area marker
	 * all reassign it, so its position is overwritten by whichever was placed last.
	 */
	private MarkerOptions options = null;

	/**
	 * currentRoofIndex is the roof the altitude dialog is editing, or during drawing the index of
	 * the last saved roof; currentCornerIndex is the corner being edited; forbiddenAreaIndex is
	 * the area shown in the height dialog.
	 */
	private int currentRoofIndex,currentCornerIndex, forbiddenAreaIndex;
	/**
	 * Request to chain altitude dialogs: onCameraIdle opens one for the first roof without a
	 * fitted plane and clears this flag when none is left.
	 */
	private boolean displayEditRoofAltitudeDialog=false;
	private boolean isCurrentRoofFlat=false;
	ArrayList<vector3D> currentRoofGeometryInMeters,
	                    currentRoofGeometryInMetersForReportDrawing;//holds roof in meters in coord system that lets drawing dxf later on

    /**
     * One request object serves both the settings check and the update stream: high accuracy, one
     * fix per second, and no faster than every 100 ms.
     */
    protected void createLocationRequest() {
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(100);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Keeps the best accuracy seen in the accuracy field, which starts at Float.MAX_VALUE. A fix
     * that improves it only updates the accuracy text, and a fix no better than the best is taken
     * as the position. For example, fixes of 12 m, then 9 m, then 11 m show 12 and 9 and then
     * accept the 11 m fix, after which updateWithNewLocation stops the updates.
     */
    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    // Update UI with location data
                    if (location != null) {
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        float accuracyNow = location.getAccuracy();
						if(accuracy>accuracyNow) {
							accuracy = accuracyNow;
							updateAccuracyChanges(accuracy);
						}
						else if(accuracy <= accuracyNow){
						    updateWithNewLocation(location);
                        }
                    }
                }
            }
        };
    }

    /**
     * Without either location permission, the runtime request is made on API 23 and above and the
     * method returns; the grant arrives in onRequestPermissionsResult, which restarts from there.
     * Updates are delivered on the main looper so the callback may touch views directly.
     */
    private void startLocationUpdates(){
		if (ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {

			// new Android requests permissions for access, if access is not granted, request it from user dialog
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				requestPermissions(new String[]{
								Manifest.permission.ACCESS_COARSE_LOCATION,
								Manifest.permission.ACCESS_FINE_LOCATION},
						FINE_LOCATION_REQUEST_CODE);
			}
			return;
		}
		lookingForGPSLocation = true;
		fusedLocationClient.requestLocationUpdates(locationRequest,
				locationCallback,
				Looper.getMainLooper());
    }

    /**
     * Does nothing before enableGPSSettings and createLocationCallback have run; callers that need
     * the flag preserved, such as onPause, save and restore it themselves.
     */
    private void stopLocationUpdates(){
		if(fusedLocationClient!=null && locationCallback!=null) {
			fusedLocationClient.removeLocationUpdates(locationCallback);
			lookingForGPSLocation = false;
		}
    }

    /**
     * The settings check is asynchronous. On success the callback is created and updates start. A
     * resolvable failure opens the system dialog, whose answer returns through onActivityResult
     * with REQUEST_CHECK_SETTINGS. Any other failure leaves the GPS search without updates.
     */
    private void enableGPSSettings(){
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(MapsLocalization.this);

        createLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(MapsLocalization.this, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // All location settings are satisfied. The client can initialize
                // location requests here.
                createLocationCallback();
                startLocationUpdates();

            }
        });

        task.addOnFailureListener(MapsLocalization.this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if (e instanceof ResolvableApiException) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(MapsLocalization.this,
                                REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All lists are created here before getMapAsync, because the map callbacks registered in
		// onMapReady read and append to them.
		super.onCreate(savedInstanceState);
		CacheData=(GlobalState) getApplication();
		setContentView(R.layout.map_localization);
		firsttimeloaded=true;//set true in order to load polygons only once

		cont=this;
		distBearFact = new perspectiveDistanceBearingFactor();
		forbiddenXYAreasInGlobalFrameNoPerspective = new ArrayList<ForbiddenAreaXYmetersInGlobalFrame>();

		// The full display size is taken, not the map view size, and zoomTwice divides the visible
		// map extent by these values.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		phoneHeight = displayMetrics.heightPixels;
		phoneWidth = displayMetrics.widthPixels;

		show_menu(0);

		wallsReducePerspectiveObjects = new ArrayList<RoofObject>();
		wallsReducePerspectiveOptions = new ArrayList<PolygonOptions>();
		wallsReducePerspectivePolygons = new ArrayList<Polygon>();

		forbiddenAreaOptions = new ArrayList<PolygonOptions>();
		forbiddenAreaPolygons = new ArrayList<Polygon>();
		forbiddenAreasInMetersForReportDrawingsToTranslate = new ArrayList<ArrayList<vector3D>>();
		ForbiddenAreasInMetersForReportDrawingss = new ArrayList<ArrayList<vector3D>>();

		roof = new ArrayList<RoofObject>();
		polygonOptions = new ArrayList<PolygonOptions>();
		roofPolygon= new ArrayList<Polygon>();
		cornerMarkings = new ArrayList<PolygonOptions>();
		cornerMarkingsPolys = new ArrayList<Polygon>();
		roofsInMeters = new ArrayList<ArrayList<vector3D>>();
		roofsInMetersForReportDrawingsToTranslate = new ArrayList<ArrayList<vector3D>>();
		roofsInMetersForReportDrawingss = new ArrayList<ArrayList<vector3D>>();
		roofsInMetersForReportDrawingsNoPerspective = new ArrayList<ArrayList<vector3D>>();
		roofsABCDsToTranslate = new ArrayList<double[]>();
		roofsABCDs = new ArrayList<double[]>();
		roofsABCDsNoPerspective = new ArrayList<double[]>();
		roofsPointingsVects = new ArrayList<vector3D>();
		roofsPointingsVectsNoPerspective=new ArrayList<vector3D>();
		roofsAreas = new ArrayList<Double>();
		roofsAreasNoPerspective = new ArrayList<Double>();

		res=getResources();
		mapfragment = SupportMapFragment.newInstance();
		// getMapAsync later calls onMapReady on this activity, where the map listeners are
		// installed; map stays null until then.
		mapfragment = (SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.map);
		mapfragment.getMapAsync(this);
		
		forbiddenAreas = new ArrayList<RoofObject>();

		Button next_button=(Button)findViewById(R.id.map_localization_next_button);
		next_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a position the button shows the no-location dialog and resets the cached
				// coordinates instead of finishing.
				if(yourposition!=null){
					// Order matters here. translateRoofDrawings must run first, because it fills
					// roofsInMetersForReportDrawingss and roofsABCDs and returns the translation
					// that translateForbiddenAreaDrawings needs. reducePerspectiveForBuilding then
					// reads those translated lists to build the NoPerspective lists that the panel
					// and stripe data are derived from.
					if(CacheData.isAnyRoofDrawn) {
						CacheData.roofs=roof;
						CacheData.roofspointingVectorsPerspective=roofsPointingsVects;
						CacheData.roofsGeometriesInMeters=roofsInMeters;
						CacheData.roofsGeometriesInMetersForReportDrawingsToTranslate = roofsInMetersForReportDrawingsToTranslate;
						vector3D totalTranslation = translateRoofDrawings();
						CacheData.roofsGeometriesInMetersForReportDrawingsPerspective = roofsInMetersForReportDrawingss;
						CacheData.roofsAreasPerspective=roofsAreas;
						CacheData.abcdRoofsToTranslate = roofsABCDsToTranslate;
						CacheData.abcdRoofsPerspective = roofsABCDs;
						CacheData.polygonOptions=polygonOptions;
						List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenXYAreasInGlobalFramePerspective = translateForbiddenAreaDrawings(totalTranslation);
						CacheData.forbiddenXYAreasInGlobalFramePerspective = forbiddenXYAreasInGlobalFramePerspective;
						CacheData.forbiddenAreasOptions=forbiddenAreaOptions;
						CacheData.forbiddenAreas=forbiddenAreas;
						CacheData.triangulatedRoof = triangulatedRoof;
						CacheData.forbiddenAreasHeight = forbiddenAreasHeight;
						reducePerspectiveForBuilding(forbiddenXYAreasInGlobalFramePerspective);
						CacheData.roofsGeometriesInMetersForReportDrawings = roofsInMetersForReportDrawingsNoPerspective;
						CacheData.abcdRoofs = roofsABCDsNoPerspective;
						CacheData.roofspointingVectors = roofsPointingsVectsNoPerspective;
						CacheData.forbiddenXYAreasInGlobalFrame = forbiddenXYAreasInGlobalFrameNoPerspective;
						CacheData.roofsAreas = roofsAreasNoPerspective;
						// Panels and stripes start as copies of the corrected roofs raised 0.05
						// along each roof's pointing vector, with the matching planes offset by
						// the same distance.
						CacheData.panelsPolygons = uplift(roofsInMetersForReportDrawingsNoPerspective, roofsPointingsVectsNoPerspective, 0.05F);
						CacheData.abcdPanels = upliftABCD(roofsABCDsNoPerspective, 0.05);

						// The pointing vectors are copied element by element into the existing
						// cached list rather than by assigning a new list.
						CacheData.panelspointingVectors.clear();
						for(int i=0; i<roofsPointingsVectsNoPerspective.size(); i++){
							CacheData.panelspointingVectors.add(roofsPointingsVectsNoPerspective.get(i));
						}

						// Initially there is one panel per roof: panel i sits on roof i, and
						// stripes reuse the same index tables.
						List<ArrayList<Integer>> panelsIndexesOnRoofs = new ArrayList<ArrayList<Integer>>();
						HashMap<Integer, Integer> panelIndexRoofIndex = new HashMap<Integer, Integer>();
						for(int i=0; i<roofsInMetersForReportDrawingss.size(); i++){
							ArrayList<Integer> indexes = new ArrayList<Integer>();
							indexes.add(i);
							panelsIndexesOnRoofs.add(indexes);
							panelIndexRoofIndex.put(i,i);
						}
						CacheData.panelsIndexesOnRoofs = panelsIndexesOnRoofs;
						CacheData.stripesIndexesOnRoofs = CacheData.panelsIndexesOnRoofs;

						CacheData.stripesPolygons = uplift(roofsInMetersForReportDrawingsNoPerspective, roofsPointingsVectsNoPerspective, 0.05F);
						CacheData.abcdStripes = upliftABCD(roofsABCDsNoPerspective, 0.05);
						CacheData.stripespointingVectors = roofsPointingsVectsNoPerspective;

						CacheData.panelIndexRoofIndex = panelIndexRoofIndex;
						CacheData.stripeIndexRoofIndex = panelIndexRoofIndex;

						// Panel areas are the corrected roof areas narrowed to float; the loop
						// bound equals the number of corrected roofs because panelsPolygons was
						// built from them.
						HashMap<Integer, Float> panelIndexPanelArea = new HashMap<Integer, Float>();
						for(int i = 0; i < CacheData.panelsPolygons.size(); i++){
							panelIndexPanelArea.put(i, (float)(double)roofsAreasNoPerspective.get(i));
						}
						CacheData.panelIndexPanelArea = panelIndexPanelArea;
						// Saved so reload_polygons can restore the perspective state when the
						// screen is opened again.
						CacheData.perspectiveDistanceOverZ = distBearFact.distanceOverZ;
						CacheData.perspectiveBearing = distBearFact.bearing;
						CacheData.undoPerspective = distBearFact.undoPerspective;

						CacheData.perspectiveSideWalls = wallsReducePerspectiveObjects;
					}
					else{
						CacheData.scannedHorizonVectors.clear();
						CacheData.roofspointingVectors.clear();
						CacheData.roofspointingVectorsPerspective.clear();
						CacheData.roofsAreasPerspective.clear();
						CacheData.roofsAreas.clear();
						Double defaultArea = 1d;
						CacheData.roofsAreasPerspective.add(defaultArea);
						CacheData.roofsAreas.add(defaultArea);
						ArrayList<vector3D> temp_scannedHorizon = new ArrayList<vector3D>();
						CacheData.scannedHorizonVectors.add(temp_scannedHorizon);
						vector3D poiVect= new vector3D(1F,1F,1F);
						CacheData.roofspointingVectorsPerspective.add(poiVect.normuj());
						CacheData.roofspointingVectors.add(poiVect.normuj());
						CacheData.abcdRoofs.clear();
						CacheData.abcdRoofsToTranslate.clear();
						CacheData.abcdRoofsPerspective.clear();
						double[] abcd = {0,0,1,0};
						CacheData.abcdRoofs.add(abcd);
						CacheData.abcdRoofsToTranslate.add(abcd);
						CacheData.abcdRoofsPerspective.add(abcd);
					}
					CacheData.latitude=yourposition.latitude;//fill cache data
					CacheData.longitude=yourposition.longitude;
					CacheData.gpslocationDone=true;
					finish();
				}
				else{					
					showNoLocationDialog();					
					CacheData.latitude=Double.MAX_VALUE;//get back to initial values (-- there is no value yet --)
					CacheData.longitude=Double.MAX_VALUE;
					CacheData.gpslocationDone=false;
				}
			}
		});
		ImageButton get_GPS_localization_button=(ImageButton)findViewById(R.id.map_localization_get_GPS_localization);
		get_GPS_localization_button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				// Starting a search calls enableGPSSettings, whose asynchronous check starts the
				// updates; the permission check here only decides whether to request permissions
				// and whether to mark the button active.
				if( !lookingForGPSLocation ) {
					enableGPSSettings();
					if (ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
							ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {

						// new Android requests permissions for access, if access is not granted, request it from user dialog
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(new String[]{
											Manifest.permission.ACCESS_COARSE_LOCATION,
											Manifest.permission.ACCESS_FINE_LOCATION},
									FINE_LOCATION_REQUEST_CODE);
						}
						return;
					}
					lookingForGPSLocation = true;
					toggleGPSbutton();

				}
				else {
					// A second press cancels the search; the coordinates already shown stay on
					// screen.
					stopLocationUpdates();
					toggleGPSbutton();
					TextView GPSLocalizationtextview = ((TextView)findViewById(R.id.GPSLocalizationTextView1));
				}
			}
		});
		ImageButton map_localization_help_button=(ImageButton)findViewById(R.id.map_localization_help);
		map_localization_help_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  showHelpDialog();
			}
		});


		final ImageButton reduce_perspectiveBtn=(ImageButton)findViewById(R.id.map_localization_reduce_perspective);
		reduce_perspectiveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Translating first gives roofsInMetersForReportDrawingss current shared-frame
				// coordinates, which the corner lookup and the roof drawing on the zoomable view
				// read.
				translateRoofDrawings();
				if(!redducingPerspective){//to reduce the perspective
					redducingPerspective=true;
					reduce_perspectiveBtn.setBackgroundColor(ContextCompat.getColor(cont, R.color.pure_white));
					reduce_perspectiveBtn.setImageResource(R.drawable.remove_perspective_button_black);

					ZoomableImageView zoomableImageView = (ZoomableImageView) findViewById(R.id.map_localization_zoom_extend);
					zoomableImageView.reducePerspectiveFingerMove = true;
					zoomableImageView.initZoom = false;

					// If the map is still in front, a snapshot is taken so the user can zoom
					// further; otherwise the existing snapshot is kept and only its
					// pixel-to-lat/lng coefficients and roof outlines are refreshed.
					if(!zoomableIsInFront){//exchange map to zoomable image view for ability to zoom more
						zoomableImageView.setxPathOffset(0f);
						zoomableImageView.setyPathOffset(0f);
						exchangeMapForMoreZooming(false);
					}
					else{
						resetZoomableImageViewLatLngCoordinates();
						zoomableImageView.drawRoofPolygons(roof, roofsInMetersForReportDrawingss, false);
					}

					redducingPerspective = true;
					reducingPerspectivePoint = 0;
					removeReducePerspectiveWalls();
					clearCornerMarkings();
				}
				else{//back from reduce perspective
					// With fewer than two taps the tool is abandoned and the perspective flag is
					// switched off; with both taps done the computed walls are kept.
					if(reducingPerspectivePoint < 2){//back without completing the reduce perspective procedure
						redducingPerspective=false;
						reducingPerspectivePoint=0;
						distBearFact.undoPerspective = false;

						removeReducePerspectiveWalls();
						clearCornerMarkings();
					}
					else{//procedure of removing perspective completed
						((ZoomableImageView)(findViewById(R.id.map_localization_zoom_extend))).transferPerspectiveWallsToMap();

						redducingPerspective = false;
						reducingPerspectivePoint = 0;
					}
					reduce_perspectiveBtn.setBackgroundColor(ContextCompat.getColor(cont, R.color.transparent));
					reduce_perspectiveBtn.setImageResource(R.drawable.remove_perspective_button_white);
					((ZoomableImageView)(findViewById(R.id.map_localization_zoom_extend))).transferPerspectiveWallsToMap();
					((ZoomableImageView)(findViewById(R.id.map_localization_zoom_extend))).reducePerspectiveFingerMove = false;

					// The offset is how far the camera is below maximum zoom, and bringMapBack
					// turns it back into the same zoom level. For example, a maximum of 21 and a
					// camera at 20.5 give 0.5, which animates to 20.5; an offset of exactly 0
					// skips the animation.
					CameraPosition cameraPosition= map.getCameraPosition();
					float offset = map.getMaxZoomLevel()-cameraPosition.zoom;
					bringMapBack(offset);
				}
			}
		});		
		ImageButton drawRoofButton=(ImageButton)findViewById(R.id.map_localization_draw_roof);
		drawRoofButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				//first delete Cache containing pv model of diffrent location to prevent 3d views out of model
				CacheData.clearPVProject();

				if(positionMarker!=null)positionMarker.remove();					
				drawingAreas=true;

				currentCornerIndex=0;
				if(roof.size()!=0)drawAllPolygons();

				currentRoofObject = new RoofObject();
				currentRoofIndex=roof.size()-1;

				show_menu(1);
			}		
		});
		ImageButton nextRoofButton=(ImageButton)findViewById(R.id.map_localization_next_roof);
		nextRoofButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				// Saves the outline if it has more than three corners and starts a fresh one; the
				// snapshot is refreshed so the zoomable view shows the change.
				insert_new_Polygon(true);
				refreshBitmap();
				clearCornerMarkings();
				refreshBitmap();
			}
		});
		ImageButton exitDrawRoofButton=(ImageButton)findViewById(R.id.map_localization_exit_draw_roof);
		exitDrawRoofButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
			    // Leaving drawing mode saves the last outline, then asks for corner altitudes of
			    // every roof that has no fitted plane yet; the dialog itself opens in onCameraIdle
			    // once the camera reaches the roof.
			    bringMapBack(0);
				drawingAreas=false;	
				drawAllPolygons();

				insert_new_Polygon(false);
				currentRoofIndex=0;//activate getting roof Altitudes
				insertPolygonsCornersAltitudes();//edit roof altitudes, move on the map
				
				show_menu(0);
			}
		});
		ImageButton clearRoofButton=(ImageButton)findViewById(R.id.map_localization_clear_roof);
		clearRoofButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Clears every roof, every forbidden area and the perspective walls, both here and
				// in CacheData, so drawing starts over from an empty project.
				if( currentPolygon != null ){
					currentPolygon.remove();
				}
				currentPolygonoptions = null;
				currentPolygon = null;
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
				for(int i=0;i<roofPolygon.size();i++)
					roofPolygon.get(i).remove();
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

				//here clearing forbidden areas
				if( currentForbiddenAreaPolygon!=null ){
					currentForbiddenAreaPolygon.remove();
					currentForbiddenAreaOptions = null;
					currentForbiddenAreaPolygon = null;
					currentForbiddenAreaObject.getList().clear();
					currentForbiddenAreaInMeters.clear();
					polIndex0 = -1;
				}
				if(forbiddenAreaOptions!=null) forbiddenAreaOptions.clear();
				if(forbiddenAreas!=null) forbiddenAreas.clear();
				if(forbiddenAreasInMetersForDownhillRect!=null) forbiddenAreasInMetersForDownhillRect.clear();
				if(triangulatedRoof!=null) triangulatedRoof.clear();
				if(forbiddenAreaPolygons != null) {
					for (int i=0; i<forbiddenAreaPolygons.size(); i++) {
						forbiddenAreaPolygons.get(i).remove();
					}
				}
				if(forbiddenAreasHeight !=null) forbiddenAreasHeight.clear();
				forbiddenAreaIndex = 0;

				removeReducePerspectiveWalls();
				CacheData.perspectiveDistanceOverZ = 0;
				CacheData.perspectiveBearing = 0;
				CacheData.undoPerspective = false;
				CacheData.perspectiveSideWalls.clear();


				distBearFact.undoPerspective = false;
				wallsReducePerspectiveObjects.clear();

				refreshBitmap();
			}
		});

		ImageButton undoCornerButton = (ImageButton)findViewById(R.id.map_localization_undo_corner);
		undoCornerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With fewer than three corners the whole outline is discarded; otherwise
				// RoofObject.undo drops a corner and the outline is redrawn.
				if(currentPolygon!=null){
					if(currentRoofObject.getList().size() < 3){
						currentPolygon.remove();
						currentPolygonoptions = null;
						currentPolygon = null;
						currentRoofObject.getList().clear();
						currentCornerIndex=0;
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
		
		ImageButton drawChamneyButton=(ImageButton)findViewById(R.id.map_localization_draw_chamney);
		drawChamneyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
					// Forbidden areas need at least one roof with translated geometry, because
					// taps are matched against the roof triangles built here by
					// prepareWhichPolyTouchedDetection.
					if( roofsInMetersForReportDrawingss.size() > 0){
						//first delete Cache containing pv model of diffrent location to prevent 3d views out of model
						CacheData.clearPVProject();

						refreshBitmap();
						triangulatedRoof = prepareWhichPolyTouchedDetection();
						currentForbiddenAreaObject = new RoofObject();
						currentForbiddenAreaInMeters.clear();
						drawingForbiddenAreas = true;
						show_menu(2);
					}
					else{
						Toast toast = Toast.makeText(cont, R.string.maps_localization_draw_roofs_first,Toast.LENGTH_SHORT);
						toast.show();
					}
			}
		});
		
		ImageButton exitDrawChamneyButton=(ImageButton)findViewById(R.id.map_localization_exit_draw_chamney);
		exitDrawChamneyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
                // The area being drawn is kept only with more than two corners, with height -1
                // meaning not entered. The height dialog is requested for the next camera idle,
                // which follows the zoom animation started by showForbiddenAreas.
                bringMapBack(0);
				drawingForbiddenAreas=false;
				if(currentForbiddenAreaObject.howManyCorners()>2){
					forbiddenAreas.add(currentForbiddenAreaObject);
					forbiddenAreaOptions.add(currentForbiddenAreaOptions);
					forbiddenAreaPolygons.add(currentForbiddenAreaPolygon);
					forbiddenAreasHeight.add(-1f);
				}
				if(forbiddenAreaPolygons.size()>0){
					diplayEditChamneysAltitudesDialog=true;
				}
				drawAllForbiddenPolygons();
				
				show_menu(0);
				showForbiddenAreas();
			}
		});
		ImageButton clearChamneyButton=(ImageButton)findViewById(R.id.map_localization_clear_chamney);
		clearChamneyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Only acts while an area is being drawn; saved areas stay.
				if(currentForbiddenAreaPolygon!=null){
					currentForbiddenAreaPolygon.remove();
					currentForbiddenAreaOptions=null;
					currentForbiddenAreaPolygon = null;
					currentForbiddenAreaObject.getList().clear();
					currentForbiddenAreaInMeters.clear();
					polIndex0 = -1;

					clearCornerMarkings();
					refreshBitmap();
				}
			}
		});
		ImageButton nextChamneyButton=(ImageButton)findViewById(R.id.map_localization_next_chamney);
		nextChamneyButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Saves the current area under the same more-than-two-corners rule as leaving the
				// mode, then starts a new empty one.
				if(currentForbiddenAreaObject.howManyCorners()>2){
					forbiddenAreas.add(currentForbiddenAreaObject);
					forbiddenAreaOptions.add(currentForbiddenAreaOptions);
					forbiddenAreaPolygons.add(currentForbiddenAreaPolygon);
					forbiddenAreasHeight.add(-1f);
				}
				currentForbiddenAreaObject = new RoofObject();	
				if(currentForbiddenAreaInMeters!=null) currentForbiddenAreaInMeters.clear();
				drawAllForbiddenPolygons();
				refreshBitmap();
			}
		});
	}
		
	/**
	 * The parameter shadows the field of the same name and is copied into it below. A roof is
	 * saved only with more than three corner entries, otherwise its map polygon is removed.
	 * Returns whether it was saved, and when drawing continues a fresh RoofObject is created.
	 */
	private boolean insert_new_Polygon(boolean drawingAreas){		
		
		//storing roof
		boolean roofSaved = false;
		if(currentRoofObject.getList().size()>3){
			polygonOptions.add(currentPolygonoptions);
			roofPolygon.add(currentPolygon);
			roof.add(currentRoofObject);
			currentRoofIndex = roof.size()-1;//currentroof index
			currentCornerIndex=0;
			roofSaved = true;
		}
		else{
			if(currentPolygon!=null) currentPolygon.remove();
		}

		clearCornerMarkings();
		currentPolygonoptions = null;
		currentPolygon = null;
		currentRoofObject = null;
		if(positionMarker != null) positionMarker.remove();

		this.drawingAreas = drawingAreas;
		currentCornerIndex = 0;
		if(drawingAreas) currentRoofObject = new RoofObject();
		currentRoofIndex = roof.size()-1;

		return roofSaved;
	}

	/**
	 * Runs only while some roof has no fitted plane, comparing fitted geometries with saved roofs.
	 * The camera moves to the roof at currentRoofIndex, which the exit button sets to 0, and
	 * onCameraIdle opens the dialog after the move.
	 */
	private void insertPolygonsCornersAltitudes(){
		if(roofsInMetersForReportDrawingss.size()<roof.size()) {//only execute when PlaneFit for current index not yet done
			displayEditRoofAltitudeDialog = true;
			showEntireRoof(roof.get(currentRoofIndex));//move to current index roof
		}
	}
	
	private ReverseGeocodingFromLocalizationAsyncTask lastLookup = null;
	/**
	 * Best location accuracy seen so far in metres; it is never reset, so a later search compares
	 * against earlier fixes too.
	 */
	private float accuracy = Float.MAX_VALUE;
	/**
	 * Starts a reverse geocoding task only when none is running, so at most one lookup is in
	 * flight.
	 */
	private void startGeocoder(){
		if(lastLookup==null || lastLookup.getStatus().equals(AsyncTask.Status.FINISHED))//start new lookup when old one is finished
		{
			lastLookup = new ReverseGeocodingFromLocalizationAsyncTask();
			lastLookup.execute(yourposition);
		}
	}
		
	/**
	 * The geocoder needs network access, so the lookup is skipped when no connected network is
	 * reported.
	 */
	private void getYourCountryCode(){	   
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
			startGeocoder();
	}


	@Override
	public void onResume(){
		super.onResume();
        // Updates are resumed only if a search was active at pause time and the callback already
        // exists.
        if(lookingForGPSLocation && locationCallback != null) {
			startLocationUpdates();
        }

	}
	
	@Override
	public void onPause(){
		super.onPause();
		// stopLocationUpdates clears the flag, so its value is saved and restored to let onResume
		// restart the search.
		boolean wasLookingForGPSLocation = lookingForGPSLocation;
		stopLocationUpdates();
		lookingForGPSLocation = wasLookingForGPSLocation;
		
		// Performs the same export as the "next" button, including the ordering of translation,
		// forbidden-area conversion and perspective removal, so the data survives leaving the
		// screen; it then starts the country-code lookup instead of finishing.
		if(yourposition != null){
			if(CacheData.isAnyRoofDrawn) {
				//send roof data to Cache
				CacheData.roofs=roof;
				CacheData.roofspointingVectorsPerspective=roofsPointingsVects;
				CacheData.roofsGeometriesInMeters=roofsInMeters;
				CacheData.roofsGeometriesInMetersForReportDrawingsToTranslate = roofsInMetersForReportDrawingsToTranslate;
				vector3D totalTranslation = translateRoofDrawings();
				CacheData.roofsGeometriesInMetersForReportDrawingsPerspective = roofsInMetersForReportDrawingss;
				CacheData.roofsAreasPerspective=roofsAreas;
				CacheData.abcdRoofsToTranslate = roofsABCDsToTranslate;
				CacheData.abcdRoofsPerspective = roofsABCDs;
				CacheData.polygonOptions=polygonOptions;
				List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenXYAreasInGlobalFramePerspective = translateForbiddenAreaDrawings(totalTranslation);
				CacheData.forbiddenXYAreasInGlobalFramePerspective = forbiddenXYAreasInGlobalFramePerspective;
				CacheData.forbiddenAreasOptions=forbiddenAreaOptions;
				CacheData.forbiddenAreas=forbiddenAreas;
				CacheData.triangulatedRoof = triangulatedRoof;
				CacheData.forbiddenAreasHeight = forbiddenAreasHeight;
				reducePerspectiveForBuilding(forbiddenXYAreasInGlobalFramePerspective);
				CacheData.roofsGeometriesInMetersForReportDrawings = roofsInMetersForReportDrawingsNoPerspective;
				CacheData.abcdRoofs = roofsABCDsNoPerspective;
				CacheData.roofspointingVectors = roofsPointingsVectsNoPerspective;
				CacheData.forbiddenXYAreasInGlobalFrame = forbiddenXYAreasInGlobalFrameNoPerspective;
				CacheData.roofsAreas = roofsAreasNoPerspective;
				CacheData.panelsPolygons = uplift(roofsInMetersForReportDrawingsNoPerspective,roofsPointingsVectsNoPerspective, 0.05f);
				CacheData.abcdPanels = upliftABCD(roofsABCDsNoPerspective, 0.05);
				CacheData.panelspointingVectors.clear();
				for(int i=0; i<roofsPointingsVectsNoPerspective.size(); i++){
					CacheData.panelspointingVectors.add(roofsPointingsVectsNoPerspective.get(i));
				}

				List<ArrayList<Integer>> panelsIndexesOnRoofs = new ArrayList<ArrayList<Integer>>();
				HashMap<Integer, Integer> panelIndexRoofIndex = new HashMap<Integer, Integer>();
				for(int i=0; i<roofsInMetersForReportDrawingss.size(); i++){
					ArrayList<Integer> indexes = new ArrayList<Integer>();
					indexes.add(i);
					panelIndexRoofIndex.put(i, i);
					panelsIndexesOnRoofs.add(indexes);
				}
				CacheData.panelsIndexesOnRoofs = panelsIndexesOnRoofs;
				CacheData.stripesIndexesOnRoofs = CacheData.panelsIndexesOnRoofs;
				CacheData.stripesPolygons = uplift(roofsInMetersForReportDrawingsNoPerspective,roofsPointingsVectsNoPerspective, 0.05f);
				CacheData.abcdStripes = upliftABCD(roofsABCDsNoPerspective, 0.05);
				CacheData.stripespointingVectors = roofsPointingsVectsNoPerspective;

				CacheData.panelIndexRoofIndex = panelIndexRoofIndex;
				CacheData.stripeIndexRoofIndex = panelIndexRoofIndex;

				HashMap<Integer, Float> panelIndexPanelArea = new HashMap<Integer, Float>();
				for(int i = 0; i < CacheData.panelsPolygons.size(); i++){
					panelIndexPanelArea.put(i, (float)(double)roofsAreasNoPerspective.get(i));
				}

				CacheData.panelIndexPanelArea = panelIndexPanelArea;
				CacheData.perspectiveDistanceOverZ = distBearFact.distanceOverZ;
				CacheData.perspectiveBearing = distBearFact.bearing;
				CacheData.undoPerspective = distBearFact.undoPerspective;

				CacheData.perspectiveSideWalls = wallsReducePerspectiveObjects;

			}
			else{
				CacheData.scannedHorizonVectors.clear();
				CacheData.roofspointingVectors.clear();
				CacheData.roofspointingVectorsPerspective.clear();
				CacheData.roofsAreasPerspective.clear();
				CacheData.roofsAreas.clear();
				Double defaultArea = 1d;
				CacheData.roofsAreasPerspective.add(defaultArea);
				CacheData.roofsAreas.add(defaultArea);
				ArrayList<vector3D> temp_scannedHorizon = new ArrayList<vector3D>();
				CacheData.scannedHorizonVectors.add(temp_scannedHorizon);
				vector3D poiVect= new vector3D(1F,1F,1F);
				CacheData.roofspointingVectors.add(poiVect.normuj());
				CacheData.roofspointingVectorsPerspective.add(poiVect.normuj());
				CacheData.abcdRoofs.clear();
				CacheData.abcdRoofsToTranslate.clear();
				CacheData.abcdRoofsPerspective.clear();
				double[] abcd = {0,0,1,0};
				CacheData.abcdRoofs.add(abcd);
				CacheData.abcdRoofsToTranslate.add(abcd);
				CacheData.abcdRoofsPerspective.add(abcd);
			}
			CacheData.longitude=yourposition.longitude;
			CacheData.latitude=yourposition.latitude;
			CacheData.gpslocationDone=true;
			// The country code is filled into CacheData asynchronously by the geocoding task.
			getYourCountryCode();
		}	
		else{
			CacheData.longitude=Double.MAX_VALUE;
			CacheData.latitude=Double.MAX_VALUE;
			CacheData.gpslocationDone=false;
		}
	}
	
	private void updateAccuracyChanges(float accuracy){
		((TextView) findViewById(R.id.GPSLocalizationTextView1)).setText(res.getString(R.string.Maps_localization_accuracy)+Float.toString(accuracy));		
	}

	/**
	 * The cached coordinates are written before the permission check. The first accepted fix stops
	 * the search, moves the camera to it at zoom 19 and replaces the site marker, which is
	 * anchored at its bottom centre so its tip marks the point.
	 */
	private void updateWithNewLocation(Location location) {

		TextView GPSLocalizationtextview = ((TextView) findViewById(R.id.GPSLocalizationTextView1));
		
		String latLongString;
	    if (location != null) {

	    	CacheData.latitude=(location.getLatitude());
	    	CacheData.longitude=(location.getLongitude());

	    	latLongString = res.getString(R.string.Maps_localization_latitude) + location.getLatitude() + "\n" +	res.getString(R.string.Maps_localization_longitude) + location.getLongitude();
	    			    	    
	    	if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
	    	lookingForGPSLocation = false;
	    	toggleGPSbutton();
	    	stopLocationUpdates();
	    	LatLng positionOfMarker = new LatLng(location.getLatitude(),location.getLongitude());
	    	yourposition = positionOfMarker;
	    	map.animateCamera(CameraUpdateFactory.newLatLngZoom(positionOfMarker, 19));
	    	if(options==null) {
	    		options=new MarkerOptions().anchor(0.5f,1.0f).position(positionOfMarker).draggable(false);
	    		positionMarker = map.addMarker(options);
	    	}
	    	else {
	    		options.position(positionOfMarker);
	    		if(positionMarker!=null)positionMarker.remove();
	    		positionMarker = map.addMarker(options);	    		
	    	}	    	
	    }
	    else {	    	
	    	latLongString = res.getString(R.string.Maps_localization_noLocationFound);
	    }
	    GPSLocalizationtextview.setText(res.getString(R.string.Maps_localization_yourLocationPositionIs) + "\n" + latLongString);	    
	}
	
	
	/**
	 * Shares the "dialog" tag with the help dialog, so opening one removes the other and the same
	 * close method dismisses either.
	 */
	private void showNoLocationDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment newFragment = NoLocationDialogFragment.newInstance();
        newFragment.show(ft, "dialog");
	}
	/**
	 * Removes whichever fragment carries the "dialog" tag; both dialog fragments call it from
	 * their buttons.
	 */
	private void closeNoLocationDialog(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.commit();
	}
	public static class NoLocationDialogFragment extends DialogFragment {
	    public static NoLocationDialogFragment newInstance() {
	    	NoLocationDialogFragment f = new NoLocationDialogFragment();
	        return f;
	    }	    
	    @Override
	    public void onCreate(Bundle savedInstanceState){
	        super.onCreate(savedInstanceState);
	        setStyle(STYLE_NO_FRAME, 0);
	    }
	    @Override
	    public View onCreateView(LayoutInflater inflater,ViewGroup container,
	                            Bundle savedInstanceState){
	        View v = inflater.inflate(R.layout.activity_map_localization_no_location_dialog,container,false);	        	        
	        Button okBtn=(Button)v.findViewById(R.id.map_localization_dialog_no_location_ok_button);
	        okBtn.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					// Relies on the hosting activity being MapsLocalization.
					MapsLocalization activityLoc=(MapsLocalization)getActivity();
					activityLoc.closeNoLocationDialog();									
				}
	        });
	        return v;
	    }
	    @Override 
	    public void onDestroy(){
	        super.onDestroy();	      
	    }
	}
	
	private void showHelpDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        DialogFragment newFragment = MapsHelpDialogFragment.newInstance();
        newFragment.show(ft, "dialog");
	}
	public static class MapsHelpDialogFragment extends DialogFragment {
	    public static MapsHelpDialogFragment newInstance() {
	    	MapsHelpDialogFragment f = new MapsHelpDialogFragment();
	        return f;
	    }	    
	    @Override
	    public void onCreate(Bundle savedInstanceState){
	        super.onCreate(savedInstanceState);
	        // Help is shown full screen and translucent, while the no-location dialog uses the
	        // default theme.
	        setStyle(STYLE_NO_FRAME,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	    }
	    @Override
	    public View onCreateView(LayoutInflater inflater,ViewGroup container,
	                            Bundle savedInstanceState){
	        View v = inflater.inflate(R.layout.activity_map_localization_help_dialog,container,false);			        
	        Button okBtn=(Button)v.findViewById(R.id.map_localization_dialog_help_close_button);
	        okBtn.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					MapsLocalization activityLoc=(MapsLocalization)getActivity();
					activityLoc.closeNoLocationDialog();									
				}
	        });
	        return v;
	    }
	    @Override 
	    public void onDestroy(){
	        super.onDestroy();	      
	    }
	}
	
	/**
	 * Non-static so onPostExecute can write the activity's CacheData; only the first address is
	 * requested.
	 */
	private class ReverseGeocodingFromLocalizationAsyncTask extends AsyncTask <LatLng, Void , Void>{
		//inner class, so onPostExecute() can set the activity's cache data
		Geocoder gc=new Geocoder(MapsLocalization.this, Locale.getDefault());
		private List <Address> addresses=null;
		@Override
		protected Void doInBackground(LatLng... pos) {		   		        
	        try{	        	
				addresses=gc.getFromLocation(pos[0].latitude, pos[0].longitude, 1);
			}
			catch(IOException err){}
			return null;
		}
		@Override
		protected void onPostExecute(Void v){
	        super.onPostExecute(v);
	        // An empty or failed lookup stores an empty country code, the same value a map tap
	        // sets before a new lookup.
	        if(addresses!=null){
				if(addresses.size()>0){ 
					Address addr=addresses.get(0);
					int length = addr.getMaxAddressLineIndex();
					for(int i = 0; i <= length; i++){
						addr.getAddressLine( i );
					}
					CacheData.countryCode=addr.getCountryCode();				
				}
				else {
					CacheData.countryCode="";
				}
	        }
			else{
				CacheData.countryCode="";
			}
		}	
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map=googleMap;
		// Rotation is disabled so the screen stays north-up; zoomTwice maps pixels to longitude
		// along the width and latitude along the height, which matches an unrotated map.
		map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		map.setMaxZoomPreference(25f);
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				// After the camera stops, the snapshot is retaken if the zoomable view is showing,
				// so it matches the final camera position.
				if(zoomableIsInFront){
					if(redducingPerspective)exchangeMapForMoreZooming(false);
					else exchangeMapForMoreZooming(true);
				}
				// The next roof to edit is the first one without a fitted plane, counted by the
				// placeholder lists. For example, with three roofs and one fitted, index 1 is
				// edited; when the count reaches the number of roofs the chain ends.
				if(displayEditRoofAltitudeDialog){
					currentRoofIndex = roofsInMetersForReportDrawingss.size();
					if(currentRoofIndex < roof.size())showEditRoofAltitudeDialog();
					else displayEditRoofAltitudeDialog = false;
				}
				// One-shot: the flag is cleared before the dialog opens, so the dialog appears
				// once per exit from the forbidden-area mode.
				if(diplayEditChamneysAltitudesDialog){
					diplayEditChamneysAltitudesDialog=false;
					if(forbiddenAreas.size()>0) {
						showEditForbiddenAreaAltitudeDialog();
					}
				}
			}
		});
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {			
			@Override
			public void onMapClick(LatLng clickedPos) {

				// A tap is handled by the first active mode: roof drawing, then forbidden areas,
				// then the perspective tool, and otherwise it sets the site position.
				if(!drawingAreas){
					if(drawingForbiddenAreas){
						// Index of the roof whose triangles lie under the tap in the shared frame,
						// or -1.
						int polIndex = whichPolyTouched(clickedPos, triangulatedRoof, toGlobalFrame);
						
						RoofCorner currentForbiddenCorner = new RoofCorner(clickedPos, 1);
						// The first tap fixes point0 and polIndex0, and every later corner is
						// measured from it.
						if(currentForbiddenAreaObject.getList().size()<1){//this is the first point, put the red dot
							point0 = clickedPos;
							polIndex0 = polIndex;
							currentForbiddenAreaObject.add(currentForbiddenCorner);
							currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(clickedPos, toGlobalFrame));
							drawCurrentForbiddenPolygon(currentForbiddenAreaObject);
						}
						else{//this is a polygon
							// While neither the first nor this tap hit a roof, taps are added as
							// free polygon corners.
							if(polIndex < 0 && polIndex0 < 0){//no polygon was touched
								currentForbiddenAreaObject.add(currentForbiddenCorner);	
								currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(clickedPos, toGlobalFrame));
							}
							else{//polygon touched
								// Once a roof is involved, all tapped points are replaced by a
								// rectangle aligned with that roof's downhill direction, using the
								// roof of the first tap if it hit one and otherwise the roof of
								// this tap, which then becomes the reference.
								vector3D polyDownhill = new vector3D();
								currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(clickedPos, toGlobalFrame));
								if(polIndex0>=0){
									polyDownhill=(getDownhill(polIndex0));
								}
								else{
									if(polIndex >= 0){
										polyDownhill = (getDownhill(polIndex));
										polIndex0 = polIndex;
									}
								}
								List<vector3D> rectPoly = makeForbiddenPolygonRectangle(polyDownhill, currentForbiddenAreaInMeters);
								List<LatLng> rectPolyLatLng = makeForbiddenRectangleForMap(point0, rectPoly);
								currentForbiddenAreaObject.getList().clear();							
								for(int i=0;i<rectPolyLatLng.size();i++){
									RoofCorner currentForbiddenCorner1 = new RoofCorner(rectPolyLatLng.get(i), 1);
									currentForbiddenAreaObject.add(currentForbiddenCorner1);	
								}
							}
							drawCurrentForbiddenPolygon(currentForbiddenAreaObject);
						}
					}
					else if(redducingPerspective){
						reducePerspectiveMapClicksEventHandler2(clickedPos);
					}
					else{
						CacheData.countryCode="";
						yourposition=clickedPos;
						if(options==null) {
							options=new MarkerOptions().anchor(0.5f,1.0f).position(clickedPos).draggable(false);
							positionMarker = map.addMarker(options);
						}
						else {
							options.position(clickedPos);
							if(positionMarker!=null)positionMarker.remove();							
							positionMarker=map.addMarker(options);						 
						}
						String latLongString;
							latLongString = res.getString(R.string.Maps_localization_latitude) + Double.toString(yourposition.latitude) + "\n" +	res.getString(R.string.Maps_localization_longitude) + Double.toString(yourposition.longitude);
						TextView GPSLocalizationtextview =( (TextView) findViewById(R.id.GPSLocalizationTextView1) );
						GPSLocalizationtextview.setText(res.getString(R.string.Maps_localization_yourLocationPositionIs) + "\n" + latLongString );	    	    
					}	
				}
				else{
					// In roof drawing a tap within 0.5 m of a saved roof corner snaps to that
					// corner; otherwise it adds a corner only if it lies more than 0.2 m from the
					// previous one. 10 is a placeholder altitude.
					boolean isItExtendingCurrentRoof = addNearesPoint(clickedPos);
					if(!isItExtendingCurrentRoof) {
						RoofCorner temp = new RoofCorner(clickedPos,10);//alt 10 = must be defined
						int currentCornersListSize = currentRoofObject.howManyCorners();
						if(currentCornersListSize> 0){
							if(SphericalUtil.computeDistanceBetween(currentRoofObject.getList().get(currentCornersListSize - 1).getPos(),clickedPos) > 0.2) {
								currentRoofObject.add(temp);
							}
						}
						else{
							currentRoofObject.add(temp);
						}
					}
					drawCurrentPolygon(currentRoofObject);
				}
			}		
		});
		map.setOnPolygonClickListener(new GoogleMap.OnPolygonClickListener() {
			@Override
			public void onPolygonClick(Polygon polygon) {
				if(!drawingAreas) {
					// The tag is the Integer roof index set when the polygon was added; the
					// clicked roof is highlighted and all others are redrawn from their saved
					// options to drop an older highlight.
					currentRoofIndex = ((Integer) polygon.getTag());
					CacheData.currentIndexRoof=currentRoofIndex;
					polygon.setFillColor(0x88FFFFFF);
					polygon.setStrokeColor(0xFFFFFFFF);
					redrawOtherPolygons(currentRoofIndex);
				}
			}
		});

		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				// Restores the cached drawing once per activity instance, and only when cached
				// roofs exist.
				if(firsttimeloaded && CacheData.roofs.size()>0){
					firsttimeloaded = false;
					reload_polygons();
				}
			}
		});
		
		map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {		
			@Override
			public void onCameraMove() {
				CameraPosition cameraPosition= map.getCameraPosition();
				// Zooming out releases the block set by code-driven camera moves.
				if(previousZoomLevel>cameraPosition.zoom ){//blocking map hiding and analysing roof polygons until it gets zoomed again
					blockZoomableMapShowing=false;
				}
				// Swaps the map for a snapshot when zooming in past 0.2 below maximum. For
				// example, with a maximum of 21 a zoom of 20.85 while increasing triggers it. The
				// camera is pinned, zoom gestures are disabled and the zoomable view is reset
				// before the snapshot is taken.
				if(cameraPosition.zoom > (map.getMaxZoomLevel()-0.2f) && previousZoomLevel < cameraPosition.zoom && !blockZoomableMapShowing){
					map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

	    			map.getUiSettings().setZoomGesturesEnabled(false);
					map.stopAnimation();
					Long currentTimeLong = SystemClock.uptimeMillis();
					MotionEvent tempMotionEvent = MotionEvent.obtain(currentTimeLong, currentTimeLong + 100, MotionEvent.ACTION_UP, -Float.MAX_VALUE, -Float.MAX_VALUE, 0);// to make map stop animating, to avoid strange animation to come back as soon as the finger is removed form screen
					ZoomableImageView zoomableImageView = (ZoomableImageView) findViewById(R.id.map_localization_zoom_extend);
					zoomableImageView.initZoom=true;
					zoomableImageView.dispatchTouchEvent(tempMotionEvent);
					if(redducingPerspective)exchangeMapForMoreZooming(false);
					else exchangeMapForMoreZooming(true);
					// previousZoomLevel is updated on every move, so the swap only happens while
					// the zoom is still increasing.
					previousZoomLevel=cameraPosition.zoom;
				}
				previousZoomLevel=cameraPosition.zoom;
			}
		});

		map.setOnCameraMoveCanceledListener(new GoogleMap.OnCameraMoveCanceledListener() {
			@Override
			public void onCameraMoveCanceled() {
				// A cancelled camera move, like an idle one, refreshes the snapshot if it is
				// showing.
				if(zoomableIsInFront){
					if(redducingPerspective)exchangeMapForMoreZooming(false);
					else exchangeMapForMoreZooming(true);
				}
			}
		});
	}	
	/**
	 * Two-tap perspective measurement. The first tap must land within 0.5 m of a roof corner; if
	 * it does not, all corners stay marked so the user can aim. That corner's height is read from
	 * the translated geometry, so the first tap needs an earlier translateRoofDrawings. Any later
	 * tap takes its distance and heading from that corner as the top's displacement and recomputes
	 * all walls.
	 */
	void reducePerspectiveMapClicksEventHandler2(LatLng clickedPos){
		if(reducingPerspectivePoint==0){//first point/corner setting
			clearCornerMarkings();
			for(int i=0; i<roof.size(); i++)	{
				for(int j=0; j<roof.get(i).howManyCorners(); j++)
					cornerMarkings.add( markCorner(roof.get(i).getList().get(j).getPos(), 0.2 ) );
			}
			for(int i=0; i<cornerMarkings.size(); i++){
				Polygon tempPoly = map.addPolygon(cornerMarkings.get(i));
				tempPoly.setTag("cornerMarker");
				cornerMarkingsPolys.add(tempPoly);
			}
			int[] nearestRoofCorner = getNearestPointRoofIndexCornerIndex(clickedPos);
			if(nearestRoofCorner[0]>=0 && nearestRoofCorner[1]>=0){//point near an existing corner is clicked
				clearCornerMarkings();

				reducingPerspectivePoint=1;//so with the next click we will set the distance
				vector3D corner = new vector3D(roofsInMetersForReportDrawingss.get(nearestRoofCorner[0]).get(nearestRoofCorner[1]));//nearest corner in meters
				reductingPerspectiveFirstpoint = new RoofCorner	(roof.get(nearestRoofCorner[0]).getList().get(nearestRoofCorner[1]).getPos(),corner.z);
				cornerMarkings.add( markCorner(roof.get(nearestRoofCorner[0]).getList().get(nearestRoofCorner[1]).getPos(), 0.2 ) );
				for(int i=0; i<cornerMarkings.size(); i++){
					Polygon tempPoly = map.addPolygon(cornerMarkings.get(i));
					tempPoly.setTag("cornerMarker");
					cornerMarkingsPolys.add(tempPoly);
				}
				// Triangles are rebuilt here so the wall computation of the second tap can test
				// whether shifted points fall on a roof.
				triangulatedRoof = prepareWhichPolyTouchedDetection();
			}
		}
		else{//second point setup
			// Each later tap replaces the walls, so the user can tap again to adjust the
			// displacement.
			wallsReducePerspectiveObjects.clear();
			double distance = SphericalUtil.computeDistanceBetween(reductingPerspectiveFirstpoint.getPos(), clickedPos);
			double angleAroundZ = SphericalUtil.computeHeading(reductingPerspectiveFirstpoint.getPos(), clickedPos);
			// Shift per metre of height. For example, a corner at 10 m with the second tap 4 m
			// away at heading 90 gives 0.4 and bearing 90, and a corner at 5 m is then shifted 2 m
			// east.
			distBearFact.distanceOverZ = distance/reductingPerspectiveFirstpoint.getAltitude();
			distBearFact.bearing = angleAroundZ;
			distBearFact.undoPerspective=true;
			for(int i=0; i<roofsInMetersForReportDrawingss.size();i++){
				// j is advanced inside the body with ++j: j-1 is the edge's start corner and j
				// modulo the corner count its end, so the last edge wraps to corner 0.
				for(int j=0; j<roofsInMetersForReportDrawingss.get(i).size();){
					int numberOfPoints = roofsInMetersForReportDrawingss.get(i).size();
					vector3D actualCorner = new vector3D(roofsInMetersForReportDrawingss.get(i).get(j));
					// Each corner is moved along the bearing by its own height times the shift per
					// metre, giving where its base would be.
					LatLng startWallPoint =	SphericalUtil.computeOffset(roof.get(i).getList().get(j).getPos(), actualCorner.z*distance/reductingPerspectiveFirstpoint.getAltitude(), angleAroundZ);
					vector3D nextCorner = new vector3D(roofsInMetersForReportDrawingss.get(i).get((++j)%numberOfPoints) );
					LatLng endWallPoint =	SphericalUtil.computeOffset(roof.get(i).getList().get(j%numberOfPoints).getPos(), nextCorner.z*distance/reductingPerspectiveFirstpoint.getAltitude(), angleAroundZ);

					//a wall is only added when none of its shifted ends lies on a roof polygon
					int polIndex0 = whichPolyTouched(startWallPoint, triangulatedRoof, toGlobalFrame);
					int polIndex1= whichPolyTouched(endWallPoint, triangulatedRoof, toGlobalFrame);
					// A wall is kept only when both shifted ends miss every roof triangle.
					if(polIndex0<0 && polIndex1<0){
						RoofObject oneSideWall=new RoofObject();
						//corners of source polygon
						oneSideWall.add(new RoofCorner(roof.get(i).getList().get(j-1).getPos(),actualCorner.z));
						oneSideWall.add(new RoofCorner(roof.get(i).getList().get(j%numberOfPoints).getPos(),nextCorner.z));
						//corners shifted
						oneSideWall.add(new RoofCorner(endWallPoint, 0));
						oneSideWall.add(new RoofCorner(startWallPoint, 0));
						wallsReducePerspectiveObjects.add(oneSideWall);

					}
				}
			}
			reducingPerspectivePoint=2;//so finger scrolling works properly
			drawReducePerspectiveWalls2(wallsReducePerspectiveObjects);
		}
	}

	/**
	 * Sets the perspective correction from two given corners in the same way as the second tap,
	 * then adopts the supplied wall list and draws it.
	 */
	void setPerspectiveWalls(RoofCorner rc1, RoofCorner rc2,ArrayList<RoofObject> wallsReducePerspectiveObjects1){
		double distance = SphericalUtil.computeDistanceBetween(rc1.getPos(), rc2.getPos());
		double angleAroundZ = SphericalUtil.computeHeading(rc1.getPos(), rc2.getPos());
		distBearFact.distanceOverZ = distance/rc1.getAltitude();
		distBearFact.bearing = angleAroundZ;
		distBearFact.undoPerspective = true;
		wallsReducePerspectiveObjects = wallsReducePerspectiveObjects1;
		drawReducePerspectiveWalls2(wallsReducePerspectiveObjects);
	}
	/**
	 * Chooses the direction a forbidden rectangle is aligned with. For a roof whose pointing
	 * vector is within 2 degrees of vertical, it uses the direction of the longest edge. Otherwise
	 * it uses the horizontal part of the translated plane normal. For example, A = 0.3 and B = 0.4
	 * normalise to (0.6, 0.8, 0). Requires polIndex to have a pointing vector, translated geometry
	 * and a translated plane.
	 */
	vector3D getDownhill(int polIndex) {
		vector3D downhill = new vector3D();
		float maxValue = 0;
		if(roofsPointingsVects.get(polIndex).getDegTheta()<2.0f){//poly is roughly horizontal, take its longest edge
			List<vector3D> pointsOnInclinedPlane = new ArrayList<vector3D>();
			int roofGeometrySize = roofsInMetersForReportDrawingss.get(polIndex).size();
			// i is incremented inside the add, so element i-1 is the edge from corner i-1 to
			// corner i, with the last edge wrapping to corner 0.
			for(int i=0;i<roofGeometrySize;) {
				pointsOnInclinedPlane.add(
						roofsInMetersForReportDrawingss.get(polIndex).get(i%roofGeometrySize)
						.sum(
						roofsInMetersForReportDrawingss.get(polIndex).get((++i)%roofGeometrySize)
								.mult(-1f)));
				if(pointsOnInclinedPlane.get(i-1).absoluteValue()>maxValue){
					downhill=pointsOnInclinedPlane.get(i-1);
					maxValue = pointsOnInclinedPlane.get(i-1).absoluteValue();
				}
			}
		}
		else{//poly is steep, downhill along strongest sloping vector
			downhill.x = (float)roofsABCDs.get(polIndex)[0];
			downhill.y = (float)roofsABCDs.get(polIndex)[1];
			downhill.z = 0;
		}
		downhill.norm();
		return downhill;
	}
		
	/**
	 * Snaps a drawing tap to an existing roof corner within 0.5 m, scanning every saved roof
	 * except the last entry of each corner list. The snapped corner copies the position and any
	 * entered altitude, and is added only when it is more than 0.2 m from every corner of the
	 * current outline. It returns true whenever a snap happened, even if the corner was a
	 * duplicate, so the caller does not add the raw tap.
	 */
	boolean addNearesPoint(LatLng pos){
		boolean isExPolygon=false;
		if(roof.size()<1) {
			return isExPolygon;
		}

		int index0 = -1;
		int index1 = -1;
		double minDistance = java.lang.Double.MAX_VALUE;
		for( int i=0;i < roof.size();i++)
		{	for( int j=0 ; j < roof.get(i).getList().size()-1;j++)
			{			
				double distance = SphericalUtil.computeDistanceBetween(roof.get(i).getList().get(j).getPos(),pos);
				
				if(distance < minDistance)
				{index0 = i;
				index1 = j;
				minDistance = distance;
				}
				else continue;			
			}			
		}
		if(minDistance<0.5)
		{isExPolygon = true;	


		RoofCorner tempCorner0 = new RoofCorner(roof.get(index0).getList().get(index1).getPos(),10);
		if (roof.get(index0).getList().get(index1).hasAltitude()){//take over the altitude of the existing corner
			tempCorner0.setAltitude(roof.get(index0).getList().get(index1).getAltitude());
			tempCorner0.setDefinesRoofOrientation(true);
		}

		double minDistance2 = java.lang.Double.MAX_VALUE;
		double distance2;
		for(int i=0;i<currentRoofObject.howManyCorners();i++) {
			distance2=SphericalUtil.computeDistanceBetween(currentRoofObject.getList().get(i).getPos(),tempCorner0.getPos());
			if(minDistance2>distance2) {
				minDistance2=distance2;
			}
		}
			if(minDistance2>0.2) {
				currentRoofObject.add(tempCorner0);
			}
		}
		return isExPolygon;
	}
	/**
	 * Returns {roof, corner, previous corner, next corner} for the nearest corner within 0.5 m, or
	 * {-1, -1, 0, 0} when none is that close. For example, corner 0 of a five-corner roof gives
	 * neighbours 4 and 1.
	 */
	int[] getNearestPointRoofIndexCornerIndex(LatLng pos){
		int[] index = {-1, -1, 0, 0};
		if(roof.size()<1) return index;


		int index0 = -1;
		int index1 = -1;
		double minDistance = java.lang.Double.MAX_VALUE;
		for( int i=0;i < roof.size();i++)
		{	for( int j=0 ; j<roof.get(i).howManyCorners();j++)
		{
			double distance = SphericalUtil.computeDistanceBetween(roof.get(i).getList().get(j).getPos(),pos);

			if(distance < minDistance)
			{index0 = i;
				index1 = j;
				minDistance = distance;
			}
			else continue;
		}
		}
		if(minDistance<0.5) {
			int index2 = modulo(index1 - 1,roof.get(index0).howManyCorners());
			int index3 = (index1 + 1) % roof.get(index0).howManyCorners();
			int[] tempIndex = {index0, index1, index2, index3};
			index = tempIndex;
		}
		return index;
	}
	/**
	 * Builds a small filled square marker from four points at the given radius in metres at
	 * headings 0, 90, 180 and 270; it is non-clickable.
	 */
	private PolygonOptions markCorner(LatLng pos, double radius){
		PolygonOptions po = new PolygonOptions();
		double angle = 0;
		for(int i = 0; i < 4; i++, angle+=90)//angle to next corner
		{
			po.add(SphericalUtil.computeOffset(pos, radius, angle));
		}
		po.strokeWidth(8);
		po.strokeColor(0xFFFFFFFF);
		po.fillColor(0xFFFFFFFF);
		po.clickable(false);
		return po;
	}
	/**
	 * Removes the marker polygons from the map and empties both marker lists.
	 */
	private void clearCornerMarkings(){
		for(int i = 0; i < cornerMarkingsPolys.size(); i++){
			cornerMarkingsPolys.get(i).remove();
		}
		cornerMarkingsPolys.clear();
		cornerMarkings.clear();
	}
	/**
	 * Rebuilds the outline of the roof being drawn and appends a marker for each corner to
	 * cornerMarkings, then draws every entry of that list. The tag is currentRoofIndex + 1, the
	 * index the roof gets once saved.
	 */
	private void drawCurrentPolygon( RoofObject roofObject )
	{
		if(currentPolygon!= null)	currentPolygon.remove();
		currentPolygonoptions=new PolygonOptions(); 
		for(int i = 0; i< roofObject.getList().size(); i++){
			currentPolygonoptions.add(roofObject.getList().get(i).getPos());
			cornerMarkings.add( markCorner(roofObject.getList().get(i).getPos(), 0.2 ) );
		}
		currentPolygonoptions.strokeWidth(8);
		currentPolygonoptions.strokeColor(0xFFF57F17);
		currentPolygonoptions.fillColor(0x88F57F17);
		currentPolygon=map.addPolygon(currentPolygonoptions);
		currentPolygon.setTag(currentRoofIndex + 1);

		//display the corner markings
		for(int i = 0; i < cornerMarkings.size(); i++){
			Polygon tempCornerMarkingPolygon = map.addPolygon(cornerMarkings.get(i));
			tempCornerMarkingPolygon.setTag("cornerMarker");
			cornerMarkingsPolys.add(tempCornerMarkingPolygon);

		}
	}
	/**
	 * Removes the wall polygons from the map but keeps the list; drawReducePerspectiveWalls2
	 * empties it before redrawing.
	 */
	private void removeReducePerspectiveWalls() {
		for(int i=0; i<wallsReducePerspectivePolygons.size();i++){
			if(wallsReducePerspectivePolygons.get(i)!=null)wallsReducePerspectivePolygons.get(i).remove();
		}
	}
	/**
	 * Despite the parameter name, it receives the perspective side walls and draws one polygon per
	 * wall.
	 */
	private void drawReducePerspectiveWalls2(ArrayList<RoofObject> forbiddenAreas){
		removeReducePerspectiveWalls();
		wallsReducePerspectivePolygons.clear();
		for(int i = 0; i< forbiddenAreas.size(); i++){
			PolygonOptions currentForbiddenWallsOptions = new PolygonOptions();
			for(int j = 0; j<forbiddenAreas.get(i).getList().size(); j++){
				LatLng tempPosition = forbiddenAreas.get(i).getList().get(j).getPos();
				currentForbiddenWallsOptions.add(tempPosition);
			}
			currentForbiddenWallsOptions.strokeWidth(4);
			currentForbiddenWallsOptions.strokeColor(0xFF0000FF);
			currentForbiddenWallsOptions.fillColor(0x880000FF);
			wallsReducePerspectivePolygons.add(map.addPolygon(currentForbiddenWallsOptions));
		}
	}

	/**
	 * Markers are cleared first so that only this area's corners are marked, using smaller 0.05 m
	 * squares; the previous polygon is replaced.
	 */
	private void drawCurrentForbiddenPolygon( RoofObject roofObject ) {
			clearCornerMarkings();
			
			currentForbiddenAreaOptions=new PolygonOptions();
			for(int i = 0; i< roofObject.getList().size(); i++)	{
				currentForbiddenAreaOptions.add(roofObject.getList().get(i).getPos());
				cornerMarkings.add( markCorner(roofObject.getList().get(i).getPos(), 0.05 ) );
			}
			currentForbiddenAreaOptions.strokeWidth(4);
			currentForbiddenAreaOptions.strokeColor(0xFFFF0000);
			currentForbiddenAreaOptions.fillColor(0x88FF0000);
			if(currentForbiddenAreaPolygon!=null)currentForbiddenAreaPolygon.remove();//to make sure the clear button will remove the current drawn area
			currentForbiddenAreaPolygon=map.addPolygon(currentForbiddenAreaOptions);
			
			//display the corner markings
			for(int i = 0; i < cornerMarkings.size(); i++){
				Polygon tempCornerMarkingPolygon = map.addPolygon(cornerMarkings.get(i));
				tempCornerMarkingPolygon.setTag("cornerMarker");
				cornerMarkingsPolys.add(tempCornerMarkingPolygon);
			}
	}
	
	/**
	 * Recreates every saved roof polygon from its options with its index as tag. While drawing,
	 * the options are set non-clickable, and that setting stays in the saved options. Saved
	 * perspective walls are redrawn when the correction is active.
	 */
	private void drawAllPolygons(){
		clearCornerMarkings();
		for(int i=0;i<roofPolygon.size();i++){
			roofPolygon.get(i).remove();
		}
		roofPolygon.clear();
		for(int i=0;i<polygonOptions.size();i++){
			if(drawingAreas){
				polygonOptions.get(i).clickable(false);
			}
			Polygon currentpoly=map.addPolygon(polygonOptions.get(i));
			currentpoly.setTag(i);//used for identifying the clicked polygon
			roofPolygon.add(currentpoly);
		}
		if(distBearFact.undoPerspective){
			drawReducePerspectiveWalls2(wallsReducePerspectiveObjects);
		}
	}
	/**
	 * Assumes roofPolygon holds a map polygon for every roof; each one except the clicked one is
	 * replaced by a fresh polygon from its saved options.
	 */
	private void redrawOtherPolygons(int polygonIndex){
		clearCornerMarkings();
		for(int i=0;i<roof.size();i++){
			if(i!=polygonIndex) {
				roofPolygon.get(i).remove();
				Polygon currentpoly=map.addPolygon(polygonOptions.get(i));
				currentpoly.setTag(i);//used for identifying the clicked polygon
				roofPolygon.set(i,currentpoly);
			}
		}
	}
	/**
	 * Saved forbidden areas are recreated non-clickable in either mode, tagged with their index.
	 */
	private void drawAllForbiddenPolygons(){
		clearCornerMarkings();
		for(int i=0;i<forbiddenAreaPolygons.size();i++){
			forbiddenAreaPolygons.get(i).remove();
		}
		forbiddenAreaPolygons.clear();
		for(int i=0;i<forbiddenAreaOptions.size();i++){
			if(drawingForbiddenAreas){
				forbiddenAreaOptions.get(i).clickable(false);
			}
			else{
				forbiddenAreaOptions.get(i).clickable(false);
			}
			Polygon currentpoly=map.addPolygon(forbiddenAreaOptions.get(i));
			currentpoly.setTag(i);
			forbiddenAreaPolygons.add(currentpoly);
		}
	}
	/**
	 * The fields are pointed at the cached lists themselves, so later edits on this screen also
	 * change CacheData. roofsABCDs and the NoPerspective geometry are not restored here because
	 * translateRoofDrawings and reducePerspectiveForBuilding rebuild them.
	 */
	private void reload_polygons(){
		//load data to internal variables
		if(CacheData.polygonOptions.size()>0){
			polygonOptions=CacheData.polygonOptions;
			roof=CacheData.roofs;
			roofsPointingsVects=CacheData.roofspointingVectorsPerspective;
			roofsPointingsVectsNoPerspective = CacheData.roofspointingVectors;
			roofsABCDsToTranslate = CacheData.abcdRoofsToTranslate;
			roofsAreas = CacheData.roofsAreasPerspective;
			roofsAreasNoPerspective = CacheData.roofsAreas;
			roofsInMeters = CacheData.roofsGeometriesInMeters;
			roofsInMetersForReportDrawingss = CacheData.roofsGeometriesInMetersForReportDrawingsPerspective;
			roofsInMetersForReportDrawingsToTranslate=CacheData.roofsGeometriesInMetersForReportDrawingsToTranslate;

			distBearFact.undoPerspective = CacheData.undoPerspective;
			distBearFact.distanceOverZ = CacheData.perspectiveDistanceOverZ;
			distBearFact.bearing = CacheData.perspectiveBearing;

			wallsReducePerspectiveObjects = CacheData.perspectiveSideWalls;

			drawAllPolygons();
			showAllRoofs();
		}
		if(CacheData.forbiddenAreasOptions.size()>0){
			forbiddenAreaOptions=CacheData.forbiddenAreasOptions;
			forbiddenAreas=CacheData.forbiddenAreas;
			triangulatedRoof = CacheData.triangulatedRoof;
			forbiddenAreasHeight = CacheData.forbiddenAreasHeight;
			drawAllForbiddenPolygons();
		}
	}

	private void hideLayers(){
		((ScrollView) findViewById(R.id.maps_localization_gps_layer)).setVisibility(View.INVISIBLE);
		((ScrollView) findViewById(R.id.maps_localization_draw_roof_layer)).setVisibility(View.INVISIBLE);
		((ScrollView) findViewById(R.id.maps_localization_draw_chamney_layer)).setVisibility(View.INVISIBLE);
	}

	/**
	 * Shows one of three toolbars: 0 for position, 1 for roof drawing and 2 for forbidden areas;
	 * other values wrap modulo 3.
	 */
	private void show_menu(int menuIndex){
		hideLayers();
		switch(menuIndex % 3){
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
	 * Reflects lookingForGPSLocation in the button's background and icon.
	 */
	private void toggleGPSbutton(){
		ImageButton gpsButton = (ImageButton) findViewById(R.id.map_localization_get_GPS_localization);
		if(lookingForGPSLocation){
			gpsButton.setBackgroundColor(ContextCompat.getColor(cont, R.color.pure_white));
			gpsButton.setImageResource(R.drawable.gps);
		}
		else{
			gpsButton.setBackgroundColor(ContextCompat.getColor(cont, R.color.transparent));
			gpsButton.setImageResource(R.drawable.gps_white);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			case FINE_LOCATION_REQUEST_CODE:
			    // Both request sites list coarse location first, so grantResults[0] is the
			    // coarse-location answer; the permission is then checked again before updates
			    // start.
			    if (grantResults.length > 0
			            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					if (ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
							ActivityCompat.checkSelfPermission(cont, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
						return;
					}

			        lookingForGPSLocation = true;
			        toggleGPSbutton();

			        createLocationCallback();
                    startLocationUpdates();

			    } else {
			        // error because permission was denied
			        ((TextView) findViewById(R.id.GPSLocalizationTextView1)).setText(res.getString(R.string.GPS_no_permissions_granted));
			    }
			    return;
			case COARSE_LOCATION_REQUEST_CODE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){// permission was granted
					/* doNothing, only used for getting the permission */
				}
				else{// error because permission was denied
					((TextView) findViewById(R.id.GPSLocalizationTextView1)).setText(res.getString(R.string.GPS_no_permissions_granted));
				}
				return;
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
        // Updates start only when the user accepted the settings change in the dialog opened by
        // enableGPSSettings.
        if (requestCode == REQUEST_CHECK_SETTINGS && resultCode == RESULT_OK) {
            // All required changes were successfully made
            createLocationCallback();
            startLocationUpdates();
        }
    }


	/**
	 * Places a marker titled with the altitude of the corner at currentCornerIndex, replacing the
	 * previous one, and returns that corner.
	 */
	RoofCorner editRoofCorner(RoofObject roofCorners){
		RoofCorner currentCorner=roofCorners.getList().get(currentCornerIndex);
		LatLng position = currentCorner.getPos();
		options=new MarkerOptions().anchor(0.5f,1.0f).position(position).title("altitude:"+Double.toString(currentCorner.getAltitude())).draggable(false);
		if(currentMarker!=null)currentMarker.remove();
		currentMarker = map.addMarker(options);
		return currentCorner;
	}

	void forbiddenAreaPutMarker(int indexOfAreaToShow){
		//marker goes to the mean position of the area corners
		double latitude=0;
		double longitude=0;
		for(int i=0; i<forbiddenAreas.get(indexOfAreaToShow).howManyCorners(); i++){
			LatLng pos = forbiddenAreas.get(indexOfAreaToShow).getList().get(i).getPos();
			latitude += pos.latitude;
			longitude +=pos.longitude;
		}
		latitude=latitude/forbiddenAreas.get(indexOfAreaToShow).howManyCorners();
		longitude=longitude/forbiddenAreas.get(indexOfAreaToShow).howManyCorners();
		LatLng centerOfMassPosition = new LatLng(latitude, longitude);

		options=new MarkerOptions().anchor(0.5f,1.0f).position(centerOfMassPosition).draggable(false);
		if(currentMarker!=null)currentMarker.remove();
		currentMarker = map.addMarker(options);
	}

	/**
	 * distanceOverZ is metres of horizontal shift per metre of height and bearing is in degrees
	 * from SphericalUtil.computeHeading; undoPerspective tells whether the correction is applied.
	 */
	private class perspectiveDistanceBearingFactor{
		double distanceOverZ;
		double bearing;
		boolean undoPerspective = false;
	}

	/**
	 * Takes a map snapshot and shows it in the zoomable view with linear pixel coefficients:
	 * longitude = c0 + x·c1 and latitude = c2 + y·c3. For example, a 1080-pixel width spanning
	 * 0.001 degrees of longitude gives c1 of about 9.26e-7 degrees per pixel. The view and the
	 * button overlay are then brought in front of the map.
	 */
	private void zoomTwice(final boolean initial){//enables zooming further after a snapshot of the map is taken and made into bitmap

		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
			Bitmap bitmap;

			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				blockZoomableMapShowing=true;
				VisibleRegion vglob = map.getProjection().getVisibleRegion();
				LatLng fLeft=vglob.farLeft;
				LatLng fRight=vglob.farRight;
				LatLng nLeft=vglob.nearLeft;
				LatLng nRight=vglob.nearRight;

				double[] positionCoefficients=new double[4];
				positionCoefficients[0]=vglob.farLeft.longitude;
				positionCoefficients[1]=(vglob.farRight.longitude-vglob.farLeft.longitude)/phoneWidth;
				positionCoefficients[2]=vglob.farLeft.latitude;
				positionCoefficients[3]=(vglob.nearLeft.latitude-vglob.farLeft.latitude)/phoneHeight;

				// initial is passed as initZoom before the image is set and is switched off
				// afterwards.
				bitmap=snapshot;

				ZoomableImageView currentImageView = ((ZoomableImageView) findViewById(R.id.map_localization_zoom_extend));
				currentImageView.setPhoneSize(phoneWidth, phoneHeight);
				currentImageView.setPixelsTopositionCoefficients(positionCoefficients);
				currentImageView.initZoom=initial;
				currentImageView.setxPathOffset(0);
				currentImageView.setyPathOffset(0);

				currentImageView.setImageBitmap(bitmap);

				currentImageView.bringToFront();
                ((LinearLayout) findViewById(R.id.maksymalsize)).bringToFront();

				zoomableIsInFront=true;
				currentImageView.initZoom=false;

				// Outlines are drawn on the snapshot only while the perspective tool is active.
				if(currentImageView.reducePerspectiveFingerMove){
					currentImageView.drawRoofPolygons(roof, roofsInMetersForReportDrawingss, false);
				}
			}
		};
		map.snapshot(callback);
	}

	/**
	 * Recomputes the same pixel-to-lat/lng coefficients as zoomTwice from the current camera
	 * without taking a new snapshot.
	 */
	void resetZoomableImageViewLatLngCoordinates(){
		VisibleRegion vglob = map.getProjection().getVisibleRegion();
		LatLng fLeft=vglob.farLeft;
		LatLng fRight=vglob.farRight;
		LatLng nLeft=vglob.nearLeft;
		LatLng nRight=vglob.nearRight;

		double[] positionCoefficients=new double[4];
		positionCoefficients[0]=vglob.farLeft.longitude;
		positionCoefficients[1]=(vglob.farRight.longitude-vglob.farLeft.longitude)/phoneWidth;
		positionCoefficients[2]=vglob.farLeft.latitude;
		positionCoefficients[3]=(vglob.nearLeft.latitude-vglob.farLeft.latitude)/phoneHeight;

		ZoomableImageView currentImageView = ((ZoomableImageView) findViewById(R.id.map_localization_zoom_extend));
		currentImageView.setPhoneSize(phoneWidth, phoneHeight);
		currentImageView.setPixelsTopositionCoefficients(positionCoefficients);
	}

	/**
	 * Takes two snapshots per call: with readyToSnapshot false, the first sets it and asks again,
	 * and the second clears it and stops. This leaves the flag false for the next call.
	 */
	void refreshBitmap(){
		GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
			Bitmap bitmap;
			@Override
			public void onSnapshotReady(Bitmap snapshot) {
				bitmap=snapshot;
				ZoomableImageView currentImageView=((ZoomableImageView)findViewById(R.id.map_localization_zoom_extend));
				currentImageView.initZoom=false;
				currentImageView.setImageBitmap(bitmap);
				if(readyToSnapshot){
					readyToSnapshot=false;
				}
				else{
					readyToSnapshot=true;
					refreshBitmap();
				}
			}
		};
		map.snapshot(callback);
	}
			
	/**
	 * Lays the view out at the given size and draws its background, or white when it has none,
	 * followed by the view into a new ARGB bitmap.
	 */
	private Bitmap loadBitmapFromView(View v, int width, int height) {
	    Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas c = new Canvas(b);
	    v.layout(0,0,width,height);
	    Drawable bgDrawable =v.getBackground();
	    if (bgDrawable!=null) 
	        bgDrawable.draw(c);
	    else 
                c.drawColor(Color.WHITE);
	    v.draw(c);
	    return b;
	}
	/**
	 * The argument becomes the zoomable view's initZoom flag through zoomTwice.
	 */
	private void exchangeMapForMoreZooming(boolean ToShowEntireRoofOrForbiddenArea){
			zoomTwice(ToShowEntireRoofOrForbiddenArea);
	}
	/**
	 * previousZoom is an offset below maximum zoom: 0 keeps the current zoom and a positive value
	 * animates to the maximum minus that value. The map container is brought to the front with the
	 * button overlay above it, and the zoomable view's flags are cleared.
	 */
	void bringMapBack(float previousZoom){
		blockZoomableMapShowing = false;
		zoomableIsInFront=false;
		map.getUiSettings().setZoomGesturesEnabled(true);
		if(previousZoom > 0) {
			CameraUpdate zoom=CameraUpdateFactory.zoomTo(map.getMaxZoomLevel() - previousZoom);
			map.animateCamera(zoom);
		}
		((LinearLayout)findViewById(R.id.mapContainer)).bringToFront();
		((LinearLayout)findViewById(R.id.maksymalsize)).bringToFront();
		ZoomableImageView zoomableImageView=(ZoomableImageView)findViewById(R.id.map_localization_zoom_extend);
		zoomableImageView.initZoom=false;
		zoomableImageView.reducePerspectiveFingerMove=false;

	}

/**
 * Fits the camera to all forbidden areas, with the box grown asymmetrically. The northern edge
 * stays, the southern edge moves down by two box heights, the eastern edge out by one width and
 * the western edge by two widths. A 1×1 box therefore becomes 3 high and 4 wide, with 20 px
 * padding. The block flag stops this animation from triggering the snapshot swap.
 */
void showForbiddenAreas(){
	if(forbiddenAreas.size()==0){
		return;
	}
	blockZoomableMapShowing=true;
	Iterator<RoofObject> allForbiddenAreas = forbiddenAreas.iterator();
	LatLngBounds.Builder builder = new LatLngBounds.Builder();
	while(allForbiddenAreas.hasNext()) {
		RoofObject currentForbiddenArea = allForbiddenAreas.next();
		Iterator<RoofCorner> allcornersofalbiddenArea = currentForbiddenArea.getList().iterator();
		while(allcornersofalbiddenArea.hasNext()){
			RoofCorner rc = allcornersofalbiddenArea.next();
			builder.include(rc.getPos());
		}
	}
	LatLngBounds bounds = builder.build();
	double latitudeDelta = bounds.northeast.latitude-bounds.southwest.latitude;
	double longitudeDelta = bounds.northeast.longitude-bounds.southwest.longitude;
	double northeastLatitude = bounds.northeast.latitude;
	double northeastLongitude = bounds.northeast.longitude + longitudeDelta;
	double southwestLatitude = bounds.southwest.latitude - 2*latitudeDelta;
	double southwestLongitude = bounds.southwest.longitude - 2*longitudeDelta;
	LatLng southwest=new LatLng(southwestLatitude, southwestLongitude);
	LatLng northeast=new LatLng(northeastLatitude, northeastLongitude);
	LatLngBounds.Builder constraintsBuild = new LatLngBounds.Builder();
	constraintsBuild.include(northeast);
	constraintsBuild.include(southwest);
	LatLngBounds updatedBounds = constraintsBuild.build();
	CameraUpdate camUpd = CameraUpdateFactory.newLatLngBounds(updatedBounds, 20);
	map.animateCamera(camUpd);
}
	/**
	 * Same growing rule as showForbiddenAreas for one roof; the roof needs at least one corner,
	 * because LatLngBounds.Builder.build throws when nothing was included.
	 */
	void showEntireRoof(RoofObject tempRoof){
		blockZoomableMapShowing=true;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		Iterator<RoofCorner> allcornersofcurrentRoof = tempRoof.getList().iterator();
		while(allcornersofcurrentRoof.hasNext()){
			RoofCorner rc = allcornersofcurrentRoof.next();
			builder.include(rc.getPos());
		}
		LatLngBounds bounds = builder.build();
		double latitudeDelta = bounds.northeast.latitude-bounds.southwest.latitude;
		double longitudeDelta = bounds.northeast.longitude-bounds.southwest.longitude;
		double northeastLatitude = bounds.northeast.latitude;
		double northeastLongitude = bounds.northeast.longitude + longitudeDelta;
		double southwestLatitude = bounds.southwest.latitude - 2*latitudeDelta;
		double southwestLongitude = bounds.southwest.longitude - 2*longitudeDelta;
		LatLng southwest=new LatLng(southwestLatitude, southwestLongitude);
		LatLng northeast=new LatLng(northeastLatitude, northeastLongitude);
		LatLngBounds.Builder constraintsBuild = new LatLngBounds.Builder();
		constraintsBuild.include(northeast);
		constraintsBuild.include(southwest);
		LatLngBounds updatedBounds = constraintsBuild.build();
		CameraUpdate camUpd = CameraUpdateFactory.newLatLngBounds(updatedBounds, 20);
		map.animateCamera(camUpd);
	}
/**
 * Centres on the middle of all roof corners at one level below maximum zoom instead of fitting the
 * bounds.
 */
public void showAllRoofs(){
	LatLngBounds.Builder builder = new LatLngBounds.Builder();
	Iterator<RoofObject> currentRoofIterator = roof.iterator();
	while(currentRoofIterator.hasNext()) {
		RoofObject currentRoof = currentRoofIterator.next();
		Iterator<RoofCorner> allcornersofcurrentRoofIterator = currentRoof.getList().iterator();
		while(allcornersofcurrentRoofIterator.hasNext()){
			RoofCorner rc = allcornersofcurrentRoofIterator.next();
			builder.include(rc.getPos());
		}
	}
	LatLngBounds bounds = builder.build();
	int width = getResources().getDisplayMetrics().widthPixels;
	int height = getResources().getDisplayMetrics().heightPixels;
	CameraUpdate camUpd = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), map.getMaxZoomLevel()-1);
	map.animateCamera(camUpd);
}
	/**
	 * Edits the altitudes of the roof at currentRoofIndex in a full-screen dialog. "Next" stores
	 * the typed altitude and moves to the following corner. "Finish" converts the roof to metres,
	 * fits its plane and inserts the results into the parallel lists. The camera then moves to the
	 * next roof, and onCameraIdle opens the next dialog there.
	 */
	public void showEditRoofAltitudeDialog() {

		bringMapBack(0);
		isCurrentRoofFlat = false;
		currentCornerIndex = 0;
		final Dialog dialog = new Dialog(MapsLocalization.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.maps_localization_roof_corner_infowindow);

		final Button nextRoofCornerButton = (Button) dialog.findViewById(R.id.roof_corner_info_window_next_button);
		final TextView corners_left_to_click_textview = (TextView) dialog.findViewById(R.id.roof_corner_info_window_textview);
		final Button finishDrawingRoofButton = (Button) dialog.findViewById(R.id.roof_corner_info_window_finish_button);
		final EditText editText = (EditText) dialog.findViewById(R.id.password_field);

		// The field is prefilled only for a corner whose altitude was entered, marked by
		// getDefinesRoofOrientation.
		if(roof.get(currentRoofIndex).getList().get(currentCornerIndex).getDefinesRoofOrientation()){
			editText.setText(Double.toString(roof.get(currentRoofIndex).getList().get(currentCornerIndex).getAltitude()));

		}
		editRoofCorner(roof.get(currentRoofIndex));


		finishDrawingRoofButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = editText.getText().toString();
				// An empty or non-numeric entry leaves the corner as it was; the geometry is still
				// built from the altitudes already entered.
				if (value.length() != 0 && isParsableNumber(value)) {
					double alt = Double.parseDouble(value);
					RoofCorner roofCorner = roof.get(currentRoofIndex).getList().get(currentCornerIndex);
					roofCorner.setAltitude(alt);
					roofCorner.setDefinesRoofOrientation(true);
					roof.get(currentRoofIndex).getList().set(currentCornerIndex, roofCorner);
				}
				currentRoofGeometryInMeters = getRoofGeometryInMeters(roof.get(currentRoofIndex));
				// add at currentRoofIndex appends, because onCameraIdle set the index to the
				// number of fitted roofs; the lists must therefore all have that same length.
				roofsInMeters.add(currentRoofIndex, currentRoofGeometryInMeters);
				PlaneFit roofPlaneFit = new PlaneFit(currentRoofGeometryInMeters, isCurrentRoofFlat);
				vector3D pointingVect = roofPlaneFit.getRoofPointingVector();
				roofsPointingsVects.add(currentRoofIndex, pointingVect);
				roofsABCDsToTranslate.add(currentRoofIndex, roofPlaneFit.getRoofABCDvalues());//getting roof position ABCD

				currentRoofGeometryInMetersForReportDrawing = getRoofGeometryInMetersForReportDrawing(roof.get(currentRoofIndex), roofPlaneFit);
				roofsInMetersForReportDrawingsToTranslate.add(currentRoofIndex, currentRoofGeometryInMetersForReportDrawing);// now save the corner list for use in report drawings
				// An empty placeholder; translateRoofDrawings fills it, and its presence marks
				// this roof as fitted for onCameraIdle.
				roofsInMetersForReportDrawingss.add(currentRoofIndex, new ArrayList<vector3D>());
				// Horizontal map area divided by the z of the pointing vector gives the sloped
				// area; for example, 50 m² with z 0.866 gives about 57.7 m².
				double area = SphericalUtil.computeArea(roof.get(currentRoofIndex).getLatLngPath())/(double)pointingVect.z;
				roofsAreas.add(currentRoofIndex, area);

				ArrayList<vector3D> temp_scannedHorizon = new ArrayList<vector3D>();
				CacheData.scannedHorizonVectors.clear();
				CacheData.scannedHorizonVectors.add(temp_scannedHorizon);

				CacheData.isAnyRoofDrawn = true;
				if(currentMarker!=null)currentMarker.remove();//finally remove the marker for the next roof
				currentRoofIndex++;
				dialog.dismiss();
				if (currentRoofIndex < roof.size()){
					showEntireRoof(roof.get(currentRoofIndex));
				}
			}
		});


		nextRoofCornerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String value = editText.getText().toString();
				if(value.length()!=0 && isParsableNumber(value)) {
					double alt = Double.parseDouble(value);
					RoofCorner roofCorner =roof.get(currentRoofIndex).getList().get(currentCornerIndex);
					roofCorner.setAltitude(alt);
					roofCorner.setDefinesRoofOrientation(true);
					roof.get(currentRoofIndex).getList().set(currentCornerIndex, roofCorner);
					// Corner 0 is also written into the last list entry so the closing entry
					// matches the first corner.
					if(currentCornerIndex==0){
						int numberOfPoints=roof.get(currentRoofIndex).getList().size();
						roof.get(currentRoofIndex).getList().set(numberOfPoints-1, roofCorner);
					}
				}
				//corner changes here
				currentCornerIndex = (currentCornerIndex+1)%roof.get(currentRoofIndex).howManyCorners();
				editRoofCorner(roof.get(currentRoofIndex));
				RoofCorner roofCorner=roof.get(currentRoofIndex).getList().get(currentCornerIndex);
				if(roofCorner.getDefinesRoofOrientation()){
					editText.setText(Double.toString(roofCorner.getAltitude()));
				}
				else{
					editText.setText("");
				}
				// The finish button appears once altsMissingForTilt reports nothing missing for
				// the chosen roof type.
				int altsMissing = roof.get(currentRoofIndex).altsMissingForTilt(isCurrentRoofFlat);
				if (altsMissing>0) {

					corners_left_to_click_textview.setText(Integer.toString(altsMissing) + res.getString(R.string.more_corners));
				}
				else {
					finishDrawingRoofButton.setVisibility(View.VISIBLE);//onClick(clicking) of this button finishes the drawing
					corners_left_to_click_textview.setText(res.getString(R.string.add_extra_corners));
				}
			}
		});

			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode,
									 KeyEvent event) {
					// Back finishes the roof as well. If altitudes are still missing, the roof is
					// treated as flat and the current corner gets altitude 1. It is then fitted as
					// in "Finish", but currentRoofIndex is not advanced and no camera move is
					// started.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						int altsMissing = roof.get(currentRoofIndex).altsMissingForTilt(isCurrentRoofFlat);
						if(altsMissing>0) {
							isCurrentRoofFlat = true;
							RoofCorner roofCorner =roof.get(currentRoofIndex).getList().get(currentCornerIndex);
							roofCorner.setAltitude(1d);
							roofCorner.setDefinesRoofOrientation(true);
							roof.get(currentRoofIndex).getList().set(currentCornerIndex, roofCorner);
							if(currentCornerIndex==0){
							int numberOfPoints=roof.get(currentRoofIndex).getList().size();
							roof.get(currentRoofIndex).getList().set(numberOfPoints-1, roofCorner);
							}
						}

						currentRoofGeometryInMeters = getRoofGeometryInMeters(roof.get(currentRoofIndex));
						roofsInMeters.add(currentRoofIndex, currentRoofGeometryInMeters);
						PlaneFit roofPlaneFit = new PlaneFit(currentRoofGeometryInMeters, isCurrentRoofFlat);
						vector3D pointingVect = roofPlaneFit.getRoofPointingVector();
						roofsPointingsVects.add(currentRoofIndex, pointingVect);
						roofsABCDsToTranslate.add(currentRoofIndex, roofPlaneFit.getRoofABCDvalues());

						currentRoofGeometryInMetersForReportDrawing = getRoofGeometryInMetersForReportDrawing(roof.get(currentRoofIndex), roofPlaneFit);
						roofsInMetersForReportDrawingsToTranslate.add(currentRoofIndex, currentRoofGeometryInMetersForReportDrawing);// now save the corner list for use in report drawings
						roofsInMetersForReportDrawingss.add(currentRoofIndex, new ArrayList<vector3D>());
						double area = SphericalUtil.computeArea(roof.get(currentRoofIndex).getLatLngPath())/(double)pointingVect.z;
						roofsAreas.add(currentRoofIndex, area);
						ArrayList<vector3D> temp_scannedHorizon = new ArrayList<vector3D>();
						CacheData.scannedHorizonVectors.clear();
						CacheData.scannedHorizonVectors.add(temp_scannedHorizon);
						CacheData.isAnyRoofDrawn = true;
						if(currentMarker!=null)currentMarker.remove();//finally remove the marker for the next roof
						dialog.dismiss();
					}
					// Returning false leaves the key event unconsumed, so the dialog's own back
					// handling also runs.
					return false;
				}
			});

			RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.roof_corner_info_window_roof_type_radiogroup);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
					// Changing the roof type changes how many altitudes are required. Only the
					// flat case shows the finish button from here; the tilted case hides it while
					// altitudes are missing.
					case R.id.roof_corner_info_window_horizontal_roof_radio:
                        isCurrentRoofFlat = true;
						int flatMissing = roof.get(currentRoofIndex).altsMissingForTilt(isCurrentRoofFlat);
						if (flatMissing > 0) {
							corners_left_to_click_textview.setText(Integer.toString(flatMissing) + res.getString(R.string.more_corners));
						} else {
							corners_left_to_click_textview.setText(res.getString(R.string.add_extra_corners));
							finishDrawingRoofButton.setVisibility(View.VISIBLE);//onClick(clicking) of this button finishes the drawing
						}
						break;
					case R.id.roof_corner_info_window_tilted_roof_radio:
						isCurrentRoofFlat = false;
						int sloppingMissing = roof.get(currentRoofIndex).altsMissingForTilt(isCurrentRoofFlat);
						if (sloppingMissing >0) {
							corners_left_to_click_textview.setText(Integer.toString(sloppingMissing) + res.getString(R.string.more_corners));
							finishDrawingRoofButton.setVisibility(View.GONE);
						} else {
							corners_left_to_click_textview.setText(res.getString(R.string.add_extra_corners));
						}
						break;
					default:
						corners_left_to_click_textview.setText("default roof");
				}
			}
		});
			dialog.show();
	}

	
	/**
	 * Asks for each forbidden area's height in turn, with a marker on the area shown. The finish
	 * button appears only once every height is non-negative.
	 */
	public void showEditForbiddenAreaAltitudeDialog() {
	    final Dialog dialog = new Dialog(MapsLocalization.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);	    
	    dialog.setContentView(R.layout.maps_localization_forbidden_area_height_infor_window);
	    
	    final Button nextForbiddenAreaButton =  (Button) dialog.findViewById(R.id.forbidden_area_info_window_next_button);
	    final TextView corners_left_to_click_textview = (TextView) dialog.findViewById(R.id.forbidden_area_info_window_textview);	    
	    final Button finishDrawingForbiddenAreaButton = (Button) dialog.findViewById(R.id.forbidden_area_info_window_finish_button);
	    final EditText editText = (EditText) dialog.findViewById(R.id.password_field);

	    // Keeps the index in range after areas were added or finishing set it to the list size;
	    // with three areas, an index of 3 becomes 0.
	    forbiddenAreaIndex = forbiddenAreaIndex % forbiddenAreas.size();
		forbiddenAreaPutMarker(forbiddenAreaIndex);
		if(forbiddenAreasHeight.get(forbiddenAreaIndex)>=0){
			editText.setText(Float.toString(forbiddenAreasHeight.get(forbiddenAreaIndex)));

		}
	    
	    finishDrawingForbiddenAreaButton.setOnClickListener(new View.OnClickListener() {			
		    @Override
		    public void onClick(View v) {
		    	if(currentMarker!=null)currentMarker.remove();
		    	// Setting the index to the size makes the next opening start at area 0 after the
		    	// modulo. A camera within 0.2 of maximum zoom is pulled back to 0.5 below it.
		    	forbiddenAreaIndex = forbiddenAreasHeight.size();
		    	CameraPosition tempPos = map.getCameraPosition();
		    	if(tempPos.zoom>=map.getMaxZoomLevel()-0.2){
					CameraUpdate zoom=CameraUpdateFactory.zoomTo(map.getMaxZoomLevel() - 0.5f);
					map.animateCamera(zoom);
				}
        		dialog.dismiss();
		    }
		});
	    
	    nextForbiddenAreaButton.setOnClickListener(new View.OnClickListener() {	    	
		    @Override
		    public void onClick(View v) {
		    	String value = editText.getText().toString();
		    	// Invalid input keeps the old height; the index then advances and wraps over all
		    	// areas.
		    	if(value.length()!=0 && isParsableNumber(value)){
		    	Float alt = Float.parseFloat(value);
		    		forbiddenAreasHeight.set(forbiddenAreaIndex , alt);
		    	}
		    	forbiddenAreaIndex = (forbiddenAreaIndex+1)%forbiddenAreas.size();
				forbiddenAreaPutMarker(forbiddenAreaIndex);
				if(forbiddenAreasHeight.get(forbiddenAreaIndex)>=0){
					editText.setText(Float.toString(forbiddenAreasHeight.get(forbiddenAreaIndex)));
				}
				else editText.setText("");
		    	
		    	boolean allAltitudesGiven = true;
		    	for(int i=0;i < forbiddenAreasHeight.size();i++){
		    		if(forbiddenAreasHeight.get(i)<0){
		    			allAltitudesGiven = false;
		    			break;
		    		}
		    	}
		    	if(allAltitudesGiven){
		    		finishDrawingForbiddenAreaButton.setVisibility(View.VISIBLE);//onClick(clicking) of this button finishes the drawing
		    	}
		    }
		});	    
	    
	    dialog.setOnKeyListener(new Dialog.OnKeyListener() {			
			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					// Back turns every missing height into 0 so no area keeps the -1 marker.
					for(int i=0;i<forbiddenAreasHeight.size();i++){
						if(forbiddenAreasHeight.get(i)<0){
							forbiddenAreasHeight.set(i, 0f);
						}
					}
			        dialog.dismiss();
			    }
				return false;
			}
		});
	    
	    dialog.show();	    
	}	
	
	/**
	 * Converts corners that have an altitude into metres relative to corner 0: x = d·sin(heading)
	 * toward east, y = d·cos(heading) toward north, z = altitude. For example, a corner 10 m away
	 * at heading 90 gives (10, 0, z). The last list entry and corners without altitude are
	 * skipped, so the result may be shorter than the corner list.
	 */
	ArrayList<vector3D> getRoofGeometryInMeters(RoofObject roofObject){
		ArrayList<vector3D> roofGeometryInMeters = new ArrayList<vector3D>();

		List<RoofCorner> roofGeometryInLatLngs = roofObject.getList();
		
		for(int i = 0; i < roofGeometryInLatLngs.size()-1; i++){//-1 because the last index is same as the 0th
			if(roofGeometryInLatLngs.get(i).hasAltitude()){
				if(i==0) {
					roofGeometryInMeters.add( new vector3D(0.0f, 0.0f, (float)roofGeometryInLatLngs.get(0).getAltitude()));
				}
				else {
					double distance = SphericalUtil.computeDistanceBetween(roofGeometryInLatLngs.get(0).getPos(), roofGeometryInLatLngs.get(i).getPos());
					double angleAroundZ = SphericalUtil.computeHeading(roofGeometryInLatLngs.get(0).getPos(), roofGeometryInLatLngs.get(i).getPos());
					float x = (float) ( distance *Math.sin(unsignHeadingRad(angleAroundZ)));
					float y = (float) ( distance * Math.cos(unsignHeadingRad(angleAroundZ)));
					float z = (float) roofGeometryInLatLngs.get(i).getAltitude();
					roofGeometryInMeters.add( new vector3D(x, y, z) );
				}
			}
		}
	
		return roofGeometryInMeters;
	}
	
	/**
	 * Converts every corner except the last entry, altitude or not, and puts it onto the fitted
	 * plane with z = -(A·x + B·y + D)/C. For example, coefficients (0, 0, 1, -5) place all corners
	 * at z = 5. C must be non-zero.
	 */
	ArrayList<vector3D> getRoofGeometryInMetersForReportDrawing(RoofObject roofObject, PlaneFit plfts){
		ArrayList<vector3D> roofGeometryInMeters = new ArrayList<vector3D>();

		List<RoofCorner> roofGeometryInLatLngs = roofObject.getList();
		double[] abcd=plfts.getRoofABCDvalues();
		
		for(int i = 0; i < roofGeometryInLatLngs.size()-1; i++){//-1 because the last index is same as the 0th
			if(i==0) {
				double altitude=abcd[3]/abcd[2]*(-1.0);
				roofGeometryInMeters.add( new vector3D(0.0f, 0.0f, (float)altitude) );
			}
			else{
				double distance = SphericalUtil.computeDistanceBetween(roofGeometryInLatLngs.get(0).getPos(), roofGeometryInLatLngs.get(i).getPos());
				double angleAroundZ = SphericalUtil.computeHeading(roofGeometryInLatLngs.get(0).getPos(), roofGeometryInLatLngs.get(i).getPos());
				double xB= distance *Math.sin(unsignHeadingRad(angleAroundZ));
				double yB= distance * Math.cos(unsignHeadingRad(angleAroundZ));
				double zB=(double)(-1)*xB*(abcd[0]/abcd[2])-abcd[1]/abcd[2]*yB-abcd[3]/abcd[2];
				vector3D point = new vector3D( (float)xB,(float)yB,(float)zB);
				roofGeometryInMeters.add( point );
			}
		}	
		return roofGeometryInMeters;
	}

	/**
	 * Moves all roofs into one frame. Each corner is measured from the first corner of roof 0, and
	 * the lowest x and y found, capped at 0, are negated into totalTranslation so every coordinate
	 * becomes non-negative. Each roof is then shifted by its own first-corner offset plus that
	 * total. For example, if roof 1 starts 5 m west, total x is 5, roof 0 moves +5 and roof 1
	 * moves -5 + 5 = 0. Only roofs with a placeholder in roofsInMetersForReportDrawingss are
	 * translated, and the total translation is returned.
	 */
	vector3D translateRoofDrawings(){
		double xShiftPositive = 0;
		double yShiftPositive = 0;		
		for( int i=0 ; i < roof.size() ; i++ )
		{	for( int j=0 ; j<roof.get(i).getList().size()-1 ; j++ )
		{	if(i==0 && j ==0 ) continue;
			double distance = SphericalUtil.computeDistanceBetween(roof.get(0).getList().get(0).getPos(), roof.get(i).getList().get(j).getPos() );
			double angleAroundZ = SphericalUtil.computeHeading(roof.get(0).getList().get(0).getPos(), roof.get(i).getList().get(j).getPos());		
			double xOfCorner = distance * Math.sin(unsignHeadingRad(angleAroundZ));
			double yOfCorner = distance * Math.cos(unsignHeadingRad(angleAroundZ));		
			if( xOfCorner < xShiftPositive ){
				xShiftPositive = xOfCorner;				
			}
			if( yOfCorner < yShiftPositive ){
				yShiftPositive = yOfCorner;				
			}
		}
		}		
		vector3D totalTranslation = new vector3D( (float)xShiftPositive*(-1f) , (float)yShiftPositive*(-1f), 0 );
		vector3D translationForThisOne  = new vector3D();
		// Rebuilt from scratch on every call, so it always holds one plane per fitted roof in roof order.
		roofsABCDs.clear();
		for( int i=0 ; i < roofsInMetersForReportDrawingss.size() ; i ++){
			if(i==0){
				translationForThisOne  = new vector3D(0f,0f,0f);
				translationForThisOne = translationForThisOne.sum(totalTranslation);
			}
			else{
				double distance = SphericalUtil.computeDistanceBetween(roof.get(0).getList().get(0).getPos(), roof.get(i).getList().get(0).getPos() );
				double angleAroundZ = SphericalUtil.computeHeading(roof.get(0).getList().get(0).getPos(), roof.get(i).getList().get(0).getPos());		
				double xOfCorner = distance * Math.sin(unsignHeadingRad(angleAroundZ));
				double yOfCorner = distance * Math.cos(unsignHeadingRad(angleAroundZ));
				translationForThisOne  = new vector3D( (float)xOfCorner, (float)yOfCorner, 0 );
				translationForThisOne = translationForThisOne.sum(totalTranslation);
			}
			translateOneRoofDrawing( i, translationForThisOne);
			translateOneABCDset( i, translationForThisOne);
		}
		return totalTranslation;
	}
	/**
	 * Refills the existing list object in place, so any holder of that list sees the new
	 * coordinates.
	 */
	private void translateOneRoofDrawing(int roofIndex, vector3D translation){
		roofsInMetersForReportDrawingss.get(roofIndex).clear();
		for( int i=0 ; i < roofsInMetersForReportDrawingsToTranslate.get(roofIndex).size() ; i++ ){
			vector3D translatedCorner = (roofsInMetersForReportDrawingsToTranslate.get(roofIndex).get(i)).sum(translation);
			roofsInMetersForReportDrawingss.get(roofIndex).add( translatedCorner );
		}
	}
	/**
	 * Shifting a plane by (tx, ty) turns A(x − tx) + B(y − ty) + Cz + D = 0 into D' = D − A·tx −
	 * B·ty, with A, B and C unchanged. The result is appended, so calls must follow roof order
	 * after roofsABCDs was cleared.
	 */
	private void translateOneABCDset(int roofIndex, vector3D translation){
	double[] newABCD=new double[4];
	double A=roofsABCDsToTranslate.get(roofIndex)[0];
	double B=roofsABCDsToTranslate.get(roofIndex)[1];
	newABCD[0]=A;
	newABCD[1]=B;
	newABCD[2]=roofsABCDsToTranslate.get(roofIndex)[2];
	newABCD[3]=roofsABCDsToTranslate.get(roofIndex)[3]-A*translation.x-B*translation.y;
	roofsABCDs.add(newABCD);	
	}
	
	/**
	 * Converts each forbidden area, without its last entry, into shared-frame x and y and records
	 * for every corner the roof under it. It then attaches the area's height from the parallel
	 * list. Needs triangulatedRoof, which is built when forbidden-area drawing starts.
	 */
	private List<ForbiddenAreaXYmetersInGlobalFrame> translateForbiddenAreaDrawings(vector3D totalTranslation){
		List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenXYAreasInGlobalFrame = new ArrayList<ForbiddenAreaXYmetersInGlobalFrame>();
		vector3D translation  = new vector3D();
		for(int i = 0; i< forbiddenAreas.size(); i++){
			ForbiddenAreaXYmetersInGlobalFrame tempArea = new ForbiddenAreaXYmetersInGlobalFrame();
			for(int j = 0; j<forbiddenAreas.get(i).getList().size()-1; j++){
				double distance = SphericalUtil.computeDistanceBetween(roof.get(0).getList().get(0).getPos(), forbiddenAreas.get(i).getList().get(j).getPos() );
				double angleAroundZ = SphericalUtil.computeHeading(roof.get(0).getList().get(0).getPos(), forbiddenAreas.get(i).getList().get(j).getPos());		
				double xOfCorner = distance * Math.sin(unsignHeadingRad(angleAroundZ));
				double yOfCorner = distance * Math.cos(unsignHeadingRad(angleAroundZ));
				translation  = new vector3D( (float)xOfCorner, (float)yOfCorner, 0 );
				translation = translation.sum(totalTranslation);
				int roofPolygonIndexForCorner = whichPolyTouched(forbiddenAreas.get(i).getList().get(j).getPos(), triangulatedRoof, totalTranslation);
				tempArea.add(translation, roofPolygonIndexForCorner);
			}
			tempArea.setHeight(forbiddenAreasHeight.get(i));
			forbiddenXYAreasInGlobalFrame.add(tempArea);
		}
		return forbiddenXYAreasInGlobalFrame;
	}
	
	/**
	 * Shoelace formula on x and y only, so it returns the horizontal projected area; for example,
	 * the square (0,0), (2,0), (2,2), (0,2) sums to 8 and gives 4.
	 */
	double getAreaByGreensFunction(List<vector3D> polygon3DInMetersForReportDrawings){
	    int plsize=polygon3DInMetersForReportDrawings.size();
	    double polArea=0;
	    for(int q=0;q<plsize;){
	    	//shoelace formula implemented as a loop with neighbour-cycling index modulo polygon size
	        float q1=polygon3DInMetersForReportDrawings.get(q).x;
	        float q3=polygon3DInMetersForReportDrawings.get(q).y;
	        float q2=polygon3DInMetersForReportDrawings.get((++q)%plsize).y;
	        float q4=polygon3DInMetersForReportDrawings.get(q%plsize).x;

	        polArea = polArea + q1*q2 - q3*q4;
	     }
	    polArea=(polArea<0)? polArea*-1.0:polArea;
	    polArea/=2;
	    return polArea;
	}

	/**
	 * Accepts anything Double.parseDouble accepts, such as "1e3" or "NaN".
	 */
	static boolean isParsableNumber(String s){
		try{
			Double.parseDouble(s);
			return true;
		}
		catch(NumberFormatException e){
			return false;
		}
	}

	/**
	 * Builds the lean-free roofs and forbidden areas from the translated ones. With the correction
	 * on, each corner moves by distanceOverZ·z along the bearing. For example, 0.4 at bearing 90
	 * moves (3, 2, 10) to (7, 2, 10). Everything is then shifted so the smallest x and y are not
	 * negative, and planes and areas are refitted. With the correction off, the lists are plain
	 * copies. All five output lists are cleared first.
	 */
	void reducePerspectiveForBuilding(List<ForbiddenAreaXYmetersInGlobalFrame> forbiddenXYAreasInGlobalFrame){
		roofsInMetersForReportDrawingsNoPerspective.clear();
		roofsPointingsVectsNoPerspective.clear();
		roofsABCDsNoPerspective.clear();
		roofsAreasNoPerspective.clear();
		forbiddenXYAreasInGlobalFrameNoPerspective.clear();
		if(distBearFact.undoPerspective){
			double xShiftPositive = 0;
			double yShiftPositive = 0;
			for(int i = 0; i < roofsInMetersForReportDrawingss.size(); i++){
				ArrayList<vector3D> tempPoly = new ArrayList<vector3D>();
				for(int j = 0; j < roofsInMetersForReportDrawingss.get(i).size(); j++){
					//x+distance*z*sin(azimuth)
					double xPersShiftedCorner = roofsInMetersForReportDrawingss.get(i).get(j).x+(distBearFact.distanceOverZ*roofsInMetersForReportDrawingss.get(i).get(j).z)*Math.sin(unsignHeadingRad(distBearFact.bearing));
					//y+distance*z*cos(azimuth)
					double yPersShiftedCorner = roofsInMetersForReportDrawingss.get(i).get(j).y+(distBearFact.distanceOverZ*roofsInMetersForReportDrawingss.get(i).get(j).z)*Math.cos(unsignHeadingRad(distBearFact.bearing));
					double zPersShiftedCorner = roofsInMetersForReportDrawingss.get(i).get(j).z;
					if( xPersShiftedCorner < xShiftPositive ){
						xShiftPositive = xPersShiftedCorner;
					}
					if( yPersShiftedCorner < yShiftPositive ){
						yShiftPositive = yPersShiftedCorner;
					}
					vector3D tempCorner = new vector3D(xPersShiftedCorner, yPersShiftedCorner, zPersShiftedCorner);
					tempPoly.add(tempCorner);
				}
				roofsInMetersForReportDrawingsNoPerspective.add(tempPoly);
			}
			// The shift is only non-zero when a corner moved below 0, because both minima start at
			// 0.
			vector3D totalTranslation = new vector3D( -xShiftPositive , -yShiftPositive, 0.0 );
			for(int i = 0; i < roofsInMetersForReportDrawingsNoPerspective.size(); i++){
				for(int j = 0; j < roofsInMetersForReportDrawingsNoPerspective.get(i).size(); j++){
					roofsInMetersForReportDrawingsNoPerspective.get(i).set(j, roofsInMetersForReportDrawingsNoPerspective.get(i).get(j).sum(totalTranslation));
				}
			}
			for(int i = 0; i < roofsInMetersForReportDrawingsNoPerspective.size(); i++){
				// Corrected roofs are always fitted as sloped planes, whatever flat choice was
				// made in the altitude dialog.
				PlaneFit roofPlaneFit = new PlaneFit(roofsInMetersForReportDrawingsNoPerspective.get(i), false);
				vector3D pointingVect = roofPlaneFit.getRoofPointingVector();
				roofsPointingsVectsNoPerspective.add(pointingVect);
				roofsABCDsNoPerspective.add(roofPlaneFit.getRoofABCDvalues());
				double area = getAreaByGreensFunction(roofsInMetersForReportDrawingsNoPerspective.get(i))/(double)pointingVect.z;
				roofsAreasNoPerspective.add(area);
			}
			for(int i = 0; i < forbiddenXYAreasInGlobalFrame.size(); i++){
				forbiddenXYAreasInGlobalFrameNoPerspective.add(forbiddenXYAreasInGlobalFrame.get(i).newInstanceWithCorrectedPerspective(distBearFact.distanceOverZ, distBearFact.bearing, 0, roofsABCDs, totalTranslation));
			}
		}
		else{
			for(int i=0; i < roofsInMetersForReportDrawingss.size(); i++){
				roofsPointingsVectsNoPerspective.add(new vector3D(roofsPointingsVects.get(i)));
				roofsABCDsNoPerspective.add(roofsABCDs.get(i));
				roofsAreasNoPerspective.add(roofsAreas.get(i));
				ArrayList<vector3D> tempPoly = new ArrayList<vector3D>();
				for(int j = 0; j < roofsInMetersForReportDrawingss.get(i).size(); j++){
					tempPoly.add(new vector3D(roofsInMetersForReportDrawingss.get(i).get(j)));
				}
				roofsInMetersForReportDrawingsNoPerspective.add(tempPoly);
			}
			for(int i = 0; i < forbiddenXYAreasInGlobalFrame.size(); i++){
				forbiddenXYAreasInGlobalFrameNoPerspective.add(forbiddenXYAreasInGlobalFrame.get(i));
			}
		}
	}
	/**
	 * Turns the angle from getDegPhi into the heading expected by computeOffset: angles outside
	 * 0..270 are moved down by 360, then heading = 90 − angle. For example, 0 gives 90, 90 gives 0
	 * and 300 gives 150.
	 */
	double headingFromDegPhi(double degPhi){
		if(!(degPhi >=0 && degPhi <=270)) degPhi = degPhi - 360; 					
		double heading = ( degPhi - 90 )*(-1);
		return heading;
	}
	/**
	 * Maps a heading from computeHeading (−180..180) to 0..360 before converting to radians; for
	 * example, −90 becomes 270, about 4.712 rad.
	 */
	double unsignHeadingRad(double heading){
		if(heading<0) heading=heading+360;
		double headingRad = heading * Math.PI/180;	
		return headingRad;
	}
	/**
	 * Converts the position into the shared frame at z = 0 and casts a 200 m segment straight up
	 * through every roof triangle. It returns the first roof index whose triangle is crossed, or
	 * -1. Requires at least one roof and a non-null triangle list.
	 */
	private int whichPolyTouched(LatLng pos, List<ArrayList<ArrayList<vector3D>>> triangulatedRoof, vector3D totalTranslation){
		
		double distance = SphericalUtil.computeDistanceBetween(roof.get(0).getList().get(0).getPos(), pos);
		double angleAroundZ = SphericalUtil.computeHeading(roof.get(0).getList().get(0).getPos(), pos);
		double xOfCorner = distance * Math.sin(unsignHeadingRad(angleAroundZ));
		double yOfCorner = distance * Math.cos(unsignHeadingRad(angleAroundZ));
		vector3D translation  = new vector3D( (float)xOfCorner, (float)yOfCorner, 0 ).sum(totalTranslation);		
		
		for(int i=0; i<triangulatedRoof.size();i++){
			for(int j = 0; j < triangulatedRoof.get(i).size(); j++){
				vector3D vector0 = new vector3D(0f,0f,1f);
				boolean itstrue = insideTriangle3D(translation, vector0, triangulatedRoof.get(i).get(j));
				if(itstrue){
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Besides triangulating each translated roof with TriangulateGLUT, this updates toGlobalFrame
	 * and the translated geometry through translateRoofDrawings.
	 */
	private List<ArrayList<ArrayList<vector3D>>> prepareWhichPolyTouchedDetection(){		
		toGlobalFrame = translateRoofDrawings();
		List<ArrayList<ArrayList<vector3D>>> triangulatedRoof = new ArrayList<ArrayList<ArrayList<vector3D>>>();
		for(int i=0; i < roofsInMetersForReportDrawingss.size() ; i ++ ){
			triangulatedRoof.add( (new TriangulateGLUT(roofsInMetersForReportDrawingss.get(i))).getTrianglesVectors() );
		}
		return triangulatedRoof;
	}
	/**
	 * Tests whether the segment from vectorX to vectorX + 200·vector0 crosses the triangle, with
	 * coordinates taken relative to corner 1. Triangles whose edge cross product is below 0.01 are
	 * rejected. A crossing needs the two ends on opposite sides of the plane, so an end lying
	 * exactly on the plane does not count. The crossing point's plane parameters are solved from
	 * the dot products, and the point is inside when all three parameters are non-negative.
	 */
	private boolean insideTriangle3D(vector3D vectorX, vector3D vector0, List<vector3D> triangle){
	    vector3D u = triangle.get(0).subtract(triangle.get(1));//(is parallel to poly plane)
	    vector3D v = triangle.get(2).subtract(triangle.get(1));
	    vector3D w = triangle.get(2).subtract(triangle.get(0));//(w not needed)   
		
		vector3D testBool1 = u.vectorProduct(v); 
		if(testBool1.absoluteValue() < 0.01){
			return false;//if poly lays in one line, return false
		}
		vector3D n = testBool1.normuj();
		vector3D f=vectorX.subtract(triangle.get(1));
		vector3D r=vectorX.sum( (vector0.mult(200.0f)) ).subtract( triangle.get(1) );// setting linePoint far enough to have
			// it beyond any polygon surface
		
		float uDotU = u.scalarProduct(u);
		float vDotV = v.scalarProduct(v);
		float uDotV = u.scalarProduct(v);
		float determined = uDotV*uDotV - uDotU * vDotV;

		float n0 = f.scalarProduct(n);
		float n1 = r.scalarProduct(n);
		
		if (n0*n1<0){//segment from f to r crosses the triangle plane
			vector3D I = f.sum( r.subtract(f).mult(n0/(n0-n1)) );//crossing point, relative to triangle corner 1
			float iDotU = I.scalarProduct(u);
			float iDotV = I.scalarProduct(v);
			float rI = (uDotV*iDotV - vDotV*iDotU ) / determined ;//rI is the r parameter for point inside the triangle plane
			float sI = (uDotV*iDotU - uDotU*iDotV ) / determined ;//sI is the s parameter for point inside the triangle plane
			float tI = (1 - rI - sI) ;//tI is the t parameter for point inside the triangle plane	
			if (tI >= 0.0f && rI >= 0.0f && sI >= 0.0f) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Entry point for taps made on the zoomable snapshot, handled like onMapClick. In addition, a
	 * position of (Double.MAX_VALUE, Double.MAX_VALUE) sets yourposition to null, and the snapshot
	 * is refreshed afterwards so it shows the change.
	 */
	void passClickFromZoomable(LatLng latlng){
		if(!drawingAreas) {
			if(drawingForbiddenAreas){
				int polIndex = whichPolyTouched(latlng, triangulatedRoof, toGlobalFrame);
				
				RoofCorner currentForbiddenCorner = new RoofCorner(latlng, 1);
				if(currentForbiddenAreaObject.getList().size()<1){//this is the first point, put the red dot
					point0 = latlng;
					polIndex0 = polIndex;
						currentForbiddenAreaObject.add(currentForbiddenCorner);
						currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(latlng, toGlobalFrame));
						drawCurrentForbiddenPolygon(currentForbiddenAreaObject);
				}
				else{//this is a polygon
					if(polIndex < 0 && polIndex0 < 0){//no polygon was touched
						currentForbiddenAreaObject.add(currentForbiddenCorner);	
						currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(latlng, toGlobalFrame));
					}
					else{//polygon touched
						vector3D polyDownhill = new vector3D();
						currentForbiddenAreaInMeters.add(touchToGlobalReferenceFrameInMeters(latlng, toGlobalFrame));
						if(polIndex0>=0){
							polyDownhill=(getDownhill(polIndex0));
						}
						else{
							if(polIndex >= 0){
								polyDownhill = (getDownhill(polIndex));
								polIndex0 = polIndex;
							}
						}
						List<vector3D> rectPoly = makeForbiddenPolygonRectangle(polyDownhill, currentForbiddenAreaInMeters);
						List<LatLng> rectPolyLatLng = makeForbiddenRectangleForMap(point0, rectPoly);
						currentForbiddenAreaObject.getList().clear();							
						for(int i=0;i<rectPolyLatLng.size();i++){
							RoofCorner currentForbiddenCorner1 = new RoofCorner(rectPolyLatLng.get(i), 1);
							currentForbiddenAreaObject.add(currentForbiddenCorner1);	
						}
					}
					drawCurrentForbiddenPolygon(currentForbiddenAreaObject);
				}
			}
			else if(redducingPerspective){
				reducePerspectiveMapClicksEventHandler2(latlng);
			}
			else{
				if(latlng.latitude==Double.MAX_VALUE && latlng.longitude==Double.MAX_VALUE){
						yourposition=null;
					}
				else yourposition=latlng;
				CacheData.countryCode="";
				
				if(options==null) {
					options=new MarkerOptions().anchor(0.5f,1.0f).position(latlng).draggable(false);
					positionMarker = map.addMarker(options);
				}
				else {
					options.position(latlng);
					if(positionMarker!=null)positionMarker.remove();							
					positionMarker=map.addMarker(options);						 
				}
	
				//write position in textview
				String latLongString;
				latLongString = res.getString(R.string.Maps_localization_latitude) + Double.toString(yourposition.latitude) + "\n" +	res.getString(R.string.Maps_localization_longitude) + Double.toString(yourposition.longitude);
				TextView GPSLocalizationtextview =( (TextView) findViewById(R.id.GPSLocalizationTextView1) );
				GPSLocalizationtextview.setText(res.getString(R.string.Maps_localization_yourLocationPositionIs) + "\n" + latLongString );	    	    
			}	
		}
		else{
			boolean isItExtendingCurrentRoof = addNearesPoint(latlng);
			if(!isItExtendingCurrentRoof) {
				RoofCorner temp = new RoofCorner(latlng,10);//alt 10 = must be defined
				int currentCornersListSize = currentRoofObject.howManyCorners();
				if(currentCornersListSize> 0){
					if(SphericalUtil.computeDistanceBetween(currentRoofObject.getList().get(currentCornersListSize - 1).getPos(),latlng) > 0.2) {
						currentRoofObject.add(temp);
					}
				}
				else{
					currentRoofObject.add(temp);
				}
			}
			
			drawCurrentPolygon(currentRoofObject);
		}	
		refreshBitmap();
	}

	/**
	 * Moves every corner of roof i by distanceBetweenPolygons along pointing vector i; for
	 * example, (0, 0, 1) and 0.05 raise each corner by 0.05 in z. The two lists must match in
	 * length.
	 */
	List<ArrayList<vector3D>> uplift(List<ArrayList<vector3D>> corners, List<vector3D> pointingVectors, float distanceBetweenPolygons){
		List<ArrayList<vector3D>> uplifted = new ArrayList<ArrayList<vector3D>>();
		for(int i = 0; i < corners.size(); i++){
			vector3D step = pointingVectors.get(i).mult(distanceBetweenPolygons);
			ArrayList<vector3D> subCorners = new ArrayList<vector3D>();
			for(int j = 0; j < corners.get(i).size(); j++){
				vector3D corner = corners.get(i).get(j).sum(step);
				subCorners.add(corner);
			}
			uplifted.add(subCorners);
		}
		return uplifted;
	}
	/**
	 * Offsets each plane by distance along its normal toward positive z. D − |n|·d is used when C
	 * > 0 and D + |n|·d otherwise. For example, (0, 0, 1, -5) with 0.05 becomes D = -5.05, the
	 * plane z = 5.05.
	 */
	List<double[]> upliftABCD(List<double[]> abcds, double distance){
		List<double[]> upliftedABC = new ArrayList<double[]>();
		for(int i = 0; i < abcds.size(); i++){
			double[] uplift = new double[4];
			double A = abcds.get(i)[0];
			double B = abcds.get(i)[1];
			double C = abcds.get(i)[2];
			double D = abcds.get(i)[3];
			if(C>0) {
				uplift[0] = A;
				uplift[1] = B;
				uplift[2] = C;
				uplift[3] = D - java.lang.Math.sqrt(A*A + B*B + C*C)*distance;
			}
			else {
				uplift[0] = A;
				uplift[1] = B;
				uplift[2] = C;
				uplift[3] = D + java.lang.Math.sqrt(A*A + B*B + C*C)*distance;
			}
			upliftedABC.add(uplift);
		}
		return upliftedABC;
	}

	/**
	 * Same conversion as whichPolyTouched: metres east and north of the first corner of roof 0,
	 * plus the given translation, at z = 0.
	 */
	private vector3D touchToGlobalReferenceFrameInMeters(LatLng pos, vector3D totalTranslation){
		double distance = SphericalUtil.computeDistanceBetween(roof.get(0).getList().get(0).getPos(), pos);
		double angleAroundZ = SphericalUtil.computeHeading(roof.get(0).getList().get(0).getPos(), pos);
		double xOfCorner = distance * Math.sin(unsignHeadingRad(angleAroundZ));
		double yOfCorner = distance * Math.cos(unsignHeadingRad(angleAroundZ));
		vector3D translation  = new vector3D( (float)xOfCorner, (float)yOfCorner, 0 );
		translation = translation.sum(totalTranslation);
		return translation;
	}
	
	private int modulo(int number, int modulus){//modulo that stays non-negative for negative numbers
		if(number>=0)
			return (number%modulus);
		else{
			// For example, -1 modulo 5 gives 4 and -5 modulo 5 gives 0.
			int q = number%modulus;
			return (q==0)? 	0 : (q+modulus);
			}
	}
	
	/**
	 * Places each rectangle corner at its length in metres from origin along the heading derived
	 * from its angle; the corners must be relative to the first tap, which is what
	 * makeForbiddenPolygonRectangle returns.
	 */
	private List<LatLng>  makeForbiddenRectangleForMap(LatLng origin, List<vector3D> corners){		
		 List<LatLng> rectLatLng = new ArrayList<LatLng>();
		 for( int i=0; i < corners.size(); i++ )
			 rectLatLng.add( SphericalUtil.computeOffset( origin, corners.get(i).absoluteValue(), headingFromDegPhi(corners.get(i).getDegPhi())) );				  	 
		 return rectLatLng;
		}
	
	/**
	 * Builds the bounding rectangle of the taps in axes along downhill and across it, using
	 * coordinates relative to the first tap. The extents start at 0, so the first tap is always
	 * inside. For example, along-coordinates 3 and −1 give the range −1..3, and perpendicular
	 * coordinates 1 and 2 give 0..2. The four corners are returned in order around the rectangle,
	 * relative to the first tap.
	 */
	private List<vector3D> makeForbiddenPolygonRectangle( vector3D downhill, List<vector3D> vectorsToRefPoint){
		vector3D alongPathUnitVector = downhill;
		vector3D perpUnitVector = new vector3D();
		perpUnitVector.setRhoThetaPhi(1.0f, 90.0f, downhill.getDegPhi()+90);
		float maxPerp = 0 ;
		float minPerp = 0 ;
		float maxAlongPath = 0;
		float minAlongPath =  0;
		for( int i=1 ; i<vectorsToRefPoint.size(); i++ ){
			vector3D realativeCoord=vectorsToRefPoint.get(i).sum( vectorsToRefPoint.get(0).mult(-1f) );
			float alongPathCoord = realativeCoord.scalarProduct(alongPathUnitVector); 
			float perpCoord = realativeCoord.scalarProduct(perpUnitVector);
			if( alongPathCoord < minAlongPath )
				minAlongPath = alongPathCoord;
			if( alongPathCoord > maxAlongPath )
				maxAlongPath = alongPathCoord;
			if( perpCoord < minPerp )
				minPerp = perpCoord;
			if( perpCoord > maxPerp )
				maxPerp = perpCoord;
		}
		vector3D vertex0 = alongPathUnitVector.mult(minAlongPath).sum( perpUnitVector.mult(minPerp) );
		vector3D vertex1 = alongPathUnitVector.mult(minAlongPath).sum( perpUnitVector.mult(maxPerp) );
		vector3D vertex2 = alongPathUnitVector.mult(maxAlongPath).sum( perpUnitVector.mult(maxPerp) );
		vector3D vertex3 = alongPathUnitVector.mult(maxAlongPath).sum( perpUnitVector.mult(minPerp) );
		List<vector3D> forbiddenRectangle = new ArrayList<vector3D>();
		forbiddenRectangle.add(vertex0);
		forbiddenRectangle.add(vertex1);
		forbiddenRectangle.add(vertex2);
		forbiddenRectangle.add(vertex3);
		return forbiddenRectangle;
	}
}
