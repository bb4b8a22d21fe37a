/*
 * Builds the greeting speech list for the greeting type stored in AppPreferences under
 * "GreetingDataKey". createSpeakList first checks the planner's visibility level for "Greeting",
 * then hands off to one builder per greeting type. Each builder creates speak units through the
 * inherited createSpeakUnit and buildSpeakUnit helpers. It orders them, clears or moves card types
 * so a greeting carries one card, and tags the closing "Emo" unit with the key of the item it
 * should follow. Several builders write preference flags just before creating units, so those
 * writes must stay ahead of the matching createSpeakUnit or createSyviVexUnit call.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.List;

import greeting.GreetingModule;
import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import app.model.SpeechPriority;
import speech.SpeechItem;
import settings.AppPreferences;
import app.util.DebugLog;

public class GreetingSpeakPlanner extends AbstractSpeakListCreator {

    public GreetingSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);
    }

    // Adds a head item followed by a tail item; the head takes over the tail's card
    private List addSpeakPair(List speakList, SpeechItem headSpeechItem, SpeechItem tailSpeechItem) {

        // Both items are required. If either is null nothing is added and the list comes back
        // unchanged, so a lone date-time or lone greeting is never spoken. Callers ignore the
        // return value because the same list is modified in place.
        if (headSpeechItem != null && tailSpeechItem != null) {

            SpeechItem.CardType type = tailSpeechItem.getCardType();
            headSpeechItem.setCardType(type);
            // The head gets a zero timestamp and the tail's card type, so the date-time item
            // stands in front of the greeting's card.
            headSpeechItem.setTimestamp(0L);
            // Only an InfoCard tail passes on its label, flag and title; other card types pass on
            // just the type.
            if (type == SpeechItem.CardType.InfoCard) {
                headSpeechItem.setLabel(tailSpeechItem.getLabel(), tailSpeechItem.isFlagged());
                headSpeechItem.setTitle(tailSpeechItem.getTitle());
            }
            speakList.add(headSpeechItem);
            // The tail's card is cleared after the head has copied it, so the pair ends up with a
            // single card, on the head item.
            tailSpeechItem.setCardType(SpeechItem.CardType.None);
            speakList.add(tailSpeechItem);
        }

        return speakList;
    }

    @Override
    public String[] getTriggerKeys() {

        return new String[]{};
    }

    @Override
    public List createSpeakList(String aTrigger) {

        // Returns null, and so speaks no greeting at all, unless the "Greeting" visibility level
        // equals the HIGH or MIDDLE priority value.
        int availability = getSpeakPlanner().getVisibilityLevel("Greeting");
        if (availability != SpeechPriority.HIGH.getValue() && availability != SpeechPriority.MIDDLE.getValue() ) {

            return null;
        }

        // The stored int is compared against each GreetingType value in turn. A value that matches
        // none leaves speakList null, and null is returned.
        int GreetingData = AppPreferences.getInstance().getInt("GreetingDataKey");
        List<SpeechItem> speakList = null;
        if (GreetingModule.GreetingType.Morning.getValue() == GreetingData) {

            speakList = createMorningList();

        } else if (GreetingModule.GreetingType.BeforeGoOut.getValue() == GreetingData) {

            speakList = createBeforeGoOutList();

        } else if (GreetingModule.GreetingType.DayTime.getValue() == GreetingData) {

            speakList = createDayTimeList();

        } else if (GreetingModule.GreetingType.ReturnHome.getValue() == GreetingData) {

            speakList = createReturnHomeList();

        } else if (GreetingModule.GreetingType.BeforeSleep.getValue() == GreetingData) {

            speakList = createBeforeSleepList();
        }


        return speakList;
    }


    private List createMorningList() {

        List<SpeechItem> speakList = new ArrayList<SpeechItem>();

        SpeechItem morningGreeting = buildSpeakUnit("GreetingMorning", "Greeting");
        SpeechItem dateTime = createSpeakUnit("DateTime");
        SpeechItem weather = null;

        // Unlike the other builders, the morning builder checks readiness with checkPlannerReady
        // and a true second argument.
        if (getSpeakPlanner().checkPlannerReady("Weather", true) == true) {

            weather = createSpeakUnit("Weather");
        }

        // The permission flag is written as true just before createSyviVexUnit is called with
        // aIsForced true. The two calls are kept as a pair, and the before-go-out and office-out
        // paths use false for both.
        AppPreferences.getInstance().putBoolean("ServerAccessPermission",true);
        // In the morning the rail delay item is always created
        SpeechItem syviVex = SyviVexSpeakPlanner.createSyviVexUnit(this, true);


        SpeechItem morningEmo = createSpeakUnit("GreetingMorningEmo");
        if (morningGreeting != null) {

            speakList.add(morningGreeting);
        }

        if (dateTime != null) {

            // Here the greeting is added on its own rather than through addSpeakPair, so the
            // date-time item's card is cleared and the greeting keeps its own.
            dateTime.setCardType(SpeechItem.CardType.None);
            speakList.add(dateTime);
        }

        if (syviVex != null) {

            speakList.add(syviVex);
        }


        if (weather != null) {

            speakList.add(weather);
        }

        // The closing emo unit is tagged with the weather item's key only when weather was
        // created; otherwise it is added untagged.
        if (morningEmo != null) {

            if (weather != null) {

                // After weather planner
                morningEmo.setTag(weather.getItemKey());
            }

            speakList.add(morningEmo);
        }

        // This builder has no minimum size, so it can return an empty list when every unit is
        // null.
        return speakList;
    }

    private List createBeforeGoOutList() {

        ArrayList<SpeechItem> speakList = new ArrayList<SpeechItem>();

        SpeechItem dateTime = createSpeakUnit("DateTime");
        SpeechItem beforeGoOutGreeting = buildSpeakUnit("GreetingGoout", "Greeting");

        SpeechItem beforeGoOutEmo = createSpeakUnit("GreetingGooutEmo");
        SpeechItem emoMemo = null;
        SpeechItem careList = null;

        // The EmoMemo schedule unit is only created when the planner is ready and the stored speak
        // type is 4.
        if (getSpeakPlanner().isPlannerReady("EmoMemoSchedule") == true) {

            int speakType = AppPreferences.getInstance().getInt("EmoMemoSpeakTypeKey");

            DebugLog.debugLog("Emomemo", "createUntilGoOutSpeakList() EmoMemo Active: type=" + speakType);
            if (speakType == 4) {
                emoMemo = createSpeakUnit("EmoMemoSchedule");
            }
        }

        if (getSpeakPlanner().isPlannerReady("CareList") == true) {

            // The care-list unit is created whenever its planner is ready. It is only added
            // further down if "CareListIsScheduleKey" is also true.
            careList = buildSpeakUnit("CareListSchedule", "CareListSchedulePlanner");
        }

        // Rail delay item is only created when there is trouble
        AppPreferences.getInstance().putBoolean("ServerAccessPermission", false);
        SpeechItem syviVex = SyviVexSpeakPlanner.createSyviVexUnit(this, false);

        // Add speak pair
        addSpeakPair(speakList, dateTime, beforeGoOutGreeting);

        if (emoMemo != null) {

            speakList.add(emoMemo);
        }

        if (careList != null && AppPreferences.getInstance().getBoolean("CareListIsScheduleKey") == true) {

            speakList.add(careList);
        }

        if (syviVex != null) {

            speakList.add(syviVex);
        }

        // The emo unit is tagged with the EmoMemo key only when an EmoMemo item exists.
        if (beforeGoOutEmo != null) {

            if (emoMemo != null) {

                beforeGoOutEmo.setTag(emoMemo.getItemKey());
            }

            speakList.add(beforeGoOutEmo);
        }

        // A list needs more than two items to be spoken. For example, date-time plus greeting plus
        // emo is 3 and is returned. The pair alone, or an empty list after a failed pair, returns
        // null.
        if (speakList.size() <= 2) {
            return null;
        }

        return speakList;
    }

    private List createDayTimeList() {

        ArrayList<SpeechItem> speakList = new ArrayList<SpeechItem>();
        SpeechItem dateTime = createSpeakUnit("DateTime");

        SpeechItem greetingNoon = buildSpeakUnit("GreetingNoon", "Greeting");
        SpeechItem noonEmo = createSpeakUnit("GreetingNoonEmo");

        // Unlike the other builders, the daytime list has no minimum size, so a bare emo unit or
        // an empty list is returned as is.
        addSpeakPair(speakList, dateTime, greetingNoon);

        if (noonEmo != null) {

            speakList.add(noonEmo);
        }

        return speakList;
    }

    private List createReturnHomeList() {

        List<SpeechItem> speakList = new ArrayList<SpeechItem>();

        SpeechItem returnHome = buildSpeakUnit("GreetingHome", "Greeting");
        SpeechItem dateTime = createSpeakUnit("DateTime");
        SpeechItem stepCount = null;

        // The step-count unit is only created when its planner is ready, and it becomes the tag
        // target for the return-home emo unit.
        if (getSpeakPlanner().isPlannerReady("TodayStepcount") == true) {

            stepCount = createSpeakUnit("TodayStepcount");
        }

        SpeechItem returnHomeEmo = createSpeakUnit("GreetingHomeEmo");

        if (returnHome != null) {

            speakList.add(returnHome);
        }

        if (dateTime != null) {

            dateTime.setCardType(SpeechItem.CardType.None);
            speakList.add(dateTime);
        }

        if (stepCount != null) {

            speakList.add(stepCount);
        }

        if (returnHomeEmo != null) {

            if (stepCount != null) {

                returnHomeEmo.setTag(stepCount.getItemKey());
            }

            speakList.add(returnHomeEmo);
        }

        // Up to three headline units are appended in order. The loop stops at the first null, so a
        // missing second headline also skips the third.
        if (getSpeakPlanner().isPlannerReady("NewsHeadline") == true) {

            String [] headlinePlannerNames = new String[]{
                    "NewsHeadline",
                    "NewsHeadline2nd",
                    "NewsHeadline3rd"};

            for (String headlinePlannerName : headlinePlannerNames) {

                SpeechItem headline = createSpeakUnit(headlinePlannerName);
                if (headline == null) {

                    break;
                }

                speakList.add(headline);
            }
        }

        // The return-home list needs more than two items to be spoken. For example, a greeting
        // plus date-time alone is 2 and returns null.
        if (speakList.size() <= 2) {
            return null;
        }

        return speakList;
    }

    private List createBeforeSleepList() {

        ArrayList<SpeechItem> speakList = new ArrayList<SpeechItem>();

        SpeechItem dateTime = createSpeakUnit("DateTime");
        SpeechItem beforeSleepGreeting = buildSpeakUnit("GreetingEvening", "Greeting");
        SpeechItem weather = null;
        SpeechItem emoMemo = null;
        SpeechItem alarm = null;

        if (getSpeakPlanner().isPlannerReady("Weather") == true) {

            weather = createSpeakUnit("Weather");
        }

        if (getSpeakPlanner().isPlannerReady("EmoMemoSchedule") == true) {

            int speechType = AppPreferences.getInstance().getInt("EmoMemoSpeakTypeKey");
            // Before sleep, the EmoMemo unit is only created when the stored speech type is 3;
            // before going out the type is 4.
            if (speechType == 3) {
                emoMemo = createSpeakUnit("EmoMemoSchedule");
            }
        }

        if (getSpeakPlanner().isPlannerReady("RecommendAlarm") == true) {

            // "AlarmSpeakSleep" is written as true before the RecommendAlarm unit is created, and
            // it is only written when that planner is ready.
            AppPreferences.getInstance().putBoolean("AlarmSpeakSleep", true);
            alarm = createSpeakUnit("RecommendAlarm");
        }

        SpeechItem beforeSleepEmo = createSpeakUnit("GreetingEveningEmo");

        addSpeakPair(speakList, dateTime, beforeSleepGreeting);

        if (weather != null) {

            speakList.add(weather);
        }

        if (emoMemo != null) {

            speakList.add(emoMemo);
        }

        if (alarm != null) {

            speakList.add(alarm);
        }

        // The emo unit's tag is picked by priority: the EmoMemo key first, then weather, then
        // alarm. It stays untagged when all three are null.
        if (beforeSleepEmo != null) {

            if (emoMemo != null) {

                beforeSleepEmo.setTag(emoMemo.getItemKey());

            } else {
                if (weather != null) {

                    beforeSleepEmo.setTag(weather.getItemKey());

                } else if (alarm != null) {

                    beforeSleepEmo.setTag(alarm.getItemKey());
                }
            }

            speakList.add(beforeSleepEmo);
        }

        if (speakList.size() <= 2) {
            return null;
        }

        return speakList;
    }
}
