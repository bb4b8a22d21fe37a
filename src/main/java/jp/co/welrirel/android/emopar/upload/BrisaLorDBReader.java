/*
 * Supplies the "visit_spot" section of an upload. It reads the visits that SpotRepository.SpotDao
 * returns for the given start and limit, and turns each one into a JSON object holding name, start
 * time and end time. A null context or an empty result yields null, and the payload builder then
 * leaves this key out.
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.SpotRepository;

import android.content.Context;

import java.util.List;

import jp.co.welrirel.android.environment.db.contact.BrisaLor2Data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BrisaLorDBReader implements UploadDataSource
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
        
        List<BrisaLor2Data> datas = SpotRepository.SpotDao
                .getVisitsBetween(context, start, limit);
        
        for ( BrisaLor2Data info : datas )
        {
            JSONObject object = new JSONObject();
            object.put("name", info.getName());
            object.put("start", info.getStartTime());
            object.put("end", info.getEndTime());
            array.put(object);
        }
        
        if ( array.length() == 0 )
        {
            return null;
        }
        
        return array;
    }
    
    @Override
    public String getKey()
    {
        return "visit_spot";
    }
}
