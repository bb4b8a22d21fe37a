/*
 * Decides whether storage permission and card access must be obtained before a backup, and reports
 * RESULT_OK or RESULT_CANCELED to the caller. onCreate starts the flow. The runtime permission
 * result arrives in onRequestPermissionsResult, and the return from the settings screen arrives in
 * onActivityResult. Once permission is present and StorageAccessHelper.checkRootUriGranted returns
 * true, backupFlow.requestSdCardAccess is called and the activity waits for the
 * REQUEST_PERMISSION_ACCESS result. The dialog listener callbacks end the activity.
 */
package jp.co.welrirel.android.emopar.backup;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.device.PermissionUtils;
import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.PermissionRationaleFragment;
import jp.co.welrirel.android.emopar.R;

/**
 * Acts as the listener for the rationale dialog, the settings dialog and the storage access
 * dialog, so each of their dismiss or cancel paths is handled by finishing here.
 */
public class BackupServiceActivity extends AppCompatActivity implements
        PermissionRationaleFragment.DismissListener,
        AppSettingsFragment.SettingsListener,
        StorageAccessHelper.StorageAccessRequestDialog.Listener{
    /**
     * Request codes that onRequestPermissionsResult and onActivityResult compare requestCode
     * against to decide which step of the flow just returned.
     */
    private static final int REQUEST_PERMISSION_STORAGE = 50000;
    private static final int REQUEST_PERMISSION_SETTINGS = 60000;
    private static final int REQUEST_PERMISSION_ACCESS = 1001;
    /**
     * Fragment tags used to show the dialogs; the not-granted tag is also looked up to detect a
     * dialog that is already showing.
     */
    private static final String PERMISSION_REQUEST_DIALOG = "permissionRequestDialog";
    private static final String PERMISSION_NOT_GRANTED_DIALOG = "permissionNotGrantedDialog";
    private static final String[] storagePermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Created in the constructor; its onAccessResult return value decides whether onActivityResult
     * finishes or asks for access again.
     */
    private StorageAccessHelper backupFlow;

    /**
     * Shows the settings dialog, whose return comes back with REQUEST_PERMISSION_SETTINGS. It is
     * reached both after a denied request and after returning from settings still without
     * permission.
     */
    class PermissionNotGrantedDialogHelper{
        void show() {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag(PERMISSION_NOT_GRANTED_DIALOG);

            // Stops a second copy from stacking when the dialog is already attached, for example
            // after returning from settings again while it is still shown.
            if (fragment != null) {
                return;
            }

            final String title = getString(R.string.emopar_permission_not_granted_message);

            AppSettingsFragment dialog = AppSettingsFragment.newInstance(title, REQUEST_PERMISSION_SETTINGS);
            dialog.show(fm, PERMISSION_NOT_GRANTED_DIALOG);
        }
    }

    private PermissionNotGrantedDialogHelper permissionNotGrantedDialogHelper =
            new PermissionNotGrantedDialogHelper();

    /**
     * Builds the rationale text from storagePermissions and shows the dialog with
     * REQUEST_PERMISSION_STORAGE, so the grant result is routed to onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        String[] permissions = storagePermissions;
        String message = PermissionRationaleFragment.buildLimitedMessage(this, permissions);

        DialogFragment dialog = PermissionRationaleFragment.newInstance(
                message, permissions, REQUEST_PERMISSION_STORAGE);
        // Back press cannot dismiss the rationale; the user has to go through its buttons, which
        // end in the request or in onDismiss.
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), PERMISSION_REQUEST_DIALOG);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNegative(DialogInterface dialog, int which) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Unlike the other callbacks, this one does not call setResult, so the caller gets the result
     * last set: RESULT_OK if permission was granted earlier, otherwise the activity default.
     */
    @Override
    public void onRequestCancelled(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * backupFlow is created once per instance, before onCreate runs.
     */
    public BackupServiceActivity() {
        backupFlow = new StorageAccessHelper();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PERMISSION_SETTINGS) {
            // Permission is checked again on return because the user may or may not have changed
            // it on the settings screen.
            if (PermissionUtils.hasAllPermissions(this,
                    storagePermissions)) {
                // User granted this time.
                setResult(Activity.RESULT_OK);
                // With permission present, access is requested only when checkRootUriGranted is
                // true; otherwise the activity finishes with the RESULT_OK just set.
                if (StorageAccessHelper.checkRootUriGranted(getApplicationContext())) {
                    backupFlow.requestSdCardAccess(this);
                } else {
                    finish();
                }
            }
            else {
                // Permission Not Granted Dialog
                permissionNotGrantedDialogHelper.show();
            }
        }
        else if (requestCode == REQUEST_PERMISSION_ACCESS) {
            // A return of -2 repeats the access request and keeps the activity open. A return of 0
            // finishes with RESULT_OK, and any other value, such as -1, finishes with
            // RESULT_CANCELED.
            int ret = backupFlow.onAccessResult(getApplicationContext(), resultCode, data);
            if (ret != -2) {
                if (ret == 0) {
                    setResult(Activity.RESULT_OK);
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                finish();
            } else {
                backupFlow.requestSdCardAccess(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-null bundle means the activity is being recreated. Shown dialog fragments are
        // restored by the FragmentManager, so running the flow again would duplicate the request.
        if (bundle != null) {
            return; // Already created.
        }

        // Above S_V2 the permission check is skipped entirely and the flow goes straight to the
        // root URI check.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            // Storage permissions is auto granted.
        } else if (PermissionUtils.hasAllPermissions(
                getApplicationContext(), storagePermissions)) {
            // Storage permission is granted.
        } else {
            requestStoragePermission();
            return;
        }

        // If no root URI is granted there is nothing to request, so the activity reports OK at
        // once.
        if (StorageAccessHelper.checkRootUriGranted(getApplicationContext())) {
            backupFlow.requestSdCardAccess(this);
            // Wait ActivityResult.
        } else {
            // No necessary permission. But finish.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE: {
                // An empty permissions array means the request was interrupted; it reports cancel.
                if (permissions.length == 0) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                } else if (!PermissionUtils.allGranted(grantResults)) {
                    // When shouldShowRationale is false the user is sent to the settings dialog;
                    // otherwise the rationale and request are shown again.
                    if (!PermissionUtils.shouldShowRationale(this, permissions)) {
                        permissionNotGrantedDialogHelper.show();
                    } else {
                        requestStoragePermission();
                    }
                }
                else {
                    // RESULT_OK is set before any access request, so a later finish without
                    // setResult still reports success.
                    setResult(Activity.RESULT_OK);
                    if (StorageAccessHelper.checkRootUriGranted(getApplicationContext())) {
                        backupFlow.requestSdCardAccess(this);
                    } else {
                        finish();
                    }
                }
                break;
            }
        }
    }
}
