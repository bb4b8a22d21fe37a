/*
 * Checks what each notice gadget shows by storing its input in AppPreferences under the key the
 * gadget reads, building the gadget and resuming it through shown(). shown() inflates the gadget's
 * RemoteViews and joins their text with GadgetManager.collectText, the same call the manager uses.
 * The text is checked with contains, and getGroup and getSubtitle with equality. Values written
 * earlier in a test stay in place for its later steps, so a step changes only the keys it needs,
 * as the schedule test does with the countdown flag.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Context;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import app.model3.TimeSpan;
import app.reminder.Reminder;
import app.seasons.SeasonalTerm;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.backuprestore.BackupRestoreGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.cinemaranking.CinemaRankingGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.healthsupport.BodyWeightUserInputReplyGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.networkusage.NetworkUsageGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.news.NewsGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.reconsent.ReConsentGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.schedule.ScheduleGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.solarterm.SolarTermGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.special.SpecialDayGadget;
import jp.co.welrirel.android.environment.db.contact.BatteryChargeData;
import jp.co.welrirel.android.environment.db.data.CinemaData;
import jp.co.welrirel.android.environment.db.data.NewsRecord;
import settings.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The lock-screen gadgets that tell of a schedule, the phone or a topic: each is resumed on what
 * its planner stores and shows its caption, units and labels as the gadget manager draws them.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeGadgetsTest {

    /**
     * The application context is shared by every gadget the tests build and is also the context
     * RemoteViews are applied against.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = AppPreferences.getInstance();

    /** The texts of the gadget's views, as GadgetManager collects them when it shows the gadget. */
    static String shown(SupporterGadget gadget) {
        // onResume runs before getViews so the gadget reads its stored data first; apply inflates
        // with a null parent, and the cast assumes the root view is a ViewGroup.
        gadget.onResume();
        return GadgetManager.collectText((ViewGroup) gadget.getViews().apply(RuntimeEnvironment.getApplication(), null));
    }

    /**
     * Builds an all-day-flag-free reminder for 9:30 on the day that lies the given number of days
     * ahead, with equal start and end; Calendar.add rolls the month and year, so 1 on the 31st of
     * a month gives the 1st of the next.
     */
    private Reminder dentistInDays(int days) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, days);
        start.set(Calendar.HOUR_OF_DAY, 9);
        start.set(Calendar.MINUTE, 30);
        return new Reminder("歯医者", start.getTime(), start.getTime(), false, false, true);
    }

    @Test
    public void scheduleHeadsTomorrowAndCountsDownToALaterDay() {
        prefs.putObject("ScheduleDisplayDataKey", dentistInDays(1));
        SupporterGadget schedule = new ScheduleGadget(context);
        // The group here is read after onActivate alone, without resuming the gadget or drawing
        // its views.
        schedule.onActivate();
        assertEquals("明日の予定", schedule.getGroup());

        // The same gadget is reactivated on a reminder three days ahead with the countdown flag
        // on; its text must then carry the count 3 and its group must change.
        prefs.putObject("ScheduleDisplayDataKey", dentistInDays(3));
        prefs.putBoolean("IsCountdownScheduleDataKey", true);
        schedule.onActivate();
        String text = GadgetManager.collectText((ViewGroup) schedule.getViews().apply(context, null));
        assertTrue(text, text.contains("歯医者まで") && text.contains("あと3"));
        assertEquals("予定", schedule.getGroup());
        // the special day's gadget is grouped under the same caption
        assertEquals("予定", new SpecialDayGadget(context).getGroup());
    }

    @Test
    public void batteryChargeTellsTheStateAndLevel() {
        // With the level at 85 and the stop state, the subtitle is expected to hold the fixed
        // label followed by 85 and a percent sign.
        prefs.putInt("BatteryPowerKey", 85);
        prefs.putObject("ChargeStateKey", BatteryChargeData.ChargeState.STOP);
        SupporterGadget gadget = new BatteryChargeGadget(context);
        String text = shown(gadget);
        assertTrue(text, text.contains("充電を終了しました"));
        assertEquals("電池残量 85%", gadget.getSubtitle());
    }

    @Test
    public void networkUsageNamesTheDayAndTheLimit() {
        // The second TimeSpan argument is 5 × 1024 × 1024 = 5,242,880.
        prefs.putObject("NetworkUsageDataKey", new TimeSpan(0, 5L * 1024 * 1024, false));
        SupporterGadget gadget = new NetworkUsageGadget(context);
        String text = shown(gadget);
        assertTrue(text, text.contains("昨日のデータ通信量") && text.contains("目安"));
        assertEquals("昨日の通信量", gadget.getGroup());
    }

    @Test
    public void cinemaRankingShowsTheRunningTime() {
        // The running time of 133 must appear in the caption after a full-width space, so the
        // expected string has to keep that exact character.
        prefs.putObject("cinemaRankingDataKey", new CinemaData(1, 1, "海の映画", 0L, "ウミノエイガ",
                "http://localhost/", 133, "", "", false, "ドラマ"));
        SupporterGadget gadget = new CinemaRankingGadget(context);
        String text = shown(gadget);
        assertTrue(text, text.contains("話題の映画　上映時間 133分"));
        assertEquals("映画ランキング", gadget.getGroup());
    }

    @Test
    public void bodyWeightReplyShowsTheScaleMessages() {
        SupporterGadget gadget = new BodyWeightUserInputReplyGadget(context);
        // Modes and messages are paired by index, so both arrays must keep the same length and
        // order.
        int[] modes = {3, 4, 257, 258};
        String[] messages = {"体重を記録できませんでした", "体重はまだ記録されていません",
                "体組成計を登録できませんでした", "体組成計を登録しました"};
        for (int i = 0; i < modes.length; i++) {
            // Each pass rewrites the mode and resumes the same gadget instance, so the gadget has
            // to reread the mode on every onResume for the later messages to appear.
            prefs.putInt("KEY_WEIGHTMEMO_GADGET_MODE", modes[i]);
            String text = shown(gadget);
            assertTrue(text, text.contains(messages[i]));
        }
    }

    @Test
    public void solarTermNamesTheTermOfTheDay() {
        prefs.putObject("SolarTermDataKey", new SeasonalTerm("冬至", "とうじ"));
        SupporterGadget gadget = new SolarTermGadget(context);
        String text = shown(gadget);
        assertTrue(text, text.contains("今日は") && text.contains("冬至"));
        assertEquals("二十四節気", gadget.getGroup());
        // The subtitle joins the term with its reading in parentheses, with no space between them.
        assertEquals("今日は冬至(とうじ)", gadget.getSubtitle());
    }

    @Test
    public void backupRestoreAndReConsentAskTheUser() {
        SupporterGadget backup = new BackupRestoreGadget(context);
        // The backup gadget is given no stored data; shown is called only to resume it before its
        // group and subtitle are read.
        shown(backup);
        assertEquals("バックアップの復元", backup.getGroup());
        assertTrue(backup.getSubtitle(), backup.getSubtitle().startsWith("復元していないバックアップがあります"));

        SupporterGadget reConsent = new ReConsentGadget(context);
        String text = shown(reConsent);
        assertTrue(text, text.contains("利用規約への同意が必要です") && text.contains("タップして確認してください"));
    }

    @Test
    public void newsIsGroupedAsNews() {
        // Only the group is checked; the record just gives the gadget something to resume on.
        prefs.putObject("NewsRecordKey", new NewsRecord("1", "見出し", "国内", "http://localhost/", 0L));
        SupporterGadget gadget = new NewsGadget(context);
        shown(gadget);
        assertEquals("ニュース", gadget.getGroup());
    }
}
