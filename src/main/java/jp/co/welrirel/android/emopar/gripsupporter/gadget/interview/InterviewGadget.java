/*
 * Shows a stored message as an interview gadget and chooses its launch intent from the integer
 * stored under "InterviewGadgetType". onResume and getIntent each read that type afresh, so a
 * change in preferences takes effect on the next resume or tap. The view is an image layout
 * carrying the "InterviewGadgetMessage" text. The intent opens a calendar event, a settings screen
 * or the calendar provider's app details, depending on the type, and is otherwise null.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.interview;

import app.device2.LorroDorManager;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.deck2.DeckActivity2;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class InterviewGadget extends SupporterGadget {

	public InterviewGadget(Context context) {
		super(context);
	}

	@Override
	public void onResume() {
		AppPreferences prefs = AppPreferences.getInstance();
		int type = prefs.getInt("InterviewGadgetType");

		// Types 0 to 5 all build the same image view. Any other value leaves mainView null, so
		// setViews receives null.
		RemoteViews mainView = null;
		switch (type) {
			case 0:
				mainView = RemoteViewsProvider.createImage(getContext(), null, prefs.getString("InterviewGadgetMessage"), false);
				break;
			case 5:
				mainView = RemoteViewsProvider.createImage(getContext(), null, prefs.getString("InterviewGadgetMessage"), false);
				break;
			case 4:
				mainView = RemoteViewsProvider.createImage(getContext(), null, prefs.getString("InterviewGadgetMessage"), false);
				break;
			case 3:
				mainView = RemoteViewsProvider.createImage(getContext(), null, prefs.getString("InterviewGadgetMessage"), false);
				break;
			case 2:
				mainView = RemoteViewsProvider.createImage(getContext(), null, prefs.getString("InterviewGadgetMessage"), false);
				break;
			case 1:
				mainView = RemoteViewsProvider.createImage(getContext(), null, prefs.getString("InterviewGadgetMessage"), false);
				break;
		}
		setViews(mainView, null, null);
	}

	@Override
	protected String getText() {
		return "normal";
	}

	/**
	 * 起動インテント
	 * @return インテント
	 */
	@Override
	public Intent getIntent() {
		AppPreferences prefs = AppPreferences.getInstance();
		LorroDorManager config = LorroDorManager.getInstance(getContext());

		// Returns null for types 0, 1 and 4, for any unlisted type, and whenever a case's
		// condition fails.
		switch (prefs.getInt("InterviewGadgetType")) {
			case 2:
				long eventId = prefs.getLong("EmoMemoGadgetEventId");
				// A negative stored event id skips the view intent and falls through to the null
				// return.
				if (eventId >= 0) {
					Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(uri);
					return intent;
				}
				break;
			case 3:
				// Applies only when the "KEY_EMOMEMO_PREFER_ON" flag read through LorroDorManager
				// is set, with false as its default; otherwise the method returns null.
				if (config.getBoolean("KEY_EMOMEMO_PREFER_ON", false)) {
					Intent intent = new Intent();
					// CLEAR_TOP brings an existing instance of the settings activity forward and
					// finishes the activities above it. The "from" extra names DeckActivity2 as
					// the caller.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("from", DeckActivity2.class.getName());
					intent.setClassName("jp.co.welrirel.android.emopar", "jp.co.welrirel.android.emopar.preference.SettingEmomemoActivity");
					return intent;
				}
				break;
			case 5:
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// The "package:" URI selects whose details page the system settings screen opens.
				intent.setData(Uri.parse("package:com.android.providers.calendar"));
				return intent;
		}
		return null;
	}

	@Override
	public String getGadgetName() {return "Interview";}
}
