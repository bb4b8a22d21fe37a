/*
 * Holds back work that requires storage not low while the storage-not-low tracker reports false;
 * ConstraintController supplies the spec bookkeeping and listener calls.
 */
package constraints;

import android.content.Context;

import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * Governs work that needs storage not low;
 * constrained while the storage-not-low tracker reports false.
 */
public class StorageNotLowController extends ConstraintController {
    public StorageNotLowController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getStorageNotLowTracker());
    }

    @Override
    boolean matchesState(WorkSpec workSpec) {
        return workSpec.constraints.requiresStorageNotLow();
    }

    @Override
    boolean isMatchingWork(Object obj) {
        // The base class tests the value for null first; a false tracker value, meaning low
        // storage, returns true.
        return !(Boolean) obj;
    }
}
