package app.memo;

/**
 * The calendar that memos are written to, and where it is stored (its account, such as
 * "InternalStorage" for a calendar kept only on the device).
 */
public class CalendarInfo {
    private final int id;
    private final String storageName;

    public CalendarInfo(int id, String storageName) {
        this.id = id;
        this.storageName = storageName;
    }

    public int getId() {
        return this.id;
    }

    public String getStorageName() {
        return this.storageName;
    }
}
