/*
 * Builds a habit bubble from one day's habit history record. It fetches the record's time inside
 * the habit's daily slot, rounds it to five minutes, compares it with the stored average for that
 * weekday, and writes the message, start time, icon and style. Subclasses override only the hooks
 * getHabitType, getHabitLabel and getIconRes, and some also override setStartTime. update calls
 * each of these hooks, so an override takes effect inside this one flow.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import app.db.HabitRepository;

import app.citycode.HabitExplorer;

import app.util.DebugLog;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import java.util.Calendar;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;

/**
 * 「今日の朝」Bubble
 */
public class HabitMorningBubbleData extends BubbleData {
    // update() で渡されたコンテキスト
    Context context;

    /**
     * 指定された日の指定された時間内における習慣記録日時テーブルの習慣時刻を取得する
     * @param ctx コンテキスト
     * @param dayMillis UNIX時間(ミリ秒)で表される日付を含む日の時刻は無視される
     * @return 指定された日の指定された時間内における習慣時刻(ミリ秒)がレコードにない場合は{@code -1}
     */
    private long queryHabitTime(@NonNull Context ctx, long dayMillis) {
        // The date of dayMillis is kept and its clock time is replaced by the slot's opening hour
        // and minute, so the window starts there rather than at midnight.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayMillis);

        int[] beginOfDay = HabitExplorer.getTimeSlot(getHabitType());
        // 指定された日付の中の習慣時刻(DAYTIME)を求める為にカレンダーをこの日付の開始時刻にセット
        c.set(Calendar.HOUR_OF_DAY, beginOfDay[0]);
        c.set(Calendar.MINUTE, beginOfDay[1]);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long startTime = c.getTimeInMillis();

        // SQL BETWEEN includes both ends, so a record stamped exactly at the next day's opening
        // time matches this day and the next.
        c.add(Calendar.DAY_OF_YEAR, 1);    // 翌日の対応時刻までを範囲とする

        long endTime = c.getTimeInMillis();

        // Stays -1 when the cursor is null or the window holds no record. When several records
        // match, only the one with the lowest HABITHISTRYID is read.
        long r = -1;
        try (
                Cursor cursor = ctx.getContentResolver().query(
                        EnvInteligenceDBData.HabitHistory.URI,
                        new String[] { "DAYTIME" },
                        "HABITTYPEID=? AND DAYTIME BETWEEN ? AND ?",
                        new String[] {
                                Integer.toString(getHabitType()),
                                Long.toString(startTime), Long.toString(endTime),
                        },
                        "HABITHISTRYID ASC LIMIT 1")
        ) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    r = cursor.getLong(cursor.getColumnIndex("DAYTIME"));
                }
            }
        }

        return r;
    }

    /**
     * 指定された日の習慣記録日時テーブルの履歴レコードの時刻を取得し、午前0時を0とした秒数に変換する
     * @param ctx コンテキスト
     * @param dayMillis UNIX時間(ミリ秒)で表される日付を含む日の時刻は無視される
     * @return 習慣時刻の午前0時を０とした秒数が見つからない場合は{@code -1}
     */
    private int getHabitSecondsOfDay(@NonNull Context ctx, long dayMillis) {
        long timeMillis = queryHabitTime(ctx, dayMillis);
        // The -1 sentinel passes straight through, so callers test for a negative result.
        if (timeMillis < 0) {
            return (int)timeMillis;
        }
        int seconds;
        Calendar timeOfDay = Calendar.getInstance();
        timeOfDay.setTimeInMillis(timeMillis);
        // Seconds are dropped: a record at 7:42:30 gives 7*3600 + 42*60 = 27720.
        seconds = timeOfDay.get(Calendar.HOUR_OF_DAY) * 3600;
        seconds += timeOfDay.get(Calendar.MINUTE) * 60;
        return seconds;
    }

    /**
     * 指定された曜日の習慣平均時刻を取得
     * @param ctx コンテキスト
     * @param dayOfWeek 曜日
     * @return 平均時間を秒数で表現(0:00を0秒とする)。負の値で無効。
     */
    private int getAverageSecondsOfDay(@NonNull Context ctx, int dayOfWeek) {
        int clockType = HabitRepository.findClockIndex(ctx, getHabitType(), dayOfWeek);
        // A negative index means no average for that weekday. It is returned unchanged so that
        // update can test averageSecond >= 0.
        if (clockType < 0) {
            return clockType;
        } else {
            return (int)HabitRepository.clockTypeToSeconds(clockType);
        }
    }

    private String formatTime(int hourOfDay, int minute) {
        // The hour is unpadded and the minute is zero-padded, so 7 and 5 format as 7:05 before the
        // suffix.
        return String.format(Locale.getDefault(), "%d:%02dごろ", hourOfDay, minute);
    }

    /**
     * @return 習慣種別を返す
     */
    protected int getHabitType() { return 1; }
    /**
     * @return 習慣種別にあわせた文章を返す
     */
    protected String getHabitLabel() {
        return context.getString(R.string.bubble_habit_down);
    }
    /**
     * @return アイコンリソースIDを返す
     */
    protected int getIconRes() {
        return R.drawable.hbt_mnt_ic_infowindow_m;
    }

    @Override
    public void update(@NonNull Context ctx, int levelResId, long baseTime) {
        // Kept because getHabitLabel() reads it later in this call.
        context = ctx;

        // A day with no record gets layout type 0, and no message, start time or style is written.
        int habitSecond = getHabitSecondsOfDay(ctx, baseTime);
        if (habitSecond < 0) {
            setLayoutType(0);
            return;
        }

        // 表示用の時と分に丸める
        int[] roundedHourMinute = roundToFiveMinutes(habitSecond);
        int roundedHour = roundedHourMinute[0], roundedMinute = roundedHourMinute[1];

        // 0:00 を 0 とした秒数に戻す
        int roundedSecond = roundedHour * 3600 + roundedMinute * 60;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(baseTime);
        // The weekday comes from baseTime, not from the record's own time, which can fall on the
        // next calendar day because the window runs into the next day.
        int averageSecond = getAverageSecondsOfDay(ctx, cal.get(Calendar.DAY_OF_WEEK));

        // Logs the raw time with seconds beside the rounded time, plus the average if there is
        // one. This changes nothing on the bubble.
        if (DebugLog.isEnabled()) {
            DebugLog.debugLog("Bubble", getHabitType() + " : event " +
                    String.format(
                                  Locale.US, "%02d:%02d:%02d  %02d:%02d:00",
                                  habitSecond / 3600, (habitSecond % 3600) / 60, habitSecond % 60,
                                  roundedHour, roundedMinute));

            if (averageSecond >= 0) {
                DebugLog.debugLog("Bubble", getHabitType() + " : average " +
                        String.format(Locale.US, "%02d:%02d:%02d",
                                      averageSecond / 3600, (averageSecond % 3600) / 60, averageSecond % 60));
            } else {
                DebugLog.debugLog("Bubble", getHabitType() + " : average none");
            }
        }

        //
        // message の作成
        //
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        // 1行目
        ssb.append(formatTime(roundedHour, roundedMinute)).append("\n");
        // 2行目
        ssb.append(getHabitLabel());
        // 平均時刻が取れていた場合のみ差分をフォーマット
        if (averageSecond >= 0) {
            ssb.append("\n");
            appendDifference(ctx, ssb, roundedSecond, averageSecond);
        }
        setMessage(ssb);

        // Called after the message is set. Evening and ReturnHome override this to lift times
        // before their slot opening past 24.
        setStartTime(roundedHour, roundedMinute);

        setLayoutType(3);
        // The drawable from getIconRes is passed as the level. The levelResId argument is not
        // read.
        setLevel(getIconRes());

        // 平均との差が1時間以上なら強調表示
        if (averageSecond >= 0 && Math.min(Math.abs(roundedSecond - averageSecond),
                24 * 3600 - Math.abs(roundedSecond - averageSecond)) / 60 >= 60) {
            // The gap is taken the short way round midnight: rounded 23:30 (84600) against average
            // 0:30 (1800) gives min(82800, 3600) / 60 = 60 minutes, which is enough for the filled
            // style.
            setStyle(BubbleStyle.FILL_MEDIUM);
        } else {
            setStyle(BubbleStyle.STROKE_SMALL);
        }
    }

    /**
     * 実測値と平均時刻との差分の文字列を追加
     * @param ctx コンテキスト
     * @param ssb 追加先バッファ
     * @param roundedSecond 実測値(秒)
     * @param averageSecond 平均値(秒)
     */
    protected void appendDifference(@NonNull Context ctx, @NonNull SpannableStringBuilder ssb, int roundedSecond, int averageSecond) {
        // 分単位で差分を計算する
        int minuteDiff = (roundedSecond - averageSecond) / 60;

        // 0時をまたいだ場合は差分が12時間以内になるよう補正する
        if (minuteDiff > 12 * 60) {
            // Integer division truncates toward zero. For example, rounded 0:10 (600) against
            // average 23:50 (85800) gives -85200 / 60 = -1420, which is below -720. Adding 1440
            // gives 20, so the result is 20 minutes late.
            minuteDiff -= 24 * 60;
        } else if (minuteDiff < -12 * 60) {
            minuteDiff += 24 * 60;
        }

        int absMinuteDiff = Math.abs(minuteDiff);

        int hourDiff = 0, min = 0;
        String min2String = null;
        // A gap of five minutes or less in either direction prints only the same-time text, with
        // no numbers and no spans.
        if (absMinuteDiff <= 5) {
            // 5分以内はほぼ同じ時刻とみなす
            min2String = ctx.getString(R.string.bubble_habit_slot_same_time);
        } else {
            // The enlargement factor is read as a float from a dimension resource. With
            // resolveRefs set to true, any reference is followed to its final value.
            TypedValue tv = new TypedValue();
            ctx.getResources().getValue(R.dimen.picturemanager_home_bubblelayout_offset_scale, tv, true);
            float scale = tv.getFloat();

            // For example, 95 minutes splits into 1 hour and 35 minutes, and 60 minutes becomes 1
            // hour with the minute part left out.
            hourDiff = absMinuteDiff / 60;
            min = absMinuteDiff % 60;

            if (hourDiff > 0) {
                int start = ssb.length();
                // Only the digits get the RelativeSizeSpan. The unit appended after them stays at
                // normal size.
                ssb.append(String.valueOf(hourDiff));
                ssb.setSpan(new RelativeSizeSpan(scale),
                        start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ssb.append("時間");
            }
            if (min > 0) {
                int start = ssb.length();
                ssb.append(String.valueOf(min));
                // 時間がある場合か30分以上の場合のみ分の数字を拡大する
                if (hourDiff > 0 || min >= 30) {
                    // So 95 minutes shows both numbers enlarged, while 20 minutes shows a
                    // normal-size 20 followed by the unit.
                    ssb.setSpan(new RelativeSizeSpan(scale),
                            start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                ssb.append("分");
            }

            // 平均より遅いか早いか
            min2String = ctx.getString(minuteDiff > 0 ?
                    R.string.bubble_habit_slot_late : R.string.bubble_habit_slot_early);
        }

        // The buffer ends with either the same-time text or the numbers followed by the late text
        // (when minuteDiff is positive) or the early text.
        ssb.append(min2String);
    }
}
