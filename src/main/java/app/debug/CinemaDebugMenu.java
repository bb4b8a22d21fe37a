/*
 * Builds a two-item debug dialog for the cinema data. The first item wipes every row behind
 * Cinema.URI_CINEMA and inserts seven fixed sample rows; the second deletes every row behind
 * Cinema.URI_READCOUNT. show() wraps menuItems in a ListView inside an AlertDialog, and a click
 * passes its position through onMenuItemClick to runDebugAction. runDebugAction first calls
 * disableDelay on a new OfficeInoutAction and then branches on the position. Each branch ends in
 * showMessage, whose dialog a Handler closes after one second.
 */
package app.debug;

import app.debug2.OfficeInoutAction;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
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
import jp.co.welrirel.android.environment.db.contact.Cinema;

/** 映画のデバッグメニュー
 *  ダミーデータ登録 / 既読情報クリア
 */
public class CinemaDebugMenu {

	/**
	 * Order matters: indexes 0 and 1 are the positions runDebugAction switches on, so inserting or
	 * reordering items changes which action a row runs.
	 */
	private List menuItems = new ArrayList() {{
		add("ダミーデータ登録");
		add("既読情報 クリア");
	}};

	/** 選択肢がクリックされた
	 *
	 * @param context 表示用コンテキスト
	 * @param parent 親
	 * @param view ビュー
	 * @param position 選択項目位置
	 * @param id id
	 */
	private void onMenuItemClick(Context context, AdapterView parent, View view, int position, long id) {
		runDebugAction(context, position);
	}

	/**
	 * Both timestamps are taken once, so every sample row shares the same UPDATE_MILLIS. endtime
	 * is 30 days ahead, e.g. now = 1,000,000 ms gives 1,000,000 + 2,592,000,000 = 2,593,000,000. A
	 * position other than 0 or 1 does nothing beyond the disableDelay call.
	 */
	private void runDebugAction(Context context, int position) {
		long timeMillis = System.currentTimeMillis();
		long delimillis = timeMillis + TimeUnit.DAYS.toMillis(30);
		String time = String.valueOf(timeMillis);
		String endtime = String.valueOf(delimillis);

		// Runs before the switch, so it happens for either menu item.
		new OfficeInoutAction(context).disableDelay();

		switch (position) {
			case 0:
				// Deleting all rows first means repeated runs leave exactly the seven rows below
				// rather than adding more each time.
				deleteCinemas(context);

				// The sample rows cover several cases: START equal to now, 30 days ahead or null;
				// GENRE null; MAINCAST_NAME empty; SCREEN_TIME 0; and both SCHEDULE_FLG values.
				insertCinema(context,
						366859, // CINEMAID
						"劇場版 「Fate/stay night [Heaven's Feel] III.spring song」", // TITLE
						"げきじょうばんふぇいとすていないとへぶんずふぃーる03すぷりんぐそんぐ", // TITLE_READ
						time, // UPDATE_MILLIS
						time, // START
						"1", // RANKING
						"アクション/ファンタジー/アニメ", // GENRE
						"https://rdsig.yahoo.co.jp/media/movie/emopa/cinema/366859/RV=1/RU=aHR0cHM6Ly9tb3ZpZXMueWFob28uY28uanAvbW92aWUvMzY2ODU5", // LINK
						122, // SCREEN_TIME
						"", // MAINCAST_NAME
						"須藤友徳", // DIRECTOR_NAME
						true // SCHEDULE_FLG
				);

				insertCinema(context,
						370911,
						"ハリエット",
						"はりえっと",
						time,
						endtime,
						"2",
						null,
						"https://rdsig.yahoo.co.jp/media/movie/emopa/cinema/370911/RV=1/RU=aHR0cHM6Ly9tb3ZpZXMueWFob28uY28uanAvbW92aWUvMzcwOTEx",
						125,
						"シンシア・エリボ",
						"ケイシー・レモンズ",
						false
				);

				insertCinema(context,
						371062,
						"世界でいちばん貧しい大統領 愛と闘争の男、ホセ・ムヒカ",
						"せかいでいちばんまずしいだいとうりょうあいととうそうのおとこほせむひか",
						time,
						null,
						"3",
						"ドキュメンタリー",
						"https://rdsig.yahoo.co.jp/media/movie/emopa/cinema/371062/RV=1/RU=aHR0cHM6Ly9tb3ZpZXMueWFob28uY28uanAvbW92aWUvMzcxMDYy",
						74,
						"ホセ・ムヒカ",
						"エミール・クストリッツァ",
						false
				);

				insertCinema(context,
						371413,
						"サーホー",
						"さーほー",
						time,
						time,
						"4",
						"アクション/アドベンチャー",
						"https://rdsig.yahoo.co.jp/media/movie/emopa/cinema/371413/RV=1/RU=aHR0cHM6Ly9tb3ZpZXMueWFob28uY28uanAvbW92aWUvMzcxNDEz",
						0,
						"プラバース",
						"スジート",
						true
				);

				insertCinema(context,
						370843,
						"PSYCHO-PASS サイコパス 3 FIRST INSPECTOR",
						"さいこぱす03ふぁーすといんすぺくたー",
						time,
						time,
						"5",
						"SF/アクション/アニメ",
						"https://rdsig.yahoo.co.jp/media/movie/emopa/cinema/370843/RV=1/RU=aHR0cHM6Ly9tb3ZpZXMueWFob28uY28uanAvbW92aWUvMzcwODQz",
						135,
						"",
						"塩谷直義",
						false
				);

				// The last two rows use CINEMAIDs 980000 and 980001, apart from the ids of the
				// five rows above.
				insertCinema(context,
						980000,
						"ダミー映画",
						"だみーえいが",
						time,
						null,
						"6",
						null,
						"https://maker.example/",
						236,
						"",
						"ダミー監督1",
						false
				);
				insertCinema(context,
						980001,
						"ダミー映画2",
						"だみーえいが2",
						time,
						null,
						"7",
						null,
						"https://www.yahoo.co.jp/",
						0,
						"",
						"ダミー監督2",
						false
				);

				showMessage(context, "ダミーデータを登録しました。");

				break;
			case 1:
				// A null selection removes every read-count row, while the cinema rows themselves
				// stay.
				context.getContentResolver().delete(Cinema.URI_READCOUNT, null, null);
				showMessage(context, "既読情報をクリアしました。");
				break;
		}
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a Looper thread, as
	 * it does from the list's click listener on the UI thread.
	 */
	private void showMessage(Context context, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		AlertDialog dialog = builder.show();

		Handler h = new Handler();
		h.postDelayed(() -> dismissDialog(dialog), TimeUnit.SECONDS.toMillis(1));
	}

	private static void dismissDialog(AlertDialog dialog) {
		dialog.dismiss();
	}

	private static void deleteCinemas(Context context) {
		ContentResolver cr = context.getContentResolver();
		cr.delete(Cinema.URI_CINEMA, null, null);
	}


	/**
	 * Null strings go into ContentValues as null column values, and the URI returned by insert is
	 * not used. id and screenTime are stored as numbers, while time, start and ranking are stored
	 * as strings.
	 */
	private static void insertCinema(Context context, long id, String title, String title_read, String time, String start, String ranking, String genre, String link, int screenTime, String maincast, String director, Boolean scheduled) {
		ContentResolver cr = context.getContentResolver();
		ContentValues values = new ContentValues();

		values.put("CINEMAID", id);
		values.put("TITLE", title);
		values.put("TITLE_READ", title_read);
		values.put("UPDATE_MILLIS", time);

		values.put("START", start);
		values.put("RANKING", ranking);
		values.put("GENRE", genre);
		values.put("LINK", link);
		values.put("SCREEN_TIME", screenTime);
		values.put("MAINCAST_NAME", maincast);
		values.put("DIRECTOR_NAME", director);

		values.put("SCHEDULE_FLG", scheduled);

		cr.insert(Cinema.URI_CINEMA, values);
	}


	EmoparService service;

	/**
	 * Each call builds a new adapter, list and dialog. The menu stays open after an item runs; its
	 * only button has a null listener and just closes the dialog.
	 */
	public void show(Context context, EmoparService emopar) {
		service = emopar;


		// ArrayListで作成
		MenuAdapter menuAdapter = new MenuAdapter(context, menuItems);
		// リストビューにアダプタを設定する
		ListView menuView = new ListView(context);
		menuView.setAdapter(menuAdapter);
		// 項目クリック時
		menuView.setOnItemClickListener((parent, view, position, id) -> onMenuItemClick(context, parent, view, position, id));

		// ダイアログ生成
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("映画デバッグ");
		builder.setView(menuView);

		builder.setPositiveButton("キャンセル", null);
		AlertDialog menuDlg = builder.create();
		menuDlg.show();
	}

	/**
	 * Reuses the stock one-line row layout, then sets 18 sp text, a fixed 120 px row height and
	 * multi-line wrapping.
	 */
	private class MenuAdapter extends ArrayAdapter {
		public MenuAdapter(Context context, List menuStrings) {
			super(context, android.R.layout.simple_list_item_1, menuStrings);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) super.getView(position, convertView, parent);
			tv.setTextSize(18);
			tv.setHeight(120);
			tv.setMinimumHeight(120);
			tv.setSingleLine(false);
			return tv;
		}
	}

}
