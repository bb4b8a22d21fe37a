/*
 * Promotes a trending search keyword read from preferences. onResume builds three things: a card
 * showing the gadget title with a rough traffic figure and the keyword, a pair of speech texts,
 * and a web-search Intent for that keyword that getIntent later returns. formatTraffic normalises
 * the traffic string before it is displayed. searchIntent is only assigned in onResume, so
 * getIntent returns null until onResume has run.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.topic;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;
import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import settings.AppPreferences;

/**
 * Google 急上昇.
 */
public class GoogleTrendGadget extends SupporterGadget {

    /**
     * 検索用Intent.
     */
    private Intent searchIntent;

    /**
     * RemoteViews.
     */
    private RemoteViews remoteViews = null;

    /**
     * コンストラクタ.
     * @param context コンテキスト
     */
    public GoogleTrendGadget(final Context context) {
        super(context);
    }

    /**
     * 流入数のフォーマットを行う.
     * @param traffic 流入数
     * @return フォーマット済みの流入数文字列
     */
    private String formatTraffic(final String traffic) {
        // Strips "+" and "," before parsing. For example, "20,000+" becomes 20000 and yields 2
        // followed by the times string, and "5,000+" becomes 5000, which is below 10000, so it
        // gives the fixed few text. Anything unparsable, or larger than an int, yields an empty
        // string.
        try {
            int value = Integer.parseInt(traffic.replace("+", "").replace(",", ""));
            // 1万未満の場合は固定文言、1万以上の場合は万単位の数を返す
            if (value < 10000) {
                return getContext().getString(R.string.google_trend_few);
            } else {
                return (value / 10000) + getContext().getString(R.string.times);
            }
        } catch (NumberFormatException e) {
            // 形式不正時は、空文字
            return "";
        }
    }

    @Override
    public void onResume() {
        // キーワード
        String title = getContext().getString(R.string.google_trend_gadget);
        String keyword = AppPreferences.getInstance().getString("GoogleTrendKey");

        // 流入数
        String value = AppPreferences.getInstance().getString("GoogleTrendTrafficKey");
        // A missing traffic preference shows no figure, which leaves just the title followed by a
        // trailing space.
        String migrationValue = (value == null) ? "" : formatTraffic(value);

        searchIntent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
        searchIntent.putExtra(SearchManager.QUERY, keyword);
        searchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The keyword fills the main text slot and the title plus traffic figure fills the line
        // above it; the same keyword doubles as the second speech text.
        RemoteViews views = RemoteViewsProvider.createTitled(getContext(),
                null,
                "",
                title + " " + migrationValue,
                "",
                keyword);

        String ttsText1 = getContext().getString(R.string.google_trend_gadget);
        String ttsText2 = keyword;

        setViews(views, ttsText1, ttsText2);
    }

    @Override
    protected String getFullScreenWallpaper() {
        // 急上昇用の壁紙
        return "fullscreen/fullscreen_wallpaper_hot.webp";
    }

    @Override
    protected int getIconResId() {
        // Googleトレンドのアイコン
        return R.drawable.stat_notify_google_trend;
    }

    @Override
    protected RemoteViews createViews() {
        return remoteViews;
    }

    @Override
    public Intent getIntent() {
        return searchIntent;
    }

    @Override
    public String getGadgetName() {
        return "GoogleTrend";
    }

}
