/*
 * Drives the catchers' providers through their client helpers and the content resolver. The tests
 * cover DistanceHistoryDb's daily and three-month records, the Fortune provider's caller check and
 * one-day recency, and the rollback URIs of three providers. trustThisBuild marks the package
 * debuggable, which the providers accept as trusted. The fortune test calls it only after showing
 * that an untrusted insert throws SecurityException.
 */
package jp.co.welrirel.android.environment.catcher;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.db.DistanceHistoryDb;
import app.db.ZodiacFortune;
import jp.co.welrirel.android.environment.catcher.fortune.FortuneProvider;
import jp.co.welrirel.android.environment.db.contact.Cinema;
import jp.co.welrirel.android.environment.db.contact.ContentsImage;
import jp.co.welrirel.android.environment.db.contact.Fortune;
import jp.co.welrirel.android.environment.db.contact.MostFarVisit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catchers' providers answer their stores at the authorities of AndroidManifest.xml. */
@RunWith(RobolectricTestRunner.class)
public class CatcherProvidersTest {

    /**
     * The application context whose content resolver and package manager every test uses.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Must run before a test's first provider call; it only sets FLAG_DEBUGGABLE on this package's
     * info.
     */
    private void trustThisBuild() {
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    @Test
    public void mostFarVisitKeepsOneDailyRecordPerType() {
        trustThisBuild();
        long now = System.currentTimeMillis();
        // Two "Distance" saves on the same day, 60000 and then 80000; the daily record read below
        // lies between 70000 and 90000, so it is the 80000 one.
        DistanceHistoryDb.saveDailyVisit(context, "Distance", 60000, now, 35.0, 135.0);
        DistanceHistoryDb.saveDailyVisit(context, "Distance", 80000, now + 1, 36.0, 136.0);
        // A "Dir-n" save on the same day is another type and must not replace the "Distance"
        // record.
        DistanceHistoryDb.saveDailyVisit(context, "Dir-n", 36.0, now, 36.0, 136.0);

        assertTrue(DistanceHistoryDb.getDailyVisit(context, "Distance", now).isBiggerThan(70000));
        assertFalse(DistanceHistoryDb.getDailyVisit(context, "Distance", now).isBiggerThan(90000));
    }

    @Test
    public void mostFarVisitRebuildsThreeMonthsFromTheFarthestDailyRecordInside() {
        trustThisBuild();
        // One day in milliseconds.
        long day = 86400000L;
        long now = System.currentTimeMillis();
        // South is farther the smaller the value; the 100-day-old record is out of the window.
        DistanceHistoryDb.saveDailyVisit(context, "Dir-s", 33.0, now - 100 * day, 33.0, 135.0);
        DistanceHistoryDb.saveDailyVisit(context, "Dir-s", 34.0, now - 2 * day, 34.0, 135.0);
        DistanceHistoryDb.saveDailyVisit(context, "Dir-s", 35.0, now, 35.0, 135.0);

        // Of 33.0, 34.0 and 35.0, the 33.0 record is outside the three months, so the smallest
        // inside, 34.0, is the farthest south; it is compared exactly.
        assertEquals(34.0, DistanceHistoryDb.getMostFarVisit(context, MostFarVisit.Period.PAST_3MONTH, "Dir-s").getValue(), 0.0);
    }

    @Test
    public void fortuneIsRecentOnlyWithinADayAndOnlyForTrustedCallers() {
        ContentValues row = new ContentValues();
        // A fortune dated two days ago.
        row.put(Fortune.DATEMILLIS_KEY, System.currentTimeMillis() - 2 * 86400000L);
        // Before trustThisBuild the provider refuses the insert with SecurityException.
        assertThrows(SecurityException.class, () -> context.getContentResolver().insert(Fortune.URI, row));

        trustThisBuild();
        context.getContentResolver().insert(Fortune.URI, row);
        // The trusted insert succeeds, but a two-day-old fortune does not count as recent.
        assertFalse(ZodiacFortune.hasRecentFortune(context));

        // A null selection deletes every row, so the old fortune cannot answer the recency check
        // below.
        context.getContentResolver().delete(Fortune.URI, null, null);
        // One hour old falls within the day, so the fortune now counts as recent.
        row.put(Fortune.DATEMILLIS_KEY, System.currentTimeMillis() - 3600000L);
        context.getContentResolver().insert(Fortune.URI, row);
        assertTrue(ZodiacFortune.hasRecentFortune(context));
    }

    @Test
    public void rollbackWithoutATransactionAnswersNullAndDoesNotThrow() {
        trustThisBuild();
        // ContentsImage exposes no rollback URI constant, so one is built from its authority and
        // rollback name.
        Uri contentsRollback = Uri.parse(
                "content://" + ContentsImage.AUTHORITY + "/" + ContentsImage.NAME_ROLLBACK);
        for (Uri rollback : new Uri[]{Cinema.URI_ROLLBACK, contentsRollback,
                FortuneProvider.ROLLBACK_URI}) {
            // With no transaction open, an insert into each rollback URI returns null without
            // throwing; the URI text serves as the failure message.
            assertNull(rollback.toString(), context.getContentResolver().insert(rollback, null));
        }
    }
}
