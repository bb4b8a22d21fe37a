/*
 * Reads every row of the scenario history content provider into a list of ScenarioHistoryDBRecord.
 * That class uses the list for counting and for backup.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * シナリオ視聴履歴を content provider から読み込むクラス。
 */
public abstract class ScenarioHistoryRecords {

    /** content provider のUri */
    private static final Uri scenarioUri = Uri.parse("content://jp.co.welrirel.android.emopar.provider.environment/scenariohistory");
    
    /**
     * シナリオ視聴履歴を読み込みます。
     */
    public static List loadScenarioHistory(Context con) {
        // The raw list holds only ScenarioHistoryDBRecord objects, and callers receive it as
        // List<ScenarioHistoryDBRecord> through an unchecked conversion.
        ArrayList recordList = new ArrayList();
        ContentResolver resolver = con.getContentResolver();
        Cursor c = resolver.query(scenarioUri, null, null, null, null);
        // A null cursor yields an empty list rather than null, so getRecordCount can call size()
        // directly.
        if (c == null) {
            return recordList;
        }
        
        while (c.moveToNext()) {
            String scenarioNo = c.getString(c.getColumnIndex("SCENARIO_NO"));
            int viewCount = c.getInt(c.getColumnIndex("VIEW_COUNT"));
            long updateDate = c.getLong(c.getColumnIndex("LAST_UPDATE_DATE"));
          
            ScenarioHistoryDBRecord record = new ScenarioHistoryDBRecord(
                    scenarioNo, viewCount, updateDate);
            
            recordList.add(record);
        }
        
        c.close();
        return recordList;
    }
    
}
