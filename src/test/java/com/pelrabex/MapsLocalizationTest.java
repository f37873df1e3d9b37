/*
 * Drives the MapsLocalization screen through taps on its Google map and its buttons, then checks
 * what Next stores in GlobalState. tap() turns a LatLng into pixels from the map's visible region,
 * and on the zoomable snapshot it goes through that view's image matrix as well. The main looper
 * is idled after each action so posted work and dialogs settle. The tests cover picking a position
 * by tap or GPS, drawing roofs with undo, snapping and clearing, corner heights, forbidden areas,
 * perspective correction, the snapshot shown past the zoom limit, the country lookup on pause, and
 * the help dialog and reopening. One test calls PlaneFit directly.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.SphericalUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MapsLocalizationTest {

    /**
     * C1, C2 and C3 lie 10 m east, 10 m east and north, and 10 m north of C0, so C0 to C3 form a
     * 10 m square, counter-clockwise seen from above.
     */
    private static final LatLng C0 = new LatLng(52.2297, 21.0122);
    private static final LatLng C1 = offset(C0, 10, 0), C2 = offset(C0, 10, 10), C3 = offset(C0, 0, 10);

    private GlobalState state;
    private ActivityController<MapsLocalization> controller;
    private MapsLocalization activity;
    private GoogleMap map;

    @Before
    public void setUp() {
        // Each test reads the shared application object; fields that an earlier test set stay on
        // it unless the code resets them.
        state = (GlobalState) RuntimeEnvironment.getApplication();
    }

    // --- helpers -----------------------------------------------------------------------------

    /** Starts the screen by an Intent, as the main menu does, and takes hold of its map. */
    private void start() {
        // An explicit Intent matches a launch from the menu; setup() drives the activity to
        // resumed.
        controller = Robolectric.buildActivity(MapsLocalization.class,
                new Intent(state, MapsLocalization.class)).setup();
        activity = controller.get();
        idle();
        SupportMapFragment fragment = (SupportMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync delivers the map in a callback; the second idle lets it run, so map is set
        // before any helper uses it.
        fragment.getMapAsync(m -> map = m);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String gpsText() {
        return ((TextView) activity.findViewById(R.id.GPSLocalizationTextView1)).getText().toString();
    }

    private static LatLng offset(LatLng p, double east, double north) {
        // Moves north along bearing 0 first, then east along bearing 90, both in metres.
        return SphericalUtil.computeOffset(SphericalUtil.computeOffset(p, north, 0), east, 90);
    }

    /** The user pans and zooms the map to look at p. */
    private void lookAt(LatLng p, float zoom) {
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(p, zoom));
        idle();
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A finger tap on a view at the screen point showing p: the map's own point, or on the
     * zoomable snapshot the point the image is moved and scaled to.
     */
    private void tap(View view, LatLng p) {
        // Maps p linearly: x runs from the far-left to the far-right longitude across the display
        // width, and y from the far (top) to the near (bottom) latitude down its height. This
        // holds for an unrotated, untilted camera whose map fills the display; a point halfway
        // across in longitude gives x = widthPixels/2.
        VisibleRegion r = map.getProjection().getVisibleRegion();
        DisplayMetrics d = activity.getResources().getDisplayMetrics();
        float[] xy = {
                (float) ((p.longitude - r.farLeft.longitude) / (r.farRight.longitude - r.farLeft.longitude) * d.widthPixels),
                (float) ((p.latitude - r.farLeft.latitude) / (r.nearLeft.latitude - r.farLeft.latitude) * d.heightPixels)};
        // On the snapshot, the image matrix moves these screen coordinates to where the scaled and
        // moved image shows that point.
        if (view instanceof ZoomableImageView) {
            ((ZoomableImageView) view).getImageMatrix().mapPoints(xy);
        }
        // A down and an up at the same point make a tap; idling then runs its effects.
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        touch(view, MotionEvent.ACTION_UP, xy[0], xy[1]);
        idle();
    }

    private void tapMap(LatLng p) {
        // requireView throws if the map fragment has no view yet.
        tap(activity.getSupportFragmentManager().findFragmentById(R.id.map).requireView(), p);
    }

    /**
     * The height dialogs share the password_field id for the typed value; the button decides
     * whether it goes on to the next corner or finishes.
     */
    private void type(Dialog dialog, String value, int button) {
        ((EditText) dialog.findViewById(R.id.password_field)).setText(value);
        dialog.findViewById(button).performClick();
        idle();
    }

    /** Draws the 10 m square as one roof and enters the corner heights 6, 6, 3 m. */
    private void drawFittedSquare() {
        lookAt(C0, 20);
        press(R.id.map_localization_draw_roof);
        for (LatLng corner : new LatLng[]{C0, C1, C2, C3}) {
            tapMap(corner);
        }
        // Leaving draw mode with a closed roof opens the corner-height dialog; three heights,
        // entered one per Next, and then Finish let the roof plane be fitted.
        press(R.id.map_localization_exit_draw_roof);
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, "6", R.id.roof_corner_info_window_next_button);
        type(dialog, "6", R.id.roof_corner_info_window_next_button);
        type(dialog, "3", R.id.roof_corner_info_window_next_button);
        dialog.findViewById(R.id.roof_corner_info_window_finish_button).performClick();
        idle();
    }

    private void assertNear(double expected, double actual) {
        // 1e-6 degrees, about 0.1 m of latitude.
        assertEquals(expected, actual, 1e-6);
    }

    // --- jobs --------------------------------------------------------------------------------

    @Test
    public void tapSetsThePositionAndNextStoresIt() {
        start();
        lookAt(C0, 19);
        tapMap(C1);
        // The first marker is kept to show that the second tap replaces it with a new object.
        Object firstMarker = activity.positionMarker;
        tapMap(C0);
        assertNotNull(activity.positionMarker);
        assertNotSame(firstMarker, activity.positionMarker);
        // The label followed by 52.2297 matches C0 to four decimals.
        assertTrue(gpsText().contains(activity.getString(R.string.Maps_localization_latitude) + "52.2297"));

        press(R.id.map_localization_next_button);
        assertNear(C0.latitude, state.latitude);
        assertNear(C0.longitude, state.longitude);
        // Next stores the position, sets gpslocationDone and finishes the activity.
        assertTrue(state.gpslocationDone);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gpsTakesTheFirstFixThatIsNoBetterThanTheBestSoFar() {
        shadowOf(state).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        press(R.id.map_localization_get_GPS_localization);
        LocationManager locationManager = (LocationManager) state.getSystemService(Context.LOCATION_SERVICE);
        // Fixes with accuracies of 12, 8 and 9 m, each shifted north by accuracy × 1e-5°. The 9 m
        // fix is the first no better than the best so far (8 m) and is the one expected: 52.2297 +
        // 0.00009 = 52.22979.
        for (float accuracy : new float[]{12, 8, 9}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(C0.latitude + accuracy * 1e-5);
            fix.setLongitude(C0.longitude);
            fix.setAccuracy(accuracy);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
            // The clock moves one second between fixes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        assertTrue(gpsText(), gpsText().contains("52.22979"));
        assertNotNull(activity.positionMarker);
        // The camera must move to the chosen fix at zoom 19.
        assertEquals(19f, map.getCameraPosition().zoom, 0f);
        assertNear(C0.latitude + 9e-5, map.getCameraPosition().target.latitude);

        press(R.id.map_localization_next_button);
        assertNear(C0.latitude + 9e-5, state.latitude);
        assertTrue(state.gpslocationDone);
    }

    @Test
    public void gpsWithThePermissionDeniedSaysSo() {
        start();
        press(R.id.map_localization_get_GPS_localization);
        // Calls the result callback directly with both permissions denied and the activity's own
        // request code.
        activity.onRequestPermissionsResult(MapsLocalization.FINE_LOCATION_REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.GPS_no_permissions_granted), gpsText());
    }

    @Test
    public void nextWithoutAPositionOpensTheNoLocationDialog() {
        start();
        press(R.id.map_localization_next_button);
        // With no tap and no fix, Next stores nothing, does not finish, and shows the dialog
        // fragment under the tag "dialog".
        assertFalse(state.gpslocationDone);
        assertFalse(activity.isFinishing());
        MapsLocalization.NoLocationDialogFragment dialog = (MapsLocalization.NoLocationDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertNotNull(dialog);
        dialog.requireView().findViewById(R.id.map_localization_dialog_no_location_ok_button).performClick();
        idle();
        // OK dismisses the fragment, so the tag no longer finds it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void roofCornersUndoSnapAndAltitudesFillTheRoofData() {
        start();
        lookAt(C0, 20);
        tapMap(C3);                         // a position first, for Next
        press(R.id.map_localization_draw_roof);
        tapMap(C0);
        tapMap(offset(C0, 0.1, 0));         // repeat tap: ignored
        tapMap(C1);
        tapMap(C2);
        tapMap(offset(C2, 5, 5));           // undone below
        press(R.id.map_localization_undo_corner);
        tapMap(C3);
        // Next roof saves the first roof with the corners C0, C1, C2 and C3, the stray fifth
        // corner having been undone.
        press(R.id.map_localization_next_roof);
        tapMap(offset(C1, 0.3, 0.1));       // snaps to C1 of the saved roof
        // The second roof gets three corners: C1 (snapped), 10 m east of C1, and 10 m east of C2.
        tapMap(offset(C1, 10, 0));
        tapMap(offset(C2, 10, 0));
        press(R.id.map_localization_exit_draw_roof);

        // tilted roof: three heights, then Finish
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView hint = dialog.findViewById(R.id.roof_corner_info_window_textview);
        View finish = dialog.findViewById(R.id.roof_corner_info_window_finish_button);
        type(dialog, "6", R.id.roof_corner_info_window_next_button);
        // After one height the hint asks for two more, because a tilted roof needs three.
        assertEquals("2" + activity.getString(R.string.more_corners), hint.getText().toString());
        type(dialog, "6", R.id.roof_corner_info_window_next_button);
        type(dialog, "3", R.id.roof_corner_info_window_next_button);
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        idle();
        controller.pause().resume();        // leaving and coming back while the second roof is not fitted yet

        // the camera moves to the second roof, whose dialog comes next: a flat roof needs one height
        Dialog flat = ShadowDialog.getLatestDialog();
        // The second roof gets a new dialog instance.
        assertNotSame(dialog, flat);
        ((RadioButton) flat.findViewById(R.id.roof_corner_info_window_horizontal_roof_radio)).setChecked(true);
        // A flat roof needs only one height.
        assertEquals("1" + activity.getString(R.string.more_corners),
                ((TextView) flat.findViewById(R.id.roof_corner_info_window_textview)).getText().toString());
        type(flat, "4", R.id.roof_corner_info_window_next_button);
        // back to tilted, one height short: no Finish until the roof is flat again
        ((RadioButton) flat.findViewById(R.id.roof_corner_info_window_tilted_roof_radio)).setChecked(true);
        // Going back to tilted with one height entered hides Finish.
        assertEquals(View.GONE, flat.findViewById(R.id.roof_corner_info_window_finish_button).getVisibility());
        ((RadioButton) flat.findViewById(R.id.roof_corner_info_window_horizontal_roof_radio)).setChecked(true);
        flat.findViewById(R.id.roof_corner_info_window_finish_button).performClick();
        idle();

        press(R.id.map_localization_next_button);
        assertEquals(2, state.roofs.size());
        assertEquals(4, state.roofs.get(0).howManyCorners());
        assertEquals(3, state.roofs.get(1).howManyCorners());
        // The snapped corner is stored at the same position as corner 1 of the first roof.
        assertEquals(state.roofs.get(0).getList().get(1).getPos(), state.roofs.get(1).getList().get(0).getPos());
        // The first roof rises 3 m over 10 m (6 m at C0 and C1, 3 m on the north side), so its
        // slope length is √109 ≈ 10.44 m, and times 10 m that is 104.4 m². Its normal, (0, 3,
        // 10)/√109 = (0, 0.287, 0.958), leans north.
        assertEquals(104.4, state.roofsAreas.get(0), 0.2);
        vector3D pointing = state.roofspointingVectors.get(0);
        assertEquals(0, pointing.x, 0.01);
        assertEquals(0.287, pointing.y, 0.01);
        assertEquals(0.958, pointing.z, 0.01);
        // The flat second roof points straight up.
        assertEquals(1, state.roofspointingVectors.get(1).z, 1e-3);
        assertEquals(2, state.abcdRoofs.size());
        // The position comes from the very first tap at C3.
        assertTrue(state.gpslocationDone);
    }

    @Test
    public void aCornerOnAnEdgeLeavesTheRoofsPlane() {
        // Eave corners at z = 0 and ridge corners at y = 6, z = 3.
        vector3D eave0 = new vector3D(0f, 0f, 0f), eave1 = new vector3D(10f, 0f, 0f), ridge1 = new vector3D(10f, 6f, 3f), ridge0 = new vector3D(0f, 6f, 3f);
        vector3D plane = new PlaneFit(Arrays.asList(eave0, eave1, ridge1, ridge0), false).getRoofPointingVector();
        // the first three corners on one line: the plane comes from the next corner that leaves it
        vector3D withCorner = new PlaneFit(Arrays.asList(eave0, new vector3D(5f, 0f, 0f), eave1, ridge1, ridge0), false).getRoofPointingVector();
        // The normals must agree component by component within 1e-3.
        assertEquals(plane.x, withCorner.x, 1e-3);
        assertEquals(plane.y, withCorner.y, 1e-3);
        assertEquals(plane.z, withCorner.z, 1e-3);
    }

    @Test
    public void clearRemovesTheRoofsDrawnSoFar() {
        start();
        lookAt(C0, 20);
        tapMap(C3);
        press(R.id.map_localization_draw_roof);
        for (LatLng corner : new LatLng[]{C0, C1, C2}) {
            tapMap(corner);
        }
        // Next roof saves the three-corner roof and Clear removes it, so leaving draw mode opens
        // no height dialog.
        press(R.id.map_localization_next_roof);
        press(R.id.map_localization_clear_roof);
        press(R.id.map_localization_exit_draw_roof);
        assertNull(ShadowDialog.getLatestDialog());
        press(R.id.map_localization_next_button);
        assertFalse(state.isAnyRoofDrawn);
        // With no roof drawn, roofsAreas holds the single value 1.0 and isAnyRoofDrawn is false.
        assertEquals(Collections.singletonList(1d), state.roofsAreas);
    }

    @Test
    public void forbiddenAreasNeedAFittedRoofAndGetHeights() {
        start();
        press(R.id.map_localization_draw_chamney);
        // The chimney tool only shows this toast while no fitted roof exists.
        assertEquals(activity.getString(R.string.maps_localization_draw_roofs_first), ShadowToast.getTextOfLatestToast());

        tapMap(C0);
        drawFittedSquare();
        press(R.id.map_localization_draw_chamney);
        // Three taps at (2,2), (3,2) and (3,3) m from C0; the stored area is expected to have four
        // corners.
        tapMap(offset(C0, 2, 2));
        tapMap(offset(C0, 3, 2));
        tapMap(offset(C0, 3, 3));
        press(R.id.map_localization_exit_draw_chamney);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One height of 1.2 m for the area, then Finish.
        type(dialog, "1.2", R.id.forbidden_area_info_window_next_button);
        dialog.findViewById(R.id.forbidden_area_info_window_finish_button).performClick();
        idle();

        press(R.id.map_localization_next_button);
        assertEquals(1, state.forbiddenAreas.size());
        assertEquals(4, state.forbiddenAreas.get(0).howManyCorners());
        assertEquals(Collections.singletonList(1.2f), state.forbiddenAreasHeight);
        // The area is also stored once in the global XY frame.
        assertEquals(1, state.forbiddenXYAreasInGlobalFrame.size());
    }

    @Test
    public void perspectiveTapsSetDistanceOverHeightAndBearing() {
        start();
        tapMap(C0);
        drawFittedSquare();
        lookAt(C0, 20);
        // Perspective mode brings in the zoomable snapshot, whose taps are placed through tap's
        // image-matrix path.
        press(R.id.map_localization_reduce_perspective);
        View zoomable = activity.findViewById(R.id.map_localization_zoom_extend);
        tap(zoomable, offset(C0, 0.1, 0));     // the corner at 6 m
        tap(zoomable, offset(C0, 3, 0));       // where its top shows, 3 m east
        press(R.id.map_localization_next_button);
        // The first tap marks the 6 m corner at C0 and the second the point 3 m east where its top
        // shows, so distance over height is 3/6 = 0.5 and the bearing is east, 90°.
        assertEquals(0.5, state.perspectiveDistanceOverZ, 0.03);
        assertEquals(90, state.perspectiveBearing, 2);
        // Next also stores that the perspective is to be undone.
        assertTrue(state.undoPerspective);
    }

    @Test
    public void zoomingPastTheLimitSwapsInTheSnapshotWhoseTapsActAsMapTaps() {
        start();
        // Starts at zoom 24, before a two-finger spread.
        lookAt(C0, 24);
        View mapView = activity.getSupportFragmentManager().findFragmentById(R.id.map).requireView();
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100 + 20 * i;
            at[i].y = 200;
        }
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // The action carries pointer index 1 in its index bits, marking the second finger going
        // down.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        at[1].x = 160;                          // fingers spread: zoom in by two levels
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();

        ZoomableImageView zoomable = activity.findViewById(R.id.map_localization_zoom_extend);
        assertNotNull(zoomable.getDrawable());
        // After the spread the snapshot holds an image and the camera stands at zoom 25.
        assertEquals(25f, map.getCameraPosition().zoom, 0f);

        // A tap on the snapshot 0.2 m east and 0.3 m north of C0 must be stored as that point
        // within 1 cm.
        tap(zoomable, offset(C0, 0.2, 0.3));
        press(R.id.map_localization_next_button);
        assertEquals(0, SphericalUtil.computeDistanceBetween(offset(C0, 0.2, 0.3), new LatLng(state.latitude, state.longitude)), 0.01);
    }

    @Test
    public void leavingWithANetworkLooksUpTheCountryCode() throws Exception {
        // Background work is queued in a list instead of run, so the Geocoder's answer can be set
        // before the lookup runs.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        start();
        tapMap(C0);
        // Pausing with a position set starts the country lookup.
        controller.pause();

        // the lookup's own Geocoder, answered by Robolectric's shadow
        Address address = new Address(Locale.getDefault());
        address.setCountryCode("PL");
        // Reflection reads the private lastLookup task and its gc Geocoder, so renaming either
        // field breaks this test.
        Field lookup = MapsLocalization.class.getDeclaredField("lastLookup");
        lookup.setAccessible(true);
        Object task = lookup.get(activity);
        Field geocoder = task.getClass().getDeclaredField("gc");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(task)).setFromLocation(Collections.singletonList(address));
        // Runs the queued lookup, then idles so its result reaches the main thread and sets
        // countryCode.
        background.forEach(Runnable::run);
        idle();
        assertEquals("PL", state.countryCode);
    }

    @Test
    public void helpOpensAndClosesAndReopeningRedrawsTheRoofs() {
        start();
        press(R.id.map_localization_help);
        MapsLocalization.MapsHelpDialogFragment help = (MapsLocalization.MapsHelpDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("dialog");
        help.requireView().findViewById(R.id.map_localization_dialog_help_close_button).performClick();
        idle();
        // Close removes the help dialog fragment.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));

        tapMap(C0);
        drawFittedSquare();
        press(R.id.map_localization_next_button);
        // Full teardown; the next start() builds a new activity over the same GlobalState.
        controller.pause().stop().destroy();

        start();
        // On reopening, the camera goes to one level below the maximum zoom, centred halfway
        // between C0 and C2, the middle of the square.
        assertEquals(map.getMaxZoomLevel() - 1, map.getCameraPosition().zoom, 0f);
        assertEquals(SphericalUtil.computeDistanceBetween(map.getCameraPosition().target,
                SphericalUtil.interpolate(C0, C2, 0.5)), 0, 0.01);
        // Tapping the centre sets a position so Next completes; the roof stored before is stored
        // again as one roof with the same area.
        tapMap(map.getCameraPosition().target);
        press(R.id.map_localization_next_button);
        assertEquals(1, state.roofs.size());
        assertEquals(104.4, state.roofsAreas.get(0), 0.2);
    }
}
