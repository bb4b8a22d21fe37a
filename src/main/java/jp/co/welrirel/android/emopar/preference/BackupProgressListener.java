package jp.co.welrirel.android.emopar.preference;

import app.dialog2.ProgressDialogFragment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.ProgressListener;

/**
 * バックアップ進捗通知.
 */
class BackupProgressListener implements ProgressListener {

    /**
     * The activity whose progress dialog is updated.
     */
    final SettingBackupCocoroID owner;

    BackupProgressListener(final SettingBackupCocoroID activity) {
        owner = activity;
    }

    @Override
    public void onProgress(int count, int total) {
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
        if (pdf != null) {
            StringBuilder msg = new StringBuilder()
                    .append(owner.getString(R.string.progress_message))
                    .append("(").append(count).append("/")
                    .append(complite).append(")");
            pdf.updateMessage(msg.toString());
        }
    }
}
