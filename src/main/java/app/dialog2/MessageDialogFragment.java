/*
 * Shows a purely informational list of consent items that still need action, with a single OK
 * button. buildMessage applies the same filter as the error variant, skipping entries that are
 * both agreed and re-agreed and dropping repeated texts, but it closes with one message line. The
 * fragment has no listener.
 */
package app.dialog2;

import app.consent.ConsentPreference;
import app.consent.ConsentPreferenceManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.R;

public class MessageDialogFragment extends DialogFragment {

    /**
     * Returns null when nothing qualifies. Otherwise the text is the header, then one "・" line per
     * entry, then message3 with no trailing newline.
     */
    public static String buildMessage(Context context) {
        List<String> list = new ArrayList<String>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        List<ConsentPreference> preferenceList = ConsentPreferenceManager.getInstance(context)
                .getNotAgreedPreferences();
        for (ConsentPreference preference : preferenceList) {
            if (preference.isAgreed(sharedPreferences) && preference.isReagreed(sharedPreferences)) {
                continue; // already agreed and re-agreed
            }
            int priority = preference.getPriority();
            // The priority serves as a string resource id; non-positive values are ignored.
            if (priority > 0) {
                String message = context.getString(priority);
                // Identical texts from different entries appear only once.
                if (!list.contains(message)) {
                    list.add(message);
                }
            }
        }

        if (list.isEmpty()) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(context.getString(R.string.acceptable_policy_notice_list)).append("\n");
            for (String str : list) {
                builder.append("\u30fb").append(str).append("\n");
            }
            builder.append(context.getString(R.string.acceptable_policy_notice_message3));
            return builder.toString();
        }
    }

    public static MessageDialogFragment newInstance(String message) {
        MessageDialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("message");
        // The message is mandatory; creating the dialog without one throws this exception.
        if (message == null) {
            throw new IllegalStateException();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.acceptable_policy_info_title)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, null);

        return builder.create();
    }
}
