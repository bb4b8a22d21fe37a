/*
 * Backs up data to a chosen account, building on SettingBackupData. A progress dialog with the tag
 * "backupProgressDialogTag" is shown on the UI thread, and the backup runs on a worker thread.
 * BackupProgressListener updates that dialog with counts. When the backup ends, the dialog is
 * closed, a toast reports the result and the activity finishes. A confirmed dialog starts a thread
 * that checks account permissions before the inherited startBackup.
 */
package jp.co.welrirel.android.emopar.preference;

import app.device.PermissionUtils;
import app.dialog2.ProgressDialogFragment;
import app.util.DebugLog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;

/**
 * CocoroIDのバックアップ用Activity
 */
public class SettingBackupCocoroID extends SettingBackupData {

    private static final String TAG = "SettingBackupCocoroID";

    /**
     * バックアップ管理の本体クラス.
     */
    private BackupStateManager backupManager;

    /**
     * Runs on the UI thread to show the dialog, then hands the backup to a new thread. The tag
     * must equal the one used by BackupProgressListener and showNoAccountToastAndFinish.
     */
    @Override
    protected void startBackupWithAccount(final String accountName) {
        DebugLog.debugLog(TAG, "executeBackup");

        // 選択されたアカウントへのバックアップ開始

        FragmentManager fm = getSupportFragmentManager();
        ProgressDialogFragment d = new ProgressDialogFragment();
        d.setCancelable(false);
        d.show(fm, "backupProgressDialogTag");

        new Thread(() -> { showBackupResultAndFinish(accountName); }).start();

    }

    /**
     * アカウントへのバックアップを実行し、結果をトースト表示して画面を終了します.<br>
     * @param accountName
     *        バックアップ先のアカウント名
     */
    private void showBackupResultAndFinish(final String accountName) {
        // アカウントへのバックアップの実行
        int ret = backupManager.backupToCocoroId(accountName, new BackupProgressListener(this));

        // Closes the progress dialog on the UI thread, whatever the result, before the result is
        // checked.
        runOnUiThread(() -> { showNoAccountToastAndFinish(); });

        DebugLog.debugLog(TAG, "onBackupFinish:" + ret);

        // バックアップの実行結果判定
        // 戻り値から、バックアップ完了文字列を取得
        if (ret == 0) {
            // A result of 0 shows the completion toast, -8 shows no toast, and any other value
            // shows the failure toast. In every case finish() follows on the worker thread.
            final String msg = getString(R.string.backup_complite_dialog_title);
            runOnUiThread(() -> { showMessageToast(msg); });
        } else if (ret != -8) {
            final String msg = getString(R.string.backup_failed_dialog_title);
            runOnUiThread(() -> { showBackupFailedAndFinish(msg); });
        }

        // 終了処理
        finish();
    }

    /**
     * 進捗ダイアログを閉じます.
     */
    private void showNoAccountToastAndFinish() {
        // dismissAllowingStateLoss is used so that closing the dialog does not throw if the
        // activity's state has already been saved.
        FragmentManager fm = getSupportFragmentManager();
        if(fm != null){
            DialogFragment f = (DialogFragment)
                    fm.findFragmentByTag("backupProgressDialogTag");
            if(f != null){
                f.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * バックアップ失敗のトーストを表示します.
     */
    private void showBackupFailedAndFinish(String msg){
        // Shows the failure message on the application context, so the toast stays visible after
        // the activity finishes.
        Toast.makeText(
                getApplicationContext(), msg,
                Toast.LENGTH_LONG).show();
    }



    /**
     * 確認ダイアログで承認された時の処理.
     */
    @Override
    public void onConfirm(DialogInterface dialog, int message) {
        DebugLog.debugLog(TAG, "onBackupRestoreConfirmAccept");

        // The permission check and the backup start run on a new thread, not on the dialog
        // callback's thread.
        startRestoreThread();
    }

    private void startRestoreThread(){

        new Thread(){
            @Override
            public void run() {
                // Without all account permissions, the inherited request dialog is shown and the
                // backup does not start. With them, the inherited startBackup continues the flow.
                if (!PermissionUtils.hasAllPermissions(SettingBackupCocoroID.this,
                        BackupStateManager.accountPermissions)) {

                    // アカウントアクセス未許可ダイアログ表示
                    showPermissionRequestDialog();
                    return;
                }

                startBackup();
            }
        }.start();
    }

    /**
     * バックアップ完了のトーストを表示します.
     */
    private void showMessageToast(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // バックアップの準備
        backupManager = new BackupStateManager(getApplicationContext(), null);
        // backupManager is created here with the application context and then given this activity.
        // showBackupResultAndFinish uses it on the worker thread.
        backupManager.setActivity(this);
    }

}
