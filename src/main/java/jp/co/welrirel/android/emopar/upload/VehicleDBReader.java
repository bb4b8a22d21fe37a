/*
 * Supplies the "vehicle" section by querying the Vehicles content provider for rows in a time
 * window. Each row becomes a JSON object with time, type, accuracy, coordinates and station_id.
 * The window comes from start and limit. Null is returned when the query yields no cursor or
 * matches nothing, so the key is then left out of the payload.
 */
package jp.co.welrirel.android.emopar.upload;

import android.content.Context;
import android.database.Cursor;

import jp.co.welrirel.android.environment.db.contact.Vehicles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class VehicleDBReader implements UploadDataSource {

    @Override
    public Object collectData(Context context, long start, long limit)
            throws JSONException
    {
        JSONArray data = new JSONArray();
        // Incrementing makes start itself excluded: start 1000 and limit 2000 query TIMESTAMP
        // BETWEEN 1001 AND 2000. Start 0 becomes 1 and still adds a lower bound, while start -1
        // becomes 0 and drops it.
        start += 1;
        final String whereQuery;
        final String []args;
        
        // A non-positive bound is left out of the clause; with both left out, every row is
        // returned in timestamp order.
        if ( start > 0 && limit > 0 )
        {
            whereQuery = "TIMESTAMP BETWEEN ? AND ?";
            args = new String[] { Long.toString(start), Long.toString(limit) };
        }
        else if ( start > 0 )
        {
            whereQuery = "TIMESTAMP >= ?";
            args = new String[] { Long.toString(start) };
        }
        else if ( limit > 0 )
        {
            whereQuery = "TIMESTAMP <= ?";
            args = new String[] { Long.toString(limit) };
        }
        else
        {
            whereQuery = null;
            args = null;
        }
        
        Cursor cursor = context.getContentResolver().query(Vehicles.URI, null,
                whereQuery, args, "TIMESTAMP ASC");
        if (cursor == null) {
            return null;
        }
        // The cursor is closed on this early return as well as after the loop.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        while (cursor.moveToNext()) {
            long time = cursor.getLong(cursor.getColumnIndex("TIMESTAMP"));
            int type = cursor.getInt(cursor.getColumnIndex("VEHICLETYPE"));
            int accuracy = cursor.getInt(cursor.getColumnIndex("ACCURACY"));
            double latitude = cursor.getDouble(cursor.getColumnIndex("LATITUDE"));
            double longitude = cursor.getDouble(cursor.getColumnIndex("LONGITUDE"));
            String landmarkId = cursor.getString(cursor.getColumnIndex("LANDMARKID"));
            JSONObject obj = new JSONObject();
            obj.put("time", time);
            obj.put("type", type);
            obj.put("accuracy", accuracy);
            obj.put("latitude", latitude);
            obj.put("longitude", longitude);
            // A missing landmark is sent as an explicit JSON null instead of omitting station_id.
            if ( landmarkId == null )
            {
                obj.put("station_id", JSONObject.NULL);
                
            }
            else
            {
                obj.put("station_id", landmarkId);
            }
            data.put(obj);
        }
        cursor.close();
        return data;
    }

    @Override
    public String getKey()
    {
        return "vehicle";
    }

}
