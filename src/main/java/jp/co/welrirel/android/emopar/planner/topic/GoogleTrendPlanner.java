/*
 * Picks an unread trend word from GoogleTrendCache, stores its word, kana and traffic strings in
 * AppPreferences, and sets the planner's speech priority with a wake time three hours ahead.
 * refreshTrendState chooses the priority from home proximity, partial mode, read state and the
 * word's index. evaluateTrend re-checks it on switch changes and index-1 flag events. onMessage
 * marks the current word read after output. onNamedBundle from "GoogleTrend" refreshes at once,
 * or, when priority is already MIDDLE or above, sets middleLevelReached so that the next onMessage
 * refreshes instead. isSpeaking stops evaluateTrend from lifting priority back to MIDDLE after a
 * spoken output until the next refresh.
 */
package jp.co.welrirel.android.emopar.planner.topic;

import app.model.SpeechPriority;
import app.model.OutputType;

import app.db.HomesDao;
import app.db.GoogleTrendCache;

import app.environment.listener.SwitchListener;
import app.environment.listener.NamedBundleListener;
import app.environment.listener.IndexedFlagListener;

import android.os.Bundle;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;
import jp.co.welrirel.android.environment.db.data.GoogleTrendData;

import settings.AppPreferences;

/**
 * Google トレンドワードを読み上げるプランナー。
 *
 * <p>未読の最新ワードを話題にする。
 * 在宅判定は {@link HomesDao#isNearAnyHome} で行う。
 *
 * <ul>
 *   <li>間隔: 3 時間</li>
 * </ul>
 */
public class GoogleTrendPlanner extends AbstractPlannerWithActiveTrigger
        implements NamedBundleListener, SwitchListener, IndexedFlagListener {

    /**
     * Three hours, 10,800,000 ms; nextRefreshTime adds it to the current time for every scheduled
     * wake-up.
     */
    private static final long refreshInterval =
            TimeUnit.HOURS.toMillis(3L);
    private boolean isSpeaking = false;
    /**
     * Set by onNamedBundle; when true, the next onMessage does a full refreshTrendState instead of
     * its own reload logic, then clears it.
     */
    private boolean middleLevelReached = false;
    /**
     * Holds the first unread word from the last loadTrendData call, or null when there was none.
     */
    private GoogleTrendData trendData;

    // =========================================================================
    // データ検索
    // =========================================================================

    /**
     * 未読の最新ワードを取得して Preferences に保存する。
     *
     * <p>優先度・アラーム時刻の設定は行わない。
     *
     * @return true=未読ワードが存在, false=未読ワードなし
     */
    private boolean loadTrendData() {
        List<GoogleTrendData> unreadList =
                GoogleTrendCache.getTrendsWithoutRead(getAppContext());
        // Only the first entry of the cache's unread list is used, so the list order decides which
        // word is spoken.
        this.trendData = unreadList.isEmpty() ? null : unreadList.get(0);

        if (trendData != null) {
            AppPreferences.getInstance().putString("GoogleTrendKey", trendData.getWord());
            AppPreferences.getInstance().putString("GoogleTrendWordKanaKey", trendData.getWordKana());
            AppPreferences.getInstance().putString("GoogleTrendTrafficKey", trendData.getTraffic());
            return true;
        } else {
            // Clears all three keys when nothing is unread, so stale word data is not left for the
            // speech side.
            AppPreferences.getInstance().putString("GoogleTrendKey", null);
            AppPreferences.getInstance().putString("GoogleTrendWordKanaKey", null);
            AppPreferences.getInstance().putString("GoogleTrendTrafficKey", null);
            return false;
        }
    }

    // =========================================================================
    // 内部ヘルパー
    // =========================================================================

    /** 新しいデータを検索してプランナー状態を設定する。 */
    private void refreshTrendState() {
        if (loadTrendData()) {
            // Partial mode is treated like being near a home: such words still get a spoken
            // priority instead of LOW.
            if (HomesDao.isNearAnyHome(getAppContext()) || isPartialOn()) {
                // The loaded word is checked again with isWordRead; an already-read word gets only
                // BACKGROUND.
                if (GoogleTrendCache.isWordRead(getAppContext(), trendData.getWord())) {
                    setPriorityAndTime(SpeechPriority.BACKGROUND, nextRefreshTime());
                } else {
                    // The word with index 1 gets HIGH with 75; any other index gets MIDDLE with
                    // 25.
                    if (trendData.getIndex() == 1) {
                        setPriorityWithTime(SpeechPriority.HIGH, 75, nextRefreshTime());
                    } else {
                        setPriorityWithTime(SpeechPriority.MIDDLE, 25, nextRefreshTime());
                    }
                }
            } else {
                setPriorityAndTime(SpeechPriority.LOW, nextRefreshTime());
            }
        } else {
            // No wake time is set here, so nothing is scheduled until a listener event or
            // onMessage reloads.
            setPriority(SpeechPriority.INVISIBLE);
        }
    }
    private void evaluateTrend() {
        // Acts only while the current priority value is at least LOW's value; otherwise the event
        // is ignored.
        if (getPriority().getValue() >= SpeechPriority.LOW.getValue()) {
            if (HomesDao.isNearAnyHome(getAppContext())) {
                if (!isSpeaking) {
                    // Skipped while isSpeaking, so a word just spoken is not pushed back up to
                    // MIDDLE.
                    setPriorityWithTime(SpeechPriority.MIDDLE, 25, nextRefreshTime());
                }
            } else {
                setPriorityAndTime(SpeechPriority.LOW, nextRefreshTime());
            }
        }
    }

    /** 次回アラーム時刻（現時刻 + 3 時間）を返す */
    private long nextRefreshTime() {
        return System.currentTimeMillis() + refreshInterval;
    }

    // =========================================================================
    // IndexedFlagListener
    // =========================================================================

    @Override
    public void onIndexedFlag(int index, boolean b) {
        // Only flag index 1 triggers re-evaluation; the flag value b is not consulted.
        if(index == 1){
            evaluateTrend();
        }
    }

    // =========================================================================
    // SwitchListener
    // =========================================================================
    @Override
    public void onSwitchChanged(boolean b) {
        evaluateTrend();
    }

    // =========================================================================
    // Planner ライフサイクル
    // =========================================================================

    @Override
    public String getAgentName() {
        return "GoogleTrend";
    }

    @Override
    public void onResume() {
        super.onResume();
        // State is computed before listeners are registered, so the first event sees a set
        // priority.
        refreshTrendState();
        Handler handler = new Handler();
        getDispatcher().registerTypeListener("GoogleTrend", this, handler);
        // Outside partial mode the planner also registers as a general listener; in partial mode
        // only the "GoogleTrend" type registration is made.
        if (!isPartialOn()) {
            getDispatcher().registerListener(this, handler);
        }
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    @Override
    public void onProgress(int progress) {
        // Progress -4 hides the planner; every other value leaves priority unchanged.
        if (progress == -4) {
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onMessage(OutputType outputType) {
        super.onMessage(outputType);

        // 既読記録
        GoogleTrendCache.markWordRead(getAppContext(), trendData.getWord(), System.currentTimeMillis());
        // A deferred refresh from onNamedBundle takes precedence over the normal after-output
        // reload.
        if (middleLevelReached) {
            isSpeaking = false;
            refreshTrendState();
            middleLevelReached = false;
        } else {

            // Reload after marking read moves trendData to the next unread word; a spoken output
            // drops to LOW and sets isSpeaking, and an already-read word overrides this with
            // BACKGROUND.
            if (loadTrendData()) {
                if (outputType == OutputType.SPEAK) {
                    isSpeaking = true;
                    setPriorityAndTime(SpeechPriority.LOW, nextRefreshTime());
                }
                if (GoogleTrendCache.isWordRead(getAppContext(), trendData.getWord())) {
                    setPriorityAndTime(SpeechPriority.BACKGROUND, nextRefreshTime());
                }
            } else {
                setPriority(SpeechPriority.INVISIBLE);
            }
        }
    }

    @Override
    public void onNamedBundle(String source, Bundle data) {
        if ("GoogleTrend".equals(source)) {
            // Priorities at MIDDLE or above are not disturbed here; the refresh waits for the next
            // onMessage.
            middleLevelReached = getPriority().getValue() >= SpeechPriority.MIDDLE.getValue();
            if (!middleLevelReached) {
                isSpeaking = false;
                refreshTrendState();
            }
        }
    }
}
