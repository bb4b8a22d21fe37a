/*
 * Tests the variable collectors and the condition evaluator. Each test stores a value in
 * SharedDataStore, AppPreferences or the default preferences and then asks a collector for a
 * variable by name. Some first mark the build debuggable so the providers accept the read. The
 * condition test passes the collector to ConditionEvaluator, which fills in each ${Name} and
 * evaluates ge, lt, gt, eq, and and or. An unknown variable is a parse error, and a variable
 * without data raises NullDataException.
 */
package app.collector;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.db.SharedDataStore;
import app.expr.ConditionEvaluator;
import app.expr.ParseException2;
import app.reminder.Reminder;
import jp.co.welrirel.android.environment.db.data.LocalNewsData;
import settings.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The collectors read the environment providers, and scenario conditions pick their branch on those values. */
@RunWith(RobolectricTestRunner.class)
public class ContentsCollectorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void lastChargeFromTheSharedDataProviderDecidesTheCondition() throws Exception {
        // The shared data provider trusts a debuggable build; the release key is not at hand here.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The charge finished 50 h 5 min ago. The extra minutes keep the value off an exact hour,
        // and the collector reports 50 whole hours.
        SharedDataStore.putLong(context, "LastChargeFinish",
                System.currentTimeMillis() - TimeUnit.HOURS.toMillis(50) - TimeUnit.MINUTES.toMillis(5));

        DataCollector collector = CollectorHolder.getInstance(context);
        assertEquals(ValueType.Number, collector.getType("LastChargeHour"));
        assertEquals(50f, collector.getNumber("LastChargeHour"), 0f);

        // 50 ge 48 holds. With only this timestamp stored, ChargelessTime also reads 50, so the
        // whole and is true.
        assertTrue(ConditionEvaluator.evaluate("${LastChargeHour} ge 48 and ${ChargelessTime} eq 50", collector));
        // Both sides are false for 50: 50 lt 24 fails and 50 gt 100 fails.
        assertFalse(ConditionEvaluator.evaluate("${LastChargeHour} lt 24 or ${LastChargeHour} gt 100", collector));
        try {
            // An unknown name throws ParseException2 instead of evaluating to false.
            ConditionEvaluator.evaluate("${NoSuchVariable} eq 1", collector);
            fail("an unknown variable must not parse");
        } catch (ParseException2 expected) {
        }
    }

    @Test
    public void aVariableWithoutDataRaisesNullDataUntilReset() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        BatteryVariableCollector collector = new BatteryVariableCollector(context);
        try {
            // With nothing recorded, the number read fails with NullDataException rather than
            // returning 0.
            collector.getNumber("LastChargeHour");
            fail("no charge is recorded yet");
        } catch (NullDataException expected) {
        }
        SharedDataStore.putLong(context, "LastChargeFinish", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3));
        try {
            // The same instance still throws after data is stored, because the earlier empty
            // result is cached.
            collector.getNumber("LastChargeHour");
            fail("the null stays cached until reset");
        } catch (NullDataException expected) {
        }
        collector.reset();
        // reset clears the cache. The next read sees the charge 3 h ago, giving exactly 3.
        assertEquals(3f, collector.getNumber("LastChargeHour"), 0f);
    }

    @Test
    public void aScheduleEndingWithAStationIsReadAsTheStation() throws Exception {
        // The title ends with a station followed by a bracketed exit. ScheduleTitle keeps only
        // 東京駅, dropping the leading words and the bracketed part.
        AppPreferences.getInstance().putObject("ScheduleDisplayDataKey",
                new Reminder("待ち合わせ 東京駅（丸の内口）", new Date(), new Date(), false, false, false));
        assertEquals("東京駅", new ScheduleCollector(context).getString("ScheduleTitle"));
    }

    @Test
    public void localNewsWithoutAPrefectureNameSpeaksNoPlace() throws Exception {
        LocalNewsData news = new LocalNewsData();
        news.setPref("");
        AppPreferences.getInstance().putObject("LocalNewsSpeakData", news);
        AppPreferences.getInstance().putInt("LocalNewsSpeakDataPriority", 5);
        // An empty prefecture gives an empty place string, not an exception.
        assertEquals("", new LocalNewsSpeak(context).getString("NewsLocalPlace"));
    }

    @Test
    public void noSleepableTimeIsSpokenBeforeABedtimeIsLearned() throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        try {
            // Without a learned bedtime, SleepableTime throws instead of speaking a time.
            new HealthCollector(context).getString("SleepableTime");
            fail("no bedtime is learned yet");
        } catch (NullDataException expected) {
        }
    }

    @Test
    public void theUserNameLoadKeepsTheSavedAccentReading() throws Exception {
        // The saved accent is phoneme markup. UserReadName returns it unchanged, while UserName
        // gives the plain nickname.
        String accent = "<vtml_phoneme alphabet=\"x-pentax\" ph=\"タ'ロウ[名]\">たろう</vtml_phoneme>";
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        pref.edit().putString("preference_your_nickname", "たろう")
                .putString("preference_your_nickname_accent", accent).commit();
        assertEquals("たろう", new UserProfileCollector(context).getString("UserName"));
        assertEquals(accent, new UserProfileCollector(context).getString("UserReadName"));
    }

    @Test
    public void theAlarmTimeReadsAsTwelveHourHoursAndMinutes() throws Exception {
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 13);
        time.set(Calendar.MINUTE, 5);
        AppPreferences.getInstance().putLong("KeyAlarmTriggerTimestamp", time.getTimeInMillis());
        // 13:05 reads as 1時5分: a 12-hour hour and minutes without a leading zero.
        assertEquals("1時5分", new AlarmVariableCollector(context).getString("AlarmTriggerTimestamp"));
    }
}
