package app.dialog2;

import app.device.MaterialDialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.welrirel.android.emopar.R;

public class ChoiceDialogFragment extends DialogFragment {

    public interface AccountDialogListener {
        public void cancel();
        public void onAccept();
    }

    /**
     * Only type 1 selects the first title/message pair. Every other value falls back to the
     * account strings.
     */
    private int type;
    /**
     * The listener is handed in through the factory rather than looked up in onAttach. It may be
     * null, and then both buttons just dismiss the dialog; so they do once the system has
     * re-created the dialog, since only the type is kept in the arguments.
     */
    private AccountDialogListener listener;

    public ChoiceDialogFragment() {
    }

    private ChoiceDialogFragment(int type, AccountDialogListener listener) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
        this.listener = listener;
    }

    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onAccept();
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.cancel();
        }
    }

    public static ChoiceDialogFragment newInstance(int type, AccountDialogListener listener) {
        return new ChoiceDialogFragment(type, listener);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int titleId;
        int messageId;
        type = requireArguments().getInt("type");
        // Title and message always come from the same branch, so they stay paired.
        if (type == 1) {
            titleId = R.string.dialog_skyreader_informmation;
            messageId = R.string.dialog_skyreader_accept;
        } else {
            titleId = R.string.dialog_account_information;
            messageId = R.string.dialog_account_accept;
        }

        MaterialAlertDialogBuilder builder = MaterialDialogs.createDialogBuilderWithTitleRes(getActivity(), titleId);

        builder.setMessage(getString(messageId));
        builder.setPositiveButton(R.string.dialog_yes, (dialog, which) -> onPositiveClicked(dialog, which));
        builder.setNegativeButton(R.string.dialog_no, (dialog, which) -> onNegativeClicked(dialog, which));

        return builder.create();
    }
}
