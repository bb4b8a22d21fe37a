/*
 * Selects an advertisement from AdvertisementDao for the device model and the current character.
 * It shows the ad either as a notification (type 0) or by raising this agent's priority to HIGH
 * (type 1), and hides it when none matches or its display count is used up. refreshAdvertisement
 * runs on resume, on each "OfflineData" bundle and on each alarm broadcast with its action, and it
 * schedules the next alarm. Remaining showings are kept per ad in a private SharedPreferences
 * file. onResume must run first, since it creates the notifier and the alarm receiver that the
 * other methods use.
 */
package jp.co.welrirel.android.emopar.brain.planner.advertisement;

import app.model.AbstractSpeechAgent;
import app.model.NotificationHelper;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.AdvertisementDao;

import app.environment.listener.NamedBundleListener;

import app.util.DebugLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.data.AdvertisementContent;
import jp.co.welrirel.android.systemwrapper.SystemPropertyReader;

/**
 * <p>広告プランナークラス.</p>
 */
public class AdvertisementPlanner extends AbstractSpeechAgent implements NamedBundleListener {
    /** アラームインターバルサイクル. */
    private long intervalMillis = -1;
    /** インターバルの終了時. */
    private long endTime = -1;
    /** アラームレシーバー. */
    private AlarmReceiver alarmReceiver;
    /** 広告データ. */
    private AdvertisementContent currentContent;
    /** 通知ヘルパー. */
    private NotificationHelper notifier;

    /** 広告データキー. */
    private final String contentKey = "AdvertisementContent";
    /** 表示回数キー. */
    private final String limitKey = "limit";

    /**
     * Read once when the planner is constructed and passed to every DAO lookup.
     */
    private String deviceModel = SystemPropertyReader.getString("ro.product.device");

    private boolean isOverLimit(AdvertisementContent adContent) {
        String state;
        if(adContent.getType() == 1) {
            // Character
            state = adContent.getDisplayContent();
        } else {
            // Notification
            state = adContent.getNotificationContent();
        }
        // An ad's stored identity is its type plus the text shown for that type, e.g. type 1 with
        // text T gives "type_1_content_T", so two ads with the same type and text share one count.
        state = "type_" + adContent.getType() + "_content_" + state;

        SharedPreferences sharedPreferences = getAppContext()
                .getSharedPreferences("jp.co.welrirel.android.emopar.brain.planner.advertisement", Context.MODE_PRIVATE);
        String shownState = sharedPreferences.getString(contentKey, "");
        // Only the ad last stored can be over its limit: a stored count of 0 or less returns true,
        // while any other ad returns false until saveShown records it.
        if (shownState.equals(state)) {
            int limit = sharedPreferences.getInt(limitKey, 0);
            if (limit <= 0) {
                DebugLog.debugLog("AdvertisementPlanner", "isOverLimit : over");
                return true;
            }
            DebugLog.debugLog("AdvertisementPlanner", "isOverLimit : under");
            return false;
        }
        DebugLog.debugLog("AdvertisementPlanner", "isOverLimit : new data");
        return false;
    }
    private void saveShown(AdvertisementContent adContent) {
        if (adContent == null) {
            return;
        }
        String state;
        if(adContent.getType() == 1) {
            // Character
            state = adContent.getDisplayContent();
        } else {
            // Notification
            state = adContent.getNotificationContent();
        }
        state = "type_" + adContent.getType() + "_content_" + state;
        int limit = adContent.getLimit();

        // SharedPreferences
        SharedPreferences sharedPreferences = getAppContext()
                .getSharedPreferences("jp.co.welrirel.android.emopar.brain.planner.advertisement", Context.MODE_PRIVATE);
        String shownState = sharedPreferences.getString(contentKey, "");
        // An ad already stored keeps its remaining count: with a limit of 5 counted down to 2,
        // calling again leaves 2 rather than restoring 5.
        if (shownState.equals(state)) {
            return ;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(contentKey, state);
        editor.putInt(limitKey, limit);
        editor.apply();
    }
    private void decrementLimit(AdvertisementContent adContent) {
        if (adContent == null) {
            return;
        }

        String state;
        if(adContent.getType() == 1) {
            // Character
            state = adContent.getDisplayContent();
        } else {
            // Notification
            state = adContent.getNotificationContent();
        }
        state = "type_" + adContent.getType() + "_content_" + state;

        // SharedPreferences
        SharedPreferences sharedPreferences = getAppContext()
                .getSharedPreferences("jp.co.welrirel.android.emopar.brain.planner.advertisement", Context.MODE_PRIVATE);

        String shownState = sharedPreferences.getString(contentKey, "");
        int limit = sharedPreferences.getInt(limitKey, 0);
        // Only the stored ad is counted down, and never below zero: 1 becomes 0 and 0 stays 0.
        if (shownState.equals(state)) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(limitKey, Math.max(0, limit-1));
            editor.apply();
        }
    }

    /**
     * アラーム.
     */
    class AlarmReceiver extends BroadcastReceiver {
        private Context context;
        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;

        /**
         * コンストラクタ.
         */
        AlarmReceiver(Context context) {
            this.context = context;
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            pendingIntent = null;
        }

        public void register() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("jp.co.welrirel.android.emopar.planner.greeting.ACTION_ADVERTISEMENT_ALARM_START");
            // RECEIVER_NOT_EXPORTED stops the receiver from getting this action from other apps.
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        public void unregister() {
            this.cancelAlarm();
            context.unregisterReceiver(this);
        }

        public void cancelAlarm() {
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent = null;
            }
        }

        public void scheduleAlarm(long nextTime) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Cancelling first keeps at most one alarm pending from this receiver; a time that is
            // not after now cancels without rescheduling.
            this.cancelAlarm();
            if (currentTime < nextTime) {
                Intent intent = new Intent("jp.co.welrirel.android.emopar.planner.greeting.ACTION_ADVERTISEMENT_ALARM_START");
                pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                // RTC alarms do not wake the device; the broadcast arrives when the device is next
                // awake.
                alarmManager.set(AlarmManager.RTC, nextTime, pendingIntent);
                if (DebugLog.isEnabled()) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
                    DebugLog.debugLog("AdvertisementPlanner", "setNextAlarm:" + sdf.format(new Date(nextTime)));
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("jp.co.welrirel.android.emopar.planner.greeting.ACTION_ADVERTISEMENT_ALARM_START".equals(intent.getAction())) {
                refreshAdvertisement(Calendar.getInstance().getTimeInMillis());
            }
        }
    }

    public void refreshAdvertisement(long currentTime) {
        String character = getPreferenceStore().getString("character");
        currentContent = AdvertisementDao.getAdvertisement(getAppContext(), deviceModel, character, currentTime);

        // Both hiding branches clear the alarm, the priority, the notification and the timing;
        // with endTime at -1, onMessage schedules nothing until a later refresh finds an ad it can
        // show.
        if (currentContent == null) {
            alarmReceiver.cancelAlarm();
            setPriority(SpeechPriority.INVISIBLE);
            notifier.cancelNotification(getAgentName());
            intervalMillis = -1;
            endTime = -1;
            DebugLog.debugLog("AdvertisementPlanner", "AdvertisementContent null");
            return;
        } else if (isOverLimit(currentContent)) {
            alarmReceiver.cancelAlarm();
            setPriority(SpeechPriority.INVISIBLE);
            notifier.cancelNotification(getAgentName());
            intervalMillis = -1;
            endTime = -1;
            DebugLog.debugLog("AdvertisementPlanner", "isOverLimit over");
            return;
        }

        /** データをパースして表示 */
        if (currentContent.getType() == 0) {
            /** 通知 */
            setPriority(SpeechPriority.INVISIBLE);

            Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse(currentContent.getUrl()));
            url.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            notifier.showNotification(getAgentName(), url, "エモパーからのお知らせ",
                    currentContent.getNotificationContent(), currentContent.getNotificationIcon(),
                    getPreferenceStore().getInt("ParamNotificationDrawableId", -1));
            intervalMillis = currentContent.getInterval();
            // The ad is stored first, so this showing is counted even when it is new.
            saveShown(currentContent);
            decrementLimit(currentContent);
            DebugLog.debugLog("AdvertisementPlanner", "AdvertisementContent TYPE_NOTIFICATION");
        } else if (currentContent.getType() == 1) {
            /** ひとこと */
            setPriorityWithValue(SpeechPriority.HIGH, 25);
            // A character ad is not counted here; its count drops in onMessage, after the agent
            // has output.
            intervalMillis = currentContent.getInterval();
            DebugLog.debugLog("AdvertisementPlanner", "AdvertisementContent TYPE_CHARACTER");
        }

        /** アラーム登録 */
        endTime = currentContent.getEndTime();
        // The next refresh is at now plus the interval, clipped to the end time. With now 1000,
        // interval 600 and end 1300 the result is 1300, while with end 900 the result is before
        // now and the else branch hides the ad. A type other than 0 or 1 keeps the previous
        // interval, and if that is -1 the result is also before now.
        long nextTime = Math.min(currentTime + intervalMillis, endTime);
        if (currentTime <= nextTime) {
            alarmReceiver.scheduleAlarm(nextTime);
            // For a new character ad this stores it with its full limit; a notification ad was
            // already stored above, so here this call changes nothing.
            saveShown(currentContent);
            DebugLog.debugLog("AdvertisementPlanner", "setNextAlarm nextTime");
        } else {
            alarmReceiver.cancelAlarm();
            setPriority(SpeechPriority.INVISIBLE);
            notifier.cancelNotification(getAgentName());
            intervalMillis = -1;
            DebugLog.debugLog("AdvertisementPlanner", "endtime:" + nextTime);
        }
    }

    @Override
    public String getAgentName() {
        return "Advertisement";
    }

    @Override
    public void onResume() {
        super.onResume();
        /** データ登録 */
        getDispatcher().registerTypeListener("OfflineData", this, new Handler());

        // Created on every resume, before the first refresh needs it.
        notifier = new NotificationHelper(getAppContext());
        /** アラーム登録 */
        alarmReceiver = new AlarmReceiver(getAppContext());
        alarmReceiver.register();
        refreshAdvertisement(Calendar.getInstance().getTimeInMillis());
    }

    @Override
    public void onReset() {
        /** データ登録解除 */
        getDispatcher().unregisterListener(this);
        notifier.cancelNotification(getAgentName());
        /** アラーム解除 */
        alarmReceiver.unregister();
        // With the receiver set to null, refreshAdvertisement and onMessage need a following
        // onResume before they run again.
        alarmReceiver = null;
        super.onReset();
    }

    @Override
    public void onMessage(OutputType type) {
        super.onMessage(type);
        // 次期アラーム登録
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // Unlike refresh, the time is not clipped to the end time: with now 1000, interval 600 and
        // end 1500, 1600 is not before 1500, so no further alarm is set. An endTime of -1 from a
        // hidden ad also blocks scheduling.
        long nextTime = currentTime + intervalMillis;
        if (0 < endTime && nextTime < endTime) {
            alarmReceiver.scheduleAlarm(nextTime);
        }
        // The ad is hidden after each output until the next alarm's refresh raises it again; the
        // stored count then drops by one, or nothing happens when currentContent is null.
        setPriority(SpeechPriority.INVISIBLE);
        decrementLimit(currentContent);
    }

    @Override
    public void onNamedBundle(String name, Bundle value) {
        DebugLog.debugLog("AdvertisementPlanner", "onOfflineDataChange start");
        // The name and the bundle are ignored; any delivered bundle re-reads the advertisement.
        refreshAdvertisement(Calendar.getInstance().getTimeInMillis());
    }
}
