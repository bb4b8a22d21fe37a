/*
 * Restores the app's data from one backup entry that arrives in the "restore_target" intent extra,
 * after making sure a Google account name is known. onCreate picks the account, checks the network
 * and hands the entry to onRestoreTargetDetected, which asks for confirmation unless the caller
 * was the startup Cocoro restore screen. After that, startRestoreFlow sends a GOOGLE_BACKUP entry
 * to PendingRestoreFiles. Any other type first gets a key (account name, phone number or typed
 * password) and then runs performRestore on a worker thread. Both paths share a progress dialog
 * found by PROGRESS_DIALOG_TAG, whose absence cancels the running restore. Return code 1 means
 * success, -8 retries with another key, -12 opens the newer-version dialog, and any other code
 * shows an error toast and finishes.
 */
package jp.co.welrirel.android.emopar.preference;

import app.device.PermissionUtils;
import app.device.TelephonyUtils;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.AccountPicker;

import app.settings.PreferenceStore;

import java.io.File;
import java.util.Collections;

import jp.co.welrirel.android.emopar.backup.BackupHelper;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;
import jp.co.welrirel.android.emopar.backup.BackupStateManager.BackupEntry;
import jp.co.welrirel.android.emopar.backup.BackupStateManager.BackupType;
import jp.co.welrirel.android.emopar.backup.PendingRestoreFiles;
import jp.co.welrirel.android.emopar.backup.ProgressListener;
import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.emopar.startup.StartupCocoroRestoreActivity;

import app.dialog2.ChoiceDialogFragment;
import app.dialog2.ConfirmDialogFragment;
import app.dialog2.ProgressDialogFragment;
import app.util.DebugLog;

/**
 * Implements ConfirmListener so the positive button of the dialog built in
 * showRestoreConfirmDialog comes back as onConfirm.
 */
public class SettingRestoreData2 extends AppCompatActivity implements ConfirmDialogFragment.ConfirmListener {
    private static final String TAG="SettingRestoreData2";
    private static final String PROGRESS_DIALOG_TAG="restoreProgressDialogTag";
    private static final String RESTORE_CONFIRM_DIALOG_TAG="restoreConfirmDialogTag";
    /**
     * Taken from the "default_google_account" extra or the device's first Google account; it is
     * the first-choice restore key and is also passed to every BackupStateManager created here.
     */
    private String googleAccountName;

    /**
     * Assigned only in onRestoreTargetDetected, then read both on the UI thread and on the restore
     * worker threads.
     */
    private BackupEntry restoreTarget;
    /**
     * Built in onCreate with the application context; performRestore builds a new one with the
     * activity itself only if this is still null.
     */
    private BackupStateManager restoreManager;
    /**
     * Read from "extra_startup_start_activity"; it chooses the dialog strings, the
     * "startup"/"setting" label passed to BackupHelper, and whether returnToSettingsAndFinish
     * reopens the settings screen.
     */
    private boolean fromStartup=false;
    /**
     * Holds the "from" extra; if it matches the simple name of StartupCocoroRestoreActivity, the
     * confirm dialog is skipped.
     */
    private String sourceActivity = null;

    private static final String[] PHONE_STATE_PERMISSIONS = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * This is the set that getRequiredPermissions returns, checked in resolveRestoreSource before
     * the phone number is read.
     */
    private static final String[] PHONE_NUMBERS_PERMISSIONS = new String[] {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_NUMBERS
    };

    /**
     * Passed to BackupHelper and PendingRestoreFiles. The progress dialog also acts as a cancel
     * signal: once no fragment is found under PROGRESS_DIALOG_TAG, the restore is cancelled.
     */
    private ProgressListener progressListener=new ProgressListener(){
        @Override
        public void onProgress(int maxProgress, int currentProgress){
            ProgressDialogFragment progressDialog=(ProgressDialogFragment)getSupportFragmentManager().findFragmentByTag(PROGRESS_DIALOG_TAG);
            if(progressDialog!=null){
                // The dialog always shows the same string resource; the counts only go to the
                // debug log.
                progressDialog.updateMessage(getString(2131887688));
                DebugLog.debugLog(TAG,"onRestoreStatusChanged: "+currentProgress+"/"+maxProgress);
            }else{
                DebugLog.debugLog(TAG,"onRestoreStatusChanged progressDialog is null: "+currentProgress+"/"+maxProgress);
                BackupHelper.cancelRestore();
            }
        }

        // Left empty; outcomes are handled from the int that each restore call returns.
        @Override
        public void onComplete(int result, int errorCode){

        }

    };

    /**
     * key is what BackupHelper restores with: an account name, a phone number or a password. tel
     * is the fallback key for a -8 retry, and null means a -8 goes to the password prompt.
     */
    private void startRestore(String key, String tel){
        restoreTarget.getType();
        BackupType.BackupTypeCompanion typeCompanion=BackupType.BackupTypeCompanion;
        // This becomes performRestore's initial path. It survives only for an SD entry with no
        // name, because the other types replace or clear it.
        String localLatestRestoreFileName=BackupHelper.getLatestBackupName(getApplicationContext());
        if(restoreTarget!=null||localLatestRestoreFileName!=null){
            ProgressDialogFragment pd=new ProgressDialogFragment();
            pd.setCancelable(false);
            // showNow adds the fragment right away, so the first progress callback finds it by tag
            // instead of cancelling the restore.
            pd.showNow(getSupportFragmentManager(),PROGRESS_DIALOG_TAG);
            // performRestore calls these from its worker thread. restart hops back to the UI
            // thread because startRestore shows a dialog.
            SettingRestoreData2.RestoreCallback callback=new SettingRestoreData2.RestoreCallback(){
                @Override
                public void restart(String tel){
                    // The retry passes the phone number as key and null as tel. Example: the
                    // account-name key returns -8, restart runs with the number, and a second -8
                    // now opens the password prompt instead of looping.
                    runOnUiThread(()->startRestore(tel,null));
                }

                @Override
                public void requestPassword(String key, String type){
                    openPasswordPrompt(key,type);
                }

            };
            (new Thread(()->{performRestore(key,localLatestRestoreFileName,tel,callback);})).start();
        }else{
            showErrorOnUiThread(getString(2131887702));
        }
    }

    /**
     * Chooses the key without any network call. Without the permissions it reports an error and
     * finishes. With an account name it uses that name, keeping the phone number for a retry.
     * Without an account name it uses the phone number alone, and with neither it opens the
     * password prompt.
     */
    private void resolveRestoreSource(){
        if(!PermissionUtils.hasAllPermissions(this,getRequiredPermissions())){
            showErrorOnUiThread(getString(2131887716));
            return;
        }
        // A local copy of the field, read on the UI thread.
        String googleAccountName=this.googleAccountName;
        String tel=TelephonyUtils.getPhoneNumber(this);
        if(!TextUtils.isEmpty(googleAccountName)){
            if(!TextUtils.isEmpty(tel)){
                startRestore(googleAccountName,tel);
                return;
            }
            // No phone number is available here, so a -8 result falls through to the password
            // prompt.
            startRestore(googleAccountName,null);
        } else if(!TextUtils.isEmpty(tel)){
            startRestore(tel,null);
            return;
        } else{
            String backupName;
            String backupType;
            // The prompt names the target entry if it has a name; otherwise it names the newest
            // local backup with type "FILE".
            if(restoreTarget!=null&&(restoreTarget.getName()!=null)){
                backupName=restoreTarget.getName();
                backupType=restoreTarget.getType().toString();
            }else{
                backupName=BackupHelper.getLatestBackupName(getApplicationContext());
                if(backupName==null){
                    showErrorOnUiThread(getString(2131887702));
                    return;
                }
                backupType="FILE";
            }
            openPasswordPrompt(backupName,backupType);
            return;
        }
    }

    /**
     * GOOGLE_BACKUP restores need no key; every other type goes through key resolution first.
     */
    private void startRestoreFlow(){
        if(!restoreTarget.getType().equals(BackupType.GOOGLE_BACKUP)){
            resolveRestoreSource();
        }else{
            startGoogleBackupRestore();
        }
    }

    /**
     * Returns null when no "com.google" account exists, which makes onCreate show the account
     * dialog.
     */
    private String getPrimaryGoogleAccountName(Context context){
        Account[] accounts=AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length==0?null:accounts[0].name;
    }

    /**
     * Public and static so other code can check or request the same permission set.
     */
    public static final String[] getRequiredPermissions(){
        return PHONE_NUMBERS_PERMISSIONS;
    }

    /**
     * Request code 200, handled in onActivityResult. Only Google accounts are offered, and the
     * picker shows even when just one exists.
     */
    private void launchAccountPicker(){
        startActivityForResult(AccountPicker.newChooseAccountIntent(new AccountPicker.AccountChooserOptions.Builder().setAllowableAccountsTypes(Collections.singletonList("com.google")).setAlwaysShowAccountPicker(true).build()),200);
    }

    /**
     * dismissAllowingStateLoss is used because this is posted from a worker thread and may run
     * after the activity state has been saved, where a plain dismiss would throw.
     */
    private void dismissProgressDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();

        if (fragmentManager != null) {
            DialogFragment currentDialog = (DialogFragment)
                    fragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG);

            if (currentDialog != null) {
                currentDialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Runs on "RestoreThread". Code 1 marks restoring and returns, -12 opens the newer-version
     * dialog, and any other code shows the generic error.
     */
    private void runGoogleBackupRestore(){
        DebugLog.debugLog(TAG,"restoreFromGoogleBackup start");
        int eCode=PendingRestoreFiles.restoreFromBackup(getApplicationContext(),progressListener);
        DebugLog.debugLog(TAG,"restore finish");
        runOnUiThread(this::dismissProgressDialog);
        // On success the restoring flag is set, and on every failure it is cleared.
        PreferenceStore prefStore=new PreferenceStore(getApplicationContext());
        if(eCode==1){
            prefStore.markRestoring();
            returnToSettingsAndFinish();
        }else{
            prefStore.clearRestoring();
            if(eCode==-12){
                showNewerVersionErrorOnUiThread();
            }else{
                showErrorOnUiThread(getString(2131887702));
            }
        }
    }

    private void dismissRestoreProgressDialog(){
        FragmentManager fragmentManager=getSupportFragmentManager();
        if(fragmentManager!=null){
            DialogFragment currentDialog=(DialogFragment)fragmentManager.findFragmentByTag(PROGRESS_DIALOG_TAG);
            if(currentDialog!=null){
                currentDialog.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * Runs on the worker thread started by startRestore. It first turns the target type into a
     * local file path, then restores from it and routes the return code. All UI work is posted
     * back with runOnUiThread or done through the callback.
     */
    private void performRestore(String key, String path, String targetId, SettingRestoreData2.RestoreCallback callback){
        int result;
        // -99 is left in place when there is no target or the path is null, so those cases take
        // the generic error branch.
        result=-99;
        String restoreTarget_type=null;
        if(this.restoreTarget!=null){
            restoreTarget_type=this.restoreTarget.getType().toString();
            DebugLog.debugLog(TAG,"restoreFrom"+this.restoreTarget.getType()+" start:"+key);
            if(this.restoreTarget.getType()==BackupType.GOOGLE_DRIVE){
                if(restoreManager==null){
                    restoreManager=new BackupStateManager(this,googleAccountName);
                }
                // Each Drive restore downloads to the same fixed file in app storage, overwriting
                // the last one. It is removed after a successful restore.
                path=getFilesDir()+"/google_drive_restore.ebk";
                restoreManager.downloadFromDrive(this.restoreTarget.getName(),path);
            }else if(this.restoreTarget.getType()==BackupType.SD){
                if(restoreTarget.getName()!=null){
                    path=restoreTarget.getName();
                }
            }else if(this.restoreTarget.getType()==BackupType.COCORO_ID){
                if(restoreManager==null){
                    restoreManager=new BackupStateManager(this,googleAccountName);
                }
                // Only a return of 0 makes the link-token file the path. Any other value sets
                // RESULT_CANCELED and an empty path, which is still non-null, so the restore call
                // below still runs with it.
                if(restoreManager.getFileFromCocoroId()==0){
                    path=CocoroPrefs.getLinkTokenFileName(this);
                }else{
                    this.setResult(RESULT_CANCELED);
                    path="";
                }
            }else{
                // Types other than GOOGLE_DRIVE, SD and COCORO_ID get no path, so result stays
                // -99.
                path=null;
            }
            if(path!=null){
                String fromString;
                if(this.fromStartup){
                    fromString="startup";
                }else{
                    fromString="setting";
                }
                // SD entries use restoreFromSdCard. Every other type uses restoreFromFile, which
                // also takes the type's key.
                if(this.restoreTarget.getType()==BackupType.SD){
                    result=BackupHelper.restoreFromSdCard(getApplicationContext(),key,path,this.progressListener,fromString);
                }else{
                    result=BackupHelper.restoreFromFile(getApplicationContext(),key,path,true,this.progressListener,fromString,this.restoreTarget.getType().getKey());
                }
            }
        }else{
            DebugLog.logError(TAG,"ERROR: Restore Target is null");
        }
        DebugLog.debugLog(TAG,"restore finish");
        // Posted to the UI thread, so the dialog may still be showing while the result branches
        // below run.
        runOnUiThread(this::dismissRestoreProgressDialog);
        PreferenceStore preferenceStore=new PreferenceStore(getApplicationContext());
        if(result==1){
            preferenceStore.markRestoring();
            // finish() does not stop this thread, so the file cleanup below still runs.
            returnToSettingsAndFinish();
            // Only the downloaded Drive and Cocoro ID copies are deleted, and only on success; SD
            // files and failed downloads stay on disk.
            if(this.restoreTarget!=null&&(this.restoreTarget.getType()==BackupType.GOOGLE_DRIVE||this.restoreTarget.getType()==BackupType.COCORO_ID)){
                File restoreFile=new File(path);
                if(restoreFile.exists()){
                    restoreFile.delete();
                }
            }
        }else{
            preferenceStore.clearRestoring();
            // -8: retry with the phone number if one was given, otherwise ask for a password
            if(result==-8){
                if(targetId!=null){
                    callback.restart(targetId);
                }else{
                    // The password prompt gets the resolved path as its file name. For a Drive
                    // target that is the downloaded google_drive_restore.ebk path, along with the
                    // type's string form.
                    callback.requestPassword(path,restoreTarget_type);
                }
            }else{
                if(result==-12){
                    showNewerVersionErrorOnUiThread();
                }else{
                    showErrorOnUiThread(getString(2131887702));
                }
            }
        }
    }

    /**
     * Every error path ends here, so an error always closes the activity after the toast.
     */
    private void showErrorAndFinish(String message){
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Coming from startup, it only sets RESULT_OK and finishes so the caller gets the result.
     * Otherwise it first reopens the settings screen with CLEAR_TOP and a "from" extra naming
     * DeckActivity2.
     */
    private void returnToSettingsAndFinish(){
        setResult(RESULT_OK);
        if(!this.fromStartup){
            Intent intent=new Intent(this,EmoparSettingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("from",DeckActivity2.class.getName());
            startActivity(intent);
        }
        finish();
    }

    /**
     * When savedInstanceState is present it stops after storing the target, so a recreated
     * activity does not show a second confirm dialog or start the restore again.
     */
    private void onRestoreTargetDetected(Bundle savedInstanceState,BackupEntry backupEntry){
        if(backupEntry==null){
            showErrorOnUiThread(getString(2131887702));
            return;
        }

        restoreTarget=backupEntry;
        DebugLog.debugLog(TAG,"onRestoreTargetDetect type:"+restoreTarget.getType()+" id:"+restoreTarget.getName());
        this.fromStartup=getIntent().getBooleanExtra("extra_startup_start_activity",false);
        if(savedInstanceState!=null){
            return;
        }

        if(TextUtils.equals(this.sourceActivity,StartupCocoroRestoreActivity.class.getSimpleName())){
            startRestoreFlow();
            return;
        }

        showRestoreConfirmDialog();
    }

    /**
     * Opens SettingPasswordActivity by explicit class name with request code 100. The reply comes
     * back through onActivityResult as "KEY_PASSWORD" or as a "RESULT" code.
     */
    private void openPasswordPrompt(String key,String type){
        Intent intent=new Intent();
        intent.setClassName("jp.co.welrirel.android.emopar","jp.co.welrirel.android.emopar.preference.SettingPasswordActivity");
        intent.putExtra("KEY_FROM","FROM_EMOPARSETTING");
        intent.putExtra("KEY_FILENAME",key);
        intent.putExtra("TYPE",type);
        intent.putExtra("INPUT","google");
        startActivityForResult(intent,100);
    }

    /**
     * Builds the confirmation text: an HTML description with the formatted backup date, a blank
     * line, then the extra text coloured by a span. The startup and settings cases differ only in
     * their string resources.
     */
    private void showRestoreConfirmDialog(){
        FragmentManager fragmentManager=getSupportFragmentManager();
        String description;
        String startRestoreOkButtonText;
        SpannableStringBuilder dialogMessage = new SpannableStringBuilder();
        String title;
        String restoreMessageText;
        String restoreOkButtonText;
        if(fromStartup){
            title=getString(2131887711);
            description=getString(2131887704,BackupStateManager.BackupDateFormatter.formatBackupDate(getApplicationContext(),restoreTarget.getTimestamp()));
            dialogMessage.append(Html.fromHtml(description,0));
            startRestoreOkButtonText=getString(2131887706);
            restoreOkButtonText=getString(2131887708);
            restoreMessageText=getString(2131887701);
        }else{
            title=getString(2131887710);
            description=getString(2131887703,BackupStateManager.BackupDateFormatter.formatBackupDate(getApplicationContext(),restoreTarget.getTimestamp()));
            dialogMessage.append(Html.fromHtml(description,0));
            startRestoreOkButtonText=getString(2131887705);
            restoreOkButtonText=getString(2131887707);
            restoreMessageText=getString(2131887700);
        }
        dialogMessage.append("\n\n");
        // Example: if the description renders as 40 characters, the "\n\n" makes start 42, and the
        // span covers index 42 to the end.
        int start=dialogMessage.length();
        dialogMessage.append(startRestoreOkButtonText);
        dialogMessage.setSpan(new ForegroundColorSpan(-5855578),start,dialogMessage.length(),33);
        ConfirmDialogFragment.newInstance(title,dialogMessage,restoreOkButtonText,restoreMessageText).show(fragmentManager,RESTORE_CONFIRM_DIALOG_TAG);
    }

    /**
     * Lets the worker threads report an error; the activity always finishes after the toast.
     */
    private void showErrorOnUiThread(String message){
        runOnUiThread(()->{showErrorAndFinish(message);});
    }

    /**
     * The dialog cannot be cancelled, so its button, which finishes the activity, is the only way
     * out.
     */
    private void showNewerVersionErrorOnUiThread(){
        runOnUiThread(()->{
            DialogFragment newerVersionErrorDialog=new NewerVersionErrorDialog();
            newerVersionErrorDialog.setCancelable(false);
            newerVersionErrorDialog.show(getSupportFragmentManager(),"dialogNewerVersionError");
        });
    }

    /**
     * The GOOGLE_BACKUP path shows the same progress dialog but skips key resolution and the
     * password prompt.
     */
    private void startGoogleBackupRestore(){
        DialogFragment progressDialog=new ProgressDialogFragment();
        progressDialog.setCancelable(false);
        progressDialog.showNow(getSupportFragmentManager(),PROGRESS_DIALOG_TAG);
        Thread restoreThread=new Thread(null,()->{runGoogleBackupRestore();},"RestoreThread");
        restoreThread.start();
    }

    @Override
    public void onConfirm(DialogInterface dialogInterface,int i){
        startRestoreFlow();
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);
        // Request 200 is the account picker and request 100 is the password prompt.
        if(requestCode!=100){
            if(requestCode==200){
                if(resultCode!=RESULT_OK){
                    showErrorOnUiThread(getString(2131887702));
                }else{
                    Intent restartIntent=new Intent(getIntent());
                    restartIntent.putExtra("default_google_account",intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(restartIntent);
                    finish();
                }
            }
        }else if(resultCode==RESULT_CANCELED){
            // The password screen reports its own restore outcome in "RESULT"; -12 gets the
            // newer-version dialog.
            if(intent.getExtras().getInt("RESULT")==-12){
                showNewerVersionErrorOnUiThread();
            }else{
                showErrorOnUiThread(getString(2131887702));
            }
        }else if(resultCode!=RESULT_OK){
            showErrorOnUiThread(getString(2131887702));
        }else{
            // The typed password becomes the key, with no retry fallback, so another -8 reopens
            // the password prompt.
            startRestore(intent.getExtras().getString("KEY_PASSWORD"),null);
        }
    }

    @Override
    protected void onCreate(Bundle bundle){
        super.onCreate(bundle);
        DebugLog.debugLog(TAG,"onCreate");
        Intent intentFromActivity=getIntent();
        if(intentFromActivity.hasExtra("default_google_account")){
            googleAccountName=intentFromActivity.getStringExtra("default_google_account");
        }else{
            googleAccountName=getPrimaryGoogleAccountName(getApplicationContext());
        }

        if(googleAccountName==null){
            // Accept opens the account picker. Cancel shows an error and finishes.
            DialogFragment googleAccountDialog=ChoiceDialogFragment.newInstance(2,new ChoiceDialogFragment.AccountDialogListener(){
                @Override
                public void onAccept(){
                    launchAccountPicker();
                }

                @Override
                public void cancel(){
                    showErrorOnUiThread(getString(2131887699));
                }
            });
            googleAccountDialog.setCancelable(false);
            googleAccountDialog.show(getSupportFragmentManager(),"GoogleAccountNotLoggedInDialogTag");
            return;
        }
        sourceActivity=getIntent().getStringExtra("from");
        restoreManager=new BackupStateManager(getApplicationContext(),googleAccountName);
        restoreManager.setActivity(this);
        BackupEntry restoreTarget=(BackupEntry)intentFromActivity.getSerializableExtra("restore_target");
        if(restoreTarget!=null){
            // With a connection, any type goes ahead. Offline, only GOOGLE_DRIVE and COCORO_ID are
            // refused, because both fetch their file remotely in performRestore.
            NetworkInfo info=((ConnectivityManager)getApplicationContext().getSystemService("connectivity")).getActiveNetworkInfo();
            if(info!=null&&info.isConnected()){
                DebugLog.debugLog(TAG,"targetFromIntent: "+restoreTarget.getType()+" "+restoreTarget.getName());
                onRestoreTargetDetected(bundle,restoreTarget);
                return;
            }
            if(!restoreTarget.getType().equals(BackupType.GOOGLE_DRIVE)&&!restoreTarget.getType().equals(BackupType.COCORO_ID)){
                DebugLog.debugLog(TAG,"targetFromIntent(no network): "+restoreTarget.getType()+" "+restoreTarget.getName());
                onRestoreTargetDetected(bundle,restoreTarget);
            }else{
                DebugLog.debugLog(TAG,"no network, can not restore");
                showErrorOnUiThread(getString(2131887702));
            }
            return;
        }

        // Reached only when the intent has no "restore_target" entry.
        showErrorOnUiThread(getString(2131887702));
    }

    @Override
    protected void onPause() {
        // Cancels any restore still running whenever the activity pauses.
        BackupHelper.cancelRestore();
        super.onPause();
    }

    /**
     * Public and static so the fragment manager can recreate it. Its single button finishes the
     * host activity.
     */
    public static class NewerVersionErrorDialog extends DialogFragment{
        private void finishActivity(DialogInterface dialogInterface,int i){
            getActivity().finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle bundle){
            AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
            builder.setTitle(2131887715);
            builder.setMessage(2131887713);
            builder.setPositiveButton(2131887714,(dialogInterface,which)->{finishActivity(dialogInterface,which);});
            return builder.create();
        }
    }

    /**
     * Lets performRestore, on its worker thread, pass a -8 result back as either a retry with
     * another key or a password request.
     */
    interface RestoreCallback{
        void restart(String key);
        void requestPassword(String key, String type);
    }
}
