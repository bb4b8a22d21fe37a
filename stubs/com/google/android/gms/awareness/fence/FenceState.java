package com.google.android.gms.awareness.fence;

import android.content.Intent;

/**
 * Stand-in (see com.google.android.gms.awareness.Awareness): a fence's state, read from the
 * extras "fence_key" and "current_state" (TRUE, FALSE or UNKNOWN) of the broadcast.
 */
public class FenceState {
    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    private final String fenceKey;
    private final int currentState;

    private FenceState(String fenceKey, int currentState) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
    }

    public static FenceState extract(Intent intent) {
        String key = intent.getStringExtra("fence_key");
        return new FenceState(key != null ? key : "", intent.getIntExtra("current_state", UNKNOWN));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }
}
