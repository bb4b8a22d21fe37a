/*
 * Bridges the speak cycle callbacks of GadgetViewer to the full-screen gadget activity through
 * local broadcasts and activity launches. onPrepare cancels a pending notify request and resets
 * the finished flag. It also registers the screen receiver and lid listener, and onText records
 * the speak type that later shows read. onShowGadget launches the activity with extras taken from
 * GadgetContents for qualifying reasons, and onRelease triggers such a show with empty contents.
 * onStopSpeak with no next item, or a closing flip cover, only requests the end. The screen
 * receiver then calls stopView, which unregisters, schedules the notify request, and broadcasts
 * the finish with the shown index.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device.LidSwitchReceiver;

import app.util.DebugLog;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

import jp.co.welrirel.android.emopar.gripsupporter.overlay.FullScreenActivityGadgetView;
import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;
import jp.co.welrirel.android.systemwrapper.FlipCover;

/**
 * Drives FullScreenActivityGadgetView from the speak cycle. gadgetState moves to 1 in onPrepare,
 * to 2 on the first qualifying show, and back to 0 in stopView.
 */
public class VividFullScreenGadgetViewer extends GadgetViewer {

    /** フルスクリーンガジェット */
    private static final String TAG = "VividFullScreenGadgetViewer";

    /**
     * Speak types for which ExtraShowNotOnlyLockScreen is true; it holds only "ExternalTrigger",
     * so every other type, including null, yields false.
     */
    private static final List externalTriggerTypes = Collections.singletonList("ExternalTrigger");

    /** コンテキスト */
    private final Context context;

    /**
     * Fixed in the constructor; this action is ignored while talk-style speaking is active.
     */
    private final String screenOffAction;

    /** APPTOWEBユーザーインテント関連 **/
    private static final String ACTION_EMOPA_VIEW_DETAIL = "jp.co.welrirel.android.emopar.intent.action.ACTION_EMOPA_VIEW_DETAIL";

    /** スピーク種別 */
    private String speakType = null;

    /** フルスクリーン表示状態：0=なし、1=開始リクエスト済み(未確認)、２=開始確認済 */
    private int gadgetState = 0;

    /** 受信レシーバー登録済みかどうか */
    private boolean registered = false;

    /**
     * Registered and unregistered together with screenReceiver, so lid changes are handled only
     * between onPrepare and stopView.
     */
    private LidSwitchReceiver lidMonitor;

    /** 実際に表示したガジェットのインデックス。gadgetの表示時に更新 */
    private int showingGadgetIndex = 0;

    /** フルスクリーン詳細ボタンを押された時のインテント */
    private PendingIntent infoIntent = null;

    /** スクリーンレシーバー **/
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        // Show-info taps leave the state and registration untouched; screen-off during talk-style
        // speaking is dropped; USER_PRESENT, FINISH and any other screen-off end the cycle.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Evaluated for every action, but only consulted for the screen-off action.
            final boolean nordicMode = AbstractPlannerWithSotopar.isSpeakWithTalkStyle(context);

            if ("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_SHOW_INFO".equals(action)) {
                DebugLog.d(TAG, "onReceive ACTION_FULL_SCREEN_ACTIVITY_SHOW_INFO");
                showGadgetInfo();
            } else if (screenOffAction.equals(action) && nordicMode) {
                // do nothing
            } else {
                DebugLog.d(TAG, "onReceive(" + action + ")");
                // END_REQUEST goes out only after onPrepare. stopView runs for USER_PRESENT,
                // FINISH and screen-off alike.
                if (gadgetState != 0) {
                    Intent endRequest = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_END_REQUEST");
                    LocalBroadcastManager.getInstance(VividFullScreenGadgetViewer.this.context).sendBroadcast(endRequest);
                }
                stopView();
            }
        }

    };

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public VividFullScreenGadgetViewer(Context context) {
        this.context = context;
        this.screenOffAction = "jp.co.welrirel.android.emopa.action.local.NONORDERED_SCREEN_OFF";
        // onLidStateChanged is called back by the lid monitor once it is registered.
        this.lidMonitor = new LidSwitchReceiver(context, this::onLidStateChanged);
    }

    /**
     * Requests the end only when FlipCover.isFlipOpen is true, the flip type is 1, and a cycle is
     * active.
     */
    private void onLidStateChanged() {
        boolean isOpened = FlipCover.isFlipOpen(context);
        DebugLog.d(TAG, "LidStateChanged(" + (isOpened ? "close" : "open") + ")");

        // This only requests the end. State is reset in stopView when one of the registered
        // actions arrives.
        if (isOpened && FlipCover.getFlipType() == 1) {
            if (gadgetState != 0) {
                DebugLog.d(TAG, "finish FullScreenActivityGadgetView because flip cover is closed.");
                Intent intent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_END_REQUEST");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    @Override
    public String getViewName() {
        return TAG;
    }

    /**
     * 受信レシーバーを登録する.
     */
    private void registerScreenReceiver() {
        // The flag guards against registering the receiver and lid listener twice across repeated
        // onPrepare calls.
        if (!registered) {
            lidMonitor.registerLidListener();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.USER_PRESENT");
            intentFilter.addAction(screenOffAction);
            intentFilter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_FINISH");
            intentFilter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_SHOW_INFO");
            LocalBroadcastManager.getInstance(context).registerReceiver(screenReceiver, intentFilter);
            registered = true;
        }
    }

    /**
     * フルスクリーンガジェットの詳細を表示します
     * FullScreenActivityGadgetViewでの詳細ボタンから呼ばれます。
     */
    private void showGadgetInfo() {
        DebugLog.d(TAG, "showGadgetInfo()");

        //アポパス起動
        if (infoIntent != null) {
            // infoIntent is set only by SPEAK shows and is not cleared by stopView, so it holds
            // the tap intent of the last SPEAK show.
            DebugLog.d(TAG, "send info intent. " + infoIntent);
            //apppass_起動_top
            context.sendBroadcast(new Intent(ACTION_EMOPA_VIEW_DETAIL));
            try {
                // A cancelled PendingIntent is printed and ignored, after the view-detail
                // broadcast has already gone out.
                infoIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * フルスクリーンガジェットを停止します.
     */
    private void stopView() {
        // gadgetState is cleared first, so any onShowGadget after this returns early. The notify
        // request follows after 200 ms.
        DebugLog.d(TAG, "stopView()");

        //ガジェット状態無し
        gadgetState = 0;

        //受信登録解除
        unregisterScreenReceiver();

        //処理終了の通知
        postNotifyRequestDelayed(200);

        //ガジェットフルスクリーン終了通知
        Intent intent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_GADGET_FINISH");
        //実際に表示したガジェットのインデックス
        intent.putExtra("ExtraShowingGadgetIndex", showingGadgetIndex);
        // The index is the one from the last show that launched the activity; stopView does not
        // reset it, so a cycle without such a show reports the previous value.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // reset
        FullScreenActivityGadgetView.resetFinished();
    }

    /**
     * 受信レシーバーを解除する.
     */
    private void unregisterScreenReceiver() {
        // Mirrors registerScreenReceiver, so calling it again after stopView does nothing.
        if (registered) {
            lidMonitor.unregisterLidListener();
            LocalBroadcastManager.getInstance(context).unregisterReceiver(screenReceiver);
            registered = false;
        }
    }

    @Override
    public void onShowGadget(final int index, final GadgetContents contents,
            final ShowReason showReason, final String templateOrJson) {
        DebugLog.d(TAG, "onShowGadget(" + index + ") reason=" + showReason);
        // The flip check runs before the state check, so a closed cover drops the show even during
        // an active cycle.
        boolean isLidClosed = FlipCover.isLidOpen() && (FlipCover.getFlipType() == 1);
        if (isLidClosed) {
            DebugLog.d(TAG, "onShowGadget, but flip cover is closed");
            return;
        }

        //開始前または終了済みの場合は表示しない
        if(gadgetState == 0 || FullScreenActivityGadgetView.isFinished()) {
            DebugLog.d(TAG, "onShowGadget, but has not started");
            return;
        }
        // Example: reason PREPARING with speakType "Drop" qualifies, while PREPARING with
        // "ExternalTrigger" or null does not and returns without any change.
        boolean isPreparingWithSensorTrigger = showReason == ShowReason.PREPARING &&
                ("Shake".equals(speakType) || "Drop".equals(speakType) || "Battery".equals(speakType) || "LightDetection".equals(speakType));

        // Shows that do not qualify launch nothing and leave gadgetState and showingGadgetIndex
        // unchanged.
        if (showReason == ShowReason.SPEAK || showReason == ShowReason.PREPARING_ON_DOCK ||
                isPreparingWithSensorTrigger) {
            //ガジェット状態が開始要求済の場合は表示開始を通知する
            if (gadgetState == 1) {
                // ガジェットフルスクリーン表示要求
                Intent brconIntent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_START");
                LocalBroadcastManager.getInstance(context).sendBroadcast(brconIntent);
                // START is broadcast only on the move from 1 to 2; later shows in the same cycle
                // just relaunch the activity with new extras.
                gadgetState = 2;
            }
            Intent intent = new Intent();
            intent.setClass(context, FullScreenActivityGadgetView.class);
            // NEW_TASK is required because the context used to start the activity is not
            // necessarily an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only SPEAK shows carry the views and intents; PREPARING launches send background and
            // icon extras without a main view.
            if (showReason == ShowReason.SPEAK) {
                intent.putExtra("ExtraGadgetView", contents.getMainView());
                intent.putExtra("ExtraInfoIntent", contents.getTapIntent());
                intent.putExtra("ExtraSuggestIntent", contents.getLaunchIntent());
                intent.putExtra("ExtraDetailIntent", contents.getExtraIntent());
                infoIntent = contents.getTapIntent();
            }
            intent.putExtra("ExtraShowReason", showReason.toString());
            intent.putExtra("ExtraSpeakType", speakType);
            intent.putExtra("ExtraShowNotOnlyLockScreen",
                    externalTriggerTypes.contains(speakType));
            intent.putExtra("ExtraBackgroundDl", contents.getBackgroundPath());
            // Sensor-triggered preparing uses a bundled wallpaper, the sad one only for "Drop",
            // instead of the contents' asset.
            if (isPreparingWithSensorTrigger) {
                if ("Drop".equals(speakType)) {
                    intent.putExtra("ExtraBackgroundAssets", "fullscreen/fullscreen_wallpaper_sad.webp");
                } else {
                    intent.putExtra("ExtraBackgroundAssets", "fullscreen/fullscreen_wallpaper_normal.webp");
                }
            } else {
                intent.putExtra("ExtraBackgroundAssets", contents.getBackgroundAsset());
            }
            // The contents' flags are passed straight into the extras named here; the extra names,
            // not the getter names, define their meaning to the activity.
            intent.putExtra("ExtraBackgroundDisableAnimate", contents.isAnimationFrozen());
            intent.putExtra("ExtraIconDl", contents.getIconPath());
            intent.putExtra("ExtraIconPreset", contents.getIconResId());
            intent.putExtra("ExtraHideContentsIcon", contents.isVisible());
            intent.putExtra("ExtraHideNextContentsIcon", contents.isEnabled());
            intent.putExtra("ExtraShowCategoryIcon", contents.isClickable());
            intent.putExtra("ExtraShowShade", contents.isShadeEnabled());
            intent.putExtra("ExtraFullScreenGadgetView", contents.getSubViews());
            DebugLog.d(TAG, "onShowGadget startActivity");
            // The index is recorded only after a launch, so a later stopView reports it.
            context.startActivity(intent);
            //実際に表示したガジェットのインデックス
            showingGadgetIndex = index;
        }
    }

    @Override
    protected void onPrepare() {
        DebugLog.d(TAG, "onSpeakScreenOnRequest()");
        super.onPrepare();
        // Pending notify requests are cancelled before the cycle restarts; stopView schedules its
        // own request 200 ms after it runs.
        cancelNotifyRequest();

        //ガジェット状態を開始要求済みに変更
        gadgetState = 1;

        // reset
        FullScreenActivityGadgetView.resetFinished();

        //受信登録
        registerScreenReceiver();
    }

    @Override
    protected void onRelease() {
        DebugLog.d(TAG, "onStartScenario()");
        // The shown index 0 and all-null contents mean the launch carries only what the empty
        // contents return, and it qualifies only for the four sensor speak types.
        onShowGadget(0, new GadgetContents(null, null, null, null, null,
                null, null, null), ShowReason.PREPARING, "tag");
    }

    @Override
    protected void onText(final String type) {
        DebugLog.d(TAG, "onStartSpeak() type=" + type);
        // Kept across cycles until the next onText, so a show before onText uses the previous
        // type.
        speakType = type;
    }

    @Override
    protected void onStopSpeak(final String reason, final boolean hasNext) {
        DebugLog.d(TAG, "onStopSpeak() reason=" + reason + ", hasNext=" + hasNext);

        // With hasNext true the activity stays up for the following item; the request does not
        // reset gadgetState, which clears only when the screen receiver calls stopView.
        if (gadgetState != 0 && !hasNext) {
            //フルスクリーンガジェット停止要求
            Intent intent = new Intent("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_END_REQUEST");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
