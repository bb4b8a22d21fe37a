package app.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The ongoing notification that BrainModule posts while the services wait for the user's consent
 * shows the launcher icon as its large icon, and goes once the services are turned off. A
 * planner's notification is posted on the app's channel, without which Android shows nothing.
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

    @Test
    public void advertisementNotificationIsPostedOnTheAppsChannel() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        new app.model.NotificationHelper(context).showNotification("Advertisement",
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/")), "エモパーからのお知らせ",
                "お知らせです", "", android.R.drawable.ic_dialog_info);
        Notification posted = shadowOf(manager).getNotification(3);
        assertNotNull(manager.getNotificationChannel(posted.getChannelId()));
    }
}
