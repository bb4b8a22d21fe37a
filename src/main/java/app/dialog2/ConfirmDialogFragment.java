/*
 * Shows a confirmation dialog whose title, styled message and button labels come from the
 * arguments set by newInstance. The positive button reports to the activity's ConfirmListener. The
 * negative button and cancelling both finish the hosting activity. An edition check decides
 * whether the caller's button labels or fixed OK/Cancel resources are used.
 */
package app.dialog2;

import app.device.MaterialDialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class ConfirmDialogFragment extends DialogFragment {

    public interface ConfirmListener {
        void onConfirm(DialogInterface dialog, int which);
    }

    /**
     * This is set only from the activity in onAttach; the parent fragment is never consulted.
     */
    private ConfirmListener listener;

    /**
     * Declining closes the whole activity, not just the dialog.
     */
    private void onDefaultNegative(DialogInterface dialog, int which) {
        getActivity().finish();
    }

    private void onDefaultPositive(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm(dialog, which);
        }
    }

    private void onCustomNegative(DialogInterface dialog, int which) {
        getActivity().finish();
    }

    private void onCustomPositive(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onConfirm(dialog, which);
        }
    }

    public static ConfirmDialogFragment newInstance(String title,
            SpannableStringBuilder message,
            String buttonOk,
            String buttonCancel) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        // The message is stored with putCharSequence, so its CharSequence type is kept rather than
        // being reduced to a String in the arguments.
        args.putCharSequence("message", message);
        args.putString("button_ok", buttonOk);
        args.putString("button_cancel", buttonCancel);
        fragment.setArguments(args);
        return fragment;
    }

    public static ConfirmDialogFragment newInstanceWithText(String title,
            String message,
            String buttonOk,
            String buttonCancel) {
        // The plain-text variant wraps the string so that both factories share one argument
        // layout.
        return newInstance(title, new SpannableStringBuilder(message), buttonOk, buttonCancel);
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);
        // This is reassigned on every attach and cleared to null when the activity does not
        // implement the interface.
        listener = (activity instanceof ConfirmListener) ? (ConfirmListener) activity : null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or an outside touch finishes the activity, just like the negative button.
        getActivity().finish();
    }

    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        CharSequence message = args.getCharSequence("message");
        String buttonOk = args.getString("button_ok");
        String buttonCancel = args.getString("button_cancel");

        MaterialAlertDialogBuilder builder = MaterialDialogs.createDialogBuilderWithTitle(getActivity(), title)
                .setMessage(message);

        // In this edition the caller's buttonOk and buttonCancel labels are ignored. The handlers
        // chosen in either branch behave the same way.
        if (EditionUtility.isNfpEdition(getActivity().getApplicationContext())) {
            builder.setPositiveButton(R.string.dialog_ok, (dialog, which) -> onDefaultPositive(dialog, which))
                    .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> onDefaultNegative(dialog, which));
        } else {
            builder.setPositiveButton(buttonOk, (dialog, which) -> onCustomPositive(dialog, which))
                    .setNegativeButton(buttonCancel, (dialog, which) -> onCustomNegative(dialog, which));
        }

        return builder.create();
    }
}
