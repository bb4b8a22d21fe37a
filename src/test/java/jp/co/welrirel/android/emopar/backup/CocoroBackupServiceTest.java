package jp.co.welrirel.android.emopar.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import app.db.CocoroMembersDao;
import jp.co.welrirel.android.emopar.backup.BackupStateManager.BackupEntry;
import jp.co.welrirel.android.emopar.backup.BackupStateManager.BackupType;
import jp.co.welrirel.android.emopar.preference.SettingRestoreData2;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.environment.db.contact.OperatingTime;
import members.MembersServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The COCORO ID backup: the periodic job puts the app's data on the members server (its stand-in
 * on loopback), and the restore screen brings the rows and settings back from there; a backup
 * made under another account asks for its password. The token job swaps the link token.
 */
@RunWith(RobolectricTestRunner.class)
public class CocoroBackupServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private MembersServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = linkDevice(context);
    }

    /**
     * A device linked to its COCORO ID on the members server's stand-in (returned; the caller
     * closes it), with a Google account, and the resident service bound as a restore needs it.
     */
    public static MembersServerStandIn linkDevice(Application context) throws Exception {
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Granted up front so that no permission check in the code under test stops the run.
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(AccountManager.get(context)).addAccount(new Account("hana@example.com", "com.google"));
        MembersServerStandIn server = new MembersServerStandIn();
        ShadowSystemProperties.override("members.server.url", server.getUrl());
        server.link("link-1");
        // Server and device hold the same token, link-1: the first test looks its backup up under
        // it, and the token test expects it to be replaced.
        CocoroMembersDao.setLinkToken(context, "link-1");
        // The restore clears the old data while bound to the resident service.
        // As on a device, unbinding calls no onServiceDisconnected (DataClearUtil unbinds there again).
        shadowOf(context).setUnbindServiceCallsOnServiceDisconnected(false);
        // Binding to EmoparService then hands back this binder, taken from a service built without
        // create.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, EmoparService.class),
                Robolectric.buildService(EmoparService.class).get().onBind(null));
        return server;
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void theJobPutsTheBackupThatTheRestoreScreenBringsBack() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("pref_key_nickname", "Hana").commit();
        ContentValues row = new ContentValues();
        row.put("START_TIME", 1_700_000_000_000L);
        context.getContentResolver().insert(OperatingTime.URI, row);

        // The job is started directly with a null parameter rather than by the scheduler; its work
        // ends on another thread, so the loop below polls.
        CocoroBackupService service = Robolectric.buildService(CocoroBackupService.class).create().get();
        service.onStartJob(null);
        // Polls at most 200 times 50 ms, about ten seconds, for jobFinished; if it never comes,
        // the asserts below fail instead of hanging.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertNotNull(server.getBackupData("link-1"));
        // A finished backup leaves a recorded backup time above zero.
        assertTrue(CocoroPrefs.getBackupTime(context) > 0);

        // Wiping the setting and the row means only the restore can make the asserts below pass.
        prefs.edit().clear().commit();
        context.getContentResolver().delete(OperatingTime.URI, null, null);
        startRestore();

        assertEquals("Hana", prefs.getString("pref_key_nickname", null));
        try (Cursor cursor = context.getContentResolver().query(OperatingTime.URI, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
        // Once the restore is done, the screen opens the settings activity.
        assertEquals("jp.co.welrirel.android.emopar.preference.EmoparSettingActivity",
                shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aBackupOfAnotherAccountAsksForItsPassword() throws Exception {
        new BackupStateManager(context, null).backupToCocoroId("other@example.com", null);

        startRestore();

        Intent prompt = shadowOf(context).getNextStartedActivity();
        assertEquals("jp.co.welrirel.android.emopar.preference.SettingPasswordActivity",
                prompt.getComponent().getClassName());
    }

    @Test
    public void theTokenJobTakesTheNewLinkTokenThatTheServerGives() throws Exception {
        CocoroUpdateTokenService service = Robolectric.buildService(CocoroUpdateTokenService.class).create().get();
        service.onStartJob(null);
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }

        // The job replaced the stored token, so a backup made now must be found on the server
        // under the new one.
        String token = CocoroPrefs.getLinkToken(context);
        assertNotEquals("link-1", token);
        new BackupStateManager(context, null).backupToCocoroId("hana@example.com", null);
        assertNotNull(server.getBackupData(token));
        // 24*60*60 = 86,400 seconds, one day, is the update interval saved after the job.
        assertEquals(24 * 60 * 60, CocoroPrefs.getUpdateTokenInterval(context));
    }

    private void startRestore() throws InterruptedException {
        // The restore target is a COCORO ID entry stamped now; the from extra names the startup
        // restore screen as the caller.
        Intent intent = new Intent(context, SettingRestoreData2.class)
                .putExtra("default_google_account", "hana@example.com")
                .putExtra("restore_target", new BackupEntry(null, System.currentTimeMillis(), BackupType.COCORO_ID,
                        false, false, false, false))
                .putExtra("from", "StartupCocoroRestoreActivity");
        ActivityController<SettingRestoreData2> controller = Robolectric.buildActivity(SettingRestoreData2.class, intent).setup();
        // Each turn idles the main looper so posted callbacks run, for at most 200 turns of 50 ms.
        // The loop stops once the screen finishes or starts another activity, which the tests then
        // read with getNextStartedActivity.
        for (int i = 0; i < 200 && !controller.get().isFinishing()
                && shadowOf(context).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
