/*
 * Registers a SignalListener through the LorroDorManager singleton and waits for the
 * TormeVanTrigger catcher to appear in the debug list. It then sends the wake-up broadcast before
 * and after sending the guard event. The signal count is the only thing checked: one after the
 * first wake-up and still one after the guarded wake-up.
 */
package jp.co.welrirel.android.environment.catcher.tormevan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.device2.LorroDorManager;
import app.environment.listener.SignalListener;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A listener registered through LorroDorManager starts the catcher that EnvironmentCatcherManager
 * names for its type; the catcher's wake-up broadcast reaches the listener until the guard that
 * SpeakActionController sets is on.
 */
@RunWith(RobolectricTestRunner.class)
public class TormeVanTriggerCatcherTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The catcher starts on the catcher thread; the debug key lists the running catchers. */
    private void waitUntilRunning(LorroDorManager manager) throws InterruptedException {
        // Waits at most 100 × 20 ms without failing; the caller asserts afterwards.
        for (int i = 0; i < 100
                && !String.join("", manager.getStringArray("DebugActiveCatchers")).contains("TormeVanTrigger"); i++) {
            Thread.sleep(20);
        }
    }

    private void wakeUp() {
        // Sent as a system broadcast, not a local one.
        context.sendBroadcast(new Intent("VoiceSenseUevent"));
        shadowOf(Looper.getMainLooper()).idle();
        // Idled a second time so that anything posted during the first pass also runs before the
        // count is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wakeUpReachesTheSignalListenerUntilGuarded() throws InterruptedException {
        LorroDorManager manager = LorroDorManager.getInstance(context);
        AtomicInteger signals = new AtomicInteger();
        SignalListener listener = signals::incrementAndGet;
        // The listener's Handler runs on the main looper, which wakeUp idles.
        manager.registerListener(listener, new Handler(Looper.getMainLooper()));
        waitUntilRunning(manager);
        assertTrue(String.join("", manager.getStringArray("DebugActiveCatchers")).contains("TormeVanTrigger"));

        wakeUp();
        assertEquals(1, signals.get());

        Bundle guard = new Bundle();
        guard.putBoolean("ParamTormeVanEnableGuard", true);
        // The guard goes to the catcher by its name, as an event from SpeakActionController.
        manager.sendEvent("TormeVanTrigger", "SpeakActionController", guard);
        // Gives the catcher thread one second to take in the guard before the next wake-up;
        // otherwise the count could reach two.
        Thread.sleep(1000);
        wakeUp();
        assertEquals(1, signals.get());
    }
}
