package app.download3;

import android.content.Context;

import app.db.SyviVexDao;
import app.device2.Logger2;
import app.download2.ConfiguredServerDownloadJob;
import app.download2.EpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.SyviVexData;

import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 鉄道運行情報の取得. Asks the EPS server for the current delay information of the given rail
 * lines and stores each entry with SyviVexDao; a pushed entry (EnvFirebaseMessagingService's
 * ACTION_RECEIVED_RIC_RAILWAY) is stored the same way through getInfoText.
 * An entry is a JSON object named by the rail delay columns: {"line_id":..,"flag":..,
 * "info_id":..,"followup_id":..,"occurrence_time":ms,"publish_time":ms,"line_name":..,
 * "category":..,"situation":..,"cause":..,"fn_timestamp":..}; the answer is {"infos":[entry..]}.
 */
public class RailInfoDownloadTask extends ConfiguredServerDownloadJob {
    /** Chooses the verification server; the debug menu switches it. */
    public static boolean isStaging = false;

    private final Context context;
    private final List<String> lines;

    public RailInfoDownloadTask(Context context, List<String> lines, ContentsCallback callback) {
        super(context, callback);
        this.context = context;
        this.lines = lines;
    }

    /**
     * Stores one delay entry and returns its situation text.
     */
    public static String getInfoText(Context context, JSONObject info) throws JSONException {
        SyviVexData data = new SyviVexData(
                info.getString("line_id"),
                info.optString("flag"),
                info.getString("info_id"),
                info.optString("followup_id"),
                info.optLong("occurrence_time"),
                info.optLong("publish_time"),
                info.optString("line_name"),
                info.optString("category"),
                info.optString("situation"),
                info.optString("cause"),
                info.optString("fn_timestamp"));
        SyviVexDao.saveSyviVex(context, data);
        return data.getSituation();
    }

    /** Runs the download on its own thread. */
    public void start() {
        new Thread(() -> executeWith(context)).start();
    }

    @Override
    public String getName() {
        return "RailInfo";
    }

    @Override
    protected String getUrl() {
        if (isStaging) {
            return "https://staging.example/epsv1/railinfo.php";
        }
        return EpsServer.getServerUrl() + "railinfo.php";
    }

    @Override
    protected String getRequestTag() {
        return "appid=YOUR_APP_ID&lines=" + String.join(",", lines);
    }

    @Override
    protected boolean readStream(InputStream in) throws IOException {
        String text = TextStreamsKt.readText(new InputStreamReader(in, "UTF-8"));
        try {
            JSONArray infos = new JSONObject(text).getJSONArray("infos");
            for (int i = 0; i < infos.length(); i++) {
                getInfoText(context, infos.getJSONObject(i));
            }
        } catch (JSONException e) {
            Logger2.error("RailInfoDownloadTask", "can not parse " + e);
            return false;
        }
        return true;
    }
}
