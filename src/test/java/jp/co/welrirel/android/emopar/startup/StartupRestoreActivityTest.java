/*
 * Runs a backup-then-restore round trip through the startup screens. The test links a device to a
 * members server, writes a nickname and one operating-time row, and backs them up to the account.
 * It then deletes both so the restore has something to bring back. Each screen is built from the
 * intent the previous one started, and the test polls the main looper while background work runs.
 * Finally it makes bindService to EmoparService answer, so the select screen moves on to
 * StartupLastActivity after receiving RESULT_OK.
 */
package jp.co.welrirel.android.emopar.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;
import jp.co.welrirel.android.emopar.backup.CocoroBackupServiceTest;
import jp.co.welrirel.android.emopar.preference.SettingRestoreData2;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.environment.db.contact.OperatingTime;
import members.MembersServerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The startup restore: from the restore screen's next button the choice of sources lists the
 * COCORO ID backup that the app made; choosing it restores the rows and settings, and once the
 * resident service answers the wizard goes on to its last screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupRestoreActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Assigned by linkDevice inside the test; tearDown closes it after each run.
     */
    private MembersServerStandIn server;

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theCocoroIdBackupIsRestoredThroughTheStartupScreens() throws Exception {
        server = CocoroBackupServiceTest.linkDevice(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pref_key_nickname", "Hana").commit();
        ContentValues row = new ContentValues();
        // The start time is a fixed value; only the row count is checked after the restore.
        row.put("START_TIME", 1_700_000_000_000L);
        context.getContentResolver().insert(OperatingTime.URI, row);
        // The backup captures the nickname and the row as they are at this point.
        new BackupStateManager(context, "hana@example.com").backupToCocoroId("hana@example.com", null);
        // Removing both after the backup makes the restore's effect observable.
        prefs.edit().remove("pref_key_nickname").commit();
        context.getContentResolver().delete(OperatingTime.URI, null, null);

        Activity startup = Robolectric.buildActivity(StartupRestoreActivity.class).setup().get();
        startup.findViewById(R.id.sft_next_button).performClick();
        // The select screen is built from the intent that the next button started.
        ActivityController<RestoreSelectActivity> select = Robolectric.buildActivity(RestoreSelectActivity.class,
                shadowOf(startup).getNextStartedActivity()).setup();
        ListView list = select.get().findViewById(R.id.listView);
        String noStatus = context.getString(R.string.backup_item_cocoroid_restore);
        // Polls up to 200 times, 50 ms apart, until the first item's summary no longer shows the
        // no-status text, meaning the backup status has arrived.
        for (int i = 0; i < 200 && noStatus.equals(((RestoreSelectActivity.RestoreItem) list.getItemAtPosition(0)).getSummary()); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotEquals(noStatus, ((RestoreSelectActivity.RestoreItem) list.getItemAtPosition(0)).getSummary());
        // A null view is accepted here; position 0 selects the account backup listed first.
        list.performItemClick(null, 0, 0);
        select.get().findViewById(R.id.restoreButton).performClick();

        // The restore screen is started for result; its intent is reused later to deliver that
        // result back.
        ShadowActivity.IntentForResult restore = shadowOf(select.get()).getNextStartedActivityForResult();
        SettingRestoreData2 restoreScreen = Robolectric.buildActivity(SettingRestoreData2.class, restore.intent).setup().get();
        // Calling onConfirm directly skips the confirmation dialog's own button.
        restoreScreen.onConfirm(null, 0);
        // The restore runs off the main thread, so the test polls until the screen finishes or
        // about 10 seconds pass.
        for (int i = 0; i < 200 && !restoreScreen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(restoreScreen).getResultCode());
        assertEquals("Hana", prefs.getString("pref_key_nickname", null));
        try (Cursor cursor = context.getContentResolver().query(OperatingTime.URI, null, null, null, null)) {
            // Exactly one row means the restore brought back the single deleted row without adding
            // duplicates.
            assertEquals(1, cursor.getCount());
        }

        // The running service answers; with nothing left to wait for, the wizard goes on.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, EmoparService.class),
                Robolectric.buildService(EmoparService.class).create().get().onBind(null));
        // Delivers RESULT_OK to the select screen as if the restore screen had returned it.
        shadowOf(select.get()).receiveResult(restore.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartupLastActivity.class.getName(),
                shadowOf(select.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
