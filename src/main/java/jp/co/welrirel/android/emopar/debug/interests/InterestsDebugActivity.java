/*
 * A debug screen for the user-interest scoring of news and TV programs. Each button in onClick and
 * each title in the options menu runs one check and prints the outcome into resultView. The
 * interests table behind ShcdlEpsProvider.INTERESTS_URI is rebuilt in one of two ways: from
 * keyword.xml and category.xml under the external storage path, or, through a broadcast, from one
 * user's directory tree. updateInterest then scores every news item against that table and writes
 * a CSV report. The resolver field is filled in onResume, and the receiver lives from onCreate to
 * onDestroy.
 */
package jp.co.welrirel.android.emopar.debug.interests;

import app.db.NewsQueries;
import app.db.NewsInterestsCalculator;

import xml.CategoryItem;
import xml.InterestsXmlParser;

import app.device.FileUtility;

import app.tv.Program;
import app.tv.ProgramStore;

import app.download3.InterestsContents;

import app.interests.WordDao;
import app.interests.ParcelableRecord;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.cdl.content.common.ShcdlEpsProvider;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.contact.News;
import jp.co.welrirel.android.environment.db.data.NewsKeyword;
import jp.co.welrirel.android.environment.db.data.NewsRecord;

public class InterestsDebugActivity extends Activity implements View.OnClickListener {

	/* label テキスト表示用 */
	private TextView tvLabel;
	private TextView userInterestsLabel;
	private TextView newsLabel;
	/* result テキスト表示用 */
	private TextView resultView;
	/* ボタン */
	private Button tvListButton, showKeywordsButton;
	private Button unusedButton, importDbButton;

	private Button showNewsButton, showNewsMatchButton, tvHintButton;

	private Button tvMessageButton;
	/**
	 * Assigned in onResume and again in showUserKeywords. initInterestsDb, setUserInterestsData
	 * and the read-flag reset use it directly, so they rely on onResume having run first.
	 */
	private ContentResolver resolver;

	/**
	 * Registered at the end of onCreate and unregistered in onDestroy, so the three debug actions
	 * are only handled while the activity exists.
	 */
	private InterestsReceiver receiver;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.debug_interests);
		userInterestsLabel = (TextView) findViewById(R.id.userInterestsLabel);
		userInterestsLabel.setText("ユーザー嗜好DBの内容");
		// The three section labels get their text but stay hidden; all output goes to resultView.
		userInterestsLabel.setVisibility(View.GONE);
		newsLabel = (TextView) findViewById(R.id.newsLabel);
		newsLabel.setText("ニュースDBの内容");
		newsLabel.setVisibility(View.GONE);
		tvLabel = (TextView) findViewById(R.id.tvLabel);
		tvLabel.setText("TV番組DBの内容");
		tvLabel.setVisibility(View.GONE);
		resultView = (TextView) findViewById(R.id.resultView);
		resultView.setText("検証結果");

		importDbButton = (Button) findViewById(R.id.import_db_button);
		importDbButton.setOnClickListener(this);
		showKeywordsButton = (Button) findViewById(R.id.show_keywords_button);
		showKeywordsButton.setOnClickListener(this);
		unusedButton = (Button) findViewById(R.id.unused_button);
		unusedButton.setOnClickListener(this);
		showNewsButton = (Button) findViewById(R.id.show_news_button);
		showNewsButton.setOnClickListener(this);
		tvHintButton = (Button) findViewById(R.id.show_tv_hint_button);
		tvHintButton.setOnClickListener(this);
		tvListButton = (Button) findViewById(R.id.show_tv_programs_button);
		tvListButton.setOnClickListener(this);

		showNewsMatchButton = (Button) findViewById(R.id.show_top_news_button);
		showNewsMatchButton.setOnClickListener(this);
		tvMessageButton = (Button) findViewById(R.id.show_tv_check_button);
		tvMessageButton.setOnClickListener(this);

		receiver = new InterestsReceiver();
		IntentFilter filter = new IntentFilter("jp.co.welrirel.android.emopar.intent.action.debug.set_interests");
		filter.addAction("jp.co.welrirel.android.emopar.intent.action.debug.check_news_interests");
		filter.addAction("jp.co.welrirel.android.emopar.intent.action.debug.check_news_interests_all");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app itself.
		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		resolver = getContentResolver();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.import_db_button:
			initInterestsDb();
			break;
		case R.id.show_keywords_button:
			showUserKeywords();
			break;
		case R.id.show_news_button:
			showNewsRecords();
			break;
		case R.id.show_tv_hint_button:
			showTvInfoHint();
			break;
		case R.id.show_tv_programs_button:
			showTvPrograms();
			break;
		case R.id.show_top_news_button:
			showTopNews();
			break;
		case R.id.show_tv_check_button:
			showTvCheckMessage();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Every item gets id 0, so onMenuItemSelected tells them apart by title, and its strings
		// must match these exactly.
		menu.add(0, 0, 0, "ユーザー嗜好 サーバー取得");
		menu.add(0, 0, 0, "TV番組 サーバー取得");
		menu.add(0, 0, 0, "ニュース 一致度判定");
		menu.add(0, 0, 0, "ニュース読み付与");
		menu.add(0, 0, 0, "NewsDB 既読clear");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		String str_item = item.getTitle().toString();

		if (str_item.equals("ユーザー嗜好 サーバー取得")) {
			// サーバーから取得
			new Thread(new Runnable(){
				@Override
				public void run(){
					fetchFromServer();
				}
			}).start();
		} else if (str_item.equals("TV番組 サーバー取得")) {
			// サーバーから取得
			Intent intent = new Intent(
					"jp.co.welrirel.android.environment.intent.action.get_tv_recommend");
			// The TV fetch is only requested by broadcast, not run in this activity.
			sendBroadcast(intent);
		} else if (str_item.equals("ニュース 一致度判定")) {
			NewsInterestsCalculator.updateInterests(this);
		} else if (str_item.equals("ニュース読み付与")) {
			markNewsRead();
		} else if (str_item.equals("NewsDB 既読clear")) {
			ContentValues cv = new ContentValues();
			cv.put("READ_FLAG", 0); // 0：未読、1：既読
			// A null selection updates every row of the news table, marking all items unread.
			resolver.update(News.URI_NEWS, cv, null, null);
		} else if (str_item.equals("出力結果clear")) {
			// 出力結果のクリア
			userInterestsLabel.setText("ユーザー嗜好DBの内容");
			newsLabel.setText("ニュースDBの内容");
			tvLabel.setText("TV番組DBの内容");
			resultView.setText("検証結果");
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/*
	 * ブロードキャストレシーバ
	 */
	private class InterestsReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each action string must match one added to the filter in onCreate. The extra "word"
			// names a user directory under interests/user/.
			if (intent.getAction().equals("jp.co.welrirel.android.emopar.intent.action.debug.set_interests")) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					if (bundle.containsKey("word")) {
						String s = bundle.getString("word");
						setUserInterestsData(s);
					}
				}
			} else if (intent.getAction().equals("jp.co.welrirel.android.emopar.intent.action.debug.check_news_interests")) {
				updateInterest();
			} else if (intent.getAction().equals("jp.co.welrirel.android.emopar.intent.action.debug.check_news_interests_all")) {
				// Loads each user directory in turn. setUserInterestsData clears and refills the
				// interests table, then updateInterest scores the news against that user, so the
				// two calls must stay paired and in this order.
				String path = FileUtility.externalSdPath(getApplicationContext()) + "/EmoPar/interests/user/";
				File file = new File(path);
				File[] files = file.listFiles();
				ArrayList<String> directories = new ArrayList<String>();

				// listFiles returns null when the path is missing or is not a directory, which
				// leaves the loop empty.
				if (files != null) {
					for (File element : files) {
						if (element.isDirectory()) {
							directories.add(element.getName());
						}
					}
				}
				for (int i=0; i<directories.size(); i++) {
					setUserInterestsData(directories.get(i));
					updateInterest();
				}
			}
		}
	}

	/*
	 * TV番組＆ユーザー嗜好で視聴判断するためのメッセージ作成
	 */
	private void showTvCheckMessage() {
		StringBuilder report = new StringBuilder();
		report.append("TV番組とユーザー嗜好との一致度を確認する");
		resultView.setText(report);
	}

	/*
	 * ニュースIDからニュースタイトルを取得する
	 */
	private String getNewsTitle(String newsId) {
		// Returns the TITLE of the first matching row, or null when the query fails or no row has
		// that id. updateInterest writes the result straight into a CSV line, where null prints as
		// "null".
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(
				News.URI_NEWS,
				new String[]{
						"TITLE",
				},
				"NEWS_ID= ?",    // 指定したニュースID
				new String[]{newsId},
				null);
		if (c == null) {
			return null;
		}

		String title = null;

		if (c.moveToFirst()) {
			title = c.getString(0);
		}

		c.close();

		return title;
	}

	/*
	 * 最新のニュースリストを表示
	 */
	private void showNewsRecords() {
		StringBuilder record = new StringBuilder();
		// ニュースタイトル一覧
		List<NewsRecord> titles = NewsQueries.getLatestUnread(this, 30);
		record.append("ニュース取得件数：" + titles.size() + "\n");
		for (NewsRecord title : titles) {
			record.append("\n[" + title.getId() + "] " + title.getTitle() + "\n");
			List<NewsKeyword> others = NewsQueries.getOtherKeywords(this, title.getId());
			record.append("[Keyword] ");
			for (NewsKeyword other : others) {
				record.append(other.getWord() + "(" + other.getType() + "," + other.getWeight() + "), ");
			}
			record.append("\n");
		}
		resultView.setText(record);
	}

	/*
	 * 番組リストを表示
	 */
	private void showTvPrograms() {
	    // The range is fixed in code and passed unchanged to ProgramStore.getPrograms.
	    long fromDate = 201501150000L;
	    long endDate  = 201501152359L;
    	List<Program> programs = ProgramStore.getPrograms(this, fromDate, endDate);

		// 変数宣言
		DateFormat fmt1;
		DateFormat fmt2;

    	// Program.getInterestPointで降順ソート
    	Collections.sort(programs, (a, b) -> compareProgramPoint(a, b));

		// リスト表示
		StringBuilder record = new StringBuilder();
		for (Program program : programs) {
			StringBuilder line = new StringBuilder();
			line.append(program.getTitle() + "\n");
			line.append("  番組ID " + program.getProgramId() + "-" + program.getBranchId() + "\n");
			line.append("  " + program.getTvStationName() + "\n");
			// 番組の放送日時情報
			fmt1 = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
			fmt2 = new SimpleDateFormat("HH:mm", Locale.getDefault());
			// Start and end are read as epoch milliseconds. The length in minutes is their
			// difference divided by 60000, so a span of 1,800,000 ms prints 30.
			line.append("  " + fmt1.format(new Date(program.getStartDate())) +
					" - " + fmt2.format(new Date(program.getEndDate())) + " " +
					(program.getEndDate()-program.getStartDate())/60000L + "分番組" + "\n");
			line.append("  " + program.getCategoryCode() + "\n");
			// These two lines are fixed headings with no data after them.
			line.append("  " + "出演者" + "\n");
			line.append("  " + "Jetrun解析" + "\n");
			line.append("  " + "Point " + program.getInterestPoint() + "\n");
			line.append("\n");
			Log.d("EmoparInterests", line.toString());
			record.append(line);
		}

		resultView.setText(record);
	}

	/*
	 * ユーザーキーワード一覧を表示
	 */
	private void showUserKeywords() {
		StringBuilder keywords = new StringBuilder();
		// 設定情報
		resolver = getContentResolver();
		// Reads every row with columns in the order WORD, TYPE, WEIGHT, BASE; the column indexes
		// used below rely on this order.
		Cursor cursor = resolver.query(ShcdlEpsProvider.INTERESTS_URI,
				new String[]{"WORD", "TYPE", "WEIGHT",
						"BASE"},
				null, null, null);

		if (cursor == null) {
			resultView.setText("ユーザー嗜好DBへのアクセスに失敗しました");
			return;
		}

		// メッセージの表示
		keywords.append("ユーザー嗜好キーワード数：" + cursor.getCount() + "\n");

		// 嗜好一覧
		keywords.append("[Keyword]\n");
		if (cursor.moveToFirst()) {
			do {
				// キーワード名の設定
				String word = cursor.getString(0);
				// タイプの設定
				final int type = cursor.getInt(1);
				// 重み付けの設定
				final int weight = cursor.getInt(2);

				// タイプ2・3はBASEと先頭25文字を表示
				if (type == 2 || type == 3) {
					final String base = cursor.getString(3);
					String others = word.substring(0, Math.min(word.length(), 25));
					keywords.append(type == 3 ? "-" : "");
					keywords.append(base + "(" + type + "," + weight
							+ ")[" + others + "...]" + "\n");
				} else {
					keywords.append(word + "(" + type + "," + weight + ")\n");
				}
			} while (cursor.moveToNext());
			keywords.append("\n");
		}
		cursor.close();

		resultView.setText(keywords);
	}

	/*
	 * 番組を一致ポイントの降順で並べるための比較
	 */
	private static int compareProgramPoint(Program p1, Program p2) {

		// Returns -1 when p1 has the larger point so that larger points sort first; equal points
		// return 0.
		if (p1.getInterestPoint() > p2.getInterestPoint()) {
			return -1;
		} else if (p1.getInterestPoint() < p2.getInterestPoint()) {
			return 1;
		}
		return 0;
	}

	/*
	 * サーバーから取得
	 */
	private void fetchFromServer() {
		// Called from the thread started in onMenuItemSelected, so execute is invoked off the UI
		// thread.
		InterestsContents contents = new InterestsContents(this, null);
		contents.execute();
	}

	/*
	 * TV番組情報の更新方法を表示
	 */
	private void showTvInfoHint() {
		StringBuilder record = new StringBuilder();
		record.append(
				"TV番組情報はgit環境配下のTools/EpgSimulateを使って更新してください");
		resultView.setText(record);
	}

	/*
	 * DB更新用ユーザー嗜好リスト
	 */
	private void initInterestsDb() {
		StringBuilder message = new StringBuilder();
		// 設定情報
		resolver.delete(ShcdlEpsProvider.INTERESTS_URI, null, null);

		message.append("趣味嗜好DBを初期化しました\n");

		// キーワード定義ファイルの読み込み
		String path = FileUtility.externalSdPath(getApplicationContext()) + "/EmoPar/interests/keyword.xml";
		List<String> keywords = InterestsXmlParser.parseKeywords(path);
		if (keywords != null) {
			for (String keyword : keywords) {
				// Each keyword is saved with the keyword as both its first and second argument and
				// a fixed 100 as the fourth.
				WordDao.saveWord(this, new ParcelableRecord(keyword, keyword,
						0, 100, 0, null, 0L));
			}
			message.append("趣味嗜好DB キーワード を更新しました\n");
		} else {
			message.append("キーワード  の更新に失敗しました\n");
		}

		// カテゴリ定義ファイルの読み込み
		path = FileUtility.externalSdPath(getApplicationContext()) + "/EmoPar/interests/category.xml";
		List<CategoryItem> categoryItems = InterestsXmlParser.parseCategories(path);
		if (categoryItems != null) {
			for (CategoryItem item : categoryItems) {
				ParcelableRecord record = new ParcelableRecord(
						item.getName(), 1,
						(int) Float.parseFloat(item.getWeight()), 0);
				WordDao.saveWord(this, record);
			}
			message.append("趣味嗜好DB カテゴリ を更新しました\n");
		} else {
			message.append("カテゴリ の更新に失敗しました\n");
		}

		resultView.setText(message);
	}

	/*
	 * ユーザー嗜好リスト
	 */
	private void setUserInterestsData(String userKeyword) {
		StringBuilder message = new StringBuilder();
		String userBasePath = FileUtility.externalSdPath(getApplicationContext()) + "/EmoPar/interests/user/";
		// The keyword becomes a directory name, so it must resolve inside interests/user/ before
		// anything is deleted. On failure the method only logs, and the table is left untouched.
		if (userKeyword == null
				|| !isInsideDirectory(new File(userBasePath), new File(userBasePath + userKeyword + "/"))) {
			Log.d("EmoparInterests", "setUserInterestsData() invalid userKeyword=" + userKeyword);
			return;
		}
		// 設定情報
		resolver.delete(ShcdlEpsProvider.INTERESTS_URI, null, null);

		message.append("趣味嗜好DBを初期化しました\n");

		Log.d("EmoparInterests", "setUserInterestsData() userKeyword=" + userKeyword);
		// The directory name itself is stored, with 100 as its weight argument, before the tree is
		// walked.
		WordDao.saveWord(this, new ParcelableRecord(userKeyword,
				0, 100, 0));

		String path = userBasePath + userKeyword +  "/";

		loadUserKeywordsRecursive(path, 1);

		message.append("趣味嗜好DBを更新しました\n");

		resultView.setText(message);
	}

	/*
	 * 対象パスが基準ディレクトリ配下にあるかを判定する
	 */
	private static boolean isInsideDirectory(File base, File target) {
		try {
			// Canonical paths resolve ".." segments and symbolic links, so a name like "a/../../x"
			// is compared by where it really points.
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// Appending the separator stops a sibling such as user2 from passing as inside user.
			// An IOException counts as outside.
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Walks the directory tree depth first. Each level reads keyword.xml and category.xml if
	 * present, then recurses into every subdirectory with level + 1. Keywords get 100/level by
	 * integer division, so levels 1, 2 and 3 give 100, 50 and 33. Category weights come from the
	 * file and only carry the level. Missing files give null lists and are skipped.
	 */
	private void loadUserKeywordsRecursive(String path, int level) {
		// キーワード定義ファイルの読み込み
		List<String> keywords = InterestsXmlParser.parseKeywords(path + "keyword.xml");
		if (keywords != null) {
			for (String keyword : keywords) {
				ParcelableRecord record = new ParcelableRecord(keyword,
						0, 100/level, level);
				WordDao.saveWord(this, record);
			}
		}

		// カテゴリ定義ファイルの読み込み
		List<CategoryItem> categoryItems = InterestsXmlParser.parseCategories(path + "category.xml");
		if (categoryItems != null) {
			for (CategoryItem item : categoryItems) {
				ParcelableRecord record = new ParcelableRecord(item.getName(),
						1, (int) Float.parseFloat(item.getWeight()), level);
				WordDao.saveWord(this, record);
			}
		}

		// 再帰的に読み込み
		File file = new File(path);
		// A null from listFiles (unreadable path or not a directory) ends the recursion on this
		// branch.
		File[] files = file.listFiles();
		ArrayList<String> directories = new ArrayList<String>();

		if (files != null) {
			for (File element : files) {
				if (element.isDirectory()) {
					directories.add(element.getName());
				}
			}
		}
		for (int i=0; i<directories.size(); i++) {
			loadUserKeywordsRecursive(path + directories.get(i) + "/", level + 1);
		}
	}

	/*
	 * ユーザー嗜好一致度の大きいニュースを表示
	 */
	private void showTopNews() {
		StringBuilder record = new StringBuilder();
		// ニュースタイトル一覧
		record.append("ユーザー嗜好一致度の高いニュースDBを10件表示する");
		record.append("\n\n-------------------------------------------------------------\n");
		// Shows the top 10 from NewsQueries.getTopNews, each with its stored user-interest value.
		List<NewsRecord> titles = NewsQueries.getTopNews(this, 10);
		for (NewsRecord title : titles) {
			record.append("\n[" + title.getId() + "] " + title.getTitle() + "\n");
			record.append("[一致度] " + title.getUserInterest() + "\n");
		}
		resultView.setText(record);
	}

	/*
	 * ニュースDBのユーザー嗜好一致度を更新し、結果をCSVに出力する
	 */
	private void updateInterest() {
		// result tracks whether the CSV can be written. If the output directory cannot be created,
		// or the file resolves outside it, scoring still runs and updates the database; only the
		// report is skipped.
		StringBuilder message = new StringBuilder();
		Boolean result = true;

		// 設定情報の取得
		List<ParcelableRecord> userInterests = WordDao.loadWordEntries(this);
		// Returns with no message when there are no entries or no distinct base; the first base
		// also names the output file.
		if (userInterests == null) {
			return;
		}
		List<String> userInterestBases = WordDao.loadDistinctBases(this);
		if (userInterestBases == null || userInterestBases.isEmpty()) {
			return;
		}

		BufferedWriter bw = null;
		FileOutputStream fos = null;
		try {
			String outPath = FileUtility.externalSdPath(getApplicationContext()) + "/EmoPar/interests/out/";
			File dir = new File(outPath);
			if (!dir.exists()) {
				result = dir.mkdirs();
			}
			if (result) {
				// The file is named after the first distinct base, so a rerun with the same base
				// overwrites it.
				File outFile = new File(outPath + userInterestBases.get(0) + ".csv");
				result = isInsideDirectory(dir, outFile);
				if (result) {
					fos = new FileOutputStream(outFile);
					// The report is written in Shift_JIS.
					bw = new BufferedWriter(new OutputStreamWriter(fos, "Shift_JIS"));
				}
			}
			Log.d("EmoparInterests", "updateInterest() start, word=" + userInterestBases.get(0));

			// usedKeywords is filled in the same order as userInterests, so an indexOf position in
			// it is also the position of the matching entry. With duplicate titles, only the first
			// is ever used.
			List<String> usedKeywords = new ArrayList<String>();
			if (result) {
				bw.write("ユーザー嗜好キーワード:\n");
				bw.write("word, type, layer, weight\n");
			}
			for (ParcelableRecord item : userInterests) {
				usedKeywords.add(item.getTitle());
				if (result) {
					bw.write(item.getTitle() + ", " + item.getType() + ", " + item.getIndex() + ", " + item.getLevel() + "\n");
				}
			}

			// On a null list the open streams are closed and the method returns without updating
			// resultView.
			List<String> newsKeys = NewsQueries.getNewsIds(this, true);

			if (newsKeys == null) {
				if (bw != null) {
					bw.close();
				}
				if (fos != null) {
					fos.close();
				}
				return;
			}

			// ニュース嗜好一致度を算出・保存する
			if (result) {
				bw.write("\nニュース:\n");
				bw.write("id, title, fit, matched word ・・・\n");
			}
			for (String newsKey : newsKeys) {
				int totalWeight = 0;
				// ユーザー設定キーワードに一致するニュースキーワードを検索
				StringBuilder matchedKeyword = new StringBuilder();
				List<NewsKeyword> newsInterests = NewsQueries.getOtherKeywords(this, newsKey);
				for (NewsKeyword newsInterest : newsInterests) {
					int index = usedKeywords.indexOf(newsInterest.getWord());
					// A news keyword counts only when the word matches and the types are equal.
					// Each match adds the user entry's level times the news weight, so levels 50
					// and 2 with news weights 3 and 1 sum to 50*3 + 2*1 = 152.
					if (index >= 0
							&& userInterests.get(index).getType() == newsInterest.getType()) {
						// 一致度を算出・保存
						totalWeight += userInterests.get(index).getLevel() * newsInterest.getWeight();
						matchedKeyword.append(newsInterest.getWord() + ",");
					}
				}
				// Every item gets a score, including 0 when nothing matches, so each previous
				// score is replaced.
				NewsQueries.setUserInterest(this, newsKey, totalWeight, null);
				if (result) {
					bw.write(newsKey + ", " + getNewsTitle(newsKey) + ", " + totalWeight + ", " + matchedKeyword + "\n");
				}
			}

			message.append("ニュースDBのユーザー嗜好一致度を更新しました");
			resultView.setText(message);
		} catch (IOException e) {
			e.printStackTrace();
			message.append("ニュースDBのユーザー嗜好一致度判定中にエラーが発生しました");
			resultView.setText(message);
		}

		Log.d("EmoparInterests", "updateInterest() end");
		// Streams are closed here only when result is true, since only then were they opened.
		if (result) {
			if (bw!= null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos!= null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/*
	 * 全ニュースの読み上げ用タイトルにタイトルを設定する
	 */
	private void markNewsRead() {
		// Copies each row's TITLE into SPEAK_TITLE, with one update per NEWS_ID.
		ContentResolver cr = getContentResolver();
		Cursor c = cr.query(
				News.URI_NEWS,
				new String[]{
						"NEWS_ID",
						"TITLE",
						"CATEGORY",
				},
				null,
				null,
				null);
		if (c == null) {
			return;
		}

		if (c.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				String newsId = c.getString(0);
				String[] where = {newsId};
				values.put("SPEAK_TITLE", c.getString(1));
				cr.update(News.URI_NEWS, values, "NEWS_ID= ?", where);
			} while (c.moveToNext());
		}

		c.close();
	}
}
