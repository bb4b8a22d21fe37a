/*
 * Debug menu screen that lists three actions (start the service, back up or restore data, open log
 * upload) and drives them against a bound EmoparService. onCreate checks signatures, builds the
 * list, binds to the service with flags 0 and requests missing permissions. The service connection
 * stores the binder and service and relabels the start item, which enables the other items.
 * Choosing backup or restore opens a submenu whose choice starts a BackupThread or RestoreThread.
 * These threads share one DbBackupController, one progress dialog and one Handler, and post an int
 * result code that the Handler turns into a closing message on the main thread.
 */
package jp.co.welrirel.android.emopar.debug;

import app.dbbackup.DbBackupController;

import app.security.TrustedSignatures;

import app.device.FileUtility;
import app.device.PermissionUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.EmopaLogFile;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.emopar.service.EmoparStateManager;

public class DataBackupActivity extends Activity {

    /**
     * These permissions are checked both in onCreate and in onRequestPermissionsResult, and the
     * screen finishes if any of them is still denied after the request.
     */
    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; the click listener and
     * getView use it as the flag for whether the service is available.
     */
    private EmoparService service = null;
    private EmoparService.ServiceBinder binder;
    /**
     * True once a bindService call from this activity has succeeded and has not been undone, so
     * onDestroy unbinds only in that case.
     */
    private boolean bound = false;
    /**
     * The order fixes the list positions: the click listener treats position 0 as the
     * service-start item, and labels holds one display text per id at the same index.
     */
    private final List menuIds = Arrays.asList(new Integer[] {
            R.string.StartServiceDebug, R.string.DataBackup, R.string.UploadDebugLog,});
    /**
     * Display texts parallel to menuIds; setItemLabel edits them in place, and the adapter, built
     * over this same list, redraws them.
     */
    private List labels;
    private ArrayAdapter adapter;

    /**
     * サービスコネクション.
     * 
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(
                ComponentName componentName,
                IBinder binder) {
            // The cast assumes the service hands back its ServiceBinder; once service is set,
            // getView enables the other items and the click guard lets them through.
            DataBackupActivity.this.binder = (EmoparService.ServiceBinder)binder;
            DataBackupActivity.this.service = DataBackupActivity.this.binder.getService();
            // Passing false sets the started label; getView then disables the start item, because
            // its text no longer equals the not-started label.
            updateServiceItem(false);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

            // Unbinding here and then clearing bound means onDestroy will not unbind the same
            // connection a second time.
            unbindService(this);
            bound = false;
            DataBackupActivity.this.service = null;
            // Passing true restores the not-started label, which re-enables the start item, while
            // service being null greys out the rest.
            updateServiceItem(true);
        }
    };

    /**
     * 項目選択リスナー.
     * 
     */
    private final AdapterView.OnItemClickListener itemClickListener =
            new AdapterView.OnItemClickListener() {

                // Position 0 is always handled, but the other positions do nothing until a service
                // is connected; this also ensures binder is set before the backup case reads the
                // service status.
                @Override
                public void onItemClick(
                        final AdapterView av,
                        View v,
                        int pos,
                        long id) {

                    // EmoparSettingActivityを開くDialogのリスナー
                    final DialogInterface.OnClickListener listener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    // Opens the settings screen by explicit package and class name
                                    // when the user taps OK on the error dialog shown while the
                                    // service state is ON.
                                    Intent intent = new Intent();
                                    intent.setClassName("jp.co.welrirel.android.emopar",
                                            "jp.co.welrirel.android.emopar.preference.EmoparSettingActivity");
                                    startActivity(intent);
                                }
                            };

                    // サービスの状態とサービス以後の項目押下イベントの抑制用
                    if (pos != 0 && service == null)
                        return;

                    // 項目押下イベント
                    switch ((Integer) menuIds.get(pos)) {
                        // サービス起動
                        case R.string.StartServiceDebug:

                            // サービス状態の確認
                            if (service == null) {
                                // startService only starts the service; the bind below uses flags
                                // 0, which does not create the service, so it connects only to a
                                // service that exists.
                                startService(new Intent(DataBackupActivity.this,
                                        EmoparService.class));

                                // 起動中の項目表示に変更
                                setItemLabel(R.string.StartServiceDebug, "起動中...");

                                // サービス起動を待つ
                                try {
                                    // Pauses the calling thread for half a second, giving the
                                    // started service time to come up before the bind.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // On success bound is set so that onDestroy unbinds;
                                // onServiceConnected then replaces the in-progress label.
                                if (bindService(new Intent(DataBackupActivity.this,
                                        EmoparService.class),
                                        serviceConnection,
                                        0))
                                    bound = true;
                            }
                            break;

                        // バックアップメニュー表示
                        case R.string.DataBackup:
                            // EmoPar on ?
                            if (binder.getServiceStatus() == EmoparStateManager.EmoparState.ON) {
                                // エモパーが動作中の確認メッセージ
                                showDialog("エラー",
                                        "エモパーがONのままだとバッグアップリストアができません.\n"
                                                + "エモパーの設定をOFFにしてください",
                                        listener);
                            } else {
                                // ON以外はバックアップ・リストアどちらも処理可能
                                showBackupMenu();
                            }
                            break;

                        // ログ送信アクティビティの呼び出し
                        case R.string.UploadDebugLog:
                            // Launches the log upload screen; like backup, this item is reachable
                            // only while a service is connected.
                            Intent intent = new Intent();
                            intent.setClass(DataBackupActivity.this,
                                    LogUploadActivity.class);
                            startActivity(intent);
                            break;
                    }
                }
            };

    /**
     * 指定された項目のラベルの表示を変更する．
     * 
     * @param id
     *            ラベルを変更する項目ID
     * @param postfix
     *            変更後のラベル
     */
    private void setItemLabel(
            int id,
            String postfix) {

        // Linear search for the index of id in menuIds; for example, R.string.DataBackup stops the
        // loop at 1, so labels[1] is replaced.
        int pos;
        for (pos = 0; pos < menuIds.size(); pos++) {
            if ((Integer)menuIds.get(pos) == id)
                break;
        }
        // id must be one of menuIds; otherwise the loop leaves pos equal to the list size and set
        // throws IndexOutOfBoundsException.
        labels.set(pos, postfix);
        // The redraw runs getView again, which recomputes each item's enabled state from the new
        // label and the current service.
        adapter.notifyDataSetChanged();
    }

    /**
     * サービスの状態に応じて、サービス起動項目のラベルを更新する．
     * 
     * @param status
     *            true:未起動 / false:起動済み
     * */
    private void updateServiceItem(
            boolean status) {

        setItemLabel(R.string.StartServiceDebug, status ? "サービスを起動する" : "サービス起動中");
    }

    /*
     * ログを同じフォルダにバックアップをとる
     */
    final void backupLog(String dbdir,String file) {
        // Runs on the BackupThread worker after the database backup, and returns silently when no
        // external storage path is available.
        String strPath=FileUtility.externalSdPath(this.getApplicationContext());
        if(strPath==null)return;
        File logBackDir = new File(strPath + "/EmoPar/Log");
        if (!logBackDir.exists()) {
            // mkdir creates only the last folder level, so the EmoPar folder must already exist;
            // if creation fails, the method returns without copying anything.
            if (!logBackDir.mkdir()) {
                return;
            }
        }
        try {
            // Copies the current log to a fixed file name, so each backup replaces the previous
            // copy in the Log folder.
            FileUtility.copyFileByPath(EmopaLogFile.getLogPath(this),
                    logBackDir.getAbsolutePath() + "/EmopaLog.dat");

            // The database backup file is expected at dbdir/file.dat; for example, directory D and
            // name N give D/N.dat, which is copied as EmopaBackupLog.dat. This copy is skipped
            // when either part is null.
            if (dbdir != null && file != null) {
                StringBuilder dbpath = new StringBuilder();
                dbpath.append(dbdir).append("/").append(file)
                        .append(".dat");

                FileUtility.copyFileByPath(dbpath.toString(), logBackDir.getAbsolutePath()
                        + "/EmopaBackupLog.dat");
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed; if the first copy throws, the second is not
            // attempted.
            e.printStackTrace();
        }
    }

    /**
     * 選択されたバックアップファイルを指定していたAlertDialogにメッセージを表示して、 復元スレッドを起動する．
     * 
     * @param listView
     *            表示しているリスト
     * @param dialog
     *            リストのメッセージを表示するダイアログ
     * @param targets
     *            ファイル名一覧
     * @param action
     *            DBへの実行を行うオブジェクト
     * @param handler
     *            スレッドを起動した処理に結果通知を行うハンドラ
     * @param dialogInterface
     *            AlertDialogの操作を伝えるためのインタフェース
     * @param which
     *            選択された定数を示す値
     */
    private void restoreSelected(
            ListView listView,
            AlertDialog dialog,
            String[] targets,
            DbBackupController action,
            Handler handler,
            DialogInterface dialogInterface,
            int which) {

        // 選択位置を取得
        int pos = listView.getCheckedItemPosition();
        // getCheckedItemPosition gives -1 when no row is checked in the single-choice list, so
        // only an error message is shown.
        if (pos < 0) {
            showMessage("エラー", "ファイルが選択されていません");
            return;
        }

        // ダイアログ内のメッセージ変更・表示と復元スレッド起動
        dialog.setMessage("リストア中...");
        // The shared progress dialog is reused with a restore message, and the Handler dismisses
        // it when the result arrives.
        dialog.show();

        // pos indexes the same array that fed the list adapter, so it names the chosen entry of
        // the backup directory.
        String name = targets[pos];
        // 復元スレッドの起動
        new RestoreThread(this, action, name, handler).start();
    }

    /**
     * サブメニューの選択肢より実施する処理を実行する. バックアップを選択した場合はバックアップ処理を呼びだす. 復元を選択した場合は復元ファイル選択ダイアログを表示する.
     * 
     * @param savingDialog
     *            保存メッセージを表示するダイアログ
     * @param action
     *            バックアップ・リストアを実施するクラス
     * @param handler
     *            非同期処理の完了時に呼び出すハンドラ
     * @param backupDialog
     *            サブメニュー選択肢を表示するダイアログ(呼び出し元で表示済みのもの)
     * @param parent
     *            イベント発生元の要素
     * @param view
     *            イベント発生元のビュー
     * @param position
     *            イベント発生元の要素が選択された位置
     * @param id
     *            イベント発生元の要素の行ID
     */
    private void handleBackupChoice(
            final AlertDialog savingDialog,
            final DbBackupController action,
            final Handler handler,
            final AlertDialog backupDialog,
            final AdapterView<?> parent,
            final View view,
            final int position,
            final long id) {

        // 選択時の処理
        switch (position) {
        // バックアップ
            case 0:
                // Shown before the thread starts; the Handler dismisses it on the result message,
                // and because it is not cancelable the user cannot close it in the meantime.
                savingDialog.show(); // メッセージ表示

                // バックアップの実行
                new BackupThread(this, action, handler).start();
                break;

            // リストア
            case 1:
                // リストア時は選択リストの作成と表示
                String path = action.getBackupDirectoryPath();
                // A null directory path shows nothing, but the submenu is still dismissed below.
                if (path != null) {
                    // File.list returns null when the path is not a readable directory, and
                    // returns entry names in no guaranteed order; both a null and an empty result
                    // lead to the no-file message.
                    String[] targets = new File(path).list();
                    if (targets != null && targets.length != 0) {

                        // リストア対象ファイルの表示
                        ArrayAdapter<String> adapter =
                                new ArrayAdapter<String>(this,
                                        android.R.layout.simple_list_item_activated_1,
                                        targets);
                        // Single choice mode lets a tap check one row, so restoreSelected can read
                        // that row back.
                        final ListView lv = new ListView(this);
                        lv.setAdapter(adapter);
                        lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

                        new AlertDialog.Builder(this)
                                .setTitle("リストアするディレクトリを選択")
                                .setView(lv)
                                .setPositiveButton("OK",
                                        (dialog, which) -> restoreSelected(lv, savingDialog, targets, action, handler, dialog, which))
                                .setNegativeButton("キャンセル", null)
                                .create()
                                .show();
                    } else {
                        // バックアップファイル無し
                        showMessage("リストア",
                                "SDカードにリストア対象のファイルがありません.\n"
                                        + "リストアするファイルは EmoPar/Backup配下に格納してください.");
                    }
                }
                break;
        }
        // ダイアログクローズ
        backupDialog.dismiss();
    }

    /**
     * Requests only the permissions not yet granted, under request code 100, which
     * onRequestPermissionsResult matches.
     */
    private void requestStoragePermissions() {
        // パーミッションが未付与の場合ユーザに許可を求める
        // 許可されることにより、読取/書込/リストアが許可される
        List<String> list = new ArrayList<String>();
        for (String s : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, s) != PackageManager.PERMISSION_GRANTED) {
                list.add(s);
            }
        }
        ActivityCompat.requestPermissions(this,
                list.toArray(new String[list.size()]),
                100);
    }

    /**
     * サブメニューのリストを表示する.
     */
    private void showBackupMenu() {
        // Dialogを表示し、選択された項目に応じてDB操作を行う

        // DB操作クラス
        final DbBackupController action = new DbBackupController(this, service);

        // 保存中メッセージ表示用ダイアログ
        final AlertDialog savingDialog = new AlertDialog.Builder(this)
                .setMessage("保存中...")
                .setCancelable(false)
                .create();

        // サブメニュー選択肢表示用ダイアログ
        final AlertDialog listDialog = new AlertDialog.Builder(this).create();

        // 非同期処理の完了メッセージ用ハンドラ
        final Handler handler = new Handler() {

            // The Handler is created on the main thread in showBackupMenu, so this runs there and
            // may show dialogs; msg.what is the int code the worker thread sent.
            @Override
            public void handleMessage(Message msg) {

                super.handleMessage(msg);

                // 完了時処理(メッセージ表示)
                String title = null;
                String message;

                // Negative codes are errors that get a title. A code of 1 means a partial backup,
                // and 100 is a restore success that the restore threads map from 0. Any other
                // value, including a backup's 0, shows plain backup completion with no title.
                switch (msg.what) {
                    case -4:
                        message = "ファイル形式が違うため復元できません";
                        title = "エラー";
                        break;

                    case -3:
                        message = "SDカードが見つかりません";
                        title = "エラー";
                        break;

                    case -1:
                        message = "SDカードへ書き込みできません";
                        title = "エラー";
                        break;

                    case 1:
                        message = "バックアップ完了\n一部データのバックアップに失敗しました";
                        break;

                    case 100:
                        message = "リストア完了";
                        break;

                    default:
                        message = "バックアップ完了";
                        break;
                }

                // 保存中メッセージは消す
                savingDialog.dismiss();

                // 完了ダイアログの表示
                showMessage(title, message);
            }
        };

        // ----------------- 以降、メニュー選択処理

        // リスト表示
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_activated_1,
                new String[] {
                        getString(R.string.Backup),
                        getString(R.string.Restore)
                });
        // Row 0 is backup and row 1 is restore, matching the position cases in handleBackupChoice.
        ListView lv = new ListView(this);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(
                (parent, view, position, id) -> handleBackupChoice(savingDialog, action, handler, listDialog, parent, view, position, id));

        // サブメニュー選択肢表示用ダイアログ
        listDialog.setTitle(R.string.DataBackup);
        listDialog.setView(lv);
        listDialog.show();
    }

    /**
     * メッセージ表示ダイアログを表示する（ボタン=OK）
     * 
     * @param title
     *            メッセージ表示ダイアログのタイトル
     * @param message
     *            メッセージ表示ダイアログのメッセージ
     */
    private void showMessage(
            String title,
            String message) {
        // A null listener means OK only closes the dialog.
        showDialog(title, message, null);
    }

    /**
     * メッセージ表示ダイアログを表示する（ボタン=OK）
     * 
     * @param title
     *            メッセージ表示ダイアログのタイトル
     * @param message
     *            メッセージ表示ダイアログのメッセージ
     * @param listener
     *            OKオンクリックリスナー
     */
    private void showDialog(
            String title,
            String message,
            DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", listener)
                .show();
    }

    /**
     * Builds labels from menuIds, plus an adapter whose getView sets each item's greyed-out state
     * from the current state on every redraw.
     */
    private void initList() {

        // メニューリスト作成
        labels = new ArrayList();
        for (int id : (List<Integer>) menuIds)
            labels.add(getString(id));
        adapter = new ArrayAdapter(this,
                android.R.layout.simple_list_item_1, labels) {

                    @Override
                    public View getView(
                            int position,
                            View convertView,
                            ViewGroup parent) {

                        // The base view for simple_list_item_1 is a TextView, so this cast holds.
                        TextView v = (TextView)super.getView(position,
                                convertView,
                                parent);
                        // サービスが未起動の場合は、サービスに関係する項目は無効化（グレーアウト表示）
                        if (menuIds.get(position).equals(R.string.StartServiceDebug)) {
                            // The start item is enabled only while its text equals the not-started
                            // label that updateServiceItem(true) sets.
                            v.setEnabled("サービスを起動する".equals(
                                    v.getText()));
                        } else {
                            // Other items are enabled only while a service is connected; the click
                            // listener separately ignores them until then.
                            v.setEnabled(service != null);
                        }
                        return v;
                    }
                };
        ListView lv = (ListView)findViewById(R.id.menu);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // コールパック処理
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu);

        // セキュリティチェック
        if (!TrustedSignatures.isBackupPermissionTrusted(this)
                || !TrustedSignatures.isEmopPackageTrusted(this)) {
            // Both signature checks must pass; otherwise the screen closes before the list is
            // built or the service is bound.
            Toast.makeText(this, "Security check failed.", Toast.LENGTH_SHORT)
                    .show();
            finish();
            return;
        }

        // initList runs before bindService, so labels and adapter already exist when
        // onServiceConnected calls setItemLabel.
        initList();

        // エモパーサービスと接続
        bound = bindService(new Intent(this, EmoparService.class),
                serviceConnection,
                0);

        // The permission request comes after binding, and its outcome is handled in
        // onRequestPermissionsResult.
        if(!PermissionUtils.hasAllPermissions(getApplicationContext(), PERMISSIONS)) {
            requestStoragePermissions();
        }
    }

    /**
     * Skips unbinding when bound is false. This covers both "never bound" and "already
     * unbound in onServiceDisconnected".
     */
    @Override
    protected void onDestroy() {

        // 終了時処理（有効なサービスが存在する場合、アンバインド）
        if (bound)
            unbindService(serviceConnection);

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // Rechecks all permissions instead of reading grantResults; if any is still
                // missing the screen finishes, and onDestroy then unbinds if bound.
                if(!PermissionUtils.hasAllPermissions(getApplicationContext(), PERMISSIONS)) {
                    Toast.makeText(getApplicationContext(), "エモパーにストレージ、連絡先へのアクセス権限を付与してください。", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }
}
