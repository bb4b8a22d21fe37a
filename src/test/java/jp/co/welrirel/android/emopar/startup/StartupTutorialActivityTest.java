/*
 * Robolectric tests of the tutorial's first page, taken from the view pager's
 * SparseFragmentAdapter at position 0. The last child of the page's button layout is the button
 * under test. Its effect depends on whether READ_CONTACTS, GET_ACCOUNTS and READ_PHONE_NUMBERS are
 * granted and on the ro.oem.key1 system property. It either shows the permission dialog and stays,
 * starts StartupRestoreActivity, or finishes the tutorial.
 */
package jp.co.welrirel.android.emopar.startup;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemProperties;

import app.setup.SparseFragmentAdapter;
import jp.co.welrirel.android.emopar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tutorial that LauncherActivity sends a new user to opens on its first page, whose button
 * asks for the restore's permissions and then goes on to the restore screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTutorialActivityTest {

    @Test
    public void firstPageAsksForThePermissionsThenGoesOnToTheRestore() {
        StartupTutorialActivity activity =
                Robolectric.buildActivity(StartupTutorialActivity.class).setup().get();
        // Runs posted work so the pager's first fragment has a view before requireView() is
        // called, which would throw otherwise.
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.startTutorialViewPager);
        // The tutorial must open on index 0.
        assertEquals(0, pager.getCurrentItem());
        Fragment first = ((SparseFragmentAdapter) pager.getAdapter()).getItem(0);
        TextView title = first.requireView().findViewById(R.id.fragment_startup_title);
        assertEquals(activity.getString(R.string.startup_tutorial_title_information), title.getText().toString());
        ViewGroup buttons = first.requireView().findViewById(R.id.fragment_startup_button_layout);
        // The button is found by position, as the last child of fragment_startup_button_layout,
        // and its label is checked to confirm it is the access button.
        Button permission = (Button) buttons.getChildAt(buttons.getChildCount() - 1);
        assertEquals(activity.getString(R.string.startup_tutorial_button_permission_checkaccess), permission.getText().toString());

        // Without the permissions the page asks for them and stays.
        permission.performClick();
        // Runs the posted dialog work; the dialog is tagged "permissionRequestDialog" in the
        // page's child fragment manager, and no activity may start yet.
        ShadowLooper.idleMainLooper();
        assertNotNull(first.getChildFragmentManager().findFragmentByTag("permissionRequestDialog"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With all three permissions granted, the same button goes straight on: the restore start
        // is read without idling.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_NUMBERS);
        permission.performClick();
        Intent restore = shadowOf(activity).getNextStartedActivity();
        assertEquals(StartupRestoreActivity.class.getName(), restore.getComponent().getClassName());
    }

    @Test
    public void onAPhoneOfARegionWithoutTheAppTheButtonClosesTheTutorial() {
        // The property is overridden before the activity is built, and the permissions are
        // granted, so only the region decides the button's effect.
        ShadowSystemProperties.override("ro.oem.key1", "Taiwan");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_NUMBERS);
        StartupTutorialActivity activity =
                Robolectric.buildActivity(StartupTutorialActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.startTutorialViewPager);
        Fragment first = ((SparseFragmentAdapter) pager.getAdapter()).getItem(0);
        ViewGroup buttons = first.requireView().findViewById(R.id.fragment_startup_button_layout);

        // Here the button finishes the tutorial and starts nothing.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
