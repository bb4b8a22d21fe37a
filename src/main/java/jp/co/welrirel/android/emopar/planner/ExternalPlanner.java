/*
 * Connects the planner to an outside app through broadcasts whose action names begin with the
 * prefix given to the constructor. On resume it registers an exported receiver for the
 * priority-change and update-views actions, then broadcasts request_create. On reset it broadcasts
 * request_destroy and unregisters the receiver, and onMessage broadcasts request_update_selected.
 * The prefix doubles as the agent name, and a received priority-change intent sets this planner's
 * priority from its int extra.
 */
package jp.co.welrirel.android.emopar.planner;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;

/*
 * 外部アプリ向けプランナーです。
 * ブロードキャスト経由で外部アプリとやり取りする。
 * 
 * 本プランナー → 外部アプリ
 * 起動時 → Broadcast(＊.request_create)
 * 停止時 → Broadcast(＊.request_destroy)
 * onMessage → Broadcast(＊.request_update_selected)
 *
 * 外部アプリ → 本プランナー
 * 優先度変更 → Broadcast(＊.notify_priority_change)
 * Viewの更新 → Broadcast(＊.update_views)
 *
 */

public class ExternalPlanner extends AbstractSpeechAgent{

    // 受信用(外部アプリ ⇒ 本プランナー)レシーバ
    private class ActionReceiver extends BroadcastReceiver{

        /**
         * The incoming action is compared against the prefixed names; an intent with any other
         * action falls through and is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

			//外部アプリから受け取ったAction
			String action = intent.getAction();


            //************************************
			//外部アプリからの優先度変更の通知
			//************************************
            if(buildAction(ACTION_NOTIFY_PRIOTITY_CHANGE).equals(action)){
                // An intent with no extras, or extras without a priority key, is dropped and the
                // priority stays unchanged.
                BaseBundle bundle = intent.getExtras();
                if (bundle == null || !bundle.containsKey("priority")) {
                    return;
                }
                // The int extra is converted with SpeechPriority.fromValue and applied through
                // setPriority.
                setPriority(SpeechPriority.fromValue(bundle.getInt("priority")));
                return;
            }

            //************************************
			//外部アプリからViewの更新を受け取ったときの通知
			//************************************
			if(buildAction(ACTION_UPDATE_VIEWS).equals(action)){

                // 現状は何もしない。

				return;
			}

		}
    }

    // アクション名のprefix
	private String actionPrefix = null;

	// コンストラクタ
	public ExternalPlanner(String TARGET_ACTION_NAME) {
		// Used unchanged as both the action prefix and the agent name; for example, prefix
		// com.example gives com.example.emopar.action.request_create.
		actionPrefix = TARGET_ACTION_NAME;
	}

    // 送信用
    private static final String ACTION_REQUEST_CREATE            = ".emopar.action.request_create";
    private static final String ACTION_REQUEST_DESTROY           = ".emopar.action.request_destroy";
    private static final String ACTION_REQUEST_UPDATE_SELECTED   = ".emopar.action.request_update_selected";

    // 受信用
    private static final String ACTION_NOTIFY_PRIOTITY_CHANGE    = ".emopar.action.notify_priority_change";
	private static final String ACTION_UPDATE_VIEWS			     = ".emopar.action.update_views";

	// 外部アプリからの受信用BroadcastReceiver
    private ActionReceiver receiver = new ActionReceiver();

    /*
     * prefixを付けてAction名を生成する。
     */
    private String buildAction(String specifiedAction) {
    	// Plain concatenation: each suffix already starts with a dot, so the prefix is joined
    	// directly to it.
    	return actionPrefix + specifiedAction;
    }

    /*
     * インテントフィルタにAction登録
     */
    private void registerActions() {

        // Only the two receive-side actions go into the filter; the send-side names are never
        // listened for here.
        IntentFilter filter = new IntentFilter();

        filter.addAction(buildAction(ACTION_NOTIFY_PRIOTITY_CHANGE));
        filter.addAction(buildAction(ACTION_UPDATE_VIEWS));

        Context context = getAppContext();
        // RECEIVER_EXPORTED lets broadcasts from other apps reach the receiver; the same receiver
        // object is later passed to unregisterReceiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    /*
     * Actionの送信
     */
    private void sendAction(String act) { getAppContext().sendBroadcast(new Intent(buildAction(act))); }

    /*
     * インテントフィルタのActionを解除
     */
    private void unregisterActions() { getAppContext().unregisterReceiver(receiver); }

	/**
	 * プランナー名を返します。
	 */
	@Override
	public String getAgentName() {
		// Returns the constructor prefix, so two instances built with the same prefix report the
		// same name.
		return actionPrefix;
	}

    /*
     * プランナーが起動したときの処理です。
     */
	@Override
	public void onResume() {
		// The receiver is registered before request_create is sent, so a priority change sent in
		// reply to the create request already has a receiver.
		super.onResume();

		// 外部アプリから受信するアクションのインテントフィルタ登録
		registerActions();

	    // サービスの起動
	    sendAction(ACTION_REQUEST_CREATE);

	}

	/**
	 * 本プランナーが停止したときの処理です。
	 */
	@Override
	public void onReset() {

	    // サービスの終了
	    sendAction(ACTION_REQUEST_DESTROY);

		// 外部アプリから受信するアクションのインテントフィルタ解除
	    unregisterActions();
	}

    /*
     * タップ後の処理の依頼
     */
    @Override
    public void onMessage(OutputType outputType){

    	// 選択されたトピックの処理を依頼する。
        sendAction(ACTION_REQUEST_UPDATE_SELECTED);

    }
}
