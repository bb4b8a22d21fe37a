/*
 * Modal dialog showing a message and a progress bar, used while logs are gathered and uploaded.
 * The user cannot cancel it, so the owning screen finds it by tag to update or dismiss it.
 */
package jp.co.welrirel.android.emopar.debug;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.co.welrirel.android.emopar.R;

/**
 * 送信画面で利用されるダイアログです
 */
public class ProgressDialogFragment extends DialogFragment {

    static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment f = new ProgressDialogFragment();

        Bundle args = new Bundle();
        // Kept in the arguments bundle, so the message is still there when the framework recreates
        // the fragment and calls onCreateDialog.
        args.putString("message", message);
        f.setArguments(args);

        return f;
    }

    public void setProgress(int progress) {
        final Dialog dialog = getDialog();
        // Does nothing before the dialog exists or when the layout has no bar, so early progress
        // updates are dropped.
        if (dialog != null) {
            final ProgressBar bar = dialog.findViewById(R.id.progress_bar);
            if (bar != null) {
                bar.setProgress(progress);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater mInflater = getActivity().getLayoutInflater();
        View view = mInflater.inflate(R.layout.dialog_progress, null);
        ((TextView) view.findViewById(R.id.message)).setText(getArguments().getString("message"));

        // 表示
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view).create();
        setCancelable(false);
        return dialog;
    }
}
