/*
 * Points back to a saved parking spot, showing the time since parking, the total distance and a
 * compass image. All of these come from the ParkingSnapshot stored under
 * "ParkingNavigationDataKey". onActivate registers for changes to that key and starts the compass.
 * Each change updates the compass and redraws with animation, while new compass frames redraw
 * without it. refreshViews re-reads the snapshot and stores it in a field, which getIntent uses to
 * build a map intent for the parked location.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.parking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.emopar.planner.parking.ParkingSnapshot;

import app.map.CompassRenderer;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;

import settings.AppPreferences;
import settings.DataChangeListener;

public class ParkingNavigationGadget extends SupporterGadget implements DataChangeListener {

    /**
     * Started on activate, stopped on deactivate and recycled on pause.
     */
    private CompassRenderer compass;
    /**
     * Written only by refreshViews, so getIntent returns null until a non-null snapshot has been
     * read there.
     */
    private ParkingSnapshot snapshot;

    public ParkingNavigationGadget(Context context) {
        super(context);
        compass = new CompassRenderer(context);
    }

    private void onBitmapReady(Bitmap bitmap) {
        refreshViews(false);
    }

    private void refreshViews(boolean animate) {

        snapshot = (ParkingSnapshot) AppPreferences.getInstance().get(
                "ParkingNavigationDataKey");

        String distance;
        String[] times;
        // Without a snapshot, the first time part is "- " plus the hour label and the other three
        // are empty, so joining all four below still works.
        if (snapshot == null) {
            distance = "- m";
            times = new String[]{
                    "- " + getContext().getString(R.string.hour),
                    "", "", ""
            };
        } else {
            distance = FormatUtils.formatDistance(getContext(), snapshot.getTotalDistance());
            // Formats the wall-clock time elapsed since the snapshot's timestamp; the four
            // returned parts are joined in order below.
            times = FormatUtils.formatDuration(System.currentTimeMillis() - snapshot.getTimestamp(), getContext());
        }
        RemoteViews views = RemoteViewsProvider.createCenteredViews(
                getContext(), "", times[0] + times[1] + times[2] + times[3] + getContext().getString(R.string.time_has_passed),
                compass.getFrame(), getContext().getString(R.string.nightview_loaction_name), "", distance, animate);
        updateViews(views);
    }

    @Override
    public String getGadgetName() {
        return "ParkingNavigation";
    }

    @Override
    public void onResume() {
        onDataChanged("ParkingNavigationDataKey");
    }

    @Override
    public void onPause() {
        compass.recycle();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        AppPreferences.getInstance().addListener(
                "ParkingNavigationDataKey", this);
        compass.start(getContext(), bitmap -> onBitmapReady(bitmap));
    }

    @Override
    public void onDeactivate() {
        AppPreferences.getInstance().removeListener(this);
        compass.stop();
        super.onDeactivate();
    }

    @Override
    public Intent getIntent() {
        if (snapshot == null) {
            return null;
        }
        Location location = snapshot.getLocation();
        // Locale.US keeps the decimal separator a period. For example, latitude 12.5 and longitude
        // 34.25 give "geo:12.500000,34.250000?q=12.500000,34.250000(" followed by the location
        // label and ")".
        String uri = String.format(Locale.US,
                "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
                location.getLatitude(), location.getLongitude(),
                location.getLatitude(), location.getLongitude(),
                getContext().getString(R.string.nightview_loaction_name));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // The map opens in a new task, and any activities already in that task are cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    @Override
    public void onDataChanged(String tag) {
        // A local copy that shadows the field; the field itself is refreshed inside refreshViews.
        // The compass is updated only when a snapshot exists, but the redraw always runs, so
        // placeholders appear when the snapshot is missing.
        ParkingSnapshot snapshot = (ParkingSnapshot) AppPreferences.getInstance().get("ParkingNavigationDataKey");
        if (snapshot != null) {
            compass.update(snapshot.getTotalDistance(), snapshot.getLastDistance());
        }
        refreshViews(true);
    }
}
