/*
 * Runs photo labelling as a state machine of PhotopaTask states and turns stored detections into
 * an event. onCatcherStart reports past results first, then starts DefaultState. changeState stops
 * the current state and starts the next one; when the next one is a PhotopaSession, it first hands
 * it the current DetectObjectManager and the detect listener. Detected labels are written to the
 * photo history, and season or food labels also go to the element repository. When detection
 * finishes, the catcher goes back to DefaultState and dispatches an event. The debug flag is
 * shared with the states and is reset on every notifyResult.
 */
package jp.co.welrirel.android.environment.catcher.photopa;

import app.db.MyElementRepository;
import app.db.PhotoHistoryDao;
import app.db.SharedDataStore;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;

import app.util.DebugLog;
import app.util.TimeoutConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.data.MyElementData;

public class PhotopaCatcher extends AbstractCatcher {
    /**
     * Labels dropped in onDetected before anything is stored.
     */
    private static final ArrayList IGNORED_LABELS = new ArrayList(Arrays.asList(
            "その他（料理）", "その他（動物）", "その他（その他）", "おせち", "焼き鳥", "バイク"));

    /**
     * Season labels are saved for 30 days each time they are detected.
     */
    private static final ArrayList SEASON_LABELS = new ArrayList(Arrays.asList(
            "桜", "こいのぼり", "ひな祭り人形", "花火", "海", "七夕の笹", "紅葉", "ハロウィーンのかぼちゃ", "クリスマスツリー", "スキー場", "初詣"));
    /**
     * These labels are saved for 90 days only when the history shows a repeat within 30 days.
     */
    public static final ArrayList FOOD_LABELS = new ArrayList(Arrays.asList(
            "焼肉", "ラーメン", "パスタ", "寿司", "お好み焼き", "カレー", "たこ焼き", "ピザ", "ハンバーグ","犬","猫","車","バイク","自転車","誕生日ケーキ","ロボホン"));

    private PhotopaTask state;
    private DetectObjectManager detectManager;
    private PowerManager.WakeLock wakeLock;
    private boolean debug = false;

    /**
     * Both callbacks are called from DetectThread, so changeState and the database writes here run
     * on that thread.
     */
    private DetectObjectManager.DetectListener detectListener = new DetectObjectManager.DetectListener() {
        @Override
        public void onFinished() {
            // Cleared so that onTimeUpCollect has nothing to carry over after a full run.
            PhotopaCatcher.this.detectManager = null;
            PhotopaCatcher.this.changeState(new DefaultState(getContext(), PhotopaCatcher.this));
            PhotopaCatcher.this.notifyResult();
            // Releases the debug wake lock taken in changeState.
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
        }

        @Override
        public void onDetected(String word, long timestamp) {
            if (IGNORED_LABELS.contains(word)) return;
            PhotoHistoryDao.getOrCreateDayRecord(PhotopaCatcher.this.getContext(), word, timestamp);
            PhotopaCatcher.this.saveDetected(word);
        }
    };

    public static String getName() {
        return "Photopa";
    }

    /**
     * Returns local midnight of the given day; 0 stays 0, so a missing last-speak time imposes no
     * lower bound.
     */
    private long startOfDay(long timestamp) {
        if (timestamp == 0L) return 0L;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Starts with yesterday and steps back a day at a time. It stops at the first day that has
     * history, at three days before today's midnight, or at the day of the last speak, whichever
     * comes first. Example: today's midnight T with the last speak on T-2d checks [T-1d, T-1] and
     * then [T-2d, T-2d+86399999] only. A last speak today makes the cutoff later than yesterday,
     * so nothing is queried and the event carries an empty string and -1.
     */
    private void notifyResult() {
        DebugLog.debugLog("PhotopaCatcher", "notifyResult");
        // Debug mode therefore lasts for only one collection cycle.
        this.setDebug(false);
        StringBuilder words = new StringBuilder();
        long today = startOfDay(System.currentTimeMillis());
        long dayStart = today - 86400000L;
        long earliest = today - 259200000L;
        long lastSpeak = startOfDay(SharedDataStore.getLong(getContext(), "photopa_last_speak", 0L));
        long cutoff = earliest < lastSpeak ? lastSpeak : earliest;
        Map<String,Long> labels = new HashMap<>();
        // Walk back one day at a time until a day with detections is found
        while (dayStart >= cutoff && labels.isEmpty()) {
            labels = PhotoHistoryDao.getTimestampsBetween(this.getContext(), dayStart, dayStart + 86400000L - 1L);
            dayStart -= 86400000L;
        }
        long dateTaken = -1L;
        for (Map.Entry<String,Long> e : labels.entrySet()) {
            words.append(e.getKey());
            words.append(",");
            // HashMap order is unspecified, so DATE_TAKEN is whichever entry is iterated last; the
            // label string ends with a trailing comma.
            dateTaken = e.getValue();
        }
        Bundle extras = new Bundle();
        extras.putString("DetectedClass", words.toString());
        extras.putLong("DATE_TAKEN",dateTaken);
        this.dispatchEvent(PhotopaCatcher.getName(), extras);
    }

    private void saveDetected(String label) {
        Context ctx = this.getContext();
        if (SEASON_LABELS.contains(label)) {
            // Expiry is now plus 30 × 86400000 ms. Deleting before inserting replaces any earlier
            // entry for the word and category, which refreshes the expiry.
            MyElementData elem = new MyElementData(label, "photo", System.currentTimeMillis() + 86400000L * 30L);
            MyElementRepository.deleteByWordAndCategory(ctx, elem);
            MyElementRepository.insertElementIfAbsent(ctx, elem);
        } else if (FOOD_LABELS.contains(label)) {
            long days = PhotoHistoryDao.getDaysBetweenVisits(ctx, label);
            // Only a gap of 1 to 30 days inclusive qualifies.
            if (days > 0L && days <= 30L) {
                MyElementData elem = new MyElementData(label, "photo", System.currentTimeMillis() + 86400000L * 90L);
                MyElementRepository.deleteByWordAndCategory(ctx, elem);
                MyElementRepository.insertElementIfAbsent(ctx, elem);
            }
        }
    }

    boolean isDebug() {
        return debug;
    }

    /**
     * Only builds the manager; detection starts when changeState hands it to a PhotopaSession.
     */
    public void startDetection(ArrayList items) {
        detectManager = new DetectObjectManager(this.getContext(), items);
    }
    @Override
    public int onCatcherStart() {
        this.notifyResult();
        state = new DefaultState(this.getContext(),this);
        state.start();
        return 0;

    }

    @Override
    public int onCatcherStop() {
        // state is null if onCatcherStart never ran.
        if(state!=null) {
            state.stop();
        }
        return 0;

    }
    public void onTimeUpCollect(ArrayList items) {
        DebugLog.debugLog("PhotopaCatcher","TimeUpCollect");
        this.notifyResult();
        // Caps the combined list at 100 items. Example: 70 new items and 50 left over give room
        // for 30, which is passed to limitList before the leftovers are put in front of the new
        // items. With 100 or more new items, the leftovers are dropped.
        int remaining = 100 - items.size();
        if (detectManager != null) {
            ArrayList carry = detectManager.getRemaining();
            if (remaining > 0 && !carry.isEmpty()) {
                PhotopaUtil.limitList(remaining, carry);
                items.addAll(0, carry);
            }
        }
        detectManager = new DetectObjectManager(this.getContext(), items);
    }
    void setDebug(boolean on) {
        debug = on;
    }


    public void changeState(PhotopaTask newState){
        // state must already be set by onCatcherStart; a null state throws here.
        DebugLog.debugLog("PhotopaCatcher","State change from "+state.getClass().getSimpleName()+" to "+newState.getClass().getSimpleName());
        state.stop();
        state = newState;
        if (newState instanceof PhotopaSession) {
            // The wake lock is taken only in debug mode, with the TimeoutConfig timeout, and
            // onFinished releases it.
            if (isDebug()) {
                PowerManager pm = (PowerManager) this.getContext().getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PHOTOPA_DEBUG");
                wakeLock.acquire(TimeoutConfig.WAKE_LOCK_TIMEOUT);
            }
            ((PhotopaSession) state).setCallbacks(detectManager, detectListener);
        }
        // Starting last ensures the session has the manager and listener. A state whose start()
        // calls changeState again, as BatteryCheckState does, nests inside this call.
        state.start();
    }


}
