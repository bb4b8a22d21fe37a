/*
 * Tracks runtime permissions. While any permission in the cached list is missing, speech priority
 * is HIGH and the primary deck alert is shown unless IGNORE_PERMISSION_NOTIF is set; once all are
 * granted, priority drops to INVISIBLE and the alert is hidden. A separate secondary alert follows
 * the contacts setting. onResume loads the list into the static requiredPermissions, evaluates
 * once, and registers a local receiver that re-evaluates on the permission-update and screen-off
 * actions; onReset unregisters it.
 */
package jp.co.welrirel.android.emopar.brain.planner.permissionrequest;

import app.device.RuntimePermissions;
import app.model.AbstractSpeechAgent;
import app.model.SpeechPriority;
import app.notification.NotificationHelper;
import settings.AppPreferences;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.R;

/**
 * Permissionの利用有無を確認して、必要に応じて許諾を促す割り込み発声を出すためのプランナ
 */
public class PermissionRequestPlanner extends AbstractSpeechAgent {

    /**
     * Filled in onResume before the first evaluation. hasAllPermissions iterates it, so it must be
     * set before that method runs.
     */
    private static String[] requiredPermissions;
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePermissionState();
        }
    };

    private boolean hasAllPermissions() {
        // An empty list counts as all granted.
        for (String pms : requiredPermissions) {
            int status = ContextCompat
                    .checkSelfPermission(getAppContext(), pms);
            if (status != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void updatePermissionState() {
        // Permissionsを確認
        // 許可されていない場合は発声を出したい
        boolean allPermissionsEnabled = hasAllPermissions();
        if (!allPermissionsEnabled) {
            setPriority(SpeechPriority.HIGH);
            AppPreferences preferences = AppPreferences.getInstance();
            // This flag only hides the notification; priority stays HIGH either way.
            boolean ignorePermissionNotif = preferences.getBoolean("IGNORE_PERMISSION_NOTIF", false);
            if (!ignorePermissionNotif) {
                NotificationHelper.showDeckAlertPrimary(getAppContext(), true);
            }
        } else {
            setPriority(SpeechPriority.INVISIBLE);
            NotificationHelper.showDeckAlertPrimary(getAppContext(), false);
        }

        // 連絡先関連の通知制御
        // 設定が有効 && (contactsまたはaccountsの)許可が得られていない場合にtrue
        String contactKey = getAppContext().getString(R.string.KEY_PHONE_CONTACTS);
        boolean shouldShowContactsNotification = PreferenceManager
                .getDefaultSharedPreferences(getAppContext()).getBoolean(contactKey, false);
        // Shown when the setting is on and either permission is denied. For example, contacts
        // granted but accounts denied still shows it.
        boolean shouldShow = shouldShowContactsNotification
                && !(ContextCompat
                .checkSelfPermission(getAppContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getAppContext(), Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED);
        NotificationHelper.showDeckAlertSecondary(getAppContext(), shouldShow);
    }

    @Override
    public String getAgentName() {
        return "PermissionRequestPlanner";
    }

    @Override
    public void onResume() {
        super.onResume();

        requiredPermissions = RuntimePermissions.getCachedPermissions(getAppContext());
        updatePermissionState();
        IntentFilter intentFilter = new IntentFilter("jp.co.welrirel.android.emopar.action.notify_permission_update");
        intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.NONORDERED_SCREEN_OFF");
        LocalBroadcastManager.getInstance(getAppContext())
                .registerReceiver(permissionReceiver, intentFilter);
    }

    @Override
    public void onReset() {
        // Unregistered before the base reset, so no later broadcast re-evaluates permission state.
        LocalBroadcastManager.getInstance(getAppContext())
                .unregisterReceiver(permissionReceiver);
        super.onReset();
    }
}
