package jp.co.welrirel.android.emopar.backup;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import app.util.DebugLog;
import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;

/**
 * Follows the two COCORO ID flags that BrainModule and the backup switch keep in the default
 * preferences: on, the first trigger job (id 1 for the backup, 3 for the token) is set for the
 * stored trigger time and then sets its periodic job (2, 4); off, both jobs are cancelled.
 */
public class CocoroJobScheduler implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final Context context;

    /**
     * Registers itself; the owner keeps the object, because SharedPreferences holds its listeners
     * weakly.
     */
    public CocoroJobScheduler(Context context) {
        this.context = context;
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (context.getString(R.string.pref_key_cocorobackup).equals(key)) {
            schedule(1, 2, CocoroBackupFirstTrigger.class, CocoroPrefs.getBackupTriggerTime(context),
                    prefs.getBoolean(key, false));
        } else if (context.getString(R.string.pref_key_update_token).equals(key)) {
            schedule(3, 4, CocoroUpdateTokenFirstTrigger.class, CocoroPrefs.getUpdateTokenTriggerTime(context),
                    prefs.getBoolean(key, false));
        }
    }

    private void schedule(int triggerId, int periodicId, Class<?> trigger, long triggerTime, boolean on) {
        DebugLog.debugLog("CocoroJobScheduler", trigger.getSimpleName() + ":" + on);
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!on) {
            scheduler.cancel(triggerId);
            scheduler.cancel(periodicId);
            return;
        }
        // A trigger time never stored (-1) or already past runs the trigger at once.
        scheduler.schedule(new JobInfo.Builder(triggerId, new ComponentName(context, trigger))
                .setMinimumLatency(Math.max(0L, triggerTime - System.currentTimeMillis()))
                .build());
    }
}
