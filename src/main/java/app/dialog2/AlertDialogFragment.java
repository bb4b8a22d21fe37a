/*
 * Builds a consent-error alert and reports the user's choice. buildErrorMessage turns the consent
 * preferences into a bulleted text, or null when nothing is outstanding. newInstance stores that
 * text in the arguments, and onCreateDialog requires it. The agree and decline buttons, and
 * cancelling, are routed to an AlertDialogListener that onAttach looks up, checking the parent
 * fragment first and then the activity.
 */
package app.dialog2;

import app.consent.ConsentPreference;
import app.consent.ConsentPreferenceManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.R;

public class AlertDialogFragment extends DialogFragment {

    /**
     * onPositive fires from the agree button. onNegative fires from the decline button and also
     * from onCancel, so a back press counts as declining.
     */
    public interface AlertDialogListener {
        void onPositive(DialogInterface dialog);
        void onNegative(DialogInterface dialog);
    }

    /**
     * This stays null when neither the parent fragment nor the activity implements the interface;
     * the buttons then only dismiss the dialog.
     */
    private AlertDialogListener listener = null;

    /**
     * Returns null when no entry qualifies, so a caller can skip showing the dialog.
     */
    public static String buildErrorMessage(Context context) {
        List<String> list = new ArrayList<String>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        List<ConsentPreference> preferenceList = ConsentPreferenceManager.getInstance(context)
                .getNotAgreedPreferences();
        for (ConsentPreference preference : preferenceList) {
            // An entry is skipped only when both flags are set; an entry that is agreed but not
            // re-agreed is still listed.
            if (preference.isAgreed(sharedPreferences) && preference.isReagreed(sharedPreferences)) {
                continue; // already agreed and re-agreed
            }
            // The priority is used as a string resource id; zero or negative values add no text.
            int priority = preference.getPriority();
            if (priority > 0) {
                String message = context.getString(priority);
                // Repeated texts are kept once, in first-seen order.
                if (!list.contains(message)) {
                    list.add(message);
                }
            }
        }

        if (list.isEmpty()) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            // For entries A and B the text is the list header, then "・A" and "・B" on their own
            // lines, then message1 and message2 with no trailing newline.
            builder.append(context.getString(R.string.acceptable_policy_notice_list)).append("\n");
            for (String str : list) {
                builder.append("\u30fb").append(str).append("\n");
            }
            return builder.append(context.getString(R.string.acceptable_policy_notice_message1)).append("\n")
                    .append(context.getString(R.string.acceptable_policy_notice_message2))
                    .toString();
        }
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onNegative(dialog);
        }
    }

    private void onPositiveClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPositive(dialog);
        }
    }

    public static AlertDialogFragment newInstance(String message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The parent fragment takes precedence, so a dialog nested in an implementing fragment
        // reports there even if the activity also implements the interface.
        Fragment parent = getParentFragment();
        if (parent instanceof AlertDialogListener) {
            listener = (AlertDialogListener) parent;
        } else if (activity instanceof AlertDialogListener) {
            listener = (AlertDialogListener) activity;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onNegative(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("message");
        // The message is required; newInstance(null) leads to this exception when the dialog is
        // created.
        if (message == null) {
            throw new IllegalStateException();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_notice)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setNegativeButton(R.string.acceptable_policy_no,
                        (dialog, which) -> onNegativeClicked(dialog, which))
                .setPositiveButton(R.string.dialog_agree,
                        (dialog, which) -> onPositiveClicked(dialog, which));

        return builder.create();
    }
}
