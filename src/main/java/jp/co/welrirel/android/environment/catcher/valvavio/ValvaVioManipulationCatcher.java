/*
 * Serialises dock search and scenario commands onto a Handler. onCommand turns each COMMAND string
 * into a delayed message carrying the reason, and for scenarios the scenario data, in a
 * SparseArray. handleMessage then starts or stops ValvaVioController work, keeps searching,
 * scenarioPlaying and currentReason in step, records habit events and announces state as
 * ValvaVioManipulationStateChange. onSearchResult, the controller's callback, dispatches the
 * result, resets all three fields and returns to idle. onCatcherStart must run before commands,
 * because it creates the controller and recorder the handler uses.
 */
package jp.co.welrirel.android.environment.catcher.valvavio;

import app.device2.Logger2;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import app.habit.HabitRecorder;

import dock.DockAvailability;
import dock.ValvaVioController;

import java.util.HashMap;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;

public class ValvaVioManipulationCatcher extends AbstractCatcher {
    // 探索とシナリオ実行を制御するクラス。
    private ValvaVioController searchController;
    // イベントIDを記録する。
    private HabitRecorder dockCommander;
    // 探索中はtrue。
    private boolean searching = false;
    // シナリオ実行中はtrue。
    private boolean scenarioPlaying = false;
    // 現在の実行原因。
    private String currentReason = null;
    // 探索開始時に原因毎に記録するイベントID。
    private static final HashMap<String, Integer> reasonDelays = new HashMap<String, Integer>();
    static {
        // Each entry maps a reason to the event ID recordHabit stores when a search starts for it;
        // any reason not listed here, null included, records 20 instead.
        reasonDelays.put("ScreenOn", 15);
        reasonDelays.put("CallTrigger", 16);
        reasonDelays.put("AlarmTrigger", 17);
        reasonDelays.put("EmopaSpeak", 18);
        reasonDelays.put("EmopaMemo", 19);
    }

    // 挙動実行の停止・開始方法を指示するハンドラ。
    private Handler handler = new Handler(Looper.myLooper()) {
        // The handler is bound to Looper.myLooper() of the thread that constructs the catcher, so
        // the four message cases run one at a time on that thread.
        @Override
        public void handleMessage(Message msg) {
            // object[0]: reason, object[1]: scenarioData(scenario)
            final SparseArray<String> array = (SparseArray<String>) msg.obj;
            String reason = array.get(0);
            Logger2.debug(TAG, "handleMessage what=" + msg.what + ",reason=" + reason + ",mCurrentReason="
                    + currentReason);
            switch (msg.what) {
                case MSG_STARTSEARCH:
                    // ロボドック接続チェック。
                    if (!DockAvailability.isConnected(getContext())) {
                        Logger2.debug(TAG, "MSG_STARTSEARCH cancelled because dock not connected.");
                        return;
                    }

                    // 原因が未設定の場合かトリガーの場合のみ原因を保存
                    if (currentReason == null)
                    {
                        // A reason is adopted when none is held, and a reason ending in Trigger
                        // replaces any held one. Held ScreenOn followed by CallTrigger becomes
                        // CallTrigger, while held CallTrigger followed by EmopaSpeak stays
                        // CallTrigger. This runs before the searching check, so a duplicate start
                        // can still change the held reason.
                        currentReason = reason;
                    }
                    else if (reason != null && reason.endsWith("Trigger"))
                    {
                        currentReason = reason;
                    }

                    // A duplicate start returns before recordHabit and notifyState, so no second
                    // event is recorded or announced.
                    if (searching) {
                        Logger2.debug(TAG, "already start searching.");
                        return;
                    }
                    searching = true;
                    // 状態監視開始。
                    searchController.startSearch();
                    // The message's own reason picks the ID, not currentReason: AlarmTrigger
                    // records 17, while an unlisted reason records 20.
                    int delay = 20;
                    if (reasonDelays.containsKey(reason)) {
                        delay = reasonDelays.get(reason);
                    }

                    // 原因に応じたイベントを記録する。
                    dockCommander.recordHabit(delay, System.currentTimeMillis(), null, 1);
                    notifyState(STATE_SEARCH, reason, false);
                    break;

                case MSG_STOPSEARCH:
                    // A search held under a Trigger reason stops only for that same reason, so
                    // held CallTrigger refuses a stop with ScreenOn and keeps searching. Past this
                    // check the state goes idle and the reason is cleared even if no search was
                    // running.
                    if (currentReason != null && currentReason.endsWith("Trigger") && !TextUtils.equals(currentReason, reason)) {
                        // トリガーで開始した探索は同じ原因でのみ停止する。
                        Logger2.debug(TAG, "deny stop because currentReason doesn't match stop reason:" + currentReason
                                + " <> " + reason);
                        return;
                    }
                    if (searching) {
                        searchController.stopSearch();
                        // 状態監視終了。
                        searching = false;
                    }
                    notifyState(STATE_IDLE, reason, false);
                    currentReason = null;
                    break;

                case MSG_STARTSCENARIO:
                    if (!DockAvailability.isConnected(getContext())) {
                        Logger2.debug(TAG, "MSG_STARTSCENARIO cancelled because dock not connected.");
                        return;
                    }
                    if (scenarioPlaying) {
                        Logger2.debug(TAG, "already start scenario playing.");
                        return;
                    }

                    // Set before startScenario and cleared only by MSG_STOPSCENARIO or
                    // onSearchResult, so further starts are refused while it is true.
                    scenarioPlaying = true;

                    String scenarioData = array.get(1);
                    searchController.startScenario(scenarioData);
                    // A running scenario is announced with the same STATE_SEARCH as a search.
                    notifyState(STATE_SEARCH, reason, false);
                    break;

                case MSG_STOPSCENARIO:
                    if (scenarioPlaying) {
                        searchController.stopScenario();
                        // シナリオ終了。
                        scenarioPlaying = false;
                    }
                    // Idle is announced even when nothing was playing; currentReason is left
                    // untouched, unlike a search stop.
                    notifyState(STATE_IDLE, reason, false);
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    };

    private static final String TAG = "ValvaVioManipulationCatcher";
    public static final String COMMAND_START_SEARCH = "StartSearch";
    public static final String COMMAND_STOP_SEARCH = "StopSearch";
    public static final String COMMAND_START_SCENARIO = "StartScenario";
    public static final String COMMAND_STOP_SCENARIO = "StopScenario";
    public static final String DATA_RESULT_CONNECTED = "CONNECTED";
    public static final String DATA_RESULT_FACE_DETECT = "FACE_DETECT";
    public static final String DATA_COMMAND = "COMMAND";
    public static final String DATA_COMMAND_DELAY = "COMMAND_DELAY";
    public static final String DATA_COMMAND_REASON = "ValvaVioManipulationStateReason";
    public static final String DATA_COMMAND_SCENARIO = "SCENARIO_DATA";
    public static final String DATA_RESULT_STATE = "ValvaVioManipulationState";
    public static final String DATA_RESULT_STATE_REASON = "ValvaVioManipulationStateReason";
    public static final String DATA_RESULT_STATE_RESULT = "ValvaVioManipulationStateResult";
    // 探索開始
    public static final int MSG_STARTSEARCH = 0;
    // 探索終了
    public static final int MSG_STOPSEARCH = 1;
    // シナリオ開始
    public static final int MSG_STARTSCENARIO = 2;
    // シナリオ終了
    public static final int MSG_STOPSCENARIO = 3;
    // STATE_IDLE: 待機, STATE_SEARCH: 探索・シナリオ実行中
    public static final int STATE_IDLE = 0;
    public static final int STATE_SEARCH = 1;

    public static String getCatcherName() {
        return "ValvaVioManipulation";
    }

    @Override
    public synchronized int onCatcherStart() {
        int ret = super.onCatcherStart();
        dockCommander = new HabitRecorder(getContext());
        searchController = new ValvaVioController(getContext());
        searchController
                .setCallback((connected, result) -> onSearchResult(connected, result));
        return ret;
    }

    /**
     * 探索結果が返ってきたときの処理。
     * @param connected ドックに接続できたか
     * @param result 顔検出結果
     */
    private void onSearchResult(boolean connected, Bundle result) {
        // A single result ends both search and scenario. The catcher event goes out first; the
        // flags are then reset, idle is announced with reason Notify and connected as the result,
        // and 21 is recorded when connected, 22 otherwise.
        Logger2.debug(TAG, "onResult:" + connected);

        Bundle res = new Bundle();
        res.putInt(DATA_RESULT_CONNECTED, connected ? 1 : 0);
        // 顔検出結果を通知。
        res.putParcelable(DATA_RESULT_FACE_DETECT, result);

        // Catcherのイベント通知。
        dispatchEvent(getCatcherName(), res);

        searching = false;
        scenarioPlaying = false;
        notifyState(STATE_IDLE, "Notify", connected);
        currentReason = null;
        int event;
        if (connected) {
            // 検索成功
            event = 21;
        } else {
            // 検索失敗
            event = 22;
        }
        dockCommander.recordHabit(event, System.currentTimeMillis(), null, 1);
    }

    /**
     * State changes go out under a separate event name from the catcher's own result.
     * DATA_RESULT_STATE_REASON uses the same key string as DATA_COMMAND_REASON.
     */
    private void notifyState(int state, String reason, boolean result) {
        Bundle bundle = new Bundle();
        bundle.putInt(DATA_RESULT_STATE, state);
        bundle.putString(DATA_RESULT_STATE_REASON, reason);
        bundle.putBoolean(DATA_RESULT_STATE_RESULT, result);
        dispatchEvent("ValvaVioManipulationStateChange", bundle);
    }

    @Override
    public synchronized int onCatcherStop() {
        int ret = super.onCatcherStop();
        // Queued delayed commands are dropped before the controller is released, so none run
        // against the released controller.
        handler.removeCallbacksAndMessages(null);
        searchController.release();
        searchController = null;
        return ret;
    }

    @Override
    public int onCommand(String commandName, Bundle data) {
        // 実行遅延
        long delay = data.getLong(DATA_COMMAND_DELAY, 0);

        // 実行原因テキスト
        String reason = data.getString(DATA_COMMAND_REASON, null);

        final SparseArray<String> array = new SparseArray<String>();
        // A bundle with a non-null COMMAND is handled here and returns 0, even when the string
        // matches no case; anything else falls through to super.onCommand.
        if (data.containsKey(DATA_COMMAND)) {
            String cmdstr = data.getString(DATA_COMMAND);

            if (cmdstr != null) {
                Logger2.debug(TAG, "COMMAND=" + cmdstr + ", REASON=" + reason + ", delay=" + delay);
                switch (cmdstr) {
                    case COMMAND_START_SEARCH:
                    {
                        // 連続STARTSEARCH時は古いほうをキャンセル。
                        handler.removeMessages(MSG_STARTSEARCH);
                        array.put(0, reason);
                        Message msg = handler.obtainMessage(MSG_STARTSEARCH, array);
                        handler.sendMessageDelayed(msg, delay);
                        break;
                    }
                    case COMMAND_STOP_SEARCH:
                    {
                        // 開始待ち状態は取り消す
                        handler.removeMessages(MSG_STARTSEARCH);
                        array.put(0, reason);
                        Message msg = handler.obtainMessage(MSG_STOPSEARCH, array);
                        handler.sendMessageDelayed(msg, delay);
                        break;
                    }
                    case COMMAND_START_SCENARIO:
                    {
                        // 連続STARTSCENARIO時は古いほうをキャンセル。
                        handler.removeMessages(MSG_STARTSCENARIO);
                        array.put(0, reason);
                        array.put(1, data.getString(DATA_COMMAND_SCENARIO, null));
                        Message msg = handler.obtainMessage(MSG_STARTSCENARIO, array);
                        handler.sendMessageDelayed(msg, delay);
                        break;
                    }
                    case COMMAND_STOP_SCENARIO:
                    {
                        // 開始待ち状態は取り消す
                        handler.removeMessages(MSG_STARTSCENARIO);
                        array.put(0, reason);
                        Message msg = handler.obtainMessage(MSG_STOPSCENARIO, array);
                        handler.sendMessageDelayed(msg, delay);
                        break;
                    }
                }
                return 0;
            }
        }
        return super.onCommand(commandName, data);
    }

}
