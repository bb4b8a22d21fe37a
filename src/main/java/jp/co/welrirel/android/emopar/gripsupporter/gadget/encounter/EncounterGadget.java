/*
 * Shows a fixed, centered encounter image and opens the home-confirmation screen on tap. onResume
 * builds the views and title with setViews. getIntent builds a new intent on every call with type
 * 1 and, when a home record is found, its location. createSettingsIntent wraps that same intent in
 * a PendingIntent.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.encounter;

import app.db.HomesDao;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.emopar.preference.HomeConfirmActivity;
import jp.co.welrirel.android.environment.db.data.LandmarkData;

import app.format.RemoteViewsProvider;

public class EncounterGadget extends SupporterGadget {

    public EncounterGadget(Context context) {
        super(context);
    }

    @Override
    public void onResume() {
        RemoteViews views = RemoteViewsProvider.createImageOnlyCentered(getContext(), null
                    , getContext().getString(R.string.encounter_title)
                    , ""
                    , getContext().getString(R.string.remoteviews_empty_description_line1)
                    , true);

        setViews(views
                , getContext().getString(R.string.encounter_title)
                , "");

    }

    @Override
    protected int getIconResId() {
        return R.drawable.default_gripsupporter_icon;
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_normal.webp";
    }
    
    @Override
    public Intent getIntent() {
        Intent intent = new Intent(getContext(), HomeConfirmActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("type", 1);
        // The home record is looked up on each call. When none exists, the location extra is left
        // out and only the type is sent.
        LandmarkData data = HomesDao.queryHomeRecord(getContext(), 1, false);
        if (data != null) {
            intent.putExtra("location", data.getLocation());
        }
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "Encounter";
    }

    /**
     * Uses the same intent as a normal tap. Each call replaces the extras, including any location
     * read by getIntent at that moment.
     */
    @Override
    public PendingIntent createSettingsIntent() {
        // Request code 0 makes every call for this activity share one PendingIntent.
        // FLAG_IMMUTABLE stops the receiver from filling in the intent.
        return PendingIntent.getActivity(getContext(), 0, getIntent(),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
