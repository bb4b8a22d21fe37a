/*
 * Runs a one-shot local backup screen. onCreate shows one of three dialogs: a no-account choice,
 * the Lite-edition block, or a backup confirmation. Confirming passes through permission checks to
 * startBackup, which resolves the Google account name and hands it to startBackupWithAccount. That
 * method shows a non-cancelable progress dialog and runs BackupHelper.backupToSdCard on a new
 * thread through runBackup. runBackup posts the dialog dismissal and a result toast back to the UI
 * thread, then the activity finishes. Request codes 100 (runtime permissions), 200 (return from
 * app settings) and 300 (account picker) route each result back into this flow.
 */
package jp.co.welrirel.android.emopar.preference;

import app.db.SharedDataStore;

import app.device.MaterialDialogs;
import app.device.PermissionUtils;
import app.device.TelephonyUtils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.AccountPicker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Collections;

import app.dialog2.ChoiceDialogFragment;
import app.dialog2.ConfirmDialogFragment;
import app.dialog2.ProgressDialogFragment;
import app.permission.dialog.AppSettingsFragment;
import app.permission.dialog.PermissionRationaleFragment;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.BackupHelper;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;
import jp.co.welrirel.android.emopar.backup.EmoparBackupService;
import jp.co.welrirel.android.emopar.backup.StorageAccessHelper;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class SettingBackupData extends AppCompatActivity implements ConfirmDialogFragment.ConfirmListener {

    /** 確認ダイアログのtag */
    protected static final String BACKUP_CONFIRM_DIALOG_TAG = "backupConfirmDialogTag";

    /** エラーダイアログのtag(google accountが設定されていない等) */
    private static final String BACKUP_ERROR_DIALOG_TAG = "backupErrorDialogTag";

    /** プログレスダイアログのtag */
    protected static final String BACKUP_PROGRESS_DIALOG_TAG = "backupProgressDialogTag";

    // 定数の準備
    /** グーグルアカウント選択待ち受けコード */
    protected static final int ACCOUNT_PICKER_REQUEST_CODE = 3 * 100;

    /**
     * アカウント選択画面を表示する
     */
    private void launchAccountPicker() {
        // Only "com.google" accounts are offered. The picker is shown even when exactly one
        // account exists. onActivityResult reads the chosen account from the result and backs up
        // with it; without one it falls back to startBackup.
        Intent accountPicker = AccountPicker.newChooseAccountIntent(
                new AccountPicker.AccountChooserOptions.Builder()
                        .setAllowableAccountsTypes(
                                Collections.singletonList("com.google"))
                        .setSelectedAccount(null).setAlwaysShowAccountPicker(true)
                        .build());
        startActivityForResult(accountPicker, ACCOUNT_PICKER_REQUEST_CODE);
    }

    /**
     * Reached when startBackup resolves no account name; the activity ends without backing up.
     */
    private void showNoAccountToastAndFinish() {
        Toast.makeText(this, getString(R.string.err_cannot_use_backup_function_no_account),
                Toast.LENGTH_LONG).show();
        this.finish();
    }

    /**
     * The dialog is found by tag rather than by a held reference, so it is found even after the
     * fragment was recreated. dismissAllowingStateLoss lets the dismissal commit even if the
     * activity state has already been saved.
     */
    private void dismissProgressDialog() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm != null) {
            DialogFragment progressDialog = (DialogFragment) fm.findFragmentByTag(BACKUP_PROGRESS_DIALOG_TAG);
            if (progressDialog != null) {
                progressDialog.dismissAllowingStateLoss();
            }
        }
    }

    private void showBackupCompletedAndFinish(String message) {
        // The toast uses the application context, not this activity, which finish() closes on the
        // next line.
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        this.finish();
    }

    private void showBackupFailedAndFinish(String message) {
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        this.finish();
    }

    /**
     * Runs on the worker thread started by startBackupWithAccount, where BackupHelper.backupToSdCard
     * blocks. Every UI step is posted to the main thread. Only a result of 1 counts as success;
     * any other value is reported as failure.
     */
    private void runBackup(final String account, final String fileName) {
        // This call blocks until the backup ends. The listener is given this activity, and the
        // returned code decides which message is shown below.
        int result = BackupHelper.backupToSdCard(this.getApplicationContext(), account, fileName, new BackupProgressListener(this), "setting");

        // The dismissal is posted before the result toast, so the UI thread runs it first.
        runOnUiThread(this::dismissProgressDialog);

        if (result == 1) {
            // The string is resolved on the worker thread and captured by the lambda that shows
            // it.
            String message = getString(R.string.completed_backup);
            runOnUiThread(() -> showBackupCompletedAndFinish(message));
        }
        else {
            String message = getString(R.string.msg_backup_completion_error);
            runOnUiThread(() -> showBackupFailedAndFinish(message));
        }
    }

    private void showPermissionNotGrantedDialog() {
        // The tag check stops a second copy when the dialog is already showing. The dialog is
        // created with 200, the code that onActivityResult handles by rechecking permissions.
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("permissionNotGrantedDialogTag") != null) {
            return;
        }

        String title = AppSettingsFragment.getTitle(this);
        DialogFragment dialog = AppSettingsFragment.newInstance(
                title, 200);
        // Not cancelable, so the user must respond through the dialog's own buttons.
        dialog.setCancelable(false);
        dialog.show(fm, "permissionNotGrantedDialogTag");
    }

    /**
     * Googleアカウントを取得する
     * @param context コンテキスト
     * @return Googleアカウント
     */
    public static String getDefaultGoogleAccountName(Context context) {
        // A name stored under "default_google_account" is returned only if a device account of
        // type com.google has exactly that name; otherwise the result is null. With nothing
        // stored, the first device account is used, or null if there are none. For example, stored
        // "a@x" on a device holding only "b@x" gives null, not "b@x".
        AccountManager accountManager =
                AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.google");

        String userAccountName = SharedDataStore.getString(context, "default_google_account", null);
        String accountName = null;

        if (userAccountName != null) {
            for(Account account:accounts){
                if(account.name.equals(userAccountName)){
                    accountName = account.name;
                    break;
                }
            }
        } else {
            if(accounts.length != 0){
                accountName = accounts[0].name;
            }
        }

        return accountName;
    }

    /**
     * バックアップ不能画面を表示する(Lite版)
     */
    public static class BackupImpossibleDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreateDialog(savedInstanceState);
            // The message is formatted with two arguments: the backup label and the value from
            // TelephonyUtils.getSimType.
            MaterialAlertDialogBuilder builder = MaterialDialogs.createDialogBuilderWithTitleRes(getActivity(), R.string.backup_data);
            builder.setMessage(getString(R.string.msg_backup_impossible_because_liteversion, getString(R.string.backup_data), TelephonyUtils.getSimType()));
            builder.setPositiveButton(R.string.btn_ok, (DialogInterface.OnClickListener) this::finishActivityOnConfirm);
            return builder.create();
        }

        private void finishActivityOnConfirm(DialogInterface dialog, int which) {
            // Pressing OK closes the hosting activity, so no backup is started from this screen.
            getActivity().finish();
        }
    }

    /**
     * In this class, the Lite edition blocks backup. SettingBackupGoogleDrive overrides this to
     * always return false.
     */
    protected boolean isBackupImpossible(Context context) {
        return EditionUtility.isLiteEdition(context);
    }

    /**
     * バックアップに必要な権限を通知する
     */
    protected void showPermissionRequestDialog() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag("permissionRequestDialogTag") != null) {
            return;
        }

        // Only the permissions that are still missing are listed in the rationale and requested.
        // The code 100 is the case onRequestPermissionsResult handles.
        String[] permissions = PermissionUtils.getMissingPermissions(
                this, BackupStateManager.defaultPermissions);
        String message = PermissionRationaleFragment.buildLimitedMessage(this, permissions);
        DialogFragment dialog = PermissionRationaleFragment.newInstance(
                message, permissions, 100);
        dialog.setCancelable(false);
        dialog.show(fm, "permissionRequestDialogTag");
    }

    // ConfirmDialogFragment.ConfirmListener

    @Override
    public void onConfirm(DialogInterface dialog, int which) {
        // When a permission is missing, the backup does not start here. It resumes from
        // onRequestPermissionsResult once every permission is granted.
        if (!PermissionUtils.hasAllPermissions(this, BackupStateManager.defaultPermissions)) {
            showPermissionRequestDialog();
            return;
        }
        startBackup();
    }

    protected String getBackupConfirmMessage() {
        return  getString(R.string.are_you_backup);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Code 300 backs up with the picked account, or restarts the backup with a freshly
        // resolved account if none was picked, then fails the 200 check below and returns.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACCOUNT_PICKER_REQUEST_CODE:
                // data is checked for null before the account-name extra is read, and an empty
                // name counts as no pick.
                String pickedName = data != null ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
                // The Lite edition, whose backup isBackupImpossible blocks, still takes startBackup.
                if (resultCode == RESULT_OK && pickedName != null && !pickedName.isEmpty()
                        && !isBackupImpossible(this)) {
                    startBackupWithAccount(pickedName);
                } else {
                    startBackup();
                }
                break;
        }

        // Every code except 200 stops here. This includes 300, after its backup path has already
        // started above.
        if (200 != requestCode) {
            return;
        }

        // Reached when the user returns from the app settings screen. If any permission is still
        // missing, the activity simply ends.
        if (PermissionUtils.hasAllPermissions(this, BackupStateManager.defaultPermissions)) {
            // アプリ権限が付与されたら、処理を続行
            startBackup();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation, the fragment manager restores dialogs already shown, so returning here
        // avoids showing a second one.
        if (savedInstanceState != null) {
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        String accountName = getDefaultGoogleAccountName(getApplicationContext());
        // The account check comes first, so with no account the Lite-edition check is never
        // reached.
        if (accountName == null || accountName.length() == 0){
            // アカウントが設定されていない
            DialogFragment df = ChoiceDialogFragment.newInstance(
                    1,
                    new ChoiceDialogFragment.AccountDialogListener() {
                        @Override
                        public void onAccept() {
                            launchAccountPicker();
                        }

                        @Override
                        public void cancel() {
                            finish();
                        }
                    });
            // Not cancelable, so the flow continues only through onAccept (account picker) or
            // cancel (finish).
            df.setCancelable(false);
            df.show(fm, BACKUP_ERROR_DIALOG_TAG);
        }else if (isBackupImpossible(this)) {
            // Lite版ならばバックアップ不能ダイアログを表示する
            DialogFragment dialog = new BackupImpossibleDialog();
            dialog.setCancelable(false);
            dialog.show(fm, "backupImpossibleDialogTag");
        } else {
            // This activity implements ConfirmListener, and onConfirm is where the backup
            // continues after the positive button.
            ConfirmDialogFragment df = ConfirmDialogFragment.newInstanceWithText(
                    getString(R.string.backup_data),
                    getBackupConfirmMessage(),
                    getString(R.string.backup),
                    getString(R.string.cancel));
            df.show(fm, BACKUP_CONFIRM_DIALOG_TAG);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // If all permissions are granted, the backup starts. If one is denied and Android
                // will no longer show a rationale, the app settings dialog (code 200) is shown.
                // Otherwise the rationale dialog asks again.
                String[] permissionsRequired = BackupStateManager.defaultPermissions;
                if (PermissionUtils.hasAllPermissions(this, permissionsRequired)) {
                    startBackup();
                } else if (!PermissionUtils.shouldShowRationale(this, permissionsRequired)) {
                    // Never ask again を選択し、以降PermissionRationaleFragmentが表示されなくなる
                    showPermissionNotGrantedDialog();
                } else {
                    showPermissionRequestDialog();
                }
                break;
            default:
                break;
        }
    }

    protected void startBackup(){
        String accountName = getDefaultGoogleAccountName(getApplicationContext());
        if (accountName == null || accountName.isEmpty()) {
            // Posting to the UI thread lets startBackup also be called from the worker threads in
            // SettingBackupGoogleDrive.
            runOnUiThread(this::showNoAccountToastAndFinish);
            return;
        } else {
            this.startBackupWithAccount(accountName);
        }
    }

    protected void startBackupWithAccount(String account) {
        // ストレージにrootUriがなければ
        if (StorageAccessHelper.isRootUriNotGranted(this)) {
            Toast.makeText(this, this.getString(R.string.msg_backup_unsuitable),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // バックアップファイル名を取得
        String fileName = EmoparBackupService.newBackupFileName();
        // プログレスダイアログ表示
        FragmentManager fm = getSupportFragmentManager();
        // The dialog is shown before the worker thread starts, and runBackup later dismisses it by
        // its tag.
        DialogFragment progressDialog = new ProgressDialogFragment();
        progressDialog.setCancelable(false);
        progressDialog.show(fm, BACKUP_PROGRESS_DIALOG_TAG);
        // バックアップ実施
        new Thread(() -> runBackup(account, fileName)).start();
    }
}
