/*
 * Manages a paired body composition meter and an automatic upload authorization through a
 * preference screen. Both checkboxes reject direct changes by returning false. Unchecking opens a
 * confirmation dialog whose yes button clears the matching keys in the "TNTBLEMGR" preferences and
 * unchecks the box. Checking the meter either opens the setup screen or asks the system to turn
 * Bluetooth on, and the activity's onActivityResult opens setup after a successful request.
 * Checking upload shows a dialog whose button starts the authorization screen.
 */
package jp.co.welrirel.android.emopar.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.device.AppThemeKt;
import app.device.MaterialDialogs;
import jp.co.welrirel.android.emopar.R;

public class SettingHealthSupportBodyCompositionMeterActivity extends AppCompatActivity {
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the Bluetooth enable request made by MeterSettingsFragment through
        // this activity, so setup opens only after the user turned Bluetooth on.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            startActivity(new Intent(this, SettingHealthSupportBodyCompositionMeterSetupActivity.class));
        }
    }

    /**
     * Only the positive button forwards to the click listener. The negative button just closes the
     * dialog.
     */
    public static class ConfirmDialogFragment extends DialogFragment {
        public interface ButtonClickListener {
            void onClick(DialogInterface dialog, int which);
        }

        /**
         * The listener is held only in this field and not in the arguments, so an instance
         * recreated by the system has none and its yes button just closes the dialog.
         */
        private ButtonClickListener clickListener;

        private void onPositiveClick(DialogInterface dialog, int which) {
            if (clickListener != null) {
                clickListener.onClick(dialog, which);
            }
        }

        private void onNegativeClick(DialogInterface dialog, int which) {
            // do nothing
        }

        /**
         * Every value passed in is a string resource id, and it is stored in the arguments so the
         * dialog can be rebuilt from them.
         */
        public static ConfirmDialogFragment newInstance(int title, int msg, int posBtn, int negBtn) {
            Bundle args = new Bundle();
            args.putInt("TITLE", title);
            args.putInt("MESSAGE", msg);
            args.putInt("POSBTN", posBtn);
            args.putInt("NEGBTN", negBtn);

            ConfirmDialogFragment fragment = new ConfirmDialogFragment();
            fragment.setArguments(args);

            return fragment;
        }

        /**
         * Returns this so the listener can be set between newInstance and show.
         */
        public ConfirmDialogFragment setClickListener(ButtonClickListener listener) {
            clickListener = listener;
            return this;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            Bundle args = getArguments();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(args.getInt("TITLE"));
            builder.setMessage(args.getInt("MESSAGE"))
                    .setPositiveButton(args.getInt("POSBTN"), this::onPositiveClick)
                    .setNegativeButton(args.getInt("NEGBTN"), this::onNegativeClick);

            return builder.create();
        }
    }

    /**
     * An informational dialog with a single OK button that only closes it.
     */
    public static class HowToDialogFragment extends DialogFragment {
        private static void onOkClick(DialogInterface dialog, int which) {
            // do nothing
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            MaterialAlertDialogBuilder dialogBuilder = MaterialDialogs
                    .createDialogBuilderWithTitleRes(
                            getActivity(), R.string.dialog_howto_title);
            dialogBuilder.setMessage(getString(R.string.dialog_howto_message))
                    .setPositiveButton(R.string.button_ok, HowToDialogFragment::onOkClick);
            return dialogBuilder.create();
        }
    }

    /**
     * Its only button opens the authorization activity, and the stored tokens come from that flow.
     */
    public static class OAuthDialogFragment extends DialogFragment {
        private void startOAuth(DialogInterface dialog, int which) {
            Intent intent = new Intent(getActivity(),
                    SettingHealthSupportCysaTixOAuthActivity.class);
            startActivity(intent);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            MaterialAlertDialogBuilder dialogBuilder = MaterialDialogs
                    .createDialogBuilderWithTitleRes(
                            getActivity(),
                            R.string.dialog_oauth_title);
            dialogBuilder.setMessage(getString(R.string.dialog_oauth_message))
                    .setPositiveButton(R.string.button_oauth, this::startOAuth);
            return dialogBuilder.create();
        }
    }

    public static class MeterSettingsFragment extends PreferenceFragmentCompat {
        /**
         * When checked, the summary names the model and, if a user name is stored, the user too;
         * missing values read as "".
         */
        private void updateMeterSummary(Preference preference, boolean checked) {
            String summary;

            if (checked) {
                SharedPreferences pref = getActivity().getSharedPreferences("TNTBLEMGR", Context.MODE_PRIVATE);
                String modelName = pref.getString("BLE_MODELNAME", "");
                String userName = pref.getString("BLE_USERNAME", "");

                if (TextUtils.isEmpty(userName)) {
                    summary = getString(R.string.healthcare_measure_used_meter_without_user, modelName);
                } else {
                    summary = getString(R.string.healthcare_measure_used_meter, modelName, userName);
                }
            } else {
                summary = getString(R.string.healthcare_measure_not_registered);
            }
            preference.setSummary(summary);
        }

        /**
         * Called from the confirmation's yes button. It unchecks the box itself, because the
         * change listener returned false, then removes every stored meter key and refreshes the
         * summary.
         */
        private void unregisterMeter(CheckBoxPreference preference, DialogInterface dialog, int which) {
            preference.setChecked(false);

            SharedPreferences pref = getActivity().getSharedPreferences("TNTBLEMGR", Context.MODE_PRIVATE);
            pref.edit()
                    .remove("BLE_UUID")
                    .remove("BLE_ADDR")
                    .remove("BLE_USERID")
                    .remove("BLE_USERNAME")
                    .remove("BLE_MODELNAME")
                    .apply();

            updateMeterSummary(preference, false);
        }

        /**
         * Always returns false, so the checkbox changes only when unregisterMeter unchecks it;
         * checking it never ticks the box directly.
         */
        private boolean onMeterToggled(CheckBoxPreference meterPref, BluetoothAdapter btAdapter, Preference preference, Object newValue) {
            if (!(newValue instanceof Boolean)) {
                return false;
            }

            boolean checked = (Boolean) newValue;
            if (!checked) {
                // 本当に解除しますか
                ConfirmDialogFragment
                        .newInstance(
                                R.string.dialog_btconf_title,
                                R.string.dialog_btconf_message,
                                R.string.button_yes,
                                R.string.button_no)
                        .setClickListener((dialog, which) ->
                                unregisterMeter(meterPref, dialog, which))
                        .show(getChildFragmentManager(), "UNREGIST_BLE");
            } else {
                // With Bluetooth already on, setup opens at once. Otherwise the request is started
                // from the activity so that its onActivityResult receives code 1.
                if (btAdapter.isEnabled()) {
                    getActivity().startActivity(new Intent(getActivity(), SettingHealthSupportBodyCompositionMeterSetupActivity.class));
                } else {
                    getActivity().startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
                }
            }
            return false;
        }

        /**
         * Unchecks the box and deletes the three stored token keys, leaving the meter keys in
         * place.
         */
        private void unregisterOAuth(CheckBoxPreference preference, DialogInterface dialog, int which) {
            preference.setChecked(false);

            SharedPreferences pref = getActivity().getSharedPreferences("TNTBLEMGR", Context.MODE_PRIVATE);
            pref.edit()
                    .remove("access_token")
                    .remove("expires_in")
                    .remove("refresh_token")
                    .apply();
        }

        /**
         * Like onMeterToggled, this returns false; only unregisterOAuth ever changes the checkbox.
         */
        private boolean onAutoUploadToggled(CheckBoxPreference uploadPref, Preference preference, Object newValue) {
            if (!(newValue instanceof Boolean)) {
                return false;
            }

            boolean checked = (boolean) newValue;
            if (!checked) {
                // 本当に解除しますか
                ConfirmDialogFragment
                        .newInstance(
                                R.string.dialog_oauth_unregist_title,
                                R.string.dialog_oauth_unregist_message,
                                R.string.button_yes,
                                R.string.button_no)
                        .setClickListener((dialog, which) ->
                                unregisterOAuth(uploadPref, dialog, which))
                        .show(getFragmentManager(), "UNREGIST_OAUTH");
            } else {
                OAuthDialogFragment dialog = new OAuthDialogFragment();
                dialog.show(getFragmentManager(), "OAUTH_DIALOG");
            }
            return false;
        }

        /**
         * Returning false leaves the click unconsumed after the dialog is shown.
         */
        private boolean showHowTo(Preference preference) {
            HowToDialogFragment dialog = new HowToDialogFragment();
            dialog.show(getFragmentManager(), "HOWTO_DIALOG");
            return false;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.preferences_healthsupport_bodycompositionmeter);

            // The adapter is fetched once and captured by the meter listener.
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            CheckBoxPreference meterRegPref = findPreference("preference_healthsupport_bodycompositionmeter_registered");
            meterRegPref.setOnPreferenceChangeListener((preference, newValue) ->
                    onMeterToggled(meterRegPref, btAdapter, preference, newValue));

            // The summary starts from the checkbox's stored state.
            boolean registered = meterRegPref.isChecked();
            updateMeterSummary(meterRegPref, registered);

            CheckBoxPreference uploadPref = findPreference("preference_healthsupport_bodycompositionmeter_autoupload");
            uploadPref.setOnPreferenceChangeListener((preference, newValue) ->
                    onAutoUploadToggled(uploadPref, preference, newValue));

            Preference howToPref = findPreference("preference_healthsupport_bodycompositionmeter_howto");
            howToPref.setOnPreferenceClickListener(this::showHowTo);
        }
    }

    /**
     * The settings fragment fills the whole content area.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new MeterSettingsFragment())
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
}
