/*
 * Keeps the app's home-screen widgets redrawn and their weather data downloaded. A local "enabled
 * widget" broadcast builds the event receivers, the preference listener and a
 * WeatherAlarmScheduler, and a "disabled widget" broadcast removes them again, so a non-null
 * alarmScheduler marks the enabled state. Screen, time, planner, data-delete, preference,
 * wallpaper UI and gadget-data events all end in updateWidgets, which sends one APPWIDGET_UPDATE
 * broadcast carrying the IDs of all six widget kinds. start() must run first, since it registers
 * the receiver for the enable and disable broadcasts and then sends the enable broadcast through
 * refreshWidgets. The static helpers collect widget IDs, map an ID to its provider class and read
 * or rotate the stored widget area.
 */
package jp.co.welrirel.android.emopar.homewidget;

import app.db.WeatherDao;

import app.environment.listener.KeyListener;

import app.device.RootDetector;
import app.device.EmoparRegionChecker;

import app.util.DebugLog;

import app.util.AlarmScheduler;

import app.settings.PreferenceStore;

import app.home.StartupProgressManager;

import app.widget.WallpaperDynamicUiManager;

import weather.WeatherDownloader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.R;

/**
 * Registers itself as listener for preference changes, wallpaper UI changes and gadget data
 * changes, and each of these leads to a widget update.
 */
public class EmoparWidgetManager implements SharedPreferences.OnSharedPreferenceChangeListener, WallpaperDynamicUiManager.UiListener, WidgetGadgetData.DataListener {
    private Context context;
    /**
     * Runs on the main looper and handles only message 0, which requests a full update; it is used
     * for the 15-second delayed refresh after unlock.
     */
    private Handler handler;
    /**
     * Set in the enabled branch and cleared on disable or stop, so it is non-null only while
     * widgets are enabled.
     */
    private SharedPreferences preferences;
    /**
     * Registered in start() for the local enable and disable actions only.
     */
    private BroadcastReceiver enabledReceiver = new WidgetStateReceiver();
    /**
     * The same instance is registered both with LocalBroadcastManager and with the context, so
     * teardown must unregister it from both.
     */
    private BroadcastReceiver eventReceiver = new WidgetEventReceiver();
    /**
     * Non-null exactly while enabled; the enabled branch checks it so that repeated enable
     * broadcasts do not register receivers twice.
     */
    private WeatherAlarmScheduler alarmScheduler = null;

    // Sets up or tears down the update machinery when widgets are enabled or disabled
    class WidgetStateReceiver extends BroadcastReceiver {
        WidgetStateReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.debugLog("EmoparWidgetManager", "onReceive:" + action);
            // Returning early when a scheduler exists makes repeated enable broadcasts, one per
            // refreshWidgets call, harmless.
            if (action.equals("jp.co.welrirel.android.emopar.homewidget.ACTION_ENABLED_WIDGET")) {
                if (EmoparWidgetManager.this.alarmScheduler != null) {
                    return;
                }
                // Preferences are created lazily here because the disable branch and stop() null
                // them out.
                if (EmoparWidgetManager.this.preferences == null) {
                    EmoparWidgetManager.this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
                }
                EmoparWidgetManager.this.preferences.registerOnSharedPreferenceChangeListener(EmoparWidgetManager.this);
                // App-internal actions go through LocalBroadcastManager, while the screen and time
                // actions below are system broadcasts and need a context registration.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("jp.co.welrirel.android.emopar.planner.weather.ACTION_WEATHERPLANNER_UPDATE");
                intentFilter.addAction("jp.co.welrirel.android.emopar.homewidget.WIDGET_LOCAL_UPDATE");
                intentFilter.addAction("jp.co.welrirel.android.emopar.preference.SettingDeleteDataTalk.ACTION_DELETEDATE");
                LocalBroadcastManager.getInstance(EmoparWidgetManager.this.context).registerReceiver(EmoparWidgetManager.this.eventReceiver, intentFilter);
                IntentFilter intentFilter2 = new IntentFilter();
                intentFilter2.addAction("android.intent.action.SCREEN_ON");
                intentFilter2.addAction("android.intent.action.SCREEN_OFF");
                intentFilter2.addAction("android.intent.action.USER_PRESENT");
                intentFilter2.addAction("android.intent.action.TIME_SET");
                intentFilter2.addAction("android.intent.action.TIMEZONE_CHANGED");
                EmoparWidgetManager.this.context.registerReceiver(EmoparWidgetManager.this.eventReceiver, intentFilter2, Context.RECEIVER_EXPORTED);
                EmoparWidgetManager.this.alarmScheduler = new WeatherAlarmScheduler(EmoparWidgetManager.this.context);
                EmoparWidgetManager.this.alarmScheduler.register();
                new PreferenceStore(EmoparWidgetManager.this.context);
                // While StartupProgressManager reports startup as unfinished, the download alarm
                // is set now; firstRun starts true, so it is scheduled for the current time.
                // Otherwise no download alarm is set at this point.
                if (!StartupProgressManager.isFinished(EmoparWidgetManager.this.context)) {
                    EmoparWidgetManager.this.alarmScheduler.setAlarm("jp.co.welrirel.android.emopar.homewidget.ACTION_DOWNLOAD_ALARM");
                }
                WidgetGadgetData.getInstance().setListener(EmoparWidgetManager.this);
                // The enable action is passed on so the providers receive it as
                // EXTRA_WIDGET_UPDATE_ACTION.
                EmoparWidgetManager.this.updateWidgets(action);
            } else if (action.equals("jp.co.welrirel.android.emopar.homewidget.ACTION_DISABLED_WIDGET") && EmoparWidgetManager.this.alarmScheduler != null) {
                EmoparWidgetManager.this.alarmScheduler.dispose();
                LocalBroadcastManager.getInstance(EmoparWidgetManager.this.context).unregisterReceiver(EmoparWidgetManager.this.eventReceiver);
                EmoparWidgetManager.this.context.unregisterReceiver(EmoparWidgetManager.this.eventReceiver);
                EmoparWidgetManager.this.preferences.unregisterOnSharedPreferenceChangeListener(EmoparWidgetManager.this);
                EmoparWidgetManager.this.alarmScheduler = null;
                EmoparWidgetManager.this.preferences = null;
                WidgetGadgetData.getInstance().releaseInstance();
            }
        }
    }

    /**
     * Routes app and system events either to a redraw, to a fresh download or to the
     * delayed-update handler.
     */
    class WidgetEventReceiver extends BroadcastReceiver {
        WidgetEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.debugLog("EmoparWidgetManager", "onReceive:" + action);
            if (action.equals("jp.co.welrirel.android.emopar.planner.weather.ACTION_WEATHERPLANNER_UPDATE") || action.equals("android.intent.action.SCREEN_ON") || action.equals("jp.co.welrirel.android.emopar.homewidget.WIDGET_LOCAL_UPDATE")) {
                // Weather has not arrived yet: download again right away instead of redrawing
                if (action.equals("android.intent.action.SCREEN_ON") && EmoparWidgetManager.this.alarmScheduler.hasAlarm("jp.co.welrirel.android.emopar.homewidget.ACTION_DOWNLOAD_ALARM") && !EmoparWidgetManager.this.alarmScheduler.weatherLoaded) {
                    DebugLog.debugLog("EmoparWidgetManager", "retry getting weather");
                    // Setting firstRun makes setAlarm schedule for the current time and reset
                    // weatherLoaded, so the retry fires at once.
                    EmoparWidgetManager.this.alarmScheduler.firstRun = true;
                    EmoparWidgetManager.this.alarmScheduler.setAlarm("jp.co.welrirel.android.emopar.homewidget.ACTION_DOWNLOAD_ALARM");
                    return;
                }
                EmoparWidgetManager.this.updateWidgets(action);
            } else if (action.equals("android.intent.action.TIMEZONE_CHANGED") || action.equals("android.intent.action.TIME_SET")) {
                EmoparWidgetManager.this.requestUpdate();
            } else if (action.equals("android.intent.action.USER_PRESENT")) {
                // The hasMessages check keeps only one delayed update pending, so repeated unlocks
                // within 15 seconds do not stack redraws.
                if (!EmoparWidgetManager.this.handler.hasMessages(0)) {
                    EmoparWidgetManager.this.handler.sendEmptyMessageDelayed(0, TimeUnit.SECONDS.toMillis(15));
                }
            } else if (action.equals("android.intent.action.SCREEN_OFF")) {
                // Turning the screen off drops a pending delayed update from USER_PRESENT, so it
                // never runs while the screen is off.
                if (EmoparWidgetManager.this.handler.hasMessages(0)) {
                    EmoparWidgetManager.this.handler.removeMessages(0);
                }
            } else if (action.equals("jp.co.welrirel.android.emopar.preference.SettingDeleteDataTalk.ACTION_DELETEDATE")) {
                // After data deletion an immediate download is scheduled and gadget data is reset,
                // which may call onDataChanged.
                EmoparWidgetManager.this.alarmScheduler.firstRun = true;
                EmoparWidgetManager.this.alarmScheduler.setAlarm("jp.co.welrirel.android.emopar.homewidget.ACTION_DOWNLOAD_ALARM");
                WidgetGadgetData.getInstance().reset();
            }
        }
    }

    // Schedules the periodic weather download and receives its alarm
    class WeatherAlarmScheduler extends BroadcastReceiver {
        private Context context;
        private AlarmManager alarmManager;
        /**
         * Maps action strings to the PendingIntent last scheduled for them; hasAlarm and cancelAll
         * read this map rather than AlarmManager.
         */
        private Map pendingIntents = new HashMap();
        private WeatherDownloader weatherFetcher = null;
        /**
         * When true, the next setAlarm for the download action fires at the current time and
         * clears weatherLoaded; after that it becomes false until a retry or data delete sets it
         * again.
         */
        private boolean firstRun = true;
        /**
         * True once a download succeeded, or when a failed download finds usable stored data; the
         * SCREEN_ON retry in WidgetEventReceiver reads it.
         */
        private boolean weatherLoaded = false;

        /**
         * Receives the WeatherDownloader result: the string "Fail" means failure, and any other
         * value, including null, is treated as success.
         */
        class WeatherDownloadListener implements KeyListener {
            WeatherDownloadListener() {
            }

            @Override
            public void onKeyChanged(String str) {
                DebugLog.debugLog("EmoparWidgetManager", "onWeatherDownloaded:" + (TextUtils.isEmpty(str) ? "null" : str));
                // On success, mark weather loaded and redraw every widget.
                if (!TextUtils.equals(str, "Fail")) {
                    if (!WeatherAlarmScheduler.this.weatherLoaded) {
                        WeatherAlarmScheduler.this.weatherLoaded = true;
                    }
                    EmoparWidgetManager.this.requestUpdate();
                    return;
                }
                // On failure there is no redraw; if the stored weather for the current widget area
                // still yields data from pickWeatherData, weatherLoaded is set anyway, so
                // SCREEN_ON stops retrying. An empty area skips the database lookup.
                String widgetArea = EmoparWidgetManager.getWidgetArea(WeatherAlarmScheduler.this.context);
                List dayListForHome = !TextUtils.isEmpty(widgetArea) ? WeatherDao.getWidgetWeather(WeatherAlarmScheduler.this.context, widgetArea) : null;
                if (dayListForHome != null && !dayListForHome.isEmpty() && WidgetViewsMaker.pickWeatherData(dayListForHome, false) != null) {
                    DebugLog.debugLog("EmoparWidgetManager", "already has data");
                    if (!WeatherAlarmScheduler.this.weatherLoaded) {
                        WeatherAlarmScheduler.this.weatherLoaded = true;
                    }
                }
            }
        }

        public WeatherAlarmScheduler(Context context) {
            this.context = context;
            // "alarm" is the value of Context.ALARM_SERVICE.
            this.alarmManager = (AlarmManager) context.getSystemService("alarm");
            // One downloader per scheduler, created with this scheduler's listener, so results
            // flow back into WeatherDownloadListener.
            this.weatherFetcher = new WeatherDownloader(this.context, new WeatherDownloadListener());
        }

        /**
         * Does nothing when no alarm is recorded for the action.
         */
        public void cancelAlarm(String action) {
            PendingIntent pendingIntent = (PendingIntent) this.pendingIntents.get(action);
            if (pendingIntent != null) {
                this.alarmManager.cancel(pendingIntent);
                this.pendingIntents.remove(action);
                DebugLog.debugLog("EmoparWidgetManager", "cancelAlarm " + action);
            }
        }

        /**
         * The map is cleared after the loop, not entry by entry inside it, which would change the
         * key set while iterating it.
         */
        public void cancelAll() {
            for (String action : (Set<String>) this.pendingIntents.keySet()) {
                PendingIntent pendingIntent = (PendingIntent) this.pendingIntents.get(action);
                if (pendingIntent != null) {
                    this.alarmManager.cancel(pendingIntent);
                }
            }
            this.pendingIntents.clear();
        }

        /**
         * An entry is removed only by cancelAlarm or cancelAll, not when the alarm fires.
         */
        public boolean hasAlarm(String action) {
            return this.pendingIntents.containsKey(action);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DebugLog.debugLog("EmoparWidgetManager", "onReceive(" + action + ")");
            // The download runs and the next alarm is set only when neither EmoparRegionChecker
            // nor RootDetector blocks it; if either does, nothing is rescheduled and the 12-hour
            // chain stops.
            if (action.equals("jp.co.welrirel.android.emopar.homewidget.ACTION_DOWNLOAD_ALARM") && !EmoparRegionChecker.isRegionDisabled("EmoparWidgetManager") && !RootDetector.isDeviceRooted(context)) {
                this.weatherFetcher.download("NotSet", "emo");
                // By now firstRun is false, so the alarm is rescheduled 12 hours later, for
                // example 09:00 to 21:00.
                setAlarm(action);
            }
        }

        /**
         * The filter matches the action of the PendingIntent built in setAlarm, and the exported
         * flag lets AlarmManager deliver it to this runtime receiver.
         */
        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("jp.co.welrirel.android.emopar.homewidget.ACTION_DOWNLOAD_ALARM");
            this.context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED);
        }

        /**
         * Alarms are cancelled before unregistering, so no pending alarm targets a receiver that
         * is gone.
         */
        public void dispose() {
            cancelAll();
            this.context.unregisterReceiver(this);
        }

        // The first download fires immediately, later ones every 12 hours
        public void setAlarm(String action) {
            // Cancelling first keeps at most one recorded PendingIntent per action.
            cancelAlarm(action);
            Calendar instance = Calendar.getInstance();
            instance.setTimeInMillis(System.currentTimeMillis());
            PendingIntent pendingIntent = null;
            long timeInMillis = 0;
            // Only the download action is handled; for any other action the earlier alarm is
            // cancelled and nothing new is set.
            if (action.equals("jp.co.welrirel.android.emopar.homewidget.ACTION_DOWNLOAD_ALARM")) {
                if (this.firstRun) {
                    this.weatherLoaded = false;
                    timeInMillis = instance.getTimeInMillis();
                    this.firstRun = false;
                } else {
                    timeInMillis = instance.getTimeInMillis() + TimeUnit.HOURS.toMillis(12);
                }
                // Fixed request code with the same intent action, so each call yields a matching
                // PendingIntent, and AlarmManager replaces the earlier alarm rather than adding
                // one.
                pendingIntent = PendingIntent.getBroadcast(this.context, 114470703, new Intent("jp.co.welrirel.android.emopar.homewidget.ACTION_DOWNLOAD_ALARM"), PendingIntent.FLAG_IMMUTABLE);
            }
            if (pendingIntent != null) {
                DebugLog.debugLog("EmoparWidgetManager", "setAlarm " + action + "," + timeInMillis);
                // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm is due.
                AlarmScheduler.schedule(this.alarmManager, AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
                this.pendingIntents.put(action, pendingIntent);
            }
        }
    }

    /**
     * Only the context and handler are set here; receivers and the scheduler appear later through
     * start() and the enable broadcast.
     */
    public EmoparWidgetManager(Context context) {
        this.context = context;
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                DebugLog.debugLog("EmoparWidgetManager", "handleMessage " + message.what);
                switch (message.what) {
                    case 0:
                        EmoparWidgetManager.this.requestUpdate();
                        return;
                    default:
                        return;
                }
            }
        };
    }

    /**
     * Returns at once when no widget of any kind exists. Otherwise it sends the local enable
     * broadcast, which LocalBroadcastManager delivers asynchronously on the main thread, rotates
     * the area when the policy is not agreed, then updates each widget directly.
     */
    public static void refreshWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] allWidgetIds = getAllWidgetIds(context);
        if (allWidgetIds == null || allWidgetIds.length == 0) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("jp.co.welrirel.android.emopar.homewidget.ACTION_ENABLED_WIDGET");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        boolean isPolicyAgreed = new PreferenceStore(context).isPolicyAgreed();
        if (!isPolicyAgreed) {
            // Each refresh without policy agreement advances the stored widget area by one.
            cycleWidgetArea(context);
        }
        for (int i : allWidgetIds) {
            DebugLog.debugLog("EmoparWidgetManager", "directUpdateWidget:" + i);
            EmoparHomeWidget.updateSingleWidget(context, appWidgetManager, i, appWidgetManager.getAppWidgetOptions(i));
        }
    }

    // Moves the widget area to the next stored area, wrapping around to the first one
    public static void cycleWidgetArea(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String str = "";
        String string = preferences.getString("pref_key_wiget_area", "");
        List widgetAreas = WeatherDao.getWidgetAreas(context);
        // With no stored areas the empty string is written, clearing the stored widget area.
        if (widgetAreas.size() == 0) {
            DebugLog.debugLog("EmoparWidgetManager", "NO DATA");
        } else if (TextUtils.isEmpty(string)) {
            str = (String) widgetAreas.get(0);
        } else {
            // Example with areas [A, B, C]: current B gives index 1, so C; current C is last, so
            // A; an unknown area gives -1, so A.
            int i = widgetAreas.indexOf(string);
            if (i >= 0 && i != widgetAreas.size() - 1) {
                i++;
                str = (String) widgetAreas.get(i);
            } else {
                str = (String) widgetAreas.get(0);
            }
        }
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        edit.putString("pref_key_wiget_area", str);
        edit.apply();
    }

    /**
     * Returns an empty string when no area has been stored.
     */
    public static String getWidgetArea(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_key_wiget_area", "");
    }

    /**
     * Checks the six widget providers in a fixed order and returns the class name of the first one
     * that owns the ID, or null when none does.
     */
    public static String findWidgetClassName(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName homeWidgetName = new ComponentName(context, EmoparHomeWidget.class);
        int[] homeWidgetIds = appWidgetManager.getAppWidgetIds(homeWidgetName);
        if (homeWidgetIds != null && homeWidgetIds.length != 0) {
            int length = homeWidgetIds.length;
            for (int index = 0; index < length; index++) {
                if (homeWidgetIds[index] == appWidgetId) {
                    return homeWidgetName.getClassName();
                }
            }
        }
        ComponentName simpleWidgetName = new ComponentName(context, EmoparHomeSimpleWidget.class);
        int[] simpleWidgetIds = appWidgetManager.getAppWidgetIds(simpleWidgetName);
        if (simpleWidgetIds != null && simpleWidgetIds.length != 0) {
            int length = simpleWidgetIds.length;
            for (int index = 0; index < length; index++) {
                if (simpleWidgetIds[index] == appWidgetId) {
                    return simpleWidgetName.getClassName();
                }
            }
        }
        ComponentName simpleLeftWidgetName = new ComponentName(context, EmoparHomeSimpleLeftWidget.class);
        int[] simpleLeftWidgetIds = appWidgetManager.getAppWidgetIds(simpleLeftWidgetName);
        if (simpleLeftWidgetIds != null && simpleLeftWidgetIds.length != 0) {
            int length = simpleLeftWidgetIds.length;
            for (int index = 0; index < length; index++) {
                if (simpleLeftWidgetIds[index] == appWidgetId) {
                    return simpleLeftWidgetName.getClassName();
                }
            }
        }
        ComponentName simpleRightWidgetName = new ComponentName(context, EmoparHomeSimpleRightWidget.class);
        int[] simpleRightWidgetIds = appWidgetManager.getAppWidgetIds(simpleRightWidgetName);
        if (simpleRightWidgetIds != null && simpleRightWidgetIds.length != 0) {
            int length = simpleRightWidgetIds.length;
            for (int index = 0; index < length; index++) {
                if (simpleRightWidgetIds[index] == appWidgetId) {
                    return simpleRightWidgetName.getClassName();
                }
            }
        }
        ComponentName verticalLeftWidgetName = new ComponentName(context, EmoparHomeVerticalLeftWidget.class);
        int[] verticalLeftWidgetIds = appWidgetManager.getAppWidgetIds(verticalLeftWidgetName);
        if (verticalLeftWidgetIds != null && verticalLeftWidgetIds.length != 0) {
            int length = verticalLeftWidgetIds.length;
            for (int index = 0; index < length; index++) {
                if (verticalLeftWidgetIds[index] == appWidgetId) {
                    return verticalLeftWidgetName.getClassName();
                }
            }
        }
        ComponentName verticalRightWidgetName = new ComponentName(context, EmoparHomeVerticalRightWidget.class);
        int[] verticalRightWidgetIds = appWidgetManager.getAppWidgetIds(verticalRightWidgetName);
        if (verticalRightWidgetIds == null || verticalRightWidgetIds.length == 0) {
            return null;
        }
        int length = verticalRightWidgetIds.length;
        for (int index = 0; index < length; index++) {
            if (verticalRightWidgetIds[index] == appWidgetId) {
                return verticalRightWidgetName.getClassName();
            }
        }
        return null;
    }

    /**
     * Returns null when all six providers have no IDs; otherwise it concatenates them in the order
     * home, simple, simple left, simple right, vertical left, vertical right.
     */
    public static int[] getAllWidgetIds(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] homeWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EmoparHomeWidget.class));
        int[] simpleWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EmoparHomeSimpleWidget.class));
        int[] simpleLeftWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EmoparHomeSimpleLeftWidget.class));
        int[] simpleRightWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EmoparHomeSimpleRightWidget.class));
        int[] verticalLeftWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EmoparHomeVerticalLeftWidget.class));
        int[] verticalRightWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EmoparHomeVerticalRightWidget.class));
        if ((homeWidgetIds == null || homeWidgetIds.length == 0) && ((simpleWidgetIds == null || simpleWidgetIds.length == 0) && ((simpleLeftWidgetIds == null || simpleLeftWidgetIds.length == 0) && ((simpleRightWidgetIds == null || simpleRightWidgetIds.length == 0) && ((verticalLeftWidgetIds == null || verticalLeftWidgetIds.length == 0) && (verticalRightWidgetIds == null || verticalRightWidgetIds.length == 0)))))) {
            return null;
        }
        // Each copy offset is the running sum of earlier lengths; for example, 2 home IDs and 1
        // vertical-right ID give an array of length 3, with the home IDs at 0 and 1.
        int[] allWidgetIds = new int[homeWidgetIds.length + simpleWidgetIds.length + simpleLeftWidgetIds.length + simpleRightWidgetIds.length + verticalLeftWidgetIds.length + verticalRightWidgetIds.length];
        System.arraycopy(homeWidgetIds, 0, allWidgetIds, 0, homeWidgetIds.length);
        System.arraycopy(simpleWidgetIds, 0, allWidgetIds, homeWidgetIds.length, simpleWidgetIds.length);
        System.arraycopy(simpleLeftWidgetIds, 0, allWidgetIds, homeWidgetIds.length + simpleWidgetIds.length, simpleLeftWidgetIds.length);
        System.arraycopy(simpleRightWidgetIds, 0, allWidgetIds, homeWidgetIds.length + simpleWidgetIds.length + simpleLeftWidgetIds.length, simpleRightWidgetIds.length);
        System.arraycopy(verticalLeftWidgetIds, 0, allWidgetIds, homeWidgetIds.length + simpleWidgetIds.length + simpleLeftWidgetIds.length + simpleRightWidgetIds.length, verticalLeftWidgetIds.length);
        System.arraycopy(verticalRightWidgetIds, 0, allWidgetIds, homeWidgetIds.length + simpleWidgetIds.length + simpleLeftWidgetIds.length + simpleRightWidgetIds.length + verticalLeftWidgetIds.length, verticalRightWidgetIds.length);
        return allWidgetIds;
    }

    private void requestUpdate() {
        // A null action means the update broadcast carries no EXTRA_WIDGET_UPDATE_ACTION.
        updateWidgets(null);
    }

    private void updateWidgets(String str) {
        int[] allWidgetIds = getAllWidgetIds(this.context);
        if (allWidgetIds != null && allWidgetIds.length != 0) {
            // The IDs of every widget kind are sent in one broadcast addressed only to the
            // EmoparHomeWidget provider.
            sendWidgetUpdate(allWidgetIds, new ComponentName(this.context, EmoparHomeWidget.class), str);
            return;
        }
        DebugLog.debugLog("EmoparWidgetManager", "updateWidget:can not get widgetIDs");
    }

    private void sendWidgetUpdate(int[] iArr, ComponentName componentName, String str) {
        DebugLog.debugLog("EmoparWidgetManager", "updateWidget:" + str);
        // An explicit component plus the "appWidgetIds" extra, the key of
        // AppWidgetManager.EXTRA_APPWIDGET_IDS, delivers the update straight to that provider.
        Intent intent = new Intent("android.appwidget.action.APPWIDGET_UPDATE");
        intent.setComponent(componentName);
        intent.putExtra("appWidgetIds", iArr);
        // The action extra is added only when non-empty, so null or empty callers send a plain
        // update.
        if (!TextUtils.isEmpty(str)) {
            intent.putExtra("EXTRA_WIDGET_UPDATE_ACTION", str);
        }
        this.context.sendBroadcast(intent);
    }

    /**
     * Gadget data changes are tagged with their own action so the provider can tell them apart
     * from plain updates.
     */
    @Override
    public void onDataChanged() {
        DebugLog.debugLog("EmoparWidgetManager", "onDataChange");
        updateWidgets("jp.co.welrirel.android.emopar.homewidget.WIDGET_GADGET_UPDATE");
    }

    /**
     * Any wallpaper UI change leads to a plain full update.
     */
    @Override
    public void onUiChanged(WallpaperDynamicUiManager widgetUiManager) {
        requestUpdate();
    }

    /**
     * Registered only while enabled. The enable key also cancels the pending download alarm before
     * redrawing; the three keys read from resources only redraw, and all other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        if ("preference_emopar_enable".equals(str)) {
            this.alarmScheduler.cancelAlarm("jp.co.welrirel.android.emopar.homewidget.ACTION_DOWNLOAD_ALARM");
            requestUpdate();
        } else if (this.context.getResources().getString(R.string.preference_wiget_area_key).equals(str)) {
            requestUpdate();
        } else if (this.context.getResources().getString(R.string.pref_key_wiget_auto_scroll).equals(str)) {
            requestUpdate();
        } else if (this.context.getResources().getString(R.string.preference_key_agreed_privacy_emopar).equals(str)) {
            requestUpdate();
        }
    }

    /**
     * Registering enabledReceiver before refreshWidgets matters: refreshWidgets sends the enable
     * broadcast, which only reaches WidgetStateReceiver once it is registered.
     */
    public void start() {
        DebugLog.debugLog("EmoparWidgetManager", "start");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.welrirel.android.emopar.homewidget.ACTION_ENABLED_WIDGET");
        intentFilter.addAction("jp.co.welrirel.android.emopar.homewidget.ACTION_DISABLED_WIDGET");
        LocalBroadcastManager.getInstance(this.context).registerReceiver(this.enabledReceiver, intentFilter);
        WallpaperDynamicUiManager.getInstance(this.context).addListener(this);
        refreshWidgets(this.context);
    }

    /**
     * Unregisters what start() added, then removes the enabled-state setup the same way the
     * disable branch does when a scheduler exists.
     */
    public void stop() {
        DebugLog.debugLog("EmoparWidgetManager", "stop");
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.enabledReceiver);
        WallpaperDynamicUiManager.getInstance(this.context).removeListener(this);
        if (this.alarmScheduler != null) {
            this.alarmScheduler.dispose();
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.eventReceiver);
            this.context.unregisterReceiver(this.eventReceiver);
            this.preferences.unregisterOnSharedPreferenceChangeListener(this);
            this.alarmScheduler = null;
            this.preferences = null;
        }
    }
}
