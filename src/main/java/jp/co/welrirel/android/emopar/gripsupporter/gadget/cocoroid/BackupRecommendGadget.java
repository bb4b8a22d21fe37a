/*
 * On each resume, builds a backup-recommend card from the title resource and a text that formats
 * the stored no-backup day count. It pairs the card with the backup full-screen wallpaper and
 * reports the name "BackupRecommend".
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.cocoroid;

import android.content.Context;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

/**
 * バックアップしていない日数を表示してバックアップを勧めるガジェット
 */
public class BackupRecommendGadget extends SupporterGadget {
	public BackupRecommendGadget(final Context context) {
		super(context);
	}

	@Override
	public void onResume() {
		// The planner stores the days since the last backup before it raises its priority.
		int days = AppPreferences.getInstance().getInt("NoBackupDays");
		String title = getContext().getString(R.string.gadget_title_backup_recommend);
		// The day count fills the format argument of the resource, so a count of 5 goes wherever
		// that string puts its number.
		String text = getContext().getString(R.string.backup_recommend_no_backup_days, days);
		// The default layout gets only a title and a text; it is passed no bitmap and an empty
		// string for its other slots.
		RemoteViews views = RemoteViewsProvider.createDefaultViews(getContext(), null, title, null, text, "", null);
		setViews(views, title, text);
	}

	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen/fullscreen_wallpaper_backup.webp";
	}

	@Override
	public String getGadgetName() {
		return "BackupRecommend";
	}
}
