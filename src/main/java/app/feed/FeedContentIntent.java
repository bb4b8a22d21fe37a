package app.feed;

import android.content.Context;
import android.content.Intent;

/**
 * Asks the content library's feed service (package jp.co.welrirel.android.cdl, bundled in this app)
 * to send the request of one feed, whose parameters FeedServiceManager stored before. No file of
 * this app holds that service, so the request reaches nothing here.
 */
public class FeedContentIntent extends Intent {
    public static final String ACTION_REQUEST = "jp.co.welrirel.android.cdl.content.feed.action.REQUEST";
    public static final String EXTRA_FEED_ID = "feed_id";
    public static final String EXTRA_SUB_ID = "sub_id";
    public static final String EXTRA_ADVERTISING_ID = "advertising_id";

    public FeedContentIntent(Context context, String feedId, String subId, String advertisingId) {
        super(ACTION_REQUEST);
        setPackage(context.getPackageName());
        putExtra(EXTRA_FEED_ID, feedId);
        putExtra(EXTRA_SUB_ID, subId);
        putExtra(EXTRA_ADVERTISING_ID, advertisingId);
    }
}
