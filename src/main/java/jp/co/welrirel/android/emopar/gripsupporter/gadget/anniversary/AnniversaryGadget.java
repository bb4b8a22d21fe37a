/*
 * Shows today's anniversary name under a fixed title and, when a URL is stored for it, prepares a
 * view intent that getIntent returns. onResume rebuilds both the intent and the adaptive view on
 * each call.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.anniversary;

import app.db.AnniversaryDao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class AnniversaryGadget extends SupporterGadget {

    private Intent intent = null;

    public AnniversaryGadget(Context context) {
        super(context);
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_content.webp";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_grip_gadget_icon_calendar;
    }

    @Override
    public void onResume() {
        // A non-null "AnniversaryDay" preference takes precedence over the name from
        // AnniversaryDao.
        String mainText = AppPreferences.getInstance().getString("AnniversaryDay");
        if (mainText == null) {
            mainText = AnniversaryDao.getAnniversaryName(getContext());
        }
        String url = AnniversaryDao.getAnniversaryUrl(getContext());

        // アクション準備(URL)
        if (url != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            // Resetting to null keeps an earlier URL from being offered once no URL is stored.
            intent = null;
        }

        // 上部テキスト作成
        String title = getContext().getString(R.string.gadget_title_anniversary) + getContext().getString(R.string.gadget_anniversary_suffix);

        // The title joins the anniversary title with its suffix, and the today-link string is
        // passed as the last text.
        RemoteViews homeView = RemoteViewsProvider.createAdaptive(getContext(),
                null, title, null, mainText, null, getContext().getString(R.string.gadget_today_link));
        setViews(homeView, title, mainText);
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "Anniversary";
    }
}
