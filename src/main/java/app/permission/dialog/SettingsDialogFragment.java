/*
 * Shows a dialog with an HTML message and two buttons. Cancel forwards to the listener; the
 * positive button opens this app's details page in system settings, then tells the listener. The
 * listener is taken from the parent fragment, then the host context, else a default whose
 * callbacks do nothing, so without a host listener the dialog simply closes. Build instances with
 * newInstance so the message argument exists.
 */
package app.permission.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.device.MaterialDialogs;

import jp.co.welrirel.android.emopar.R;

public class SettingsDialogFragment extends DialogFragment {

    public interface SettingsListener {
        void onSettingsNegative(final DialogInterface dialog, final int which);
        void onSettingsPositive(final DialogInterface dialog, final int which);
        void onSettingsCancel(final DialogInterface dialog);
    }

    private SettingsListener listener = null;

    private void onNegativeClicked(final DialogInterface dialog, final int which) {
        if (listener != null) {
            listener.onSettingsNegative(dialog, which);
        }
    }

    /**
     * Unlike AppSettingsFragment, this always uses startActivity without a result, so no request
     * code reaches the caller. The listener is told only after the launch.
     */
    private void onPositiveClicked(final DialogInterface dialog, final int which) {
        final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);

        // Ask the settings app to open the permission section of the app details screen
        Bundle bundle = new Bundle();
        bundle.putString(":settings:fragment_args_key", "permission_settings");
        intent.putExtra(":settings:show_fragment_args", bundle);

        getActivity().startActivity(intent);

        if (listener != null) {
            listener.onSettingsPositive(dialog, which);
        }
    }

    public static SettingsDialogFragment newInstance(final String message, final int requestCode) {
        final SettingsDialogFragment fragment = new SettingsDialogFragment();
        final Bundle bundle = new Bundle();
        // A null message is omitted from the bundle and makes onCreateDialog throw
        // IllegalStateException.
        if (message != null) {
            bundle.putString("message", message);
        }
        bundle.putInt("requestCode", requestCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment instanceof SettingsListener) {
            listener = (SettingsListener) fragment;
        } else if (context instanceof SettingsListener) {
            listener = (SettingsListener) context;
        } else {
            // The fallback does nothing; unlike the other dialogs in this package, it does not
            // finish the host activity.
            listener = new SettingsListener() {
                @Override
                public void onSettingsNegative(final DialogInterface dialog, final int which) {
                }
                @Override
                public void onSettingsPositive(final DialogInterface dialog, final int which) {
                }
                @Override
                public void onSettingsCancel(final DialogInterface dialog) {
                }
            };
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (listener != null) {
            listener.onSettingsCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getArguments().getString("message");
        if (message == null) {
            throw new IllegalStateException();
        }

        // The message is parsed as HTML, and the positive button both launches settings and
        // notifies the listener.
        return MaterialDialogs.createDialogBuilderWithTitleRes(getActivity(), R.string.alert_app_detail_settings_title)
                .setMessage(Html.fromHtml(message))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClicked(dialog, which))
                .setPositiveButton(R.string.label_app_detail_settings, (dialog, which) -> onPositiveClicked(dialog, which))
                .create();
    }
}
