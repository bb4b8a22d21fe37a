package app.download3;

import android.content.Context;

import app.device2.Logger2;
import app.download2.ConfiguredServerDownloadJob;
import app.download2.EpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.EkitanDef;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 駅探の駅名検索. Sends the station names (the first as from, the last as to, those between as
 * via1 to via4) through the EPS server, as the news and weather downloads do, and hands the
 * answer's status and the candidates found for each key to the callback. When no answer could be
 * read the status is EkitanDef.ST_SEVER_ERR and the map is empty.
 * The answer is taken as JSON: {"status":"0","from":[{"name":..,"code":..}],"to":[..],"via1":[..]}.
 */
public class SearchStationDownload extends ConfiguredServerDownloadJob {
    /** Chooses the verification server; the debug menu switches it together with the route search. */
    public static boolean isStaging = false;

    /** One station that matches a searched name. */
    public static class StationCandidate {
        private final String name;
        private final String code;

        public StationCandidate(String name, String code) {
            this.name = name;
            this.code = code;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }
    }

    private final List<String> stationNames;
    private final Function2<String, HashMap<String, List<StationCandidate>>, Unit> callback;
    private final HashMap<String, List<StationCandidate>> candidates = new HashMap<>();
    private String status = null;

    public SearchStationDownload(Context context, List<String> stationNames,
                                 Function2<String, HashMap<String, List<StationCandidate>>, Unit> callback) {
        super(context, null);
        this.stationNames = stationNames;
        this.callback = callback;
    }

    public SearchStationDownload(Context context, String from, String to,
                                 Function2<String, HashMap<String, List<StationCandidate>>, Unit> callback) {
        this(context, Arrays.asList(from, to), callback);
    }

    @Override
    public String getName() {
        return "SearchStation";
    }

    @Override
    protected String getUrl() {
        return serviceUrl(isStaging, "ekitan_station.php");
    }

    /** The page on the EPS server, or on the fixed verification server when staging. */
    static String serviceUrl(boolean staging, String page) {
        return (staging ? "https://staging.example/epsv1/" : EpsServer.getServerUrl()) + page;
    }

    @Override
    protected String getRequestTag() {
        return "appid=YOUR_APP_ID" + stationParams(stationNames);
    }

    @Override
    protected boolean doDownload() {
        boolean result = super.doDownload();
        callback.invoke(status != null ? status : EkitanDef.ST_SEVER_ERR, candidates);
        return result;
    }

    @Override
    protected boolean readStream(InputStream in) throws IOException {
        String text = TextStreamsKt.readText(new InputStreamReader(in, "UTF-8"));
        Logger2.debug("SearchStationDownload", "onCompleteDownload " + text);
        try {
            JSONObject root = new JSONObject(text);
            List<String> keys = new ArrayList<>(EkitanDef.KEY_VIAS);
            keys.add(EkitanDef.KEY_FROM);
            keys.add(EkitanDef.KEY_TO);
            for (String key : keys) {
                JSONArray array = root.optJSONArray(key);
                if (array == null) {
                    continue;
                }
                List<StationCandidate> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject station = array.getJSONObject(i);
                    list.add(new StationCandidate(station.getString("name"), station.getString("code")));
                }
                candidates.put(key, list);
            }
            status = root.getString("status");
        } catch (JSONException e) {
            Logger2.error("SearchStationDownload", "can not parse " + e);
            candidates.clear();
            return false;
        }
        return EkitanDef.ST_OK.equals(status);
    }

    /**
     * "&from=..&via1=..&to=.." for names or codes in route order, URL-encoded so that the body
     * stays ASCII.
     */
    static String stationParams(List<String> stations) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < stations.size(); i++) {
                String key = i == 0 ? EkitanDef.KEY_FROM
                        : i == stations.size() - 1 ? EkitanDef.KEY_TO : EkitanDef.KEY_VIAS.get(i - 1);
                sb.append('&').append(key).append('=').append(URLEncoder.encode(stations.get(i), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
