/*
 * A debug menu entry that reads the stored KeyClamState, flips it between 0 and 1, and sends the
 * flipped value as a Clam event before confirming with a toast.
 */
package app.debug2;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import app.device2.LorroDorManager;

/**
 * キーボード開閉のデバッグ: ClamStateCatcherと同じKeyClamStateを今の状態から反転して送る
 */
public class KeyboardDebugItem extends DebugItem {

    public KeyboardDebugItem(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "キーボード開閉";
    }

    @Override
    public String getKey() {
        return "Clam";
    }

    @Override
    public void showDialog() {
        LorroDorManager manager = LorroDorManager.getInstance(getContext());
        Bundle extra = new Bundle();
        // One minus the stored state swaps 0 and 1, and with nothing stored the default 0 makes
        // the first send 1.
        extra.putInt("KeyClamState", 1 - manager.getInt("KeyClamState", 0));
        extra.putBoolean("ForceNotify", true);
        manager.sendEvent("Clam", "ClamDebugData", extra);
        Toast.makeText(getContext(), getTitle() + "をセットしました", Toast.LENGTH_SHORT).show();
    }
}
