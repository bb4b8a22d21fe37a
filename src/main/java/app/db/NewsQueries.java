/*
 * Static helpers that read and write news rows, per-article keywords and viewed-keyword counters
 * through the content URIs held by News. Reads build a projection, selection and sort order, walk
 * the returned Cursor into NewsRecord, NewsKeyword or ViewNewsKeyword objects, and then close it.
 * Category names are mapped to stored ids through NewsCategoryCache going in, and ids back to
 * names coming out. The unread lists go through queryNewsRecords, which limits by count and then
 * drops records older than a window that filterFresh picks per record. deleteNews and
 * setUserInterestWithTopic place their writes between inserts on URI_TRANSACTION and URI_COMMIT.
 */
package app.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.contact.News;
import jp.co.welrirel.android.environment.db.data.NewsKeyword;
import jp.co.welrirel.android.environment.db.data.NewsRecord;
import jp.co.welrirel.android.environment.db.data.ViewNewsKeyword;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public abstract class NewsQueries {
    /**
     * Holds category names rather than ids, because filterFresh sees records whose CATEGORY was
     * already mapped to a name. A record in one of these categories gets the middle freshness
     * window.
     */
    private static final List<String> FAVORITE_CATEGORIES = Arrays.asList("LOVE", "GOURMET", "TREND");
    /**
     * The widest window, used by filterFresh for any record with a positive user interest.
     * 12*60*60*1000 is 43,200,000, which fits in an int before it widens to long.
     */
    public static final long INTEREST_MAX_AGE = 12 * 60 * 60 * 1000; // 12 hours
    /**
     * Computed in double and then truncated. 0.75 × 43,200,000 is exactly 32,400,000 ms, so the
     * cast loses nothing.
     */
    private static final long FAVORITE_MAX_AGE = (long) (0.75 * 12 * 60 * 60 * 1000); // 9 hours
    /**
     * The narrowest window: 0.5 × 43,200,000 = 21,600,000 ms. hasRecentNews uses the same value as
     * its look-back.
     */
    private static final long DEFAULT_MAX_AGE = (long) (0.5 * 12 * 60 * 60 * 1000); // 6 hours

    /**
     * Maps each name to its stored id and keeps the input order. It is all or nothing: one name
     * that NewsCategoryCache does not know makes the whole result null, and every caller then
     * returns null. An empty input yields an empty list.
     */
    private static List convertCategories(Context context, List categoryNames) {
        List<String> categories = new ArrayList<String>();
        for (String name : (List<String>) categoryNames) {
            String id = NewsCategoryCache.getIdByCategoryName(context, name);
            if (id == null) {
                return null;
            }
            categories.add(id);
        }
        return categories;
    }

    /**
     * Deletes the article's keyword rows first and then its news row, both matched by NEWS_ID and
     * sharing one argument array, between the transaction and commit inserts. An id with no rows
     * deletes nothing.
     */
    public static void deleteNews(Context context, String newsId) {
        ContentResolver resolver = context.getContentResolver();
        String[] args = new String[]{newsId};
        resolver.insert(News.URI_TRANSACTION, null);
        resolver.delete(News.URI_KEYWORD, "NEWS_ID=?", args);
        resolver.delete(News.URI_NEWS, "NEWS_ID=?", args);
        resolver.insert(News.URI_COMMIT, null);
    }

    /**
     * Finds every id whose UPDATEMILLIS is strictly below timestamp and deletes each one through
     * deleteNews. Each article therefore gets its own transaction bracket, and its keywords are
     * removed with it. The timestamp is written into the selection as a literal, not passed as an
     * argument.
     */
    public static void deleteNewsBefore(Context context, long timestamp) {
        String[] c = new String[]{"NEWS_ID"};
        String w = new StringBuilder().append("UPDATEMILLIS< ").append(timestamp).toString();
        Cursor cursor = context.getContentResolver().query(News.URI_NEWS, c, w, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    deleteNews(context, cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Drops view-keyword rows last updated more than seven days before ts. Seven days is
     * 604,800,000 ms, so ts = 1,000,000,000 gives a cutoff of 395,200,000. Both getViewKeywords
     * and recordKeywordViews prune this way before they use the table.
     */
    private static void deleteOldViewKeywords(ContentResolver resolver, long ts) {
        long weekAgo = ts - TimeUnit.DAYS.toMillis(7);
        resolver.delete(News.URI_VIEW_KEYWORD, "UPDATEMILLIS<?", new String[]{String.valueOf(weekAgo)});
    }

    /**
     * Keeps the records updated within a window chosen per record: a positive user interest takes
     * precedence over a favorite category, which takes precedence over the default. Example:
     * interest 0, category GOURMET, updated 8 hours ago passes the 9-hour window, while the same
     * record in a category outside the list fails the 6-hour window. The comparison is strict, and
     * the clock is read again for each record.
     */
    private static List filterFresh(NewsRecord[] news) {
        List<NewsRecord> filtered = new ArrayList<NewsRecord>();
        for (NewsRecord rec : news) {
            long maxAge = DEFAULT_MAX_AGE;
            long userInterest = rec.getUserInterest();
            if (userInterest > 0) {
                maxAge = INTEREST_MAX_AGE;
            } else if (FAVORITE_CATEGORIES.contains(rec.getCategory())) {
                maxAge = FAVORITE_MAX_AGE;
            }
            if (rec.getTimestamp() > System.currentTimeMillis() - maxAge) {
                filtered.add(rec);
            }
        }

        return filtered;
    }

    /**
     * Loads every keyword row into a two-level map: NEWS_ID, then a bucket key, then the keywords
     * in cursor order. The bucket key is 1 for TYPE 10000 and 0 for any other type. Each
     * NewsKeyword keeps its real type, so the bucket only separates type 10000 from the rest.
     * Returns null when there is no cursor and an empty map when the table is empty.
     */
    public static HashMap getKeywordsByNews(Context context) {
        String[] c = new String[]{"NEWS_ID", "WORD", "TYPE", "WEIGHT"};
        Cursor cursor = context.getContentResolver().query(News.URI_KEYWORD, c, null, null, null);
        if (cursor == null) {
            return null;
        }
        HashMap<String, HashMap<Integer, List<NewsKeyword>>> result = new HashMap<String, HashMap<Integer, List<NewsKeyword>>>();
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("NEWS_ID"));
            int type = cursor.getInt(cursor.getColumnIndex("TYPE"));
            int typeIndex = type == 10000 ? 1 : 0;
            HashMap<Integer, List<NewsKeyword>> keywordsByType;
            if (result.containsKey(id)) {
                keywordsByType = result.get(id);
            } else {
                keywordsByType = new HashMap<Integer, List<NewsKeyword>>();
                result.put(id, keywordsByType);
            }
            List<NewsKeyword> keywords;
            if (keywordsByType.containsKey(typeIndex)) {
                keywords = keywordsByType.get(typeIndex);
            } else {
                keywords = new ArrayList<NewsKeyword>();
                keywordsByType.put(typeIndex, keywords);
            }
            keywords.add(new NewsKeyword(cursor.getString(cursor.getColumnIndex("WORD")), type, Integer.valueOf(cursor.getInt(cursor.getColumnIndex("WEIGHT")))));
        }
        cursor.close();
        return result;
    }

    /**
     * Passes no sort order and no categories, so rows come in the provider's default order. Unlike
     * the getTop and getLatest methods, no count limit or freshness filter applies.
     */
    public static List loadNews(Context context, boolean onlyUnread) {
        return queryNews(context, onlyUnread, null, null);
    }

    /**
     * Builds an optional READ_FLAG=? filter and an optional category clause, runs one query, and
     * maps every row to a NewsRecord. Returns null if any category name is unknown or if no cursor
     * comes back.
     */
    public static List queryNews(Context context, boolean excludeReadNews, String sortOrder, List categoryNames) {
        List<NewsRecord> records = new ArrayList<NewsRecord>();
        ContentResolver resolver = context.getContentResolver();
        String[] cols = new String[]{"NEWS_ID", "TITLE", "SHORT_TITLE", "CATEGORY", "LINK", "SPEAK_PREWORD", "PREWORD", "PREWORD_PARTS", "SPEAK_PREWORD_2ND", "PREWORD_2ND", "PREWORD_PARTS_2ND", "SPEAK_TITLE", "SPEAK_SUMMARY", "UPDATEMILLIS", "USER_INTEREST", "SPEAK_USER_INTEREST", "WORD_TYPE", "CROSS_TOPIC_CATEGORY", "provider", "related", "word_popularity"};
        String where = null;
        String[] args = null;
        if (excludeReadNews) {
            where = new StringBuilder().append("READ_FLAG").append("=?").toString();
            args = new String[]{"0"};
        }
        if (categoryNames != null && categoryNames.size() > 0) {
            List<String> categories = convertCategories(context, categoryNames);
            if (categories == null) {
                return null;
            }
            // Ids are joined with OR inside parentheses, and any read filter is ANDed after them.
            // For example, ids 3 and 5 with excludeReadNews give (CATEGORY = 3 OR CATEGORY = 5)
            // AND READ_FLAG=? with the single argument 0. The ids go into the text directly, so
            // args carries only the read flag.
            StringBuilder categorySql = new StringBuilder();
            categorySql.append("(");
            categorySql.append("CATEGORY");
            categorySql.append(" = ");
            categorySql.append(categories.get(0));
            int i = 1;
            while (i < categories.size()) {
                categorySql.append(" OR ");
                categorySql.append("CATEGORY");
                categorySql.append(" = ");
                categorySql.append(categories.get(i));
                i++;
            }

            if (where != null) {
                categorySql.append(") AND ");
                categorySql.append(where);
            } else {
                categorySql.append(")");
            }

            where = categorySql.toString();
        }

        Cursor cursor = resolver.query(News.URI_NEWS, cols, where, args, sortOrder);
        if (cursor == null) {
            return null;
        }
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("NEWS_ID"));
            String title = cursor.getString(cursor.getColumnIndex("TITLE"));
            // The stored CATEGORY is an id; the record carries whatever
            // NewsCategoryCache.getCategoryNameById returns for it.
            String category = NewsCategoryCache.getCategoryNameById(context, cursor.getString(cursor.getColumnIndex("CATEGORY")));
            String url = cursor.getString(cursor.getColumnIndex("LINK"));
            String speakPreWord = cursor.getString(cursor.getColumnIndex("SPEAK_PREWORD"));
            String preWord = cursor.getString(cursor.getColumnIndex("PREWORD"));
            String preWordParts = cursor.getString(cursor.getColumnIndex("PREWORD_PARTS"));
            String speakPreWord2nd = cursor.getString(cursor.getColumnIndex("SPEAK_PREWORD_2ND"));
            String preWord2nd = cursor.getString(cursor.getColumnIndex("PREWORD_2ND"));
            String preWordParts2nd = cursor.getString(cursor.getColumnIndex("PREWORD_PARTS_2ND"));
            String speakTitle = cursor.getString(cursor.getColumnIndex("SPEAK_TITLE"));
            String speakSummary = cursor.getString(cursor.getColumnIndex("SPEAK_SUMMARY"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("UPDATEMILLIS"));
            int userInterest = cursor.getInt(cursor.getColumnIndex("USER_INTEREST"));
            String speakUserInterest = cursor.getString(cursor.getColumnIndex("SPEAK_USER_INTEREST"));
            int wordType = cursor.getInt(cursor.getColumnIndex("WORD_TYPE"));
            int crossTopicCategory = cursor.getInt(cursor.getColumnIndex("CROSS_TOPIC_CATEGORY"));
            String provider = cursor.getString(cursor.getColumnIndex("provider"));
            String shortTitle = cursor.getString(cursor.getColumnIndex("SHORT_TITLE"));
            String related = cursor.getString(cursor.getColumnIndex("related"));
            int wordPopularity = cursor.getInt(cursor.getColumnIndex("word_popularity"));
            records.add(new NewsRecord(id, title, category, url, speakPreWord, preWord, preWordParts, speakPreWord2nd, preWord2nd, preWordParts2nd, speakTitle, speakSummary, timestamp, userInterest, speakUserInterest, wordType, crossTopicCategory, provider, shortTitle, related, wordPopularity));
        }
        cursor.close();
        return records;
    }

    /**
     * Maps NEWS_ID to the float list parsed from its comma-separated embedding text. Null or empty
     * text is skipped, and only vectors of exactly 200 values are kept, so a 199-value string is
     * dropped. A value Float.parseFloat cannot read throws NumberFormatException out of the
     * method. A missing cursor yields an empty map, not null.
     */
    public static HashMap getEmbeddings(Context context) {
        HashMap<String, List> result = new HashMap<String, List>();
        ContentResolver resolver = context.getContentResolver();
        String[] cols = new String[]{"NEWS_ID", "embedding"};
        Cursor cursor = resolver.query(News.URI_NEWS, cols, null, null, null);
        if (cursor == null) {
            return result;
        }
        while (cursor.moveToNext()) {
            String id = cursor.getString(cursor.getColumnIndex("NEWS_ID"));
            String embeddingStr = cursor.getString(cursor.getColumnIndex("embedding"));
            if (!TextUtils.isEmpty(embeddingStr)) {
                List<Float> embedding = new ArrayList<Float>(200);
                for (String n : embeddingStr.split(",")) {
                    embedding.add(Float.parseFloat(n));
                }
                if (embedding.size() == 200) {
                    result.put(id, embedding);
                }
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Returns every id, or only those with READ_FLAG 0 when onlyUnread is set, in provider order.
     * Null means there was no cursor; an empty list means there were no rows.
     */
    public static List getNewsIds(Context context, boolean onlyUnread) {
        List<String> ids = new ArrayList<String>();
        ContentResolver resolver = context.getContentResolver();
        String[] cols = new String[]{"NEWS_ID"};
        String where = null;
        String[] args = null;
        if (onlyUnread) {
            where = new StringBuilder().append("READ_FLAG").append("=?").toString();
            args = new String[]{"0"};
        }
        Cursor cursor = resolver.query(News.URI_NEWS, cols, where, args, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            do {
                ids.add(cursor.getString(0));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ids;
    }

    /**
     * Checks count before any query. Below -1 gives null, and 0 gives an empty fixed-size list
     * without touching the provider. -1 or a positive count goes to queryNewsRecords with method
     * 1, so interest ranks ahead of recency.
     */
    public static List getTopNews(Context context, int count) {
        if (count < -1) {
            return null;
        }
        if (count == 0) {
            return Arrays.asList(new NewsRecord[0]);
        } else {
            return queryNewsRecords(context, count, null, 1);
        }
    }

    /**
     * Uses the same count rules as getTopNews, and a null or empty category list also gives null.
     * That check runs before the count-of-0 shortcut, so count 0 with an empty list gives null
     * rather than an empty list.
     */
    public static List getTopNewsByCategories(Context context, int count, List categoryNames) {
        if (count < -1 || categoryNames == null || categoryNames.size() < 1) {
            return null;
        }
        if (count == 0) {
            return Arrays.asList(new NewsRecord[0]);
        }
        List<String> categories = convertCategories(context, categoryNames);
        if (categories == null) {
            return null;
        } else {
            return queryNewsRecords(context, count, categories, 1);
        }
    }

    /**
     * Reads one article's keywords whose TYPE is anything but 10000, the complement of
     * getKeywordsOfType with type 10000. Columns are read by position, so they must stay in the
     * order of cols.
     */
    public static List getOtherKeywords(Context context, String newsId) {
        String[] cols = new String[]{"WORD", "TYPE", "WEIGHT"};
        String where = "NEWS_ID=? AND TYPE!=?";
        String[] args = new String[]{newsId, String.valueOf(10000)};
        Cursor cursor = context.getContentResolver().query(News.URI_KEYWORD, cols, where, args, null);
        if (cursor == null) {
            return null;
        }
        List<NewsKeyword> keywords = new ArrayList<NewsKeyword>();
        if (cursor.moveToFirst()) {
            do {
                keywords.add(new NewsKeyword(cursor.getString(0), cursor.getInt(1), Integer.valueOf(cursor.getInt(2))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return keywords;
    }

    /**
     * Reads one article's keywords of exactly the given type; recordKeywordViews calls it with
     * 10000. Returns an empty list when nothing matches and null only when there is no cursor.
     */
    public static List getKeywordsOfType(Context context, String newsId, int type) {
        String[] cols = new String[]{"WORD", "TYPE", "WEIGHT"};
        String where = "NEWS_ID=? AND TYPE=?";
        String[] args = new String[]{newsId, String.valueOf(type)};
        Cursor cursor = context.getContentResolver().query(News.URI_KEYWORD, cols, where, args, null);
        if (cursor == null) {
            return null;
        }
        List<NewsKeyword> keywords = new ArrayList<NewsKeyword>();
        if (cursor.moveToFirst()) {
            do {
                keywords.add(new NewsKeyword(cursor.getString(0), cursor.getInt(1), Integer.valueOf(cursor.getInt(2))));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return keywords;
    }

    /**
     * Leaves NEWS_ID out of the projection and reuses the id argument in the record. Returns null
     * for a null id, a missing cursor or no matching row, and reads only the first row.
     */
    public static NewsRecord getNewsById(Context context, String id) {
        if (id == null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        String[] cols = new String[]{"TITLE", "SHORT_TITLE", "CATEGORY", "LINK", "SPEAK_PREWORD", "PREWORD", "PREWORD_PARTS", "SPEAK_PREWORD_2ND", "PREWORD_2ND", "PREWORD_PARTS_2ND", "SPEAK_TITLE", "SPEAK_SUMMARY", "UPDATEMILLIS", "USER_INTEREST", "SPEAK_USER_INTEREST", "WORD_TYPE", "CROSS_TOPIC_CATEGORY", "provider", "related", "word_popularity"};
        String where = "NEWS_ID=?";
        String[] args = new String[]{id};
        Cursor cursor = resolver.query(News.URI_NEWS, cols, where, args, null);
        if (cursor == null) {
            return null;
        }
        NewsRecord rec = null;
        if (cursor.moveToFirst()) {
            String title = cursor.getString(cursor.getColumnIndex("TITLE"));
            String category = NewsCategoryCache.getCategoryNameById(context, cursor.getString(cursor.getColumnIndex("CATEGORY")));
            String url = cursor.getString(cursor.getColumnIndex("LINK"));
            String speakPreWord = cursor.getString(cursor.getColumnIndex("SPEAK_PREWORD"));
            String preWord = cursor.getString(cursor.getColumnIndex("PREWORD"));
            String preWordParts = cursor.getString(cursor.getColumnIndex("PREWORD_PARTS"));
            String speakPreWord2nd = cursor.getString(cursor.getColumnIndex("SPEAK_PREWORD_2ND"));
            String preWord2nd = cursor.getString(cursor.getColumnIndex("PREWORD_2ND"));
            String preWordParts2nd = cursor.getString(cursor.getColumnIndex("PREWORD_PARTS_2ND"));
            String speakTitle = cursor.getString(cursor.getColumnIndex("SPEAK_TITLE"));
            String speakSummary = cursor.getString(cursor.getColumnIndex("SPEAK_SUMMARY"));
            long timestamp = cursor.getLong(cursor.getColumnIndex("UPDATEMILLIS"));
            int userInterest = cursor.getInt(cursor.getColumnIndex("USER_INTEREST"));
            String speakUserInterest = cursor.getString(cursor.getColumnIndex("SPEAK_USER_INTEREST"));
            int wordType = cursor.getInt(cursor.getColumnIndex("WORD_TYPE"));
            int crossTopicCategory = cursor.getInt(cursor.getColumnIndex("CROSS_TOPIC_CATEGORY"));
            String provider = cursor.getString(cursor.getColumnIndex("provider"));
            String shortTitle = cursor.getString(cursor.getColumnIndex("SHORT_TITLE"));
            String related = cursor.getString(cursor.getColumnIndex("related"));
            int wordPopularity = cursor.getInt(cursor.getColumnIndex("word_popularity"));
            rec = new NewsRecord(id, title, category, url, speakPreWord, preWord, preWordParts, speakPreWord2nd, preWord2nd, preWordParts2nd, speakTitle, speakSummary, timestamp, userInterest, speakUserInterest, wordType, crossTopicCategory, provider, shortTitle, related, wordPopularity);
        }
        cursor.close();
        return rec;
    }

    /**
     * Method 0 selects the recency-only ordering in queryNewsRecords.
     */
    private static List getUnreadNews(Context context, int count, List categories) {
        return queryNewsRecords(context, count, categories, 0);
    }

    /* method 1 sorts by user interest, then by update time;
     * any other method sorts by update time only.
     * A count of -1 means no limit.
     */
    private static List queryNewsRecords(Context context, int count, List categories, int method) {
        String where = null;
        String[] cols = new String[]{"NEWS_ID", "TITLE", "SHORT_TITLE", "CATEGORY", "LINK", "SPEAK_PREWORD", "PREWORD", "PREWORD_PARTS", "SPEAK_PREWORD_2ND", "PREWORD_2ND", "PREWORD_PARTS_2ND", "SPEAK_TITLE", "SPEAK_SUMMARY", "UPDATEMILLIS", "USER_INTEREST", "SPEAK_USER_INTEREST", "WORD_TYPE", "CROSS_TOPIC_CATEGORY", "provider", "related", "word_popularity"};
        String orderBy;
        if (method == 1)
            orderBy = "USER_INTEREST DESC, UPDATEMILLIS DESC";
        else
            orderBy = "UPDATEMILLIS DESC";
        // Both branches restrict to READ_FLAG 0, so read articles never appear here. With
        // categories the clause becomes, for example, (CATEGORY = 3 OR CATEGORY = 5) AND READ_FLAG
        // == 0.
        if (categories != null && categories.size() > 0) {
            StringBuilder categorySql = new StringBuilder();
            categorySql.append("(");
            categorySql.append("CATEGORY");
            categorySql.append(" = ");
            categorySql.append((String) categories.get(0));
            int i = 1;
            while (i < categories.size()) {
                categorySql.append(" OR ");
                categorySql.append("CATEGORY");
                categorySql.append(" = ");
                categorySql.append((String) categories.get(i));
                i++;
            }

            categorySql.append(") AND ").append("READ_FLAG == 0");
            where = categorySql.toString();
        } else {
            where = "READ_FLAG == 0";
        }
        Cursor cursor = context.getContentResolver().query(News.URI_NEWS, cols, where, null, orderBy);
        if (cursor == null) {
            return null;
        }
        // The array gets the smaller of the row count and count, and -1 takes every row. For
        // example, 10 rows with count 3 give 3 slots, and 2 rows with count 3 give 2.
        int resultCount = cursor.getCount();
        NewsRecord[] news;
        if (resultCount < count || count == -1) {
            news = new NewsRecord[resultCount];
        } else {
            news = new NewsRecord[count];
        }
        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(cursor.getColumnIndex("NEWS_ID"));
                String title = cursor.getString(cursor.getColumnIndex("TITLE"));
                String category = NewsCategoryCache.getCategoryNameById(context, cursor.getString(cursor.getColumnIndex("CATEGORY")));
                String url = cursor.getString(cursor.getColumnIndex("LINK"));
                String speakPreWord = cursor.getString(cursor.getColumnIndex("SPEAK_PREWORD"));
                String preWord = cursor.getString(cursor.getColumnIndex("PREWORD"));
                String preWordParts = cursor.getString(cursor.getColumnIndex("PREWORD_PARTS"));
                String speakPreWord2nd = cursor.getString(cursor.getColumnIndex("SPEAK_PREWORD_2ND"));
                String preWord2nd = cursor.getString(cursor.getColumnIndex("PREWORD_2ND"));
                String preWordParts2nd = cursor.getString(cursor.getColumnIndex("PREWORD_PARTS_2ND"));
                String speakTitle = cursor.getString(cursor.getColumnIndex("SPEAK_TITLE"));
                String speakSummary = cursor.getString(cursor.getColumnIndex("SPEAK_SUMMARY"));
                long timestamp = cursor.getLong(cursor.getColumnIndex("UPDATEMILLIS"));
                int userInterest = cursor.getInt(cursor.getColumnIndex("USER_INTEREST"));
                String speakUserInterest = cursor.getString(cursor.getColumnIndex("SPEAK_USER_INTEREST"));
                int wordType = cursor.getInt(cursor.getColumnIndex("WORD_TYPE"));
                int crossTopicCategory = cursor.getInt(cursor.getColumnIndex("CROSS_TOPIC_CATEGORY"));
                String provider = cursor.getString(cursor.getColumnIndex("provider"));
                String shortTitle = cursor.getString(cursor.getColumnIndex("SHORT_TITLE"));
                String related = cursor.getString(cursor.getColumnIndex("related"));
                int wordPopularity = cursor.getInt(cursor.getColumnIndex("word_popularity"));
                news[i] = new NewsRecord(id, title, category, url, speakPreWord, preWord, preWordParts, speakPreWord2nd, preWord2nd, preWordParts2nd, speakTitle, speakSummary, timestamp, userInterest, speakUserInterest, wordType, crossTopicCategory, provider, shortTitle, related, wordPopularity);
                // The loop stops once i reaches count, so it never writes past the array. With -1
                // the count test short-circuits and every row is read.
                i++;
            } while ((count == -1 || i != count) && cursor.moveToNext());
        }

        cursor.close();
        // Freshness filtering runs after the count limit. A request for 3 therefore returns fewer
        // when some of the first 3 rows are stale, because rows past the limit are never used to
        // fill the gap.
        return filterFresh(news);
    }

    /**
     * Uses the same count rules as getTopNews, but the results come from getUnreadNews, newest
     * first with no interest ranking.
     */
    public static List getLatestUnread(Context context, int count) {
        if (count < -1) {
            return null;
        }
        if (count == 0) {
            return Arrays.asList(new NewsRecord[0]);
        }
        return getUnreadNews(context, count, null);
    }

    /**
     * Mirrors getTopNewsByCategories but with the recency-only order. Null or empty categories, a
     * count below -1 or any unknown name each give null.
     */
    public static List getLatestUnreadByCategories(Context context, int count, List categoryNames) {
        if (count < -1 || categoryNames == null || categoryNames.size() < 1) {
            return null;
        }
        if (count == 0) {
            return Arrays.asList(new NewsRecord[0]);
        }
        List<String> categories = convertCategories(context, categoryNames);
        if (categories == null) {
            return null;
        }
        return getUnreadNews(context, count, categories);
    }


    /**
     * Prunes week-old rows first, so the returned counters cover only words updated in the last
     * seven days. Every column is fetched, and WORD, COUNT and UPDATEMILLIS are read by name. A
     * missing cursor yields an empty list, not null.
     */
    public static ArrayList getViewKeywords(Context context) {
        ArrayList<ViewNewsKeyword> keywords = new ArrayList<ViewNewsKeyword>();
        ContentResolver resolver = context.getContentResolver();
        deleteOldViewKeywords(resolver, System.currentTimeMillis());
        Cursor cursor = resolver.query(News.URI_VIEW_KEYWORD, null, null, null, null);
        if (cursor == null) {
            return keywords;
        }
        while (cursor.moveToNext()) {
            String word = cursor.getString(cursor.getColumnIndex("WORD"));
            int count = cursor.getInt(cursor.getColumnIndex("COUNT"));
            long update = cursor.getLong(cursor.getColumnIndex("UPDATEMILLIS"));
            keywords.add(new ViewNewsKeyword(word, count, update));
        }

        cursor.close();
        return keywords;
    }

    /**
     * Returns true when at least one row, read or unread, has UPDATEMILLIS within the last
     * 21,600,000 ms. The boundary is inclusive here, while the test in filterFresh is strict.
     */
    public static boolean hasRecentNews(Context context) {
        long from = System.currentTimeMillis() - DEFAULT_MAX_AGE;
        String where = "UPDATEMILLIS>=?";
        String[] args = new String[]{String.valueOf(from)};
        Cursor cursor = context.getContentResolver().query(News.URI_NEWS, null, where, args, null);
        if (cursor == null) {
            return false;
        }
        int rowCount = cursor.getCount();
        cursor.close();
        return rowCount > 0;
    }

    /**
     * Forwards the score as its decimal string (42 becomes "42") together with the id to
     * NewsCategoryCache.insertCategory.
     */
    public static void saveNewsScore(Context context, int score, String id) {
        NewsCategoryCache.insertCategory(context, String.valueOf(score), id);
    }

    /**
     * Checks that the row exists before updating, so an id with no row causes no update. Setting
     * READ_FLAG to 1 removes the article from the READ_FLAG 0 filters in queryNews, getNewsIds and
     * queryNewsRecords.
     */
    public static void markNewsRead(Context context, String id) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = News.URI_NEWS;
        String selection = "NEWS_ID= ?";
        String[] selectionArgs = new String[]{id};
        Cursor cursor = resolver.query(uri, null, selection, selectionArgs, null);
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("NEWS_ID", id);
            values.put("READ_FLAG", Integer.valueOf(1));
            context.getContentResolver().update(uri, values, selection, selectionArgs);
        }
        cursor.close();
    }

    /**
     * Passes -1 as the topic, so CROSS_TOPIC_CATEGORY is left as stored.
     */
    public static void setUserInterest(Context context, String newsId, int value, String keywords) {
        setUserInterestWithTopic(context, newsId, value, keywords, -1);
    }

    /**
     * Updates one article's interest columns inside the transaction and commit bracket. A positive
     * interestLevel gives the record the widest window in filterFresh and sorts it first under
     * method 1 in queryNewsRecords.
     */
    public static void setUserInterestWithTopic(Context context, String newsId, int interestLevel, String speakInterest, int crossTopicCategory) {
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(News.URI_TRANSACTION, null);
        ContentValues values = new ContentValues();
        values.put("USER_INTEREST", Integer.valueOf(interestLevel));
        values.put("SPEAK_USER_INTEREST", speakInterest);
        // A negative value leaves the stored topic unchanged; 0 or above is written.
        if (crossTopicCategory >= 0) {
            values.put("CROSS_TOPIC_CATEGORY", Integer.valueOf(crossTopicCategory));
        }

        String where = "NEWS_ID= ?";
        String[] whereArgs = new String[]{newsId};
        resolver.update(News.URI_NEWS, values, where, whereArgs);
        resolver.insert(News.URI_COMMIT, null);
    }

    /**
     * Increments a per-word view counter for each type-10000 keyword of the article. Old rows are
     * pruned first, then for each keyword the current COUNT is read, any existing row is deleted,
     * and a new row with COUNT + 1 and the current time is queued. Example: a word stored with
     * COUNT 2 ends with COUNT 3, while a word whose row was older than seven days is pruned first
     * and restarts at 1.
     */
    public static void recordKeywordViews(Context context, String id) {
        ContentResolver resolver = context.getContentResolver();
        long now = System.currentTimeMillis();
        deleteOldViewKeywords(resolver, now);
        List<NewsKeyword> keywords = getKeywordsOfType(context, id, 10000);
        ArrayList<ContentValues> statsUpdate = new ArrayList<ContentValues>();
        for (int i = 0; i < keywords.size(); ++i) {
            int count = 0;
            String where = "WORD=?";
            String[] args = new String[]{keywords.get(i).getWord()};
            Uri uri = News.URI_VIEW_KEYWORD;
            Cursor cursor = resolver.query(uri, null, where, args, null);
            // With no row for the word, count stays 0 and the word is queued with COUNT 1.
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                count = cursor.getInt(cursor.getColumnIndex("COUNT"));
            }

            cursor.close();
            // Removes the old row so that the queued insert replaces it instead of adding a second
            // row for the same word.
            if (count >= 1) {
                resolver.delete(uri, where, args);
            }

            ContentValues values = new ContentValues();
            values.put("WORD", keywords.get(i).getWord());
            ++count;
            values.put("COUNT", Integer.valueOf(count));
            values.put("UPDATEMILLIS", Long.valueOf(now));
            statsUpdate.add(values);
        }

        // Every queued row goes into a single bulkInsert after the loop. With no type-10000
        // keywords, an empty array is passed.
        context.getContentResolver().bulkInsert(News.URI_VIEW_KEYWORD, statsUpdate.toArray(new ContentValues[0]));
    }
}
