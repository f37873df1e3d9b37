/*
 * Robolectric test of `NewsViewver` against a local news database. Two unread rows are inserted
 * with different published dates, and the viewer is expected to list them newest first and clear
 * the fresh flag once shown. A tap on an item is expected to start an `ACTION_VIEW` intent for
 * that item's link and set its read column to "YES".
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsViewverTest {

    private final GlobalState state = (GlobalState) RuntimeEnvironment.getApplication();

    /**
     * Stores one unread row whose link comes from `webId`: web id 1 gives ".../news/1", the link
     * the tap below expects.
     */
    private void insertNews(NewsDatabaseAdapter db, int webId, long date, String title) {
        ContentValues cv = new ContentValues();
        cv.put(NewsDatabaseAdapter.KEY_NEWS_WEBID, webId);
        cv.put(NewsDatabaseAdapter.KEY_NEWS_PUBLISHED_DATE, date);
        cv.put(NewsDatabaseAdapter.KEY_NEWS_LINK, "https://example.com/news/" + webId);
        cv.put(NewsDatabaseAdapter.KEY_NEWS_READ, "NO");
        cv.put(NewsDatabaseAdapter.KEY_NEWS_TITLE, title);
        db.insertNews(cv);
    }

    @Test
    public void listsNewestFirstClearsFreshFlagAndMarksTappedItemRead() {
        NewsDatabaseAdapter db = new NewsDatabaseAdapter(state);
        db.open();
        insertNews(db, 1, 1000L, "Older");
        insertNews(db, 2, 2000L, "Newer");
        // Unread rows count as fresh before any viewer has shown them.
        assertTrue(db.areThereFreshNews());
        db.close();

        NewsViewver viewer = Robolectric.buildActivity(NewsViewver.class).setup().get();
        ListView list = viewer.findViewById(R.id.newsViewerListView);
        assertEquals(2, list.getAdapter().getCount());
        // The row dated 2000 comes before the one dated 1000, so the adapter orders by published
        // date, newest first.
        assertEquals("Newer", ((News) list.getAdapter().getItem(0)).getNewsTitle());
        assertEquals("Older", ((News) list.getAdapter().getItem(1)).getNewsTitle());

        db.open();
        assertFalse(db.areThereFreshNews());
        db.close();

        // Position 1 is the older item (web id 1, date 1000), so the opened link must end in "/1".
        shadowOf(list).performItemClick(1);
        Intent opened = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/news/1", opened.getDataString());
        db.open();
        Cursor cursor = db.queryNews();
        // The test expects the tapped, older row to come last in `queryNews` order, so the last
        // row is the one checked for "YES".
        cursor.moveToLast();
        assertEquals("YES", cursor.getString(NewsDatabaseAdapter.NEWS_READ_COLUMN));
        db.close();
    }
}
