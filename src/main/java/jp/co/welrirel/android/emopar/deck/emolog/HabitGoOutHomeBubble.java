/*
 * Habit type 2 variant of the morning bubble: it inherits the lookup, message and styling, and
 * only swaps in its own type, label text and icon.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import jp.co.welrirel.android.emopar.R;

public class HabitGoOutHomeBubble extends HabitMorningBubbleData {
    @Override
    protected int getHabitType() {
        return 2;
    }

    @Override
    protected String getHabitLabel() {
        return context.getString(R.string.bubble_habit_leave_home);
    }

    @Override
    protected int getIconRes() {
        return R.drawable.hbt_mnt_ic_infowindow_g;
    }
}
