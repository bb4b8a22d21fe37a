/*
 * Keeps the location of an unconfirmed home landmark in homeLocation. It raises MIDDLE when such a
 * landmark appears, when a fix comes within 100 m of it, or at start if the record is at most
 * three days old. Confirmation, a null fix, or being farther than 100 m lowers priority to
 * INVISIBLE. A message spoken at MIDDLE clears both the priority and the location. homeLocation is
 * shared by the resume, start, landmark, location and message callbacks.
 */
package jp.co.welrirel.android.emopar.planner.encounter;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.HomesDao;

import app.environment.listener.HomeLandmarkListener;
import app.environment.listener.StartStopListener;
import app.environment.listener.TimedLocationListener;

import android.location.Location;
import android.os.Handler;

import java.util.concurrent.TimeUnit;

import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;

/**
 * エンカウンタープランナー.
 * 
 */
public class EncounterPlanner extends AbstractSpeechAgent implements
        HomeLandmarkListener, TimedLocationListener, StartStopListener {

    /** 未確定の自宅ランドマークに反応する期間. */
    private static final long IGNORE_WHEN_ONCE_DONE_MILLISSEC = TimeUnit.DAYS.toMillis(3);
    /** 自宅と離れたとみなす距離. */
    private static final float AWAY_FROM_HOME = 100.0f;

    /** 自宅ランドマークの位置. */
    private Location homeLocation;

    @Override
    public String getAgentName() {
        return "Encounter";
    }

    @Override
    public void onResume() {
        super.onResume();

        // 自宅ランドマークの位置を得る
        LandmarkHomeData data = HomesDao.queryHomeRecord(getAppContext(),
                1, false);
        // A confirmed or missing record leaves homeLocation as it was and leaves priority
        // unchanged, unlike onStart.
        if ((data != null) && !data.isConfirmed()) {
            // 未確定の位置があった
            homeLocation = data.getLocation();
        }

        // リスナとなる
        getDispatcher().registerListener(this, new Handler());
    }

    @Override
    public void onReset() {
        // リスナ解除
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    // Foundイベント

    @Override
    public void onHomeLandmark(LandmarkHomeData data) {

        // Events with any other type id are ignored completely.
        if (data.getTypeId() == 1) {
            // 自宅ランドマークの場合

            if (!data.isConfirmed()) {
                // 未確定に変わった

                // 中優先度に
                setPriority(SpeechPriority.MIDDLE);

                // 自宅の場所を保存
                homeLocation = data.getLocation();

            } else {
                // 確定に変わった

                // 割り込まない
                setPriority(SpeechPriority.INVISIBLE);

                // 自宅の場所はなし
                homeLocation = null;
            }
        }
    }

    // 自宅に帰り着いたイベント

    @Override
    public void onTimedLocation(Location lastLocation, long lastCounts) {
        // A null fix hides the agent even while a home location is known.
        if (lastLocation == null) {
            // 位置がない
            setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        // Without a stored home, fixes leave priority unchanged.
        if (homeLocation != null) {
            // 自宅の場所が保存してあったら
            // 位置と既知の自宅位置との距離を計算
            float results[] = new float[3];
            Location.distanceBetween(
                    homeLocation.getLatitude(), homeLocation.getLongitude(),
                    lastLocation.getLatitude(), lastLocation.getLongitude(),
                    results);

            // distanceBetween puts the distance in metres into results[0]. For example, 150 m
            // gives INVISIBLE and 80 m gives MIDDLE. Every fix within range raises MIDDLE again
            // until a message clears the home.
            if (results[0] > AWAY_FROM_HOME) {
                // まだ離れている
                setPriority(SpeechPriority.INVISIBLE);
            } else {
                // 自宅付近
                // 中優先度に
                setPriority(SpeechPriority.MIDDLE);
            }
        }
    }

    // アプリの起動、再開時

    @Override
    public void onStart() {
        // 自宅ランドマークの位置を得る
        LandmarkHomeData data = HomesDao.queryHomeRecord(getAppContext(),
                1, false);
        // The location is stored whatever its age, so a record older than three days does not
        // raise MIDDLE here, but later fixes within 100 m still do.
        if ((data != null) && !data.isConfirmed()) {
            // 未確定のとき
            homeLocation = data.getLocation();
            // 記録から3日以内のとき
            if (System.currentTimeMillis() - data.getTimestamp() <= IGNORE_WHEN_ONCE_DONE_MILLISSEC) {
                // 中優先度に
                setPriority(SpeechPriority.MIDDLE);
            }
        }
    }

    /**
     * Stopping changes neither priority nor homeLocation.
     */
    @Override
    public void onStop() {
    }

    // メッセージ終了時

    @Override
    public void onMessage(OutputType type) {
        // Only drops MIDDLE. The home is forgotten too, so a later fix within 100 m does not raise
        // MIDDLE again until the home changes or the app starts anew.
        if (getPriority() == SpeechPriority.MIDDLE) {
            // 1回話したら終了
            // 割り込まない
            setPriority(SpeechPriority.INVISIBLE);
            homeLocation = null;
        }
    }

}
