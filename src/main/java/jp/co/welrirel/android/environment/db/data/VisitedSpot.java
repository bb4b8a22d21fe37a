package jp.co.welrirel.android.environment.db.data;

import android.location.Location;

/**
 * 入った事のある滞在地のポイントの情報を持つクラス
 *
 */
public class VisitedSpot {

    /**
     * 訪れるポイントの位置情報
     */
    private final Location mLocation;

    /**
     * 訪れるポイントの入った回数
     */
    private int mCount = 0;

    /**
     * 訪れるポイントの名称
     */
    private String mName = "";

    /**
     * 入った時のタイムスタンプ
     */
    private long mStartTime = 0;

    /**
     * 滞在時間
     */
    private long mStayingTime = 0;

    /**
     * 場所のID
     */
    private int mSpotId;

    /**
     * コンストラクタ
     * @param pLocation 訪れるポイントの位置情報
     * @param pName 訪れるポイントの名称
     * @param pStartTime 入った時のタイムスタンプ
     * @param pStayination 滞在時間
     * @param pCount 訪れるポイントの入った回数
     * @param pSpotId 場所のID
     */
    public VisitedSpot(final Location pLocation, final String pName, final long pStartTime, final long pStayination, final int pCount, final int pSpotId) {
        super();
        // The Location is stored by reference, so changes made through getLocation() affect this
        // spot's position.
        mLocation = pLocation;
        mName = pName;
        mStartTime = pStartTime;
        // pStayination is the staying time and is stored as mStayingTime. It is separate from
        // mStartTime, and no end time is stored.
        mStayingTime = pStayination;
        mCount = pCount;
        mSpotId = pSpotId;
    }

    /**
     * カウントを+1する
     *
     */
    public void countUp() {
        // This is the only way to change the visit count after construction. Each call adds
        // exactly one.
        mCount++;
    }

    /**
     * カウント数を返す
     * @return 訪れるポイントの入った回数
     */
    public int getCount() {
        return mCount;
    }

    /**
     * スポットIDを返す
     * @return int
     */
    public int getId() {
        return mSpotId;
    }

    /**
     * 位置情報を返す
     * @return 訪れるポイントの位置情報
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * 名称を返す
     * @return 訪れるポイントの名称
     */
    public String getName() {
        return mName;
    }

    /**
     * 入った時間を返す
     * @return 訪れるポイントに入った時のタイムスタンプ
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * 滞在時間を返す
     * @return long
     */
    public long getStayingTime() {
        return mStayingTime;
    }

    /**
     * スポットIDを設定する
     * @param pSpotId int
     */
    public void setId(final int pSpotId) {
        // The spot ID is the only identifier and can be replaced after construction. The other
        // fields are unaffected.
        mSpotId = pSpotId;
    }

    /**
     * 入った時間を設定する
     * @param pStartTime 入った時間
     */
    public void setStartTime(final long pStartTime) {
        mStartTime = pStartTime;
    }

    /**
     * 滞在時間を設定する
     * @param pStayingTime StayingTime
     */
    public void setStayingTime(final long pStayingTime) {
        mStayingTime = pStayingTime;
    }
}
