/*
 * Hosts the basic settings screen. SettingsFragment inflates the preference XML and then removes
 * entries the device or edition cannot use, dropping the change-detection category when it ends up
 * empty. Checkboxes tied to consents not yet agreed are unchecked and route clicks to a re-consent
 * dialog. Agreeing in that dialog agrees to every consent and rechecks the clicked box. The
 * oscillation toggle is written to both SharedDataStore and the default shared preferences.
 * onResume refreshes the lock-screen entry each time the screen returns.
 */
package jp.co.welrirel.android.emopar.preference;

import app.db.SharedDataStore;

import app.device.AppThemeKt;
import app.device.LockScreenState;
import app.device.LockScreenSupport;
import app.device.TalkStyleSettings;
import app.device.VoiceUtility;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import java.util.List;
import java.util.Set;

import settings.ThemeChangeDialog;

import app.consent.ConsentPreference;
import app.consent.ConsentPreferenceManager;
import app.dialog2.PolicyNoticeDialogFragment;
import app.vellanix.VellaNixDetector;
import app.speech2.SoftVoiceDetector;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.LightDetection;
import jp.co.welrirel.android.environment.db.contact.PutDownOscillation;

public class SettingBasicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.basic_settings);
        // The fragment is added only on first creation; after recreation, the fragment manager
        // restores the existing one, so no duplicate is added.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content,
                            new SettingsFragment()).commit();
        }

        //ActionBarアイコンの設定
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
    }

    /**
     * メニュー項目ボタン選択時処理
     *
     * @param item
     *            メニュー項目
     * @return booleanの値
     */
    public boolean onOptionsItemSelected(final MenuItem item) {

        int itemId = item.getItemId();
        boolean ret = true;

        switch (itemId) {
            // The action-bar home item closes the screen; every other item goes to the default
            // handling.
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements
            Preference.OnPreferenceClickListener,
            PolicyNoticeDialogFragment.PolicyNoticeListener {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Preferenceの作成。
            addPreferencesFromResource(R.xml.preferences_for_setting_basic);

            PreferenceGroup prefScreen = getPreferenceScreen();
            // ソフトボイスに対応していないモデルの場合
            PreferenceGroup changeSpeakCategoryPref = (PreferenceCategory) prefScreen.findPreference("preference_category_speak");
            if (SoftVoiceDetector.isAvailable(getActivity()) == false) {
                Preference pref = prefScreen.findPreference("preference_talk_even_in_soft_voice");
                changeSpeakCategoryPref.removePreference(pref);
            }

            // ボイスデバイスが無い場合
            if (VoiceUtility.hasVoiceDevice(getActivity()) == false) {
                Preference pref = getPreferenceScreen().findPreference("preference_greet_more_talk_dftoff");
                changeSpeakCategoryPref.removePreference(pref);
            }

            // ライブエフェクトモード
            Preference conf_livemode = prefScreen.findPreference("preference_live_effect_mode");
            // The live effect mode item is removed on every device, unlike the conditional items
            // around it.
            changeSpeakCategoryPref.removePreference(conf_livemode);

            // トークスタイルモードがインストールされていない場合
            if (TalkStyleSettings.isPlannerAvailable() == false) {
                Preference conf_talkstyle = prefScreen.findPreference("preference_speak_with_talk_style");
                changeSpeakCategoryPref.removePreference(conf_talkstyle);
            }

            //チェンジ検知カテゴリ
            PreferenceGroup changeDetectionCategoryPref = (PreferenceCategory) getPreferenceScreen().findPreference("preference_category_change_detection");

            //オシレーション検知設定のオシレーションによる発話
            CheckBoxPreference conf_speak_by_oscillation = (CheckBoxPreference) getPreferenceScreen().findPreference("preference_setting_speak_by_oscillation");
            conf_speak_by_oscillation.setDefaultValue(false);

            Context context = getActivity().getApplicationContext();
            boolean isOscilationSupported =
                    jp.co.welrirel.android.environment.db.contact.PutDownOscillation.isOscillationSupported(context);
            // When nothing is stored, the default is the support flag itself. A supported device
            // therefore starts checked, and an unsupported one unchecked.
            boolean storedSettings = SharedDataStore.getBoolean(context,
                    "default_speak_by_oscillation", isOscilationSupported);
            conf_speak_by_oscillation.setChecked(storedSettings);

            //オシレーションに対応していない端末の場合はリストに表示しない
            if(!isOscilationSupported){
                changeDetectionCategoryPref.removePreference(conf_speak_by_oscillation);
                // Writes false so the stored setting stays off on an unsupported device even
                // though its entry is hidden.
                SharedDataStore.putBoolean(context,
                        "default_speak_by_oscillation", false);
            }
            else {
                conf_speak_by_oscillation.setOnPreferenceChangeListener(
                        (preference, newValue) -> onSpeakByOscillationChanged(context, preference, newValue));
            }

            //明るさ検知が出来ない端末や対象外のエディションの場合はリストに表示しない
            if(!(jp.co.welrirel.android.environment.db.contact.LightDetection.isLightDetectionSupported(context)) ||
                    jp.co.welrirel.android.systemwrapper.EditionUtility.isNfpEdition(context) ||
                    jp.co.welrirel.android.systemwrapper.EditionUtility.isOverseaEdition(context)){
                Preference pref = getPreferenceScreen().findPreference("preference_setting_speak_by_illuminance");
                changeDetectionCategoryPref.removePreference(pref);
            }

            // For example, a device without oscillation or light-detection support loses both
            // entries, leaving 0 items, so the whole category is removed.
            if(changeDetectionCategoryPref.getPreferenceCount() == 0){ //カテゴリ内のリストが空の場合はカテゴリを表示しない

                prefScreen.removePreference(changeDetectionCategoryPref);
            }

            // 利用規約ダイアログ (再同意処理)
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            // For each consent not yet agreed, every matching preference key found on screen is
            // examined and missing keys are skipped. A checkbox is unchecked when its consent
            // lacks either the first agreement or the re-agreement. Its clicks then go to
            // onPreferenceClick.
            for (ConsentPreference cPref :
                    (List<ConsentPreference>) ConsentPreferenceManager.getInstance(context).getNotAgreedPreferences()) {
                for (String prefKey : (Set<String>) cPref.getKeys()) {
                    Preference uiPreference = getPreferenceScreen().findPreference(prefKey);
                    if (uiPreference == null) {
                        continue;
                    }
                    if (uiPreference instanceof CheckBoxPreference &&
                            (!cPref.isAgreed(pref) || !cPref.isReagreed(pref))) {
                        ((CheckBoxPreference) uiPreference).setChecked(false);
                        uiPreference.setOnPreferenceClickListener(this);
                    }
                }
            }

            //ホーム便利機能
            PreferenceGroup oHomeCategoryPref = (PreferenceCategory) getPreferenceScreen()
                    .findPreference("preference_category_home_convenient");
            //センサーが存在しない場合は感度設定削除
            if (!(VellaNixDetector.hasSensor(context.getApplicationContext(), 4))) {
                Preference oPref = prefScreen
                        .findPreference("preference_putdown_high_sensitive");
                oHomeCategoryPref.removePreference(oPref);
            }
        }

        /**
         * Returning false tells the preference framework not to apply newValue itself. The
         * checkbox state and both stores are instead set explicitly here, so SharedDataStore and
         * the default preferences stay in step.
         */
        private boolean onSpeakByOscillationChanged(Context context, Preference preference, Object newValue) {
            Boolean enabled = (Boolean) newValue;
            SharedDataStore.putBoolean(context,
                    "default_speak_by_oscillation", enabled);
            CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
            checkBoxPreference.setChecked(enabled);
            //共有設定にもデータを保持させる
            SharedPreferences.Editor editor = getPreferenceManager()
                    .getSharedPreferences()
                    .edit();
            // Uses the same key as the checkbox, so the default shared preferences match what is
            // shown.
            editor.putBoolean("preference_setting_speak_by_oscillation", enabled);
            editor.apply();
            return false;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only checkboxes take part; any other preference returns false and gets default click
            // handling.
            if (!(preference instanceof CheckBoxPreference)) {
                return false;
            }

            Context context = getActivity().getApplicationContext();
            ConsentPreferenceManager cManager = ConsentPreferenceManager.getInstance(context);
            // When the key is not agreed (0), the re-consent dialog is shown at most once, checked
            // by tag, and only if a policy message exists. The box is unchecked either way until
            // onPositiveResult checks it again.
            if (cManager.isAgreedFor(preference.getKey()) == 0) {
                FragmentManager fm = getChildFragmentManager();
                if (fm.findFragmentByTag("reConsentDialog") == null) {
                    String message = PolicyNoticeDialogFragment.buildPolicyMessage(context);
                    if (message != null) {
                        PolicyNoticeDialogFragment dialog =
                                PolicyNoticeDialogFragment.newInstanceWithKey(message, preference.getKey());
                        dialog.show(fm, "reConsentDialog");
                    }
                }
                ((CheckBoxPreference) preference).setChecked(false);
            }
            return true;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        @Override
        public void onDisplayPreferenceDialog(Preference preference) {

            // getActivity can be null when the fragment is detached, so no dialog is shown then.
            if (getActivity() == null) {
                return;
            }
            FragmentManager fm =
                    getActivity().getSupportFragmentManager();

            // The two custom preference types open their own dialog fragments, with this fragment
            // as target. Any other type falls back to the library dialog.
            if(preference instanceof VolumeDialogPreference) {
                app.settings.VolumeDialogPreference dialog =
                        app.settings.VolumeDialogPreference.newInstance(preference.getKey());
                dialog.setTargetFragment(this, 0);
                dialog.show(fm, "jp.co.welrirel.android.emopar.preference.VolumeDialogPreference");
            }
            else if(preference instanceof ThemeChangeDialogPreference){
                ThemeChangeDialog dialog =
                        ThemeChangeDialog.newInstance(preference.getKey());
                dialog.setTargetFragment(this, 0);
                dialog.show(fm, "jp.co.welrirel.android.emopar.preference.ThemeChangeDialogPreference");
            }
            else {
                super.onDisplayPreferenceDialog(preference);
            }
        }

        @Override
        public void onPositiveResult(DialogInterface dialog, String key) {
            ConsentPreferenceManager cManager =
                    ConsentPreferenceManager.getInstance(getActivity().getApplicationContext());
            // agreeAll records agreement for every consent, not only the one behind key. Then only
            // the clicked checkbox is checked again.
            cManager.agreeAll();
            if (key != null) {
                Preference preference = findPreference(key);
                if (preference != null && preference instanceof CheckBoxPreference) {
                    ((CheckBoxPreference) preference).setChecked(true);
                }
            }
        }

        @Override
        public void onNegativeResult(DialogInterface dialog, String key) {
            // Do nothing
        }

        @Override
        public void onResume() {
            super.onResume();
            // The entry is enabled only while the glance lock screen is off, and then shows the
            // off summary. Otherwise the summary is the glance text when LockScreenSupport reports
            // support, and the on text when it does not. Doing this in onResume picks up changes
            // made elsewhere.
            Preference preference = getPreferenceScreen().findPreference("preference_emopa_lockscreen_visible");
            if (preference != null) {
                boolean isGlanceMode = !LockScreenState.isGlanceLockscreenEnabled(requireContext());
                preference.setEnabled(isGlanceMode);

                int summaryRes;
                if (isGlanceMode) {
                    summaryRes = R.string.setting_lockscreen_summary_off;
                } else if (LockScreenSupport.isSupported(requireContext())) {
                    summaryRes = R.string.setting_lockscreen_summary_glance;
                } else {
                    summaryRes = R.string.setting_lockscreen_summary_on;
                }
                preference.setSummary(summaryRes);
            }
        }
    }
}
