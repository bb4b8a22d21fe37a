/*
 * The waiting state after the daily alarm: start listens for a local SCREEN_OFF broadcast through
 * LocalBroadcastManager and arms the 2:00 TIME_UP alarm, and stop releases both. When the screen
 * goes off while charging, or in debug mode, the catcher moves to AfterScreenOffState.
 */
package jp.co.welrirel.android.environment.catcher.photopa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * スクリーンオフ待機を表すタスク
 */
class ScreenOffTask extends PhotopaTask {
    private ScreenOffReceiver screenOffReceiver;
    private TimeUpReceiver timeUpReceiver;

    ScreenOffTask(Context con, PhotopaCatcher catcher) {
        super(con, catcher);
    }

    @Override
    void start() {
        // ACTION_SCREEN_OFFを登録する
        screenOffReceiver = new ScreenOffReceiver();
        // This is an app-local broadcast, so it arrives only when something in this process sends
        // it through LocalBroadcastManager.
        screenOffReceiver.register(context);

        // TIME_UPを登録
        timeUpReceiver = new TimeUpReceiver(catcher);
        // The alarm stays armed while waiting, so if no qualifying screen-off comes, the next 2:00
        // TIME_UP still fires.
        timeUpReceiver.start(context);

    }

    @Override
    void stop() {
        if(timeUpReceiver != null) {
            timeUpReceiver.stop(context);
            timeUpReceiver = null;
        }

        if(screenOffReceiver != null) {
            screenOffReceiver.unregister(context);
            screenOffReceiver = null;
        }
    }

    /**
     * スクリーンOFF Action受信 内部クラス
     */
    private class ScreenOffReceiver extends BroadcastReceiver {
        void register(Context con) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF");
            LocalBroadcastManager.getInstance(con).registerReceiver(this, filter);
        }

        void unregister(Context con) {
            LocalBroadcastManager.getInstance(con).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context con, Intent intent) {
            String action = intent.getAction();
            switch(action) {
                case "jp.co.welrirel.android.emopa.action.local.SCREEN_OFF":
                    // 充電中のみ進めるが、DEBUGの場合も進める
                    if(PhotopaUtil.isCharging(context) || catcher.isDebug()) {
                        catcher.changeState(new AfterScreenOffState(context, catcher));
                    }
                    break;
            }
        }
    }

}
