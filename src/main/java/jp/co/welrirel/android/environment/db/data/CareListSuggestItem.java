/*
 * Models a suggested list entry with a title, subtitle, term start and end, a type tag from the
 * TYPE_ constants, a status from the ST_ constants, and a limit time. equals and hashCode use only
 * title, subtitle, term end, type and limit time. Two suggestions that differ only in id, term
 * start or status therefore count as the same entry in hash-based collections. After construction
 * the subtitle is never null, and both methods rely on that.
 */
package jp.co.welrirel.android.environment.db.data;

import android.text.TextUtils;

/**
 * Care list Suggestデータを保持するクラス。
 */
public class CareListSuggestItem {

    /**
     * Type tags are plain strings compared with String.equals in equals, so a tag must match
     * exactly, including case.
     */
    public static final String TYPE_SCHEDULE = "schedule";
    public static final String TYPE_VISIT_PLACE = "visitPlace";
    public static final String TYPE_SUBTASK = "subTask";
    public static final String TYPE_GUIDE = "guide";
    public static final String TYPE_PERIODIC_TODO = "periodicTodo";
    public static final String TYPE_SEASON = "season";

    /** ニアワード周期スケジュール */
    public static final String TYPE_NEAR_WORD_PERIODIC_SCHEDULE = "nearWordPeriodicSchedule";

    /** ニアワード周期TODO */
    public static final String TYPE_NEAR_WORD_PERIODIC_TODO = "nearWordPeriodicTodo";

    /** 過去の予定 */
    public static final String TYPE_PAST_SCHEDULE = "pastSchedule";

    /** 過去のTODO */
    public static final String TYPE_PAST_TODO = "pastTodo";

    /** ニアワードイベント */
    public static final String TYPE_NEAR_EVENT = "nearEvent";

    /** ニアワード映画データ */
    public static final String TYPE_CINEMA = "cinema";

    /** ニアワードテレビおすすめ */
    public static final String TYPE_TV_RECOMMEND = "tvRecommend";

    /**
     * Display status values. Status is not part of equals or hashCode.
     */
    public static final int ST_DEFAULT = 1;
    public static final int ST_ADDED = 2;
    public static final int ST_DELETED = 3;

    /** データベース用id */
    private long mId;
    private String mTitle;
    private long mTermStart;
    private long mTermEnd;
    private String mType;
    private String mSubtitle;

    /** 表示状態（デフォルト、追加済み、削除済み） */
    private int mStatus;

    /** データ表示期限 */
    private long mLimitTime;

    /**
     * Passes -1 as the limit time. Because limit time takes part in equals, an item built here
     * never equals one built with a real limit time.
     */
    public CareListSuggestItem(long id, String title, String subtitle, long termStart, long termEnd,
            String type, int status) {
        this(id, title, subtitle, termStart, termEnd, type, status, -1);
    }

    public CareListSuggestItem(long id, String title, String subtitle, long termStart, long termEnd,
            String type, int status, long limitTime) {
        this.mId = id;
        this.mTitle = title;
        this.mSubtitle = subtitle;
        // Replaces a null subtitle with an empty string so that equals and hashCode can call
        // methods on mSubtitle directly. As a result, items with null and "" subtitles compare
        // equal.
        if (subtitle == null) this.mSubtitle = "";
        this.mTermStart = termStart;
        this.mTermEnd = termEnd;
        this.mType = type;
        this.mStatus = status;
        this.mLimitTime = limitTime;
    }

    /**
     * Only CareListSuggestItem instances can be equal; a null argument fails instanceof and
     * returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CareListSuggestItem)) {
            return false;
        }
        CareListSuggestItem item = (CareListSuggestItem) obj;
        // TextUtils.equals accepts null titles, so two items with null titles match on this field.
        if (!TextUtils.equals(mTitle, item.mTitle)) return false;
        if (!mSubtitle.equals(item.mSubtitle)) return false;
        if (mTermEnd != item.mTermEnd) return false;
        if (!mType.equals(item.mType)) return false;
        if (mLimitTime != item.mLimitTime) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Combines exactly the fields that equals compares, using the multiplier 31. A null title
        // or null type contributes 0.
        int result = mTitle != null ? mTitle.hashCode() : 0;
        result = 31 * result + mSubtitle.hashCode();
        // Folds a long into an int by XORing its high 32 bits into its low 32 bits. Example:
        // mTermEnd 0x100000002 gives 0x100000002 ^ 0x1 = 0x100000003, which the cast turns into 3.
        result = 31 * result + (int) (mTermEnd ^ (mTermEnd >>> 32));
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (int) (mLimitTime ^ (mLimitTime >>> 32));
        return result;
    }

    public long getId() {
        return mId;
    }

    public long getLimitTime() {
        return mLimitTime;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public long getTermEnd() {
        return mTermEnd;
    }

    public long getTermStart() {
        return mTermStart;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }
}
