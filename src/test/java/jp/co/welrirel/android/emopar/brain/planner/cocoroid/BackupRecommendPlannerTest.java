/*
 * Drives BackupRecommendPlanner through a real PlannerManager. First the providers' data is
 * prepared: the debuggable flag, an operating-time row from thirty days back, and a last backup
 * two days ago. The planner is then registered and brought up, and the test polls the shadow
 * AlarmManager for a 17:00 alarm carrying a PendingIntent until NoBackupDays reads 2. It then
 * moves the last backup to three days ago, fires that alarm, and polls until the planner's
 * priority is MIDDLE. Last, it checks that the collector's PeriodOfNoBackup and the gadget's
 * subtitle both carry three days.
 */
package jp.co.welrirel.android.emopar.brain.planner.cocoroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import app.collector.CollectorHolder;
import app.collector.ProviderRegistry;
import app.device2.LorroDorManager;
import app.model.PlannerManager;
import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.cocoroid.BackupRecommendGadget;
import jp.co.welrirel.android.environment.db.contact.OperatingTime;
import settings.AppPreferences;

/**
 * The brain's backup reminder end to end: the planner started by the planner manager arms its
 * 17:00 alarm; two days after the last COCORO ID backup it stays silent, and the alarm on the
 * third day raises it, so that the speech variable and the gadget's text tell the three days.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRecommendPlannerTest {

    /**
     * NAME is the key the planner is registered and stopped under. AGENT is its key in
     * manager.getPriorities().
     */
    private static final String NAME = BackupRecommendPlanner.class.getName();
    private static final String AGENT = "BackupRecommend";

    @Test
    public void alarmOnTheThirdDayWithoutBackupTellsTheDays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The shadow lists the scheduled alarms, so the test can fire a planner's PendingIntent
        // directly instead of waiting until 17:00.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ContentValues row = new ContentValues();
        // The operating-time row starts thirty days back, well before either backup date used
        // below.
        row.put("START_TIME", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
        context.getContentResolver().insert(OperatingTime.URI, row);
        setLastBackup(context, 2);
        // Providers are registered after the rows and preferences above are written.
        ProviderRegistry.registerAll(context);

        PlannerManager manager = new PlannerManager(context, LorroDorManager.getInstance(context));
        manager.start();
        manager.registerPlanner(NAME, BackupRecommendPlanner.class);
        manager.stopPlanners(Collections.singletonList(NAME));
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Keeps scanning, at most 100 tries of 100 ms, until a 17:00 alarm has been found and
        // NoBackupDays reads 2. If several alarms match, the last one listed is kept.
        for (int tries = 0; (alarm == null || noBackupDays() != 2) && tries < 100; tries++) {
            for (ShadowAlarmManager.ScheduledAlarm scheduled : alarms.getScheduledAlarms()) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(scheduled.getTriggerAtMs());
                // Only alarms with a PendingIntent are taken, since only those can be fired by
                // send(). Hour and minute are read in the default time zone, and seconds are
                // ignored.
                if (scheduled.operation != null && at.get(Calendar.HOUR_OF_DAY) == 17 && at.get(Calendar.MINUTE) == 0) {
                    alarm = scheduled;
                }
            }
            Thread.sleep(100);
        }
        assertEquals(2, noBackupDays());
        // At two days without a backup, the planner must not be at MIDDLE.
        assertNotEquals(SpeechPriority.MIDDLE, manager.getPriorities().get(AGENT));

        // The backup date is moved before firing, so the alarm's run counts three days.
        setLastBackup(context, 3);
        alarm.operation.send();
        // Each try idles the main looper as well as sleeping, since the alarm's broadcast is
        // handled there.
        for (int tries = 0; manager.getPriorities().get(AGENT) != SpeechPriority.MIDDLE && tries < 100; tries++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(SpeechPriority.MIDDLE, manager.getPriorities().get(AGENT));
        // The collector keeps the count as a float, compared here with zero tolerance.
        assertEquals(3f, CollectorHolder.getInstance(context).getNumber("PeriodOfNoBackup"), 0f);
        BackupRecommendGadget gadget = new BackupRecommendGadget(context);
        gadget.onResume();
        // The gadget reads the same state on onResume, and its subtitle must name three days.
        assertEquals("3日間バックアップしていません", gadget.getSubtitle());
        manager.destroy();
    }

    /**
     * Returns -1 while the planner has not yet stored a count.
     */
    private static int noBackupDays() {
        return AppPreferences.getInstance().getInt("NoBackupDays", -1);
    }

    // The members server's answer as CocoroPrefs keeps it.
    private static void setLastBackup(Context context, int daysAgo) {
        // Formats a moment whole days before now in the default time zone. For example, daysAgo 3
        // gives the time exactly 72 hours earlier.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)));
        context.getSharedPreferences("jp.co.welrirel.android.emopar.preference.cocoroid", Context.MODE_PRIVATE)
                .edit().putString("pref_key_backuptime", date).commit();
    }
}
