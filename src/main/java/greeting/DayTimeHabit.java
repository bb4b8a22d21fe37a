package greeting;

import android.content.Context;

import app.citycode.HabitExplorer;
import app.util.DebugLog;

import java.util.Calendar;

/**
 * Greets in the daytime: enabled when the user becomes active after the morning slot and before
 * the night slot (10:00 to 20:00) and has not been greeted so this habit day; it ends with the
 * greeting or when the night slot begins.
 */
public class DayTimeHabit extends GreetingModule {

    public DayTimeHabit(Context context) {
        super(context);
        mLogTag = "DayTimeHabit";
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        mSpeakDone = isTodayData(currentTime, getSavedSpeakTime(SpeakEvent.DayTimeSpeak));
    }

    private static boolean isDayTimeSlot(long currentTime) {
        return HabitExplorer.isDaytime(currentTime) && !HabitExplorer.isMorning(currentTime)
                && !HabitExplorer.isNightTime(currentTime);
    }

    /** The start of the night slot after the given time. */
    private static long nightStart(long currentTime) {
        final int[] slot = HabitExplorer.getTimeSlot(4);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, slot[0]);
        calendar.set(Calendar.MINUTE, slot[1]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onActivate(long currentTime) {
        if (!mSpeakDone && isDayTimeSlot(currentTime)) {
            DebugLog.debugLog(mLogTag, "enable");
            mEnableSpeak = true;
            mNextAlarmTime = nightStart(currentTime);
            mDisableTime = mNextAlarmTime;
        }
    }

    @Override
    public void onAlarm(long currentTime) {
        if (mEnableSpeak && (mDisableTime <= currentTime || !isDayTimeSlot(currentTime))) {
            DebugLog.debugLog(mLogTag, "disable: daytime is over");
            mEnableSpeak = false;
            mNextAlarmTime = -1;
        }
    }

    @Override
    public void onEvent(SpeakEvent event, long currentTime) {
        if (event == SpeakEvent.DayTimeSpeak) {
            saveSpeakTime(SpeakEvent.DayTimeSpeak, currentTime);
            mSpeakDone = true;
            mEnableSpeak = false;
            mNextAlarmTime = -1;
        }
    }

    @Override
    public void reset() {
        super.reset();
        saveSpeakTime(SpeakEvent.DayTimeSpeak, -1);
    }

    @Override
    public GreetingType getType() {
        return GreetingType.DayTime;
    }
}
