/*
 * Shows a dialog that sends the user to the system page for letting this app draw over other apps,
 * and offers a static check of the current grant. The single button launches that page for a
 * result with request code 300 on this fragment. A cancel reports to an OverlayPermissionListener
 * taken from the parent fragment, then the host context, else a default that finishes the
 * activity.
 */
package app.permission.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.device.MaterialDialogs;

import jp.co.welrirel.android.emopar.R;

public class OverlayPermissionFragment extends DialogFragment {

    public interface OverlayPermissionListener {
        void onOverlayPermissionCancel(final DialogInterface dialog);
    }

    private OverlayPermissionListener listener = null;

    public static boolean hasOverlayPermission(Context context) {
        return Settings.canDrawOverlays(context);
    }

    private void finishActivity(final DialogInterface dialog) {
        getActivity().finish();
    }

    private void openOverlaySettings(final DialogInterface dialog, final int which) {
        // The package: URI scopes the settings page to this app.
        final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getActivity().getPackageName()));
        // The result returns to this fragment with code 300, not to the parent or the activity.
        startActivityForResult(intent, 300);
    }

    public static OverlayPermissionFragment newInstance() {
        return new OverlayPermissionFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment instanceof OverlayPermissionListener) {
            listener = (OverlayPermissionListener) fragment;
        } else if (context instanceof OverlayPermissionListener) {
            listener = (OverlayPermissionListener) context;
        } else {
            // The fallback closes the host activity when the dialog is cancelled.
            listener = dialog -> finishActivity(dialog);
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (listener != null) {
            listener.onOverlayPermissionCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // There is no negative button, so leaving without granting always goes through onCancel.
        return MaterialDialogs.createDialogBuilderWithTitleRes(getActivity(), R.string.alert_overlay_permission_title)
                .setMessage(R.string.alert_overlay_permission_message)
                .setPositiveButton(R.string.label_permission_set, (dialog, which) -> openOverlaySettings(dialog, which))
                .create();
    }
}
