/*
 * Exposes alarm trigger data from AppPreferences as two variables: a numeric talk count and a
 * spoken time string. The keys live in two static lists. The constructor uses them to register
 * timestamp keys as strings and count keys as numbers, and loadVariable uses the same lists to
 * choose its branch.
 */
package app.collector;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import settings.AppPreferences;

public class AlarmVariableCollector extends AbstractDataCollector {

    private final Context context;

    private static final List alarmTimestampKeys = new ArrayList();

    static {
        alarmTimestampKeys.add("AlarmTriggerTimestamp");
    }

    private static final List alarmTalkCountKeys = new ArrayList();

    static {
        alarmTalkCountKeys.add("AlarmTriggerTalkCount");
    }

    AlarmVariableCollector(Context context) {
        this.context = context;

        for (final Object o : alarmTimestampKeys) {
            addVariable(ValueType.String, (String) o);
        }
        for (final Object o : alarmTalkCountKeys) {
            addVariable(ValueType.Number, (String) o);
        }
    }

    @Override
    void loadVariable(String key, String... args) {

        final AppPreferences prefs = AppPreferences.getInstance();
        if (alarmTalkCountKeys.contains(key)) {
            if ("AlarmTriggerTalkCount".equals(key)) {

                // The stored int is widened to float for putNumber.
                putNumber(key, (float) prefs.getInt("KeyAlarmTriggerNotifyCount"));
            }
        } else if (alarmTimestampKeys.contains(key)) {
            if ("AlarmTriggerTimestamp".equals(key)) {

                final StringBuilder data = new StringBuilder();
                final long time = prefs.getLong("KeyAlarmTriggerTimestamp");
                final Calendar c = Calendar.getInstance();
                c.setTimeInMillis(time);
                // Calendar.HOUR is the hour within the half-day, 0 to 11, so a 15:05 timestamp
                // appends 3.
                data.append(c.get(Calendar.HOUR));
                data.append(this.context.getString(2131886211));
                final int min = c.get(Calendar.MINUTE);
                // A zero minute is left out together with its suffix resource, so 7:00 yields only
                // the hour part. 7:05 appends 5 and the second resource; minutes are not
                // zero-padded.
                if (min > 0) {
                    data.append(min);
                    data.append(this.context.getString(2131886987));
                }
                putString(key, data.toString());
            }
        }
    }
}
