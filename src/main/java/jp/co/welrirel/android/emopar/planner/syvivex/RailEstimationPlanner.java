/*
 * Announces rail lines estimated for the user's routes. On resume it shows every stored route
 * whose status is 1, and later it shows each route named by a "RailRoute" event. Showing a route
 * stores its line name in AppPreferences and raises priority to HIGH. After output, all routes are
 * marked completed in the database and the planner is hidden.
 */
package jp.co.welrirel.android.emopar.planner.syvivex;

import app.model.AbstractSpeechAgent;
import app.model.SpeechPriority;
import app.model.OutputType;

import app.db.RailRouteDao;

import app.environment.listener.NamedBundleListener;

import app.util.DebugLog;

import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;

import jp.co.welrirel.android.environment.db.data.RailLineRoute;
import settings.AppPreferences;

/**
 * 鉄道路線推定プランナー.
 */
public class RailEstimationPlanner extends AbstractSpeechAgent implements NamedBundleListener {

    @Override
    public String getAgentName() {
        return "RailEstimation";
    }

    @Override
    public void onResume() {
        super.onResume();

        // 推定路線情報のリスナ登録
        getDispatcher().registerTypeListener("RailRoute", this, new Handler());

        ArrayList<RailLineRoute> routes = RailRouteDao.getAllRoutes(getAppContext());
        for (RailLineRoute route : routes) {
            if (route.getStatus() == 1) {
                showEstimatedLine(route);
            }
        }
    }

    @Override
    public void onReset() {
        // 推定路線情報のリスナ登録解除
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    @Override
    public void onMessage(final OutputType type) {
        super.onMessage(type);
        // Marking routes completed here means the next onResume shows none of them again unless
        // new routes are stored.
        RailRouteDao.markRoutesCompleted(getAppContext());
        this.setPriority(SpeechPriority.INVISIBLE);

    }

    @Override
    public void onNamedBundle(String provider, Bundle data) {
        if ("RailRoute".equals(provider) && data != null) {
            // The event carries only the row id; the route itself is read back from the database.
            long position = data.getLong("_id");
            RailLineRoute route =
                    RailRouteDao.getRoute(getAppContext(), position);
            showEstimatedLine(route);
        }
    }

    /**
     * 推定路線を表示する.
     *
     * @param route 推定路線情報
     */
    private void showEstimatedLine(RailLineRoute route) {
        // Requires at least one line section. The first section's line is used, and "など" is added
        // only when there are more than two sections, e.g. lines A, B and C give "Aなど" while A and
        // B give "A".
        String lineName = route.getLineSections().get(0).getLine();
        if (route.getLineSections().size() > 2) {
            lineName += "など";
        }

        DebugLog.debugLog("RailEstimationPlanner", "Estimated line:" + lineName);

        // 推定路線情報保存
        AppPreferences.getInstance().putString("estimated_line", lineName);

        this.setPriority(SpeechPriority.HIGH);
    }
}
