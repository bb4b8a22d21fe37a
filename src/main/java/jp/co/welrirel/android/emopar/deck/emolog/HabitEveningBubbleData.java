/*
 * Habit type 4 reuses the morning bubble's record lookup, message and styling, and changes only
 * the label, the icon and how a start time before the slot's opening hour is placed.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import app.citycode.HabitExplorer;

import jp.co.welrirel.android.emopar.R;

/**
 * 「今日の夜」Bubble
 */
public class HabitEveningBubbleData extends HabitMorningBubbleData {
    @Override
    protected int getHabitType() { return 4; }

    @Override
    protected void setStartTime(int hourOfDay, int minute) {
        int[] beginOfDay = HabitExplorer.getTimeSlot(getHabitType());
        // 時間帯の開始時刻より前の時刻は翌日扱いにする
        if (hourOfDay < beginOfDay[0]) {
            // With a slot opening at hour 18, a rounded 1:30 is passed on as 25:30.
            hourOfDay += 24;
        }

        super.setStartTime(hourOfDay, minute);
    }

    @Override
    protected String getHabitLabel() {
        return context.getString(R.string.bubble_habit_pre_sleep);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.hbt_mnt_ic_infowindow_l;
    }
}
