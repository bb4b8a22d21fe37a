/*
 * Picks a news record for display or speech and sets the agent's priority from the result.
 * Category keys from ResourceKeys drive a NewsQueries lookup in selectCurrentNews. That method
 * filters records by speech support, skips the first match, picks the next by interest score or at
 * random, and stores it in AppPreferences with a shown flag. Selection runs on the handler's
 * message 1. The message is sent 10 seconds after resume or a relevant preference change, and at
 * once on start, on a positive count and on flag 1. After output, the shown record is marked read
 * and the next one is chosen, excluding it.
 */
package jp.co.welrirel.android.emopar.planner.news;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.NewsQueries;

import app.environment.listener.CountListener;
import app.environment.listener.EnabledListener;
import app.environment.listener.IndexedFlagListener;
import app.environment.listener.NamedBundleListener;
import app.environment.listener.StartStopListener;

import app.device.DeviceCapabilities;

import category.ResourceKeys;

import settings.AppPreferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import jp.co.welrirel.android.environment.db.data.NewsRecord;

/**
 * ニュース情報を管理・通知するエージェント
 */
public class NewsPlanner extends AbstractSpeechAgent implements CountListener, NamedBundleListener, SharedPreferences.OnSharedPreferenceChangeListener,StartStopListener, IndexedFlagListener, EnabledListener {

    /** カテゴリリスト */
    private List newsList;

    @Override
    public String getAgentName() {
        return "News";
    }

    /** カレントニュースレコード選択 */
    private boolean selectCurrentNews(String excludeId) {

        /* カテゴリに該当するニュースを取得する */
        List newsRecords = NewsQueries.getTopNewsByCategories(getAppContext(), -1, new ArrayList<>(newsList));
        // Filled by one of two rules depending on speech support; excludeId is null on
        // handler-driven calls, and equals(null) is false, so nothing is excluded then.
        List<NewsRecord> candidates = new ArrayList<NewsRecord>();

        if (DeviceCapabilities.isSpeechEnabled()) {
            /* テキスト音声あり ニュース読み上げの場合 */

            if (newsRecords != null) {
                /* 取得したニュースがnullでなく 先頭レコードから1件ずつvalueに格納して
                 * ニュースの読み上げコンテンツが正常であるか確認する */
                for (NewsRecord value : (List<NewsRecord>)newsRecords) {

                    /* 直前に通知したニュースと異なる、かつ読み上げコンテンツが存在する場合 */
                    if (!value.getId().equals(excludeId) && !TextUtils.isEmpty(value.getSpeakOverview())) {
                        /* 候補リストに追加 */
                        candidates.add(value);
                    }
                }
            }
        } else {
            /* テキスト音声なし ニュース読み上げなしの場合 */

            if (newsRecords != null) {
                /* 取得したニュースがnullでなく 先頭レコードから1件ずつvalueに格納して
                 * ニュースのリンクコンテンツが正常であるか確認する */
                for (NewsRecord value : (List<NewsRecord>)newsRecords) {

                    /* ニュースのタイトルとショートタイトルが存在する
                     * かつ 直前に通知したニュースと異なる 場合 */
                    if (null != value.getTitle()
                        && null != value.getShortTitle()
                        && !value.getId().equals(excludeId)
                    ) {
                        /* 候補リストに追加 */
                        candidates.add(value);
                    }
                }
            }
        }

        AppPreferences pref = AppPreferences.getInstance();

        // The first qualifying record is always dropped before choosing. Example: candidates A, B,
        // C become B, C; B is kept if its interest is above 0, otherwise B or C is picked at
        // random.
        if (candidates.size() > 0) {
            /* 候補リストの先頭を削除 */
            candidates.remove(0);
        }

        // The shown flag follows speech support, and onMessage only advances when the flag is
        // true, so without speech an output neither marks the record read nor selects another.
        boolean isVoice = DeviceCapabilities.isSpeechEnabled();
        if (candidates.size() > 0) {
            /* ニュースの候補となるレコードがある場合 */

            if (candidates.get(0).getUserInterest() > 0) {
                /* 嗜好スコアが1以上の場合、候補リストの先頭を選択する */
                pref.put("NewsRecordKey", candidates.get(0));

            } else {
                /* 嗜好スコアが0以下の場合、候補リストからランダムで選択する */
                Random generator = new Random();
                // nextInt(size) returns 0 to size-1, so any remaining candidate can be chosen.
                pref.put("NewsRecordKey", candidates.get(generator.nextInt(candidates.size())));
            }

            pref.putBoolean("NewsShownKey", isVoice);
            return true;
        } else {
            /* ニュースの候補となるレコードがない場合 */

            /* ニュースの表示状態をOFF */
            pref.put("NewsRecordKey", null);

            // The record is cleared, but the shown flag is still written, so it stays in step with
            // speech support.
            pref.putBoolean("NewsShownKey", isVoice);
            return false;
        }
    }

    /** ニュース情報検知ハンドラ */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {

                case 1:
                    // Selects with no excluded id; MIDDLE with value 25 when a record was stored,
                    // otherwise hidden.
                    if (selectCurrentNews(null)) {
                        setPriorityWithValue(SpeechPriority.MIDDLE, 25);
                    } else {
                        setPriority(SpeechPriority.INVISIBLE);
                    }
                    break;
                default:
            }
        }
    };

    @Override
    public void onEnabledChanged(boolean enabled) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stays hidden until the delayed selection below runs.
        setPriority(SpeechPriority.INVISIBLE);

        getDispatcher().registerListener(this, new Handler());
        /* 管理インタフェースのアクティベート条件設定メソッド */
        getDispatcher().registerTypeListener("Interests", this, new Handler());
        // Categories must be loaded before any message 1 runs, since selectCurrentNews copies this
        // list.
        newsList = ResourceKeys.load(getAppContext());
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).registerOnSharedPreferenceChangeListener(this);

        /* 遅延してニュースを選択する */
        handler.sendEmptyMessageDelayed(1, 10000L);
    }

    @Override
    public void onReset() {
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).unregisterOnSharedPreferenceChangeListener(this);
        getDispatcher().unregisterListener(this);
        // Drops pending delayed selections so none runs after reset.
        handler.removeMessages(1);

        super.onReset();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that ResourceKeys does not treat as relevant leave the category list alone.
        if(!ResourceKeys.isRelevantKey(key)) return;

        newsList = ResourceKeys.load(getAppContext());
        // Each relevant change queues another selection 10 seconds later.
        handler.sendEmptyMessageDelayed(1, 10000L);
    }

    @Override
    public void onStart() {
        // Selects at once, unlike the delayed call on resume.
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onCountChanged(int count) {

        // A zero or negative count hides the agent without touching the stored record.
        if (count <= 0) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onIndexedFlag(int index, boolean value) {

        // Only index 1 set to true triggers a selection.
        if (index != 1 || !value) return;
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onMessage(OutputType output) {

        super.onMessage(output);

        boolean isNewsShown = AppPreferences.getInstance().getBoolean("NewsShownKey");
        // Advances only while visible and when the last selection ran with speech support.
        if (!getPriority().equals(SpeechPriority.INVISIBLE) && isNewsShown) {

            /* 直前に選択したニュース */
            NewsRecord currentNews = (NewsRecord)AppPreferences.getInstance().get("NewsRecordKey");

            if (null != currentNews) {
                /* 表示したニュースを既読にする */
                NewsQueries.markNewsRead(getAppContext(), currentNews.getId());
                /* 次に表示するニュース選択メソッドの呼び出し */
                if (selectCurrentNews(currentNews.getId())) {
                    /* 次に表示するニュースがある場合 */
                    if (((NewsRecord)AppPreferences.getInstance().get("NewsRecordKey")).getSpeakInterest() == null) {
                        // A next record without a speak-interest value is offered at LOW, and one
                        // with it at MIDDLE with value 25.
                        setPriority(SpeechPriority.LOW);
                    } else {
                        setPriorityWithValue(SpeechPriority.MIDDLE, 25);
                    }

                } else {
                    /* 次に表示するニュースが無い場合 */
                    setPriority(SpeechPriority.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onNamedBundle(String tag, Bundle bundle) {
    }
}
