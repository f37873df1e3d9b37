/*
 * Fills the ownedKey table of the full-version database with three rows and runs
 * FullVersionClockRefreshTask.refreshKeys through LocalServer.runTask. The test then requires the
 * table to read back exactly as before. The adapter is opened and closed before the raw inserts
 * into its table. dump turns the rows into text sorted by time_pass, so the before and after
 * strings compare row by row.
 */
package com.pelrabex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FullVersionClockRefreshTaskTest {

    /**
     * Rows are sorted by time_pass; columns are joined with "|" and each row ends in "\n", and a
     * null column appears as "null".
     */
    private static String dump(SQLiteDatabase db) {
        Cursor c = db.query("ownedKey", null, null, null, null, null, "time_pass");
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext())
            for (int i = 0; i < c.getColumnCount(); i++)
                rows.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "|" : "\n");
        c.close();
        return rows.toString();
    }

    @Test
    public void refusingClockLeavesEveryKeyRowAsItWas() throws Exception {
        // The server must be listening before the task runs.
        LocalServer.get();
        Context context = RuntimeEnvironment.getApplication();
        FullVersionAppKeyDatabaseAdapter keys = new FullVersionAppKeyDatabaseAdapter(context);
        keys.open();
        keys.close();
        // Same file name as the adapter's database; this handle stays open through the task and is
        // closed at the end.
        SQLiteDatabase db = context.openOrCreateDatabase("full_app_version.db", Context.MODE_PRIVATE, null);
        // stored rows as they are, one long past its time, one still running, one already expired
        Object[][] rows = {{"PASS000001", "1500000000", 1500099999L, "NO"},
                {"PASS000002", "4000000000", 4000099999L, "NO"}, {"PASS000003", "1600000000", 1600099999L, "YES"}};
        // time_sec is stored as text and time_int as a long, and every row gets flavour EXPERTS.
        for (Object[] r : rows) {
            ContentValues cv = new ContentValues();
            cv.put("time_pass", (String) r[0]);
            cv.put("time_sec", (String) r[1]);
            cv.put("time_int", (Long) r[2]);
            cv.put("expired", (String) r[3]);
            cv.put("flavour", "EXPERTS");
            db.insert("ownedKey", null, cv);
        }
        String before = dump(db);

        // A plain Activity is enough to host the task.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocalServer.runTask(() -> new FullVersionClockRefreshTask(activity).refreshKeys());

        // An identical dump means no row was changed, removed or added.
        assertEquals(before, dump(db));
        db.close();
    }
}
