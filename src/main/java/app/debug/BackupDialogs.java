/*
 * Lets a user pick an .ebk backup file from a fixed directory, enter its password, and browse the
 * records it holds, grouped by their runtime class. The path runs showBackupFiles → promptPassword
 * → loadRecords → showRecordList → showRecordDetail, and each close button reopens the previous
 * dialog. The dialogs share state through the instance fields: the password, the service, the
 * grouped records and the two parallel label/class lists. showBackupFiles is the entry point and
 * stores the service that the record list's close button later passes back to it.
 */
package app.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.backup.BackupFormatter;
import jp.co.welrirel.android.emopar.backup.Restorable;
import jp.co.welrirel.android.emopar.service.EmoparService;

public class BackupDialogs {

	/**
	 * Stays null until OK is pressed in the password dialog; empty input gives "" rather than
	 * null, and the value is kept for later loads.
	 */
	String password = null;		// リストア時のパスワード
	EmoparService service;

	/**
	 * Keys are record runtime classes and values are ArrayLists of those records; labels and
	 * classKeys are parallel, so index i in labels is the simple name of classKeys at i.
	 */
	HashMap recordsByClass = new HashMap();	// リストア対象
	List labels = new ArrayList<>();
	List classKeys = new ArrayList<>();

	private static final String BACKUP_DIR = "/storage/emulated/0/PRIVATE/SHARP/BACKUP/EMOPAR/";

	/*
	 *	バックアップファイル読み込み時パスワード入力ダイアログの表示
	 */
	private void promptPassword(final Context context, final int which, final List filePaths) {
		EditText et = new EditText(context);
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setMessage("please enter password")
				.setView(et)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						password = et.getText().toString();		// パスワードをセット
						loadRecords(context, which, filePaths);	// バックアップファイルの読み込み
					}
				});
		// ダイアログ表示
		adb.show();
	}

	/*
	 * メッセージダイアログ表示＆自動消去
	 */
	private void showMessage(Context context, String message) {
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setMessage(message);
		// show() returns the created dialog, which is captured so the delayed task can dismiss it
		// after one second.
		final AlertDialog dialog = adb.show();
		// 1秒間待って消す
		new Handler().postDelayed(
				() -> dismissDialog(dialog),
				TimeUnit.SECONDS.toMillis(1)
		);
	}

	private static void dismissDialog(AlertDialog dialog) {
		dialog.dismiss();
	}

	/*
	 * バックアップファイルの読み込み
	 */
	private void loadRecords(final Context context, final int which, final List filePaths) {
		final List<Restorable> records = new ArrayList<>();
		if (password == null) {
			showMessage(context, "読み込みエラー");
			return;
		}
		/*
		 * バックアップファイルの読み込み
		 * 読み込んだ内容をレコードごとにgroupBy
		 * 後でレコードの詳細を表示
		 */
		if (BackupFormatter.writeBackup(context, password, (String) filePaths.get(which), records) != 1) {
			showMessage(context, "読み込みエラー");
			return;
		}
		// Grouping, labels and classKeys are rebuilt for each file read by this instance.
		recordsByClass = groupByClass(records);
		labels.clear();
		classKeys.clear();
		if (labels.isEmpty() || classKeys.isEmpty()) {
			// HashMap iteration order decides the order of entries in the record-type list, so it
			// is not sorted.
			for (Class classKey : (Set<Class>)recordsByClass.keySet()) {
				if (recordsByClass.get(classKey) != null) {
					labels.add(classKey.getSimpleName());
					classKeys.add(classKey);
				}
			}
		}
		/*
		 * 読み込んだレコードの種類リストをダイアログ表示
		 */
		showRecordList(context);
	}
	/*
	 * データ種類リストダイアログ表示
	 * ① 閉じるボタンを押すと、バックアップファイル確認ダイアログを表示
	 * ② 中身の見たいレコードを選んだら、レコード内容がわかるダイアログを表示
	 */
	private void showRecordList(final Context context) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
				.setTitle("DBRecordList")
				.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showBackupFiles(context, service);
					}
				});
		// 表示されるリスト
		alertDialogBuilder.setItems(
				(String[]) labels.toArray(new String[labels.size()]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The clicked position indexes labels, and the same position in classKeys
						// gives the matching class because both lists were filled together.
						Class recordClass = (Class)classKeys.get(which);
						List records = (List)recordsByClass.get(recordClass);
						showRecordDetail(context, recordClass, records);
					}
				}
		);

		alertDialogBuilder.show();
	}
	/*
	 * レコード1種分の表示
	 * ① 該当レコードの内容表示
	 * ② 閉じるボタンを押したら、レコード種類リストダイアログを表示
	 */
	private void showRecordDetail(final Context context, final Class klass, final List list) {
		List values = BackupFormatter.describeRecords(klass, list);
		// With nothing to show, a short message appears and the type list is reopened so the user
		// can choose again.
		if (values.isEmpty())
		{
			showMessage(context, "値が取得できません");
			showRecordList(context);
		} else {
			TextListAdapter adapter = new TextListAdapter(context, values);
			ListView lv = new ListView(context);
			lv.setAdapter(adapter);
			new AlertDialog.Builder(context)
					.setView(lv)
					.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showRecordList(context);
						}
					})
					.create()
					.show();
		}
	}

	private HashMap groupByClass(List list) {
		HashMap map = new HashMap();
		for (Restorable record : (List<Restorable>) list) {
			// getClass gives the exact runtime class, so subclasses of one record type form
			// separate groups.
			Class key = record.getClass();
			if (! map.containsKey(key)) {
				map.put(key, new ArrayList());
			}
			((ArrayList)map.get(key)).add(record);
		}
		return map;
	}
	/*
	 * バックアップファイル一覧の表示＆読み込むファイルを選択
	 */
	public void showBackupFiles(final Context context, EmoparService service) {

		this.service = service;

		List items = new ArrayList<>();		// ファイル名を抜き出したもの
		List filePaths = new ArrayList<>();	// 絶対パス付きファイル名

		File backupDir = new File(BACKUP_DIR);
		// listFiles returns null when the directory is missing or unreadable; an existing
		// directory with no .ebk files still opens an empty list.
		File[] files = backupDir.listFiles();

		if (files == null) {
			showMessage(context, "バックアップファイルが存在しません。");
			return;
		}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().endsWith(".ebk")) {
				items.add(files[i].getName());
				// items and filePaths are filled together, so a clicked row position is also the
				// index of its full path.
				filePaths.add(files[i].getPath());
			}
		}
		TextListAdapter adapter = new TextListAdapter(context, items);
		ListView lv = new ListView(context);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(
				(parent, view, position, id) -> onBackupFileSelected(context, filePaths, parent, view, position, id)
		);
		new AlertDialog.Builder(context)
				.setTitle("バックアップファイル確認")
				.setView(lv)
				.setPositiveButton("キャンセル", null)
				.create()
				.show();
	}
	/**
	 * The clicked position becomes which, the index that loadRecords uses to pick the path from
	 * filePaths.
	 */
	private void onBackupFileSelected(final Context context, List filePaths, AdapterView<?> parent, View view, int position, long id) {
		// バックアップファイルのパスワード確認
		promptPassword(context, position, filePaths);
	}
	/*
	 * リストを作成するための自作ArrayAdapter
	 */
	private class TextListAdapter extends ArrayAdapter {
		public TextListAdapter(Context context, List items) {
			super(context, android.R.layout.simple_list_item_1, items);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView v = (TextView)super.getView(position, convertView, parent);
			// リストの文字サイズや高さを調整
			v.setTextSize(18);
			v.setHeight(120);
			v.setMinimumHeight(120);
			v.setSingleLine(false);
			return v;
		}
	}

}
