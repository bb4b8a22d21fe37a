/*
 * Shows the best step day of the past week, using the date, step count and distance stored under
 * the PedometerPlanner week keys. Each onResume rebuilds both the gadget view and a one-line
 * status text from these values. A tap opens the walking tab of an external pedometer activity.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class PedometerWeekGadget extends SupporterGadget {

    public PedometerWeekGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        float cntStep = 0;
        float distance = 0;
        String dateTxt;
        String msgTxt;

        AppPreferences pref = AppPreferences.getInstance();
        dateTxt = pref.getString("PedometerPlanner_KEY_WEEK_MAX_DAY");
        // The step count is stored as a float and cast to int below, which drops any fraction; for
        // example, 8123.9 becomes "8123".
        cntStep = pref.getFloat("PedometerPlanner_KEY_WEEK_MAX_STEP");
        distance = pref.getFloat("PedometerPlanner_KEY_WEEK_MAX_DISTANCE");
        msgTxt = Integer.toString((int) cntStep)
                + getContext().getString(R.string.steps);

        // The date is passed as its own line, and the distance, with the spacer in front, as the
        // extra line.
        RemoteViews views = RemoteViewsProvider.createDefaultViews(
                getContext(), "",
                getContext()
                        .getString(R.string.pedometer_best_step),
                null, msgTxt, dateTxt, getContext().getString(R.string.numeric_value_spacer)
                        + String.format("%.1f", distance) + "km");

        String contentTitle = getContext().getString(R.string.pedometer_best_step_ocurred);
        // msgTxt is reused for the longer status text: the weekly-best label, steps, date and
        // distance, separated by spaces.
        msgTxt = getContext().getString(R.string.pedometer_best_step_by1week)
                + " "
                + Integer.toString((int) cntStep)
                + getContext().getString(R.string.steps)
                + " "
                + dateTxt
                + " "
                + getContext().getString(R.string.numeric_value_spacer)
                + String.format("%.1f", distance) + "km";
        setViews(views, contentTitle, msgTxt);
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_steps.webp";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.gadget_icon_uh;
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent();

        // Names an explicit activity in another package, started in a new task that is reset if
        // needed.
        intent.setClassName("jp.co.welrirel.android.karadamate",
                "jp.co.welrirel.android.karadamate.PedometerMainActivity")
                .putExtra("VIEW_TAB", "WALKINFO")
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "PedometerWeek";
    }
}
