/*
 * Types an interest into one slot of UserInterestsSettingActivity, takes the activity through
 * pause, stop and destroy, and then checks both InterestsStore and a second build of the screen.
 * The field helper finds a slot by walking the view tree down from the content container, so the
 * test depends on that layout.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import android.view.ViewGroup;
import android.widget.EditText;

import app.settings.InterestsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UserInterestsSettingActivityTest {

    /** What is typed into a slot is stored when the screen is left, and shown when it opens again. */
    @Test
    public void typedInterestIsStoredAndShownAgain() {
        // SharedDataProvider trusts a debuggable build; the release key is not at hand here.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ActivityController<UserInterestsSettingActivity> controller =
                Robolectric.buildActivity(UserInterestsSettingActivity.class).setup();
        UserInterestsSettingActivity activity = controller.get();
        // The spaces around the text show that the stored value is trimmed: " サッカー " must come
        // back as "サッカー".
        field(activity, 2).setText(" サッカー ");
        // The value is expected in the store once the screen has been left, which these lifecycle
        // steps simulate.
        controller.pause().stop().destroy();

        assertEquals("サッカー", new InterestsStore(activity).getInterest(2));
        UserInterestsSettingActivity again =
                Robolectric.buildActivity(UserInterestsSettingActivity.class).setup().get();
        assertEquals("サッカー", field(again, 2).getText().toString());
        // Slot 0 was never typed into and reads back as empty.
        assertEquals("", field(again, 0).getText().toString());
    }

    /**
     * Assumes the content holds a scroll view whose first child is the list of fields, with slot n
     * as child n. Any change to that nesting breaks the casts.
     */
    private static EditText field(UserInterestsSettingActivity activity, int slot) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup scroll = (ViewGroup) content.getChildAt(0);
        ViewGroup list = (ViewGroup) scroll.getChildAt(0);
        return (EditText) list.getChildAt(slot);
    }
}
