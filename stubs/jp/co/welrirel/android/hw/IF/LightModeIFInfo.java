package jp.co.welrirel.android.hw.IF;

/**
 * Stand-in for a blink-mode entry of the maker's attention-light service: as LightColorIFInfo,
 * plus whether the mode is shown to the user and whether it runs once.
 */
public class LightModeIFInfo extends LightColorIFInfo {
    private final boolean visible;
    private final boolean oneShot;

    public LightModeIFInfo(int id, String nameJp, String nameEn, int value, boolean visible, boolean oneShot, int[] group) {
        super(id, nameJp, nameEn, value, group);
        this.visible = visible;
        this.oneShot = oneShot;
    }

    public boolean getVisible() {
        return visible;
    }

    public boolean getOneShot() {
        return oneShot;
    }
}
