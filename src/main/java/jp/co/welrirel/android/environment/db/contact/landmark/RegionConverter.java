package jp.co.welrirel.android.environment.db.contact.landmark;

/**
 * 地方区分と都道府県コード ("01" to "47", as PrefVisit's PREFID) の変換
 */
public abstract class RegionConverter {

    private static String[] codes(int from, int to) {
        String[] list = new String[to - from + 1];
        for (int i = from; i <= to; i++) {
            list[i - from] = String.format("%02d", i);
        }
        return list;
    }

    /**
     * The prefecture codes of a region by its ID; an unknown ID gives an empty array.
     */
    public static String[] getPrefList(int regionId) {
        if (regionId == Region.HOKKAIDO.getId()) return codes(1, 1);
        if (regionId == Region.TOHOKU.getId()) return codes(2, 7);
        if (regionId == Region.KANTO.getId()) return codes(8, 14);
        if (regionId == Region.CHUBU.getId()) return codes(15, 23);
        if (regionId == Region.KINKI.getId()) return codes(24, 30);
        if (regionId == Region.CHUGOKU.getId()) return codes(31, 35);
        if (regionId == Region.SHIKOKU.getId()) return codes(36, 39);
        if (regionId == Region.KYUSYU.getId()) return codes(40, 46);
        if (regionId == Region.OKINAWA.getId()) return codes(47, 47);
        if (regionId == Region.KYUSYU_AND_OKINAWA.getId()) return codes(40, 47);
        if (regionId == Region.ALL.getId()) return codes(1, 47);
        return new String[0];
    }

    /**
     * The single region that holds a prefecture code, or null for an unknown code.
     */
    public static Region getRegion(String prefId) {
        for (Region region : Region.getList()) {
            for (String code : getPrefList(region.getId())) {
                if (code.equals(prefId)) {
                    return region;
                }
            }
        }
        return null;
    }
}
