/*
 * Scores how soon a calendar event whose title contains a configured tag is coming: 20 for today,
 * 10 for tomorrow, 0 otherwise. Scoring needs the consent flag and both calendar permissions, and
 * any exception during the query or scan yields 0.
 */
package planner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;

import app.consent.ConsentPreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.welrirel.android.emopar.R;

import jp.co.welrirel.android.emopar.planner.schedule.CalendarInstances;
import jp.co.welrirel.android.emopar.planner.schedule.SchedulePlanner;

/**
 * カレンダーの予定を扱うプランナー。
 *
 */
public class CalendarPlanner extends BasePlanner {

    public CalendarPlanner(Context context) {
        super(context);
    }
    
    private static boolean hasCalendarPermission(Context context) {
        // Both read and write permission must be granted; either one missing makes scoreSchedule
        // return 0.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 予定を元に充足度を計算する。
     *
     * @param now 判定日時
     * @return 充足度 (高20, 低10, 未充足0)
     */
    public int scoreSchedule(long now) {
        // 未設定の場合
        if (!ConsentPreferenceManager.getInstance(context).isFullyAgreedFor(SchedulePlanner.class.getName()))
            return 0;
        // 無効になっている場合
        if (!hasCalendarPermission(context))
            return 0;

        Resources res = context.getResources();

        // 本日の時刻を丸める
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Fields are cleared to get local midnight, which is the start of the query window and of
        // the today and tomorrow ranges.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long today = c.getTimeInMillis();  // 本日の0:00

        try {
            // 先２日間の予定を確認する
            long endDay = now + 60 * 60 * 1000 * 24 * 2;
            ArrayList<CalendarInstances.CalendarEvent> instances;
            instances = CalendarInstances.queryInstances(context, today, endDay);
            if (instances == null) return 0;
            // The first tagged event in query order decides, so a tomorrow event listed before one
            // today yields 10.
            for (CalendarInstances.CalendarEvent instance: instances) {
                String title = instance.title;
                long dtstart = instance.beginTime;
                // A null title would throw here, and the catch below turns that into a score of 0.
                if (!title.contains(res.getString(R.string.tag_deck_calender))) continue;    // 指定タグを含まない予定は対象外
                if (today <= dtstart && dtstart < today+86400000L)
                    return 20;                      // 本日中に予定有り
                if (today+86400000L <= dtstart && dtstart < today+86400000L*2)
                    return 10;                      // 明日に予定有り
            }
            return 0;
        }
        catch (Exception e) {
            return 0;
        }
    }
}
