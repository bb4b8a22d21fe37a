/*
 * Shows today's step count and a progress message chosen from goal flags in AppPreferences. The
 * message is for the highest stage reached, or empty when none is reached. The flags are only read
 * here, and the view is rebuilt on every getViews call. A tap opens the walking tab of an external
 * pedometer activity.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer;

import app.db.PedometerDao;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.PedometerData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class PedometerGoalGadget extends SupporterGadget {

    public PedometerGoalGadget(Context context) {
        super(context);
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
    protected String getText() {
        return "normal";
    }

    @Override
    public Intent getIntent() {
        Intent intent = new Intent();

        // Names the same explicit external activity and WALKINFO tab as the other pedometer
        // gadgets, started in a new task that is reset if needed.
        intent.setClassName("jp.co.welrirel.android.karadamate",
                "jp.co.welrirel.android.karadamate.PedometerMainActivity")
                .putExtra("VIEW_TAB", "WALKINFO")
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "PedometerGoal";
    }

    @Override
    public RemoteViews getViews() {
        Resources resources = getContext().getResources();
        AppPreferences prefs = AppPreferences.getInstance();
        // getStep is called on this result without a null check, so today's record is required
        // when getViews runs.
        PedometerData data = PedometerDao.getTodayData(getContext());
        boolean achieved50 = prefs.getBoolean("KeyPedometerGoalHalfAchieved");
        boolean achieved75 = prefs.getBoolean("KeyPedometerGoalAlmostAchieved");
        boolean achievedAll = prefs.getBoolean("KeyPedometerGoalAchieved");

        String title = resources.getString(R.string.pedometer_today_status,
                data.getStep());
        String text = "";
        // The stages are checked from highest down: with both the half and three-quarter flags
        // set, the three-quarter text is chosen. With no flag set, the text stays empty.
        if (achievedAll) {
            text = resources
                    .getString(R.string.pedometer_goal_achieved_full_text);
        } else if (achieved75) {
            text = resources
                    .getString(R.string.pedometer_goal_achieved_threequarter_text);
        } else if (achieved50) {
            text = resources
                    .getString(R.string.pedometer_goal_achieved_half_text);
        }

        // Only the title and the message are passed; the image and the other text slots are null.
        return RemoteViewsProvider.createTitled(getContext(), null, null, title, null, text);
    }
}
