/*
 * Shows the reminder stored under its own key using ScheduleGadget's layout. It always uses the
 * normal form and passes no summary list, so both texts given to setViews are empty.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.schedule;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.reminder.Reminder;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import settings.AppPreferences;

public final class ScheduleOfficeInGadget extends SupporterGadget {

		private Reminder scheduleData;

		/**
		 *
		 * @param context コンテキスト
		 */
		public ScheduleOfficeInGadget(final Context context) {
			super(context);
		}

		@Override
		protected void onResume() {
			super.onResume();
			// scheduleData is kept so getIntent can choose its target, and a null value still
			// produces views filled with "-" placeholders.
			scheduleData = (Reminder) AppPreferences.getInstance().getObject("ScheduleOfficeInScheduleData");
			RemoteViews views = ScheduleGadget.buildRemoteViews(
					getContext(), scheduleData, false, null);
			if (views != null) {
				setViews(views, "", "");
			}
		}

		@Override
		public Intent getIntent() {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Unlike ScheduleGadget, a missing reminder here falls back to the memo activity
			// rather than the calendar.
			if (scheduleData != null && scheduleData.isNotify()) {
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
			return "ScheduleOfficeIn";
		}
	}
