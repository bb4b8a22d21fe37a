/*
 * Fetches an RSS feed, parses its items and upserts them into the news content provider, and
 * deletes stored news whose TTL has passed. fetchAndStore resolves the feed address, requests it,
 * runs parseFeed and then saveItems. The static items array and ttl carry data between those two
 * steps, so parseFeed must finish before saveItems, and each parse replaces the previous items.
 */
package news.feed;

import api.CertHttpClient;
import api.Logger2;
import api.ProviderUris;
import api.StreamData;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.SparseArray;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class NewsRssParser {
    /**
     * Feed time-to-live in minutes, copied into each item's TTL; it starts at 720 and keeps the
     * last value parsed across calls.
     */
    private static String ttl = "720";
    /**
     * Parsed records keyed 0 to n-1, read by saveItems.
     */
    private static SparseArray items;

    /**
     * Returns true only for an rss root with a non-empty version and at least one item; an empty
     * title, a GUID repeated in this feed, an unparseable pubdate or updateddate, or a parser or
     * IO exception returns false.
     */
    private static boolean parseFeed(InputStream inputStream) {
        XmlPullParser parser = Xml.newPullParser();
        ArrayList guidList = new ArrayList();
        String rssVersion = "";
        ContentValues data = null;
        String element = "";
        long updateTime = System.currentTimeMillis();

        if (inputStream == null) {
            Logger2.debug("NewsParser", "paramParser : " + "istream is null");
            return false;
        }

        items = new SparseArray();

        try {
            parser.setInput(inputStream, "UTF-8");
            // require with event 2 (START_TAG) throws unless the first tag is rss.
            parser.nextTag();
            parser.require(2, null, "rss");
            rssVersion = parser.getAttributeValue(null, "version");
            rssVersion = rssVersion == null ? "" : rssVersion.trim();

            if (rssVersion.isEmpty()) {
                Logger2.debug("NewsParser", "RSS Version is empty");
                return false;
            }

            boolean inside_item = false;

            // XmlPullParser codes: 1 END_DOCUMENT stops the loop, 2 START_TAG, 3 END_TAG, 4 TEXT.
            for (int evtType = parser.getEventType(); evtType != 1; evtType = parser.next()) {
                if (evtType != 2) {
                    if (evtType != 3) {
                        if (evtType == 4) {
                            String text = parser.getText();
                            if (inside_item) {
                                if (element.equals("title")) {
                                    if (text.trim().isEmpty()) {
                                        Logger2.debug("NewsParser", "Title is empty");
                                        return false;
                                    }
                                    Logger2.debug("NewsParser", "title : " + text);
                                    data.put("TITLE", text);
                                } else if (element.equals("category")) {
                                    data.put("CATEGORY", text);
                                } else if (element.equals("link")) {
                                    data.put("LINK", text);
                                } else if (element.equals("guid")) {
                                    // GUIDs are compared only within this feed; stored rows with
                                    // the same GUID are updated later by saveItems.
                                    if (guidList.contains(text)) {
                                        Logger2.debug("NewsParser", "GUID is duplicated");
                                        return false;
                                    }
                                    guidList.add(text);
                                    data.put("GUID", text);
                                } else if (element.equals("pubdate")) {
                                    // parseDate returns 0 on failure, so 0 marks an invalid date.
                                    if (parseDate(text) == 0L) {
                                        Logger2.debug("NewsParser", "PUBDATE is invalid");
                                        return false;
                                    }
                                    data.put("PUBDATE", text);
                                } else if (element.equals("updateddate")) {
                                    if (parseDate(text) == 0L) {
                                        Logger2.debug("NewsParser", "UPDATEDATE is invalid");
                                        return false;
                                    }
                                    data.put("UPDATEDDATE", text);
                                }
                            } else if (element.equals("ttl")) {
                                // A ttl outside any item sets the value for items that close after
                                // it.
                                ttl = text.trim();
                            }
                        }
                    } else {
                        String tag = parser.getName();
                        // Closing an item stamps the current ttl, defaults a missing updateddate
                        // to the parse start time, and stores the record at index items.size(),
                        // keeping keys consecutive from 0.
                        if (tag.toLowerCase(Locale.JAPANESE).equals("item")) {
                            data.put("TTL", ttl);
                            if (data.getAsString("UPDATEDDATE") == null) {
                                data.put("UPDATEDDATE", formatDate(updateTime));
                            }
                            items.put(items.size(), data);
                            inside_item = false;
                            data = null;
                        }
                        // Clearing element on each end tag stops whitespace between tags from
                        // being stored under the last element.
                        element = "";
                    }
                } else {
                    String tag = parser.getName();
                    // Lower-casing lets pubDate and updatedDate match the checks above.
                    element = tag.toLowerCase(Locale.JAPANESE);
                    if (element.equals("item")) {
                        inside_item = true;
                        data = new ContentValues();
                    }
                }
            }
        } catch (XmlPullParserException e) {
            Logger2.logException("NewsParser", "paramParser : " + e.getClass().getName(), e);
            return false;
        } catch (IOException e) {
            Logger2.logException("NewsParser", "paramParser : " + e.getClass().getName(), e);
            return false;
        }

        // A well-formed feed without items still counts as a failure.
        if (items.size() == 0) {
            Logger2.debug("NewsParser", "News is empty");
            return false;
        }
        return true;
    }

    /**
     * Deletes rows whose UPDATEDDATE is older than their TTL in minutes. Example: TTL 720 gives
     * 720 × 60 × 1000 = 43,200,000 ms, so a row updated over 12 hours ago is removed. GUIDs are
     * collected first and deleted after the cursor closes. An unparseable date reads as 0 and so
     * counts as expired.
     */
    public static void removeExpired(Context context) {
        SparseArray expiredArray = new SparseArray();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(ProviderUris.newsUri, null, null, null, null);
        long expiredDate = System.currentTimeMillis();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                long updateDate = parseDate(cursor.getString(cursor.getColumnIndex("UPDATEDDATE")));
                long ttlTime = Long.parseLong(cursor.getString(cursor.getColumnIndex("TTL"))) * 60 *
                        1000;
                if (expiredDate - updateDate > ttlTime) {
                    expiredArray.put(expiredArray.size(),
                            cursor.getString(cursor.getColumnIndex("GUID")));
                }
            }
            cursor.close();
        }

        for (int i = 0; i < expiredArray.size(); i++) {
            String[] guid = {(String) expiredArray.get(i)};
            resolver.delete(ProviderUris.newsUri, "GUID =?", guid);
        }
    }

    /**
     * Returns 0 after a successful parse and save; -4 for a null stream or a failed parse or save;
     * otherwise the request result's non-zero getLength value unchanged.
     */
    public static long fetchAndStore(String serviceId, String checkCode, Context serviceContext) {
        String requestUrl = resolveFeedUrl(serviceContext, serviceId);
        StreamData streamData = CertHttpClient.requestUrl(serviceContext, requestUrl, checkCode);
        long resultCode = streamData.getLength();

        if (resultCode != 0L) {
            return resultCode;
        }
        if (streamData.getStream() == null) {
            Logger2.debug("NewsParser", "inputStream is null");
            return -4L;
        }
        if (parseFeed(streamData.getStream())) {
            return saveItems(serviceContext);
        }
        return -4L;
    }

    /**
     * For one fixed provider authority returns a constant address; otherwise the SRC of the first
     * schedule row for serviceId, or null if there is none.
     */
    private static String resolveFeedUrl(Context context, String serviceId) {
        if (ProviderUris.getAuthority().equals("jp.co.welrirel.android.cdl.content.check.provider")) {
            return "https://feed.example/api/feed";
        }
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {"SRC"};
        String[] selectionArgs = {serviceId};
        Cursor cursor = resolver.query(ProviderUris.scheduleUri, projection, "SERVICE_ID =?",
                selectionArgs, null);
        String src = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                src = cursor.getString(cursor.getColumnIndex("SRC"));
            }
            cursor.close();
        }
        return src;
    }

    /**
     * Uses parseDate's pattern and locale, so default UPDATEDDATE values can be parsed back in
     * removeExpired.
     */
    private static String formatDate(long updateDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z",
                Locale.ENGLISH);
        return dateFormat.format(new Date(updateDate));
    }

    /**
     * Each item is updated by GUID and inserted only when no row changed. Inserts on
     * transactionUri and commitUri bracket the loop; the first SQLException inserts on rollbackUri
     * and returns -4.
     */
    private static long saveItems(Context context) {
        ContentResolver resolver = context.getContentResolver();
        resolver.insert(ProviderUris.transactionUri, null);

        for (int i = 0; i < items.size(); i++) {
            try {
                String[] guidArg = {((ContentValues) items.get(i)).getAsString("GUID")};
                if (resolver.update(ProviderUris.newsUri, (ContentValues) items.get(i),
                        "GUID =?", guidArg) == 0) {
                    resolver.insert(ProviderUris.newsUri, (ContentValues) items.get(i));
                }
            } catch (SQLException e) {
                Logger2.logException("NewsParser", "saveData : " + e.getClass().getName(), e);
                resolver.insert(ProviderUris.rollbackUri, null);
                return -4L;
            }
        }
        resolver.insert(ProviderUris.commitUri, null);
        return 0L;
    }

    /**
     * Returns epoch milliseconds, or 0 when the text does not match the pattern with English day
     * and month names.
     */
    private static long parseDate(String updateDate) {
        long updateTime = 0L;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z",
                    Locale.ENGLISH);
            Date date = dateFormat.parse(updateDate);
            updateTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Logger2.debug("NewsParser", "updateTime : " + updateTime);
        return updateTime;
    }
}
