/*
 * Holds a to-do entry: a title, a status (ST_DO or ST_DONE), a type tag, finish, limit and added
 * timestamps, and a database id. The short constructor sets all three timestamps and the id to -1.
 * Only id, limit timestamp and title can change after construction, through their setters.
 */
package jp.co.welrirel.android.environment.db.data;

/**
 * お手入れリストTodoデータを保持するデータ。
 */
public class CareListTodoItem {

    public static final int ST_DO = 1;

    public static final int ST_DONE = 2;

    public static final String TYPE_FROM_SUGGEST = "from_suggest";

    public static final String TYPE_MANUAL = "manual";

    public static final String TYPE_GUIDE = "guide";

    // データベース用ID
    private long mId;

    private String mTitle;

    private int mStatus;

    private String mType;

    private long mFinishTimestamp;

    private long mLimitTimestamp;

    private long mAddedTimestamp;

    /**
     * -1 marks the id and every timestamp as unset. Finish and added times have no setter, so they
     * stay -1 on objects built this way.
     */
    public CareListTodoItem(String title, int status, String type) {
        this(title, status, type, -1, -1, -1, -1);
    }

    /**
     * All four trailing parameters are long and come in the order finish, limit, added, then id,
     * so swapping them would not cause a compile error.
     */
    public CareListTodoItem(String title, int status, String type, long timestampFinish,
            long timestampLimit, long timestampAdd, long _id) {
        this.mTitle = title;
        this.mStatus = status;
        this.mType = type;
        this.mFinishTimestamp = timestampFinish;
        this.mLimitTimestamp = timestampLimit;
        this.mAddedTimestamp = timestampAdd;
        this.mId = _id;
    }

    public long getAddedTimestamp() {
        return mAddedTimestamp;
    }

    public long getFinishTimestamp() {
        return mFinishTimestamp;
    }

    public long getId() {
        return mId;
    }

    public long getLimitTimestamp() {
        return mLimitTimestamp;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    /**
     * Replaces the id, including the -1 placeholder set by the short constructor.
     */
    public void setId(long id) {
        this.mId = id;
    }

    public void setLimitTimestamp(long limitTimestamp) {
        this.mLimitTimestamp = limitTimestamp;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }
}
