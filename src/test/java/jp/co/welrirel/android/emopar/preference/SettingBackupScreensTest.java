/*
 * Exercises the backup activities, whose content is shown as dialog fragments looked up by tag.
 * Before each test, a setup step marks the package debuggable and adds one account of type
 * com.google. The dialog helper idles the looper, finds the dialog by its tag and checks its
 * message text. The tests cover three cases: the edition without SD card backup closing after its
 * notice, the no-account question surviving a recreate, and the Drive screen's confirmation
 * closing on cancel.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.device.TelephonyUtils;
import jp.co.welrirel.android.emopar.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The backup screens, made of dialogs: each asks before it backs up, with the device's Google account. */
@RunWith(RobolectricTestRunner.class)
public class SettingBackupScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void addAccount() {
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(AccountManager.get(app)).addAccount(new Account("taro@example.com", "com.google"));
    }

    /**
     * message is a string resource id; only are_you_backup is read without format arguments, while
     * every other id passed here is formatted with the backup data name and the SIM type.
     */
    private AlertDialog dialog(androidx.fragment.app.FragmentActivity activity, String tag, int message) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals(message == R.string.are_you_backup ? app.getString(message)
                        : app.getString(message, app.getString(R.string.backup_data), TelephonyUtils.getSimType()),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        return alert;
    }

    @Test
    public void backupOnThisEditionSaysItCannotAndCloses() {
        // The build runs as the Lite edition, which has no backup to the SD card.
        SettingBackupData activity = Robolectric.buildActivity(SettingBackupData.class).setup().get();
        dialog(activity, "backupImpossibleDialogTag", R.string.msg_backup_impossible_because_liteversion)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theAccountQuestionKeepsItsTextWhenTheScreenTurns() {
        // With the account removed, the screen shows its error dialog instead of going on to back
        // up.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        ActivityController<SettingBackupData> controller = Robolectric.buildActivity(SettingBackupData.class).setup();
        dialog(controller.get(), "backupErrorDialogTag", R.string.dialog_skyreader_accept);
        // After recreate, the dialog fragment is looked up again on the new activity instance, so
        // the second check reads the restored dialog's text rather than the old one's.
        controller.recreate();
        dialog(controller.get(), "backupErrorDialogTag", R.string.dialog_skyreader_accept);
    }

    @Test
    public void driveBackupOpensItsConfirmationAndCancelCloses() {
        // The default account extra matches the account added in the setup step, and the
        // confirmation dialog is expected as soon as the screen opens.
        Intent intent = new Intent(app, SettingBackupGoogleDrive.class)
                .putExtra("default_google_account", "taro@example.com");
        SettingBackupGoogleDrive activity = Robolectric.buildActivity(SettingBackupGoogleDrive.class, intent).setup().get();
        dialog(activity, SettingBackupData.BACKUP_CONFIRM_DIALOG_TAG, R.string.are_you_backup)
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
