/*
 * Checks that an ALARM_CHANGED broadcast makes the keyguard widget redraw its clock with the next
 * alarm clock's time. A widget is created for the keyguard provider and the gadgets are loaded so
 * their receivers are registered. Then an alarm clock is set for tomorrow at 07:30 and the change
 * is broadcast. ProviderUpdateShadow routes updates addressed to the provider component to each of
 * its widget ids, so the views pushed on the alarm change land on the widget the test reads back.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Calendar;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.widget.GripSupporterAppWidgetProviderKeyguard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * While the keyguard widget shows the clock, a change of the alarms redraws it with the next
 * alarm clock's time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClockReceiverTest.ProviderUpdateShadow.class)
public class ClockReceiverTest {

    /** Robolectric's shadow leaves out the update by provider; Android sends the views to each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdateShadow extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // getAppWidgetIds returns the ids made through createWidget for this provider, so here
            // the update reaches the single widget created in the test.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    @Test
    public void alarmChangeShowsTheNextAlarmOnTheWidget() {
        Context context = RuntimeEnvironment.getApplication();
        // The model is set first so it is already in place when the widget is created and the
        // manager loads its gadgets.
        ShadowBuild.setModel("SH-03G");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(GripSupporterAppWidgetProviderKeyguard.class, R.layout.appwidget_gadget_keyguard_lite);
        OneTopicGadgetManager.create(context).loadGadgets();

        Calendar alarm = Calendar.getInstance();
        // Tomorrow at 07:30 keeps the alarm in the future whatever time the test runs, and gives a
        // fixed text to look for.
        alarm.add(Calendar.DATE, 1);
        alarm.set(Calendar.HOUR_OF_DAY, 7);
        alarm.set(Calendar.MINUTE, 30);
        // getBroadcast needs an explicit mutability flag on recent Android versions.
        context.getSystemService(AlarmManager.class).setAlarmClock(new AlarmManager.AlarmClockInfo(alarm.getTimeInMillis(), null),
                PendingIntent.getBroadcast(context, 0, new Intent("alarm"), PendingIntent.FLAG_IMMUTABLE));
        context.sendBroadcast(new Intent("android.intent.action.ALARM_CHANGED"));
        // Half a second of main-looper time lets the receiver and any redraw it posts run before
        // the widget is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView next = widgets.getViewFor(id).findViewById(R.id.nextalarm_time);
        // The failure message shows the view that was found, or null, so a missing view and a
        // wrong time can be told apart.
        assertTrue(String.valueOf(next), next != null && next.getText().toString().contains("07:30"));
    }
}
