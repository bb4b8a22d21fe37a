/*
 * Drives a home gadget from a LocationFix stored under "HomePlannerDataKey". Activation starts a
 * CompassRenderer, whose bitmap callback triggers a redraw. Resume feeds the fix's horizontal and
 * vertical accuracy to the renderer and redraws, and pause recycles the renderer. Each redraw
 * builds centered RemoteViews from the renderer's current frame and the formatted horizontal
 * accuracy, then hands them to updateViews.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.home;

import location.model.LocationFix;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import app.map.CompassRenderer;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.FormatUtils;
import app.format.RemoteViewsProvider;
import settings.AppPreferences;

/**
 * ホームガジェット
 */
public class HomeGadget extends SupporterGadget {

	private CompassRenderer				helper;

	public HomeGadget(Context context) {
		super(context);
		helper = new CompassRenderer(context);
	}

	/**
	 * Called by the renderer with each bitmap. The redraw takes its image from helper.getFrame()
	 * instead of this argument, and it passes useContents false where onResume passes true.
	 */
	private void onBitmapLoaded(Bitmap image) {
		refreshView(false);
	}

	private void refreshView(boolean useContents) {
		// A stored LocationFix must be present here and in onResume, because a null result fails
		// at the first accuracy getter.
		LocationFix data = (LocationFix) AppPreferences.getInstance().getObject("HomePlannerDataKey");
		String accuracy = FormatUtils.formatDistance(getContext(), data.getAccuracyHorizontal());

		RemoteViews mainView = RemoteViewsProvider.createCenteredViews(getContext(), "", "", helper.getFrame(), getContext().getString(2131886784), "", accuracy, useContents);
		updateViews(mainView);
	}

	@Override
	public void onResume() {
		LocationFix data = (LocationFix) AppPreferences.getInstance().getObject("HomePlannerDataKey");
		helper.update(data.getAccuracyHorizontal(), data.getAccuracyVertical());
		refreshView(true);
	}

	@Override
	public void onPause() {
		helper.recycle();
	}

	@Override
	public void onActivate() {
		super.onActivate();
		helper.start(getContext(), (Bitmap bitmap) -> onBitmapLoaded(bitmap));
	}

	@Override
	public void onDeactivate() {
		// Stops the renderer before the superclass deactivates, the reverse of the order in
		// onActivate.
		helper.stop();
		super.onDeactivate();
	}

	@Override
	public String getGadgetName() {return "Home";}
}
