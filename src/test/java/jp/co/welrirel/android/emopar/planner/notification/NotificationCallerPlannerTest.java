package jp.co.welrirel.android.emopar.planner.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * A new mail notification, with a missed call still listed, sets the notification planner's
 * five-minute alarm; when it rings the planner asks to speak. A removed notification sets none,
 * and once the planner is stopped its no-op alarm sets none either.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCallerPlannerTest {

    private static final String ALARM = "jp.co.welrirel.android.emopar.planner.notification.ACTION_ON_TIME";

    private static Bundle notification(String packageName, String title, boolean posted) {
        Bundle bundle = new Bundle();
        bundle.putString("key_package_name", packageName);
        bundle.putString("key_title", title);
        bundle.putBoolean("key_is_posted", posted);
        return bundle;
    }

    /** The notification catcher's bundle: the new notification first, then those still shown. */
    private static Bundle notifications(Bundle... list) {
        ArrayList<Bundle> notifications = new ArrayList<>();
        for (Bundle bundle : list) {
            notifications.add(bundle);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("key_notifications_list", notifications);
        return bundle;
    }

    @Test
    public void newMailRingsTheSpeakAlarm() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        NotificationCallerPlanner planner = starter.start(NotificationCallerPlanner.class);
        Bundle missedCall = notification("com.android.dialer", "不在着信", true);

        planner.onBundleReceived(notifications(notification("com.google.android.gm", "mail", false), missedCall));
        assertNull(starter.alarm(ALARM));

        planner.onBundleReceived(notifications(notification("com.google.android.gm", "mail", true), missedCall));
        assertEquals("不在着信", AppPreferences.getInstance().getString("KeyNotificationOfEachApp"));
        long now = System.currentTimeMillis();
        long at = starter.alarm(ALARM).getTriggerAtMs();
        assertEquals(now + 300_000L, at, 5_000L);

        starter.fire(ALARM);
        assertEquals(SpeechPriority.HIGH, planner.getPriority());
        assertEquals(75, planner.getPriorityValue());

        // stopped, the planner keeps a no-op alarm: a late bundle sets nothing
        starter.manager.stopAndUnregisterAll();
        planner.onBundleReceived(notifications(notification("com.google.android.gm", "mail", true), missedCall));
        assertNull(starter.alarm(ALARM));
        starter.manager.destroy();
    }
}
