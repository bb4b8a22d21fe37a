/*
 * Reconsent screen built on AgreementFragment: the user gives consent again and then grants the
 * cached runtime permissions, or declines. Declining from the switch goes through a confirmation
 * dialog, records the refusal and sends the task to the back. Permission results are stored in
 * onRequestPermissionsResult and re-checked in onResume, which then finishes the agreement, shows
 * a rationale dialog or shows an AppSettingsFragment dialog.
 */
package app.settings;

import app.device.RuntimePermissions;
import app.device.PermissionUtils;

import app.consent.ConsentPreferenceManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.brain.config.TopicPreferenceMerger;
import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.PermissionRationaleFragment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.startup.AgreementFragment;
import jp.co.welrirel.android.emopar.upload.OperationHistoryUploader;

public class PermissionFragment extends AgreementFragment {
    private String[] pendingPermissions;
    private boolean requestPending = false;

    @Override
    public boolean onNavigate(boolean checked) {
        if (checked) {
            TopicPreferenceMerger.mergeTopicsToV7(getActivity());
            return super.onNavigate(checked);
        }
        showTurnOffConfirm();
        return true;
    }

    @Override
    protected boolean onAgreementResult(boolean agreed) {
        Context applicationContext = getActivity().getApplicationContext();
        if (!ConsentPreferenceManager.getInstance(applicationContext).hasNotAgreed()) {
            return true;
        }
        PreferenceStore prefs = new PreferenceStore(applicationContext);
        if (agreed) {
            if (prefs.isEmoparEnabled()) {
                prefs.setEmoparEnabled(false);
            }
            requestPermissions(RuntimePermissions.getCachedPermissions(getActivity()));
        } else {
            finishAgreement(prefs, false);
            OperationHistoryUploader.uploadReconsentLog(applicationContext, "disagree");
        }
        return !agreed;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        if (root != null) {
            root.findViewById(R.id.customerinfo_start_layout).setVisibility(View.GONE);
            ((TextView) root.findViewById(R.id.setup_description)).setText(R.string.permission_description_reconsent);
        }
        return root;
    }

    @Override
    public void onFocusEnter() {
        super.onFocusEnter();
        getStepper().setTextBack(getString(R.string.btn_back));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 112 is the one given to the rationale dialog; the check is replayed from onResume.
        // The requested set is saved for every code.
        if (requestCode == 112) {
            this.pendingPermissions = permissions;
            this.requestPending = true;
        }
        PermissionUtils.saveRequestedPermissions(getActivity(), RuntimePermissions.getCachedPermissions(getActivity()));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the deferred check once, then clears the flag.
        if (this.requestPending) {
            requestPermissions(this.pendingPermissions);
            this.requestPending = false;
        }
    }

    /**
     * All granted finishes the agreement as accepted. If a rationale should be shown or
     * PermissionUtils reports a new request, the missing permissions go to a rationale dialog with
     * code 112; otherwise an AppSettingsFragment dialog with code 111 is shown.
     */
    private void requestPermissions(String[] permissions) {
        if (PermissionUtils.hasAllPermissions(getActivity(), permissions)) {
            finishAgreement(new PreferenceStore(getActivity()), true);
        } else if (PermissionUtils.shouldShowRationale(getActivity(), permissions) || PermissionUtils.hasNewPermissionRequest(getActivity(), permissions)) {
            showPermissionRequest(getActivity(), permissions);
        } else {
            showPermissionNotGranted(getActivity());
        }
    }

    /**
     * Only the positive button acts; the neutral one has no listener and just closes the dialog.
     */
    private void showTurnOffConfirm() {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.alert_title_reconsent)).setMessage(getString(R.string.alert_description_reconsent)).setPositiveButton("OFFにする", (dialog, which) -> onTurnOffClicked(dialog, which)).setNeutralButton("キャンセル", null).create().show();
    }

    private void onTurnOffClicked(DialogInterface dialog, int which) {
        onAgreementResult(false);
        getActivity().moveTaskToBack(true);
    }

    private FragmentManager getChildManager() {
        return getChildFragmentManager();
    }

    private void showPermissionRequest(Context context, String[] permissions) {
        FragmentManager fm = getChildManager();
        // The tag check keeps a second dialog from stacking when this runs again, for example on
        // another resume.
        if (fm.findFragmentByTag("PermissionRequest") == null) {
            String[] prohibitedPermissions = PermissionUtils.getMissingPermissions(context, permissions);
            PermissionRationaleFragment.newInstance(PermissionRationaleFragment.buildPermissionMessage(context, prohibitedPermissions), prohibitedPermissions, 112).show(fm, "PermissionRequest");
        }
    }

    private void showPermissionNotGranted(Context context) {
        FragmentManager fm = getChildManager();
        if (fm.findFragmentByTag("PermissionNotGranted") == null) {
            AppSettingsFragment.newInstance(AppSettingsFragment.getPermissionMessage(context), 111).show(fm, "PermissionNotGranted");
        }
    }
}
