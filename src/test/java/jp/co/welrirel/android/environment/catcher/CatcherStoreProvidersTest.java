/*
 * Writes one row into each catcher's content provider through the ContentResolver and reads it
 * back by its first column. It also checks that a bulk insert shows up in a cursor opened before
 * it, and that a failed landmark update leaves the spots table untouched. Every test flags the
 * package as debuggable before touching a provider. Each STORES entry pairs a URI with a semicolon
 * list of column=value pairs, and the tests turn that list into ContentValues the same way.
 */
package jp.co.welrirel.android.environment.catcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import jp.co.welrirel.android.environment.db.contact.InterestsColumns;
import jp.co.welrirel.android.environment.db.contact.SharedData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each catcher's store answers at its authority with the row that its catcher wrote. */
@RunWith(RobolectricTestRunner.class)
public class CatcherStoreProvidersTest {
    /**
     * Authority prefix shared by most stores; the interests and shared-data stores take their URIs
     * from their contract classes instead.
     */
    private static final String BASE = "content://jp.co.welrirel.android.emopar.provider.";

    /** URI, then the row as column=value pairs; the first pair finds the row again. */
    private static final String[][] STORES = {
            {BASE + "locationdata/locationdata", "PROVIDER=gps;LATITUDE=35.5"},
            {BASE + "shakecount/", "COUNT=3"},
            {BASE + "vehicle/vehicledata", "VEHICLETYPE=WALK"},
            {BASE + "advertisement/advertisement", "ID=ad1"},
            {BASE + "alreadyread/eventinfo", "STATUS=1"},
            {BASE + "appupdate/version", "VERSION=7"},
            {BASE + "chargelesstime/history", "VALUE=90000"},
            {BASE + "cinema/cinema", "TITLE=Film"},
            {BASE + "contents/image", "ID=i1;CATEGORY=face;FILE_NAME=f.png;TIME_LIMIT=0"},
            {BASE + "daytype/daytype_result", "day_type=2"},
            {BASE + "diskusagehistory/diskusagehistory", "STORAGE_STATUS=1"},
            {BASE + "gourmet/gourmet", "name=Ramen"},
            {InterestsColumns.CONTENT_URI.toString(), "INTERESTS_WORD=cats"},
            {BASE + "landmark.internal/spots", "SPOTNAME=Tower;SPOTID=s1;GENREID=g;SUBGENREID=sg;SPOTREADNAME=tawa;PREFCODE=13;CITYCODE=13101;LONGITUDE=139.7;LATITUDE=35.6;SPOTAREA=1"},
            {BASE + "localnews/content", "title=Festival"},
            {BASE + "networkusage/networkusage", "TRAFFIC=100"},
            {BASE + "news/news", "TITLE=Headline"},
            {BASE + "operationhistory/operationhistory", "START_TIME=1000"},
            {BASE + "pedometerhistory/pedometerhistory", "STEP=4000"},
            {BASE + "scrapingcontents/blacklist", "value=example.com"},
            {BASE + "spot2/spot", "name=Park"},
            {BASE + "topic/google_trend", "word=trend;_index=1;word_kana=torendo;traffic=10;pub_date=0;UPDATE_MILLIS=0"},
            {BASE + "stay_visit/stay", "latitude=35.0"},
            {SharedData.URI.toString(), "KEY=photopa_last_speak;VALUE_INTEGER=5"},
    };

    @Test
    public void eachStoreKeepsTheRowItIsGiven() {
        Context context = RuntimeEnvironment.getApplication();
        // The stores trust a debuggable build; the release key is not here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Each store gets exactly one insert, and Robolectric gives each test a fresh application,
        // so the read-back must find exactly one row.
        for (String[] store : STORES) {
            Uri uri = Uri.parse(store[0]);
            ContentValues values = new ContentValues();
            // Turns "PROVIDER=gps;LATITUDE=35.5" into PROVIDER → "gps" and LATITUDE → "35.5".
            // Every value goes in as a String, and a value containing its own '=' would be cut at
            // that point.
            for (String pair : store[1].split(";")) {
                values.put(pair.split("=")[0], pair.split("=")[1]);
            }
            // The returned URI is not used; the query below is what shows the row was kept.
            context.getContentResolver().insert(uri, values);
            // The first pair becomes the selection; for example, PROVIDER=? with the argument gps.
            String[] first = store[1].split(";")[0].split("=");
            try (Cursor cursor = context.getContentResolver().query(uri, null, first[0] + "=?",
                    new String[]{first[1]}, null)) {
                // The URI is the failure message, so a failing store names itself.
                assertEquals(store[0], 1, cursor.getCount());
            }
        }
    }

    @Test
    public void aBulkInsertLeavesAnOpenCursorReadable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Each of the two stores is reached through its own client and gets the same single row.
        for (String store : new String[]{BASE + "localnews/content", BASE + "spot2/spot"}) {
            Uri uri = Uri.parse(store);
            ContentValues values = new ContentValues();
            values.put("name", "Park");
            // The cursor is opened before the insert and read only after it; the
            // try-with-resources closes both the client and the cursor.
            try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
                 Cursor cursor = client.query(uri, null, null, null, null)) {
                // The one-element array goes through the provider's bulk path rather than through
                // insert.
                client.bulkInsert(uri, new ContentValues[]{values});
                // The cursor runs its query only now, on the store's shared database.
                assertEquals(store, 1, cursor.getCount());
            }
        }
    }

    @Test
    public void aLandmarkUpdateWithoutItsCachedCopyFailsAndKeepsTheSpots() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // STORES[13] is the landmark spot.
        Uri spots = Uri.parse(STORES[13][0]);
        // Builds the landmark row the same way as the first test, so the spots table holds one row
        // before the update.
        ContentValues values = new ContentValues();
        for (String pair : STORES[13][1].split(";")) {
            values.put(pair.split("=")[0], pair.split("=")[1]);
        }
        context.getContentResolver().insert(spots, values);
        try {
            // A query on the update path runs the update. An SQLException is the expected outcome;
            // reaching fail means the query returned normally.
            context.getContentResolver().query(Uri.parse(BASE + "landmark.internal/update"), null, null, null, null);
            fail("the update reported no failure");
        } catch (SQLException expected) {
            // No Landmark.db in the cache folder: the update fails.
        }
        // The spot written before the update is still there, as a single row.
        try (Cursor cursor = context.getContentResolver().query(spots, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }
}
