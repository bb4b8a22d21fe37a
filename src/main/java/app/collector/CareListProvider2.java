/*
 * Maps to-do list variables onto AppPreferences keys whose names differ from the variable names.
 * The string variables go through updateStringByType, which turns an empty value into null. The
 * day count is read as an int and the three flags are read as booleans directly. The constructor
 * registers twelve variables, and loadVariable has a branch for each of them.
 */
package app.collector;

import app.util.DebugLog;
import settings.AppPreferences;

/**
 * やることリスト変数群
 *
 */
public class CareListProvider2 extends AbstractDataCollector {

    /**
     * Reads the string at key and publishes it under variableName, passing options through
     * unchanged.
     */
    private void updateStringByType(String key, String variableName, String... options) {
        AppPreferences appPref = AppPreferences.getInstance();
        DebugLog.debugLog("CareListTodoCollector", "updateStringByType:key="+key);
        String newVal = appPref.getString(key);
        // An empty string is reported as null, so consumers see a single "no value" state for both
        // missing and empty.
        if(newVal != null && newVal.length()!=0) {
            putString(variableName, newVal, options);
        } else {
            // The cast makes the null select the String overload of putString.
            putString(variableName, (String)null, options);
        }
    }
    @Override
    void loadVariable(String variableName, String... options) {

        // Each variable reads its own key, e.g. CareListTodoList reads CareListTodoListSpeakKey;
        // any name not matched writes nothing.
        if(variableName.equals("CareListReason")) {
            updateStringByType("CareListTodoReasonKey", variableName, options);
        } else if(variableName.equals("CareListDetail")){
            updateStringByType("CareListTodoDetailKey", variableName, options);
        } else if(variableName.equals("CareListType")){
            updateStringByType("CareListTypeKey", variableName, options);
        } else if(variableName.equals("CareListDaysFromAdd")){
            // The stored int is widened to float for the numeric variable.
            int val = AppPreferences.getInstance().getInt("CareListDaysFromAddKey");
            putNumber(variableName, (float) val, options);

        } else if(variableName.equals("IsCareListSchedule")){
            boolean val = AppPreferences.getInstance().getBoolean("CareListIsScheduleKey");
            putBoolean(variableName, (val), options);

        } else if(variableName.equals("IsCareListExpiredTodo")){
            boolean val = AppPreferences.getInstance().getBoolean("IsCareListExpiredTodoKey");
            putBoolean(variableName, (val), options);

        } else  if(variableName.equals("IsCareListTodo")){
            boolean val = AppPreferences.getInstance().getBoolean("IsCareListTodoKey");
            putBoolean(variableName, (val), options);
        } else  if(variableName.equals("CareListTodoList")){
            updateStringByType("CareListTodoListSpeakKey", variableName, options);
        } else  if(variableName.equals("CareListSuggestSchedule")){
            updateStringByType("CareListSuggestScheduleKey", variableName, options);
        } else if(variableName.equals("CareListExpiredTodoList")){
            updateStringByType("CareListExpiredTodoListSpeakKey", variableName, options);
        }else if(variableName.equals("CareListScheduleList")){
            updateStringByType("CareListScheduleListSpeakKey", variableName, options);
        }else if(variableName.equals("CareListTodayOrTomorrow")){
            updateStringByType("CareListTodayOrTomorrowKey", variableName, options);
        }
    }

    /**
     *
     * 　コンストラクタ                                    <br>
     *
     */
    CareListProvider2() {

        // 理由
        addVariable(ValueType.String, "CareListReason");

        // 詳細説明
        addVariable(ValueType.String, "CareListDetail");

        // 種別
        addVariable(ValueType.String, "CareListType");

        // Add変数
        addVariable(ValueType.Number, "CareListDaysFromAdd");

        // 	予定フラグ
        addVariable(ValueType.Boolean, "IsCareListSchedule");

        // 期限切れ ToDo フラグ
        addVariable(ValueType.Boolean, "IsCareListExpiredTodo");

        // ToDo フラグ
        addVariable(ValueType.Boolean, "IsCareListTodo");

        // 予定リストデータ
        addVariable(ValueType.String, "CareListScheduleList");

        // 期限切れ ToDo リストデータ
        addVariable(ValueType.String, "CareListExpiredTodoList");

        // ToDo リストデータ
        addVariable(ValueType.String, "CareListTodoList");

        // 	予定提案 データ
        addVariable(ValueType.String, "CareListSuggestSchedule");

        // 	本日か明日のデータ
        addVariable(ValueType.String, "CareListTodayOrTomorrow");

    }

}
