package jp.co.welrirel.android.hw.IF;

/**
 * Stand-in for a blink-mode entry of the maker's attention-light service: as LightColorIFInfo,
 * plus whether the mode is shown to the user and whether it runs once.
 */
public class LightModeIFInfo {
    private final int id;
    private final String nameJp;
    private final String nameEn;
    private final int value;
    private final boolean visible;
    private final boolean oneShot;
    private final int[] group;

    public LightModeIFInfo(int id, String nameJp, String nameEn, int value, boolean visible, boolean oneShot, int[] group) {
        this.id = id;
        this.nameJp = nameJp;
        this.nameEn = nameEn;
        this.value = value;
        this.visible = visible;
        this.oneShot = oneShot;
        this.group = group;
    }

    public int getId() {
        return id;
    }

    public String getName_jp() {
        return nameJp;
    }

    public String getName_en() {
        return nameEn;
    }

    public int getValue() {
        return value;
    }

    public boolean getVisible() {
        return visible;
    }

    public boolean getOneShot() {
        return oneShot;
    }

    public int[] getGroup() {
        return group;
    }
}
