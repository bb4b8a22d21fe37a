/*
 * Decides whether and how the newest appliance speak record from ApplianceStore is offered.
 * updateSpeak reads that record, drops expired ones, copies its detail fields into AppPreferences
 * keys and picks a priority from its type, read flag and the current hour, either for this agent
 * or, through notifyExtra, for the agent named ApplianceSpeak. Scheduled jobs, a ContentObserver
 * on the appliance table, an indexed flag, a dialogue event and selection all call updateSpeak
 * again, so each change rebuilds the whole state. onResume must run first because it creates the
 * scheduler fields that updateSpeak uses.
 */
package jp.co.welrirel.android.emopar.planner.appliance;

import app.db.ApplianceStore;
import app.db.ImageStore;
import app.environment.listener.IndexedFlagListener;
import app.environment.listener.PairStringListener;
import app.model.AbstractSpeechAgent;
import app.model.DialogueEvent;
import app.model.JobCallback;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.DebugLog;
import app.util.JapaneseText;
import settings.AppPreferences;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.planner.PlannerJobService;
import jp.co.welrirel.android.environment.db.contact.Appliance;
import jp.co.welrirel.android.environment.db.data.ApplianceData;

public class AppliancePlanner extends AbstractSpeechAgent implements PairStringListener, JobCallback, IndexedFlagListener {

    private static final String TAG = "AppliancePlanner";

    /**
     * onIndexedFlag reacts only when the flag with this index turns true; any other index or a
     * false value is ignored.
     */
    private static final int IN = 1;

    // 既読メークを行う発話タイプリスト
    private static final ArrayList<String> READ_TARGET_TYPES = new ArrayList<>(Arrays.asList(
            "suggest_aircon_on_before_backhome", "suggest_aircon_off", "suggest_aircleaner_out"));

    // メニュー提案の通知時刻
    private static final int NOTIFICATION_SUGGEST_MENU_TIME = 11;
    /**
     * Compared with Calendar.HOUR_OF_DAY: an unread suggest_menu stays silent before 11, is
     * offered at MIDDLE from 11 up to 15, and an unread suggest_menu_for_reason is offered at
     * MIDDLE until 23.
     */
    private static final int NOTIFICATION_SUGGEST_MENU_TIME_AFTERNOON = 15;
    private static final int NOTIFICATION_SUGGEST_MENU_FOR_REASON_TIME = 23;

    /**
     * Both ids are routed to onJobResult, which ignores the id and just runs updateSpeak;
     * scheduling again with the same id replaces the pending job, so each id has at most one
     * pending wake-up.
     */
    private static final int JOB_SCHEDULE_ID_DEFAULT = 5;
    private static final int JOB_SCHEDULE_ID_SUGGEST_MENU = 6;

    // 家電以外の話題提供する場合のタイムアウト
    public static final long SUPPLEMENT_TIMEOUT = TimeUnit.SECONDS.toMillis(20);

    // 補足キューを外すまでのタイムアウト
    public static final long SUPPLEMENT_QUEUE_TIMEOUT = SUPPLEMENT_TIMEOUT + TimeUnit.SECONDS.toMillis(5);

    // スピークパラメーター名マップ
    private static final HashMap<String, String> SPEAK_PARAMETER_KEYS = new HashMap<String, String>() {
        {
            // setDetailData skips any detail key not listed here; ApplianceStatusTimeDisplay has
            // no entry because it is written separately from the "time" value.
            put("type", "ApplianceOperationType");
            put("place", "AppliancePlace");
            put("menu", "ApplianceMenu");
            put("menu_speak", "ApplianceMenuSpeak");
            put("reason", "ApplianceSuggestReason");
            put("cooking_time", "ApplianceCookingTime");
            put("intent_url", "key_intent_url");
            put("image_url", "key_image_url");
            put("operation_word", "OperationWord");
            put("name", "ApplianceName");
            put("status", "ApplianceStatus");
            put("time", "ApplianceStatusTime");
            put("temperature", "ApplianceTemperature");
            put("humidity", "ApplianceHumidity");
        }
    };

    private JobScheduler jobScheduler;
    private ComponentName jobServiceComponent;

    private Handler handler = new Handler();
    /**
     * Posted by onExtra when another planner asks for a supplement; if no record arrives through
     * setSpeakData to cancel it, this agent leaves the queue after SUPPLEMENT_QUEUE_TIMEOUT.
     */
    private Runnable removeSupplementRunnable = new Runnable() {
        @Override
        public void run() {
            DebugLog.debugLog(TAG, "remove SupplementQueue by Other Planner");
            onResult(false);
        }
    };
    /**
     * Time of the last supplement request, or -1 when none is pending; with -1 the window test in
     * setSpeakData fails because the current time is far beyond -1 + 20000.
     */
    private long supplementRequestTime = -1;

    /**
     * Runs on every change under the appliance URI, including changes this class makes itself
     * through markRead or deleteById.
     */
    ContentObserver applianceObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AppPreferences prefs = AppPreferences.getInstance();
            DebugLog.debugLog(TAG, "insert new data");

            // The image is requested even when the speak update below is skipped.
            String contentId = ApplianceStore.getLatestImageUrl(getAppContext());
            if (contentId != null) {
                registerContent(contentId);
            }

            ApplianceData appliance = ApplianceStore.getLatestSpeak(getAppContext());
            if (appliance != null) {
                // The newest record is already the one whose fields are stored under key_id, so
                // rebuilding would only repeat the same state.
                if (appliance.getId() == prefs.getLong(
                        "key_id")) {
                    return;
                }
            }
            updateSpeak();
        }
    };

    /**
     * コンストラクタ
     */
    public AppliancePlanner() {
        super();
        DebugLog.logVerbose(TAG, "constructor");
    }

    /**
     * Dialogue状態に応じてスピークの状態更新する メッセージを受け取った場合や既読メッセージが行われた場合呼び出される
     */
    private void updateSpeak() {
        // 現在のスピークを一旦リセット
        resetSpeak();

        // The reset above runs first, so a null or expired record leaves both agents invisible and
        // out of the supplement queue.
        ApplianceData appliance = ApplianceStore.getLatestSpeak(getAppContext());
        if (appliance == null) {
            DebugLog.debugLog(TAG, "speakData is null");
            setPriority(SpeechPriority.INVISIBLE);
            registerSuggestMenuJob(NOTIFICATION_SUGGEST_MENU_TIME);
            return;
        }

        // Milliseconds until the record expires; the same value is used as the delay of the
        // default job scheduled after the switch. Every break in the switch reaches that call.
        long expire = appliance.getExpire() - System.currentTimeMillis();
        if (expire < 0) {
            // 期限切れの場合は削除して再更新
            DebugLog.debugLog(TAG, "speakData has expired");
            setPriority(SpeechPriority.INVISIBLE);
            // Deleting and calling updateSpeak again repeats until a record that has not expired
            // is found or the store is empty.
            ApplianceStore.deleteById(getAppContext(), appliance.getId());
            updateSpeak();
            return;
        }

        String type = (String) appliance.getDetailData().get("type");
        DebugLog.debugLog(TAG, "type = " + type);

        boolean isRead = appliance.isRead();
        Calendar calendar = Calendar.getInstance();
        int hourNow = calendar.get(Calendar.HOUR_OF_DAY);
        // Example for suggest_menu: unread at 9 is silent with a job at 11; unread at 13 is MIDDLE
        // with a job at 15; unread at 16 or any read record falls through to BACKGROUND.
        switch (type) {
            case "suggest_menu":
                if (!isRead) { // 未読の場合
                    if (hourNow < NOTIFICATION_SUGGEST_MENU_TIME) {
                        // 提案タイミングになるまで無発話キュー登録
                        registerSuggestMenuJob(NOTIFICATION_SUGGEST_MENU_TIME);
                        // No setSpeakData here, so the preference keys keep whatever the previous
                        // record left until 11.
                        setPriority(SpeechPriority.INVISIBLE);
                        break;
                    } else if (hourNow < NOTIFICATION_SUGGEST_MENU_TIME_AFTERNOON) {
                        setSpeakData(appliance);
                        setPriority(SpeechPriority.MIDDLE);
                        registerSuggestMenuJob(NOTIFICATION_SUGGEST_MENU_TIME_AFTERNOON);
                        break;
                    }
                }
                // 既読または提案時間外の場合はバックグラウンドにセット
                setSpeakData(appliance);
                // Reached by read records and by unread ones whose window has passed, since the
                // inner breaks skip these lines.
                setPriority(SpeechPriority.BACKGROUND);
                break;
            case "suggest_menu_for_reason":
                if (!isRead) {
                    if (hourNow < NOTIFICATION_SUGGEST_MENU_FOR_REASON_TIME) {
                        setSpeakData(appliance);
                        setPriority(SpeechPriority.MIDDLE);
                        // The 23 o'clock job calls updateSpeak, which then moves the record to
                        // BACKGROUND.
                        registerSuggestMenuJob(NOTIFICATION_SUGGEST_MENU_FOR_REASON_TIME);
                        break;
                    }
                }
                // 既読または提案時間外の場合はバックグラウンドにセット
                setSpeakData(appliance);
                setPriority(SpeechPriority.BACKGROUND);
                break;
            case "notification_aircon":
                // 未読の場合はMIDDLEで通知し、既読の場合は無発話キューを登録
                if (!isRead) {
                    setSpeakData(appliance);
                    // This agent stays invisible; the visible priority is given to the
                    // ApplianceSpeak agent instead.
                    setPriority(SpeechPriority.INVISIBLE);
                    notifyExtra("ApplianceSpeak", "MIDDLE");
                } else {
                    setPriority(SpeechPriority.INVISIBLE);
                }
                break;
            default:
                // その他未読の場合、Highにセットし既読済みの場合、無発話キューを登録
                if (!isRead) {
                    setSpeakData(appliance);
                    setPriority(SpeechPriority.INVISIBLE);
                    // Same as the air-conditioner case but with HIGH on the ApplianceSpeak agent.
                    notifyExtra("ApplianceSpeak", "HIGH");
                } else {
                    setPriority(SpeechPriority.INVISIBLE);
                }
                break;
        }

        // 期限が来たら無発話キューかどうかに関わわらずもう一度更新する
        registerJobInfo(JOB_SCHEDULE_ID_DEFAULT, expire);
    }

    /**
     * スピークデータクリア
     *
     * @param prefs Preference
     */
    private void clearSpeakData(AppPreferences prefs) {
        // Every field that setSpeakData can write is nulled here, so keys that are missing from a
        // new record do not keep values from an older one.
        prefs.putString("key_id", null);
        prefs.putString("key_intent_url", null);
        prefs.putString("key_image_url", null);
        prefs.putString("ApplianceOperationType", null);
        prefs.putString("AppliancePlace", null);
        prefs.putString("ApplianceMenu", null);
        prefs.putString("ApplianceMenuSpeak", null);
        prefs.putString("ApplianceSuggestReason", null);
        prefs.putString("ApplianceCookingTime", null);
        prefs.putString("OperationWord", null);
        prefs.putString("ApplianceName", null);
        prefs.putString("ApplianceStatus", null);
        prefs.putString("ApplianceStatusTime", null);
        prefs.putString("ApplianceStatusTimeDisplay", null);
        prefs.putString("ApplianceTemperature", null);
        prefs.putString("ApplianceHumidity", null);
    }

    /**
     * コンテンツ画像更新
     *
     * @param contentId コンテンツID
     */
    private void registerContent(String contentId) {
        String category = "appliance";

        // An image is requested only when ImageStore has no file for this id in the appliance
        // category, so repeated observer calls do not send the event again.
        String currentImageUri = ImageStore.getImageFileNameByCategory(getAppContext(), contentId,
                category);
        if (null == currentImageUri) {
            Bundle contentData = new Bundle();
            contentData.putString("ContentsId", contentId);
            contentData.putString("ContentsCategory", category);
            // コンテンツの有効期限をセット
            contentData.putLong("ContentsTimeLimit",
                    System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7));
            // The ContentsImage event carries the id, category and a limit seven days from now.
            getDispatcher().sendEvent("ContentsImage", getAgentName(), contentData);
        }
    }

    /**
     * 音声合成する場合に必要なJSONを生成する
     *
     * @param operationWord 操作画面パラメータの値
     * @return JSON
     */
    private String makeOperationJson(String operationWord) {
        DebugLog.debugLog(TAG, "makeOperationJson = " + operationWord);
        // Example: "点ける,つける" gives {"speak":"点ける","yomi":"つける"}; one or three parts give null, and
        // that null is stored as the preference value.
        String[] words = operationWord.split(",");
        if (words.length == 2) {
            return "{\"speak\":\"" + words[0] + "\",\"yomi\":\"" + words[1] + "\"}";
        } else {
            // JSONの形式にならない場合はnullを返す
            return null;
        }
    }

    /**
     * Job登録
     */
    private void registerJobInfo(int id, long expire) {
        DebugLog.debugLog(TAG, "registerJobInfo: setScheduler");
        // setMinimumLatency makes the job run no earlier than the given delay in milliseconds
        // after scheduling.
        JobInfo jobInfo = new JobInfo.Builder(id, jobServiceComponent)
                .setMinimumLatency(expire)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    /**
     * 提示時刻Job登録
     */
    private void registerSuggestMenuJob(int hour) {
        DebugLog.debugLog(TAG, "registerSuggestMenuJob: setScheduler");
        long now = System.currentTimeMillis();
        Calendar nextCal = Calendar.getInstance();
        // Only hour and minute are set, so seconds stay as now; at 13:20:30 with hour 15 the
        // target is 15:00:30 today, about 100 minutes away.
        nextCal.set(Calendar.HOUR_OF_DAY, hour);
        nextCal.set(Calendar.MINUTE, 0);
        // At 16:00 with hour 15 the target moves to 15:00 tomorrow.
        if (now > nextCal.getTimeInMillis()) { // 過ぎていたら次の日にする
            nextCal.add(Calendar.DATE, 1);
        }
        long delay = nextCal.getTimeInMillis() - now;
        if (delay > 0) {
            registerJobInfo(JOB_SCHEDULE_ID_SUGGEST_MENU, delay);
        }
    }

    /**
     * スピークデータ取込詳細参数
     *
     * @param detailData パラメータリスト
     * @param prefs APPPreference
     */
    private void setDetailData(HashMap<String, String> detailData, AppPreferences prefs) {
        // Only keys in Appliance.parameterList are read; other entries in detailData are ignored.
        for (String key : Appliance.parameterList) {
            String value = detailData.get(key);
            String prefKey = SPEAK_PARAMETER_KEYS.get(key);
            // The literal text "null" is treated as absent, so that key keeps the null set by
            // clearSpeakData.
            if (value == null || "null".equals(value) || prefKey == null) {
                continue;
            }

            if (key.equals("image_url")) {
                prefs.putString(prefKey, value);
            } else if (key.equals("operation_word")) {
                // operation_word is stored as the speak/yomi JSON, not as the raw comma-separated
                // text.
                prefs.putString(prefKey, makeOperationJson(value));
            } else if (key.equals("time")) {
                // Long型に直した後、時刻文字列に直す
                try {
                    // 読み上げ用
                    String format = JapaneseText.formatTime(getAppContext(), Long.parseLong(value));
                    // The value is epoch milliseconds: the spoken form goes under
                    // ApplianceStatusTime and an HH:mm form under ApplianceStatusTimeDisplay; if
                    // parsing fails, neither is written.
                    prefs.putString(prefKey, format);
                    // 表示用
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            "HH:mm", Locale.getDefault());
                    String displayTime = sdf.format(new Date(Long.parseLong(value)));
                    prefs.putString("ApplianceStatusTimeDisplay", displayTime);
                } catch (NumberFormatException e) {
                    // Long型への変換エラーの場合は設定しない
                    DebugLog.debugLog(TAG, "cannot parse string of time to long");
                }
            } else {
                prefs.putString(prefKey, value);
            }
        }
    }

    /**
     * SpeakDataセット トーク分岐用のPreferenceを初期化し、新しくspeakDataに応じた値をセットする
     */
    private void setSpeakData(ApplianceData appliance) {
        AppPreferences prefs = AppPreferences.getInstance();
        // PreferenceをClear
        clearSpeakData(prefs);

        // 共通項目設定
        long id = appliance.getId();
        // onMessage later reads this id to mark the selected record read, and the observer
        // compares it to skip repeated updates.
        prefs.putLong("key_id", id);
        DebugLog.debugLog(TAG, "setSpeakData: id=" + id);

        // key_categoryセット
        String category = appliance.getCategory();
        // key_category is not reset by clearSpeakData; it is always overwritten here.
        prefs.putString("key_category", category);
        HashMap<String, String> detailData = appliance.getDetailData();
        setDetailData(detailData, prefs);

        long current = System.currentTimeMillis();
        // Answers a supplement only if this record is stored within 20 seconds after the request;
        // the pending timeout is cancelled and the request is consumed so later records do not
        // answer it again.
        if (current > supplementRequestTime && current < (supplementRequestTime + SUPPLEMENT_TIMEOUT)) {
            // 他プランナーからの補足要求中であれば補足トークを行う
            handler.removeCallbacks(removeSupplementRunnable);
            supplementRequestTime = -1;
            // Kitchen records are talked about by this agent, which queues itself; other
            // categories ask the ApplianceSpeak agent to queue.
            if ("kitchen".equals(category)) {
                DebugLog.debugLog(TAG, "SUPPLEMENT_TALK kitchen:");
                onResult(true);
            } else {
                DebugLog.debugLog(TAG, "SUPPLEMENT_TALK air:");
                notifyExtra("ApplianceSpeak",
                        "supplement");
            }
        }
    }

    /**
     * スピークの停止及びリセット メッセージが発生した場合や無効になった場合呼び出される
     */
    private void resetSpeak() {
        // Hides and dequeues the ApplianceSpeak agent and dequeues this agent before updateSpeak
        // picks a new state.
        notifyExtra("ApplianceSpeak", "INVISIBLE");
        notifyExtra("ApplianceSpeak", "stop_supplement");
        onResult(false);
    }

    /**
     * 家電通知受信時の処理
     */
    @Override
    public void onPairString(String key, String value) {
        // Only logs; the string pair is not used.
        DebugLog.debugLog(TAG, "onNotifyAppliance");
    }

    @Override
    public void onIndexedFlag(int id, boolean value) {
            DebugLog.debugLog(TAG, "onChangeInout");
            if (id == IN && value) {
                // Marks read only the three suggestion types in READ_TARGET_TYPES, so in
                // updateSpeak they become invisible, while other types keep their read state.
                ApplianceStore.markReadByValues(getAppContext(), READ_TARGET_TYPES);
                updateSpeak();
            }
    }

    /**
     * 時刻通知が実行された場合
     *
     * @param id JobScheduler ID
     */
    @Override
    public void onJobResult(int id) {
        // 期限または提案時刻になるとJobSchedulerが起動される
        DebugLog.debugLog(TAG, "onJobSchedulerStart");
        // Dialogue状態に応じてspeak更新
        updateSpeak();
    }

    /**
     * プランナー名を返す
     */
    @Override
    public String getAgentName() {
        return "Appliance";
    }

    /**
     * onCreate時の処理 System等に起動時必要なイベントの設定、登録する
     */
    @Override
    public void onResume() {
        super.onResume();

        DebugLog.debugLog(TAG, "onCreate");

        // APIの追加
        getDispatcher().registerListener(this, new Handler());
        // Registering for ContentsImage lets this agent receive events of that type as well as
        // messages sent to it.
        getDispatcher().registerTypeListener("ContentsImage", this, new Handler());

        // JobScheduler起動時の通知を登録
        getJobManager().addCallback(JOB_SCHEDULE_ID_DEFAULT, this);
        // Both job ids must be registered so that either wake-up reaches onJobResult.
        getJobManager().addCallback(JOB_SCHEDULE_ID_SUGGEST_MENU, this);

        // スケジューラインスタンス取得
        jobScheduler = (JobScheduler) getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // スケジューラ登録
        jobServiceComponent = new ComponentName(getAppContext(), PlannerJobService.class);

        // DBの監視登録
        getAppContext().getContentResolver().registerContentObserver(Appliance.URI_APPLIANCE_MAIN,
                true, applianceObserver);

        // Dialogue状態に応じてspeak更新
        updateSpeak();
    }

    /**
     * onDestroy時の処理 登録したイベントを解除する App停止時に呼び出される
     */
    @Override
    public void onReset() {
        // Undoes onResume: leaves the queue, stops listening, drops job callbacks and stops
        // observing the table before the base reset.
        onResult(false);

        getDispatcher().unregisterListener(this);

        getJobManager().removeCallback(JOB_SCHEDULE_ID_DEFAULT);
        getJobManager().removeCallback(JOB_SCHEDULE_ID_SUGGEST_MENU);

        getAppContext().getContentResolver().unregisterContentObserver(applianceObserver);

        super.onReset();
    }

    /**
     * 他Plannerからのメッセージ受取り
     *
     * @param sender 送信プランナー
     * @param msg    メッセージ
     */
    @Override
    public void onExtra(String sender, Object msg) {
        DebugLog.debugLog(TAG, "onMessageFromOtherPlannerReceived: sender=" + sender);
        DebugLog.debugLog(TAG, "onMessageFromOtherPlannerReceived: msg=" + msg);

            if (msg instanceof String) {
            // SPEAK and DISPLAY arrive from the ApplianceSpeak agent when it is selected, so the
            // selection is handled as if this agent had been chosen.
            if ("SPEAK".equals(msg.toString())) {
                onMessage(OutputType.SPEAK);
            } else if ("DISPLAY".equals(msg.toString())) {
                onMessage(OutputType.DISPLAY);
            } else {
                // Any other string is a supplement request: queue now, give up after 25 seconds,
                // and send the string as HabitEvent so new appliance data can arrive within the
                // 20-second window checked in setSpeakData.
                DebugLog.debugLog(TAG, "add SupplementQueue by Other Planner");
                onResult(true);
                handler.postDelayed(removeSupplementRunnable, SUPPLEMENT_QUEUE_TIMEOUT);
                Bundle param = new Bundle();
                param.putString("HabitEvent", (String) msg);
                getDispatcher().sendEvent("Appliance", TAG, param);
                supplementRequestTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 双方向からのEvent通知処理。
     *
     * @param event     発生したイベント
     * @param eventInfo イベント情報
     */
    @Override
    public void onEvent(DialogueEvent event, String eventInfo) {
        // Only the emomemo_called response marks kitchen speak records read; other events are
        // ignored.
        if (DialogueEvent.USER_SPEAK_RESPONSE.equals(event) && "emomemo_called".equals(eventInfo)) {
            ApplianceStore.markRead(getAppContext(),
                    "speak", "kitchen");
            updateSpeak();
        }
    }

    /**
     * 選択された場合の処理
     */
    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        // Leaves the supplement queue before marking the record read.
        onResult(false);

        AppPreferences prefs = AppPreferences.getInstance();
        // The record shown is the one whose id setSpeakData stored; marking it read makes the next
        // updateSpeak move it to BACKGROUND or make it invisible, depending on its type.
        long id = prefs.getLong("key_id");
        DebugLog.debugLog(TAG, "onSelected: id=" + id);
        ApplianceStore.markReadById(getAppContext(), id);

        updateSpeak();
    }
}
