/*
 * Supplies the "visit_event" section. Each visit event that EventDbKt.Companion.getVisitEvents
 * returns for start and limit becomes a JSON object with name, start and end. A null context or no
 * events gives null, so the key is left out of the payload rather than sent empty.
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.EventDbKt;

import android.content.Context;

import java.util.List;

import jp.co.welrirel.android.environment.db.contact.VisitEventInfo2Data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VisitEventDBReader implements UploadDataSource
{
    @Override
    public Object collectData(Context context, long start, long limit)
            throws JSONException
    {
        if (context == null)
        {
            return null;
        }
        
        JSONArray array = new JSONArray();
        
        List<VisitEventInfo2Data> datas = EventDbKt.Companion
                .getVisitEvents(context, start, limit);
        
        for ( VisitEventInfo2Data info : datas )
        {
            JSONObject object = new JSONObject();
            object.put("name", info.getName());
            object.put("start", info.getStartTime());
            object.put("end", info.getEndTime());
            array.put(object);
        }
        
        // Checked after the loop, so an empty array is never returned.
        if ( array.length() == 0 )
        {
            return null;
        }
        
        return array;
    }
    
    @Override
    public String getKey()
    {
        return "visit_event";
    }
}
