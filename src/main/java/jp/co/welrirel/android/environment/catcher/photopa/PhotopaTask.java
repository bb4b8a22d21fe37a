/*
 * Base for the Photopa state tasks, holding the context and catcher that subclasses use for
 * receivers and state changes behind a start and stop pair.
 */
package jp.co.welrirel.android.environment.catcher.photopa;

import android.content.Context;

/**
 * Photopaの状態ごとのタスクを抽象化
 */
abstract class PhotopaTask {
    protected Context context; // Context
    protected PhotopaCatcher catcher; // コールバック

    PhotopaTask(Context context, PhotopaCatcher catcher) {
        this.context = context;
        this.catcher = catcher;
    }

    /**
     * タスク開始
     */
    abstract void start();

    /**
     * タスク停止
     */
    abstract void stop();
}
