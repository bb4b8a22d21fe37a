package jp.co.welrirel.android.environment.db.data;

/**
 * ランドマーク・ジャンルデータ
 *
 */
public class LandmarkGenre {


    /**
     * ジャンル：家
     */
    public static final String HOME = "2";

    /**
     * ジャンル：職場
     */
    public static final String OFFICE = "3";

    /**
     * ジャンル：駅
     */
    public static final String STATION = "1";

    /**
     * ジャンル：有名スポット
     */
    public static final String FAMOUSSPOT = "4";

    /**
     * ジャンル：グルメ
     */
    public static final String GOURMETSPOT = "5";

    /**
     * ジャンル：お子様
     */
    public static final String GOURMETSPOT_FOR_CHILD = "6";

    /**
     * ジャンル：お子様(ジャンル付き)
     */
    public static final String GOURMETSPOT_WITHGENRE = "GOURMETSPOT_FOR_CHILD_WITHGENRE";

    /**
     * ジャンル：ローカルグルメ
     */
    public static final String LOCAL_GOURMET = "7";

    /**
     * ジャンル：ATM
     */
    public static final String ATM = "8";

    /**
     * ジャンル：カフェ
     */
    public static final String Cafe = "9";

    /**
     * ジャンル：話せるところ
     */
    public static final String SPEAKABLEPLACE = "10";

    /**
     * スポットカフェリスト
     */
    public static final String[] CAFELIST = new String[] { "62", "63", "64",
            "65", "70", "71", "72", "74", "75", "2100", "2101" };

    // ============================ グルメスポット ============================

    /**
     * 和食
     */
    public static final String JAPANESE = "300";

    /**
     * 地方料理
     */
    public static final String LOCAL = "305";

    /**
     * 寿司
     */
    public static final String SUSHI = "310";

    /**
     * フレンチ＆イタリアン
     */
    public static final String FRENCHITALIAN = "320";

    /**
     * 中華
     */
    public static final String CHINESE = "330";

    /**
     * 焼肉＆しゃぶしゃぶ
     */
    public static final String YAKINIKU = "340";

    /**
     * カレー＆エスニック
     */
    public static final String CURRY = "345";

    /**
     * エスニック
     */
    public static final String ETHNIC = "350";

    /**
     * ヨーロッパ料理
     */
    public static final String EUROPE = "355";

    /**
     * ラーメン＆中華麺
     */
    public static final String RAHMEN = "360";

    /**
     * お好み焼き＆たこ焼き
     */
    public static final String OKONOMI = "370";

    /**
     * 蕎麦＆うどん/UDON＆SOBA
     */
    public static final String UDONSOBA = "365";

    /**
     * 食事処
     */
    public static final String SHOKUJI = "390";

    /**
     * 割烹
     */
    public static final String KAPPO = "500";

    /**
     * ビール
     */
    public static final String BEER = "510";

    /**
     * バー&ウイスキー
     */
    public static final String BAR = "520";

    /**
     * ナイトクラブ&クラブ
     */
    public static final String CLUB1 = "530";

    /**
     * ナイトクラブ&クラブ
     */
    public static final String CLUB2 = "599";

    /**
     * ドリンク・スタンド/ドライブイン
     */
    public static final String COFFEE1 = "400";

    /**
     * コーヒー/紅茶/茶/日本茶
     */
    public static final String COFFEE2 = "410";

    /**
     * ジュースバー
     */
    public static final String COFFEE3 = "420";

    /**
     * アイスクリーム&シャーベット
     */
    public static final String COFFEE4 = "499";

    /**
     * サービスエリア・パーキングエリア
     */
    public static final String SAPA = "10000";

    /**
     * 紅葉
     */
    public static final String KOYO = "10001";

    /**
     * ビーチ
     */
    public static final String BEACH = "10002";

    /**
     * プール
     */
    public static final String POOL = "10003";

    /**
     * 桜
     */
    public static final String SAKURA = "10004";

    // ----------町中Spotデータ用---------------
    /**
     * 金融機関
     */
    public static final String BankATM = "2349";

    /**
     * コンビニエンスストア
     */
    public static final String ConvenienceStore = "2354";

    /**
     * 郵便局ATM
     */
    public static final String PostATM = "2347";

    /**
     * 飲食
     */
    public static final String Restaurant = "2356";

    /**
     * 夜間営業
     */
    public static final String NightSpot = "2280";

}
