/*
 * Shows the named moon phase that IconResolver reports. onResume draws a simple card from that
 * phase's image resource, decoded to a bitmap, plus the gadget title and the phase name. The card
 * uses the general content wallpaper.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.moonphase;

import app.device.IconResolver;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

/**
 * 名前のある月相(新月、三日月、上弦、満月、下弦)の日にその月を表示するガジェット
 */
public class MoonPhaseGadget extends SupporterGadget {
	public MoonPhaseGadget(final Context context) {
		super(context);
	}

	@Override
	public void onResume() {
		IconResolver.IconInfo info = new IconResolver().resolve();
		// Between the named phases the planner stays invisible, and nothing is drawn.
		if (info == null) {
			// Returning here leaves the previous views in place.
			return;
		}
		String title = getContext().getString(R.string.gadget_title_moon_phase);
		String name = getContext().getString(info.getTextRes());
		// The bitmap is decoded afresh from its resource id on every resume; nothing is kept
		// between calls.
		RemoteViews views = RemoteViewsProvider.createSimple(getContext(),
				BitmapFactory.decodeResource(getContext().getResources(), info.getImage()),
				title, name);
		setViews(views, title, name);
	}

	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_content.webp";
	}

	@Override
	public String getGadgetName() {
		return "MoonPhase";
	}
}
