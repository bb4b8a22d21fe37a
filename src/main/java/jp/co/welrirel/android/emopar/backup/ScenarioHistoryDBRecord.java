/*
 * Holds one row of the scenario history provider (scenario number, view count and last update
 * value) for backup, and inserts it back on restore. Reading is delegated to
 * ScenarioHistoryRecords, which builds these records from the same content URI.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * シナリオ視聴履歴DBレコード
 */
public class ScenarioHistoryDBRecord implements Restorable {
    
    /**
     * Java serialization stream identifier. Changing it makes previously written records of this
     * class fail to deserialize.
     */
    private static final long serialVersionUID = -1560792500163646454L;

    /**
     * Must match the URI in ScenarioHistoryRecords, because records read there are written back
     * here.
     */
    private static final Uri SCENARIO_URI = Uri.parse("content://jp.co.welrirel.android.emopar.provider.environment/scenariohistory");
    
    private static final String SCENARIO_NO_KEY = "SCENARIO_NO";
    private static final String VIEW_COUNT = "VIEW_COUNT";
    private static final String LAST_UPDATE_DATE = "LAST_UPDATE_DATE";
    
    final String mScenarioNo;
    final int mViewCount;
    /**
     * Value of the LAST_UPDATE_DATE column, written back unchanged by restoreToDB.
     */
    final long mLastUpdateDime;

    public ScenarioHistoryDBRecord(String no, int viewCount, long updateTime) {
        mScenarioNo = no;
        mViewCount = viewCount;
        mLastUpdateDime = updateTime;
    }

    /**
     * シナリオ視聴履歴のレコード数を返します。
     * @param context コンテキスト
     * @return レコード数
     */
    public static int getRecordCount(Context context) {
        // Counts by loading every record and taking the list size, so its cost grows with the
        // table.
        return ScenarioHistoryRecords.loadScenarioHistory(context).size();
    }
    
    /**
     * シナリオ視聴履歴DBテーブルからレコードを取得します。
     * @param context コンテキスト
     * @return バックアップレコードのリスト
     */
    public static List<ScenarioHistoryDBRecord> getRecords(Context context) {
        return ScenarioHistoryRecords.loadScenarioHistory(context);
    }
    
    /**
     * ローカルのシナリオ視聴履歴からレコードを取得します。
     * @param context コンテキスト
     * @return バックアップレコードのリスト
     */
    public static List<ScenarioHistoryDBRecord> getRecordsFromLocal(Context context) {
        // Reads the same provider as getRecords, so both return the same list.
        return ScenarioHistoryRecords.loadScenarioHistory(context);
    }


    /*
     * (非 Javadoc)
     * @see Restorable#restoreToDB(android.content.Context)
     */
    @Override
    public void restoreToDB(Context context) {
        ContentValues values = new ContentValues();
        values.put(SCENARIO_NO_KEY, mScenarioNo);
        values.put(VIEW_COUNT, mViewCount);
        values.put(LAST_UPDATE_DATE, mLastUpdateDime);
        
        context.getContentResolver().insert(SCENARIO_URI, values);
    }
}
