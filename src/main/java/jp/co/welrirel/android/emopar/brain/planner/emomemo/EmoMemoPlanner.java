/*
 * Keeps the memo screen-off preference in line with the ambient display setting and reports memo
 * settings to the dispatcher through VoiceCommandParser.sendEmoMemoEvent. onResume registers one
 * receiver with both the system and the local broadcast managers, loads the default preferences
 * and listens to them, then sends the current event. onReset reverses each of those registrations,
 * so it must follow onResume. applyCalendarFilter is a separate static helper that writes a
 * schedule query into a PlannerManager.
 */
package jp.co.welrirel.android.emopar.brain.planner.emomemo;

import app.model.AbstractSpeechAgent;
import app.model.PlannerManager;
import app.model.SpeechPriority;
import app.memo.VoiceCommandParser;
import app.notification.NotificationHelper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.systemwrapper.TouchPanelWrapper;

public class EmoMemoPlanner extends AbstractSpeechAgent implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Null until onResume assigns it, yet both the receiver and onReset read it.
     */
    private SharedPreferences prefs;

    /**
     * Serves both registrations: the ambient display action clears the screen-off flag, while the
     * only other action its filters admit, the local SCREEN_OFF, hides the agent.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("jp.co.welrirel.android.settings.intent.action.AMBIENT_DISPLAY_SETTINGS_CHANGED".equals(intent.getAction())) {
                if (prefs.getBoolean("preference_emomemo_screen_off", false)) {
                    // スリープ中使用だったのをOFFに切り替える
                    prefs.edit().putBoolean("preference_emomemo_screen_off", false).apply();
                    // The write also fires onSharedPreferenceChanged, which sends the memo event
                    // again.
                    NotificationHelper.showEmomemoNotification(getAppContext(), true);
                }
            } else {
                setPriority(SpeechPriority.INVISIBLE);
            }
        }
    };

    /**
     * カレンダー権限がある場合、タイトルが[エモパー]で始まる・終わる予定を除外する条件を設定する
     */
    public static void applyCalendarFilter(Context context, PlannerManager manager) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // The placeholders bind in order, and || binds tighter than LIKE, so the first
            // argument becomes a prefix pattern and the second a suffix pattern.
            String filter = "title NOT LIKE ? || '%' AND title NOT LIKE '%' || ?";
            manager.setString("ParamScheduleSelection", filter);
            String emopar = "[エモパー]";
            manager.setStringArray("ParamScheduleSelectionArgs", new String[]{emopar, emopar});
        }
    }

    @Override
    public String getAgentName() {
        return "EmoMemo";
    }

    @Override
    public void onResume() {
        super.onResume();
        // スリープ中使用が切り替えられたか監視する
        IntentFilter filter = new IntentFilter();
        filter.addAction("jp.co.welrirel.android.settings.intent.action.AMBIENT_DISPLAY_SETTINGS_CHANGED");
        // RECEIVER_EXPORTED lets broadcasts sent by other apps reach this receiver.
        getAppContext().registerReceiver(screenOffReceiver, filter, Context.RECEIVER_EXPORTED);

        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(screenOffReceiver,
                new IntentFilter("jp.co.welrirel.android.emopa.action.local.SCREEN_OFF"));

       prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
       prefs.registerOnSharedPreferenceChangeListener(this);

       // スリープ中使用ONのままの場合はOFFに戻す
        if (prefs.getBoolean("preference_emomemo_screen_off", false)
                && TouchPanelWrapper.isAmbientDisplayEnabled(getAppContext())) {
            // Through the listener registered above, this write sends one memo event in addition
            // to the one sent below.
            prefs.edit().putBoolean("preference_emomemo_screen_off", false).apply();
            NotificationHelper.showEmomemoNotification(getAppContext(), true);
        }

        VoiceCommandParser.sendEmoMemoEvent(getAppContext(), getDispatcher());
    }

    @Override
    public void onReset() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        getAppContext().unregisterReceiver(screenOffReceiver);
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(screenOffReceiver);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onReset();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The null check comes before startsWith because Android can pass a null key when
        // preferences are cleared.
        if ("preference_emomemo_screen_on".equals(key)
                || "preference_emomemo_screen_off".equals(key)
                || (key != null && key.startsWith("preference_emomemo_enable"))) {
            VoiceCommandParser.sendEmoMemoEvent(getAppContext(), getDispatcher());
        }
    }
}
