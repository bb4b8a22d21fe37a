package app.download3;

import android.content.Context;

import app.device2.Logger2;
import app.download2.ConfiguredServerDownloadJob;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.EkitanDef;
import jp.co.welrirel.android.environment.db.data.LineSection;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.io.TextStreamsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 駅探の経路検索. Sends the station codes in route order (from, via1 to via4, to) through the EPS
 * server and hands the answer's status and its routes, each a list of line sections, to the
 * callback. When no answer could be read the status is EkitanDef.ST_SEVER_ERR and the list is
 * empty. The answer is taken as JSON: {"status":"0","routes":[[section, ...], ...]}, each section
 * with the keys that the route screens use (rideon, rideon_code, getoff, getoff_code, line, color,
 * rescue_code, rescue_name, read_name). Sections get id 0 until RailRouteDao stores them.
 */
public class SearchRouteDownload extends ConfiguredServerDownloadJob {
    /** Chooses the verification server; switched together with the station search. */
    public static boolean isStaging = false;

    private final List<String> stationCodes;
    private final Function2<String, ArrayList<ArrayList<LineSection>>, Unit> callback;
    private final ArrayList<ArrayList<LineSection>> routes = new ArrayList<>();
    private String status = null;

    public SearchRouteDownload(Context context, List<String> stationCodes,
                               Function2<String, ArrayList<ArrayList<LineSection>>, Unit> callback) {
        super(context, null);
        this.stationCodes = stationCodes;
        this.callback = callback;
    }

    @Override
    public String getName() {
        return "SearchRoute";
    }

    @Override
    protected String getUrl() {
        return SearchStationDownload.serviceUrl(isStaging, "ekitan_route.php");
    }

    @Override
    protected String getRequestTag() {
        return "appid=YOUR_APP_ID" + SearchStationDownload.stationParams(stationCodes);
    }

    @Override
    protected boolean doDownload() {
        boolean result = super.doDownload();
        callback.invoke(status != null ? status : EkitanDef.ST_SEVER_ERR, routes);
        return result;
    }

    @Override
    protected boolean readStream(InputStream in) throws IOException {
        String text = TextStreamsKt.readText(new InputStreamReader(in, "UTF-8"));
        Logger2.debug("SearchRouteDownload", "onCompleteDownload " + text);
        try {
            JSONObject root = new JSONObject(text);
            JSONArray routeArray = root.optJSONArray("routes");
            for (int i = 0; routeArray != null && i < routeArray.length(); i++) {
                JSONArray sectionArray = routeArray.getJSONArray(i);
                ArrayList<LineSection> sections = new ArrayList<>();
                for (int j = 0; j < sectionArray.length(); j++) {
                    JSONObject s = sectionArray.getJSONObject(j);
                    sections.add(new LineSection(0, s.getString("rideon"), s.getString("rideon_code"),
                            s.getString("getoff"), s.getString("getoff_code"), s.getString("line"),
                            s.getString("color"), s.getString("rescue_code"), s.getString("rescue_name"),
                            s.getString("read_name")));
                }
                routes.add(sections);
            }
            status = root.getString("status");
        } catch (JSONException e) {
            Logger2.error("SearchRouteDownload", "can not parse " + e);
            routes.clear();
            return false;
        }
        return EkitanDef.ST_OK.equals(status);
    }
}
