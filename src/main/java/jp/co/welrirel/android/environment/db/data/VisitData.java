/*
 * Holds one visit record: an id, a genre id and genre string, start and idle times, a landmark id
 * and a visit count. The constructor fills every field and only getters follow, so an instance
 * keeps its values for its whole lifetime. The constructor takes two long times side by side, so
 * swapping pStarttime and pIdletime compiles without any warning.
 */
package jp.co.welrirel.android.environment.db.data;

/**
 * 訪問データクラス
 *
 */
public class VisitData {

    private long mId;

    private int mGenreid;

    private long mStarttime;

    private long mIdletime;

    private String mGenre;

    private String mLandmarkid;

    private int mVisitCount;

    public VisitData(final long pId, final int pGenreid, final long pStarttime, final long pIdletime, final String pGenre, final String pLandmarkid,
            final int pVisitCount) {
        mId = pId;
        mGenreid = pGenreid;
        mStarttime = pStarttime;
        mIdletime = pIdletime;
        mGenre = pGenre;
        mLandmarkid = pLandmarkid;
        mVisitCount = pVisitCount;
    }

    public String getGenre() {
        return mGenre;
    }

    public int getGenreid() {
        return mGenreid;
    }

    public long getId() {
        return mId;
    }

    public long getIdletime() {
        return mIdletime;
    }

    public String getLandmarkid() {
        return mLandmarkid;
    }

    public long getStarttime() {
        return mStarttime;
    }

    public int getVisitCount() {
        return mVisitCount;
    }
}
