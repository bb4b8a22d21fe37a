/*
 * Reads step counts, achievement rates, weight, body-fat and calorie figures from content
 * providers and from the pedometer hardware API, and keeps a running step total in
 * SharedDataStore. Most readers try each URI from PedometerContentUris in turn and stop at the
 * first whose query returns a cursor. Several of them move on to the next URI when a query throws
 * NoClassDefFoundError or NullPointerException. Day boundaries are shifted by the reset hour from
 * getResetHour, so a "day" runs from one reset hour to the next in getDayRange, getResetDate,
 * getAdjustedDayOffset and getTodayData. getPedometerDataForDay is the per-day entry point, and
 * getWeeklyStats builds two weeks of figures from it.
 */
package app.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.device2.Logger2;
import jp.co.welrirel.android.environment.db.contact.PedometerHistory;
import jp.co.welrirel.android.environment.db.data.PedometerData;
import jp.co.welrirel.android.environment.db.data.PhysicalLogWeightData;
import jp.co.welrirel.android.hardware.Pedometer;
import jp.co.welrirel.android.pedometersetting.PedometerSetting;
import jp.co.welrirel.android.systemwrapper.PedometerContentUris;

/**
 * Holds only static methods; being abstract, it cannot be instantiated.
 */
public abstract class PedometerDao {

    /**
     * Prefix to which getAchievementRate appends the adjusted day offset to form the column name,
     * e.g. offset 2 reads column achievement_rate2.
     */
    private static final String ACHIEVEMENT_COLUMN_SUFFIX = "achievement_rate";

    /**
     * 日ごとのデータ集計処理
     *
     * @param context コンテキスト
     * @param day 今日から遡る日数
     * @return 指定日の歩数データ、取得できなければnull
     */
    public static PedometerData getPedometerDataForDay(Context context, int day) {
        // Day 0 never reaches the daily table or the history query; it is answered by the live
        // today logic.
        if (day == 0) {
            return getTodayData(context);
        }

        // 日ごとDBがあれば取得
        PedometerData pedometerData = getDailyData(context, day);
        // A row from the daily table wins over the history provider; only a null result (no URI
        // gave a cursor or no row) falls through to the history lookup.
        if (pedometerData != null) {
            // Zero or negative steps collapse to an all-zero record, which also drops whatever
            // achievement rate the daily row carried.
            if (pedometerData.getStep() <= 0) {
                // Stepが0以下のときは0のデータを返す
                return new PedometerData(0, 0L, 0.0F, 0);
            } else {
                return pedometerData;
            }
        }

        // 歩数履歴情報の取得処理
        int reset = getResetHour(context);

        // Today's reset-aligned window is shifted back by whole days, e.g. day=2, reset 4, now
        // 10:00 on the 15th: the window is the 15th 04:00 to the 16th 04:00, so the query spans
        // the 13th 04:00 to the 14th 03:59:59.999.
        long[] range = getDayRange(Calendar.getInstance().getTimeInMillis(), reset);
        long from = range[0];
        long day_msec = (long) day * 24 * 60 * 60 * 1000;

        ContentResolver contentResolver = context.getContentResolver();

        // The upper bound has 1 ms subtracted because SQL BETWEEN is inclusive; without it, a row
        // stamped exactly at the next reset would be counted in two days.
        String[] selectionArgs = new String[] {
                String.valueOf(from - day_msec),
                String.valueOf(range[1] - day_msec - 1) };

        Cursor cursor = contentResolver.query(PedometerHistory.URI, null,
                "TIMESTAMP between ? and ? ", selectionArgs, null);

        // 目標歩数達成率を取得
        int achievementRate = getAchievementRate(context, day);

        // If the provider returns no cursor, the method returns the null left over from
        // getDailyData, so callers must handle null.
        if (cursor != null) {
            // Only the first matching history row is used; extra rows in the window are ignored.
            if (cursor.moveToFirst()) {
                int step = cursor.getInt(cursor
                        .getColumnIndex("STEP"));
                int stepTime = cursor.getInt(cursor
                        .getColumnIndex("STEPTIME"));
                float stepDistance = cursor.getFloat(cursor
                        .getColumnIndex("STEPDISTANCE"));

                pedometerData = new PedometerData(step, stepTime, stepDistance,
                        achievementRate);
            } else {
                pedometerData = new PedometerData(0, 0L, 0.0F, 0);
            }
            cursor.close();
        }

        return pedometerData;
    }

    /**
     * Looks up a past day in the per-day table, keyed by the calendar date as yyyyMMdd; it uses
     * plain calendar days, not the reset-hour shift.
     */
    public static PedometerData getDailyData(Context context, int day) {
        // Today and future offsets have no daily row, so they return null at once.
        if (day <= 0) {
            return null;
        }

        String[] columns = new String[] {
            "steps",
            "time",
            "distance"
        };

        String[] selectionArgs = new String[1];
        long now = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Calendar arithmetic handles month and year rollover, e.g. day=3 run on the 2nd of a
        // month yields a date near the end of the previous month.
        c.add(Calendar.DAY_OF_YEAR, -day);
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "%04d", new Object[] {
                c.get(Calendar.YEAR)
        }));
        sb.append(String.format(Locale.US, "%02d", new Object[] {
                c.get(Calendar.MONTH) + 1
        }));
        sb.append(String.format(Locale.US, "%02d", new Object[] {
                c.get(Calendar.DAY_OF_MONTH)
        }));
        // The date string is passed as the only selection argument with no selection clause.
        selectionArgs[0] = new String(sb);

        // The rate is fetched once, before the loop, and attached to whichever row is found.
        int achievementRate = getAchievementRate(context, day);

        for (Uri contentUris : (List<Uri>) PedometerContentUris.buildContentUris(1, day)) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor cursor = contentResolver
                    .query(contentUris, columns, null, selectionArgs, null);

            // A null cursor means this URI is not served; the next URI from the list is tried.
            if (cursor == null) {
                continue;
            }

            PedometerData pedometerData = null;
            if (cursor.moveToFirst()) {
                int step = cursor.getInt(cursor.getColumnIndex("steps"));
                int stepTime = cursor.getInt(cursor.getColumnIndex("time"));
                float stepDistance = cursor.getFloat(cursor.getColumnIndex("distance"));

                pedometerData = new PedometerData(step, stepTime, stepDistance, achievementRate);
            }
            cursor.close();

            // The first URI that yields a cursor decides the result, even when it has no row (null
            // is returned then).
            return pedometerData;
        }
        return null;
    }

    /**
     * Returns every weight record whose date lies between start and end, both formatted as
     * yyyyMMdd, from the first URI that answers; the result is empty, never null, when none do.
     */
    public static List getWeightLogs(Context context, Calendar start,
            Calendar end) {

        String from = (String) DateFormat.format("yyyyMMdd", start);
        String to = (String) DateFormat.format("yyyyMMdd", end);

        ContentResolver contentResolver;
        Cursor cursor;

        String[] selectionArgs = new String[2];
        selectionArgs[0] = from;
        selectionArgs[1] = to;
        List<PhysicalLogWeightData> logs;

        for (Uri contentUris : (List<Uri>) PedometerContentUris.getContentUris(2)) {
            // A fresh list per URI, so rows from a failed attempt never mix with those of the next
            // URI.
            logs = new ArrayList<>();
            cursor = null;
            try {
                contentResolver = context.getContentResolver();

                cursor = contentResolver.query(contentUris, null, null,
                        selectionArgs, null);
                if (cursor == null) {
                    // continue still runs the finally block; cursor is null here, so nothing is
                    // closed.
                    continue;
                }

                if (cursor.moveToFirst()) {
                    do {
                        int weight = cursor.getInt(cursor
                                .getColumnIndex("weight"));
                        int weightInputTime = cursor.getInt(cursor
                                .getColumnIndex("weight_inputtime"));
                        int targetWeightValue = cursor.getInt(cursor
                                .getColumnIndex("target_weight_value"));
                        int targetWeightType = cursor.getInt(cursor
                                .getColumnIndex("target_weight_type"));
                        float bodyfat = cursor.getFloat(cursor
                                .getColumnIndex("bodyfat"));
                        int bodyFatInputTime = cursor.getInt(cursor
                                .getColumnIndex("bodyfat_inputtime"));
                        int inputPath = cursor.getInt(cursor.getColumnIndex("inputpath"));
                        long date = cursor.getLong(cursor.getColumnIndex("weight_date_time"));
                        logs.add(new PhysicalLogWeightData(weight, weightInputTime,
                                targetWeightValue,
                                PhysicalLogWeightData.TargetDirection.fromInteger(targetWeightType),
                                bodyfat, bodyFatInputTime,
                                PhysicalLogWeightData.InputPath.fromInteger(inputPath), date));
                    } while (cursor.moveToNext());
                }
                // Returns after the first URI that yields a cursor, even if it had no rows (empty
                // list).
                return logs;
            } catch (NoClassDefFoundError | NullPointerException e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return new ArrayList<>();
    }

    /**
     * 1週間ごとのデータ集計処理
     *
     * @param context コンテキスト
     * @return 歩数最大の曜日のインデックス、その歩数と距離、今週の平均歩数、先週の平均歩数との差。
     *         日曜日以外、またはデータが取得できなければnull
     */
    public static float[] getWeeklyStats(Context context) {
        // Weekly stats are only produced on Sunday (Calendar.SUNDAY == 1); on any other day the
        // method returns null.
        Calendar current = Calendar.getInstance();
        int day_of_week = current.get(Calendar.DAY_OF_WEEK);

        if (day_of_week != 1) {
            return null;
        }

        // Either week failing to load any single day aborts the whole result with null.
        PedometerData[] currentWeekData = getCurrentWeekData(context);
        if (currentWeekData == null) {
            return null;
        }

        PedometerData[] previousWeekData = getPreviousWeekData(context);
        if (previousWeekData == null) {
            return null;
        }

        // 歩数最大の曜日を検索
        int maxStepIndex = 0;
        // Strict less-than keeps the earliest index on ties, e.g. equal maxima at indices 2 and 5
        // give 2.
        for (int i = 0; i < currentWeekData.length; i++) {
            if (currentWeekData[maxStepIndex].getStep() < currentWeekData[i]
                    .getStep()) {
                maxStepIndex = i;
            }
        }

        int stepSum = 0;
        for (int i = 0; i < currentWeekData.length; i++) {
            stepSum += currentWeekData[i].getStep();
        }
        // Integer division by a fixed 7 truncates, e.g. a week summing 10000 steps averages 1428.
        int current_average = stepSum / 7;

        stepSum = 0;
        for (int i = 0; i < previousWeekData.length; i++) {
            stepSum += previousWeekData[i].getStep();
        }
        int previous_average = stepSum / 7;
        int different_average = 0;
        // Positive means this week's average is higher than last week's.
        different_average = current_average - previous_average;

        // Result layout: [0] weekday index of the best day (0 = Sunday), [1] its steps, [2] its
        // distance, [3] this week's average, [4] difference from last week's average.
        float[] results = { maxStepIndex,
                currentWeekData[maxStepIndex].getStep(),
                currentWeekData[maxStepIndex].getDistance(), current_average,
                different_average };
        return results;
    }

    /**
     * Builds the week ending today, indexed by weekday when run on Sunday: today (day 0) goes to
     * index 0, day i goes to 7 - i, so yesterday (Saturday) is index 6 and six days ago (Monday)
     * is index 1.
     */
    private static PedometerData[] getCurrentWeekData(Context context) {
        PedometerData[] currentWeekData = new PedometerData[7];

        PedometerData pedometerData;
        for (int i = 0; i < 7; i++) {
            pedometerData = getPedometerDataForDay(context, i);
            // A single missing day makes the whole week unavailable.
            if (pedometerData == null) {
                return null;
            }
            if (i == 0) {
                // 今日は先頭
                currentWeekData[i] = pedometerData;
            } else {
                // 過去のデータは逆順
                currentWeekData[7 - i] = pedometerData;
            }
        }

        return currentWeekData;
    }

    /**
     * Same layout one week earlier: day 7 (the previous Sunday) at index 0, day 8 at index 6, day
     * 13 at index 1.
     */
    private static PedometerData[] getPreviousWeekData(Context context) {
        PedometerData[] previousWeekData = new PedometerData[7];

        PedometerData pedometerData;
        for (int i = 0; i < 7; i++) {
            pedometerData = getPedometerDataForDay(context, i + 7);
            if (pedometerData == null) {
                return null;
            }
            if (i == 0) {
                // 7日前は先頭
                previousWeekData[i] = pedometerData;
            } else {
                // 過去のデータは逆順
                previousWeekData[7 - i] = pedometerData;
            }
        }

        return previousWeekData;
    }

    /**
     * Averages every history row stamped at or before the most recent reset boundary, so today's
     * partial day is left out; the rate is fixed at 0.
     */
    public static PedometerData getAverageData(Context context) {
        String[] columns = { "avg(STEP)",
                "avg(STEPTIME)",
                "avg(STEPDISTANCE)" };
        String[] selectionArgs = new String[1];
        // getResetDate turns the current time into the start of the current reset-aligned day.
        selectionArgs[0] = String.valueOf(getResetDate(context,
                System.currentTimeMillis()).getTime());
        String selection = "TIMESTAMP <= ?";
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = cr.query(PedometerHistory.URI, columns, selection,
                selectionArgs, null);
        PedometerData pedometerData = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Columns are looked up by their literal aggregate expression names, which must
                // match the projection strings above exactly.
                int step = cursor.getInt(cursor.getColumnIndex("avg(STEP)"));
                int stepTime = cursor.getInt(cursor.getColumnIndex("avg(STEPTIME)"));
                float stepDistance = cursor.getFloat(cursor.getColumnIndex("avg(STEPDISTANCE)"));
                pedometerData = new PedometerData(step, stepTime, stepDistance, 0);
            }
            cursor.close();
        }

        return pedometerData;
    }

    /**
     * Averages the daily step rows from the date days ago through yesterday, both as yyyyMMdd,
     * e.g. days=7 covers seven calendar days and leaves today out; returns -1 when no URI yields a
     * cursor or no rows match.
     */
    public static int getAverageSteps(Context context, int days) {
        long now = System.currentTimeMillis();

        Calendar todayCal = Calendar.getInstance();
        todayCal.setTimeInMillis(now);

        Calendar fromCal = (Calendar) todayCal.clone();

        fromCal.add(Calendar.DAY_OF_YEAR, -days);
        // Moved back one day so the range ends at yesterday, not today.
        todayCal.add(Calendar.DAY_OF_YEAR, -1);

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.US, "%04d", new Object[] {
                fromCal.get(Calendar.YEAR)
        }));
        sb.append(String.format(Locale.US, "%02d", new Object[] {
                fromCal.get(Calendar.MONTH) + 1
        }));
        sb.append(String.format(Locale.US, "%02d", new Object[] {
                fromCal.get(Calendar.DAY_OF_MONTH)
        }));
        String from = new String(sb);

        sb = new StringBuilder();
        sb.append(String.format(Locale.US, "%04d", new Object[] {
                todayCal.get(Calendar.YEAR)
        }));
        sb.append(String.format(Locale.US, "%02d", new Object[] {
                todayCal.get(Calendar.MONTH) + 1
        }));
        sb.append(String.format(Locale.US, "%02d", new Object[] {
                todayCal.get(Calendar.DAY_OF_MONTH)
        }));
        String today = new String(sb);

        String[] selectionArgs = new String[2];
        selectionArgs[0] = from;
        selectionArgs[1] = today;

        for (Uri contentUris : (List<Uri>) PedometerContentUris
                .buildContentUris(1, days)) {
            ContentResolver contentResolver = context.getContentResolver();

            Cursor cursor = contentResolver.query(contentUris,
                    new String[] { "steps" }, null, selectionArgs,
                    null);

            if (cursor == null) {
                continue;
            }

            int average = 0;
            int totalSteps = 0;
            int count = 0;

            // moveToNext on a fresh cursor moves to the first row, so the loop visits every row.
            while (cursor.moveToNext()) {
                totalSteps += cursor.getInt(cursor.getColumnIndex("steps"));
                count++;
            }
            cursor.close();

            // -1 marks an average that cannot be formed, distinct from a real average of 0.
            if (count == 0) {
                average = -1;
            } else {
                // Rounding mode 4 is BigDecimal.ROUND_HALF_UP and the result keeps scale 0, e.g.
                // 10 steps over 4 rows gives 2.5, rounded to 3.
                average = new BigDecimal(totalSteps).divide(
                        new BigDecimal(count), 4)
                        .intValue();
            }

            return average;
        }
        return -1;
    }

    /**
     * Returns the latest reset instant at or before timeInMillis, e.g. reset 4: 02:00 gives the
     * previous day's 04:00, 05:00 gives the same day's 04:00.
     */
    public static Date getResetDate(Context context, long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        c.set(Calendar.HOUR_OF_DAY, getResetHour(context));
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // 設定時間より未来に設定されていたら1日前に戻す
        if (c.getTimeInMillis() > timeInMillis) {
            c.add(Calendar.DAY_OF_YEAR, -1);
        }
        return new Date(c.getTimeInMillis());
    }

    /**
     * リセット時間と現在時刻から日付のオフセットを補正する。
     * @param context コンテキスト
     * @param offset オフセット
     * @return 補正後のオフセット
     */
    private static int getAdjustedDayOffset(Context context, int offset) {
        // Converts a day offset counted from the reset-aligned day into the offset of the stored
        // achievement columns, using the hour of the current time.
        int reset = getResetHour(context);

        long now = System.currentTimeMillis();
        Calendar nowCal = Calendar.getInstance();
        nowCal.setTimeInMillis(now);
        int dayHour = nowCal.get(Calendar.HOUR_OF_DAY);
        int adjustedOffset;
        if (reset == 0) {
            // 0時リセットなので判断変更しない
            adjustedOffset = offset;
        } else if (reset >= 12) {
            // Late reset hours, e.g. reset 20: at 21:00 the new reset day has begun, so the column
            // offset is one higher; before 20:00 it stays the same.
            adjustedOffset = (dayHour < reset) ? offset : offset + 1;
        } else {
            // Early reset hours, e.g. reset 4: at 02:00 the reset day has not turned yet, so the
            // offset drops by one, and offset 0 becomes -1.
            adjustedOffset = (dayHour < reset) ? offset - 1 : offset;
        }
        return adjustedOffset;
    }

    /**
     * Reads the goal achievement rate for a day offset, returning -1 when the offset falls before
     * the first column, no row exists, the stored value is -1, or no URI answers.
     */
    public static int getAchievementRate(Context context, int offset) {
        int adjustedOffset = getAdjustedDayOffset(context, offset);

        if (adjustedOffset < 0) {
            return -1;
        }

        // For offsets above 0 the selection string is the offset plus one, e.g. 2 gives "3";
        // offset 0 passes no selection.
        String selection = adjustedOffset > 0 ? Integer.toString(adjustedOffset + 1) : null;
        int rate = -1;

        for (Uri contentUris : (List<Uri>) PedometerContentUris.buildContentUris(0, adjustedOffset)) {
            Cursor cursor = null;
            try {
                ContentResolver contentResolver = context.getContentResolver();

                cursor = contentResolver.query(contentUris, null, selection, null, null);
                if (cursor == null) {
                    continue;
                }

                if (cursor.moveToFirst()) {
                    int achievementRate =
                              cursor.getInt(cursor.getColumnIndex(
                                            ACHIEVEMENT_COLUMN_SUFFIX + adjustedOffset));
                    if (achievementRate != -1) {
                        rate = achievementRate;
                    } else {
                        rate = -1;
                    }
                } else {
                    rate = -1;
                }
                // The first URI that yields a cursor decides the result, even with no row.
                return rate;
            } catch (NoClassDefFoundError | NullPointerException e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return rate;
    }

    /**
     * Returns [start, end) of the reset-aligned day containing timeInMillis; the end is a fixed
     * 86,400,000 ms after the start.
     */
    public static long[] getDayRange(long timeInMillis, int reset) {

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);

        int dayHour = c.get(Calendar.HOUR_OF_DAY);

        c.set(Calendar.HOUR_OF_DAY, reset);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // 0から設定時間の範囲に処理されたときに1日前に戻して日付を取得
        if (0 <= dayHour && dayHour < reset) {
            c.add(Calendar.DAY_OF_WEEK, -1);
        }

        long from = c.getTimeInMillis();
        long[] range = { from, from + 24 * 60 * 60 * 1000 };

        return range;
    }

    /**
     * リセット時間を取得
     *
     * @return リセット時間
     */
    public static int getResetHour(Context context) {
        // -1 remains when the settings provider returns no cursor or no row.
        int reset = -1;

        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(PedometerSetting.CONTENT_URI, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                reset = cursor.getInt(cursor.getColumnIndex("ResetTimeInfo"));
            }
        } catch (NoClassDefFoundError e) {
            // When the settings class is missing, the stored hour is used only if the hardware API
            // yields data; otherwise the result stays -1.
            PedometerData datas = getPedometerApiData(context);
            if (datas != null) {
                reset = (int) SharedDataStore.getLong(context,
                        "pedometer_setting_datapedometer_setting_clear_time", 0L);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return reset;
    }

    /**
     * 有効かどうかを取得するメソッド
     *
     * @param context コンテキスト
     * @return 歩数計が計測中であればtrue
     */
    public static boolean isPedometerEnabled(Context context) {
        // Returns true when either the settings provider reports measuring or, only when its
        // library cannot be loaded, the hardware API does.
        boolean isEmoparLibAvailable = true;
        boolean isEmoparEnabled = false;
        Cursor cursor = null;

        try {
            // Get Emopar Setting.
            ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(PedometerSetting.CONTENT_URI, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int measuring = cursor.getInt(cursor.getColumnIndex(
                            "PedometerSettingInfo"));
                    // In the settings provider a value of 0 means measuring is on.
                    if (measuring == 0) {
                        isEmoparEnabled = true;
                    }
                }
            }
        } catch (NoClassDefFoundError e) {
            Logger2.info("PedometerDao", "disable EmoparLib");
            isEmoparLibAvailable = false;
            isEmoparEnabled = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Emoparのライブラリがない場合のみOPEN APIで確認する
        boolean isOpenApiEnabled = false;
        // The hardware API is consulted only when the settings library is missing, not when it
        // reports measuring off.
        if (!isEmoparLibAvailable) {
            try {
                Pedometer pedometer = Pedometer.createInstance(context);
                if (pedometer != null) {
                    // Here the meaning is reversed: any non-zero status counts as measuring.
                    if (pedometer.getIntParameter("MEASURE_STATUS") != 0) {
                        isOpenApiEnabled = true;
                    }
                } else {
                    Logger2.error("PedometerDao", "openAPI ceateInstance null");
                }
            } catch (NoClassDefFoundError e) {
                Logger2.error("PedometerDao", "openAPI ceateInstance error:" + e.toString());
                isOpenApiEnabled = false;
            }
        }

        //Emopar Enabled Or OpenAPI Enabled
        if (isEmoparEnabled || isOpenApiEnabled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 歩数計本体の状態を取得
     * PedometerSettingクラスが利用できれば 0 を返す
     * 利用できない場合はOPEN APIを取得し、インスタンスが取得できれば 1 を返す
     * それ以外は -1 を返す
     *
     * @param context コンテキスト
     * @return 歩数計本体の状態
     */
    public static int getPedometerStatus(Context context) {
        // Returns 0 when the settings class resolves, 1 when it does not but the hardware API
        // gives an instance, and -1 otherwise.
        int status = -1;
        int settingStatus = -1;
        try {
            // クラスの有無を確認
            Class<PedometerSetting> settingClass = PedometerSetting.class;
            settingStatus = 0;
        } catch (NoClassDefFoundError e) {
        }
        if (settingStatus == 0) {
            return settingStatus;
        }
        try {
            // settingStatus can only be -1 here, so a null instance yields -1.
            status = Pedometer.createInstance(context) != null ? 1 : settingStatus;
        } catch (NoClassDefFoundError e) {
        }
        return status;
    }

    /**
     * 歩数計が利用できるかどうかを取得するメソッド
     *
     * @param context コンテキスト
     * @return 歩数計のインスタンスが取得できればtrue
     */
    public static boolean isPedometerAvailable(Context context) {
        try {
            Pedometer pedometer = Pedometer.createInstance(context);
            if (pedometer != null) {
                return true;
            } else {
                return false;
            }

        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * リセット時間を保存する
     *
     * @param context コンテキスト
     * @param hour リセット時間(0～23)
     */
    public static void setResetHour(Context context, int hour) {
        // Hours outside 0–23 are dropped without notice; getResetHour reads this stored value only
        // on its fallback path.
        if (0 <= hour && hour < 24) {
            SharedDataStore.putLong(context,
                    "pedometer_setting_datapedometer_setting_clear_time", hour);
        }
    }

    /**
     * 今日の歩数を取得するメソッド
     * 履歴から情報を取得する場合は目標達成率も取得
     * @param context コンテキスト
     * @return 今日の歩数データ
     */
    public static PedometerData getTodayData(Context context) {
        // Today's figures: zeros during the first minute after the reset hour, otherwise the
        // latest history row, otherwise the hardware API; the result can be null when all sources
        // fail.
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();

        // Math.max turns an unknown reset hour (-1) into midnight.
        c.set(Calendar.HOUR_OF_DAY, Math.max(getResetHour(context), 0));
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        // Both ends are inclusive, e.g. reset 4 returns zeros from 04:00:00.000 through
        // 04:01:00.000, while the sources may still hold the previous day's count.
        if (c.getTimeInMillis() <= now && now <= c.getTimeInMillis() + 1000 * 60) {
            return new PedometerData(0, 0L, 0.0F, 0);
        }

        PedometerData data = getLatestHistoryData(context);
        if (data == null) {
            return getPedometerApiData(context);
        }

        return data;
    }

    /**
     * Reads the current-day row of the first URI that yields a cursor; returns null only when none
     * does.
     */
    private static PedometerData getLatestHistoryData(Context context) {
        PedometerData datas = null;

        for (Uri contentUris : (List<Uri>) PedometerContentUris.getContentUris(3)) {
            Cursor historyCursor = null;
            try {
                int achievementRate = -1;
                String history_columns[] = new String[]{
                        "steps",
                        "time",
                        "distance"
                };

                ContentResolver historyCR = context.getContentResolver();
                historyCursor = historyCR.query(contentUris, history_columns, null, null, null);

                if (historyCursor != null) {
                    // The rate is only fetched after a cursor is obtained; a negative (unknown)
                    // rate is stored as 0.
                    achievementRate = getAchievementRate(context, 0);
                    if (achievementRate < 0) {
                        achievementRate = 0;
                    }

                    if (historyCursor.moveToFirst()) {
                        int step = historyCursor.getInt(historyCursor.getColumnIndex(
                                "steps"));
                        int stepTime = historyCursor.getInt(historyCursor.getColumnIndex(
                                "time"));
                        float stepDistance = historyCursor.getFloat(historyCursor.getColumnIndex(
                                "distance"));
                        // time is multiplied by 1000 as a long, so the product cannot overflow
                        // int.
                        datas = new PedometerData(step, (stepTime * 1000L), stepDistance,
                                achievementRate);
                    } else {
                        // An empty cursor gives an all-zero record rather than null, so
                        // getTodayData will not fall back to the hardware API.
                        datas = new PedometerData(0, 0L, 0.0F, 0);
                    }
                    return datas;
                }
            } catch (NoClassDefFoundError | NullPointerException e) {
            } finally {
                if (historyCursor != null) {
                    historyCursor.close();
                }
            }
        }

        return null;
    }

    /**
     * Builds today's record from the hardware API, using 0 for any missing parameter and a rate of
     * 0; returns null when the API is absent or gives no instance.
     */
    private static PedometerData getPedometerApiData(Context context) {
        PedometerData datas;
        try {
            Pedometer pedometer = Pedometer.createInstance(context);
            if (pedometer != null) {
                int step = 0;
                int stepTime = 0;
                float stepDist = 0;
                final String params[] = {
                        "STEPS",
                        "TIMES",
                        "DISTANCE"
                };

                Bundle bundleParam = pedometer.getParameters(params);
                step = bundleParam.getInt("STEPS", 0);
                stepTime = bundleParam.getInt("TIMES", 0);
                stepDist = bundleParam.getFloat("DISTANCE", 0.0F);

                datas = new PedometerData(
                        step,
                        (stepTime * 1000L),
                        stepDist,
                        0);
            } else {
                datas = null;
                Logger2.error("PedometerDao", "Pedometer createInstance null for lite");
            }
        } catch (NoClassDefFoundError e) {
            datas = null;
            Logger2.error("PedometerDao", "Pedometer NoClassDefFoundError for lite");
        }

        return datas;
    }

    /**
     * 最新の体重データを取得します.
     *
     * @param context 各種情報取得用コンテキスト.
     * @return 最新データがあれば取得、なければnull.
     */
     public static PhysicalLogWeightData getLatestWeightData(Context context) {
             // Returns the first row of the first URI that yields a cursor; an empty cursor gives
             // a default record, and null only when no URI yields one.
             for (Uri contentUris : (List<Uri>) PedometerContentUris.getContentUris(4)) {
                 Cursor cursor = null;

                 try {
                     ContentResolver resolver = context.getContentResolver();
                     cursor = resolver.query(contentUris, null, null, null, null);

                     if (cursor != null) {
                         PhysicalLogWeightData weightData;
                         if (cursor.moveToFirst()) {
                             int weight = cursor.getInt(cursor
                                            .getColumnIndex("weight"));
                             int weightInputTime = cursor.getInt(cursor
                                     .getColumnIndex("weight_inputtime"));
                             int targetWeightValue = cursor.getInt(cursor
                                     .getColumnIndex("target_weight_value"));
                             int targetWeightType = cursor.getInt(cursor
                                     .getColumnIndex("target_weight_type"));
                             float bodyfat = cursor.getFloat(cursor
                                     .getColumnIndex("bodyfat"));
                             int bodyFatInputTime = cursor.getInt(cursor
                                     .getColumnIndex("bodyfat_inputtime"));
                             int inputPath = cursor
                                     .getInt(cursor.getColumnIndex("inputpath"));
                             // No date is read here, so the record carries 0L as its date time.
                             weightData = new PhysicalLogWeightData(weight, weightInputTime,
                                     targetWeightValue,
                                     PhysicalLogWeightData.TargetDirection.fromInteger(targetWeightType),
                                     bodyfat, bodyFatInputTime,
                                     PhysicalLogWeightData.InputPath.fromInteger(inputPath), 0L);
                         } else {
                             weightData = new PhysicalLogWeightData();
                         }

                         return weightData;
                     }
                 } catch (NoClassDefFoundError | NullPointerException e) {
                 } finally {
                     if (cursor != null) {
                         cursor.close();
                     }
                 }
             }
             return null;
         }

    /**
     * 脂肪データ取得
     *
     * @param context コンテキスト
     * @return 体脂肪データ
     */
    public static float getBodyFat(Context context) {
        // Returns the fat value of the first row from the first URI that yields a cursor, 0 when
        // it has no row, and 0 when no URI does.
        for (Uri contentUris : (List<Uri>) PedometerContentUris.getContentUris(3)) {
            float bodyFat = 0f;

            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(contentUris, new String[] { "fat" },
                    null, null, null);

            if (cursor == null) {
                continue;
            }

            if (cursor.moveToFirst()) {
                // Index 0 is the single projected column, fat.
                bodyFat = cursor.getFloat(0);
                cursor.moveToNext();
            }

            cursor.close();

            return bodyFat;
        }
        return 0;
    }

    /**
     * カロリーを取得する。
     * @param context コンテキスト
     * @return カロリー
     */
    public static float getCalorie(Context context) {
        // Same lookup as getBodyFat but for the calorie column; 0 covers both an empty cursor and
        // no answering URI.
        for (Uri contentUris : (List<Uri>) PedometerContentUris.getContentUris(3)) {
            float calorie = 0f;

            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(contentUris, new String[] { "calorie" },
                    null, null, null);

            if (cursor == null) {
                continue;
            }

            if (cursor.moveToFirst()) {
                calorie = cursor.getFloat(0);
                cursor.moveToNext();
            }

            cursor.close();

            return calorie;
        }
        return 0;
    }

    /**
     * 目標タイプが0のときの目標値を取得するメソッド
     *
     * @param context コンテキスト
     * @return 目標値、取得できなければ-1
     */
    public static int getTargetValue(Context context) {
        // Returns target_value only when a row has target_type 0; a row with another type does not
        // end the search, so the next URI is tried and -1 results when none match.
        int target_value = -1;
        for (Uri contentUris : (List<Uri>) PedometerContentUris.getContentUris(3)) {
            Cursor cursor = null;

            try {
                ContentResolver contentResolver = context.getContentResolver();

                cursor = contentResolver.query(contentUris,
                                               new String[]{
                                                  "target_type",
                                                  "target_value"
                                               },
                                               null, null, null);

                if (cursor != null) {
                    int target_type;
                    if (cursor.moveToFirst()) {
                        target_type = cursor.getInt(cursor.getColumnIndex("target_type"));
                        if (target_type == 0) {
                            target_value = cursor.getInt(cursor.getColumnIndex("target_value"));
                            return target_value;
                        }
                    }
                }
            } catch (NoClassDefFoundError | NullPointerException e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return target_value;
    }

    /**
     * 累計歩数を取得する。
     * 累計歩数はプリファレンスから取得した値＋本日の歩数である。
     *
     * @param context コンテキスト
     * @return 累計歩数
     */
    public static long getTotalSteps(Context context) {
        // The stored running total excludes today, so today's live count is added on every call
        // without being written back.
        long totalSum = SharedDataStore.getLong(
                context,
                "default_jp.co.welrirel.android.environment.catcher.pedometer.TOTAL_STEPS_KEY",
                0L);

        PedometerData data = PedometerDao.getTodayData(context);
        // When no source gives today's data, only the stored total is returned.
        if (data != null) {
            totalSum += data.getStep();
        }

        return totalSum;
    }

    /**
     * 累計歩数を足す。
     * @param context コンテキスト
     * @param value 累計に加えるデバイスの値
     */
    public static void addTotalSteps(Context context, long value) {
        // Reads then writes the stored total, so the new total is the old one plus value; a
        // negative value lowers it.
        long sum = SharedDataStore.getLong(
                context,
                "default_jp.co.welrirel.android.environment.catcher.pedometer.TOTAL_STEPS_KEY",
                0L);

        SharedDataStore.putLong(
                context,
                "default_jp.co.welrirel.android.environment.catcher.pedometer.TOTAL_STEPS_KEY",
                sum + value);
    }
}
