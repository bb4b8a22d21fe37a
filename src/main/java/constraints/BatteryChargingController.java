/*
 * Holds back work that requires charging while the charging tracker reports false; the base
 * ConstraintController keeps the matching spec ids and makes the listener calls.
 */
package constraints;

import android.content.Context;

import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * Governs work that needs the device charging;
 * constrained while the charging tracker reports false.
 */
public class BatteryChargingController extends ConstraintController {
    public BatteryChargingController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getBatteryChargingTracker());
    }

    @Override
    boolean matchesState(WorkSpec workSpec) {
        return workSpec.constraints.requiresCharging();
    }

    @Override
    boolean isMatchingWork(Object obj) {
        // The base class calls this only with a non-null tracker value, so the unboxing cast
        // always meets a Boolean; true means not charging.
        return !(Boolean) obj;
    }
}
