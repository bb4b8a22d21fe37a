/*
 * Tests the partial permission step of the startup. When fine location and media image permissions
 * are granted and overlays are allowed, the activity finishes with RESULT_OK during setup alone.
 * When nothing is granted, the activity requests permissions; the test answers every request with
 * a denial and expects the permissionNotGrantedDialog fragment instead of finishing.
 */
package jp.co.welrirel.android.emopar.startup;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupPartialPermissionActivityTest {

    @Test
    public void grantedPermissionsAndOverlayEndTheStepWithOk() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES);
        // Overlay permission is part of the condition as well, so the grants alone do not end the
        // step.
        ShadowSettings.setCanDrawOverlays(true);

        StartupPartialPermissionActivity activity =
                Robolectric.buildActivity(StartupPartialPermissionActivity.class).setup().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void aRefusalWithoutRationalePointsToTheAppSettings() {
        StartupPartialPermissionActivity activity =
                Robolectric.buildActivity(StartupPartialPermissionActivity.class).setup().get();
        // Reusing the activity's own requested array keeps the reply in line with what it asked
        // for.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;

        // The test supplies two results, one for each entry it expects in the asked array.
        activity.onRequestPermissionsResult(4096, asked,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The dialog fragment is committed through the looper, so the looper runs before the tag
        // lookup.
        ShadowLooper.idleMainLooper();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("permissionNotGrantedDialog"));
        assertFalse(activity.isFinishing());
    }
}
