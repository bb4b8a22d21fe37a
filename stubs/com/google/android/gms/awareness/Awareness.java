package com.google.android.gms.awareness;

import android.content.Context;

/**
 * Stand-in for the Awareness API of Google Play services (not served): the activity fences that
 * the vehicle catchers register. Activity recognition is a Google service and is not rebuilt; the
 * fences are kept, and a fence's state reaches its catcher as the broadcast that FenceState reads.
 */
public final class Awareness {
    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient();
    }
}
