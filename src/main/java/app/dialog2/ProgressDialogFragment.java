/*
 * Shows an indeterminate spinner dialog whose text starts from a fixed resource. The text can
 * later be replaced through updateMessage, which posts the change to the UI thread so that worker
 * threads may call it.
 */
package app.dialog2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import indicator.ScrollIndicatorHelper;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class ProgressDialogFragment extends DialogFragment {

    private void applyMessage(String message) {
        // getDialog is null before creation or after the dialog is gone; the update is then
        // dropped silently.
        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    public void updateMessage(String message) {
        // This needs an attached activity, because getActivity() is dereferenced directly.
        getActivity().runOnUiThread(() -> applyMessage(message));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(getString(R.string.no_text));
        // In this edition, indicator slot 0 of the dialog window gets an empty label and is
        // disabled before the settings are applied.
        if (EditionUtility.isNfpEdition(getActivity())) {
            ScrollIndicatorHelper controller = ScrollIndicatorHelper.from(dialog.getWindow());
            controller.setLabel(0, "");
            controller.setEnabled(0, false);
            controller.apply();
        }
        return dialog;
    }
}
