/*
 * Detects a stay of 30 minutes or more away from home areas and raises the speech priority while
 * it lasts. An accurate fix more than 150 m from the previous point starts a new stay, and its
 * start time goes into AppPreferences and the "StayTimeCache" shared preferences; otherwise the
 * current stay continues. A StayingTimeAlarm fires 30 minutes after the stay start. onAlarm then
 * checks isStayingLong, sets MIDDLE, re-arms for another 30 minutes and saves a visit record with
 * the stay start and the current time. onResume creates the alarm and reloads the stored stay
 * point, so a stay can continue across a restart.
 */
package jp.co.welrirel.android.emopar.planner.stayingtime;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.HomesDao;
import app.db.RenriNoDao;

import app.environment.listener.HomeLandmarkListener;
import app.environment.listener.TimedLocationListener;

import app.util.DebugLog;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;

import settings.AppPreferences;

import jp.co.welrirel.android.environment.db.contact.RenriNoData;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

/**
 * 滞在時間プランナー.
 * 一定時間以上の滞在を検出する.
 */
public class StayingTimePlanner extends AbstractSpeechAgent implements TimedLocationListener,
    HomeLandmarkListener, StayingTimeAlarm.AlarmListener {

    /** アラーム. */
    private StayingTimeAlarm alarm;

    /**
     * 保存済みの滞在開始時刻. 次の測位で同じエリアにいれば採用する.
     */
    private long firstTimeMillis;

    /** 前回の地点. */
    private Location lastLocation;

    /**
     * コンストラクタ.
     */
    public StayingTimePlanner() {
        super();
    }

    /**
     * 滞在時間が長いかどうか判定.
     *
     * @return 30分以上100時間未満滞在している場合はtrue
     */
    public static boolean isStayingLong() {
        // 滞在情報の取得.
        long startTimeMillis = AppPreferences.getInstance().getLong("StayStartTimeKey");
        long endTime = System.currentTimeMillis();
        // Bounds are in milliseconds, 1800000 being 30 minutes and 360000000 being 100 hours: a
        // start 45 minutes ago gives sub = 2700000 and true, while a start time in the future
        // gives a negative sub and false.
        long sub = endTime - startTimeMillis;
        // 保存時間がない場合は False
        if (startTimeMillis == 0) {
            return false;
        }
        // 訪問開始～現在時間までの時間
        return 1800000L <= sub && sub < 360000000L;
    }

    // ---------------------------------------------
    // ローカルメソッド
    /**
     * エリア移動チェック.
     * @param loc 現在地
     * @return エリア変化しているときtrue
     */
    private boolean isAreaMoved(Location loc) {
        // A missing previous point counts as a move, so the first usable fix starts a stay; a null
        // loc with a known point does not count as a move.
        return (lastLocation == null) || (loc != null && 150.0F < lastLocation.distanceTo(loc));
    }

    /**
     * 滞在時間 NVの値を読み込み.
     */
    private void loadStoredLocation() {
        // 滞在時間 NV設定値を読み込み.
        final SharedPreferences pref = getAppContext().getSharedPreferences("StayTimeCache", Context.MODE_PRIVATE);
        float latitude = pref.getFloat("Latitude", 0.0F);
        float longitude = pref.getFloat("Longitude", 0.0F);
        // A stored point of exactly 0,0 is treated as nothing saved, and firstTimeMillis is then
        // left unchanged.
        if (latitude == 0.0F && longitude == 0.0F) {
            DebugLog.debugLog("StayingTimePlanner", "loadNvData : not exist");
            lastLocation = null;
        } else {
            lastLocation = new Location("StayTime");
            lastLocation.setLatitude(latitude);
            lastLocation.setLongitude(longitude);
            // Kept only until the next accurate fix: in the same area it is adopted as the stay
            // start, and after a move it is discarded.
            firstTimeMillis = pref.getLong("Time", 0);
            DebugLog.debugLog("StayingTimePlanner", "loadNvData : " + firstTimeMillis);
        }
    }

    /**
     * 滞在時間 NV保存.
     *
     * @param lat 緯度
     * @param lng 経度
     * @param time 時刻
     */
    private void saveLocation(double lat, double lng, long time) {
        final SharedPreferences pref = getAppContext().getSharedPreferences("StayTimeCache", Context.MODE_PRIVATE);
        // apply writes asynchronously; the coordinates are narrowed to float to match the getFloat
        // reads in loadStoredLocation.
        pref.edit().putLong("Time", time)
            .putFloat("Latitude", (float) lat)
            .putFloat("Longitude", (float) lng).apply();
    }

    // ---------------------------------------------
    // ロケーションチェック

    @Override
    public void onTimedLocation(Location location, long timeMillis) {
        // 測位なし.
        if (location == null) {
            DebugLog.debugLog("StayingTimePlanner", "onLocationChange(null)");
            setPriority(SpeechPriority.INVISIBLE);

            // アラーム関連の基準時刻を保持しつつアラーム解除する.
            alarm.cancelKeepingBase();
            return;
        }

        // 精度が100mを超えるデータは使わない.
        if (location.getAccuracy() > 100.0F) {
            DebugLog.debugLog("StayingTimePlanner", "onLocationChange() accuracy worse");
            setPriority(SpeechPriority.INVISIBLE);

            // アラーム関連の基準時刻を保持しつつアラーム解除する.
            alarm.cancelKeepingBase();
            return;
        }

        // ------------------------------------

        // ホーム周辺のときは動作しない（滞在時間0とする）.
        if (HomesDao.isNearHomeOrSpeakable(getAppContext(), location)) {
            DebugLog.debugLog("StayingTimePlanner", "near home or office");
            setPriority(SpeechPriority.INVISIBLE);
            // Near home the stay is dropped and its base cleared; the fix becomes the reference
            // point, so leaving starts a fresh stay once more than 150 m from it.
            alarm.cancel();
            lastLocation = location;
            return;
        }

        // ------------------------------------

        // エリア移動判定.
        if (isAreaMoved(location)) {
            DebugLog.debugLog("StayingTimePlanner", "onLocationChange() area move " + timeMillis);
            setPriority(SpeechPriority.INVISIBLE);
            // クリア＆開始時刻設定＆アラーム.
            AppPreferences.getInstance().putLong("StayStartTimeKey",
                timeMillis);
            saveLocation(location.getLatitude(), location.getLongitude(), timeMillis);
            // The alarm is due 30 minutes after this fix's time; firstTimeMillis is cleared so a
            // start stored before a restart is not adopted after a move.
            alarm.scheduleAlarm(timeMillis);
            lastLocation = location;
            firstTimeMillis = 0;
        } else {
            // Only the first same-area fix after onResume sees a stored start; the stay resumes
            // from it unless the stored point is near home, and it is cleared either way.
            if (firstTimeMillis > 0) {
                DebugLog.debugLog("StayingTimePlanner", "onLocationChange() first time " + firstTimeMillis);
                // ホーム周辺でなければ保存済みの滞在開始時刻を採用する.
                if (!HomesDao.isNearHomeOrSpeakable(getAppContext(), lastLocation)) {
                    // クリア＆開始時刻設定＆アラーム.
                    AppPreferences.getInstance().putLong("StayStartTimeKey",
                        firstTimeMillis);
                    setPriority(SpeechPriority.LOW);
                    alarm.scheduleAlarm(firstTimeMillis);
                }

                firstTimeMillis = 0;
            }
            // True after an earlier null or inaccurate fix kept the base: for a stay from 10:00, a
            // poor fix at 10:10 and a good one at 10:15, the alarm is re-armed for 10:30.
            if (alarm.canSchedule()) {
                // アラーム未設定かつ基準時刻ありならアラームを設定する.
                alarm.rescheduleIfPending();
            }
        }
    }

    @Override
    public void onHomeLandmark(LandmarkHomeData data) {
        // ホーム周辺の場合は動作しない（滞在時間0とする）
        if (HomesDao.isNearHomeOrSpeakable(getAppContext(), lastLocation)) {
            DebugLog.debugLog("StayingTimePlanner", "near home or office");
            setPriority(SpeechPriority.INVISIBLE);
            alarm.cancel();
        }
    }


    @Override
    public String getAgentName() {
        return "StayTime";
    }

    @Override
    public void onResume() {
        super.onResume();

        // The delay of 1800000 ms puts each alarm 30 minutes after its base time.
        alarm = new StayingTimeAlarm(getAppContext(), this,
            1800000L);
        alarm.register();

        getDispatcher().registerListener(this, new Handler());
        // Restores the stored stay point and start so that the next same-area fix can continue the
        // stay.
        loadStoredLocation();
    }

    @Override
    public void onReset() {
        getDispatcher().unregisterListener(this);

        alarm.unregister();

        super.onReset();
    }

    @Override
    public void onMessage(OutputType type) {
        // Compares priority values: anything above LOW drops to LOW after output, so MIDDLE
        // returns only on the next alarm.
        if (getPriority().getValue() > SpeechPriority.LOW.getValue()) {
            setPriority(SpeechPriority.LOW);
        }
        super.onMessage(type);
    }

    @Override
    public void onAlarm() {
        if (isStayingLong()) {
            setPriority(SpeechPriority.MIDDLE);
            long now = System.currentTimeMillis();
            // Re-arms from now, so while the stay lasts the alarm and the visit save repeat every
            // 30 minutes, each record with the same start and a later end.
            alarm.scheduleAlarm(now);
            //DB登録

            //滞在開始時間を取得
            long startTime = AppPreferences.getInstance().getLong(
                    "StayStartTimeKey");

            RenriNoData visitData = new RenriNoData(lastLocation.getLatitude(), lastLocation.getLongitude(), startTime, now);
            RenriNoDao.saveRenriNo(getAppContext(), visitData);
        } else {
            // Reached for a stay under 30 minutes, one of 100 hours or more, or when no start time
            // is stored.
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

}
