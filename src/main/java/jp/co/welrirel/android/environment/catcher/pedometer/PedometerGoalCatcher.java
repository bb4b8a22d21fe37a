/*
 * Dispatches a goal event from step-detection readings. A VellaNix listener for sensor type 1 is
 * registered on start, but only while the pedometer is enabled. Every reading re-reads the
 * achievement rate from PedometerDao and dispatches again if the rate is at or above the
 * threshold, so no notification is suppressed. Start and stop both return 3 when the settings
 * probe fails or no power manager exists.
 */
package jp.co.welrirel.android.environment.catcher.pedometer;

import app.db.PedometerDao;

import app.device2.Logger2;
import app.device2.VellaNixPowerManager;

import android.database.Cursor;
import android.os.Bundle;

import app.vellanix.VellaNixReading;
import app.vellanix.VellaNixCallback;

import jp.co.welrirel.android.environment.catcher.AbstractCatcher;
import jp.co.welrirel.android.environment.db.contact.Pedometer;

/**
 * 歩数検出時に目標達成率が50%以上となった場合に、空の Bundle で通知するキャッチャー.
 */
public class PedometerGoalCatcher extends AbstractCatcher {

    /**
     * Passed to both registerListener and unregisterListener so the two calls refer to the same
     * registration.
     */
    private final int goalSensorType = 1;
    private VellaNixCallback sensorListener;
    private VellaNixPowerManager vellaNix;
    /**
     * Set false only by a failed settings probe in onCatcherStart and never reset, so afterwards
     * stop and getCatcherType return 3.
     */
    private boolean available = true;

    public PedometerGoalCatcher() {
        // With no sensor hub the listener stays null, and onCatcherStart and onCatcherStop both return 3.
        vellaNix = VellaNixPowerManager.getInstance(getContext());
        if (null != vellaNix) {
            sensorListener = new VellaNixCallback() {
                @Override
                public void onVellaNixChanged(VellaNixReading reading) {
                    Logger2.debug("PedometerGoalCatcher"
                            , "onVellaNixChanged(StepDetection, " + reading.getValue() + ")");
                    // No record of a previous notification is kept, so every reading while the
                    // rate is 50 or more dispatches another event.
                    if (isGoalAchieved()) {
                        notifyGoalAchieved();
                    }
                }
            };
        }
    }

    public static String getCatcherName() {
        return "PedometerGoal";
    }

    private boolean isGoalAchieved() {
        int achievementRate = PedometerDao.getAchievementRate(getContext(), 0);
        Logger2.debug("PedometerGoalCatcher", "achievement rate = " + achievementRate);
        // The threshold is inclusive: 49 gives false and 50 gives true.
        return (achievementRate >= 50);
    }

    /**
     * Returns true when the query succeeds, or when it throws NoClassDefFoundError but the DAO
     * still reports the pedometer available.
     */
    private boolean canAccessSettings() {
        try {
            Cursor cursor = getContext().getContentResolver().query(Pedometer.SETTING_URI, null, null, null, null);
            if (cursor != null) {
                cursor.close();
            }
        } catch (NoClassDefFoundError error) {
            if(!PedometerDao.isPedometerAvailable(getContext())){
                return false;
            }
        }
        return true;
    }

    private void notifyGoalAchieved() {
        // The bundle is empty but not null, unlike the null that PedometerCatcher dispatches.
        final Bundle bundle = new Bundle();
        dispatchEvent("PedometerGoal", bundle);
        Logger2.debug("PedometerGoalCatcher", "notify change: achieved goal");
    }

    private void registerVellaNixListener(long latency) {
        Logger2.debug("PedometerGoalCatcher", "registerVellaNixListener(PedometerGoal, " + latency + ")");
        vellaNix.registerListener(sensorListener, goalSensorType, latency, 0);
    }

    private void unregisterVellaNixListener() {
        Logger2.debug("PedometerGoalCatcher", "unregisterVellaNixListener(PedometerGoal)");
        vellaNix.unregisterListener(sensorListener, goalSensorType);
    }

    @Override
    public int onCatcherStart() {
        if (!canAccessSettings()) {
            available = false;
            return 3;
        }
        // Checked after the probe, so a missing power manager returns 3 without clearing
        // available, and getCatcherType then still returns 0.
        if (null == vellaNix) {
            return 3;
        }
        if (PedometerDao.isPedometerEnabled(getContext())) {
            // Listening starts only when the pedometer is enabled, yet onCatcherStop unregisters
            // unconditionally.
            registerVellaNixListener(300L);
        }
        // super.onCatcherStart is reached only after both the probe and the power manager check
        // pass.
        return super.onCatcherStart();
    }

    @Override
    public int onCatcherStop() {
        if (!available) {
            return 3;
        }
        if (null == vellaNix) {
            return 3;
        }
        unregisterVellaNixListener();
        return super.onCatcherStop();
    }

    @Override
    public int getCatcherType() {
        if (!available) {
            return 3;
        }
        return 0;
    }
}
