package jp.co.welrirel.android.cdl.content.feed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the request parameters of each content feed (such as the area of "tvrank.aquos"), stored
 * before a request is sent and read when the feed URL is built. A parameter is keyed by feed id,
 * an optional sub id and its name.
 */
public class FeedServiceManager {
    private static final String PREFS = "feed_params";
    private static FeedServiceManager instance;

    public static synchronized FeedServiceManager getInstance() {
        if (instance == null) {
            instance = new FeedServiceManager();
        }
        return instance;
    }

    private static String key(String feedId, String subId, String name) {
        return feedId + "/" + (subId != null ? subId : "") + "/" + name;
    }

    /** Stores the parameter; a null value removes it. */
    public void storeParam(Context context, String feedId, String subId, String name, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key(feedId, subId, name));
        } else {
            editor.putString(key(feedId, subId, name), value);
        }
        editor.apply();
    }

    /** The stored parameter, or null. */
    public String getStoredParam(Context context, String feedId, String subId, String name) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(feedId, subId, name), null);
    }
}
