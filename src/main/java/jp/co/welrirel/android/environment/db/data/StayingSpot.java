package jp.co.welrirel.android.environment.db.data;

import android.location.Location;

/**
 * 滞在位置の情報を持つクラス
 */
public class StayingSpot {

    /**
     * 滞在位置の緯度、経度情報
     */
    private final Location mLocation;

    /**
     * 滞在位置名称
     */
    private String mName = "";

    /**
     * 滞在開始時間
     */
    private long mStartTime = 0;

    /**
     * 滞在終了時間
     */
    private long mLeaveTime = 0;
    
    /**
     * 滞在判定（移動中か滞在中か）
     */
    private boolean mIsStay = false;

    /**
     * コンストラクタ
     * @param pLat 緯度(double)
     * @param pLon 経度(double)
     * @param pStayingSpot 滞在位置情報
     */
    public StayingSpot(final double pLat, final double pLon, final StayingSpot pStayingSpot) {
        super();
        // Each instance gets its own Location tagged with the provider name "StayingSpot", so
        // setting coordinates here never touches another spot's Location.
        mLocation = new Location("StayingSpot");
        mLocation.setLatitude(pLat);
        mLocation.setLongitude(pLon);
        // pStayingSpot must be non-null. Name, start and leave times and the stay flag are copied
        // from it, but the position comes only from pLat and pLon.
        mName = pStayingSpot.getName();
        mStartTime = pStayingSpot.getStartTime();
        mLeaveTime = pStayingSpot.getLeaveTime();
        mIsStay = pStayingSpot.isStay();
    }

    /**
     * コンストラクタ
     * @param pLat 緯度(double)
     * @param pLon 経度(double)
     * @param pSpotName 滞在位置名称
     * @param pStartTime 滞在開始時刻
     * @param pLeaveTime 滞在終了時刻
     * @param pStayFlag 滞在判定フラグ
     */
    public StayingSpot(final double pLat, final double pLon, final String pSpotName, final long pStartTime, final long pLeaveTime, final int pStayFlag) {
        super();
        mLocation = new Location("StayingSpot");
        mLocation.setLatitude(pLat);
        mLocation.setLongitude(pLon);
        mName = pSpotName;
        mStartTime = pStartTime;
        mLeaveTime = pLeaveTime;
        // Only 1 means staying. Any other value, such as 0, 2 or -1, leaves mIsStay false.
        if (1 == pStayFlag) {
            mIsStay = true;
        }
    }

    /**
     * 滞在終了時刻を返す
     * @return 滞在終了時間
     */
    public long getLeaveTime() {
        return mLeaveTime;
    }

    /**
     * 位置情報を返す
     * @return 位置情報
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * 滞在位置名称を返す
     * @return 滞在位置名称
     */
    public String getName() {
        return mName;
    }

    /**
     * 滞在開始時刻を返す
     * @return 滞在開始時間
     */
    public long getStartTime() {
        return mStartTime;
    }

    /**
     * 滞在位置名称を設定する
     * @param pName 滞在位置名称
     */
    public void setName(final String pName) {
        mName = pName;
    }
    
    /**
     * 滞在判定（移動中か滞在中か）を設定する
     * @param pStay 滞在判定を表すフラグ（true：滞在中、false：移動中）
     */
    public void setStay(final boolean pStay) {
        mIsStay = pStay;
    }
    
    /**
     * 滞在判定（移動中か滞在中か）を取得する
     * @return 滞在判定（true:滞在中、false:移動中）
     */
    public boolean isStay() {
        return mIsStay;
    }
}
