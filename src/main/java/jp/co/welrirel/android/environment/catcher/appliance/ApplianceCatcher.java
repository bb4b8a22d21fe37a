/*
 * Turns home-appliance push messages into stored records and catcher events, and manages the
 * trigger that sends the user's habit reports back out. onCatcherStart registers the broadcast
 * receiver for the messaging service's action, creates the Handler that all receipt work is posted
 * to, and starts an ApplianceTrigger; onCatcherStop undoes all three. storeEvent checks and saves
 * each broadcast's JSON, and dispatchEvent fires under the type name only when storeEvent returns
 * both behavior and category. onCommand forwards a "HabitEvent" string to the trigger while one
 * exists.
 */
package jp.co.welrirel.android.environment.catcher.appliance;

import app.db.ApplianceStore;
import app.device2.Logger2;
import app.util.DateUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welrirel.android.environment.EnvFirebaseMessagingService;
import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.Appliance;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家電からの通知を記録する
 *
 */
public class ApplianceCatcher extends AbstractCatcher {
    /**
     * Used as the type tag passed to dispatchEvent for every accepted notification.
     */
    public static String getTypeName() {
        return "Appliance";
    }

    private static final List notifyTypes = new ArrayList() { { add("notify"); }};
    private static final List activeTypes = new ArrayList() { { add("speak"); add("display"); add("card"); add("sensor"); } };

    /**
     * Created in onCatcherStart and set to null in onCatcherStop; the receiver posts every
     * broadcast to it.
     */
    private Handler handler;
    /**
     * Non-null only between onCatcherStart and onCatcherStop, and onCommand drops events while it
     * is null.
     */
    private ApplianceTrigger trigger;

    /**
     * 内部コールバックを受け取ったときに通知を処理する
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        /**
         * 通知を処理する
         */
        private void handle(Intent intent) {
            // The payload arrives as a JSON string in this extra; if it does not parse, the
            // JSONException branch below only logs, and nothing is stored or dispatched.
            String contents = intent.getStringExtra("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_CONTENTS");
            Logger2.debug("ApplianceCatcher", "onReceive: " + contents);

            try {
                JSONObject json = new JSONObject(contents);
                EventInfo eventInfo = storeEvent(getContext(),json);

                // storeEvent returns null for any rejected or malformed message, so no event is
                // dispatched for it.
                if (eventInfo == null) {
                    return;
                }

                String behavior = eventInfo.behavior;
                String category = eventInfo.category;

                if (behavior ==null || category == null) {
                    return;
                }

                Bundle bundle = new Bundle();
                bundle.putString("behavior", behavior);
                bundle.putString("category", category);
                // Listeners receive only behavior and category; the data object stays in the
                // store.
                dispatchEvent(getTypeName(), bundle);

            } catch (JSONException e) {
                Logger2.error("ApplianceCatcher","can not make JSONObject");
            }
        }

        // Work is posted to the Handler created in onCatcherStart, so the JSON parsing and the database
        // writes run on that Handler's thread, not inside onReceive.
        @Override
        public void onReceive(Context context, Intent intent) {
            /**
             * Handler経由で処理する
             */
            handler.post(
                    () -> handle(intent)
            );

        } //end onReceive

    }; // end receiver

    /**
     * 通知を処理してDBに登録する。
     *
     * @return DB登録した情報をEventInfoとして返す
     */
    private EventInfo storeEvent(Context context,JSONObject json) {
        // JSON形式の確認
        try {
            // All three keys are required; a message missing any of them is dropped before
            // anything is written.
            if (!json.has("behavior") || !json.has("category") || !json.has("created_at")) {
                return null;
            }
            String behavior = json.getString("behavior");  // e.g. "speak"

            /**
             * behavior チェック(承認された以外は無効)
             */
            if (!Arrays.asList(Appliance.behaviorList).contains(behavior)) {
                return null;
            }

            String category = json.getString("category");
            if (category == null) {
                return null;
            }
            // A created_at that DateUtils.parseTime turns into 0 counts as unreadable and rejects
            // the message.
            long createdAt = DateUtils.parseTime(json.getString("created_at"));
            if (createdAt == 0) {
                return null;
            }
            /**
             * 有効期限チェック
             */
            long expire;
            // expire が指定されていない場合もしくは有効期限値が異常の場合は既定の有効期間を使う
            if (!json.has("expire")) {
                // With no expire, the record lives ApplianceStore.oneHourMillis past created_at;
                // an expire that parses to 0 falls back to the same default.
                expire = createdAt + ApplianceStore.oneHourMillis;
            }
            else {
                expire = DateUtils.parseTime(json.getString("expire"));
                if (expire == 0) {
                    expire = createdAt + ApplianceStore.oneHourMillis;
                }
            }

            // data must be present and be a JSON object; a missing key drops the message here, and
            // a non-object value throws into the catch below.
            if(!json.has("data")) {
                return null;
            }
            JSONObject data = json.getJSONObject("data");

            // The second save below reuses the same category, times and data, so one kitchen speak
            // produces two stored records.
            ApplianceStore.saveAppliance(context,behavior,category,createdAt,expire,data);
            // 台所のspeakはcardとしても登録する
            if (behavior.equals("speak") && category.equals("kitchen")) {
                ApplianceStore.saveAppliance(context,"card",category,createdAt,expire,data);
            }

            EventInfo eventInfo = new EventInfo();
            eventInfo.behavior = behavior;
            eventInfo.category = category;
            return eventInfo;

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 内部IntentFilterごとにreceiverを登録する
     */
    @Override
    public int onCatcherStart() {
        // Subscribes the receiver to the messaging service's action; onCatcherStop removes the
        // same receiver.
        EnvFirebaseMessagingService.registerReceiver(getContext(),receiver,
                                            "jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_RECEIVED_MSG_COCORO_HOME");
        // The no-argument Handler binds to the calling thread's Looper, so onCatcherStart must run on a
        // thread that has one.
        handler = new Handler();
        // Guarded so that a second onCatcherStart without onCatcherStop does not start another trigger.
        if (trigger == null) {
            trigger = new ApplianceTrigger(getContext(), getSensor());
            trigger.start();
        }
        return 0;
    }

    @Override
    public int onCatcherStop() {

        EnvFirebaseMessagingService.unregisterReceiver(getContext(),receiver);

        handler = null;

        /**
         * トリガー停止
         */
        if (trigger != null) {
            trigger.stop();
            trigger = null;
        }

        return 0;
    }

    /**
     * Catcherに外部からイベントを送信する。
     */
    @Override
    public int onCommand(String tag, Bundle bundle) {
        // The event is forwarded only while a trigger exists, that is, between onCatcherStart and
        // onCatcherStop.
        String event = bundle.getString("HabitEvent");
        Logger2.debug("ApplianceCatcher", "setParameters() tag=" + tag + ", event=" + event);
        /**
         * トリガー送信
         */
        if (event != null && trigger != null) {
            trigger.sendTriggerEvent(event);
        }

        return 0;
    }

    /**
     * 受信したJSONを処理するために必要な情報(家電からの通知)
     */
    private static class EventInfo {
        private String behavior;
        private String category;
    }

}
