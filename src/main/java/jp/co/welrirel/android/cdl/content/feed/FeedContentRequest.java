package jp.co.welrirel.android.cdl.content.feed;

import android.content.Context;

import app.tv.EpgParser;
import epg.schedule.ProgramRatingParser;

/**
 * Sends the request of one content feed with the parameters stored for it in FeedServiceManager
 * and stores the answer: "tvrank.aquos" through ProgramRatingParser (program rating rows), any
 * other feed (such as "tvprogram.kadokawa") through EpgParser (program rows, with its stored area
 * and word). The request body of the program feed is inferred from the stored parameter names.
 */
public class FeedContentRequest {
    private final Context context;

    public FeedContentRequest(Context context) {
        this.context = context;
    }

    /** True when the feed was fetched and stored (result code 0). */
    public boolean sendRequest(String feedId) {
        long result;
        if ("tvrank.aquos".equals(feedId)) {
            // ProgramRatingParser appends the stored area, ranking_format and date itself.
            result = ProgramRatingParser.fetchRatings(feedId, "", context);
        } else {
            FeedServiceManager manager = FeedServiceManager.getInstance();
            StringBuilder args = new StringBuilder();
            for (String name : new String[]{"area", "word"}) {
                String value = manager.getStoredParam(context, feedId, null, name);
                if (value != null) {
                    args.append(args.length() == 0 ? "" : "&").append(name).append('=').append(value);
                }
            }
            result = EpgParser.importEpgFeed(feedId, args.toString(), context);
        }
        return result == 0;
    }
}
