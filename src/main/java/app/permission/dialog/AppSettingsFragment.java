/*
 * Shows a confirmation dialog whose HTML message comes from its arguments; its positive button
 * opens this app's details screen in system settings, optionally for a result. Static helpers pick
 * the denied-permission title, message and summary strings by edition and SDK level. onAttach
 * chooses a listener from the parent fragment, then the host context, else a fallback that
 * finishes the activity. The negative button and a back-cancel both go to that listener. Build
 * instances with newInstance so that onCreateDialog finds the message argument.
 */
package app.permission.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.device.MaterialDialogs;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class AppSettingsFragment extends DialogFragment {

	public interface SettingsListener {
        void onNegative(DialogInterface dialog, int which);
        void onCancel(DialogInterface dialog);
	}

    private SettingsListener listener = null;

    /**
     * Edition version 4 is checked before the SDK level. Otherwise Android 12 (S) and newer get
     * the _s text, and older releases get the _r text.
     */
    public static String getPermissionMessage(Context context) {
    	if(EditionUtility.getVersion() == 4) {
			return context.getString(R.string.alert_permission_denied_message_mfe);
    	} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return context.getString(R.string.alert_permission_denied_message_s);
		} else {
			return context.getString(R.string.alert_permission_denied_message_r);
		}
    }

    public static String getTitle(Context context) {
    	return context.getString(R.string.alert_permission_denied_title);
    }

    /**
     * Unlike getPermissionMessage, this ignores the edition and chooses only by SDK level.
     */
    public static String getSummary(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return context.getString(R.string.alert_permission_denied_summary_s);
		}
    	return context.getString(R.string.alert_permission_denied_summary_r);
    }

    private void onNegativeClicked(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onNegative(dialog, which);
        }
    }

    /**
     * Builds an app-details intent for this package and launches it. When a requestCode argument
     * exists, the result is routed to the parent fragment if the dialog is nested, else to the
     * activity, so that side receives onActivityResult.
     */
    private void openAppSettings(Bundle arguments, DialogInterface dialog, int which) {
        final Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);

		// Ask the settings app to open the permission section of the app details screen
        Bundle bundle = new Bundle();
        bundle.putString(":settings:fragment_args_key", "permission_settings");
        intent.putExtra(":settings:show_fragment_args", bundle);

        // newInstance always stores requestCode, so the plain startActivity branch runs only for
        // arguments that were not built by newInstance.
        if (arguments.containsKey("requestCode")) {
            int requestCode = arguments.getInt("requestCode");
            Fragment fragment = getParentFragment();
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                getActivity().startActivityForResult(intent, requestCode);
            }
        } else {
            getActivity().startActivity(intent);
        }
    }

    public static AppSettingsFragment newInstance(String message, int requestCode) {
        AppSettingsFragment fragment = new AppSettingsFragment();
        Bundle bundle = new Bundle();
        // A null message is left out of the bundle, which makes onCreateDialog throw
        // IllegalStateException when the dialog is built.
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
        // The parent fragment wins over the host context, so a dialog shown from a child fragment
        // manager reports to that fragment.
        Fragment fragment = this.getParentFragment();
        if(fragment instanceof SettingsListener) {
            this.listener = (SettingsListener) fragment;
        } else if(context instanceof SettingsListener) {
            this.listener = (SettingsListener) context;
        } else {
            // This fallback ends the host activity on either the negative button or a cancel.
            this.listener = new SettingsListener() {
				@Override
				public void onNegative(final DialogInterface dialog, final int which) {
					getActivity().finish();
				}

				@Override
				public void onCancel(final DialogInterface dialog) {
					getActivity().finish();
				}
			};
        }

    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        if(this.listener != null) {
            this.listener.onCancel(dialog);
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = this.getArguments();
        // The message is parsed as HTML by Html.fromHtml below, so markup in it is rendered.
        String message = arguments.getString("message");
        if(message == null) {
            throw new IllegalStateException();
        }

        return MaterialDialogs.createDialogBuilderWithTitleRes(this.requireActivity(), R.string.alert_permission_required_title).setMessage(Html.fromHtml(message)).setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            this.onNegativeClicked(dialog, which);
        }).setPositiveButton(R.string.label_open_settings, (dialog, which) -> {
            this.openAppSettings(arguments, dialog, which);
        }).create();
    }

}
