/*
 * Reports a landmark visit from a "VisitCount" change to a LandmarkListener. It passes the
 * landmark, its visit count, the visit start time and the previous visit's start time. The
 * previous time is looked up in VisitStore using getContext() and the landmark's ID, and only for
 * repeat visits.
 */
package jp.co.welrirel.android.environment.listener.helper;

import app.db.VisitStore;

import app.citycode.LandmarkExplorer;

import app.environment.listener.LandmarkListener;
import app.environment.listener.EnvListener;

import app.environment.helper.BaseChangeHelper;

import android.content.Context;
import android.os.Bundle;

import jp.co.welrirel.android.environment.db.data.LandmarkData;

/**
 * ランドマークの訪問回数変更のChangeHelper
 */
public class VisitCounterChangeHelper extends BaseChangeHelper {
    /**
     * LandmarkExplorer
     */
    private LandmarkExplorer landmarkExplorer;

    /**
     * Changeの対応する名前を取得する
     *
     * @return 対応するChange Name
     */
    @Override
    public String getChangeName() {
        return "VisitCount";
    }

    /**
     * Changeを受信した時の処理を行う
     *
     * @param l
     * @param bundle
     */
    @Override
    public void handleChange(EnvListener l, Bundle bundle) {
        LandmarkData landmark = bundle.getParcelable("Landmark");
        // A missing "VisitCount" reads as 0, which, like 1, skips the lookup and reports a
        // lastTime of 0.
        int visitCount = bundle.getInt("VisitCount");

        // 1回目の訪問の場合は0
        long lastTime = 0;

        // 初めて訪問した場合は、最終訪問時間も不必要であるため検索しない
        if(visitCount > 1) {
            // For example, a visitCount of 3 looks up the stored start time for this landmark ID.
            // landmark must be non-null here, because its ID is read.
            lastTime = VisitStore.getLastVisitStartTime(getContext(), landmark.getLandmarkId());
        }

        ((LandmarkListener) l).onLandmarkVisit(
                landmark,
                visitCount,
                bundle.getLong("StartTime"),
                lastTime
        );
    }

    /**
     * Creates a LandmarkExplorer from the given context after the base class has handled it.
     */
    @Override
    public void attach(Context context) {
        super.attach(context);

        // Instance生成
        landmarkExplorer = new LandmarkExplorer(context);
    }
}
