package app.dialog2;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import app.device.MaterialDialogs;

import jp.co.welrirel.android.emopar.R;

/**
 * Shown instead of turning Emopar on while the lock screen's welcome sheet is taken by another
 * app (welcome-sheet state 1). It only informs: the switch stays off.
 */
public class WelcomeSheetWarnDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return MaterialDialogs.createDialogBuilder(getActivity())
                .setMessage(R.string.welcome_sheet_warn_message)
                .setPositiveButton(R.string.eo_str_ok, null)
                .create();
    }
}
