/*
 * Shows the user's special-day comment and, when the helper parses a URL from it, returns an
 * intent for that link. getViews re-reads the comment on each call and records the link as a side
 * effect, so getIntent reflects the most recent getViews call.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.special;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

/**
 * 設定した特別な日の表示用のガジェット.
 */
public class SpecialDayGadget extends SupporterGadget {

	private final SpecialDayGadgetXn helper;

	private String linkUrl = null;

	/**
	 * ガジェットを構築する.
	 * @param context コンテキスト
	 */
	public SpecialDayGadget(final Context context) {
		super(context);
		this.helper = new SpecialDayGadgetXn(context);
	}

	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_normal.webp";
	}

	/**
	 * A missing comment becomes an empty subtitle rather than null.
	 */
	@Override
	public String getSubtitle() {
		String text = AppPreferences.getInstance().getString("KeySpecialComment");
		return text == null ? "" : text;
	}

	@Override
	protected String getText() {
		return "special";
	}

	@Override
	protected int getIconResId() {
		return 2131231460;
	}

	@Override
	public Intent getIntent() {
		// The prefix check accepts both http and https values, while anything else, including
		// null, falls back to the inherited intent.
		if (this.linkUrl != null && this.linkUrl.startsWith("http")) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse(this.linkUrl));
		}
		return super.getIntent();
	}

	@Override
	public String getGadgetName() {
		return "SpecialDay";
	}

	@Override
	public RemoteViews getViews() {
		String comment = AppPreferences.getInstance().getString("KeySpecialComment");
		// An empty or missing comment clears the link and returns image-only views with no
		// content.
		if (comment == null || comment.isEmpty()) {
			this.linkUrl = null;
			return RemoteViewsProvider.createImage(getContext(), null, null, false);
		}
		this.linkUrl = this.helper.parseUrl(comment);
		return this.helper.createViews(comment);
	}

	@Override
	public String getGroup() {
		return getContext().getString(2131886652);
	}
}
