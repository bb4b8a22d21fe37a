/*
 * Builds and shows a notice about consent items, split into those never agreed and those needing
 * re-agreement. buildPolicyMessage produces the text, or null when there is nothing to show. The
 * dialog uses a custom layout whose check button opens the policy settings screen without closing
 * the dialog. The start and cancel buttons, and cancelling, report to a PolicyNoticeListener along
 * with the optional preference key kept in the arguments.
 */
package app.dialog2;

import app.consent.ConsentPreference;
import app.consent.ConsentPreferenceManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.SettingAcceptablePolicyActivity;

public class PolicyNoticeDialogFragment extends DialogFragment {

    /**
     * prefKey is the key given to newInstanceWithKey, or null when the dialog was made with
     * newInstance.
     */
    public interface PolicyNoticeListener {
        public void onPositiveResult(DialogInterface dialog, String prefKey);
        public void onNegativeResult(DialogInterface dialog, String prefKey);
    }

    private PolicyNoticeListener listener = null;

    /**
     * Not-agreed entries go to the first group and agreed but not re-agreed entries to the second;
     * entries that are both agreed and re-agreed are omitted. For A not agreed and B needing
     * re-agreement the text is: notice, blank line, not-agree header, "・A", blank line, re-agree
     * header, "・B", each ending in a newline. Unlike the other builders, repeated texts are not
     * merged.
     */
    public static String buildPolicyMessage(Context context) {
        List<String> notAgreed = new ArrayList<String>();
        List<String> notReagreed = new ArrayList<String>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        List<ConsentPreference> preferenceList = ConsentPreferenceManager.getInstance(context)
                .getNotAgreedPreferences();
        for (ConsentPreference preference : preferenceList) {
            // The priority is used as a string resource id; non-positive entries are skipped
            // before either flag is checked.
            int priority = preference.getPriority();
            if (priority > 0) {
                if(!preference.isAgreed(sharedPreferences)) {
                    notAgreed.add(context.getString(priority));
                } else if(!preference.isReagreed(sharedPreferences)) {
                    notReagreed.add(context.getString(priority));
                }
            }
        }
        // Null tells the caller there is nothing to show.
        if (notAgreed.isEmpty() && notReagreed.isEmpty()) {
            return null;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(context.getString(R.string.acceptable_policy_notice)).append("\n");

            // Each group's blank line and header are written only when that group has entries.
            if (!notAgreed.isEmpty()) {
                builder.append("\n");
                builder.append(context.getString(R.string.acceptable_policy_notice_not_agree)).append("\n");
                for (String str : notAgreed) {
                    builder.append("\u30fb").append(str).append("\n");
                }
            }

            if (!notReagreed.isEmpty()) {
                builder.append("\n"); // empty line
                builder.append(context.getString(R.string.acceptable_policy_need_reagree)).append("\n");
                for (String str : notReagreed) {
                    builder.append("\u30fb").append(str).append("\n");
                }
            }
            return builder.toString();
        }
    }

    /**
     * Starts the settings activity on top of the current one; the dialog stays as it is.
     */
    private void openPolicy(View view) {
        Intent intent = new Intent(getActivity(), SettingAcceptablePolicyActivity.class);
        startActivity(intent);
    }

    /**
     * args are the arguments captured when the dialog was built; a missing key yields null.
     */
    private void onNegativeClicked(Bundle args, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onNegativeResult(dialog, args.getString("prefkey"));
        }
    }

    private void onPositiveClicked(Bundle args, DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onPositiveResult(dialog, args.getString("prefkey"));
        }
    }

    public static PolicyNoticeDialogFragment newInstance(String message) {
        return newInstanceWithKey(message, null);
    }

    public static PolicyNoticeDialogFragment newInstanceWithKey(String message, String prefkey) {
        PolicyNoticeDialogFragment fragment = new PolicyNoticeDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        // A null key is left out of the bundle; getString returns null either way.
        if (prefkey != null) {
            args.putString("prefkey", prefkey);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(android.app.Activity activity) {
        super.onAttach(activity);

        // The parent fragment wins over the activity when both implement the listener.
        Fragment parent = getParentFragment();
        if (parent instanceof PolicyNoticeListener) {
            listener = (PolicyNoticeListener) parent;
        } else if (activity instanceof PolicyNoticeListener) {
            listener = (PolicyNoticeListener) activity;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            Bundle args = getArguments();
            listener.onNegativeResult(dialog, args.getString("prefkey"));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String message = args.getString("message");
        // The message is required; a null message throws here at creation time.
        if (message == null) {
            throw new IllegalStateException();
        }

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent because AlertDialog hosts it through setView.
        View dialogView = inflater.inflate(R.layout.dialog_acceptable_policy, null);
        TextView messageView = dialogView.findViewById(R.id.dialog_message);
        messageView.setText(message);
        // This button is not a dialog button, so tapping it leaves the dialog open.
        dialogView.findViewById(R.id.dialog_check_button).setOnClickListener(view -> {
            openPolicy(view);
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.acceptable_policy_dialog_title)
                .setView(dialogView)
                .setNegativeButton(R.string.acceptable_policy_cancel,
                        (dialog, which) -> onNegativeClicked(args, dialog, which))
                .setPositiveButton(R.string.dialog_start,
                        (dialog, which) -> onPositiveClicked(args, dialog, which));

        return builder.create();
    }
}
