/*
 * Decides when the update-info agent may speak by comparing the installed app's version code with
 * the one stored under "preference_app_version" in the default shared preferences. A match gives
 * HIGH priority with weight 75. On a mismatch at resume, it listens for that key to be written,
 * re-checks once, and then stops listening. After the agent produces progress or a message, it
 * hides itself and removes the stored version, so later checks compare against the -1 default
 * until the key is written again.
 */
package jp.co.welrirel.android.emopar.planner.update;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.DebugLog;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.preference.PreferenceManager;

public class UpdateInfoPlanner extends AbstractSpeechAgent implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * アプリのバージョンコードを比較する
     * バージョンが一致すれば true
     */
    private boolean isSameAppVersion() {
        // The stored code is read from the default shared preferences, where a missing key reads
        // back as -1, so a removed preference compares unequal to any installed code other than
        // -1.
        PackageManager packageManager = getAppContext().getPackageManager();
        int version = 0;
        try {
            PackageInfo info = packageManager.getPackageInfo(getAppContext().getPackageName(), 0);
            version = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // A failed package lookup counts as a mismatch, so onResume falls through to
            // registering for preference changes instead of raising priority.
            return false;
        }

        return (version == PreferenceManager.getDefaultSharedPreferences(getAppContext())
                .getInt("preference_app_version", -1));
    }

    @Override
    public void setPriority(SpeechPriority priority) {
        DebugLog.debugLog("UpdateInfoPlanner", "setPriority(" + priority + ")");
        super.setPriority(priority);
    }

    @Override
    public String getAgentName() {
        return "UpdateInfo";
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isSameAppVersion()) {
            setPriorityWithValue(SpeechPriority.HIGH, 75);
        } else {
            // アプリのバージョンが一致しない場合は、preference更新時に
            // onSharedPreferenceChanged が呼ばれるようにする。
            PreferenceManager.getDefaultSharedPreferences(getAppContext())
                    .registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to other keys are ignored and the listener stays registered until this key
        // changes.
        if ("preference_app_version".equals(key)) {
            DebugLog.debugLog("UpdateInfoPlanner", "change app_version preference");
            if (isSameAppVersion()) {
                setPriorityWithValue(SpeechPriority.HIGH, 75);
            } else {
                setPriority(SpeechPriority.INVISIBLE);
            }
            // The listener is removed after the first change of the key, whatever the outcome, so
            // later writes are not seen until the next onResume finds a mismatch.
            PreferenceManager.getDefaultSharedPreferences(getAppContext())
                    .unregisterOnSharedPreferenceChangeListener(this);
        }
    }
    @Override
    public void onProgress(int value) {
        super.onProgress(value);
        setPriority(SpeechPriority.INVISIBLE);
        // If the listener is still registered, removing the key calls onSharedPreferenceChanged
        // for it; the -1 default then fails the check, so the agent stays INVISIBLE and the
        // listener is unregistered.
        PreferenceManager.getDefaultSharedPreferences(getAppContext())
                .edit()
                .remove("preference_app_version")
                .apply();
    }

    @Override
    public void onMessage(OutputType output) {
        super.onMessage(output);
        setPriority(SpeechPriority.INVISIBLE);
        PreferenceManager.getDefaultSharedPreferences(getAppContext())
                .edit()
                .remove("preference_app_version")
                .apply();
    }
}
