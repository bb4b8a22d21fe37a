package jp.co.welrirel.android.emopar.brain.planner.carelist;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.model.AbstractSpeechAgent;
import app.model.DialogueEvent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.db.CareListRepository;
import app.citycode.HabitExplorer;
import app.environment.listener.StartStopListener;
import app.timeline.DatedLabel;
import app.util.DateUtils;
import app.util.DebugLog;
import app.util.JapaneseText;
import greeting.GreetingModule;
import settings.AppPreferences;
import settings.DataChangeListener;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.environment.db.data.CareListTodoItem;

/**
 * 今日・明日の予定とTODOを発話用・ガジェット用のデータにまとめるプランナー。
 */
public class CareListPlanner extends AbstractSpeechAgent
        implements CareListAlarmManager.AlarmListener,
        StartStopListener, DataChangeListener {

    /**
     * ケアリスト関連のキー
     */
    public static final List careListKeys = Arrays.asList(new String[]{
            "CareListSchedule",
            "CareListTodo",
            "CareListTodoEmo"});

    /** TODO登録からの経過日数の区切り */
    static private final int[] dayIntervals = new int[]{3, 5, 7, 14, 30, 60, 90};

    /** 完了TODO管理 */
    private CareListDoneTodoManager scheduleWatcher;

    /** アラーム処理用マネージャ */
    private CareListAlarmManager eventWatcher;

    /** ワーカースレッド */
    private HandlerThread workerThread;

    /**
     * Refreshes today's data first, so the priority below reflects current flags.
     */
    @Override
    public void onStart() {
        final AppPreferences prefs = AppPreferences.getInstance();
        updateTodayCare();
        if (!prefs.getBoolean("CareListIsScheduleKey")
                && !prefs.getBoolean("IsCareListExpiredTodoKey")
                && !prefs.getBoolean("IsCareListTodoKey")) {
            // Chosen only when none of the three flags is set; any one of them gives HIGH.
            setPriority(SpeechPriority.INVISIBLE);
        } else {
            setPriority(SpeechPriority.HIGH);
        }
    }

    @Override
    public String getAgentName() {
        return "CareList";
    }

    /**
     * アラームが着信したときに呼び出されるイベントメソッドです。
     *
     * @param action アクション
     * @param extra  追加の値
     */
    @Override
    public void onAlarm(final String action, final long extra) {
        DebugLog.debugLog("CareListPlanner", "onAlarmFired:" + action);

        if (action.equals("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_ALARM")) {
            scheduleWatcher.updatePastSuggestions(extra);
        } else if (action.equals("jp.co.welrirel.android.emopar.planner.carelist.ACTION_ALARM_CARELIST_PRIO_DOWN")) {
            // 優先度を下げるアラーム
            AppPreferences prefs = AppPreferences.getInstance();
            final String time = prefs.getString("CareListTodayOrTomorrowKey");
            // Lowers priority only in daytime, only from HIGH, and only for a today list. A
            // tomorrow list prepared before sleep keeps HIGH.
            if (HabitExplorer.isDaytime(System.currentTimeMillis())
                    && getPriority().equals(SpeechPriority.HIGH)
                    && TextUtils.equals(time, "今日")) {
                DebugLog.debugLog("CareListPlanner", "down priority");
                setPriority(SpeechPriority.INVISIBLE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new Handler() binds to the looper of the thread calling onResume.
        getDispatcher().registerListener(this, new Handler());

        // 以下, プランナー起動時にやる処理
        //  - 完了TODO管理の開始
        //  - アラーム処理用マネージャの起動
        //  - ワーカースレッドの開始
        //  - 挨拶データの変更監視
        scheduleWatcher = new CareListDoneTodoManager(getAppContext());
        scheduleWatcher.start();

        eventWatcher = new CareListAlarmManager(getAppContext());
        eventWatcher.addListener(this);
        eventWatcher.start();

        // Started here and quit in onReset.
        workerThread = new HandlerThread("CareListPlanner");
        workerThread.start();
        // Makes onDataChanged run when the greeting data changes.
        AppPreferences.getInstance().registerListener("GreetingDataKey", this);
    }

    @Override
    public void onReset() {
        // The managers and thread created in onResume are torn down in reverse. The fields are not
        // null-checked, so onResume must have run first. super.onReset comes last.
        getDispatcher().unregisterListener(this);
        eventWatcher.removeListener(this);
        eventWatcher.stop();

        scheduleWatcher.stop();

        workerThread.quit();

        final AppPreferences prefs = AppPreferences.getInstance();
        prefs.unregisterListener(this);

        super.onReset();
    }

    @Override
    public void onMessage(OutputType msg) {
        super.onMessage(msg);

        // 出力後は優先度を下げる
        setPriority(SpeechPriority.INVISIBLE);
    }

    /**
     * Nothing stops here; the helpers live until onReset.
     */
    @Override
    public void onStop() {
    }

    @Override
    public void onDataChanged(String key) {
        final AppPreferences prefs = AppPreferences.getInstance();
        // Only GreetingDataKey is registered, so key is always that entry.
        final int greetingType = prefs.readInt(key);
        // 寝る前なら明日のケアリストを準備する
        if (greetingType == GreetingModule.GreetingType.BeforeSleep.getValue()) {

            DebugLog.debugLog("CareListPlanner", "on change before sleep");
            // Before sleep, tomorrow's data is built and priority follows the three flags.
            updateTomorrowCare();

            if (prefs.getBoolean("CareListIsScheduleKey")
                    || prefs.getBoolean("IsCareListExpiredTodoKey")
                    || prefs.getBoolean("IsCareListTodoKey")) {
                setPriority(SpeechPriority.HIGH);
            } else {
                setPriority(SpeechPriority.INVISIBLE);
            }
        } else if (greetingType == GreetingModule.GreetingType.BeforeGoOut.getValue()) {
            // Before going out, today's data is rebuilt but priority is left as it is.
            updateTodayCare();
        }
    }

    @Override
    public void onEvent(DialogueEvent event, String message) {
        DebugLog.debugLog("CareListPlanner", "onNotifyAction:" + event + "/" + message);

        // "0"なら今日、"1"なら明日のケアリストを更新
        if (event == DialogueEvent.DIALOGUE_REQUEST) {
            // Any message other than "0" or "1", including null, is ignored.
            if ("0".equals(message)) {
                updateTodayCare();
            } else if ("1".equals(message)) {
                updateTomorrowCare();
            }
        }
    }

    /**
     * 今日のケアリストに関してデータを更新してフラグ操作する。
     */

    private void updateTodayCare() {

        final AppPreferences prefs = AppPreferences.getInstance();
        // Written before loadScheduleList, because that method reads this entry for its plural
        // sentence.
        prefs.putString("CareListTodayOrTomorrowKey", "今日");

        loadScheduleList(0);

        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // todayBegin is local midnight of the current day and becomes the partition base.
        DateUtils.clearTimeOfDay(now);
        final long todayBegin = now.getTimeInMillis();

        List<CareListTodoItem> expiredTodos = new ArrayList<CareListTodoItem>();
        List<CareListTodoItem> todayTodos = new ArrayList<CareListTodoItem>();
        Map<Integer, List<CareListTodoItem>> todoMap = new HashMap<Integer, List<CareListTodoItem>>();
        // TODOを分類する
        partitionTodos(expiredTodos, todayTodos, todoMap, todayBegin);

        // Written even for an empty list, which gives "".
        prefs.putString("CareListExpiredTodoListSpeakKey", joinTitles(expiredTodos));

        String speak = "";
        String type = null;
        String[] gadget = null;

        int len = expiredTodos.size();
        if (len == 0) {
            prefs.putBoolean("IsCareListExpiredTodoKey", false );
            // A null gadget array marks that there are no expired items.
            prefs.putStringArray("CareListExpiredTodoListGadgetKey", null );
        } else {
            prefs.putBoolean("IsCareListExpiredTodoKey", true );
            prefs.putStringArray("CareListExpiredTodoListGadgetKey",
                    buildOverdueLabels(expiredTodos, todayBegin, true));
        }

        // 当日期限のもあれば一番に優先
        int size = todayTodos.size();
        if (size > 0) {
            speak = joinTitles(todayTodos);
            type = "当日期限";
            gadget = buildDeadlineLabels(todayTodos, true);
        } else if (todoMap.size() > 0) {
            // 経過日数をセットする
            for (int key : dayIntervals) {
                if (todoMap.containsKey(key)) {
                    prefs.putInt("CareListDaysFromAddKey", key);
                    speak = joinTitles(todoMap.get(key));
                    gadget = buildElapsedLabels(todoMap.get(key), key);
                    break;
                }
            }
            type = "一定期間経過";
        }

        // Depends only on due-today or elapsed items, not on expired ones. With neither, type is
        // null, speak is "" and gadget is null.
        if (speak.length() == 0) {
            prefs.putBoolean("IsCareListTodoKey", false );
        } else {
            prefs.putBoolean("IsCareListTodoKey", true );
        }

        prefs.putString("CareListTypeKey", type);
        prefs.putString("CareListTodoListSpeakKey", speak);
        prefs.putStringArray("CareListTodoListGadgetKey", gadget);
    }

    /**
     * 未完了のTODOを期限切れ、当日期限、登録からの経過日数ごとに分ける。
     * @param expiredTodos 期限切れのTODO
     * @param todayTodos 当日期限のTODO
     * @param listMap 経過日数ごとのTODO（nullなら分けない）
     * @param today 基準日の0時0分0秒のタイムスタンプ
     */
    private void partitionTodos(List<CareListTodoItem> expiredTodos,
                                                       List<CareListTodoItem> todayTodos,
                                                       Map<Integer, List<CareListTodoItem>> listMap,
                                                       long today) {
        // Each item returned is sorted into at most one bucket. Items in neither deadline bucket
        // are tried against the elapsed-day intervals.
        List<CareListTodoItem> todoArray = CareListRepository.findTodoItems(
                CareListPlanner.this.getAppContext(), null, null,
                1, null);

        // The deadline window is [today, today + 24 h).
        long tomorrow = today + TimeUnit.DAYS.toMillis(1);
        if (todoArray.size() != 0) {
            for (CareListTodoItem item : todoArray) {
                long limitTimestamp = item.getLimitTimestamp();
                // A limit of -1 skips the deadline checks and goes straight to the elapsed-day
                // grouping.
                if (limitTimestamp != -1L) {
                    if (limitTimestamp < today) {
                        expiredTodos.add(item);
                        continue;
                    } else if (today <= limitTimestamp && limitTimestamp < tomorrow) {
                        todayTodos.add(item);
                        continue;
                    }
                }
                if (listMap != null) {
                    long addedTime = (tomorrow - item.getAddedTimestamp());
                    // Integer division counts days up to the next midnight. With base midnight T,
                    // an item added at 10:00 on T minus 3 days gives 3 days 14 h, which is 3.
                    int diff = (int) (addedTime / TimeUnit.DAYS.toMillis(1));

                    for (int key : dayIntervals) {
                        // Only exact matches with dayIntervals are kept. Counts such as 4 or 10
                        // are dropped.
                        if (diff == key) {
                            List<CareListTodoItem> day;
                            if (listMap.containsKey(key)) {
                                day = listMap.get(key);
                            } else {
                                day = new ArrayList<CareListTodoItem>();
                                listMap.put(key, day);
                            }
                            day.add(item);
                            break;
                        }
                    }

                }
            }
        }
    }

    /**
     * 明日のケアリストに関してデータを更新してフラグ操作する。
     */

    private void updateTomorrowCare() {
        final AppPreferences prefs = AppPreferences.getInstance();
        // Set before loading the schedule, so the plural sentence says 明日.
        prefs.putString("CareListTodayOrTomorrowKey", "明日");

        Calendar now = Calendar.getInstance();
        // Before 02:00 the offset is 0, so "tomorrow" is the current date. For example, 01:30 uses
        // today's date, and 09:00 uses the next day.
        int offset = now.get(Calendar.HOUR_OF_DAY) < 2 ? 0 : 1;

        loadScheduleList(offset);

        now.setTime(new Date());
        // now is reset to the current time before the offset is added, then cut to midnight of the
        // target day.
        now.add(Calendar.DATE, offset);
        DateUtils.clearTimeOfDay(now);  // 時分秒を捨てる
        final long checkBase = now.getTimeInMillis();

        List<CareListTodoItem> expiredTodos = new ArrayList<CareListTodoItem>();
        List<CareListTodoItem> todayTodos = new ArrayList<CareListTodoItem>();
        // A null map disables the elapsed-day grouping. todayTodos here holds the items due on the
        // target day.
        partitionTodos(expiredTodos, todayTodos, null, checkBase);

        prefs.putString("CareListExpiredTodoListSpeakKey", joinTitles(expiredTodos));
        if (expiredTodos.size() == 0) {
            prefs.putBoolean("IsCareListExpiredTodoKey", false );
            prefs.putStringArray("CareListExpiredTodoListGadgetKey", null);
        } else {
            prefs.putBoolean("IsCareListExpiredTodoKey", true );
            prefs.putStringArray("CareListExpiredTodoListGadgetKey",
                    buildOverdueLabels(expiredTodos, checkBase, false));
        }
        String speak = joinTitles(todayTodos);
        prefs.putString("CareListTodoListSpeakKey", speak);
        prefs.putStringArray("CareListTodoListGadgetKey",
                buildDeadlineLabels(todayTodos, false));
        // The type is always 当日期限 here, even when speak is empty.
        prefs.putString("CareListTypeKey", "当日期限");
        if (speak.length() == 0) {
            prefs.putBoolean("IsCareListTodoKey", false );
        } else {
            prefs.putBoolean("IsCareListTodoKey", true );
        }
    }

    /**
     * 指定日のスケジュール一覧から発話用の文字列とガジェット用のリストを作成して保存する。
     *
     * @param offset 今日からの日数
     */
    private void loadScheduleList(int offset) {
        final AppPreferences prefs = AppPreferences.getInstance();

        // Each label adds two gadget entries, a time label then a title.
        final ArrayList<DatedLabel> labels =
                CareListUtil.getScheduleItems(getAppContext(), offset);
        DebugLog.debugLog("CareListPlanner", "setScheduleList():list_size=" + labels.size());

        ArrayList<String> listGadget = new ArrayList<String>();
        String runBuffer = "";
        String bufferfor12 = "";
        String bufferfor18 = "";
        String bufferfor23 = "";

        boolean hasGoogleSchedule = false;
        for (final DatedLabel label : labels) {
            String scheduleTime;
            int hour;
            // All-day items use hour 0. In the four-or-more branch they are checked before the
            // hour bands, so they never land in the morning band.
            if (label.isStarred()) { // 終日フラグが立っている場合
                scheduleTime = "終日で";
                hour = 0;
                // gadget部分を設定
                listGadget.add("終日");
            } else {
                // 予定の開始時刻を取得して整形する
                Calendar startCal = Calendar.getInstance();

                startCal.setTimeInMillis(label.getTimestamp());
                // 時間数取得
                hour = startCal.get(Calendar.HOUR_OF_DAY);

                // The minute is not zero-padded. 9:00 gives 9時, and 9:05 gives 9時5分.
                String startTime =
                        (startCal.get(Calendar.MINUTE) == 0
                        ? (hour + "時")
                        : (hour + "時" + startCal.get(Calendar.MINUTE) + "分"));
                // スピーチ部分を設定
                scheduleTime = startTime + "から";

                // gadget部分を設定
                listGadget.add(startTime + "\uff5e");
            }

            // タイトルから[エモパー]を除く
            String longTitle = label.getTitle().replace("[エモパー]", "");

            // スケジュールタイトル
            listGadget.add(longTitle);
            // 読み上げ用のタイトル
            String title = JapaneseText.matchKnownName(getAppContext(), longTitle);

            // 3件以下なら時刻とタイトルを順に並べる
            if (labels.size() <= 3) {
                // Three or fewer items are listed in order, for example 9時から会議、.
                runBuffer += (scheduleTime + title + "、");
            } else {
                if (label.isStarred()) {
                    // 4件以上なら終日と時間帯ごとにまとめる
                    runBuffer = (runBuffer.isEmpty()) ? scheduleTime : runBuffer;
                    runBuffer += (title + "。");
                } else if (hour >= 0 && hour <= 11) {
                    // 開始時刻0 - 11時は午前項目に追加します。
                    if (bufferfor12.isEmpty()) {
                        bufferfor12 = "午前は、";
                    }
                    bufferfor12 += (scheduleTime + "、" + title + "。");
                } else if (hour >= 12 && hour <= 18) {
                    // 12時から18時以内は午後項目に追加
                    if (bufferfor18.isEmpty()) {
                        bufferfor18 = "午後は、";
                    }
                    bufferfor18 += (scheduleTime + "、" + title + "。");
                } else if (hour >= 19 && hour <= 23) {
                    // 19時から23時59分まで夜項目にセット
                    if (bufferfor23.isEmpty()) {
                        bufferfor23 = "夜は、";
                    }
                    bufferfor23 += (scheduleTime + "、" + title + "。");
                }
            }

            // Googleカレンダーの予定かどうかの判定
            if (label.isPinned()) {
                hasGoogleSchedule = true;
            }
        }

        // 4件以上の場合は時間帯ごとの文と件数の文を付ける
        if (labels.size() > 3) {
            // The text order is all-day, morning, afternoon, night, then the count sentence with
            // the today or tomorrow word and the item total.
            runBuffer += (bufferfor12 + bufferfor18 + bufferfor23
                    + getAppContext().getString(
                            R.string.intelligence_care_desc_schedule_plural,
                            AppPreferences.getInstance().getString(
                                    "CareListTodayOrTomorrowKey"),
                            labels.size()));
        }

        if (labels.size() > 0) {
            prefs.putBoolean("CareListIsScheduleKey", true );
            prefs.putString("CareListScheduleListSpeakKey", runBuffer );
            prefs.putStringArray("CareListScheduleListGadgetKey", listGadget.toArray(
                    new String[listGadget.size()]));
            // True if any label is pinned.
            prefs.putBoolean("ScheduleTypeIsGoogle", hasGoogleSchedule);
        } else {
            prefs.putBoolean("CareListIsScheduleKey", false );
            prefs.putString("CareListScheduleListSpeakKey", "" );
            prefs.putStringArray("CareListScheduleListGadgetKey", null);
            // With no labels, the Google flag is set to true.
            prefs.putBoolean("ScheduleTypeIsGoogle", true);
        }
    }

    private String[] buildElapsedLabels(
            List<CareListTodoItem> listSorted, int day) {
        ArrayList<String> listGadget = new ArrayList<String>();
        for (CareListTodoItem item : listSorted) {
            // Intervals under 30 days give N日経過. Otherwise whole months are used: 30 gives 1か月, 60
            // gives 2か月, 90 gives 3か月.
            if (day < 30) {
                listGadget.add(day + "日経過");
            } else {
                listGadget.add(day / 30 + "か月経過");
            }
            listGadget.add(item.getTitle());
        }
        return listGadget.toArray(new String[listGadget.size()]);
    }

    /**
     * Measures time from deadline to base; one day or less gets the near label, more gets
     * 期限切れ. Example with today's base: a deadline at 18:00 yesterday is 6 h, which is near. A
     * deadline two days earlier at 0:00 is 48 h, which is 期限切れ.
     */
    private String[] buildOverdueLabels(List<CareListTodoItem> list, long today, boolean isToday) {
        ArrayList<String> listGadget = new ArrayList<String>();
        for (CareListTodoItem item : list) {
            // 一日以内
            if ((today - (item.getLimitTimestamp())) <=
                    TimeUnit.DAYS.toMillis(1)) {
                // The near wording depends on the base. A today base says 昨日まで, and a tomorrow
                // base says 今日まで.
                if (isToday) {
                    listGadget.add("昨日まで");
                } else {
                    listGadget.add("今日まで");
                }
            } else {
                listGadget.add("期限切れ");
            }
            listGadget.add(item.getTitle());
        }
        return listGadget.toArray(new String[listGadget.size()]);
    }

    private String joinTitles(List<CareListTodoItem> todoList) {
        String speak = "";
        for (CareListTodoItem item : todoList) {
            speak += item.getTitle() + "、";
        }
        return speak;
    }

    private String[] buildDeadlineLabels(List<CareListTodoItem> list, boolean isToday) {
        ArrayList<String> listGadget = new ArrayList<String>();
        for (CareListTodoItem item : list) {
            // One label per item, followed by its title, so the array length is twice the list
            // size.
            if (isToday) {
                listGadget.add("今日まで");
            } else {
                listGadget.add("明日まで");
            }
            listGadget.add(item.getTitle());
        }
        return listGadget.toArray(new String[listGadget.size()]);
    }

}
