/*
 * Shows a landmark's name and distance beside a compass image, taking its data from the shared
 * preference entry "NightViewDataKey". onActivate registers this gadget as a listener for that key
 * and starts the compass renderer, and onDeactivate undoes both in reverse order. onResume forces
 * one pull of the data. Each pull in onDataChanged caches the landmark, passes its distance and
 * direction to the compass, builds a web search intent for its name and redraws with animation.
 * Frames that the compass delivers later redraw without animation.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.nightview;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;

import app.map.CompassRenderer;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;

import settings.AppPreferences;
import settings.DataChangeListener;

public class NightViewGadget extends SupporterGadget implements DataChangeListener {

    /**
     * Owned by this gadget: started on activate, stopped on deactivate, and recycled on pause.
     */
    private CompassRenderer compass;
    /**
     * Holds the last landmark read in onDataChanged; when it is null, refreshViews shows the "- m"
     * and "-" placeholders.
     */
    private LandmarkDistanceData landmark;
    /**
     * Holds a web search for the current landmark's name, or null when there is no landmark, in
     * which case getIntent returns null.
     */
    private Intent intent;

    public NightViewGadget(Context context) {
        super(context);
        compass = new CompassRenderer(context);
    }

    /**
     * Compass frame callback; the bitmap itself is not used, because refreshViews reads the
     * current frame from the compass.
     */
    private void onBitmapReady(Bitmap bitmap) {
        refreshViews(false);
    }

    private void refreshViews(boolean animate) {
        String distance;
        String name;
        if (landmark == null) {
            distance = "- m";
            name = "-";
        } else {

            distance = FormatUtils.formatDistance(getContext(), landmark.getDistance());
            name = landmark.getName();
        }
        RemoteViews views = RemoteViewsProvider.createImageOnlyCentered(getContext(),
                compass.getFrame(), name,
                getContext().getString(R.string.gadget_car_navigation) + " ", distance, animate);
        updateViews(views);
    }

    @Override
    public String getGadgetName() {
        return "NightView";
    }

    @Override
    public void onResume() {
        onDataChanged("NightViewDataKey");
    }

    @Override
    public void onPause() {
        compass.recycle();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        AppPreferences.getInstance().addListener(
                "NightViewDataKey", this);
        compass.start(getContext(), bitmap -> onBitmapReady(bitmap));
    }

    @Override
    public void onDeactivate() {
        AppPreferences.getInstance().removeListener(this);
        compass.stop();
        super.onDeactivate();
    }

    @Override
    protected String getText() {
        return "infoposi";
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public void onDataChanged(String tag) {
        // A missing entry returns early, so the previous landmark, intent and views are all kept.
        CommonSpotData data = (CommonSpotData) AppPreferences.getInstance().get("NightViewDataKey");
        if (data == null) {
            return;
        }

        landmark = data.getCommonSpotData();
        if (landmark == null) {
            intent = null;
        } else {
            // The compass gets the new distance and bearing before the redraw at the end of this
            // method reads compass.getFrame().
            compass.update(landmark.getDistance(), landmark.getDirection());

            Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
            searchIntent.putExtra(SearchManager.QUERY, landmark.getName());
            searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent = searchIntent;
        }
        // Animates only on a data change; redraws caused by compass frames pass false.
        refreshViews(true);
    }
}
