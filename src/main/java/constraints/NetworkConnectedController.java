/*
 * Decides, for work whose required network type is CONNECTED, whether the current network state
 * falls short. matchesState selects those WorkSpecs. isMatchingWork casts each state from the
 * shared network state tracker (taken from the Trackers instance) and passes it to isSatisfied.
 */
package constraints;

import android.content.Context;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.NetworkType;

public class NetworkConnectedController extends ConstraintController {
    public NetworkConnectedController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override // constraints.ConstraintController
    boolean matchesState(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override // constraints.ConstraintController
    boolean isMatchingWork(Object obj) {
        return isSatisfied((NetworkState) obj);
    }

    /**
     * Returns true when the network is down, or connected but not validated. Only a connected,
     * validated network gives false, so true here marks an unmet requirement.
     */
    boolean isSatisfied(NetworkState networkState) {
        return (networkState.isConnected() && networkState.isValidated()) ? false : true;
    }
}
