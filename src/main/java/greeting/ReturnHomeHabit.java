package greeting;

import android.content.Context;

import app.db.HabitRepository;
import app.util.DebugLog;

import java.util.Calendar;

/**
 * Greets on coming home: enabled when the home flag turns on after the user went out this habit
 * day; it ends with the greeting, on going out again, or an hour after coming home.
 */
public class ReturnHomeHabit extends GreetingModule {
    /** How long after coming home the greeting stays enabled. */
    private static final long ENABLE_PERIOD = 1000L * 60 * 60;

    private long mOutHomeTime = -1;

    public ReturnHomeHabit(Context context) {
        super(context);
        mLogTag = "ReturnHomeHabit";
        final long currentTime = Calendar.getInstance().getTimeInMillis();
        long outHomeTime = HabitRepository.readTemporaryHabitTime(context, "action_out_home");
        mOutHomeTime = isTodayData(currentTime, outHomeTime) ? outHomeTime : -1;
    }

    private void disable() {
        mEnableSpeak = false;
        mNextAlarmTime = -1;
        mDisableTime = -1;
    }

    @Override
    public void onOutHome(long currentTime, boolean isActive) {
        if (!isActive) {
            // Going out: remember when, and drop a pending welcome.
            mOutHomeTime = currentTime;
            mSpeakDone = false;
            disable();
        } else if (mOutHomeTime != -1 && !mSpeakDone) {
            DebugLog.debugLog(mLogTag, "enable: back home");
            mEnableSpeak = true;
            mDisableTime = currentTime + ENABLE_PERIOD;
            mNextAlarmTime = mDisableTime;
        }
    }

    @Override
    public void onAlarm(long currentTime) {
        if (mEnableSpeak && mDisableTime <= currentTime) {
            DebugLog.debugLog(mLogTag, "disable: an hour at home");
            disable();
        }
    }

    @Override
    public void onEvent(SpeakEvent event, long currentTime) {
        if (event == SpeakEvent.ReturnHomeSpeak) {
            saveSpeakTime(SpeakEvent.ReturnHomeSpeak, currentTime);
            mSpeakDone = true;
            mOutHomeTime = -1;
            disable();
        }
    }

    @Override
    public void reset() {
        super.reset();
        mOutHomeTime = -1;
        saveSpeakTime(SpeakEvent.ReturnHomeSpeak, -1);
    }

    @Override
    public GreetingType getType() {
        return GreetingType.ReturnHome;
    }
}
