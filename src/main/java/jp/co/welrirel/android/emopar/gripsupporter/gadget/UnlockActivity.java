/*
 * Opens a target intent on behalf of a caller, waiting for unlock first when needed. It reads the
 * target and its logging metadata from extras, then runs handleUnlock after a delay (300 ms by
 * default). If nothing stands in the way, it opens the target and finishes at once. Otherwise it
 * registers UnlockReceiver and either asks the full-screen gadget animation to end or dismisses
 * the keyguard. The receiver then dismisses the keyguard on the pre-finish action, or, on any
 * other registered action, opens the target when still due and finishes. onDestroy cancels a
 * pending unlock and unregisters the receiver.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.LockScreenState;

import app.deck.DeckUtils;

import logging.ActionLogger;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

import app.keyguard.KeyguardStateHelper;

import jp.co.welrirel.android.emopar.gripsupporter.overlay.FullScreenActivityGadgetView;

import app.speech2.VisualizerRunner;

import app.util.DebugLog;

/**
 * アンロックのためだけのアクティビティ.
 *
 * 事前にintentにtargetIntentを指定してアクティビティを起動して欲しい。
 * 起動したタイミングでアンロックが走り、ユーザがオーバーレイ以外のUIの操作が可能になったタイミングで
 * targetIntentのアクティビティが開く。
 * (targetIntentはそのアクティビティを起動するintentでなく、targetIntentを引数に持つintentで起動)
 *
 * 起動したタイミングでアンロックする場合は、extraでstart_immediatelyをtrueにしてintentを投げればアンロック中でも開く。
 */
public class UnlockActivity extends Activity {

    /**
     * Wrapped intent from the "intent" extra; startTarget does nothing when it is null.
     */
    private Intent targetIntent;
    /**
     * From the "name" extra; when null, startTarget skips both the action log and the bubble
     * history.
     */
    private String targetName;
    /** ブロック種別 */
    private String type;
    /** テキスト */
    private String text;
    /**
     * True takes the wait-for-unlock path even when the device is not locked and no animation
     * runs.
     */
    private boolean forceShow;
    /**
     * When true, handleUnlock opens the target before unlocking completes, and onUserPresent then
     * skips opening it a second time.
     */
    private boolean startImmediately;
    /**
     * Used for history only together with className; both stay null unless their extras are
     * present.
     */
    private RemoteViews remoteViews;
    private String className;

    /**
     * ロック画面表示中のReceiver
     */
    private UnlockReceiver unlockReceiver = new UnlockReceiver();

    /**
     * アンロック処理の遅延実行用Handler
     */
    private Handler unlockHandler;

    /**
     * オーバーレイアニメーション停止
     */
    private void sendFinishRequest() {
        //アニメーション停止のIntent送信
        Intent intent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_END_REQUEST");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 画面を覆っているキーガードを解除する
     */
    private void dismissKeyguard() {
        // A lock screen type of 1 skips the dismiss request entirely.
        final int lockScreenType = LockScreenState.getLockScreenType(this);

        if (lockScreenType != 1) {
            KeyguardManager mKM = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
            mKM.requestDismissKeyguard(this, null);
        }
    }

    /**
     * アンロック処理の開始
     */
    private void handleUnlock() {
        // The wait path is chosen if any of three holds: forced, locked outside a call, or the
        // full-screen gadget activity is running.
        if (forceShow || KeyguardStateHelper.isLockedOutsideCall(getApplicationContext())
                || VisualizerRunner.isActivityRunning(this, FullScreenActivityGadgetView.class.getName())) {
            // Registering comes before the end request or keyguard dismissal, so the broadcasts
            // that follow them are delivered to this activity.
            unlockReceiver.register();
            // While the animation runs, the keyguard is not dismissed here; the receiver does that
            // when the pre-finish action arrives.
            if (VisualizerRunner.isActivityRunning(this, FullScreenActivityGadgetView.class.getName())) {
                // アニメーション停止IN
                sendFinishRequest();
            } else {
                dismissKeyguard();
            }

            // The target opens while the activity keeps waiting for a finishing broadcast.
            if (startImmediately) {
                startTarget(targetIntent);
            }
        } else {
            // Nothing to wait for, so the receiver is never registered and the unregister in
            // onDestroy has no effect.
            startTarget(targetIntent);

            finish();
        }
    }

    /**
     * 遷移先のアクティビティーを起動する.
     */
    private void startIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * アンロック処理
     */
    private void onUserPresent(Intent intent) {
        // Only USER_PRESENT opens the target; the finish and screen-off actions just close this
        // activity.
        if ("jp.co.welrirel.android.emopa.action.local.USER_PRESENT".equals(intent.getAction())) {
            if ((targetIntent != null)
                    && (!startImmediately)) {
                startTarget(targetIntent);
            }
        }

        finish();
    }

    /**
     * Routes the intent by kind: an http view intent opens in a custom tab, a browser-search
     * intent is broadcast, and anything else starts 300 ms later. Logging happens on every route
     * whenever targetName is set.
     */
    private void startTarget(Intent intent) {

        DebugLog.d("UnlockActivity", "startTarget(" + intent + ")");
        if (intent != null) {
            DebugLog.d("UnlockActivity", "custom tabs intent = " + DeckUtils.isHttpViewIntent(intent));
            if(DeckUtils.isHttpViewIntent(intent)) {
                // カスタムタブを開く
                DeckUtils.openInCustomTab(this, intent);
            } else if (GadgetViewer.isStartBrowserIntent(intent)) {
                // ブラウザ検索の場合
                sendBroadcast(intent);
            } else {
                // 300ms遅延して起動する
                new Handler().postDelayed(() -> startIntent(intent), 300);
            }

            // Example: "news_cmtgdt" becomes "news" with type "comment"; the field itself is
            // rewritten, so a later call keeps the stripped name.
            if (targetName != null) {
                //_cmtgdtで終わる場合は名前とtypeを書き換え
                if (targetName.endsWith("_cmtgdt")) {
                    targetName = targetName.replace("_cmtgdt", "");
                    type = "comment";
                }

                String newsId = intent.getStringExtra("news_id");
                ActionLogger.logAction(getApplicationContext(), targetName, System.currentTimeMillis(), text, type, newsId);

                // ログを残す
                if(remoteViews != null && className != null) {
                    // History is written only when both the views and the class name extras were
                    // supplied.
                    GadgetBubbleHistory.addToHistory(getApplicationContext(), className, intent, -1, remoteViews, targetName);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent argumentIntent = getIntent();

        targetIntent = argumentIntent.getParcelableExtra("intent");
        targetName = argumentIntent.getStringExtra("name");
        text = argumentIntent.getStringExtra("text");
        type = argumentIntent.getStringExtra("type");
        forceShow = argumentIntent.getBooleanExtra("force_show", false);
        startImmediately = argumentIntent.getBooleanExtra("start_immediately", false);
        if (argumentIntent.hasExtra("views")) {
            // Read only when present, so absent extras leave the fields null.
            remoteViews = argumentIntent.getParcelableExtra("views");
        }
        if (argumentIntent.hasExtra("class_name")) {
            className = argumentIntent.getStringExtra("class_name");
        }

        // Milliseconds before handleUnlock runs; an extra of 0 still posts it rather than calling
        // it inline.
        long delayTime = argumentIntent.getLongExtra("unlock_delay_time", 300);

        DebugLog.d("UnlockActivity", "onCreate() " + targetIntent + " delay:" + delayTime);

        unlockHandler = new Handler();
        // onDestroy removes this callback if the activity ends before the delay elapses.
        unlockHandler.postDelayed(this::handleUnlock, delayTime);
    }

    @Override
    protected void onDestroy() {
        DebugLog.d("UnlockActivity", "onDestroy() " + targetIntent);
        if (unlockHandler != null) {
            // A null token removes every pending callback and message on this handler.
            unlockHandler.removeCallbacksAndMessages(null);
        }
        unlockReceiver.unregister();
        super.onDestroy();
    }

    /**
     * The registered flag makes register and unregister idempotent; both are synchronized on the
     * receiver.
     */
    private class UnlockReceiver extends BroadcastReceiver {

        private boolean registered = false;

        public synchronized void register() {
            if (!registered) {
                registered = true;

                IntentFilter filter = new IntentFilter("jp.co.welrirel.android.emopar.gripsupporter.gadget.Unlock.finish");
                filter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
                filter.addAction("jp.co.welrirel.android.emopa.action.local.USER_PRESENT");
                filter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_PRE_FINISH");
                LocalBroadcastManager.getInstance(UnlockActivity.this).registerReceiver(this, filter);
            }
        }

        public synchronized void unregister() {
            if (registered) {
                registered = false;

                try {
                    // An IllegalArgumentException from unregistering is ignored.
                    LocalBroadcastManager.getInstance(UnlockActivity.this).unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    // 登録解除済みの場合は無視
                }
            }
        }

        private void dismissKeyguardFromReceiver() {
            dismissKeyguard();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.d("UnlockActivity", "onReceive(" + intent + ")");
            // The pre-finish action keeps the receiver registered, since a later action still has
            // to finish the activity; the dismissal is posted to the main looper.
            if ("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_PRE_FINISH".equals(intent.getAction())) {
                //プレフィニッシュが通知された時点でキーガード解除をする
                new Handler().post(this::dismissKeyguardFromReceiver);
            } else {
                // Unregistering first means a second broadcast cannot trigger onUserPresent again.
                unregister();
                onUserPresent(intent);
            }
        }
    }

}
