/*
 * Connects to a Socket.IO server and authenticates on it, blocking the caller until it succeeds or
 * gives up. connectServer first posts the link token through ServerAccessHelper, waits on a latch
 * and makes up to three attempts to get a socket URL and token. It then connects and polls every
 * 100 ms until the socket is up. Finally it emits authenticate and polls again until a listener
 * sets the authenticated flag. It returns 0 on success and -1 otherwise. setMessageListener
 * depends on the socket connectServer created, and disconnectServer closes and drops it.
 */
package app.download2;

import app.device2.Logger2;
import app.eventbus.EventBus;
import error.SocketClient;
import error.SocketIoFactory;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.net.URISyntaxException;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Socket.IOによるサーバーへの接続処理
 */
public class SocketIOConnection {

    // パブリックメンバー宣言
    // インターフェース
    public interface MessageListener {
        /**
         * Receives the first argument of a "response" event, and only when that argument is a
         * String.
         */
        void onMessage(String jsonData);
    }

    // プライベート変数宣言
    private Context context;
    /**
     * Null until connectServer creates it, and null again after disconnectServer.
     */
    private SocketClient socket = null;
    /**
     * Written by the authentication listeners and read by the polling loop in connectServer.
     * volatile makes a write from another thread visible to that loop.
     */
    private volatile boolean authenticated = false;      // サーバー認証結果

    /**
     * コンストラクタ
     */
    public SocketIOConnection(Context context) {
        super();
        this.context = context;
    }

    /**
     * サーバーへ接続
     */
    public int connectServer(String linkToken) {

        Logger2.debug("SocketIOConnection", "connectServer");
        // A null or empty link token fails before any network access.
        if (TextUtils.isEmpty(linkToken)) {
            Logger2.error("SocketIOConnection", "linkToken is null");
            return -1;
        }
        String url = null;
        String token = null;

        //リトライは3回
        int counter = 3;

        //request作る
        JSONObject json = new JSONObject();
        try {
            json.put("linkToken", linkToken);
        } catch (JSONException ex) {
        }

        //socket.ioの情報を取得しておく
        while (true) {

            // Each attempt gets a new latch and callback, so a result from an earlier attempt
            // cannot be read as the current one.
            final CountDownLatch latch = new CountDownLatch(1);
            ServerAccessHelper.ResultCallback callback = new ConnectInfoCallback(latch);
            ServerAccessHelper helper = new ServerAccessHelper(context, "/epsv1/apicmlk/ch_endpoint.php", json.toString(), callback);
            helper.start();

            try {
                // await has no timeout, so this thread waits until onResult counts the latch down
                // on the helper's thread.
                latch.await();
            } catch (InterruptedException e) {
                Logger2.error("SocketIOConnection", "InterruptedException");
                // An interrupt ends the retries with url still null, which leads to -1 below.
                break;
            }
            // Reading url and token after await is safe because countDown in onResult
            // happens-before await returns.
            if (((ConnectInfoCallback) callback).resultCode == 0) {
                url = ((ConnectInfoCallback) callback).url;
                token = ((ConnectInfoCallback) callback).token;
                break;
            }
            // counter starts at 3: failures take it to 2, 1 and then 0, so the third failed
            // attempt stops the loop.
            counter--;

            if (counter <= 0) {
                // 取得失敗
                break;
            }
        }

        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(token)) {
            //接続に必要な情報が取れていない場合は終了
            Logger2.error("SocketIOConnection", "Can not get info for socket");
            return -1;
        }

        //接続
        SocketIoFactory.Options options = new SocketIoFactory.Options();
        // The token from the endpoint is passed as the connection query here and sent again in the
        // authenticate event below.
        options.query = "token=" + token;
        options.forceNew = true;
        int connectWaitCounter = 0;
        // Reset so that a flag left from an earlier connection cannot end the authentication wait
        // early.
        authenticated = false;
        try {
            socket = SocketIoFactory.socket(url, options);
            Logger2.debug("SocketIOConnection", "create socket");
        } catch (URISyntaxException ex) {
            Logger2.error("SocketIOConnection", "URISyntaxException");
            return -1;
        }

        // Listeners are registered before connect so that events raised as the connection opens
        // reach them.
        socket.register("connect",
                connectListener);
        socket.register("disconnect",
                disconnectListener);
        socket.register("connect_error",
                connectErrorListener);
        socket.register("connect_timeout",
                connectTimeoutListener);
        socket.register("reconnect",
                reconnectListener);
        socket.register("authenticated",
                authenticatedListener);
        socket.register("unauthorized",
                unauthorizedListener);

        socket.connect();

        //socketの接続確認
        while (true) {
            // Each pass sleeps 100 ms and counts up, and the loop gives up once the count exceeds
            // 100, after about 10.1 seconds.
            if (socket.connected()) {
                // socket接続成功
                break;
            }
            try {
                Thread.sleep(100);
                connectWaitCounter = connectWaitCounter + 1;
            } catch (InterruptedException ex) {

            }

            if (connectWaitCounter > 100) {
                break;
            }
        }

        // Checked again because the loop above can also end on the time limit.
        if (!socket.connected()) {
            Logger2.error("SocketIOConnection", "socket connection error");
            return -1;
        }

        //socketの認証
        json = null;
        try {
            json = new JSONObject().put("token", token);
        } catch (JSONException ex) {
        }
        // Authentication succeeds only through authenticatedListener setting the flag that the
        // next loop polls.
        socket.emit("authenticate", json);

        int authenticateWaitCounter = 0;
        // Same 100 ms poll with the same limit of just over 100 passes. An unauthorized event
        // clears the flag, but the loop keeps waiting until the limit.
        while (true) {
            if (authenticated) {
                break;
            }
            try {
                Thread.sleep(100);
                authenticateWaitCounter = authenticateWaitCounter + 1;
            } catch (InterruptedException ex) {

            }

            if (authenticateWaitCounter > 100) {
                break;
            }
        }

        // On this and the earlier -1 returns after the socket was created, the socket field stays
        // set; disconnectServer is what closes it.
        if (!authenticated) {
            Logger2.error("SocketIOConnection", "socket authenticate error");
            return -1;
        }

        return 0;
    }

    /**
     * サーバー切断等の終了操作
     */
    public void disconnectServer() {
        Logger2.debug("SocketIOConnection", "disconnectServer");
        // The null check makes repeated calls, or a call before any connection, do nothing.
        if (socket == null) {
            return;
        }
        socket.disconnect();
        // Listeners are cleared after disconnecting, and the field is nulled so setMessageListener
        // then refuses to register.
        socket.clearAll();
        socket = null;
    }

    /**
     * サーバーから送信されてきたメッセージに対する処理をセット
     */
    public void setMessageListener(MessageListener listener) {
        // Must follow a connectServer call that created the socket; otherwise the listener is
        // dropped with only an error log.
        if (socket == null) {
            Logger2.error("SocketIOConnection", "socket is null");
            return;
        }
        socket.register("response", new ResponseHandler2(listener));
    }

    /**
     * 接続情報取得結果
     */
    private class ConnectInfoCallback implements ServerAccessHelper.ResultCallback {

        /**
         * url and token are set only on a success response.
         */
        private String url;
        private String token;
        /**
         * Stays -1 unless the response's resultCode field equals "E0000000", so connectServer
         * treats any other outcome as a failed attempt.
         */
        private int resultCode = -1;
        private CountDownLatch latch;

        ConnectInfoCallback(CountDownLatch latch) {
            super();
            this.latch = latch;
        }

        /**
         * 接続情報取得結果の解析
         * @param result サーバーからの応答
         */
        @Override
        public void onResult(String result) {
            // 応答にはトークンが含まれるため本文はログに出さない
            Logger2.debug("SocketIOConnection", "onResult");
            try {
                // A null result becomes "", which fails to parse and ends up in the JSONException
                // branch as a failure.
                JSONObject json = new JSONObject(result == null ? "" : result);
                // A missing resultCode field also throws JSONException and is handled as a
                // failure.
                String resultCode = json.getString("resultCode");
                if (resultCode.equals("E0000000")) {
                    url = json.getString("url");
                    token = json.getString("token");
                    this.resultCode = 0;
                } else if (resultCode.startsWith("E0031")) {
                    Intent intent = new Intent();
                    intent.setAction("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.ACTION_RECEIVED_MSG_COCORO_HOME");
                    if (resultCode.endsWith("2")) {
                        // 有効なリンクトークンのセットが無い
                        intent.putExtra("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_CONTENTS", "disable_link_token");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else if (resultCode.endsWith("1")) {
                        // リンクトークンの有効期限切れ
                        intent.putExtra("jp.co.welrirel.android.environment.EnvFirebaseMessagingService.EXTRA_CONTENTS", "expired_link_token");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    }

                } else {
                    Logger2.error("SocketIOConnection", "return error:" + resultCode);
                }
            } catch (JSONException ex) {
                Logger2.error("SocketIOConnection", "json parse error");
            }
            // Reached after the success, error and caught-parse paths alike, releasing the await
            // in connectServer.
            latch.countDown();
        }
    }

    /**
     * 接続先サーバーでの接続状態変更時のイベント処理
     */
    private EventBus.Listener connectListener = new EventBus.Listener() {
        @Override
        public void call(Object... args) {
            Logger2.info("SocketIOConnection", "connect");
        }

    };

    private EventBus.Listener disconnectListener = new EventBus.Listener() {
        @Override
        public void call(Object... args) {
            Logger2.info("SocketIOConnection", "disconnect");
        }

    };

    private EventBus.Listener connectErrorListener = new EventBus.Listener() {
        @Override
        public void call(Object... args) {
            Logger2.error("SocketIOConnection", "connectError");
        }

    };

    private EventBus.Listener connectTimeoutListener = new EventBus.Listener() {
        @Override
        public void call(Object... args) {
            Logger2.info("SocketIOConnection", "connectTimeout");
        }

    };

    private EventBus.Listener reconnectListener = new EventBus.Listener() {
        @Override
        public void call(Object... args) {
            Logger2.info("SocketIOConnection", "reconnect");
        }

    };

    /**
     * The flag is set before the arguments are logged, releasing the authentication wait in
     * connectServer.
     */
    private EventBus.Listener authenticatedListener = new EventBus.Listener() {
        @Override
        public void call(Object... args) {
            Logger2.info("SocketIOConnection", "authenticated");
            authenticated = true;
            if (args == null || args.length <= 0) {
                return;
            }
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof String)
                    Logger2.debug("SocketIOConnection", "[" + i + "]"
                            + (String) args[i]);
            }

        }

    };

    /**
     * Clearing the flag does not end the wait in connectServer, which stops only on true or on its
     * time limit.
     */
    private EventBus.Listener unauthorizedListener = new EventBus.Listener() {

        @Override
        public void call(Object... args) {
            Logger2.info("SocketIOConnection", "unauthorized");
            authenticated = false;

            if (args == null || args.length <= 0) {
                return;
            }
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof String)
                    Logger2.debug("SocketIOConnection", "[" + i + "]"
                            + (String) args[i]);
            }
        }

    };

    /**
     * 接続先サーバーから送られてきたデータに対する応答処理
     */
    private class ResponseHandler2 implements EventBus.Listener {

        private MessageListener listener;

        public ResponseHandler2(MessageListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        public void call(Object... args) {
            // With a null listener, every response event is logged as an error and dropped.
            if (listener == null) {
                Logger2.error("SocketIOConnection", "listener is null");
                return;
            }
            if (args == null || args.length <= 0) {
                return;
            }
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof String) {
                    Logger2.debug("SocketIOConnection", "[" + i + "]"
                            + (String) args[i]);
                    // Only a String in the first position is delivered. Later String arguments are
                    // only logged, and a non-String first argument delivers nothing.
                    if (i == 0) {
                        listener.onMessage((String) args[i]);
                    }
                }
            }
        }

    }

}
