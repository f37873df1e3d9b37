/*
 * Checks ServerViewer's list for a result stored while the server was down. The list shows one row
 * with an unknown link and an Upload action; a click uploads it, after which the row reads View
 * and a second click opens the stored link. The PVP button then switches screens. UploadTest's
 * helpers produce the stored result.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerViewerTest {

    private final GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();

    /**
     * This class stops the server, so it is started again after each test for whatever runs next.
     */
    @After
    public void serverBackUp() throws Exception {
        LocalServer.get();
    }

    /** A text of the list's row at position. */
    static String row(ListView list, int position, int id) {
        // getView with no recycled view inflates a new row from the adapter's current data, so
        // repeated calls reflect later changes and waitFor can poll this.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void failedResultUploadsAgainOpensItsLinkAndSwitchesToPVProjects() throws Exception {
        LocalServer.stop();
        UploadTest.awaitClose(UploadTest.submit(UploadTest.energyCurves(state, EnergyCurvesTest.GABLE),
                "Main Street 3", "Roofer", "roofer@example.com"));
        // The server is started again only after the failed upload is stored, so the viewer opens
        // with the result not on the server.
        LocalServer.get();

        ServerViewer viewer = Robolectric.buildActivity(ServerViewer.class).setup().get();
        ListView list = viewer.findViewById(R.id.serverViewerListView);
        assertEquals(1, list.getAdapter().getCount()); // one row for the group
        assertEquals("Main Street 3", row(list, 0, R.id.serverViewerListItemStreetAddress));
        assertEquals("Roofer", row(list, 0, R.id.serverViewerListItemWhoMeasured));
        assertEquals(viewer.getString(R.string.upload_status_unknown), row(list, 0, R.id.serverViewerListItemUploadLink));
        assertEquals("Upload", row(list, 0, R.id.serverViewerListItemSentToServer));

        list.performItemClick(null, 0, 0);
        UploadTest.waitFor(() -> "View".equals(row(list, 0, R.id.serverViewerListItemSentToServer)));
        // savedResults returns every stored row, so this checks that all three became YES and
        // share one project page.
        UploadTest.assertOneProject(UploadTest.savedResults());

        list.performItemClick(null, 0, 0);
        Intent open = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(row(list, 0, R.id.serverViewerListItemUploadLink), open.getDataString());
        // The page shows the address and the name of who measured joined by <>, in HTML-escaped
        // form.
        assertTrue(UploadTest.page(open.getDataString()).contains("Main Street 3&lt;&gt;Roofer"));

        viewer.findViewById(R.id.server_viewer_show_PVP).performClick();
        assertEquals(PVPServerViewer.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
        assertTrue(viewer.isFinishing());
    }
}
