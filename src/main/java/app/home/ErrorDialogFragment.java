/*
 * Shows an alert whose title is formatted with a numeric error code and whose single OK button
 * only dismisses it. The code travels in the fragment arguments, so it survives the fragment being
 * recreated.
 */
package app.home;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import jp.co.welrirel.android.emopar.R;

/**
 * エラーダイアログ
 */
public class ErrorDialogFragment extends DialogFragment {

	public static ErrorDialogFragment newInstance(int errorCode) {
		ErrorDialogFragment instance = new ErrorDialogFragment();
		
		Bundle args = new Bundle();
		args.putInt("errorCode", errorCode);
		instance.setArguments(args);
		
		return instance;
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        // This fallback is used only when the arguments lack the errorCode key. newInstance always
        // sets that key, and the arguments must be present when this runs.
        int errorCode = 11103;
        if (args.containsKey("errorCode")) {
        	errorCode = args.getInt("errorCode");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        String errorTitle = getString(R.string.setting_problem_title,errorCode);
        builder.setTitle(errorTitle);
        builder.setMessage(getString(R.string.setting_problem_message));

        builder.setPositiveButton(R.string.applist_ok, (dialog, id) -> {onPositiveClick(dialog, id);});
        return builder.create();
    }
    private static void onPositiveClick(DialogInterface dialog, int id) {
        // nothing to do
    }
}
