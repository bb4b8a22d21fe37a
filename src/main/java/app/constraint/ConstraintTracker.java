package app.constraint;

import androidx.work.Logger;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base for trackers that watch one piece of state and push its changes to ConstraintListener listeners.
 * Subclasses supply readState, onActive and onInactive.
 */
public abstract class ConstraintTracker {
    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");
    /** The task executor. */
    protected final TaskExecutor mTaskExecutor;
    /** The application context. */
    protected final Context mAppContext;
    private final Object mLock = new Object();
    /**
     * Insertion-ordered set, so a listener is held only once and notifications go out in the order
     * listeners were added.
     */
    private final Set mListeners = new LinkedHashSet();
    Object mState;

    /** Constructor for {@link ConstraintTracker}. */
    ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        // Only the application context is kept, so the tracker never holds on to a shorter-lived
        // context.
        mAppContext = context.getApplicationContext();
        mTaskExecutor = taskExecutor;
    }

    /**
     * Adds a {@link ConstraintListener} to the tracker. The listener will be invoked with the
     * current state, during this method.
     *
     * @param listener The {@link ConstraintListener} to add.
     */
    @SuppressWarnings("unchecked")
    public void addListener(ConstraintListener listener) {
        synchronized (mLock) {
            // add returns false for a listener that is already registered, and that listener then
            // gets no second initial-state call.
            if (mListeners.add(listener)) {
                // The first listener triggers a fresh read and starts watching. Later listeners
                // receive the cached state.
                if (mListeners.size() == 1) {
                    mState = readState();
                    Logger.get().info(TAG, String.format("%s: initial state = %s",
                            getClass().getSimpleName(), mState));
                    onActive();
                }

                // Send the initial state.
                listener.onConstraintChanged(mState);
            }
        }
    }

    /**
     * Returns the current state.
     *
     * @return The current state.
     */
    @SuppressWarnings("UnknownNullness")
    public abstract Object readState();

    /**
     * Removes a {@link ConstraintListener} from the tracker.
     *
     * @param listener The {@link ConstraintListener} to remove.
     */
    public void removeListener(ConstraintListener listener) {
        synchronized (mLock) {
            // onInactive runs only when removing a registered listener empties the set. Removing
            // an unknown listener does nothing.
            if (mListeners.remove(listener) && mListeners.isEmpty()) {
                onInactive();
            }
        }
    }

    /**
     * Sets the state, and notifies any listeners if the state has changed.
     *
     * @param state The new state.
     */
    public void setState(@SuppressWarnings({"unchecked", "UnknownNullness"})Object state) {
        synchronized (mLock) {
            // An equal state, or null replacing null, is dropped, so listeners hear only real
            // changes.
            if (mState == state || mState != null && mState.equals(state)) {
                return;
            }
            mState = state;
            // The snapshot is taken under the lock, so later add or remove calls do not affect the
            // background loop.
            final List listenersCopy = new ArrayList(mListeners);
            // Post this to the background to deal with the listeners.
            mTaskExecutor
                    .getMainThreadExecutor()
                    .execute(
                            new Runnable() {
                                @SuppressWarnings("unchecked")
                                @Override
                                public void run() {
                                    for (ConstraintListener listener : (List<ConstraintListener>) listenersCopy) {
                                        listener.onConstraintChanged(mState);
                                    }
                                }
                            });
        }
    }

    /**
     * Invoked when the first {@link ConstraintListener} is added to the tracker.
     *
     * <p>Override this method to register listeners for state changes.
     */
    public abstract void onActive();

    /**
     * Invoked when the last {@link ConstraintListener} is removed from the tracker.
     *
     * <p>Override this method to unregister listeners for state changes.
     */
    public abstract void onInactive();
}
