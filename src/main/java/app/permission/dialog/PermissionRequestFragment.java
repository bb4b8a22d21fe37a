/*
 * Shows a permission request prompt whose single button asks the system for the permissions passed
 * to newInstance. The message is a string resource formatted with the accent color. The request
 * goes through the parent fragment when nested, otherwise through the activity. A cancel reports
 * to a PermissionRequestListener resolved in onAttach from the parent fragment, then the host
 * context, with a fallback that finishes the activity.
 */
package app.permission.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.device.MaterialDialogs;

import jp.co.welrirel.android.emopar.R;

public class PermissionRequestFragment extends DialogFragment {

    public interface PermissionRequestListener {
        void onPermissionRequestCancel(final DialogInterface dialog);
    }

    private PermissionRequestListener listener = null;

    private Dialog buildDialog(final String[] permissions, final int requestCode) {
        // The message's format argument is the accent color as six hex digits with the alpha
        // dropped; for example, 0xFF112233 gives "112233".
        final Object[] args = { String.format("%08x", ContextCompat.getColor(requireContext(), R.color.colorAccent)).substring(2)  };

        return MaterialDialogs.createDialogBuilderWithTitleRes(requireActivity(), R.string.alert_permission_request_title)
                .setMessage(Html.fromHtml(getString(R.string.alert_permission_message, args)))
                .setPositiveButton(R.string.label_permission_allow, (dialog, which) -> requestPermissions(permissions, requestCode, dialog, which))
                .create();
    }

    /**
     * Routing through the parent makes its onRequestPermissionsResult receive the result under
     * requestCode; otherwise the activity receives it.
     */
    private void requestPermissions(final String[] permissions, final int requestCode, final DialogInterface dialog, final int which) {
        final Fragment parentFragment = getParentFragment();
        if (parentFragment != null) {
            parentFragment.requestPermissions(permissions, requestCode);
        } else {
            ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
        }
    }

    public static PermissionRequestFragment newInstance(final String[] permissions, final int requestCode) {
        final PermissionRequestFragment fragment = new PermissionRequestFragment();
        final Bundle bundle = new Bundle();
        bundle.putStringArray("permissions", permissions);
        bundle.putInt("request_code", requestCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment fragment = getParentFragment();
        if (fragment instanceof PermissionRequestListener) {
            listener = (PermissionRequestListener) fragment;
        } else if (context instanceof PermissionRequestListener) {
            listener = (PermissionRequestListener) context;
        } else {
            // The fallback closes the host activity when the prompt is cancelled.
            listener = new PermissionRequestListener() {
                @Override
                public void onPermissionRequestCancel(final DialogInterface dialog) {
                    getActivity().finish();
                }
            };
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if (listener != null) {
            listener.onPermissionRequestCancel(dialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String[] permissions = args.getStringArray("permissions");
        final int requestCode = args.getInt("request_code");

        // containsKey is needed because getInt yields 0 for a missing key.
        if (permissions == null || !args.containsKey("request_code")) {
            throw new IllegalStateException();
        }

        return buildDialog(permissions, requestCode);
    }
}
