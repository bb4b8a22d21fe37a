/*
 * Downloads train delay information for the registered routes and exposes the results as
 * variables. updateDelayInfo clears stored delay records, collects the routes' rescue codes and
 * starts an asynchronous send. It then blocks its caller, polling every 100 ms, until the callback
 * reports or 7 s pass. On success it waits up to 2 s more for a matching handshake timestamp in
 * AppPreferences. Static flags tied to a run counter carry the callback's result back to the
 * waiting thread. loadVariable triggers the download for one key and otherwise formats values
 * already stored in AppPreferences.
 */
package app.collector;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import app.db.SyviVexDao;
import app.db.RailRouteDao;
import app.environment.listener.ToggleListener;
import app.util.DebugLog;
import jp.co.welrirel.android.environment.db.SyviVexDataIf;
import jp.co.welrirel.android.environment.db.data.LineSection;
import jp.co.welrirel.android.environment.db.data.SyviVexData;
import jp.co.welrirel.android.environment.db.data.RailLineRoute;
import settings.AppPreferences;

public class SyviVexCollector extends AbstractDataCollector {

	private Context context;
	private static final String TAG = "SyviVexCollector";
	/**
	 * Serializes whole updateDelayInfo runs; the class monitor separately guards the flags shared
	 * with the callback.
	 */
	private static final Object lock = new Object();

	private static boolean downloadDone = false;
	private static boolean downloadSuccess = false;
	/**
	 * Incremented for each run, so a late callback from an earlier, timed-out run cannot overwrite
	 * the current run's flags.
	 */
	private static int runId = 0;

	private static final int DOWNLOAD_WAIT_TIMEOUT_MS = 7000;
	private static final int RETURN_WAIT_TIMEOUT_MS = 2000;

	/**
	 * コンストラクタ
	 * @param context
	 */
	public SyviVexCollector(Context context) {

		this.context = context;

		addVariable(ValueType.Boolean,	 "IsSuccessSyviVexDownload");
		addVariable(ValueType.String,	 "CollectInfoTime"); // 情報収集日時
		addVariable(ValueType.String,	 "StartRailEventTime"); // 障害事象発生時
		addVariable(ValueType.Number,	 "TroubledRouteNum"); // 影響のある路線数
		addVariable(ValueType.Boolean,	 "HasOtherInfo"); // その他の路線の情報有無
		addVariable(ValueType.String,	 "TargetRouteName"); // 路線名
		addVariable(ValueType.String,	 "TargetRouteReadName"); // 路線名よみ
		addVariable(ValueType.String,	 "RailEventReason"); // 障害原因
		addVariable(ValueType.String,	 "RailEventName"); // カテゴリ名
		addVariable(ValueType.String,	 "OtherTargetRouteName"); // 全線運転再開の場合の運転再開路線
		addVariable(ValueType.String,	 "HasOtherInfoRouteName"); // 影響のある路線名をカンマ区切りで
		addVariable(ValueType.String,	 "RailEstimation"); // 運転再開見込み
		addVariable(ValueType.Boolean,	 "SyviVexSituation"); // 障害情報が対象の場合にtrue
		addVariable(ValueType.Boolean,	 "ForOfficeOut"); // 電車状況を返却する場合 true、それ以外はfalse
	}

	/**
	 * 障害情報取得
	 */
	public static boolean updateDelayInfo(Context context) {

		synchronized (lock) {  // バリア
			DebugLog.debugLog(TAG, "updateDelayInfo start");

			final int currentRun;
			synchronized (SyviVexCollector.class) {
				// The flags are reset before anything else, so the early no-route return below
				// reports false.
				currentRun = ++runId;
				downloadDone = false;
				downloadSuccess = false;
			}

			// 既存データ削除
			ArrayList<SyviVexData> syviVexDatas = (ArrayList<SyviVexData>) SyviVexDao.getAllRailDelays(context);
			// Every stored delay record is deleted first, even when no route is registered and
			// nothing is downloaded.
			for (SyviVexData syviVexData : syviVexDatas) {
				SyviVexDao.deleteSyviVex(context, syviVexData.getInfoId());
			}

			// 登録済み路線一覧取得
			List<RailLineRoute> railRoutes = RailRouteDao.getActiveRoutes(context);
			if (railRoutes == null || railRoutes.isEmpty()) {
				DebugLog.debugLog(TAG, "downloadDelayInfo:No Route");
				return downloadSuccess;
			}

			ArrayList<String> rescueCodes = new ArrayList<String>();
			for (RailLineRoute railLineRoute : railRoutes) {
				for (LineSection lineSection : railLineRoute.getLineSections()) {
					// カンマ区切りで分割 遅延API引数用に
					String[] codes = lineSection.getRescueCode().split(",", 0);
					for (String code : codes) {
						if (!TextUtils.isEmpty(code)) {
							rescueCodes.add(code);
						}
					}
				}
			}
			// Removes duplicates while keeping first-seen order: A,B,B,C becomes A,B,C.
			ArrayList<String> uniqueCodes = new ArrayList<String>(new LinkedHashSet<String>(rescueCodes));

			// 取得処理
			new SyviVexDataIf().sendSyviVexData(
					context, TAG, uniqueCodes, new ToggleListener() {
						@Override
						public void onToggled(boolean value) {
							DebugLog.debugLog(TAG, "onCompleteDownload:" + (value ? "true" : "false"));
							synchronized (SyviVexCollector.class) {
								if (currentRun != runId) {
									return;
								}
								downloadDone = true;
								downloadSuccess = value;
							}
						}
					});

			long startTime = System.currentTimeMillis();
			long deadline = startTime + DOWNLOAD_WAIT_TIMEOUT_MS;
			// Exits when the callback reports or the 7 s deadline passes; on timeout
			// downloadSuccess stays false. An interrupt ends the wait early with whatever the
			// flags hold.
			do {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					DebugLog.logError(TAG, "InterruptedException");
					break;
				}
			} while (!(System.currentTimeMillis() > deadline || downloadDone));	// どれかが先に来るまで待つ

			// success時のみ IsSuccessReturn の更新を待つ
			if (downloadSuccess) {
				// success時はまず時刻をセットする
				long t0 = System.currentTimeMillis();
				// t0 is written as the download time, and IsSuccessReturn is zeroed so that a
				// value left over from an earlier run cannot match it.
				AppPreferences.getInstance().putLong("IsSuccessDownloadTime", t0);
				AppPreferences.getInstance().putLong("IsSuccessReturn", 0L);

				// IsSuccessReturn != success時時刻  の間はタイムアウトするまで待つ
				long returnStart = System.currentTimeMillis();
				long returnDeadline = returnStart + RETURN_WAIT_TIMEOUT_MS;
				boolean completed = false;
				// Waits up to 2 s for IsSuccessReturn to equal t0, a value written outside this
				// class. The result is returned whether or not that match happens.
				do {
					try {
						Thread.sleep(100);
						// IsSuccessReturn == success時時刻 となるのを待つ
						completed = (t0 == AppPreferences.getInstance().getLong("IsSuccessReturn"));
					} catch (InterruptedException e) {
						DebugLog.logError(TAG, "InterruptedException");
						break;
					}
				} while (!(System.currentTimeMillis() > returnDeadline || completed));  // どちらかが先に来るまで待つ
			}
			DebugLog.debugLog(TAG, "updateDelayInfo end");

			return downloadSuccess;
		}
	}

	/**
	 * 各情報取得
	 */
	@Override
	void loadVariable(String key, String... options) {

		AppPreferences prefs = AppPreferences.getInstance();

		switch (key) {

			case "IsSuccessSyviVexDownload":
				// Without server access permission nothing is downloaded, and true is still
				// reported.
				boolean isSuccess = true;
				if (prefs.getBoolean("ServerAccessPermission", false)) {
					// This blocks the calling thread for up to about 9 s.
					isSuccess = updateDelayInfo(context);
				} else {
					DebugLog.debugLog(TAG, "server access is not permitted");
				}
				this.putBoolean("IsSuccessSyviVexDownload", isSuccess);
				break;

			case "CollectInfoTime":
				this.putString("CollectInfoTime", prefs
						.getString("CollectInfoTime"));
				break;

			case "StartRailEventTime":
				String time = prefs.getString("StartRailEventTime");
				// The value "、" is left unchanged, like an empty one; otherwise "から" is appended,
				// so "10:00" becomes "10:00から".
				if(!TextUtils.isEmpty(time) && !time.equals("、")) {
					time = time + "から";
				}
				this.putString("StartRailEventTime", time);
				break;

			case "TroubledRouteNum":
				this.putNumber("TroubledRouteNum", prefs.getFloat("TroubledRouteNum"));
				break;

			case "HasOtherInfo":
				// その他の路線の情報の有無
				this.putBoolean("HasOtherInfo", prefs
						.getBoolean("HasOtherInfo", false));
				break;

			case "TargetRouteName":
				this.putString("TargetRouteName", prefs
						.getString("TargetRouteName"));
				break;

			case "TargetRouteReadName":
				this.putString("TargetRouteReadName", prefs
						.getString("TargetRouteReadName"));
				break;

			case "RailEventReason":
				String eventReason = prefs.getString("RailEventReason");
				// The same empty and "、" guard as for the start time applies before the wording is
				// replaced and "のため" is appended.
				if (!TextUtils.isEmpty(eventReason) && !eventReason.equals("、")) {
					// 「線路内立入」を「線路内立ち入り」に置換。
					eventReason = eventReason.replace("線路内立入", "線路内立ち入り");
					eventReason += "のため";
				}
				this.putString("RailEventReason", eventReason);
				break;

			case "RailEventName":
				String eventName = prefs.getString("RailEventName");
				// A category equal to the syvivex_category_restore string resource is swapped for
				// the syvivex_speak_restore text; any other name passes through.
				if (eventName.equals(context.getResources().getString(
						context.getResources().getIdentifier(
								"syvivex_category_restore",
								"string",
								context.getPackageName())))) {
					String eventSpeak = context.getResources().getString(
							context.getResources().getIdentifier(
									"syvivex_speak_restore",
									"string",
									context.getPackageName()));
					eventName = eventSpeak;
				}
				this.putString("RailEventName", eventName);
				break;

			case "OtherTargetRouteName":
				this.putString("OtherTargetRouteName", prefs
						.getString("OtherTargetRouteName"));
				break;

			case "HasOtherInfoRouteName":
				this.putString("HasOtherInfoRouteName", prefs
						.getString("HasOtherInfoRouteName"));
				break;

			case "RailEstimation":
				// Read from the preference key estimated_line, not from a key named after the
				// variable.
				this.putString("RailEstimation", prefs
						.getString("estimated_line"));
				break;

			case "SyviVexSituation":
				String cat = prefs.getString("RailEventCategory");
				String value = prefs.getString("RailEventSituation");
				boolean isSituation = false;
				if(!TextUtils.isEmpty(cat)) {
					if (!TextUtils.isEmpty(value)) {
						// Category and situation are joined as category（situation）, so A and B
						// give A（B）. The options are prefixes tested against that text: A（
						// matches, B does not. With no category or no options, the result is
						// false.
						cat = cat + "（" + value + "）";
					}
					for(String str : options) {
						if (cat.startsWith(str)) {
							isSituation = true;
							break;
						}
					}
				}
				this.putBoolean("SyviVexSituation", isSituation, options);
				break;

			case "ForOfficeOut":
				this.putBoolean("ForOfficeOut", prefs.getBoolean("ForOfficeOut", false));
				break;

			default:
				break;
		}
	}
}
