package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CompanyViewerTest {

    private GlobalState state;

    @Before
    public void setUp() {
        state = (GlobalState) RuntimeEnvironment.getApplication();
        state.countryCode = "";
    }

    private void insertCompany(int webId, String countryCode, String countryName, String name) {
        CompanyDatabaseAdapter db = new CompanyDatabaseAdapter(state);
        db.open();
        ContentValues cv = new ContentValues();
        cv.put(CompanyDatabaseAdapter.KEY_WEBID, webId);
        cv.put(CompanyDatabaseAdapter.KEY_COUNTRYCODE, countryCode);
        cv.put(CompanyDatabaseAdapter.KEY_COUNTRYNAME, countryName);
        cv.put(CompanyDatabaseAdapter.KEY_LINK, "https://example.com/" + name);
        cv.put(CompanyDatabaseAdapter.KEY_NAME, name);
        cv.put(CompanyDatabaseAdapter.KEY_SERVICETYPE, "PV installer");
        cv.put(CompanyDatabaseAdapter.KEY_START_DATE, 1000L * webId);
        cv.put(CompanyDatabaseAdapter.KEY_STOP_DATE, 1000L * webId);
        db.insert(cv);
        db.close();
    }

    private static String[] names(ListView list) {
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Company) list.getAdapter().getItem(i)).getName();
        }
        return names;
    }

    private CompanyViewer start() {
        ActivityController<CompanyViewer> controller = Robolectric.buildActivity(CompanyViewer.class).setup();
        return controller.get();
    }

    @Test
    public void listsCompaniesWithBuyEntrySortsAndOpensLinks() {
        insertCompany(1, "PL", "Poland", "Zeta Solar");
        insertCompany(2, "DE", "Germany", "Alpha Sun");
        CompanyViewer viewer = start();
        ListView list = viewer.findViewById(R.id.companyViewerListView);
        String buy = state.getString(R.string.CompanyViewerBuyTitle);
        // newest stop date first, then the buy entry
        assertEquals("Alpha Sun,Zeta Solar," + buy, String.join(",", names(list)));

        viewer.findViewById(R.id.companyViewerSortName).performClick();
        assertEquals("Alpha Sun,Zeta Solar," + buy, String.join(",", names(list)));

        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/Zeta Solar", opened.getDataString());

        shadowOf(list).performItemClick(2);
        assertEquals(state.getString(R.string.buyURL), shadowOf(viewer).getNextStartedActivity().getDataString());
    }

    @Test
    public void countryCodeShowsOnlyThatCountry() {
        insertCompany(1, "PL", "Poland", "Zeta Solar");
        insertCompany(2, "DE", "Germany", "Alpha Sun");
        state.countryCode = "PL";
        ListView list = start().findViewById(R.id.companyViewerListView);
        assertEquals("Zeta Solar," + state.getString(R.string.CompanyViewerBuyTitle), String.join(",", names(list)));
    }

    @Test
    public void emptyDatabaseShowsEmptyListToast() {
        ListView list = start().findViewById(R.id.companyViewerListView);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(state.getString(R.string.companyViewer_emptyList), ShadowToast.getTextOfLatestToast());
    }
}
