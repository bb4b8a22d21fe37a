package constraints;

import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.model.WorkSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the constraint controllers: keeps the ids of the work specs that carry its constraint,
 * listens to its tracker while there are any, and tells the listener whether they are met.
 * WorkManager's own ConstraintController can't be extended outside its package.
 */
public abstract class ConstraintController implements androidx.work.impl.constraints.ConstraintListener {

    /** Told whether the tracked state meets the constraint of the matching work specs. */
    public interface ConstraintListener {
        void onAllConstraintsMet(List<String> workSpecIds);

        void onAllConstraintsNotMet(List<String> workSpecIds);
    }

    private final List<String> matchingWorkSpecIds = new ArrayList<>();
    private final ConstraintTracker tracker;
    private Object currentValue;
    private ConstraintListener callback;

    ConstraintController(ConstraintTracker tracker) {
        this.tracker = tracker;
    }

    /** True when the work spec carries the constraint that this controller governs. */
    abstract boolean matchesState(WorkSpec workSpec);

    /** True when the tracked value leaves the constraint unmet. */
    abstract boolean isMatchingWork(Object value);

    public void setCallback(ConstraintListener callback) {
        if (this.callback != callback) {
            this.callback = callback;
            updateCallback();
        }
    }

    /** Keeps the specs that carry this constraint; the tracker is watched only while there are any. */
    @SuppressWarnings("unchecked")
    public void replaceWorkSpecs(Iterable workSpecs) {
        matchingWorkSpecIds.clear();
        for (Object spec : workSpecs) {
            WorkSpec workSpec = (WorkSpec) spec;
            if (matchesState(workSpec)) {
                matchingWorkSpecIds.add(workSpec.id);
            }
        }
        if (matchingWorkSpecIds.isEmpty()) {
            tracker.removeListener(this);
        } else {
            tracker.addListener(this);
        }
        updateCallback();
    }

    @SuppressWarnings("unchecked")
    public void reset() {
        if (!matchingWorkSpecIds.isEmpty()) {
            matchingWorkSpecIds.clear();
            tracker.removeListener(this);
        }
    }

    public boolean isConstrained(String workSpecId) {
        return currentValue != null && isMatchingWork(currentValue)
                && matchingWorkSpecIds.contains(workSpecId);
    }

    @Override
    public void onConstraintChanged(Object value) {
        currentValue = value;
        updateCallback();
    }

    private void updateCallback() {
        if (matchingWorkSpecIds.isEmpty() || callback == null) {
            return;
        }
        if (currentValue == null || isMatchingWork(currentValue)) {
            callback.onAllConstraintsNotMet(matchingWorkSpecIds);
        } else {
            callback.onAllConstraintsMet(matchingWorkSpecIds);
        }
    }
}
