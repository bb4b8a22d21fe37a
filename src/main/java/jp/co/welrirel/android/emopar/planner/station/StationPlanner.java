/*
 * Sets the speech priority for the station scenario from timed location fixes and vehicle ride
 * events. Each fix outside a ride and outside home areas refreshes up to three landmark candidates
 * of type "1" within 2 km and caches them with the position in AppPreferences under
 * "StationDataKey". Priority rises in three cases: the user has moved far from the point where the
 * agent last spoke, more than 30 minutes have passed since the previous fix, or the user is
 * returning toward the station where a train ride ended. onVehicleAction tracks ride state; while
 * riding, fixes are only cached. Leaving a train ride looks up the exit station and starts a
 * ReturnTracker for it. onMessage records the last fix as the anchor for the distance check.
 */
package jp.co.welrirel.android.emopar.planner.station;

import app.model.AbstractSpeechAgent;
import app.model.SpeechPriority;
import app.model.OutputType;

import app.db.HomesDao;

import tracking.ReturnTracker;

import app.citycode.LandmarkExplorer;

import app.environment.listener.TimedLocationListener;
import app.environment.listener.VehicleActionListener;

import android.location.Location;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import settings.AppPreferences;

import station.StationData;

import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;
import jp.co.welrirel.android.environment.db.data.LandmarkStationData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;

/**
 * 駅プランナー.
 */
public class StationPlanner extends AbstractSpeechAgent implements TimedLocationListener, VehicleActionListener {

    /** 前回のアクション. */
    private VehicleAction lastAction;

    /** 乗っているかどうか. */
    private boolean rideInProgress = false;

    /** 緯度経度検索. */
    private LandmarkExplorer landmarkSearch;

    /** 一番近い駅. */
    private LandmarkStationData nearestStation;

    /** 一番近い駅の帰宅トラッカー. */
    private ReturnTracker tracker;

    /** 駅へシナリオを振る際に抽出したランドマークの配列. */
    private ArrayList candidates = new ArrayList();
    /** 前回おしゃべりした時点の座標. 回数制限用. */
    private Location anchorLocation;

    /** 前回の測定値. 回数制限用. */
    private Location lastLocation;
    /** 前回の測定値 時刻. 回数制限用. */
    private long lastTimeMillis;
    /** 次回許可閾値. 回数制限用. */
    private float moveThreshold = 2000f;

    // ランドマークとの距離範囲.
    private int radiusMeters = 500;

    /**
     * コンストラクタ.
     */
    public StationPlanner() {
        super();
    }

    /**
     * ランドマークチェック.
     *
     * @param location 現在地
     */
    private void updateCandidates(Location location) {
        // Rebuilt on every call and left empty when nothing qualifies, which onTimedLocation
        // treats as no station nearby.
        candidates.clear();

        // ランドマークDBを検索.
        // landmarkType=1 駅、緯度経度検索、2km以内、近い順.
        List landmarkList = landmarkSearch.findLandmarksSorted(location, "1", 2000);
        // 一番近い駅が2km以内なら候補に追加する.
        boolean nearStationDBReturned = false;
        // The exit station from the last train ride is added first when it is within 2 km, even if
        // the search did not return it; results[0] is the distance in metres and results[1] the
        // initial bearing.
        if (nearestStation != null) {
            Location stationLocation = nearestStation.getLocation();
            float[] results = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                stationLocation.getLatitude(), stationLocation.getLongitude(), results);

            if (results[0] < 2000) {
                nearStationDBReturned = true;
                candidates.add(new LandmarkDistanceData(nearestStation, results[0], results[1], location));
            }
        }
        // At most three candidates in total: two more from the search when the exit station is
        // already included, three otherwise.
        int candidatesCount = nearStationDBReturned ? 2 : 3;

        int size = Math.min(candidatesCount, landmarkList.size());
        Iterator it = landmarkList.iterator();
        String nsLandmarkID = nearestStation != null ? nearestStation.getLandmarkId() : "";
        // The index also counts skipped entries, so a search result equal to the exit station uses
        // up a slot: with the exit station included and the list [exit, A, B], only A is added,
        // giving two candidates.
        for (int index = 0; index < size && it.hasNext(); ++index) {
            LandmarkDistanceData data = (LandmarkDistanceData) it.next();
            if (nsLandmarkID.equals(data.getLandmarkId())) {
                continue;
            }
            candidates.add(data);
        }
    }

    @Override
    public void onTimedLocation(Location location, long time) {
        // 時間差分.
        long lastTime = (lastTimeMillis <= 0) ? 0 : (time - lastTimeMillis);
        lastTimeMillis = time;

        // 乗車中はキャッシュのみ
        if (rideInProgress) {
            // During a ride the fix is only remembered; onVehicleAction already set the priority
            // to invisible.
            lastLocation = location;
            return;
        }

        // 測定/地点情報が無いものは利用不可.
        if (location == null) {
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        // 自宅/職場属性の地点からは利用禁止.
        if (HomesDao.isWithinRadiusOfHomeOrSpeakable(getAppContext(), location, 500f)) {
            setPriority(SpeechPriority.INVISIBLE);
            lastLocation = location;
            return;
        }

        // 距離制限.
        if (anchorLocation != null) {
            float[] dist = new float[3];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                anchorLocation.getLatitude(), anchorLocation.getLongitude(), dist);
            // Moving more than moveThreshold (2000 m) from the point where the agent last spoke
            // sets background.
            if (dist[0] > moveThreshold) {
                setPriority(SpeechPriority.BACKGROUND);    // 移動した
            }
        }

        // ランドマークチェック.
        updateCandidates(location);
        // With no candidates the agent hides, but the return tracker, if one exists, still
        // receives the fix.
        if (candidates.isEmpty()) {
            setPriority(SpeechPriority.INVISIBLE);

            // 帰宅トラッキング.
            if (tracker != null) {
                tracker.update(location);
            }

            lastLocation = location;
            return;
        }


        // キャッシュ保存.
        AppPreferences.getInstance().putObject("StationDataKey",
            new StationData(location, candidates));

        // 帰宅トラッキング.
        if (nearestStation != null) {
            // nearestStation becomes non-null only in onVehicleAction, together with a new tracker
            // for it, so tracker is set whenever this branch runs.
            tracker.update(location);

            // 帰宅中.
            if (tracker.getState() == ReturnTracker.State.RETURNING) {
                // HIGH with value 25 while returning; the time check below applies only below
                // HIGH, so it does not lower this.
                setPriorityWithValue(SpeechPriority.HIGH, 25);
            }
        }

        // 時間制限.
        if ((lastLocation != null) && (lastTime > 1800000L) && getPriority().getValue() < SpeechPriority.HIGH.getValue()) {
            setPriority(SpeechPriority.MIDDLE);    // 一定時間経過した
        }

        // A fix that reaches this point with candidates leaves the agent at least at background.
        if (getPriority() == SpeechPriority.INVISIBLE) {
            setPriority(SpeechPriority.BACKGROUND);
        }

        lastLocation = location;
    }

    @Override
    public String getAgentName() {
        return "Station";
    }

    @Override
    public void onResume() {
        super.onResume();

        landmarkSearch = new LandmarkExplorer(getAppContext());

        // 通知登録.
        getDispatcher().registerListener(this, new Handler());
    }

    @Override
    public void onReset() {

        getDispatcher().unregisterListener(this);

        super.onReset();
    }

    @Override
    public void onVehicleAction(VehicleAction type, Location loc, long timestamp, int travelMode, String stationId) {
        // 乗車中は受けつけない.
        if (type == VehicleAction.RIDE_CAR || type == VehicleAction.RIDE_TRAIN || type == VehicleAction.RIDE) {
            rideInProgress = true;
            setPriority(SpeechPriority.INVISIBLE); // クリアして停止.
            lastAction = type;
            return;
        }
        // 非乗車中。乗車状態から遷移する場合は駅の帰宅トラッキングを更新する.
        if (rideInProgress) {
            rideInProgress = false;
            // Only the end of a train ride replaces the exit station. It is cleared first, so an
            // ERROR action or a null or empty station ID leaves no exit station.
            if (lastAction == VehicleAction.RIDE_TRAIN) {
                nearestStation = null;
                if (type != VehicleAction.ERROR && stationId != null && !stationId.equals("")) {
                    nearestStation = LandmarkExplorer.findStationById(getAppContext(), stationId);
                    if(nearestStation != null) tracker = new ReturnTracker(nearestStation.getLocation());
                }
            }
        }

        lastAction = type;
    }

    @Override
    public void onMessage(OutputType type) {
        // 現在地を距離制限の基準点にする.
        anchorLocation = lastLocation;

        // Priorities below HIGH drop to background after output, while a HIGH returning state is
        // kept.
        if (getPriority().getValue() < SpeechPriority.HIGH.getValue()) {
            setPriority(SpeechPriority.BACKGROUND);
        }
    }

}
