package jp.co.welrirel.android.emopar.debug;

import app.dbbackup.DbBackupController;

import android.os.Handler;
import android.os.Looper;

/**
 * 非同期のバックアップ処理を実行するためのタスクスレッド.
 * 
 */
class BackupThread extends Thread {
    final DataBackupActivity activity;

    final DbBackupController action;

    final Handler handler;

    /**
     * コンストラクタ.
     * 
     * @param activity
     *            DataBackupActivity
     * @param action
     *            バックアップ/復元を行うオブジェクト
     * @param handler
     *            結果通知のためのハンドラ
     */
    BackupThread(
            DataBackupActivity activity,
            DbBackupController action,
            Handler handler) {

        this.activity = activity;
        this.action = action;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Gives this worker thread its own Looper before the backup runs.
        Looper.prepare();

        // The returned code becomes msg.what and selects the text shown by the handler.
        int msg = action.backupData(true, true);

        // ログもバックアップする
        activity.backupLog(action.getBackupDirectoryPath(), action.getBackupName());
        handler.sendEmptyMessage(msg);

        // The Looper is quit first so that loop() returns and the thread ends.
        Looper.myLooper().quit();
        Looper.loop();
    }
}
