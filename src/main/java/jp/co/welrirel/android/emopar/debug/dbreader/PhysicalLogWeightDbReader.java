/*
 * Builds a debug list of weight records. The first row is the average weight input time over the
 * last 30 days. After it comes one row per weight log from the last 10 days, showing date, hour,
 * raw timestamp, weight and body fat.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.HealthDataAccessor;
import app.db.PedometerDao;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.welrirel.android.environment.db.data.PhysicalLogWeightData;

/**
 * 内部DBより体重のログを読み込みます。
 */
public class PhysicalLogWeightDbReader implements DbReader {

    @Override
    public List readItems(Context context) {
        List ret = new ArrayList<String>();
        Calendar dayAgo = Calendar.getInstance();
        Calendar threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_YEAR, -30);
        ret.add("平均入力時間: " + HealthDataAccessor.averageWeightInputTime(context, threeDaysAgo, dayAgo));
        // Both calendars are recreated, so the second window runs from 10 days back to a fresh
        // current moment rather than reusing the calendar already moved 30 days back.
        dayAgo = Calendar.getInstance();
        threeDaysAgo = Calendar.getInstance();
        threeDaysAgo.add(Calendar.DAY_OF_YEAR, -10);
        List<PhysicalLogWeightData> wLogs = PedometerDao.getWeightLogs(context, threeDaysAgo, dayAgo);
        for (PhysicalLogWeightData data : wLogs) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.UK);
            // The day is formatted in GMT, and the hour is printed separately from the weight
            // time-zone field as a two-digit hour followed by :00:00.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = format.format(new Date(data.getDate()));
            // The stored weight is divided by 1000 for display, e.g. a stored 65300 becomes 65.3.
            float weight = data.getWeight()/1000f;
            ret.add(String.format("Date:%s %02d:00:00 (%d)%nWeight:%s[kg]%nBodyfat: %.1f[%%]",
                    date, data.getWeightTimezone(), data.getDate(), weight, data.getBodyfat()));
        }
        return ret;
    }

    @Override
    public void openItem(Context context, int position) {

    }

    @Override
    public String getTitle() {
        return "フィジカルログ体重";
    }
}
