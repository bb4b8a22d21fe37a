/*
 * Receives Firebase Cloud Messaging pushes and checks that each one belongs to the expected
 * environment. Accepted payloads and FCM tokens are re-broadcast inside the app through
 * LocalBroadcastManager. currentEnvironment sets the topic prefix, which is used both for
 * rail-line subscriptions and for checking the sender of rail messages. defaultEnvironment and
 * msid gate home messages. SubscriptionUpdater keeps topic subscriptions in step with the rescue
 * codes stored in the database; snapshotRescueCodes must run before updateSubscriptionsAsync,
 * because the snapshot takes a lock that the update releases.
 */
package jp.co.welrirel.android.environment;

import app.db.RailRouteDao;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.download3.ContentsCallback;

import app.download3.RailInfoDownloadTask;

import app.device2.Logger2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EnvFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "EnvFbMsgSv";

    // 環境定義
    public enum Environment2 {
        PRODUCTION("商用", "product"),
        STAGING("検証", "staging"),
        DEVELOP("開発", "develop");

        private String displayName;
        private String code;
        Environment2(String displayName, String code) {
            this.displayName = displayName;
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public String toString() {
            return this.displayName;
        }
    };

    /**
     * Receivers of ACTION_FCM_TOKEN read EXTRA_FCM_TOKEN. Receivers of the two message actions
     * read EXTRA_TIMESTAMP and EXTRA_CONTENTS.
     */
    public static final String EXTRA_FCM_TOKEN = "jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_FCM_TOKEN";
    public static final String EXTRA_TIMESTAMP = "jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_TIMESTAMP";
    public static final String EXTRA_CONTENTS = "jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_CONTENTS";
    public final static String ACTION_FCM_TOKEN = "jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_FCM_TOKEN";

    // RIC-Railway 通知
    public final static String ACTION_RECEIVED_RIC_RAILWAY = "jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_RECEIVED_RIC_RAILWAY";

    // Cocoro Home 通知
    public final static String ACTION_RECEIVED_MSG_COCORO_HOME = "jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_RECEIVED_MSG_COCORO_HOME";

    // 開発・仕様確認用の環境
    private static Environment2 defaultEnvironment = Environment2.PRODUCTION;
    /**
     * getTopicPrefix reads this field. Changing it after subscribing leaves earlier topics under
     * the old prefix: rail messages on those topics then fail the sender check, and
     * unsubscribeRailline targets the new prefix instead.
     */
    private static Environment2 currentEnvironment = Environment2.PRODUCTION;
    public static Environment2 getCurrentEnvironment() {
        return currentEnvironment;
    }
    /**
     * Sets only the env value that home messages must carry. It does not change the topic prefix.
     */
    public static void setDefaultEnvironment(Environment2 env) {
        defaultEnvironment = env;
    }
    public static void setCurrentEnvironment(Environment2 env) {
        currentEnvironment = env;
    }
    /**
     * Stays null until setMsid is called, and while it is null or empty every home message is
     * dropped.
     */
    private static String msid = null;
    public static void setMsid(String msid) {
        EnvFirebaseMessagingService.msid = msid;
    }

    /**
     * Parses text of the form yyyy-MM-dd'T'HH:mm:ss'Z' as UTC. Because a ParsePosition is used, a
     * mismatch returns null instead of throwing.
     */
    private static Date parseTimestamp(String s) {
        ParsePosition pp = new ParsePosition(0);
        SimpleDateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
        iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso8601.parse(s, pp);
    }

    /**
     * STAGING maps to s_, DEVELOP to d_, and PRODUCTION or any other value to p_.
     */
    private static String getTopicPrefix() {
        switch (currentEnvironment) {
            case STAGING:
                return "s_";
            case DEVELOP:
                return "d_";
            case PRODUCTION:
            default:
                return "p_";
        }
    }

    private static String topicName(String ricRailline) {
        return getTopicPrefix() + "railline_" + ricRailline;
    }

    /**
     * The Task returned by subscribeToTopic is not observed, so this returns before the
     * subscription completes and its outcome is not logged.
     */
    private static void subscribeTopic(String topicName) {
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        if (fm == null) {
            Logger2.error(TAG, "failed to get FirebaseMessaging instance");
            return;
        }
        final String WillSubscribeTopic = topicName;
        Logger2.verbose(TAG, "subscribe " + WillSubscribeTopic);
        fm.subscribeToTopic(WillSubscribeTopic);
    }

    public static void subscribeRailline(String ricRailline) {
        subscribeTopic(topicName(ricRailline));
    }

    private static void unsubscribeTopic(String topicName) {
        FirebaseMessaging fm = FirebaseMessaging.getInstance();
        if (fm == null) {
            Logger2.error(TAG, "failed to get FirebaseMessaging instance");
            return;
        }
        final String WillUnsubscribeTopic = topicName;
        Logger2.verbose(TAG, "unsubscribe " + WillUnsubscribeTopic);
        fm.unsubscribeFromTopic(WillUnsubscribeTopic);
    }

    public static void unsubscribeRailline(String ricRailline) {
        unsubscribeTopic(topicName(ricRailline));
    }

    /**
     * Process-wide singleton whose background HandlerThread applies subscription changes off the
     * caller's thread. previousCodes holds the last snapshot. The lock is held from
     * snapshotRescueCodes until updateSubscriptionsAsync, so both calls must come in that order on
     * the same thread, because a ReentrantLock can only be released by the thread that owns it.
     */
    public static class SubscriptionUpdater {
        private Context context;
        private Handler handler;
        private Collection previousCodes;
        private Lock lock = new ReentrantLock();
        private SubscriptionUpdater(Context context) {
            this.context = context;
            // The thread is started here and nothing in this class stops it.
            HandlerThread ht = new HandlerThread("SubscriptionUpdaterRicRailline");
            ht.start();
            this.handler = new Handler(ht.getLooper());
        }

        /**
         * Keeps only the part of each code before its first '-', so A1-01 and A1-02 both become
         * A1, and a code without '-' is kept whole. The TreeSet removes duplicates and sorts the
         * result. Returns null when the DAO returns null.
         */
        private Set loadRescueCodes() {
            Set<String> stopIds = RailRouteDao.Companion.getAvailableRescueCodes(context);
            Set<String> result = new TreeSet<>();
            if (stopIds == null)
                return null;

            for (String cd : stopIds) {
                String[] codes = cd.split("-");
                String rc = codes[0];
                result.add(rc);
            }

            return result;
        }

        private static SubscriptionUpdater instance = null;
        /**
         * Only the first call's context is stored; later calls return the same instance whatever
         * context they pass.
         */
        public static SubscriptionUpdater getInstance(Context context) {
            if (instance == null) {
                instance = new SubscriptionUpdater(context);
            }
            return instance;
        }

        /**
         * Runs on the handler thread. A download task starts only for newly subscribed lines, and
         * only when a callback was given.
         */
        private void applyChanges(ArrayList subLines, ArrayList unsubLines, ContentsCallback callback) {
            for (Object o : subLines) {
                subscribeRailline((String) o);
            }

            for (Object o : unsubLines) {
                EnvFirebaseMessagingService.unsubscribeRailline((String) o);
            }
            if ((callback != null) && !subLines.isEmpty()) {
                new RailInfoDownloadTask(context, subLines, callback).start();
            }
        }
        /**
         * Passes no callback, so only subscriptions change and no download starts. The
         * snapshot-then-update order still applies.
         */
        public boolean updateSubscriptions() {
            return updateSubscriptionsAsync(null);
        }
        /**
         * snapshotRescueCodes() で取得した一覧との差分を非同期で購読・解除する。
         * snapshotRescueCodes() で取得したロックをここで解放する。
         */
        public boolean updateSubscriptionsAsync(ContentsCallback callback) {
            // If the earlier snapshot returned null, or this load returns null, the method only
            // releases the lock and reports false. No subscription changes are made in that case.
            Collection currentCodes = loadRescueCodes();
            // 取得前に呼び出されたらだめ　不揮発記憶で判定するようにした方がいい
            if ((previousCodes == null) || (currentCodes == null)) {
                lock.unlock();
                Logger2.error(TAG, "getAllRescueCodes failed");
                return false;
            }

            // Diff example: previous {A, B} and current {B, C} give subLines [C] and unsubLines
            // [A], and B is left alone.
            ArrayList<String> subLines = new ArrayList(); // obtain diff result
            ArrayList<String> unsubLines = new ArrayList();
            for (Object m : currentCodes) {
                if (!previousCodes.contains(m)) {
                    subLines.add((String) m);
                }
            }

            for (Object m : previousCodes) {
                if (!currentCodes.contains(m)) {
                    unsubLines.add((String) m);
                }
            }
            // 必ず非同期で処理して呼び出し側はすぐに復帰する
            // これによって applyChanges -> RailInfoDownloadTask.start　が必ず非同期で動作するようにできる
            handler.post(() -> applyChanges(subLines, unsubLines, callback));
            // The lock is released right after posting, so applyChanges may still be running when
            // the next snapshot begins.
            lock.unlock();
            return true;
        }

        /**
         * Subscribes every current code without touching previousCodes. Holding the lock keeps
         * this from interleaving with a snapshot–update pair on another thread.
         */
        public void subscribeAll() {
            lock.lock();
            Collection rescueCodes = loadRescueCodes();
            if (rescueCodes == null) {
                lock.unlock();
                return;
            }
            for (Object o : rescueCodes) {
                EnvFirebaseMessagingService.subscribeRailline((String) o);
            }
            lock.unlock();
        }

        /**
         * Takes the lock and returns while still holding it, even when the result is false. The
         * same thread must follow with updateSubscriptionsAsync or updateSubscriptions to release
         * it.
         */
        public boolean snapshotRescueCodes() {
            lock.lock();
            previousCodes = loadRescueCodes();
            return previousCodes != null;
        }

        /**
         * Topic names are built with the current prefix, so lines subscribed under a different
         * environment are not removed.
         */
        public void unsubscribeAll() {
            lock.lock();
            Collection rescueCodes = loadRescueCodes();
            if (rescueCodes == null) {
                lock.unlock();
                return;
            }
            for (Object o : rescueCodes) {
                EnvFirebaseMessagingService.unsubscribeRailline((String) o);
            }
            lock.unlock();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The message is dropped unless contents_type, contents and timestamp are all present.
        // trans_id is optional, and env and msid only matter for home messages.
        Map<String, String> data = remoteMessage.getData();
        String from = remoteMessage.getFrom();
        String timestamp = data.get("timestamp");
        String transId = data.get("trans_id");
        String contentsType = data.get("contents_type");
        String contents = data.get("contents");
        String env = data.get("env");
        String msidFromMessage = data.get("msid");
        if (contentsType == null) {
            Logger2.error(TAG, "No contents type");
            return;
        }
        if (contents == null) {
            Logger2.error(TAG, "No contents");
            return;
        }
        if (timestamp == null) {
            Logger2.error(TAG, "No timestamp");
            return;
        }

        //
        // 遅延時間ログ
        // 
        if (transId == null) {
            transId = "none";
        }
        // Delay is receipt time minus the parsed send time. An unparsable timestamp logs 0, and
        // clock skew between sender and device can make the value negative.
        Date receivedAt = new Date();
        Date sentAt = parseTimestamp(timestamp);
        long delayMs = 0;
        if (sentAt != null)
            delayMs = receivedAt.getTime() - sentAt.getTime();
        Logger2.verbose(TAG, "FCM received,"  + contentsType + "," + from + "," + transId + "," + delayMs + "," + (env == null ? "noenv" : env));

        // 通知種別の判定
        Environment2 expectedEnvironment;
        String action;

        // Only ric_railway and msg_cocoro_home are accepted, and each maps to its own broadcast
        // action.
        if (contentsType.equals("ric_railway")) {
            // RIC-Railway
            expectedEnvironment = currentEnvironment;
            action = ACTION_RECEIVED_RIC_RAILWAY;

        } else if (contentsType.equals("msg_cocoro_home")) {
            // CocoroHome
            expectedEnvironment = defaultEnvironment;
            action = ACTION_RECEIVED_MSG_COCORO_HOME;
        } else {
            Logger2.error(TAG, "Unknown contentsType");
            return;
        }

        // 送信元・環境の検証
        if (contentsType.equals("ric_railway")) {
            // RIC-Railway
            final String topicPrefix = "/topics/" + getTopicPrefix();
            if (!from.startsWith(topicPrefix)) {
                Logger2.info(TAG, "Invalid topic prefix.");
                return;
            }
        } else {
            // Cocoro Home
            if (env == null) {
                Logger2.info(TAG, "no env parameter");
                return;
            } else if (!env.equals(expectedEnvironment.getCode())) {
                Logger2.info(TAG, "Invalid env");
                return;
            } else if (TextUtils.isEmpty(msidFromMessage) || TextUtils.isEmpty(msid) || !msidFromMessage.equals(msid)) {
                Logger2.info(TAG, "Invalid msid");
                return;
            }
        }

        // Only timestamp and contents are forwarded, to receivers registered in this process for
        // the chosen action.
        Intent intent = new Intent();
        intent.setAction(action);
        intent.putExtra(EXTRA_TIMESTAMP, timestamp);
        intent.putExtra(EXTRA_CONTENTS, contents);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Uses the same action and extra as broadcastToken, so one receiver handles both refreshed and
     * fetched tokens.
     */
    @Override
    public void onNewToken(String token) {
        Logger2.debug(TAG, "new token received");
        Intent intent = new Intent();
        intent.setAction(EnvFirebaseMessagingService.ACTION_FCM_TOKEN);
        intent.putExtra(EnvFirebaseMessagingService.EXTRA_FCM_TOKEN, token);
        LocalBroadcastManager.getInstance(this.getApplicationContext()).sendBroadcast(intent);
    }

    /** FCM トークンを取得し、ブロードキャストで送る */
    private static void broadcastToken(Context context, Task<String> task) {
        // On failure, or on a null result, the broadcast is still sent but without
        // EXTRA_FCM_TOKEN. Receivers must therefore treat a missing extra as failure.
        Intent intent = new Intent();
        intent.setAction(EnvFirebaseMessagingService.ACTION_FCM_TOKEN);
        if (task.isSuccessful()) {
            String token = task.getResult();
            if (token == null) {
                Logger2.error(TAG, "no result");
            } else {
                Logger2.debug(TAG, "current token received");
                intent.putExtra(EnvFirebaseMessagingService.EXTRA_FCM_TOKEN, token);
            }
        } else {
            Logger2.error(TAG, "failed to get token");
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Registers with LocalBroadcastManager, so the receiver only hears broadcasts sent inside this
     * process, such as the ones sent by this class.
     */
    public static void registerReceiver(Context context, BroadcastReceiver br, String intentString) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(intentString);
        LocalBroadcastManager.getInstance(context).registerReceiver(br, intentFilter);
    }

    /** FCMからトークンを取得する */
    public static void fetchToken(final Context context) {
        // Returns at once. The token, or its absence, arrives later through broadcastToken when
        // the task completes.
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseMessaging.getToken()
                .addOnCompleteListener(task -> broadcastToken(context, task));
    }

    /**
     * Needs the same receiver instance that was passed to registerReceiver.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver br) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(br);
    }
}
