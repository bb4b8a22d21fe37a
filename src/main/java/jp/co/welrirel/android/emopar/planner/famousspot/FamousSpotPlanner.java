/*
 * Picks famous sightseeing spots near a location and publishes the top one, plus the full ranked
 * id list, through AppPreferences with a speech priority. Locations arrive from timed-location
 * callbacks, vehicle get-off events, connection, readiness and a local broadcast that a 3-hour
 * periodic work request is paired with. A timed location more than 50 km from the last request
 * point first tries to request prefecture spot data, and selects locally only when no request was
 * sent. selectSpots rebuilds spotSelector and showSpotForLocation reads ids from it, so onResume
 * seeds it with a select-only pass before the rotation receiver is registered. While riding, spots
 * are cleared, and after a train get-off, session events are raised.
 */
package jp.co.welrirel.android.emopar.planner.famousspot;

import app.model.SpeechPriority;
import app.model.OutputType;
import app.model.TimeSlotCalculator;

import app.db.LocationDb;
import app.db.SpotRepository;

import app.citycode.CityCodeExplorer;

import app.spot.SpotRecommender;
import app.spot.FamousSpotVisitDetector;

import app.environment.listener.ReadyListener;
import app.environment.listener.VehicleActionListener;
import app.environment.listener.TimedLocationListener;
import app.environment.listener.StartStopListener;

import app.util.DebugLog;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import settings.AppPreferences;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.emopar.planner.AbstractPlannerWithSotopar;
import jp.co.welrirel.android.environment.db.contact.Spot2Data;
import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.CommonSpotData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;
import jp.co.welrirel.android.environment.db.data.VehicleAction;

/**
 * 有名スポットプランナー。
 *
 * <p>現在地からスポットを選び、ローテーション通知を受けてスポットを更新する。</p>
 */
public class FamousSpotPlanner extends AbstractPlannerWithSotopar implements StartStopListener, VehicleActionListener, TimedLocationListener, ReadyListener {

    /**
     * タグ名
     */
    private static final String TAG = "FamousSpotPlanner";

    /**
     * 乗車状態
     */
    private boolean riding = false;

    /**
     * 現在のスポットのデータ
     */
    private Spot2Data currentSpot = null;

    /**
     * 時間帯の取得.
     */
    private TimeSlotCalculator spotRepository;

    /**
     * 電車降車フラグ
     */
    private boolean getOffTrain = false;

    /**
     * 最後に通信した位置情報
     */
    private Location lastRequestLocation = null;

    /**
     * 訪問検出
     */
    private final FamousSpotVisitDetector spotTracker = new FamousSpotVisitDetector();

    /**
     * スポット選択
     */
    private SpotRecommender spotSelector = null;

    /**
     * Requires spotSelector from an earlier selectSpots. Only the first ranked id becomes
     * currentSpot, giving MIDDLE when it loads and INVISIBLE otherwise.
     */
    private void showSpotForLocation(Location location, int eventType) {
        int[] spotList = spotSelector.getRecommendedIds(getAppContext(), location);
        AppPreferences.getInstance().putIntArray("FamousSpotIndexList", spotList);

        // 先頭のスポットを取得
        currentSpot = spotList.length > 0 ? SpotRepository.getSpotByIndex(getAppContext(), spotList[0]) : null;
        if (currentSpot != null) {
            setPriority(SpeechPriority.MIDDLE);
        } else {
            setPriority(SpeechPriority.INVISIBLE);
        }

        // A false result clears the stored spot and priority even if currentSpot loaded, for
        // example when speaking is disabled after a train get-off.
        if (!notifySpotFound(location, eventType)) {
            clearSpot();
        }
    }

    /**
     * Request spot data api to send data.
     *
     * @param location Location data
     * @return true if the request was sent
     */
    private boolean requestSpotData(Location location) {
        // Recorded before any check, so the 50 km gate in onTimedLocation measures from here even
        // when no request is sent.
        lastRequestLocation = location;

        CityCodeData city = CityCodeExplorer.getInstance(getAppContext()).lookupCity(location);
        // No city for the location means no prefecture to fetch, and the caller then selects from
        // local data.
        if (city == null) {
            DebugLog.debugLog(TAG, "Maybe not in Japan.");
            return false;
        }

        long lastUpdateTimestamp = SpotRepository.getLastUpdateTimestamp(getAppContext(), city.getPrefCode());
        // A positive timestamp means data for this prefecture is already stored, so nothing is
        // requested.
        if (lastUpdateTimestamp > 0) {
            DebugLog.debugLog(TAG, "spotData exits " + city.getPrefCode());
            return false;
        }

        DebugLog.debugLog(TAG, "request spotData " + location.getLatitude() + "," + location.getLongitude());

        // Request spot data
        Bundle params = new Bundle();
        params.putParcelable("Location", location);
        // Returning true makes onTimedLocation skip local selection for this location.
        getDispatcher().sendEvent("Spot2", TAG, params);

        return true;
    }

    private CommonSpotData buildSpotData(Spot2Data spot, Location location) {
        // distanceBetween fills the distance in metres at [0], the initial bearing at [1] and the
        // final bearing at [2]; the first two go into the distance data.
        float[] result = computeDistance(location.getLatitude(), location.getLongitude(), spot.getLatitude(), spot.getLongitude());
        LandmarkDistanceData distanceData = buildDistanceData(spot, location, result);
        return new CommonSpotData(location, distanceData, spot.getUrl());
    }

    private float[] computeDistance(double startLat, double startLng, double endLat, double endLng) {
        float[] results = new float[3];
        Location.distanceBetween(startLat, startLng, endLat, endLng, results);
        return results;
    }

    private LandmarkData toLandmarkData(Spot2Data spot) {
        // Maps the spot to a sightseeing landmark with a fixed area of 50 and empty genre ids,
        // using its URL as the landmark id.
        return LandmarkData.builder()
                .putName(spot.getName())
                .putReadName(spot.getRead_name())
                .putLocation(toLocation(spot))
                .putArea(50)
                .putGenreId("")
                .putSubGenreId("")
                .putLandmarkId(spot.getUrl())
                .putLandmarkDataType(LandmarkData.LandmakDataType.SH_SIGHTSEEING_SPOT)
                .putProvider(spot.getProvider())
                .build();
    }

    private LandmarkDistanceData buildDistanceData(Spot2Data spot, Location location, float[] results) {
        return new LandmarkDistanceData(toLandmarkData(spot), results[0], results[1], location);
    }

    private Location toLocation(Spot2Data spot) {
        Location location = new Location("spot");
        location.setLatitude(spot.getLatitude());
        location.setLongitude(spot.getLongitude());
        return location;
    }

    /**
     * 見つかったスポットを通知する。
     *
     * @param location   基準の位置情報。
     * @param eventType  イベントタイプ。
     * @return スポットデータを設定できればtrue。
     */
    private boolean notifySpotFound(Location location, int eventType) {
        // Callers pass 1 for a timed location, 2 for a get-off or connection, 3 for rotation and 4
        // for ready; type 5 never reaches here. With no spot or location, only a train get-off
        // raises the session event, with 0.
        Spot2Data sData = currentSpot;
        if (sData == null || location == null) {
            // データなし
            if (getOffTrain) {
                onSessionEvent(1, 0);
            }
            return false;
        }
        // スポットデータセット
        AppPreferences.getInstance().putParcelable("FamousSpotDataKey",
                buildSpotData(sData, location));

        // The spot data is already stored, so a false return below relies on the caller's
        // clearSpot. After a train get-off, type 2 passes the time slot computed with argument 3
        // if speaking is enabled here, and other types pass 0.
        if (eventType == 2) {
            if (getOffTrain) {
                if (!isSpeakEnabledHere()) {
                    DebugLog.debugLog(TAG, "Earphone and talk-style setting is off");
                    return false;
                }
                int slot = spotRepository.currentSlot(getAppContext(), 3);
                onSessionEvent(1, slot);
            }
        } else {
            if (getOffTrain) {
                onSessionEvent(1, 0);
            }
        }
        return true;
    }

    private void handleLocation(Location location, int eventType) {
        // While riding, spots are cleared instead of selected, just as for a missing location.
        if ((location == null) || riding) {
            // スポットデータなし
            clearSpot();
            if (getOffTrain) {
                onSessionEvent(1, 0);
            }
            return;
        }
        selectSpots(eventType, location);
    }

    /**
     * スポットのクリア
     */
    private void clearSpot() {
        AppPreferences.getInstance().putParcelable("FamousSpotDataKey", null);
        currentSpot = null;
        setPriority(SpeechPriority.INVISIBLE);
    }

    /**
     * 最後の位置情報から有名スポットを抽出する
     *
     * @param eventType イベントタイプ。
     */
    private void refreshLocation(int eventType) {
        // The stored last location is used as is; selectSpots handles the select-only case for
        // type 5.
        Location lastLocation = LocationDb.getLastLocation(getAppContext());
        selectSpots(eventType, lastLocation);
    }

    private void selectSpots(int eventType, Location location) {
        // Rebuilds the recommender for this location; showSpotForLocation and later rotations read
        // ids from it.
        spotSelector = SpotRecommender.recommend(getAppContext(), location);
        // イベントタイプ5では選択のみ行う
        if (eventType != 5) {
            showSpotForLocation(location, eventType);
        }
    }

    // スポットローテーションWorker（3時間間隔）
    private final PeriodicWorkRequest periodicRotateRequest =
            new PeriodicWorkRequest.Builder(
                    FamousSpotRotateWorker.class,
                    3L, TimeUnit.HOURS)
                    .addTag("FamousSpot_Periodic")
                    .build();

    // ローテーション通知を受け取り、スポットを更新する
    private final BroadcastReceiver rotateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.debugLog(TAG, "PERIODIC_ROTATE onReceive");
            // Rotation reuses the recommender from the last selectSpots and only reloads the last
            // location, so the ranking is not rebuilt here.
            if (riding) {
                // 乗車中はスポットを表示しない
                clearSpot();
                return;
            }
            Location location = LocationDb.getLastLocation(getAppContext());
            showSpotForLocation(location, 3);
        }
    };

    /**
     * The method is called when the coordinate changed
     * within the determined time interval is detected.
     *
     * @param location the coordinate where the time matched.
     * @param baseTime the time in milliseconds.
     */
    @Override
    public void onTimedLocation(Location location, long baseTime) {
        if (location == null) {
            return;
        }

        // The first location always passes, since lastRequestLocation starts null; afterwards a
        // move of 60 km passes and one of 30 km returns.
        if (lastRequestLocation != null) {
            float[] result = new float[1];
            Location.distanceBetween(
                    location.getLatitude(), location.getLongitude(),
                    lastRequestLocation.getLatitude(),
                    lastRequestLocation.getLongitude(),
                    result);
            // 前回通信時から50km以上離れている場合のみ通信する
            if (result[0] < 50000.0f) {
                return;
            }
        }

        // リクエストしなかった場合はその場でスポットを選ぶ
        if (!requestSpotData(location)) {
            // Type 1 selects and shows spots at once from data already stored.
            selectSpots(1, location);
        }
    }

    @Override
    public void onStart() {
        // スポットローテーションWorkerを登録し直す
        WorkManager workManager = WorkManager.getInstance(getAppContext());
        // Cancelling and then enqueueing with REPLACE restarts the 3-hour period from this start.
        workManager.cancelUniqueWork("FamousSpot_Periodic");
        workManager.enqueueUniquePeriodicWork("FamousSpot_Periodic", ExistingPeriodicWorkPolicy.REPLACE, periodicRotateRequest);
    }

    /**
     * ソトパー接続時に呼ばれる。
     */
    @Override
    public void onSotoparConnected() {
        Location location = LocationDb.getLastLocation(getAppContext());
        // Handled as type 2, so a pending train get-off can raise a session event with a time
        // slot.
        handleLocation(location, 2);
    }

    @Override
    public void onReady() {
        // Type 4 selects and shows spots from the last stored location.
        refreshLocation(4);
    }

    /**
     * プランナーの名前を取得する。
     *
     * @return プランナーの名前。
     */
    @Override
    public String getAgentName() {
        return "FamousSpot";
    }

    /**
     * プランナーのリジューム
     */
    @Override
    public void onResume() {
        super.onResume();

        // Must be set before a type 2 notification reads a time slot.
        spotRepository = TimeSlotCalculator.getInstance();

        // リスナーを登録します。
        getDispatcher().registerListener(this, new Handler());

        onPriorityChanged(1);
        // Type 5 only builds spotSelector, so the rotation receiver registered below has a
        // recommender to read.
        refreshLocation(5);

        // スポットローテーション定期Workerを登録
        WorkManager workManager = WorkManager.getInstance(getAppContext());
        workManager.cancelUniqueWork("FamousSpot_Periodic");
        workManager.enqueueUniquePeriodicWork("FamousSpot_Periodic", ExistingPeriodicWorkPolicy.REPLACE, periodicRotateRequest);

        // ローテーション通知を受け取るためブロードキャストレシーバーを登録
        LocalBroadcastManager.getInstance(getAppContext())
                .registerReceiver(rotateReceiver, new IntentFilter("jp.co.welrirel.android.emopar.planner.famousspot.action.ROTATE_FIRE"));

        // The visit detector gets the context here and is deactivated in onStop.
        spotTracker.setContext(getAppContext());
    }

    /**
     * プランナーのリセット
     */
    @Override
    public void onReset() {
        // ローテーション通知の受信を解除
        LocalBroadcastManager.getInstance(getAppContext()).unregisterReceiver(rotateReceiver);
        // スポットローテーションWorkerを解除
        WorkManager.getInstance(getAppContext()).cancelUniqueWork("FamousSpot_Periodic");
        // Runs after the receiver and the work request are removed, so no rotation arrives during
        // the base reset.
        getDispatcher().unregisterListener(this);
        notifySession();

        super.onReset();
    }

    /**
     * プランナーのストップ時に呼ばれる。
     */
    @Override
    public void onStop() {
        // Only the work request is cancelled here; the rotation receiver stays registered until
        // onReset.
        spotTracker.onDeactivate();
        // スポットローテーションWorkerを解除
        WorkManager.getInstance(getAppContext()).cancelUniqueWork("FamousSpot_Periodic");
    }

    /**
     * 乗降車状態が変化したときに呼ばれる。
     *
     * @param action    乗降車アクション。
     * @param location  変化したときの位置情報。
     * @param pastime   時刻。
     * @param condition 状態値。
     * @param original  詳細文字列。
     */
    @Override
    public void onVehicleAction(VehicleAction action, Location location, long pastime, int condition, String original) {
        // Cleared on every vehicle action, so the train get-off flag lasts only until the next
        // action.
        getOffTrain = false;
        switch (action) {
            case GETOFF_TRAIN:
            case GETOFF_CAR:
                if (action == VehicleAction.GETOFF_TRAIN) {
                    getOffTrain = true;
                }
                riding = false;

                setRetriggerPending(true);

                handleLocation(location, 2);
                break;
            case RIDE:
            case RIDE_CAR:
            case RIDE_TRAIN:
                // riding blocks handleLocation and the rotation receiver until a get-off or ERROR
                // resets it.
                riding = true;
                // 乗車時、現在のスポットをクリア
                clearSpot();
                break;
            case ERROR:
                riding = false;
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(int percentage) {
        super.onProgress(percentage);
        if (percentage == -1) {
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onMessage(OutputType outputType) {
        super.onMessage(outputType);
        int priority = getPriority().getValue();
        // After a message, any priority whose value is at or above BACKGROUND's is lowered to
        // BACKGROUND; lower values stay.
        if (priority >= SpeechPriority.BACKGROUND.getValue()) {
            setPriority(SpeechPriority.BACKGROUND);
        }
    }
}
