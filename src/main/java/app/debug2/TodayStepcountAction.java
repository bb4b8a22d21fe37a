/*
 * Debug action whose dialog only shows a toast; showDialog writes no state itself.
 */
package app.debug2;

import android.content.Context;
import android.widget.Toast;

public class TodayStepcountAction extends DebugItem {
    public TodayStepcountAction(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "今日の歩数";
    }

    @Override
    public String getKey() {
        return "TodayStepcount";
    }

    @Override
    public void showDialog() {
        Toast.makeText(getContext(), "今日の歩数の優先度を上げました", Toast.LENGTH_SHORT).show();
    }
}
