/*
 * Shows a fixed error alert with one OK button. Pressing OK calls onConfirm on a
 * SimpleDialogListener that onAttach finds, checking the parent fragment first and then the
 * activity.
 */
package app.dialog2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import jp.co.welrirel.android.emopar.R;

public class SimpleDialogFragment extends DialogFragment {

    public interface SimpleDialogListener {
        void onConfirm();
    }

    /**
     * This stays null when neither host implements the interface; OK then only dismisses the
     * dialog.
     */
    private SimpleDialogListener listener;

    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);

        Fragment parent = getParentFragment();
        // A parent fragment takes precedence over the activity.
        if (parent instanceof SimpleDialogListener) {
            listener = (SimpleDialogListener) parent;
        } else if (activity instanceof SimpleDialogListener) {
            listener = (SimpleDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_dialog_title_bookserror);
        builder.setMessage(R.string.error_dialog_message);

        // This is the only button. Because onCancel is not overridden, dismissing with back or an
        // outside touch never calls onConfirm.
        builder.setPositiveButton(R.string.alert_ok, (dialog, which) -> onPositiveClicked(dialog, which));

        return builder.create();
    }
}
