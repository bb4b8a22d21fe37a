package jp.co.welrirel.android.emopar.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.CheckBox;

import jp.co.welrirel.android.emopar.R;

/**
 * Confirmation dialog of the data deletion screens (SettingDeleteDataActivity,
 * SettingDeleteDataTalk). Title, message and up to three buttons come from a DialogArgs bundle as
 * string resource ids; a button whose key is missing is not shown. The host activity is the
 * Listener and hears which button was pressed, with this dialog's tag. With viewKey true a check
 * box offers to delete the cocoro ID data too; confirming with it checked calls onCheckboxConfirmed.
 */
public class ConfirmDialogFragment extends DialogFragment {

    public interface Listener {
        void onPositiveClick(String tag);

        void onNegativeClick(String tag);

        void onNeutralClick(String tag);

        /** Only the screens that offer the check box (viewKey) hear it. */
        default void onCheckboxConfirmed() {
        }
    }

    /**
     * The dialog's arguments: each key holds a string resource id, viewKey a boolean.
     */
    public static class DialogArgs {
        public static final String titleKey = "title";
        public static final String messageKey = "message";
        public static final String positiveKey = "positive";
        public static final String negativeKey = "negative";
        public static final String neutralKey = "neutral";
        public static final String viewKey = "view";

        public final Bundle arguments = new Bundle();
    }

    public static ConfirmDialogFragment newInstance(Bundle arguments) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private boolean checkboxChecked;

    private Listener listener() {
        return (Listener) getActivity();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.containsKey(DialogArgs.titleKey)) {
            builder.setTitle(args.getInt(DialogArgs.titleKey));
        }
        if (args.containsKey(DialogArgs.messageKey)) {
            builder.setMessage(args.getInt(DialogArgs.messageKey));
        }
        if (args.getBoolean(DialogArgs.viewKey)) {
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(R.string.setting_delete_data_cocoro);
            checkBox.setOnCheckedChangeListener((view, checked) -> checkboxChecked = checked);
            builder.setView(checkBox);
        }
        if (args.containsKey(DialogArgs.positiveKey)) {
            builder.setPositiveButton(args.getInt(DialogArgs.positiveKey), (dialog, which) -> {
                if (checkboxChecked) {
                    listener().onCheckboxConfirmed();
                }
                listener().onPositiveClick(getTag());
            });
        }
        if (args.containsKey(DialogArgs.negativeKey)) {
            builder.setNegativeButton(args.getInt(DialogArgs.negativeKey), (dialog, which) -> listener().onNegativeClick(getTag()));
        }
        if (args.containsKey(DialogArgs.neutralKey)) {
            builder.setNeutralButton(args.getInt(DialogArgs.neutralKey), (dialog, which) -> listener().onNeutralClick(getTag()));
        }
        return builder.create();
    }
}
