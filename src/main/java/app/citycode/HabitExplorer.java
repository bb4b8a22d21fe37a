/*
 * Helpers for timing judgements about leaving home, returning home and office stays, built on
 * values read from HabitRepository, together with clock arithmetic for fixed time-of-day windows.
 * Windows are kept as {start hour, start minute, end hour, end minute} arrays from getTimeSlot.
 * Range checks reduce times to a time of day and allow windows that wrap past midnight, such as
 * 20:00 to 2:00. Slot conversion maps 1-based 5-minute slots to clock times, and the boundary of a
 * day is either midnight or 2:00.
 */
package app.citycode;

import app.db.HabitRepository;
import app.device2.DebugFlags;
import app.device2.Logger2;

import android.content.Context;
import android.util.SparseArray;

import java.util.Calendar;

/**
 *
 * 習慣データをチェックするためのリポジトリです。
 *
 */
public abstract class HabitExplorer {

    /**
     * The start of the daytime slot (case 3) is 17:00, or 10:01 in test mode.
     */
    private static final int startHour = DebugFlags.isTestMode() ? 10 : 17;
    private static final int startMinute = DebugFlags.isTestMode() ? 1 : 0;

    /**
     * オフィス滞在時間が閾値に達しているかを判定します。
     * 達している場合は学習済みとして記録し、推測時間を経過していなければ true を返します。
     * @param ctx コンテキスト
     * @param timestamp 判定する時間
     * @return 推測時間を経過していない場合は true
     */
    public static boolean isOutOfOfficeDue(Context ctx, long timestamp) {
        // Returns false while less than the threshold has passed since the stored office-entry
        // time. Past that point the office stay is recorded as learned on every call.
        if ((timestamp - HabitRepository.readTemporaryHabitTime(
                ctx, "action_in_office")) < HabitRepository.getThresholdOfficeTime())
            return false;
        // オフィス滞在を学習済みとして記録
        HabitRepository.setOfficeStayLearned(ctx, true);
        // 推測時間を経過していないかどうかのみチェック
        return HabitRepository.getCandidateTime(ctx, 6, timestamp) < 0;
    }

    private static boolean isInRange(long timestamp, long startTimeOfToday, long endTimeOfToday) {
        long DAY = 1000 * 60 * 60 * 24; //ミリ秒 * 秒 * 分 * 時間

        // Java's % keeps the sign, and timeOfDayMillis is negative when the local time falls
        // before the epoch in UTC. Adding DAY maps each value into 0..DAY-1 so that all three
        // compare on one scale.
        long currentHourOfDay = timestamp % DAY;
        long startHourOfDay = startTimeOfToday % DAY;
        long endHourOfDay = endTimeOfToday % DAY;

        if (currentHourOfDay < 0) {
            currentHourOfDay += DAY;
        }
        if (startHourOfDay < 0) {
            startHourOfDay += DAY;
        }
        if (endHourOfDay < 0) {
            endHourOfDay += DAY;
        }

        // A wrapping window such as 20:00–2:00 contains 23:30 (after the start) and 01:00 (before
        // the end), but not 12:00.
        if (startHourOfDay > endHourOfDay) { // start range to the end of day.
            if (currentHourOfDay < endHourOfDay || startHourOfDay <= currentHourOfDay) {
                return true;
            }
        } else if (startHourOfDay == endHourOfDay) { // 24時間帯
            // When start equals end, only a timestamp exactly at that time of day matches.
            if (endHourOfDay == currentHourOfDay) { // ちょうど同じ場合は判定するように切り替え
                return true;
            }
        } else if (startHourOfDay <= currentHourOfDay && currentHourOfDay < endHourOfDay) {
            return true;
        }
        return false;
    }

    /**
     * 早めに帰宅時間を延長する
     * @param ctx コンテキスト
     * @param now 時刻
     * @return true 時刻を延長する場合
     */
    public static boolean shouldExtendHome(Context ctx, long now) {
        long tempOut = HabitRepository.readTemporaryHabitTime(ctx, "action_out_home");
        long tempIn = HabitRepository.readTemporaryHabitTime(ctx, "action_in_home");
        // The length of the last outing is the time home was re-entered minus the time home was
        // left. For example, out at 10:00 and back at 15:00 gives 5 hours.
        long nowGoOut = tempIn - tempOut;
        long maxGoOut = HabitRepository.getGoOutMaxTime(ctx);
        boolean nowHomeStayLong = isHomeStayLong(ctx);
        long candidate = HabitRepository.getCandidateTime(ctx, 6, now);

        // A positive candidate time means the user may still be out, so the stored maximum is left
        // alone.
        if (0 < candidate) {
            // 外出している可能性があるので、最大外出時間の更新は行わない
            return false;
        }

        if (!nowHomeStayLong) {
            // 最大外出時間にならないので最大外出時間は取得扱いでこの時の対応はなし
            return false;
        } else if (maxGoOut >= nowGoOut) {
            // 以前の外出時間のほうが長いのでこの時の対応はなし
            return false;
        }

        // Stored only when the stay at home has been long enough and the outing is longer than the
        // previous maximum, for example 5 hours against a stored 4.
        HabitRepository.setGoOutMaxTime(ctx, nowGoOut);
        return true;
    }

    /**
     * 間に合わせ帰宅候補のロケーション取得を許可する
     * @param ctx コンテキスト
     * @param now 時刻
     * @return true 間に合わせ帰宅候補のロケーション取得が可とする
     */
    public static boolean isOutHomeEnabled(Context ctx, long now) {

        long tempOut = HabitRepository.readTemporaryHabitTime(ctx, "action_out_home");
        // -1 means no exit from home has been recorded yet.
        if (tempOut == -1) {
            // 未学習扱いでロケーション取得可
            return true;
        }

        long tempIn = HabitRepository.readTemporaryHabitTime(ctx, "action_in_home");
        long thresholdOut = HabitRepository.getThresholdOutHomeTime();
        Logger2.debug("HabitExplorer", "enableOutHome current:" + now +
                ", inHome:" + tempIn +
                ", thresh:" + thresholdOut);

        // Refuses until the threshold has passed since the last recorded return home.
        if (tempIn + thresholdOut > now) {
            return false;

        }
        return true;
    }

    public static int getDefaultCount(int type, String day, Context ctx) {
        return 10;
    }

    public static long nextTimeOfDay(int timeOfDay, long from) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Case 1 uses the morning slot's start (5:00) and case 2 the night slot's end (2:00);
        // other values return 0.
        int morningTimeSlot[] = getTimeSlot(1);
        int nightTimeSlot[] = getTimeSlot(4);
        switch(timeOfDay) {
            case 1: // 朝の開始時刻
                c.set(Calendar.HOUR_OF_DAY, morningTimeSlot[0]);
                c.set(Calendar.MINUTE, morningTimeSlot[1]);
                break;
            case 2: // 夜の終了時刻
                c.set(Calendar.HOUR_OF_DAY, nightTimeSlot[2]);
                c.set(Calendar.MINUTE, nightTimeSlot[3]);
                break;
            default:
                return 0;
        }

        // A time equal to from also moves to the next day, so the result is always strictly later.
        // From 04:30 case 1 gives 05:00 the same day, and from 05:00 it gives 05:00 the next day.
        if (from >= c.getTimeInMillis()) { // if over
            c.add(Calendar.DATE, 1);
        }
        return c.getTimeInMillis();
    }

    /**
     * 時間帯の {開始時, 開始分, 終了時, 終了分} を返す
     * @param timeOfDay 1: 朝, 3: 日中, 4: 夜
     */
    public static int[] getTimeSlot(int timeOfDay) {
        int slot[] = new int[4];
        switch(timeOfDay) {
            case 1:
                slot[0] = 5;
                slot[1] = 0;
                slot[2] = 10;
                slot[3] = 0;
                break;
            case 4:
                slot[0] = 20;
                slot[1] = 0;
                slot[2] = 2;
                slot[3] = 0;
                break;
            case 3:
                slot[0] = startHour;
                slot[1] = startMinute;
                slot[2] = 2;
                slot[3] = 0;
                break;
            default:
                // Unknown kinds give an all-zero window, which isInRange treats as start equal to
                // end.
                slot[0] = 0;
                slot[1] = 0;
                slot[2] = 0;
                slot[3] = 0;
        break;
        }
        return slot;
    }

    /**
     * 次の H,M を返す
     * @param timeSlot 1,2,...,576 の5分単位のスロット
     * @return ミリ秒
     */
    public static long nextSlotTime(int timeSlot, long from) {
        // Slot n is (n-1)*5 minutes after midnight: slot 1 is 00:00 and slot 100 is 08:15.
        int h = (timeSlot - 1) / 12;
        int m = ((timeSlot - 1) * 5) % 60;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long milli = c.getTimeInMillis();
        // Adds a fixed 24 hours when the slot time has already passed today; a slot time equal to
        // from is kept.
        if (milli < from) {
            milli += 1000 * 60 * 60 * 24;
        }
        return milli;
    }

    private static long timeOfDayMillis(int h, int m) {
        Calendar c = Calendar.getInstance();
        // Anchors on the epoch's calendar day, so only the time of day matters to isInRange.
        c.setTimeInMillis(0);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * 2時を1日の区切りとして、基準時刻と同じ日に属するスロットの時刻を返す
     * @param timeSlot 1,2,...,576 の5分単位のスロット
     * @return ミリ秒
     */
    public static long previousSlotTime(int timeSlot, long from) {
        int nextHour = (timeSlot - 1)/ 12;
        int nextMinute = ((timeSlot - 1) * 5) % 60;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(from);
        final int now = c.get(Calendar.HOUR_OF_DAY);
        c.set(Calendar.HOUR_OF_DAY, nextHour);
        c.set(Calendar.MINUTE, nextMinute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long milli = c.getTimeInMillis();
        // Slots before 2:00 belong to the end of the current day. From 23:00, the slot for 01:00
        // gives the next day's 01:00; from 01:00, the slot for 23:00 gives the previous day's
        // 23:00.
        if (nextHour < 2 && now >= 2) {
            milli += 1000 * 60 * 60 * 24;
        }
        if (now < 2 && 2 <= nextHour) {
            milli -= 1000 * 60 * 60 * 24;
        }
        return milli;
    }

    public static boolean isHomeStayLong(Context ctx) {
        long tempOut = HabitRepository.readTemporaryHabitTime(ctx, "action_out_home");
        long tempIn = HabitRepository.readTemporaryHabitTime(ctx, "action_in_home");
        // Both times must be set and the return must not be earlier than the exit, otherwise no
        // completed outing exists.
        boolean backHome = (tempOut <= tempIn) && (tempIn != -1) && (tempOut != -1);
        if (backHome) {
            long nowGoOut = tempIn - tempOut;
            long thresholdGoOut = HabitRepository.getThresholdGoOutTime();
            Logger2.debug("HabitExplorer", "hourOverOutHome goout:" + nowGoOut +
                    ",tempOut:" + tempOut + ", thresh:" + thresholdGoOut);
            return (thresholdGoOut <= nowGoOut) && (0 < tempOut);
        }
        Logger2.debug("HabitExplorer", "hourOverOutHome false tempOut:" + tempOut + ", tempIn:" + tempIn);
        return false;
    }

    public static boolean isDaytime(long timestamp) {
        long endDayNightStart = nextTimeOfDay(1, timestamp);
        long endDayMorningStart = nextTimeOfDay(2, timestamp);
        // The next 2:00 comes first at any time outside 2:00–5:00. For example, at 12:00 both fall
        // tomorrow and 5:00 is later, so true; at 03:00, 5:00 is today, so false.
        return (endDayNightStart >= endDayMorningStart);
    }

    public static boolean isNightTime(long timestamp) {
        int slot[] = getTimeSlot(4);
        long start = timeOfDayMillis(slot[0], slot[1]);
        long end = timeOfDayMillis(slot[2], slot[3]);
        return isInRange(timestamp, start, end);
    }

    public static boolean isInRangeFrom(long timestamp, int startHour, int startMinute) {
        int slot[] = getTimeSlot(4);
        long start = timeOfDayMillis(startHour, startMinute);
        // The window runs from the given time to the night slot's end at 2:00, wrapping past
        // midnight when the start is later.
        long end = timeOfDayMillis(slot[2], slot[3]);
        return isInRange(timestamp, start, end);
    }

    public static boolean isMorning(long timestamp) {
        int slot[] = getTimeSlot(1);
        long start = timeOfDayMillis(slot[0], slot[1]);
        long end = timeOfDayMillis(slot[2], slot[3]);
        return isInRange(timestamp, start, end);
    }

    public static int scaleByMonth(int base, long timestamp, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Both boundaries are counted in calendar months back from the start of now's day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MONTH, -1);
        long oneMonthAgo = c.getTimeInMillis();
        c.add(Calendar.MONTH, -1);
        long twoMonthAgo = c.getTimeInMillis();

        // Timestamps newer than one month are weighted 3, those between one and two months 2, and
        // older ones 1. For example, base 4 and 45 days old gives 8.
        int scaleScore = 3;
        if (timestamp <= twoMonthAgo) {
            scaleScore = 1;
        } else if (twoMonthAgo < timestamp && timestamp <= oneMonthAgo) {
            scaleScore = 2;
        }
        return base * scaleScore;
    }

    private static final SparseArray cache = new SparseArray();
}
