package jp.co.welrirel.android.environment.db.data;

/**
 * 興味DBレコードデータ
 */
public class InterestsDBRecord {

    /**
     * Holds one interests DB row as given. Every field is set once in the constructor and no
     * setter exists, so an updated row needs a new record.
     */
    private String mBase;
    private String mWord;
    private String mSpeak;
    private int mType;
    private int mWordType;
    private int mWeight;
    private int mLayer;
    private String mParent;
    private long mLastUpdate;

    /**
     * コンストラクタ
     *
     * @param base
     *            表記揺れ
     * @param word
     *            登録ワード
     * @param speak
     *            読み
     * @param type
     *            抽出条件タイプ
     * @param wordType
     *            ワードタイプ
     * @param weight
     *            重み
     * @param layer
     *            階層
     * @param parent
     *            親ワード
     * @param lastUpdate
     *            最終更新日時
     */
    public InterestsDBRecord(String base, String word, String speak, int type,
            int wordType, int weight, int layer, String parent,
            long lastUpdate) {
        // No value is checked here, so null strings and any int or long pass through unchanged to
        // the getters.
        this.mBase = base;
        this.mWord = word;
        this.mSpeak = speak;
        this.mType = type;
        this.mWordType = wordType;
        this.mWeight = weight;
        this.mLayer = layer;
        this.mParent = parent;
        this.mLastUpdate = lastUpdate;
    }

    /**
     * @return base
     */
    public String getBase() {
        return mBase;
    }

    /**
     * @return mLastUpdate
     */
    public long getLastUpdate() {
        return mLastUpdate;
    }

    /**
     * @return mLayer
     */
    public int getLayer() {
        return mLayer;
    }

    /**
     * @return mParent
     */
    public String getParent() {
        return mParent;
    }

    /**
     * @return mSpeak
     */
    public String getSpeak() {
        return mSpeak;
    }

    /**
     * @return mType
     */
    public int getType() {
        return mType;
    }

    /**
     * @return mWeight
     */
    public int getWeight() {
        return mWeight;
    }

    /**
     * @return mWord
     */
    public String getWord() {
        return mWord;
    }

    /**
     * @return mWordType
     */
    public int getWordType() {
        return mWordType;
    }
}
