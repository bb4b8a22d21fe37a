package jp.co.welrirel.android.emopar.backup;

import app.db.InterestsManager;

import app.interests.WordDao;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Interests DBの一行分に対応する構造体.
 * 
 */
public class InterestsDBRecord implements Restorable{
    /**
     * This class has the same simple name as the data-layer InterestsDBRecord, so that type is
     * always written fully qualified here.
     */
    private static final long serialVersionUID = -7332463045024238497L;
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
     * Interestsテーブルの一行分のデータ構造.
     * 
     * @param base    表記
     * @param word    読み
     * @param speak    発音
     * @param type    種別
     * @param wordType    カテゴリを示す種別記号
     * @param weight    重み付け
     * @param layer    単語階層
     * @param parent    親単語
     * @param lastUpdate    最終更新日時
     */
    public InterestsDBRecord(String base, String word, String speak, int type, int wordType,
            int weight, int layer, String parent, long lastUpdate) {
        mBase = base;
        mWord = word;
        mSpeak = speak;
        mType = type;
        mWordType = wordType;
        mWeight = weight;
        mLayer = layer;
        mParent = parent;
        mLastUpdate = lastUpdate;
    }
    
    /**
     * 履歴数を取得します.
     * 
     * @param context    アプリの{@link Context}
     * @return    履歴数
     */
    public static int getRecordCount(Context context) { 
        // The count comes from WordDao, while getRecords reads its rows through InterestsManager.
        return WordDao.getCount(context);
    }

    /**
     * これまでに保持してきたinterestsのデータを取得する.
     * 
     * @param context    コンテキスト
     * @return    {@link InterestsDBRecord}のリスト
     */
    public static List<InterestsDBRecord> getRecords(Context context) {
        ArrayList<InterestsDBRecord> list = new ArrayList<InterestsDBRecord>();

        // All interest records are read, with no time filter.
        List<jp.co.welrirel.android.environment.db.data.InterestsDBRecord> roomList
            = InterestsManager.getInterestsRecords(context);
        for (jp.co.welrirel.android.environment.db.data.InterestsDBRecord entity : roomList) {
            // The arguments must follow the constructor order: base, word, speak, then type,
            // wordType, weight, layer. Swapping any of the strings or ints still compiles.
            list.add (new InterestsDBRecord(
                entity.getBase(),
                entity.getWord(),
                entity.getSpeak(),
                entity.getType(),
                entity.getWordType(),
                entity.getWeight(),
                entity.getLayer(),
                entity.getParent(),
                entity.getLastUpdate()
            ));
        }
        return list;
    }
    
    /**
     * @return base を戻します。
     */
    public String getBase() {
        return mBase;
    }
    
    /**
     * @return lastUpdate を戻します。
     */
    public long getLastUpdate() {
        return mLastUpdate;
    }
    
    /**
     * @return layer を戻します。
     */
    public int getLayer() {
        return mLayer;
    }
    
    /**
     * @return parent を戻します。
     */
    public String getParent() {
        return mParent;
    }
    
    /**
     * @return speak を戻します。
     */
    public String getSpeak() {
        return mSpeak;
    }
    
    /**
     * @return type を戻します。
     */
    public int getType() {
        return mType;
    }
    
    /**
     * @return weight を戻します。
     */
    public int getWeight() {
        return mWeight;
    }
    
    /**
     * @return word を戻します。
     */
    public String getWord() {
        return mWord;
    }
    
    /**
     * @return wordType を戻します。
     */
    public int getWordType() {
        return mWordType;
    }

    @Override
    public void restoreToDB(Context context) {
        // Every field goes back in the order it was read, so lastUpdate keeps its backed-up value
        // instead of the restore time.
        InterestsManager.saveInterest(context,
            new jp.co.welrirel.android.environment.db.data.InterestsDBRecord(
            mBase,
            mWord,
            mSpeak,
            mType,
            mWordType,
            mWeight,
            mLayer,
            mParent,
            mLastUpdate
            )
        );
    }
}
