/*
 * Shows today's flower name under a title and prepares a web search intent for it, which getIntent
 * returns. onResume rebuilds the search intent and the titled view on each call.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.anniversary;

import app.db.AnniversaryDao;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;

public class FlowerGadget extends SupporterGadget {

    private Intent intent = null;

    public FlowerGadget(Context context) {
        super(context);
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_flower.webp";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_grip_gadget_flower;
    }

    @Override
    public void onResume() {
        // A non-null "degugTodayFlower" preference takes precedence over the flower name from
        // AnniversaryDao.
        String todayFlower = AppPreferences.getInstance().getString("degugTodayFlower");
        if (todayFlower == null) {
            todayFlower = AnniversaryDao.getAnniversaryFName(getContext());
        }
        // 検索ワード
        String searchWord = "花 " + todayFlower;

        // 検索アクション
        intent = new Intent(Intent.ACTION_WEB_SEARCH);
        // The query is the word 花, then a space, then the flower name.
        intent.putExtra(SearchManager.QUERY, searchWord);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // 上部テキスト作成
        String today = getContext().getString(R.string.gadget_title_anniversary) + getContext().getString(R.string.gadget_flower_suffix);
        RemoteViews homeView = RemoteViewsProvider.createTitled(getContext(),
                null, "", today, "", todayFlower);
        // The same combined title and flower name are used for the view and for setViews.
        setViews(homeView, today, todayFlower);
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "TodayFlower";
    }
}
