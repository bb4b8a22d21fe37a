/*
 * Debug action that marks the step goal as fully achieved: after launch conditions pass it sets
 * the achieved flag, clears the almost and half flags so only one state is set, and holds a
 * five-second wake lock while the screen is turned off.
 */
package app.debug2;

import app.model.SpeechPriority;

import android.content.Context;
import android.widget.Toast;

import settings.AppPreferences;

public class PedometerGoalAction extends DebugItem {
    public PedometerGoalAction(final Context context) {
        super(context);
    }

    @Override
    public String getTitle() {
        return "歩数目標";
    }

    @Override
    public String getKey() {
        return "PedometerGoal";
    }

    @Override
    public void showDialog() {
        if (!checkLaunchConditions()) {
            // Failed conditions hide the store and skip the flags.
            getStore().setPriority(SpeechPriority.INVISIBLE);
            return;
        }

        AppPreferences pref = AppPreferences.getInstance();
        pref.putBoolean("KeyPedometerGoalAchieved", true);
        pref.putBoolean("KeyPedometerGoalAlmostAchieved", false);
        pref.putBoolean("KeyPedometerGoalHalfAchieved", false);

        Toast.makeText(getContext(), "画面OFFしてください\n5秒後に発動します", Toast.LENGTH_SHORT).show();
        acquireWakeLock(5 * 1000L);
    }
}
