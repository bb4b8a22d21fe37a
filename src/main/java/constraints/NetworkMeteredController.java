package constraints;

import android.content.Context;

import executor.TaskExecutor;
import model.WorkSpec;
import state.NetworkState;
import trackers.Trackers;
import app.work.Logger2;
import work.NetworkType;

/**
 * Shares the network-state tracker from Trackers with the other network controllers.
 */
public class NetworkMeteredController extends ConstraintController {
    private static final String TAG = Logger2.tag("NetworkMeteredCtrlr");

    public NetworkMeteredController(Context context, TaskExecutor taskExecutor) {
        super(Trackers.getInstance(context, taskExecutor).getNetworkStateTracker());
    }

    @Override // constraints.ConstraintController
    boolean matchesState(WorkSpec workSpec) {
        // Only METERED requirements are governed here; other network types are left to their own
        // controllers.
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.METERED;
    }

    @Override // constraints.ConstraintController
    boolean isMatchingWork(Object obj) {
        // The cast assumes the tracker delivers a NetworkState; any other object throws
        // ClassCastException.
        return isSatisfied((NetworkState) obj);
    }

    boolean isSatisfied(NetworkState networkState) {
        return (networkState.isConnected() && networkState.isNotMetered()) ? false : true;
    }
}
