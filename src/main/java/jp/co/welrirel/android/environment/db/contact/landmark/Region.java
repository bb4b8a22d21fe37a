/*
 * Lists region divisions, each with a display name and its kana reading; getList returns the nine
 * single regions and leaves out the combined KYUSYU_AND_OKINAWA and ALL.
 */
package jp.co.welrirel.android.environment.db.contact.landmark;

/**
 * 地方区分
 */
public enum Region {
    HOKKAIDO("北海道", "ほっかいどう"),
    TOHOKU("東北", "とうほく"),
    KANTO("関東", "かんとう"),
    CHUBU("中部", "ちゅうぶ"),
    KINKI("近畿", "きんき"), 
    CHUGOKU("中国", "ちゅうごく"), 
    SHIKOKU("四国", "しこく"),
    KYUSYU("九州", "きゅうしゅう"),
    OKINAWA("沖縄", "おきなわ"),
    KYUSYU_AND_OKINAWA("九州と沖縄", "きゅうしゅうとおきなわ"),
    ALL("全国", "ぜんこく");
    
    private final String mName;
    private final String mRead;
    
    private Region(String name, String read) {
        mName = name;
        mRead = read;
    }
    
    /**
     * データを取得するときのため
     * @return　この型を用意した配列を返す
     */
    public static Region[] getList(){
        // A new array is built on each call, so callers may change it without affecting others.
        return new Region[] {
                HOKKAIDO,
                TOHOKU,
                KANTO,
                CHUBU,
                KINKI, 
                CHUGOKU, 
                SHIKOKU,
                KYUSYU,
                OKINAWA,
        };
    };
    
    /**
     * ID
     * @return ID
     */
    public int getId() {
        // The ID is the declaration position, so HOKKAIDO is 0, KANTO 2 and ALL 10; inserting or
        // reordering constants shifts every stored ID after that point.
        return ordinal();
    }
    
    /**
     * 地方名称
     * @return 地方名称
     */
    public String getName() {
        return mName;
    }
    
    /**
     * 地方名称の読み
     * @return 地方名称の読み
     */
    public String getRead() {
        return mRead;
    }
}
