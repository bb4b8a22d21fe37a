/*
 * Moves stored scenario view counts into ValvoRioManager. Each history row becomes a
 * SpeakCountItem, and rows whose scenario number has an unusable shape are dropped. The local
 * history is cleared only when sendList returns a non-negative result.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.ScenarioHistory;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.speak.model.SpeakCountItem;

import app.util.DebugLog;
import valvorio.ValvoRioManager;

public abstract class ScenarioHistoryConverter {
    private static SpeakCountItem toScenarioRecord(ScenarioHistoryDBRecord record) {
        SpeakCountItem cd = new SpeakCountItem();
        String Id;

        cd.setCount(record.mViewCount);
        // Milliseconds are cut to whole seconds and narrowed to int.
        int numLastSec = (int)(record.mLastUpdateDime / 1000L);
        cd.setTimestamp(numLastSec);

        String baseScenarioPath = "/data/data/jp.co.welrirel.android.emopar/character";
        // Example: "a_b_c" gives case id "1", topic "c" and file .../character/a/scenarios/b.hvml.
        // "a_b_2_c" gives case id "2" and topic "c". Any other part count logs an error and
        // returns null.
        String[] codeSplit = record.mScenarioNo.split("_");
        if(codeSplit.length == 3){ //旧フォーマット
            cd.setCaseId("1");
            Id = codeSplit[2];

        }
        else if(codeSplit.length == 4){

            cd.setCaseId(codeSplit[2]);
            Id = codeSplit[3];

        }
        else{
            DebugLog.logError("ScenarioHistoryConverter", "ScenarioNo invalid formart:"+record.mScenarioNo);
          return null;
        }
        cd.setTopicId(Id);
        cd.setFilename(baseScenarioPath+"/" + codeSplit[0] + "/scenarios/" + codeSplit[1] + ".hvml");
        return cd;
    }

    public static void convertScenarioCounts(Context context, ValvoRioManager aValvoRioManager) {
        List<ScenarioHistoryDBRecord> scenarioHistories
                = (List<ScenarioHistoryDBRecord>) ScenarioHistoryRecords.loadScenarioHistory(context);

        // With no history nothing is sent. If every row is rejected, an empty list is still sent,
        // and a non-negative result still clears the history.
        if (scenarioHistories.isEmpty()) {
            return;
        }
        DebugLog.debugLog("ScenarioHistoryConverter", "convertScenarioCountData record count:" + scenarioHistories.size());
        ArrayList<SpeakCountItem> boxDataList =  new ArrayList<>();
        for (ScenarioHistoryDBRecord record : scenarioHistories) {
            SpeakCountItem cd = toScenarioRecord(record);
            if(cd!= null){
                boxDataList.add(cd);
            }
        }

        // Only items that converted are sent, in history order.
        int ret = aValvoRioManager.sendList(boxDataList);

        if (ret >= 0) {
            ScenarioHistory.clearHistory(context);
        }
    }
}
