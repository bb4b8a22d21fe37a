/*
 * Builds the standalone settings screens one per test with Robolectric and checks what each shows
 * and what its buttons start, record or open. A @Before step marks the package debuggable for
 * every test; tests that depend on permissions, connectivity, installed packages or content rows
 * set those on the shadows or through the resolver before building the activity. Dialog fragments
 * are committed asynchronously, so most tests idle the main looper before looking a fragment up by
 * tag. Stored state is read back through the default shared preferences, a content provider row or
 * static helpers on the activity, so a test checks what a screen wrote as well as what it shows.
 */
package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.update.KikipaMigrationActivity;
import jp.co.welrirel.android.emopar.startup.storedemo.StoreDemoActivity;
import jp.co.welrirel.android.emopar.startup.storedemo.TryActivity;
import jp.co.welrirel.android.environment.db.contact.DbVersion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens that stand alone: each opens with its views and its buttons do what the code says. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void trustTheDebugBuild() {
        // The providers trust a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * Reads the background-permission stage the screens record in the default preferences; 0 means
     * no stage has been written yet.
     */
    private int backgroundStage() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("preference_background_permission", 0);
    }

    @Test
    public void backgroundExplanationRecordsItsStagesAndSkipCloses() {
        // Building the explanation alone records stage 1; the skip button then moves it to 2 and
        // closes the screen.
        ExplainBackgroundActivity explain = Robolectric.buildActivity(ExplainBackgroundActivity.class).setup().get();
        assertEquals(1, backgroundStage());
        explain.findViewById(R.id.permission_skip_button).performClick();
        assertEquals(2, backgroundStage());
        assertTrue(explain.isFinishing());

        // Allow while the platform gives no rationale: the settings dialog instead of a request.
        StartupExplainBackgroundActivity startup = Robolectric.buildActivity(StartupExplainBackgroundActivity.class).setup().get();
        // Robolectric's activity shadow reports no rationale unless a test sets one, so Allow
        // takes the settings-dialog path and the stage goes from 2 straight to 4.
        startup.findViewById(R.id.buttonAllowBackgroundLocation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, backgroundStage());
        assertNotNull(startup.getSupportFragmentManager().findFragmentByTag("permissionNotGrantedDialog"));
    }

    @Test
    public void emoLogPartnerDisplayIsOnlySetThroughTheConfirmation() {
        SettingEmoLogActivity activity = Robolectric.buildActivity(SettingEmoLogActivity.class).setup().get();
        SettingEmoLogActivity.EmoLogFragment fragment = (SettingEmoLogActivity.EmoLogFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Spaces are removed before comparing, so the check holds however the summary spaces the
        // ID label and its value.
        assertEquals("ID:未設定", fragment.findPreference("preference_emopa_id").getSummary().toString().replace(" ", ""));
        TwoStatePreference partner = fragment.findPreference("preference_emolog_partner_display");

        // callChangeListener returns the listener's verdict; false means the switch does not take
        // the new value now and waits for the confirmation dialog.
        assertFalse(partner.callChangeListener(true));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EmoLogPartnerDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only after the confirmation is the switch checked and the value stored true in the
        // default preferences.
        assertTrue(partner.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_emolog_partner_display", false));
    }

    @Test
    public void notesAndHowtoScreensShowTheirTextAndClose() {
        // The contents-provider notes screen shows the contents_provider_explanation string in its
        // dialog_message view.
        Activity provider = Robolectric.buildActivity(SettingAttentionContentsProvider.class).setup().get();
        assertEquals(app.getString(R.string.contents_provider_explanation),
                ((TextView) provider.findViewById(R.id.dialog_message)).getText().toString());

        Activity howto = Robolectric.buildActivity(SettingApplianceHowtoActivity.class).setup().get();
        howto.findViewById(R.id.complete_button).performClick();
        assertTrue(howto.isFinishing());

        // This screen uses the platform fragment manager, not the support one, so its content
        // fragment is looked up through getFragmentManager() after idling.
        Activity voicetext = Robolectric.buildActivity(SettingAttentionVoicetext.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(voicetext.getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void notesScreenShowsTheDataMonthAndFirmware() {
        // Only year, month and day are set; the time of day stays at the current time, which does
        // not affect the year and month the summary shows.
        Calendar march = Calendar.getInstance();
        march.set(2026, Calendar.MARCH, 10);
        ContentValues row = new ContentValues();
        row.put("COMPANYID", "1");
        row.put("VERSION", 1);
        // The timestamp is stored as epoch milliseconds in a string column, and the summary is
        // expected to name the row's year and month.
        row.put("TIMESTAMP", String.valueOf(march.getTimeInMillis()));
        // Inserting through the content resolver makes the row visible to the screen's own query
        // of the DbVersion URI.
        app.getContentResolver().insert(DbVersion.getUri(app), row);

        SettingAttention activity = Robolectric.buildActivity(SettingAttention.class).setup().get();
        SettingAttention.AttentionFragment fragment = (SettingAttention.AttentionFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("2026年3月のデータです", fragment.findPreference("setting_update_info_list").getSummary().toString());
        assertEquals("1.0.0", fragment.findPreference("setting_attention_appliance_firmware_version").getSummary().toString());
    }

    @Test
    public void homeConfirmationOfflineWarnsThatNoPlaceIsChosenAndStaysOpen() {
        // Fine and background location are both granted here, unlike the online test below, which
        // grants fine location only.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Offline the map page shows its network message and no map (the map needs Play services).
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network info, the page shows home_map_errmsg and hides the left button.
        HomeConfirmActivity activity = Robolectric.buildActivity(HomeConfirmActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.label_setting_pref_of_home), activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_map_errmsg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.leftButton).getVisibility());

        // Pressing the center button with no place chosen puts a dialog into the HomeFragment's
        // child fragment manager, not the activity's, and the activity keeps running.
        activity.findViewById(R.id.centerButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment home = activity.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        assertNotNull(home.getChildFragmentManager().findFragmentByTag("alertDialogTag"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void homeConfirmationOnlineShowsTheMapsOwnMessageWithoutPlayServices() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Online the map page asks Play services, which read their version from the manifest; this
        // device has none, so the map shows its own message in place of the map.
        HomeConfirmActivity activity = Robolectric.buildActivity(HomeConfirmActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Online, the network message stays hidden and the map container holds the Play services
        // text instead.
        assertEquals(View.GONE, activity.findViewById(R.id.home_map_errmsg).getVisibility());
        ArrayList<View> message = new ArrayList<>();
        // The expected text is Play services' unsupported-device string formatted with the app
        // name; exactly one view under home_map_map must hold it.
        activity.findViewById(R.id.home_map_map).findViewsWithText(message, app.getString(
                com.google.android.gms.base.R.string.common_google_play_services_unsupported_text,
                app.getString(R.string.app_name)), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, message.size());
        // The center button reads pref_set in this state.
        assertEquals(app.getString(R.string.pref_set), ((TextView) activity.findViewById(R.id.centerButton)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void kikipaMigrationRecordsItsGuideAndOpensTheVoiceActionSettings() {
        // Clearing first makes the guide pending, so the test can see that building the activity
        // alone marks it shown.
        KikipaMigrationActivity.clearDescriptionShown(app);
        assertTrue(KikipaMigrationActivity.Companion.isDescriptionPending(app));
        KikipaMigrationActivity activity = Robolectric.buildActivity(KikipaMigrationActivity.class).setup().get();
        assertFalse(KikipaMigrationActivity.Companion.isDescriptionPending(app));
        // The settings button opens the voice action screen and closes the migration guide in the
        // same step.
        activity.findViewById(R.id.button_gotosetting).performClick();
        assertEquals(SettingVoiceActionActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void basicSettingsDropTheLiveEffectAndOpenTheVolumeDialog() {
        SettingBasicActivity activity = Robolectric.buildActivity(SettingBasicActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.basic_settings), activity.getTitle().toString());
        PreferenceFragmentCompat list = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The live effect entry is removed from this list, so findPreference returns null for its
        // key.
        assertNull(list.findPreference("preference_live_effect_mode"));
        // The lockscreen summary reads the off text in a fresh install.
        assertEquals(app.getString(R.string.setting_lockscreen_summary_off),
                list.findPreference("preference_emopa_lockscreen_visible").getSummary().toString());

        // The volume dialog is a fragment tagged with the VolumeDialogPreference class name,
        // looked up on the activity's fragment manager after idling.
        list.findPreference("preference_emopa_volume").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag("jp.co.welrirel.android.emopar.preference.VolumeDialogPreference"));
    }

    @Test
    public void emoMemoSettingsAskForTheCalendarAndMicrophoneAndFollowTheSwitch() {
        SettingEmomemoActivity activity = Robolectric.buildActivity(SettingEmomemoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat list = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // The permission request dialog lives in the list fragment's child manager, unlike the
        // calendar dialog below, which is on the activity's manager.
        assertNotNull(list.getChildFragmentManager().findFragmentByTag("permission_request_dialog"));

        // The calendar storage is turned off on this phone.
        PackageInfo calendarStorage = new PackageInfo();
        // Installs the calendar provider package with enabled false before the switch is touched,
        // so the screen sees it disabled when the switch changes.
        calendarStorage.packageName = "com.android.providers.calendar";
        calendarStorage.applicationInfo = new ApplicationInfo();
        calendarStorage.applicationInfo.packageName = calendarStorage.packageName;
        calendarStorage.applicationInfo.enabled = false;
        shadowOf(app.getPackageManager()).installPackage(calendarStorage);
        Preference calendar = list.findPreference("preference_emomemo_calendar");
        // The calendar entry starts disabled; the screen-on switch's listener accepts true, and
        // after idling the entry is enabled.
        assertFalse(calendar.isEnabled());
        assertTrue(list.findPreference("preference_emomemo_screen_on").callChangeListener(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calendar.isEnabled());
        // No calendar app here: the dialog that leads to its settings.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("dialogCalendarDisable"));
    }

    @Test
    public void voiceActionListsTheRepliesAsksForTheMicrophoneAndTriesTheDemo() {
        SettingVoiceActionActivity activity = Robolectric.buildActivity(SettingVoiceActionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The title is read from the support action bar rather than from the activity.
        assertEquals(app.getString(R.string.voice_answer), activity.getSupportActionBar().getTitle().toString());
        LinearLayout items = activity.findViewById(R.id.item_linear_layout);
        String[] titles = app.getResources().getStringArray(R.array.voice_action_item);
        // The last child must carry the last title of voice_action_item, so the list runs to the
        // end of that array.
        View last = items.getChildAt(items.getChildCount() - 1);
        assertEquals(titles[titles.length - 1], ((TextView) last.findViewById(R.id.item_title)).getText().toString());
        // The microphone request dialog is up as soon as setup completes.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("REQUEST_MIC_PERMISSION"));

        activity.findViewById(R.id.button_try).performClick();
        Intent demo = shadowOf(activity).getNextStartedActivity();
        assertEquals(TryActivity.class.getName(), demo.getComponent().getClassName());
        // The default of 0 fails the check when the extra is missing, so the demo intent must
        // carry the search action's id.
        assertEquals(R.id.action_search_intent, demo.getIntExtra(StoreDemoActivity.EXTRA_DEMO_ID, 0));
    }
}
