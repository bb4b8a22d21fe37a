package com.google.android.gms.awareness.fence;

/**
 * Stand-in (see com.google.android.gms.awareness.Awareness): a fence on one detected activity,
 * true during it or at its start.
 */
public class AwarenessFence {
    final int activity;
    final boolean starting;

    AwarenessFence(int activity, boolean starting) {
        this.activity = activity;
        this.starting = starting;
    }
}
