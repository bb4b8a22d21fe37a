/*
 * Merges the backup at the session's backup path with a temporary backup file the session saves,
 * restores the merged data, and reports success or failure to the calling activity. onCreate
 * checks permissions and picks the session key, and onResume calls tryStartMerge, which runs
 * runMerge once on a background thread. runMerge takes one of three paths: it restores a given
 * file directly, uses a password and path from the intent, or checks the resolved backup and may
 * detour through SettingPasswordActivity, whose result re-enters at onActivityResult.
 * prepareRestore then merges, and startRestore shows a blocking progress dialog and runs the
 * restore on a HandlerThread, with RestoreListener completing the flow. Outcomes are reported
 * through finishMerge, which resets the "pref_key_start_merge" flag set in tryStartMerge.
 */
package jp.co.welrirel.android.emopar.preference.cocoroid;

import app.db.SharedDataStore;

import app.device.PermissionUtils;
import app.device.TelephonyUtils;

import app.dialog2.ProgressDialogFragment;

import app.util.DebugLog;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import java.io.File;

import jp.co.welrirel.android.emopar.backup.BackupHelper;
import jp.co.welrirel.android.emopar.backup.BackupMergeClient;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;
import jp.co.welrirel.android.emopar.backup.CocoroBackupRecoveryClient;
import jp.co.welrirel.android.emopar.preference.SettingBackupData;
import jp.co.welrirel.android.emopar.preference.SettingPasswordActivity;
import jp.co.welrirel.android.emopar.preference.SettingRestoreData2;

public class CocoroIDDataMergeActivity extends AppCompatActivity implements View.OnClickListener {
    private Context appContext;
    private CocoroBackupRecoveryClient backupSession;
    /**
     * Cleared by tryStartMerge and never set back here, so runMerge starts at most once per
     * activity instance.
     */
    private boolean canStartMerge = true;
    private Intent intent;
    /**
     * While true, onResume does not start the merge.
     */
    private boolean permissionRequesting = false;
    private ProgressBar progressBar;
    /**
     * Set by the skip button; a merge that completes afterwards deletes its merged file instead of
     * restoring it.
     */
    private boolean skipped = false;
    private Button skipButton;

    private void finishWithVersionError() {
        finishMerge(Boolean.FALSE, getString(2131886739));
    }

    private void finishSilently() {
        finishMerge(Boolean.FALSE, null);
    }

    /**
     * Runs on the thread from tryStartMerge, so several finishes are posted with runOnUiThread.
     */
    private void runMerge() {
        boolean checkSim = true;
        // Direct restore: a "merge_target_file_path" extra skips merging entirely.
        if (this.intent != null && this.intent.hasExtra("merge_target_file_path") && this.intent.getStringExtra("merge_target_file_path") != null) {
            String fullPath = this.intent.getStringExtra("merge_target_file_path");
            DebugLog.debugLog("CocoroIDDataMergeActivity", "Direct restore:" + fullPath);
            String gAccountName = SettingBackupData.getDefaultGoogleAccountName(getApplicationContext());
            // The restore key is the default Google account if the file validates against it
            // (result 1). Otherwise it is the phone number, or an empty string when there is none;
            // for example, an account whose validation returns anything but 1, with a phone number
            // present, uses the phone number.
            if (TextUtils.isEmpty(gAccountName) || BackupHelper.validateBackupFile(getApplicationContext(), gAccountName, fullPath) != 1) {
                String pNum = TelephonyUtils.getPhoneNumber(getApplicationContext());
                if (TextUtils.isEmpty(pNum)) {
                    gAccountName = "";
                } else {
                    gAccountName = pNum;
                }
            }
            startRestore(fullPath, gAccountName);
            return;
        }
        // When both the password and filepath extras are non-empty, they are handed to the session
        // and the records check in prepareRestore is skipped.
        if (this.intent != null && !TextUtils.isEmpty(this.intent.getStringExtra("password")) && !TextUtils.isEmpty(this.intent.getStringExtra("filepath"))) {
            this.backupSession.setPassword(this.intent.getStringExtra("password"));
            this.backupSession.setBackupPath(this.intent.getStringExtra("filepath"));
            checkSim = false;
        } else {
            String filePath = this.backupSession.resolveBackupPath();
            if (TextUtils.isEmpty(filePath)) {
                DebugLog.debugLog("CocoroIDDataMergeActivity", "filePath is empty");
                logRestoreError("file_path_empty");
                runOnUiThread(() -> this.finishMerge(Boolean.FALSE, getString(2131887564)));
                return;
            }
            // -8 asks the user for a password and resumes in onActivityResult. -12 ends with the
            // version error message, and any other value except 1 ends silently as a failure.
            int errorInfo = this.backupSession.restoreBackup();
            if (errorInfo == -8) {
                requestPassword(filePath);
                return;
            } else if (errorInfo == -12) {
                logRestoreError("newer_version_before_merge");
                runOnUiThread(() -> this.finishWithVersionError());
                return;
            } else if (errorInfo != 1) {
                logRestoreError("password_check_other_error_" + errorInfo);
                runOnUiThread(() -> this.finishSilently());
                return;
            }
        }
        // With checkSim true, this is reached only after restoreBackup returned 1.
        prepareRestore(checkSim);
        DebugLog.debugLog("CocoroIDDataMergeActivity", "done");
    }

    private void hideSkipButton() {
        this.skipButton.setEnabled(false);
        this.skipButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the worker HandlerThread posted by startRestore. On success RestoreListener finishes
     * the merge, so this method finishes only when the return value is not 1.
     */
    private void runRestore(String restorePath, Handler workHandler, HandlerThread workThread, String sessionKey) {
        CocoroIDDataMergeActivity$RestoreListener listener = new CocoroIDDataMergeActivity$RestoreListener(this, restorePath, workHandler, workThread);
        int ret = BackupHelper.restoreFromFile(getApplicationContext(), sessionKey, restorePath, true, listener, "CocoroIDDataMergeActivity", "ep2_recover");
        DebugLog.debugLog("CocoroIDDataMergeActivity", "restore ret:" + ret);
        if (ret != 1) {
            logRestoreError("restore_error_" + Integer.toString(ret));
            finishMerge(false, null);
        }
    }

    /**
     * Called off the UI thread, from runMerge or from the thread started in onActivityResult. With
     * checkSim false, the status is taken as 0 without calling checkBackupRecords.
     */
    private void prepareRestore(boolean checkSim) {
        int isAvailableBackupData;
        if (checkSim) {
            isAvailableBackupData = this.backupSession.checkBackupRecords();
        } else {
            isAvailableBackupData = 0;
        }
        // -2 ends as a success and -1 as a failure, both without restoring; 0 proceeds, and any
        // other status is logged as unknown and fails.
        if (isAvailableBackupData == -2) {
            logRestoreError("is_available_no_need_retry");
            finishMerge(true, null);
        } else if (isAvailableBackupData == -1) {
            logRestoreError("is_available_need_retry");
            finishMerge(false, null);
        } else if (isAvailableBackupData == 0) {
            // The backup at getBackupPath is merged with this freshly saved temporary file; an
            // empty temporary path ends the merge as a failure.
            this.backupSession.saveTmpBackupFile();
            String tmpFilePath = this.backupSession.getTmpBackupFilePath();
            if (!"".equals(tmpFilePath)) {
                String mergedPath = new BackupMergeClient().mergeBackups(this, this.backupSession.getPassword(), this.backupSession.getBackupPath(), tmpFilePath);
                // The skip check runs on the UI thread after merging, since skip may be pressed
                // while mergeBackups runs; in that case the merged file is deleted and no restore
                // starts.
                runOnUiThread(() -> {
                    this.hideSkipButton();
                    if (this.skipped) {
                        File tmpFile = new File(mergedPath);
                        if (tmpFile.exists()) {
                            tmpFile.delete();
                            return;
                        }
                        return;
                    }
                    startRestore(mergedPath, this.backupSession.getPassword());
                });
            } else {
                finishMerge(false, null);
            }
        } else {
            DebugLog.logError("CocoroIDDataMergeActivity", "Unknown status isAvailableBackupData:" + isAvailableBackupData);
            logRestoreError("is_available_error_" + Integer.toString(isAvailableBackupData));
            finishMerge(false, null);
        }
    }

    /**
     * Renames the file within its folder by adding the prefix "restored_", so /a/b.bk becomes
     * /a/restored_b.bk; a missing file is left alone.
     */
    final void markFileRestored(String filePath) {
        File oldFile = new File(filePath);
        if (oldFile.exists()) {
            oldFile.renameTo(new File(oldFile.getParent() + "/restored_" + oldFile.getName()));
        }
    }

    private void startRestore(String restorePath, String sessionKey) {
        runOnUiThread(
            new Runnable() {
                @Override
                public void run() {
                    CocoroIDDataMergeActivity.this.progressBar.setVisibility(View.INVISIBLE);
                }
            }
        );
        // The dialog cannot be cancelled, and its tag is the one RestoreListener looks up to
        // dismiss it.
        DialogFragment fragment = new ProgressDialogFragment();
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "jp.co.welrirel.android.emopar.preference.cocoroid.CocoroIDDataMergeActivity.restoreDialog");
        // Each restore gets a new worker thread; RestoreListener quits it after the delayed visit
        // fetch.
        HandlerThread workThread = new HandlerThread("visit_restore_upload");
        workThread.start();
        Handler workHandler = new Handler(workThread.getLooper());
        workHandler.post(() -> this.runRestore(restorePath, workHandler, workThread, sessionKey));
    }

    private void logRestoreError(String log) {
        DebugLog.debugLog("CocoroIDDataMergeActivity", log);
        // The three keys are overwritten on every call, so only the latest error is kept, with its
        // log text prefixed by "ep2_recover_err_".
        SharedDataStore.putString(this.appContext, "restore_activity", "CocoroIDDataMergeActivity");
        SharedDataStore.putString(this.appContext, "restore_type", "ep2_recover_err_" + log);
        SharedDataStore.putLong(this.appContext, "restore_timestamp", System.currentTimeMillis());
    }

    private void requestPassword(String filePath) {
        Intent intent = new Intent(this.appContext, SettingPasswordActivity.class);
        intent.putExtra("KEY_FROM", "FROM_EMOPARSETTING");
        intent.putExtra("KEY_FILENAME", filePath);
        intent.putExtra("TYPE", BackupStateManager.BackupType.COCORO_ID.toString());
        intent.putExtra("INPUT", "google");
        // Request code 100 is the one onActivityResult checks for.
        startActivityForResult(intent, 100);
    }

    private void tryStartMerge() {
        if (this.canStartMerge) {
            Thread thread;
            // The preference stays true while a merge runs; finishMerge clears it.
            PreferenceManager.getDefaultSharedPreferences(this.appContext).edit().putBoolean("pref_key_start_merge", true).apply();
            this.canStartMerge = false;
            thread = new Thread(() -> this.runMerge());
            thread.start();
        }
    }

    /**
     * success is unboxed, so it must not be null. Success clears the error-logout flag and returns
     * RESULT_OK (-1). Failure shows any non-empty message, starts a LoginHelperThread with
     * Step.ALLCLEAR and returns RESULT_CANCELED (0). Both paths finish the activity.
     */
    final void finishMerge(Boolean success, String errorString) {
        PreferenceManager.getDefaultSharedPreferences(this.appContext).edit().putBoolean("pref_key_start_merge", false).apply();
        if (success) {
            CocoroPrefs.setErrorLogout(getApplicationContext(), false);
            setResult(-1, this.intent);
        } else {
            if (!TextUtils.isEmpty(errorString)) {
                Toast.makeText(this.appContext, errorString, Toast.LENGTH_LONG).show();
            }
            new LoginHelperThread(this.appContext, LoginHelper.Step.ALLCLEAR, 1, true).start();
            setResult(0, this.intent);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            BaseBundle bundle = data != null ? data.getExtras() : null;
            if (resultCode != RESULT_OK) {
                // A cancelled password entry ends as a success unless the result carries RESULT
                // -12, which ends as a failure with the version error message.
                if (bundle == null || !bundle.containsKey("RESULT") || bundle.getInt("RESULT") != -12) {
                    logRestoreError("phone_number_cancel");
                    finishMerge(true, "");
                    return;
                } else {
                    logRestoreError("newer_version_after_input_phone_number");
                    finishMerge(false, getString(2131886739));
                    return;
                }
            } else if (bundle == null) {
                logRestoreError("bundle_null");
                finishMerge(false, null);
                return;
            } else {
                // A confirmed result needs a bundle holding KEY_PASSWORD; otherwise the merge
                // fails.
                String pass = bundle.getString("KEY_PASSWORD");
                if (pass == null) {
                    logRestoreError("password_null");
                    finishMerge(false, null);
                    return;
                } else {
                    this.backupSession.setPassword(pass);
                    // The records check and the merge run on a new thread, off the main thread.
                    new Thread(() -> this.prepareRestore(true)).start();
                    return;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the skip button uses this listener. Marking skipped makes a pending merge discard
        // its result, and the activity finishes as a success.
        this.skipped = true;
        logRestoreError("skip");
        finishMerge(true, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131558451);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Centres a block 384 dp tall vertically: on a 1920 px screen at density 3, the extra top
        // margin is (1920 − 1152) / 2 = 384 px, added to the existing margin.
        float topMargin = (metrics.heightPixels - (metrics.density * 384.0f)) / 2.0f;
        ImageView imageView = (ImageView) findViewById(2131362526);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        params.setMargins(params.leftMargin, params.topMargin + ((int) topMargin), params.rightMargin, params.bottomMargin);
        this.appContext = getApplicationContext();
        this.intent = getIntent();
        // Missing required permissions end the activity at once with a message.
        if (!PermissionUtils.hasAllPermissions(this, SettingRestoreData2.getRequiredPermissions())) {
            DebugLog.logInfo("CocoroIDDataMergeActivity", "not have permission");
            String str = getString(2131887716);
            logRestoreError("no_phone_permission");
            finishMerge(Boolean.FALSE, str);
            return;
        }
        String gAccountName = SettingBackupData.getDefaultGoogleAccountName(getApplicationContext());
        String pNum = TelephonyUtils.getPhoneNumber(this);
        // With neither a Google account nor a phone number there is no key, so the activity ends
        // as a failure.
        if (pNum == null && gAccountName == null) {
            logRestoreError("no_sim");
            finishMerge(Boolean.FALSE, "");
            return;
        }
        // The Google account name takes priority over the phone number as the session key.
        if (gAccountName != null) {
            pNum = gAccountName;
        }
        this.backupSession = new CocoroBackupRecoveryClient(this.appContext, pNum);
        this.progressBar = (ProgressBar) findViewById(2131362780);
        this.skipButton = (Button) findViewById(2131362910);
        this.skipButton.setOnClickListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 101) {
            return;
        }
        // For request 101, only a single WRITE_EXTERNAL_STORAGE grant (0 is PERMISSION_GRANTED)
        // starts the merge; any other result fails.
        if (permissions.length == 1 && "android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[0]) && grantResults[0] == 0) {
            tryStartMerge();
            return;
        }
        logRestoreError("no_write_storage_permission");
        finishMerge(Boolean.FALSE, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.debugLog("CocoroIDDataMergeActivity", "onResume mPermissionRequesting:" + this.permissionRequesting);
        // Repeated resumes start nothing new, because tryStartMerge checks canStartMerge.
        if (!this.permissionRequesting) {
            tryStartMerge();
        }
    }
}
