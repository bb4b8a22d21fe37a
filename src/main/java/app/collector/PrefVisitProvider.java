/*
 * Exposes fields of the PrefVisitData2 object stored under "prefVisitKey" as variables.
 * IsVisitPrefectures combines that object with visit records from PrefVisitDao for each prefecture
 * passed in the options. The update date is turned into a relative day label.
 */
package app.collector;

import android.content.Context;

import app.db.PrefVisitDao;
import app.util.DebugLog;
import app.util.JapaneseText;
import settings.AppPreferences;
import visitdata.PrefVisitData2;

/**
 * 都道府県訪問情報変数群
 * 
 */
public class PrefVisitProvider extends AbstractDataCollector {

    private Context context;

	/**
	 * コンストラクタ
	 */
	PrefVisitProvider(Context context) {
        this.context = context;
		// 更新日
		addVariable(ValueType.String, "PrefVisit_UpdateDate");

		addVariable(ValueType.String, "PrefVisit_Name");

		addVariable(ValueType.String, "PrefVisit_Code");

		addVariable(ValueType.String, "PrefVisit_Region");

		addVariable(ValueType.Number, "PrefVisit_Count");

		addVariable(ValueType.Boolean, "IsVisitPrefectures");
	}

    /**
     * The result is true only when options exist, the stored count is exactly 1, the stored code
     * is among the options, and every option has a latest visit, e.g. count 1, code "13", options
     * {"13"} and a record for "13".
     */
    private void checkVisitPrefectures(PrefVisitData2 visitData2, String... options){
        if(options.length<1){
            DebugLog.logError("PrefVisitCollector", "Unexpected options count of IsVisitPrefectures");
            // With no options, the value is logged and reported as null, without options attached.
            putBoolean("IsVisitPrefectures", (Boolean) null);
            return;
        }else if(visitData2.getCount() != 1){
            putBoolean("IsVisitPrefectures", false, options);
            return;
        }else if(!containsOption(visitData2.getCode(), options)){
            putBoolean("IsVisitPrefectures", false, options);
            return;
        }
        // Each option is looked up in turn, and the first one with no visit record ends the check
        // with false.
        for(String option : options){
            if(PrefVisitDao.getLatestVisitForPref(context, option) == null) {
                putBoolean("IsVisitPrefectures", false, options);
                return;
            }
        }
        putBoolean("IsVisitPrefectures", true, options);
    }

	/**
	 * 都道府県訪問情報変数群の更新
	 * 
	 * @param variableName
	 *            変数名
	 */
	@Override
	void loadVariable(String variableName, String... options) {

		AppPreferences appPref = AppPreferences.getInstance();
		PrefVisitData2 visitData2 = (PrefVisitData2) (appPref
				.getObject("prefVisitKey"));

		switch (variableName) {
        case "PrefVisit_UpdateDate":
            // The stored update date is rendered as a relative day label rather than a raw date.
            putString(variableName, JapaneseText.relativeDayLabel(visitData2.getUpdateDate()));
            break;
        case "PrefVisit_Count":
            putNumber(variableName, (float)visitData2.getCount());
            break;
        case "PrefVisit_Region":
            putString(variableName, visitData2.getRegion());
            break;
        case "PrefVisit_Code":
            putString(variableName, visitData2.getCode());
            break;
        case "PrefVisit_Name":
            putString(variableName, visitData2.getName());
            break;
        case "IsVisitPrefectures":
            checkVisitPrefectures(visitData2, options);
            break;
		}
	}

    /**
     * The match is exact and case-sensitive; options must not contain null, since each one is the
     * receiver of equals.
     */
    public boolean containsOption(String param, String... options){
        for(String option : options){
            if(option.equals(param))
                return true;
        }
        return false;
    }
}
