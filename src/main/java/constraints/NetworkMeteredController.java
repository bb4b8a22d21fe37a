/*
 * Decides, for work whose required network type is METERED, whether the current network state
 * falls short. matchesState selects those WorkSpecs. isMatchingWork casts each state from the
 * shared network state tracker and hands it to isSatisfied.
 */
package constraints;

import android.content.Context;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.Logger;
import androidx.work.NetworkType;

public class NetworkMeteredController extends ConstraintController {
    private static final String TAG = Logger.tagWithPrefix("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override // constraints.ConstraintController
    boolean matchesState(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override // constraints.ConstraintController
    boolean isMatchingWork(Object obj) {
        return isSatisfied((NetworkState) obj);
    }

    /**
     * Returns true when disconnected, or connected to an unmetered network such as typical Wi-Fi.
     * Only a connected, metered network gives false, so true marks an unmet requirement.
     */
    boolean isSatisfied(NetworkState networkState) {
        return (networkState.isConnected() && networkState.isMetered()) ? false : true;
    }
}
