/*
 * Turns the regional food entry saved in AppPreferences into a three-part caption and a VIEW
 * intent for the entry's URL. getIntent only returns the intent that onResume built, so onResume
 * must run first.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.regionalfood;

import app.collector.RegionalFoodData;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class RegionalFoodGadget extends SupporterGadget {

	private Intent viewIntent;

	public RegionalFoodGadget(final Context context) {
		super(context);
	}

	@Override
	public void onResume() {
		RegionalFoodData data = (RegionalFoodData) AppPreferences.getInstance().getObject("RegionalFoodDataKey");
		if (data == null) return;
		String title = data.getTitle();
		String place = data.getPlace();
		String time = data.getTime();

		// A missing record or any empty field leaves the views and viewIntent from the last
		// successful run in place, and before any such run getIntent returns null.
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(place) || TextUtils.isEmpty(time)) return;

		viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(data.getUrl()));
		RemoteViews captionViews = RemoteViewsProvider.createAdaptive(getContext(), null, getContext().getString(2131886797, new Object[]{title}), null, place, null, time);

		setViews(captionViews, "", "");
	}

	@Override
	public Intent getIntent() {
		return viewIntent;
	}

	@Override
	public String getGadgetName() {
		return "RegionalFood";
	}

	@Override
	protected String getText() {
		return "infoposi";
	}
}
