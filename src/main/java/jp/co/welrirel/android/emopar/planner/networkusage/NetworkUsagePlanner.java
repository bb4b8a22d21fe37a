/*
 * Checks daily network usage and raises a speech priority when the recent values satisfy
 * SigmaFilter.isOutlier(6). Each usage callback first asks NetworkUsageRepository whether today
 * has exactly one record. If it does, the callback reads seven days of usage from
 * NetworkUsageStore in megabytes, saves the latest timestamp and the last day's bytes as a
 * TimeSpan in AppPreferences, and passes the values to SigmaFilter. After output the priority
 * steps from MIDDLE to BACKGROUND, and the next callback only resets it to INVISIBLE.
 */
package jp.co.welrirel.android.emopar.planner.networkusage;

import app.model.AbstractSpeechAgent;
import app.model.DialogueEvent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.NetworkUsageRepository;

import app.citycode.NetworkUsageStore;

import app.environment.listener.NetworkUsageListener;

import app.model3.TimeSpan;

import app.util.SigmaFilter;

import settings.AppPreferences;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.NetworkUsageData;

/**
 * ネットワーク利用量の管理・通知するエージェント
 */
public class NetworkUsagePlanner extends AbstractSpeechAgent implements NetworkUsageListener {

    /** ネットワーク使用量管理オブジェクト */
    private NetworkUsageStore usageStore;

    /** 本日のネットワーク使用量を取得するフラグのチェック */
    private boolean shouldCheckTodayUsage() {

        // Truncates the current time to local midnight, so the window runs from today 00:00 to
        // tomorrow 00:00.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long start = calendar.getTimeInMillis();
        calendar.add(Calendar.DATE, 1);	// 翌日
        long end = calendar.getTimeInMillis();

        long count = NetworkUsageRepository.countUsageBetween(getAppContext(), start, end);

        // True only for exactly one record in the window; zero records, or two or more, skip the
        // check, so the analysis runs on the day's first record.
        return (count == 1);
    }

    /** 過去1週間のネットワーク使用量を取得する */
    private List loadWeeklyUsage() {

        long lastTimestamp = usageStore.getLatestTimestamp();

        Calendar calendar = Calendar.getInstance();
        // Starts seven days back, and the loop advances one day per pass, so it covers the seven
        // days before today and ends with yesterday.
        calendar.add(Calendar.DATE, -7);

        List<Integer> usageList = new ArrayList<Integer>();

        Long today = 0L;

        for (int i = 0; i < 7; ++i) {

            Long v = usageStore.getUsageForDay(calendar);

            // Null and zero days are left out, so the list can hold fewer than seven values and
            // its positions do not map to fixed days. Example: 3,145,728 bytes becomes 3 MB, and
            // 1,048,575 bytes truncates to 0 MB but is still added.
            if (v != null && v > 0) {
                int usageMb = (int) (v / 1024 / 1024);
                usageList.add(usageMb);
            }

            // The bytes of the last pass (i == 6, one day before now) are kept for the saved
            // TimeSpan; a null day leaves 0.
            if (i == 6) {
                if (v != null) {
                    today = v;
                }
            }

            calendar.add(Calendar.DATE, 1);
        }

        saveUsageData(lastTimestamp, today);

        return usageList;
    }

    /** ネットワーク使用量を保存する */
    private void saveUsageData(long lastTimestamp, long today) {

        TimeSpan ts = new TimeSpan(lastTimestamp, today, false);
        AppPreferences pref = AppPreferences.getInstance();
        pref.put("NetworkUsageDataKey", ts);
        // This flag is always written as false here.
        pref.putBoolean("NetworkUsageDataIsTodayKey", false);
    }

    @Override
    public void onNetworkUsage(NetworkUsageData data) {

        // A BACKGROUND priority, which onMessage sets after output, makes this callback only hide
        // the agent and skip the check once.
        if (getPriority() == SpeechPriority.BACKGROUND) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        if (!shouldCheckTodayUsage()) return;

        List usageList = loadWeeklyUsage();

        SigmaFilter filter = new SigmaFilter();
        int[] usages = new int[usageList.size()];
        for (int i = 0; i < usageList.size(); i++) {
            // Unboxes each Integer; the raw List needs the cast.
            usages[i] = (int) usageList.get(i);
        }
        filter.setValues(usages);

        // MIDDLE with value 75 when the filter reports an outlier for 6, otherwise hidden.
        if (filter.isOutlier(6)) {
            setPriorityWithValue(SpeechPriority.MIDDLE, 75);
        }
        else {
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public String getAgentName() {
        return "NetworkUsage";
    }

    @Override
    public void onResume() {
        super.onResume();

        // Created before listener registration, since onNetworkUsage and loadWeeklyUsage read from
        // it.
        usageStore = new NetworkUsageStore(getAppContext());
        getDispatcher().registerListener(this, new Handler());
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);

        super.onReset();
    }

    @Override
    public void onEvent(DialogueEvent event, String result) {
        if(event == DialogueEvent.DIALOGUE_REQUEST) {
            // Called only for the side effect of rewriting the saved TimeSpan; the returned list
            // is discarded.
            loadWeeklyUsage();
        }
    }

    @Override
    public void onMessage(OutputType output) {

        super.onMessage(output);

        if (getPriority() == SpeechPriority.MIDDLE) {
            setPriority(SpeechPriority.BACKGROUND);
        }
    }
}
