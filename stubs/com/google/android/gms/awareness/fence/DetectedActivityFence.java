/*
 * Defines only three of the library's activity codes and builds fences on a single activity each.
 */
package com.google.android.gms.awareness.fence;

/**
 * Stand-in (see com.google.android.gms.awareness.Awareness): the activity fences.
 */
public final class DetectedActivityFence {
    public static final int IN_VEHICLE = 0;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;

    private DetectedActivityFence() {
    }

    public static AwarenessFence during(int activity) {
        return new AwarenessFence(activity, false);
    }

    public static AwarenessFence starting(int activity) {
        return new AwarenessFence(activity, true);
    }
}
