/*
 * On each timed location fix, looks up the nearest landmark for code "2354" within 2000, stores it
 * with the fix under "ConvenienceStoreDataKey", and picks a speech priority. It sets INVISIBLE
 * when the fix or the landmark is missing. It sets MIDDLE only when two consecutive non-null fixes
 * are at least 1,800,000 ms apart, the landmark is at least 30 away and the HomesDao check for
 * radius 500 is false; otherwise it sets BACKGROUND. onResume must create the finder before fixes
 * arrive.
 */
package jp.co.welrirel.android.emopar.planner.conveni;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.HomesDao;

import app.citycode.LandmarkExplorer;

import app.environment.listener.TimedLocationListener;

import android.location.Location;
import android.os.Handler;

import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;
import settings.AppPreferences;

/**
 * コンビニプランナー.
 */
public class ConvenienceStorePlanner extends AbstractSpeechAgent implements TimedLocationListener {
    /** 最終イベント時刻. */
    private long lastTime = 0;
    /** ランドマークエクスプローラ. */
    private LandmarkExplorer finder;

    @Override
    public void onTimedLocation(Location lastLocation, long timestamp) {
        // A null fix returns before lastTime is touched, so the next interval is measured from the
        // last non-null fix.
        if (lastLocation == null) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        // The first fix keeps duration 0, so it can never give MIDDLE. For example, fixes at
        // 1,000,000 and 2,900,000 give 1,900,000, which passes the threshold; fixes arriving every
        // ten minutes never pass it.
        long duration = 0;
        if (lastTime > 0) {
            duration = timestamp - lastTime;
        }
        // This is updated before the landmark lookup, so a fix with no landmark nearby still
        // restarts the interval.
        lastTime = timestamp;

        // 現在地の周辺にある目的地を探す
        LandmarkDistanceData nearest = finder.findNearestLandmark(lastLocation, "2354", 2000);
        // No landmark leaves the previously stored preference value in place, because the put
        // below is skipped.
        if (nearest == null) {
            // 目的地がない
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        // 目的地情報を更新する
        AppPreferences.getInstance().put("ConvenienceStoreDataKey", new CommonSpotData(lastLocation, nearest, null));

        // 前回更新からある程度時間がたっているか
        if ((duration >= 1800000L) &&
                // 目的地と十分離れているか
                (nearest.getDistance() >= 30) &&
                // ホームから離れているか
                !HomesDao.isWithinRadiusOfHomeOrSpeakable(getAppContext(), lastLocation, 500.0f)) {
            // 中優先度
            setPriority(SpeechPriority.MIDDLE);
        } else {
            // バック優先度
            setPriority(SpeechPriority.BACKGROUND);
        }
    }

    @Override
    public String getAgentName() {
        return "ConvenienceStore";
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new explorer is built on every resume, before registration, because onTimedLocation
        // dereferences it.
        finder = new LandmarkExplorer(getAppContext());
        // 定時位置情報通知のリスナとなる
        getDispatcher().registerListener(this, new Handler());
    }

    @Override
    public void onReset() {
        // リスナ解除
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    @Override
    public void onMessage(OutputType type) {
        // After any message the priority stays BACKGROUND until a later fix again meets all three
        // MIDDLE conditions.
        super.onMessage(type);
        // バック優先度
        setPriority(SpeechPriority.BACKGROUND);
    }
}
