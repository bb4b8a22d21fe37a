package jp.co.welrirel.android.emopar.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.environment.db.contact.OperatingTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The daily backup of the resident service: the day's alarm writes a backup archive of the
 * databases and sets the next day's alarm; stopping cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyBackupSchedulerTest {

    @Test
    public void theDaysAlarmWritesAnArchiveAndSetsTheNext() throws Exception {
        EmoparService service = Robolectric.buildService(EmoparService.class).get();
        shadowOf(service.getPackageManager()).getInternalMutablePackageInfo(service.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ContentValues row = new ContentValues();
        row.put("START_TIME", 1_700_000_000_000L);
        service.getContentResolver().insert(OperatingTime.URI, row);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
        DailyBackupScheduler scheduler = new DailyBackupScheduler(service);

        scheduler.start();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals("DailyBackupScheduler", alarm.getTag());
        alarms.fireAlarm(alarm);
        File dir = new File(service.getFilesDir(), "EmoPar/Backup");
        // The fired alarm leaves the queue only when the scheduler's thread takes it: wait for the next one.
        for (int i = 0; i < 300 && alarms.getScheduledAlarms().stream().noneMatch(
                a -> a != alarm && "DailyBackupScheduler".equals(a.getTag())); i++) {
            Thread.sleep(50);
        }

        assertTrue(dir.list().length > 0);
        scheduler.stop();
        assertFalse(isScheduled(alarms));
    }

    // Other parts of the app set alarms of their own; only this scheduler's tag counts.
    private static boolean isScheduled(ShadowAlarmManager alarms) {
        return alarms.getScheduledAlarms().stream().anyMatch(a -> "DailyBackupScheduler".equals(a.getTag()));
    }
}
