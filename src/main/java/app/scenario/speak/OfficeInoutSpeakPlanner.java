/*
 * Builds the speech for the office in/out trigger. It starts with a date-time item and the
 * trigger's own unit. Then it adds items that depend on the "StatusKeyInOffice" flag from
 * LorroDorManager, and a schedule when the reminder falls on today. It ends with either an EmoMemo
 * category list or the trigger's emo unit. Lists of two items or fewer are dropped; otherwise the
 * head card is cleared and insertTalkStyle may put a talk-style unit first.
 */
package app.scenario.speak;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.android.emopar.brain.planner.SpeakPlannerAdapter;
import jp.co.welrirel.android.emopar.brain.scenario.impl.IScenarioManager;
import app.device2.LorroDorManager;
import app.reminder.Reminder;
import settings.AppPreferences;
import speech.SpeechItem;

public class OfficeInoutSpeakPlanner extends AbstractSpeakListCreator {

    public OfficeInoutSpeakPlanner(IScenarioManager aScenarioManager, SpeakPlannerAdapter aSpeakPlanner) {

        super(aScenarioManager, aSpeakPlanner);
    }

    @Override
    public String[] getTriggerKeys() {

        return new String[] {
                "PlannerTrigKey:OfficeInout"
        };
    }

    /**
     * True only when "EmoMemoSchedule" is among the priority categories and the stored EmoMemo
     * speak type is 6 or 7.
     */
    private boolean hasEmoMemoSpeak() {

        List<String> speakCategoryList = getPriorityCategories();

        if (speakCategoryList == null || speakCategoryList.size() == 0) {

            return false;
        }

        if (speakCategoryList.contains("EmoMemoSchedule") == false) {

            return false;
        }

        int speakType = AppPreferences.getInstance().getInt("EmoMemoSpeakTypeKey");
        if (speakType == 7 || speakType == 6) {

            return true;
        }

        return false;
    }

    /**
     * True only when "Schedule" is a priority category, a Reminder is stored under
     * "ScheduleDisplayDataKey", and its start falls on today's calendar date.
     */
    private boolean hasTodaySchedule() {

        List<String> speakCategoryList = getPriorityCategories();
        if (speakCategoryList == null || speakCategoryList.size() == 0) {

            return false;
        }

        if (speakCategoryList.contains("Schedule") == false) {

            return false;
        }


        AppPreferences preferences = AppPreferences.getInstance();
        Reminder reminder = (Reminder)preferences.getObject("ScheduleDisplayDataKey");
        if (reminder == null) {

            return false;
        }

        Calendar startCalendar = startOfDay(System.currentTimeMillis());
        Date reminderStartTime = reminder.getStartTime();
        // Both times are truncated to midnight in the default time zone, so the compare only
        // checks the date. For example, a reminder at 18:30 matches a call at 09:00 on the same
        // day.
        Calendar reminderEndCalendar = startOfDay(reminderStartTime.getTime());

        if (startCalendar.compareTo(reminderEndCalendar) == 0) {

            return true;
        }

        return false;
    }

    private Calendar startOfDay(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    @Override
    public List createSpeakList(String aTrigger) {

        List<SpeechItem> speakList = new ArrayList<SpeechItem>();

        SpeechItem dateTime = createSpeakUnit("DateTime");
        // Without the date-time head nothing is spoken, because later code treats index 0 as the
        // head.
        if (dateTime == null) {
            return null;
        }

        speakList.add(dateTime);

        SpeechItem mainTalk = createSpeakUnit(aTrigger);
        if (mainTalk != null) {

            speakList.add(mainTalk);
        }

        LorroDorManager env = LorroDorManager.getInstance(getContext());
        // The flag defaults to true, so a missing value counts as in the office. When env is null,
        // neither the in-office branch nor the out-of-office branch runs.
        if (env != null && env.getBoolean("StatusKeyInOffice", true) == false) {

            // Leaving the office: rail delay only when there is trouble
            AppPreferences.getInstance().putBoolean("ServerAccessPermission", false);
            // "ForOfficeOut" is set true only for the duration of the createSyviVexUnit call and
            // reset to false right after it, with "ServerAccessPermission" false to match
            // aIsForced false.
            AppPreferences.getInstance().putBoolean("ForOfficeOut", true);

            SpeechItem outOfficeRailSpeak = SyviVexSpeakPlanner.createSyviVexUnit(this, false);
            if (outOfficeRailSpeak != null) {

                speakList.add(outOfficeRailSpeak);
            }

            AppPreferences.getInstance().putBoolean("ForOfficeOut", false);

            SpeechItem weather = createSpeakUnit("WeatherTomorrow");
            if (weather != null) {

                speakList.add(weather);
            }
        }

        // Arriving at the office
        if (env != null && env.getBoolean("StatusKeyInOffice", true) == true) {

            SpeechItem careListSchedule = null;

            // The in-office unit is named "ScheduleOfficeIn", but it is only created when the
            // CareList planner is ready.
            if (getSpeakPlanner().isPlannerReady("CareList") == true) {

                careListSchedule = createSpeakUnit("ScheduleOfficeIn");
            }

            if (careListSchedule != null) {

                speakList.add(careListSchedule);
            }
        }

        if (hasTodaySchedule()) {
            SpeechItem schedule = createSpeakUnit("Schedule");
            if (schedule != null) {

                speakList.add(schedule);
            }
        }

        // The EmoMemo list and the trigger's emo unit are alternatives; exactly one branch is
        // tried.
        if (hasEmoMemoSpeak() == true) {

            List<SpeechItem> emoMemoList = createCategorySpeakList("EmoMemoSchedule");

            if (emoMemoList != null) {

                speakList.addAll(emoMemoList);
            }
        } else {

            // The emo unit name is the trigger key with "Emo" appended.
            SpeechItem emoTalk = createSpeakUnit(aTrigger + "Emo");
            if (emoTalk != null) {

                speakList.add(emoTalk);
            }
        }

        // More than two items are required. For example, date-time and main talk alone make 2, so
        // null is returned.
        if (speakList.size() <= 2) {

            return null;
        }

        SpeechItem headSpeeaU = speakList.get(0);
        // The head card is cleared before insertTalkStyle runs, so a talk-style unit inserted at
        // index 0 copies the head's tag, not its card.
        headSpeeaU.setCardType(SpeechItem.CardType.None);
        PlannerTriggerSpeakPlanner.insertTalkStyle(this, speakList);

        return speakList;
    }
}
