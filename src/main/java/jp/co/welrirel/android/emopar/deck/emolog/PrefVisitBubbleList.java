/*
 * Creates one prefecture-visit bubble for each prefecture visited on a given past day, skipping
 * the prefectures of the registered home and office. notifyRecorded stores the context first,
 * because every helper reads that field. It then loads that day's visits, binds each one it keeps,
 * and sets its start time from the visit time. The second argument is used as a number of days
 * before today, and baseTime is not read.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import app.db.HomesDao;
import app.db.PrefVisitDao;

import app.citycode.CityCodeExplorer;

import app.history2.ListenerHolder;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;
import jp.co.welrirel.android.environment.db.data.PrefVisitData;

public class PrefVisitBubbleList extends ListenerHolder {
    private Context context = null;

    private long startOfDaysAgo(int daysAgo) {
        Calendar c = Calendar.getInstance(Locale.JAPAN);

        // Counted back from the current clock: daysAgo 0 is today from midnight, and 1 is
        // yesterday.
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        c.add(Calendar.DATE, -daysAgo);

        return c.getTimeInMillis();
    }

    private long startOfDay(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }

    private String getPrefCode(@NonNull LandmarkHomeData homeData) {
        Location loc = homeData.getLocation();
        CityCodeData codeData = CityCodeExplorer.getInstance(context).lookupCityOrNull(loc);

        // Null when the location maps to no city.
        return codeData != null ? codeData.getPrefCode() : null;
    }

    private String getHomePrefCode() {
        LandmarkHomeData data = HomesDao.getHomeRecord(context);
        if (data != null) {
            return getPrefCode(data);
        }

        return null;
    }

    private String getWorkPrefCode() {
        LandmarkHomeData data = HomesDao.getOfficeRecord(context);
        if (data != null) {
            return getPrefCode(data);
        }

        return null;
    }

    private List getRecentVisits(int daysAgo) {
        long startMillis = startOfDaysAgo(daysAgo);
        long endMillis = startMillis + (24 * 60 * 60 * 1000);

        return PrefVisitDao.getVisitsBetween(context, startMillis, endMillis);
    }

    private int daysSinceVisit(String prefCode, long visitTimeMillis) {
        final long millis = PrefVisitDao.getIntervalAfterVisit(context, prefCode, visitTimeMillis);

        // Both ends are cut to midnight before dividing, so the result is in calendar days, and
        // rounding absorbs days that are not exactly 24 hours long. For example, a visit at 10:00
        // with an interval of 50 hours reaches back to 8:00 two days earlier, which gives 2.
        return (int) Math.round((startOfDay(visitTimeMillis) - startOfDay(visitTimeMillis - millis)) / (24 * 60 * 60 * 1000.0));
    }

    @Override
    public void notifyRecorded(@NonNull Context ctx, int daysAgo, long baseTime) {
        context = ctx;

        Calendar c;

        List result = getRecentVisits(daysAgo);
        if (result == null || result.size() == 0) {
            return;
        }

        // Either code can be null. equals(null) is false, so a missing home or office excludes
        // nothing.
        String homePref = getHomePrefCode();
        String workPref = getWorkPrefCode();

        PrefVisitData visit = null;
        for (Object entry : result) {
            visit = (PrefVisitData)entry;

            // 自宅と勤務先の都道府県は除外
            if (visit.getId().equals(homePref)) {
                continue;
            }
            if (visit.getId().equals(workPref)) {
                continue;
            }

            PrefVisitBubbleData runtime = new PrefVisitBubbleData();
            runtime.bindPrefVisit(ctx, visit, daysSinceVisit(visit.getId(), visit.getVisitTime()));

            c = Calendar.getInstance(Locale.JAPAN);
            c.setTimeInMillis(visit.getVisitTime());
            // bindPrefVisit does not set a start time, so it is set here from the visit's hour and
            // minute.
            runtime.setStartTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));

            addListener(runtime);
        }
    }

}
