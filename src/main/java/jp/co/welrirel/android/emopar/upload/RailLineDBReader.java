/*
 * Supplies the "rail_route" section from every route RailRouteDao.getAllRoutes returns, ignoring
 * start and limit. Each route with at least one section becomes an object that gives the first
 * boarding station, the comma-joined transfer stations, the final get-off station, the
 * comma-joined lines and the route status. No routes gives an empty array, not null.
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.RailRouteDao;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.LineSection;
import jp.co.welrirel.android.environment.db.data.RailLineRoute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RailLineDBReader implements UploadDataSource
{
    @Override
    public Object collectData(Context context, long start, long limit)
            throws JSONException
    {
        JSONArray array = new JSONArray();
        List<RailLineRoute> result = RailRouteDao.getAllRoutes(context);
        for (RailLineRoute line : result) {
            ArrayList<LineSection> sections = line.getLineSections();
            // A route without sections is skipped, which also keeps get(0) below from failing.
            if (sections.isEmpty()) {
                continue;
            }
            JSONObject obj = new JSONObject();
            String firstRide = sections.get(0).getRideStation();
            String lastGetoff = sections.get(sections.size() - 1).getGetOffStation();
            List<String> transfers = new ArrayList<>();
            List<String> lineStr = new ArrayList<>();
            String lastGetOff = null;
            // Each get-off station is added as a transfer only when a later section follows it. So
            // sections A to B on L1, B to C on L2 and C to D on L3 give from A, transfers "B,C",
            // to D and lines "L1,L2,L3"; a single section gives empty transfers.
            for (LineSection section : sections) {
                lineStr.add(section.getLine());
                if (lastGetOff != null) {
                    transfers.add(lastGetOff);
                }
                lastGetOff = section.getGetOffStation();
            }
            obj.put("from", firstRide);
            obj.put("transfers", TextUtils.join(",", transfers));
            obj.put("to", lastGetoff);
            obj.put("lines", TextUtils.join(",", lineStr));
            obj.put("type", line.getStatus());
            array.put(obj);
        }
        return array;
    }

    @Override
    public String getKey()
    {
        return "rail_route";
    }

}
