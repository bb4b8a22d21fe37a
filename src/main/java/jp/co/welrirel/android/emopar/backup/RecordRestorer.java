/*
 * Restores a list of deserialized backup records into the app's databases. Records are grouped by
 * their exact runtime class, and each class list may be cut to a per-class cap. The groups are
 * then written through a BackupDbWriter in the order set by RecordPriorityComparator. A
 * ProgressReporter turns per-write counts into calls to the caller's listener every hundred
 * records. cancel() is polled only after a whole class has been written.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import app.util.DebugLog;
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;
import jp.co.welrirel.android.environment.EnvFirebaseMessagingService;
import settings.AppPreferences;

class RecordRestorer {

	/**
	 * Per-class caps, applied only when the restorer was built with limits enabled.
	 */
	private static final HashMap<Class, Integer> recordLimits = new HashMap<Class, Integer>();

	static {
		recordLimits.put(LocationDBRecord.class, LocationDBRecord.RECORD_LIMIT);
		recordLimits.put(VehicleDBRecord.class, VehicleDBRecord.RECORD_LIMIT);
		recordLimits.put(MostFarVisitDailyDBRecord.class, MostFarVisitDBRecord.RECORD_LIMIT);

		// ここで設定していない分は無制限
		recordLimits.put(LocationPointDBRecord.class, 100);
		recordLimits.put(HabitHistoryDBRecord.class, 1500);
		recordLimits.put(MostFarVisitTotalDBRecord.class, 200);
		recordLimits.put(ChargeLessTimeHistoryDBRecord.class, 270);
	}

	private Context context;
	private List records;

	private jp.co.welrirel.android.emopar.backup.ProgressListener restoreCallback;
	private boolean limitEnabled;

	private Boolean stopped = false;

	RecordRestorer(Context c, List r, jp.co.welrirel.android.emopar.backup.ProgressListener p, boolean limit) {
		context = c;
		records = r;
		restoreCallback = p;
		limitEnabled = limit;
	}

	private int countRecords(Map recordMapByClass) {
		Collection c = recordMapByClass.values();
		int count = 0;
		for (Object o : c) {
			// Each value is the ArrayList from groupByClass or its trimmed copy, so the total
			// counts records after limits.
			count += ((ArrayList)o).size();
		}
		return count;
	}

	private HashMap groupByClass(List aRecords) {
		HashMap<Class, ArrayList> recordsByClasses = new HashMap<>();

		for (Object o : aRecords) {
			// An element that is not Restorable throws ClassCastException here. Because the key is
			// getClass(), a subclass gets its own group.
			Restorable r = (Restorable) o;
			Class clazz = r.getClass();
			if (!recordsByClasses.containsKey(clazz)) {
				recordsByClasses.put(clazz, new ArrayList());
			}
			// すでに存在するキー⇒すでに作成・保存した新しい列へ追加
			ArrayList cl = recordsByClasses.get(clazz);
			cl.add(r);
		}

		return recordsByClasses;
	}

	private static void markDownloadSuccess(boolean success){
		// Only a successful subscription update stores the success time and resets the return
		// marker. A failure leaves both preferences as they were.
		if (success){
			// 成功日時の保存をする
			long now = System.currentTimeMillis();
			AppPreferences.getInstance().putLong("IsSuccessDownloadTime", now);

			AppPreferences.getInstance().putLong("IsSuccessReturn", 0L);

		}
	}

	private SortedMap applyRecordLimits(Map records, boolean limitEnabled) {
		TreeMap sortedMap = new TreeMap<Class, ArrayList>(new RecordPriorityComparator());

		for (Object entry : records.entrySet()) {
			Map.Entry e = (Map.Entry) entry;
			ArrayList list = (ArrayList) e.getValue();

			if (limitEnabled && recordLimits.containsKey(e.getKey())) {
				int limit = recordLimits.get(e.getKey());

				int num = list.size();

				if (limit < num) {

					// Keeps the last `limit` entries. With limit 100 and 250 records, subList(150,
					// 250) keeps indices 150 to 249. The new ArrayList detaches the result from
					// the grouped list.
					list = new ArrayList(list.subList(num - limit, num));
				}
			}
			sortedMap.put(e.getKey(), list);
		}
		return sortedMap;
	}

	/**
	 * The flag is checked only between classes, so the class being written finishes before
	 * restore() returns.
	 */
	void cancel() {
		this.stopped = true;
	}

	void restore() {

		HashMap recordMapByClass = groupByClass(records);
		SortedMap recordColumns = applyRecordLimits(recordMapByClass, limitEnabled);

		int numRecords = countRecords(recordColumns);

		if (recordColumns.containsKey(CharacterExpressionDBRecord.class)
				|| recordColumns.containsKey(CurrentCharacterDBRecord.class)) {
			// キャラクタ関連のレコードがある場合、Providerを初期化しておく
			CharacterRepositoryProvider.getInstance(context).initialize();
		}

		// Reports a zero baseline before any write. The final full report at the end is skipped
		// when the restore is cancelled.
		if (restoreCallback != null)
			restoreCallback.onProgress(numRecords, 0);

		ProgressReporter p = new ProgressReporter(restoreCallback, numRecords);
		BackupDbWriter backupDbWriter = new BackupDbWriter(context, p);
		for (Object entry : recordColumns.entrySet()) {
			Map.Entry e = (Map.Entry) entry;
			DebugLog.debugLog("RestoreRecordManager", "class:" + e.getKey() + " count:" + ((ArrayList) (e.getValue())).size());
			EnvFirebaseMessagingService.SubscriptionUpdater subup = null;
			// Rail line section records take a snapshot before their write and start an
			// asynchronous topic resubscription after it. The result of that resubscription goes
			// to markDownloadSuccess.
			if(e.getKey().equals(RailLineSectionDBRecord.class)){
				subup= EnvFirebaseMessagingService.SubscriptionUpdater.getInstance(context);
				subup.snapshotRescueCodes();
			}
			ArrayList recordArray = (ArrayList)e.getValue();
			backupDbWriter.writeRecords(((Class)(e.getKey())), ((ArrayList)(e.getValue())));
			// Moves the reporter's base past this class, so counts from the next class add onto
			// it.
			p.addProcessed(recordArray.size());

			if(subup!= null) {
				//Topic登録
				subup.updateSubscriptionsAsync(RecordRestorer::markDownloadSuccess);
			}

			if (stopped)
				return;
		}
		if (restoreCallback != null)
			restoreCallback.onProgress(numRecords, numRecords);
	}

	private static class ProgressReporter implements ProgressListener {

		private jp.co.welrirel.android.emopar.backup.ProgressListener callback;
		private int totalCount;

		private int currentProgressCount;
		private int processedCount;

		ProgressReporter(jp.co.welrirel.android.emopar.backup.ProgressListener callback, int totalCount) {
			this.callback = callback;
			this.totalCount = totalCount;
			// The first report fires once 100 records are reached.
			this.currentProgressCount = 100;
			this.processedCount = 0;
		}

		@Override
		public void onProgress(int recordReadCount) {
			// Example: 80 records from earlier classes plus 25 now gives 105. That passes the
			// threshold of 100, reports (total, 105) and raises the threshold to 200. The
			// threshold rises by one step per call, even when the count jumps by several hundred.
			int currentCount = processedCount + recordReadCount;

			if (callback != null && currentCount >= currentProgressCount) {
				callback.onProgress(totalCount, currentCount);

				currentProgressCount += 100;
			}
		}

		void addProcessed(int num) {
			processedCount += num;
		}
	}

	interface ProgressListener {
		void onProgress(int recordReadCount);
	}

}
