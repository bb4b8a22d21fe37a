/*
 * Decides when the weather agent speaks and at what priority. It loads today's forecast, or
 * tomorrow's from 18:00 on, for the active character through WeatherDao, stores it in
 * AppPreferences, and sends a local widget-update broadcast. On resume, when the device capability
 * is present but an external weather package is missing, disabled or older than version 14, it
 * hides and waits for a version update; otherwise it restarts through stopWeather then
 * startWeather. Once started, list updates, the 12:00 and 18:00 alarms, time changes, a one-shot
 * screen-on broadcast and indexed flag 1 move the priority. Reloads requested between
 * notifySpeakCandidate and onFinish are held back and replayed once with the latest priority and
 * weight.
 */
package jp.co.welrirel.android.emopar.planner.weather;

import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.WeatherDao;

import app.citycode.HabitExplorer;

import app.environment.listener.KeyListener;
import app.environment.listener.ListUpdateListener;
import app.environment.listener.StartStopListener;
import app.environment.listener.NamedBundleListener;
import app.environment.listener.IndexedFlagListener;

import app.util.DebugLog;

import app.device.DeviceCapabilities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithActiveTrigger;
import jp.co.welrirel.android.environment.db.data.WeatherData;
import settings.AppPreferences;

/**
 * 天気イベントのプランナー
 */
public class WeatherPlanner extends AbstractPlannerWithActiveTrigger implements
        ListUpdateListener,
        NamedBundleListener,
        StartStopListener,
        IndexedFlagListener {

    /**
     * Holds the latest loaded forecast; null means none was found, and the priority raises
     * elsewhere are skipped while it is null.
     */
    private WeatherData weatherData;
    /**
     * Reported by isActive(); set by startWeather and cleared by stopWeather or while waiting for
     * a package update.
     */
    private boolean isActive = false;
    private ScreenOnReceiver screenOnReceiver = null;
    private WeatherAlarmReceiver alarmReceiver; // startWeatherで生成、stopWeatherでnullに戻す。
    /**
     * Only the most recent deferred reload is kept, because each skipped call overwrites the
     * pending priority and weight.
     */
    private boolean hasPendingUpdate;
    private SpeechPriority pendingPriority;
    private int pendingWeight;
    /**
     * Set in notifySpeakCandidate and cleared in onFinish; while it is true, updateWeatherData
     * defers instead of reloading.
     */
    private boolean isSpeaking;

    private void waitForWeatherUpdate() {
        // The registration lets onNamedBundle restart the planner once the package reports a
        // usable version; until then the agent is hidden.
        getDispatcher().registerTypeListener("WeatherUpdateCatcher", this, new Handler());
        setPriority(SpeechPriority.INVISIBLE);
    }

    /**
     * 現在時刻がイブニングタイムかどうか判定する
     *
     * @return true:イブニングタイム / false:イブニングタイムではない
     */
    private boolean isEveningTime() {
        // Outside partial mode evening never counts, so onListUpdated then requests MIDDLE.
        if(!isPartialOn()) {
            return false;
        }

        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // The window covers 18:00 through 20:59; for example, 20:45 gives true and 21:00 gives
        // false.
        if (hour >= 18 && hour <= 20) {
            return true;
        }

        return false;
    }

    /**
     * アプリを有効にできる状態かチェックする
     *
     * @return true - アプリを有効化できる
     * @return false - アプリを有効化できない
     */
    private boolean isWeatherAppEnabled() {
        PackageManager packageManager = getAppContext().getPackageManager();
        int version = 0;
        boolean enable = false;
        try {
            // A package that is not installed throws on lookup; the catch below turns that into
            // "not enabled".
            PackageInfo info = packageManager.getPackageInfo("jp.co.yahoo.android.weather.keyguardwidget", 0);
            version = info.versionCode;
            int setting = packageManager.getApplicationEnabledSetting(info.packageName);
            // Only the DEFAULT enabled state passes, so an explicitly set enabled state also
            // yields false here.
            enable = (PackageManager.COMPONENT_ENABLED_STATE_DEFAULT == setting);
        } catch (Exception e) {
            DebugLog.debugLog("WeatherPlanner", "Exception:" + e.toString());
            return false;
        }

        DebugLog.debugLog("WeatherPlanner", "versionCode:" + version + " enable:" + enable);
        // Both conditions are required; for example, version 13 in the default state returns
        // false, as does version 20 in any other state.
        return ((14 <= version) && enable);
    }

    private void onCharacterUpdated(String key) {
        DebugLog.debugLog("WeatherPlanner", "onParameterChanged character update complete");
        // Called back from the character download requested in onText; the reload uses LOW with
        // weight 50, which takes effect only if it does not lower the current priority.
        updateWeatherDefault(SpeechPriority.LOW);
    }

    private void refreshForHour(int hour) {
        // Before 18:00 nothing changes, neither priority nor alarm.
        if (hour >= 18) {
            if (weatherData != null) {
                setPriorityWithValue(SpeechPriority.MIDDLE, 25);
            }
            if (alarmReceiver != null) {
                alarmReceiver.scheduleAlarm();
            }
        }
    }

    /**
     * スクリーンオンの監視を開始する
     */
    private void scheduleScreenOnUpdate() {
        if (!isPartialOn()) {
            return;
        }
        // The receiver is registered only in daytime as judged by HabitExplorer, before 18:00, and
        // when none exists yet, so repeated onStart calls do not stack receivers.
        if (HabitExplorer.isDaytime(System.currentTimeMillis())) {
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            if ((hour < 18) && (screenOnReceiver == null)) {
                screenOnReceiver = new ScreenOnReceiver();
                screenOnReceiver.register();
            }
        }
    }
    /**
     * 天気タグの受信を開始する
     */
    private void startWeather() {
        if(isPartialOn()) {
            // In partial mode, registration is limited to the "Weather" and "Activate" types;
            // otherwise the general registration is used.
            getDispatcher().registerListenerTypes(Arrays.asList("Weather", "Activate"), this, new Handler());
        } else {
            getDispatcher().registerListener(this, new Handler());
        }
        
        if (DeviceCapabilities.isAvailable()) {
            getDispatcher().registerTypeListener("WeatherUpdateCatcher", this, new Handler());
        }

        // Sends the character download request before the first load; its callback later reloads
        // through onCharacterUpdated.
        onText("character");
        updateWeatherData(SpeechPriority.MIDDLE, 25);
        // A fresh alarm receiver is made on each start; callers run stopWeather first so the
        // previous one is unregistered and dropped.
        alarmReceiver = new WeatherAlarmReceiver();
        alarmReceiver.registerReceivers();
        alarmReceiver.scheduleAlarm();
        scheduleScreenOnUpdate();
        isActive = true;
        broadcastWidgetUpdate();
    }

    /**
     * Cancels the alarm and unregisters before clearing the field; the null check lets this run
     * safely before any start, as onResume does.
     */
    private void stopWeather() {
        if (alarmReceiver != null) {
            alarmReceiver.cancelAlarm();
            alarmReceiver.unregisterReceivers();
            alarmReceiver = null;
        }
        getDispatcher().unregisterListener(this);
        if (DeviceCapabilities.isAvailable()) {
            getDispatcher().unregisterTypeListener("WeatherUpdateCatcher", this);
        }
        isActive = false;
        broadcastWidgetUpdate();
    }

    private void stopScreenOnUpdate() {
        // Outside partial mode no screen-on receiver is ever created, so there is nothing to
        // remove.
        if (!isPartialOn()) {
            return;
        }
        if (screenOnReceiver != null) {
            screenOnReceiver.unregister();
            screenOnReceiver = null;
        }
    }

    private void broadcastWidgetUpdate() {
        DebugLog.debugLog("WeatherPlanner", "updateEmopaWidget");
        Intent intent = new Intent("jp.co.welrirel.android.emopar.planner.weather.ACTION_WEATHERPLANNER_UPDATE");
        LocalBroadcastManager.getInstance(getAppContext()).sendBroadcast(intent);
    }

    private void updateWeatherDefault(SpeechPriority priority) {
        updateWeatherData(priority, 50);
    }

    private void updateWeatherData(SpeechPriority priority, int weight) {
        // While speaking, the request is only recorded; onFinish replays it once with the last
        // priority and weight.
        if (isSpeaking) {
            DebugLog.debugLog("WeatherPlanner", "Skip update in speaking");
            hasPendingUpdate = true;
            pendingPriority = priority;
            pendingWeight = weight;
            return;
        }
        int amPm = 0;
        Calendar weatherDate = Calendar.getInstance();
        // From 18:00 the next day's forecast is wanted: amPm becomes 1 and the date moves forward
        // a day; for example, 19:30 on the 5th yields midnight of the 6th as the stored timestamp.
        if (weatherDate.get(Calendar.HOUR_OF_DAY) >= 18) {
            amPm = 1;
            weatherDate.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Truncating to local midnight makes the timestamp identify the forecast day rather than
        // the time of loading.
        weatherDate.set(Calendar.HOUR_OF_DAY, 0);
        weatherDate.set(Calendar.MINUTE, 0);
        weatherDate.set(Calendar.SECOND, 0);
        weatherDate.set(Calendar.MILLISECOND, 0);

        String character = getPreferenceStore().getString("character");
        weatherData = WeatherDao.getDailyWeather(getAppContext(), amPm, null, character);

        AppPreferences pref = AppPreferences.getInstance();
        // The result is stored even when it is null, so readers of this key see that no forecast
        // is available.
        pref.put("WeatherDataKey", weatherData);
        pref.putLong("WeatherDataTimestampKey", weatherDate.getTimeInMillis());

        boolean ds = (weatherData != null);
        DebugLog.debugLog("WeatherPlanner", "updateWeatherData() diff day: " + amPm + ", character: " + character + ", return " + ds);
        if (ds) {
            // The priority is applied only when the current value is not greater than the
            // requested one, so a request with a lower value keeps the current priority and
            // weight.
            if (getPriority().getValue() <= priority.getValue()) {
                DebugLog.debugLog("WeatherPlanner", "Weather priority to " + priority);
                setPriorityWithValue(priority, weight);
            }
            broadcastWidgetUpdate();
        } else {
            DebugLog.debugLog("WeatherPlanner", "Weather priority to INVISIBLE");
            // With no forecast the agent is hidden whatever its current priority.
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onIndexedFlag(int id, boolean value) {
        // Only flag id 1 is handled: true re-evaluates by the current hour, and false drops to LOW
        // when a forecast exists; both re-arm the alarm.
        if (id == 1) {
            if (value) {
                refreshForHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
            } else {
                if (weatherData != null) {
                    setPriority(SpeechPriority.LOW);
                }
                if (alarmReceiver != null) {
                    alarmReceiver.scheduleAlarm();
                }
            }
        }
    }

    /**
     * 天気データ変化通知を受け取る
     */
    @Override
    public void onListUpdated(List names, long version) {
        DebugLog.debugLog("WeatherPlanner", "onWeatherChange()");
        // An evening list change in partial mode asks for HIGH, any other asks for MIDDLE, both
        // with weight 25.
        updateWeatherData(isEveningTime() ? SpeechPriority.HIGH
                : SpeechPriority.MIDDLE, 25);
        if (alarmReceiver != null) {
            alarmReceiver.scheduleAlarm();
        }
    }

    @Override
    public void onStart() {
        // This is the same gate as in onResume; when it holds, the planner keeps waiting for a
        // package update instead of raising priority.
        if (DeviceCapabilities.isAvailable() && !isWeatherAppEnabled()) {
            waitForWeatherUpdate();
        } else {
            if (weatherData != null) {
                setPriorityWithValue(SpeechPriority.MIDDLE, 25);
            }
            if (alarmReceiver != null) {
                alarmReceiver.scheduleAlarm();
            }
            scheduleScreenOnUpdate();
        }
    }

    public boolean isActive() {
        return isActive;
    }

    @Override
    public String getAgentName() {
        return "Weather";
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DeviceCapabilities.isAvailable() && !isWeatherAppEnabled()) {
            waitForWeatherUpdate();
            isActive = false;
        } else {
            // Stopping first releases the listeners and alarm receiver from an earlier resume
            // before startWeather registers new ones.
            stopWeather();
            startWeather();
        }
    }

    @Override
    public void onReset() {
        stopWeather();
        super.onReset();
    }

    @Override
    public void onCancel() {
        // Only the screen-on watch is dropped; the alarms and listeners stay in place.
        stopScreenOnUpdate();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        isSpeaking = false;
        // isSpeaking is already false, so the replayed call loads the data instead of deferring
        // again.
        if (hasPendingUpdate) {
            DebugLog.debugLog("WeatherPlanner", "onNotifyFinishSpeak() execute pending update.");
            hasPendingUpdate = false;
            updateWeatherData(pendingPriority, pendingWeight);
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void notifySpeakCandidate() {
        super.notifySpeakCandidate();
        DebugLog.debugLog("WeatherPlanner", "onNotifySpeakCandidate");
        isSpeaking = true;
    }

    @Override
    public void onText(String key) {
        super.onText(key);
        // Other keys only reach the superclass.
        if("character".equals(key)) {
            Bundle bundle = new Bundle();
            bundle.putString("ActiveCharacter", getPreferenceStore().getString("character"));
            bundle.putBoolean("DownloadAsync", true);
            // A single KeyListener travels in the bundle so the download can call back into
            // onCharacterUpdated when it completes.
            bundle.putSerializable("ListenerToNotify", new KeyListener[]{(name) -> onCharacterUpdated(name)});
            bundle.putBoolean("IsPartialMode", isPartialOn());
            getDispatcher().sendEvent("Weather",
                    "WeatherPlanner",
                    bundle);
        }
    }

    @Override
    public void onMessage(OutputType message) {
        // After a message, the agent drops to LOW if a forecast exists and is hidden otherwise; no
        // reload happens.
        if(weatherData != null) {
            setPriority(SpeechPriority.LOW);
        } else {
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    /**
     * 天気アプリのバージョンコード更新の受信
     */
    @Override
    public void onNamedBundle(String typeId, Bundle bundle) {
        if(DeviceCapabilities.isAvailable() && typeId.equals("WeatherUpdateCatcher")) {
            // A bundle without the key reads 0, which fails the version-14 threshold and keeps the
            // planner waiting.
            int versionCode = bundle.getInt("data_key_weather_version_code", 0);

            // The planner stops before either branch, so a running planner is torn down before it
            // restarts or waits.
            stopWeather();
            if (14 <= versionCode) {
                startWeather();
            } else {
                setPriority(SpeechPriority.INVISIBLE);
                waitForWeatherUpdate();
            }
        }
    }

    /**
     * A one-shot receiver for the local screen-on broadcast, used in partial mode during daytime
     * before 18:00.
     */
    private class ScreenOnReceiver extends BroadcastReceiver {
        public void register() {
            LocalBroadcastManager.getInstance(getAppContext())
                    .registerReceiver(this, new IntentFilter("jp.co.welrirel.android.emopa.action.local.SCREEN_ON"));
        }

        public void unregister() {
            LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isPartialOn()) {
                if (weatherData != null) {
                    setPriority(SpeechPriority.HIGH);
                }
                if (alarmReceiver != null) {
                    alarmReceiver.scheduleAlarm();
                }
            }
            // Unregisters after the first delivery; the field is cleared only if it still points
            // at this receiver, so a newer receiver is not dropped.
            unregister();
            if (screenOnReceiver == this) {
                screenOnReceiver = null;
            }
        }
    }

    /**
     * Re-arms a single AlarmManager alarm for the next 12:00 or 18:00 and reloads or raises
     * priority when it fires or when the time or timezone changes.
     */
    class WeatherAlarmReceiver extends BroadcastReceiver {
        /**
         * Field initialisers run when the receiver is built, using the planner's application
         * context.
         */
        private Context context = getAppContext();
        private AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        /**
         * Holds the currently armed alarm so cancelAlarm can cancel it; null when none is armed.
         */
        private PendingIntent pendingAlarm = null;

        private Calendar computeNextAlarm(long whenMs) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(whenMs);
            int hour = now.get(Calendar.HOUR_OF_DAY);

            // Before noon the alarm targets 12:00 today, from 12 to 17 it targets 18:00 today, and
            // later it targets 12:00 tomorrow; for example, 14:10 gives 18:00 and 22:00 gives noon
            // the next day.
            if (hour >= 0 && hour < 12) {
                now.set(Calendar.HOUR_OF_DAY, 12);
            } else if (hour >= 12 && hour < 18) {
                now.set(Calendar.HOUR_OF_DAY, 18);
            } else {
                now.add(Calendar.DAY_OF_YEAR, 1);
                now.set(Calendar.HOUR_OF_DAY, 12);
            }
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);

            return now;
        }

        public void cancelAlarm() {
            if (pendingAlarm == null) {
                return;
            }
            alarmManager.cancel(pendingAlarm);
            pendingAlarm = null;
        }

        public void registerReceivers() {
            IntentFilter filterNoon = new IntentFilter("jp.co.welrirel.android.emopar.brain.planner.weather.ACTION_ALARM_NOON");
            // The noon and evening actions come from AlarmManager as context broadcasts, while
            // time and timezone changes arrive through LocalBroadcastManager; unregisterReceivers
            // must undo both kinds of registration.
            context.registerReceiver(this, filterNoon, Context.RECEIVER_EXPORTED);
            IntentFilter filterEvening = new IntentFilter("jp.co.welrirel.android.emopar.brain.planner.weather.ACTION_ALARM_EVENING");
            context.registerReceiver(this, filterEvening, Context.RECEIVER_EXPORTED);

            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIMEZONE_CHANGED");
            filter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        public void scheduleAlarm() {
            // Cancelling first keeps a single armed alarm, since the field holds only one
            // PendingIntent.
            cancelAlarm();
            Calendar nextAlarm =  computeNextAlarm(System.currentTimeMillis());
            if(nextAlarm.getTimeInMillis() > 0) {
                // The target hour selects the action; the two PendingIntents share request code 0
                // but differ by action, so they are distinct.
                if (nextAlarm.get(Calendar.HOUR_OF_DAY) == 12) {
                    pendingAlarm = PendingIntent.getBroadcast(context, 0,
                            new Intent("jp.co.welrirel.android.emopar.brain.planner.weather.ACTION_ALARM_NOON"), PendingIntent.FLAG_IMMUTABLE);
                } else {
                    pendingAlarm = PendingIntent.getBroadcast(context, 0,
                            new Intent("jp.co.welrirel.android.emopar.brain.planner.weather.ACTION_ALARM_EVENING"), PendingIntent.FLAG_IMMUTABLE);
                }
                // RTC alarms do not wake the device, so delivery happens when it is next awake.
                alarmManager.set(AlarmManager.RTC,
                        nextAlarm.getTimeInMillis(),
                        pendingAlarm);
            }
        }

        public void unregisterReceivers() {
            cancelAlarm();
            context.unregisterReceiver(this);
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog("WeatherPlanner",
                    "onReceive(" + intent.getAction() + ")");

            // Noon only raises to LOW if a forecast exists, evening reloads at MIDDLE with weight
            // 25, and any other action (a time or timezone change) reloads at LOW with weight 50.
            if ("jp.co.welrirel.android.emopar.brain.planner.weather.ACTION_ALARM_NOON".equals(intent.getAction())) {
                if(weatherData != null) {
                    setPriority(SpeechPriority.LOW);
                }
            } else if ("jp.co.welrirel.android.emopar.brain.planner.weather.ACTION_ALARM_EVENING".equals(intent.getAction())) {
                updateWeatherData(SpeechPriority.MIDDLE, 25);
            } else {
                updateWeatherDefault(SpeechPriority.LOW);
            }
            // The alarm is re-armed after every delivery, which keeps the chain of 12:00 and 18:00
            // alarms going.
            scheduleAlarm();
        }
    }
}
