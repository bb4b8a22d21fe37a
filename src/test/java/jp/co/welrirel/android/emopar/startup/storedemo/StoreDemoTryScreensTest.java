/*
 * Robolectric tests of the store demo try activities. Each is built with demoIntent's extras: a
 * fixed clock time, three spoken lines, five gadget views with backgrounds and icons, and a
 * three-step animation sequence. opensOnTheClockAndCloses checks the day and time texts, runs five
 * seconds of looper time and presses close. The @Before step makes binds to
 * StartupEmoparSpeakService connect inside this process. TormeVan is only checked on its clock,
 * and VoiceSearch on its first page and its keep-screen-on flag.
 */
package jp.co.welrirel.android.emopar.startup.storedemo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import app.home.AnimationSequence;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.StringAnimationBuilder.StringAnimationType;
import jp.co.welrirel.android.emopar.startup.StartupEmoparSpeakService;

import static jp.co.welrirel.android.emopar.gripsupporter.gadget.StringAnimationBuilder.StringAnimationType.UP_POPSCALE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The store demos' try screens: each opens on the lock screen's clock at the intent's time, runs
 * its chain to the speaking screen and closes with the close button.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDemoTryScreensTest {
    /**
     * The application context used for the component name, resources and the RemoteViews package.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Before each test, the binder from a created StartupEmoparSpeakService answers bindService
     * for that component, and the gadget viewer action is refused.
     */
    @Before
    public void bindSpeakService() {
        // The gadget viewer is another app's service, not installed here.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(
                "jp.co.welrirel.android.emopa.overlayservice.gadgetviewer.GadgetViewerService");
        ComponentName component = new ComponentName(app, StartupEmoparSpeakService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component,
                Robolectric.buildService(StartupEmoparSpeakService.class).create().get().onBind(new Intent()));
    }

    /**
     * Builds one intent carrying every extra the demo screens read, for the given activity class.
     */
    private Intent demoIntent(Class<? extends Activity> screen) {
        Calendar time = Calendar.getInstance();
        // Only year through minute are set; seconds and milliseconds keep their current values,
        // which the 15:20 check ignores.
        time.set(2026, Calendar.DECEMBER, 15, 15, 20);
        ArrayList<RemoteViews> views = new ArrayList<>();
        ArrayList<String> backgrounds = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        // Five gadget views, backgrounds and icons, appended together so the three lists stay the
        // same length.
        for (int i = 0; i < 5; i++) {
            views.add(new RemoteViews(app.getPackageName(), R.layout.view_lite_gadget));
            backgrounds.add("fullscreen/fullscreen_wallpaper_normal.webp");
            icons.add(R.drawable.emopar_try_voricecolor_icons);
        }
        // Three names and three animation types, one pair per step of the sequence.
        ArrayList<String> names = new ArrayList<>(Arrays.asList("a", "b", "c"));
        ArrayList<StringAnimationType> types = new ArrayList<>(Arrays.asList(UP_POPSCALE, UP_POPSCALE, UP_POPSCALE));
        // The three words are the lines spoken in turn; the first carries a ${UserName}
        // placeholder.
        return new Intent(app, screen)
                .putExtra("extra_chara", 1)
                .putExtra("extra_words", new String[] {"おはよう${UserName}", "覚えたよ", "またね"})
                .putExtra("extra_volume", 3)
                .putExtra("extra_time", time)
                .putExtra("extra_views", views)
                .putExtra("extra_backgrounds", backgrounds)
                .putExtra("extra_icons", icons)
                .putExtra("extra_vivid", new AnimationSequence(1, names, types));
    }

    /**
     * The day and time view ids are passed in because each screen's layout has its own ids.
     */
    private void opensOnTheClockAndCloses(Class<? extends Activity> screen, int dayId, int timeId) {
        Activity activity = Robolectric.buildActivity(screen, demoIntent(screen)).setup().get();
        // The day text must begin with the intent's date and an opening parenthesis; the weekday
        // after it is not checked.
        assertTrue(((TextView) activity.findViewById(dayId)).getText().toString().startsWith("2026年12月15日("));
        assertEquals("15:20", ((TextView) activity.findViewById(timeId)).getText().toString());
        // The opening runs into the speaking screen, whose close button shows a second later.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        activity.findViewById(R.id.close_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emoMemo() {
        opensOnTheClockAndCloses(EmoMemoTryActivity.class, R.id.text_day, R.id.text_time);
    }

    @Test
    public void healthSupport() {
        opensOnTheClockAndCloses(HealthSupportTryActivity.class, R.id.text_day, R.id.text_time);
    }

    @Test
    public void tormeVanOpensOnTheClock() {
        // Its first line, two seconds in, reads the character's files, which this build has not.
        Activity activity = Robolectric.buildActivity(TormeVanTryActivity.class,
                demoIntent(TormeVanTryActivity.class)).setup().get();
        // The looper is not advanced in this test, so the line that starts two seconds in never
        // runs; only the clock text and the visible gadget content are checked.
        assertEquals("15:20", ((TextView) activity.findViewById(R.id.clock_time)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gadget_content).getVisibility());
    }

    @Test
    public void valdeNia() {
        opensOnTheClockAndCloses(ValdeNiaTryActivity.class, R.id.text_day, R.id.text_time);
    }

    @Test
    public void voiceSearchOpensOnItsFirstPageAndKeepsTheScreenOnUntilPaused() {
        // The controller is kept so that pause() can be driven later in the test.
        ActivityController<VoiceSearchTryActivity> controller = Robolectric.buildActivity(
                VoiceSearchTryActivity.class, demoIntent(VoiceSearchTryActivity.class)).setup();
        VoiceSearchTryActivity activity = controller.get();
        // Runs posted work so the pager's first page view exists.
        ShadowLooper.idleMainLooper();
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // The first child of the pager must show the first entry of voice_search_try_pages.
        assertEquals(app.getResources().getStringArray(R.array.voice_search_try_pages)[0],
                ((TextView) pager.getChildAt(0)).getText().toString());
        // While resumed, the window carries FLAG_KEEP_SCREEN_ON.
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Leaving ends the run: the screen may sleep again.
        controller.pause();
        // After pause the same bit must read 0.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
