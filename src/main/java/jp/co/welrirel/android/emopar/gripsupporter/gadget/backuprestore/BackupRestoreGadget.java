/*
 * Builds a static image card for the backup-and-restore gadget in onResume from two localized
 * strings, which are joined with a line break as the image's content description and also passed
 * to setViews as title and subtitle, with a fixed full-screen wallpaper asset and gadget name.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.backuprestore;

import android.content.Context;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

public class BackupRestoreGadget extends SupporterGadget {

	public BackupRestoreGadget(Context context) {
		super(context);
	}

	/*
	 * @see jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget#onResume()
	 */
	@Override
	protected void onResume() {
		String title = getContext().getString(2131887313);
		String subtitle = getContext().getString(2131887309);
		String contentDesc = title + "\n" + subtitle;
		RemoteViews views = RemoteViewsProvider.createImage(getContext(), null, contentDesc, false);
		setViews(views, getContext().getString(2131887313),
			getContext().getString(2131887309));
	}

	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_anniversary.webp";
	}

	@Override
	public String getGadgetName() {
		return "BackupRestore";
	}
}
