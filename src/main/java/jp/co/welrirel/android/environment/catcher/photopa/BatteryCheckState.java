/*
 * Decides whether the battery level allows a photo session to start. start() reads the current
 * battery level from the sticky ACTION_BATTERY_CHANGED intent. At level 50 or more, or in debug
 * mode, it switches straight to PhotopaSession. Otherwise it registers a PhotopaRegistrar, a
 * battery receiver and a TimeUpReceiver, and waits for a battery broadcast that reports level 50
 * or more. stop() unregisters whichever of these were set up.
 */
package jp.co.welrirel.android.environment.catcher.photopa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.util.DebugLog;

public class BatteryCheckState extends PhotopaTask {
    private BatteryReceiver batteryReceiver;
    private TimeUpReceiver processState;
    private PhotopaRegistrar ocrState;

    BatteryCheckState(Context context, PhotopaCatcher catcher) {
        super(context, catcher);
    }


    @Override
    void start() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver nothing is registered; the call only returns the last sticky
        // battery intent. A missing level reads as -1, which fails the test below.
        Intent batteryStatus = context.registerReceiver(null, filter, Context.RECEIVER_EXPORTED);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

        DebugLog.debugLog("BatteryCheckState", "onStart Battery-level:" + level);

        // Debug mode skips the battery test.
        if (catcher.isDebug() || level >= 50) {
            // This nested changeState runs while this state is already current, so its stop()
            // finds every field null and releases nothing.
            catcher.changeState(new PhotopaSession(context, catcher));
        } else {
            ocrState = new PhotopaRegistrar(catcher);
            ocrState.register(context);
            batteryReceiver = new BatteryReceiver();
            batteryReceiver.register(context);
            processState = new TimeUpReceiver(catcher);
            processState.start(context);
        }
    }

    @Override
    void stop() {
        if (ocrState != null) {
            ocrState.unregister(context);
            ocrState = null;
        }
        if (batteryReceiver != null) {
            batteryReceiver.unregister(context);
            batteryReceiver = null;
        }
        if (processState != null) {
            processState.stop(context);
            processState = null;
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        void register(Context context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        }

        void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case Intent.ACTION_BATTERY_CHANGED:
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    DebugLog.debugLog("BatteryCheckState","onBatteryChanged Battery-level:" + level);
                    // Lower levels are ignored, and the receiver stays registered until stop()
                    // runs.
                    if (level >= 50) {
                        catcher.changeState(new PhotopaSession(BatteryCheckState.this.context, catcher));
                    }
                    break;
            }
        }
    }

}
