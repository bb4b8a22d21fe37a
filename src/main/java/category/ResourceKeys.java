package category;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The twelve news topics: their setting keys and the news categories that each key turns on.
 * KEYS and categoryGroups run in parallel; the first category of a group is the one it is shown
 * as.
 */
public abstract class ResourceKeys {
    private static final String PREFIX = "preference_topics_news_";

    public static final String[] KEYS = {
            "preference_topics_news_domestic",
            "preference_topics_news_international",
            "preference_topics_news_economy",
            "preference_topics_news_it",
            "preference_topics_news_entertainment",
            "preference_topics_news_soccer",
            "preference_topics_news_baseball",
            "preference_topics_news_golf",
            "preference_topics_news_tennis",
            "preference_topics_news_gourmet",
            "preference_topics_news_love",
            "preference_topics_news_trend"
    };

    public static final String[][] categoryGroups = {
            {"DOMESTIC"},
            {"INTERNATIONAL"},
            {"ECONOMY"},
            {"IT"},
            {"ENTERTAINMENT"},
            {"FOOTBALL"},
            {"BASEBALL"},
            {"GOLF"},
            {"TENNIS"},
            {"GOURMET"},
            {"LOVE"},
            {"TREND"}
    };

    /** The categories whose topic setting is on; a setting not yet stored counts as on. */
    public static List<String> load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> categories = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) {
            if (preferences.getBoolean(KEYS[i], true)) {
                for (String category : categoryGroups[i]) {
                    categories.add(category);
                }
            }
        }
        return categories;
    }

    public static List<String> getCategories(Context context) {
        return load(context);
    }

    public static List<String> getCategoryKeys(Context context) {
        return load(context);
    }

    /** True for a news topic setting key. */
    public static boolean isNewsKey(String key) {
        return key != null && key.startsWith(PREFIX);
    }

    public static boolean isRelevantKey(String key) {
        return isNewsKey(key);
    }
}
