/*
 * Builds a fixed list of planner classes once, when the class is initialized, and hands each one
 * to a PlannerManager, keyed by the class's name. The static block fills the list, and
 * registerPlanners only reads it, so the set and order of registrations stay the same for the life
 * of the process. Two debug planners join the list only when debug logging is enabled at the
 * moment the class is first initialized. The class is abstract and has only static members, so it
 * cannot be instantiated directly and is used through registerPlanners alone.
 */
package app.brain.config;

import app.model.PlannerManager;

import app.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.advertisement.AdvertisementPlanner;
import jp.co.welrirel.android.emopar.brain.planner.alarmtrigger.AlarmTriggerPlanner;
import jp.co.welrirel.android.emopar.brain.planner.calltrigger.CallTriggerPlanner;
import jp.co.welrirel.android.emopar.brain.planner.carelist.CareListPlanner;
import jp.co.welrirel.android.emopar.brain.planner.carelist.CareListSchedulePlanner;
import jp.co.welrirel.android.emopar.brain.planner.carelist.CareListTodoPlanner;
import jp.co.welrirel.android.emopar.brain.planner.character.AutoGrowthPlanner;
import jp.co.welrirel.android.emopar.brain.planner.ConfigChanger;
import jp.co.welrirel.android.emopar.brain.planner.cocorohome.CocoroHomePlanner;
import jp.co.welrirel.android.emopar.brain.planner.cocoroid.BackupRecommendPlanner;
import jp.co.welrirel.android.emopar.brain.planner.dialoguerequest.BatteryRequestPlanner;
import jp.co.welrirel.android.emopar.brain.planner.dialoguerequest.DiskUsageRequestPlanner;
import jp.co.welrirel.android.emopar.brain.planner.dialoguerequest.SyviVexRequestPlanner;
import jp.co.welrirel.android.emopar.brain.planner.dialoguerequest.WeatherRequestPlanner;
import jp.co.welrirel.android.emopar.brain.planner.emomemo.EmoMemoPlanner;
import jp.co.welrirel.android.emopar.brain.planner.emomemo.EmoMemoReplyPlanner;
import jp.co.welrirel.android.emopar.brain.planner.emomemo.EmoMemoSchedulePlanner;
import jp.co.welrirel.android.emopar.brain.planner.emomemo.EmoMemoTriggerPlanner;
import jp.co.welrirel.android.emopar.brain.planner.exttrigger.ExternalTriggerPlanner;
import jp.co.welrirel.android.emopar.brain.planner.hanguptrigger.HangupTriggerPlanner;
import jp.co.welrirel.android.emopar.brain.planner.healthsupport.BodyWeightUserInputReplyPlanner;
import jp.co.welrirel.android.emopar.brain.planner.interview.InterviewPlanner;
import jp.co.welrirel.android.emopar.brain.planner.moonphase.MoonPhasePlanner;
import jp.co.welrirel.android.emopar.brain.planner.news.AlleLiaNewsPlanner;
import jp.co.welrirel.android.emopar.brain.planner.news.AlleLiaNewsRequestHeadlinePlanner;
import jp.co.welrirel.android.emopar.brain.planner.news.AlleLiaNewsRequestIdPlanner;
import jp.co.welrirel.android.emopar.brain.planner.news.NewsSummaryPlanner;
import jp.co.welrirel.android.emopar.brain.planner.news.NewsWordHeadlinePlanner;
import jp.co.welrirel.android.emopar.brain.planner.permissionrequest.PermissionRequestPlanner;
import jp.co.welrirel.android.emopar.brain.planner.permissionrequest.PermissionRequestSpeakPlanner;
import jp.co.welrirel.android.emopar.brain.planner.railresetencourage.RailResetEncouragePlanner;
import jp.co.welrirel.android.emopar.brain.planner.recommend.SyvoLinPlanner;
import jp.co.welrirel.android.emopar.brain.planner.schedule.ScheduleOfficeInPlanner;
import jp.co.welrirel.android.emopar.brain.planner.talkstyle.TalkStylePlanner;
import jp.co.welrirel.android.emopar.brain.planner.valdenia.ValdeNiaReplyPlanner;
import jp.co.welrirel.android.emopar.debug.broadcast.BroadcastSpeakPlanner;
import jp.co.welrirel.android.emopar.debug.gadget.DebugPlanner;

public abstract class PlannerRegistry {

    /**
     * Raw list of Class objects. It is private, so only the static block below writes it and only
     * registerPlanners reads it. It holds 35 entries, or 37 when debug logging is on.
     */
    private static final List PLANNER_CLASSES;

    static {
        // The order of the add calls is the order in which registerPlanner is called, so moving a
        // line changes the order the manager receives the planners in.
        PLANNER_CLASSES = new ArrayList();
        PLANNER_CLASSES.add(EmoMemoPlanner.class);
        PLANNER_CLASSES.add(EmoMemoReplyPlanner.class);
        PLANNER_CLASSES.add(EmoMemoTriggerPlanner.class);
        PLANNER_CLASSES.add(EmoMemoSchedulePlanner.class);
        PLANNER_CLASSES.add(AdvertisementPlanner.class);

        PLANNER_CLASSES.add(BodyWeightUserInputReplyPlanner.class);
        PLANNER_CLASSES.add(ValdeNiaReplyPlanner.class);
        PLANNER_CLASSES.add(CareListSchedulePlanner.class);
        PLANNER_CLASSES.add(CareListTodoPlanner.class);
        PLANNER_CLASSES.add(CareListPlanner.class);
        PLANNER_CLASSES.add(CallTriggerPlanner.class);
        PLANNER_CLASSES.add(HangupTriggerPlanner.class);
        PLANNER_CLASSES.add(AlarmTriggerPlanner.class);

        PLANNER_CLASSES.add(WeatherRequestPlanner.class);
        PLANNER_CLASSES.add(BatteryRequestPlanner.class);
        PLANNER_CLASSES.add(DiskUsageRequestPlanner.class);
        PLANNER_CLASSES.add(SyviVexRequestPlanner.class);

        PLANNER_CLASSES.add(RailResetEncouragePlanner.class);

        PLANNER_CLASSES.add(TalkStylePlanner.class);

        PLANNER_CLASSES.add(ScheduleOfficeInPlanner.class);

        PLANNER_CLASSES.add(NewsSummaryPlanner.class);
        PLANNER_CLASSES.add(AlleLiaNewsPlanner.class);
        PLANNER_CLASSES.add(AlleLiaNewsRequestIdPlanner.class);
        PLANNER_CLASSES.add(AlleLiaNewsRequestHeadlinePlanner.class);
        PLANNER_CLASSES.add(NewsWordHeadlinePlanner.class);

        PLANNER_CLASSES.add(CocoroHomePlanner.class);
        PLANNER_CLASSES.add(BackupRecommendPlanner.class);
        PLANNER_CLASSES.add(PermissionRequestSpeakPlanner.class);
        PLANNER_CLASSES.add(ExternalTriggerPlanner.class);
        PLANNER_CLASSES.add(AutoGrowthPlanner.class);
        PLANNER_CLASSES.add(PermissionRequestPlanner.class);
        PLANNER_CLASSES.add(InterviewPlanner.class);
        PLANNER_CLASSES.add(SyvoLinPlanner.class);
        PLANNER_CLASSES.add(ConfigChanger.class);

        // debug builds only
        if (DebugLog.isEnabled()) {
            // DebugLog.isEnabled() is read only once, during class initialization, so turning
            // debug logging on later does not add these two planners.
            PLANNER_CLASSES.add(DebugPlanner.class);
            PLANNER_CLASSES.add(BroadcastSpeakPlanner.class);
        }

        // This is added after the debug block, so it is always the last entry, with or without the
        // debug planners.
        PLANNER_CLASSES.add(MoonPhasePlanner.class);
    }

    /**
     * Calls registerPlanner once per listed class, in list order. The key is getName(), which is
     * the class's fully qualified binary name, so a nested class would contain '$'. Calling this
     * twice hands the same classes to the manager again, and what that does depends on
     * PlannerManager.
     */
    public static void registerPlanners(PlannerManager plannerManager) {
        // The cast only re-types the raw list for the loop. Every element is a Class literal added
        // above, so the loop's element cast cannot fail at run time.
        for (Class aClass : (List<Class>) PLANNER_CLASSES) {
            plannerManager.registerPlanner(aClass.getName(), aClass);
        }
    }
}
