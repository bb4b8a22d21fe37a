/*
 * Shows the first five entries of a stored program list, each as station and title, in a detailed
 * remote view together with a month/day string taken from the first entry. onResume also stores a
 * view intent built from the first entry's link in detailIntent, and getIntent returns that field.
 * getIntent therefore reflects the last onResume call and is null before the first one. The rating
 * labels are loaded once, in the constructor.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.programrating;

import epg.schedule.FeedItem;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;

import java.util.ArrayList;
import java.util.Calendar;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import settings.AppPreferences;

/**
 * 番組タイトルを表示するガジェット
 */
public class ProgramRatingGadget extends SupporterGadget {
    /** 表示アクティビティ起動用Intent */
    private Intent detailIntent;

    /**
     * Filled once in the constructor from R.array.lang_tvp_graph_label.
     */
    private String[] ratingLabels;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public ProgramRatingGadget(Context context) {
        super(context);
        Resources res = context.getResources();
        ratingLabels = res.getStringArray(R.array.lang_tvp_graph_label);
    }

    @Override
    public void onResume() {
        // 状態更新
        @SuppressWarnings("unchecked")
        ArrayList<FeedItem> itemList = (ArrayList<FeedItem>) AppPreferences.getInstance().getList(
                "ProgramingRatingDataListKey");
        // Indices 0 through 4 are read below, so fewer than five entries leads to nulls being
        // passed to setViews. It then returns early, and detailIntent keeps whatever the previous
        // call set.
        if (itemList.size() < 5) {
            setViews(null, null, null);
            return;
        }
        // 月日
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so a January date yields 0 and is shown as 1 after the +1.
        cal.setTimeInMillis(itemList.get(0).getDate());
        String todayStr =
                getContext().getString(R.string.lang_tvp_date, cal.get(Calendar.MONTH) + 1,
                        cal.get(Calendar.DAY_OF_MONTH));

        RemoteViews tvStates = RemoteViewsProvider.createDetailed(getContext(), null,
                itemList.get(0).getStation(), itemList.get(0).getTitle(),
                itemList.get(1).getStation(), itemList.get(1).getTitle(),
                itemList.get(2).getStation(), itemList.get(2).getTitle(),
                itemList.get(3).getStation(), itemList.get(3).getTitle(),
                itemList.get(4).getStation(), itemList.get(4).getTitle(), todayStr);
        // 起動先アクティビティ設定
        final String deckUri = itemList.get(0).getLink();
        // A null link leaves detailIntent null, so getIntent returns null.
        if (deckUri != null) {
            detailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deckUri));
        } else {
            detailIntent = null;
        }

        String title = getContext().getString(R.string.lang_tvp_appli_title);
        // The status text is the first entry's title; the title comes from a fixed resource.
        String statusText = itemList.get(0).getTitle();

        setViews(tvStates, title, statusText);
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_tv.webp";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.gadgetn_tv_ranking;
    }

    @Override
    public Intent getIntent() {
        return detailIntent;
    }

    @Override
    public String getGadgetName() {
        return "ProgramRating";
    }
}
