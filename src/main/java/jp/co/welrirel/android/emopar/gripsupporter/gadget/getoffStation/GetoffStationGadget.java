/*
 * Shows the station the user is expected to get off at. On each resume it reads a stored station
 * name from AppPreferences, drops a trailing 駅 and pushes default-layout views to updateViews.
 * getText gives the base gadget a fixed label.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.getoffStation;

import android.content.Context;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class GetoffStationGadget   extends SupporterGadget {
	public GetoffStationGadget(Context context) {
		super(context);
	}

	@Override
	public String getGadgetName() {
		return "GetoffStation";
	}

	@Override
	public void onResume() {
		AppPreferences prefs = AppPreferences.getInstance();

		String comment = getContext().getString(R.string.text_fastest_station);
		String dist_str = prefs.getString("KeyEstimatedGetOffStationName");
		// The name may be missing from preferences, and a null name is passed on to the view
		// builder unchanged. The end anchor removes only a final 駅, so "新宿駅" becomes "新宿" while
		// "駅前" stays as it is.
		if (dist_str != null) {
			// 末尾の「駅」を除く
			dist_str = dist_str.replaceFirst("駅$","");
		}

		RemoteViews views = RemoteViewsProvider.createDefaultViews(getContext(),
				"" , comment, null,
				dist_str, "", "");

		updateViews(views);
	}
	
	
	@Override
	protected String getText() {
		return "infoposi";
	}
}
