/*
 * Shows a recommended restaurant saved by a planner. On every resume, showGourmetSpot reads a
 * GourmetData object from AppPreferences. It builds an adaptive view from a genre-prefixed
 * subtitle, the name and the provider, and hands it to setViews with the planner label. When the
 * data carries a URL it also keeps a VIEW intent, which getIntent returns for taps.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.gourmetspot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.contact.GourmetData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class GourmetSpotGadget   extends SupporterGadget {

	/**
	 * Assigned only when the stored data has a URL; otherwise it keeps the value from an earlier
	 * resume, or null before any.
	 */
	private Intent intent;

	public GourmetSpotGadget(Context context) {
		super(context);
	}

	@Override
	public String getGadgetName() {
		return "GourmetSpot";
	}

	@Override
	public void onResume() {
		showGourmetSpot();
	}

	@Override
	public Intent getIntent() {
		return intent;
	}

	private void showGourmetSpot() {
		AppPreferences prefs = AppPreferences.getInstance();
		GourmetData data = (GourmetData) prefs.getObject("GourmetSpotPlannerDataKey");
		// With no stored data there is no view update and no intent change, so the previous
		// content stays on screen.
		if (data == null) {
			return;
		}

		String url = data.getUrl();
		if(url != null){
			intent = new Intent("android.intent.action.VIEW",Uri.parse(url));
		}

		String sub_string = getContext().getString(R.string.text_gourmet_spot_gadget_gourmet_spot_title);
		// The genre is appended straight after the localized title text, with no separator added
		// here.
		sub_string += data.getGenre();
		
		RemoteViews views = RemoteViewsProvider.createAdaptive(getContext(),
				null,
				sub_string,
				null, 
				data.getName(),
				null, data.getProvider());


	    String planner = getContext().getString(R.string.planner);
	    setViews(views, planner, "recommendGourmetSpot");
	}
}
