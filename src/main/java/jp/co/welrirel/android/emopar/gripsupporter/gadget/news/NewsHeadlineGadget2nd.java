/*
 * Gives NewsSpeakGadget the second homecoming headline, stored under "KeyHeadlineNewsList1"; the
 * keys count from 0.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.news;

import android.content.Context;

import jp.co.welrirel.android.environment.db.data.NewsRecord;

import settings.AppPreferences;

/**
 * 帰宅時のヘッドラインニュース(2件目)を表示するガジェット
 */
public class NewsHeadlineGadget2nd extends NewsSpeakGadget {
    public NewsHeadlineGadget2nd(Context context) {
        super(context);
    }

    @Override
    protected NewsRecord loadRecord() {
        // The direct cast throws ClassCastException if that key holds anything other than a
        // NewsRecord.
        return (NewsRecord) AppPreferences.getInstance().getObject("KeyHeadlineNewsList1");
    }

    @Override
    public String getGadgetName() {
        return "NewsHeadline2nd";
    }
}
