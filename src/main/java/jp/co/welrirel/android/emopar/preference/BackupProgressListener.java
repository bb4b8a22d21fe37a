package jp.co.welrirel.android.emopar.preference;

import app.dialog2.ProgressDialogFragment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.ProgressListener;

/**
 * バックアップ進捗通知.
 * Progress hook passed to BackupHelper.backupToSdCard (SettingBackupData) and to the cocoro ID backup
 * (SettingBackupCocoroID). Only completion is handled. The literal tag here must equal
 * BACKUP_PROGRESS_DIALOG_TAG.
 */
class BackupProgressListener implements ProgressListener {

    /**
     * The activity whose progress dialog is updated.
     */
    final SettingBackupData owner;

    /**
     * The cocoro ID backup shows the counts; the other backups show the backing-up text.
     */
    private final boolean showCounts;

    BackupProgressListener(final SettingBackupCocoroID activity) {
        owner = activity;
        showCounts = true;
    }

    BackupProgressListener(SettingBackupData activity) {
        owner = activity;
        showCounts = false;
    }

    @Override
    public void onProgress(int count, int total) {
        // Not implemented
    }

    /**
     * Appends counts to the progress message. Example: count 3, complite 10 gives the message +
     * "(3/10)". Nothing changes when the dialog is gone.
     */
    @Override
    public void onComplete(int complite, int count) {
        ProgressDialogFragment pdf = (ProgressDialogFragment) owner
                .getSupportFragmentManager().findFragmentByTag(
                        "backupProgressDialogTag");
        // Null when the dialog was already dismissed or never shown.
        if (pdf != null) {
            if (!showCounts) {
                pdf.updateMessage(owner.getString(R.string.now_backuping_with));
                return;
            }
            StringBuilder msg = new StringBuilder()
                    .append(owner.getString(R.string.progress_message))
                    .append("(").append(count).append("/")
                    .append(complite).append(")");
            pdf.updateMessage(msg.toString());
        }
    }
}
