/*
 * Renders the stored reminder as a caption and builds the two summary strings passed along with
 * it. loadSchedule runs on activation: it reads the reminder and the countdown flag from
 * AppPreferences, fills a two-slot list through buildRemoteViews, and hands the views and both
 * strings to setViews. buildRemoteViews is static and is also called by another gadget, which
 * passes null for the list. getIntent depends on the notify flag captured by the last load.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.schedule;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.reminder.Reminder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class ScheduleGadget extends SupporterGadget {

		/**
		 * Stays true until a loaded reminder says otherwise, and a missing reminder keeps the
		 * value from the previous load.
		 */
		private boolean useCalendarApp = true;
		private boolean isSpecialSchedule = false;

		/**
		 *
		 * @param context コンテキスト
		 */
		public ScheduleGadget(final Context context) {
			super(context);
		}

		/**
		 * 予定表示用のViewを構築し、stringsがあれば見出しと本文を設定する.
		 */
		public static RemoteViews buildRemoteViews(Context context, Reminder reminder, boolean reverse, List<String> strings) {
			String day = "";
			String date = "";
			String heading = "";
			String diff = "";
			String start = "";
			String time = "";
			String item = "";
			String dateTime = "";
			String text;
			if (reminder != null) {
				Calendar today = getDayStart(System.currentTimeMillis());
				Calendar target = getDayStart(reminder.getStartTime().getTime());
				// Both ends are cut to local midnight and the difference is rounded to whole days. A
				// reminder tomorrow at 9:30 gives 86,400,000 ms and diff "1". Past reminders fall
				// into the last branch with a negative diff such as "-2".
				long diffDay = Math.round((target.getTimeInMillis() - today.getTimeInMillis())
						/ (double) (24 * 60 * 60 * 1000)) * (24 * 60 * 60 * 1000L);
				if (diffDay == 0) {
					day = context.getString(2131888215) + context.getString(2131887329);
					diff = "0";date= day;
				} else if (diffDay == 24 * 60 * 60 * 1000) {
					date = context.getString(2131888218) + context.getString(2131887329);
					heading = date;
					diff = Long.toString(diffDay / (24 * 60 * 60 * 1000));
					// Only the later-day branch puts the formatted date into dateTime, so a
					// tomorrow reminder at 9:30 gives the text "9:30 title", while a reminder
					// three days out gets a month/day(weekday) prefix before the time.
					day = formatDate(reminder.getStartTime());
				} else {
					date = context.getString(2131887326);
					day = formatDate(reminder.getStartTime());
					diff = Long.toString(diffDay / (24 * 60 * 60 * 1000));
					dateTime = day + " ";
				}
				if (reminder.isAllDay()) {
					start = context.getString(2131886143);
				} else {
					start = formatTime(reminder.getStartTime());
				}
				dateTime += start;
				time = "  " +  start;
				item = reminder.getTitle();
			} else  {
				date = context.getString(2131886652);
				dateTime = "";item = "-";
				time = "-"; diff = "-";
			}
			RemoteViews rvs;
			// diff is "0" only for a reminder today, so a same-day reminder never gets the
			// countdown layout.
			if (!reverse || "0".equals(diff)) {
				rvs = RemoteViewsProvider.createTitled(context, null, heading, day, time, item);
				text = dateTime + " " + item;
			} else {
				rvs = RemoteViewsProvider.createDefaultViews(context, null,
						item + context.getString(2131887308),
						null,
						context.getString(2131886131) + diff + context.getString(2131886261),
						"", day);
				text = item + context.getString(2131887308)  + context.getString(2131886131) + diff + context.getString(2131886261);
				date = context.getString(2131886652);
			}
			// A list with fewer than two items is left unchanged rather than causing a failure.
			if (strings != null && strings.size() >= 2) {
				strings.set(0, date);
				strings.set(1, text);
			}
			return rvs;
		}

		/**
		 * Clears hour, minute, second and millisecond in the default time zone, so two instants
		 * can be compared by calendar day.
		 */
		private static Calendar getDayStart(long timeInMillis) {
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(timeInMillis);
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
			return start;
		}

		private static String formatDate(Date date) {
			return new SimpleDateFormat("M'/'d(E)", Locale.getDefault())
			.format(date);
		}

		private static String formatTime(Date date) {
			return new SimpleDateFormat("H':'mm", Locale.getDefault())
				.format(date);
		}

		private void loadSchedule() {
			// The two placeholder slots are needed because buildRemoteViews writes into the list
			// only when it already holds at least two items.
			List<String> strings = new ArrayList<String>(2) {
				{
					/* title */
					add("");
					/* text */
					add("");
				}
			};

			AppPreferences appPrefs = AppPreferences.getInstance();
			Reminder reminder = (Reminder) appPrefs.getObject("ScheduleDisplayDataKey");
			boolean reverse = appPrefs.getBoolean("IsCountdownScheduleDataKey");
			isSpecialSchedule = appPrefs.getBoolean("IsSpecialScheduleDataKey");

			if (reminder != null) {
				this.useCalendarApp = reminder.isNotify();
			}
			setViews(buildRemoteViews(getContext(), reminder, reverse, strings), strings.get(0), strings.get(1));
		}

		@Override
		public void onActivate() {
			loadSchedule();
		}

		@Override
		protected String getFullScreenWallpaper() {
			return "fullscreen/fullscreen_wallpaper_schedule.webp";
		}

		@Override
		protected int getIconResId() {
			return 2131231466;
		}

		@Override
		public Intent getIntent() {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The calendar activity is chosen when the last loaded reminder had notify set, or
			// when no reminder was ever loaded. Otherwise the other package's memo activity opens.
			if (this.useCalendarApp) {
				intent.setClassName(
						"com.google.android.calendar", "com.android.calendar.AllInOneActivity");
			} else {
				intent.setClassName(
						"com.nttdocomo.android.schedulememo", "com.nttdocomo.android.schedulememo.ScheduleMemoActivity");
			}
			return intent;
		}

		@Override
		public String getGadgetName() {
			return "Schedule";
		}
}
