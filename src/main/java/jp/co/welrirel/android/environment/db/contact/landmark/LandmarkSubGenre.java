/*
 * Holds eight-digit sub-genre codes as strings, for matching against sub-genre ID columns such as
 * Spots.SUBGENREID.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

/**
 * ランドマーク スポット情報サブジャンルコード定数クラス
 */
public class LandmarkSubGenre {

    /**
     * Every code shares the 2103 prefix, and the constants are not in numeric order, for example
     * 21030510 comes after 21030530, so check the whole list before adding a code.
     */
    public static final String
    SevenEleven = "21030010",
    Lawson = "21030020",
    FamilyMart = "21030030",
    Sankus = "21030040",
    CircleK = "21030050",
    MiniStop = "21030060",
    DailyYamazaki = "21030070",
    Super = "21030090",
    ThreeF = "21030110",
    SeicoMart = "21030140",
    Saveon = "21030150",
    Cocostore = "21030180",
    Popula = "21030190",
    ComunityStore = "21030200",
    YamazakiYShop = "21030490",
    Minibiago = "21030520",
    LawsonStore100 = "21030530",
    Famima = "21030510",
    EveryOne = "21030450",
    YSPS = "21030550";

}
