package app.reminder;

import java.util.Comparator;

/**
 * Orders schedules for display against a base time: those still to start come first, the soonest
 * first; those already started follow, the latest start first.
 */
public class ReminderOrder implements Comparator<Schedule> {
    private long baseTime;

    public void setBaseTime(long baseTime) {
        this.baseTime = baseTime;
    }

    @Override
    public int compare(Schedule a, Schedule b) {
        boolean aUpcoming = a.getStartTime() >= baseTime;
        boolean bUpcoming = b.getStartTime() >= baseTime;
        if (aUpcoming != bUpcoming) {
            return aUpcoming ? -1 : 1;
        }
        return aUpcoming ? Long.compare(a.getStartTime(), b.getStartTime())
                : Long.compare(b.getStartTime(), a.getStartTime());
    }
}
