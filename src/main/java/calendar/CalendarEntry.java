package calendar;

/**
 * One calendar of the device that a memo can be written to, as listed for the setting.
 */
public class CalendarEntry {
    private final int id;
    private final String displayName;
    private final String accountName;

    public CalendarEntry(int id, String displayName, String accountName) {
        this.id = id;
        this.displayName = displayName;
        this.accountName = accountName;
    }

    public int getId() {
        return this.id;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getAccountName() {
        return this.accountName;
    }
}
