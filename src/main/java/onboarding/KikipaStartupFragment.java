/*
 * Runs the screen's microphone check. onFocusEnter shows the rationale dialog under a fixed tag,
 * and the permission outcome comes back through onRequestPermissionsResult under request code 40.
 * A denial then either opens the settings dialog or ends the activity, and each dialog callback
 * here finishes the host activity, so nothing on this page continues after a refusal.
 */
package onboarding;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.device.PermissionUtils;
import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.PermissionRationaleFragment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.util.app.StepperFragment;

/**
 * Try page of the voice action (StartupTryKikipaActivity, which forwards the permission dialogs'
 * callbacks here). On gaining focus it asks for the microphone when that is not granted yet; a
 * refusal, there or in the app-settings dialog that follows a permanent denial, closes the screen.
 */
public class KikipaStartupFragment extends StepperFragment
        implements PermissionRationaleFragment.DismissListener, AppSettingsFragment.SettingsListener {
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    /**
     * Passed to both dialogs and compared in onRequestPermissionsResult, so results carrying any
     * other code are ignored here.
     */
    private static final int REQUEST_RECORD_AUDIO = 40;
    /**
     * The tag lets onFocusEnter find a rationale dialog that is already showing.
     */
    private static final String PERMISSION_DIALOG_TAG = "permissionRequestDialog";
    private static final String SETTINGS_DIALOG_TAG = "appSettingsDialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kikipa_startup, container, false);
        // The button ends the whole host activity, not just this page.
        view.findViewById(R.id.finish_button).setOnClickListener(v -> requireActivity().finish());
        return view;
    }

    @Override
    public void onFocusEnter() {
        super.onFocusEnter();
        // Checking for the tagged dialog keeps a repeated focus entry, while the dialog is still
        // up, from stacking a second one.
        if (PermissionUtils.hasAllPermissions(requireContext(), PERMISSIONS)
                || getChildFragmentManager().findFragmentByTag(PERMISSION_DIALOG_TAG) != null) {
            return;
        }
        PermissionRationaleFragment.newInstance(
                PermissionRationaleFragment.buildPermissionMessage(requireContext(), PERMISSIONS),
                PERMISSIONS, REQUEST_RECORD_AUDIO)
                .show(getChildFragmentManager(), PERMISSION_DIALOG_TAG);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A result with another code, or one where every permission was granted, needs nothing
        // more.
        if (requestCode != REQUEST_RECORD_AUDIO || PermissionUtils.allGranted(grantResults)) {
            return;
        }
        // After a denial with no rationale left to show, asking again in-app gets nowhere, so the
        // user is sent to the app-settings dialog instead.
        if (!PermissionUtils.shouldShowRationale(requireActivity(), PERMISSIONS)) {
            AppSettingsFragment.newInstance(AppSettingsFragment.getPermissionMessage(requireContext()),
                    REQUEST_RECORD_AUDIO).show(getChildFragmentManager(), SETTINGS_DIALOG_TAG);
        } else {
            requireActivity().finish();
        }
    }

    /**
     * Any dismissal of the rationale dialog closes the screen, whatever the user chose in it.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        requireActivity().finish();
    }

    @Override
    public void onNegative(DialogInterface dialog, int which) {
        requireActivity().finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        requireActivity().finish();
    }
}
