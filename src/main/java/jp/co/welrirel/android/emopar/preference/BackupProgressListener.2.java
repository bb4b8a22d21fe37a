package jp.co.welrirel.android.emopar.preference;

import app.dialog2.ProgressDialogFragment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.ProgressListener;

/**
 * Progress hook passed to BackupHelper.backup. Only completion is handled. The literal tag here
 * must equal BACKUP_PROGRESS_DIALOG_TAG.
 */
class BackupProgressListener implements ProgressListener {
    final SettingBackupData this$0;

    BackupProgressListener(SettingBackupData activity) {
        this$0 = activity;
    }

    @Override
    public void onProgress(int count, int totalCount) {
        // Not implemented
    }

    @Override
    public void onComplete(int count, int totalCount) {
        ProgressDialogFragment dialog = (ProgressDialogFragment) this$0
                .getSupportFragmentManager().findFragmentByTag("backupProgressDialogTag");
        // Null when the dialog was already dismissed or never shown.
        if (dialog != null) {
            dialog.updateMessage(this$0.getString(R.string.now_backuping_with));
        }
    }
}
