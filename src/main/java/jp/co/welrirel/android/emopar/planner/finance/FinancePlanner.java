/*
 * Chooses one finance record to present, stores it in the shared AppPreferences under
 * "financeDataKey", and sets this agent's speech priority to match. Each refresh reloads the list
 * from FinanceDao and works through tiers: an unread alert record gives HIGH, then an unread close
 * record gives MIDDLE, then any unread record gives LOW, and otherwise it rotates through all
 * records at BACKGROUND. A refresh runs on resume, on dispatcher updates, on changes to finance
 * preference keys, and after each output message. Marking the last stored record as read in
 * onMessage is what moves the next refresh on to another record.
 */
package jp.co.welrirel.android.emopar.planner.finance;

import app.db.FinanceDao;
import app.finance.FinancePreferenceManager;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.environment.listener.UpdateListener;

import settings.AppPreferences;

import android.content.SharedPreferences;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import java.util.List;

import jp.co.welrirel.android.environment.db.data.FinanceData;

public class FinancePlanner extends AbstractSpeechAgent implements UpdateListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Position of the next record to show once every record is read; it persists between refreshes
     * so the records are shown in turn.
     */
    private int rotationIndex = 0;

    private void refreshFinanceData() {
        List<FinanceData> dataList = FinanceDao.getFinanceList(getAppContext());

        // No data clears the stored record and hides the agent, so a stale record is not spoken.
        if (dataList == null || dataList.size() == 0) {
            AppPreferences.getInstance().putObject("financeDataKey", null);
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        FinanceData toPublish = null;

        // List order decides the winner when several records qualify, because the first match ends
        // the loop.
        for (int i = 0; i < dataList.size(); i++) {
            FinanceData item = dataList.get(i);
            if (!item.isRead() && (item.isStopHigh() || item.isStopLow()
                    || item.isYearHigh() || item.isYearLow())) {
                toPublish = item;
                setPriorityWithValue(SpeechPriority.HIGH, 25);
                break;
            }
        }

        if (toPublish == null) {
            for (int i = 0; i < dataList.size(); i++) {
                FinanceData item = dataList.get(i);
                if (!item.isRead() && item.isClose()) {
                    toPublish = item;
                    setPriorityWithValue(SpeechPriority.MIDDLE, 25);
                    break;
                }
            }
        }

        if (toPublish == null) {
            for (int i = 0; i < dataList.size(); i++) {
                FinanceData item = dataList.get(i);
                if (!item.isRead()) {
                    toPublish = item;
                    setPriority(SpeechPriority.LOW);
                    break;
                }
            }
        }

        if (toPublish == null) {
            // Wraps back to the start after the last record, or when the list has shrunk. Example:
            // size 3 and index 3 resets to 0, item 0 is published, and the index becomes 1.
            if (rotationIndex >= dataList.size()) {
                rotationIndex = 0;
            }
            toPublish = dataList.get(rotationIndex);
            setPriority(SpeechPriority.BACKGROUND);
            rotationIndex++;
        }

        if (toPublish != null) {
            AppPreferences.getInstance().putObject("financeDataKey", toPublish);
        } else {
            AppPreferences.getInstance().putObject("financeDataKey", null);
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public String getAgentName() {
        return "FINANCE";
    }

    @Override
    public void onResume() {
        super.onResume();
        // The Handler is bound to the calling thread's Looper, so dispatcher callbacks such as
        // onUpdated arrive on that thread.
        getDispatcher().registerListener(this, new Handler());
        PreferenceManager.getDefaultSharedPreferences(getAppContext())
                .registerOnSharedPreferenceChangeListener(this);
        refreshFinanceData();
    }

    @Override
    public void onReset() {
        // Undoes both registrations from onResume before the base reset.
        PreferenceManager.getDefaultSharedPreferences(getAppContext())
                .unregisterOnSharedPreferenceChangeListener(this);
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other preference changes are ignored, so unrelated settings do not trigger a reload.
        if (!FinancePreferenceManager.isFinancePreferenceKey(key)) {
            return;
        }
        refreshFinanceData();
    }

    @Override
    public void onUpdated() {
        refreshFinanceData();
    }

    @Override
    public void onMessage(OutputType msg) {
        super.onMessage(msg);
        // Reads back the record stored by the last refresh so that the record just spoken gets
        // marked read before the next pick.
        FinanceData lastPublished = (FinanceData) AppPreferences.getInstance()
                .getObject("financeDataKey");
        if (lastPublished != null) {
            FinanceDao.markFinanceRead(getAppContext(), lastPublished.getId());
        }
        refreshFinanceData();
    }
}
