/*
 * Debug dialog that simulates plugging in or unplugging a charger. The user picks an item, and
 * startChargeDebug holds a partial wake lock and schedules sendChargeData. Five seconds later,
 * sendChargeData sends a "Battery" event with a fixed payload through LorroDorManager and then
 * releases the lock.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.DateUtils;
import android.widget.Toast;

import app.device2.LorroDorManager;

/**
 * 充電器脱着デバッグダイアログ。
 *
 */
public class BatteryChargeMenu extends DebugItem {

    public BatteryChargeMenu(Context context) {
        super(context);
    }


    private void startChargeDebug(DialogInterface dialogInterface, int which) {
        // 充電器挿し:1、充電器抜き:2
        final int type;

        // Maps the list index to the event type: index 1 (unplug) gives 2, and index 0 (plug)
        // gives 1.
        if (which == 1) {
            type = 2;
        } else {
            type = 1;
        }

        Toast.makeText(getContext(),
                "画面OFFしてください" + "\n" +
                        "5秒後に発動します",
                Toast.LENGTH_SHORT
        ).show();

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running through the delay while the screen is off.
        // sendChargeData releases it after sending the event.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EmopaDebug");

        wl.acquire();

        // The Handler is bound to the thread running the click callback, so the send runs on that
        // thread's looper 5000 ms later.
        new Handler().postDelayed(() -> sendChargeData(type, wl), 5000);
    }


    private void sendChargeData(int type, PowerManager.WakeLock wl) {
        Bundle bundle = new Bundle();
        bundle.putInt("event_type", type);
        bundle.putInt("keyBatteryLevel", 80);
        // Fixed payload: battery level 80, last update one hour before now, and notification
        // forced on.
        bundle.putLong("lastupdate", System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS);
        bundle.putBoolean("ForceNotify", true);

        LorroDorManager.getInstance(getContext()).sendEvent("Battery", "ChargeDebugData", bundle);
        wl.release();
    }


    @Override
    public String getTitle() {
        return "充電器挿抜";
    }

    @Override
    public String getKey() {
        return "BatteryCharge";
    }

    @Override
    public void showDialog() {
        String[] options = {"充電器挿し", "充電器抜き"};

        // 簡単な二択ダイアログ
        new AlertDialog.Builder(getContext())
                .setTitle("充電種別選択")
                .setItems(options, (dialogInterface, i) -> startChargeDebug(dialogInterface, i))
                .create()
                .show();
    }
}
