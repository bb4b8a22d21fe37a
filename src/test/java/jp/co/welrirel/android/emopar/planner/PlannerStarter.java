package jp.co.welrirel.android.emopar.planner;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.background.greedy.GreedyScheduler;
import androidx.work.impl.model.WorkSpecDao;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.device2.LorroDorManager;
import app.model.AbstractSpeechAgent;
import app.brain.config.PlannerRegistry;
import app.model.PlannerCatalog;
import app.model.PlannerManager;

/**
 * Test helper: starts planners the way the brain does (PlannerManager, on its planner thread) and
 * finds and fires the alarms they set.
 */
public final class PlannerStarter {

    public final Context context = RuntimeEnvironment.getApplication();
    public final PlannerManager manager;
    public final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    public PlannerStarter() {
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
    }

    /** WorkManager as its own test setup builds it: synchronous executors, an in-memory database. */
    public void useTestWorkManager() {
        Configuration config = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor()), true));
    }

    /**
     * Lets the enqueued work of the tag reach its time, as WorkManager's test driver does (its
     * initial delay or period met), and runs it.
     */
    public void runDueWork(String tag) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(context);
        WorkSpecDao specs = workManager.getWorkDatabase().workSpecDao();
        for (WorkInfo info : workManager.getWorkInfosByTag(tag).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                String id = info.getId().toString();
                specs.setPeriodStartTime(id, 1L);
                for (Scheduler scheduler : workManager.getSchedulers()) {
                    if (scheduler instanceof GreedyScheduler) {
                        scheduler.schedule(specs.getWorkSpec(id));
                    }
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the planner of the given class; PlannerManager returns once it stands. */
    public <T extends AbstractSpeechAgent> T start(Class<T> cls) {
        manager.registerPlanner(cls.getName(), cls);
        return startRegistered(cls);
    }

    /**
     * Registers the planner lists as the brain does (PlannerCatalog, PlannerRegistry) and starts the
     * planner of the given class from them: null if no list holds it.
     */
    public <T extends AbstractSpeechAgent> T startListed(Class<T> cls) {
        PlannerCatalog.registerAll(manager);
        PlannerRegistry.registerPlanners(manager);
        return startRegistered(cls);
    }

    private <T extends AbstractSpeechAgent> T startRegistered(Class<T> cls) {
        manager.stopPlanners(Collections.singletonList(cls.getName()));
        settle();
        wake(alarms);
        settle();
        return cls.cast(manager.getPlanner(cls.getName()));
    }

    /**
     * Waits until the first events of the planner's listeners (catchers starting on their own
     * threads) are handled: the pending alarms stand still for 300 ms.
     */
    private void settle() {
        String last = null;
        for (int still = 0, tries = 0; still < 3 && tries < 40; tries++) {
            ShadowLooper.idleMainLooper();
            StringBuilder now = new StringBuilder();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                now.append(alarm.getTriggerAtMs()).append(',');
            }
            still = now.toString().equals(last) ? still + 1 : 0;
            last = now.toString();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The pending alarm whose broadcast carries the given action, or null. */
    public ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Rings the pending alarm of the given action, as AlarmManager would at its time. */
    public void fire(String action) throws PendingIntent.CanceledException {
        PendingIntent operation = alarm(action).operation;
        // a rung alarm is no longer pending
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(operation);
        operation.send();
        ShadowLooper.idleMainLooper();
    }

    /** Sets the default time zone so that it is now this hour on the device; returns the zone it replaced. */
    public static TimeZone hourOnDevice(int hour) {
        TimeZone zone = TimeZone.getDefault();
        int offset = (hour - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY) + 36) % 24 - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
        return zone;
    }

    /**
     * Between the habits' sleep and wake times (02:00 to 05:00 with no habit) the planners rest;
     * if the test runs then, the wake alarm is rung, as it would be in the morning.
     */
    public static void wake(ShadowAlarmManager alarms) {
        ShadowAlarmManager.ScheduledAlarm on = null;
        ShadowAlarmManager.ScheduledAlarm off = null;
        for (int tries = 0; (on == null || off == null) && tries < 50; tries++) {
            ShadowLooper.idleMainLooper();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                String action = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent().getAction();
                if (ACTIVATE.equals(action)) {
                    on = alarm;
                } else if (DEACTIVATE.equals(action)) {
                    off = alarm;
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (on != null && off != null && on.getTriggerAtMs() < off.getTriggerAtMs()) {
            try {
                on.operation.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static final String ACTIVATE = "jp.co.welrirel.android.emopar.intent.activate.ACTION_ALARM_ACTIVATE";
    private static final String DEACTIVATE = "jp.co.welrirel.android.emopar.intent.activate.ACTION_ALARM_DEACTIVATE";
}
