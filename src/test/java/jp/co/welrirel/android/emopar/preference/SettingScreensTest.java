package jp.co.welrirel.android.emopar.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import java.util.Calendar;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.DbVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screens that stand alone: each opens with its views and its buttons do what the code says. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private int backgroundStage() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("preference_background_permission", 0);
    }

    @Test
    public void backgroundExplanationRecordsItsStagesAndSkipCloses() {
        ExplainBackgroundActivity explain = Robolectric.buildActivity(ExplainBackgroundActivity.class).setup().get();
        assertEquals(1, backgroundStage());
        explain.findViewById(R.id.permission_skip_button).performClick();
        assertEquals(2, backgroundStage());
        assertTrue(explain.isFinishing());

        // Allow while the platform gives no rationale: the settings dialog instead of a request.
        StartupExplainBackgroundActivity startup = Robolectric.buildActivity(StartupExplainBackgroundActivity.class).setup().get();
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
        assertEquals("ID:未設定", fragment.findPreference("preference_emopa_id").getSummary().toString().replace(" ", ""));
        TwoStatePreference partner = fragment.findPreference("preference_emolog_partner_display");

        assertFalse(partner.callChangeListener(true));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("EmoLogPartnerDialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(partner.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preference_emolog_partner_display", false));
    }

    @Test
    public void notesAndHowtoScreensShowTheirTextAndClose() {
        Activity provider = Robolectric.buildActivity(SettingAttentionContentsProvider.class).setup().get();
        assertEquals(app.getString(R.string.contents_provider_explanation),
                ((TextView) provider.findViewById(R.id.dialog_message)).getText().toString());

        Activity howto = Robolectric.buildActivity(SettingApplianceHowtoActivity.class).setup().get();
        howto.findViewById(R.id.complete_button).performClick();
        assertTrue(howto.isFinishing());

        Activity voicetext = Robolectric.buildActivity(SettingAttentionVoicetext.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(voicetext.getFragmentManager().findFragmentById(android.R.id.content));
    }

    @Test
    public void notesScreenShowsTheDataMonthAndFirmware() {
        // The DB version provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Calendar march = Calendar.getInstance();
        march.set(2026, Calendar.MARCH, 10);
        ContentValues row = new ContentValues();
        row.put("COMPANYID", "1");
        row.put("VERSION", 1);
        row.put("TIMESTAMP", String.valueOf(march.getTimeInMillis()));
        app.getContentResolver().insert(DbVersion.getUri(app), row);

        SettingAttention activity = Robolectric.buildActivity(SettingAttention.class).setup().get();
        SettingAttention.AttentionFragment fragment = (SettingAttention.AttentionFragment)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("2026年3月のデータです", fragment.findPreference("setting_update_info_list").getSummary().toString());
        assertEquals("1.0.0", fragment.findPreference("setting_attention_appliance_firmware_version").getSummary().toString());
    }
}
