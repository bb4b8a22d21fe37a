/*
 * Supplies the "widget" section by counting the placed home screen widgets of each type. For each
 * widget class in WidgetTypeRegistry, it asks AppWidgetManager for the ids bound to that provider
 * and records the type name and the count. start and limit are ignored.
 */
package jp.co.welrirel.android.emopar.upload;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetDBReader implements UploadDataSource
{
    @Override
    public Object collectData(Context context, long start, long limit)
            throws JSONException
    {
        if (context == null)
        {
            return null;
        }
        
        JSONArray ret = new JSONArray(); 
        
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        for ( Map.Entry<Class, String> entry
                : (java.util.Set<Map.Entry<Class, String>>) WidgetTypeRegistry.getWidgetTypes().entrySet() )
        {
            ComponentName name = new ComponentName(context, entry.getKey());
            int []widgets = awm.getAppWidgetIds(name);
            // Types with no placed instance are skipped. If no type has any, null is returned and
            // the key is left out.
            if ( widgets.length > 0 )
            {
                JSONObject object = new JSONObject();
                object.put("type", entry.getValue());
                object.put("count", widgets.length);
                ret.put(object);
            }
        }
        
        if ( ret.length() == 0 )
        {
            return null;
        }
        
        return ret;
    }

    @Override
    public String getKey()
    {
        return "widget";
    }

}
