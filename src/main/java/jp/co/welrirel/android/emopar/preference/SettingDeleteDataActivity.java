package jp.co.welrirel.android.emopar.preference;

import app.util.DebugLog;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.ConfirmDialogFragment.DialogArgs;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;

// 設定画面のデータ・初期化
public class SettingDeleteDataActivity extends AppCompatActivity implements ConfirmDialogFragment.Listener {

    private Context appContext;
    private boolean deleteConfirmed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();

        FragmentManager fragmentManager = getFragmentManager();

        // The tag check stops a second dialog from stacking on top. When the activity is
        // recreated, the fragment manager restores whichever of the two dialogs was showing.
        if (fragmentManager.findFragmentByTag("SettingConfirmBackup") == null
                && fragmentManager.findFragmentByTag("SettingDeleteData") == null) {

            DialogArgs args = new DialogArgs() {
                {
                    arguments.putInt(DialogArgs.titleKey, R.string.setting_confirm_backup_title);
                    arguments.putInt(DialogArgs.messageKey, R.string.setting_confirm_backup_message);
                    arguments.putInt(DialogArgs.neutralKey, R.string.setting_confirm_backup_cancel);
                    arguments.putInt(DialogArgs.positiveKey, R.string.setting_confirm_backup_ok);
                    arguments.putInt(DialogArgs.negativeKey, R.string.setting_confirm_backup_not_backup);
                }
            };

            ConfirmDialogFragment.newInstance(args.arguments)
                    .show(fragmentManager, "SettingConfirmBackup");
            DebugLog.logVerbose("SettingDeleteDataActivity", "duration is " + DurationUtils.elapsedSeconds(this));
        }
    }

    /**
     * On the backup prompt, positive and negative both go on to the delete confirmation. On the
     * delete dialog, positive opens the talk screen.
     */
    @Override
    public void onPositiveClick(String tag) {
        if ("SettingConfirmBackup".equals(tag)) {
            showDeleteDataDialog();
        } else {
            Intent intent = new Intent(this, SettingDeleteDataTalk.class);
            // Stays false unless onCheckboxConfirmed ran while the delete dialog was up.
            intent.putExtra("delCocoro", deleteConfirmed);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public void onNegativeClick(String tag) {
        if ("SettingConfirmBackup".equals(tag)) {
            showDeleteDataDialog();
        } else {
            finish();
        }
    }

    /**
     * Only the backup prompt's neutral button closes the screen. On the delete dialog, neutral
     * does nothing here.
     */
    @Override
    public void onNeutralClick(String tag) {
        if ("SettingConfirmBackup".equals(tag)) {
            finish();
        }
    }

    @Override
    public void onCheckboxConfirmed() {
        // the cocoro data is deleted too
        deleteConfirmed = true;
    }

    /**
     * viewKey is true only while a link token exists. Without a token the dialog is asked to show
     * no extra view.
     */
    private void showDeleteDataDialog() {
        DialogArgs args = new DialogArgs() {
            {
                arguments.putInt(DialogArgs.messageKey, R.string.setting_delete_data_message);

                if (CocoroPrefs.getLinkToken(appContext) == null) {
                    // disconnected
                    arguments.putBoolean(DialogArgs.viewKey, false);

                } else {
                    // connected
                    arguments.putBoolean(DialogArgs.viewKey, true);
                }

                arguments.putInt(DialogArgs.positiveKey, R.string.setting_delete_data_ok);
                arguments.putInt(DialogArgs.negativeKey, R.string.setting_delete_data_cancel);
                arguments.putInt(DialogArgs.neutralKey, R.string.setting_delete_data_close);
            }
        };
        ConfirmDialogFragment.newInstance(args.arguments)
                .show(getFragmentManager(), "SettingDeleteData");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the only one this activity uses. The talk screen's result goes to this
        // activity's caller unchanged, then this screen closes.
        if (requestCode == 0) {
            // call from SettingDeleteDataTalk
            setResult(resultCode);
            finish();
        }
    }
}
