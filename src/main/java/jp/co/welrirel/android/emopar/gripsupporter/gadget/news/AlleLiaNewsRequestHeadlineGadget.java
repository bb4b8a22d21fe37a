/*
 * Gives NewsSpeakGadget the requested AlleLia headline. loadRecord takes the first id of the
 * "AlleLiaRequestHeadlineIdList" array and looks it up with NewsQueries.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.news;

import app.db.NewsQueries;

import android.content.Context;

import jp.co.welrirel.android.environment.db.data.NewsRecord;

import settings.AppPreferences;

/**
 * AlleLiaニュースのリクエストされたヘッドラインを表示するガジェット
 */
public class AlleLiaNewsRequestHeadlineGadget extends NewsSpeakGadget {
    public AlleLiaNewsRequestHeadlineGadget(Context context) {
        super(context);
    }

    @Override
    protected NewsRecord loadRecord() {
        // The planner stores the ids in spoken order; the first one is shown.
        String[] ids = AppPreferences.getInstance().getStringArray("AlleLiaRequestHeadlineIdList");
        // A null or empty array ends here with null, and no database query is made; any ids after
        // the first are never read.
        if (ids == null || ids.length == 0) {
            return null;
        }
        return NewsQueries.getNewsById(getContext(), ids[0]);
    }

    @Override
    public String getGadgetName() {
        return "AlleLiaNewsRequestHeadline";
    }
}
