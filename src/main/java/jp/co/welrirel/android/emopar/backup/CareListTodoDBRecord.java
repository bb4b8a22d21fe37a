package jp.co.welrirel.android.emopar.backup;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class CareListTodoDBRecord implements Restorable {
    private static final long serialVersionUID = 5003608406915218941L;
    private CareListTodoDBRecord(String title,
                                 int status,
                                 long finishTimestamps,
                                 long limitTimestamps,
                                 long addedTimestamps,
                                 String type) {
        mTitle = title;
        mStatus = status;
        mFinishTimestamp = finishTimestamps;
        mLimitTimestamp = limitTimestamps;
        mAddedTimestamp = addedTimestamps;
        mType = type;
    }

    /**
     * Returns 0 without querying anything.
     */
    static public int getRecordCount(Context context) {
        return 0;
    }

    static public List<CareListTodoDBRecord> getRecords(Context context){
        return new ArrayList<CareListTodoDBRecord>();
    }
    @Override
    public void restoreToDB(Context context) {
    }
    /**
     * Fields are package-private and are set only by the private constructor.
     */
    String mTitle;
    int mStatus;
    long mFinishTimestamp;
    long mLimitTimestamp;
    long mAddedTimestamp;
    String mType;
}
