/*
 * Home screen widget provider shared by the simple and vertical variants. Every redraw goes
 * through updateSingleWidget, which looks up the provider class for an id and hands the options to
 * WidgetViewsMaker. onUpdate and the screen-on or gadget-update broadcasts redraw every id that
 * EmoparWidgetManager reports, not only the ids passed in. Click broadcasts are moved to the main
 * thread, where handleWidgetTap opens the gadget's target or the launcher and then logs the tap.
 * Enable and disable events are broadcast locally and recorded as history entries.
 */
package jp.co.welrirel.android.emopar.homewidget;

import app.deck.DeckUtils;

import app.util.DebugLog;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import logging.ActionLogger;
import app.homewidget.HomeWidgetHistoryDao;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.GadgetViewer;
import jp.co.welrirel.android.emopar.preference.LauncherActivity;

import app.home.StartupProgressManager;

public class EmoparHomeWidget extends AppWidgetProvider {
    private static final String TAG = "EmoparHomeWidget";

    /**
     * Picks one target: the gadget's own intent if there is one, otherwise LauncherActivity. The
     * launcher intent built here is used only in the second case. The log label defaults to
     * WidgetClock. It is replaced by the gadget name and text when given, and becomes
     * WidgetWeather for a weather-area tap.
     */
    private void handleWidgetTap(Context context, Intent intent) {
        Intent launcherIntentCloseWidgetReceiver = new Intent(context, LauncherActivity.class);
        launcherIntentCloseWidgetReceiver.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcherIntentCloseWidgetReceiver.putExtra("EXTRA_FROM_WIDGET", true);
        launcherIntentCloseWidgetReceiver.putExtra("EXTRA_WIDGET_PROVIDER",
                intent.getComponent().getClassName());
        String itemId = "WidgetClock";
        String itemText = "WidgetClock";
        String newsId = null;
        if (intent.hasExtra("EXTRA_GADGET_INFO_NAME")) {
            itemId = intent.getStringExtra("EXTRA_GADGET_INFO_NAME");
            itemText = intent.getStringExtra("EXTRA_GADGET_INFO_TEXT");
        }
        // Gadget intents take one of three routes. Http views open in a custom tab, browser-start
        // intents go out as broadcasts, and anything else starts as an activity in a fresh task.
        if (intent.getParcelableExtra("EXTRA_GADGET_INFO_INTENT") != null) {
            Intent tapIntent = intent.getParcelableExtra("EXTRA_GADGET_INFO_INTENT");
            newsId = tapIntent.getStringExtra("news_id");
            if (DeckUtils.isHttpViewIntent(tapIntent)) {
                DeckUtils.openInCustomTabFromContext(context, tapIntent);
            } else if (GadgetViewer.isStartBrowserIntent(tapIntent)) {
                context.sendBroadcast(tapIntent);
            } else {
                tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(tapIntent);
            }
        } else {
            if (intent.getBooleanExtra("EXTRA_TAP_WEATHER_AREA", false)) {
                launcherIntentCloseWidgetReceiver.putExtra("EXTRA_TAP_WEATHER_AREA", true);
                launcherIntentCloseWidgetReceiver.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                itemId = "WidgetWeather";
                itemText = "WidgetWeather";
            }
            launcherIntentCloseWidgetReceiver.addCategory(Intent.CATEGORY_LAUNCHER);
            launcherIntentCloseWidgetReceiver.setAction(Intent.ACTION_MAIN);
            context.startActivity(launcherIntentCloseWidgetReceiver);
        }

        // Only launcher taps refresh all widgets, and gadget taps leave the views unchanged.
        // Because this calls onUpdate directly, it also cycles the widget area while startup is
        // unfinished.
        if (intent.getParcelableExtra("EXTRA_GADGET_INFO_INTENT") == null) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, EmoparWidgetManager.getAllWidgetIds(context));
        }

        // The history detail is weather once startup has finished and no_init before that. The
        // action log gets a news_id only from gadget intents that carry one.
        boolean init = StartupProgressManager.isFinished(context);
        ActionLogger.log(context, itemId, System.currentTimeMillis(), itemText, "widget", newsId);
        HomeWidgetHistoryDao.insertHistory(context, "tap", init ? "weather" : "no_init");
    }

    /**
     * Stamps the triggering action into each widget's options under EXTRA_WIDGET_UPDATE_ACTION
     * before drawing, so WidgetViewsMaker receives it alongside the size options.
     */
    private void updateWidgetsWithAction(Context context, AppWidgetManager appWidgetManager, int[] allWidgetIds,
            String Action) {
        for (int appWidgetId : allWidgetIds) {
            Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
            appWidgetOptions.putString("EXTRA_WIDGET_UPDATE_ACTION", Action);
            DebugLog.debugLog(TAG, "onUpdate:" + appWidgetId);
            updateSingleWidget(context, appWidgetManager, appWidgetId, appWidgetOptions);
        }
    }

    /**
     * Adds OPTION_PROVIDER_NAME to the given options bundle, changing the caller's bundle. An id
     * whose provider name is null or empty is logged and left undrawn.
     */
    static void updateSingleWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle options) {
        String providerName = EmoparWidgetManager.findWidgetClassName(context, appWidgetId);
        if (TextUtils.isEmpty(providerName)) {
            DebugLog.logError(TAG, "can not get provider name");
            return;
        }
        options.putString("OPTION_PROVIDER_NAME", providerName);
        appWidgetManager.updateAppWidget(appWidgetId, WidgetViewsMaker.buildWidgetViews(context, options));
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        DebugLog.debugLog(TAG, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) + ","
                + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH) + ","
                + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) + ","
                + newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
        // Only null is checked here. An empty name still falls through to the class comparisons
        // and matches none of them.
        String providerName = EmoparWidgetManager.findWidgetClassName(context, appWidgetId);
        if (null == providerName) {
            return;
        }
        // Only the three simple variants redraw on resize, using the new options. Vertical
        // variants and the base provider ignore option changes.
        if (providerName.equals(EmoparHomeSimpleWidget.class.getName())
                || providerName.equals(EmoparHomeSimpleLeftWidget.class.getName())
                || providerName.equals(EmoparHomeSimpleRightWidget.class.getName())) {
            updateSingleWidget(context, appWidgetManager, appWidgetId, newOptions);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        DebugLog.debugLog(TAG, "onDisabled");
        // Sent through LocalBroadcastManager, so only receivers registered inside this app's
        // process get it.
        Intent onDisabledIntent = new Intent();
        onDisabledIntent.setAction("jp.co.welrirel.android.emopar.homewidget.ACTION_DISABLED_WIDGET");
        LocalBroadcastManager.getInstance(context).sendBroadcast(onDisabledIntent);
        HomeWidgetHistoryDao.insertHistory(context, "del", "none");
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        DebugLog.debugLog(TAG, "onEnabled");
        Intent onEnableIntent = new Intent();
        onEnableIntent.setAction("jp.co.welrirel.android.emopar.homewidget.ACTION_ENABLED_WIDGET");
        LocalBroadcastManager.getInstance(context).sendBroadcast(onEnableIntent);
        // 最後のアクションがdelの時のみadd
        if (HomeWidgetHistoryDao.isLastActionDelete(context)) {
            HomeWidgetHistoryDao.insertHistory(context, "add", "none");
        }
    }

    /**
     * An APPWIDGET_UPDATE whose extra is SCREEN_ON or WIDGET_GADGET_UPDATE is handled here and
     * skips super, so onUpdate and its startup check do not run. A plain APPWIDGET_UPDATE still
     * reaches onUpdate through super.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Read from an extra and separate from the intent action above. It is null when the extra
        // is absent.
        String Action = intent.getStringExtra("EXTRA_WIDGET_UPDATE_ACTION");
        if (!TextUtils.isEmpty(action)) {
            DebugLog.debugLog(TAG, action);
            if (TextUtils.equals(action, AppWidgetManager.ACTION_APPWIDGET_UPDATE) && (TextUtils.equals(Action, Intent.ACTION_SCREEN_ON) || TextUtils.equals(Action, "jp.co.welrirel.android.emopar.homewidget.WIDGET_GADGET_UPDATE"))) {
                int[] allWidgetIds = EmoparWidgetManager.getAllWidgetIds(context);
                if (allWidgetIds != null && allWidgetIds.length > 0) {
                    updateWidgetsWithAction(context, AppWidgetManager.getInstance(context), allWidgetIds, Action);
                }
                return;
            } else if (TextUtils.equals(action, "jp.co.welrirel.android.emopar.homewidget.ACTION_CLICK")) {
                // Posted to the main looper, so the tap is handled after onReceive has returned.
                Handler handlerMain = new Handler(Looper.getMainLooper());
                handlerMain.post(() -> {
                    handleWidgetTap(context, intent);
                });
                return;
            }
        }
        // All other broadcasts go to the framework's dispatch. Any exception it throws is logged
        // and swallowed.
        try {
            super.onReceive(context, intent);
        } catch (Exception exception) {
            DebugLog.debugLog(TAG, "catch exception " + exception);
        }
    }

    /**
     * The appWidgetIds argument is ignored, and every id from EmoparWidgetManager is redrawn with
     * its current options.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Until startup finishes, each update cycles the widget area before drawing.
        if (!StartupProgressManager.isFinished(context)) {
            EmoparWidgetManager.cycleWidgetArea(context);
        }
        int[] allWidgetIds = EmoparWidgetManager.getAllWidgetIds(context);
        if (allWidgetIds == null) {
            return;
        }
        DebugLog.debugLog(TAG, "appWidgetIds length:" + allWidgetIds.length);
        for (int appWidgetId : allWidgetIds) {
            DebugLog.debugLog(TAG, "onUpdate:" + appWidgetId);
            Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
            updateSingleWidget(context, appWidgetManager, appWidgetId, options);
        }
    }
}
