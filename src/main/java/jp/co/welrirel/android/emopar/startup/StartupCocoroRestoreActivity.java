/*
 * Startup screen offering to restore from a COCORO_ID backup; it shows the stored backup time, a
 * link text and two buttons. The restore button opens SettingRestoreData2 for request code 10 with
 * a BackupEntry built from CocoroPrefs. When that activity returns, this one finishes with the
 * same result code and KEY_FROMCOCOROREQ set to "DONE". The back button finishes at once with
 * RESULT_OK and "BACK", so the caller tells the two paths apart by that extra.
 */
package jp.co.welrirel.android.emopar.startup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.device.AppThemeKt;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.backup.BackupStateManager;
import jp.co.welrirel.android.emopar.preference.SettingRestoreData2;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

public class StartupCocoroRestoreActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set in onCreate before any click listener is attached, so onClick can rely on it.
     */
    private Context appContext;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10, started by the restore button, is forwarded. resultCode passes through
        // unchanged, so a cancelled restore still finishes this screen with "DONE".
        if(requestCode == 10 ) {
            Intent intent = new Intent();
            intent.putExtra("KEY_FROMCOCOROREQ", "DONE");
            this.setResult(resultCode, intent);
            finish();
        }
    }


    /*
     * ボタン押下処理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cocoro_restore_button_restore :
                /*
                 * リストアボタン押下
                 */
                BackupStateManager.BackupEntry restoreItem = new BackupStateManager.BackupEntry(null
                                                                        , CocoroPrefs.getBackupTime(appContext)
                                                                        , BackupStateManager.BackupType.COCORO_ID
                                                                        , false , false, false, false);
                Intent i = new Intent(appContext, SettingRestoreData2.class);
                // The entry travels as an intent extra, so BackupEntry has to be Parcelable or
                // Serializable for this putExtra call to compile.
                i.putExtra("restore_target", restoreItem);
                i.putExtra("from",  StartupCocoroRestoreActivity.class.getSimpleName());
                i.putExtra("extra_startup_start_activity", true);
                // Request code 10 has to match the check in onActivityResult.
                startActivityForResult(i, 10);
                break;
            case R.id.cocoro_restore_button_back :
                /*
                 * スキップボタン押下
                 */
                Intent intent = new Intent();
                intent.putExtra("KEY_FROMCOCOROREQ", "BACK");
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /*
     * アクティビティ生成処理
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cocoro_restore_dialog);
        appContext = getApplicationContext();

        TextView tv = (TextView)findViewById(R.id.textview_backuptime);
        tv.setText(BackupStateManager.BackupDateFormatter.formatBackupDate(this, CocoroPrefs.getBackupTime(appContext)));

        Spanned restoreText = Html.fromHtml(getString(R.string.restore_cocoro_link), Html.FROM_HTML_MODE_LEGACY);
        TextView restore_loginUrl = (TextView)findViewById(R.id.cocoro_restore_contents_textview_login_url);
        // LinkMovementMethod makes the links in the HTML text respond to taps.
        restore_loginUrl.setMovementMethod(LinkMovementMethod.getInstance());
        restore_loginUrl.setText(restoreText);

        // restore_button holds the back button and back_button holds the restore button; both go
        // to onClick, which switches on the view id, so the names do not change behaviour.
        Button restore_button = (Button)findViewById(R.id.cocoro_restore_button_back);
        restore_button.setOnClickListener(this);
        Button back_button = (Button)findViewById(R.id.cocoro_restore_button_restore);
        back_button.setOnClickListener(this);

        // Fullscreen only when this is not the Nfp edition; the layout flag below is added on
        // every edition.
        if (!EditionUtility.isNfpEdition(this)) {
            // 全画面表示に設定する。
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // OR-ing keeps the flags already set on the decor view while letting content be laid out
        // behind the status bar.
        getWindow().getDecorView().setSystemUiVisibility(
                getWindow().getDecorView().getSystemUiVisibility() |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        View container = findViewById(R.id.cocoro_restore_dialog_container);
        AppThemeKt.applyBottomInsetPadding(container);
    }

}
