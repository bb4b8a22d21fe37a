package app.collector;

/**
 * Registered by ContentsCollector; no scenario variable of its own is known, so it registers none.
 */
class GourmetCollector extends AbstractDataCollector {

    GourmetCollector() {
    }

    @Override
    void loadVariable(String key, String... args) {
    }
}
