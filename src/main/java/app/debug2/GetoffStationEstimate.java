/*
 * Debug item that fakes an estimated get-off station. If the launch conditions hold, it stores a
 * station name, its reading and an arrival time two minutes from now. Five seconds later it
 * notifies the store with the getoff extra.
 */
package app.debug2;

import app.model.SpeechPriority;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import settings.AppPreferences;

import app.device.DeviceCapabilities;

/**
 * 次降りる駅の推測
 * 端末個別情報として【次に降りる駅】の【駅名】,【読み】および【到着予想時刻】情報を登録
 */
public class GetoffStationEstimate extends DebugItem {
    public GetoffStationEstimate(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "もうすぐ到着する駅";
    }

    @Override
    public String getKey() {
        return "GetoffStation";
    }

    @Override
    public void showDialog() {
        // When the conditions fail, the item is hidden with INVISIBLE priority and nothing is
        // stored.
        if (!checkLaunchConditions()) {
            getStore().setPriority(SpeechPriority.INVISIBLE);
            return;
        }
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.putString("KeyEstimatedGetOffStationName", "西条駅");
        prefs.putString("KeyEstimatedGetOffStationReadName", "サイジョウエキ");
        prefs.putLong("KeyEstimatedGetOffTIME", System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(2));

        // The 5000 ms delay equals the wake lock time and the five seconds in the toast, which
        // leaves time to turn the screen off first.
        new Handler().postDelayed(()->notifyGetOff(), 5000);
        if (DeviceCapabilities.supportsScreenOff()) {
            Toast.makeText(getContext(), "画面OFFしてください\n5秒後に発動します", Toast.LENGTH_SHORT).show();
            acquireWakeLock(5000);
        } else {
            Toast.makeText(getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT).show();
        }
    }

    private void notifyGetOff() {
        getStore().notifyExtra("Appliance", "getoff");
    }
}
