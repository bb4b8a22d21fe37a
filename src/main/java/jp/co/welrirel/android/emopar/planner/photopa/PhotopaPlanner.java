/*
 * Reacts to photo-detection bundles sent under the agent name "Photopa". A non-empty DetectedClass
 * string is stored in AppPreferences together with the bundle's DATE_TAKEN and reported with
 * onResult(true). An empty one reports onResult(false). onResume registers for these bundles, and
 * onReset unregisters and clears the stored objects. Stop, progress and message callbacks all
 * report false, and a message also stamps the current time under "photopa_last_speak".
 */
package jp.co.welrirel.android.emopar.planner.photopa;

import app.db.MyElementRepository;
import app.db.SharedDataStore;
import app.environment.listener.NamedBundleListener;
import app.environment.listener.StartStopListener;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.util.DebugLog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.PreferenceManager;

import settings.AppPreferences;

public class PhotopaPlanner extends AbstractSpeechAgent implements StartStopListener, NamedBundleListener {

    private static final String AGENT_NAME = "Photopa";

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {
        // Reports no result and clears the stored detected-objects string, so nothing from before
        // the stop stays published.
        onResult(false);
        AppPreferences.getInstance().putString("photopaObjects", null);
    }

    @Override
    public void onProgress(int outProgress) {
        super.onProgress(outProgress);
        onResult(false);
    }

    @Override
    public void onMessage(OutputType id) {
        super.onMessage(id);
        DebugLog.debugLog("PhotopaPlanner", "onSelected: " + id);
        onResult(false);
        // The old timestamp is removed first, then the current epoch time in milliseconds is
        // written under the same key.
        SharedDataStore.removeKey(getAppContext(), "photopa_last_speak");
        SharedDataStore.putLong(getAppContext(), "photopa_last_speak", System.currentTimeMillis());
    }

    @Override
    public String getAgentName() {
        return AGENT_NAME;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The no-argument Handler binds delivery of named bundles to the looper of the thread
        // calling onResume.
        getDispatcher().registerTypeListener(AGENT_NAME, this, new Handler());
    }

    @Override
    public void onReset() {
        AppPreferences.getInstance().putString("photopaObjects", null);
        getDispatcher().unregisterListener(this);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        // A missing preference counts as true, so photo elements are deleted only when this
        // setting has been explicitly turned off.
        boolean visible = pref.getBoolean("preference_topics_v7_data_usage", true);
        if (!visible) {
            MyElementRepository.deleteByCategory(getAppContext(), "photo");
        }

        super.onReset();
    }

    @Override
    public void onNamedBundle(String key, Bundle value) {
        String objects = value.getString("DetectedClass");
        DebugLog.debugLog("PhotopaPlanner", "onChange : " + key + ", " + objects);
        // An empty class string means nothing was detected; no objects or date are stored in that
        // case.
        if (objects.equals("")) {
            onResult(false);
        }
        else {
            AppPreferences appPrefs = AppPreferences.getInstance();
            appPrefs.putString("photopaObjects", objects);
            appPrefs.putLong("photopaDateTaken", value.getLong("DATE_TAKEN"));
            onResult(true);
        }
    }

}
