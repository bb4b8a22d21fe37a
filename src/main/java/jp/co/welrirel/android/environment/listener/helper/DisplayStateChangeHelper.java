package jp.co.welrirel.android.environment.listener.helper;

import app.environment.listener.CountedListener;
import app.environment.listener.EnvListener;

import helper.ListenerChangeHelper;

import android.os.Bundle;

/**
 * 表示画面変更転送クラス
 * <div lang="ja">このクラスはディスプレイ状態のリスナーの変化を通知します</div>
 * <div lang="en">This class deliver a event when state of display is changed.</div>
 *
 */
public final class DisplayStateChangeHelper extends ListenerChangeHelper {

    /**
     * インスタンス生成
     * <div lang="ja">引数なしコンストラクタ
     * </div>
     * <div lang="en">Constructor of no arguments.
     * </div>
     */
    public DisplayStateChangeHelper() {
    }

    /**
     * ヘルパークラス特定の名前
     * <div lang="ja">クライアントのヘルパークラスが特別にそれぞれ有する名前の取得
     * </div>
     * <div lang="en">Get a name that bought from special helper class of client.
     * </div>
     */
    @Override
    public String getName() {
        return "DisplayState";
    }

    /**
     * クライアントの登録済の各リスナーに通知
     * <div lang="ja">サービスからの変更通知データを、各リスナーごとのnotifyに転送
     * </div>
     * <div lang="en">Delivers data of notification of change from service to notify by each listener.
     * </div>
     *
     * @param listener クライアントListener
     * @param data 変更パラメータ
     */
    @Override
    public void notifyListener(EnvListener listener, Bundle data) {
        // Listeners that are not CountedListener are skipped silently instead of failing a cast.
        if (listener instanceof CountedListener) {
            // A null bundle or a missing "State" key both report state 0, so onCounted is always
            // called for a CountedListener.
            int state = 0;
            if (data != null) {
                /* 現在の表示状態取得 */
                state = data.getInt("State", 0);
            }
            ((CountedListener) listener).onCounted(state);
        }
    }
}
