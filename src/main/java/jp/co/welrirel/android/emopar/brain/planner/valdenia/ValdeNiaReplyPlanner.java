/*
 * Speech agent that, after each dialogue event, may open the reply app one second later. It does
 * so only if a voice-alarm listen record is stored, that record passes ValdeNiaIntents.validate
 * with 0, its normalized kind is not 3, and the latest full-screen broadcast was the show-info
 * action. screenReceiver, registered in onResume and unregistered in onReset, keeps that broadcast
 * state in fullScreenInfoShown. A stored record is cleared after every event that finds one,
 * whether or not the launch happens.
 */
package jp.co.welrirel.android.emopar.brain.planner.valdenia;

import app.memo.MemoData;
import app.model.AbstractSpeechAgent;
import app.model.DialogueEvent;
import app.util.DebugLog;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import settings.AppPreferences;

import valdenia.IntentLauncher;
import valdenia.ValdeNiaIntents;

public class ValdeNiaReplyPlanner extends AbstractSpeechAgent {
    /**
     * Written only by screenReceiver: true when the last broadcast received was the show-info
     * action, and set back to false by a later START broadcast.
     */
    private boolean fullScreenInfoShown = false;

    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.debugLog("ValdeNiaReplyPlanner", "onReceive(" + action + ")");
            fullScreenInfoShown = "jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_SHOW_INFO".equals(action);
        }
    };

    @Override
    public String getAgentName() {
        return "ValdeNiaReply";
    }

    private void launchIntent(Intent intent) {
        if (intent != null) {
            DebugLog.debugLog("ValdeNiaReplyPlanner", "launchApp(" + intent.getAction() + ")");
            // NEW_TASK is needed because the activity is started from the application context
            // rather than from an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                getAppContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DebugLog.logError(getAgentName(), "ActivityNotFoundException : " + intent.getAction());
            }
        }
    }

    private void launchReplyApp() {
        launchIntent(IntentLauncher.getLaunchIntent(getAppContext()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both full-screen actions are registered so that START clears the flag and SHOW_INFO sets
        // it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_START");
        intentFilter.addAction("jp.co.welrirel.android.emopar.intent.gadget.ACTION_FULL_SCREEN_ACTIVITY_SHOW_INFO");
        LocalBroadcastManager.getInstance(getAppContext()).registerReceiver(screenReceiver, intentFilter);
    }

    @Override
    public void onEvent(DialogueEvent e, String s) {
        DebugLog.debugLog("ValdeNiaReplyPlanner", "onNotifyAction() actionType=" + e + ", action=" + s);
        MemoData listenData = (MemoData) AppPreferences.getInstance().get("VOICE_ALARM_LISTEN_DATA");

        // The record is cleared after this check even when validation fails, so each stored record
        // is used by at most one event.
        if (listenData != null) {
            if (ValdeNiaIntents.validate(getAppContext(), listenData) == 0 && ValdeNiaIntents.normalizeKind(listenData) != 3) {
                if (fullScreenInfoShown) {
                    DebugLog.debugLog("ValdeNiaReplyPlanner", "onSelected() postDelayed");

                    // A Handler built with no arguments uses the calling thread's looper, so the
                    // launch runs on this thread after 1000 ms.
                    new Handler().postDelayed(() -> launchReplyApp(), 1000);
                }
            }

            // ボイスアラームリスナーデータをクリアする
            AppPreferences.getInstance().put("VOICE_ALARM_LISTEN_DATA", null);
        }
    }

    @Override
    public void onReset() {
        super.onReset();

        // Matches the registration made in onResume.
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(screenReceiver);
    }
}
