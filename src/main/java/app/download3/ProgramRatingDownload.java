/*
 * Requests program rating data for the user's default ranking area through the feed service, and
 * only when a newer data date is available. The area and format parameters are stored in the feed
 * service manager before the request is sent under the same feed key.
 */
package app.download3;

import android.content.Context;

import app.db.TvAreaHelper;
import app.device2.AccessLog;
import app.device2.Logger2;
import app.download2.ContentDownloadJob;
import epg.schedule.ProgramRatingParser;
import jp.co.welrirel.android.cdl.content.feed.FeedContentRequest;
import jp.co.welrirel.android.cdl.content.feed.FeedServiceManager;

/** 番組評価のダウンロード */
public class ProgramRatingDownload extends ContentDownloadJob {
    private final Context context;

    public ProgramRatingDownload(Context c, ContentsCallback callback) {
        super(callback);
        this.context = c;
    }

    @Override
    public String getName() {
        return "ProgramRating";
    }

    @Override
    protected boolean doDownload() {
        // 地域情報を取得する
        final String area = TvAreaHelper.getDefaultRankingArea(context);
        // Without a configured ranking area no request is made and the job reports false.
        if (area == null) {
            return false;
        }

        final long latestDate = ProgramRatingParser.findLatestDataDate(context, area);
        // A result of 0 means no newer rating data needs fetching, so the job returns false.
        if (latestDate == 0) {
            Logger2.debug("ProgramRatingDownloadContents", "Do not need to get new Program Rating Data");
            return false;
        }

        // print access log
        AccessLog.logEvent(context, getName(), "tvrank.aquos " + area);

        // 要求をサービス経由で送る
        final FeedServiceManager manager = FeedServiceManager.getInstance();
        manager.storeParam(context, "tvrank.aquos", null, "area", area);
        manager.storeParam(context, "tvrank.aquos", null, "ranking_format", "normal");
        return new FeedContentRequest(context).sendRequest("tvrank.aquos");
    }
}
