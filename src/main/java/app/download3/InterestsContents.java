package app.download3;

import android.content.Context;

import app.device2.Logger2;
import app.download2.ContentDownloadJob;
import app.interests.InterestsParser;
import app.interests.WordDao;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * 気になる単語をサーバーから取得してデータベースに保存する. The feed request, its parsing and the
 * storage are InterestsParser.loadInterests; this job hands it the stored base words. The post
 * form is inferred (no file shows it): "type=word&word=" followed by the comma-joined words,
 * URL-encoded, as the parser requires a "&word=" parameter; the sid is this job's name.
 */
public class InterestsContents extends ContentDownloadJob {
    private final Context context;

    public InterestsContents(Context context, ContentsCallback callback) {
        super(callback);
        this.context = context;
    }

    @Override
    public String getName() {
        return "Interests";
    }

    @Override
    protected boolean doDownload() {
        List<?> bases = WordDao.loadDistinctBases(context);
        StringBuilder words = new StringBuilder();
        for (Object base : bases) {
            if (words.length() > 0) {
                words.append(',');
            }
            words.append(base);
        }
        String param;
        try {
            param = "type=word&word=" + URLEncoder.encode(words.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return false;
        }
        // 0 means the words were saved; a negative or transport code is a failure.
        long result = InterestsParser.loadInterests(getName(), param, context);
        Logger2.debug("InterestsContents", "loadInterests " + result);
        return result == 0L;
    }
}
