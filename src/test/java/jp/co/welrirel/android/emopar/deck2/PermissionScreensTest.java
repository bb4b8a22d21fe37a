/*
 * Robolectric tests that drive the two permission screens through their real lifecycle and check
 * what each leaves behind: a preference key, a fragment found by its tag, a local broadcast, and
 * whether the activity finishes. Each test first sets the state the screen reads, which is a
 * stored flag, a registered dangerous permission or granted permissions, and only then builds the
 * activity, because the activity reads that state during setup. Idling the main looper after setup
 * and after a cancel lets posted fragment transactions and broadcasts run before the assertions.
 */
package jp.co.welrirel.android.emopar.deck2;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PermissionInfo;

import androidx.fragment.app.DialogFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.device.RuntimePermissions;
import app.permission.dialog.NotificationAccessFragment;
import app.permission.dialog.PermissionRationaleFragment;
import jp.co.welrirel.android.emopar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deck's permission screens: the announcement of notification access and the permission request. */
@RunWith(RobolectricTestRunner.class)
public class PermissionScreensTest {

    @Test
    public void skippingTheAnnouncementClearsItsPendingFlag() {
        Context context = RuntimeEnvironment.getApplication();
        // The flag is written before the activity is built. The assertion below uses contains(),
        // so it checks that the key is removed entirely and not merely set to false.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("notification_perm_announce", true).apply();

        NotificationPermAnnounceActivity activity =
                Robolectric.buildActivity(NotificationPermAnnounceActivity.class).setup().get();
        activity.findViewById(R.id.skip_button).performClick();

        assertFalse(PreferenceManager.getDefaultSharedPreferences(context)
                .contains("notification_perm_announce"));
        // Skipping also closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingDangerousPermissionIsAskedFor() {
        // Registering the permission as dangerous in the shadow package manager, without granting
        // it, leaves the activity a permission it still has to request.
        PermissionInfo location = new PermissionInfo();
        location.name = Manifest.permission.ACCESS_FINE_LOCATION;
        location.protectionLevel = PermissionInfo.PROTECTION_DANGEROUS;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPermissionInfo(location);

        PermissionDialogActivity activity =
                Robolectric.buildActivity(PermissionDialogActivity.class).setup().get();
        // The dialog fragment is added by a transaction posted to the main looper, so the looper
        // is idled before the fragment is looked up by its tag.
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getSupportFragmentManager()
                .findFragmentByTag("permission_request_dialog_tag") instanceof PermissionRationaleFragment);
        // The activity stays open while the rationale dialog is showing.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withThePermissionsHeldItAsksForNotificationAccessAndACancelStillAnnounces() {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> received = new ArrayList<>();
        // The receiver is registered before the activity starts, so it catches a broadcast sent
        // during setup or on cancel. The list counts exactly how many broadcasts arrive.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("jp.co.welrirel.android.emopar.action.notify_permission_update"));
        // Granting every permission RuntimePermissions lists as required means the permission
        // request has nothing to ask. The test expects the notification-access dialog in its
        // place.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(RuntimePermissions.getRequiredPermissions(context));

        PermissionDialogActivity activity =
                Robolectric.buildActivity(PermissionDialogActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        DialogFragment access = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("notification_access_request_dialog_tag");
        assertTrue(access instanceof NotificationAccessFragment);

        // The access dialog is cancelled rather than confirmed. The test still expects exactly one
        // update broadcast, and the activity finishing.
        access.getDialog().cancel();
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        assertTrue(activity.isFinishing());
    }
}
