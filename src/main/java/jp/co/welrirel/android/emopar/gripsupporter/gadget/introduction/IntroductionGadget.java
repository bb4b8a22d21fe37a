/*
 * Shows the greeting comment stored under "GreetingCommentKey" as an image-layout gadget. It opens
 * EmoparSettingActivity both on tap and through the settings PendingIntent.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.introduction;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

/**
 * ユーザー設定アプリのコメントガジェット
 */
public class IntroductionGadget extends SupporterGadget {

	public IntroductionGadget(Context context) {
		super(context);
	}

	@Override
	public Intent getIntent() {
		return new Intent(getContext(), EmoparSettingActivity.class);
	}

	@Override
	public String getGadgetName() {return "Introduction";}

	@Override
	public RemoteViews getViews() {
		String comment = AppPreferences.getInstance().getString("GreetingCommentKey");
		// A missing comment becomes an empty string, so the view is still built.
		if (comment == null) {
			comment = "";
		}

		return RemoteViewsProvider.createImage(getContext(), null, comment, false);
	}

	@Override
	public PendingIntent createSettingsIntent() {
		Intent intent = getIntent();
		// Request code 0 with FLAG_IMMUTABLE: the wrapped intent cannot be altered by whoever
		// fires it.
		return PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}
}
