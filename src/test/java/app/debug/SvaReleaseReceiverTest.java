/*
 * Sends an explicit broadcast to SvaReleaseReceiver while both wake-up preferences are on. It then
 * checks that the tormevan preference is turned off and notification 257 is posted. A second
 * broadcast, sent when that preference is already off, must post nothing.
 */
package app.debug;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The SVA release switches voice wake-up off and says so in the notification, once. */
@RunWith(RobolectricTestRunner.class)
public class SvaReleaseReceiverTest {

    @Test
    public void switchesWakeUpOffAndNotifies() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes at once, so both values are true before the receiver reads them.
        prefs.edit().putBoolean("preference_emopar_enable", true).putBoolean("preference_tormevan_on", true).commit();
        NotificationManager nm = app.getSystemService(NotificationManager.class);

        // The intent names the receiver's class, so it is delivered without any action string.
        Intent release = new Intent().setClassName(app, SvaReleaseReceiver.class.getName());
        app.sendBroadcast(release);
        // Broadcasts are delivered on the main looper, so it is idled before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("preference_tormevan_on", true));
        assertNotNull(shadowOf(nm).getNotification(257));

        // Clearing all notifications means the size check below sees only what the second
        // broadcast posts.
        nm.cancelAll();
        app.sendBroadcast(release);
        shadowOf(Looper.getMainLooper()).idle();
        // With wake-up already off, the second broadcast leaves no notification.
        assertEquals(0, shadowOf(nm).size());
    }
}
