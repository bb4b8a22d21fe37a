/*
 * Hosts a KikipaStartupFragment tagged FRAGMENT and passes events on to it. The dialog callbacks
 * from the permission rationale and app-settings dialogs and the permission results reach it
 * through a lookup by tag, and nothing happens when no fragment is found. onResume and onPause, by
 * contrast, use the stored field and map to the fragment's onFocusEnter and onFocusExit.
 */
package jp.co.welrirel.android.emopar.startup;

import androidx.fragment.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.PermissionRationaleFragment;

import onboarding.KikipaStartupFragment;

public class StartupTryKikipaActivity extends AppCompatActivity implements
        PermissionRationaleFragment.DismissListener,
        AppSettingsFragment.SettingsListener {

    /**
     * Set in onCreate to the new fragment or to the one restored by tag. It is null if no tagged
     * fragment was restored, and then focus changes are not passed on.
     */
    private KikipaStartupFragment fragment;

    /**
     * Looks the fragment up by tag on each call instead of using the field, so it reaches
     * whichever instance the fragment manager holds now.
     */
    @Override
    public void onNegative(DialogInterface dialog, int which) {
        KikipaStartupFragment fragment =
                (KikipaStartupFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT");
        if (fragment != null) {
            fragment.onNegative(dialog, which);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        KikipaStartupFragment fragment =
                (KikipaStartupFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT");
        if (fragment != null) {
            fragment.onCancel(dialog);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup_try_kikipa);

        if (!EditionUtility.isNfpEdition(this)) {
            // ステータスバーを非表示にする
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (savedInstanceState == null) {
            fragment = new KikipaStartupFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.resumeFrame, fragment, "FRAGMENT");
            fragmentTransaction.commit();
        } else {
            fragment = (KikipaStartupFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After recreation the field holds the restored fragment, so onPause and onResume reach
        // it as well.
        if (fragment != null) {
            fragment.onFocusExit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The activity's own handling runs first; the fragment then receives the same request
        // code, permissions and results unchanged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT");
        if (fragment != null) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (fragment != null) {
            // Runs after the activity's own resume, so the fragment gets a focus entry each time
            // the screen comes back to the foreground.
            fragment.onFocusEnter();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        KikipaStartupFragment fragment =
                (KikipaStartupFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT");
        if (fragment != null) {
            fragment.onDismiss(dialog);
        }
    }

}
