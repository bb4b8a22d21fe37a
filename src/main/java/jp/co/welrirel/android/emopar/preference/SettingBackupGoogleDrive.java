/*
 * Backs up to Google Drive instead of local storage, reusing the superclass's account selection,
 * dialogs and request-code routing. It overrides only the confirm, check and backup steps.
 * onCreate builds a BackupStateManager from the "default_google_account" intent extra. Confirming
 * runs a certification check and then an account-permission check on a worker thread before
 * startBackup. A result of -16 shows a re-pair dialog; its positive button registers a pair GUID
 * and restarts the backup.
 */
package jp.co.welrirel.android.emopar.preference;

import app.device.PermissionUtils;

import app.util.DebugLog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.dialog2.ProgressDialogFragment;
import app.permission.dialog.BackupAccountDialogFragment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;
import jp.co.welrirel.android.emopar.backup.EmoparBackupService;
import jp.co.welrirel.android.emopar.backup.GoogleDriveManager;

public class SettingBackupGoogleDrive extends SettingBackupData implements BackupAccountDialogFragment.BackupListener {

    /**
     * Assigned in onCreate and used by checkPermissionAndBackup and runDriveBackup, so it must
     * exist before either runs.
     */
    private BackupStateManager client;

    private String accountName;

    @Override
    protected boolean isBackupImpossible(Context context) {
        // No edition blocks the Drive backup, so onCreate in the superclass never shows the Lite
        // dialog here.
        return false;
    }

    @Override
    public void onBackupCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onConfirm(DialogInterface dialog, int which) {
        // Replaces the superclass's default-permission check with certification followed by
        // account permissions.
        checkPermissionAndBackup();
    }

    private void checkPermissionAndBackup() {
        new Thread() {
            public void run() {
                // googleアカウント認証が完了しなかったら処理を抜ける
                int certifyError = client.checkCertification(1);
                // A negative code ends the thread here with no further UI.
                if (certifyError < 0) { return; }

                // Uses accountPermissions, not the defaultPermissions that the superclass checks.
                String[] permissions = BackupStateManager.accountPermissions;
                if (!PermissionUtils.hasAllPermissions(SettingBackupGoogleDrive.this, permissions)) {
                    showPermissionRequestDialog();
                    return;
                }
                startBackup();
            }
        }.start();
    }

    @Override
    public void onBackupNegative(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is handled in addition to the superclass's 200 and 300. RESULT_OK repeats the
        // certification and permission check; any other result ends the activity.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                checkPermissionAndBackup();
            } else {
                Toast.makeText(this, this.getString(R.string.msg_backup_unsuitable),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getStringExtra returns null when the extra is absent, and this name is also what
        // onBackupPositive pairs.
        accountName = getIntent().getStringExtra("default_google_account");
        client = new BackupStateManager(this.getApplicationContext(), accountName);
        client.setActivity(this);
    }

    @Override
    public void onBackupPositive(DialogInterface dialog, int which) {
        new Thread() {
            public void run() {
                // Google Driveバックアップ用ペアGUID登録
                GoogleDriveManager md = new GoogleDriveManager(getApplicationContext());
                // Runs on a worker thread; startBackup then continues on that thread and posts its
                // own UI work.
                md.createPairGuid(accountName);
                startBackup();
            }
        }.start();
    }

    /**
     * Unlike the superclass, this skips the storage-root check. It posts the dialog show because
     * startBackup may call it from a worker thread. The backup thread starts right after the show
     * is posted.
     */
    @Override
    protected void startBackupWithAccount(String account) {
        // バックアップファイル名を取得
        String fileName = EmoparBackupService.newBackupFileName();
        // プログレスダイアログ表示
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment progressDialog = new ProgressDialogFragment();
        progressDialog.setCancelable(false);
        runOnUiThread(() -> progressDialog.show(fm, BACKUP_PROGRESS_DIALOG_TAG));
        // バックアップ実施
        new Thread(() -> runDriveBackup(account, fileName, fm)).start();
    }

    /**
     * The superclass versions of these helpers are private, so this class keeps its own copies.
     */
    private void dismissProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm == null) {
            return;
        }
        DialogFragment dialog = (DialogFragment) fm.findFragmentByTag(BACKUP_PROGRESS_DIALOG_TAG);
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    private void showBackupFailedAndFinish(String message) {
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        this.finish();
    }

    private void showDriveResultAndFinish(String message) {
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        this.finish();
    }

    private void runDriveBackup(final String account, final String fileName, final FragmentManager fm) {
        int result = client.backupToGoogleDrive(account, fileName, new DriveBackupProgressListener(this), 1);

        runOnUiThread(() -> dismissProgressDialog());

        DebugLog.debugLog("SettingBackupGoogleDrive", "onBackupFinish:" + result);
        // 1 means success. -16 keeps the activity open for a re-pair dialog, with 2 passed to
        // BackupAccountDialogFragment.newInstance. Any other code reports failure and finishes.
        if (result == 1) {
            String message = getString(R.string.completed_backup);
            runOnUiThread(() -> showDriveResultAndFinish(message));
        }
        else if (result == -16) {
            // 認証が解除された可能性がある場合
            String message = getString(R.string.google_accont_failed_ask_to_remake_pair);
            runOnUiThread(() -> BackupAccountDialogFragment.newInstance(
                    message,
                    2).show(fm, "googleAutoBackupRePairDialog"));
        }
        else {
            String message = getString(R.string.msg_backup_google_drive_completion_error);
            runOnUiThread(() -> showBackupFailedAndFinish(message));
        }
    }

}
