/*
 * Shows a debug menu whose rows map by position to actions: inserting a dummy speak-fail error,
 * adding an open_history row, picking a mode, resetting a refresh time and deactivating through
 * the service binder, and showing status values. The chosen condition and mode live in instance
 * fields, so the mode picked through the third row is what the next dummy error records. Results
 * appear through showMessage, whose dialog closes itself after one second.
 */
package app.debug;

import app.status.StatusInfo;

import app.db.ErrorHistoryRepository;

import app.history2.SpeakCountHistoryHelper;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.service.EmoparService;

public class DebugMenu2 {
	/**
	 * Choices for the mode picker; the pick is stored in selectedMode and written as the mode of
	 * each dummy error.
	 */
	public static final String[] MODES = { "Debug", "PutDown", "Battery", "Planner" };
	private static final String[] CONDITIONS = {
		"face-down",
		"not enough light",
		"lock is disappear",
		"proximity",
		"showing viewer",
		"earphone setting off",
		"talk style off",
		"not passed interval",
		"not in home",
		"not in key guard",
		"playing music",
		"event interval guard",
		"speaking in preparation",
		"already recognizing",
		"character initializing",
		"already speaking",
		"no wakelock",
		"working other thread",
		"no topic",
		"interrupted",
		"in preparation before lcd",
		"not get audiofocus",
		"in preparation after lcd",
		"start speak error",
		"speak error",
		"update",
	};
	/**
	 * onMenuSelected switches on the row position, so reordering or inserting labels here changes
	 * which action each row runs.
	 */
	private List menuItems = new ArrayList() {
		{
			add("ダミーエラーデータ登録");
			add("ダミー発話データ登録");
			add("トリガー変更");
			add("deActivate");
			add("isRefresh");
			add("isRefreshAfterUpdate");
		}
	};

    EmoparService.ServiceBinder service;

	/**
	 * Starts at the first condition so the picker opens with it checked, then keeps the last pick
	 * while this instance lives.
	 */
	String selectedCondition = CONDITIONS[0].toString();
	String selectedMode = MODES[0].toString();
	AlertDialog dialog;

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void show(final Context context, EmoparService.ServiceBinder service) {
	    // Kept for the deactivate row, which needs a non-null binder.
	    this.service = service;
		
		StringListAdapter menuListAdapter = new StringListAdapter(context, menuItems);
		ListView listView = new ListView(context);
		listView.setAdapter(menuListAdapter);
		listView.setOnItemClickListener((p, v, position, id) -> {
			onItemClick(context, p, v, position, id);
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("ダミーデータ登録")
				.setView(listView)
				.setPositiveButton("キャンセル", null)
				.create();
		dialog = builder.show();
	}
	
	private void onItemClick(Context context, AdapterView p, View v, int position, long id) {
		onMenuSelected(context, position);
	}

	@SuppressWarnings("unchecked")
	private void onMenuSelected(Context context, int position) {
		switch (position) {
		// 発声失敗
		case 0:
			// The preselected index comes from indexOf on the current condition; a tap only
			// updates the field, and nothing is inserted until OK.
			new AlertDialog.Builder(context).setTitle((String) menuItems.get(position))
					.setSingleChoiceItems(CONDITIONS, java.util.Arrays.asList(CONDITIONS).indexOf(selectedCondition), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectedCondition = CONDITIONS[which].toString();
						}
					}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Records the error with whatever condition and mode are selected at
							// that moment and a null switch history id.
							ErrorHistoryRepository.insertError(context, "speak fail", selectedCondition,
									selectedMode, /* switchHistoryId: */null);
							// 登録後はメニューのダイアログを閉じる
							DebugMenu2.this.dialog.dismiss();
							showMessage(context, "登録しました。");
						}
					}).show();
			break;
		// 発声成功
		case 1:
			// Only the current time in milliseconds is stored, so each tap adds one more row.
			ContentValues values = new ContentValues();
			values.put("time", System.currentTimeMillis());
			SpeakCountHistoryHelper.getInstance(context).getWritableDatabase().insert("open_history", null, values);
			showMessage(context, "登録しました。");

			break;
		// トリガー変更
		case 2:
			new AlertDialog.Builder(context).setTitle((String) menuItems.get(position))
					.setSingleChoiceItems(MODES, java.util.Arrays.asList(MODES).indexOf(selectedMode), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							selectedMode = MODES[which].toString();
						}
					}).setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The mode was already saved by the tap above, so closing the picker
							// without OK still keeps it.
							showMessage(context, "トリガーを変更しました。");
						}
					}).show();
			break;
		case 3:
			SharedPreferences preferences = context
					.getSharedPreferences("external_module", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = preferences.edit();
			// Zero makes the stored last refresh time as old as possible; apply updates memory at
			// once and writes to disk asynchronously.
			edit.putLong("last_refresh_time", 0);
			edit.apply();
			
			// Uses the binder passed to show.
			this.service.getRestoreStatus().deactivate();
			
			showMessage(context, "Deactivateします。");

			break;
		case 4:
			// String.valueOf turns a null status into the text "null".
			showMessage(context, String.valueOf(StatusInfo.getStatus(context)));
			break;
		case 5:
			showMessage(context, String.valueOf(StatusInfo.getDetail(context)));
			break;
		}
	}
	
	private void showMessage(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		final AlertDialog dialog = builder.show();
		
		// The Handler binds to the calling thread's looper, the main thread for these click
		// callbacks, so the dismiss runs there one second after showing.
		Handler handler = new Handler();
		handler.postDelayed(()->{ dismissDelayed(dialog); }, TimeUnit.SECONDS.toMillis(1));
	}
	
	private static void dismissDelayed(AlertDialog dialog) {
		dialog.dismiss();
	}
	
	private class StringListAdapter extends ArrayAdapter {

		public StringListAdapter(Context context, List lits) {
			super(context, android.R.layout.simple_list_item_1, lits);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast holds because simple_list_item_1 is a single TextView; rows get 18sp text,
			// a fixed 120 pixel height and wrapping.
			TextView textView = (TextView) super.getView(position, convertView, parent);
			textView.setTextSize(18);
			textView.setHeight(120);
			textView.setMinimumHeight(120);
			textView.setSingleLine(false);
			return textView;
		}
	}
}
