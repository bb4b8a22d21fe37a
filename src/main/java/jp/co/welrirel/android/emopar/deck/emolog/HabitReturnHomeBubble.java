/*
 * Habit type 3 variant of the morning bubble. Besides its label and icon, it moves times earlier
 * than the slot's opening hour past 24 before setting the start time.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import app.citycode.HabitExplorer;

import jp.co.welrirel.android.emopar.R;

public class HabitReturnHomeBubble extends HabitMorningBubbleData {
    @Override
    protected int getHabitType() { return 3; }

    @Override
    protected void setStartTime(int hourOfDay, int minute) {
        int[] beginOfDay = HabitExplorer.getTimeSlot(getHabitType());
        // 時間帯の開始時刻より前の時刻は翌日扱いにする
        if (hourOfDay < beginOfDay[0]) {
            // With a slot opening at hour 17, a rounded 0:45 becomes 24:45, so it stays after the
            // slot's other hours.
            hourOfDay += 24;
        }
        super.setStartTime(hourOfDay, minute);
    }

    @Override
    protected String getHabitLabel() {
        return context.getString(R.string.bubble_habit_arrive_home);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.hbt_mnt_ic_infowindow_ho;
    }
}
