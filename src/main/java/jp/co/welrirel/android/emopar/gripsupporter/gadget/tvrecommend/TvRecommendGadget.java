/*
 * Recommends one TV program whose name, station, start time, key code and keyword are stored in
 * preferences. getViews rereads those values on every call and builds the card from the start
 * time, station and program name. As a side effect it rebuilds the click Intent through
 * createIntent, so getIntent returns the Intent from the most recent getViews call, and null
 * before the first. getSubtitle formats the same preference values into a single line.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.tvrecommend;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.format.RemoteViewsProvider;
import jp.co.welrirel.android.emopar.gripsupporter.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import settings.AppPreferences;

/**
 * TVおすすめ番組ガジェット.
 */
public class TvRecommendGadget extends SupporterGadget {

    /**
     * おすすめ番組ガジェットクリック時のIntent.
     */
    private Intent intent;

    /**
     * キーワードがあったかどうかの判定フラグ.
     */
    private boolean hasKeyword = false;

    /**
     * コンストラクタ.
     *
     * @param context コンテキスト
     */
    public TvRecommendGadget(final Context context) {
        super(context);
    }

    /**
     * ガジェットクリック時のIntentを生成する.
     *
     * @param keyword キーワード
     * @param ktCode 番組ごとのキーコード
     * @return 該当の設定に基づいたIntent
     */
    public static Intent createIntent(final String keyword, final String ktCode) {
        // A null or empty ktCode falls back to an ACTION_WEB_SEARCH Intent with the keyword as the
        // query. Any other value opens a program page URL through ACTION_VIEW, with ktCode
        // inserted as its path segment.
        final Intent intent;
        if (ktCode == null || ktCode.isEmpty()) {
            // 番組が特定できない場合はキーワードでWeb検索する
            intent = new Intent(android.content.Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, keyword);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("https://thetv.jp/program/" + ktCode + "/"));
        }
        return intent;
    }

    /**
     * IntentをkeyとktCodeから再生成する.
     * @param keyword キーワード
     * @param ktCode 番組が特定できたときのみ指定、でなければnullか空文字
     */
    private void updateIntent(final String keyword, final String ktCode) {
        intent = createIntent(keyword, ktCode);
    }

    /**
     * 壁紙.
     */
    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_tv.webp";
    }

    @Override
    public String getSubtitle() {
        final String programName = AppPreferences.getInstance().getString("TvRecommendPlanner_KEY_PROGRAM_NAME");
        final String stationName = AppPreferences.getInstance().getString("TvRecommendPlanner_KEY_STATION_NAME");
        final long millis = AppPreferences.getInstance().getLong("TvRecommendPlanner_KEY_PROGRAM_START_TIME");
        // Uses zero-padded "HH:mm", so a start time renders like 09:05. The result reads start
        // time, program name and station, separated by single spaces.
        final String startTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
        return startTime + " " + programName + " " + stationName;
    }

    @Override
    protected String getText() {
        return "normal";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.stat_notify_recommend;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public String getGadgetName() {
        return "TvRecommend";
    }

    @Override
    public RemoteViews getViews() {
        final String programName = AppPreferences.getInstance().getString("TvRecommendPlanner_KEY_PROGRAM_NAME");
        final String stationName = AppPreferences.getInstance().getString("TvRecommendPlanner_KEY_STATION_NAME");
        // The start time is formatted the same way as in getSubtitle, so card and subtitle show
        // matching times for the same stored value.
        String startTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(
                new Date(AppPreferences.getInstance().getLong("TvRecommendPlanner_KEY_PROGRAM_START_TIME")));
        String migrationProgramName = programName;
        final String ktCode = AppPreferences.getInstance().getString("TvRecommendPlanner_KEY_KT_CODE");
        final String keyword = AppPreferences.getInstance().getString("TvRecommendPlanner_KEY_KEYWORD");
        hasKeyword = (keyword != null) ? true : false;
        // The program name, not the stored keyword, is passed as the search query for the fallback
        // Intent.
        updateIntent(programName, ktCode);
        return RemoteViewsProvider.createTitled(getContext(),
                null,
                startTime,
                " " + stationName,
                null,
                migrationProgramName);
    }

    @Override
    public String getGroup() {
        return getContext().getString(R.string.tv_recommend_gadget);
    }

}
