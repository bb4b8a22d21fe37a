package app.settings;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.planner.localnews.LocalNewsTopics;

/**
 * The titles and icons of the local news topics, in the order of
 * LocalNewsTopics.preferenceKeys, as IconResources holds them for the news categories.
 */
public abstract class LocalNewsIcons {
    public static final List titleIds = Arrays.asList(R.string.localnews_topic_shop,
            R.string.localnews_topic_event, R.string.localnews_topic_sports, R.string.localnews_topic_other);
    public static final List iconIds = Arrays.asList(R.drawable.ic_localnews_shop,
            R.drawable.ic_localnews_event, R.drawable.ic_localnews_sports, R.drawable.ic_localnews_other);

    /** Pairs each topic preference key with its title, in key order. */
    public static Map getKeyIconMap() {
        Map map = new LinkedHashMap();
        for (int i = 0; i < LocalNewsTopics.preferenceKeys.size(); i++) {
            map.put(LocalNewsTopics.preferenceKeys.get(i), titleIds.get(i));
        }
        return map;
    }
}
