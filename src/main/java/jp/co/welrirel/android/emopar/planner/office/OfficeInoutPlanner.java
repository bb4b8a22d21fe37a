/*
 * Decides whether to speak when the user arrives at or leaves the office, driven by dispatcher
 * flag events of type 2 that carry an arriving/leaving boolean. handleOfficeEvent applies the
 * gates: speech must be enabled here. An arrival must be the first of the day and at least 30
 * minutes after the last leave check. A leave must come at least 6 hours after the last arrival.
 * Both need talk style or a headset and must not be near home. A passing event sends an
 * "arrive_office" or "leave_office" extra, then a speak candidate one second later. onMessage
 * records the day, which stops further arrivals that day.
 */
package jp.co.welrirel.android.emopar.planner.office;

import app.db.HomesDao;
import app.device2.LorroDorManager;
import app.environment.listener.IndexedFlagListener;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.DebugLog;
import app.util.EventLogger;

import android.os.Handler;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;

public class OfficeInoutPlanner extends AbstractPlannerWithSotopar implements IndexedFlagListener {
    /**
     * Day of month of the last delivered message; compared by isFirstToday.
     */
    private int lastDayOfMonth;
    /**
     * Time of the last onResume, or -1 after onReset, which turns off the one-minute guard in
     * onIndexedFlag.
     */
    private long stateChangedTime = -1L;
    /**
     * Stamped on every arrival event, before any gate, so even a rejected arrival restarts the
     * six-hour leave window.
     */
    private long lastArriveTime;
    /**
     * Written only by isSixHoursPassed, so it holds the time of the last leave event, passed or
     * not.
     */
    private long lastCheckTime;
    /**
     * Direction of the last accepted event, replayed by onSotoparConnected; false until the first
     * event.
     */
    private boolean arriving = false;

    /**
     * Measures time since the last leave check, not the last arrival; before any leave
     * lastCheckTime is 0, so the gap is huge and this passes. Example: a leave checked at 12:00
     * then an arrival at 12:20 gives 20 minutes and is rejected.
     */
    private boolean isThirtyMinutesPassed() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - this.lastCheckTime >= TimeUnit.MINUTES.toMillis(30L)) {
            return true;
        }
        DebugLog.debugLog("OfficeInoutPlanner", "not over 30min: " + (currentTime - this.lastCheckTime) / 1000L);
        return false;
    }

    private boolean isAtHome() {
        if (HomesDao.isNearHomeWithFlag(getAppContext())) {
            DebugLog.debugLog("OfficeInoutPlanner", "in home!");
            return true;
        }
        return false;
    }

    private boolean isFirstToday() {
        // lastDayOfMonth starts at 0, which no day matches, and is set only in onMessage, so
        // arrivals keep passing this gate until onMessage runs that day.
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Only the day number is compared, so the 5th of one month equals the 5th of the next.
        if (this.lastDayOfMonth != currentDay) {
            return true;
        }
        DebugLog.debugLog("OfficeInoutPlanner", "not 1st today: " + this.lastDayOfMonth);
        return false;
    }

    /**
     * Has a side effect: it stamps lastCheckTime even when it returns false. Example: arrival at
     * 9:00, leave at 16:00 gives 7 hours and passes; a leave at 12:00 fails but still sets
     * lastCheckTime to 12:00 for isThirtyMinutesPassed.
     */
    private boolean isSixHoursPassed() {
        this.lastCheckTime = System.currentTimeMillis();
        if (this.lastCheckTime - this.lastArriveTime >= TimeUnit.HOURS.toMillis(6L)) {
            return true;
        }
        DebugLog.debugLog("OfficeInoutPlanner", "not over 6hour: " + (this.lastCheckTime - this.lastArriveTime) / 1000L);
        return false;
    }

    private void handleOfficeEvent(boolean isArriving) {
        if (!isSpeakEnabledHere()) {
            DebugLog.debugLog("OfficeInoutPlanner", "Earphone and talk-style setting is off");
            return;
        }
        LorroDorManager environment = LorroDorManager.getInstance(getAppContext());
        boolean isHeadsetConnected;
        // A plug state of 1 counts as connected; a missing key reads as 0, not connected.
        isHeadsetConnected = environment.getInt("KeyHeadsetPlugState", 0) == 1;
        if (isArriving) {
            this.lastArriveTime = System.currentTimeMillis();
            if (!isFirstToday()) {
                return;
            }
            if (!isThirtyMinutesPassed()) {
                return;
            }
            // Speaking needs either the talk-style setting or a plugged headset; then nearness to
            // home vetoes it.
            if (!isSpeakWithTalkStyleHere() && !isHeadsetConnected) {
                DebugLog.debugLog("OfficeInoutPlanner", "no EarPhone");
                return;
            } else if (isAtHome()) {
                return;
            } else {
                // Priority is raised only after every gate for the direction has passed.
                setPriorityWithValue(SpeechPriority.HIGH, 25);
            }
        } else {
            if (!isSixHoursPassed()) {
                return;
            }
            if (!isSpeakWithTalkStyleHere() && !isHeadsetConnected) {
                DebugLog.debugLog("OfficeInoutPlanner", "no EarPhone");
                return;
            } else if (isAtHome()) {
                return;
            } else {
                setPriorityWithValue(SpeechPriority.HIGH, 25);
            }
        }
        final String event;
        if (isArriving) {
            event = "arrive_office";
        } else {
            event = "leave_office";
        }
        notifyExtra("Appliance", event);
        // new Handler() binds to the calling thread's Looper. notifySpeakCandidate runs one second after the
        // event is sent.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                OfficeInoutPlanner.this.notifySpeakCandidate();
            }
        }, 1000L);
    }

    @Override
    public void onIndexedFlag(int eventType, boolean isArriving) {
        switch (eventType) {
            case 2:
                // Ignore events arriving shortly after the planner was resumed
                if (this.stateChangedTime > 0 &&
                        System.currentTimeMillis() - this.stateChangedTime < TimeUnit.MINUTES.toMillis(1L)) {
                    DebugLog.debugLog("OfficeInoutPlanner", "OfficeInout event canceled [short duration from state changed]");
                    return;
                } else {
                    // Marking a retrigger as pending lets onSotoparConnected replay this event
                    // later with the stored direction.
                    setRetriggerPending(true);
                    this.arriving = isArriving;
                    handleOfficeEvent(isArriving);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onSotoparConnected() {
        EventLogger.logMessage("[DEBUG][OfficeInoutPlanner]re-trigger received!");
        // Runs the full gate chain again, so a replayed arrival can now fail isFirstToday or the
        // time checks.
        handleOfficeEvent(this.arriving);
    }

    @Override
    public String getAgentName() {
        return "OfficeInout";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the one-minute window in which type-2 events are dropped.
        this.stateChangedTime = System.currentTimeMillis();
        getDispatcher().registerListener(this, new Handler());
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        this.stateChangedTime = -1L;
        super.onReset();
    }

    @Override
    public void onMessage(OutputType output) {
        // Hides the agent after it has spoken and marks today as used, so later arrivals today
        // fail isFirstToday.
        setPriority(SpeechPriority.INVISIBLE);
        this.lastDayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }
}
