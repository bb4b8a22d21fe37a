package jp.co.welrirel.android.emopar.debug;

import app.dbbackup.DbBackupController;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * 非同期の復元処理を実行するためのタスクスレッド.
 * 
 */
class RestoreThread extends Thread {
    final DataBackupActivity activity;

    final DbBackupController action;

    final String name;

    final Handler handler;

    /**
     * コンストラクタ.
     * 
     * @param activity
     *            DataBackupActivity
     * @param action
     *            復元処理を行うオブジェクト
     * @param name
     *            復元に使用するデータのファイル名
     * @param handler
     *            結果通知のためのハンドラ
     */
    RestoreThread(
            DataBackupActivity activity,
            DbBackupController action,
            String name,
            Handler handler) {

        this.activity = activity;
        this.action = action;
        this.name = name;
        this.handler = handler;
    }

    @Override
    public void run() {
        Looper.prepare();

        // The file path is directory plus name, for example ".../Backup" + "a" gives
        // ".../Backup/a".
        int msg = action.restore(
                new File(action.getBackupDirectoryPath() + "/" + name), true);

        // 完了時処理(成功(0)ならリストア完了(100)に変換)
        if (msg == 0) {
            msg = 100;
        }

        handler.sendEmptyMessage(msg);

        // Ends the message loop so the thread finishes after the result is sent.
        Looper.myLooper().quit();
        Looper.loop();
    }
}
