/*
 * Shows today's step count and walked distance, read from PedometerDao when the gadget is
 * activated. Refreshes are limited to one per minute. A tap opens the walking tab of an external
 * pedometer activity.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer;

import app.db.PedometerDao;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.PedometerData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class PedometerGadget extends SupporterGadget {

    /**
     * Holds the elapsedRealtime of the last refresh; 0 means no refresh yet, which lets the first
     * activation through.
     */
    private long lastUpdate = 0;
    /**
     * Compared with the stored average only when today's record exists; otherwise it keeps its
     * previous value.
     */
    private boolean isMoreThanAverage = false;

    public PedometerGadget(Context context) {
        super(context);
    }

    @Override
    public void onActivate() {
        long now = SystemClock.elapsedRealtime();
        // Skip refreshing within one minute of the last update
        if (0 < lastUpdate && now - lastUpdate < 1 * 60 * 1000) {
            return;
        }
        lastUpdate = now;

        // The zero defaults are shown when there is no record for today.
        int cntStep = 0;
        float distance = 0f;
        PedometerData currPdtData = PedometerDao.getTodayData(getContext());
        if (currPdtData != null) {
            cntStep = currPdtData.getStep();
            distance = currPdtData.getDistance();
            isMoreThanAverage = cntStep >= AppPreferences.getInstance()
                    .getInt("PedometerPlanner_KEY_AVERAGE_STEP");
        }
        String msgTxt = Integer.toString(cntStep)
                + getContext().getString(R.string.steps);
        // The distance is rounded to one decimal place; for example, 3.46 becomes "3.5km".
        String addMsgTxt = getContext().getString(R.string.pedometer_distance)
                + getContext().getString(R.string.numeric_value_spacer)
                + String.format("%.1f", distance) + "km";

        RemoteViews views = RemoteViewsProvider.createDefaultViews(
                getContext(), "",
                getContext().getString(R.string.pedometer_step_count),
                null, msgTxt, "", addMsgTxt);

        String contentTitle = getContext().getString(R.string.pedometer_step_count);
        // The status text joins the step text and the distance text with a space.
        setViews(views, contentTitle, msgTxt + " " + addMsgTxt);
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

        // Names an explicit activity in another package with the WALKINFO tab extra, started in a
        // new task that is reset if needed.
        intent.setClassName("jp.co.welrirel.android.karadamate",
                "jp.co.welrirel.android.karadamate.PedometerMainActivity")
                .putExtra("VIEW_TAB", "WALKINFO")
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "TodayStepcount";
    }
}
