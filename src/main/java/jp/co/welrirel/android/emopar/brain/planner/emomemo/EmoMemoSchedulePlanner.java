/*
 * Builds today's list of calendar reminders and decides which one this planner offers for speech,
 * and at what priority, using broadcast alarms to move items between states during the day.
 * updateSchedule reads event instances from the app's calendar, keeps only reminders whose trigger
 * time falls today, and puts the ones currently due into a sorted middle-priority list; a
 * low-priority deque holds items that were already spoken or timed out. selectNextPriorityItem
 * takes the middle head, else the low head, else hides, and applyPriorityItem publishes that
 * item's display data to AppPreferences and arms the expiry alarms. Every alarm is handled by
 * alarmReceiver, which only queues intents while paused between onFinish and the next flush.
 * Speech results, user responses, indexed flags and greeting changes push items back into the
 * middle list through updatePriority.
 */
package jp.co.welrirel.android.emopar.brain.planner.emomemo;

import app.model.SpeechPriority;
import app.model.OutputType;

import app.db.HomesDao;

import app.environment.listener.RangeListener;
import app.environment.listener.IndexedFlagListener;

import app.util.DebugLog;

import app.device2.LorroDorManager;

import app.memo.MemoData;
import app.memo.Reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import app.memo.CalendarHelper;
import app.memo.MemoTextHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;
import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;

import app.model.DialogueEvent;
import sorting.OrdinalComparator;
import greeting.GreetingModule;
import app.environment.listener.StartStopListener;
import settings.AppPreferences;
import settings.DataChangeListener;

/**
 * カレンダーのEmoMemo情報から発話アイテムを作成し、アラームで優先度を切り替えるプランナー
 * 毎日0:00にカレンダー情報を参照にいってスケジュールリストの作成をする
 * {@link #updateSchedule()} などで設定するスケジュールアラームをIntentで送るためにPendingIntentを使用する。
 * カレンダーの更新をReceiverとして実装し登録することでIntentを逐次受け取れるようにする
 */

public class EmoMemoSchedulePlanner extends AbstractPlannerWithActiveTrigger implements StartStopListener, RangeListener, IndexedFlagListener, DataChangeListener{

    // アラームインテントのリクエストコード
    private static final int REQ_GET_SCHEDULE           = 1;
    /**
     * Each action gets its own request code, so each of the four actions holds a separate
     * PendingIntent and arming one never replaces another action's pending alarm.
     */
    private static final int REQ_CHANGE_SPEAK_ITEM      = 2;
    private static final int REQ_EXPIRE_AFTER_30MIN     = 3;
    private static final int REQ_EXPIRE_END_TIME        = 4;

    /** スケジュールプランナーで使用するキー */
    private static final String INTENT_EMOMEMO_ACTION_GET_SCHEDULE_LIST = "jp.co.welrirel.android.emopar.brain.planner.schedule.intent.action.get_schedule.emomemo_get_schedule_list";
    /**
     * Each action string is both the intent action built in setAlarm and an entry in the filter
     * built by registerReceivers; changing one without the other leaves that alarm unhandled.
     */
    private static final String INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM = "jp.co.welrirel.android.emopar.brain.planner.schedule.intent.action.emomemo_alarm_change_status";
    private static final String INTENT_EMOMEMO_ACTION_EXPIRE_END_TIME = "jp.co.welrirel.android.emopar.brain.planner.schedule.intent.action.emomemo_alarm_expire_end_time";
    private static final String INTENT_EMOMEMO_ACTION_EXPIRE_AFTER_30MIN = "jp.co.welrirel.android.emopar.brain.planner.schedule.intent.action.emomemo_alarm_expire_30min";

    /**
     * The extras carry the reminder's getRangeEnd value, which is compared with the event id
     * throughout, and its getKind value; the receiver reads them with -1 as the default and treats
     * -1 as missing.
     */
    private static final String KEY_PRIORITY_UP_SPEAK_ITEM_ID = "EXTRA_PRIORITY_UP_SPEAK_ITEM_ID";
    private static final String KEY_PRIORITY_UP_SPEAK_ITEM_TYPE = "EXTRA_PRIORITY_UP_SPEAK_ITEM_TYPE";
    private static final String KEY_EXPIRE_AFTER_30MIN_SPEAK_ITEM_ID = "EXTRA_EXPIRE_AFTER_30MIN_SPEAK_ITEM_ID";
    private static final String KEY_EXPIRE_AFTER_30MIN_SPEAK_ITEM_TYPE = "EXTRA_EXPIRE_AFTER_30MIN_SPEAK_ITEM_TYPE";


    /** アクションごとに設定中のアラームのPendingIntent */
    private Map alarmIntents = new HashMap();
    /**
     * Event id to MemoData, holding only events with at least one reminder triggering today; it
     * gates updatePriority, prunes the low queue and supplies the text shown and rewritten.
     */
    private Map displayDataMap = new HashMap();
    /**
     * Every reminder triggering today across all events; updateSchedule rebuilds it and the flag,
     * greeting and start handlers scan it.
     */
    private List allItems = new ArrayList();
    /**
     * Reminders currently due, kept sorted by OrdinalComparator, except that slot 6 and 7 items
     * are inserted at the front; the head is the item applyPriorityItem shows.
     */
    private ArrayList middlePriorityItems = new ArrayList();
    /**
     * FIFO of items that were spoken, selected or expired after 30 minutes; its head is shown at
     * LOW only when the middle list is empty, and it survives schedule rebuilds.
     */
    private Deque lowPriorityItems = new ArrayDeque();
    /**
     * Set by onFinish and cleared only by flushPendingIntents; while it is true, onReceive queues
     * each intent instead of acting on it.
     */
    private boolean isReceiverPaused = false;
    private List pendingIntents = new ArrayList();

    /**
     * Time of the last onIndexedFlag(2, true); it starts at 0, so the first false event for flag 2
     * always counts as six or more hours later.
     */
    private long lastRefreshTime;
    /**
     * Obtained in onResume; setAlarm calls it directly, so no alarm can be armed before onResume.
     */
    private AlarmManager alarmManager;


    /**
     * Only PendingIntents this instance recorded can be cancelled; an unknown action does nothing,
     * and removing the entry makes a second cancel a no-op.
     */
    private void cancelAlarm(String action) {
        if(!alarmIntents.containsKey(action)) {
            return;
        }

        alarmManager.cancel((PendingIntent) alarmIntents.get(action));
        alarmIntents.remove(action);
    }

    /**
     * Clearing the flag before replaying makes onReceive handle each queued intent rather than
     * queue it again; queued intents run in arrival order, and the list is emptied whether or not
     * the receiver was paused.
     */
    private void flushPendingIntents() {
        if (isReceiverPaused) {
            isReceiverPaused = false;
            if (pendingIntents != null) {
                Iterator iterator = pendingIntents.iterator();
                while(iterator.hasNext()) {
                    Intent intent = (Intent)iterator.next();
                    alarmReceiver.onReceive(getAppContext(), intent);
                }
            }
        }
        if (pendingIntents != null) {
            pendingIntents.clear();
        }
    }

    /**
     * 指定期間のカレンダーのインスタンスを開始時刻順に取得する
     * @param start 取得開始時刻
     * @param end 取得終了時刻
     * @return 取得結果のCursor
     */

    private Cursor queryCalendarInstances(long start, long end) {
        // Appending start and end to the Instances URI selects occurrences overlapping that
        // window, with recurring events expanded into one row per occurrence.
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(builder, start);
        ContentUris.appendId(builder, end);

        String[] fields = new String[]{
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.DTSTART,
                CalendarContract.Instances.DTEND,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.RRULE,
                CalendarContract.Instances.DESCRIPTION
        };
        // Restricts rows to visible instances of the single calendar id from CalendarHelper; the
        // BEGIN ASC order means reminders are collected in order of occurrence start.
        String selection = CalendarContract.Instances.VISIBLE+" = 1 AND "+ CalendarContract.Instances.CALENDAR_ID+" = "+ CalendarHelper.getCalendarId(getAppContext());
        return getAppContext().getContentResolver().query(builder.build(), fields, selection, null, CalendarContract.Instances.BEGIN + " ASC");

    }

    /**
     * カレンダーから今日発話するアイテムを取得してスケジュールリストを作成する
     * 優先度中・低のリストを更新した後、次の0:00にアラーム設定をする
     */

    private synchronized void updateSchedule() {

        // The lists are cleared before the permission check, so without READ_CALENDAR the schedule
        // ends empty and no next-midnight alarm is armed; a rebuild then waits for the next
        // schedule alarm or calendar change broadcast.
        allItems.clear();
        displayDataMap.clear();
        if (ContextCompat.checkSelfPermission(getAppContext(), "android.permission.READ_CALENDAR") != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        long now = System.currentTimeMillis();

        // 今日の0:00
        Calendar today = Calendar.getInstance();
        // Rebuilding from year, month and day drops the time fields, giving local midnight; at
        // 14:37 today this yields 00:00 of the same day.
        today = new GregorianCalendar(today.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        long todayBegin = today.getTimeInMillis();

        // 明日の0:00
        today.add(Calendar.DAY_OF_MONTH, 1);

        // Tomorrow's midnight is the exclusive upper bound for trigger times counted as today.
        long tomorrowBegin = today.getTimeInMillis();

        // 明日から3日後の0:00
        today.add(Calendar.DAY_OF_MONTH, 3);
        // Adding three days to tomorrow gives midnight four days after today, so the query spans
        // four days; events starting later can still hold reminders that trigger today.
        long threeDayBegin = today.getTimeInMillis();
        // 今日の0:00から上記の時刻までを調べる
        Cursor c = queryCalendarInstances(todayBegin, threeDayBegin);
        // A null cursor skips collection, leaving allItems empty, but the priority rebuild and the
        // midnight alarm below still run.
        if (null != c) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(CalendarContract.Instances.EVENT_ID));
                long begin = c.getLong(c.getColumnIndex(CalendarContract.Instances.DTSTART));
                long end = c.getLong(c.getColumnIndex(CalendarContract.Instances.DTEND));
                boolean isAllDay = (c.getInt(c.getColumnIndex(CalendarContract.Instances.ALL_DAY)) == 1);
                // 終日の場合はタイムゾーンの設定の調整が必要
                if (isAllDay) {
                    TimeZone tz = TimeZone.getDefault();
                    // All-day instances are stored at UTC midnight, so subtracting the local
                    // offset moves them to local midnight; at UTC+9, 00:00 UTC (09:00 local)
                    // becomes 00:00 local.
                    begin = begin - tz.getOffset(begin);
                    end = end - tz.getOffset(end);
                }
                String title = c.getString(c.getColumnIndex(CalendarContract.Instances.TITLE));
                String rrule = c.getString(c.getColumnIndex(CalendarContract.Instances.RRULE));
                String description = c.getString(c.getColumnIndex(CalendarContract.Instances.DESCRIPTION));
                List allRemindersForEvent = MemoTextHelper.parseReminders(description, begin, end, id);
                List todayReminders = new ArrayList();
                for (Object allRemindersForEvent1 : allRemindersForEvent) {
                    Reminder reminder = (Reminder) allRemindersForEvent1;
                    long triggerTime = reminder.getTriggerMillis();
                    // 日付が今日の範囲内を選択
                    if (todayBegin <= triggerTime && triggerTime < tomorrowBegin) {
                        // Only reminders with todayBegin <= trigger < tomorrowBegin pass, so a
                        // trigger at exactly tomorrow's 00:00 belongs to the next day's rebuild.
                        DebugLog.debugLog("EmoMemoSchedulePlanner",
                                "Today speak item;id=" + reminder.getRangeEnd() + "," +
                                        "type=" + reminder.getKind() + ",ofDay=" + reminder.getSlot());
                        todayReminders.add(reminder);
                    }
                }
                if (todayReminders.isEmpty()) {
                    continue;
                }
                displayDataMap.put(id,
                        new MemoData(title, begin, end, isAllDay, rrule, description));
                allItems.addAll(todayReminders);
            }
            c.close();
        }
        // 優先度再計算

        middlePriorityItems.clear();
        // The middle list is rebuilt from scratch on each refresh, while the low queue is only
        // pruned below; order in allItems matters because later reminders can remove earlier
        // entries.
        Iterator speakItemIterator = allItems.iterator();
        while (speakItemIterator.hasNext()) {
            Reminder reminder = (Reminder) speakItemIterator.next();
            if (reminder.isDone()) {
                // 発話済みの場合は優先度中のリストから削除しそのまま次へ
                for (Object middlePriorityItem : middlePriorityItems) {
                    // A done reminder removes only a middle entry added earlier in this pass for
                    // the same event id, since later reminders have not been added yet.
                    Reminder item = (Reminder) middlePriorityItem;
                    if (item.getRangeEnd() == reminder.getRangeEnd()) {
                        middlePriorityItems.remove(item);
                        break;
                    }
                }
            } else {
                // タイプが日付指定(5)のときは時間帯指定に応じて優先度中にする
                if (reminder.getKind() == 5) {
                    // Kind 5 slot 0 is always due; slot 1 is due only from its trigger time up to
                    // one hour (3600000 ms) later, so a 12:00 trigger counts at 12:40 but not at
                    // 13:01. Other kind 5 slots enter only through onStart, onIndexedFlag or
                    // onDataChanged.
                    if (reminder.getSlot() == 0) {
                        DebugLog.debugLog("EmoMemoSchedulePlanner", "add queue. type=TYPE_DATE & NONE, eventId=" + reminder.getRangeEnd() + ",priority=" + reminder.getPriority());
                        middlePriorityItems.add(reminder);
                    } else if (reminder.getSlot() == 1) {
                        long speakTime = reminder.getTriggerMillis();
                        DebugLog.debugLog("EmoMemoSchedulePlanner", "type=TYPE_DATE & NOON, eventId=" + reminder.getRangeEnd() + ",speakTime=" + speakTime + ",now=" + now);
                        // 発話時刻から1時間以内のアイテムをMiddleに設定
                        if (speakTime <= now && now <= speakTime + 3600000L) {
                            DebugLog.debugLog("EmoMemoSchedulePlanner", "add queue. type=TYPE_DATE & NOON, eventId=" + reminder.getRangeEnd() + ",priority=" + reminder.getPriority());
                            middlePriorityItems.add(reminder);
                        }
                    }
                } else {
                    DebugLog.debugLog("EmoMemoSchedulePlanner", "type!=TYPE_DATE, eventId=" + reminder.getRangeEnd() + ",type=" + reminder.getKind());
                    DebugLog.debugLog("EmoMemoSchedulePlanner", "speakTime=" + reminder.toCalendar().getTimeInMillis() + ",nowTime=" + now + ",endTime=" + reminder.getRangeStart() + "");
                    // Other kinds are due from the toCalendar time until getRangeStart, which the
                    // log calls endTime; a later due reminder of the same event replaces the
                    // earlier one in the list.
                    if (reminder.toCalendar().getTimeInMillis() <= now
                            && now <= reminder.getRangeStart()) {
                        // 同じイベントがすでにリストにある場合は置き換えをするためリストから削除
                        for (Object middlePriorityItem : middlePriorityItems) {
                            Reminder item = (Reminder) middlePriorityItem;
                            if (item.getRangeEnd() == reminder.getRangeEnd()) {
                                middlePriorityItems.remove(item);
                                break;
                            }
                        }
                        DebugLog.debugLog("EmoMemoSchedulePlanner", "add queue. type!=TYPE_DATE, eventId=" + reminder.getRangeEnd() + ",priority=" + reminder.getPriority());
                        middlePriorityItems.add(reminder);
                    }
                }
            }
        }
        Collections.sort(middlePriorityItems, new OrdinalComparator());
        // Low items whose event no longer has a reminder today are dropped, so a deleted or edited
        // event stops being shown at LOW.
        Iterator lowIterator = lowPriorityItems.iterator();
        while (lowIterator.hasNext()) {
            Reminder item = (Reminder) lowIterator.next();
            if (!displayDataMap.containsKey(item.getRangeEnd())) {
                DebugLog.debugLog("EmoMemoSchedulePlanner", "delete from low queue remove() id = " + item.getRangeEnd());
                lowIterator.remove();
            }
        }
        // Selection runs before the midnight alarm is armed; the next rebuild is 86400000 ms, 24
        // hours, after today's 00:00.
        selectNextPriorityItem();
        // 次の0:00にアラームを設置
        setAlarm(INTENT_EMOMEMO_ACTION_GET_SCHEDULE_LIST, todayBegin + 86400000L, null);
    }

    /**
     * アラームレシーバーに登録する名前空間の設定をして登録する
     */

    private void registerReceivers() {
        // AlarmReceiver に登録するステータス/アクションの設定
        IntentFilter filter = new IntentFilter();
        // The four alarm actions share alarmReceiver and are registered not exported, matching
        // setAlarm, which addresses each intent to this app's own package.
        filter.addAction(INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM);
        filter.addAction(INTENT_EMOMEMO_ACTION_GET_SCHEDULE_LIST);
        filter.addAction(INTENT_EMOMEMO_ACTION_EXPIRE_END_TIME);
        filter.addAction(INTENT_EMOMEMO_ACTION_EXPIRE_AFTER_30MIN);
        // アラームレシーバの登録
        getAppContext().registerReceiver(alarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter filter2 = new IntentFilter();
        filter2.addAction(Intent.ACTION_PROVIDER_CHANGED);
        filter2.addDataScheme("content");
        filter2.addDataAuthority("com.android.calendar", null);

        // CalendarContract#ACTION_PROVIDER_CHANGEDに登録
        getAppContext().registerReceiver(alarmReceiver, filter2, Context.RECEIVER_EXPORTED);

    }

    /**
     * スケジュールリストの名前空間でブロードキャストされたIntentを処理するためのレシーバー
     * 一時停止中は受け取ったIntentを保持しておき、再開時に処理する
     * 1 INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM
     * Intentで指定されたアイテムの優先度を更新して、次のアラームを設定する
     * 2 INTENT_EMOMEMO_ACTION_GET_SCHEDULE_LIST
     * {@link #setAlarm(String, long, Reminder)}で設定したアラーム時に実行する
     * スケジュールの作成を実行する
     * 3 CalendarContract#ACTION_PROVIDER_CHANGED
     * カレンダーの変更通知の場合もスケジュールの作成を実行する
     * 4 INTENT_EMOMEMO_ACTION_EXPIRE_END_TIME
     * アイテムの終了時刻に発火するアラーム
     * アラームが発火したら優先度を非表示に下げる
     * 5 INTENT_EMOMEMO_ACTION_EXPIRE_AFTER_30MIN
     * アイテムの開始から30分後に発火するアラーム
     * アラームが発火したらアイテムを優先度中のリストから優先度の低いキューに移動して次に優先度の高いアイテムを選択する
     */

    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        // While paused the intent is queued untouched; the branches below are independent ifs, and
        // each recognised action re-arms or reselects before returning.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isReceiverPaused) {
                pendingIntents.add(intent);
                return;
            }
            String action = intent.getAction();
            if (INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM.equals(action)) {

                DebugLog.debugLog("EmoMemoSchedulePlanner", "EmoMemo type = Time alarm fired.");
                // Missing extras read as -1; either path still calls setNextScheduleAlarm so the
                // chain of priority alarms continues.
                long itemId = intent.getLongExtra(KEY_PRIORITY_UP_SPEAK_ITEM_ID, -1);
                int itemType = intent.getIntExtra(KEY_PRIORITY_UP_SPEAK_ITEM_TYPE, -1);

                DebugLog.debugLog("EmoMemoSchedulePlanner", "extra id=" + itemId + ", type=" + itemType);
                if (-1 == itemId || -1 == itemType) {
                    DebugLog.debugLog("EmoMemoSchedulePlanner", "Cannot get EmomemoSpaekItem id or type is null");
                    setNextScheduleAlarm();
                } else {
                    Reminder spi = null;
                    // Matches by event id and kind, not slot, and takes the first match in
                    // allItems order.
                    for (Object allItem : allItems) {
                        Reminder speakItem = (Reminder) allItem;
                        int type = speakItem.getKind();
                        if (speakItem.getRangeEnd() == itemId && type == itemType) {
                            spi = speakItem;
                            break;
                        }
                    }

                    if (spi != null) {
                        DebugLog.debugLog("EmoMemoSchedulePlanner", "item event_id=" + spi.getRangeEnd() + ",type=" + spi.getKind());
                        updatePriority(spi);
                    }
                    // The just-fired item's trigger time is no longer after now, so the next alarm
                    // goes to the following reminder.
                    setNextScheduleAlarm();
                }
            }
            // The midnight alarm and a calendar change take the same path: rebuild the lists, then
            // re-arm the priority alarm from the new allItems.
            if (INTENT_EMOMEMO_ACTION_GET_SCHEDULE_LIST.equals(action) || Intent.ACTION_PROVIDER_CHANGED.equals(action)) {
                DebugLog.debugLog("EmoMemoSchedulePlanner", "updateSchedule by " + action);
                updateSchedule();
                setNextScheduleAlarm();
            }
            if (INTENT_EMOMEMO_ACTION_EXPIRE_END_TIME.equals(action)) {
                DebugLog.debugLog("EmoMemoSchedulePlanner", "expire event end time.");
                // Hides the planner whichever item is currently shown; the end-time intent carries
                // no extras and none are read.
                applyPriorityItem(null, SpeechPriority.INVISIBLE);
                setNextScheduleAlarm();
            }
            if (INTENT_EMOMEMO_ACTION_EXPIRE_AFTER_30MIN.equals(action)) {

                long itemId = intent.getLongExtra(KEY_EXPIRE_AFTER_30MIN_SPEAK_ITEM_ID, -1);
                int itemType = intent.getIntExtra(KEY_EXPIRE_AFTER_30MIN_SPEAK_ITEM_TYPE, -1);
                // Only the event id is compared; the type extra just has to be present. Any older
                // low entry of the same event is removed before the item is appended to the tail,
                // and a new item is selected even when nothing matched.
                if (-1 != itemId && -1 != itemType) {
                    for (Object middlePrioritySpeakItem : middlePriorityItems) {
                        Reminder speakItem = (Reminder) middlePrioritySpeakItem;
                        if (speakItem.getRangeEnd() == itemId) {
                            middlePriorityItems.remove(speakItem);
                            Iterator ite2 = lowPriorityItems.iterator();
                            while (ite2.hasNext()) {
                                Reminder item2 = (Reminder) ite2.next();
                                if (item2.getRangeEnd() == itemId) {
                                    ite2.remove();
                                    break;
                                }
                            }
                            lowPriorityItems.offer(speakItem);
                            break;
                        }
                    }
                    selectNextPriorityItem();
                } else {
                    DebugLog.debugLog("EmoMemoSchedulePlanner", "Cannot get EmomemoSpaekItem 30min, id or type is null");
                }
            }
        }
    };

    @Override
    public String getAgentName() {
        return "EmoMemoSchedule";
    }

    @Override
    public void onRangeUpdate(long min, long max) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Order matters: the AlarmManager must exist before setAlarm, and receivers must be
        // registered before any alarm fires; the first rebuild runs one minute (60000 ms) later
        // instead of synchronously.
        alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
        registerReceivers();
        getDispatcher().registerListener(this, new Handler());
        AppPreferences.getInstance().registerListener("GreetingDataKey", this);
        setAlarm(INTENT_EMOMEMO_ACTION_GET_SCHEDULE_LIST, System.currentTimeMillis() + 60000, null);
    }

    @Override
    public void onReset() {
        // Cancels every alarm and removes listeners and receivers registered in onResume before
        // the superclass resets.
        cancelAlarm(INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM);
        cancelAlarm(INTENT_EMOMEMO_ACTION_GET_SCHEDULE_LIST);
        cancelAlarm(INTENT_EMOMEMO_ACTION_EXPIRE_END_TIME);
        cancelAlarm(INTENT_EMOMEMO_ACTION_EXPIRE_AFTER_30MIN);
        getDispatcher().unregisterListener(this);
        AppPreferences.getInstance().unregisterListener(this);
        unregisterReceivers();
        super.onReset();
    }

    /**
     * アラームを指定時間を設定して登録する
     * @param action アラームのintent
     * @param timeMillis アラームを鳴らす時間
     * @param reminder アラームのバンドルをセットするスケジュール項目
     */
    private void setAlarm(String action, long timeMillis, Reminder reminder) {
        // Cancelling first keeps at most one recorded PendingIntent per action in alarmIntents.
        cancelAlarm(action);
        Intent intent = new Intent(action);
        intent.setPackage(getAppContext().getPackageName());
        if (INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM.equals(action)
                && reminder != null) {

            intent.removeExtra(KEY_PRIORITY_UP_SPEAK_ITEM_ID);
            intent.removeExtra(KEY_PRIORITY_UP_SPEAK_ITEM_TYPE);

            intent.putExtra(KEY_PRIORITY_UP_SPEAK_ITEM_ID, reminder.getRangeEnd());
            intent.putExtra(KEY_PRIORITY_UP_SPEAK_ITEM_TYPE, reminder.getKind());

            DebugLog.debugLog("EmoMemoSchedulePlanner", "item event_id=" + reminder.getRangeEnd() + ",type=" + reminder.getKind() + ",action=" + INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM);
        } else if (INTENT_EMOMEMO_ACTION_EXPIRE_AFTER_30MIN.equals(action)
                && reminder != null) {

            intent.removeExtra(KEY_EXPIRE_AFTER_30MIN_SPEAK_ITEM_ID);
            intent.removeExtra(KEY_EXPIRE_AFTER_30MIN_SPEAK_ITEM_TYPE);

            intent.putExtra(KEY_EXPIRE_AFTER_30MIN_SPEAK_ITEM_ID, reminder.getRangeEnd());
            intent.putExtra(KEY_EXPIRE_AFTER_30MIN_SPEAK_ITEM_TYPE, reminder.getKind());

            DebugLog.debugLog("EmoMemoSchedulePlanner", "item event_id=" + reminder.getRangeEnd() + ",type=" + reminder.getKind() + ",action=" + INTENT_EMOMEMO_ACTION_EXPIRE_AFTER_30MIN);
        }
        int reqCode = 0;
        if (action.equals(INTENT_EMOMEMO_ACTION_GET_SCHEDULE_LIST)) {
            reqCode = REQ_GET_SCHEDULE;
        } else if (action.equals(INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM)) {
            reqCode = REQ_CHANGE_SPEAK_ITEM;
        } else if (action.equals(INTENT_EMOMEMO_ACTION_EXPIRE_AFTER_30MIN)) {
            reqCode = REQ_EXPIRE_AFTER_30MIN;
        } else if (action.equals(INTENT_EMOMEMO_ACTION_EXPIRE_END_TIME)) {
            reqCode = REQ_EXPIRE_END_TIME;
        }
        // With the same request code and action, FLAG_UPDATE_CURRENT replaces the extras of an
        // existing PendingIntent, and FLAG_IMMUTABLE is required for PendingIntents on newer
        // Android versions.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getAppContext(), reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmIntents.put(action, pendingIntent);
        if (DebugLog.isEnabled()) {
            DebugLog.debugLog("EmoMemoSchedulePlanner", "setAlarm(" + action + ", " + new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault()).format(new Date(timeMillis)) + ")");
        }
        // RTC is not a wakeup alarm, so while the device sleeps it fires on next wake, and
        // AlarmManager.set may be delivered inexactly on newer Android versions.
        alarmManager.set(AlarmManager.RTC, timeMillis, pendingIntent);
    }

    /**
     * 指定したスケジュールを表示データに設定して優先度を変更する
     * 終了時刻と開始30分後のアラームを設定し直し、条件を満たせば発話を開始する
     * @param reminder 次に通知するスケジュール(nullなら非表示にする)
     * @param newPriority 次に設定する優先度
     */
    private void applyPriorityItem(Reminder reminder, SpeechPriority newPriority) {
        int speakType = 0;
        if (reminder == null) {
            // Hiding also clears the display keys in AppPreferences, so nothing from the previous
            // item remains visible to readers of those keys.
            setPriority(SpeechPriority.INVISIBLE);

            AppPreferences appPreferences = AppPreferences.getInstance();
            appPreferences.putObject("EmoMemoDisplayDataKey", null);
            appPreferences.putInt("EmoMemoSpeakTypeKey", -1);

            appPreferences.putString("EmoMemoRegisterDate", null);
            appPreferences.putBoolean("EmoMemoIsLastNotify", false);
            DebugLog.debugLog("EmoMemoSchedulePlanner", "setNextPriorityItem() priority to INVISIBLE");
        } else {
            speakType = reminder.getSlot();

            AppPreferences appPreferences = AppPreferences.getInstance();
            MemoData data = (MemoData) displayDataMap.get(reminder.getRangeEnd());
            // An item whose event left displayDataMap after a refresh cannot be shown, so this
            // falls back to the hidden state through the null branch.
            if (data == null) {
                DebugLog.debugLog("EmoMemoSchedulePlanner", "data = null -> priority to INVISIBLE");
                applyPriorityItem(null, SpeechPriority.INVISIBLE);
                return;
            }
            appPreferences.putObject("EmoMemoDisplayDataKey", data);
            appPreferences.putInt("EmoMemoSpeakTypeKey", speakType);

            Calendar c = Calendar.getInstance();
            String dateLabel = RelativeDateLabel.relativeDayLabel(c, data.getDescription());
            appPreferences.putString("EmoMemoRegisterDate", dateLabel);

            appPreferences.putBoolean("EmoMemoIsLastNotify", reminder.isSent());

            appPreferences.putLong("EmoMemoCalendarEventId", reminder.getRangeEnd());
            // 優先度変更
            if (SpeechPriority.MIDDLE == newPriority) {
                // MIDDLE is set with an explicit value of 75; every other priority uses
                // setPriority's default value.
                setPriorityWithValue(newPriority, 75);
            } else {
                setPriority(newPriority);
            }
            // 終了時刻の制限時間アラーム変更(日付指定以外)
            if (reminder.getKind() != 5) {
                // For kinds other than 5 the end-time alarm is re-armed at getRangeStart, so
                // hiding happens when the shown item's range ends.
                cancelAlarm(INTENT_EMOMEMO_ACTION_EXPIRE_END_TIME);
                setAlarm(INTENT_EMOMEMO_ACTION_EXPIRE_END_TIME, reminder.getRangeStart(), reminder);
            }
            // 30分後のアラーム変更
            long itemSpan = reminder.getRangeStart() - reminder.getBaseMillis();
            DebugLog.debugLog("EmoMemoSchedulePlanner", "item end-start=" + itemSpan);
            if (itemSpan <= 3600000L) {
                if (SpeechPriority.LOW != newPriority) {
                    // LOWは30分後アラーム不要
                    cancelAlarm(INTENT_EMOMEMO_ACTION_EXPIRE_AFTER_30MIN);
                    setAlarm(INTENT_EMOMEMO_ACTION_EXPIRE_AFTER_30MIN, reminder.getBaseMillis() + 1800000L, reminder);
                }
            }

            // 日付指定で優先度HIGHの未発話アイテムは発話を試みる
            if (reminder.getKind() == 5
                    && newPriority == SpeechPriority.HIGH
                    && reminder.getSlot() != 0
                    && reminder.getSlot() != 6
                    && reminder.getSlot() != 7
                    && !reminder.isDone()) {
                // Reached only for kind 5 at HIGH with a slot other than 0, 6 or 7 and not yet
                // done; tryStartSpeaking still applies its own gates.
                tryStartSpeaking();
            } else if (itemSpan < TimeUnit.DAYS.toMillis(1)
                    && newPriority.compareTo(SpeechPriority.LOW) < 0
                    && !reminder.isDone()) {
                // Otherwise the item must span under a day, rank before LOW in enum order and be
                // undone; the lookup matches the non-null data checked above.
                MemoData memo = (MemoData) displayDataMap.get(reminder.getRangeEnd());
                Calendar endDate = MemoTextHelper.parseDate(memo.getDescription());
                if (endDate != null) {
                    // 開始時刻にオフセットを足した時刻がイベント終了時刻より後か
                    boolean isEndTimeAfterHour = false;
                    // Only kind 12 qualifies: base plus offset minutes must pass the end date
                    // parsed from the description; base 15:00, offset 30 gives 15:30, which is
                    // after an end of 15:20.
                    if (reminder.getKind() == 12 && (reminder.getBaseMillis() + TimeUnit.MINUTES.toMillis(reminder.getOffset())) > endDate.getTimeInMillis()) {
                        isEndTimeAfterHour = true;
                    }
                    // 開始時刻が未来のものだけ発話
                    if ((System.currentTimeMillis() <= reminder.getBaseMillis()) && isEndTimeAfterHour) {
                        // Speaks only while the base time is still in the future, so in that
                        // example it fires only if now is at or before 15:00.
                        tryStartSpeaking();
                    }
                }
            }
            DebugLog.debugLog("EmoMemoSchedulePlanner", "setNextPriorityItem() priority to " + newPriority + " event_id=" + reminder.getRangeEnd());
        }
    }

    /**
     * 次に通知するスケジュールを選択して優先度を設定する
     * 1. 優先度中のリストの先頭のスケジュールをそのアイテムの優先度で設定する
     * 2. 優先度低のキューの先頭のスケジュールを優先度低で設定する
     * 3. 選択可能なスケジュールがなければ非表示に設定する
     */

    private void selectNextPriorityItem() {
        // 優先度中からスケジュールを取り出す
        if (!middlePriorityItems.isEmpty()) {
            // The middle head is shown at its own priority; the low head is only peeked and shown
            // at LOW, and it stays queued until onMessage removes it.
            Reminder next = (Reminder) middlePriorityItems.get(0);
            applyPriorityItem(next, next.getPriority());
            return;
        }
        // 優先度低からスケジュールを取り出す
        if (!lowPriorityItems.isEmpty()) {
            Reminder nextLow = (Reminder) lowPriorityItems.peek();
            applyPriorityItem(nextLow, SpeechPriority.LOW);
        } else {
            DebugLog.debugLog("EmoMemoSchedulePlanner", "middle & low items is empty");
            applyPriorityItem(null, SpeechPriority.INVISIBLE);
        }
    }

    /**
     * 未発話のアイテムの中で一番近い発話時刻に優先度変更のアラームを登録する
     */

    private void setNextScheduleAlarm() {
        // Long.MAX_VALUE is the starting minimum; the nearest undone trigger strictly after now
        // wins, so with now 09:00 and triggers 08:00, 10:00 and 11:30 the alarm goes to 10:00.
        long now = System.currentTimeMillis();
        Reminder types =null;
        long event = 9223372036854775807L;
        Iterator speakItem = allItems.iterator();

        while (speakItem.hasNext()) {
            Reminder item = (Reminder) speakItem.next();
            if (!item.isDone()) {
                // 日付指定で正午以外のものは対象外
                if (item.getKind() == 5
                        && item.getSlot() != 1) {
                    // Kind 5 items are skipped unless in slot 1, because other slots are raised by
                    // events rather than by time.
                    DebugLog.debugLog("EmoMemoSchedulePlanner", "setNextScheduleAlarm() item is TYPE_DATE & NOT NOON");
                } else {
                    long diff = item.getTriggerMillis();
                    if (now < diff && diff < event) {
                        event = diff;
                        types = item;
                    }
                }
            }
        }

        // With no future trigger the pending priority alarm is cancelled, so an outdated one
        // cannot fire.
        if (types == null) {
            DebugLog.debugLog("EmoMemoSchedulePlanner", "setNextScheduleAlarm() nearest item is null");
            cancelAlarm(INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM);
            return;
        }
        if (DebugLog.isEnabled()) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
            Date d = new Date(event);
            DebugLog.debugLog("EmoMemoSchedulePlanner", "setNextScheduleAlarm() nearest =" + sdf.format(d) + types.getRangeEnd() + ",type=" + types.getKind());
        }

        cancelAlarm(INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM);
        setAlarm(INTENT_EMOMEMO_ACTION_CHANGE_MAX_SPEAK_ITEM, event, types);

    }

    /**
     * Speech requires either the talk style or a headset state of 1 in LorroDorManager, then not
     * being near any home, then speaking enabled; any failed gate leaves priority set but triggers
     * nothing.
     */
    private void tryStartSpeaking() {
        boolean isExternalSpeakerAvailable;
        LorroDorManager lorroDorManager = LorroDorManager.getInstance(getAppContext());
        if (lorroDorManager.getInt("KeyHeadsetPlugState", 0) == 1) {
            isExternalSpeakerAvailable = true;
        } else {
            isExternalSpeakerAvailable = false;
        }

        // ヘッドセットが繋がっていなければトーク型ロボット時のみ発話
        if (AbstractPlannerWithSotopar.isSpeakWithTalkStyle(getAppContext()) || isExternalSpeakerAvailable) {
        } else {
            DebugLog.debugLog("EmoMemoSchedulePlanner", "unplugged Head-set, return.");
            return;
        }
        if (HomesDao.isNearAnyHome(getAppContext())) {
            DebugLog.debugLog("EmoMemoSchedulePlanner", "in Home or SpeakablePlace, return.");
            return;
        } else
        {
            if (AbstractPlannerWithSotopar.isSpeakEnabled(getAppContext())) {
                activateTrigger();
            } else {
                DebugLog.debugLog("EmoMemoSchedulePlanner", "Earphone and talk-style setting is off");
            }
        }
    }

    /**
     * Asks the speech engine to speak now, as the periodic active trigger does; the planner with
     * the highest priority is chosen.
     */
    private void activateTrigger() {
        getDispatcher().sendEvent("ActiveTrigger", null, null);
    }

    /**
     * A single unregister removes both filter registrations, since both share alarmReceiver.
     */
    private void unregisterReceivers() {
        getAppContext().unregisterReceiver(alarmReceiver);
    }

    /**
     * 読み上げたアイテムをカレンダーの説明文上で発話済みに書き換える
     * @param item 読み上げを完了したアイテム
     */
    private synchronized void updateDescription(Reminder item) {
        // Without write access the description is left unchanged.
        if (ContextCompat.checkSelfPermission(getAppContext(), "android.permission.WRITE_CALENDAR") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // The reminder's getRangeEnd value selects the event, both in displayDataMap and in the
        // calendar update.
        long id = item.getRangeEnd();
        MemoData memoData = (MemoData) displayDataMap.get(id);
        if (memoData == null) {
            return;
        }
        String descriptionOld = memoData.getDescription();
        if (descriptionOld == null) {
            return;
        }

        // 発話済みにしたアイテムの記述で置き換える
        Reminder itemDone = new Reminder(item);
        itemDone.setDone(true);
        // String.replace swaps every occurrence of the item's text for its done form; if the text
        // is not found, the unchanged description is written back.
        String descriptionNew = descriptionOld.replace(item.describe(), itemDone.describe());
        int count = CalendarHelper.updateEventDescription(getAppContext(), descriptionNew, id);
        DebugLog.debugLog("EmoMemoSchedulePlanner",
                "updateDescription: count=" + count + ", where=_ID="
                        + id + ", update description from " + descriptionOld + " to " + descriptionNew);
    }

    /**
     * 指定したリマインダを完了にし、完了していないリマインダを説明文から除く
     * @param item 完了にするリマインダ
     */
    private void rewriteDescription(Reminder item) {
        // A result of 0 is PackageManager.PERMISSION_GRANTED, the same check updateDescription
        // spells out.
        if (ContextCompat.checkSelfPermission(getAppContext(), "android.permission.WRITE_CALENDAR") != 0) {
            return;
        }
        long id = item.getRangeEnd();
        MemoData memoData = (MemoData) displayDataMap.get(id);
        String descriptionOld = memoData.getDescription();
        if (descriptionOld == null) {
            return;
        }
        String inFirstLine = MemoTextHelper.extractMemoBody(descriptionOld);
        Calendar endDate = MemoTextHelper.parseDate(descriptionOld);
        if (endDate == null) {
            return;
        }
        // Reminders are reparsed with the event's stored start and end so they compare equal to
        // the item taken from allItems.
        List reminders = MemoTextHelper.parseReminders(descriptionOld, memoData.getStartMillis(), memoData.getEndMillis(), id);
        // 完了済みと今回完了にしたリマインダだけを残す
        List doneReminders = new ArrayList();
        // Only reminders already done plus the given item, now marked done, are kept; every other
        // pending reminder is dropped from the rewritten description.
        for (Object reminder2 : reminders) {
            Reminder reminder = (Reminder) reminder2;
            if (reminder.isDone()) {
                doneReminders.add(reminder);
            } else if (item.equals(reminder)) {
                reminder.setDone(true);
                doneReminders.add(reminder);
            }
        }

        String descriptionNew = MemoTextHelper.formatMemoMessage(inFirstLine, endDate, doneReminders);
        CalendarHelper.updateEventDescription(getAppContext(), descriptionNew, id);
        DebugLog.debugLog("EmoMemoSchedulePlanner",
                "removeNotFinishedItem: where=_id=" + id + ", update description from " + descriptionOld + " to " + descriptionNew);
    }

    /**
     * スケジュールアイテムを優先度中のリストに入れ直して次に通知するアイテムを選択する
     * @param speakItem 設定するスケジュールアイテム
     */

    private void updatePriority(Reminder speakItem) {
        // Items whose event has no reminder today are ignored, so updatePriority has no effect
        // until updateSchedule has put the event into displayDataMap.
        if (speakItem == null) {
            DebugLog.debugLog("EmoMemoSchedulePlanner", "updatePriority() failed. item is null.");
            return;
        }
        if (!displayDataMap.containsKey(speakItem.getRangeEnd())) {
            DebugLog.debugLog("EmoMemoSchedulePlanner", "mEmoMemoItems not contains item.");
            return;
        }
        // 同一event_idなら除外
        Iterator minA = middlePriorityItems.iterator();
        while (minA.hasNext()) {
            Reminder item = (Reminder) minA.next();
            DebugLog.debugLog("EmoMemoSchedulePlanner", "updatePriority() mMiddlePrioritySpeakItems event_id=" + item.getRangeEnd()
                    + ",type=" + speakItem.getKind());
            // Removes only the first middle entry with the same event id, keeping one entry per
            // event on this path.
            if (item.getRangeEnd() == speakItem.getRangeEnd()) {
                DebugLog.debugLog("EmoMemoSchedulePlanner", "updatePriority() remove event_id=" + speakItem.getRangeEnd()
                        + ",type=" + speakItem.getKind());
                minA.remove();
                break;
            }
        }
        DebugLog.debugLog("EmoMemoSchedulePlanner", "updatePriority() mMiddlePrioritySpeakItems event_id=" + speakItem.getRangeEnd()
                + ",type=" + speakItem.getKind());

        int type = speakItem.getSlot();

        // Slots 6 and 7 jump to the front without sorting, but any later sorted insert reorders
        // them by OrdinalComparator; every call reselects, so the new head is applied immediately.
        switch (type) {
            case 6:
            case 7:
                // 先頭にセット
                middlePriorityItems.add(0, speakItem);
                DebugLog.debugLog("EmoMemoSchedulePlanner", "updatePriority() add First event_id=" + speakItem.getRangeEnd());
                break;
            default:
                middlePriorityItems.add(speakItem);
                DebugLog.debugLog("EmoMemoSchedulePlanner", "updatePriority() add event_id=" + speakItem.getRangeEnd()
                        + ",type=" + speakItem.getKind());
                Collections.sort(middlePriorityItems, new OrdinalComparator());
                break;
        }
        selectNextPriorityItem();
    }

    @Override
    public void onIndexedFlag(int index, boolean value) {
        // Flag 1 turning true raises slot 5 items; flag 2 true records the time and raises slot 6;
        // flag 2 false raises slot 7 only after six hours.
        long now = System.currentTimeMillis();

        if (index == 1 && value) {
            Reminder item;
            for (Object allItem : allItems) {
                item = (Reminder) allItem;
                if (item.getSlot() == 5 && !item.isDone()) {
                    updatePriority(item);
                }
            }
        }
        if (index == 2) {
            if (value) {
                lastRefreshTime = now;
                Reminder item;
                for (Object allItem : allItems) {
                    item = (Reminder) allItem;
                    if (item.getSlot() == 6 && !item.isDone()) {
                        updatePriority(item);
                    }
                }
            } else {
                // TimeUnit.convert truncates, so a true at 08:00 and a false at 13:59 gives 5
                // hours and is skipped, while 14:00 gives 6 and passes.
                long diffHours = TimeUnit.HOURS.convert(now - lastRefreshTime, TimeUnit.MILLISECONDS);
                // 前回trueになってから6時間以上経過していれば対象
                if (6L <= diffHours) {
                    Reminder item;
                    for (Object allItem : allItems) {
                        item = (Reminder) allItem;
                        if (item.getSlot() == 7 && !item.isDone()) {
                            updatePriority(item);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {

        // Queued alarm intents are replayed first so the kind 5 scan below sees the rebuilt
        // allItems; slot 0 and 2 items not done or shown are raised.
        this.flushPendingIntents();
        Reminder item;
        for (Object allItem : allItems) {
            item = (Reminder) allItem;
            if (item.getKind() == 5
                    && (item.getSlot() == 0
                    || item.getSlot() == 2)
                    && !item.isDone() && !item.isShown()) {
                updatePriority(item);
            }
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // Ending with a cancel resumes alarm handling and replays what was queued meanwhile.
        this.flushPendingIntents();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Pausing starts with an empty queue; intents arriving from now on wait for onStart,
        // onCancel, onProgress or a spoken message.
        isReceiverPaused = true;
        pendingIntents.clear();
    }

    @Override
    public void onProgress(int tail) {
        super.onProgress(tail);
        // Progress resumes alarm handling, replaying any queued intents.
        this.flushPendingIntents();
    }

    @Override
    public void onMessage(OutputType outputType) {

        super.onMessage(outputType);
        // On speech the shown middle head moves to the low tail and is marked done in the
        // calendar; queued intents are replayed before reselecting so they act on the updated
        // lists.
        if (outputType == OutputType.SPEAK) {
            if (middlePriorityItems.isEmpty()) {
                setPriority(SpeechPriority.INVISIBLE);
            } else {
                // 発話したアイテムを優先度低のキューに移して発話済みにする
                Reminder item = (Reminder) middlePriorityItems.remove(0);
                // The low tail is offered later at LOW once no middle item remains.
                lowPriorityItems.offer(item);
                DebugLog.debugLog("EmoMemoSchedulePlanner", "onSelected event_id=" + item.getRangeEnd() + ", description=" + item.describe());
                updateDescription(item);

                flushPendingIntents();
                selectNextPriorityItem();
            }
        } else {
            // 優先度中以上のとき
            if (getPriority().getValue() >= SpeechPriority.MIDDLE.getValue()) {
                // At MIDDLE or above the shown middle head is handled as if spoken, but queued
                // intents are not replayed here.
                if (middlePriorityItems.isEmpty()) {
                    setPriority(SpeechPriority.INVISIBLE);
                } else {
                    Reminder item = (Reminder) middlePriorityItems.remove(0);
                    lowPriorityItems.offer(item);
                    updateDescription(item);
                    selectNextPriorityItem();
                }
            } else {
                // 優先度低のときは優先度低のキューの先頭を取り除く
                if (lowPriorityItems.isEmpty()) {
                    // At lower priority the shown item is the low head, so it is removed and the
                    // next candidate selected.
                    setPriority(SpeechPriority.INVISIBLE);
                } else {
                    DebugLog.debugLog("EmoMemoSchedulePlanner", "onSelected low queue remove()");
                    lowPriorityItems.remove();
                    selectNextPriorityItem();
                }
            }
        }
    }

    @Override
    public void onEvent(DialogueEvent event, String action) {

        if (event.equals(DialogueEvent.USER_SPEAK_RESPONSE)) {
            // On the done response the shown middle head is dropped without entering the low
            // queue, and the calendar description is rewritten to keep only done reminders.
            if ("ActionEmoMemoDone".equals(action)) {
                if (middlePriorityItems.isEmpty()) {
                    setPriority(SpeechPriority.INVISIBLE);
                } else {
                    //リマインダを通知から除外する
                    Reminder item = (Reminder) middlePriorityItems.remove(0);
                    DebugLog.debugLog("EmoMemoSchedulePlanner", "onNotifyAction event_id=" + item.getRangeEnd() + ", description=" + item.describe());
                    rewriteDescription(item);
                    selectNextPriorityItem();
                }
            }
        }
    }

    @Override
    public void onDataChanged(String key) {
        // Reads the int stored under the changed key, which onResume registered as
        // GreetingDataKey; BeforeSleep raises slot 3 items and BeforeGoOut raises slot 4 items.
        int code = AppPreferences.getInstance().getInt(key);
        if (code == GreetingModule.GreetingType.BeforeSleep.getValue()) {
            DebugLog.debugLog("EmoMemoSchedulePlanner", "on change before sleep");
            Reminder reminder;
            for (Object allItem : allItems) {
                reminder = (Reminder) allItem;
                if (reminder.getSlot() == 3 && !reminder.isDone()) {
                    updatePriority(reminder);
                }
            }
        } else if (code == GreetingModule.GreetingType.BeforeGoOut.getValue()) {
            Reminder reminder;
            for (Object allItem : allItems) {
                reminder = (Reminder) allItem;
                if (reminder.getSlot() == 4 && !reminder.isDone()) {
                    updatePriority(reminder);
                }
            }
        }
    }
}
