/*
 * Raises a one-time high-priority notice after a restore: onResume sets HIGH with value 77 when
 * the preference flag is set, and any progress or message hides the agent again.
 */
package jp.co.welrirel.android.emopar.planner.backuprestore;

import app.model.SpeechPriority;
import app.model.OutputType;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;

public class BackupRestorePlanner extends AbstractPlannerWithActiveTrigger {
    @Override
    public String getAgentName() {
        return "BackupRestore";
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        if (pref.getBoolean("preference_after_restoring", false)) {
            setPriorityWithValue(SpeechPriority.HIGH, 77);
        }
        // The flag is cleared on every resume, so the notice fires only on the first resume after
        // a restore.
        pref.edit().putBoolean("preference_after_restoring", false).apply();
    }

    @Override
    public void onProgress(int progress) {
        setPriority(SpeechPriority.INVISIBLE);
    }

    @Override
    public void onMessage(OutputType type) {
        setPriority(SpeechPriority.INVISIBLE);
    }
}
