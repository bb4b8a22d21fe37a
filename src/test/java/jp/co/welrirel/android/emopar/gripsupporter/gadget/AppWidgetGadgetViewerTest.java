package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;

import java.util.function.BooleanSupplier;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.widget.GripSupporterAppWidgetProviderKeyguard;

import settings.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * On a model with the keyguard widget, the gadget manager attaches the widget viewer: disabled it
 * keeps the clock's receiver, enabled with a gadget it takes the gadget's actions and the screen
 * events to the manager, and the provider's last widget removed detaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetGadgetViewerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The gadget manager answers the viewers on its own "GadgetThread".
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void widgetShowsTheGadgetAndForwardsItsActions() throws InterruptedException {
        ShadowBuild.setModel("SH-03G");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        widgets.createWidget(GripSupporterAppWidgetProviderKeyguard.class, R.layout.appwidget_gadget_keyguard_lite);
        // The system tells the provider that its first widget was placed.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                .setComponent(new ComponentName(context, GripSupporterAppWidgetProviderKeyguard.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.getInstance().getBoolean("key_appwidget_enable"));

        GadgetManager manager = OneTopicGadgetManager.create(context);
        manager.loadGadgets();
        // The widget viewer starts disabled: the clock keeps the widget, refreshed on alarm changes.
        Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
        Intent nextGadget = new Intent("jp.co.welrirel.android.gripsupporeter.intent.action.request_next_gadget");
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(alarmChanged));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(nextGadget));

        // Enabled with a gadget to show, the gadget takes over from the clock.
        manager.setAppWidgetEnabled(true);
        manager.onPlanUpdate(true);
        assertEquals("InternalDiskUsage", AppPreferences.getInstance().getString("KeyGadgetInfoName"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(alarmChanged));

        // Screen on starts the display; the next-gadget button is a user action, after which
        // nothing more is shown on its own.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("jp.co.welrirel.android.emopa.action.local.SCREEN_ON"));
        await(manager::canShow);
        assertTrue(manager.canShow());
        context.sendBroadcast(nextGadget);
        await(() -> !manager.canShow());
        assertFalse(manager.canShow());

        // The last widget removed: the widget viewer goes and stops listening.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(context, GripSupporterAppWidgetProviderKeyguard.class)));
        await(() -> !shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(nextGadget));
        assertFalse(AppPreferences.getInstance().getBoolean("key_appwidget_enable"));
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(nextGadget));
    }
}
