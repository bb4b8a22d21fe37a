package app.download2;

import app.device2.Logger2;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

/**
 * Shared pieces of the server requests: the TLS context and the wake lock a download holds.
 */
public class HttpHelper {
    /**
     * The platform's TLS context with its own trust store; null when it cannot be made.
     */
    public static SSLContext createSslContext(Context context) {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, null);
            return sc;
        } catch (GeneralSecurityException e) {
            Logger2.error("HttpHelper", "createSslContext " + e);
            return null;
        }
    }

    /**
     * A partial wake lock, already held; the caller releases it.
     */
    public static PowerManager.WakeLock acquireWakeLock(Context context, String tag) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "emopar:" + tag);
        wakeLock.acquire();
        return wakeLock;
    }

    /**
     * A Wi-Fi lock, already held, so that the radio stays up while an upload runs; the caller
     * releases it. The platform takes the lock at once, so the wait and the retries that callers
     * allow are not used.
     */
    public static WifiManager.WifiLock acquireWifiLock(Context context, long waitMillis, int retries, String tag) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "emopar:" + tag);
        lock.acquire();
        return lock;
    }
}
