/*
 * Derives weight figures for display from HealthDataAccessor data: changes against the latest
 * record and against past averages, distance to target, BMI, percent changes, diet-day count and
 * minutes to the next habit slot. An optional temporary weight replaces the latest recorded weight
 * when it is positive. Diet start, break and achievement dates, plus the target snapshot taken at
 * achievement, live in "health_preferences" under committed keys and matching "_temp" keys. The
 * update methods read the committed keys and current records but write only the temp keys; the
 * getters that use those dates run an update first, and commitTempValues recomputes without a
 * temporary weight before copying each temp key to its committed key. Missing inputs show up as
 * sentinels: -1, -1000000 for differences and -1E06F for percentages.
 */
package app.citycode;

import app.db.HealthDataAccessor;
import app.db.HabitRepository;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.welrirel.android.environment.db.contact.WeightData;

/**
 * 食事にまつわるトラッキング情報を提供するクラスです。
 */
public abstract class DietTracker
{
    /**
     * 86,400,000 ms; the product fits in int before it widens to long. It turns the gap between
     * two midnight timestamps into whole days.
     */
    private static final long DAY_IN_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * Returns -1 when there is no usable current weight, and a positive tempWeight always counts
     * as usable. Otherwise it returns the accessor's incomplete-weight count, which does not
     * depend on tempWeight.
     */
    public static int getActiveCount(Context context, int tempWeight) {
        if (!isCurrentWeightValid(context, tempWeight))
            return -1;
        return HealthDataAccessor.countIncompleteWeights(context);
    }

    /**
     * Passing 0 makes the check fall back to the latest recorded weight and ignore any temporary
     * value.
     */
    public static boolean isActiveDefault(Context context) {
        return isCurrentWeightValid(context, 0);
    }

    /**
     * Valid means getCurrentWeight did not yield -1, so any positive tempWeight passes without
     * reading stored data.
     */
    public static boolean isCurrentWeightValid(Context context, int tempWeight) {
        return getCurrentWeight(context, tempWeight) != -1;
    }

    /**
     * Averages over the whole previous calendar month, from day 1 to that month's last day, both
     * at the current time of day. On 31 March, adding -1 month lands on the last day of February,
     * so the range is 1 Feb to 28 or 29 Feb.
     */
    public static int getLastMonthCount(Context context) {
        Calendar startLastMonth = Calendar.getInstance();
        startLastMonth.add(Calendar.MONTH, -1);
        startLastMonth.set(Calendar.DAY_OF_MONTH, 1);

        Calendar endLastMonth = Calendar.getInstance();
        endLastMonth.add(Calendar.MONTH, -1);
        // getActualMaximum is read after the month shift, so it gives the previous month's length
        // rather than the current month's.
        endLastMonth.set(Calendar.DAY_OF_MONTH, endLastMonth.getActualMaximum(Calendar.DATE));

        return HealthDataAccessor.averageWeight(context, startLastMonth, endLastMonth);
    }

    /**
     * The window runs from 13 days ago to 7 days ago, both ends at the current time of day.
     */
    public static int getPreviousWeekCount(Context context) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, -13);

        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_YEAR, -7);

        return HealthDataAccessor.averageWeight(context, start, end);
    }

    /**
     * Refreshes the temp start date first so the count reflects current data. Both start and end
     * are midnight values, so a start on the end day gives 1 and a start three days earlier gives
     * 4. A start after the end yields -1.
     */
    public static int getDietDays(Context context, int tempWeight) {
        updateStartAndBreakDates(context, tempWeight);
        long startMillis = getPreferences(context).getLong("diet_start_date_temp", -1);
        long endMillis = getEndDay(context, tempWeight);

        if (startMillis == -1 || endMillis == -1)
            return -1;

        long difference = endMillis - startMillis;
        long dietDays = difference / DAY_IN_MILLIS + 1;

        return (dietDays <= 0) ? -1 : (int)dietDays;
    }

    /**
     * Zeroes every field below the day, so two timestamps from the same date compare equal.
     */
    private static void clearTimeOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Stored start, break and achievement dates are written from this value, which is why they can
     * be compared with == against it.
     */
    private static long getTodayMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        clearTimeOfDay(calendar);
        return calendar.getTimeInMillis();
    }

    /**
     * Returns midnight UTC of the latest record's timestamp, or -1 when there is no record. The
     * start-date logic uses it to count days since the last weigh-in.
     */
    private static long getLatestWeightDay(Context context) {
        WeightData weightData = HealthDataAccessor.getLatestWeightData(context);
        if (weightData == null)
            return -1;

        final long latestWeightMillis = weightData.getTimestamp();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(latestWeightMillis);
        clearTimeOfDay(calendar);

        return calendar.getTimeInMillis();
    }

    /**
     * With a positive temp weight, the end is today; otherwise it is the day of the latest record.
     */
    private static long getEndDay(Context context, int tempWeight) {
        if (tempWeight > 0)
            return getTodayMillis();

        // Without a temporary weight the end day comes from the stored record, so getDietDays
        // returns -1 when no record exists.
        WeightData weightData = HealthDataAccessor.getLatestWeightData(context);
        if (weightData == null)
            return -1;

        final long firstWeightMillis = weightData.getTimestamp();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(firstWeightMillis);
        clearTimeOfDay(calendar);

        return calendar.getTimeInMillis();
    }

    /**
     * Current weight minus the latest stored record: a tempWeight of 652 against a record of 660
     * gives -8. The value -1000000 marks missing data, so callers can tell it apart from a real
     * negative change.
     */
    public static int getWeightChangeFromLatest(Context context, int tempWeight) {
        int currentWeight = getCurrentWeight(context, tempWeight);
        WeightData weightData = HealthDataAccessor.getLatestWeightData(context);
        if (currentWeight == -1 || weightData == null)
            return -1000000;

        return currentWeight - weightData.getWeight();
    }

    /**
     * Current weight minus last month's average. A -1 from getLastMonthCount counts as missing and
     * gives the sentinel.
     */
    public static int getWeightChangeFromLastMonth(Context context, int tempWeight) {
        int currentWeight = getCurrentWeight(context, tempWeight);
        int lastMonthCount = getLastMonthCount(context);
        if (currentWeight == -1 || lastMonthCount == -1)
            return -1000000;

        return currentWeight - lastMonthCount;
    }

    /**
     * Same as the monthly variant, but against the average of the window from 13 to 7 days ago.
     */
    public static int getWeightChangeFromPreviousWeek(Context context, int tempWeight) {
        int currentWeight = getCurrentWeight(context, tempWeight);
        int previousWeekCount = getPreviousWeekCount(context);
        if (currentWeight == -1 || previousWeekCount == -1)
            return -1000000;

        return currentWeight - previousWeekCount;
    }

    /**
     * Signed distance toward the goal: type 0 subtracts the target from the current weight and
     * type 1 does the reverse, so a positive result means the goal is not yet met either way. For
     * example, type 0 with current 700 and target 650 gives 50. Any other type yields the
     * sentinel.
     */
    public static int getDistanceToTarget(Context context, int tempWeight) {
        int currentWeight = getCurrentWeight(context, tempWeight);
        int targetWeight = HealthDataAccessor.getTargetWeightValue(context);
        int targetDirection = HealthDataAccessor.getTargetWeightType(context);
        if (currentWeight == -1 || targetWeight == -1)
            return -1000000;

        if (targetDirection == 0)
            return currentWeight - targetWeight;
        if (targetDirection == 1)
            return targetWeight - currentWeight;
        return -1000000;
    }

    /**
     * Divides weight by height squared, rounds half-up to two decimals, then multiplies by 10, so
     * the result is a multiple of 0.1. For example, weight 650 and height 17 give 650/289 = 2.249,
     * then 2.25, then 22.5. Returns -1 when height or weight is missing.
     */
    public static float getBmi(Context context, int tempWeight) {
        int userHeight = HealthDataAccessor.getHeight(context);
        int currentWeight = getCurrentWeight(context, tempWeight);
        if (userHeight == -1 || currentWeight == -1)
            return -1;
        BigDecimal userHeightBigDecimal = new BigDecimal(userHeight);
        BigDecimal scaleBigDecimal = new BigDecimal(10);
        BigDecimal weightBigDecimal = new BigDecimal(currentWeight);
        BigDecimal bmiBigDecimal = weightBigDecimal.divide(userHeightBigDecimal.multiply(userHeightBigDecimal),
                2, BigDecimal.ROUND_HALF_UP).multiply(scaleBigDecimal);
        return bmiBigDecimal.floatValue();
    }

    /**
     * The ratio is rounded half-up to four decimals before scaling, so two decimals survive. For
     * example, current 640 against an average of 660 gives -20/660 = -0.0303, which becomes -3.03.
     * An average of 0 would make divide throw ArithmeticException.
     */
    public static float getPercentChangeFromLastMonth(Context context, int tempWeight) {
        int currentWeight = getCurrentWeight(context, tempWeight);
        int lastMonthCount = getLastMonthCount(context);
        if (currentWeight == -1 || lastMonthCount == -1)
            return -1E06F;

        BigDecimal currentWeightBigDecimal = new BigDecimal(currentWeight);
        BigDecimal lastMonthCountBigDecimal = new BigDecimal(lastMonthCount);
        BigDecimal differenceBigDecimal = currentWeightBigDecimal.subtract(lastMonthCountBigDecimal);
        // 差分の比率を求める
        BigDecimal diffPercentBigDecimal = differenceBigDecimal.divide(lastMonthCountBigDecimal, 4, BigDecimal.ROUND_HALF_UP);
        BigDecimal scaleBigDecimal = new BigDecimal(100);
        diffPercentBigDecimal = diffPercentBigDecimal.multiply(scaleBigDecimal);

        return diffPercentBigDecimal.floatValue();
    }

    /**
     * Same computation against the previous-week average: current 700 and average 680 give 20/680
     * = 0.0294, which becomes 2.94.
     */
    public static float getPercentChangeFromPreviousWeek(Context context, int tempWeight) {
        int currentWeight = getCurrentWeight(context, tempWeight);
        int previousWeekCount = getPreviousWeekCount(context);
        if (currentWeight == -1 || previousWeekCount == -1)
            return -1E06F;

        BigDecimal currentWeightBigDecimal = new BigDecimal(currentWeight);
        BigDecimal previousWeekCountBigDecimal = new BigDecimal(previousWeekCount);
        BigDecimal differenceBigDecimal = currentWeightBigDecimal.subtract(previousWeekCountBigDecimal);
        // 差分の比率を求める
        BigDecimal diffPercentBigDecimal = differenceBigDecimal.divide(previousWeekCountBigDecimal, 4, BigDecimal.ROUND_HALF_UP);
        BigDecimal scaleBigDecimal = new BigDecimal(100);
        diffPercentBigDecimal = diffPercentBigDecimal.multiply(scaleBigDecimal);

        return diffPercentBigDecimal.floatValue();
    }

    /**
     * The slot is the repository's seconds-of-day value plus 5 minutes. With a 7:00 slot (7:05, or
     * 25500 s), at 6:20 (22800 s) the gap is 2700 s = 45 min and 30 is returned. At 8:00 the gap
     * wraps to 83100 s = 23 h 5 min and 1380 is returned.
     */
    public static long getNextSlotTime(Context context) {
        long type1TimeSeconds = HabitRepository.getType1Seconds(context);
        if (type1TimeSeconds == -1)
            return -1;

        type1TimeSeconds += 60 * 5; // マージンを5分追加

        Calendar calendar = Calendar.getInstance();
        int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteOfDay = calendar.get(Calendar.MINUTE);
        // Seconds within the current minute are dropped, so the computed gap can run just under a
        // minute longer than the real one.
        long nowTimeSeconds = hourOfDay * 3600L + minuteOfDay * 60L;

        long nextTimeSeconds;
        long oneDaySeconds = 60 * 60 * 24;
        // Equal times take the wrap branch and give a full day (1440 minutes) rather than zero.
        if (nowTimeSeconds < type1TimeSeconds)
            nextTimeSeconds = type1TimeSeconds - nowTimeSeconds;
        else
            nextTimeSeconds = oneDaySeconds - (nowTimeSeconds - type1TimeSeconds);

        // 分単位で返し、端数は30分単位に切り捨てる
        final long hours = nextTimeSeconds / 3600;
        nextTimeSeconds -= hours * 3600;
        final long minutes = nextTimeSeconds / 60;
        final int miniMinutes = minutes < 30 ? 0 : 1;

        return hours * 60 + miniMinutes * 30;
    }

    /**
     * A positive tempWeight overrides storage; zero or negative falls back to the accessor's
     * latest weight, and callers read a -1 from it as no weight.
     */
    private static int getCurrentWeight(Context context, int tempWeight) {
        if (tempWeight > 0)
            return tempWeight;
        else
            return HealthDataAccessor.getLatestWeight(context);
    }

    /**
     * Single store for both committed and temp diet keys; each read and write of diet state here
     * goes through it.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("health_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Recomputes the temp achievement date, then compares it with today. updateAchievedDate can
     * return without writing, and then the temp value left by an earlier run decides, or -1 if the
     * key was never written.
     */
    public static boolean isAchievedToday(Context context, int tempWeight) {
        updateAchievedDate(context, tempWeight);
        long achievedMillis = getPreferences(context).getLong("diet_achieved_date_temp", -1);
        return getTodayMillis() == achievedMillis;
    }

    /**
     * A break is reported only when the recomputed temp break date equals today's midnight; -1
     * means no break.
     */
    public static boolean isBreakToday(Context context, int tempWeight) {
        updateStartAndBreakDates(context, tempWeight);
        long breakMillis = getPreferences(context).getLong("diet_break_date_temp", -1);
        if (breakMillis == -1)
            return false;
        return breakMillis == getTodayMillis();
    }

    /**
     * Recomputes both date groups with no temporary weight before copying, so the committed values
     * reflect recorded data only. The five copies go into one editor and are applied together; a
     * temp key that was never written copies as -1.
     */
    public static void commitTempValues(Context context) {
        DietTracker.refreshStartAndBreakDates(context);
        DietTracker.updateAchievedDates(context);

        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("diet_start_date", pref.getLong("diet_start_date_temp", -1));
        editor.putLong("diet_break_date", pref.getLong("diet_break_date_temp", -1));
        editor.putLong("diet_achieved_date", pref.getLong("diet_achieved_date_temp", -1));
        editor.putInt("diet_achieved_target_weight", pref.getInt("diet_achieved_target_weight_temp", -1));
        editor.putInt("diet_achieved_target_direction", pref.getInt("diet_achieved_target_direction_temp", -1));
        editor.apply();
    }

    private static void updateAchievedDates(Context context) {
        updateAchievedDate(context, 0);
    }

    /**
     * With no committed date, it records today plus a snapshot of the target when isTargetReached
     * holds, and clears the temp date otherwise. With a committed date, it only clears the temp
     * date or refreshes the target snapshot, so a temp date set on an earlier run otherwise stays.
     */
    private static void updateAchievedDate(Context context, int tempWeight) {
        SharedPreferences pref = getPreferences(context);
        long achievedMillisTemp = pref.getLong("diet_achieved_date", -1);
        if (!isCurrentWeightValid(context, tempWeight))
            return;
        int targetWeight = HealthDataAccessor.getTargetWeightValue(context);
        int targetDirection = HealthDataAccessor.getTargetWeightType(context);
        WeightData weightData = HealthDataAccessor.getLatestWeightData(context);

        if (achievedMillisTemp == -1) {
            if (isTargetReached(context, tempWeight)) {
                // 達成日を設定
                pref.edit().putLong("diet_achieved_date_temp", getTodayMillis()).apply();
                // 達成した時の目標体重・目標方向を保持
                pref.edit().putInt("diet_achieved_target_weight_temp", targetWeight).apply();
                pref.edit().putInt("diet_achieved_target_direction_temp", targetDirection).apply();
            } else
                pref.edit().putLong("diet_achieved_date_temp", -1).apply();
            return;
        }

        // No target, or direction type 2, leaves the temp values untouched.
        if (targetWeight == -1 || targetDirection == 2)
            return;

        long todayMillis = getTodayMillis();
        if (achievedMillisTemp > todayMillis) // 未来はさすがに変だ
            return;

        // 今日達成済みでも、達成条件を満たさなくなっていれば未達成に戻す
        if (achievedMillisTemp == todayMillis && !isTargetReached(context, tempWeight))
            pref.edit().putLong("diet_achieved_date_temp", -1).apply();

        if (weightData == null) // 体重記録がない場合は未達成
        {
            pref.edit().putLong("diet_achieved_date_temp", -1).apply();
            return;
        }

        // 目標体重・目標方向が達成後に変わってないかチェック
        int achievedTargetWeight = pref.getInt("diet_achieved_target_weight", -1);
        int achievedTargetDirection = pref.getInt("diet_achieved_target_direction", -1);
        if (targetWeight != achievedTargetWeight || targetDirection != achievedTargetDirection) // 変わっていた場合
        {
            // Checks the new target against the current weight only, not against the stored
            // record.
            if (!isOnTargetPath(context, tempWeight))
                pref.edit().putLong("diet_achieved_date_temp", -1).apply(); // 新しい目標に到達していない場合は未達成に戻す
            else // 新しい目標を保持する
            {
                pref.edit().putInt("diet_achieved_target_weight_temp", targetWeight).apply();
                pref.edit().putInt("diet_achieved_target_direction_temp", targetDirection).apply();
            }
        }
        // 過去30日間を調べ、条件に当てはまれば未達成に戻す
        Calendar calendar = Calendar.getInstance();
        // 29 days back plus today gives the 30-day window; 1000 is the threshold passed on to
        // hasQualifiedStreak. This check runs even after a new snapshot is stored above, so a
        // qualifying streak still clears the date.
        calendar.add(Calendar.DAY_OF_YEAR, -29);
        if (hasQualifiedStreak(context, 1000, calendar, Calendar.getInstance(), tempWeight))
            pref.edit().putLong("diet_achieved_date_temp", -1).apply();
    }

    /**
     * Counts as reached only when the current weight meets the current target and the latest
     * record had not met the target stored with it. For example, with type 0, target 600 and a
     * latest record of 610 (its own target 600), a temporary weight of 598 returns true. A record
     * of 595 would return false whatever the current value.
     */
    private static boolean isTargetReached(Context context, int tempWeight) {
        WeightData latestRecord = HealthDataAccessor.getLatestWeightData(context);
        if (latestRecord == null) // 体重記録がないなら達成してない
            return false;
        int currentWeight = getCurrentWeight(context, tempWeight);
        int targetWeight = HealthDataAccessor.getTargetWeightValue(context);
        int targetType = HealthDataAccessor.getTargetWeightType(context);
        int recordedWeight = latestRecord.getWeight();
        int recordedTarget = latestRecord.getTargetWeight();
        int recordedTargetType = latestRecord.getTargetDirection();
        if (targetWeight == -1 || recordedTarget == -1 // 目標体重未設定
                || targetType == 2 || recordedTargetType == 2)
            return false;
        boolean achievedByRecord =
                recordedTargetType == 0 && recordedWeight <= recordedTarget || // 記録が目標以下
                        recordedTargetType == 1 && recordedTarget <= recordedWeight; // 記録が目標以上

        if (achievedByRecord)
            return false; // 記録時点で既に達成済みなら今回の達成とはしない

        boolean achieveByValue =
                targetType == 0 && currentWeight <= targetWeight || // 現在が目標以下
                        targetType == 1 && targetWeight <= currentWeight; // 現在が目標以上
        return achieveByValue;
    }

    /**
     * Compares the current weight with the current target by direction and ignores stored records;
     * missing values or type 2 return false.
     */
    private static boolean isOnTargetPath(Context context, int tempWeight) {
        int currentValue = getCurrentWeight(context, tempWeight);
        int targetWeight = HealthDataAccessor.getTargetWeightValue(context);
        int targetType = HealthDataAccessor.getTargetWeightType(context);
        if (currentValue == -1 || targetWeight == -1 || targetType == 2)
            return false;
        boolean isOldcurrentWeightOK =
                targetType == 0 && currentValue <= targetWeight || // 現在が目標以下
                        targetType == 1 && targetWeight <= currentValue; // 現在が目標以上
        return isOldcurrentWeightOK;
    }

    private static void refreshStartAndBreakDates(Context context) {
        updateStartAndBreakDates(context, 0);
    }

    /**
     * The start is kept while the gap since the latest record stays within an allowance that grows
     * with the diet's length. Otherwise today becomes both the new temp start and the temp break
     * date.
     */
    private static void updateStartAndBreakDates(Context context, int tempWeight) {
        SharedPreferences pref = getPreferences(context);
        long startMillis = pref.getLong("diet_start_date", -1);
        long latestRecordDayMillis = getLatestWeightDay(context);
        long todayMillis = getTodayMillis();

        if (!isCurrentWeightValid(context, tempWeight)) // 有効な体重無しでの開始日・中断日設定はさせない
            return;

        // Entered when a committed start exists and either a record exists or the start lies after
        // today. With no committed start, or with no record and a start not after today, the else
        // branch restarts from today.
        if (startMillis != -1 && (latestRecordDayMillis != -1 || startMillis > todayMillis))
        {
            long differenceDaysMillis = todayMillis - startMillis;
            long dietDays = differenceDaysMillis / DAY_IN_MILLIS + 1;
            // A committed start more than a day ahead gives dietDays of at most 0 and leaves the
            // temp keys as they were.
            if (dietDays <= 0)
                return;
            // 経過日数に応じて、記録が途絶えてもよい日数を決める
            final int cassation;
            // Allowed missing days: 0 for days 1-4, 1 on day 5, 2 up to day 30, 5 up to day 90 and
            // 7 beyond that.
            if (dietDays <= 3)
                cassation = 0;
            else if (dietDays == 4)
                cassation = 0;
            else if (dietDays == 5)
                cassation = 1;
            else if (dietDays <= 30)
                cassation = 2;
            else if (dietDays <= 90)
                cassation = 5;
            else
                cassation = 7;

            long differenceBetweenTodayAndLatestRecordMillis = todayMillis - latestRecordDayMillis;
            // Counts whole days between midnights. On day 10 (allowance 2), a record 4 days old
            // resets the start (4 > 3), while one 3 days old keeps it. When the start is kept, the
            // temp keys are not written and hold their earlier values.
            if (differenceBetweenTodayAndLatestRecordMillis / DAY_IN_MILLIS > cassation + 1) // 最新記録が古すぎるなら今日を開始日・中断日にする
            {
                pref.edit().putLong("diet_start_date_temp", todayMillis).apply();
                pref.edit().putLong("diet_break_date_temp", todayMillis).apply();
            }
        }
        else // 今日を開始日にし、中断日はクリアする
        {
            pref.edit().putLong("diet_start_date_temp", todayMillis).apply();
            pref.edit().putLong("diet_break_date_temp", -1).apply();
        }
    }

    /**
     * 指定期間について体重目標の条件を調べます。
     *
     * @param context            コンテキスト
     * @param continuousDays     判定に使う閾値
     * @param startMillis        期間の開始日
     * @param endMillis          期間の終了日。startDirectionDays が正のときは1日前にずらされる
     * @param startDirectionDays 仮の体重。0以下なら期間のみで判定する
     * @return 条件を満たしていれば true
     */
    @SuppressWarnings("SameParameterValue")
    public static boolean hasQualifiedStreak(Context context, int continuousDays, Calendar startMillis, Calendar endMillis, int startDirectionDays) {
        if (startDirectionDays <= 0)
            return HealthDataAccessor.isWeightGoalMet(context, continuousDays, startMillis, endMillis);

        // Shifts the passed end Calendar in place. updateAchievedDate passes a fresh instance, so
        // no other code sees the shift.
        endMillis.add(Calendar.DAY_OF_YEAR, -1);
        if (HealthDataAccessor.isWeightGoalMet(context, continuousDays, startMillis, endMillis)) { // 仮の体重と目標体重の差が閾値を超えているか調べる
            int targetWeight = HealthDataAccessor.getTargetWeightValue(context);
            int targetType = HealthDataAccessor.getTargetWeightType(context);
            // Once the accessor finds the range qualifies, the temporary weight must also clear
            // the target by more than continuousDays. For example, type 0 with weight 1700 and
            // target 650 gives a margin of 1050 > 1000 and returns true, while a margin of exactly
            // 1000 returns false. Types other than 0 and 1 return false.
            final int marginabled;
            if (targetType == 0) {
                marginabled = startDirectionDays - targetWeight;
                if (marginabled <= continuousDays)
                    return false;
            } else if (targetType == 1) {
                marginabled = targetWeight - startDirectionDays;
                if (marginabled <= continuousDays)
                    return false;
            } else
                return false;
            return true;
        }
        return false;
    }
}
