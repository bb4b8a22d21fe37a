/*
 * Runs the account-link login and backup-restore flow for several callers, picking exits and
 * results from the entry point passed in the "from" extra. Each LoginEntryPoint is passed as its
 * ordinal, and -1 means the screen was opened directly. onCreate wires a step listener into
 * LoginHelper. For the four result-returning entry points, onStart binds custom tabs and requests
 * the cloud key, and each successful step then starts the next: cloud key, step one, step two
 * (from onNewIntent), permission, data check, data fetch. The fetch ends in restoreWithPassword,
 * which validates the backup file and then opens the merge dialog or merge screen. mFrom, the
 * step-between flag and the bind flags are shared by the listener and the lifecycle callbacks.
 */
package jp.co.welrirel.android.emopar.preference.cocoroid;

import app.db.SharedDataStore;

import app.device.AppThemeKt;
import app.device.MaterialDialogs;
import app.device.PermissionUtils;
import app.device.TelephonyUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.PermissionRationaleFragment;

import app.util.DebugLog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import login.CocoroLoginFragment;

import settings.AppPreferences;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.BackupHelper;
import jp.co.welrirel.android.emopar.backup.BackupMergeClient;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;
import jp.co.welrirel.android.emopar.backup.CocoroBackupRecoveryClient;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;
import jp.co.welrirel.android.emopar.preference.LauncherActivity;
import jp.co.welrirel.android.emopar.preference.SettingBackupData;
import jp.co.welrirel.android.emopar.preference.SettingDataActivity2;
import jp.co.welrirel.android.emopar.preference.SettingPasswordActivity;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

/**
 * アカウント連携画面
 */
public class CocoroIDLoginActivity extends AppCompatActivity
        implements PermissionRationaleFragment.DismissListener, AppSettingsFragment.SettingsListener {

    /**
     * ログイン起動Activity
     */
    public enum LoginEntryPoint {
        /**
         * バックアップ設定から
         */
        BACKUPSETTING,

        /**
         * 初回設定時
         */
        STARTUP,

        /**
         * データ復元選択から復元する
         */
        STARTUPRESTORE,

        /**
         * Has no doc of its own. It is handled like BACKUPSETTING and STARTUPRESTORE for
         * custom-tab binding, the back key and interrupted-login exits; on a step error its result
         * depends on which step failed.
         */
        APPLIANCE,

        /**
         * COCOROIDの復元
         */
        RECOVERYCOCOROID
    }

    /**
     * Besides log output, this value is stored as "restore_activity" by logRestoreError.
     */
    private static final String TAG = "CocoroIDLoginActivity";
    /**
     * These keys are shared by the merge-screen intent and the MergeConfirmDialog arguments.
     * EXTRA_PASSWORD carries the phone number or account name that passed validation. EXTRA_FROM
     * is sent as an int to the merge and password screens but as a string to the settings screen.
     */
    private static final String EXTRA_FILE_PATH = "filepath";
    private static final String EXTRA_FROM = "from";
    private static final String EXTRA_PASSWORD = "password";
    /**
     * Each dialog is looked up by its tag before it is shown, so repeated calls do not stack
     * duplicate dialogs.
     */
    private static final String FRAGMENT_COCORO_MERGE = "cocoroMergeDialog";
    private static final String FRAGMENT_COCORO_PERMISSION_NOT_GRANTED = "permissionNotGrantedDialog";
    private static final String FRAGMENT_COCORO_PERMISSION_REQUEST = "permissionRequestDialog";
    /**
     * Request codes route results: PASSWORD and CHECK_DATA and GO_TO_SETTINGS come back in
     * onActivityResult, and PERMISSION comes back in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PASSWORD = 500;
    private static final int REQUEST_CODE_CHECK_DATA = 400;
    private static final int REQUEST_CODE_PERMISSION = 100;
    private static final int REQUEST_CODE_GO_TO_SETTINGS = 200;
    private static final String[] PERMISSIONS_FOR_COCORO = {
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.READ_CONTACTS",
            "android.permission.GET_ACCOUNTS"
    };
    /**
     * This is the set every permission check in this class uses, through getCocoroPermissions.
     */
    private static final String[] PERMISSIONS_FOR_COCORO_EP2 = {
            "android.permission.READ_PHONE_NUMBERS",
            "android.permission.READ_CONTACTS",
            "android.permission.GET_ACCOUNTS"
    };

    /**
     * All permission checks go through here: the GETDATA step, the merge dialog, the return from
     * app settings and the permission result. Changing the returned array changes every check at
     * once.
     */
    private static String[] getCocoroPermissions() {
        return PERMISSIONS_FOR_COCORO_EP2;
    }

    /**
     * Set in onCreate; used for toasts, preferences, SharedDataStore and the LoginHelper.
     */
    private Context mAppContext = null;
    /**
     * Non-null while a progress dialog is showing. It is only created or dismissed on the UI
     * thread, through showProgress and hideProgress.
     */
    private ProgressDialog mProgress;
    /**
     * Created in onCreate with the step listener, so every step result arrives in that listener.
     * The same instance is handed to the fragments shown here.
     */
    private LoginHelper mLoginHelper;
    /**
     * Ordinal of a LoginEntryPoint read from the "from" extra, or -1 when the extra is absent.
     * With -1 the screen shows its own login fragment instead of returning a result.
     */
    private int mFrom = -1;

    /**
     * Optional "extra" string from the starting intent. For STARTUPRESTORE it is compared with
     * SettingDataActivity2's simple name to decide whether STEP2 checks data at once or goes
     * through the permission step first.
     */
    private String extra = null;
    // 設定アプリを何かしらの理由で終了してしまい、
    // 画面再開した時の状態を保存しておく
    private boolean mIsBetweenStep1andStep2 = false;
    /**
     * Set once onNewIntent has delivered the step-two intent. It keeps a later onStart from
     * binding custom tabs and requesting the cloud key again.
     */
    private boolean mIsReceiveNewIntent = false;
    /**
     * Makes binding happen at most once, and lets onDestroy unbind only when onStart actually
     * bound.
     */
    private boolean mIsBindCustomTabsCalled = false;
    private AppCompatActivity mActivity = null;

    /**
     * 次の画面へ遷移
     *
     */
    private void gotoNext(final boolean logout, final int from, final String message) {
        // Routing is decided in this order: STARTUP opens settings, and RECOVERYCOCOROID opens the
        // launcher. -1 swaps in the login fragment and keeps this screen open. Any other value
        // finishes with RESULT_CANCELED when logging out, otherwise RESULT_OK. For example, a
        // failed validation from BACKUPSETTING calls this with logout=true and returns
        // RESULT_CANCELED.
        DebugLog.debugLog(TAG, "gotoNext:" + logout + ", " + from + ", " + message);
        // Link settings are cleared before any navigation, so the next screen already sees the
        // unlinked state.
        if (logout) {
            mLoginHelper.clearLinkSettings();
        }

        // A null or empty message shows no toast; the password-cancel path passes "" for that
        // reason.
        if (!TextUtils.isEmpty(message)) {
            showToast(message);
        }

        if (from == LoginEntryPoint.STARTUP.ordinal()) {
            gotoSettings();
        } else if (from == LoginEntryPoint.RECOVERYCOCOROID.ordinal()) {
            gotoLauncher();
        } else if (from == -1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(android.R.id.content, CocoroLoginFragment.newInstance(mLoginHelper), CocoroLoginFragment.class.getSimpleName())
                    .commit();
        } else {
            if (logout) {
                setResult(Activity.RESULT_CANCELED);
            } else {
                setResult(Activity.RESULT_OK);
            }
            finish();
        }
    }

    /**
     * 設定画面へ遷移
     */
    private void gotoSettings() {
        // Balloon tips are switched on before the settings screen opens.
        AppPreferences.getInstance().putBoolean("BalloonTipsEnable", true);
        Intent intent = new Intent();
        intent.setClass(this, EmoparSettingActivity.class);
        intent.putExtra(EXTRA_FROM, "CocoroIDLoginActivity");
        // CLEAR_TOP removes activities above an existing settings instance in the task, and finish
        // closes this screen either way.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * ランチャーへ遷移
     */
    private void gotoLauncher() {
        Intent intent = new Intent();
        intent.setClass(this, LauncherActivity.class);
        // Tells the launcher it has nothing further to do on this start.
        intent.putExtra("NOTHING_TO_DO", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * データマージを開始します
     */
    private void startDataMerge(final int from, final String phoneNumber, final String filePath) {
        // phoneNumber travels as EXTRA_PASSWORD. The GETPERM shortcut calls this with both
        // credential and path null, relying on merge_target_file_path instead.
        final Intent intent = new Intent();
        intent.setClass(this, CocoroIDDataMergeActivity.class);
        intent.putExtra(EXTRA_FROM, from);
        intent.putExtra(EXTRA_PASSWORD, phoneNumber);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A merge target path given to this screen is passed on unchanged to the merge screen.
        Intent recoveryExec = getIntent();
        if (recoveryExec != null) {
            if (recoveryExec.hasExtra("merge_target_file_path")) {
                String path = recoveryExec.getStringExtra("merge_target_file_path");
                if (path != null) {
                    DebugLog.debugLog(TAG, "Relay merged file path:" + path);
                    intent.putExtra("merge_target_file_path", path);
                }
            }
        }
        // The merge screen's result returns as REQUEST_CODE_CHECK_DATA, where a null intent or a
        // cancel clears the link.
        startActivityForResult(intent, REQUEST_CODE_CHECK_DATA);
    }

    /**
     * Nulling mProgress lets the next showProgress create a fresh dialog. It runs on the UI thread
     * through hideProgress.
     */
    private void dismissProgressDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * ステップ1とステップ2の間で中断されていた場合の後処理
     */
    private void resumeAfterStep() {
        // Runs 300 ms after onStart when step one finished but no step-two intent has arrived. The
        // flag is read again here, so an onNewIntent inside that delay cancels this fallback.
        if (mIsBetweenStep1andStep2) {
            DebugLog.debugLog(TAG, "onStart: isBetweenStep1andStep2=" + mIsBetweenStep1andStep2);
            hideProgress();
            if (mFrom == LoginEntryPoint.BACKUPSETTING.ordinal()
                    || mFrom == LoginEntryPoint.STARTUPRESTORE.ordinal()
                    || mFrom == LoginEntryPoint.APPLIANCE.ordinal()) {
                // Callers that expect a result get RESULT_CANCELED with KEY_HAS_COCORODATA false
                // and KEY_BACK_NOLOGIN true.
                final Intent intent = new Intent();
                intent.putExtra("KEY_HAS_COCORODATA", false);
                intent.putExtra("KEY_BACK_NOLOGIN", true);
                setResult(Activity.RESULT_CANCELED, intent);
                finish();
            } else if (mFrom == LoginEntryPoint.RECOVERYCOCOROID.ordinal()) {
                gotoLauncher();
                finish();
            } else {
                // For STARTUP and -1 the screen stays open; clearing the flag stops the next
                // onStart from scheduling this again.
                mIsBetweenStep1andStep2 = false;
            }
        }
    }

    /**
     * 内部でViewを使用するのでUIスレッドからのみコールすること.
     *
     * @param msg メッセージ
     */
    private void createProgressDialog(String msg) {
        // Not cancelable, so the user cannot dismiss it mid-step; only hideProgress closes it.
        mProgress = new ProgressDialog(CocoroIDLoginActivity.this);
        mProgress.setMessage(msg);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * 内部でToastを使用するのでUIスレッドからのみコールすること.
     *
     * @param msg メッセージ
     */
    private void showToastMessage(String msg) {
        // Uses the application context and a long duration.
        Toast.makeText(mAppContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes three SharedDataStore values under fixed keys: this TAG, a prefixed type and the
     * current time. In the special-model error-logout state the prefix is "ep2_recover_err_",
     * otherwise "recover_err_". For example, "bundle_null" is stored as "recover_err_bundle_null".
     */
    private void logRestoreError(final String type) {
        DebugLog.debugLog(TAG, type);
        SharedDataStore.putString(mAppContext, "restore_activity", TAG);
        if (EditionUtility.isSpecialModel() && CocoroPrefs.isErrorLogout(getApplicationContext())) {
            SharedDataStore.putString(mAppContext, "restore_type", "ep2_recover_err_" + type);
        } else {
            SharedDataStore.putString(mAppContext, "restore_type", "recover_err_" + type);
        }
        SharedDataStore.putLong(mAppContext, "restore_timestamp", System.currentTimeMillis());
    }

    /**
     * 指定したファイルのデータを復元します。
     *
     * @param password パスワード（null の場合は端末の電話番号を使用する）
     */
    private void restoreWithPassword(final String password) {
        // Without a stored link-token file name nothing can be validated, so the link is cleared
        // and a re-login-failed toast is shown.
        String filePath = CocoroPrefs.getLinkTokenFileName(mActivity);
        if (TextUtils.isEmpty(filePath)) {
            DebugLog.debugLog(TAG, "filePath is empty");
            gotoNext(true, mFrom, getString(R.string.cocoro_id_re_login_failed));
            return;
        }

        // A null or empty password falls back to the device phone number.
        String phoneNumber = password;
        if (TextUtils.isEmpty(password)) {
            phoneNumber = TelephonyUtils.getPhoneNumber(mActivity);
        }

        // getPhoneNumber may return null, so the value is normalised to "".
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = "";
        }

        String gmailAddress = SettingBackupData.getDefaultGoogleAccountName(mActivity);
        if (TextUtils.isEmpty(gmailAddress)) {
            gmailAddress = "";
        }

        // With neither credential there is nothing to validate against, so the screen moves on
        // without clearing the link.
        if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(gmailAddress)) {
            DebugLog.debugLog(TAG, "phoneNumber and account is empty");
            gotoNext(false, mFrom, null);
            return;
        }

        // The file is checked with the account name first. 1 accepts it, -8 retries with the phone
        // number, and -12 shows the newer-version message and clears the link. Any other code is
        // logged and also clears the link.
        int errCode = BackupHelper.validateBackupFile(mActivity, gmailAddress, filePath);
        if (errCode == -8) {
            // アカウントで確認できない場合は電話番号で確認する
            int phoneErrCode = BackupHelper.validateBackupFile(mActivity, phoneNumber, filePath);
            if (phoneErrCode == -8) {
                // The password screen's result returns as REQUEST_CODE_PASSWORD, which calls this
                // method again with the typed value. The account check then runs first once more.
                this.gotoPasswordInput(filePath);
                return;
            } else if (phoneErrCode == -12) {
                logRestoreError("newer_version_before_merge");
                gotoNext(true, mFrom, getString(R.string.restore_newer_version_dialog_message));
                return;
            } else if (phoneErrCode == 1) {
            } else {
                logRestoreError("password_check_other_error_" + phoneErrCode);
                gotoNext(true, mFrom, null);
                return;
            }
        } else if (errCode == -12) {
            logRestoreError("newer_version_before_merge");
            gotoNext(true, mFrom, getString(R.string.restore_newer_version_dialog_message));
            return;
        } else if (errCode == 1) {
            // From here on phoneNumber holds whichever credential validated. When the account name
            // passes, it replaces the phone number.
            phoneNumber = gmailAddress;
        } else {
            logRestoreError("password_check_other_error_" + errCode);
            gotoNext(true, mFrom, null);
            return;
        }

        // checkBackupRecords drives the next step. 0 goes on to the merge, -2 moves on keeping the
        // link, -1 moves on clearing it, and any other value is logged as an error and clears it.
        final CocoroBackupRecoveryClient client = new CocoroBackupRecoveryClient(mAppContext, phoneNumber);
        client.setBackupPath(filePath);
        final int recoveryPerm = client.checkBackupRecords();
        switch (recoveryPerm) {
            case 0: {
                // Previously merged files are removed before a new merge starts.
                BackupMergeClient.deleteMergedFiles(mAppContext);
                // The merge starts directly, skipping the confirmation dialog, in the
                // special-model error-logout state or when pref_key_start_merge is set.
                if (EditionUtility.isSpecialModel() && CocoroPrefs.isErrorLogout(getApplicationContext())
                        || PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getBoolean("pref_key_start_merge", false)) {
                    startDataMerge(mFrom, phoneNumber, filePath);
                } else {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // The tag check keeps a repeated restore attempt from opening a second
                    // confirmation dialog.
                    if (fragmentManager.findFragmentByTag(FRAGMENT_COCORO_MERGE) == null) {
                        DialogFragment dialog = MergeConfirmDialog.newInstance(mFrom, phoneNumber, filePath);
                        dialog.show(fragmentManager, FRAGMENT_COCORO_MERGE);
                    }
                }
            }
            break;
            // -2 keeps the link while -1 clears it; both only log, with no toast.
            case -2:
                logRestoreError("is_available_no_need_retry");
                gotoNext(false, mFrom, null);
                break;
            case -1:
                logRestoreError("is_available_need_retry");
                gotoNext(true, mFrom, null);
                break;
            default:
                DebugLog.logError(TAG, "Unknown status isAvailableBackupData:" + recoveryPerm);
                logRestoreError("is_available_error_" + recoveryPerm);
                gotoNext(true, mFrom, null);
                break;
        }
    }

    private void restoreWithoutPassword() {
        restoreWithPassword(null);
    }

    /**
     * INPUT "google" and the type and file name tell the password screen what to validate. mFrom
     * is passed so that screen knows the caller.
     */
    private void gotoPasswordInput(final String filePath) {
        final Intent intent = new Intent(mAppContext, SettingPasswordActivity.class);
        intent.putExtra("KEY_FROM", "FROM_EMOPARSETTING");
        intent.putExtra("KEY_FILENAME", filePath);
        intent.putExtra("TYPE", BackupStateManager.BackupType.COCORO_ID.toString());
        intent.putExtra("INPUT", "google");
        intent.putExtra(EXTRA_FROM, mFrom);
        startActivityForResult(intent, REQUEST_CODE_PASSWORD);
    }

    /**
     * Shown when permissions stay denied. Returning from app settings comes back as
     * REQUEST_CODE_GO_TO_SETTINGS, where permissions are checked again.
     */
    private void showPermissionNotGranted() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_COCORO_PERMISSION_NOT_GRANTED) != null) {
            return;
        }
        final DialogFragment dialog = AppSettingsFragment.newInstance(AppSettingsFragment.getTitle(this), REQUEST_CODE_GO_TO_SETTINGS);
        dialog.setCancelable(false);
        dialog.show(fragmentManager, FRAGMENT_COCORO_PERMISSION_NOT_GRANTED);
    }

    /**
     * Only the permissions still missing are listed and explained. The grant result arrives in
     * onRequestPermissionsResult under REQUEST_CODE_PERMISSION.
     */
    private void requestPermissions() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FRAGMENT_COCORO_PERMISSION_REQUEST) != null) {
            return;
        }
        final String[] permissions = PermissionUtils.getMissingPermissions(this, getCocoroPermissions());
        final String message = PermissionRationaleFragment.buildLimitedMessage(this, permissions);
        final DialogFragment dialog = PermissionRationaleFragment.newInstance(message, permissions,
                REQUEST_CODE_PERMISSION);
        dialog.setCancelable(false);
        dialog.show(fragmentManager, FRAGMENT_COCORO_PERMISSION_REQUEST);
    }

    /**
     * onNegative, onCancel and onDismiss all lead to gotoSettings, so leaving one of these
     * permission dialogs without granting ends this screen.
     */
    @Override
    public void onNegative(final DialogInterface dialog, final int which) {
        gotoSettings();
    }

    /**
     * Synchronized with showProgress so the mProgress checks from worker threads are serialized.
     * The dismiss itself is posted to the UI thread and is skipped once the activity is finishing.
     */
    public synchronized void hideProgress() {
        if (this.mProgress != null && !this.isFinishing()) {
            runOnUiThread(this::dismissProgressDialog);
        }
    }

    public LoginHelper getLoginHelper() {
        return mLoginHelper;
    }

    /**
     * Does nothing while a dialog is already up, so chained steps share one dialog until
     * hideProgress.
     */
    public synchronized void showProgress(String msg) {
        if (this.mProgress == null && !this.isFinishing()) {
            runOnUiThread(() -> createProgressDialog(msg));
        }
    }

    /**
     * Can be called from any thread; the toast is posted to the UI thread.
     */
    public void showToast(String msg) {
        runOnUiThread(() -> showToastMessage(msg));
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        gotoSettings();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.debugLog(TAG, "onActivityResult:" + requestCode + "," + resultCode);
        // Back from app settings: with every permission granted the restore is retried, otherwise
        // the settings screen opens.
        if (requestCode == REQUEST_CODE_GO_TO_SETTINGS) {
            if (PermissionUtils.hasAllPermissions(this, getCocoroPermissions())) {
                restoreWithoutPassword();
            } else {
                gotoSettings();
            }
        } else if (requestCode == REQUEST_CODE_CHECK_DATA) {
            // A null result from the merge screen is treated like a failure and clears the link.
            if (data == null) {
                gotoNext(true, mFrom, null);
            } else {
                // キャンセル
                if (resultCode == Activity.RESULT_CANCELED) {
                    // COCORO ID連携を未完了の状態にする
                    PreferenceManager.getDefaultSharedPreferences(mAppContext).edit().putBoolean(
                            this.getString(R.string.key_pref_cocoroid), false).apply();
                    gotoNext(true, mFrom, null);
                } else {
                    gotoNext(false, mFrom, null);
                }
            }
        } else if (requestCode == REQUEST_CODE_PASSWORD) {
            // RESULT_OK must carry a KEY_PASSWORD string, which retries restoreWithPassword. A
            // missing bundle or password is logged and clears the link.
            Bundle extra = data != null ? data.getExtras() : null;

            if (resultCode == Activity.RESULT_OK) {
                if (extra == null) {
                    logRestoreError("bundle_null");
                    gotoNext(true, mFrom, null);
                    return;
                }
                String password = extra.getString("KEY_PASSWORD");
                if (password == null) {
                    logRestoreError("password_null");
                    gotoNext(true, mFrom, null);
                    return;
                }

                restoreWithPassword(password);
            } else {
                // A RESULT of -12 shows the newer-version message and clears the link. Any other
                // non-OK result counts as a cancel: the link is kept and the empty message
                // suppresses the toast.
                if (extra != null && extra.containsKey("RESULT")
                        && extra.getInt("RESULT") == -12) {
                    logRestoreError("newer_version_after_input_phone_number");
                    gotoNext(true, mFrom, getString(R.string.restore_newer_version_dialog_message));
                } else {
                    logRestoreError("phone_number_cancel");
                    gotoNext(false, mFrom, "");
                }
            }
        }
    }

    /**
     * ログイン・ログアウトを行う画面
     *
     * @param savedInstanceState onCreateInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both context fields must be set before any step runs, since the listener and the restore
        // path read them.
        mAppContext = this.getApplicationContext();
        mActivity = this;
        LoginHelper.StepListener listener = new LoginHelper.StepListener() {

            @Override
            public void onStepStart(LoginHelper.Step type) {
                // Every step except GETUSERNAME shows the loading dialog.
                DebugLog.debugLog(TAG, "onStart " + "from:" + mFrom + ", type:" + type.ordinal());

                if (!type.equals(LoginHelper.Step.GETUSERNAME)) {
                    // ユーザー名取得の時のみわざわざLoadingを出さない
                    showProgress(getResources().getString(R.string.dm_data_loading));
                }
            }

            // CHECKSTYLE:OFF
            @Override
            public void onStepResult(LoginHelper.Step type, int result) {
                // A negative result is an error, handled and returned from below; zero or positive
                // falls through to the success chain.
                DebugLog.debugLog(TAG, "onEnd " + "from:" + mFrom + ", type:" + type.ordinal() + ", result:" + result);

                // エラー
                if (result < 0) {
                    // User-name failures are ignored entirely; the progress dialog and navigation
                    // are left as they are.
                    if (type.equals(LoginHelper.Step.GETUSERNAME)) {
                        // ユーザー名取得の時のみわざわざエラーを出さない
                        return;
                    }

                    hideProgress();

                    // In the special-model error-logout state, -7 only clears the error-logout
                    // flag. Any other error clears the link and shows the re-login-failed toast.
                    if (EditionUtility.isSpecialModel() && CocoroPrefs.isErrorLogout(getApplicationContext())) {
                        if (result == -7) {
                            CocoroPrefs.setErrorLogout(mAppContext, false);
                        } else {
                            mLoginHelper.clearLinkSettings();
                            showToast(getString(R.string.cocoro_id_re_login_failed));
                        }
                    } else if (result != -7 &&
                            result != -8
                            && result != -12) {
                        // Outside that state, errors other than -7, -8 and -12 get a toast.
                        // GETCLOUDKEY, UNLINK, STEP1 and STEP2 show the unlink-failed message, and
                        // later steps show the restore-failed message.
                        if (type.equals(LoginHelper.Step.GETCLOUDKEY)
                                || type.equals(LoginHelper.Step.UNLINK)
                                || type.equals(LoginHelper.Step.STEP1)
                                || type.equals(LoginHelper.Step.STEP2)) {
                            showToast(getString(R.string.unlink_failed_dialog_message));
                        } else {
                            showToast(getString(R.string.restore_failed_dialog_message));
                        }
                    } else {
                        if (result == -12) {
                            showToast(getString(R.string.newer_version_dialog_message));
                        }
                    }

                    // エラー時の遷移先
                    // バックアップ設定画面のハンドリング
                    if (mFrom == LoginEntryPoint.BACKUPSETTING.ordinal()) {
                        // BACKUPSETTING returns RESULT_OK for -7 and RESULT_CANCELED for every
                        // other error.
                        if (result == -7) {
                            setResult(Activity.RESULT_OK);
                            finish();
                        } else {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        }
                    } else if (mFrom == LoginEntryPoint.APPLIANCE.ordinal()) {
                        // APPLIANCE cancels when the failure is in the key or link steps. Later
                        // steps return RESULT_OK, except in the special-model error-logout state.
                        if (type.equals(LoginHelper.Step.GETCLOUDKEY)
                                || type.equals(LoginHelper.Step.STEP1)
                                || type.equals(LoginHelper.Step.STEP2)) {
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                        } else {
                            if (EditionUtility.isSpecialModel() && CocoroPrefs.isErrorLogout(getApplicationContext())) {
                                setResult(Activity.RESULT_CANCELED);
                            } else {
                                setResult(Activity.RESULT_OK);
                            }
                            finish();
                        }
                    } else if (mFrom == LoginEntryPoint.STARTUP.ordinal()) { // 初回設定画面のハンドリング
                        // STARTUP with -7 marks the link as done and shows the no-restore toast;
                        // every STARTUP error then opens settings.
                        if (result == -7) {
                            PreferenceManager.getDefaultSharedPreferences(mAppContext).edit()
                                    .putBoolean(getString(R.string.key_pref_cocoroid), true).apply();
                            showToast(getString(R.string.no_restore_dialog_message));
                        }
                        gotoSettings();
                    } else if (mFrom == LoginEntryPoint.STARTUPRESTORE.ordinal()) {
                        // For example, a -8 failure from STARTUPRESTORE finishes with
                        // RESULT_CANCELED.
                        setResult(result == -7
                                ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                        finish();
                    } else if (mFrom == LoginEntryPoint.RECOVERYCOCOROID.ordinal()) {
                        // Recovery with -7 marks the link as done; every recovery error then
                        // returns to the launcher.
                        if (result == -7) {
                            PreferenceManager.getDefaultSharedPreferences(mAppContext).edit()
                                    .putBoolean(getString(R.string.key_pref_cocoroid), true).apply();
                        }
                        gotoLauncher();
                    } else if (result == -7) {
                        showToast(getString(R.string.no_restore_dialog_message));
                    }

                    // This return keeps an error from reaching the success switch below.
                    return;
                }

                // 成功
                // 次に必要なタスクの順番を指定
                switch (type) {
                    // A successful cloud key starts step one at once.
                    case GETCLOUDKEY:
                        // ステップ1開始
                        mLoginHelper.doStepOne();
                        break;
                    case STEP1:
                        // Step two is not started here; it starts from onNewIntent. If the
                        // activity restarts without that intent, onStart schedules
                        // resumeAfterStep.
                        mIsBetweenStep1andStep2 = true;
                        break;
                    // The user-name request and the next request are issued back to back; each
                    // result comes back through this listener.
                    case STEP2:
                        // ユーザー名取得
                        mLoginHelper.requestUserName();

                        // 復元画面から来た場合は、復元可能データ即時チェック
                        if ((mFrom == LoginEntryPoint.STARTUPRESTORE.ordinal())
                                && !TextUtils.equals(extra, SettingDataActivity2.class.getSimpleName())) {
                            // STARTUPRESTORE callers other than SettingDataActivity2 skip the
                            // permission step and check data at once. Everyone else goes through
                            // GETPERM first.
                            mLoginHelper.checkBackupData();
                        } else {
                            // パーミッション取得
                            mLoginHelper.getBackupPerm();
                        }

                        // 連携情報設定画面へ
                        if (mFrom == -1) {
                            // Direct openings show the login fragment after step two, unless in
                            // the special-model error-logout state.
                            if (!EditionUtility.isSpecialModel()
                                    || !CocoroPrefs.isErrorLogout(getApplicationContext())) {
                                FragmentManager fragmentManager = getSupportFragmentManager();
                                fragmentManager.beginTransaction()
                                        .replace(android.R.id.content, CocoroLoginFragment.newInstance(mLoginHelper), CocoroLoginFragment.class.getSimpleName())
                                        .commit();
                            }
                        }
                        break;
                    case UNLINK: {
                        // Unlinking clears the linked preference and finishes without setting a
                        // result, so the caller sees the default RESULT_CANCELED.
                        hideProgress();

                        // 連携解除処理
                        showToast(getString(R.string.unlink_success_dialog_message));
                        PreferenceManager.getDefaultSharedPreferences(mAppContext).edit().putBoolean(
                                getString(R.string.key_pref_cocoroid), false).apply();
                        finish();
                    }

                    break;
                    case GETUSERNAME: {
                        // Only direct openings add the tagged login fragment, so for other entry
                        // points this lookup finds nothing and does nothing.
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        Fragment fragment = fragmentManager.findFragmentByTag(CocoroLoginFragment.class.getSimpleName());
                        if (fragment instanceof CocoroLoginFragment) {
                            runOnUiThread(((CocoroLoginFragment) fragment)::refreshVisibility);
                        }
                    }

                    break;
                    case GETPERM:
                        // Most paths check backup data next. Only the fallback branch first marks
                        // the link as done, and for recovery it may jump straight to the merge
                        // instead.
                        if (EditionUtility.isSpecialModel() && CocoroPrefs.isErrorLogout(getApplicationContext())) {
                            // 復元可能データ即時チェック
                            mLoginHelper.checkBackupData();
                        } else if (mFrom == LoginEntryPoint.STARTUP.ordinal()) {
                            // 復元可能データ即時チェック
                            mLoginHelper.checkBackupData();
                        } else if (mFrom == LoginEntryPoint.BACKUPSETTING.ordinal()) {
                            // 復元可能データ即時チェック
                            mLoginHelper.checkBackupData();
                        } else if ((mFrom == LoginEntryPoint.STARTUPRESTORE.ordinal())
                                && TextUtils.equals(extra, SettingDataActivity2.class.getSimpleName())) {
                            // 復元可能データ即時チェック
                            mLoginHelper.checkBackupData();
                        } else {
                            PreferenceManager.getDefaultSharedPreferences(mAppContext).edit().putBoolean(
                                    getString(R.string.key_pref_cocoroid), true).apply();
                            if (mFrom == LoginEntryPoint.RECOVERYCOCOROID.ordinal()) {
                                // A merge target path in the starting intent skips the data check.
                                // The merge starts with null credentials, and the break leaves the
                                // switch.
                                Intent rintent = getIntent();
                                if (rintent != null) {
                                    if (rintent.getStringExtra("merge_target_file_path") != null) {
                                        // マージ対象ファイルが指定されている場合は直接マージへ
                                        hideProgress();
                                        startDataMerge(mFrom, null, null);
                                        break;
                                    }
                                }
                            }
                            // 復元可能データ即時チェック
                            mLoginHelper.checkBackupData();
                        }

                        break;
                    case CHECKDATA: {
                        // A negative backup time means no last backup is recorded.
                        long backupTime = CocoroPrefs.getBackupTime(mAppContext);

                        // The special-model error-logout state always fetches data, whatever the
                        // entry point.
                        if (EditionUtility.isSpecialModel() && CocoroPrefs.isErrorLogout(getApplicationContext())) {
                            mLoginHelper.getBackupData();
                        } else if (mFrom == LoginEntryPoint.STARTUP.ordinal()) {
                            // 連携済みにする
                            PreferenceManager.getDefaultSharedPreferences(mAppContext).edit().putBoolean(
                                    getString(R.string.key_pref_cocoroid), true).apply();

                            if (backupTime < 0) {
                                // 最終バックアップ時刻が無い場合は復元可能ファイル無しとする
                                hideProgress();
                                // エラーメッセージ
                                showToast(getString(R.string.no_restore_dialog_message));
                                // エラー時の遷移は、設定画面へ
                                gotoSettings();
                            } else {
                                // 復元可能データ有り
                                mLoginHelper.getBackupData();
                            }
                        } else if (mFrom == LoginEntryPoint.BACKUPSETTING.ordinal()) {
                            // BACKUPSETTING fetches data without looking at the backup time.
                            mLoginHelper.getBackupData();
                        } else if (mFrom == LoginEntryPoint.STARTUPRESTORE.ordinal()) {
                            // STARTUPRESTORE only reports back: RESULT_OK with KEY_HAS_COCORODATA
                            // true when a backup time exists, otherwise RESULT_CANCELED.
                            hideProgress();
                            if (backupTime < 0) {
                                // 最終バックアップ時刻が無い場合は復元可能ファイル無しとする
                                setResult(Activity.RESULT_CANCELED);
                            } else {
                                // 復元可能データ有り,データ復元選択画面へ
                                Intent intent = new Intent();
                                intent.putExtra("KEY_HAS_COCORODATA", true);
                                setResult(Activity.RESULT_OK, intent);
                            }

                            finish();
                        } else {
                            // Direct openings, APPLIANCE and RECOVERYCOCOROID fetch data without
                            // checking the backup time.
                            mLoginHelper.getBackupData();
                        }
                    }

                    break;
                    case GETDATA:
                        // Restoring reads the phone number, so missing permissions are requested
                        // first. A grant later retries restoreWithoutPassword from
                        // onRequestPermissionsResult.
                        hideProgress();

                        if (PermissionUtils.hasAllPermissions(mActivity, getCocoroPermissions())) {
                            restoreWithoutPassword();
                        } else {
                            requestPermissions();
                        }

                        break;

                    default:
                        break;
                }
            }
            // CHECKSTYLE:ON
        };

        // Built after the listener, which refers to it through mLoginHelper, so no step may start
        // before this line.
        mLoginHelper = new LoginHelper(mAppContext, listener);

        Intent intent = this.getIntent();
        // "from" is the same key as EXTRA_FROM; a missing extra gives -1.
        mFrom = intent.getIntExtra("from", -1);
        extra = intent.getStringExtra("extra");

        DebugLog.debugLog(TAG, "from:" + mFrom);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        gotoSettings();
    }

    /**
     * CustomTabsのバインド解除
     */
    @Override
    public void onDestroy() {
        // Only the entry points that bind in onStart unbind here, and only when binding really
        // happened.
        if ((mFrom == LoginEntryPoint.BACKUPSETTING.ordinal())
                || (mFrom == LoginEntryPoint.STARTUPRESTORE.ordinal())
                || (mFrom == LoginEntryPoint.APPLIANCE.ordinal())
                || (mFrom == LoginEntryPoint.RECOVERYCOCOROID.ordinal())) {
            if (mIsBindCustomTabsCalled) {
                mLoginHelper.unbindCustomTabs();
            }
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // The four result-returning entry points cancel on back, and STARTUP opens settings. A
        // direct opening falls through to the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mFrom == LoginEntryPoint.BACKUPSETTING.ordinal()
                    || mFrom == LoginEntryPoint.STARTUPRESTORE.ordinal()
                    || mFrom == LoginEntryPoint.APPLIANCE.ordinal()
                    || mFrom == LoginEntryPoint.RECOVERYCOCOROID.ordinal()) {
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            } else if (mFrom == LoginEntryPoint.STARTUP.ordinal()) {
                gotoSettings();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * インテントを受け取ったらステップ2を実行し、状態変数を更新する
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent carries the step-two data. Clearing the flag stops the resumeAfterStep
        // fallback, and the received flag stops a later onStart from restarting the login.
        super.onNewIntent(intent);

        DebugLog.debugLog(TAG, "onNewIntent");

        mLoginHelper.doStepTwo(intent);
        mIsBetweenStep1andStep2 = false;
        mIsReceiveNewIntent = true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The up button finishes without setting a result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            // All granted retries the restore. When shouldShowRationale reports false the settings
            // dialog is shown; otherwise the rationale dialog asks again.
            case REQUEST_CODE_PERMISSION: {
                if (PermissionUtils.hasAllPermissions(this, getCocoroPermissions())) {
                    restoreWithoutPassword();
                } else if (!PermissionUtils.shouldShowRationale(this, permissions)) {
                    showPermissionNotGranted();
                } else {
                    requestPermissions();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * 起動元に応じてCustomTabsのバインドとクラウドキー取得、または連携状態に応じた画面表示を行う
     */
    @Override
    protected void onStart() {
        super.onStart();

        DebugLog.debugLog(TAG, "onStart:" + "from " + mFrom);

        // The 300 ms delay leaves time for a pending step-two intent to clear the flag first.
        if (mIsBetweenStep1andStep2) {
            new Handler().postDelayed(this::resumeAfterStep, 300);
        }

        if ((mFrom == LoginEntryPoint.BACKUPSETTING.ordinal())
                || (mFrom == LoginEntryPoint.STARTUPRESTORE.ordinal())
                || (mFrom == LoginEntryPoint.APPLIANCE.ordinal())
                || (mFrom == LoginEntryPoint.RECOVERYCOCOROID.ordinal())) {
            // Custom tabs are bound and the cloud key is requested once per screen. Restarts after
            // returning from the browser, or after the step-two intent, do not repeat it.
            if (!mIsReceiveNewIntent && !mIsBindCustomTabsCalled) {
                mLoginHelper.bindCustomTabs(this);
                mIsBindCustomTabsCalled = true;
                mLoginHelper.requestCloudKey();
            }
        } else {
            // cocoroid連携情報確認
            if (CocoroPrefs.getLinkToken(mAppContext) == null) {
                // With no link token, the not-logged-in fragment replaces the content for both
                // STARTUP and direct openings.
                FragmentManager fragmentManager = this.getSupportFragmentManager();
                fragmentManager.beginTransaction()
                        .replace(android.R.id.content, CocoroIdNotLoginFragment.newInstance(mLoginHelper))
                        .commit();

                if (getSupportActionBar() != null) {
                    AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
                }
            } else {
                // With a token, only direct openings swap in the login fragment. It is tagged so
                // GETUSERNAME can find and refresh it; STARTUP leaves the content unchanged here.
                if (mFrom == -1) {
                    FragmentManager fragmentManager = this.getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(android.R.id.content, CocoroLoginFragment.newInstance(mLoginHelper), CocoroLoginFragment.class.getSimpleName())
                            .commit();

                    if (getSupportActionBar() != null) {
                        AppThemeKt.applyActionBarIcon(getApplicationContext(), getSupportActionBar());
                    }
                }
            }
        }
    }

    /**
     * Keeps the entry point, credential and file path in its arguments, so a recreated dialog
     * still has them. Neither the fragment nor its dialog can be cancelled, so one of the two
     * buttons must be used.
     */
    public static class MergeConfirmDialog extends DialogFragment {
        public static MergeConfirmDialog newInstance(final int from,
                                                     final String password,
                                                     final String filePath) {
            MergeConfirmDialog fragment = new MergeConfirmDialog();
            Bundle args = new Bundle();
            args.putInt(EXTRA_FROM, from);
            args.putString(EXTRA_PASSWORD, password);
            args.putString(EXTRA_FILE_PATH, filePath);
            fragment.setArguments(args);
            fragment.setCancelable(false);
            return fragment;
        }

        /**
         * Permissions are checked again before merging. If some are missing, the request's grant
         * path calls restoreWithoutPassword, which re-runs validation rather than merging
         * directly.
         */
        private void confirmMerge(final int from, final String password,
                                  final String filePath, final DialogInterface dialog, final int which) {
            if (PermissionUtils.hasAllPermissions(getActivity(), getCocoroPermissions())) {
                ((CocoroIDLoginActivity) getActivity()).startDataMerge(from, password, filePath);
            } else {
                ((CocoroIDLoginActivity) getActivity()).requestPermissions();
            }
        }

        /**
         * Declining keeps the link and routes through gotoNext for the stored entry point.
         */
        private void cancelMerge(final int from, final DialogInterface dialog, final int which) {
            ((CocoroIDLoginActivity) getActivity()).gotoNext(false, from, null);
        }

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // Expects the arguments set by newInstance; other construction leaves them null.
            Bundle args = getArguments();
            final int from = args.getInt(EXTRA_FROM);
            final String password = args.getString(EXTRA_PASSWORD);
            final String filePath = args.getString(EXTRA_FILE_PATH);
            MaterialAlertDialogBuilder dialogBuilder = MaterialDialogs.createDialogBuilderWithTitleRes(requireActivity(), R.string.restore_merge_dialog_title);
            // The message shows the last backup time; fromHtml renders the markup in the string
            // resource.
            String message = getString(R.string.restore_merge_dialog_message, BackupStateManager.BackupDateFormatter.formatBackupDate(getActivity(), CocoroPrefs.getBackupTime(getActivity())));
            dialogBuilder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
            dialogBuilder.setPositiveButton(R.string.restore_merge_dialog_positive_button,
                    (dialog, which) -> confirmMerge(from, password, filePath, dialog, which));
            dialogBuilder.setNegativeButton(R.string.restore_merge_dialog_negative_button,
                    (dialog, which) -> cancelMerge(from, dialog, which));
            dialogBuilder.setCancelable(false);
            return dialogBuilder.create();
        }
    }
}
