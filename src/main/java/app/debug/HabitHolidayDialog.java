/*
 * Debug dialog that rewrites the habit tables with a fixed pattern. onCreateDialog shows
 * instructions together with today's and tomorrow's day type. Pressing the positive button calls
 * onClick, which deletes all HabitHistory rows, inserts three HabitSummary rows, inserts history
 * rows for ten June 2014 dates and then sends a broadcast. Dates and times travel as untyped
 * Object arrays of MonthDay and TimeOfDay values. Within each group, applyTime keeps moving one
 * shared Calendar.
 */
package app.debug;

import app.db.HabitRepository;
import app.citycode.DayTypeExplorer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;
import java.util.HashMap;

import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;
import jp.co.welrirel.android.environment.db.data.DayType;

/** 習慣休日判定用 */
public class HabitHolidayDialog extends DialogFragment implements DialogInterface.OnClickListener {


	@Override
	public void onClick(DialogInterface dialog, int which) {
		// 習慣履歴DBを消している
		getActivity().getContentResolver().delete(EnvInteligenceDBData.HabitHistory.URI, null, null);

		// The three slots become habit types 1, 8 and 6 in insertSummaries, matching the
		// up/bt/left order of the history rows below.
		insertSummaries(
				new Object[]{
						new TimeOfDay(7, 20),
						new TimeOfDay(7, 20),
						new TimeOfDay(8, 20),
				}
		);

		// Each row is {MonthDay, up, bt, left}, and 1 + 5 is month 6, which MonthDay stores as
		// index 5 (June). Slot 1 must be non-null because insertHistoryRows dereferences it
		// unconditionally, while a null in slot 2 or 3 skips that habit for the day.
		Object[][] hs = {
				{
						new MonthDay(1 + 5, 1),
						new TimeOfDay(9, 45), // up
						null,	// bt
						null,	//left
				},
				{
						new MonthDay(1 + 5, 2),
						new TimeOfDay(7, 21), // up
						new TimeOfDay(7, 20),	// bt
						new TimeOfDay(8, 19),	//left
				},
				{
						new MonthDay(1+5,  3),
						new TimeOfDay(7, 20), // up
						new TimeOfDay(7, 20),	// bt
						new TimeOfDay(8, 19),	//left
				},
				{
						new MonthDay(1+5, 4),
						new TimeOfDay(7, 21), // up
						new TimeOfDay(7, 20),	// bt
						new TimeOfDay(8, 17),	//left
				},
				{
						new MonthDay(1 + 5, 5),
						new TimeOfDay(7, 20), // up
						new TimeOfDay(7, 20),	// bt
						new TimeOfDay(8, 20),	//left
				},
				{
						new MonthDay(1 + 5,  6),
						new TimeOfDay(7, 20), // up
						new TimeOfDay(7, 20),	// bt
						new TimeOfDay(8, 16),	//left
				},
				{
						new MonthDay(1+5, 7),
						new TimeOfDay(10, 45), // up
						null,	// bt
						null,	//left
				},
				{
						new MonthDay(1+5, 8),
						new TimeOfDay(9, 41), // up
						null,	// bt
						null,	//left
				},
				{
						new MonthDay(1+5, 9),
						new TimeOfDay(9, 21), // up
						new TimeOfDay(7, 20),	// bt
						null,	//left
				},
				{
						new MonthDay(1+5, 10),
						new TimeOfDay(7, 21), // up
						new TimeOfDay(7, 20),	// bt
						new TimeOfDay(8, 16),	//left
				},
		};
		for (Object[] ha : hs) {
			insertHistoryRows(ha);
		}

		// Sent only after every delete and insert above has been issued.
		Intent intent = new Intent("jp.co.welrirel.android.gripsupporter.modules.daytime.intent.action.update");

		getActivity().sendBroadcast(intent);
	}

	/**
	 * The Calendar keeps today's date and only hour and minute change, so TimeOfDay(7, 20) becomes
	 * today 07:20 with the current seconds and milliseconds still in place.
	 */
	private void insertSummaries(Object[] hs) {
		Calendar c = Calendar.getInstance();

		TimeOfDay h = (TimeOfDay)hs[0];
		if( h != null) {
			applyTime(c, h);
			insertSummary(1,  c);
		}
		h = (TimeOfDay)hs[1];
		if( h != null) {
			applyTime(c, h);
			insertSummary(8,  c);
		}
		h = (TimeOfDay)hs[2];
		if( h != null) {
			applyTime(c, h);
			insertSummary(6,  c);
		}
	}

	/**
	 * Summary rows get a fixed DAYTYPE of 8 and no DAYTIME, unlike history rows, which store the
	 * weekday and the timestamp.
	 */
	private void insertSummary(int i, Calendar c) {
		int clock = HabitRepository.timeToClockIndex(c.getTimeInMillis());
		ContentValues values = new ContentValues();
		values.put("HABITTYPEID", i);


		values.put("CLOCKTYPEID", clock);
		values.put("DAYTYPE", 8);

		getActivity().getContentResolver().insert(EnvInteligenceDBData.HabitSummary.URI, values);
	}

	/**
	 * The year is forced to 2014, while seconds and milliseconds stay at their current values. The
	 * same Calendar serves all three habits, so each applyTime overwrites the previous time on the
	 * same date: {6/2, 7:21, 7:20, 8:19} yields three rows on 2014-06-02.
	 */
	private void insertHistoryRows(Object[] hs) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, 2014);
		MonthDay ddd = (MonthDay)hs[0];
		c.set(Calendar.MONTH, ddd.month);
		c.set(Calendar.DATE, ddd.day);

		TimeOfDay h ;
		h = (TimeOfDay)hs[1];
		applyTime(c, h);
		insertHistory(1,  c);
		h = (TimeOfDay)hs[2];
		if( h != null) {
			applyTime(c, h);
			insertHistory(8,  c);
		}
		h = (TimeOfDay)hs[3];
		if( h != null) {
			applyTime(c, h);
			insertHistory(6,  c);
		}

	}

	private void insertHistory(int i, Calendar c) {
		int clock = HabitRepository.timeToClockIndex(c.getTimeInMillis());
		ContentValues values = new ContentValues();
		values.put("HABITTYPEID", i);
		values.put("CLOCKTYPEID", clock);
		// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Here 2014-06-01, 06-07 and 06-08 fall
		// on weekends, and those rows carry only an up time.
		values.put("DAYTYPE", c.get(Calendar.DAY_OF_WEEK));

		values.put(
				"DAYTIME", c.getTimeInMillis()
		);
		getActivity().getContentResolver().insert(EnvInteligenceDBData.HabitHistory.URI, values);
	}


	private void applyTime(Calendar c, TimeOfDay ti) {
		c.set(Calendar.HOUR_OF_DAY, ti.hour);
		c.set(Calendar.MINUTE, ti.minute);
	}

	private static class TimeOfDay {
		int hour;
		int minute;

		private TimeOfDay(int hour, int minute) {
			this.hour = hour;
			this.minute = minute;
		}
	}

	private static class MonthDay {
		int month;
		int day;
		private MonthDay(int month, int day) {
			this.month= month-1; // Calendarの定数に合わす
			this.day = day;
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Maps each DayType to a label; a day type outside these three would print as null in the
		// message.
		HashMap dt = new HashMap();
		dt.put(DayType.HOLIDAY, "休日");
		dt.put(DayType.WEEKDAY, "平日");
		dt.put(DayType.UNKNOWN, "不明");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("習慣休日判定デバッグ");
		String msg = "土日が習慣休日になるように、習慣履歴DBに書き込みます。\n"
				+ "※書込み前に習慣履歴DBは一度オールクリアされます。\n" +
						"\n" +
						"端末時刻を7:00にし、アラームを平日の7:20にセットしてください。\n" +
						"\n" +
						"今日は " + dt.get(DayTypeExplorer.getInstance().getTodayDayType(getActivity())) + " です。\n" +
						"明日は " + dt.get(DayTypeExplorer.getInstance().getTomorrowDayType(getActivity())) + " です。"
				;
		builder.setMessage(msg);
		// Passing this as the listener means onClick runs only for the positive button.
		builder.setPositiveButton("書込む", this);
		builder.setNegativeButton("Cancel", null);
		return builder.create();
	}
}
