/*
 * Fills the dialog with three single-choice rows whose index is the stored value. A tap saves,
 * applies and closes at once, so the dialog has no OK step and nothing to do on close.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceManager;

import app.device.AppThemeKt;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.ThemeChangeDialogPreference;

/**
 * The app theme choice of the basic settings (ThemeChangeDialogPreference): system, light or
 * dark, stored as "0", "1", "2" under the preference's key, which AppThemeKt.getThemeMode reads.
 * A choice is applied at once and shown as the preference's summary.
 */
public class ThemeChangeDialog extends PreferenceDialogFragmentCompat {

    public static ThemeChangeDialog newInstance(String key) {
        ThemeChangeDialog dialog = new ThemeChangeDialog();
        Bundle args = new Bundle();
        // PreferenceDialogFragmentCompat reads ARG_KEY to find the preference that getPreference
        // returns.
        args.putString(ARG_KEY, key);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        Context context = requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = getPreference().getKey();
        String[] labels = {
                context.getString(R.string.preference_theme_option_system),
                context.getString(R.string.preference_theme_option_light),
                context.getString(R.string.preference_theme_option_dark)
        };
        // With nothing stored, "0" checks the system row, and a stored "2" checks dark; stored
        // text that is not a number throws.
        int checked = Integer.parseInt(prefs.getString(key, "0"));
        builder.setSingleChoiceItems(labels, checked, (dialog, which) -> {
            String choice = String.valueOf(which);
            // apply updates the in-memory preferences at once, so applyThemeMode below already
            // reads the new choice.
            prefs.edit().putString(key, choice).apply();
            ((ThemeChangeDialogPreference) getPreference()).setSummaryForChoice(choice);
            AppThemeKt.applyThemeMode(prefs, context.getApplicationContext());
            dialog.dismiss();
        });
        // Removing the positive button makes a row tap the only way to change the theme.
        builder.setPositiveButton(null, null);
    }

    /**
     * Left empty because each choice was already saved when it was tapped.
     */
    @Override
    public void onDialogClosed(boolean positiveResult) {
    }
}
