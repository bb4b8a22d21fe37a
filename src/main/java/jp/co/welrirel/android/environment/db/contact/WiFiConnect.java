/*
 * Listener-type and key names for Wi-Fi connection events.
 */
package jp.co.welrirel.android.environment.db.contact;

public final class WiFiConnect {
    /**
     * Wi-Fi接続契機.
     */
    public static final String LISTENER_TYPE = "WiFi";
    /**
     * キー名.
     */
    public static final String KEY_EVENT_TYPE = "event_type";
    /**
     * The key names are lower snake case, unlike the mixed-case keys elsewhere.
     */
    public static final String KEY_CURRENT_MILLIS = "current_millis";

    private WiFiConnect() {
    }
}
