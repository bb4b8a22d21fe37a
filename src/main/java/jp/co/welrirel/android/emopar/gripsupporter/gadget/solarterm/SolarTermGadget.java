/*
 * Displays the seasonal term stored in AppPreferences, with its reading in parentheses, and
 * returns an intent that runs a web search for the term's name. The search intent is built in
 * onResume, so getIntent returns null until a term has been found at least once.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.solarterm;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.seasons.SeasonalTerm;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class SolarTermGadget extends SupporterGadget {

	private Intent searchIntent;

	public SolarTermGadget(final Context context) {
		super(context);
	}

	@Override
	public void onResume() {
		SeasonalTerm st = (SeasonalTerm) AppPreferences.getInstance().getObject("SolarTermDataKey");
		// When no term is stored, the views and intent from the previous resume stay in place.
		if (st == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(android.app.SearchManager.QUERY, st.getName());
		// CLEAR_TASK together with NEW_TASK makes the search start in a fresh task, replacing any
		// task it already had.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		searchIntent = intent;
		RemoteViews captionViews = RemoteViewsProvider.createDefaultViews(
				getContext(),
				null,
				getContext().getResources().getString(2131888217),
				null,
				st.getName(),
				"(" + st.getReading() + ")",
				null);
		setViews(captionViews, getContext().getString(2131886752), getContext().getResources().getString(2131888217) + st.getName() + "(" + st.getReading() + ")");
	}

	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_content.webp";
	}

	@Override
	protected int getIconResId() {
		return 2131231470;
	}

	@Override
	public Intent getIntent() {
		return searchIntent;
	}

	@Override
	public String getGadgetName() {
		return "SolarTerm";
	}
}
