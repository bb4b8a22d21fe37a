/*
 * Simulates a drop event after a delay: showDialog asks the user to turn the screen off, takes a
 * partial wake lock so the CPU keeps running, and posts sendDropEvent five seconds later, which
 * sends a Drop event with a bundle of extras through LorroDorManager and then releases the lock.
 */
package app.debug2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.widget.Toast;

import java.util.Calendar;

import app.device2.LorroDorManager;

public class DropAction extends DebugItem {

    public DropAction(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "落とした";
    }

    @Override
    public String getKey() {
        return "Drop";
    }

    @Override
    public void showDialog() {
        Toast.makeText(getContext(), "画面OFFしてください\n5秒後に発動します", Toast.LENGTH_SHORT).show();

        final PowerManager.WakeLock wl = ((PowerManager)getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EmopaDebug");
        wl.acquire();
        // The Handler binds to the calling thread's looper, so showDialog must run on a thread
        // that has one, such as the UI thread; 5 * 1000 is 5,000 ms.
        new Handler().postDelayed(() -> sendDropEvent(wl), 5 * 1000);
    }

    private void sendDropEvent(PowerManager.WakeLock wl) {
        Bundle extra = new Bundle();
        extra.putInt("EventType", 301);
        extra.putString("EventAction", "Drop");
        extra.putLong("EventCurrentTime", Calendar.getInstance().getTimeInMillis());
        extra.putBoolean("ForceNotify", true);
        LorroDorManager.getInstance(getContext()).sendEvent("Drop", "DropDebugData", extra);
        // Released only after the event is sent, so the lock spans the whole delay.
        wl.release();
    }
}
