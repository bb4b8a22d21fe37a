/*
 * Collects a defect report (device text, time, user name, description, steps and up to three
 * picked images) and sends it together with the app's log files. Sending runs a database backup on
 * a worker thread. It then copies the main log and the backup log into a directory under the
 * external files dir, appends the form text there as comment.txt, and passes that directory plus
 * the image paths either to an external upload activity or to LogUploader. Both upload paths end
 * in onActivityResult with request code 4, where 0 means success. Failures before the upload go
 * through the main-thread handler instead. Each image slot's state lives only in its button label
 * and status text, which the click handler and uploadLogs read back.
 */
package jp.co.welrirel.android.emopar.debug;

import app.security.TrustedSignatures;

import app.upload.LogUploader;
import app.upload.UploadResult;

import app.device.FileUtility;
import app.device.PermissionUtils;

import app.util.DebugLog;
import app.util.EmopaLogFile;

import app.advertising.BuildInfo;

import app.dbbackup.DbBackupController;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.service.EmoparService;

/**
 * デバッグ用の機器情報・不具合内容の入力画面
 */
public class LogUploadActivity extends Activity implements View.OnClickListener {

    /** 画像添付用のボタン */
    private Button[] actionButtons = new Button[3];

    /** 添付画像のパスが表示されているテキストビュー */
    private TextView[] statusViews = new TextView[3];

    /** エモパーサービス */
    private EmoparService service = null;

    /** サービスにバインド中かどうか */
    private boolean serviceBound = false;

    /** ProgressDialogFragmentを区別するためのタグ */
    private final static String TAG_DIALOG_PROGRESS = "ProgressDialog";

    private final static String TAG = "LogUploadActivity";

    private EditText occurredAt;    // 発生日時
    private EditText defectContent; // 不具合内容
    private EditText stepsBefore;   // 発生前の操作手順
    private EditText userName;      // ユーザ
    private EditText deviceInfo;    // 機種

    /**
     * Both must be granted for the screen to stay open: onCreate requests the missing ones with
     * code 100, and onRequestPermissionsResult closes the activity if any is still denied.
     */
    private static final String[] permissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * onClickは、画像添付のボタンまたは送信ボタンが押された際に呼ばれます
     * @param v 押されたボタン
     */
    @Override
    public void onClick(View v) {
        // Image buttons map to slot indexes 0 to 2. Send also keeps the screen on; that flag is
        // cleared again by the handler or by the request-code-4 result.
        switch (v.getId()) {
            case R.id.set_image1_button:
                handleImageSlot(0);
                break;
            case R.id.set_image2_button:
                handleImageSlot(1);
                break;
            case R.id.set_image3_button:
                handleImageSlot(2);
                break;
            case R.id.send_button:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                sendLogs();
                break;
        }
    }

    /**
     * A slot counts as empty while its button label still equals the set_image string; then the
     * picker opens with request code no + 1 (slot 1 gives code 2). Otherwise the user is asked to
     * confirm clearing the slot.
     */
    private void handleImageSlot(int no) {
        final String label = actionButtons[no].getText().toString();
        final String textUntouched = getString(R.string.set_image);
        if (textUntouched.equals(label)) {
            switch (no) {
                case 0:
                    pickImage(1);
                    break;
                case 1:
                    pickImage(2);
                    break;
                case 2:
                    pickImage(3);
                    break;
            }
        } else {
            // ここに来るのは画像ありの時（ボタンの表示が「取り消す」）
            new AlertDialog.Builder(this)
                    .setTitle("確認")
                    .setMessage("画像取り消しますか？")
                    .setPositiveButton("はい", (dialog, which) -> onClearConfirmed(no, dialog, which))
                    .setNegativeButton("いいえ", null)
                    .create()
                    .show();
        }
    }

    /**
     * A null path resets both labels to empty. Otherwise the button offers cancel and the status
     * view holds the path, which uploadLogs later collects as a file to send.
     */
    private void setImageSlot(int no, String path) {
        if (path == null) {
            actionButtons[no].setText(getString(R.string.set_image));
            statusViews[no].setText(getString(R.string.no_image));
        } else {
            actionButtons[no].setText(getString(R.string.cancel_image));
            statusViews[no].setText(path);
        }
    }

    /**
     * Request codes 1 to 3 identify the slot in onActivityResult, so they must stay distinct from
     * 4 (upload) and 100 (permissions).
     */
    private void pickImage(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, requestCode);
    }

    /**
     * アップロード(requestCode 4)または画像選択の結果を受け取ります
     * 画像選択はRESULT_OK(-1)のときだけ、返ってきたURIから画像のパスを取得します
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        DebugLog.debugLog(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        // aemonからの応答
        if (requestCode == 4) {
            // Undoes the keep-screen-on flag set when sending started and closes the progress
            // dialog before the result dialog appears.
            getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

            DialogFragment dialogFragment = (DialogFragment) getFragmentManager()
                    .findFragmentByTag(TAG_DIALOG_PROGRESS);
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }
            String title = "エラー";
            String message;
            // A null intent is reported as an outdated uploader. For this request code 0 means
            // success, even though 0 is also the value of RESULT_CANCELED.
            if (data == null) {
                message = "AeMonが最新版ではありません。更新してください。";
            } else if (resultCode == 0) {
                // 送信成功時は0が返る
                title = "";
                message = "報告ありがとうございます。\nお手数おかけしますが続きましてリセットログの送信もお願い致します。";
            } else {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    message = bundle.getString("RESULT");
                } else {
                    message = "なぜか送信に失敗しました";
                }
            }

            // OK and cancel both lead on to the other app only after a successful upload with a
            // result intent; otherwise dismissing just returns to the form.
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", (dialog, which) -> onResultDialogOk(resultCode, data, dialog, which))
                    .setOnCancelListener(dialog -> onResultDialogCancel(resultCode, data, dialog))
                    .create()
                    .show();
            return;
        }

        // キャンセル
        if (resultCode != RESULT_OK) {
            // Only picker codes 1 to 3 reach this point; a cancelled pick leaves the slot
            // unchanged.
            return;
        }

        // If the picked URI cannot be resolved to a path, no slot changes.
        String path = getImagePath(data);
        if (path == null) {
            return;
        }

        // Code n fills slot n - 1, matching pickImage(no + 1) in handleImageSlot; any other code
        // is ignored.
        switch (requestCode) {
            case 1:
                // 選択後の画面表示
                setImageSlot(0, path);
                break;
            case 2:
                setImageSlot(1, path);
                break;
            case 3:
                setImageSlot(2, path);
        }
    }

    private void onResultDialogOk(int resultCode, Intent data, DialogInterface dialog, int which) {
        if (resultCode == 0 && data != null) {
            openRmManApp();
        }
    }

    private void onResultDialogCancel(int resultCode, Intent data, DialogInterface dialog) {
        if (resultCode == 0 && data != null) {
            openRmManApp();
        }
    }

    /**
     * Back does not close the screen directly; only confirming the discard dialog finishes it.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setTitle("確認")
                .setMessage("編集中の内容を破棄してよろしいですか?")
                .setPositiveButton("OK", (dialog, which) -> onExitConfirmed(dialog, which))
                .setNegativeButton("キャンセル", null)
                .create()
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_defect);

        // Both checks must pass before any view or the service is touched. On failure the activity
        // closes at once and nothing below runs.
        if (!TrustedSignatures.isBackupPermissionTrusted(this)
                || !TrustedSignatures.isEmopPackageTrusted(this)) {
            Toast.makeText(this, "Security check failed.",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The three buttons and three status views share the slot index used by handleImageSlot
        // and setImageSlot.
        actionButtons[0] = findViewById(R.id.set_image1_button);
        actionButtons[1] = findViewById(R.id.set_image2_button);
        actionButtons[2] = findViewById(R.id.set_image3_button);
        for (Button b : actionButtons) {
            b.setOnClickListener(this);
        }
        statusViews[0] = findViewById(R.id.status1_text);
        statusViews[1] = findViewById(R.id.status2_text);
        statusViews[2] = findViewById(R.id.status3_text);
        ((Button) findViewById(R.id.send_button)).setOnClickListener(this);

        String fr = BuildInfo.getBuildCode();
        deviceInfo = findViewById(R.id.device_info);
        // The device field is pre-filled as device name, build code and the fixed version string,
        // joined by " : ".
        deviceInfo.setText(Build.DEVICE + " : " + fr + " : " + getVersionName());

        occurredAt = findViewById(R.id.occurred_at);

        // Fills in the current month and day, followed by literal placeholder text for the time
        // that the user is expected to overwrite.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd 'xx:xx頃'", Locale.getDefault());
        occurredAt.setText(sdf.format(new Date()));

        userName = findViewById(R.id.user_name);
        SharedPreferences sharedPreferences = getSharedPreferences("Debug", Context.MODE_PRIVATE);
        // The name stored by the previous saveComment is restored, so it need not be typed again.
        String author = sharedPreferences.getString("author", null);
        if (author != null) {
            userName.setText(author);
        }

        stepsBefore = findViewById(R.id.steps_before);
        defectContent = findViewById(R.id.defect_content);

        final Intent mainServiceIntent = new Intent(this, EmoparService.class);
        // The service is started first because bindService with flags 0 does not create it. The
        // service field stays null until onServiceConnected runs.
        startService(mainServiceIntent);
        serviceBound = bindService(mainServiceIntent, serviceConnection, 0);

        // 権限チェック
        if (!PermissionUtils.hasAllPermissions(getApplicationContext(), permissions)) {
            requestPermissions();
        }
    }

    @Override
    protected void onDestroy() {
        // Unbinds only if bindService succeeded and onServiceDisconnected has not already unbound.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the request from requestPermissions is handled. The result arrays are ignored and
        // the current grant state is checked again instead.
        if (requestCode != 100) {
            return;
        }

        if (!PermissionUtils.hasAllPermissions(getApplicationContext(), LogUploadActivity.permissions)) {
            Toast.makeText(getApplicationContext(), "エモパーにストレージ、連絡先へのアクセス権限を付与してください。", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    // 添付画像のパスを取得
    private String getImagePath(Intent data) {
        // Queries the media store DATA column for the picked URI and returns the first row's
        // value. It returns null when there is no cursor or no row.
        final String DATA = MediaStore.Images.Media.DATA;

        Uri uri = data.getData();
        String[] columns = {DATA};

        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(uri, columns, null, null, null);
        if (cursor == null) {
            return null;
        }

        String path = null;
        if (cursor.moveToFirst()) {
            path = cursor.getString(0);
        }
        DebugLog.debugLog(TAG, "getImagePath() count " + cursor.getCount() + ", " + path + ", " + uri.getPath());
        cursor.close();
        return path;
    }

    /**
     * バージョン情報を返します
     *
     * @return バージョン
     */
    public String getVersionName() {
        // Fixed string shown in the device field; it is not read from the package.
        return "13.2.13 0604.0818";
    }

    // 実行スレッドはメインスレッド
    // 表示の設定等をする
    private Handler handler = new Handler() {
        // Created while the activity is constructed on the main thread, so messages sent from the
        // backup thread are handled on the UI thread. Codes -1, -3 and -100 map to errors; any
        // other value, including other backup results, is shown as a completed backup.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            getWindow().clearFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);

            String message = null;  // エラー表示
            String title = null;    // ダイアログのタイトル
            switch (msg.what) {
                case -1:
                    title = "エラー";
                    message = "SDカードへ書き込みできません";
                    break;
                case -3:
                    title = "エラー";
                    message = "SDカードが見つかりません";
                    break;
                case -100:
                    title = "エラー";
                    message = "送信するファイルがありません";
                    break;
                default:
                    title = null;
                    message = "バックアップ完了";
            }

            // ProgressDialogFragmentがあるときは閉じる
            DialogFragment dialogFragment = (DialogFragment) getFragmentManager()
                    .findFragmentByTag(TAG_DIALOG_PROGRESS);
            if (dialogFragment != null) {
                dialogFragment.dismissAllowingStateLoss();
            }

            new AlertDialog.Builder(LogUploadActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .create()
                    .show();
        }
    };

    // エモパーサービス取得用
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to EmoparService.ServiceBinder. The resulting service is what
            // sendLogs passes to DbBackupController.
            LogUploadActivity.this.service = ((EmoparService.ServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears serviceBound before unbinding, so onDestroy does not unbind a second time.
            if (serviceBound) {
                serviceBound = false;
                unbindService(this);
            }
            LogUploadActivity.this.service = null;
        }
    };

    /**
     * 最後にアップロードを行います
     */
    private void sendLogs() {
        // バックアップコントローラーを作成
        final DbBackupController controller = new DbBackupController(this, service);
        // ProgressDialogFragmentの表示
        final DialogFragment newFragment = ProgressDialogFragment.newInstance("ログ取得中...");

        // Registered under TAG_DIALOG_PROGRESS so the handler, the upload listener and
        // onActivityResult can find it to update or dismiss it.
        newFragment.show(getFragmentManager(), TAG_DIALOG_PROGRESS);

        new Thread() {
            @Override
            public void run() {
                // Runs the backup off the main thread. Results 0 and 1 continue to copying and
                // upload; any other value goes to the handler as the message code.
                final int result = controller.backup(true);

                if (result == 1 || result == 0) {
                    String logPath = prepareLogFiles(controller.getBackupDirectoryPath(),
                            controller.getBackupName());
                    uploadLogs(logPath, handler);
                } else {
                    handler.sendEmptyMessage(result);
                }
            }
        }.start();
    }

    /**
     * Returns the output directory path, or null when the directory cannot be created or a copy
     * throws. Plain files already in it are deleted first, subdirectories are kept, and a failed
     * delete is only logged. The backup log is copied as EmopaBackupLog.dat only when both its
     * directory and its name are non-null.
     */
    private String prepareLogFiles(String backupDirectoryPath, String backupName) {
        File file = new File(getExternalFilesDir(null), "EmoPar/Log");

        if (file.exists()) {
            // 出力ディレクトリ内の全ファイルを削除
            for (File child : file.listFiles()) {
                if (!child.isDirectory()) {
                    if (!child.delete()) {
                        DebugLog.logError(TAG, child + " cannot be deleted.");
                    }
                }
            }
        } else {
            // 出力ディレクトリを作成
            if (!file.mkdirs()) {
                return null;
            }
        }

        try {
            // ログをコピー
            FileUtility.copyFileByPath(EmopaLogFile.getLogPath(this),
                    file.getAbsolutePath() + "/EmopaLog.dat");

            // ログ(バックアップ用)が指定されていれば、コピー
            if (backupDirectoryPath != null && backupName != null) {
                FileUtility.copyFileByPath(backupDirectoryPath+"/"+backupName+".dat",
                        file.getAbsolutePath() + "/EmopaBackupLog.dat");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * Builds the file list from the log directory (when prepared) and every slot whose status text
     * differs from the no_image string, then writes the form text. With nothing to send it reports
     * -100 through the handler. Otherwise it uses the external uploader when installed, else
     * LogUploader.
     */
    private void uploadLogs(String logPath, Handler handler) {
        List<String> files = new ArrayList<>();

        if (logPath != null) {
            files.add(logPath);
        }

        for (TextView view : statusViews) {
            if (!getString(R.string.no_image).equals(view.getText())) {
                files.add(view.getText().toString());
            }
        }

        saveComment(logPath);

        if (files.isEmpty()) {
            handler.sendEmptyMessage(-100);
        } else {
            if (AemonUpload.isAemonInstalled(this)) {
                try {
                    // The external activity answers through onActivityResult with code 4. If
                    // starting it throws, the exception is only printed.
                    startActivityForResult(AemonUpload.buildDefaultUploadIntent(files), 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                new LogUploader().upload(this, files, new LogUploader.UploadListener() {
                    @Override
                    public void onProgress(int progress) {
                        DebugLog.debugLog(TAG, "upload " + progress + "%");
                        // Progress callbacks drive the dialog's bar; nothing happens if the dialog
                        // is already gone.
                        DialogFragment dialogFragment = (DialogFragment) getFragmentManager()
                                .findFragmentByTag(TAG_DIALOG_PROGRESS);
                        if (dialogFragment != null) {
                            ((ProgressDialogFragment) dialogFragment).setProgress(progress);
                        }
                    }

                    @Override
                    public void onResult(UploadResult result, String deviceId, String resultMessage) {
                        DebugLog.debugLog(TAG, "upload complete " + result + ", " + deviceId + ", " + resultMessage);
                        // Posting to the main looper moves the result onto the UI thread before
                        // onActivityResult shows its dialogs.
                        new Handler(Looper.getMainLooper()).post(() -> finishWithResult(resultMessage, result));
                    }

                    // 完了時は0、それ以外は-1を結果として渡す
                    private void finishWithResult(String resultMessage, UploadResult result) {
                        Intent intent = new Intent();
                        intent.putExtra("RESULT", resultMessage);
                        // Reuses the request-code-4 handling so both upload paths show the same
                        // dialogs. A non-FINISH result becomes -1, and its message is shown as the
                        // error text.
                        onActivityResult(4, result == UploadResult.FINISH ? 0 : -1, intent);
                    }
                });
            }
        }
    }

    /**
     * Writes nothing when the log directory is missing. The text is appended to comment.txt in
     * UTF-8, but prepareLogFiles has already deleted that file unless the delete failed, so each
     * send normally starts fresh. Write errors are printed and do not stop the name from being
     * saved.
     */
    private void saveComment(String logPath) {
        if (logPath == null) {
            DebugLog.debugLog("LogUpload", "saveComment(null)");
            return;
        }

        // ファイルに利用者の入力した文字列を保存します
        final StringBuilder sb = new StringBuilder();
        sb.append("□機種\n")
                .append(deviceInfo.getText()).append("\n\n")
                .append("□ 発生日時\n")
                .append(occurredAt.getText()).append("\n\n")
                .append("□ ユーザー\n")
                .append(userName.getText()).append("\n\n")
                .append("□ 不具合内容\n")
                .append(defectContent.getText()).append("\n\n")
                .append("□ 発生前の操作手順(分かる範囲で)\n")
                .append(stepsBefore.getText()).append("\n\n");

        OutputStreamWriter writer = null;
        try {
            File file = new File(logPath + "/comment.txt");
            writer = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            writer.write(sb.toString());
            writer.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // ユーザー名をSharedPreferenceへ保存
        String user = userName.getText().toString();
        SharedPreferences sp = getSharedPreferences("Debug", Context.MODE_PRIVATE);
        // Stored under the same file and key that onCreate reads back.
        sp.edit().putString("author", user).apply();
    }

    // rmmanへ戻る
    private void openRmManApp() {
        // Tries two activities in another package in turn and finishes this screen as soon as one
        // starts. If both throw, a dialog says no further sending is needed, and OK or cancel
        // closes this screen.
        Intent intent = new Intent();
        intent.setClassName("jp.co.welrirel.android.rmman", "jp.co.welrirel.android.rmman.RmManAppActivity");
        try {
            startActivity(intent);
            finish();
            return;
        } catch (Exception e) {
            DebugLog.debugLog(TAG, e.getMessage());
        }

        try {
            intent.setClassName("jp.co.welrirel.android.rmman", "jp.co.welrirel.android.rmman.RmManAppSimpleActivity");
            startActivity(intent);
            finish();
        } catch (Exception e) {
            DebugLog.debugLog(TAG, e.getMessage());
            new AlertDialog.Builder(this)
                    .setMessage("RmManAppがインストールされてないようなので送信不要です。")
                    .setPositiveButton("OK", this::onRmManFailOk)
                    .setOnCancelListener(this::onRmManFailCancel)
                    .create()
                    .show();
        }
    }

    private void onClearConfirmed(int number, DialogInterface dialog, int which) {
        // 取り消し
        setImageSlot(number, null);
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        finish();
    }

    private void onRmManFailOk(DialogInterface dialog, int which) {
        finish();
    }

    private void onRmManFailCancel(DialogInterface dialog) {
        finish();
    }

    /**
     * Requests only the permissions not yet granted, under code 100, which
     * onRequestPermissionsResult filters on.
     */
    private void requestPermissions() {
        List<String> request = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                request.add(p);
            }
        }

        ActivityCompat.requestPermissions(this, request.toArray(new String[request.size()]), 100);
    }
}
