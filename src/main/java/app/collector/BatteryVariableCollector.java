/*
 * Computes battery variables: the current level, a tens bucket of it, days and hours since the
 * last completed charge, whether the current uncharged stretch beats a stored record, and an
 * estimated remaining time. loadVariable switches on the key, and keys that share a source are
 * filled together in one call, so asking for any of them also refreshes its siblings. The
 * last-charge timestamp comes from SharedDataStore under LastChargeFinish and the record durations
 * from ChargeLessTimeStore. The remaining time comes from a reflective call chain in
 * getRemainingTime.
 */
package app.collector;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import app.db.BatteryMonitor;
import app.db.ChargeLessTimeStore;
import app.db.SharedDataStore;
import jp.co.welrirel.android.environment.db.contact.ChargeLessTime;
import jp.co.welrirel.android.environment.db.data.ChargeLessTimeData;

class BatteryVariableCollector extends AbstractDataCollector {

    private Context context;

    BatteryVariableCollector(Context context) {
        this.context = context;

        addVariable(ValueType.Number, "BatteryLevel");
        addVariable(ValueType.Number, "BatteryLevelRough");
        addVariable(ValueType.Number, "LastCharge");
        addVariable(ValueType.Number, "LastChargeHour");
        addVariable(ValueType.String, "ChargelessRecordType");
        addVariable(ValueType.Number, "ChargelessTime");
        addVariable(ValueType.Number, "BatteryRemainingTime");
    }

    // BatteryStatsHelper is a hidden API, so it is reached by reflection; it reports microseconds
    private Float getRemainingTime(Context context) {
        Float time = null;
        try {

            // A missing class, a missing method or a changed signature throws and is caught below,
            // which yields null.
            Class statsHelperClass = Class.forName("com.android.internal.os.BatteryStatsHelper");
            Constructor<?> constructor = statsHelperClass.getConstructor(new Class[]{Context.class, boolean.class});
            Object instance = constructor.newInstance(new Object[]{context, true});

            Method createMethod = instance.getClass().getDeclaredMethod("create", Bundle.class);
            createMethod.invoke(instance, new Bundle());

            Method statsMethod = instance.getClass().getDeclaredMethod("getStats");
            Object batteryStats = statsMethod.invoke(instance);

            statsMethod = batteryStats.getClass().getDeclaredMethod("computeBatteryTimeRemaining", new Class[]{long.class});
            // elapsedRealtime is in milliseconds, so multiplying by 1000 passes the current time
            // in microseconds.
            long timeValue = ((Long) statsMethod.invoke(batteryStats, SystemClock.elapsedRealtime() * 1000)).longValue();

            // -1 means no estimate is available, and it maps to null.
            if (timeValue == -1) {
                return null;
            } else {
                // Long division truncates to whole seconds before boxing, e.g. 5,400,750,000 µs
                // gives 5400.
                time = new Float(timeValue / (1000 * 1000));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return time;
    }

    @Override
    void loadVariable(String key, String... args) {
        Calendar c;
        long us;
        switch (key) {
            case "BatteryLevel":
            case "BatteryLevelRough":
                int level = BatteryMonitor.getBatteryLevel(context);
                // -1 stores null for both BatteryLevel and BatteryLevelRough.
                if (level == -1) {
                    putNumber("BatteryLevel", null);
                    putNumber("BatteryLevelRough", null);
                } else {
                    putNumber("BatteryLevel", (float) level);
                    // This is the floor of level over ten, e.g. 57 gives 5 and 100 gives 10.
                    putNumber("BatteryLevelRough", (float) Math.floor((float) level / 10));
                }
                break;
            case "LastCharge":
            case "LastChargeHour":
            case "ChargelessTime":
                long last = SharedDataStore.getLong(context, "LastChargeFinish", -1L);
                // A missing or non-positive timestamp clears all three sibling keys.
                if (last <= 0) {
                    putNumber("LastCharge", null);
                    putNumber("LastChargeHour", null);
                    putNumber("ChargelessTime", null);
                } else {

                    // Both today and the last-charge time are truncated to local midnight, so the
                    // day count compares calendar dates rather than elapsed 24-hour spans.
                    c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    us = c.getTimeInMillis();

                    c.setTimeInMillis(last);
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    // Calendar days between the last charge and today
                    long days = Math.round((double) (us - c.getTimeInMillis()) / TimeUnit.DAYS.toMillis(1));
                    // Rounding the midnight difference absorbs 23- or 25-hour days, while
                    // safeHours counts whole elapsed hours. A charge finished at 22:00 yesterday
                    // and read at 08:00 gives days 1 and hours 10.
                    long safeHours = (System.currentTimeMillis() - last) / TimeUnit.HOURS.toMillis(1);
                    putNumber("LastCharge", (float) days);
                    putNumber("LastChargeHour", (float) safeHours);
                    // LastChargeHour and ChargelessTime always carry the same value.
                    putNumber("ChargelessTime", (float) safeHours);
                }
                break;
            case "ChargelessRecordType":

                long lastChargeFinishDate = SharedDataStore.getLong(context, "LastChargeFinish", -1L);
                if (lastChargeFinishDate > 0) {

                    // duration is the milliseconds elapsed since the last charge finished, and it
                    // is compared directly with each stored record value.
                    long duration = System.currentTimeMillis() - lastChargeFinishDate;
                    ChargeLessTimeData chargeLessTimeData = ChargeLessTimeStore.getValueData(context, ChargeLessTime.Period.ENTIRE);
                    // Beating the all-time record yields "1" and returns at once, so the
                    // three-month record is checked only otherwise. Beating only that one yields
                    // "2"; a missing record or no new high yields null.
                    if (chargeLessTimeData != null && duration > chargeLessTimeData.getValue()) {
                        putString(key, "1");
                        return;
                    }
                    chargeLessTimeData = ChargeLessTimeStore.getValueData(context, ChargeLessTime.Period.PAST_3MONTH);
                    if (chargeLessTimeData != null && duration > chargeLessTimeData.getValue()) {
                        putString(key, "2");
                    } else {
                        putString(key, null);
                    }
                } else {
                    putString(key, null);
                }
                break;
            case "BatteryRemainingTime":
                // A null from getRemainingTime is stored as is.
                putNumber(key, this.getRemainingTime(this.context));
                break;
            default:
                break;
        }
    }
}
