/*
 * A LinearLayoutManager for a RecyclerView that turns off predictive item animations and catches
 * an IndexOutOfBoundsException thrown while laying out children. The exception is logged instead
 * of propagating.
 */
package jp.co.welrirel.android.emopar.deck2;

import app.util.DebugLog;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Safe LinearLayoutManager
 */
class SafeLinearLayoutManager extends LinearLayoutManager {

    SafeLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // If an index goes out of range during layout, the pass ends after logging and the
        // exception is not rethrown.
        try {
            super.onLayoutChildren(recycler, state);
        }catch (IndexOutOfBoundsException e){
            DebugLog.logError("LinearLayoutManagerWrapper", "meet a IOOBE in RecyclerView");
        }
    }

}
