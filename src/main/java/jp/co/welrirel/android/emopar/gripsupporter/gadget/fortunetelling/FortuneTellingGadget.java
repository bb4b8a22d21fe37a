/*
 * Shows today's fortune ranking as a gadget from a name-and-count entry in the shared preferences
 * store, where the count is the rank and the name is the sign. onResume builds the default view
 * and the picker text. It also stores the rank in a static field that getText later reads to
 * choose a positive or negative label. getIntent opens the fortune detail screen in a new task.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling;

import app.model2.NameCount;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class FortuneTellingGadget extends SupporterGadget {

    /**
     * Static, so all instances share it. It holds the rank from the most recent onResume and is 0
     * before any resume.
     */
    private static int currentRank;

    public FortuneTellingGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        final NameCount nameCount = (NameCount) AppPreferences.getInstance()
                .getData("FortuneTellingPlannerDataKey");

        // nameCount must be non-null here, since a missing entry is not handled.
        currentRank = nameCount.getCount();
        final String term = FortuneTellingTermConverter.getTermPeriod(nameCount.getName());
        final RemoteViews views = RemoteViewsProvider.createDefaultViews(
                getContext(),
                "",
                getContext().getString(R.string.today_fortune),
                null,
                currentRank + getContext().getString(R.string.rank) + " " + nameCount.getName(),//星座
                "",
                term);       //期間

        final String pickerText =
                nameCount.getName() + " " + currentRank + getContext().getString(R.string.rank) + " " + term;
        setViews(views, getContext().getString(R.string.GripMenu_Mode_FortuneTelling), pickerText);
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_fortune.webp";
    }

    @Override
    protected int getBackgroundAlpha() {
        return R.drawable.bg_stone_blue;
    }

    @Override
    protected String getText() {
        // Ranks up to 6 (including 0 before any resume) give the positive text. Rank 7 and above
        // give the negative one.
        if (currentRank <= 6) {
            return "infoposi";
        }
        return "infonega";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.icon_blue_fortunetelling;
    }

    @Override
    public Intent getIntent() {
        final Intent intent = new Intent();
        // NEW_TASK lets the detail screen start from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClassName(getContext().getPackageName(), getContext().getPackageName()
                + ".gripsupporter.gadget.fortunetelling.FortuneTellingDetailActivity");
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "FortuneTelling";
    }

}
