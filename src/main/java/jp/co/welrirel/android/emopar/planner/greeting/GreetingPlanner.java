/*
 * Coordinates five greeting modules: it picks the greeting to offer next, exposes it as a speech
 * priority plus the "GreetingDataKey" preference, and turns a selection into a speak event for
 * every module. onResume creates the modules, computes the first type, then starts the inner alarm
 * scheduler and registers for dispatcher callbacks. Activation, the away-from-home flag and every
 * alarm firing follow the same pattern: feed the modules the time, recompute the type, then rearm
 * one alarm at the earliest future time any module reports. onMessage reads the stored type back,
 * so whatever updateNextType or onStop last wrote decides what is spoken.
 */
package jp.co.welrirel.android.emopar.planner.greeting;

import app.model.OutputType;
import app.model.SpeechPriority;

import app.environment.listener.IndexedFlagListener;
import app.environment.listener.StartStopListener;

import app.device.DeviceCapabilities;

import app.util.DebugLog;
import app.util.EventLogger;

import greeting.BeforeGoOutGreeting;
import greeting.BeforeSleepGreeting;
import greeting.DayTimeHabit;
import greeting.GreetingModule;
import greeting.GreetingModule.GreetingType;
import greeting.GreetingModule.SpeakEvent;
import greeting.MorningHabit;
import greeting.ReturnHomeHabit;

import static greeting.GreetingModule.GreetingType.BeforeGoOut;
import static greeting.GreetingModule.GreetingType.BeforeSleep;
import static greeting.GreetingModule.GreetingType.BeforeSleepHigh;
import static greeting.GreetingModule.GreetingType.BeforeSleepSpeaked;
import static greeting.GreetingModule.GreetingType.DayTime;
import static greeting.GreetingModule.GreetingType.Morning;
import static greeting.GreetingModule.GreetingType.MorningHigh;
import static greeting.GreetingModule.GreetingType.None;
import static greeting.GreetingModule.GreetingType.ReturnHome;

import settings.AppPreferences;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;

/**
 * 挨拶企画.
 */
public class GreetingPlanner extends AbstractPlannerWithActiveTrigger implements StartStopListener, IndexedFlagListener
{
	/** 再生する挨拶リスト. */
	private List habits;

	/** アラームスケジューラ. */
	private GreetingAlarmScheduler alarmScheduler;

	public static final List greetingNames = Arrays.asList(new String[] { "GreetingMorning", "GreetingEvening", "GreetingGoout", "GreetingHome", "GreetingNoon" });

	public static final List greetingEmoNames = Arrays.asList(new String[] {
			"GreetingMorningEmo", "GreetingEveningEmo", "GreetingGooutEmo", "GreetingHomeEmo", "GreetingNoonEmo" });

	/**
	 * 音声を呼び出すパターンMapping.
	 */
    private final Map speakTypeMap = new HashMap()
    {{
        put(Morning, SpeakEvent.MorningSpeak);
        put(MorningHigh, SpeakEvent.MorningSpeak);
        put(BeforeGoOut, SpeakEvent.BeforeGoOutSpeak);
        put(DayTime, SpeakEvent.DayTimeSpeak);
        put(ReturnHome, SpeakEvent.ReturnHomeSpeak);
        put(BeforeSleep, SpeakEvent.BeforeSleepSpeak);
        put(BeforeSleepHigh, SpeakEvent.BeforeSleepSpeak);
    }};

    /**
     * 就寝前挨拶を既に話したかを返す.
     */
    private boolean isBeforeSleepSpeaked()
    {
        // True as soon as any BeforeSleepGreeting module reports its speech done, whatever the
        // other modules report.
        for (Iterator i = habits.iterator(); i.hasNext();) {
            GreetingModule habit = (GreetingModule)i.next();
            if (habit instanceof BeforeSleepGreeting) {
                if (habit.isSpeakDone()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 時間通知.
     */
    private void notifyTime(long time)
    {
        Iterator iterator = habits.iterator();
        while (iterator.hasNext()) {
            GreetingModule greetingModule = (GreetingModule)iterator.next();
            greetingModule.onAlarm(time);
        }
    }

    /**
     * リセット.
     */
    private void resetHabits()
    {
        for (Iterator iterator = habits.iterator(); iterator.hasNext();) {
            GreetingModule habit = (GreetingModule)iterator.next();
            habit.reset();
        }
    }

    /**
     * 音声を呼び出す.
     */
    private void startSpeak(SpeakEvent eventType, long time)
    {
        for (Iterator iterator = habits.iterator(); iterator.hasNext();) {
            GreetingModule habit = (GreetingModule)iterator.next();
            habit.onEvent(eventType, time);
        }
    }

    /**
     * 次に呼び出す挨拶を更新.
     */
    private void updateNextType()
    {
        // The first enabled module in list order wins, so the order set in createHabits is the
        // tie-break: Morning, then DayTime, BeforeGoOut, ReturnHome and BeforeSleep.
        GreetingModule.GreetingType nextType = None;
        for (Iterator iterator = habits.iterator(); iterator.hasNext();) {
            GreetingModule habit = (GreetingModule)iterator.next();
            if (habit.isEnabled()) {
                nextType = habit.getType();
                break;
            }
        }

        // A spoken bedtime greeting overrides whatever enabled module was found, which silences
        // the planner for the rest of the night.
        if (isBeforeSleepSpeaked()) {
            nextType = GreetingModule.GreetingType.BeforeSleepSpeaked;
        }

        // Priority mapping: None and BeforeSleepSpeaked are hidden; BeforeSleep gets HIGH with 25;
        // MorningHigh, BeforeGoOut and BeforeSleepHigh get HIGH with 75; any other type, such as
        // Morning, DayTime or ReturnHome, gets MIDDLE with 76.
        if (nextType == None || nextType == BeforeSleepSpeaked) {
            setPriority(SpeechPriority.INVISIBLE);
        } else if (nextType == BeforeSleep) {
            setPriorityWithValue(SpeechPriority.HIGH, 25);
        } else if (nextType == MorningHigh
                || nextType == GreetingType.BeforeGoOut
                || nextType == GreetingType.BeforeSleepHigh) {
            setPriorityWithValue(SpeechPriority.HIGH, 75);
        } else {
            setPriorityWithValue(SpeechPriority.MIDDLE, 76);
        }

        // The stored value is what onMessage reads back, so it must stay in step with the priority
        // set above.
        AppPreferences.getInstance().put("GreetingDataKey", nextType.getValue());
        DebugLog.debugLog("Greeting", "nextType:" + nextType);
        EventLogger.logMessage("[Habit] nextType:" + nextType);
    }

    @Override
    public void onIndexedFlag(int flag, boolean on) {
        switch (flag) {
            // Only flag 1 is handled; the modules receive its on value through onOutHome, and
            // every other flag is ignored.
            case 1:
                long time = System.currentTimeMillis();
                for (Iterator iterator = habits.iterator(); iterator.hasNext();) {
                    GreetingModule habit = (GreetingModule)iterator.next();
                    habit.onOutHome(time, on);
                }
                updateNextType();
                // Module alarm times can change after leaving or returning home, so the alarm is
                // rearmed from the same timestamp given to the modules.
                alarmScheduler.scheduleNextAlarm(time);
                break;
        }
    }

    @Override
    public void onStart()
    {
        DebugLog.debugLog("Greeting", "onActivate");
        long time = System.currentTimeMillis();
        for (Iterator iterator = habits.iterator(); iterator.hasNext();) {
            GreetingModule habit = (GreetingModule) iterator.next();
            habit.onActivate(time);
        }
        updateNextType();
        // onStart uses alarmScheduler, which is only non-null between onResume and onReset.
        alarmScheduler.scheduleNextAlarm(time);
    }
	/**
	 * 挨拶リスト生成.
	 *
	 */
    public void createHabits() {
    	// Insertion order matters: updateNextType takes the first enabled module, so moving an
    	// entry changes which greeting wins.
    	habits = new ArrayList() {{
        	add(new MorningHabit(getAppContext()));
        	add(new DayTimeHabit(getAppContext()));
        	add(new BeforeGoOutGreeting(getAppContext()));
        	add(new ReturnHomeHabit(getAppContext()));
        	add(new BeforeSleepGreeting(getAppContext()));
        }};
	}

	@Override
	public String getAgentName() {
		return "Greeting";
	}

	@Override
	public void onResume() {
		super.onResume();
		// The modules must exist before updateNextType and the scheduler walk the list;
		// registering with the dispatcher last means no callback arrives before the scheduler is
		// set.
		createHabits();
		updateNextType();
        alarmScheduler = new GreetingAlarmScheduler(getAppContext());
        alarmScheduler.register();
		alarmScheduler.scheduleNextAlarm(System.currentTimeMillis());

		getDispatcher().registerListener(this, new Handler());
	}

	@Override
	public void onReset() {
		super.onReset();
		getDispatcher().unregisterListener(this);
		alarmScheduler.release();
		alarmScheduler = null;
	}

	@Override
	public void onStop() {
		resetHabits();
		// Resets every module and stores BeforeSleepSpeaked, so an onMessage that follows finds no
		// speak event and stays silent.
		AppPreferences.getInstance().put("GreetingDataKey", GreetingType.BeforeSleepSpeaked.getValue());
		setPriority(SpeechPriority.INVISIBLE);
	}

	@Override
	public void onMessage(OutputType ot)
    {
		super.onMessage(ot);

		// The default of -1 applies when nothing has been stored yet.
		GreetingModule.GreetingType nextType = GreetingType.fromValue(AppPreferences.getInstance().getInt("GreetingDataKey", -1));
		DebugLog.debugLog("Greeting", "onSelected(" + nextType + ")");

        if (!speakTypeMap.containsKey(nextType)) {
            DebugLog.debugLog("Greeting", "planner onSelected : not trigger");
            return;
        }

        SpeakEvent speakEvent = (SpeakEvent)speakTypeMap.get(nextType);
        startSpeak(speakEvent, System.currentTimeMillis());
        // The SyviVex extra is 0 after the morning greeting and 1 before going out.
        if (speakEvent == SpeakEvent.MorningSpeak) {
            notifyExtra("SyviVex", 0);
        } else if (speakEvent == SpeakEvent.BeforeGoOutSpeak)  {
            notifyExtra("SyviVex", 1);
        }


        // Only a plain BeforeSleep on a supported device is marked as already spoken; any other
        // spoken type, BeforeSleepHigh included, falls back to None.
        if (nextType == BeforeSleep && DeviceCapabilities.isSupported()) {
            AppPreferences.getInstance().put("GreetingDataKey", GreetingType.BeforeSleepSpeaked.getValue());
        } else {
            AppPreferences.getInstance().put("GreetingDataKey", GreetingType.None.getValue());
        }

        setPriority(SpeechPriority.INVISIBLE);
        // The 15-minute alarm (900,000 ms) uses the same action as the regular alarms, so when it
        // fires onReceive notifies the modules, recomputes the type and schedules the next
        // greeting alarm.
        alarmScheduler.scheduleSpeakEnd(System.currentTimeMillis() + 15 * 60 * 1000);
	}

    /* package local */ class GreetingAlarmScheduler extends BroadcastReceiver
    {
        public static final String ALARM_ACTION = "jp.co.welrirel.android.emopar.planner.greeting.ACTION_GREETING_ALARM_START";

        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;
        private Context context;

        public GreetingAlarmScheduler(Context context)
        {
            this.context = context;
            alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            pendingIntent = null;
        }

        public void cancelAlarm()
        {
            // pendingIntent is null before the first alarm and after each cancel, so calling this
            // repeatedly is harmless.
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent = null;
            }
        }

        public void register()
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ALARM_ACTION);
            context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
        }

        public void scheduleNextAlarm(long currentTime)
        {
            cancelAlarm();
            // -1 means that no future time has been found yet.
            long nextAlarmTime = -1L;
            for (Iterator i = habits.iterator(); i.hasNext();) {
                GreetingModule habit = (GreetingModule)i.next();
                long next = habit.getNextAlarmTime();
                // Keeps the earliest time strictly after currentTime. For example, module times of
                // now+10 min, now+2 h and now−5 min give now+10 min.
                if (currentTime < next && (nextAlarmTime < 0 || next < nextAlarmTime)) {
                    nextAlarmTime = next;
                }
            }

            // When no module reports a future time, nextAlarmTime stays -1 and no alarm is armed;
            // the earlier one has already been cancelled.
            if (currentTime >= nextAlarmTime) {
                return;
            }

            pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ALARM_ACTION), PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, nextAlarmTime, pendingIntent);
            if (DebugLog.isEnabled()) {
                DebugLog.debugLog("Greeting", "planner startAlarm:" + android.text.format.DateFormat.format("yyyy/MM/dd HH:mm:ss", nextAlarmTime));
            }
        }

        public void scheduleSpeakEnd(long endTime) {
            cancelAlarm();
            pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ALARM_ACTION), PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC, endTime, pendingIntent);
            if (DebugLog.isEnabled()) {
                DebugLog.debugLog("Greeting", "planner setSpeakEndAlarm:" + android.text.format.DateFormat.format("yyyy/MM/dd HH:mm:ss", endTime));
            }
        }

        public void release() {
            cancelAlarm();
            // Both register and release must be called, in that order, once each; onResume and
            // onReset pair them.
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            long time = System.currentTimeMillis();

            String action = intent.getAction();
            DebugLog.debugLog("Greeting", "planner onReceive:" + action);
            if (ALARM_ACTION.equals(action)) {
                // Modules are notified before updateNextType so the new type reflects their state
                // at this alarm time.
                notifyTime(time);
                updateNextType();
                scheduleNextAlarm(time);
            }
        }
    }
}
