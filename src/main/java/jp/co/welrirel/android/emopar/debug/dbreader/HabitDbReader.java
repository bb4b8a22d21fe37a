/*
 * Shows the habit times the app has learned and can replace them with generated records. readItems
 * returns four habit labels. Opening one lists the time HabitRepository finds for the average and
 * for each weekday, plus an extra entry. Choosing a day lists the matching HabitHistory rows. The
 * extra entry opens HabitTimeDialogFragment, which clears the recorded habits and writes a run of
 * past records at a chosen time; this path needs setFragmentManager to have been called first.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.HabitRepository;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import app.habit.HabitRecorder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;

public class HabitDbReader implements DbReader {

	/**
	 * Lets the user pick an hour and minute and, on confirm, replaces the habit records with
	 * generated past ones. The position in its arguments is an index into the outer class's static
	 * habit tables.
	 */
	public static class HabitTimeDialogFragment extends DialogFragment {

		public static HabitTimeDialogFragment newInstance(int pos) {
			Bundle arg = new Bundle();
			// Kept in the arguments so the position survives if the fragment is recreated.
			arg.putInt("POS", pos);
			HabitTimeDialogFragment instance = new HabitTimeDialogFragment();
			instance.setArguments(arg);
			return instance;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Bundle arg = getArguments();

			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

			final int pos = arg.getInt("POS");
			dialog.setTitle("平均" + habitTypeLabels.get(pos) + "時刻");

			LayoutInflater.from(getActivity());
			LinearLayout layout = new LinearLayout(getContext());
			layout.setOrientation(LinearLayout.HORIZONTAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);

			final NumberPicker hourPicker = new NumberPicker(getContext());
			hourPicker.setMinValue(0);
			hourPicker.setMaxValue(23);

			final NumberPicker minutePicker = new NumberPicker(getContext());
			minutePicker.setMinValue(0);
			minutePicker.setMaxValue(59);

			layout.addView(hourPicker);
			layout.addView(minutePicker);

			dialog.setView(layout)
					.setPositiveButton("設定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// Only habit IDs 1 and 3 generate records; for IDs 2 and 4 the confirm
							// button changes nothing.
							if (habitTypeIds[pos] == 3
									|| habitTypeIds[pos] == 1) {
								int hour = hourPicker.getValue();
								int minute = minutePicker.getValue();

								// The base time is today at the chosen hour and minute; seconds
								// and milliseconds stay as they are at this moment.
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(System.currentTimeMillis());
								calendar.set(Calendar.HOUR_OF_DAY, hour);
								calendar.set(Calendar.MINUTE, minute);
								long t = calendar.getTimeInMillis();

								long DAY_MILLIS = TimeUnit.HOURS.toMillis(24);

								HabitRecorder recorder = new HabitRecorder(getContext());
								// Clears all records first, so only the generated ones remain
								// afterwards.
								recorder.clearAll();

								// 過去の日付に指定時刻の履歴を生成する
								if (habitTypeIds[pos] == 1) {
									for (int dayType = 1; dayType < 11; dayType++) {
										// Writes ten records, one for each day from 1 to 10 days
										// before today, all at the chosen time.
										recorder.recordHabit(1, t - DAY_MILLIS * dayType, "", 0);
									}
								} else if (habitTypeIds[pos] == 3) {
									// Writes ten records tagged "action_in_home", for 1 to 5 and 8
									// to 12 days before today, leaving days 6 and 7 empty.
									for (int dayType = 1; dayType < 6; dayType++) {
										recorder.recordHabit(3, t - DAY_MILLIS * dayType, "action_in_home", 0);
									}
									for (int dayType = 8; dayType < 13; dayType++) {
										recorder.recordHabit(3, t - DAY_MILLIS * dayType, "action_in_home", 0);
									}
								}
							}
						}
					});

			return dialog.create();
		}
	}

	/**
	 * Index 0 is the average and 1 to 7 are Sunday to Saturday. dayTypeIds holds the matching
	 * DAYTYPE values, where 8 means all days.
	 */
	private static final String[] dayTypeLabels = {"平均", "日曜", "月曜", "火曜", "水曜", "木曜", "金曜", "土曜"};
	private static final int[] dayTypeIds = {8, 1, 2, 3, 4, 5, 6, 7};

	/**
	 * Shares its positions with habitTypeIds: habitTypeIds[i] is the HABITTYPEID for
	 * habitTypeLabels[i].
	 */
	private static final List habitTypeLabels = Arrays.asList(new String[]{"起床", "出発", "帰宅", "就寝"});

	private static final int[] habitTypeIds = {1, 2, 3, 4};

	private FragmentManager fragmentManager;

	/**
	 * Values of which from 0 to 7 select a day row. The extra last item at index 8 is beyond
	 * dayTypeIds, so it opens the time picker.
	 */
	private void onDayTypeSelected(Context context, int targetHabitTypeIndex, DialogInterface dialog, int which) {
		if (dayTypeIds.length > which) {
			showHabitHistory(context, targetHabitTypeIndex, dayTypeIds[which]);
		} else {
			showTimePicker(context, targetHabitTypeIndex);
		}
	}

	private void showTimePicker(Context context, int targetHabitTypeIndex) {
		// Returns early if a dialog with this tag is already attached, so two pickers cannot
		// stack.
		if (fragmentManager.findFragmentByTag("HabitDbReader") != null) {
			return;
		}
		HabitTimeDialogFragment fragment = HabitTimeDialogFragment.newInstance(targetHabitTypeIndex);
		fragment.show(fragmentManager, "HabitDbReader");

	}


	private void showHabitHistory(Context context, int targetHabitTypeindex, int dayType) {

		String habitType = "HABITTYPEID=" + Integer.toString(habitTypeIds[targetHabitTypeindex]);
		// Day type 8 stands for the average, so the query has no DAYTYPE filter and covers every
		// day type.
		String selection = ((dayType == 8)
				? habitType
				: habitType + " and DAYTYPE=" + Integer.toString(dayType));

		List<String> itemList = new ArrayList<String>();
		Cursor cursor = context.getContentResolver().query(
				EnvInteligenceDBData.HabitHistory.URI, null, selection, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Date date = new Date();
					// DAYTIME holds epoch milliseconds. Each row shows as month/day(weekday)
					// hour:minute, followed by its POINT value.
					date.setTime(cursor.getLong(cursor.getColumnIndex("DAYTIME")));
					SimpleDateFormat sdf = new SimpleDateFormat("MM'/'dd'('E') 'HH':'mm", Locale.getDefault());
					float accuracy = cursor.getFloat(cursor.getColumnIndex("POINT"));
					itemList.add(sdf.format(date) + " accuracy " + accuracy);

				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		new AlertDialog.Builder(context)
				.setTitle("平均" + habitTypeLabels.get(targetHabitTypeindex) + "時刻")
				.setItems(itemList.toArray(new CharSequence[itemList.size()]), null)
				.setPositiveButton("閉じる", null)
				.create()
				.show();

	}

	@Override
	public List readItems(Context context) {
		// Returns the constant list directly; its positions are the indices that openItem
		// receives.
		return habitTypeLabels;
	}

	@Override
	public void openItem(Context context, int targetHabitTypeIndex) {

		List<String> itemList = new ArrayList<>();

		for (int i = 0; i < dayTypeLabels.length; i++) {
			// A negative clock index means no time was found, and the row shows "None".
			int clockIndex = HabitRepository.findClockIndex(context, habitTypeIds[targetHabitTypeIndex], dayTypeIds[i]);
			String timeString;
			if (clockIndex < 0) {
				timeString = "None";
			} else {
				long seconds = HabitRepository.clockTypeToSeconds(clockIndex);
				// Example: 27000 seconds gives 27000/3600 = 7 and 27000%3600/60 = 30, shown as
				// "07:30".
				timeString = String.format(Locale.US, "%02d:%02d",
						seconds / 3600,
						seconds % 3600 / 60);
			}
			itemList.add(dayTypeLabels[i] + " : " + timeString);
		}
		// Becomes index 8, after the eight day rows, which is the position onDayTypeSelected
		// treats as the time picker entry.
		itemList.add("習慣を偽装する");

		new AlertDialog.Builder(context)
				.setTitle("平均" + habitTypeLabels.get(targetHabitTypeIndex) + "時刻")
				.setItems(itemList.toArray(new CharSequence[itemList.size()]),
						(dialog, which) -> onDayTypeSelected(context, targetHabitTypeIndex, dialog, which))
				.setPositiveButton("閉じる", null)
				.create()
				.show();
	}

	@Override
	public String getTitle() {
		return "習慣";
	}

	/**
	 * Must be set before the picker entry is chosen, because showTimePicker uses the field without
	 * checking it.
	 */
	public void setFragmentManager(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}
}
