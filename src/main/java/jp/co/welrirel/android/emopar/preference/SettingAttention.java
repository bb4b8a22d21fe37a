/*
 * Shows an information screen with the app version, an appliance firmware version, the database
 * update month and an entry for the voice recognition engine. The preference XML differs between
 * the lite edition and the others. Each entry is filled in, or removed from the screen, depending
 * on edition, Google Play availability and region code.
 */
package jp.co.welrirel.android.emopar.preference;

import app.appliance2.ApplianceUtility;
import app.db.DbVersionTimes;
import app.device.AppThemeKt;
import app.device.VoiceUtility;
import app.dialog2.VoiceRecogDialogFragment;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

import java.util.Calendar;

public class SettingAttention extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.setting_attention); // タイトルバー文字列
        Fragment fragment = new AttentionFragment();
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class AttentionFragment
        extends PreferenceFragmentCompat {

        /**
         * Returns an empty string when no time is stored for "1", that is, when the stored value
         * is 0. Otherwise it formats the year and the month into the resource string.
         * Calendar.MONTH counts from zero, so a stored value of 2 is shown as 3.
         */
        private String buildUpdateText(final Context context) {
            long date = DbVersionTimes.getDbVersionTime(context, "1");
            if (date == 0) {
                return "";
            }

            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date);

            Object[] arg = new Object[] { Integer.valueOf(c.get(Calendar.YEAR)),
                    Integer.valueOf(c.get(Calendar.MONTH) + 1) };
            StringBuilder builder = new StringBuilder(context.getString(
                    R.string.setting_attention_update_info_format, arg));
            return builder.toString();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        /**
         * The dialog's flag is true only when the region code is "FD". Returning false leaves the
         * click to default handling.
         */
        private boolean showVoiceEngineDialog(String code, Preference pref) {
            VoiceRecogDialogFragment.newInstance(
                    TextUtils.equals("FD", code))
                    .show(getChildFragmentManager(), "VoiceRecogEngineDialog");
            return false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            if(EditionUtility.isLiteEdition(getActivity())) {
                addPreferencesFromResource(R.xml.preference_attention_lite);
            } else {
                addPreferencesFromResource(R.xml.preference_attention);
            }

            Activity activity = getActivity();
            PackageManager pm = activity.getPackageManager();
            Preference appVersionPref = getPreferenceScreen().findPreference("setting_attention_emopar_version");
            // If the package lookup fails, the version stays "-" and the stack trace is printed.
            String versionName = "-";
            try {
                PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            appVersionPref.setSummary(versionName);

            // 家電ファームウェアバージョン表示
            Preference applianceVersionPref = getPreferenceScreen().findPreference("setting_attention_appliance_firmware_version");
            // The firmware entry shows a fixed version string only when Google Play is available;
            // otherwise the entry is removed.
            if (ApplianceUtility.isGooglePlayAvailable(
                    getActivity().getApplicationContext())) {
                applianceVersionPref.setSummary("1.0.0");
            } else {
                getPreferenceScreen().removePreference(applianceVersionPref);
            }

            // On the overseas edition the entry is removed from the screen, yet its summary is
            // still set on the removed object below.
            Preference versionPreference = getPreferenceScreen().findPreference("setting_update_info_list");
            if (EditionUtility.isOverseaEdition(getActivity().getApplicationContext())) {
                getPreferenceScreen().removePreference(versionPreference);
            }
            // DB作成年月表示
            versionPreference.setSummary(buildUpdateText(getActivity()));

            // The voice engine entry may be missing from the chosen XML, hence the null check. For
            // region "NR" the entry is removed; otherwise a click opens the engine dialog for that
            // region.
            Preference current = getPreferenceScreen().findPreference("setting_current_voicerecog_engine");
            if (current != null) {
                String region = VoiceUtility.getRegionCode(
                        getActivity().getApplicationContext());
                if (TextUtils.equals("NR", region)) {
                    getPreferenceScreen().removePreference(current);
                } else {
                    current.setOnPreferenceClickListener(preference -> showVoiceEngineDialog(region, preference));
                }
            }
        }
    }
}
