/*
 * Checks the access-log, environment, stay and eps providers through the application's
 * ContentResolver. It covers row caps that drop the oldest rows, refusal of single-row URIs,
 * refusal of a non-debuggable build, and an eps transaction undone by rollback. The helpers values
 * and count come from ProvidersTest: values takes alternating column and value arguments, and
 * count takes a URI and a selection. Tests that call debugBuild flag the package first; the rest
 * run without it.
 */
package jp.co.welrirel.android.environment.provider;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ApplicationInfo;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.welrirel.android.cdl.content.common.ShcdlEpsProvider;
import jp.co.welrirel.android.environment.db.contact.AccessLogColumns;
import jp.co.welrirel.android.environment.db.contact.RenriNo;

import static jp.co.welrirel.android.environment.provider.ProvidersTest.count;
import static jp.co.welrirel.android.environment.provider.ProvidersTest.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

/** AccessLog, environment, stay_visit and eps providers answer at the authorities of the manifest. */
@RunWith(RobolectricTestRunner.class)
public class EnvdbProvidersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * Visits table of the environment provider, used both by the refusal test and by the visit
     * test.
     */
    private static final Uri VISITS =
            Uri.parse("content://jp.co.welrirel.android.emopar.provider.environment/visits");

    /** SignatureWhitelist trusts a debuggable build; the release key is not at hand here. */
    private void debugBuild() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void accessLogKeepsNewestFiveThousand() {
        debugBuild();
        // Timestamps 0 to 5000 give 5001 rows. The store keeps 5000, and the missing one is
        // timestamp 0, the oldest.
        for (int i = 0; i < 5001; i++) {
            resolver.insert(AccessLogColumns.URI_LOG, values("timestamp", i, "datatype", "Battery", "eventtype", 2));
        }
        assertEquals(5000, count(AccessLogColumns.URI_LOG, null));
        assertEquals(0, count(AccessLogColumns.URI_LOG, "timestamp=0"));
        // A URI with a row id appended is refused with SQLException.
        assertThrows(SQLException.class,
                () -> resolver.query(Uri.withAppendedPath(AccessLogColumns.URI_LOG, "1"), null, null, null, null));
    }

    @Test
    public void untrustedReleaseBuildIsRefused() {
        // Without debugBuild the package is not debuggable, and both the access log and the
        // environment provider throw SecurityException.
        assertThrows(SecurityException.class, () -> resolver.query(AccessLogColumns.URI_LOG, null, null, null, null));
        assertThrows(SecurityException.class, () -> resolver.query(VISITS, null, null, null, null));
    }

    @Test
    public void environmentStoresVisitsAndRefusesRowUri() {
        debugBuild();
        // This is the first row in a fresh table, so the returned URI ends in 1.
        Uri row = resolver.insert(VISITS, values("GENRE", "park", "STARTTIME", 1000, "VISITCOUNT", 1));
        assertEquals("1", row.getLastPathSegment());
        assertEquals(1, count(VISITS, "GENRE='park'"));
        // Querying the returned row URI is refused.
        assertThrows(SQLException.class, () -> resolver.query(row, null, null, null, null));
    }

    @Test
    public void stayKeepsNewestHundred() {
        // Runs without debugBuild. 101 rows with start_time 0 to 100 leave 100 rows, and the one
        // with start_time 0 is gone.
        for (int i = 0; i < 101; i++) {
            resolver.insert(RenriNo.URI_STAY, values("latitude", 35.6, "longitude", 139.7, "start_time", i));
        }
        assertEquals(100, count(RenriNo.URI_STAY, null));
        assertEquals(0, count(RenriNo.URI_STAY, "start_time=0"));
    }

    @Test
    public void epsRollbackDropsRowsOfTheTransaction() {
        ContentValues news = values("GUID", "g1", "TITLE", "Rain", "CATEGORY", "weather",
                "LINK", "http://localhost/n1", "PUBDATE", "20261215", "TTL", "60");
        // An insert with no values at the transaction URI opens a transaction. The news row goes
        // in inside it, and the insert at the rollback URI drops it, leaving zero rows.
        resolver.insert(ShcdlEpsProvider.TRANSACTION_URI, null);
        resolver.insert(ShcdlEpsProvider.NEWS_URI, news);
        resolver.insert(ShcdlEpsProvider.ROLLBACK_URI, null);
        assertEquals(0, count(ShcdlEpsProvider.NEWS_URI, null));

        // Inserted outside any transaction, the same row stays.
        resolver.insert(ShcdlEpsProvider.NEWS_URI, news);
        assertEquals(1, count(ShcdlEpsProvider.NEWS_URI, "GUID='g1'"));
        // Row URIs are refused here as well.
        assertThrows(SQLException.class, () -> resolver.query(
                Uri.withAppendedPath(ShcdlEpsProvider.NEWS_URI, "1"), null, null, null, null));
    }
}
