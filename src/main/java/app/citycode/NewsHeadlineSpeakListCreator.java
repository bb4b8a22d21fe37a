package app.citycode;

import android.content.Context;
import android.net.TrafficStats;

import app.db.NetworkUsageRepository;

import java.util.Calendar;

/**
 * Reads the mobile data traffic: the device's running total, for NetworkUsageCatcher to record,
 * and the recorded traffic of today, yesterday and this month.
 */
public class NewsHeadlineSpeakListCreator {
    private final Context context;

    public NewsHeadlineSpeakListCreator(Context context) {
        this.context = context;
    }

    /**
     * Mobile bytes received and sent since boot; 0 where the device does not count them.
     */
    public long getTotalTraffic() {
        long rx = TrafficStats.getMobileRxBytes();
        long tx = TrafficStats.getMobileTxBytes();
        if (rx < 0 || tx < 0) {
            return 0L;
        }
        return rx + tx;
    }

    /** The traffic recorded from the start of now's day up to now. */
    public Long getTodayTraffic(Calendar now) {
        return NetworkUsageRepository.sumTrafficBetween(context, startOfDay(now, 0), now.getTimeInMillis());
    }

    /** The traffic recorded yesterday. */
    public long getYesterdayTraffic() {
        Calendar now = Calendar.getInstance();
        return NetworkUsageRepository.sumTrafficBetween(context, startOfDay(now, -1), startOfDay(now, 0) - 1);
    }

    /** The traffic recorded this month, up to now or up to the end of yesterday. */
    public long getMonthTraffic(boolean includeToday) {
        Calendar now = Calendar.getInstance();
        Calendar first = (Calendar) now.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        long end = includeToday ? now.getTimeInMillis() : startOfDay(now, 0) - 1;
        return NetworkUsageRepository.sumTrafficBetween(context, startOfDay(first, 0), end);
    }

    private static long startOfDay(Calendar day, int addDays) {
        Calendar cal = (Calendar) day.clone();
        cal.add(Calendar.DAY_OF_MONTH, addDays);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
