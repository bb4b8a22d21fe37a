/*
 * Gives NewsSpeakGadget the AlleLia news record to show. loadRecord takes the first id of the
 * "AlleLiaNewsIdList" string array and looks it up with NewsQueries.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.news;

import app.db.NewsQueries;

import android.content.Context;

import jp.co.welrirel.android.environment.db.data.NewsRecord;

import settings.AppPreferences;

/**
 * AlleLiaニュースの読み上げ記事を表示するガジェット
 */
public class AlleLiaNewsGadget extends NewsSpeakGadget {
    public AlleLiaNewsGadget(Context context) {
        super(context);
    }

    @Override
    protected NewsRecord loadRecord() {
        // The planner stores the ids in spoken order; the first one is shown.
        String[] ids = AppPreferences.getInstance().getStringArray("AlleLiaNewsIdList");
        // A missing or empty list gives null without a query; with ids {"a","b"}, only "a" is
        // looked up.
        if (ids == null || ids.length == 0) {
            return null;
        }
        return NewsQueries.getNewsById(getContext(), ids[0]);
    }

    @Override
    public String getGadgetName() {
        return "AlleLiaNews";
    }
}
