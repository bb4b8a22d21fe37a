/*
 * Static location-info prompt. onResume builds default views from two fixed string resources and
 * passes the same two strings as title and message to setViews. getIntent returns an intent that
 * opens the system location settings screen in a new task.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.gpsrecommend;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

public class GpsRecommendGadget extends SupporterGadget {

	public GpsRecommendGadget(Context context) {
		super(context);
	}
	
	@Override
	public String getGadgetName() {
		return "GpsRecommend";
	}

	@Override
	public void onResume() {
		RemoteViews views = RemoteViewsProvider.createDefaultViews(getContext(),
				null,
				getContext().getString(R.string.emonavi),
				null, 
				getContext().getString(R.string.infoposi),
				null,
				null);

		
	    String planner = getContext().getString(R.string.emonavi);
	    String gpsMsg = getContext().getString(R.string.infoposi);
	    setViews(views, planner, gpsMsg);

	}

	@Override
	protected String getText() {
		return "emonega";
	}

	@Override
	public Intent getIntent() {
		Intent intent;

		// 位置情報設定画面を開く
		intent = new Intent();
		// Starting an activity from a Context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Targets the location screen by explicit component name, so it resolves only where that
		// activity exists.
		intent.setClassName("com.android.settings", "com.android.settings.Settings$LocationSettingsActivity");

	    return intent;
	}
	
	
	
}
