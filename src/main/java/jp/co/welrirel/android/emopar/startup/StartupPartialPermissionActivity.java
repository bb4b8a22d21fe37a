/*
 * Obtains the required runtime permissions, then the overlay permission, and reports RESULT_OK or
 * RESULT_CANCELED to the caller before finishing. onCreate either requests the permissions with
 * code 4096 or moves straight to the overlay check. onRequestPermissionsResult then shows the
 * overlay dialog, the not-granted dialog, or cancels. onActivityResult runs the same checks again
 * when the user returns from another screen. The dialog callbacks onNegative and onCancel end the
 * flow as cancelled.
 */
package jp.co.welrirel.android.emopar.startup;

import app.device.PermissionUtils;
import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.OverlayPermissionFragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.ExplainBackgroundActivity;

/**
 * 必須のパーミッションを一括して要求するための Activity。
 */
public class StartupPartialPermissionActivity extends AppCompatActivity implements AppSettingsFragment.SettingsListener {
    /**
     * Built once in the static block, so the list depends only on the device's SDK level.
     */
    private static final String[] requiredPermissions;

    static {
        var list = new ArrayList<String>();
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // On API 33 and above, READ_MEDIA_IMAGES is requested in place of READ_EXTERNAL_STORAGE.
        // Each list has two entries, with fine location first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            list.add(Manifest.permission.READ_MEDIA_IMAGES);
        else
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        requiredPermissions = list.toArray(new String[0]);
    }

    /**
     * PermissionNotGranted ダイアログを表示する。
     */
    private void showPermissionNotGrantedDialog() {
        var manager = getSupportFragmentManager();
        // The tag check stops a second copy from stacking when both onActivityResult and
        // onRequestPermissionsResult reach this path.
        if (manager.findFragmentByTag("permissionNotGrantedDialog") != null)
            return;

        AppSettingsFragment
            .newInstance(getString(R.string.permission_rationale), 4097)
            .show(manager, "permissionNotGrantedDialog");
    }

    /**
     * オーバーレイの許可を求めるダイアログを表示する。
     */
    private void showOverlayRequestDialog() {
        var manager = getSupportFragmentManager();
        // Same guard as the not-granted dialog, using its own tag, so that each dialog is shown at
        // most once at a time.
        if (manager.findFragmentByTag("overlayRequestDialog") != null)
            return;

        OverlayPermissionFragment.newInstance()
            .show(manager, "overlayRequestDialog");
    }

    @Override
    public void onNegative(DialogInterface dialog, int which) {
        // Declining the dialog and cancelling it both finish the activity with RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode is not checked, so any returning result re-runs the whole permission and
        // overlay check. For example, coming back from the overlay screen with permission granted
        // finishes the activity with RESULT_OK.
        if (PermissionUtils.hasAllPermissions(this, requiredPermissions)) {
            if (!OverlayPermissionFragment.hasOverlayPermission(getApplicationContext()))
                showOverlayRequestDialog();
            else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        else {
            showPermissionNotGrantedDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // On recreation nothing is requested again, so a dialog already shown is not
            // duplicated. The fragment manager restores any open dialog, and pending results still
            // arrive through the callbacks.
            return;
        }

        // If everything is already held, the activity finishes with RESULT_OK right away without
        // showing any UI.
        if (!PermissionUtils.hasAllPermissions(getApplicationContext(), requiredPermissions))
            ActivityCompat.requestPermissions(this, requiredPermissions, 4096);
        else if (!OverlayPermissionFragment.hasOverlayPermission(getApplicationContext()))
            showOverlayRequestDialog();
        else {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 4096:
                // Fine location must be granted, background location not yet granted, and the
                // system must say a rationale should be shown. The explanation screen then opens,
                // and the checks below still run.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                )
                    {
                        var intent = new Intent(this, ExplainBackgroundActivity.class);
                        startActivity(intent);
                    }

                // An empty permissions array means the request was interrupted, so the held
                // permissions are checked again before overlay is checked.
                if (permissions.length == 0 ? PermissionUtils.hasAllPermissions(this, requiredPermissions) : PermissionUtils.allGranted(grantResults)) {
                    if (!OverlayPermissionFragment.hasOverlayPermission(getApplicationContext()))
                        showOverlayRequestDialog();
                    else {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                else {
                    // A false result from PermissionUtils.shouldShowRationale leads to the
                    // not-granted dialog. A true result ends the flow with RESULT_CANCELED
                    // instead.
                    if (!PermissionUtils.shouldShowRationale(this, permissions))
                        showPermissionNotGrantedDialog();
                    else {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    }
                }
                break;
            default:
                break;
        }
    }
}
