/*
 * Speech priority levels, each carrying a number from 6 for SPECIAL_HIGH down to 0 for INVISIBLE.
 */
package app.model;

public enum SpeechPriority {
    SPECIAL_HIGH(6),
    HIGH(5),
    MIDDLE(4),
    LOW(3),
    BACKGROUND(2),
    SPECIAL_LOW(1),
    INVISIBLE(0);

    private int value;

    SpeechPriority(int value) {
        this.value = value;
    }

    /**
     * A linear scan in which unknown values give INVISIBLE: 4 gives MIDDLE, and 9 gives INVISIBLE.
     */
    public static SpeechPriority fromValue(int value) {
        for (SpeechPriority priority : SpeechPriority.values()) {
            if (priority.getValue() == value) {
                return priority;
            }
        }
        return INVISIBLE;
    }

    public int getValue() {
        return this.value;
    }
}
