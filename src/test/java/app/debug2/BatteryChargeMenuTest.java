/*
 * Registers a Battery listener on the LorroDorManager singleton and waits until the manager lists
 * Battery among its active debug catchers. It then picks item 1 of BatteryChargeMenu's dialog.
 * Exactly one event must arrive, with event_type 2 and battery level 80. The event must not have
 * arrived after 4 s of looper time, and must have arrived after one more second.
 */
package app.debug2;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.device2.LorroDorManager;
import app.environment.listener.NamedBundleListener;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryChargeMenuTest {

    @Test
    public void chargeItemSendsTheDebugEventToTheBatteryListeners() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LorroDorManager manager = LorroDorManager.getInstance(activity);
        List<Bundle> events = Collections.synchronizedList(new ArrayList<>());
        NamedBundleListener listener = (name, message) -> events.add(message);
        manager.registerListenerTypes(Collections.singletonList("Battery"), listener, new Handler(Looper.getMainLooper()));
        // Registration completes asynchronously. The loop polls up to 100 × 20 ms = 2 s until
        // DebugActiveCatchers names Battery, and it carries on even if Battery never appears.
        for (int i = 0; i < 100
                && !String.join("", manager.getStringArray("DebugActiveCatchers")).contains("Battery"); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Drops any events produced during registration, so only the menu's event is counted.
        events.clear();

        new BatteryChargeMenu(activity).showDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        // Looper time is advanced by 4 s, and no event may have arrived yet, so the menu's event
        // is delayed by more than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the fifth second, delivery may still take a hop, so the loop polls up to 50 × 20
        // ms and idles the looper each time so that the handler runs.
        for (int i = 0; i < 50 && events.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, events.size());
        assertEquals(2, events.get(0).getInt("event_type"));
        assertEquals(80, events.get(0).getInt("keyBatteryLevel"));
    }
}
