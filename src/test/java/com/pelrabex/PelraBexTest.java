/*
 * Drives the PelraBex main menu under Robolectric against the GlobalState application. Each test
 * sets flags on that state, clicks menu buttons, and reads back toasts, started intents, dialog
 * fragments and button colours. Gating is shown by flipping the step flags directly instead of
 * running the earlier screens. Tests that need network data call LocalServer.get() before building
 * the menu and run its setup through LocalServer.runTask. NFC tags are delivered to the running
 * menu as ACTION_NDEF_DISCOVERED intents through newIntent.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PelraBexTest {

    /**
     * The application itself, so flags set here are the ones the menu reads; Robolectric builds a
     * fresh application for each test, so flags do not carry over between tests.
     */
    private final GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();

    @Before
    public void grantCamera() {
        // Runs before every test, so any camera permission check in the screens started here finds
        // the permission granted.
        shadowOf(state).grantPermissions(Manifest.permission.CAMERA);
    }

    private String nextStarted(PelraBex menu) {
        // getNextStartedActivity removes the intent it returns, so consecutive calls walk the
        // started intents in order, and null means none is left.
        Intent started = shadowOf(menu).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void stepsAreGatedAndButtonsStartTheirScreens() {
        PelraBex menu = Robolectric.buildActivity(PelraBex.class).setup().get();

        // With fresh state, both gated buttons only toast: horizon scan asks for step 1 and
        // battery optimisation for step 2.
        menu.findViewById(R.id.start_horizon_scan).performClick();
        assertEquals(state.getString(R.string.goto_step_1), ShadowToast.getTextOfLatestToast());
        menu.findViewById(R.id.start_battery_optimization).performClick();
        assertEquals(state.getString(R.string.make_step_2), ShadowToast.getTextOfLatestToast());
        // One call is enough here, because if either gated click had started a screen, its intent
        // would be returned.
        assertNull(nextStarted(menu));

        // gpslocationDone unlocks horizon scan and horizonDone unlocks battery optimisation, each
        // checked on its own click.
        state.gpslocationDone = true;
        menu.findViewById(R.id.start_horizon_scan).performClick();
        assertEquals(OrientationPreview.class.getName(), nextStarted(menu));
        state.horizonDone = true;
        menu.findViewById(R.id.start_battery_optimization).performClick();
        assertEquals(BatteryOptimization.class.getName(), nextStarted(menu));

        state.matrixCalculated = true;
        // The click must clear matrixCalculated as well as start MapsLocalization.
        menu.findViewById(R.id.start_maps_localization).performClick();
        assertFalse(state.matrixCalculated);
        assertEquals(MapsLocalization.class.getName(), nextStarted(menu));
        menu.findViewById(R.id.start_company_viewer).performClick();
        assertEquals(CompanyViewer.class.getName(), nextStarted(menu));
        menu.findViewById(R.id.mainscreen_results).performClick();
        assertEquals(PVPServerViewer.class.getName(), nextStarted(menu));
        menu.findViewById(R.id.mainscreen_news).performClick();
        assertEquals(NewsViewver.class.getName(), nextStarted(menu));

        // the stand-in answers SUCCESS, so no error dialog is shown
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void helpAndAboutDialogsOpenAndClose() {
        PelraBex menu = Robolectric.buildActivity(PelraBex.class).setup().get();
        // Each row holds the menu button that opens the dialog, a text view that must not be
        // empty, and the dialog's close button.
        int[][] dialogs = {
                {R.id.mainscreen_help, R.id.pelrabex_dialog_help_text_view, R.id.pelrabex_dialog_help_close_button},
                {R.id.mainscreen_about, R.id.scanthesyn_dialog_about_text_view, R.id.pelrabex_dialog_about_close_button}};
        for (int[] ids : dialogs) {
            menu.findViewById(ids[0]).performClick();
            // Idling the main looper lets the fragment transaction commit; before that,
            // findFragmentByTag may not see the dialog.
            shadowOf(Looper.getMainLooper()).idle();
            DialogFragment dialog = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("dialog");
            assertNotNull(dialog);
            assertTrue(((TextView) dialog.requireView().findViewById(ids[1])).getText().length() > 0);
            dialog.requireView().findViewById(ids[2]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Both dialogs share the tag dialog, so the second pass only tests its own dialog if
            // closing removed the first.
            assertNull(menu.getSupportFragmentManager().findFragmentByTag("dialog"));
        }
    }

    @Test
    public void freshNewsColourTheNewsButtonUntilListed() throws Exception {
        LocalServer.get();
        ActivityController<PelraBex> controller = Robolectric.buildActivity(PelraBex.class);
        // The news table is read right after this setup, with the server already up, and must hold
        // at least one row.
        LocalServer.runTask(controller::setup);
        NewsDatabaseAdapter news = new NewsDatabaseAdapter(state);
        news.open();
        assertTrue(news.queryNews().getCount() > 0);
        news.close();

        // The colour is read after a pause and resume cycle, once the news rows exist, and must be
        // news_active.
        controller.pause().resume();
        Button button = controller.get().findViewById(R.id.mainscreen_news);
        assertEquals(ContextCompat.getColor(state, R.color.news_active), button.getCurrentTextColor());

        // Only building NewsViewver through setup stands between the two colour reads, and it is
        // enough for the next resume to show pure_white.
        Robolectric.buildActivity(NewsViewver.class).setup();
        controller.pause().resume();
        assertEquals(ContextCompat.getColor(state, R.color.pure_white), button.getCurrentTextColor());
    }

    private static Intent tag(String payload) {
        // One MIME record of type application/com.pelrabex carries the UTF-8 bytes of the payload,
        // wrapped in a single NdefMessage under EXTRA_NDEF_MESSAGES.
        NdefRecord record = NdefRecord.createMime("application/com.pelrabex", payload.getBytes(StandardCharsets.UTF_8));
        return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(record)});
    }

    @Test
    public void licenceStaysLockedWithoutAValidKey() throws Exception {
        LocalServer.get();
        ActivityController<PelraBex> controller = Robolectric.buildActivity(PelraBex.class);
        LocalServer.runTask(controller::setup);
        controller.pause().resume();
        assertFalse(state.allowPaidVersion);

        // A payload with an underscore between its two ten-character parts is treated as a code
        // and rejected with code_incorrect.
        controller.newIntent(tag("1234567890_ABCDEFGHIJ"));
        assertEquals(state.getString(R.string.code_incorrect), ShadowToast.getTextOfLatestToast());
        assertFalse(state.allowPaidVersion);

        // Clearing the toasts ensures the next assertion sees a toast raised by the next intent,
        // not a leftover one.
        ShadowToast.reset();
        // Without the underscore, the tag is refused as not certified, as is an intent that
        // carries no NDEF message at all.
        controller.newIntent(tag("1234567890ABCDEFGHIJ"));
        assertEquals(state.getString(R.string.not_cerified_tag), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(state.getString(R.string.not_cerified_tag), ShadowToast.getTextOfLatestToast());
        assertFalse(state.allowPaidVersion);
    }
}
