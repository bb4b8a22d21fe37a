/*
 * A debug menu entry that sends a HomeKey event through LorroDorManager with ForceNotify set, then
 * shows a toast that names the entry.
 */
package app.debug2;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import app.device2.LorroDorManager;

/**
 * ホームキー押下のデバッグ: HomeKeyCatcherと同じイベントを送る
 */
public class KeyDebugItem extends DebugItem {

    public KeyDebugItem(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "ホームキー";
    }

    @Override
    public String getKey() {
        return "HomeKey";
    }

    @Override
    public void showDialog() {
        Bundle extra = new Bundle();
        // Each item in this package that sends an event sets this same ForceNotify flag.
        extra.putBoolean("ForceNotify", true);
        LorroDorManager.getInstance(getContext()).sendEvent("HomeKey", "HomeKeyDebugData", extra);
        Toast.makeText(getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT).show();
    }
}
