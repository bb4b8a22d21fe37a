package jp.co.welrirel.android.emopar.planner.news;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.NewsQueries;

import app.environment.listener.CountListener;
import app.environment.listener.IndexedFlagListener;
import app.environment.listener.NamedBundleListener;
import app.environment.listener.StartStopListener;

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

import jp.co.welrirel.android.environment.db.data.NewsRecord;

/**
 * ニュース情報を通知するエージェント
 */
public class NewsSpeakPlannerOther extends AbstractSpeechAgent implements CountListener, NamedBundleListener, SharedPreferences.OnSharedPreferenceChangeListener, StartStopListener, IndexedFlagListener {

    /** カテゴリリスト */
    private List newsList;

    @Override
    public String getAgentName() {
        return "NewsSpeakOther";
    }
    @Override
    public void onResume() {
        super.onResume();

        setPriority(SpeechPriority.INVISIBLE);

        getDispatcher().registerListener(this, new Handler());
        newsList = ResourceKeys.load(this.getAppContext());
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).registerOnSharedPreferenceChangeListener(this);

        /* 遅延してニュースを選択する */
        handler.sendEmptyMessageDelayed(1, 10000L);
    }

    @Override
    public void onReset() {
        PreferenceManager.getDefaultSharedPreferences(getAppContext()).unregisterOnSharedPreferenceChangeListener(this);
        getDispatcher().unregisterListener(this);
        handler.removeMessages(1);

        super.onReset();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(!ResourceKeys.isRelevantKey(key)) return;

        // A category change invalidates the cached list, and the index restarts at 0.
        cachedNewsList = null;
        recordIndex = 0;
        newsList = ResourceKeys.load(getAppContext());
        handler.sendEmptyMessageDelayed(1, 10000L);
    }

    @Override
    public void onStart() {
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onStop() {
    }



    /** 読み上げ対象ニュースの位置 */
    private int recordIndex = 0;
    /** 取得済みのニュースリスト */
    private List cachedNewsList = null;
    /** カレントニュースレコード選択 */
    private boolean selectOtherNews(String currentNewsId) {

        // The query runs once per cache. Later selections step through the same list by
        // recordIndex until a preference or count change clears it.
        if (this.cachedNewsList == null) {
            this.cachedNewsList = NewsQueries.getLatestUnreadByCategories(getAppContext(), -1,
                    new ArrayList<>(this.newsList));
            this.recordIndex = 0;
        }

        AppPreferences pref = AppPreferences.getInstance();

        // Past the end of the list, or at a record with no speak overview, the stored record is
        // cleared and false returned. The index is not moved here.
        if (cachedNewsList != null && cachedNewsList.size() > this.recordIndex) {
            NewsRecord currentNews = (NewsRecord) this.cachedNewsList.get(this.recordIndex);
            if (!TextUtils.isEmpty(currentNews.getSpeakOverview())) {
                pref.put("NewsSpeakRecordOtherKey", currentNews);
                return true;
            }
        }

        pref.put("NewsSpeakRecordOtherKey", null);
        return false;
    }

    /** ニュース情報検知ハンドラ */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {

                // Shows the record at the current index at MIDDLE, or hides when none qualifies.
                case 1:
                    if (selectOtherNews(null)) {
                        setPriority(SpeechPriority.MIDDLE);
                    } else {
                        setPriority(SpeechPriority.INVISIBLE);
                    }
                    break;
                default:
            }
        }
    };
    @Override
    public void onCountChanged(int count) {

        // Any count change, zero included, drops the cache, so the next selection re-queries from
        // the first record.
        this.cachedNewsList = null;
        this.recordIndex = 0;
        if (count <= 0) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onIndexedFlag(int index, boolean value) {

        if (index != 1 || !value) return;
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onMessage(OutputType output) {

        super.onMessage(output);

        // Each output moves to the next cached record; the next selection message shows it.
        this.recordIndex++;
        setPriority(SpeechPriority.INVISIBLE);
    }

    @Override
    public void onNamedBundle(String tag, Bundle bundle) {
    }
}
