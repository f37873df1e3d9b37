/*
 * Robolectric tests of `PVPServerViewer`, the list of PV projects and their uploads to the local
 * test server. The first test stops the server, makes two project uploads fail through the
 * `UploadTest` helpers and starts the server again. It then checks that taps in the list upload
 * the projects one at a time, that an uploaded project opens its link, and that the measurements
 * button switches to `ServerViewer`. The second test checks the toast and the dialog shown when no
 * project is saved. The `@After` call to `LocalServer.get()` brings the server back up after a
 * test has stopped it.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PVPServerViewerTest {

    private final GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();

    @After
    public void serverBackUp() throws Exception {
        LocalServer.get();
    }

    /**
     * Finds a row by its street address, so the tests don't depend on row order; an absent address
     * fails with the address as its message.
     */
    static int rowOf(ListView list, String address) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (ServerViewerTest.row(list, i, R.id.serverViewerListItemStreetAddress).equals(address)) return i;
        throw new AssertionError(address);
    }

    /**
     * Returns the sent-to-server column, which these tests expect to read "Upload" before a
     * successful upload and "View" after one.
     */
    static String sent(ListView list, String address) {
        return ServerViewerTest.row(list, rowOf(list, address), R.id.serverViewerListItemSentToServer);
    }

    @Test
    public void failedProjectsUploadAgainOneAtATimeOpenTheirLinkAndSwitchToEnergyCurves() throws Exception {
        // With the server stopped, both uploads submitted below fail and stay marked for upload.
        LocalServer.stop();
        PVProjectEnergyCurves screen = UploadTest.pvProjectEnergyCurves(state);
        View dialog = UploadTest.submit(screen, "Main Street 4", "Roofer", "roofer@example.com");
        UploadTest.awaitClose(dialog);
        // The first dialog is closed and the upload button pressed again; idling the looper lets
        // the second dialog show before the second submit.
        dialog.findViewById(R.id.energyCurvesCloseUploadButton).performClick();
        screen.findViewById(R.id.pv_project_server_upload_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UploadTest.awaitClose(UploadTest.submit(screen, "Main Street 5", "Roofer", "roofer@example.com"));
        // The server is back up before the viewer starts, so retries from the list can reach it.
        LocalServer.get();

        PVPServerViewer viewer = Robolectric.buildActivity(PVPServerViewer.class).setup().get();
        ListView list = viewer.findViewById(R.id.pvp_serverViewerListView);
        // Each project is expected to have one row, even though its upload failed.
        assertEquals(2, list.getAdapter().getCount()); // one row per project
        assertEquals("Upload", sent(list, "Main Street 4"));
        assertEquals("Upload", sent(list, "Main Street 5"));

        // a tap on the second project while the first is uploading starts nothing
        list.performItemClick(null, rowOf(list, "Main Street 4"), 0);
        // This tap comes while the first upload is running and is expected to start nothing, so
        // the second project still reads "Upload" below.
        list.performItemClick(null, rowOf(list, "Main Street 5"), 0);
        UploadTest.waitFor(() -> "View".equals(sent(list, "Main Street 4")));
        List<String[]> rows = UploadTest.savedPVProjectResults();
        // The first three saved result rows must form one project, the first upload.
        UploadTest.assertOneProject(rows.subList(0, 3));
        assertEquals("Upload", sent(list, "Main Street 5"));

        list.performItemClick(null, rowOf(list, "Main Street 5"), 0);
        UploadTest.waitFor(() -> "View".equals(sent(list, "Main Street 5")));
        // The second upload's rows follow as rows 3 to 5.
        UploadTest.assertOneProject(UploadTest.savedPVProjectResults().subList(3, 6));

        // A tap on a project that already reads "View" opens its upload link instead of uploading
        // again.
        list.performItemClick(null, rowOf(list, "Main Street 5"), 0);
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(ServerViewerTest.row(list, rowOf(list, "Main Street 5"), R.id.serverViewerListItemUploadLink), open.getDataString());
        // The page is expected to hold the address and the name joined by "<>", HTML-escaped as
        // "&lt;&gt;".
        assertTrue(UploadTest.page(open.getDataString()).contains("Main Street 5&lt;&gt;Roofer"));

        viewer.findViewById(R.id.pvp_server_viewer_show_measurements).performClick();
        // The measurements button is expected to start `ServerViewer` and close this screen.
        assertEquals(ServerViewer.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void nothingSavedShowsTheNoUploadsDialog() {
        PVPServerViewer viewer = Robolectric.buildActivity(PVPServerViewer.class).setup().get();
        // With nothing saved, a toast and the "no_upload_dialog" fragment are both expected.
        assertEquals(viewer.getString(R.string.server_view_no_saved_elements), ShadowToast.getTextOfLatestToast());
        androidx.fragment.app.Fragment dialog = viewer.getSupportFragmentManager().findFragmentByTag("no_upload_dialog");
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.server_viewer_no_uploads_close_button).performClick();
        // The dialog's removal completes only after the main looper runs, so the lookup below can
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("no_upload_dialog"));
    }
}
