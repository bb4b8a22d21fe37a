package jp.co.welrirel.android.emopar.debug;

import app.dbbackup.DbBackupController;

import android.os.Handler;
import android.os.Looper;

/**
 * 非同期のバックアップ処理を実行するためのタスクスレッド.
 * 
 */
class DebugBackupThread extends Thread {

    final DataBackupActivity activity;

    final DbBackupController action;

    final Handler handler;

    /**
     * コンストラクタ.
     * 
     * @param activity
     *            DataBackupActivity
     * @param action
     *            DBバックアップ/復元を行うオブジェクト
     * @param handler
     *            結果通知のためのハンドラ
     */
    DebugBackupThread(
            DataBackupActivity activity,
            DbBackupController action,
            Handler handler) {

        this.activity = activity;
        this.action = action;
        this.handler = handler;
    }

    @Override
    public void run() {
        Looper.prepare();

        // The returned code is sent unchanged as msg.what.
        int msg = action.backup(false);

        handler.sendEmptyMessage(msg);

        // loop() blocks until the Looper is quit, so quit it first to let this thread end.
        Looper.myLooper().quit();
        Looper.loop();
    }
}
