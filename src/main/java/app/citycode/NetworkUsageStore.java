package app.citycode;

import android.content.Context;

import java.util.Calendar;

import app.db.NetworkUsageRepository;
import jp.co.welrirel.android.environment.db.data.NetworkUsageData;

/**
 * The network usage rows of one context, read by day for the network usage planner.
 */
public class NetworkUsageStore {
    private final Context context;

    public NetworkUsageStore(Context context) {
        this.context = context;
    }

    /** The timestamp of the newest usage row, or 0 when there is none. */
    public long getLatestTimestamp() {
        NetworkUsageData latest = NetworkUsageRepository.getLatestUsage(context);
        return latest == null ? 0L : latest.getTimestamp();
    }

    /** The traffic summed over the calendar day of the given time, or null when no row falls in it. */
    public Long getUsageForDay(Calendar day) {
        Calendar start = (Calendar) day.clone();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long from = start.getTimeInMillis();
        start.add(Calendar.DATE, 1);
        long to = start.getTimeInMillis() - 1;
        if (NetworkUsageRepository.countUsageBetween(context, from, to) == 0) {
            return null;
        }
        return NetworkUsageRepository.sumTrafficBetween(context, from, to);
    }
}
