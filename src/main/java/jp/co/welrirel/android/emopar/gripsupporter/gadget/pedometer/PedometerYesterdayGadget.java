/*
 * On each resume, shows yesterday's step count and distance from PedometerDao. A tap opens the
 * walking tab in whichever pedometer package PedometerPackageFinder reports, and offers no intent
 * when none is found.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.pedometer;

import app.db.PedometerDao;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.PedometerData;
import jp.co.welrirel.android.systemwrapper.PedometerPackageFinder;

import app.format.RemoteViewsProvider;

public class PedometerYesterdayGadget extends SupporterGadget {

    public PedometerYesterdayGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        String title;

        int cntStep = 0;
        float distance = 0;
        String msgTxt;
        String addMsgTxt;
        String contentTitle;

        // A day offset of 1 is passed; zero steps and zero distance are shown when no record
        // exists.
        PedometerData currPdtData = PedometerDao.getPedometerDataForDay(getContext(), 1);
        if (currPdtData != null) {
            cntStep = currPdtData.getStep();
            distance = currPdtData.getDistance();
        }
        msgTxt = Integer.toString(cntStep)
                + getContext().getString(R.string.steps) ;

        addMsgTxt = getContext().getString(R.string.pedometer_distance)
                + getContext().getString(R.string.numeric_value_spacer)
                + String.format(Locale.US, "%.1f", distance) + "km";

        title = getContext().getString(R.string.pedometer_step_yesterday);
        contentTitle = getContext().getString(R.string.pedometer_step_count);
        RemoteViews views = RemoteViewsProvider.createDefaultViews(
                getContext(), title, contentTitle, null, msgTxt,
                "", addMsgTxt);
        // The status title puts the yesterday label in front of the step-count label, and the text
        // joins steps and distance with a space.
        setViews(views, getContext().getString(R.string.pedometer_yesterday) + contentTitle,
                msgTxt + " " + addMsgTxt);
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
        String pkgName = PedometerPackageFinder.findInstalledPackage(getContext());
        // A null package means no pedometer app was found, so getIntent returns null.
        if (pkgName == null) {
            return null;
        }

        // The activity name is the package name with ".PedometerMainActivity" appended; for
        // example, package "a.b" gives "a.b.PedometerMainActivity".
        intent.setClassName(pkgName, pkgName + ".PedometerMainActivity")
                .putExtra("VIEW_TAB", "WALKINFO")
                .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "YesterdayStepcount";
    }
}
