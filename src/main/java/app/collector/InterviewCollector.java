package app.collector;

import android.content.Context;

/**
 * Registered by ProviderRegistry; no scenario variable of its own is known, so it registers none.
 */
class InterviewCollector extends AbstractDataCollector {

    InterviewCollector(Context context) {
    }

    @Override
    void loadVariable(String key, String... args) {
    }
}
