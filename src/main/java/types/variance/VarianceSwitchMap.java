/*
 * Static tables mapping each Variance constant's ordinal to a 1-based case number, with 0 left for
 * constants not listed.
 */
package types.variance;

import kotlin.reflect.jvm.internal.impl.types.Variance;

/**
 * Ordinal-to-case tables for switches over Variance.
 */
public abstract class VarianceSwitchMap {
    public static final int[] SWITCH_MAP = new int[Variance.values().length];
    public static final int[] SWITCH_MAP_IN_OUT;

    static {
        SWITCH_MAP[Variance.INVARIANT.ordinal()] = 1;
        Variance inVariance = Variance.IN_VARIANCE;
        SWITCH_MAP[inVariance.ordinal()] = 2;
        Variance outVariance = Variance.OUT_VARIANCE;
        SWITCH_MAP[outVariance.ordinal()] = 3;
        // This second table covers only the two directional variances: IN_VARIANCE 1 and
        // OUT_VARIANCE 2, while INVARIANT stays 0.
        SWITCH_MAP_IN_OUT = new int[Variance.values().length];
        SWITCH_MAP_IN_OUT[inVariance.ordinal()] = 1;
        SWITCH_MAP_IN_OUT[outVariance.ordinal()] = 2;
    }
}
