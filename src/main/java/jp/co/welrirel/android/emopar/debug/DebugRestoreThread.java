/*
 * Runs a restore on a worker thread: it builds the file from the controller's backup directory and
 * the given name, calls restore with false, and posts the result code to the handler, with 0
 * mapped to 100 so the handler shows the restore-complete message.
 */
package jp.co.welrirel.android.emopar.debug;

import app.dbbackup.DbBackupController;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * 非同期の復元処理を実行するためのタスクスレッド.
 * 
 */
class DebugRestoreThread extends Thread {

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
     *            DBバックアップ/復元を行うオブジェクト
     * @param name
     *            リストアに使用するデータのファイル名
     * @param handler
     *            結果通知のためのハンドラ
     */
    DebugRestoreThread(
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

        // The name is joined with a slash; for example, directory D and name b1 give D/b1, and a
        // null directory path gives the text null/b1.
        int msg = action.restore(
                new File(action.getBackupDirectoryPath() + "/" + name), false);

        // 完了時処理(成功(0)ならリストア完了(100)に変換)
        if (msg == 0) {
            msg = 100;
        }

        handler.sendEmptyMessage(msg);

        Looper.loop();
    }
}
