package jp.co.welrirel.android.emopar.startup;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.co.welrirel.android.emopar.R;

import static org.junit.Assert.assertEquals;

/**
 * The tutorial that LauncherActivity sends a new user to opens on its first page.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTutorialActivityTest {

    @Test
    public void opensOnTheFirstPage() {
        StartupTutorialActivity activity =
                Robolectric.buildActivity(StartupTutorialActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ViewPager pager = activity.findViewById(R.id.startTutorialViewPager);
        assertEquals(0, pager.getCurrentItem());
        TextView title = pager.findViewById(R.id.fragment_startup_title);
        assertEquals(activity.getString(R.string.startup_tutorial_title_information), title.getText().toString());
    }
}
