package jp.co.welrirel.android.emopar.preference;

import app.util.DebugLog;
import app.device.AppThemeKt;
import app.device.MaterialDialogs;
import app.download2.ValbeLor;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.welrirel.android.emopar.R;

/**
 * Hosts EmoLogFragment as the whole content view.
 */
public class SettingEmoLogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content,new EmoLogFragment())
                .commit();
        AppThemeKt.applyActionBarIcon(this.getApplicationContext(), this.getSupportActionBar());
    }

    /**
     * fragment for setting Emopa ID and Log
     */
    public static class EmoLogFragment extends PreferenceFragmentCompat {

        /**
         * preference to change partner log display
         */
        private TwoStatePreference partnerDisplayPref;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.setting_emolog_preferences);

            partnerDisplayPref = (TwoStatePreference) getPreferenceScreen().findPreference("preference_emolog_partner_display");
            // The switch's change handler can refuse turning on, so a confirmation dialog decides
            // that.
            partnerDisplayPref.setOnPreferenceChangeListener((pref, value) -> onPartnerDisplayChanged(pref, value));

            Preference valbeLorPref = getPreferenceScreen().findPreference("preference_emopa_id");
            try {
                String fullId = ValbeLor.getValbeLor(getActivity());
                // Keeps only the part after the last "/", so "a/b/123" gives "123". With no "/",
                // lastIndexOf is -1 and the whole string is kept.
                int startIdx = fullId.lastIndexOf("/");
                String id = fullId.substring(startIdx + 1);

                valbeLorPref.setSummary(getActivity().getString(R.string.valbelor_prefix) + id);
                valbeLorPref.setOnPreferenceClickListener(pref -> copyValbeLorToClipboard(id, pref));
            } catch (Exception e) {
                DebugLog.debugLog("SettingEmoLogActivity", e.toString());
                valbeLorPref.setSummary(getActivity().getString(R.string.valbelor_prefix) + getActivity().getString(R.string.valbelor_undefind));
            }
        }

        void setPartnerDisplayChecked(boolean enabled) {
            partnerDisplayPref.setChecked(enabled);
        }

        /**
         * Turning on returns false, so the value stays off until the dialog's enable button sets
         * it. Turning off is accepted at once. The dialog is not added again while one with that
         * tag exists.
         */
        private boolean onPartnerDisplayChanged(Preference preference, Object newValue) {

            // show dialog only if newValue is true
            if ((newValue instanceof Boolean) && ((boolean)newValue)) {

                FragmentManager fm = getFragmentManager();

                if (fm.findFragmentByTag("EmoLogPartnerDialog") == null) {
                    new EmoLogPartnerDialog()
                            .show(fm, "EmoLogPartnerDialog");
                }

                return false;
            }

            return true;
        }

        /**
         * Copies the shortened ID, not the full value, with MIME type "text/uri-list".
         */
        private boolean copyValbeLorToClipboard(String id, Preference pref) {
            ClipboardManager cm = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(new ClipData(new ClipDescription("text_data", new String[] {"text/uri-list"}),
                    new ClipData.Item(id)));
            Toast.makeText(getActivity(), R.string.valbelor_copied, Toast.LENGTH_SHORT).show();
            return false;
        }

        /**
         * A dialog to confirm whether enable partner display log or not.
         */
        public static class EmoLogPartnerDialog extends DialogFragment {
            EmoLogFragment emoLogFragment;

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState) {

                MaterialAlertDialogBuilder builder =
                        MaterialDialogs.createDialogBuilderWithTitleRes(getActivity(),
                                R.string.setting_pref_preference_emolog_partner_display);
                builder.setMessage(R.string.setting_emolog_partner_display_message);

                FragmentManager fm = getFragmentManager();
                // The fragment is looked up again each time the dialog is created, so after
                // recreation it points at the current instance.
                Fragment fragment = fm.findFragmentById(android.R.id.content);

                if ((fragment != null) && fragment instanceof EmoLogFragment) {
                    // store the reference.
                    emoLogFragment = (EmoLogFragment)fragment;
                }

                builder.setPositiveButton(R.string.setting_emolog_partner_display_enable,
                        (dialog, which) -> onPositiveClicked(dialog, which));

                builder.setNegativeButton(R.string.settings_cancel,
                        (dialog, which) -> onNegativeClicked(dialog, which));

                return builder.create();
            }

            /**
             * Both buttons write the switch explicitly. Dismissing the dialog any other way leaves
             * it off.
             */
            private void onPositiveClicked(DialogInterface dialog, int which) {
                // save pref
                emoLogFragment.setPartnerDisplayChecked(true);
            }

            private void onNegativeClicked(DialogInterface dialog, int which) {
                // don't save pref
                emoLogFragment.setPartnerDisplayChecked(false);
            }
        }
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
}
