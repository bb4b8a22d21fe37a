/*
 * Shows the health support settings, or sends the user to a guidance screen first. In onCreate,
 * when the companion health app is not enabled, the skip and enabled flags are reset to false.
 * Whenever initialization is not marked as skipped, the guidance activity opens and this activity
 * finishes. Otherwise the fragment loads the preference XML and wires the enable switch and the
 * weight-log shortcut. The switch state then drives which child preferences are visible and
 * whether the target-weight summary is filled.
 */
package jp.co.welrirel.android.emopar.preference;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import app.db.PedometerDao;
import app.device.AppThemeKt;
import app.device.HealthSupportSettings;
import app.memo.VoiceCommandParser;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.startup.StartupHealthSupportGuidanceActivity;
import jp.co.welrirel.android.environment.db.data.PhysicalLogWeightData;

public class SettingHealthSupportActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate((savedInstanceState));

        // Resetting both flags when the companion app is off forces the guidance path below on the
        // next check.
        if (!HealthSupportSettings.isKaradamateEnabled(this)) {
            HealthSupportSettings.setSkipInitialization(this, false);
            HealthSupportSettings.setHealthSupportEnabled(this, false);
        }

        // The guidance screen gets a flag marking that it was opened from settings. Finishing here
        // means this screen is never shown in that case.
        if (!HealthSupportSettings.isSkipInitialization(this)) {
            Intent intent = new Intent();
            intent.setClass(this, StartupHealthSupportGuidanceActivity.class);
            intent.putExtra("EXTRA_KEY_FROM_ROOTSETTING", true);
            startActivity(intent);
            finish();
            return;
        }

        setTitle(R.string.preference_healthsupport_title);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new HealthSupportFragment())
                .commit();
        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the preference list and keeps item visibility and the target-weight summary in step
     * with the enable switch.
     */
    public static class HealthSupportFragment extends PreferenceFragmentCompat {
        /**
         * Turning the switch off is accepted at once and hides the dependent settings. Turning it
         * on opens the description screen and returns false, so the switch stays off here.
         */
        private boolean onEnabledChanged(Preference preference, Object newValue) {
            if (!(newValue instanceof Boolean)) {
                return false;
            }
            boolean value = (boolean)newValue;
            if (!value) {
                setSettingsEnabled(false);
                updateTargetWeight(false);
                return true;
            } else {
                Intent intent = new Intent(getActivity(), SettingHealthSupportDescriptionActivity.class);
                getActivity().startActivity(intent.putExtra("EXTRA_KEY_SINGLE_WINDOW", 1));
                return false;
            }
        }

        /**
         * Opens the weight tab of a separate app by explicit component name in a new task.
         * Returning false reports that the click was not consumed.
         */
        private boolean openWeightLog(Preference preference) {
            Intent intent = new Intent().setClassName("jp.co.welrirel.android.karadamate", "jp.co.welrirel.android.karadamate.PedometerMainActivity").putExtra("VIEW_TAB", "WEIGHTINFO").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            return false;
        }

        /**
         * Each lookup may return null when the key is absent from the XML, so each item is checked
         * before use.
         */
        private void setSettingsEnabled(boolean enabled) {
            Preference targetWeightPref = findPreference("preference_healthsupport_targetsetting");
            Preference userInputPref = findPreference("preference_healthsupport_howto_input_weight");
            Preference bodyCompositionMeterPref = findPreference("preference_healthsupport_connect_bodycompositionmeter");
            Preference userInputTalkPref = findPreference("preference_healthsupport_userinput_talk");
            Preference startLogPref = findPreference("preference_healthsupport_start_physicallog");

            PreferenceGroup settingPref = (PreferenceScreen) findPreference("preference_healthsupport_setting");

            if (targetWeightPref != null) {
                targetWeightPref.setVisible(enabled);
            }
            if (userInputTalkPref != null) {
                userInputTalkPref.setVisible(enabled);
            }
            if (startLogPref != null) {
                startLogPref.setVisible(enabled);
            }

            // Without speech support the two input items are removed from the group rather than
            // hidden. A later call finds them null and leaves them alone.
            if ((userInputPref != null) && (bodyCompositionMeterPref != null)) {
                if (VoiceCommandParser.isSpeechAvailable(getActivity()) == true) {
                    userInputPref.setVisible(enabled);
                    bodyCompositionMeterPref.setVisible(enabled);
                } else {
                    settingPref.removePreference(userInputPref);
                    settingPref.removePreference(bodyCompositionMeterPref);
                }
            }
        }

        /**
         * Fills the target-weight summary only when asked to and when the companion app is
         * enabled; in every other case the summary is cleared.
         */
        private void updateTargetWeight(boolean enabled) {
            Preference targetWeightPref = findPreference("preference_healthsupport_targetsetting");

            if (!enabled || !HealthSupportSettings.isKaradamateEnabled(getActivity())) {
                targetWeightPref.setSummary(null);
            } else {
                DecimalFormat decimalFormat = new DecimalFormat("0.##");
                decimalFormat.setRoundingMode(RoundingMode.HALF_EVEN);

                PhysicalLogWeightData weightData = PedometerDao.getLatestWeightData(getActivity());
                // With no stored weight record the summary is left empty.
                if (weightData == null) {
                    targetWeightPref.setSummary(null);
                } else {
                    boolean targetDirection = weightData.getTargetDirection() == PhysicalLogWeightData.TargetDirection.Up;

                    // The stored target is divided by 1000 to two places with half-even rounding,
                    // then trimmed by "0.##"; for example 65500 gives 65.50 and shows as "65.5".
                    BigDecimal bd1 = new BigDecimal(weightData.getTargetWeight());
                    BigDecimal bd2 = new BigDecimal(1000);
                    bd1 = bd1.divide(bd2, 2, RoundingMode.HALF_EVEN);

                    StringBuilder summary = new StringBuilder();
                    summary.append(getString(R.string.preference_healthsupport_targetsetting_summary, decimalFormat.format(bd1)));
                    // Only an Up target direction selects the "up" text; every other value selects
                    // "down".
                    summary.append(getString((targetDirection) ? R.string.preference_healthsupport_targetsetting_up : R.string.preference_healthsupport_targetsetting_down));

                    targetWeightPref.setSummary(summary.toString());
                }
            }
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_healthsupport);

            SwitchPreferenceCompat enabledPref = findPreference("preference_healthsupport_enable");
            enabledPref.setOnPreferenceChangeListener((preference1, newValue) -> onEnabledChanged(preference1, newValue));

            // The start-log summary names the companion app by the label that
            // HealthSupportSettings supplies.
            String message = getString(R.string.preference_healthsupport_start_physicallog_summary, HealthSupportSettings.getAppLabel(getActivity()));
            Preference startLogPref = findPreference("preference_healthsupport_start_physicallog");
            startLogPref.setSummary(message);
            startLogPref.setOnPreferenceClickListener(preference -> openWeightLog(preference));

            // The summary is filled only when both the pedometer and health support are enabled,
            // and it starts empty otherwise.
            if (PedometerDao.isPedometerEnabled(getActivity()) &&
                    HealthSupportSettings.isHealthSupportEnabled(getActivity())) {
                updateTargetWeight(true);
            }
            // Visibility follows the stored switch state, and this runs after the summary update.
            setSettingsEnabled(enabledPref.isChecked());
        }
    }
}
