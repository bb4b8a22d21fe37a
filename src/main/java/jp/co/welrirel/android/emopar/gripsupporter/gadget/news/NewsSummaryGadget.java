/*
 * Gives NewsSpeakGadget the newest unread news record, or null. loadRecord queries NewsQueries for
 * the latest unread items with a limit of 1.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.news;

import app.db.NewsQueries;

import android.content.Context;

import java.util.List;

import jp.co.welrirel.android.environment.db.data.NewsRecord;

/**
 * ニュースのまとめ読み上げ時に最新の未読ニュースを表示するガジェット
 */
public class NewsSummaryGadget extends NewsSpeakGadget {
    public NewsSummaryGadget(Context context) {
        super(context);
    }

    @Override
    protected NewsRecord loadRecord() {
        List latest = NewsQueries.getLatestUnread(getContext(), 1);
        // Both null and an empty list mean there is no unread news; the raw List's first element
        // is cast to NewsRecord.
        if (latest == null || latest.isEmpty()) {
            return null;
        }
        return (NewsRecord) latest.get(0);
    }

    @Override
    public String getGadgetName() {
        return "NewsSummary";
    }
}
