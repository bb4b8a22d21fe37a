/*
 * Downloads a program rating feed for the stored area, parses its XML into rows and writes them
 * into the program rating content provider. fetchRatings is the entry point: it builds the query,
 * asks findLatestDataDate which day the provider already covers, requests the feed, and then calls
 * parseStream followed by saveRows. parseStream and saveRows pass data through the static fields
 * rows and area, so they must run in that order, and concurrent calls would share that state.
 * Results come back as codes, with zero for success or when nothing needs fetching and negative
 * values for failures.
 */
package epg.schedule;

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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import api.Logger2;
import api.ProviderUris;
import api.StreamData;
import api.CertHttpClient;
import jp.co.welrirel.android.cdl.content.feed.FeedServiceManager;

public abstract class ProgramRatingParser {
    private static final String TAG = "ProgramRatingParser";

    /**
     * Area name taken from the feed's own area element during parsing, not the value read in
     * fetchRatings; saveRows and deleteStaleRows both use it.
     */
    private static String area = "";
    private static final String ROOT_TAG = "response";
    private static final String DAY_TAG = "day";
    private static final String PROG_TAG = "program";

    private static final String TITLE_CONTENT = "title";
    private static final String TITLE_KANA_CONTENT = "title_kana";
    private static final String RANK_CONTENT = "rank";
    private static final String START_CONTENT = "start";
    private static final String END_CONTENT = "end";
    private static final String STATION_CONTENT = "station";
    private static final String GENRE_CONTENT = "genre";
    private static final String LINK_CONTENT = "link";
    private static final String AREA_CONTENT = "area";
    private static final String DATE_CONTENT = "date";

    /**
     * Parsed rows keyed 0, 1, 2 and so on in document order, each a ContentValues ready for the
     * provider; replaced on every successful parse start.
     */
    private static SparseArray rows;

    private static boolean parseStream(InputStream istream) {
        XmlPullParser parser = Xml.newPullParser();
        if (istream != null) {
            try {
                parser.setInput(istream, "UTF-8");
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);

                rows = new SparseArray();
                int eventType = parser.getEventType();

                String name = null, day = "", link = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Tag names are lowercased so matching against the constants ignores
                            // case.
                            name = parser.getName().toLowerCase(Locale.JAPANESE);
                            if (name.equals(DAY_TAG)) {
                                String dateStr = parser.getAttributeValue(null, DATE_CONTENT);
                                // Stored as epoch milliseconds in text form, so a missing date
                                // attribute yields "0" and an unparseable one also ends up as "0"
                                // through parseDate.
                                day = (dateStr != null) ? Long.toString(parseDate(dateStr)) : "0";
                            } else if (name.equals(PROG_TAG)) {
                                String title = parser.getAttributeValue(null, TITLE_CONTENT);
                                String title_kana
                                        = parser.getAttributeValue(null, TITLE_KANA_CONTENT);
                                String rankStr
                                        = parser.getAttributeValue(null, RANK_CONTENT);
                                String station
                                        = parser.getAttributeValue(null, STATION_CONTENT);
                                String genre
                                        = parser.getAttributeValue(null, GENRE_CONTENT);
                                String startStr
                                        = parser.getAttributeValue(null, START_CONTENT);
                                String endStr
                                        = parser.getAttributeValue(null, END_CONTENT);

                                long start = 0, end = 0;
                                // If either timestamp is missing both stay 0, and if only the end
                                // fails to parse, start keeps its value while end stays 0.
                                if (startStr != null && endStr != null) {
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ssZZ", Locale.JAPAN);
                                    try {
                                        start = sdf.parse(startStr).getTime();
                                        end = sdf.parse(endStr).getTime();

                                    } catch (ParseException e) {
                                        Logger2.logException(TAG,
                                                e.getClass().getName(), e);
                                    }
                                }

                                ContentValues values = new ContentValues();
                                values.put("AREA", area);
                                values.put("DATE", day);
                                values.put("TITLE", title);
                                values.put("TITLE_KANA", title_kana);
                                values.put("RANK", rankStr);
                                values.put("STATION", station);
                                values.put("GENRE", genre);
                                values.put("START", start);
                                values.put("END", end);
                                // Each program takes the last link text seen, so a link element
                                // must come before the programs it should apply to.
                                values.put("LINK", link);
                                // Using the current size as key appends, keeping keys contiguous
                                // for the index loop in saveRows.
                                rows.put(rows.size(), values);
                            }
                            break;
                        case XmlPullParser.TEXT:
                            String text = parser.getText();
                            if (name.equals(AREA_CONTENT)) {
                                area = text;
                            } else if (name.equals(LINK_CONTENT)) {
                                link = text;
                            }
                            // Clearing the name means only the first text event after an area or
                            // link tag is captured, not later whitespace or nested text.
                            name = "";
                            break;
                    }
                    eventType = parser.next();

                }
            } catch (XmlPullParserException xppe) {
                Logger2.logException(TAG, "dataParser : "
                        + xppe.getClass().getName(), xppe);
                return false;
            } catch (IOException ioe) {
                Logger2.logException(TAG, "dataParser : "
                        + ioe.getClass().getName(), ioe);
                return false;
            } finally {
                try {
                    istream.close();
                } catch (IOException ioe) {
                    Logger2.logException(TAG, ioe.getClass().getName(), ioe);
                }
            }
        } else {
            Logger2.debug(TAG, "dataParser : " + "istream is null");
            return false;
        }

        return true;
    }

    public static long fetchRatings(String serviceId, String url, Context context) {

        FeedServiceManager feedManager = FeedServiceManager.getInstance();
        String area = feedManager.getStoredParam(context, serviceId, null, "area");
        // Returns -43 when the stored area is absent or holds the placeholder value, before any
        // request is made.
        if (area == null || area.equals("NOT DEFINED")) {
            Logger2.debug(TAG, "area is not set");
            return -43;
        }

        url += ("&area=" + area);

        String rankingFormat = feedManager.getStoredParam(
                context, serviceId, null, "ranking_format");
        if (rankingFormat != null)
            url += ("&ranking_format=" + rankingFormat);

        String ratingUrl = buildRatingUrl(context, serviceId);
        long newestData = findLatestDataDate(context, area);
        // findLatestDataDate returns 0 when yesterday already has rows, -1 when neither checked
        // day does, otherwise the day to request from.
        if (newestData == 0) {
            Logger2.debug(TAG, "Today's data exists");
            return 0;
        } else if (newestData == -1) {
            Logger2.debug(TAG, "No data exists");
            url += ("&date=00000000");
        } else {
            url += ("&date=" + formatDate(newestData));
        }

        StreamData stream = CertHttpClient.requestUrlWithAgent(context, ratingUrl, url, "EmoPar/");

        // Any non-zero length reported by the request is returned as-is and the body is not
        // parsed.
        if (stream.getLength() != 0) {
            return stream.getLength();
        }

        InputStream is = stream.getStream();
        if (is != null) {
            if (!parseStream(is)) {
                return -4;
            }
        } else {
            Logger2.debug(TAG, "inputStream is null");
            return -4;
        }

        // Reached only after a successful parse, so rows holds this response's programs.
        return saveRows(context);
    }
    /**
     * Starts from yesterday's local midnight and checks that day and the one before, newest first.
     * For example, if yesterday has rows it returns 0; if only the day before has rows it returns
     * that day's midnight, yesterday minus 86400000; if neither does it returns -1.
     */
    public static long findLatestDataDate(Context cxt, String area) {
        long today = yesterdayMidnightMillis();
        for (int i = 0; i > -2; i--) {
            long day = today + i * 24 * 60 * 60 * 1000;
            int count = countProgramsOnDay(cxt, day, area);
            if (count > 0)
                return (today == day) ? 0 : day;
        }

        return -1;
    }

    public static int countProgramsOnDay(Context cxt, long day, String area) {
        String date1 = Long.toString(day);
        // The range covers one full day: for a day value of 0 the bounds are "0" and "86399999".
        String date2 = Long.toString(day + 86400000 - 1);
        int count = 0;
        ContentResolver resolver = cxt.getContentResolver();
        Cursor c = resolver.query(ProviderUris.programRatingUri, null,
                "DATE between ? and ? and AREA = ?",
                new String[]{date1, date2, area}, null);
        if (c != null) {
            count = c.getCount();
            c.close();
        }

        return count;
    }

    private static String buildRatingUrl(Context cxt, String serviceId) {
        return FeedUrl.getFeedUrl() + "?sid=" + serviceId;
    }

    /**
     * Local midnight at the start of the previous calendar day in the default time zone; the
     * provider's DATE values and all day arithmetic here are based on it.
     */
    private static long yesterdayMidnightMillis() {
        Calendar c = Calendar.getInstance();

        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.DAY_OF_YEAR, -1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }
    /**
     * Formats in the default time zone as eight digits, matching the date query parameter built in
     * fetchRatings.
     */
    public static String formatDate(long date) {
        SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        return dateFormat.format(new Date(date));
    }

    private static int deleteStaleRows(Context cxt) {
        long yesterday = yesterdayMidnightMillis();
        // Deletes rows dated before two days prior to yesterday's midnight, and every row whose
        // area differs from the one just parsed, so only one area is kept.
        String condition = "DATE < " +
                (yesterday - 2 * 24 * 60 * 60 * 1000) + " OR AREA <> ?";

        ContentResolver resolver = cxt.getContentResolver();
        return resolver.delete(ProviderUris.programRatingUri, condition, new String[]{area});
    }

    private static long saveRows(Context cxt) {

        // Returns -5 when no area could be determined, leaving the provider untouched.
        if (area == null) {
            return -5;
        }

        ContentResolver resolver = cxt.getContentResolver();
        // Inserting into the transaction URI and later the commit URI brackets the delete and all
        // upserts.
        resolver.insert(ProviderUris.transactionUri, null);

        deleteStaleRows(cxt);
        // A SQLException stops the loop, but the commit insert below still runs, so rows written
        // before the failure are kept.
        try {
            for (int i = 0; i < rows.size(); i++) {

                String date = ((ContentValues) rows.get(i)).getAsString("DATE");
                String rank = ((ContentValues) rows.get(i)).getAsString("RANK");
                String title = ((ContentValues) rows.get(i)).getAsString("TITLE");
                // Upserts by DATE, RANK and TITLE: an existing match is overwritten, and a row is
                // inserted only when the update touched nothing.
                int updatedRows = resolver.update(ProviderUris.programRatingUri,
                        (ContentValues) rows.get(i), "DATE =? and RANK=? and TITLE =?",
                        new String[]{date, rank, title});

                if (updatedRows == 0)
                    resolver.insert(ProviderUris.programRatingUri, (ContentValues) rows.get(i));
            }
        } catch (SQLException sqle) {
            Logger2.logException(TAG, sqle.getClass().getName(), sqle);
        }

        resolver.insert(ProviderUris.commitUri, null);

        return 0;
    }

    /**
     * Parses an eight-digit day to local midnight in milliseconds; on failure the stack trace is
     * printed and 0 is returned.
     */
    private static long parseDate(String dateStr) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        long ret;
        try {
            Date updateDate = inputFormat.parse(dateStr);
            ret = updateDate.getTime();
        } catch (ParseException pe) {
            pe.printStackTrace();
            ret = 0;
        }

        Logger2.debug(TAG, "updateTime : " + ret);

        return ret;
    }
}
