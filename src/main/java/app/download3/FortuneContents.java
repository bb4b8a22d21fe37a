/*
 * Parses every fortune into a row first, then replaces the Fortune table and records the answer's
 * top-level date in day, which getDay exposes. A parse failure returns false before any delete, so
 * the stored fortunes and day keep their previous values.
 */
package app.download3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import app.device2.Logger2;
import app.download2.ConfiguredServerDownloadJob;
import app.download2.EpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.welrirel.android.environment.db.contact.Fortune;

import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 星座占いをダウンロードしてデータベースに保存する. The answer replaces the stored fortunes; every
 * row gets the download time as DATEMILLIS, which ZodiacFortune.hasRecentFortune reads. The answer
 * is taken as JSON named by the fortune columns: {"date":"20260101","fortunes":[{"constellation":
 * "牡羊座","constellation_name":..,"term":..,"ranking":1,"total_fortune_text":..,
 * "total_fortune_grade":5,"love_..","money_..","business_.."}]}; its date is the fortune's day.
 */
public class FortuneContents extends ConfiguredServerDownloadJob {
    /**
     * Each column is read from the JSON key formed by its name in lower case, so "TERM" is read
     * from "term".
     */
    private static final String[] COLUMNS = {
            Fortune.CONSTELLATION_KEY, Fortune.CONSTELLATION_NAME_KEY, "TERM", Fortune.RANKING_KEY,
            Fortune.TOTAL_FORTUNE_TEXT_KEY, Fortune.TOTAL_FORTUNE_GRADE_KEY,
            Fortune.LOVE_FORTUNE_TEXT_KEY, Fortune.LOVE_FORTUNE_GRADE_KEY,
            Fortune.MONEY_FORTUNE_TEXT_KEY, Fortune.MONEY_FORTUNE_GRADE_KEY,
            Fortune.BUSINESS_FORTUNE_TEXT_KEY, Fortune.BUSINESS_FORTUNE_GRADE_KEY};

    /**
     * Set only after the table has been replaced, so it always matches the stored rows.
     */
    private String day;

    public FortuneContents(Context context, ContentsCallback callback) {
        super(context, callback);
    }

    /** The day of the last downloaded fortunes, or null before a download. */
    public String getDay() {
        return day;
    }

    @Override
    public String getName() {
        return "Fortune";
    }

    @Override
    protected String getUrl() {
        return EpsServer.getServerUrl() + "fortune.php";
    }

    @Override
    protected boolean readStream(InputStream in) throws IOException {
        String text = TextStreamsKt.readText(new InputStreamReader(in, "UTF-8"));
        ContentValues[] rows;
        String date;
        try {
            JSONObject answer = new JSONObject(text);
            // A missing "date" or "fortunes" throws here and fails the parse before anything is
            // stored.
            date = answer.getString("date");
            JSONArray fortunes = answer.getJSONArray("fortunes");
            // Taken once, so all rows of one download share the same DATEMILLIS.
            long now = System.currentTimeMillis();
            rows = new ContentValues[fortunes.length()];
            for (int i = 0; i < fortunes.length(); i++) {
                JSONObject fortune = fortunes.getJSONObject(i);
                ContentValues row = new ContentValues();
                // Every row gets the answer's single date, not a date of its own.
                row.put(Fortune.DATE_KEY, date);
                row.put(Fortune.DATEMILLIS_KEY, now);
                for (String column : COLUMNS) {
                    // A key that is absent from an entry leaves that column unset in the inserted
                    // row. getString turns numbers into text, so a grade of 5 is stored as "5".
                    if (fortune.has(column.toLowerCase())) {
                        row.put(column, fortune.getString(column.toLowerCase()));
                    }
                }
                rows[i] = row;
            }
        } catch (JSONException e) {
            Logger2.error("FortuneContents", "can not parse " + e);
            return false;
        }
        ContentResolver resolver = getContentResolver();
        // An empty "fortunes" array clears the table, inserts nothing, and still sets day and
        // returns true.
        resolver.delete(Fortune.URI, null, null);
        for (ContentValues row : rows) {
            resolver.insert(Fortune.URI, row);
        }
        day = date;
        return true;
    }
}
