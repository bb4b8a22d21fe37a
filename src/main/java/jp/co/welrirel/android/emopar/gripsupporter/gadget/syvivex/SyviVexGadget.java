/*
 * Shows rail status from values stored in AppPreferences, picking one of three layouts: no
 * trouble, line-side event info only, or trouble. onActivate builds the views and stores the
 * launch intent in routeIntent, which getIntent returns; it is null until onActivate has run.
 * getFullScreenWallpaper reads the same keys on its own and picks a normal or delay image. For the
 * no-trouble title, buildLineSummary reads the registered routes through RailRouteDao.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.syvivex;

import app.db.RailRouteDao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import app.format.RemoteViewsProvider;

import java.util.LinkedHashSet;
import java.util.List;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;
import jp.co.welrirel.android.environment.db.data.LineSection;
import jp.co.welrirel.android.environment.db.data.RailLineRoute;

import settings.AppPreferences;

/**
 * 鉄道遅延ファセット用ガジェット
 */
public class SyviVexGadget extends SupporterGadget {

    /**
     * Assigned only in onActivate.
     */
    private Intent routeIntent;

    public SyviVexGadget(Context context) {
        super(context);

    }

    @Override
    protected String getFullScreenWallpaper() {
        // The normal image is chosen for count 0 with no other info, or for count 1 whose event
        // name equals rail_event_normal. Every other case, including count 0 with other info, gets
        // the delay image.
        AppPreferences pref = AppPreferences.getInstance();
        // 運行トラブルなし
        if ((pref.getFloat("TroubledRouteNum") == 0 && !pref
                .getBoolean("HasOtherInfo", false))
                // 運行トラブルあり
                || (pref.getFloat("TroubledRouteNum") == 1 && pref.getString(
                        "RailEventName").equals(
                        getContext().getResources().getString(R.string.rail_event_normal)))) {

            return "fullscreen/fullscreen_wallpaper_transit_normal.webp";
        } else {
            return "fullscreen/fullscreen_wallpaper_transit_delay.webp";
        }
    }

    /**
     * 登録路線のうち最初の路線名を返す(複数あれば「など」を付ける)
     *
     * @return タイトル用の路線名
     */
    private String buildLineSummary() {
        // With no registered routes, the default_otherinfo resource becomes the title.
        List<RailLineRoute> routes = RailRouteDao.getAllRoutes(getContext());
        String notification = getContext().getResources().getString(R.string.default_otherinfo);
        if (routes.isEmpty()) {
            return notification;
        }
        // LinkedHashSet keeps insertion order and drops duplicates, and collection stops at two
        // distinct names, which is enough to decide on the suffix. For example, sections A, A, B
        // give {A, B} and the result "Aなど".
        LinkedHashSet<String> linePathKey = new LinkedHashSet<String>();
        for (RailLineRoute route : routes) {
            for (LineSection ls : route.getLineSections()) {
                linePathKey.add(ls.getLine());
                if (linePathKey.size() == 2) {
                    break;
                }
            }
            if (linePathKey.size() == 2) {
                break;
            }
        }
        // The first line name inserted becomes the title.
        String lines = linePathKey.iterator().next();
        if (linePathKey.size() != 1) {
            lines += "など";
        }
        return lines;
    }

    @Override
    public void onActivate() {
        String urlParam =
                AppPreferences.getInstance().getString("UrlParam");
        // An empty or null parameter uses the base address alone; otherwise the parameter is
        // appended after the base's trailing "?".
        if (TextUtils.isEmpty(urlParam)) {
            urlParam = "https://sp.ekitan.com/bridge/bridge2.php?";
        } else {
            urlParam = "https://sp.ekitan.com/bridge/bridge2.php?" + urlParam;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlParam));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        routeIntent = intent;

        AppPreferences pref = AppPreferences.getInstance();
        RemoteViews views;
        String statusText;
        String statusTime;
        String labelText;
        String labelTime;
        // 運行トラブルなし
        if (pref.getFloat("TroubledRouteNum") == 0
                && !pref.getBoolean("HasOtherInfo", false)) {
            statusText = buildLineSummary();
            statusTime = getContext().getResources().getString(R.string.no_trouble_fromNetwork);
            // The collection time plus "時点" is passed in the fifth position here, while the
            // trouble branch passes its label last.
            labelText = pref.getString("CollectInfoTime") + "時点";
            views = RemoteViewsProvider.createDefaultViews(getContext(), "", statusText, null,
                    statusTime, labelText, "");
        }
        // 沿線イベント情報のみあり
        else if (pref.getFloat("TroubledRouteNum") == 0
                && pref.getBoolean("HasOtherInfo", false)) {
            statusText = pref.getString("HasOtherInfoRouteName");
            // Expects at least one comma. The first and last comma differ only when there are two
            // or more: "A,B,C" gives "Aなど", while "A,B" gives "A".
            int firstComma = statusText.indexOf(",");
            int lastComma = statusText.lastIndexOf(",");
            statusText = statusText.substring(0, statusText.indexOf(","));
            if (firstComma != lastComma) {
                statusText += "など";
            }
            statusTime = getContext().getResources().getString(R.string.no_trouble_fromNetwork);
            labelText = pref.getString("CollectInfoTime") + "時点"
                    + getContext().getResources().getString(R.string.railstation_has_event);
            views = RemoteViewsProvider.createDefaultViews(getContext(), "", statusText, null,
                    statusTime, labelText, "");
        }
        // 運行トラブルあり
        else {
            // Reached whenever TroubledRouteNum is not 0, because both count-0 cases are handled
            // above.
            statusText = pref.getString("TargetRouteName");
            statusTime = pref.getString("RailEventName");
            String nowStatusTime = pref.getString("StartRailEventTime");
            // A start time equal to "、" is treated as absent, so the collection time is shown
            // instead.
            if (nowStatusTime.equals("、")) {
                labelText = pref.getString("CollectInfoTime") + "時点";
            } else {
                labelText = nowStatusTime + "発生";
            }
            labelTime = "";
            // 沿線イベント情報あり
            if (pref.getBoolean("HasOtherInfo", false)) {
                String otherRouteName = pref.getString("HasOtherInfoRouteName");
                // The suffix is added only when the other-info route list contains the target
                // route name as a substring.
                if (otherRouteName.contains(statusText)) {
                    labelText += getContext().getResources().getString(
                            R.string.railstation_has_event);
                }
            }
            // labelTime is empty, and labelText goes in the last position, unlike in the other two
            // branches.
            views = RemoteViewsProvider.createDefaultViews(getContext(), "", statusText, null,
                    statusTime, labelTime, labelText);
        }

        // statusTime is the second argument and statusText the third.
        setViews(views, statusTime, statusText);
    }

    @Override
    public Intent getIntent() {
        return routeIntent;
    }

    @Override
    public String getGadgetName() {
        return "SyviVex";
    }
}
