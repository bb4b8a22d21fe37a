/*
 * Gives NewsSpeakGadget the headline spoken after a lead-in phrase. loadRecord takes the first id
 * of the "NewsWordHeadlineIdList" array and looks it up with NewsQueries.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.news;

import app.db.NewsQueries;

import android.content.Context;

import jp.co.welrirel.android.environment.db.data.NewsRecord;

import settings.AppPreferences;

/**
 * 前置き言葉付きのヘッドラインニュースを表示するガジェット
 */
public class NewsWordHeadlineGadget extends NewsSpeakGadget {
    public NewsWordHeadlineGadget(Context context) {
        super(context);
    }

    @Override
    protected NewsRecord loadRecord() {
        // The planner stores the ids in spoken order; the first one is shown.
        String[] ids = AppPreferences.getInstance().getStringArray("NewsWordHeadlineIdList");
        // A null or empty array returns null before any query; with ids {"a","b"}, only "a" is
        // fetched.
        if (ids == null || ids.length == 0) {
            return null;
        }
        return NewsQueries.getNewsById(getContext(), ids[0]);
    }

    @Override
    public String getGadgetName() {
        return "NewsWordHeadline";
    }
}
