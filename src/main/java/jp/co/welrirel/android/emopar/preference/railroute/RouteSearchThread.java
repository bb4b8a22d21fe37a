/*
 * Runs a route search off the main thread for the stations chosen in
 * RailRouteStationSelectActivity. It converts the two selected names to their stored values and
 * passes them to SearchRouteDownload. The callback first dismisses the progress dialog. Status "0"
 * with routes serializes every LineSection to JSON and opens RailRouteSelectActivity; any other
 * outcome posts one of three toast runnables to the activity's handler.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import app.download3.SearchRouteDownload;

import app.util.DebugLog;

import android.app.ProgressDialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.LineSection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

class RouteSearchThread extends Thread {
    final ProgressDialog dialog;
    final RailRouteStationSelectActivity activity;

    RouteSearchThread(RailRouteStationSelectActivity activity, ProgressDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        String[] stations;
        try {
            // Order is ride-on, then get-off. If either selected name has no entry in its map, run
            // returns here and no download starts.
            stations = new String[]{this.activity.rideOnStationMap.getString(this.activity.rideOnStation), this.activity.getOffStationMap.getString(this.activity.getOffStation)};
        } catch (JSONException e) {
            return;
        }
        List<String> stationlist = Arrays.asList(stations);
        // The callback dismisses the dialog first, on every path through it.
        SearchRouteDownload download = new SearchRouteDownload(this.activity, stationlist, (status, array) -> {
            this.dialog.dismiss();
            // "0" with a non-empty result is the only path that leaves this screen. An empty or
            // null result posts NoRouteToastRunnable, and any other status goes to
            // ResultToastRunnable.
            if ("0".equals(status)) {
                if (array != null && !array.isEmpty()) {
                    DebugLog.debugLog("RailRouteStationSelectActivity", "get Contents");
                    try {
                        // Builds an array of arrays, with one inner array per candidate route and
                        // one object per section; 2 routes of 3 and 1 sections give [[s,s,s],[s]].
                        JSONArray json = new JSONArray();
                        for (int i = 0; i < array.size(); i++) {
                            ArrayList inArray = (ArrayList) array.get(i);
                            JSONArray inner = new JSONArray();
                            Iterator it = inArray.iterator();
                            while (it.hasNext()) {
                                LineSection l = (LineSection) it.next();
                                JSONObject item = new JSONObject();

                                item.put("id", l.getId());
                                item.put("rideon", l.getRideStation());
                                item.put("rideon_code", l.getRideStationCode());
                                item.put("getoff", l.getGetOffStation());
                                item.put("getoff_code", l.getGetOffStationCode());
                                item.put("line", l.getLine());
                                item.put("color", l.getLineColor());
                                item.put("rescue_code", l.getRescueCode());
                                item.put("rescue_name", l.getRescueName());
                                item.put("read_name", l.getReadName());
                                inner.put(item);
                            }
                            json.put(inner);
                        }
                        Intent intent = new Intent();
                        intent.putExtra("linesections", json.toString());

                        // CHANGEID is added only when a route is being edited, so for a new route
                        // the next screen receives no such extra.
                        if (this.activity.changeId != -1) {
                            intent.putExtra("CHANGEID", this.activity.changeId);
                        }
                        intent.setClassName(this.activity.getPackageName(), this.activity.getPackageName() + ".preference.railroute.RailRouteSelectActivity");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        this.activity.startActivity(intent);
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                        DebugLog.logError("RailRouteStationSelectActivity", "can not make json");
                        // The toast is posted through the activity's handler instead of being
                        // shown directly from this callback.
                        this.activity.handler.post(new JsonErrorToastRunnable(this));
                    }
                } else {
                    DebugLog.logError("RailRouteStationSelectActivity", "can not get railroute list");
                    this.activity.handler.post(new NoRouteToastRunnable(this));
                }
            } else {
                DebugLog.logError("RailRouteStationSelectActivity", "Error SearchRoute status:" + status);
                this.activity.handler.post(new ResultToastRunnable(this, status));
            }
            return Unit.INSTANCE;
        });
        download.execute();
    }
}
