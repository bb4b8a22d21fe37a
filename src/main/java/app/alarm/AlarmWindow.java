/*
 * Wraps a Program as an alarm candidate by copying each of its fields through the Program
 * constructor, then adds a string key and a time window around the program's start in epoch
 * milliseconds.
 */
package app.alarm;

import app.tv.Program;

import java.util.concurrent.TimeUnit;

public class AlarmWindow extends Program {
    private static final long beforeWindowMillis = TimeUnit.MINUTES.toMillis(30);
    private static final long snoozeMillis = TimeUnit.MINUTES.toMillis(15);
    private static final long afterWindowMillis = TimeUnit.MINUTES.toMillis(10);

    public AlarmWindow(Program program) {
        super(
                program.getProgramId(),
                program.getBranchId(),
                program.getKtCode(),
                program.getTitle(),
                program.getTitleKana(),
                program.getStartDate(),
                program.getEndDate(),
                program.getCategoryCode(),
                program.getTvStationName(),
                program.isNewProgram(),
                program.getInterestPoint(),
                program.getInterestKeyword(),
                program.getInterestKeywordType(),
                program.getReadTimestamp()
        );
    }

    public String key() {
        return getProgramId() + "-" + getBranchId();
    }

    public long windowStart() {
        return getStartDate() - beforeWindowMillis;
    }

    public long windowEnd() {
        return getStartDate() + afterWindowMillis;
    }

    /**
     * Both ends are inclusive: for a start of 20:00 the window runs from 19:30 to 20:10, so a now
     * equal to either bound returns true; the end date plays no part.
     */
    public boolean isInWindow(long now) {
        return windowStart() <= now && now <= windowEnd();
    }
}
