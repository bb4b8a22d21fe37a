/*
 * Debug item whose dialog action only shows a short toast and does not change any stored state
 * itself.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

public class YesterdayStepCount extends DebugItem {
    public YesterdayStepCount(Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "昨日の歩数";
    }

    @Override
    public String getKey() {
        return "YesterdayStepcount";
    }

    @Override
    public void showDialog() {
        Toast.makeText(getContext(),"昨日の歩数の優先度を上げました",Toast.LENGTH_SHORT).show();
    }
}
