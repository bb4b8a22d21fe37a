package app.db;

/**
 * One finance slot: the two parts that the slot stores as "first,second" (stock name and item
 * code), its enable flag and its slot number (-1 for an item not read from a slot).
 */
public class FinanceItem {
    private final String mName;
    private final String mCode;
    private final boolean mEnabled;
    private final int mSlot;

    public FinanceItem(String name, String code, boolean enabled, int slot) {
        mName = name;
        mCode = code;
        mEnabled = enabled;
        mSlot = slot;
    }

    /**
     * The value as a slot stores it. An item made from one stored string (code null) gives that
     * string back unchanged.
     */
    public String getValue() {
        return mCode == null ? mName : mName + "," + mCode;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public String getCode() {
        return mCode;
    }

    /** The first stored part. */
    public String getPrice() {
        return mName;
    }

    /** The second stored part. */
    public String getQuantity() {
        return mCode;
    }
}
