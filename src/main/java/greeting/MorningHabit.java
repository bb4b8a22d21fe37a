package greeting;

import android.content.Context;

import app.citycode.HabitExplorer;
import app.util.DebugLog;

import java.util.Calendar;

/**
 * Greets in the morning: enabled when the user becomes active within the morning slot (05:00 to
 * 10:00) and has not been greeted yet this habit day; it ends with the greeting or the slot.
 */
public class MorningHabit extends GreetingModule {

    public MorningHabit(Context context) {
        super(context);
        mLogTag = "MorningHabit";
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        mSpeakDone = isTodayData(currentTime, getSavedSpeakTime(SpeakEvent.MorningSpeak));
    }

    /** The end of the morning slot after the given time. */
    private long slotEnd(long currentTime) {
        final int[] slot = HabitExplorer.getTimeSlot(1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, slot[2]);
        calendar.set(Calendar.MINUTE, slot[3]);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onActivate(long currentTime) {
        if (!mSpeakDone && HabitExplorer.isMorning(currentTime)) {
            DebugLog.debugLog(mLogTag, "enable");
            mEnableSpeak = true;
            // The next alarm is the end of the slot, where onAlarm disables the greeting.
            mNextAlarmTime = slotEnd(currentTime);
            mDisableTime = mNextAlarmTime;
        }
    }

    @Override
    public void onAlarm(long currentTime) {
        if (mEnableSpeak && (mDisableTime <= currentTime || !HabitExplorer.isMorning(currentTime))) {
            DebugLog.debugLog(mLogTag, "disable: morning is over");
            mEnableSpeak = false;
            mNextAlarmTime = -1;
        }
    }

    @Override
    public void onEvent(SpeakEvent event, long currentTime) {
        if (event == SpeakEvent.MorningSpeak) {
            saveSpeakTime(SpeakEvent.MorningSpeak, currentTime);
            mSpeakDone = true;
            mEnableSpeak = false;
            mNextAlarmTime = -1;
        }
    }

    @Override
    public void reset() {
        super.reset();
        saveSpeakTime(SpeakEvent.MorningSpeak, -1);
    }

    @Override
    public GreetingType getType() {
        return GreetingType.Morning;
    }
}
