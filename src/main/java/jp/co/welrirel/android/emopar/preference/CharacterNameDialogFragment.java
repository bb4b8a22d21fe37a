/*
 * Builds the name-entry dialog from values kept in the fragment's argument Bundle, so they outlive
 * the fragment being recreated. newInstance stores the title and message resource ids, the
 * character id and the starting text, and onCreateDialog reads them back.
 */
package jp.co.welrirel.android.emopar.preference;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.EditText;

import app.device.MaterialDialogs;

/**
 * キャラクター名入力ダイアログ. The edit box starts with the current name; OK hands the character id
 * and the entered text to the host activity's OnNameEnteredListener.
 */
public class CharacterNameDialogFragment extends DialogFragment {

    public static CharacterNameDialogFragment newInstance(int titleId, int messageId, String id, String text) {
        CharacterNameDialogFragment dialog = new CharacterNameDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("TITLE", titleId);
        bundle.putInt("MESSAGE", messageId);
        bundle.putString("ID", id);
        bundle.putString("TEXT", text);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final Bundle bundle = getArguments();
        final EditText editText = new EditText(activity);
        editText.setText(bundle.getString("TEXT"));
        return MaterialDialogs.createDialogBuilderWithTitleRes(activity, bundle.getInt("TITLE"))
                .setMessage(bundle.getInt("MESSAGE"))
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // If the host does not implement the listener, the entered text is dropped and
                    // nothing is reported.
                    if (activity instanceof OnNameEnteredListener) {
                        ((OnNameEnteredListener) activity).onNameEntered(bundle.getString("ID"),
                                editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The host activity implements this to get the id given to newInstance and the text as typed,
     * with no trimming or empty check.
     */
    public interface OnNameEnteredListener {
        void onNameEntered(String id, String text);
    }
}
