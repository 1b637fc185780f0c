/*
 * Tests the app's two local stores under Robolectric: the Preference helper and the SQLite
 * DBHelper. The Preference tests write and read back each known key and check that unknown keys
 * are ignored. They also check that clearing login data empties it and resets the base URL. The
 * database test checks that both tables are created and that an upgrade rebuilds them empty.
 */
package com.zalberex.bsymail.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalberex.bsymail.common.component.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStoresTest {

    /**
     * Built without setup, since only a Context is needed for preferences and the database.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void preferencesReadBackWhatIsWritten() {
        // Each of the eight listed keys round-trips its value, and once they are written exist
        // reports true.
        for (String key : new String[]{"loginDate", "ServerKey", "Email", "UserId", "UserToken", "downloadurl", "baseurl", "ReportID"}) {
            Preference.setInfo(activity, key, key + "-value");
            assertEquals(key + "-value", Preference.getInfo(activity, key));
        }
        assertTrue(Preference.exist(activity));
        // Keys outside the list are neither written nor read.
        Preference.setInfo(activity, "Other", "x");
        assertEquals("", Preference.getInfo(activity, "Other"));

        // deleteLoginInfo empties the server key and resets "baseurl" to "eip", after which exist
        // reports false.
        Preference.deleteLoginInfo(activity);
        assertEquals("", Preference.getInfo(activity, "ServerKey"));
        assertEquals("eip", Preference.getInfo(activity, "baseurl"));
        assertFalse(Preference.exist(activity));
    }

    @Test
    public void reportTokenAndDeviceIdsAreKept() {
        Preference.saveReportID(activity, "42");
        assertEquals("42", Preference.getInfo(activity, "ReportID"));
        Preference.saveTokenID(activity, "token-1");
        assertEquals("token-1", Preference.getTokenID(activity));
        assertEquals("token-1", Preference.getInfo(activity, "UserToken"));
        // saveDeviceID returns the id it was given.
        assertEquals("device-9", Preference.saveDeviceID(activity, "device-9"));
        // getBuild yields non-empty text even under Robolectric.
        assertFalse(Preference.getBuild(activity).isEmpty());
    }

    private static int tables(SQLiteDatabase db) {
        // Counts how many of the two app tables appear in sqlite_master, so the result ranges from
        // 0 to 2; the names are bound as parameters.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name IN (?, ?)",
                new String[]{"pointTB", "reasonTB"});
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void databaseTablesAreCreatedAndRebuiltOnUpgrade() {
        DBHelper helper = new DBHelper(activity);
        // The first writable open creates the database and runs table creation.
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(2, tables(db));
        // One row is stored so that an empty table after the upgrade shows it was dropped and
        // created again, not kept.
        db.execSQL("INSERT INTO reasonTB (Date, Reason) VALUES (?, ?)", new Object[]{"2026/12/01", "late"});
        // Called directly for version 1 to 2 on the open database, without reopening it.
        helper.onUpgrade(db, 1, 2);
        assertEquals(2, tables(db));
        Cursor rows = db.rawQuery("SELECT * FROM reasonTB", null);
        assertEquals(0, rows.getCount());
        rows.close();
        helper.close();
    }
}
