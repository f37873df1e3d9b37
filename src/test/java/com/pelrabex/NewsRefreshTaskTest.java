/*
 * Robolectric tests of how news items are fetched from the local test server into the news
 * database and listed. The viewer is started or a refresh is run inside `LocalServer.runTask`, and
 * the results are then checked through row counts, the list adapter and the `areThereFreshNews`
 * flag. One test switches the news feed off first and expects the stored news to stay unchanged.
 * The `@After` method switches the feed back on so the next test starts with it found.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.database.Cursor;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsRefreshTaskTest {

    /**
     * Each check opens and closes this adapter around its own queries, so no test leaves it open.
     */
    private final NewsDatabaseAdapter db = new NewsDatabaseAdapter(RuntimeEnvironment.getApplication());

    @After
    public void feedBack() throws Exception {
        LocalServer.get().setNewsFeedFound(true);
    }

    /**
     * Counts every row that `queryNews` returns, with the database open only for the count.
     */
    private int rows() {
        db.open();
        Cursor c = db.queryNews();
        int n = c.getCount();
        db.close();
        return n;
    }

    @Test
    public void viewerFetchesFeedItemsOnceAndListsThem() throws Exception {
        LocalServer.get();
        NewsViewver[] viewer = new NewsViewver[1];
        // A lambda can only capture effectively final locals, so the one-element array carries the
        // built activity out of the task.
        LocalServer.runTask(() -> viewer[0] = Robolectric.buildActivity(NewsViewver.class).setup().get());
        assertEquals(3, rows());
        ListView list = viewer[0].findViewById(R.id.newsViewerListView);
        assertEquals(3, list.getAdapter().getCount());
        db.open();
        assertFalse(db.areThereFreshNews());    // listed, so no longer fresh
        db.close();

        // A second refresh against the same feed must still give 3 rows, so items that are already
        // stored are not stored again.
        LocalServer.runTask(() -> new NewsRefreshTask(viewer[0], true).refreshNews());
        assertEquals(3, rows());
        assertEquals(3, list.getAdapter().getCount());
        db.open();
        assertFalse(db.areThereFreshNews());
        db.close();
    }

    @Test
    public void feedAnswering404LeavesNewsAsTheyWere() throws Exception {
        LocalServer.get().setNewsFeedFound(false);
        ContentValues cv = new ContentValues();
        cv.put(NewsDatabaseAdapter.KEY_NEWS_WEBID, 7);
        cv.put(NewsDatabaseAdapter.KEY_NEWS_PUBLISHED_DATE, 1000L);
        cv.put(NewsDatabaseAdapter.KEY_NEWS_LINK, "https://localhost:8443/news.xml");
        // The row is stored as already read ("YES") under web id 7.
        cv.put(NewsDatabaseAdapter.KEY_NEWS_READ, "YES");
        cv.put(NewsDatabaseAdapter.KEY_NEWS_TITLE, "Old");
        db.open();
        db.insertNews(cv);
        // The row is stored and `deactivateNotify` is called before the viewer starts; the asserts
        // below expect this state to survive a refresh whose feed is missing.
        db.deactivateNotify();
        db.close();

        LocalServer.runTask(() -> Robolectric.buildActivity(NewsViewver.class).setup());
        assertEquals(1, rows());
        db.open();
        assertFalse(db.areThereFreshNews());
        db.close();
    }
}
