/*
 * Pulls landmark visit history from a server into the local visit cache and reads it back as
 * events. fetchFromServer builds a location payload, adds a start and end time in seconds, sends
 * it through VisitClient, stores each returned visit with VisitDatabase.insertVisit and then
 * answers from VisitDatabase.loadVisits. The stored key visit_cache_last_get_time links successive
 * calls: a fully parsed response saves the request time, so the next fetch starts there. Each
 * instance carries one visit's place, times and visit count.
 */
package app.facility;

import app.advertising.BuildInfo;
import app.db.SharedDataStore;
import app.device2.AccessLog;
import app.download2.ValbeLor;
import app.util.DebugLog;
import app.visit2.VisitClient;

import com.google.android.gms.maps.model.LatLng;

import android.content.Context;

import api.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.upload.UploadPayloadBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CloudVisitEvent extends LandmarkEvent {
    private static final long DEFAULT_WINDOW_MS = TimeUnit.DAYS.toMillis(10);
    private LatLng latLng = null;
    private Context context;
    private double latitude;
    private double longitude;
    private int visitCount;
    private final long exitTime;
    private final long prevExitTime;
    private int genreCode;

    public CloudVisitEvent(Context ctx, String id, String name, String description, double latitude, double longitude,
            int visitCount, long time, long exitTime, long prevExitTime, EventType type, int genreCode) {
        super(id, name, description, time, type);
        context = ctx;
        this.latitude = latitude;
        this.longitude = longitude;
        this.visitCount = visitCount;
        this.exitTime = exitTime;
        this.prevExitTime = prevExitTime;
        this.genreCode = genreCode;
    }

    /**
     * Calls fetchFromServer with the ten-day default window; dateMillis is both the fallback start
     * and the lower bound of the rows returned.
     */
    public static List<CloudVisitEvent> fetchRecent(Context ctx, long dateMillis, long dataRequestTime) {
        return fetchFromServer(ctx, dateMillis, dataRequestTime, DEFAULT_WINDOW_MS);
    }

    /**
     * Returns an empty list when no payload is built, when the request reports failure, or on the
     * error status handled below; otherwise returns cached visits whose enter time lies between
     * dateMillis and dataRequestTime inclusive.
     */
    public static List<CloudVisitEvent> fetchFromServer(Context ctx, long dateMillis, long dataRequestTime,
            long windowMs) {
        VisitClient client = new VisitClient(ctx);
        JSONObject input = null;
        try {
            long lastUploadTime = getLastUploadTime(ctx);
            input = UploadPayloadBuilder.buildLocationPayload(ctx, lastUploadTime, dataRequestTime);
            if (input == null) {
                DebugLog.debugLog("CloudVisitLogEvent", "Error get visit history. Error: Can't get valbeLor");
                return new ArrayList<>();
            }
            // Starts from the last successful fetch, or dateMillis if none is stored. A stored
            // -300 moves the start to 300 days before the request and widens the window to match,
            // so the lower clamp below leaves it there.
            long lastGetTime = SharedDataStore.getLong(ctx, "visit_cache_last_get_time", dateMillis);
            if (lastGetTime == -300) {
                lastGetTime = dataRequestTime - TimeUnit.DAYS.toMillis(300);
                windowMs = TimeUnit.DAYS.toMillis(300);
            }
            // The start is clamped between the last upload time and the window floor. Example:
            // request at day 20, stored day 19, upload day 18 and a ten-day window give day 18. A
            // stored day 2 with upload day 5 rises to day 10.
            if (lastGetTime > lastUploadTime) {
                lastGetTime = lastUploadTime;
            }
            long startTime = dataRequestTime - windowMs;
            if (startTime > lastGetTime) {
                lastGetTime = startTime;
            }
            DebugLog.debugLog("CloudVisitLogEvent", "lastGetTime:" + lastGetTime);
            // Request parameters use seconds
            input.put("start_time", lastGetTime / 1000);
            input.put("end_time", dataRequestTime / 1000);
            input.put("request_type", "visit");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject result = null;
        try {
            AccessLog.logEvent(ctx, "VisitLogRequest", null);
            KeyValue rs = client.fetchVisit(input);
            // A value of zero means success, with the response body in the key; any other value
            // returns an empty list without reading the cache.
            boolean success = (rs.getValue() == 0);
            AccessLog.logFlag(ctx, "VisitLogRequest", success);
            DebugLog.debugLog("CloudVisitLogEvent", "getDataList result:" + rs.getValue());
            if (!success) {
                DebugLog.debugLog("CloudVisitLogEvent", "Error get visit history. Error-code:" + rs.getValue());
                return new ArrayList<>();
            }
            result = new JSONObject(rs.getKey());
            if ("error".equals(result.getString("status"))
                    && (result.getInt("code") == 10002 && BuildInfo.isJapanBuild())) {
                // On error code 10002, clear the stored ValbeLor and return nothing
                ValbeLor.clearValbeLor(ctx);
                return new ArrayList<>();
            }
            JSONArray visits = result.getJSONArray("visits");
            long now = System.currentTimeMillis();
            for (int i = 0; i < visits.length(); ++i) {
                JSONObject visit = visits.getJSONObject(i);
                // Server times are seconds and are stored as milliseconds. optLong gives 0 for an
                // absent exit or previous exit time, and insertVisit leaves a 0 previous exit
                // unset. A row with the same enter time and landmark name is not inserted twice.
                VisitDatabase.insertVisit(ctx, visit.getLong("enter_time") * 1000, // seconds
                        visit.optLong("exit_time") * 1000, // seconds
                        visit.getString("landmark_id"), visit.getString("landmark_name"),
                        visit.getDouble("landmark_latitude"), visit.getDouble("landmark_longitude"),
                        visit.optLong("prev_exit_time") * 1000, // seconds
                        visit.getInt("times"), now, Integer.parseInt(visit.getString("landmark_genre_id")));
            }
            // Saved only after every visit is stored without a JSON error, so a failed parse makes
            // the next call start from the earlier time again.
            SharedDataStore.putLong(ctx, "visit_cache_last_get_time", dataRequestTime);
        } catch (JSONException e) {
            if (result != null) {
                DebugLog.debugLog("CloudVisitLogEvent", "RequestError:" + result.toString());
            }
            e.printStackTrace();
        }
        return VisitDatabase.loadVisits(ctx, dateMillis, dataRequestTime);
    }

    /**
     * Get the last upload time. The last upload is the default, and if that was
     * less than five minutes ago, it will be the penultimate upload time.
     *
     * @param context {@code Context}
     * @return last upload time
     */
    private static long getLastUploadTime(Context context) {
        // Example: if the last upload was two minutes ago, the second-to-last upload time is used.
        // An unset key gives one day ago, and a result fifteen days back is raised to ten days
        // back.
        long now = System.currentTimeMillis();
        long defaultTime = now - TimeUnit.DAYS.toMillis(1);
        long lastUploadTime = SharedDataStore.getLong(context, "default_upload_time", defaultTime);
        if (now - lastUploadTime < TimeUnit.MINUTES.toMillis(5)) {
            lastUploadTime = SharedDataStore.getLong(context, "default_second_last_upload_time",
                    defaultTime);
        }
        // Go back at most ten days
        long offlineTime = TimeUnit.DAYS.toMillis(10);
        if (now - lastUploadTime > offlineTime) {
            lastUploadTime = now - offlineTime;
        }
        return lastUploadTime;
    }

    public long getExitTime() {
        return exitTime;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getPrevExitTime() {
        return prevExitTime;
    }

    public int getVisitCount() {
        return visitCount;
    }

}
