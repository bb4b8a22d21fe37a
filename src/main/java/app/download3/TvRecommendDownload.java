/*
 * Builds a TV recommendation request from the user's prefecture code and the stored interest
 * words, then sends it through the feed service. The area and the comma-joined, URL-encoded word
 * list are stored as feed parameters first, and "NOT DEFINED" is used when no words are stored.
 */
package app.download3;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import app.db.TvAreaHelper;
import app.device2.AccessLog;
import app.device2.Logger2;
import app.download2.ContentDownloadJob;
import app.interests.WordDao;
import jp.co.welrirel.android.cdl.content.feed.FeedContentRequest;
import jp.co.welrirel.android.cdl.content.feed.FeedServiceManager;

/** ＴＶレコメンド */
public class TvRecommendDownload extends ContentDownloadJob {
    private final Context context;

    public TvRecommendDownload(Context context, ContentsCallback callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public String getName() {
        return "TvRecommend";
    }

    @Override
    protected boolean doDownload() {
        String area = TvAreaHelper.getPrefCode(context);
        // A missing prefecture code stops the job before any parameter is stored.
        if (area == null) {
            Logger2.debug("TvRecommendDownloadContents", "area is null");
            return false;
        }

        /* 地域情報をセット */
        FeedServiceManager manager = FeedServiceManager.getInstance();
        manager.storeParam(context, "tvprogram.kadokawa", null, "area", area);
 
        /* 単語リストを取得 */
        List<String> baseList = WordDao.loadDistinctBases(context);
        if (baseList.size() != 0) {
            /* 単語を連結 */
            String word = null;
            for (int i = 0; i < baseList.size(); i++) {
                String base = baseList.get(i);
                if (base != null) {
                    // Commas inside a word become spaces because the comma separates words. For
                    // example ["a,b", "c"] joins to "a b,c" and encodes to "a+b%2Cc".
                    String cleanBase = base.replaceAll(",", " ");
                    if (word == null) {
                        word = cleanBase;
                    } else {
                        word = word + "," + cleanBase;
                    }
                }
            }

            Logger2.debug("TvRecommendDownloadContents", "word : " + word);

            // When every stored base is null, word stays null and null is stored as the word
            // parameter.
            if (word != null) {
                // 単語をURLエンコードする
                try {
                    word = URLEncoder.encode(word, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger2.errorWithTrace("TvRecommendDownloadContents", e.getMessage(), e);
                    return false;
                }
            }

            // 使用する単語をログに出す
            AccessLog.logEvent(context, getName(), "tvprogram.kadokawa " + word);
            manager.storeParam(context, "tvprogram.kadokawa", null, "word", word);
        } else {
            // 単語数 0 の場合は、NOT DEFINED　としてしまう
            AccessLog.logEvent(context, getName(), "tvprogram.kadokawa NOT DEFINED");
            manager.storeParam(context, "tvprogram.kadokawa", null, "word", "NOT DEFINED");
        }

        // 要求をサービス経由で送る
        FeedContentRequest fRequest = new FeedContentRequest(context);
        // Logging is switched on for the api Logger2 class before the request is sent.
        api.Logger2.setEnabled(true);
        return fRequest.sendRequest("tvprogram.kadokawa");
    }
}
