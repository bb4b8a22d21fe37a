/*
 * Asks the user how to handle a backup account, using an HTML message from the arguments and two
 * buttons that forward to a BackupListener. The listener is resolved on attach from the parent
 * fragment, then the host activity, else a default. The default's positive action reads the stored
 * default Google account and, if one is saved, passes it to GoogleDriveManager.createPairGuid; its
 * other callbacks do nothing. A cancel goes to onBackupCancel. Create the dialog through
 * newInstance so the message argument exists.
 */
package app.permission.dialog;

import app.db.SharedDataStore;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.device.MaterialDialogs;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.GoogleDriveManager;

public class BackupAccountDialogFragment extends DialogFragment {

    public interface BackupListener {
        void onBackupCancel(final DialogInterface dialog);
        void onBackupPositive(final DialogInterface dialog, final int which);
        void onBackupNegative(final DialogInterface dialog, final int which);
    }

    private BackupListener listener = null;

    /**
     * Both button handlers only forward to the listener. The null check covers clicks that arrive
     * before onAttach has set the listener.
     */
    private void onNegativeClicked(final DialogInterface dialog, final int which) {
        if (listener != null) {
            listener.onBackupNegative(dialog, which);
        }
    }

    private void onPositiveClicked(final DialogInterface dialog, final int which) {
        if (listener != null) {
            listener.onBackupPositive(dialog, which);
        }
    }

    /**
     * A null message is omitted from the bundle, making onCreateDialog throw
     * IllegalStateException.
     */
    public static BackupAccountDialogFragment newInstance(final String message, final int requestCode) {
        final BackupAccountDialogFragment fragment = new BackupAccountDialogFragment();
        final Bundle bundle = new Bundle();
        if (message != null) {
            bundle.putString("message", message);
        }
        bundle.putInt("requestCode", requestCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Overrides the Activity overload of onAttach, so the default listener can capture this
     * activity and read its application context.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        super.onAttach(activity);
        Fragment fragment = getParentFragment();
        if (fragment instanceof BackupListener) {
            listener = (BackupListener) fragment;
        } else if (activity instanceof BackupListener) {
            listener = (BackupListener) activity;
        } else {
            listener = new BackupListener() {
                @Override
                public void onBackupCancel(final DialogInterface dialog) {
                }
                @Override
                public void onBackupPositive(final DialogInterface dialog, final int which) {
                    // Hand the stored default Google account to the backup manager
                    GoogleDriveManager gdMgr = new GoogleDriveManager(activity.getApplicationContext());
                    String accountEmail = SharedDataStore.getString(activity.getApplicationContext(), "default_google_account", null);
                    // With no saved account under "default_google_account", the positive choice
                    // does nothing.
                    if (accountEmail != null) {
                        gdMgr.createPairGuid(accountEmail);
                    }
                }
                @Override
                public void onBackupNegative(final DialogInterface dialog, final int which) {
                }
            };
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (listener != null) {
            listener.onBackupCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message is rendered as HTML through Html.fromHtml.
        final String message = getArguments().getString("message");
        if (message == null) {
            throw new IllegalStateException();
        }

        // The negative button is labelled disconnect and the positive one personal. Neither
        // performs work here; all behaviour lives in the listener.
        return MaterialDialogs.createDialogBuilderWithTitleRes(requireActivity(), R.string.alert_backup_account_title)
                .setMessage(Html.fromHtml(message))
                .setNegativeButton(R.string.label_dialog_backup_disconnect, (dialog, which) -> onNegativeClicked(dialog, which))
                .setPositiveButton(R.string.label_dialog_backup_personal, (dialog, which) -> onPositiveClicked(dialog, which))
                .create();
    }
}
