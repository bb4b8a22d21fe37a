/*
 * Creates the SyviVex speak unit, either for its own trigger or through the static
 * createSyviVexUnit called by the greeting and office in/out planners. The static method returns
 * null when the planner is not ready, there is no context, there are no active routes in
 * RailRouteDao, or today is not a working day. Otherwise it returns the unit when forced or when
 * "IsNeedSpeak" is true.
 */
package app.scenario.speak;

import app.db.RailRouteDao;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import jp.co.welrirel.android.environment.db.data.DayType;
import app.citycode.DayTypeExplorer;
import app.util.DebugLog;
import settings.AppPreferences;
import speech.SpeechItem;

public class SyviVexSpeakPlanner extends AbstractSpeakListCreator {


    public SyviVexSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);
    }

    @Override
    public String[] getTriggerKeys() {

        return new String[] {
                "PlannerTrigKey:SyviVex"
        };
    }

    /**
     * The direct trigger skips the readiness, route and day-type checks and only needs
     * createSpeakUnit to succeed; otherwise it returns null.
     */
    @Override
    public List createSpeakList(String aTrigger) {

        List<SpeechItem> speakItemList = new ArrayList<SpeechItem>();
        SpeechItem speakItem = createSpeakUnit("SyviVex");
        if( null != speakItem ) {
            speakItemList.add(speakItem);
        } else {
            return null;
        }
        return speakItemList;
    }

    public static SpeechItem createSyviVexUnit(AbstractSpeakListCreator aSpeakListCreator, boolean aIsForced) {

        if (aSpeakListCreator.getSpeakPlanner().isPlannerReady("SyviVex") == false) {

            DebugLog.debugLog("SyviVexSpeakUnit", "not active planner");
            return null;
        }

        Context context = aSpeakListCreator.getContext();
        if (context == null) {

            DebugLog.debugLog("SyviVexSpeakUnit", "no context");
            return null;
        }

        // An empty set of active routes in RailRouteDao stops creation before the day check.
        if(RailRouteDao.getActiveRoutes(context).isEmpty()) {

            DebugLog.debugLog("SyviVexSpeakUnit", "no route");
            return null;
        }

        // Calendar.DAY_OF_WEEK is 1 for Sunday and 7 for Saturday.
        int dayofweek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

        // A HOLIDAY day type returns null. An UNKNOWN day type falls back to the weekday,
        // returning null on Saturday or Sunday. Any other day type continues, whatever the
        // weekday.
        if (!DayTypeExplorer.getInstance().getTodayDayType(aSpeakListCreator.getContext()).equals(DayType.HOLIDAY)){
            if (!(DayTypeExplorer.getInstance().getTodayDayType(aSpeakListCreator.getContext()).equals(DayType.UNKNOWN) && ((dayofweek == 1 || dayofweek == 7)))){

            }else{
                DebugLog.debugLog("SyviVexSpeakUnit", "not weekday");
                return null;
            }
        }else{
            DebugLog.debugLog("SyviVexSpeakUnit", "not weekday");
            return null;
        }

        SpeechItem outOfficeRailSpeak = null;

        DebugLog.debugLog("SyviVexSpeakUnit", "createSpeakUnit");
        // The unit is created before the need check, so createSpeakUnit runs even when the result
        // is then discarded.
        outOfficeRailSpeak = aSpeakListCreator.createSpeakUnit("SyviVex");
        // Forced callers, such as the morning greeting, always get the unit, which may itself be
        // null. Others get it only when "IsNeedSpeak" is true, with the flag treated as false when
        // absent.
        if (aIsForced == true || AppPreferences.getInstance().getBoolean("IsNeedSpeak", false) == true) {

            return outOfficeRailSpeak;
        }

        DebugLog.debugLog("SyviVexSpeakUnit", "no trouble");

        return null;
    }
}
