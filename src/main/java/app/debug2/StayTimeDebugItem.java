/*
 * Sets the stay start time to three hours before now under "StayStartTimeKey" and confirms with a
 * toast.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

import settings.AppPreferences;

public class StayTimeDebugItem extends DebugItem{
    public StayTimeDebugItem(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "滞在時間";
    }

    @Override
    public String getKey() {
        return "StayTime";
    }

    @Override
    public void showDialog() {
        // 1000*60*180 is 10,800,000 ms (three hours). That fits in int arithmetic before it is
        // subtracted from the long clock value.
        long stayStartTime = System.currentTimeMillis()-1000*60*180;
        AppPreferences.getInstance().putLong("StayStartTimeKey", stayStartTime);
        Toast.makeText(getContext(), "滞在時間情報をセットしました", Toast.LENGTH_SHORT).show();

    }
}
