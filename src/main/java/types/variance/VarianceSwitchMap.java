package types.variance;

import types.TypeVariance;

/**
 * Ordinal-to-case tables for switches over TypeVariance.
 */
public abstract class VarianceSwitchMap {
    /**
     * Maps each TypeVariance ordinal to a case number starting at 1. Constants not listed stay 0,
     * which matches no case.
     */
    public static final int[] SWITCH_MAP = new int[TypeVariance.values().length];
    public static final int[] SWITCH_MAP_IN_OUT;

    static {
        SWITCH_MAP[TypeVariance.INVARIANT.ordinal()] = 1;
        TypeVariance inVariance = TypeVariance.IN_VARIANCE;
        SWITCH_MAP[inVariance.ordinal()] = 2;
        TypeVariance outVariance = TypeVariance.OUT_VARIANCE;
        SWITCH_MAP[outVariance.ordinal()] = 3;
        // This table covers only in and out, so INVARIANT maps to 0 here.
        SWITCH_MAP_IN_OUT = new int[TypeVariance.values().length];
        SWITCH_MAP_IN_OUT[inVariance.ordinal()] = 1;
        SWITCH_MAP_IN_OUT[outVariance.ordinal()] = 2;
    }
}
