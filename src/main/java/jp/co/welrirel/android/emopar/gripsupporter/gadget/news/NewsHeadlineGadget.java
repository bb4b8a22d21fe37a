/*
 * Gives NewsSpeakGadget the first homecoming headline, stored under "KeyHeadlineNewsList0"; the
 * 2nd and 3rd gadgets read slots 1 and 2.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.news;

import android.content.Context;

import jp.co.welrirel.android.environment.db.data.NewsRecord;

import settings.AppPreferences;

/**
 * 帰宅時のヘッドラインニュース(1件目)を表示するガジェット
 */
public class NewsHeadlineGadget extends NewsSpeakGadget {
    public NewsHeadlineGadget(Context context) {
        super(context);
    }

    @Override
    protected NewsRecord loadRecord() {
        // The stored object is cast directly, so anything other than a NewsRecord throws
        // ClassCastException.
        return (NewsRecord) AppPreferences.getInstance().getObject("KeyHeadlineNewsList0");
    }

    @Override
    public String getGadgetName() {
        return "NewsHeadline";
    }
}
