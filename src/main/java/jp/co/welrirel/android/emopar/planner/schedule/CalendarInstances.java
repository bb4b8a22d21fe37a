/*
 * Reads calendar event instances in a time range through the CalendarContract Instances provider
 * and converts them to CalendarEvent rows. The filtered query can take its selection and selection
 * arguments from AppPreferences, where SchedulePlanner stores them. Rows come back ordered by
 * start time with duplicates dropped, and null marks a failed query.
 */
package jp.co.welrirel.android.emopar.planner.schedule;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import java.util.ArrayList;

import settings.AppPreferences;

/**
 * カレンダーデータブリッジ クラス
 */
public abstract class CalendarInstances {
	/**
	 * カレンダーインスタンス クエリ
	 * 
	 * @param context
	 *            コンテキストインスタンス
	 * @param fromTime
	 *            問い合わせ開始時刻 (ミリ秒、UTC)
	 * @param toTime
	 *            問い合わせ終了時刻 (ミリ秒、UTC)
	 * @return ArrayList<CalendarEvent> 結果リスト
	 */
	public static ArrayList queryInstances(Context context, long fromTime,
			long toTime) {
		// Always applies the stored selection filter.
		return queryInstancesFiltered(context, fromTime, toTime, true);
	}

	/**
	 * カレンダーインスタンス クエリ
	 * 
	 * @param context
	 *            コンテキストインスタンス
	 * @param fromTime
	 *            問い合わせ開始時刻 (ミリ秒、UTC)
	 * @param toTime
	 *            問い合わせ終了時刻 (ミリ秒、UTC)
	 * @param preferenceFiltered
	 *            設定値の抽出条件を適用するか
	 * @return ArrayList<CalendarEvent> 結果リスト
	 */
	public static ArrayList queryInstancesFiltered(Context context, long fromTime,
			long toTime, boolean preferenceFiltered) {
		ArrayList result = new ArrayList();

		AppPreferences config = AppPreferences.getInstance();
		// When filtering is off, both values are null and the provider returns every instance in
		// the range.
		final String selection = preferenceFiltered ? config
				.getString("ParamScheduleSelection") : null;
		final String[] selectionArgs = preferenceFiltered ? config
				.getStringArray("ParamScheduleSelectionArgs") : null;

		try {

			// The Instances URI takes the range as path segments, e.g.
			// ".../instances/when/1000/2000" for fromTime 1000 and toTime 2000, and the provider
			// expands recurring events into one row per occurrence.
			final Uri instancesUri = Uri.withAppendedPath(
					CalendarContract.Instances.CONTENT_URI, fromTime + "/"
							+ toTime);

			Cursor cursor = context
					.getContentResolver()
					.query(
							instancesUri,
							new String[] { CalendarContract.Instances._ID, // 0
									CalendarContract.Instances.TITLE, // 1
									CalendarContract.Instances.BEGIN, // 2
									CalendarContract.Instances.END, // 3
									CalendarContract.Instances.ALL_DAY, // 4
									CalendarContract.Instances.RRULE, // 5
									CalendarContract.Instances.ORGANIZER, // 6
									CalendarContract.Instances.EVENT_ID, // 7
							}, selection, selectionArgs,
							CalendarContract.Instances.BEGIN + " ASC");

			// A null cursor returns null, which callers treat the same as a missing permission.
			if (cursor == null) return null;
			while (cursor.moveToNext()) {
				final String instanceID = cursor.getString(cursor
						.getColumnIndex(CalendarContract.Instances._ID));
				final String title = cursor.getString(cursor
						.getColumnIndex(CalendarContract.Instances.TITLE));
				long beginTime = cursor.getLong(cursor
						.getColumnIndex(CalendarContract.Instances.BEGIN));
				long endTime = cursor.getLong(cursor
						.getColumnIndex(CalendarContract.Instances.END));
				final boolean allDay = (cursor.getInt(cursor
						.getColumnIndex(CalendarContract.Instances.ALL_DAY)) == 1);
				final String rrule = cursor.getString(cursor
						.getColumnIndex(CalendarContract.Instances.RRULE));
				final String organizer = cursor.getString(cursor
						.getColumnIndex(CalendarContract.Instances.ORGANIZER));
				final long eventID = cursor.getLong(cursor
						.getColumnIndex(CalendarContract.Instances.EVENT_ID));

				// 重複データを排除する
				CalendarEvent row = new CalendarEvent(instanceID, title,
						beginTime, endTime, allDay, rrule, organizer, eventID);
				// Duplicates are judged by CalendarEvent.equals, so two rows with different
				// instance ids but the same title, begin, end and all-day flag keep only the
				// first; each check scans the list, so cost grows with the square of the row
				// count.
				if (!result.contains(row)) {
					result.add(row);
				}
			}

			cursor.close();
		} catch (SecurityException ex) {
			ex.printStackTrace();
			// A missing calendar permission gives null rather than an empty list, so callers can
			// tell it apart from a range with no events.
			result = null; // 異常終了時はnullを返す
		}
		return result;
	}

	/**
	 * カレンダースケジュール 情報 エンティティ
	 */
	public static class CalendarEvent {
		public final String instanceId;
		public final String title;
		public final long beginTime;
		public final long endTime;
		public final boolean allDay;
		public final String rrule;
		public final String organizer;
		public final long eventId;

		public CalendarEvent(String instanceId, String title, long beginTime,
				long endTime, boolean allDay, String rrule,
				String organizer, long eventId) {
			this.instanceId = instanceId;
			this.title = title;
			this.beginTime = beginTime;
			this.endTime = endTime;
			this.allDay = allDay;
			this.rrule = rrule;
			this.organizer = organizer;
			this.eventId = eventId;
		}

		@Override
		public boolean equals(Object o) {
			// Only title, begin, end and all-day are compared; instanceId, rrule, organizer and
			// eventId are ignored.
			if (!(o instanceof CalendarEvent)) return false;
			CalendarEvent other = (CalendarEvent) o;
			return TextUtils.equals(title, other.title)
					&& (beginTime == other.beginTime)
					&& (endTime == other.endTime)
					&& (allDay == other.allDay);
		}
	}
}
