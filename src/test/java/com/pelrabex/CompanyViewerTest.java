/*
 * Checks the company list screen against the installer feed that the launcher loads. Each test
 * starts the launcher through LocalServer.runTask, so the feed refresh has finished before
 * CompanyViewer opens and its adapter is read. The tests cover the default order and the name
 * order, the country column, item clicks that start view intents, filtering by
 * GlobalState.countryCode, and the empty list shown when the server is stopped before launch.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Companies: the installers come from the feed that the main menu refreshes at start (stubs/server/data/companies.xml). */
@RunWith(RobolectricTestRunner.class)
public class CompanyViewerTest {

    /**
     * The Robolectric application cast to GlobalState; the tests set countryCode on it and read
     * string resources through it.
     */
    private final GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();

    /** Starts the app from its launcher screen with the network up and waits for its refreshes. */
    private static void startApp() throws Exception {
        // setup() drives the launcher to resumed; runTask then joins the new non-daemon threads
        // and idles the main looper, so the refresh's results are applied before the caller goes
        // on.
        LocalServer.runTask(() -> Robolectric.buildActivity(PelraBex.class).setup());
    }

    /**
     * Joins each item's name, or its country name when countries is true, with a comma after every
     * field; with four installers plus the buy entry this gives five comma-ended fields, and the
     * buy entry's empty country gives the closing ",,".
     */
    private static String shown(ListView list, boolean countries) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item, the trailing buy entry included, is cast to Company.
            Company company = (Company) list.getAdapter().getItem(i);
            shown.append(countries ? company.getCountryName() : company.getName()).append(',');
        }
        return shown.toString();
    }

    /**
     * setup() brings the activity to resumed, so its adapter is filled before the caller reads it.
     */
    private static CompanyViewer start() {
        return Robolectric.buildActivity(CompanyViewer.class).setup().get();
    }

    @Test
    public void feedInstallersAreListedSortedAndOpen() throws Exception {
        // get() starts the server only on its first call in the JVM; it must run before startApp
        // so that the refresh finds a listener.
        LocalServer.get();
        startApp();
        CompanyViewer viewer = start();
        ListView list = viewer.findViewById(R.id.companyViewerListView);
        String buy = state.getString(R.string.CompanyViewerBuyTitle);
        // latest stop date first; the expired installer is gone; the buy entry last
        assertEquals("Vistula Solar,Baltic PV,Alpen Sonne,Morava FV," + buy + ",", shown(list, false));

        viewer.findViewById(R.id.companyViewerSortName).performClick();
        assertEquals("Alpen Sonne,Baltic PV,Morava FV,Vistula Solar," + buy + ",", shown(list, false));
        viewer.findViewById(R.id.companyViewerShowCountries).performClick();
        // The country view also reorders by country: Morava FV (Czechia) moves ahead of Alpen
        // Sonne (Germany), which is why position 0 next opens its site; the buy entry stays last.
        assertEquals("Czechia,Germany,Poland,Poland,,", shown(list, true));

        // The click goes through the list's item listener, and the intent it starts is read back
        // from the activity's shadow.
        shadowOf(list).performItemClick(0);
        Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://morava-fv.example/", opened.getDataString());
        // Position 4 is the buy entry, which opens the buyURL resource instead of a company site.
        shadowOf(list).performItemClick(4);
        assertEquals(state.getString(R.string.buyURL), shadowOf(viewer).getNextStartedActivity().getDataString());
    }

    @Test
    public void countryCodeShowsThatCountryElseAllCompanies() throws Exception {
        LocalServer.get();
        startApp();
        String buy = state.getString(R.string.CompanyViewerBuyTitle);
        // CompanyViewer reads countryCode when it starts, so the value is set before each start();
        // with DE only Alpen Sonne and the buy entry remain.
        state.countryCode = "DE";
        assertEquals("Alpen Sonne," + buy + ",", shown(start().findViewById(R.id.companyViewerListView), false));

        // a country without installers shows all of them, also when sorted by name
        state.countryCode = "FR";
        CompanyViewer viewer = start();
        ListView list = viewer.findViewById(R.id.companyViewerListView);
        assertEquals("Vistula Solar,Baltic PV,Alpen Sonne,Morava FV," + buy + ",", shown(list, false));
        viewer.findViewById(R.id.companyViewerSortName).performClick();
        assertEquals("Alpen Sonne,Baltic PV,Morava FV,Vistula Solar," + buy + ",", shown(list, false));
    }

    @Test
    public void serverDownAtStartStoresNothing() throws Exception {
        // With the server stopped, the start-up refresh gets nothing; the adapter is then empty,
        // without even the buy entry, and the empty-list toast is the latest one shown.
        LocalServer.stop();
        startApp();
        ListView list = start().findViewById(R.id.companyViewerListView);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(state.getString(R.string.companyViewer_emptyList), ShadowToast.getTextOfLatestToast());
    }
}
