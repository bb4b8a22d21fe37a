package settings;

/**
 * Told by AppPreferences when a value is stored under a key that the listener registered for.
 */
public interface DataChangeListener {
    void onDataChanged(String key);
}
