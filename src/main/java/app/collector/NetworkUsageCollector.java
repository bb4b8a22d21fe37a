package app.collector;

import android.content.Context;

import java.util.Calendar;
import java.util.Locale;

import app.model3.TimeSpan;
import settings.AppPreferences;

/**
 * The day's network usage that NetworkUsagePlanner stores under "NetworkUsageDataKey": a TimeSpan
 * whose base is the latest record's time and whose start holds the day's bytes.
 */
class NetworkUsageCollector extends AbstractDataCollector {

    private final Context context;

    NetworkUsageCollector(Context context) {
        this.context = context;
        addVariable(ValueType.Number, "NetworkUsage");
        addVariable(ValueType.Number, "NetworkUsageDate");
        addVariable(ValueType.String, "NetworkUsageFormatString");
    }

    @Override
    void loadVariable(String key, String... args) {
        TimeSpan usage = (TimeSpan) AppPreferences.getInstance().getObject("NetworkUsageDataKey");
        if (usage == null) {
            putNumber("NetworkUsage", null);
            putNumber("NetworkUsageDate", null);
            putString("NetworkUsageFormatString", null);
            return;
        }
        // Bytes become whole megabytes, as the planner counts them.
        long megabytes = usage.getStartTime() / 1024 / 1024;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(usage.getBaseTime());
        putNumber("NetworkUsage", (float) megabytes);
        putNumber("NetworkUsageDate", (float) calendar.get(Calendar.DAY_OF_MONTH));
        putString("NetworkUsageFormatString", String.format(Locale.JAPAN, "%dMB", megabytes));
    }
}
