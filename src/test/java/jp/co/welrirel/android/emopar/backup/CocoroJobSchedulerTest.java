package jp.co.welrirel.android.emopar.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The COCORO ID jobs follow their flags: the backup switch on sets the first trigger, whose run
 * sets the periodic backup (a day when the server gave no interval); the token flag that the
 * service start sets does the same for the token job; switched off, the jobs go.
 */
@RunWith(RobolectricTestRunner.class)
public class CocoroJobSchedulerTest {
    // Held here: the preferences keep their listeners weakly.
    private CocoroJobScheduler scheduler;

    @Test
    public void theFlagsSetTheFirstTriggersThatSetThePeriodicJobs() {
        Application context = RuntimeEnvironment.getApplication();
        JobScheduler jobs = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        context.getSharedPreferences("jp.co.welrirel.android.emopar.preference.cocoroid", Context.MODE_PRIVATE)
                .edit().putInt("pref_key_updatetokeninterval", 3600).commit();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        scheduler = new CocoroJobScheduler(context);

        prefs.edit().putBoolean("preference_backup_to_cocoro_setting", true)
                .putBoolean("pref_key_update_token", true).commit();
        assertEquals(CocoroBackupFirstTrigger.class.getName(), jobs.getPendingJob(1).getService().getClassName());
        assertEquals(CocoroUpdateTokenFirstTrigger.class.getName(), jobs.getPendingJob(3).getService().getClassName());

        Robolectric.buildService(CocoroBackupFirstTrigger.class).create().get().onStartJob(null);
        Robolectric.buildService(CocoroUpdateTokenFirstTrigger.class).create().get().onStartJob(null);
        JobInfo backup = jobs.getPendingJob(2);
        assertEquals(CocoroBackupService.class.getName(), backup.getService().getClassName());
        assertEquals(TimeUnit.HOURS.toMillis(24), backup.getIntervalMillis());
        JobInfo token = jobs.getPendingJob(4);
        assertEquals(CocoroUpdateTokenService.class.getName(), token.getService().getClassName());
        assertEquals(TimeUnit.HOURS.toMillis(1), token.getIntervalMillis());

        prefs.edit().putBoolean("preference_backup_to_cocoro_setting", false).commit();
        assertNull(jobs.getPendingJob(1));
        assertNull(jobs.getPendingJob(2));
        assertNotNull(jobs.getPendingJob(4));
    }
}
