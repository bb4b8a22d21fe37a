/*
 * Forwards gadget display commands to an external viewer through GadgetViewerConnection, packing
 * each call's arguments into a Bundle sent as a Message whose what code picks the command.
 * Messages coming back from the connection reach handleMessage through messageHandler, which
 * passes selection and hide events to the listener and records whether the info viewer is showing.
 * The constructor registers both the message listener and a local screen-off receiver, and release
 * must be called to unregister them. The decorate type is kept here and also written to
 * preferences and sent to the viewer.
 */
package app.gadget;

import app.util.DebugLog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.ActionLogger;
import app.device.GadgetViewerConnection;
import app.device.LockScreenState;
import app.vellanix.ScreenLockState;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetBubbleHistory;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetContents;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.StringAnimationBuilder;
import jp.co.welrirel.android.environment.db.data.NewsRecord;
import jp.co.welrirel.android.systemwrapper.FlipCover;
import settings.AppPreferences;

/**
 * VIVID 用のガジェット表示クラス
 */
class RemoteGadgetView extends GadgetView {

    /**
     * Starts as WHITE and changes only in setDecorateType, after any flip-cover override. show
     * uses it to tint views, and WHITE leaves the cloned views uncoloured.
     */
    private DecorateType decorateType = DecorateType.WHITE;
    private final GadgetViewerConnection service;
    /**
     * Held in a field so release can pass removeListener the same object that the constructor
     * added.
     */
    private GadgetViewerConnection.GadgetMessageListener messageHandler = message -> handleMessage(message);

    /**
     * Registered only with LocalBroadcastManager, so it sees in-process broadcasts of this action,
     * not system broadcasts.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is a fail-safe: if the "not showing" message (what 3 with arg1 != 1) never
            // arrives, a screen-off broadcast still clears InfoViewer.showing.
            if (TextUtils.equals("jp.co.welrirel.android.emopa.action.local.NONORDERED_SCREEN_OFF", intent.getAction())) {
                if (InfoViewer.showing){
                    // 上手くいかないケースへのFailSafe
                    DebugLog.debugLog("VividGadgetViewExternalService", "fail safe:sIsShowing <- false");
                    InfoViewer.showing = false;
                }
            }
        }
    };

    /**
     * Registration happens here, so each instance needs a matching release(); otherwise the
     * listener and receiver stay registered and keep this view reachable.
     */
    RemoteGadgetView(Context context, int widgetId, Listener listener) {
        super(context, widgetId, listener);

        service = GadgetViewerConnection.getInstance(context);
        service.addListener(messageHandler);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.NONORDERED_SCREEN_OFF");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.screenOffReceiver, intentFilter);
    }

    /**
     * Incoming codes are separate from outgoing ones: 1 is a selection with the layout id in arg1,
     * 2 is a hide, 3 carries the showing state. Any other code is only logged.
     */
    private void handleMessage(Message msg) {
        DebugLog.debugLog("VividGadgetViewExternalService", "what:" + msg.what);
        switch (msg.what) {
        case 1: {
            if (listener != null) {
                listener.onSelect(msg.arg1);
            }
            break;
        }
        case 2: {
            if (listener != null) {
                listener.onHide();
            }
            break;
        }
        case 3: {
            // Only arg1 == 1 counts as showing; any other value clears the flag.
            boolean isShowing = (msg.arg1 == 1);
            DebugLog.debugLog("VividGadgetViewExternalService", "sIsShowing <- " + isShowing);
            InfoViewer.showing = isShowing;

            if (isShowing) {
                AppPreferences  appPreferences = AppPreferences.getInstance();
                String name = appPreferences.getString("KeyGadgetInfoName");
                String infoText = appPreferences.getString("KeyGadgetInfoText");
                // The news id is looked up only when the stored gadget name is "News"; for every
                // other name the logger gets null.
                String newsId = "News".equals(name)
                        ? ((NewsRecord) appPreferences.getParcelable("NewsRecordKey")).getId() : null;
                ActionLogger.log(this.context, name, System.currentTimeMillis(), infoText, "longtap", newsId);

                Parcelable infoIntent               = appPreferences.getParcelable("KeyGadgetInfoIntent");
                Parcelable remoteViews              = appPreferences.getParcelable("KeyGadgetRemoteViews");
                String     gadgetClassName          = appPreferences.getString("KeyGadgetClassName");
                int           gadgetHierarchy       = -1;

                // A history entry needs the stored intent, remote views and class name; if any is
                // missing, only the action log is written.
                if (infoIntent != null && remoteViews != null && gadgetClassName != null) {
                    GadgetBubbleHistory.addToHistory(this.context, gadgetClassName,
                            (Intent) infoIntent, gadgetHierarchy,
                            (RemoteViews) remoteViews, name);
                }
            }
            break;
        }
        }
    }

    @Override
    public void requestUpdate() {
        // Code 9 has no payload, so the message carries no Bundle.
        service.sendMessage(Message.obtain(null, 9));
    }

    @Override
    public void show(GadgetContents gadgetContents, GadgetViewer.ShowReason reason, int noElevate, boolean isFullScreen) {
        Bundle argument = new Bundle();
        // Tints a clone of the main view with the current decorate type. setDecorateType must
        // therefore run before show for the colour to apply. A null main view is sent as null.
        argument.putParcelable("PARAM_REMOTEVIEWS", tintViews(gadgetContents.getMainView(), this.decorateType));
        argument.putParcelable("PARAM_INFOINTENT", gadgetContents.getTapIntent());
        StringAnimationBuilder.StringAnimationType animType = gadgetContents.getAnimationType();
        // Sent as null when there is no animation type; the show reason, by contrast, must not be
        // null because name() is called on it.
        argument.putString("PARAM_STRINGANIMATION", animType != null ? animType.name() : null);
        argument.putString("PARAM_SHOWREASON", reason.name());
        argument.putInt("PARAM_WITHOUTELEVATE", noElevate);
        argument.putBoolean("PARAM_ISFULLSCREEN", isFullScreen);
        service.sendMessage(Message.obtain(null, 4, argument));
    }

    @Override
    public void setEnabled(boolean enabled) {
        Bundle argument = new Bundle();
        argument.putBoolean("PARAM_ENABLE", enabled);
        service.sendMessage(Message.obtain(null, 2, argument));
    }

    @Override
    public DecorateType getDecorateType() {
        return this.decorateType;
    }

    @Override
    public void release() {
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.screenOffReceiver);
        service.removeListener(messageHandler);
        super.release();
    }

    @Override
    public void updatePosition(int posX, int posY) {
        if (LockScreenState.isLockScreenInactive(this.context)) {
            //ロック画面の表示ポジション変更要求の場合にロック画面が無効の場合ポジション変更を行わない
            return;
        }

        // Re-sends the stored type before each move, so code 10 goes out before code 1. Example:
        // after setDecorateType(BLACK) with flip type and lock type both 1, the field holds WHITE.
        // This call then rewrites VIVID_INVERT_ICON from true to false.
        setDecorateType(getDecorateType());

        Bundle argument = new Bundle();
        argument.putInt("PARAM_X", posX);
        argument.putInt("PARAM_Y", posY);
        argument.putBoolean("PARAM_ISOWNERINFO", ScreenLockState.isOwnerInfoEnabled());
        service.sendMessage(Message.obtain(null, 1, argument));
    }

    @Override
    public void setDecorateType(DecorateType decorateType) {
        // The base call writes the preference from the requested type before the override below.
        // So the preference can say inverted while the field and the viewer get WHITE.
        super.setDecorateType(decorateType);
        if (FlipCover.getFlipType() == 1 &&
                LockScreenState.getLockScreenType(this.context) == 1) {
            //フリップタイプとロック画面タイプが共に 1 の場合は常に白表示とする
            decorateType = DecorateType.WHITE;
        }
        this.decorateType = decorateType;

        Bundle argument = new Bundle();
        String decorateTypeString = decorateType.name();
        argument.putString("PARAM_DECORATETYPE", decorateTypeString);
        // The type goes out by enum name, so the viewer has to know these three names.
        service.sendMessage(Message.obtain(null, 10, argument));
    }

    @Override
    public void setIntent(Intent intent) {
        Bundle param = new Bundle();
        param.putParcelable("PARAM_INTENT", intent);
        service.sendMessage(Message.obtain(null, 3, param));
    }

    @Override
    public void setMaximumBright(boolean isMaximumBright) {
        Bundle param = new Bundle();
        param.putBoolean("PARAM_MAXIMUMBRIGHT", isMaximumBright);
        service.sendMessage(Message.obtain(null, 7, param));
    }

    @Override
    public void setVisibility(int visibility) {
        Bundle param = new Bundle();
        param.putInt("PARAM_VISIBILITY", visibility);
        service.sendMessage(Message.obtain(null, 6, param));
    }

    @Override
    public void moveTo(int offsetX, int offsetY) {
        // Same lock-screen guard as updatePosition, but it sends code 8 and does not re-send the
        // decorate type.
        if (LockScreenState.isLockScreenInactive(this.context)) {
            //ロック画面の表示ポジション変更要求の場合にロック画面が無効の場合ポジション変更を行わない
            return;
        }
        Bundle param = new Bundle();
        param.putInt("PARAM_X", offsetX);
        param.putInt("PARAM_Y", offsetY);
        param.putBoolean("PARAM_ISOWNERINFO", ScreenLockState.isOwnerInfoEnabled());
        service.sendMessage(Message.obtain(null, 8, param));
    }

    @Override
    public void setIconPosition(int offsetX, int offsetY){
        Bundle param = new Bundle();
        param.putInt("PARAM_X", offsetX);
        param.putInt("PARAM_Y", offsetY);
        param.putBoolean("PARAM_ISOWNERINFO", ScreenLockState.isOwnerInfoEnabled());
        service.sendMessage(Message.obtain(null, 11, param));
    }

}
