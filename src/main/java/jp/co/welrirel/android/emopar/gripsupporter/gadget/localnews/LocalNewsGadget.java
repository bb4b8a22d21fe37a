/*
 * Shows the local news item stored under "LocalNewsSpeakData". onResume reads the item and builds
 * an image-only card from its title, prefecture and credit name. It also keeps a browser intent
 * for the item's URL, which getIntent hands out. The genre icon map is static and is filled once,
 * when the class loads.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.localnews;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.LocalNewsData;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

/**
 * 地域ニュースプランナーが選んだニュースを表示するガジェット
 */
public class LocalNewsGadget extends SupporterGadget {
	/**
	 * Null until a resume finds news with a URL. A resume that finds no stored news returns before
	 * assigning, so the earlier intent stays.
	 */
	private Intent intent;

	/** Icon image (asset path) of each local news genre, shared with the deck's local news card. */
	public static final java.util.HashMap<String, String> sharedImageMap = new java.util.HashMap<>();
	static {
		// The keys are the genre labels as stored; a lookup of any other genre gets null from the
		// map.
		sharedImageMap.put("イベント", "fullscreen_local/local_news_event.png");
		sharedImageMap.put("開店", "fullscreen_local/local_news_new_open.png");
		sharedImageMap.put("スポーツ", "fullscreen_local/local_news_sports.png");
		sharedImageMap.put("その他", "fullscreen_local/local_news_other.png");
	}

	public LocalNewsGadget(final Context context) {
		super(context);
	}

	@Override
	public void onResume() {
		LocalNewsData news = (LocalNewsData) AppPreferences.getInstance().getObject("LocalNewsSpeakData");
		// With no stored news the views are not touched, so whatever was shown before stays.
		if (news == null) {
			return;
		}
		// The article opens in the browser when the news has a detail URL.
		this.intent = TextUtils.isEmpty(news.getUrl()) ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(news.getUrl()));
		String title = getContext().getString(R.string.gadget_title_local_news);
		// A missing prefecture becomes "", so a title "X" with no prefecture gives the text " X"
		// rather than "null X".
		String place = news.getPref() == null ? "" : news.getPref();
		RemoteViews views = RemoteViewsProvider.createImageOnly(getContext(), null,
				news.getTitle(), place, news.getCredit_name());
		setViews(views, title, place + " " + news.getTitle());
	}

	@Override
	public Intent getIntent() {
		return intent;
	}

	@Override
	protected String getFullScreenWallpaper() {
		return "fullscreen_news/fullscreen_wallpaper_news_domestic.webp";
	}

	@Override
	public String getGadgetName() {
		return "LocalNews";
	}
}
