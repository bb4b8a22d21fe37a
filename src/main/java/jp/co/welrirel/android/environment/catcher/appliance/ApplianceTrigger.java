/*
 * Builds and sends habit reports over the appliance link. Reports start when the user comes home
 * or wakes up, or when sendTriggerEvent receives a getoff, arrive_office or leave_office command.
 * onIndexedFlag and onRangeUpdate are the listener callbacks that produce back_home and wakeup,
 * while ApplianceCatcher calls sendTriggerEvent directly with command events. Each report gathers
 * habit times from HabitRepository, step counts from PedometerDao, calendar entries and a stored
 * aircon place into one JSON array. It wraps that array with the event key and hands it to
 * ApplianceConnector through a delayed Handler post. Nothing is sent while no link token is
 * stored.
 */
package jp.co.welrirel.android.environment.catcher.appliance;

import app.db.CocoroMembersDao;
import app.db.HabitRepository;
import app.db.ApplianceStore;
import app.db.PedometerDao;

import app.environment.listener.IndexedFlagListener;
import app.environment.listener.RangeListener;

import app.appliance.ApplianceConnector;

import app.util.DateUtils;

import app.device2.Logger2;
import app.device2.CatcherManager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.data.PedometerData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 外部イベントを送信するトリガー
 *
 */
public class ApplianceTrigger implements IndexedFlagListener, RangeListener {

    /**
     * Only logs each request's start and result code; sendTriggerEvent gets no feedback on whether
     * a send succeeded.
     */
    private ApplianceConnector.RequestCallback trackerListener = new ApplianceConnector.RequestCallback() {
        @Override
        public void onRequestResult(ApplianceConnector.ApiRequest args, int result) {
            Logger2.debug("ApplianceTrigger", args.toString() + " end:" + result);
        }

        @Override
        public void onRequestStarted(ApplianceConnector.ApiRequest args) {
            Logger2.debug("ApplianceTrigger", args.toString() + " start");
        }
    };

    private Context context;

    private CatcherManager eventSource;

    private ApplianceConnector tracker;

    /**
     * Package-private; the connector is built once here with trackerListener and reused for every
     * send.
     */
    ApplianceTrigger(Context context, CatcherManager catcher) {
        this.context = context;
        this.eventSource = catcher;
        this.tracker = new ApplianceConnector(this.context, trackerListener);
    }

    /**
     * 次に始まる習慣(next_habit)のイベントを作る
     */
    private JSONObject buildNextHabit(String time, String event, int usual_time) {
        // The builders here return the shape {time, value:{category, ...}}. A JSONException from
        // put is swallowed, leaving whatever was set before it. usual_time is stored as the raw
        // integer passed in.
        JSONObject res = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            /**
             * Value
             */
            // categoryの種類(next_habit)
            value.put("category", "next_habit");
            /**
             * 次に始まる行動(Habitの種類)
             */
            value.put("event", event);
            /**
             * 習慣的な時刻
             */
            value.put("usual_time", usual_time);
            /**
             * EventPayload
             */
            res.put("time", time);
            res.put("value", value);
        } catch (JSONException e) {
            // 無視する
        }
        return res;
    }

    /**
     * 前回の習慣(prev_habit)のイベントを作る
     */
    private JSONObject buildPrevHabit(String time, String event, long pre_time) {
        // pre_time is formatted with DateUtils.formatTime yet stored under the same usual_time key
        // that buildNextHabit fills with a raw integer.
        JSONObject res = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            /**
             * Value
             */
            // categoryの種類(prev_habit)
            value.put("category", "prev_habit");
            /**
             * 前回行われた行動(Habitの種類)
             */
            value.put("event", event);
            /**
             * 前回の行動の時刻
             */
            value.put("usual_time", DateUtils.formatTime(pre_time));
            /**
             * EventPayload
             */
            res.put("time", time);
            res.put("value", value);
        } catch (JSONException e) {
            // 無視する
        }
        return res;
    }
    /**
     * カレンダーの予定からscheduleのイベントを作る。
     */
    private JSONObject buildSchedule(String time) {
        // A null array, from missing permission or no events in the window, leaves the whole
        // schedule entry out rather than sending it empty.
        JSONArray info = readCalendarEvents();
        if (info == null) {
            return null;
        }


        JSONObject res = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            /**
             * Value
             */
            // categoryの種類(schedule)
            value.put("category", "schedule");
            /**
             * infoに「JSONObject」型の予定が配列となって入る
             * event        予定名
             * time         開始時間
             */
            value.put("info", info);
            /**
             * EventPayload
             */
            res.put("time", time);
            res.put("value", value);
        } catch (JSONException e) {
            // 無視する
        }
        return res;
    }


    /**
     * 本日の歩数と通常の歩数のイベントを作る
     */
    private JSONObject buildPedometer(String time, String type, int step, int usual_step) {
        // With step below 0, step_count is put as null, which org.json treats as removing the key,
        // so the field is absent. sendTriggerEvent passes -1 when today's count is missing or
        // zero.
        JSONObject res = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            /**
             * Value
             */
            // categoryの種類
            value.put("category", "pedometer");

            // type is left out when null or empty, which is the case whenever today's steps fall
            // inside the usual band.
            if (!TextUtils.isEmpty(type)) {

                /**
                 * 歩数の異常
                 * "type": "less_than_usual",
                 * "type": "more_than_usual",
                 */
                value.put("type", type);
            }
            /**
             * 本日の歩数
             */
            value.put("step_count", (step < 0 ? null : step));
            /**
             * 通常の歩数
             */
            value.put("usual_step_count", usual_step);
            /**
             * EventPayload
             */
            res.put("time", time);
            res.put("value", value);
        } catch (JSONException e) {
            // 無視する
        }
        return res;
    }

    /**
     * カレンダーの読み出し。
     * @return 本日から2日分のカレンダーイベント一覧。1件も無ければ null
     */
    private JSONArray readCalendarEvents() {
        // Without READ_CALENDAR no query is made, and the caller treats the schedule as absent.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        JSONArray res = new JSONArray();

        // 表示対象で、group.v.calendar.google.comのカレンダーを除く予定
        String where = "visible = 1 " +
                " AND ownerAccount NOT LIKE \"%@group.v.calendar.google.com%\" " +
                "AND dtstart BETWEEN ? AND ?";

        // Clearing the time fields gives local midnight today. end is start plus two days minus 1
        // ms, so a run at 15:00 covers 00:00 today through 23:59:59.999 tomorrow, inclusive
        // because of BETWEEN.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long start = calendar.getTimeInMillis();
        // 2日先のデータを検索条件に設定
        long end = start + TimeUnit.DAYS.toMillis(2) - 1;

        String[] projection = new String[]{"title", "dtstart"};
        String[] selectionArgs = new String[]{ String.valueOf(start), String.valueOf(end) };
        String sortOrder = "dtstart ASC";

        // Sorting by dtstart lists events in start order; a null cursor leaves the array empty,
        // which turns into null below.
        Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, where, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndex("title"));
                long begin = cursor.getLong(cursor.getColumnIndex("dtstart"));
                Logger2.debug("ApplianceTrigger", "title=" + title + ", begin=" + begin);
                // Untitled events are skipped, and the bracketed marker text is stripped from
                // titles that carry it.
                if (title == null) {
                    continue;
                }
                if (title.contains("[エモパー]")) {
                    title = title.replace("[エモパー]", "");
                }
                try {
                    JSONObject d = new JSONObject();
                    d.put("event", title);
                    d.put("time", DateUtils.formatTime(begin));
                    res.put(d);
                } catch (JSONException e) {
                    // 無視する
                }
            }
            cursor.close();
        }
        // An empty result becomes null, so callers need only one absence check.
        return (res.length() == 0 ? null : res);
    }

    /**
     * 帰宅前にエアコンONを提案する場所のイベントを作る。
     */
    private JSONObject buildAirconPlace(String time) {
        // エアコンONを提案するPlaceを取り出す
        String place = ApplianceStore.findDetailValue(context, "suggest_aircon_on_before_backhome", "place");
        // Only the place detail stored under the suggest_aircon_on_before_backhome key is used;
        // when none is stored, the aircon entry is left out.
        if (place == null) {
            return null;
        }
        JSONObject res = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            /**
             * Value
             */
            value.put("category", "aircon_place");
            value.put("place", place);
            res.put("time", time);
            res.put("value", value);
        } catch (JSONException e) {
            // 無視する
        }
        return res;
    }

    /**
     * The top-level object the connector receives: the triggering event name under event_key and
     * the gathered entries under data.
     */
    private JSONObject buildEventPayload(String eventKey, JSONArray json) {
        JSONObject res = new JSONObject();
        try {
            res.put("event_key", eventKey);
            res.put("data", json);
        } catch (JSONException e) {
            // 無視する
        }
        return res;
    }

    /**
     * { "category": "habit", "type": "faster_than_usual" または "later_than_usual", "minute": 分 }
     */
    private JSONObject buildHabit(String time, String type, int minute) {
        JSONObject res = new JSONObject();
        JSONObject value = new JSONObject();
        try {
            value.put("category", "habit");
            value.put("type", type);
            value.put("minute", minute);
            res.put("time", time);
            res.put("value", value);
        } catch (JSONException e) {
            // 無視する
        }
        return res;
    }

    /**
     * フラグの変化を受け取る
     *
     * @param type  フラグの種類
     * @param value 新しいフラグの値
     */
    @Override
    public void onIndexedFlag(int type, boolean value) {
        // 在宅

        if (type == 1) {
            // Only flag type 1 turning true reaches the back_home logic; false values and other
            // types are ignored.
            if (value) {
                Logger2.debug("ApplianceTrigger", "home event:IN");

                /**
                 * 条件を満たせば「back_home」送信
                 */
                if (HabitRepository.isInOffice(context)) {
                    Logger2.debug("ApplianceTrigger", "isInOffice:true");
                    sendTriggerEvent("back_home");
                } else {
                    // 外出した時刻
                    long outHomePermTime = HabitRepository.getOutHomePermTime(context);
                    // 最後に外出してからの時間
                    long time = System.currentTimeMillis() - outHomePermTime;
                    // -1 means no leave time is stored, and a non-positive difference also sends
                    // nothing. toDays truncates, so 23 h away sends nothing while 30 h away sends
                    // back_home.
                    if (outHomePermTime != -1 && time > 0) {
                        if (TimeUnit.MILLISECONDS.toDays(time) >= 1) {
                            Logger2.debug("ApplianceTrigger", "outhome over 1day");
                            sendTriggerEvent("back_home");
                        }
                    }
                }
            }
        }
    }

    public void start() {
        Logger2.debug("ApplianceTrigger", "start");
        // Passes this listener and a Handler bound to the calling thread's Looper to the
        // CatcherManager; stop hands the same listener to stopAllCatchers.
        eventSource.unregisterAll(this, new Handler());
    }

    public void stop() {
        Logger2.debug("ApplianceTrigger", "stop");
        eventSource.stopAllCatchers(this);
    }

    /**
     * 起床を伝える
     */
    @Override
    public void onRangeUpdate(long start, long end) {
        Logger2.debug("ApplianceTrigger", "onWakeup(" + start + ", " + end + ")");
        /**
         * 目覚めたら、wakeupを送信
         */
        sendTriggerEvent("wakeup");
    }

    /**
     * Called from the listener callbacks and from ApplianceCatcher.onCommand. An event name
     * outside back_home, wakeup, getoff, arrive_office and leave_office still sends the pedometer,
     * schedule and aircon entries.
     */
    void sendTriggerEvent(String event) {
        Logger2.debug("ApplianceTrigger", "triggerSendEvent(" + event + ")");
        String LinkToken = CocoroMembersDao.getLinkToken(context);
        // Without a link token the whole report is skipped, and nothing is queued for later.
        if (TextUtils.isEmpty(LinkToken)) {
            Logger2.debug("ApplianceTrigger", "LinkToken is null");
            return;
        }

        // One timestamp string serves as the time of every entry in this report.
        String now = DateUtils.nowString();
        JSONArray events = new JSONArray();

        if ("back_home".equals(event)) {

            // Habit
            Calendar calendar = Calendar.getInstance();
            // time is the number of seconds since local midnight; for example, 18:30:15 gives
            // 66615, which is compared with the habitual back-home seconds from getType3Seconds.
            calendar.setTimeInMillis(System.currentTimeMillis());
            // 本日0時以降の経過秒数
            long time = TimeUnit.HOURS.toSeconds(calendar.get(Calendar.HOUR_OF_DAY))
                    + TimeUnit.MINUTES.toSeconds(calendar.get(Calendar.MINUTE)) + calendar.get(Calendar.SECOND);
            // 現時刻
            long now_second = time;
            long myHabitType3Seconds = HabitRepository.getType3Seconds(context);

            if (now_second != -1 && myHabitType3Seconds != -1) {
                /**
                 * 習慣の時刻との差(秒)
                 */
                int sub = (int) (now_second - myHabitType3Seconds);
                // sub is now minus habit. At 18:00 (64800) against a 19:00 habit (68400), sub is
                // -3600, which is at most -1800, so faster_than_usual with minute 60. At 19:15,
                // sub is 900, at least 600, so later_than_usual with 15. Anything in between adds
                // no habit entry.
                if (sub <= -TimeUnit.MINUTES.toSeconds(30)) {
                    // 30分以上早い
                    JSONObject habit = buildHabit(now, "faster_than_usual", (int) TimeUnit.SECONDS.toMinutes(-sub));
                    events.put(habit);
                }
                else if (sub >= TimeUnit.MINUTES.toSeconds(10)) {
                    // 10分以上遅い
                    JSONObject habit = buildHabit(now, "later_than_usual", (int) TimeUnit.SECONDS.toMinutes(sub));
                    events.put(habit);
                }
            }

            // 出かけた時刻を取得
            long out_home_tmp = HabitRepository.readTemporaryHabitTime(context, "action_out_home");
            long out_home_perm = HabitRepository.getOutHomePermTime(context);
            // The temporary out_home time wins over the permanent one, so at most one prev_habit
            // entry is added.
            if (out_home_tmp != -1) {
                JSONObject prev_habit = buildPrevHabit(now, "out_home", out_home_tmp);
                events.put(prev_habit);
            } else if (out_home_perm != -1) {
                JSONObject prev_habit = buildPrevHabit(now, "out_home", out_home_perm);
                events.put(prev_habit);
            }

            // 習慣的な寝る時刻
            long type4 = HabitRepository.getType4Seconds(context);
            // The habitual sleep time is cast to int and sent as next_habit; -1 means none is
            // known.
            if (type4 != -1) {
                JSONObject next_habit = buildNextHabit(now, "sleep", (int) type4);
                events.put(next_habit);
            }

        } else if ("wakeup".equals(event)) {
            // Habit
            // 本日起床した時間
            long latest_type1_time = HabitRepository.getLatestType1Time(context);
            // 習慣的に起床している時間
            long type1 = HabitRepository.getType1Seconds(context);
            // Both values must be known. Their difference is tested against thresholds in seconds:
            // 1800 or more earlier gives faster_than_usual, 300 or more later gives
            // later_than_usual, and anything else adds no habit entry.
            if (latest_type1_time != -1 && type1 != -1) {

                // 30分以上早い、もしくは、5分以上遅い
                int sub = (int) (latest_type1_time - type1);
                if (sub <= -TimeUnit.MINUTES.toSeconds(30)) {
                    // 本来の起床時間より早い場合
                    JSONObject habit = buildHabit(now, "faster_than_usual", (int) TimeUnit.SECONDS.toMinutes(-sub));
                    events.put(habit);
                }
                else if (sub >= TimeUnit.MINUTES.toSeconds(5)) {
                    // 本来の起床時間より遅い場合
                    JSONObject habit = buildHabit(now, "later_than_usual", (int) TimeUnit.SECONDS.toMinutes(sub));
                    events.put(habit);
                }
            }

            // 最後に寝た時刻の取得
            long latest_type4_time = HabitRepository.getLatestType4Time(context);
            if (latest_type4_time != -1) {
                JSONObject prev_habit = buildPrevHabit(now, "sleep", latest_type4_time);
                events.put(prev_habit);
            }
            // 習慣的に出かける時刻
            long type2 = HabitRepository.getType2Seconds(context);
            if (type2 != -1) {
                JSONObject next_habit = buildNextHabit(now, "out_home", (int) type2);
                events.put(next_habit);
            }

        } else if ("getoff".equals(event) || "arrive_office".equals(event) || "leave_office".equals(event)) {
            // Habit
            // 出かけた時刻を取得
            long out_home_tmp = HabitRepository.readTemporaryHabitTime(context, "action_out_home");
            // These three events use only the temporary out_home time, without the permanent
            // fallback that back_home applies.
            if (out_home_tmp != -1) {
                JSONObject prev_habit = buildPrevHabit(now, "out_home", out_home_tmp);
                events.put(prev_habit);
            }
            // 習慣的な帰宅時刻
            long myHabitType3Seconds = HabitRepository.getType3Seconds(context);
            if (myHabitType3Seconds != -1) {
                JSONObject next_habit = buildNextHabit(now, "back_home", (int) myHabitType3Seconds);
                events.put(next_habit);
            }
        }

        // Pedometer

        /**
         * "less_than_usual" : 平均歩数の半分以下
         * "more_than_usual" : 平均歩数の1.5倍以上
         *
         */

        PedometerData today = PedometerDao.getTodayData(context);
        int usualStepCount = PedometerDao.getAverageSteps(context, 30);
        String check = null;
        int steps = -1;
        // Steps are compared only when today's count and the 30-day average are both positive.
        // With an average of 8000, 4000 or fewer is less_than_usual, 12000 or more is
        // more_than_usual, and 6000 sets no type.
        if (today != null && today.getStep() > 0 && usualStepCount > 0) {
            if (today.getStep() <= 0.5f * usualStepCount) {
                check = "less_than_usual";
            } else if (today.getStep() >= 1.5f * usualStepCount) {
                check = "more_than_usual";
            }
            steps = today.getStep();
        }
        JSONObject pedometer = buildPedometer(now, check, steps, usualStepCount);
        // The pedometer entry is added every time, even with no data: steps stays -1 and
        // usual_step_count may be 0 or less.
        events.put(pedometer);

        // Schedule
        JSONObject schedule = buildSchedule(now);
        if (schedule != null) {
            events.put(schedule);
        }

        // Aircon place
        JSONObject aircon_place = buildAirconPlace(now);
        if (aircon_place != null) {
            events.put(aircon_place);
        }

        // Construct payload
        JSONObject payload = buildEventPayload(event, events);
        // The batch holds exactly one payload.
        JSONArray batch = new JSONArray();
        batch.put(payload);
        Random random = new Random();
        int delay = 0;
        // Only wakeup reports are delayed, by nextInt(600000), which is 0 to 599999 ms; every
        // other event is posted with delay 0.
        if ("wakeup".equals(event)) {
            /**
             * ランダム（０～１０）分待って実行
             */
            delay = random.nextInt((int) TimeUnit.MINUTES.toMillis(10));
        }

        Logger2.debug("ApplianceTrigger", "sendEvents delay:" + delay);

        /**
         * 一定時間後にイベント送信
         */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                // Runs on the Looper of the thread that called sendTriggerEvent, because the
                // Handler is created there with no arguments. The token and batch captured above
                // are used as they were when posted.
                tracker.sendEvents(LinkToken, batch);

            }
        }, delay);
    }

}
