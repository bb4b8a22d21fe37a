package jp.co.welrirel.android.emopar.preference;

import app.device.AppThemeKt;
import app.device.CalendarAppUtility;
import app.device.PermissionUtils;
import app.consent.ConsentPreferenceManager;
import app.dialog2.PolicyNoticeDialogFragment;
import app.notification.NotificationHelper;
import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.PermissionRationaleFragment;
import jp.co.welrirel.android.systemwrapper.TouchPanelWrapper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import jp.co.welrirel.android.emopar.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Hosts EmomemoFragment as the whole content view, with its own title.
 */
public class SettingEmomemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle(R.string.setting_emomemo);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new EmomemoFragment())
                .commit();
        AppThemeKt.applyActionBarIcon(this.getApplicationContext(), this.getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * fragment for emomemo setting
     */
    public static class EmomemoFragment extends PreferenceFragmentCompat implements PolicyNoticeDialogFragment.PolicyNoticeListener {
        /**
         * All three must be granted before calendars load. Otherwise the screen asks for the
         * missing ones and closes if they stay denied.
         */
        private static final String[] REQUIRED_PERMISSIONS = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.READ_CALENDAR
        };

        /**
         * The first resume loads calendars or asks for permissions. Later resumes, such as a
         * return from app settings, re-check and may close the screen.
         */
        private boolean firstResume = true;

        /**
         * Only the first permission result broadcasts the update and may open the app-settings
         * dialog. Any later result that is not fully granted closes the screen.
         */
        private boolean awaitingFirstPermissionResult = true;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.setting_emomemo_preferences);

            Context appContext = getActivity();

            SwitchPreferenceCompat screenOnPref = (SwitchPreferenceCompat) getPreferenceScreen().findPreference("preference_emomemo_screen_on");

            ConsentPreferenceManager consentPrefManager = ConsentPreferenceManager.getInstance(appContext);

            // show re-agreement dialog later if not yet agreed
            if (consentPrefManager.isAgreedFor("preference_emomemo_enable") == 0) {
                screenOnPref.setChecked(false);
                screenOnPref.setOnPreferenceClickListener(pref -> onScreenOnClicked(screenOnPref, pref));
            }

            screenOnPref.setOnPreferenceChangeListener((pref, value) -> onScreenOnChanged(pref, value));
            // The dependent settings follow the switch's current value from the start.
            setScreenPrefsEnabled(screenOnPref.isChecked());

            Preference screenOffPref = getPreferenceScreen().findPreference("preference_emomemo_screen_off");
            if (screenOffPref != null) {
                // Without a double-tap sensor the preference is taken off the screen. The
                // reference stays non-null, so the handler below is still attached.
                if (!TouchPanelWrapper.hasDoubleTapSensor(getActivity())) {
                    // hide double tap settings preference if device doesn't have double tap sensor.
                    getPreferenceScreen().removePreference(screenOffPref);

                }
            }

            if (screenOffPref != null) {
                screenOffPref.setOnPreferenceChangeListener((pref, value) -> onScreenOffChanged(appContext, pref, value));
            }
        }

        // shows the calendar selection dialog for EmoMemoCalendarPreference
        @Override
        public void onDisplayPreferenceDialog(Preference pref) {

            if (getActivity() == null) {
                return;
            }
            FragmentManager fm = getActivity().getSupportFragmentManager();

            // The calendar preference gets its own dialog, copying the calendars, selection and
            // last valid ID into it. Every other preference uses the default handling.
            if (pref instanceof EmoMemoCalendarPreference) {

                EmoMemoCalendarDialogFragment dialog = EmoMemoCalendarDialogFragment.newInstance(pref.getKey());
                dialog.setTargetFragment(this, 0);

                // カレンダー選択画面
                EmoMemoCalendarPreference emoMemoCalendarPref = (EmoMemoCalendarPreference) pref;
                dialog.setCalendars(emoMemoCalendarPref.getCalendars());
                dialog.setSelectedId(emoMemoCalendarPref.getSelectedId());
                dialog.setLastValidId(emoMemoCalendarPref.getLastValidId());
                dialog.show(fm, "jp.co.welrirel.android.emopar.preference.EmoMemoCalendarPreference");

            } else {
                super.onDisplayPreferenceDialog(pref);
            }
        }

        /**
         * Agreeing records consent for every item, then turns the switch on.
         */
        @Override
        public void onPositiveResult(DialogInterface dialog, String tag) {
            // agree with all necessary items
            ConsentPreferenceManager.getInstance(getActivity()).agreeAll();

            // turn on EmoMemo
            Preference screenOnPref = findPreference("preference_emomemo_screen_on");
            if (screenOnPref != null && screenOnPref instanceof SwitchPreferenceCompat) {
                ((SwitchPreferenceCompat) screenOnPref).setChecked(true);
            }
        }

        @Override
        public void onNegativeResult(DialogInterface dialog, String tag) {
            // nop
        }

        /**
         * While consent is missing, each click shows the consent dialog at most once at a time and
         * forces the switch back off. If no message can be built, no dialog appears, but the
         * switch still goes off. Always returns true.
         */
        private boolean onScreenOnClicked(SwitchPreferenceCompat preference, Preference clickedPref) {

            if (ConsentPreferenceManager.getInstance(getActivity())
                    .isAgreedFor("preference_emomemo_enable") == 0) {
                FragmentManager fm = getChildFragmentManager();

                // try to show only once
                if (fm.findFragmentByTag("reConsentDialog") == null) {
                    String message = PolicyNoticeDialogFragment.buildPolicyMessage(getActivity());
                    if (message != null) {
                        PolicyNoticeDialogFragment.newInstanceWithKey(
                                message, preference.getKey()).show(fm, "reConsentDialog");
                    }
                }

                // turn off automatically
                if (clickedPref instanceof SwitchPreferenceCompat) {
                    ((SwitchPreferenceCompat) clickedPref).setChecked(false);
                }
            }

            return true;
        }

        /**
         * Enabling is still accepted when the calendar app is disabled; the dialog only informs.
         * Always returns true.
         */
        private boolean onScreenOnChanged(Preference preference, Object newValue) {

            if (newValue instanceof Boolean) {

                boolean enable = (boolean) newValue;
                if (enable && !CalendarAppUtility.isCalendarAppEnabled(getActivity())) {
                    // show disable calendar dialog
                    new CalendarDisabledDialog().show(getFragmentManager(), "dialogCalendarDisable");
                }

                setScreenPrefsEnabled(enable);
            }

            return true;
        }

        /**
         * Turning on is refused while ambient display is enabled, and a dialog points to its
         * settings. Turning off is always accepted.
         */
        private boolean onScreenOffChanged(Context context, Preference preference, Object newValue) {

            boolean enable = (boolean) newValue;
            if (enable && TouchPanelWrapper.isAmbientDisplayEnabled(context)) {

                new ScreenOffDeniedDialog().show(getFragmentManager(), "dialogScreenOffDenied");

                return false;
            }

            return true;
        }

        /**
         * Helper method to make EmoMemo-related settings be enabled / disabled.
         *
         * @param enabled whether the settings are enabled
         */
        private void setScreenPrefsEnabled(boolean enabled) {

            Preference screenOffPref = getPreferenceScreen().findPreference("preference_emomemo_screen_off");
            Preference calendarPref = getPreferenceScreen().findPreference("preference_emomemo_calendar");

            if (screenOffPref != null) {
                screenOffPref.setEnabled(enabled);
            }
            if (calendarPref != null) {
                calendarPref.setEnabled(enabled);
            }
        }

        /**
         * Method to show rationale dialog with app settings button.
         */
        private void showPermissionNotGrantedDialog() {
            FragmentManager fm = getChildFragmentManager();

            if (fm.findFragmentByTag("permission_not_granted_dialog") != null) {
                return;
            }
            String message = getString(R.string.calendar_rationale_message);
            DialogFragment df = AppSettingsFragment.newInstance(message, 101);
            df.setCancelable(false);
            df.show(fm, "permission_not_granted_dialog");
        }

        /**
         * Method to show rationale dialog with grant permission button.
         * The purpose of this dialog is to guide the user to enable permissions.
         */
        private void showPermissionRequestDialog() {
            FragmentManager fm = getChildFragmentManager();

            if (fm.findFragmentByTag("permission_request_dialog") != null) {
                return;
            }
            // Only permissions still missing are requested and named in the message.
            String[] permissions = PermissionUtils.getMissingPermissions( requireContext(), REQUIRED_PERMISSIONS );
            String message = PermissionRationaleFragment.buildPermissionMessage( requireContext(), permissions );
            DialogFragment rf = PermissionRationaleFragment.newInstance(
                    message, permissions,100);
            rf.setCancelable(false);
            rf.show(fm, "permission_request_dialog");
        }

        /**
         * A denial with no rationale allowed, meaning the user has chosen not to be asked again,
         * opens the app-settings dialog. Any other denial is left to the next onResume, which
         * closes the screen unless that dialog is showing.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

            // Check if this is first result after requesting permission.
            if (awaitingFirstPermissionResult) {
                awaitingFirstPermissionResult = false;
                // notify other views that permissions were updated.
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
                        new Intent("jp.co.welrirel.android.emopar.action.notify_permission_update"));

                // Checks only the permissions named in this result.
                if (PermissionUtils.hasAllPermissions( requireContext(), permissions )) {
                    // permission was newly granted. load calendars.
                    EmoMemoCalendarPreference pref = (EmoMemoCalendarPreference) getPreferenceScreen().findPreference("preference_emomemo_calendar");
                    if (pref != null) {
                        pref.loadCalendars();
                    }
                } else if (! PermissionUtils.shouldShowRationale( requireActivity(), permissions )) {
                    showPermissionNotGrantedDialog();
                }
            } else if (! PermissionUtils.hasAllPermissions( requireContext(), permissions )) {
                // Closes the activity if permissions were denied.
                finishActivity();
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            CheckBoxPreference screenOffPref = (CheckBoxPreference) getPreferenceScreen().findPreference("preference_emomemo_screen_off");
            if (screenOffPref != null) {
                // The checkbox is re-read from the default preferences on every resume, defaulting
                // to false.
                boolean enable = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getBoolean("preference_emomemo_screen_off", false);
                screenOffPref.setChecked(enable);
            }

            boolean permGranted = PermissionUtils.hasAllPermissions( requireContext(), REQUIRED_PERMISSIONS );
            NotificationHelper.showEmomemoNotification(getActivity(), false);

            // On the first resume, calendars load if granted; otherwise a request is made. Later
            // resumes broadcast an update and close the screen if permissions are still missing
            // and the app-settings dialog is not open.
            if (firstResume) {
                firstResume = false;
                if (permGranted) {
                    ((EmoMemoCalendarPreference) getPreferenceScreen().findPreference("preference_emomemo_calendar")).loadCalendars();
                } else {
                    showPermissionRequestDialog();
                }
            } else {
                // Notify preference changes that permissions might have been updated.
                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
                        new Intent("jp.co.welrirel.android.emopar.action.notify_permission_update"));
                if (!permGranted && getChildFragmentManager().findFragmentByTag(
                        "permission_not_granted_dialog") == null) {
                    // Finish if permission dialog is closed but permissions is not granted.
                    finishActivity();
                }
            }
        }

        /**
         * Helper function to close the parent activity.
         */
        private void finishActivity() {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Dialog to let user open Screen settings
     */
    public static class ScreenOffDeniedDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.setting_emomemo_hint_screen_off_incompatible_title);
            builder.setMessage(Html.fromHtml(getString(R.string.setting_emomemo_hint_screen_off_incompatible_message)));
            builder.setPositiveButton(R.string.dialog_ambient_display_inactive_settings_btn,
                    (dialog, which) -> openAmbientDisplaySettings(dialog, which));

            builder.setNegativeButton(R.string.cancel,
                    (dialog, which) -> onDismissClicked(dialog, which));

            return builder.create();
        }

        private void openAmbientDisplaySettings(DialogInterface dialog, int which) {
            try {
                // An explicit component inside system Settings. It may be absent on some builds,
                // so ActivityNotFoundException is caught and the dialog simply closes.
                Intent intent = new Intent()
                        .setClassName("com.android.settings", "com.android.settings.display.AmbientDisplaySettings");
                startActivity(intent);

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        private static void onDismissClicked(DialogInterface dialog, int which) {

        }
    }

    /**
     * Dialog to let user open calendar app settings.
     */
    public static class CalendarDisabledDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.setting_emomemo_calendar_app_disabled_title);
            builder.setMessage(getString(R.string.setting_emomemo_calendar_app_disabled_message,
                    CalendarAppUtility.getCalendarAppLabel(getActivity())));

            builder.setPositiveButton(R.string.setting_emomemo_calendar_app_disabled_settings,
                    (dialog, which) -> openCalendarAppSettings(dialog, which));

            builder.setNegativeButton(R.string.cancel,
                    (dialog, which) -> onDismissClicked(dialog, which));

            return builder.create();
        }

        private void openCalendarAppSettings(DialogInterface dialog, int which) {

            // Opens the system app-details page for the calendar provider package.
            final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:com.android.providers.calendar"));
            startActivity(intent);
        }

        private static void onDismissClicked(DialogInterface dialog, int which) {

        }
    }

}
