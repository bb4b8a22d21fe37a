package app.debug2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.device2.LorroDorManager;
import app.environment.listener.NamedBundleListener;

import static org.junit.Assert.assertEquals;

/** A debug item picked by its title sends its debug event to the catchers' listeners. */
@RunWith(RobolectricTestRunner.class)
public class DebugActionRegistryTest {

    @Test
    public void itemChosenByTitleSendsItsEvent() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        List<String> names = Collections.synchronizedList(new ArrayList<>());
        List<Bundle> bundles = Collections.synchronizedList(new ArrayList<>());
        NamedBundleListener listener = (name, message) -> { names.add(name); bundles.add(message); };
        LorroDorManager manager = LorroDorManager.getInstance(context);
        manager.registerListenerTypes(Collections.singletonList("WiFi"), listener, new Handler(Looper.getMainLooper()));
        for (int i = 0; i < 100
                && !String.join("", manager.getStringArray("DebugActiveCatchers")).contains("WiFi"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        names.clear();
        bundles.clear();

        DebugActionRegistry registry = DebugActionRegistry.create(context, null);
        registry.runAction(registry.getKeyByTitle("Wi-Fi接続"), null);
        registry.runAction("NoSuchItem", null);
        for (int i = 0; i < 50 && names.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Collections.singletonList("WiFi"), names);
        assertEquals(1, bundles.get(0).getInt("event_type"));
    }
}
