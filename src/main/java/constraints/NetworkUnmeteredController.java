/*
 * Decides, for work that needs an unmetered network, whether the current network state falls
 * short. matchesState accepts both UNMETERED and TEMPORARILY_UNMETERED. isMatchingWork casts each
 * state from the shared network state tracker and passes it to isSatisfied.
 */
package constraints;

import android.content.Context;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.NetworkType;

public class NetworkUnmeteredController extends ConstraintController {
    public NetworkUnmeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override // constraints.ConstraintController
    boolean matchesState(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.UNMETERED || workSpec.constraints.getRequiredNetworkType() == NetworkType.TEMPORARILY_UNMETERED;
    }

    @Override // constraints.ConstraintController
    boolean isMatchingWork(Object obj) {
        return isSatisfied((NetworkState) obj);
    }

    boolean isSatisfied(NetworkState networkState) {
        // Only isMetered is checked, so both accepted types get the same test. Connected unmetered
        // Wi-Fi gives false; metered mobile data or no connection gives true.
        return !networkState.isConnected() || networkState.isMetered();
    }
}
