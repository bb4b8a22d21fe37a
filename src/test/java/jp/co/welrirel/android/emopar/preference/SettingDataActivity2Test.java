/*
 * Runs the data settings screen end to end under Robolectric and checks that its backup entry ends
 * with data on the members server. Before any activity is built, the test marks the package
 * debuggable, grants the contacts, accounts and phone-number permissions, adds a Google account,
 * points the members server URL property at a local MembersServerStandIn and links the same token
 * on both sides. Robolectric records started activities instead of launching them, so the intent
 * the settings screen starts is passed by hand into a second activity build. The confirmation
 * finishes off the main thread, so the test polls until the backup screen is finishing and then
 * drains the main looper before it checks the server and the toast.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import app.db.CocoroMembersDao;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;
import members.MembersServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/**
 * The data settings screen: its "back up now" entry of the COCORO ID opens the backup screen,
 * whose confirmed backup reaches the members server (its stand-in on loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDataActivity2Test {

    @Test
    public void theBackupNowEntryPutsTheDataOnTheMembersServer() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Sets the debuggable flag on the package info that Robolectric's package manager returns,
        // so any code that reads the application flags sees a debug build.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(AccountManager.get(context)).addAccount(new Account("hana@example.com", "com.google"));
        try (MembersServerStandIn server = new MembersServerStandIn()) {
            // The override has to be in place before the activities are built, so the backup
            // request goes to this server's port.
            ShadowSystemProperties.override("members.server.url", server.getUrl());
            // The server and the app must hold the same link token; the backup data is looked up
            // under that token at the end.
            server.link("link-1");
            CocoroMembersDao.setLinkToken(context, "link-1");
            // Backup is switched on before the settings screen opens, so the screen starts with
            // that state.
            new BackupStateManager(context, null).setBackupEnabled(true);

            SettingDataActivity2 settings = Robolectric.buildActivity(SettingDataActivity2.class).setup().get();
            PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                    settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
            fragment.findPreference("preference_backup_to_cocoro").performClick();
            // Reads the intent recorded on the application shadow; Robolectric does not open the
            // next screen by itself.
            Intent next = shadowOf(context).getNextStartedActivity();
            assertEquals(SettingBackupCocoroID.class.getName(), next.getComponent().getClassName());

            ActivityController<SettingBackupCocoroID> controller = Robolectric.buildActivity(SettingBackupCocoroID.class, next).setup();
            controller.get().onConfirm(null, 0);
            // Polls at most 200 times at 50 ms, about 10 seconds, and stops early once the screen
            // is finishing; a timeout raises no error here, so the asserts below decide the
            // outcome.
            for (int i = 0; i < 200 && !controller.get().isFinishing(); i++) {
                Thread.sleep(50);
            }
            // Runs the main-thread work that the background backup posted, so the toast exists
            // before it is read.
            shadowOf(Looper.getMainLooper()).idle();

            assertNotNull(server.getBackupData("link-1"));
            assertEquals(context.getString(R.string.backup_complite_dialog_title), ShadowToast.getTextOfLatestToast());
        }
    }
}
