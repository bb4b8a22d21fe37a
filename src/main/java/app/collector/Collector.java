package app.collector;

/**
 * A collector that loads its variables on request and tells the listener when they are ready.
 */
public interface Collector {
    String TAG = "Collector";

    void load(Listener listener, String key, String... option);

    void resetCache();

    interface Listener {
        void onUpdate(Collector collector, Collector data);

        void onError(Collector collector, Throwable error);
    }
}
