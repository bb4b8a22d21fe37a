/*
 * Lazily creates one shared ContentsCollector. The method is synchronized so that concurrent first
 * calls build only one instance, which keeps the first caller's context.
 */
package app.collector;

import android.content.Context;

public abstract class CollectorHolder {

    private static ContentsCollector INSTANCE;

    public static synchronized DataCollector getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new ContentsCollector(context);
        }
        return INSTANCE;
    }

}
