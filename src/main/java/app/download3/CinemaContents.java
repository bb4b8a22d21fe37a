/*
 * Parses the whole answer into rows before it touches the database, so a malformed answer leaves
 * the stored ranking as it was and the job reports failure. The overrides give the
 * ConfiguredServerDownloadJob base this job's name, address and request parameters, and readStream
 * turns the response stream into rows. It then swaps the table contents: all old rows are deleted
 * and the new ones are inserted.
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

import jp.co.welrirel.android.environment.db.contact.Cinema;

import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 映画情報をダウンロードしてデータベースに保存する. The answer replaces the stored ranking; every
 * row gets the download time as UPDATE_MILLIS, which CinemaCatcher reads to tell fresh data.
 * The answer is taken as JSON named by the cinema columns: {"cinemas":[{"cinema_id":1,"title":..,
 * "title_read":..,"start":ms,"ranking":1,"genre":..,"link":..,"screen_time":120,
 * "maincast_name":..,"director_name":..,"year":2020,"schedule_flg":true}]}.
 */
public class CinemaContents extends ConfiguredServerDownloadJob {
    /** Chooses the verification server; the debug menu switches it. */
    public static boolean debugMode = false;

    public CinemaContents(Context context, ContentsCallback callback) {
        super(context, callback);
    }

    @Override
    public String getName() {
        return "Cinema";
    }

    @Override
    protected String getUrl() {
        // While debugMode is set, the fixed verification address is used and EpsServer is not
        // consulted.
        if (debugMode) {
            return "https://staging.example/epsv1/cinema.php";
        }
        return EpsServer.getServerUrl() + "cinema.php";
    }

    @Override
    protected String getRequestTag() {
        return "appid=YOUR_APP_ID";
    }

    @Override
    protected boolean readStream(InputStream in) throws IOException {
        String text = TextStreamsKt.readText(new InputStreamReader(in, "UTF-8"));
        ContentValues[] rows;
        try {
            JSONArray cinemas = new JSONObject(text).getJSONArray("cinemas");
            // Read once before the loop, so every row of one download carries the same
            // UPDATE_MILLIS.
            long now = System.currentTimeMillis();
            rows = new ContentValues[cinemas.length()];
            for (int i = 0; i < cinemas.length(); i++) {
                // Only cinema_id and title are required: getInt/getString throw JSONException when
                // they are missing, which fails the whole download. Every other field uses an opt
                // call and falls back to "", 0 or false, so an entry without "genre" is stored
                // with GENRE "".
                JSONObject cinema = cinemas.getJSONObject(i);
                ContentValues row = new ContentValues();
                row.put("CINEMAID", cinema.getInt("cinema_id"));
                row.put("TITLE", cinema.getString("title"));
                row.put("TITLE_READ", cinema.optString("title_read"));
                row.put("UPDATE_MILLIS", now);
                row.put("START", cinema.optLong("start"));
                row.put("RANKING", cinema.optInt("ranking"));
                row.put("GENRE", cinema.optString("genre"));
                row.put("LINK", cinema.optString("link"));
                row.put("SCREEN_TIME", cinema.optInt("screen_time"));
                row.put("MAINCAST_NAME", cinema.optString("maincast_name"));
                row.put("DIRECTOR_NAME", cinema.optString("director_name"));
                row.put("YEAR", cinema.optInt("year"));
                row.put("SCHEDULE_FLG", cinema.optBoolean("schedule_flg"));
                rows[i] = row;
            }
        } catch (JSONException e) {
            // Nothing has been deleted at this point, so the previous rows stay in place.
            Logger2.error("CinemaContents", "can not parse " + e);
            return false;
        }
        ContentResolver resolver = getContentResolver();
        // The delete and the inserts are separate resolver calls, made one row at a time. An
        // answer of {"cinemas":[]} clears the table, inserts nothing and still returns true.
        resolver.delete(Cinema.URI_CINEMA, null, null);
        for (ContentValues row : rows) {
            resolver.insert(Cinema.URI_CINEMA, row);
        }
        return true;
    }
}
