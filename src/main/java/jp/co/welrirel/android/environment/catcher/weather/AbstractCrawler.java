package jp.co.welrirel.android.environment.catcher.weather;

import android.content.Context;

/**
 * Base of the crawlers that a catcher runs in the background: the catcher starts and stops the
 * crawler, passes on user requests, the area and the enabled state, and the crawler tells the
 * catcher's listener when its data was updated.
 */
public abstract class AbstractCrawler {
    public interface CatcherListener {
        void onUpdated(AbstractCrawler crawler);
    }

    private final Context context;
    private final CatcherListener listener;

    protected AbstractCrawler(Context context, CatcherListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected Context getContext() {
        return context;
    }

    protected void notifyUpdated() {
        listener.onUpdated(this);
    }

    protected abstract void onStart();

    protected abstract void onStop();

    protected abstract void onUserRequest();

    protected abstract void setArea(String area);

    public abstract void setEnabled(boolean isEnabled);
}
