package jp.co.welrirel.android.hw.IF;

/**
 * Stand-in for a color entry of the maker's attention-light service: its id, its names in
 * Japanese and English, the value sent to the light, and the groups it belongs to.
 */
public class LightColorIFInfo {
    private final int id;
    private final String nameJp;
    private final String nameEn;
    private final int value;
    private final int[] group;

    public LightColorIFInfo(int id, String nameJp, String nameEn, int value, int[] group) {
        this.id = id;
        this.nameJp = nameJp;
        this.nameEn = nameEn;
        this.value = value;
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

    public int[] getGroup() {
        return group;
    }
}
