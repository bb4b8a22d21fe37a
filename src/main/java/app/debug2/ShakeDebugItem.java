/*
 * A debug menu entry that asks the user to turn the screen off, then five seconds later sends a
 * Shake event carrying EventType 201 and the send time, holding a partial wake lock across the
 * wait.
 */
package app.debug2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import app.device2.LorroDorManager;

/**
 * 振った: ShakeCatcherと同じ形のイベント(EventType 201)を5秒後に送る
 */
public class ShakeDebugItem extends DebugItem {

    public ShakeDebugItem(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "振った";
    }

    @Override
    public String getKey() {
        return "Shake";
    }

    @Override
    public void showDialog() {
        Toast.makeText(getContext(), "画面OFFしてください\n5秒後に発動します", Toast.LENGTH_SHORT).show();
        final PowerManager.WakeLock wl = ((PowerManager)getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EmopaDebug");
        // The partial wake lock keeps the CPU running with the screen off so the delayed send
        // still happens; sendShakeEvent releases it.
        wl.acquire();
        // new Handler() binds to the calling thread's looper, so showDialog must run on a thread
        // that has one.
        new Handler().postDelayed(() -> sendShakeEvent(wl), 5 * 1000);
    }

    private void sendShakeEvent(PowerManager.WakeLock wl) {
        Bundle extra = new Bundle();
        extra.putInt("EventType", 201);
        extra.putLong("EventCurrentTime", System.currentTimeMillis());
        extra.putBoolean("ForceNotify", true);
        LorroDorManager.getInstance(getContext()).sendEvent("Shake", "ShakeDebugData", extra);
        wl.release();
    }
}
