/*
 * Starts one catcher at a time through CatcherManager and drives it with system or local
 * broadcasts, sticky battery states and fired AlarmManager alarms. It then checks the event
 * bundles its listener collected or the alarms it left scheduled. start registers the listener and
 * waits for the catcher to appear in the debug list. send, fire and battery each idle the main
 * looper afterwards, so receivers and main-looper posts have run before the assertions. The events
 * list grows in arrival order, so assertions index it by position.
 */
package jp.co.welrirel.android.environment.catcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.device2.CatcherManager;
import app.environment.listener.NamedBundleListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Each catcher's receiver, registered when a listener asks CatcherManager for the catcher's
 * events, turns the broadcast it listens for into the catcher's event (or its alarm).
 */
@RunWith(RobolectricTestRunner.class)
public class CatcherReceiversTest {
    /**
     * Robolectric's application; broadcasts, the alarm service and the content providers all go
     * through it.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener in start. A null bundle is stored as an empty one, so each event
     * still adds exactly one entry and counts stay exact.
     */
    private final List<Bundle> events = new ArrayList<>();

    /** Registers for the catcher's events as the planners do; the catcher starts on its thread. */
    private CatcherManager start(String catcher) throws InterruptedException {
        CatcherManager manager = new CatcherManager(context);
        NamedBundleListener listener = (name, bundle) -> events.add(bundle == null ? new Bundle() : bundle);
        // The listener is handed over here together with a main-looper Handler, and the loop below
        // waits for the catcher to start after this call. The tests idle the main looper so
        // anything posted to that Handler runs.
        manager.unregisterCatcher(catcher, listener, new Handler(Looper.getMainLooper()));
        // Polls at most 100 × 20 ms, about two seconds, because the catcher starts on its own
        // thread. The check is a substring match on the joined names, so any listed name that
        // contains the catcher's name also ends the wait.
        for (int i = 0; i < 100 && !String.join("", manager.getStringArray("DebugActiveCatchers")).contains(catcher); i++) {
            Thread.sleep(20);
        }
        // Fails the test when the catcher did not appear within the wait.
        assertTrue(String.join("", manager.getStringArray("DebugActiveCatchers")).contains(catcher));
        return manager;
    }

    private void send(Intent intent, boolean local) {
        if (local) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else {
            context.sendBroadcast(intent);
        }
        // Idling runs the receivers' onReceive and whatever they posted to the main looper, so
        // callers can assert as soon as send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clockAppsAlarmReachesTheAlarmCatcherThroughGmsAlarmReceiver() throws Exception {
        // Granted before start, so the app already holds the clock's alert permission when the
        // catcher's receiver is in place.
        shadowOf(context).grantPermissions("com.google.android.deskclock.permission.RECEIVE_ALERT_BROADCASTS");
        start("Alarm");
        send(new Intent("com.google.android.deskclock.action.ALARM_ALERT"), false);
        assertEquals(1, events.size());
        // The default of -1 tells a missing key apart from the 0 that the catcher must put there.
        assertEquals(0, events.get(0).getInt("ALARM_KEY_TRIGGER", -1));
    }

    @Test
    public void notificationChangeIsForwardedWithItsBundle() throws Exception {
        start("NotificationCaller");
        Bundle posted = new Bundle();
        posted.putString("key", "mail");
        // Sent locally. The whole extra bundle comes back as the event, so its "key" entry is read
        // straight from the event.
        send(new Intent("jp.co.welrirel.android.emopar.planner.notification.ACTION_POST_NOTIFICATION")
                .putExtra("extra_notifications_bundle", posted), true);
        assertEquals(1, events.size());
        assertEquals("mail", events.get(0).getString("key"));
    }

    @Test
    public void weightChangeGivesItsInputPathOrMinusOne() throws Exception {
        start("WeightScaleManualTrigger");
        send(new Intent("jp.co.welrirel.android.karadamate.ACTION_WEIGHT_CHANGED").putExtra("InputPath", 2), false);
        // This broadcast has no InputPath extra, so the second event carries -1 in its place.
        send(new Intent("jp.co.welrirel.android.karadamate.ACTION_WEIGHT_CHANGED"), false);
        assertEquals(2, events.size());
        assertEquals(2, events.get(0).getInt("InputPath"));
        assertEquals(-1, events.get(1).getInt("InputPath"));
    }

    @Test
    public void repeaterHandsThePedometerAppsBroadcastOnLocally() throws Exception {
        start("BroadcastRepeater");
        List<String> got = new ArrayList<>();
        // Registered before the system broadcast is sent, so it catches the copy that the repeater
        // sends under the local pedometer action.
        LocalBroadcastManager.getInstance(context).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context c, Intent intent) {
                got.add(intent.getAction());
            }
        }, new android.content.IntentFilter("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START"));
        send(new Intent("jp.co.welrirel.android.pedometer.ACTION_START"), false);
        assertEquals(1, got.size());
    }

    @Test
    public void pedometerStartAndStopSetAndCancelTheDailySaveAlarm() throws Exception {
        start("Pedometer");
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // STOP with nothing scheduled leaves the schedule empty. START then schedules one
        // RTC_WAKEUP alarm, and the second STOP cancels it.
        send(new Intent("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP"), true);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        send(new Intent("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START"), true);
        assertEquals(AlarmManager.RTC_WAKEUP, shadowOf(alarms).peekNextScheduledAlarm().getType());
        send(new Intent("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP"), true);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    private List<String> alarmActions() {
        List<String> actions = new ArrayList<>();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Lists actions in the shadow's schedule order with the photo prefix cut off; for example,
        // the prefix plus COLLECT_PHOTO becomes COLLECT_PHOTO.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction().replace(PHOTOPA, ""));
        }
        return actions;
    }

    /** AlarmManager sends the alarm's broadcast and drops it from its schedule. */
    private void fire(String action) {
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // Compares against the full prefixed action, so only the alarms of that one state are
            // fired.
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(PHOTOPA + action)) {
                shadowOf(alarms).fireAlarm(alarm);
            }
        }
        // Lets the receiver of the fired alarm's broadcast run before the caller reads the new
        // schedule.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void battery(int level, int status) {
        // Sent as sticky, so a receiver registered later for battery changes still gets the last
        // level and status.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final String PHOTOPA = "jp.co.welrirel.android.environment.catcher.photopa.";

    /** The photo catcher's states, each moved on by its own receiver, back to the nightly collect. */
    @Test
    public void photoCatcherWalksItsStatesFromCollectThroughChargingToDetection() throws Exception {
        // The shared-data provider trusts a debuggable build; the release key is not here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Set before start, so the catcher finds a discharging level of 30 when it begins.
        battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
        start("Photopa");
        // A further idle lets the catcher's first event reach the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, events.size());
        assertEquals(List.of("COLLECT_PHOTO"), alarmActions());

        // Firing the collect alarm replaces it with TIME_UP. Firing TIME_UP reports a second event
        // and leaves TIME_UP scheduled again.
        fire("COLLECT_PHOTO");
        assertEquals(List.of("TIME_UP"), alarmActions());
        fire("TIME_UP");
        assertEquals(2, events.size());
        assertEquals(List.of("TIME_UP"), alarmActions());

        // Screen off while discharging changes nothing. Once the battery reads charging, the same
        // broadcast adds DETECT_OBJECT2 to the schedule.
        send(new Intent("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"), true);
        assertEquals(List.of("TIME_UP"), alarmActions());
        battery(30, BatteryManager.BATTERY_STATUS_CHARGING);
        send(new Intent("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"), true);
        assertTrue(alarmActions().contains("DETECT_OBJECT2"));

        // Firing the detection alarm leaves only TIME_UP; the battery is then raised to 80 while
        // charging.
        fire("DETECT_OBJECT2");
        assertEquals(List.of("TIME_UP"), alarmActions());
        battery(80, BatteryManager.BATTERY_STATUS_CHARGING);
        // The session's detection thread finds no photo, goes back to the collect state and reports.
        for (int i = 0; i < 100 && events.size() < 3; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("COLLECT_PHOTO"), alarmActions());
        assertEquals(3, events.size());
    }
}
