/*
 * Shows a fixed caption built only from string resources, and returns an intent that opens a
 * settings activity in another package. Nothing is read from stored preferences, so onResume draws
 * the same views each time.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.reconsent;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

public class ReConsentGadget extends SupporterGadget {

	/**
	 *
	 * @param context コンテキスト
	 */
	public ReConsentGadget(final Context context) {
		super(context);
	}

	@Override
	public void onResume() {
		RemoteViews captionViews = RemoteViewsProvider.createImageOnlyCentered(getContext(), null, getContext().getString(2131887287), null, getContext().getString(2131887104), true);
		setViews(captionViews, null, getContext().getString(2131887287));
	}

	@Override
	public Intent getIntent() {
		Intent intent = new Intent();
		// The explicit package and class name target one activity, and NEW_TASK lets it start
		// outside the caller's task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName("jp.co.welrirel.android.emopar", "jp.co.welrirel.android.emopar.preference.EmoparSettingActivity");
		return intent;
	}

	@Override
	public String getGadgetName() {
		return "ReConsentPlanner";
	}
}
