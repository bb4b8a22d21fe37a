package jp.co.welrirel.android.emopar.homewidget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.widget.GripSupporterAppWidgetProviderKeyguard;
import jp.co.welrirel.android.emopar.preference.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An update broadcast to the home widget provider redraws all six kinds of placed widget; before
 * the startup is done each greets with the character's line and invites the user to start, and a
 * tap opens the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoparHomeWidgetTest {

    @Test
    public void anUpdateBuildsEachWidgetsViews() {
        Context context = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ShadowAppWidgetManager shadow = shadowOf(manager);
        Class[] providers = {EmoparHomeWidget.class, EmoparHomeSimpleWidget.class, EmoparHomeSimpleLeftWidget.class,
                EmoparHomeSimpleRightWidget.class, EmoparHomeVerticalLeftWidget.class, EmoparHomeVerticalRightWidget.class};
        int[] ids = new int[providers.length];
        for (int i = 0; i < providers.length; i++) {
            // Placed but not yet drawn: only the update below gives them views.
            ids[i] = i + 1;
            shadow.bindAppWidgetId(ids[i], new ComponentName(context, providers[i]));
        }
        // Android hands a broadcast that names its component to that component alone; Robolectric
        // hands it to every receiver whose filter has the action, and the lock-screen widget's
        // provider would then draw its clock over these ids.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver.getBroadcastReceiver() instanceof GripSupporterAppWidgetProviderKeyguard) {
                context.unregisterReceiver(receiver.getBroadcastReceiver());
            }
        }
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, EmoparHomeWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(update);
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < ids.length; i++) {
            View view = shadow.getViewFor(ids[i]);
            TextView status = view.findViewById(R.id.txtStatusEmopar);
            TextView invitation = view.findViewById(R.id.txtMsgNoinit);
            // The status line holds the character's greeting; the invitation shows until the startup is done.
            assertTrue(providers[i].getSimpleName(), status != null && status.length() > 0);
            assertEquals(providers[i].getSimpleName(), View.VISIBLE, invitation.getVisibility());
            assertEquals(context.getString(R.string.home_widget_noinit_message), invitation.getText().toString());
        }
        // A tap on the talk area comes back to the provider, which opens the launcher from the widget.
        shadow.getViewFor(ids[0]).findViewById(R.id.emopar_home_widget_talk_layout).performClick();
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("EXTRA_FROM_WIDGET", false));
    }
}
