package greeting;

import android.content.Context;

import app.citycode.HabitExplorer;

/**
 * Greets in the morning: enabled when the user becomes active within the morning slot (05:00 to
 * 10:00) and has not been greeted yet this habit day; it ends with the greeting or the slot.
 */
public class MorningHabit extends SlotHabit {

    public MorningHabit(Context context) {
        super(context, "MorningHabit", SpeakEvent.MorningSpeak);
    }

    @Override
    protected boolean isInSlot(long currentTime) {
        return HabitExplorer.isMorning(currentTime);
    }

    /** The end of the morning slot. */
    @Override
    protected long slotEnd(long currentTime) {
        final int[] slot = HabitExplorer.getTimeSlot(1);
        return timeOfDay(currentTime, slot[2], slot[3]);
    }

    @Override
    public GreetingType getType() {
        return GreetingType.Morning;
    }
}
