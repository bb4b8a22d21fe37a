package jp.co.welrirel.android.emopar.backup;

import android.content.Context;

import java.io.IOException;

import app.util.DebugLog;
import jp.co.welrirel.android.emopar.preference.SettingBackupData;
import jp.co.welrirel.android.emopar.preference.cocoroid.LoginHelper;

/**
 * The periodic work of the COCORO ID link, run by CocoroBackupService and CocoroUpdateTokenService
 * on their worker threads: the backup of the app's data to the members server, encrypted with the
 * default Google account as the settings screen does it, and the refresh of the link token. Each
 * ends in the listener's onStepResult (0 is success).
 */
class CocoroBackupHelper {
    private static final String TAG = "CocoroBackupHelper";

    private final Context context;
    private final LoginHelper.StepListener listener;
    private final LoginHelper loginHelper;

    CocoroBackupHelper(Context context, LoginHelper.StepListener listener) {
        this.context = context;
        this.listener = listener;
        this.loginHelper = new LoginHelper(context, listener);
    }

    void doBackup() {
        String account = SettingBackupData.getDefaultGoogleAccountName(context);
        if (account == null) {
            DebugLog.logError(TAG, "no account");
            listener.onStepResult(LoginHelper.Step.PUTDATA, -99);
            return;
        }
        try {
            loginHelper.putBackupData(BackupHelper.exportBackupBase64(context, null, account));
        } catch (IOException e) {
            DebugLog.logError(TAG, "backup data: " + e);
            listener.onStepResult(LoginHelper.Step.PUTDATA, -5);
        }
    }

    void doUpdateToken() {
        loginHelper.updateToken();
    }
}
