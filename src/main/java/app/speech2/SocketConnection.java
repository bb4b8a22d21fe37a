/*
 * Manages one process-wide socket connection through a single instance and a three-state status.
 * connect sets the state to PREPARING and connects on a new thread. disconnect closes at once when
 * connected; while still preparing, it waits on a new thread for the attempt to settle. The
 * connecting and waiting threads both hold lock, so the wait's final step cannot overlap a connect
 * attempt in progress.
 */
package app.speech2;

import android.content.Context;

import app.download2.SocketIOConnection;
import app.util.DebugLog;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;

public class SocketConnection {

    /**
     * 接続状態
     */
    public static enum ConnectionState {
        CONNECT("connect"),
        DISCONNECT("disconnect"),
        PREPARING("preparing");

        private String label;
        private ConnectionState(String label) {
            this.label = label;
        }
        @Override
        public String toString() {
            return label;
        }
    }

    private static SocketConnection instance = new SocketConnection();

    private SocketIOConnection socketClient = null;
    /**
     * Volatile because background threads write it and the polling loop in disconnect reads it
     * without a lock.
     */
    private volatile ConnectionState state = ConnectionState.DISCONNECT;

    private final Object lock = new Object();

    public static SocketConnection getInstance() {
        return instance;
    }

    private SocketConnection(){};

    public synchronized void connect(final Context context) {
        // Repeated calls while connecting or connected return at once, so they start no extra
        // connect thread.
        if ((this.state == ConnectionState.CONNECT) || (this.state == ConnectionState.PREPARING)) {
            DebugLog.debugLog("SocketIOWrapper", "connect, nothing to do");
            return;
        }

        state = ConnectionState.PREPARING;
        new Thread() {
            @Override
            public void run() {
                synchronized (lock) {
                    // The client is created once and reused by later connects. It is cleared only
                    // when a connect attempt fails.
                    if (SocketConnection.this.socketClient == null) {
                        SocketConnection.this.socketClient = new SocketIOConnection(context);
                    }

                    String token = CocoroPrefs.getLinkToken(context);
                    // A negative result from connectServer means failure; zero or more counts as
                    // connected.
                    if (SocketConnection.this.socketClient.connectServer(token) < 0) {
                        DebugLog.logError("SocketIOWrapper", "connect error");
                        SocketConnection.this.state = ConnectionState.DISCONNECT;
                        SocketConnection.this.socketClient = null;
                    } else {
                        SocketConnection.this.state = ConnectionState.CONNECT;
                    }
                }
            }
        }.start();
    }

    public synchronized void disconnect() {
        if ((this.state == ConnectionState.DISCONNECT)
                || ((this.socketClient == null) && (this.state != ConnectionState.PREPARING))) {
            DebugLog.debugLog("SocketIOWrapper", "disconnect, nothing to do");
            return;
        }

        if (this.state == ConnectionState.PREPARING) {
            new Thread() {
                @Override
                public void run() {
                    // Polls every 100 ms and gives up after about 20 seconds (201 counted sleeps).
                    // An interrupted sleep is not counted, so interruptions lengthen the wait.
                    int timeout = 0;
                    while ((state != ConnectionState.CONNECT) && (state != ConnectionState.DISCONNECT)) {
                        try {
                            Thread.sleep(100);
                            timeout++;
                        } catch (InterruptedException ignored) {
                        }
                        if (timeout > 200) break;
                    }
                    synchronized (lock) {
                        if ((state == ConnectionState.CONNECT) && (socketClient != null)) {
                            socketClient.disconnectServer();
                        }
                        // State is forced to DISCONNECT even when the wait timed out while still
                        // PREPARING.
                        state = ConnectionState.DISCONNECT;
                    }
                }
            }.start();

        } else if (this.state == ConnectionState.CONNECT) {
            // Closed on the caller's thread. The client object is kept for the next connect to
            // reuse.
            this.socketClient.disconnectServer();
            this.state = ConnectionState.DISCONNECT;
        }
    }

    public ConnectionState getState() {
        return this.state;
    }

    /**
     * メッセージ受信時のリスナーの登録
     * @param listener
     */
    public void addListener(SocketIOConnection.MessageListener listener) {
        // Succeeds only once a connect thread has created the client. Before that, or after a
        // failed attempt cleared it, the listener is dropped and an error is logged.
        if (listener != null && this.socketClient != null) {
            this.socketClient.setMessageListener(listener);
        } else {
            DebugLog.logError("SocketIOWrapper", "can not register listener");
        }
    }

}
