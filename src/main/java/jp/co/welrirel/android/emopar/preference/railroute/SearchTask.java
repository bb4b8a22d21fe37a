/*
 * Runs a station search for the activity's two names and then, depending on the result, either
 * goes straight to a route search or opens a screen for picking among candidate stations. The
 * route result is encoded as JSON and passed to RailRouteSelectActivity. Each failure dismisses
 * the progress dialog and posts an error toast through the activity's handler. run only starts the
 * first download, and everything after it happens in the callbacks.
 */
package jp.co.welrirel.android.emopar.preference.railroute;

import app.download3.SearchRouteDownload;
import app.download3.SearchStationDownload;
import app.util.DebugLog;

import android.app.ProgressDialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.LineSection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;

/**
 * Reads startStation, endStation, changeId and handler from the activity, so these must be set
 * before start is called.
 */
class SearchTask extends Thread {
	final RailRouteSearchActivity activity;
	final ProgressDialog dialog;

	SearchTask(RailRouteSearchActivity activity, ProgressDialog progressDialog) {
		super();
		this.activity = activity;
		dialog = progressDialog;
	}

	/**
	 * Dismisses the dialog first, so every route result path ends with the dialog closed.
	 */
	private Unit showRouteResult(ProgressDialog progressDialog, String searchStationStatusCode, String searchRouteStatusCode, ArrayList list) {
		progressDialog.dismiss();
		// Only a route status of "0" counts as success; any other code goes to RouteStatusToast.
		if ("0".equals(searchRouteStatusCode)) {
			ArrayList<ArrayList<LineSection>> arraylist = list;//routes
			// A successful search that returns no routes is still reported to the user as an
			// error.
			if (arraylist == null || arraylist.isEmpty()) {
				DebugLog.logError("RailRouteSearchActivity", "can not get railroute list");
				activity.handler.post(new RouteListToast(this));
			} else {
				DebugLog.debugLog("RailRouteSearchActivity", "get Contents");
				try {
					// Builds one JSON array per route, each holding one object per section with
					// the keys RailRouteSelectActivity reads back; two routes of three sections
					// become [[s,s,s],[s,s,s]].
					JSONArray jsonarray = new JSONArray();
					for (int i = 0; i < arraylist.size(); i++) {
						ArrayList<LineSection> arraylist2 = arraylist.get(i);
						JSONArray jsonarray2 = new JSONArray();
						for (LineSection linesection : arraylist2) {
							JSONObject jsonobject1 = new JSONObject();
							jsonobject1.put("id", linesection.getId());
							jsonobject1.put("rideon", linesection.getRideStation());
							jsonobject1.put("rideon_code", linesection.getRideStationCode());
							jsonobject1.put("getoff", linesection.getGetOffStation());
							jsonobject1.put("getoff_code", linesection.getGetOffStationCode());
							jsonobject1.put("line", linesection.getLine());
							jsonobject1.put("color", linesection.getLineColor());
							jsonobject1.put("rescue_code", linesection.getRescueCode());
							jsonobject1.put("rescue_name", linesection.getRescueName());
							jsonobject1.put("read_name", linesection.getReadName());
							jsonarray2.put(jsonobject1);
						}
						jsonarray.put(jsonarray2);
					}
					Intent intent = new Intent();
					intent.putExtra("linesections", jsonarray.toString());
					// A real route id is forwarded; otherwise the select screen reads the missing
					// extra as -1.
					if (activity.changeId != -1) {
						intent.putExtra("CHANGEID", activity.changeId);
					}
					intent.setClassName(activity.getPackageName(), (new StringBuilder()).append(activity.getPackageName()).append(".preference.railroute.RailRouteSelectActivity").toString());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				} catch (JSONException jsonexception) {
					jsonexception.printStackTrace();
					DebugLog.logError("RailRouteSearchActivity", "can not make json");
					activity.handler.post(new RouteJsonToast(this));
				}
			}
		} else {
			DebugLog.logError("RailRouteSearchActivity", (new StringBuilder()).append("Error SearchRoute status:").append(searchRouteStatusCode).toString());
			activity.handler.post(new RouteStatusToast(this, searchRouteStatusCode));
		}
		return Unit.INSTANCE;
	}

	/**
	 * Receives the station search status code and a map holding the "from" and "to" candidate
	 * lists.
	 */
	private Unit showStationResult(ProgressDialog dialog, String s, HashMap hashmap) {
		if ("0".equals(s)) {
			// Both lists are needed; without either one, the dialog closes and StationListToast is
			// shown.
			if (!hashmap.containsKey("from") || !hashmap.containsKey("to")) {
				DebugLog.logError("RailRouteSearchActivity", "Error SearchStation FROM or TO StationList null");
				dialog.dismiss();
				activity.handler.post(new StationListToast(this));
			} else {
				// With exactly one candidate on each side no choice is needed, so the route search
				// runs with the two codes, from first, and the dialog stays open until
				// showRouteResult closes it.
				if (((List)hashmap.get("from")).size() == 1 && ((List)hashmap.get("to")).size() == 1) {
					List list = Arrays.asList(new String[]{
						((SearchStationDownload.StationCandidate)((List)hashmap.get("from")).get(0)).getCode(),
						((SearchStationDownload.StationCandidate)((List)hashmap.get("to")).get(0)).getCode()
					});
					SearchRouteDownload searchRouteDownload = new SearchRouteDownload(activity, list, (routeStatusCode, arrayList) ->
						showRouteResult(dialog, s, routeStatusCode, (ArrayList) arrayList)
					);
					searchRouteDownload.execute();
				} else {
					// Otherwise the user must choose: the dialog closes and both lists go to
					// RailRouteStationSelectActivity.
					dialog.dismiss();
					Intent intent = new Intent();
					// Keys are list positions and each value maps a name to its code, so two
					// candidates become {"0":{name0:code0},"1":{name1:code1}}.
					JSONObject jsonobject = new JSONObject();
					List list2 = (List)hashmap.get("from");
					for (int j = 0; j < list2.size(); j++) {
						try {
							JSONObject jsonobject1 = (new JSONObject()).put(((SearchStationDownload.StationCandidate)list2.get(j)).getName(), ((SearchStationDownload.StationCandidate)list2.get(j)).getCode());
							jsonobject.put(String.valueOf(j), jsonobject1);
						} catch (JSONException jsonexception1) {
						}
					}
					intent.putExtra("rideonstations", jsonobject.toString());
					JSONObject jsonobject2 = new JSONObject();
					list2 = (List)hashmap.get("to");
					for (int k = 0; k < list2.size(); k++) {
						try {
							JSONObject jsonobject3 = (new JSONObject()).put(((SearchStationDownload.StationCandidate)list2.get(k)).getName(), ((SearchStationDownload.StationCandidate)list2.get(k)).getCode());
							jsonobject2.put(String.valueOf(k), jsonobject3);
						} catch (JSONException jsonexception1) {
						}
					}
					intent.putExtra("getoffstations", jsonobject2.toString());
					if (activity.changeId != -1) {
						intent.putExtra("CHANGEID", activity.changeId);
					}
					intent.setClassName(activity.getPackageName(), (new StringBuilder()).append(activity.getPackageName()).append(".preference.railroute.RailRouteStationSelectActivity").toString());
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				}
			}
		} else {
			// Any station status other than "0" ends the search with StationStatusToast.
			DebugLog.logError("RailRouteSearchActivity", (new StringBuilder()).append("Error SearchStation status:").append(s).toString());
			dialog.dismiss();
			activity.handler.post(new StationStatusToast(this));
		}
		return Unit.INSTANCE;
	}

	@Override
	public void run() {
		// Passes the activity's current names; the callback carries the status and candidate map
		// into showStationResult.
		SearchStationDownload searchStationDownload = new SearchStationDownload(activity,
			activity.startStation, activity.endStation, (s, hashmap) -> showStationResult(dialog, s, (HashMap) hashmap)
		);
		searchStationDownload.execute();
	}
}
