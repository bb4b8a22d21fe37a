/*
 * A debug menu entry that sends a WiFi event with event_type 1 and the current time in
 * milliseconds, forced to notify, then confirms with a toast.
 */
package app.debug2;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import app.device2.LorroDorManager;

/**
 * Wi-Fi接続のデバッグ: WifiCatcherと同じ形のイベント(event_type 1 = 接続)を送る
 */
public class WifiDebugItem extends DebugItem {

    public WifiDebugItem(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "Wi-Fi接続";
    }

    @Override
    public String getKey() {
        return "WiFi";
    }

    @Override
    public void showDialog() {
        Bundle extra = new Bundle();
        // The time is taken at the tap, so each tap sends a fresh timestamp.
        extra.putLong("current_millis", System.currentTimeMillis());
        extra.putInt("event_type", 1);
        extra.putBoolean("ForceNotify", true);
        LorroDorManager.getInstance(getContext()).sendEvent("WiFi", "WifiDebugData", extra);
        Toast.makeText(getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT).show();
    }
}
