/*
 * Drives EmoparWidgetManager through one full cycle against a single alarm shadow and application.
 * start() with a placed widget arms the download alarm, and a system broadcast of the download
 * action re-arms it. A local update is relayed as ACTION_APPWIDGET_UPDATE aimed at
 * EmoparHomeWidget, and a local disabled broadcast leaves no alarm. Each step reads the state the
 * previous one left, so the order of the steps matters.
 */
package jp.co.welrirel.android.emopar.homewidget;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With a home widget placed, the started manager arms the weather download at once (startup not
 * finished); the alarm downloads and re-arms 12 hours later, a local update redraws the widgets,
 * and disabling the last widget cancels the alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoparWidgetManagerTest {

    /**
     * Sending this action as a plain broadcast acts as the alarm going off, without waiting for
     * its time.
     */
    private static final String DOWNLOAD = "jp.co.welrirel.android.emopar.homewidget.ACTION_DOWNLOAD_ALARM";

    @Test
    public void startedManagerSchedulesTheWeatherDownloadAndRedrawsTheWidgets() {
        Context context = RuntimeEnvironment.getApplication();
        // createWidget binds a new id to EmoparHomeWidget, giving the manager a placed home widget
        // to work for.
        shadowOf(AppWidgetManager.getInstance(context)).createWidget(EmoparHomeWidget.class, R.layout.widget_simple_small_horizontal);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Read before start(), so both checks measure from a time no later than the manager's own:
        // the first alarm must fall under before + 3,600,000 ms, and the re-armed one at or after
        // before + 43,200,000 ms.
        long before = System.currentTimeMillis();

        new EmoparWidgetManager(context).start();
        ShadowLooper.idleMainLooper();
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        assertTrue(first.getTriggerAtMs() < before + TimeUnit.HOURS.toMillis(1));

        context.sendBroadcast(new Intent(DOWNLOAD));
        ShadowLooper.idleMainLooper();
        // The next scheduled alarm now lies 12 hours or more past before, so the near alarm from
        // start() is no longer the next one.
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() >= before + TimeUnit.HOURS.toMillis(12));

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("jp.co.welrirel.android.emopar.homewidget.WIDGET_LOCAL_UPDATE"));
        ShadowLooper.idleMainLooper();
        // The recorded broadcasts also hold the earlier DOWNLOAD intent, so only the last entry is
        // the update the manager sent in answer to the local broadcast.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(EmoparHomeWidget.class.getName(), update.getComponent().getClassName());
        // The local action that caused the redraw travels along in EXTRA_WIDGET_UPDATE_ACTION.
        assertEquals("jp.co.welrirel.android.emopar.homewidget.WIDGET_LOCAL_UPDATE",
                update.getStringExtra("EXTRA_WIDGET_UPDATE_ACTION"));

        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("jp.co.welrirel.android.emopar.homewidget.ACTION_DISABLED_WIDGET"));
        ShadowLooper.idleMainLooper();
        // Null means the shadow holds no alarm at all, so the disabled broadcast cancelled the
        // download alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
