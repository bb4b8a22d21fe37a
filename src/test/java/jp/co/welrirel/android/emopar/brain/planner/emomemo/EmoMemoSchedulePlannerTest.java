package jp.co.welrirel.android.emopar.brain.planner.emomemo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.collector.CollectorHolder;
import app.collector.ProviderRegistry;
import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import settings.AppPreferences;

/**
 * A memo in the calendar with the reminder "at the time" (its description as the memo screen
 * writes it): the planner reads it on its schedule alarm, sets the reminder's alarm at the memo's
 * start, and when that rings raises the memo with its body as the speech text.
 */
@RunWith(RobolectricTestRunner.class)
public class EmoMemoSchedulePlannerTest {

    private static final String ACTION = "jp.co.welrirel.android.emopar.brain.planner.schedule.intent.action.";

    /** The device calendar: one writable calendar and the instance of one memo. */
    public static class CalendarStandIn extends ContentProvider {
        static long begin;
        static String reminders = "予定の時間内：未";

        @Override
        public Cursor query(Uri uri, String[] fields, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(fields);
            if (uri.getPath().startsWith("/calendars")) {
                cursor.addRow(new Object[]{1, "メモ", "me"});
                return cursor;
            }
            String memo = "【メモの全文】\n牛乳を買う\n\n【メモした日時】\n"
                    + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(begin - 3_600_000L)
                    + "\n\n【お知らせ状況】\n" + reminders + "\n\n※編集すると、エモパーがお知らせしなくなることがあります";
            cursor.addRow(new Object[]{7L, "[エモパー]牛乳", begin, begin + 1_800_000L, 0, null, memo});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void reminderAlarmRaisesTheMemoWithItsBody() throws Exception {
        // noon on the device: the memo's day is today and the planners are awake
        TimeZone zone = PlannerStarter.hourOnDevice(12);
        try {
            PlannerStarter starter = new PlannerStarter();
            shadowOf((Application) starter.context).grantPermissions("android.permission.READ_CALENDAR");
            CalendarStandIn.begin = System.currentTimeMillis() / 1000 * 1000 + 600_000L;
            Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar");
            ProviderRegistry.registerAll(starter.context);

            EmoMemoSchedulePlanner planner = starter.startListed(EmoMemoSchedulePlanner.class);
            starter.fire(ACTION + "get_schedule.emomemo_get_schedule_list");
            assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
            String remind = ACTION + "emomemo_alarm_change_status";
            assertEquals(CalendarStandIn.begin, starter.alarm(remind).getTriggerAtMs());

            starter.fire(remind);
            assertEquals(SpeechPriority.HIGH, planner.getPriority());
            CollectorHolder.getInstance(starter.context).reset();
            assertEquals("牛乳を買う", CollectorHolder.getInstance(starter.context).getString("EmoMemoScheduleTitle"));
            starter.manager.destroy();
            // the store is JVM-wide: later tests meet no displayed memo
            AppPreferences.getInstance().put("EmoMemoDisplayDataKey", null);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void noonReminderRingsAtNoonOfTheMemosDay() throws Exception {
        // eight in the morning on the device: the memo starts at 09:30 and is to be told at noon
        TimeZone zone = PlannerStarter.hourOnDevice(8);
        try {
            PlannerStarter starter = new PlannerStarter();
            shadowOf((Application) starter.context).grantPermissions("android.permission.READ_CALENDAR");
            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 9);
            day.set(Calendar.MINUTE, 30);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            CalendarStandIn.begin = day.getTimeInMillis();
            CalendarStandIn.reminders = "1日目の昼：未";
            Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar");
            ProviderRegistry.registerAll(starter.context);

            starter.startListed(EmoMemoSchedulePlanner.class);
            starter.fire(ACTION + "get_schedule.emomemo_get_schedule_list");
            day.set(Calendar.HOUR_OF_DAY, 12);
            day.set(Calendar.MINUTE, 0);
            assertEquals(day.getTimeInMillis(), starter.alarm(ACTION + "emomemo_alarm_change_status").getTriggerAtMs());
            starter.manager.destroy();
        } finally {
            CalendarStandIn.reminders = "予定の時間内：未";
            TimeZone.setDefault(zone);
        }
    }
}
