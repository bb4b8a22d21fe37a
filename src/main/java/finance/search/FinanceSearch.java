/*
 * Singleton that readies a downloaded stock search table and runs stock searches against the local
 * finance database. prepare checks whether the table needs refreshing and either reports the word
 * at once or starts a download whose completion reports it. search then queries the database on
 * the given handler's thread and hands every match to a ListCallback.
 */
package finance.search;

import app.device2.Logger2;
import app.download2.ContentDownloadJob;
import app.download2.ContentsDownloader;
import app.download3.FinanceSearchTableLoader;
import app.finance2.FinanceDatabase;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.Collections;
import java.util.List;

public class FinanceSearch {
    private final Context context;
    private static FinanceSearch instance;

    private FinanceSearch(Context context) {
        this.context = context;
    }

    /**
     * The first Context passed is kept for the life of the singleton; later contexts are ignored.
     */
    public static synchronized FinanceSearch getInstance(Context context) {
        if (instance == null) {
            instance = new FinanceSearch(context);
        }
        return instance;
    }

    /**
     * 検索テーブルの準備ができたときに検索語を受け取るコールバック
     */
    public interface StringCallback { void onResult(String word); }
    /**
     * Reports word once for each FinanceSearchTableLoader in the job list the downloader passes
     * back.
     */
    private static void notifyCallback(StringCallback callback, String word, List list) {
        for (ContentDownloadJob job : (List<ContentDownloadJob>) list) {
            if (job instanceof FinanceSearchTableLoader) {
                callback.onResult(word);
            }
        }
    }

    private void searchDatabase(String word, ListCallback callback) {
        FinanceDatabase database = new FinanceDatabase(context);
        List results = database.searchStocks(word);
        int start = 0;
        // All matches are delivered in one call, so start is 0 and total equals the list size.
        callback.onResults(results.size(), start, results);
    }

    /** 戻り値: -1 = 検索語が空, 2 = ダウンロード開始, 3 = ダウンロード不要 */
    public int prepare(String word, StringCallback callback, Handler handler) {
        synchronized (this) {
            if (TextUtils.isEmpty(word)) { return -1; }
            FinanceSearchTableLoader financeSearchTableLoader =
                    new FinanceSearchTableLoader(context, word, null);

            // When the table is current, callback runs on the calling thread before prepare
            // returns 3.
            if (!financeSearchTableLoader.needsRefresh()) {
                callback.onResult(word);
                return 3;
            }

            ContentsDownloader loader = new ContentsDownloader();
            loader.start(
                    context,
                    Collections.singletonList(financeSearchTableLoader),
                    list->notifyCallback(callback, word, list),
                    handler);
            return 2;
        }
    }

    public int search(String word, ListCallback callback, Handler handler) {
        Logger2.debug("FinanceExplorer", "search() word=" + word);
        if (word.isEmpty()) return -1;
        // Returns 0 right away; the query and callback run later on the handler's thread.
        handler.post(() -> searchDatabase(word, callback));
        return 0;
    }
}
