/*
 * Maps two-digit region code strings to the region names used for TV recommendations, and fills
 * the map once when the class loads.
 */
package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

import java.util.HashMap;

/**
 * テレビおすすめ番組データのインターフェースクラス
 */
public final class TVRecommendDataIf extends DataInterface {
    /**
     * A raw, public, mutable map: keys must be zero-padded strings, so "01" finds "hokkaido" but
     * "1" or the integer 1 returns null, as any unlisted code does. Several codes share one value,
     * for example "08" through "14" all give "kantou". Entry order does not matter to a HashMap.
     */
    public static final HashMap REGION_BY_CODE = new HashMap();
    
    static {
        REGION_BY_CODE.put("01", "hokkaido"); // 北海道
        REGION_BY_CODE.put("04", "miyagi"); // 宮城
        REGION_BY_CODE.put("07", "fukushima"); // 福島
        REGION_BY_CODE.put("08", "kantou"); // 茨城
        REGION_BY_CODE.put("09", "kantou"); // 栃木
        REGION_BY_CODE.put("10", "kantou"); // 群馬
        REGION_BY_CODE.put("11", "kantou"); // 埼玉
        REGION_BY_CODE.put("12", "kantou"); // 千葉
        REGION_BY_CODE.put("13", "kantou"); // 東京
        REGION_BY_CODE.put("14", "kantou"); // 神奈川
        REGION_BY_CODE.put("15", "niigata"); // 新潟
        REGION_BY_CODE.put("21", "chukyo"); // 岐阜
        REGION_BY_CODE.put("22", "shizuoka"); // 静岡
        REGION_BY_CODE.put("23", "chukyo"); // 愛知
        REGION_BY_CODE.put("24", "chukyo"); // 三重
        REGION_BY_CODE.put("25", "kansai"); // 滋賀
        REGION_BY_CODE.put("26", "kansai"); // 京都
        REGION_BY_CODE.put("27", "kansai"); // 大阪
        REGION_BY_CODE.put("28", "kansai"); // 兵庫
        REGION_BY_CODE.put("29", "kansai"); // 奈良
        REGION_BY_CODE.put("30", "kansai"); // 和歌山
        REGION_BY_CODE.put("33", "okayama"); // 岡山
        REGION_BY_CODE.put("37", "okayama"); // 香川
        REGION_BY_CODE.put("34", "hiroshima"); // 広島
        REGION_BY_CODE.put("40", "fukuoka"); // 福岡
    }
}
