package greeting;

import android.content.Context;

import app.util.DebugLog;

import java.util.Calendar;

/**
 * A greeting of one habit slot: enabled when the user becomes active within the slot and has not
 * been greeted yet this habit day; it ends with the greeting or at the slot's end. Subclasses give
 * the slot test, the slot's end and the speak event.
 */
abstract class SlotHabit extends GreetingModule {

    private final SpeakEvent mSpeakEvent;

    SlotHabit(Context context, String logTag, SpeakEvent speakEvent) {
        super(context);
        mLogTag = logTag;
        mSpeakEvent = speakEvent;
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        mSpeakDone = isTodayData(currentTime, getSavedSpeakTime(speakEvent));
    }

    /** Whether the given time lies within the slot. */
    protected abstract boolean isInSlot(long currentTime);

    /** The end of the slot after the given time. */
    protected abstract long slotEnd(long currentTime);

    /** The given hour and minute on the day of the given time. */
    static long timeOfDay(long currentTime, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onActivate(long currentTime) {
        if (!mSpeakDone && isInSlot(currentTime)) {
            DebugLog.debugLog(mLogTag, "enable");
            mEnableSpeak = true;
            // The next alarm is the end of the slot, where onAlarm disables the greeting.
            mNextAlarmTime = slotEnd(currentTime);
            mDisableTime = mNextAlarmTime;
        }
    }

    @Override
    public void onAlarm(long currentTime) {
        if (mEnableSpeak && (mDisableTime <= currentTime || !isInSlot(currentTime))) {
            DebugLog.debugLog(mLogTag, "disable: the slot is over");
            mEnableSpeak = false;
            mNextAlarmTime = -1;
        }
    }

    @Override
    public void onEvent(SpeakEvent event, long currentTime) {
        if (event == mSpeakEvent) {
            saveSpeakTime(mSpeakEvent, currentTime);
            mSpeakDone = true;
            mEnableSpeak = false;
            mNextAlarmTime = -1;
        }
    }

    @Override
    public void reset() {
        super.reset();
        saveSpeakTime(mSpeakEvent, -1);
    }
}
