/*
 * Exercises result uploads from EnergyCurves and PVProjectEnergyCurves end to end. Static helpers
 * fill GlobalState from EnergyCurvesTest's roof fixtures, build the screen with its upload dialog
 * open, fill and submit the dialog and wait for its close button. They then read the rows the two
 * database adapters stored and fetch each stored link's page over HTTPS. Uploads finish on other
 * threads, so every wait goes through waitFor, which keeps idling the main looper.
 * ServerViewerTest reuses these helpers.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();

    /**
     * serverDownStoresTheResultAsNotOnTheServer stops the server, so it is started again after
     * every test.
     */
    @After
    public void serverBackUp() throws Exception {
        LocalServer.get();
    }

    /**
     * Polls for up to 60 seconds: each pass idles the main looper, so results posted back from the
     * upload's thread are applied, then sleeps 10 ms. A condition that is already true returns at
     * once without idling.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            // Fails with the message timed out once the deadline passes and the condition is still
            // false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** EnergyCurves for the given roofs, with its upload dialog open. */
    static EnergyCurves energyCurves(GlobalState gs, float[][][] roofs) {
        // Everything the screen needs goes into GlobalState before buildActivity, because setup
        // runs the screen's creation immediately.
        EnergyCurvesTest.drawRoofs(gs, roofs);
        EnergyCurvesTest.computeMatrices(gs);
        gs.tec = EnergyCurvesTest.dailyCurves(gs);
        sunTracks(gs);
        EnergyCurves screen = Robolectric.buildActivity(EnergyCurves.class).setup().get();
        screen.findViewById(R.id.energy_curves_server_upload_button).performClick();
        // Idling commits the upload dialog fragment, so submit can find it under the upload_dialog
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** The sun's path on the 15th of each month, for every roof and the building, as step 3 leaves it. */
    static void sunTracks(GlobalState gs) {
        // Holds one string per month; index m is month m + 1.
        String[] tracks = new String[12];
        for (int m = 0; m < 12; m++) {
            StringBuilder sb = new StringBuilder();
            for (int h = 0; h < 24; h++) {
                // Samples the middle of each hour, h + 0.5 from 0.5 to 23.5, in the current year
                // from CheckTimeZone.
                vector3D s = EnergyCurvesTest.sun(gs, new CheckTimeZone().getYear(), m + 1, h + 0.5);
                // Only vectors with positive z are kept, each followed by a space; a month with
                // none leaves an empty string.
                if (s.z > 0) sb.append(s).append(' ');
            }
            tracks[m] = sb.toString();
        }
        gs.sunTracks.clear();
        // Every roof gets the same String[] instance, one list entry per element of
        // roofspointingVectors, and the whole building gets that array too.
        for (int i = 0; i < gs.roofspointingVectors.size(); i++) gs.sunTracks.add(tracks);
        gs.sunTracksForEntireBuilding = tracks;
    }

    /** PVProjectEnergyCurves as Building's "view details" opens it for the gable, its upload dialog open. */
    static PVProjectEnergyCurves pvProjectEnergyCurves(GlobalState gs) throws Exception {
        EnergyCurvesTest.drawRoofs(gs, EnergyCurvesTest.GABLE);
        EnergyCurvesTest.computeMatrices(gs);
        Building building = Robolectric.buildActivity(Building.class).setup().get();
        // The details button is pressed only once Building has set stripesYieldFromGridPoints,
        // checked by polling.
        waitFor(() -> gs.stripesYieldFromGridPoints != null);
        building.findViewById(R.id.building_view_details_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so the next line takes that same
        // intent.
        waitFor(() -> shadowOf(building).peekNextStartedActivity() != null);
        Intent next = shadowOf(building).getNextStartedActivity();
        assertEquals(PVProjectEnergyCurves.class.getName(), next.getComponent().getClassName());
        // The screen is built from the intent Building started, so its extras reach
        // PVProjectEnergyCurves.
        PVProjectEnergyCurves screen = Robolectric.buildActivity(PVProjectEnergyCurves.class, next).setup().get();
        screen.findViewById(R.id.pv_project_server_upload_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Fills the upload dialog, taps Upload/Save; returns the dialog. */
    static View submit(FragmentActivity screen, String address, String who, String email) {
        // The dialog fragment must already be committed; otherwise findFragmentByTag gives null
        // and this line throws.
        View d = screen.getSupportFragmentManager().findFragmentByTag("upload_dialog").getView();
        ((EditText) d.findViewById(R.id.energyCurvesUploadAddressEditText)).setText(address);
        ((EditText) d.findViewById(R.id.energyCurvesUploadWhoEditText)).setText(who);
        ((EditText) d.findViewById(R.id.energyCurvesUploadEmailEditText)).setText(email);
        d.findViewById(R.id.energyCurvesUploadSaveButton).performClick();
        // The same dialog view comes back on each call, so callers can submit into it again and
        // poll it.
        return d;
    }

    static void awaitClose(View dialog) throws InterruptedException {
        // The close button appearing marks the end of an upload either way, which is why the
        // server-down test waits on it too.
        waitFor(() -> dialog.findViewById(R.id.energyCurvesCloseUploadButton).getVisibility() == View.VISIBLE);
    }

    static String status(View dialog) {
        return ((TextView) dialog.findViewById(R.id.energyCurvesUploadStatusNotifTextView)).getText().toString();
    }

    /** on_server and upload_link of every result listed by getSavedResults (columns 1, 2). */
    static List<String[]> saved(Cursor c) {
        List<String[]> rows = new ArrayList<>();
        while (c.moveToNext()) rows.add(new String[]{c.getString(1), c.getString(2)});
        return rows;
    }

    static List<String[]> savedResults() {
        // A new adapter is opened and closed on each call, so each call sees the rows stored so
        // far.
        ServerDatabaseAdapter db = new ServerDatabaseAdapter(RuntimeEnvironment.getApplication());
        db.open();
        List<String[]> rows = saved(db.getSavedResults());
        db.close();
        return rows;
    }

    static List<String[]> savedPVProjectResults() {
        PVProjectDatabaseAdapter db = new PVProjectDatabaseAdapter(RuntimeEnvironment.getApplication());
        db.open();
        List<String[]> rows = saved(db.getSavedResults());
        db.close();
        return rows;
    }

    /** The stand-in's page behind a stored link. */
    static String page(String link) throws Exception {
        // getInputStream throws on a failed connection or an error status, so a missing page fails
        // the test instead of returning text.
        HttpsURLConnection c = (HttpsURLConnection) new URL(link).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page of the first link lists every other stored link as a plane of the same project. */
    static void assertOneProject(List<String[]> rows) throws Exception {
        String first = page(rows.get(0)[1]);
        // Cuts the first page from the Planes of this project: heading up to the next </p><table.
        // If either marker is missing, indexOf gives -1 and substring throws.
        String planes = first.substring(first.indexOf("Planes of this project:"), first.indexOf("</p><table"));
        for (String[] r : rows) {
            assertEquals("YES", r[0]);
            assertTrue(r[1], r[1].matches("https://localhost:8443/view/\\d+"));
            assertTrue(planes, planes.contains(">" + r[1].substring(r[1].lastIndexOf('/') + 1) + "<"));
        }
    }

    @Test
    public void energyCurvesUploadSavesTheResultAndPostsEveryRoofAsOneProject() throws Exception {
        LocalServer.get();
        EnergyCurves screen = energyCurves(state, EnergyCurvesTest.GABLE);

        View dialog = submit(screen, "Main Street 1", "Roofer", "");
        // An empty email is refused in the dialog with cannot_upload_empty_fields, and nothing is
        // stored.
        assertEquals(screen.getString(R.string.cannot_upload_empty_fields), status(dialog));
        assertTrue(savedResults().isEmpty());

        // The second submit goes into the same dialog, now complete, so the earlier dialog
        // variable still points at it.
        submit(screen, "Main Street 1", "Roofer", "roofer@example.com");
        awaitClose(dialog);

        List<String[]> rows = savedResults();
        assertEquals(3, rows.size()); // two roofs and the whole building
        assertOneProject(rows);
        String page = page(rows.get(0)[1]);
        assertTrue(page.contains("Main Street 1&lt;&gt;Roofer&lt;&gt;roofer@example.com"));
        // No licence key is stored in this test, and the page carries the not-activated marker.
        assertTrue(page.contains("ERROR PELRABEX NOT ACTIVATED"));
        assertTrue(status(dialog).startsWith("Data uploaded and available under:"));
    }

    @Test
    public void pvProjectUploadSendsTheZipPartsAndWorksTwiceOnOneScreen() throws Exception {
        LocalServer.get();
        PVProjectEnergyCurves screen = pvProjectEnergyCurves(state);
        // An empty email leaves the close button hidden, so no upload ran.
        assertTrue(submit(screen, "Main Street 2", "Roofer", "").findViewById(R.id.energyCurvesCloseUploadButton).getVisibility() != View.VISIBLE);

        // Runs two uploads from one screen. Rows accumulate three per upload, so upload 1 checks
        // rows 0 to 2 and upload 2 checks rows 3 to 5, each as its own project.
        for (int upload = 1; upload <= 2; upload++) {
            View dialog = submit(screen, "Main Street 2", "Roofer", "roofer@example.com");
            awaitClose(dialog);
            List<String[]> rows = savedPVProjectResults();
            assertEquals(3 * upload, rows.size()); // two roofs and the whole building, per upload
            assertOneProject(rows.subList(3 * upload - 3, 3 * upload));
            // The second pass runs only after the dialog is closed and reopened through the upload
            // button.
            dialog.findViewById(R.id.energyCurvesCloseUploadButton).performClick();
            screen.findViewById(R.id.pv_project_server_upload_button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The first stored page must show the address line and all five zip parts.
        String page = page(savedPVProjectResults().get(0)[1]);
        assertTrue(page.contains("Main Street 2&lt;&gt;Roofer&lt;&gt;roofer@example.com"));
        for (String zip : new String[]{"panels_drawings.zip", "grid_points_colors.zip", "grid_points_positions.zip",
                "grid_points_energies.zip", "grid_points_energy_curves.zip"})
            assertTrue(zip, page.contains(zip));
    }

    /** Help opened from the upload dialog; a running upload then reports its progress to the upload dialog's tag. */
    static void helpThenProgress(FragmentActivity screen, Runnable progress) {
        screen.getSupportFragmentManager().findFragmentByTag("upload_dialog").getView().findViewById(R.id.energyCurvesHelpUploadButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        progress.run();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("upload_help_dialog") instanceof DialogFragment);
    }

    @Test
    public void helpKeepsItsOwnDialogBesideTheUploadsProgress() throws Exception {
        EnergyCurves screen = energyCurves(state, EnergyCurvesTest.GABLE);
        helpThenProgress(screen, () -> screen.setResponseText("progress"));
    }

    @Test
    public void pvProjectHelpKeepsItsOwnDialogBesideTheUploadsProgress() throws Exception {
        PVProjectEnergyCurves screen = pvProjectEnergyCurves(state);
        helpThenProgress(screen, () -> screen.setResponseText("progress"));
    }

    @Test
    public void serverDownStoresTheResultAsNotOnTheServer() throws Exception {
        // The server is stopped before the upload, so the request gets no response.
        LocalServer.stop();
        EnergyCurves screen = energyCurves(state, EnergyCurvesTest.GABLE);

        View dialog = submit(screen, "Main Street 1", "Roofer", "roofer@example.com");
        awaitClose(dialog);

        List<String[]> rows = savedResults();
        assertEquals(3, rows.size());
        // Every row is stored as NO, with the upload_status_unknown text in place of a link.
        for (String[] r : rows) {
            assertEquals("NO", r[0]);
            assertEquals(screen.getString(R.string.upload_status_unknown), r[1]);
        }
        assertTrue(status(dialog).startsWith(screen.getString(R.string.no_server_response_status_unknown)));
    }

    @Test
    public void uploadSendsTheStoredKeyOfTheCurrentFlavour() throws Exception {
        LocalServer.get();
        Context context = RuntimeEnvironment.getApplication();
        FullVersionAppKeyDatabaseAdapter keys = new FullVersionAppKeyDatabaseAdapter(context);
        // Opening and closing the adapter first lets it create its database, so the ownedKey table
        // exists before the raw inserts below.
        keys.open();
        keys.close();
        SQLiteDatabase db = context.openOrCreateDatabase("full_app_version.db", Context.MODE_PRIVATE, null);
        // Columns are time_pass, time_sec, expired and flavour. PASS000002 is the only row that is
        // neither expired nor PARTNERS, though PASS000003 has the largest time.
        Object[][] stored = {{"PASS000001", "3900000000", "YES", "EXPERTS"},
                {"PASS000002", "3800000000", "NO", "EXPERTS"}, {"PASS000003", "3950000000", "NO", "PARTNERS"}};
        for (Object[] r : stored) {
            ContentValues cv = new ContentValues();
            cv.put("time_pass", (String) r[0]);
            cv.put("time_sec", (String) r[1]);
            // time_int holds the same number as time_sec, parsed to a long.
            cv.put("time_int", Long.parseLong((String) r[1]));
            cv.put("expired", (String) r[2]);
            cv.put("flavour", (String) r[3]);
            db.insert("ownedKey", null, cv);
        }
        db.close();

        // A single roof gives exactly one saved row.
        EnergyCurves screen = energyCurves(state, new float[][][]{EnergyCurvesTest.GABLE[0]});
        awaitClose(submit(screen, "Main Street 1", "Roofer", "roofer@example.com"));

        List<String[]> rows = savedResults();
        assertEquals(1, rows.size());
        String page = page(rows.get(0)[1]);
        // The page must carry PASS000002's time and password, so both the expired row and the
        // PARTNERS row are passed over.
        assertTrue(page.contains("<td>activation_key_unix_time</td><td>3800000000</td>"));
        assertTrue(page.contains("<td>activation_key_password</td><td>PASS000002</td>"));
    }
}
