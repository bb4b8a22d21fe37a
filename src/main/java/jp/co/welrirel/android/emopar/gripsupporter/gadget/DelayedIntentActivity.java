/*
 * Relays a target intent passed in the extras. It either starts the target as an activity or
 * broadcasts it, then logs the action and records the gadget in the bubble history. onCreate
 * copies the extras into fields. onResume fires the target, after 300 ms for web and browser
 * launches and at once otherwise, and calls finish in that same call, so this screen is only a
 * pass-through.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import logging.ActionLogger;

import app.util.DebugLog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RemoteViews;

public class DelayedIntentActivity extends Activity {
    private String type;
    private String text;
    private String name;
    private Intent targetIntent;
    private String className;
    private RemoteViews views;

    // Web searches and browser launches are started after a short delay.
    private boolean needsDelay(Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.WEB_SEARCH".equals(action)) {
            return true;
        }
        // A URI beginning with "https:" does not pass this test, so among VIEW intents only
        // "http:" ones are delayed.
        if ("android.intent.action.VIEW".equals(action) && intent.getDataString().startsWith("http:")) {
            return true;
        }
        return "jp.co.welrirel.android.environment.catcher.weather.ACTION_START_BROWSER".equals(action);
    }

    private void startSavedTarget() {
        startTarget(targetIntent);
    }

    private void startTarget(Intent intent) {
        DebugLog.debugLog("DelayedIntentActivity", "startTarget(" + targetIntent + ")");
        // Targets accepted by GadgetViewer.isStartBrowserIntent are sent as broadcasts, and every
        // other target is started as an activity.
        if (GadgetViewer.isStartBrowserIntent(intent)) {
            sendBroadcast(intent);
        } else {
            startActivity(intent);
        }
        // Logging and history only happen when a name extra was supplied. A name such as
        // "weather_cmtgdt" becomes "weather", and the type extra is then overridden with
        // "comment".
        if (name != null) {
            if (name.endsWith("_cmtgdt")) {
                name = name.replace("_cmtgdt", "");
                type = "comment";
            }
            String newsId = intent.getStringExtra("news_id");
            ActionLogger.logAction(this, name, System.currentTimeMillis(), text, type, newsId);
            // The history entry always uses priority -1. It is only made when both the views and
            // class name extras arrived, which the sender adds only when they were non-null.
            if (views != null && className != null) {
                GadgetBubbleHistory.addToHistory(getApplicationContext(), className, intent, -1, views, name);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        targetIntent = intent.getParcelableExtra("intent");
        DebugLog.debugLog("DelayedIntentActivity", "onCreate() " + targetIntent);
        name = intent.getStringExtra("name");
        text = intent.getStringExtra("text");
        type = intent.getStringExtra("type");
        if (intent.hasExtra("views")) {
            views = intent.getParcelableExtra("views");
        }

        if (intent.hasExtra("class_name")) {
            className = intent.getStringExtra("class_name");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.debugLog("DelayedIntentActivity", "onResume() " + targetIntent);
        // With no "intent" extra nothing is started, but finish below still runs.
        if (targetIntent != null) {
            if (needsDelay(targetIntent)) {
                DebugLog.debugLog("DelayedIntentActivity", "post start");
                Handler handler = new Handler();
                // The Handler is bound to the thread running onResume. finish below is requested
                // before this runnable fires, and the runnable then reads the saved field through
                // startSavedTarget.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startSavedTarget();
                    }
                }, 300L);
            } else {
                startTarget(targetIntent);
            }
        }
        finish();
    }
}
