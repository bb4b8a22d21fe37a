/*
 * Tracks whether the device is within 100 m of the speakable place and dispatches a
 * "SpeakablePlace" event with the in/out flag when that state changes. Location updates and
 * confirmed home-landmark changes both feed updateStatus, which uses getLocationStatus to decide
 * whether the fix is good enough to act on. A fix whose accuracy is too coarse is classed KEEP:
 * the current state is held, and the next definite result is dispatched even if it matches.
 * onCatcherStart resets both flags before subscribing.
 */
package jp.co.welrirel.android.environment.catcher.speakableplace;

import app.db.HomesDao;
import app.db.LocationDb;
import app.device2.Logger2;
import app.environment.listener.HomeLandmarkListener;
import app.environment.listener.LocationListener2;
import app.util.DebugLog;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

public class SpeakablePlaceCatcher extends AbstractCatcher implements LocationListener2,HomeLandmarkListener {

    private static final String TAG = "SpeakablePlaceCatcher";

    public static String getCatcherName() {
        return "SpeakablePlace";
    }

    /**
     * Last dispatched state. It starts false, so a first OUT result is not dispatched unless a
     * KEEP came before it.
     */
    private boolean inside;

    /**
     * Set by a KEEP result. It forces the next IN or OUT result to be dispatched even when that
     * result equals inside.
     */
    private boolean keepStatus = false;

    private void notifyInoutChange(boolean inside) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("KeyIsSpeakablePlaceInout", inside);
        dispatchEvent("SpeakablePlace", bundle);
        Logger2.debug(TAG, "nofity change: " + (inside ? "IN" : "OUT"));
    }

    /**
     * ホームのランドマーク変更で呼ばれる
     * @param data 現在のホーム (= NULLは無し)
     * @see app.environment.listener.HomeLandmarkListener#onHomeLandmark(LandmarkHomeData)
     */
    @Override
    public void onHomeLandmark(LandmarkHomeData data) {
        // A missing or unconfirmed home triggers no recheck. A confirmed one re-evaluates the last
        // stored location against the new place.
        if (data == null || !data.isConfirmed()) {
            return;
        }
        Location location = LocationDb.getLastLocation(getContext());
        if (location != null) {
            DebugLog.debugLog(TAG, "onHomeChange()");
            updateStatus(location);
        }
    }

    @Override
    public int onCatcherStart() {
        inside = false;
        keepStatus = false;
        getSensor().unregisterAll(this, new Handler());
        return super.onCatcherStart();
    }

    @Override
    public int onCatcherStop() {
        getSensor().stopAllCatchers(this);
        return super.onCatcherStop();
    }

    @Override
    public void onLocation(Location location, long time) {
        if (location == null) {
            Logger2.debug(TAG, "onLocationChangeAll(null) Keep status!");
            return;
        }
        updateStatus(location);
    }

    private void updateStatus(Location location) {
        // The dispatched value comes from isInRange, not from status. status only decides whether
        // to hold (KEEP) or to compare and dispatch.
        boolean isInRange = HomesDao.isWithin100mOfSpeakablePlace(getContext(), location);
        float distance = HomesDao.getSpeakablePlaceDistance(getContext(), location);
        LocationStatus status = this.getLocationStatus(
                location.getAccuracy(), distance, 100.0F);
        if (LocationStatus.KEEP.equals(status)) {
            Logger2.debug(TAG, "onLocationChangeAll Keep status!");
            keepStatus = true;
        } else if (isInRange != this.inside || keepStatus) {
            notifyInoutChange(isInRange);
            this.inside = isInRange;
            keepStatus = false;
        }
    }
    /**
     * Classifies a fix from its distance and accuracy radius, with maxAcc 100. Examples: dist 60
     * and acc 30 gives 90 ≤ 100, so IN. dist 60 and acc 70 gives 130, but acc ≤ 100, so IN. dist
     * 60 and acc 150 gives KEEP. dist 150 and acc 80 gives 70 ≤ 100, so KEEP. dist 250 and acc 80
     * gives OUT.
     */
    private LocationStatus getLocationStatus(float acc, float dist, float maxAcc) {
        Logger2.debug(TAG, "getLocationStatus acc:" + acc + " , dist:" + dist + " maxAcc:" + maxAcc);

        // 目的地との距離が座標から求められない場合
        if (dist == -1) {
            return LocationStatus.OUT;
        }

        if (dist <= maxAcc) {
            // 距離取得の基準の半径内
            if (dist + acc <= maxAcc) {
                // 誤差を考慮しても基準内の場合
                return LocationStatus.IN;
            } else if (acc > maxAcc) {
                // 誤差が大きすぎる場合
                return LocationStatus.KEEP;
            }
            return LocationStatus.IN;
        }
        if (dist - acc <= maxAcc) {
            // 誤差大きくても基準内の可能性がある場合
            return LocationStatus.KEEP;
        }
        return LocationStatus.OUT;
    }

    enum LocationStatus {
        IN,
        OUT,
        KEEP
    }
}
