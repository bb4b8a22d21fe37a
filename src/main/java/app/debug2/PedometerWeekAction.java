/*
 * Debug action that writes a fixed week of pedometer summary values into preferences (the best
 * day, its steps and distance, the average and its difference), then shows a dialog telling the
 * user to set the start-of-use date at least 14 days back.
 */
package app.debug2;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.widget.LinearLayout;
import android.widget.TextView;

import settings.AppPreferences;

public class PedometerWeekAction extends DebugItem {
    public PedometerWeekAction(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "今週いちばん歩いた日";
    }

    @Override
    public String getKey() {
        return "PedometerWeek";
    }

    @Override
    public void showDialog() {
        AppPreferences pref = AppPreferences.getInstance();
        pref.putString("PedometerPlanner_KEY_WEEK_MAX_DAY", "木曜日");
        pref.putFloat("PedometerPlanner_KEY_WEEK_MAX_STEP", 12337.0f);
        pref.putFloat("PedometerPlanner_KEY_WEEK_AVE_STEP", 6720.64f);
        pref.putFloat("PedometerPlanner_KEY_WEEK_AVE_STEP_DIFF", -1244.60f);
        pref.putFloat("PedometerPlanner_KEY_WEEK_MAX_DISTANCE", 8.63f);

        TextView warn = new TextView(getContext());
        // fromHtml renders the font tag, so the 14-day requirement shows in red.
        warn.setText(Html.fromHtml("※エモパー使用開始日設定で使用開始日を<font color=#ff0000>14日以上前</font>に設定して下さい"));
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(warn);
        int padding = 20;
        layout.setPadding(padding, padding, padding, padding);

        new AlertDialog.Builder(getContext()).setView(layout)
                .setPositiveButton("OK", null)
                .create()
                .show();
    }
}
