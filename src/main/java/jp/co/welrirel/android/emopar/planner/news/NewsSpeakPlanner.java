/*
 * Chooses a news record to speak, stores it in AppPreferences and raises a HIGH priority. The
 * overrides of setPriority let levels other than INVISIBLE through only on MSM8994 boards. Handler
 * messages 1 and 2 run selectCurrent, which filters query results through isEligibleRecord, sorts
 * them with compareNewsByInterest and hands the winner to speakRecord; speakRecord also requests a
 * content image and announces a related record. While speech is paused, a selection request is
 * stored and replayed in onResumeSpeak. After output or a related-news extra, onSpeakFinished
 * marks the record read, selects the next one and hides the agent.
 */
package jp.co.welrirel.android.emopar.planner.news;

import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.ImageStore;
import app.db.NewsQueries;

import app.citycode.HabitExplorer;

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
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;
import jp.co.welrirel.android.environment.db.data.NewsRecord;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

/**
 * ニュース情報を読み上げで通知するエージェント
 */
public class NewsSpeakPlanner extends AbstractPlannerWithActiveTrigger implements CountListener, NamedBundleListener, SharedPreferences.OnSharedPreferenceChangeListener, StartStopListener, IndexedFlagListener {

    /** カテゴリリスト */
    private List newsList;

    /** 時間帯によって読み上げ対象外とするニュースカテゴリ */
    private static final List EXCLUDED_CATEGORIES = Arrays.asList(
            "GOURMET",
            "LOVE",
            "TREND"
    );

    /* MSM8994 のボード名 */
    private static final String MODEL_BOARD_PLATFORM_MSM8994 = "msm8994";

    /** MSM8994 を搭載している機種かどうか */
    private static final boolean IS_MSM8994_BOARD =
            MODEL_BOARD_PLATFORM_MSM8994
            .equals(SystemPropertyReader.getString("ro.board.platform").toLowerCase());
    /** コンテンツ画像の配信ダウンロード指定 */
    private boolean isDistributedContents = false;
    /** 関連ニュースあり */
    private boolean isRelatedNews = false;


    @Override
    public String getAgentName() {
        return "NewsSpeak";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Stays hidden until the delayed selection below runs.
        setPriority(SpeechPriority.INVISIBLE);

        getDispatcher().registerListener(this, new Handler());
        /* 管理インタフェースのアクティベート条件設定メソッド */
        getDispatcher().registerTypeListener("Interests", this, new Handler());
        // Also listens for ContentsImage, the event type that speakRecord sends.
        getDispatcher().registerTypeListener("ContentsImage", this, new Handler());
        // Loaded before any selection message runs, since selectCurrent copies this list.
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
        if(!ResourceKeys.isRelevantKey(key)) return;

        newsList = ResourceKeys.load(getAppContext());
        // Each relevant change queues another selection 10 seconds later.
        handler.sendEmptyMessageDelayed(1, 10000L);
    }

    @Override
    public void onExtra(String tag, Object object) {
        super.onExtra(tag, object);

        // A related record is handled through the handler queue and ends like a finished speech:
        // it is marked read, the next record is chosen and the agent is hidden.
        if (TextUtils.equals(tag, "RelatedNewsSpeak")) {
            if (object instanceof NewsRecord) {

                final NewsSpeakPlanner self = this;
                handler.post(() -> self.showRelatedNews(object));
            }
        } else if (TextUtils.equals(tag, "NewsHeadline")) {
            // The headline value SpokenAfterWentHome hides the agent; other values are ignored.
            if (TextUtils.equals("SpokenAfterWentHome", (CharSequence) object)) {
                setPriority(SpeechPriority.INVISIBLE);
            }
        }
    }

    private void showRelatedNews(Object object) {
        onSpeakFinished((NewsRecord) object);
    }

    @Override
    public void onStart() {

        // Message 2 runs the same selection as message 1 but marks the image request as
        // distributed.
        handler.sendEmptyMessage(2);
    }

    @Override
    public void onStop() {
    }

    @Override
    public String getExtra() {

        String key = null;
        // While a related record is pending, the extra key names it instead of the base key.
        if (isRelatedNews) {
            key = "RelatedNewsSpeak";
        } else {
            key = super.getExtra();
        }
        return key;
    }
    @Override
    public void onResumeSpeak() {

        super.onResumeSpeak();

        isPause = false;
        // A selection kept during the pause runs now; isPause is already false, so selectCurrent
        // does not defer it again.
        if (needUpdate) {
            needUpdate = false;
            String newsId = tempNewsId;
            int result = selectCurrent(newsId);
            tempNewsId = null;
            // A request kept from onSpeakFinished carries the spoken id and stays hidden, as it
            // does there. A request kept from the handler sets the priority as the handler does.
            if (newsId == null) {
                if (result == 1) {
                    setPriorityWithValue(SpeechPriority.HIGH, 50);
                } else if (result == 2) {
                    setPriorityWithValue(SpeechPriority.HIGH, 25);
                } else {
                    setPriority(SpeechPriority.INVISIBLE);
                }
            }
        }
    }

    @Override
    public void onPauseSpeak() {

        super.onPauseSpeak();

        // From here until onResumeSpeak, selectCurrent only records requests.
        isPause = true;
    }


    /** 読み上げたニュースを既読にして次のニュースを選択する */
    private void onSpeakFinished(NewsRecord mSpeakRecord) {

        String nextTriggerNewsId = null;
        if (null != mSpeakRecord) {
            /* 読み上げレコードが 有る場合 */
            nextTriggerNewsId = mSpeakRecord.getId();
        }
        // A null record or empty id skips the read mark and reselection; the priority still drops
        // below.
        if (!TextUtils.isEmpty(nextTriggerNewsId)) {
            NewsQueries.markNewsRead(getAppContext(), nextTriggerNewsId);
            // The result is ignored: the next record is stored in preferences, while the agent
            // stays hidden.
            selectCurrent(nextTriggerNewsId);
        }

        // Cleared so getExtra falls back to the base key.
        isRelatedNews = false;
        /* トリガー無視状態設定（トリガーをOFFの設定をします。） */
        setPriority(SpeechPriority.INVISIBLE);
    }

    /** ニュース情報検知ハンドラ */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 1:
                case 2:
                    // Set only for this message and reset after the switch, so the flag reaches
                    // speakRecord only during this selection.
                    isDistributedContents = (message.what == 2);

                    int result = selectCurrent(null);

                    // selectCurrent also returns 0 while speech is paused, so a deferred request
                    // hides the agent until it is replayed.
                    switch (result) {
                        case 0:
                            /* トリガー無視状態設定（トリガーをOFFの設定をします。） */
                            setPriority(SpeechPriority.INVISIBLE);
                            break;
                        case 2:
                            setPriorityWithValue(SpeechPriority.HIGH, 25);
                            break;
                        case 1:
                            setPriorityWithValue(SpeechPriority.HIGH, 50);
                            break;
                    }
                    break;
            }
            isDistributedContents = false;
        }
    };

    private boolean isEligibleRecord(NewsRecord entry, String nextTriggerNewsId) {

        /* 直前に通知したニュースと同じ場合は読み上げ対象外とする */
        if (entry.getId().equals(nextTriggerNewsId)) return false;

        /* 読み上げ前置き、タイトル、ショートタイトルのいずれかが無い場合は読み上げ対象外とする */
        if (entry.getSpeakPreWord() == null || entry.getTitle() == null || entry.getShortTitle() == null) return false;

        Calendar cal = Calendar.getInstance();
        int startAlertHour = HabitExplorer.getTimeSlot(1)[0];
        int nowHour = cal.get(Calendar.HOUR_OF_DAY);
        // Example: if the slot starts at hour 6, a GOURMET record with interest 500 is skipped
        // from 06:00 to 09:59 and allowed from 10:00; a record with interest above 10000000 is
        // never skipped here. A slot starting at 10 or later gives an empty window.
        if (nowHour >= startAlertHour && nowHour < 10) {
            if (entry.getUserInterest() <= 10000000 &&
                EXCLUDED_CATEGORIES.contains(entry.getCategory())) {
                /* グルメ・恋愛・トレンドの場合は読み上げ対象外とする */
                return false;
            }
        }
        return true;
    }

    private static int compareNewsByInterest(NewsRecord record1, NewsRecord record2) {
        int interest1 = record1.getUserInterest();
        int interest2 = record2.getUserInterest();
        // Higher interest comes first; equal scores put records with a related id ahead.
        if (interest1 > interest2) return -1;
        if (interest1 < interest2) return 1;
        boolean isRelated1 = !TextUtils.isEmpty(record1.getRelatedNewsId());
        boolean isRelated2 = !TextUtils.isEmpty(record2.getRelatedNewsId());
        if (isRelated1 && !isRelated2) return -1;
        if (!isRelated1 && isRelated2) return 1;
        // Returns 0 for ties; Collections.sort is stable, so tied records keep the query order.
        return 0;
    }

    /**
     * Pause state shared by onPauseSpeak, onResumeSpeak and selectCurrent; needUpdate and
     * tempNewsId hold one deferred request, and a later request overwrites an earlier one.
     */
    private boolean isPause = false;
    private boolean needUpdate = false;
    private String tempNewsId = null;
    private int selectCurrent(String nextTriggerNewsId) {

        // A paused call stores the request, leaves the stored record unchanged and returns 0.
        if (isPause == true) {
            needUpdate = true;
            tempNewsId = nextTriggerNewsId;
            return 0;
        }

        /* カテゴリに該当するニュースを取得する */
        List newsRecords = NewsQueries.getTopNewsByCategories(getAppContext(), -1, new ArrayList<>(newsList));
        List<NewsRecord> candidates = new ArrayList<NewsRecord>();

        if (newsRecords != null) {
            for (NewsRecord entry : (List<NewsRecord>)newsRecords) {
                if (isEligibleRecord(entry, nextTriggerNewsId)) {
                    candidates.add(entry);
                }
            }
        }

        /* ソート順  嗜好スコア（降順）、関連ニュースありを優先 */
        Collections.sort(candidates, (a, b) -> compareNewsByInterest(a, b));

        if (candidates.size() > 0) {
            /* ニュースの候補となるレコードがある場合 */
            NewsRecord candidate = candidates.get(0);
            // Example: sorted scores of 5 without an overview and then 0 with one give 2, choosing
            // the second record; a score of 5 with an overview gives 1.
            if (candidate.getUserInterest() > 0 && !TextUtils.isEmpty(candidate.getSpeakOverview())) {
                /* 嗜好スコアが1以上で読み上げ概要がある場合、先頭のニュースを優先する */
                speakRecord( candidate );
                return 1;
            } else {
                /* それ以外の場合、読み上げ概要のある最初のニュース */
                for (NewsRecord entry : candidates) {
                    if (!TextUtils.isEmpty(entry.getSpeakOverview())) {
                        speakRecord( entry );
                        return 2;
                    }
                }
            }

        }

        /* ニュースの候補となるレコードがない場合 */
        AppPreferences pref = AppPreferences.getInstance();
        // Reached when no candidate has a speak overview; the stored record is cleared and 0 is
        // returned.
        pref.put("NewsSpeakRecordKey", null);
        return 0;
    }

    private void speakRecord(NewsRecord newspeak) {

        AppPreferences pref = AppPreferences.getInstance();
        pref.put("NewsSpeakRecordKey", newspeak);

        storeSpeakLine(newspeak, pref);

        // An image is requested only when none is stored for this id in the news category.
        if (ImageStore.getImageFileNameByCategory(getAppContext(), newspeak.getId(), "news") == null) {
            /* コンテンツ画像の通知要求 */
            Bundle params = new Bundle();
            params.putString("ContentsId", newspeak.getId());
            params.putString("ContentsCategory", "news");
            /* 期限（1日後）をわたす */
            params.putLong("ContentsTimeLimit", System.currentTimeMillis() + ( 24 * 60 * 60 * 1000 ));
            params.putBoolean("ContentsDlDistributed", isDistributedContents);
            getDispatcher().sendEvent("ContentsImage", getAgentName(), params);
        }

        String nextNewsId = newspeak.getRelatedNewsId();
        // The related record is looked up and sent as an extra, and isRelatedNews makes getExtra
        // return its key until onSpeakFinished runs.
        if (!TextUtils.isEmpty(nextNewsId)) {
            /* 関連ニュースが存在する場合 */
            notifyExtra("RelatedNewsSpeak", NewsQueries.getNewsById(getAppContext(), nextNewsId));
            isRelatedNews = true;

        } else {
            isRelatedNews = false;
        }
    }

    private void storeSpeakLine(NewsRecord newspeak, AppPreferences pref) {
        int line = 1;
        if (newspeak.hasSpeakSummary()){
            // Three lines when the record has a summary, otherwise one, stored as a string.
            line = 3;
        }
        pref.putString("NewsSpeakLine", String.valueOf(line));
    }

    @Override
    public void setPriority(SpeechPriority level) {
        // Every level passes on MSM8994 boards; elsewhere only INVISIBLE does, so the agent never
        // becomes visible there.
        if (IS_MSM8994_BOARD || level == SpeechPriority.INVISIBLE) {
            super.setPriority(level);
        }
    }

    @Override
    public void setPriorityWithValue(SpeechPriority level, int priority) {
        // Same board rule as setPriority.
        if (IS_MSM8994_BOARD || level == SpeechPriority.INVISIBLE) {
            super.setPriorityWithValue(level, priority);
        }
    }

    @Override
    public void onCountChanged(int count) {

        if (count <= 0) {
            // A zero or negative count clears the stored record before hiding.
            AppPreferences.getInstance().put("NewsSpeakRecordKey", null);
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

        /* 前回出力したニュース */
        NewsRecord currentTriggerNews = (NewsRecord)AppPreferences.getInstance().get("NewsSpeakRecordKey");
        // The record stored by the last selection is the one treated as spoken.
        onSpeakFinished(currentTriggerNews);
    }

    @Override
    public void onNamedBundle(String tag, Bundle bundle) {
    }
}
