package jp.co.welrirel.android.environment.catcher.photopa;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import app.db.PhotoHistoryDao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The photo history that PhotopaCatcher writes through PhotoHistoryDao, at the provider's authority. */
@RunWith(RobolectricTestRunner.class)
public class PhotopaProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void historyKeepsOneRowADayAndTheTwoNewestDaysPerCategory() {
        // The provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        long day = 86400000L;
        long start = 1700000000000L;
        PhotoHistoryDao.getOrCreateDayRecord(context, "ラーメン", start);
        PhotoHistoryDao.getOrCreateDayRecord(context, "ラーメン", start + day);
        // A second photo on the same day reuses that day's row.
        assertEquals(PhotoHistoryDao.getOrCreateDayRecord(context, "ラーメン", start + 5 * day),
                PhotoHistoryDao.getOrCreateDayRecord(context, "ラーメン", start + 5 * day + 1000));
        PhotoHistoryDao.getOrCreateDayRecord(context, "寿司", start);

        // The oldest ramen day is dropped, so the gap is between the last two days.
        assertEquals(4, PhotoHistoryDao.getDaysBetweenVisits(context, "ラーメン"));
        assertEquals(-1, PhotoHistoryDao.getDaysBetweenVisits(context, "寿司"));
    }
}
