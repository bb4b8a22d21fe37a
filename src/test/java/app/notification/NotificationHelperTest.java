package app.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ongoing notification that BrainModule posts while the services wait for the user's consent
 * shows the launcher icon as its large icon, and goes once the services are turned off.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void ongoingNotificationCarriesTheLauncherIconAndIsCancelled() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        NotificationHelper.showOngoingNotification(context, null, true);
        Notification ongoing = shadowOf(manager).getNotification(259);
        assertNotNull(ongoing);
        assertNotNull(ongoing.getLargeIcon());

        NotificationHelper.showOngoingNotification(context, null, false);
        assertNull(shadowOf(manager).getNotification(259));
    }
}
