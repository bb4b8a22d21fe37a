package greeting;

import android.content.Context;

import app.citycode.HabitExplorer;

/**
 * Greets in the daytime: enabled when the user becomes active after the morning slot and before
 * the night slot (10:00 to 20:00) and has not been greeted so this habit day; it ends with the
 * greeting or when the night slot begins.
 */
public class DayTimeHabit extends SlotHabit {

    public DayTimeHabit(Context context) {
        super(context, "DayTimeHabit", SpeakEvent.DayTimeSpeak);
    }

    @Override
    protected boolean isInSlot(long currentTime) {
        return HabitExplorer.isDaytime(currentTime) && !HabitExplorer.isMorning(currentTime)
                && !HabitExplorer.isNightTime(currentTime);
    }

    /** The start of the night slot. */
    @Override
    protected long slotEnd(long currentTime) {
        final int[] slot = HabitExplorer.getTimeSlot(4);
        return timeOfDay(currentTime, slot[0], slot[1]);
    }

    @Override
    public GreetingType getType() {
        return GreetingType.DayTime;
    }
}
