/*
 * Shows the upcoming care-list schedule entries as a gadget card and opens a calendar app when
 * tapped. onResume reads the schedule type, a today-or-tomorrow label and a string array from
 * AppPreferences, then builds two views: a compact one handed to setViews and a fuller one kept in
 * scheduleViews, which createViews returns. The schedule type read there decides which activity
 * getIntent targets, so both createViews and getIntent reflect the most recent onResume.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.carelist;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

/**
 * ケアリストスケジュールガジェット
 */
public class CareListScheduleGadget extends SupporterGadget {

    /**
     * Fuller layout built in onResume; null until the first onResume.
     */
    private RemoteViews scheduleViews;
    private boolean isGoogleSchedule;

	public CareListScheduleGadget(Context context) {
		super(context);
	    isGoogleSchedule = false;
	    scheduleViews = null;
	}

	/*
	 * @see jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		RemoteViews views = null;
		String titleStr = "";
		String title2Str = "";
		String title3Str = "";
		String title4Str = "";
	    String day = "";
	    // スケジュールタイプ情報取得
	    isGoogleSchedule = AppPreferences.getInstance().getBoolean("ScheduleTypeIsGoogle");
	    // ケアリスト「今日」「明日」取得
	    day = AppPreferences.getInstance().getString("CareListTodayOrTomorrowKey");
	    // The stored label gets a fixed suffix and becomes the card heading and the setViews
	    // title.
	    day += "の予定";
		String[] schedules = AppPreferences.getInstance().getStringArray("CareListScheduleListGadgetKey");
		// The array is read as two strings per entry: two strings show one entry, four show two,
		// and longer arrays count the entries beyond those shown as "ほか n件".
		if(schedules != null && schedules.length != 0){
	        if (schedules.length == 2) {
	        	titleStr = schedules[0];
	        	title2Str = schedules[1];
				views = RemoteViewsProvider.createTitled(getContext(), null,
						"", day + " ", titleStr, title2Str);
				scheduleViews = RemoteViewsProvider.createTitled(getContext(), null,
						"", day + " ", titleStr, title2Str);
	        } else if(schedules.length == 4){
	        	titleStr = schedules[0];
	        	title2Str = schedules[1];
	        	title3Str = schedules[2];
	        	title4Str = schedules[3];
				// Two entries: the compact card shows the first entry and one more counted, while
				// the five-line card lists all four strings with no count.
				views = RemoteViewsProvider.createDefaultViews(getContext(), "", titleStr, null, title2Str, "ほか 1件", "");
				scheduleViews = RemoteViewsProvider.createFiveLine(getContext(), titleStr, title2Str, title3Str, title4Str, "");
	        } else {
	        	titleStr = schedules[0];
	        	title2Str = schedules[1];
	        	title3Str = schedules[2];
	        	title4Str = schedules[3];
	        	// Example: six strings are three entries, so the compact card shows the first
	        	// entry with "ほか 2件", and the five-line card shows the first two entries with "ほか
	        	// 1件".
	        	int arrayLength = (schedules.length / 2) - 1;
				views = RemoteViewsProvider.createDefaultViews(getContext(), "", titleStr, null, title2Str, "ほか " + arrayLength + "件", "");
				scheduleViews = RemoteViewsProvider.createFiveLine(getContext(), titleStr, title2Str, title3Str, title4Str, "ほか " + (arrayLength - 1) + "件");
	        }
		} else {
			// With no entries both views show the heading with "なし" and an empty second line;
			// title2Str becomes "なし" only afterwards, so just setViews receives it as subtitle.
			views = RemoteViewsProvider.createTitled(getContext(), null,
					"", day, title2Str, "なし");
			scheduleViews = RemoteViewsProvider.createTitled(getContext(), null,
					"", day, title2Str, "なし");
			title2Str = "なし";
		}
	    setViews(views, day, title2Str);
	}

	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_schedule.webp";
	}

	/*
	 * @see jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget#getClassName()
	 */
	@Override
	public String getClassName() {
		return "CareListSchedulePlanner";
	}

	/*
	 * @see jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget#getGadgetName()
	 */
	@Override
	public String getGadgetName() {
		return "CareListSchedulePlanner";
	}

	@Override
	protected int getIconResId() {
		return 2131231466;
	}

	@Override
	protected RemoteViews createViews() {
		return scheduleViews;
	}

	@Override
    public Intent getIntent() {
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The flag comes from the last onResume and is false before the first one.
        if (isGoogleSchedule) {
            // Google Schedule起動
            intent.setClassName("com.google.android.calendar", "com.android.calendar.AllInOneActivity");
        } else {
            // Sync共有メモ起動
            intent.setClassName("com.nttdocomo.android.schedulememo",
                    "com.nttdocomo.android.schedulememo.ScheduleMemoActivity");
        }
        return intent;
    }
}
