/*
 * Starts NotificationTrigger as a Robolectric service with one active mail notification, calls its
 * listener callbacks directly and collects whatever arrives locally under the post action.
 * runTrigger advances the trigger's own looper past its delay and then the main looper, so each
 * test checks only what was delivered after both. The two tests differ in whether
 * onListenerConnected is called before the post.
 */
package jp.co.welrirel.android.environment.catcher.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Posted notifications reach the app as one local broadcast a second later, carrying the changed
 * notification and the active ones; nothing is sent before the listener is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTriggerTest {

    /**
     * The local action the trigger broadcasts on; the receiver in setUp listens for this action
     * only.
     */
    private static final String POSTED =
            "jp.co.welrirel.android.emopar.planner.notification.ACTION_POST_NOTIFICATION";

    private final List<Intent> received = new ArrayList<>();
    private NotificationTrigger trigger;
    private StatusBarNotification mail;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        // Registered before the service is built, so no broadcast from it can be missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(POSTED));
        trigger = Robolectric.buildService(NotificationTrigger.class).create().get();
        Notification notification = new Notification.Builder(context, "mail")
                .setContentTitle("新着メール").setContentText("本文").build();
        // The shadow gives the service one active notification from the mail package.
        shadowOf(trigger).addActiveNotification("com.example.mail", 1, notification);
        // Taken from the service itself, so the posted notification is the same one the service
        // lists as active.
        mail = trigger.getActiveNotifications()[0];
    }

    @Test
    public void postsAreSentOnceWithTheActiveNotifications() {
        trigger.onListenerConnected();
        // Two posts within the delay still produce one broadcast.
        trigger.onNotificationPosted(mail);
        trigger.onNotificationPosted(mail);
        runTrigger();

        assertEquals(1, received.size());
        Bundle notifications = received.get(0).getBundleExtra("extra_notifications_bundle");
        @SuppressWarnings("unchecked")
        ArrayList<Bundle> list =
                (ArrayList<Bundle>) notifications.getSerializable("key_notifications_list");
        // Two entries: first the posted notification, flagged with key_is_posted, then the active
        // list's entry that carries the title.
        assertEquals(2, list.size());
        assertTrue(list.get(0).getBoolean("key_is_posted"));
        assertEquals("com.example.mail", list.get(0).getString("key_package_name"));
        assertEquals("新着メール", list.get(1).getString("key_title"));
    }

    @Test
    public void nothingIsSentBeforeTheListenerIsConnected() {
        trigger.onNotificationPosted(mail);
        runTrigger();

        assertEquals(0, received.size());
    }

    /** Lets the trigger's own thread pass its one-second delay, then delivers on the main thread. */
    private void runTrigger() {
        // Finds the trigger's looper by its thread name and idles it for two seconds, longer than
        // its one-second delay.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("NotificationTrigger".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofSeconds(2));
            }
        }
        // The broadcast itself is delivered on the main looper, so that looper is idled last.
        ShadowLooper.idleMainLooper();
    }
}
