/*
 * Fetches a news feed as XML, parses it into news items and keywords, and stores both in the news
 * content provider inside one provider-side transaction. doDownload first purges rows older than a
 * day and skips the fetch when rows from the last three hours exist; otherwise it defers to the
 * parent job, and readStream receives the response stream. readStream builds a SparseArray of
 * per-item HashMaps plus a SparseArray of keyword ContentValues, then calls saveNews before
 * saveKeywords. Commit or rollback follows from their results, and newsCount is set only after a
 * commit.
 */
package app.download3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.News;
import jp.co.welrirel.android.systemwrapper.EditionUtility;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.db.NewsQueries;
import app.device2.Logger2;
import app.download2.ConfiguredServerDownloadJob;
import app.download2.EpsServer;

/**
 * ニュースをダウンロードしてデータベースに保存する
 */
public class NewsDownload extends ConfiguredServerDownloadJob {
    private static final String TAG = "NewsDownloadContents";
    /**
     * Default categories seeded when the category table is empty; position i is stored under ID i
     * + 1, so the first name gets ID 1 and the last gets ID 12.
     */
    private static final String[] CATEGORY_NAMES = {
        "DOMESTIC",
        "INTERNATIONAL",
        "ECONOMY",
        "IT",
        "ENTERTAINMENT",
        "FOOTBALL",
        "BASEBALL",
        "GOLF",
        "TENNIS",
        "GOURMET",
        "LOVE",
        "TREND"
    };
    /**
     * Static, so setting it switches the endpoint for every instance that builds a URL afterwards.
     */
    public static boolean useTestServer;
    /**
     * Sent as the char parameter of the request; it stays null unless setCharCode is called before
     * the request is built.
     */
    private String charCode;

    /** 取得したニュース数 */
    private int newsCount;

    public NewsDownload(Context c, ContentsCallback callback) {
        super(c, callback);

    }

    /**
     * <p>指定されたニュースIDのデータを更新する</p>
     * @param id 検索するニュースID
     * @param value 更新するデータの情報
     * @return データを更新した場合true
     */
    private boolean updateNews(String id, ContentValues value) {
        // Matches on NEWS_ID, so every existing row with this ID is overwritten with the given
        // values.
        String selection = "NEWS_ID= ?";
        String[] selectionArgs = new String[] { id };
        int count = getContentResolver().update(News.URI_NEWS, value, selection,
                selectionArgs);

        // A zero row count tells saveNews that the item is new and must be inserted instead.
        if (count > 0) {
            return true;
        } else {
            return false;
        }
    }

    /** 24時間以上経過しているニュースを消去する */
    private void deleteOldNews() {
        // The cutoff is now minus 86,400,000 ms; the comparison against that cutoff is done by
        // NewsQueries.
        NewsQueries.deleteNewsBefore(getContext(), System.currentTimeMillis() - 24 * 60 * 60 * 1000);
    }

    /** 3時間以内のデータの有無だけを調べる */
    private boolean hasRecentNews() {
        long now = System.currentTimeMillis();
        ContentResolver resolver = getContentResolver();
        Uri uri = News.URI_NEWS;
        String[] projection = { "UPDATEMILLIS" };
        String selection = "UPDATEMILLIS> ? AND UPDATEMILLIS< ?";
        // The window runs from 10,800,000 ms before now to 86,400,000 ms after now, so rows
        // stamped slightly in the future still count as recent.
        String[] selectionArgs = {
                Long.toString(now - (3 * 60 * 60 * 1000)),
                Long.toString(now + (24 * 60 * 60 * 1000)) };
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);

        // A null cursor is treated as no recent data, which lets doDownload go ahead with the
        // fetch.
        if (cursor != null) {
            boolean ret = cursor.getCount() > 0;
            cursor.close();
            return ret;
        } else {
            return false;
        }
    }

    /**
     * ニュースレスポンスから取得したキーワード種別文字列をデータベースの定数に合わせる
     * @param value キーワード種別
     * @return データベースの定数
     */
    private int parseKeywordType(String value) {
        // The three known names map to 0, 1 and 10000; any other value falls through to numeric
        // parsing.
        if ("word".equals(value)) {
            return 0;
        }
        if ("category".equals(value)) {
            return 1;
        }
        if ("livedoor_tag".equals(value)) {
            return 10000;
        }

        /* 数値の場合はそのままDBに入れる */
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * キーワード一覧をデータベースに登録する
     * @param array キーワード
     */
    private void saveKeywords(SparseArray array) {
        // The whole keyword table is replaced rather than merged: all rows are deleted, then each
        // parsed keyword is inserted.
        try {
            getContentResolver().delete(News.URI_KEYWORD, null, null);
            for (int i = 0; i < array.size(); i++) {
                // get(i) works because readStream stores keywords under the keys 0 to size()-1 in
                // order.
                getContentResolver().insert(News.URI_KEYWORD, (ContentValues) array.get(i));
            }
        } catch (SQLException e) {
            Logger2.errorWithTrace(TAG, "Failed to save keyword to database", e);
            // Rethrown so that readStream can catch it and send the rollback request.
            throw e;
        }
    }

    /**
     * ニュース一覧をデータベースに登録する
     * @param array ニュース一覧
     * @return データベースへの保存完了した場合はtrue
     */
    private boolean saveNews(SparseArray array) {
        // One ContentValues is reused for every item and cleared at the end of each pass.
        ContentValues value = new ContentValues();

        //データベースから既存のカテゴリーリストを取得する
        Cursor cursor = getContentResolver().query(
                News.URI_CATEGORY,
                null, null, null, null);
        // Both early returns make readStream roll back the transaction it opened.
        if (cursor == null) {
            Logger2.debug(TAG, "Cursor is null");
            return false;
        }
        if (array == null) {
            Logger2.debug(TAG, "No News data exist");
            return false;
        }
        // The row count also seeds the counter for new category IDs, so with 12 existing rows the
        // next unknown category receives ID 13.
        int count = cursor.getCount(); //カテゴリー数取得

        // カテゴリが未登録の場合は既定のカテゴリを登録する
        cursor.close();
        // An empty table is seeded with the defaults, and the counter starts at their count.
        if (count == 0) {
            for (int i = 0; i < CATEGORY_NAMES.length; i++) {
                NewsQueries.saveNewsScore(getContext(), i + 1, CATEGORY_NAMES[i]);
            }
            //新しいカテゴリーIDが要求される場合に使用されます。
            count = CATEGORY_NAMES.length;
        }

        for (int i = 0; i < array.size(); i++) {
            // The category name drives the ID lookup further down; the item's other values are
            // copied into columns of the same or a mapped name.
            String category = (String) (((HashMap) array.valueAt(i)).get("CATEGORY_NAME"));
            String newsid = (String) (((HashMap) array.valueAt(i)).get("NEWS_ID"));

            value.put("TITLE",
                    (String) (((HashMap) array.valueAt(i)).get("TITLE")));
            value.put("SHORT_TITLE",
                    (String) (((HashMap) array.get(i)).get("SHORT_TITLE")));
            value.put("SPEAK_PREWORD",
                    (String) (((HashMap) array.valueAt(i)).get("SPEAK_PREWORD")));
            value.put("PREWORD",
                    (String) (((HashMap) array.valueAt(i)).get("PREWORD")));
            value.put("PREWORD_PARTS",
                    (String) (((HashMap) array.valueAt(i)).get("PREWORD_PARTS")));
            value.put("SPEAK_PREWORD_2ND",
                    (String) (((HashMap) array.valueAt(i)).get("SPEAK_PREWORD_2ND")));
            value.put("PREWORD_2ND",
                    (String) (((HashMap) array.valueAt(i)).get("PREWORD_2ND")));
            value.put("PREWORD_PARTS_2ND",
                    (String) (((HashMap) array.valueAt(i)).get("PREWORD_PARTS_2ND")));
            value.put("SPEAK_TITLE",
                    (String) (((HashMap) array.valueAt(i)).get("SPEAK_TITLE")));
            value.put("SPEAK_SUMMARY",
                    (String) (((HashMap) array.valueAt(i)).get("SPEAK_SUMMARY")));
            value.put("USER_INTEREST",
                    (String) (((HashMap) array.valueAt(i)).get("USER_INTEREST")));
            value.put("WORD_TYPE",
                    (String) (((HashMap) array.valueAt(i)).get("WORD_TYPE")));
            // "related" is added only when the item carried it, so an update without it leaves any
            // stored value alone.
            if (((HashMap) array.valueAt(i)).containsKey("related")) {
                value.put("related",
                        (String) (((HashMap) array.valueAt(i)).get("related")));
            }
            value.put("word_popularity", (String) (((HashMap) array.valueAt(i)).get("word_popularity")));
            value.put("embedding", (String) (((HashMap) array.valueAt(i)).get("embedding")));

            // Resolves the category name to its ID. An unknown name is registered under the next
            // counter value, so later items with the same name find it in this query.
            cursor = getContentResolver().query(News.URI_CATEGORY,
                    new String[] { "ID" },
                    "CATEGORY_NAME= ?", new String[] { category }, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    value.put("CATEGORY",
                            cursor.getInt(cursor
                                    .getColumnIndex("ID")));
                } else {
                    ++count;
                    NewsQueries.saveNewsScore(getContext(), count, category);
                    value.put("CATEGORY", count);
                }
                cursor.close();
            }
            value.put("LINK",
                    (String) (((HashMap) array.valueAt(i)).get("LINK")));
            value.put("NEWS_ID", newsid);
            value.put("UPDATEDATE",
                    (String) (((HashMap) array.valueAt(i)).get("UPDATEDATE")));
            // The stored date string is also converted to a numeric timestamp with an RFC 822
            // style pattern; this UPDATEMILLIS column is what hasRecentNews and the purge compare
            // against.
            value.put("UPDATEMILLIS",
                    parseDateWith((String) ((HashMap) array.valueAt(i)).get("UPDATEDATE"), "EEE, d MMM yyyy HH:mm:ss Z"));
            value.put("provider",
                    (String) (((HashMap) array.valueAt(i)).get("provider")));
            value.put("vender",
                    (String) (((HashMap) array.valueAt(i)).get("vender")));

            // Update first and insert only when nothing matched, so READ_FLAG is set to 0 only for
            // new items and existing rows keep their read state.
            if (!updateNews(newsid, value)) {
                //対象のニュースが無い場合のみ、INSERTを実行する。
                value.put("READ_FLAG", 0);
                getContentResolver().insert(News.URI_NEWS,
                        value);
            }

            // 次のニュースのために値をクリアする
            value.clear();

            // Runs the 24-hour purge once for each saved item.
            deleteOldNews();
        }

        return true;
    }

    /**
     * @param charCode リクエストのcharパラメータ
     */
    public void setCharCode(String charCode) {
        this.charCode = charCode;
    }

    @Override
    public String getName() {
        return "News";
    }

    /**
     * Returns false without any network access when recent rows exist; the purge runs first so
     * that stale rows never count as recent.
     */
    @Override
    protected boolean doDownload() {
        // 24時間以上経過しているニュースを消去する
        deleteOldNews();

        if (hasRecentNews()) {
            Logger2.debug(TAG, "skip connect. has recently data.");
            return false;
        }

        return super.doDownload();
    }

    @Override
    protected String getRequestTag() {
        //端末種別によってAPIバージョンを切り替える
        int apiver;
        // These editions request API version 3, and all others request version 5.
        if (EditionUtility.isNfpEdition(getContext())
                || (EditionUtility.isLiteEdition(getContext()) && !EditionUtility.isNextLiteEdition(getContext()))) {
            apiver = 3;
        } else {
            apiver = 5;
        }
        // charCode is appended as-is, so an unset value is sent as the text "null".
        return "appid=YOUR_APP_ID&apiver=" + apiver + "&char=" + charCode;
    }

    @Override
    protected String getUrl() {
        // The static test switch takes priority over the configured server address.
        if (useTestServer) {
            return "https://staging.example/epsv1/livedoor_news.php";
        }
        return EpsServer.getServerUrl() + "livedoor_news.php";
    }

    @Override
    protected boolean readStream(InputStream is) {
        SparseArray newskeyword = new SparseArray();
        HashMap newsinfo = new HashMap();
        SparseArray newsArray = new SparseArray();
        ContentValues value = null;
        // Holds the last newsid text seen; each keyword is tagged with it when its start tag is
        // read, so a keyword belongs to the news item whose ID came before it.
        String delnewsno = "";
        // Tracks the most recent start or end tag name; TEXT events are routed by this name, not
        // by the element they sit in.
        String tagName = null;
        String itemNo = null;
        String wordType = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(is, "UTF-8");
            parser.nextTag();
            int event = parser.getEventType();
            int i = 0;

            // A single pass over pull events. Start tags open an item or a keyword, text fills the
            // current fields, and end tags close the item or keyword.
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName().toLowerCase(Locale.getDefault());
                    if (tagName.equals("item")) {
                        newsinfo.clear();
                    } else if (tagName.equals("keyword")) {
                        value = new ContentValues();
                        value.put("NEWS_ID", delnewsno);
                        // The type and rate attributes are read here because they are only
                        // available on the start tag.
                        value.put("TYPE", parseKeywordType(parser.getAttributeValue(null, "type")));
                        value.put("WEIGHT", parser.getAttributeValue(null, "rate"));
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName().toLowerCase(Locale.getDefault());
                    if (tagName.equals("item")) {
                        // Items whose status text is "delete" are not saved. itemNo is reset
                        // after each item.
                        if (!"delete".equals(itemNo)) {
                            // WORD_TYPE is "1" only when topic_word_type was exactly "1"; a
                            // missing or other value gives "0".
                            if (wordType == null || !wordType.equals("1")) {
                                newsinfo.put("WORD_TYPE", "0");
                            } else {
                                newsinfo.put("WORD_TYPE", "1");
                            }
                            // A clone is stored because newsinfo is cleared and reused for the
                            // next item. Keys count up from 0 only for kept items, so skipped
                            // "delete" items leave no gaps.
                            newsArray.put(i++, (HashMap) newsinfo.clone());
                        }
                        // wordType and the status are reset so that they don't carry over into the
                        // next item.
                        newsinfo.clear();
                        wordType = null;
                        itemNo = null;

                    } else if (tagName.equals("keyword")) {
                        newskeyword.put(newskeyword.size(),
                                value);
                    }
                    break;
                case XmlPullParser.TEXT:
                    String fieldValue = parser.getText();

                    // Text that is only whitespace, such as indentation between tags, is ignored.
                    if (fieldValue.trim().length() != 0) {
                        if (tagName == null) {
                        } else if (tagName.equals("title")) {
                            newsinfo.put("TITLE", fieldValue);
                        } else if (tagName.equals("short_title")) {
                            newsinfo.put("SHORT_TITLE",fieldValue);
                        } else if (tagName.equals("title_kana")) {
                            newsinfo.put("SPEAK_TITLE", fieldValue);
                        } else if (tagName.equals("summary_kana")) {
                            newsinfo.put("SPEAK_SUMMARY", fieldValue);
                        } else if (tagName.equals("topic_word_1st_kana")) {
                            newsinfo.put("SPEAK_PREWORD", fieldValue);
                        } else if (tagName.equals("topic_word_1st")) {
                            newsinfo.put("PREWORD", fieldValue);
                        } else if (tagName.equals("topic_word_parts")) {
                            newsinfo.put("PREWORD_PARTS", fieldValue);
                        } else if (tagName.equals("topic_word_2nd_kana")) {
                            newsinfo.put("SPEAK_PREWORD_2ND", fieldValue);
                        } else if (tagName.equals("topic_word_2nd")) {
                            newsinfo.put("PREWORD_2ND", fieldValue);
                        } else if (tagName.equals("topic_word_2nd_parts")) {
                            newsinfo.put("PREWORD_PARTS_2ND", fieldValue);
                        } else if (tagName.equals("topic_word_type")) {
                            wordType = fieldValue;
                        } else if (tagName.equals("category")) {
                            newsinfo.put("CATEGORY_NAME", fieldValue);
                        } else if (tagName.equals("link")) {
                            newsinfo.put("LINK", fieldValue);
                        } else if (tagName.equals("newsid")) {
                            newsinfo.put("NEWS_ID", fieldValue);
                            delnewsno = fieldValue;
                        } else if (tagName.equals("pubdate")) {
                            newsinfo.put("UPDATEDATE", fieldValue);
                        } else if (tagName.equals("updateddate")) {
                            // pubdate and updateddate both write UPDATEDATE, so whichever appears
                            // later in the item wins.
                            newsinfo.put("UPDATEDATE", fieldValue);
                        } else if (tagName.equals("status")) {
                            itemNo = fieldValue;
                        } else if (tagName.equals("keyword")) {
                            // Guards against keyword text arriving before any keyword start tag
                            // has created the values.
                            if (value != null) {
                                value.put("WORD", fieldValue);
                            }
                        } else if (tagName.equals("vender")) {
                            newsinfo.put("vender", fieldValue);
                        } else if (tagName.equals("news_source")) {
                            newsinfo.put("provider", fieldValue);
                        } else if (tagName.equals("rnid")) {
                            newsinfo.put("related", fieldValue);
                        } else if (tagName.equals("popularity")) {
                            newsinfo.put("word_popularity", fieldValue);
                        } else if (tagName.equals("embedding")) {
                            newsinfo.put("embedding", fieldValue);
                        }
                    }
                    break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        // A response with neither items nor keywords logs an error and returns false, without
        // opening a transaction.
        if (newsArray.size() == 0 && newskeyword.size() == 0) {
            Logger2.error(getName(), "response has no data");
        } else {
            // The provider's begin, commit and rollback are triggered by inserts to special URIs.
            // Every path after this line ends in either commit or rollback.
            getContentResolver().insert(News.URI_TRANSACTION, null);
            if (saveNews(newsArray)) {
                try {
                    saveKeywords(newskeyword);
                } catch (SQLException e) {
                    getContentResolver().insert(News.URI_ROLLBACK, null);
                    return false;
                }
                getContentResolver().insert(News.URI_COMMIT, null);

                newsCount = newsArray.size();
                return true;
            } else {
                getContentResolver().insert(News.URI_ROLLBACK, null);
            }
        }

        return false;
    }

    /**
     * @return 取得したニュース数
     */
    public int getNewsCount() {
        return newsCount;
    }
}
