package app.download3;

import android.content.Context;

import app.download2.ConfiguredServerDownloadJob;
import app.download2.EpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * コンテンツ画像のURL取得. Keeps the images that ContentsImageCatcher asked for (id and category,
 * with the time limit each was asked with) and asks the EPS server for their URLs; the answer is
 * kept as it came for the catcher to read: {"response":"E0000000","data":[{"category":..,"id":..,
 * "url":..}]}. The request posts the pending images as JSON: contents=[{"id":..,"category":..}].
 */
public class ImageContents extends ConfiguredServerDownloadJob {
    /** Chooses the verification server; the debug menu switches it. */
    public static boolean useStaging = false;

    private final Map<String, Long> pending = new LinkedHashMap<>();
    private String response;

    public ImageContents(Context context, ContentsCallback callback) {
        super(context, callback);
    }

    private static String key(String id, String category) {
        return category + "\n" + id;
    }

    public synchronized void addImage(String id, String category, long timeLimit) {
        pending.put(key(id, category), timeLimit);
    }

    public synchronized void removeImage(String id, String category) {
        pending.remove(key(id, category));
    }

    /** The time limit the image was asked with, or -1 when it is not pending. */
    public synchronized long getSize(String id, String category) {
        Long limit = pending.get(key(id, category));
        return limit == null ? -1L : limit;
    }

    /** The last answer of the server, or null before one arrived. */
    public String getResponse() {
        return response;
    }

    @Override
    public String getName() {
        return "ContentsImage";
    }

    @Override
    protected String getUrl() {
        if (useStaging) {
            return "https://staging.example/epsv1/image.php";
        }
        return EpsServer.getServerUrl() + "image.php";
    }

    @Override
    protected synchronized String getRequestTag() {
        JSONArray contents = new JSONArray();
        try {
            for (String key : pending.keySet()) {
                String[] parts = key.split("\n", 2);
                contents.put(new JSONObject().put("category", parts[0]).put("id", parts[1]));
            }
            return "appid=YOUR_APP_ID&contents=" + URLEncoder.encode(contents.toString(), "UTF-8");
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    @Override
    protected boolean readStream(InputStream in) throws IOException {
        response = TextStreamsKt.readText(new InputStreamReader(in, "UTF-8"));
        return true;
    }
}
