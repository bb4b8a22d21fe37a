/*
 * Shows how a Google Drive backup ended by rewriting the progress dialog's message with the count
 * of successful items over the total. Per-item progress callbacks are ignored.
 */
package jp.co.welrirel.android.emopar.preference;

import app.dialog2.ProgressDialogFragment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.ProgressListener;

class DriveBackupProgressListener implements ProgressListener {
    final SettingBackupGoogleDrive this$0;

    DriveBackupProgressListener(SettingBackupGoogleDrive activity) {
        this$0 = activity;
    }

    @Override
    public void onProgress(int current, int total) {
        // Not implemented
    }

    @Override
    public void onComplete(int total, int success) {
        // The tag is the same as BACKUP_PROGRESS_DIALOG_TAG, which SettingBackupGoogleDrive uses
        // to show the dialog. If the dialog is already gone, nothing is updated.
        ProgressDialogFragment dialog = (ProgressDialogFragment) this$0
                .getSupportFragmentManager().findFragmentByTag("backupProgressDialogTag");
        if (dialog != null) {
            // For example, success 3 and total 5 append "(3/5)" to the localized text.
            String message = this$0.getString(R.string.now_backuping_with) + "("
                    + success + "/" + total + ")";
            dialog.updateMessage(message);
        }
    }
}
