/*
 * Tracks an operating start time and publishes the elapsed time and start as a LongPair under
 * "OperatingTimeDataKey" whenever it is read. It raises speech priority to HIGH at three moments.
 * The first is the daily 17:00 alarm on a non-holiday near home. The second is an enabled type-1
 * flag on a non-holiday evening. The third is the end of a morning greeting on a holiday. Each of
 * the three needs a start time and a day count of at least 3 for today. The start time comes from
 * the store on onResume and from onTimeChanged afterwards. A negative start time means none.
 * onResume creates the day-type provider and alarm receiver that the other callbacks rely on, so
 * it must run first. onMessage and onProgress(-1) hide the agent again.
 */
package jp.co.welrirel.android.emopar.planner.operation;

import app.citycode.DayTypeExplorer;
import app.db.HomesDao;
import app.db.OperatingTimeStore;
import app.environment.listener.IndexedFlagListener;
import app.environment.listener.TimeListener;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.model4.LongPair;
import greeting.GreetingModule;
import settings.AppPreferences;
import settings.DataChangeListener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import java.util.Calendar;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;
import jp.co.welrirel.android.environment.db.data.DayType;

public class OperatingTimePlanner extends AbstractPlannerWithActiveTrigger
        implements TimeListener, IndexedFlagListener, DataChangeListener {
    /**
     * Created and registered in onResume, so it is null before then, which onReset checks.
     */
    private OperatingTimeAlarmReceiver alarmReceiver;
    private long startTime;
    /**
     * Set when the greeting key shows Morning, cleared when it returns to None.
     */
    private boolean morningGreeted = false;
    /**
     * Stays null until onResume; isHoliday dereferences it.
     */
    private DayTypeExplorer dayTypeProvider = null;

    /**
     * Used on onResume to pick the starting priority. Example with a count of 3 on a weekday near
     * home: 18:00 gives HIGH, 16:00 gives INVISIBLE; on a holiday it is HIGH at any hour.
     */
    private SpeechPriority computeState() {
        if (this.startTime < 0) {
            return SpeechPriority.INVISIBLE;
        }
        if (hasMinimumCount()) {
            if (isHoliday()) {
                return SpeechPriority.HIGH;
            }
            if (HomesDao.isNearHomeWithFlag(getAppContext()) && isEveningHours()) {
                return SpeechPriority.HIGH;
            }
        }
        return SpeechPriority.INVISIBLE;
    }

    // Next 17:00, today or tomorrow
    private long nextAlarmTimeMillis() {
        Calendar nextAlarm = Calendar.getInstance();
        long currentMillis = nextAlarm.getTimeInMillis();
        nextAlarm.set(Calendar.HOUR_OF_DAY, 17);
        nextAlarm.set(Calendar.MINUTE, 0);
        nextAlarm.set(Calendar.SECOND, 0);
        nextAlarm.set(Calendar.MILLISECOND, 0);
        // Strict less-than keeps exactly 17:00:00.000 as today. Example: at 09:00 the alarm is
        // today at 17:00; at 18:30 it rolls to tomorrow at 17:00.
        if (nextAlarm.getTimeInMillis() < currentMillis) {
            nextAlarm.add(Calendar.DATE, 1);
        }
        return nextAlarm.getTimeInMillis();
    }

    /**
     * Uses wall-clock time, so a clock change shifts the result; returns -1 when there is no start
     * time.
     */
    private long elapsedOperatingTime() {
        if (this.startTime < 0) {
            return -1;
        }
        return Calendar.getInstance().getTimeInMillis() - this.startTime;
    }

    private boolean hasMinimumCount() {
        // Three or more counts recorded for today are required before any HIGH priority.
        return OperatingTimeStore.getTodayDayCount(getAppContext()) >= 3;
    }

    /**
     * Keeps at most one pending 17:00 alarm. Each firing arms the next day's alarm, so the chain
     * continues until unregister cancels it.
     */
    class OperatingTimeAlarmReceiver extends BroadcastReceiver {
        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;

        public OperatingTimeAlarmReceiver() {
            alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
            pendingIntent = null;
        }

        public void cancelAlarm() {
            // Cancelling with nothing scheduled is a no-op.
            if (pendingIntent == null) {
                return;
            }
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

        public void register() {
            getAppContext().registerReceiver(this,
                    new IntentFilter("jp.co.welrirel.android.emopar.gripsupporter.planner.operatingtimeplanner.OperatingTimeGadget.intent.action.alarm_ring"),
                    Context.RECEIVER_EXPORTED);
        }

        public void scheduleAlarm() {
            cancelAlarm();
            long alarmTime = nextAlarmTimeMillis();
            if (alarmTime > 0) {
                pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0,
                        new Intent("jp.co.welrirel.android.emopar.gripsupporter.planner.operatingtimeplanner.OperatingTimeGadget.intent.action.alarm_ring"),
                        PendingIntent.FLAG_IMMUTABLE);
                // RTC is wall-clock based and does not wake a sleeping device, so delivery can be
                // late.
                alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);
            }
        }

        public void unregister() {
            // Cancels the pending alarm before unregistering, so no broadcast is left scheduled
            // for a receiver that is gone.
            cancelAlarm();
            getAppContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Publishes even with no start time, as (-1, start).
            AppPreferences.getInstance().setData("OperatingTimeDataKey",
                    new LongPair(elapsedOperatingTime(), OperatingTimePlanner.this.startTime));
            // No hour check here because the alarm itself fires at 17:00; unlike computeState, it
            // needs a non-holiday and nearness to home.
            if (OperatingTimePlanner.this.startTime >= 0 && hasMinimumCount()
                    && !isHoliday() && HomesDao.isNearHomeWithFlag(getAppContext())) {
                setPriority(SpeechPriority.HIGH);
            }
            // Clearing the intent first keeps scheduleAlarm's cancel from acting on the alarm that
            // has just fired. At 17:00 and a little after, nextAlarmTimeMillis returns tomorrow.
            pendingIntent = null;
            scheduleAlarm();
        }
    }

    private boolean isEveningHours() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Hours 17 to 23 inclusive, so 23:59 counts and midnight does not.
        return hour >= 17 && hour <= 23;
    }

    private boolean isHoliday() {
        return dayTypeProvider.getTodayDayType(getAppContext()) == DayType.HOLIDAY;
    }

    @Override
    public void onIndexedFlag(int eventType, boolean enabled) {
        // Requires a start time strictly above 0, a stricter test than the >= 0 used elsewhere.
        if (this.startTime > 0) {
            switch (eventType) {
                case 1:
                    // Only an enabled type-1 flag triggers; a disabled one does nothing.
                    if (enabled) {
                        AppPreferences.getInstance().setData("OperatingTimeDataKey",
                                new LongPair(elapsedOperatingTime(), this.startTime));
                        if (hasMinimumCount() && !isHoliday() && isEveningHours()) {
                            setPriority(SpeechPriority.HIGH);
                        }
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onTimeChanged(long startTime) {
        // A new start time only re-arms the alarm; priority is not recomputed until one of the
        // trigger points runs.
        this.startTime = startTime;
        AppPreferences.getInstance().setData("OperatingTimeDataKey", new LongPair(elapsedOperatingTime(), startTime));
        if (this.startTime < 0) {
            setPriority(SpeechPriority.INVISIBLE);
        } else {
            alarmReceiver.scheduleAlarm();
        }
    }

    @Override
    public String getAgentName() {
        return "OperatingTime";
    }

    @Override
    public void onResume() {
        super.onResume();
        dayTypeProvider = DayTypeExplorer.getInstance();
        // Registration happens before the start time is read, so the alarm receiver exists when
        // scheduleAlarm is called below.
        getDispatcher().registerListener(this, new Handler());
        alarmReceiver = new OperatingTimeAlarmReceiver();
        alarmReceiver.register();

        AppPreferences.getInstance().addListener("GreetingDataKey", this);
        // Starts hidden, then rises only if a stored start time exists.
        setPriority(SpeechPriority.INVISIBLE);

        this.startTime = OperatingTimeStore.getStartTime(getAppContext());
        if (this.startTime >= 0) {
            AppPreferences.getInstance().setData("OperatingTimeDataKey",
                    new LongPair(elapsedOperatingTime(), this.startTime));
            setPriority(computeState());
            alarmReceiver.scheduleAlarm();
        }
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        if (OperatingTimePlanner.this.alarmReceiver != null) {
            OperatingTimePlanner.this.alarmReceiver.unregister();
        }
        AppPreferences.getInstance().removeListener("GreetingDataKey", this);
        super.onReset();
    }

    @Override
    public void onDataChanged(String key) {
        int noneGreeting = GreetingModule.GreetingType.None.getValue();
        int morningGreeting = GreetingModule.GreetingType.Morning.getValue();
        if ("GreetingDataKey".equals(key)) {
            int greetingType = AppPreferences.getInstance().getInt(key);
            // Only the Morning-to-None change matters; other greeting types leave the flag as it
            // is.
            if (greetingType == morningGreeting) {
                morningGreeted = true;
                return;
            }
            // Morning greeting has just finished
            if (greetingType == noneGreeting && morningGreeted) {
                if (startTime >= 0) {
                    AppPreferences.getInstance().setData("OperatingTimeDataKey",
                            new LongPair(elapsedOperatingTime(), startTime));
                    // This path is for holidays only, the counterpart of the weekday 17:00 alarm.
                    if (hasMinimumCount() && isHoliday()) {
                        setPriority(SpeechPriority.HIGH);
                    }
                }
                morningGreeted = false;
            }
        }
    }

    @Override
    public void onProgress(int status) {
        super.onProgress(status);
        // Status -1 hides the agent; other statuses only reach the superclass.
        if (status == -1) {
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onMessage(OutputType output) {
        // Priority is lowered before the superclass handles the message.
        setPriority(SpeechPriority.INVISIBLE);
        super.onMessage(output);
    }
}
