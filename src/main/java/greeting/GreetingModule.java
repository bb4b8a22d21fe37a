/*
 * Shared base for greeting modules: it holds the per-day speak state, computes habit-based times
 * and tests whether a timestamp belongs to the current day. A day here starts at the hour slots[2]
 * of HabitExplorer.getTimeSlot(4) rather than at midnight, and calcNextHabitTime, calcLastDayTime
 * and isTodayData all shift dates by that boundary. Speak times are kept in a private
 * SharedPreferences file keyed by SpeakEvent keys, with -1 meaning none; subclasses read them back
 * in their constructors to restore mSpeakDone.
 */
package greeting;

import android.content.Context;

import app.citycode.HabitExplorer;
import app.db.HabitRepository;
import app.util.DateUtils;
import app.util.DebugLog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.HabitHistoryData;

public abstract class GreetingModule {
    protected Context mContext;
    /**
     * -1 means no alarm is wanted; subclasses set it to the next time they want onAlarm called.
     */
    protected long mNextAlarmTime = -1;
    protected boolean mSpeakDone = false;
    protected boolean mEnableSpeak = false;
    /**
     * -1 is only the initial value; subclasses use Long.MAX_VALUE to mean no limit.
     */
    protected long mDisableTime = -1;
    protected String mLogTag = "GreetingModule";

    public enum SpeakEvent {
        MorningSpeak("MorningSpeak"),
        BeforeGoOutSpeak("BeforeGoOutSpeak"),
        DayTimeSpeak("DayTimeSpeak"),
        ReturnHomeSpeak("ReturnHomeSpeak"),
        BeforeSleepSpeak("BeforeSleepSpeak"),
        Activate("Activate"),
        InHome("InHome"),
        OutHome("OutHome"),
        Alarm("Alarm"),
        Other("Other");

        /**
         * Used as the SharedPreferences key, so changing it leaves stored times unreadable.
         */
        private String mKey;

        SpeakEvent(String key) {
            mKey = key;
        }

        public String getKey(){
            return mKey;
        }
    }

    /**
     * Several types share a value and fromValue returns the first one declared, so 0 gives
     * Morning, 4 gives BeforeSleep and any unknown value gives None.
     */
    public enum GreetingType {
        None(-1),
        Morning(0),
        MorningHigh(0),
        BeforeGoOut(1),
        DayTime(2),
        ReturnHome(3),
        BeforeSleep(4),
        BeforeSleepHigh(4),
        BeforeSleepSpeaked(5);

        private int value;
        GreetingType(int value) {
            this.value = value;
        }
        public static GreetingType fromValue(int value) {
            for (GreetingType type:GreetingType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return None;
        }

        public int getValue() {
            return value;
        }
    }

    GreetingModule(Context context) {
        mContext = context;
    }

    /**
     * Takes the current time itself, applies the day-boundary weekday shift and returns -1 when no
     * clock index exists for the habit.
     */
    long calcNextHabitTime(int exBrainHabitId) {
        Calendar calendar = Calendar.getInstance();
        final long currentTime = calendar.getTimeInMillis();

        // 早朝の区切り時刻より前なら日付を一日戻す。
        final int[] slots = HabitExplorer.getTimeSlot(4);
        if (calendar.get(Calendar.HOUR_OF_DAY) < slots[2]) {
            calendar.add(Calendar.DATE, -1);
        }
        int dayTypeId = calendar.get(Calendar.DAY_OF_WEEK);
        // 習慣候補探索
        long nextTime = -1;
        int exBrainTime = HabitRepository.findClockIndex(mContext, exBrainHabitId, dayTypeId);
        if(exBrainTime != -1){
            nextTime = HabitExplorer.previousSlotTime(exBrainTime, currentTime);
            DebugLog.debugLog(mLogTag, "calcNext habit " + exBrainHabitId + ":" + new Date(nextTime));
        }
        return nextTime;
    }

    /**
     * 前日の習慣行動を取得し、時間を設定する。
     */
    long calcLastDayTime(int exBrainHabitId) {
        Calendar calendar = Calendar.getInstance();
        final long currentTime = calendar.getTimeInMillis();
        // 一日戻す
        calendar.add(Calendar.DATE, -1);
        // 早朝の区切り時刻より前なら日付を一日戻す。
        {
            final int[] slots = HabitExplorer.getTimeSlot(4);
            // add(DATE) leaves the hour unchanged, so before the boundary hour this steps back two
            // calendar days in total.
            if (calendar.get(Calendar.HOUR_OF_DAY) < slots[2]) {
                calendar.add(Calendar.DATE, -1);
            }
        }

        DateUtils.clearTimeOfDay(calendar);

        // 範囲設定 前日の朝の開始時刻～当日の早朝の区切り時刻
        int[] slots = HabitExplorer.getTimeSlot(1);
        calendar.set(Calendar.HOUR_OF_DAY, slots[0]);

        long yesterdayStart = calendar.getTimeInMillis();
        // 一日足す
        calendar.add(Calendar.DATE, 1);
        // 早朝の区切り時刻
        slots = HabitExplorer.getTimeSlot(4);
        calendar.set(Calendar.HOUR_OF_DAY, slots[2]);
        long todayEarlyEnd = calendar.getTimeInMillis();

        List<HabitHistoryData> data = HabitRepository.getHabitHistoriesInRange(mContext, yesterdayStart, todayEarlyEnd);
        int exBrainTime = -1;
        // When several records match, the last one in list order wins.
        for(HabitHistoryData dt:data){
            if(dt.getHabitTypeId() == exBrainHabitId){
                exBrainTime = dt.getClockTypeId();
            }
        }
        long nextTime = -1;
        if(exBrainTime != -1){
            // previousSlotTime is given the current time, so the result is a time near today
            // rather than a timestamp on the previous day.
            nextTime = HabitExplorer.previousSlotTime(exBrainTime, currentTime);
            DebugLog.debugLog(mLogTag, "calcNext last " + exBrainHabitId + ":" + new Date(nextTime));
        }
        return nextTime;
    }

    public boolean isTodayData(long currentTime, long targetTime) {
        if (targetTime < 0) {
            DebugLog.debugLog(mLogTag, "isTodayData:target none");
            return false;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // 早朝の区切り時刻の日時を求める
        final int[] slots = HabitExplorer.getTimeSlot(4);

        calendar.set(Calendar.HOUR_OF_DAY, slots[2]);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long startTime = calendar.getTimeInMillis();

        // Example: if slots[2] were 4, a call at 02:00 Tuesday gives the window Monday 04:00 to
        // Tuesday 04:00, and 10:00 Tuesday gives Tuesday 04:00 to Wednesday 04:00; the span is a
        // fixed 86,400,000 ms.
        long endTime = startTime + 86400000L;
        if (hour < slots[2]) {
            endTime = startTime;
            startTime = startTime - 86400000L;
        }

        if (startTime <= targetTime && targetTime < endTime) {
            DebugLog.debugLog(mLogTag, "isTodayData: todayData startTime:" + startTime + " targetTime:" + targetTime);
            return true;
        } else {
            DebugLog.debugLog(mLogTag, "isTodayData: Not todayData startTime:" + startTime + " targetTime:" + targetTime);
            return false;
        }
    }

    public abstract void onEvent(SpeakEvent event, long currentTime);

    public abstract void onAlarm(long currentTime);

    public abstract GreetingType getType();

    // リセット
    public void reset() {
        mNextAlarmTime = -1;
        mSpeakDone = false;
        mEnableSpeak = false;
        mDisableTime = -1;
    }

    /**
     * Default no-op; only subclasses that need activation override it.
     */
    public void onActivate(long currentTime) {}

    public void onOutHome(long currentTime, boolean isActive) {}

    public long getNextAlarmTime(){
        return mNextAlarmTime;
    }

    public boolean isSpeakDone() {
        return mSpeakDone;
    }

    public boolean isEnabled() {
        return mEnableSpeak;
    }

    public void saveSpeakTime(SpeakEvent event, long currentTime) {
        // apply writes in the background; -1 is written to clear a stored time.
        mContext.getSharedPreferences("jp.co.welrirel.android.emopar.brain.planner.greeting", Context.MODE_PRIVATE).edit()
            .putLong(event.getKey(), currentTime).apply();
    }

    public long getSavedSpeakTime(SpeakEvent event) {
        // A missing key returns -1, which isTodayData treats as no data.
        return mContext.getSharedPreferences("jp.co.welrirel.android.emopar.brain.planner.greeting", Context.MODE_PRIVATE)
            .getLong(event.getKey(), -1);
    }
}
