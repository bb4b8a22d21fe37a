/*
 * Records habit events in SQLite and keeps the derived tables current. recordHabit is the entry
 * point. It works out the weekday and clock slot of the event. It refuses an event with a negative
 * default count, and it refuses a repeat within the same 03:00-to-03:00 day. It then appends the
 * event to HabitHistory. After that it either rebuilds the HabitSummary rows that hold the
 * highest-scoring clock window or, for type 5, adds to a per-day DayHabit count. Every read goes
 * through query(). clockComparator fixes the slot order, which decides ties in the ranking.
 */
package app.habit;

import app.db.HabitRepository;

import app.citycode.HabitExplorer;

import app.device2.BuildCheck;
import app.device2.EnvironmentDbHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HabitRecorder {

	private EnvironmentDbHelper dbHelper = null;
	private Context context = null;
	// 二重登録チェックを行わない行動種別
	private static List noDuplicateTypeIds = Arrays.asList(
			9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22);
	/**
	 * A raw comparator over Integer clock slots, used to sort candidates in buildBestClockValues.
	 * The order is explained at compareClockTimes.
	 */
	private final Comparator clockComparator = new Comparator<Integer>()
			{
				@Override
				public int compare(Integer left, Integer right)
				{
					return compareClockTimes(left, right);
				}
			};

	public HabitRecorder(Context context) {
		this.context = context;
		dbHelper = EnvironmentDbHelper.getInstance(context);
	}

	public boolean recordHabit(int habit_type_id, long date, String ref, int condition) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// dayType is the Calendar weekday constant, from 1 for Sunday to 7 for Saturday.
		int dayType = dayOfWeekIndex(date);
		int clockTypeId = HabitRepository.timeToClockIndex(date);

		// 行動ポイント数
		float count = HabitExplorer.getDefaultCount(habit_type_id, ref, context);
		// A negative default count makes the method return false before anything is written.
		if (count < 0) {
			return false;
		}

		// 二重登録チェック
		if (!noDuplicateTypeIds.contains(habit_type_id)) {
			// The duplicate check must run before the insert, or the new row would always match
			// itself.
			if (hasHistoryInDay(db, habit_type_id, date)) {
				return false;
			}
		}

		// 詳細履歴の登録
		insertHabitHistory(db, habit_type_id, clockTypeId, date, count, dayType);

		// Summary登録
		if (habit_type_id != 5) {
			upsertHabitSummaries(db, habit_type_id, clockTypeId, count, dayType, date);
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
			// The day key packs year*10000 + zero-based month*100 + day. For example, month index
			// 2 and day 5 add 205 to the year part.
			int daytime = cal.get(Calendar.YEAR) * 10000 + cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH);
			// For type 5 the condition argument, not the point count, is the value that builds up
			// in DayHabit.
			upsertDayHabit(db, daytime, habit_type_id, condition, dayType);
		}

		return true;
	}

	/**
	 * 当日内で同じIDのデータがあるか
	 */
	private boolean hasHistoryInDay(SQLiteDatabase db, int habitTypeId, long date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		int hour = cal.get(Calendar.HOUR_OF_DAY);

		long start = 0;
		long end = 0;
		// 1日の区切りは3時
		cal.set(Calendar.HOUR_OF_DAY, 3);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The day turns over at 03:00. At 10:00 the window runs from today 03:00 to tomorrow
		// 03:00; at 01:30 it runs from yesterday 03:00 to today 03:00.
		if (3 <= hour) {
			start = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_MONTH, 1);
			end = cal.getTimeInMillis();
		} else {
			end = cal.getTimeInMillis();
			cal.add(Calendar.DAY_OF_MONTH, -1);
			start = cal.getTimeInMillis();
		}

		StringBuilder query = new StringBuilder();
		query.append("SELECT DAYTIME FROM HabitHistory ");
		query.append("WHERE HABITTYPEID ");
		query.append("= '");
		query.append(habitTypeId);
		query.append("' ");
		// Both bounds are inclusive, so an entry at exactly 03:00 falls in two neighbouring
		// windows.
		query.append("AND DAYTIME ");
		query.append(">= '");
		query.append(String.valueOf(start));
		query.append("' ");
		query.append("AND DAYTIME ");
		query.append("<= '");
		query.append(String.valueOf(end));
		query.append("'");

		boolean hasHistory = false;
		Cursor cursor = query(query);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				hasHistory = true;
			}
			cursor.close();
		}

		return hasHistory;
	}

	public void clearAll() {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("HabitHistory", null, null);
		db.delete("HabitSummary", null, null);
		db.delete("DayHabit", null, null);
	}

	/**
	 * Runs raw SQL on the writable database. The caller owns the returned cursor and must close
	 * it.
	 */
	public Cursor query(StringBuilder query) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db.rawQuery(query.toString(), null);
	}

	private void insertHabitHistory(SQLiteDatabase db, int habitTypeId, int clockTypeId, long date, float count, int dayType) {
		// 行動詳細履歴
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM HabitHistory ");
		query.append("WHERE HABITTYPEID ");
		query.append("= '");
		query.append(habitTypeId);
		query.append("' ");
		query.append("ORDER BY DAYTIME ASC ");
		Cursor cursor = query(query);
		if (cursor != null) {
			// 90件以上あれば最も古い履歴を削除
			int oldestId = -1;
			// History for each type stays at about 90 rows. When 90 or more exist, the first row
			// in ascending DAYTIME order is deleted before the insert, one row per call.
			if (90 <= cursor.getCount() && cursor.moveToFirst()) {
				int idIndex = cursor.getColumnIndex("HABITHISTRYID");
				if (0 <= idIndex) {
					oldestId = cursor.getInt(idIndex);
				}
			}
			cursor.close();
			if (0 <= oldestId) {
				db.delete("HabitHistory", "HABITHISTRYID = " + oldestId, null);
			}
		}

		ContentValues cv_history = new ContentValues();
		cv_history.put("HABITTYPEID", habitTypeId);
		cv_history.put("CLOCKTYPEID", clockTypeId);
		cv_history.put("DAYTIME", date);
		cv_history.put("POINT", count);
		cv_history.put("DAYTYPE", dayType);
		db.insert("HabitHistory", null, cv_history);
	}

	private void upsertHabitSummaries(SQLiteDatabase db, int habitTypeId, int clockIndex, float count, int dayType, long date) {
		// Counts history rows with a positive POINT, and this count includes the row just inserted
		// by recordHabit.
		long pointCount = countPointedDays(db, habitTypeId);
		ArrayList<ContentValues> summaryList = new ArrayList<>();

		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM HabitHistory ");
		query.append("WHERE HABITTYPEID ");
		query.append("= '");
		query.append(habitTypeId);
		query.append("' ");
		query.append("AND POINT ");
		query.append("> '");
		query.append("0");
		query.append("' ");

		// The overall summary needs more than baseCount scored rows: 7 normally, or 3 for types 1
		// and 4 when BuildCheck.isDisabled() is true.
		long baseCount = 7;
		if (BuildCheck.isDisabled()) {
			if (habitTypeId == 1 || habitTypeId == 4) {
				baseCount = 3;
			}
		}
		// Day type 8 marks the all-days summary and cannot clash with a weekday value of 1 to 7.
		if (baseCount < pointCount) {
			// 行動時間帯全体
			summaryList.add(buildBestClockValues(query, habitTypeId, 8, date));
		}

		// The weekday filter is appended to the same builder after the overall summary is built,
		// so this order must stay. At 30 or more scored rows, only the event's weekday is ranked.
		if (30 <= pointCount) {
			// 曜日別行動時間帯
			query.append(" AND DAYTYPE = '");
			query.append(dayType);
			query.append("' ");
			summaryList.add(buildBestClockValues(query, habitTypeId, dayType, date));
		}

		// Each summary is upserted by HABITTYPEID and DAYTYPE. A found row is updated by its _id,
		// but only if both the _id and SUMPOINT columns exist; otherwise a new row is inserted.
		for (ContentValues values : summaryList) {
			int summaryId = -1;
			StringBuilder summaryQuery = new StringBuilder();
			summaryQuery.append("SELECT * FROM ");
			summaryQuery.append("HabitSummary");
			summaryQuery.append(" WHERE ");
			summaryQuery.append("HABITTYPEID");
			summaryQuery.append(" = '");
			summaryQuery.append(habitTypeId);
			summaryQuery.append("' ");
			summaryQuery.append(" AND ");
			summaryQuery.append("DAYTYPE");
			summaryQuery.append(" = '");
			summaryQuery.append(values.getAsInteger("DAYTYPE"));
			summaryQuery.append("' ");
			Cursor cursor = query(summaryQuery);
			if (cursor.moveToNext()) {
				int idIndex = cursor.getColumnIndex("_id");
				int countIndex = cursor.getColumnIndex("SUMPOINT");
				if (0 <= idIndex && 0 <= countIndex) {
					summaryId = cursor.getInt(idIndex);
				}
			}
			cursor.close();

			if (0 <= summaryId) {
				db.update("HabitSummary", values, "_id" + " = " + summaryId, null);
			} else {
				db.insert("HabitSummary", null, values);
			}
		}
	}

	private long countPointedDays(SQLiteDatabase db, int habitTypeId) {
		StringBuilder strbuilder = new StringBuilder();
		strbuilder.append("SELECT COUNT(*) FROM HabitHistory ");
		strbuilder.append("WHERE HABITTYPEID ");
		strbuilder.append("= '");
		strbuilder.append(habitTypeId);
		strbuilder.append("' ");
		strbuilder.append("AND POINT ");
		strbuilder.append("> '");
		strbuilder.append("0");
		strbuilder.append("' ");
		Cursor cursor = query(strbuilder);
		// COUNT(*) yields exactly one row, so moving onto it is enough to read column 0.
		cursor.moveToLast();
		long pointCount = cursor.getLong(0);
		cursor.close();

		return pointCount;
	}

	public static int dayOfWeekIndex(long longDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(longDate);
		int dayIndex = 0;
		// Each case maps the weekday to itself, so the result is the Calendar constant, 1 to 7.
		// The value 0 is returned only if no case matches.
		switch (cal.get(Calendar.DAY_OF_WEEK)) {
		case Calendar.SUNDAY:
			dayIndex = Calendar.SUNDAY;
			break;
		case Calendar.MONDAY:
			dayIndex = Calendar.MONDAY;
			break;
		case Calendar.TUESDAY:
			dayIndex = Calendar.TUESDAY;
			break;
		case Calendar.WEDNESDAY:
			dayIndex = Calendar.WEDNESDAY;
			break;
		case Calendar.THURSDAY:
			dayIndex = Calendar.THURSDAY;
			break;
		case Calendar.FRIDAY:
			dayIndex = Calendar.FRIDAY;
			break;
		case Calendar.SATURDAY:
			dayIndex = Calendar.SATURDAY;
			break;
		}
		return dayIndex;
	}

	/**
	 * Sums weighted points for each of the 720 clock slots. It returns the slot whose window of
	 * itself and its two neighbours scores highest.
	 */
	private ContentValues buildBestClockValues(StringBuilder query, int habitTypeId, int dayType, long date) {
		ContentValues values = new ContentValues();
		Cursor cursor = query(query);
		SparseIntArray clockCountMap = new SparseIntArray();
		int bestAverage = 0;
		int averageStart = 0;
		List<Integer> clockTimeList = new ArrayList<>();
		try {
			int clockIndex = cursor.getColumnIndex("CLOCKTYPEID");
			int countIndex = cursor.getColumnIndex("POINT");
			int dateIndex = cursor.getColumnIndex("DAYTIME");

			while (cursor.moveToNext()) {
				int existingCount;
				int clockType = cursor.getInt(clockIndex);
				// Each row's POINT is reweighted by HabitExplorer.scaleByMonth, using the row's
				// DAYTIME and the event date, before it is added to its slot.
				int weightedCount = HabitExplorer.scaleByMonth(cursor.getInt(countIndex), cursor.getLong(dateIndex), date);
				// SparseIntArray returns 0 for a missing key, so a slot counts as seen only while
				// its sum is positive. A slot seen for the first time is also added to
				// clockTimeList.
				if (0 < clockCountMap.get(clockType)) {
					existingCount = clockCountMap.get(clockType);
					clockCountMap.delete(clockType);
					clockCountMap.put(clockType, existingCount + weightedCount);
				} else {
					clockCountMap.put(clockType, weightedCount);
					clockTimeList.add(clockType);
				}
			}

			// The sort decides ties: because the comparison below is strict, the slot that comes
			// first in clockComparator order wins.
			Collections.sort(clockTimeList, clockComparator);
			// 前後の時間帯を合わせた合計が最大の時間帯を求める（720区分で循環）
			int[] adjacentOffsets = {-1, 0, 1};
			for (int baseTime : clockTimeList) {
				int windowSum = 0;
				for (int k = 0; k < 3; k++) {
					int adjacentTime = adjacentOffsets[k] + baseTime;
					// Slots wrap at 720. The window for slot 719 is 718, 719 and 0; the window for
					// slot 0 is 719, 0 and 1.
					if (720 <= adjacentTime) {
						adjacentTime = 0;
					} else if (adjacentTime < 0) {
						adjacentTime = 719;
					}
					if (0 < clockCountMap.get(adjacentTime)) {
						windowSum += clockCountMap.get(adjacentTime);
					}
				}
				if (bestAverage < windowSum) {
					bestAverage = windowSum;
					averageStart = baseTime;
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		values.put("HABITTYPEID", habitTypeId);
		// If there are no scored rows, both the slot and SUMPOINT stay 0.
		values.put("CLOCKTYPEID", averageStart);
		values.put("SUMPOINT", bestAverage);
		values.put("DAYTYPE", dayType);

		return values;
	}

	private static int compareClockTimes(Integer left, Integer right) {
		// The reference slot is the clock index of HabitExplorer.nextTimeOfDay(1, now), and it is
		// computed again on each comparison.
		int currentClock = HabitRepository.timeToClockIndex(HabitExplorer.nextTimeOfDay(1, Calendar.getInstance().getTimeInMillis()));

		// The order is a rotation that starts at the reference: slots at or after it come first in
		// ascending order, then the earlier ones. With reference 100, the slots 50, 150 and 100
		// sort as 100, 150, 50.
		if (left < right) {
			if (left < currentClock && currentClock <= right) {
				return 1;
			} else {
				return -1;
			}
		} else if (left > right) {
			if (right < currentClock && currentClock <= left) {
				return -1;
			} else {
				return 1;
			}
		} else {
			return 0;
		}
	}

	private void upsertDayHabit(SQLiteDatabase db, int daytime, int habitTypeId, int dayCount, int dayType) {
		int existingId = -1;
		StringBuilder query = new StringBuilder();
		query.append("SELECT * FROM DayHabit ");
		// The lookup matches on DAYTIME alone, not on the habit type, and so does the later
		// update.
		query.append("WHERE DAYTIME ");
		query.append("= '");
		query.append(daytime);
		query.append("' ");
		Cursor cursor = query(query);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				boolean hasRow = cursor.moveToFirst();
				if (hasRow) {
					// existingId only flags that a row was found. The stored DAYCOUNT is added to
					// the incoming count.
					existingId = hasRow ? 1 : 0;
					dayCount += cursor.getInt(cursor.getColumnIndex("DAYCOUNT"));
				}
			}
			cursor.close();
		}

		ContentValues values = new ContentValues();
		values.put("DAYTIME", daytime);
		values.put("HABITTYPEID", habitTypeId);
		values.put("DAYCOUNT", dayCount);
		values.put("DAYTYPE", dayType);

		if (existingId != -1) {
			db.update("DayHabit", values, "DAYTIME" + " = " + daytime, null);
		} else {
			db.insert("DayHabit", null, values);
		}
	}
}
