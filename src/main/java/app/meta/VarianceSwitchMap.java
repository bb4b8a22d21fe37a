/*
 * Maps INVARIANT, IN_VARIANCE and OUT_VARIANCE to cases 1, 2 and 3 by ordinal; any other Variance
 * constant stays 0.
 */
package app.meta;

import kotlin.reflect.jvm.internal.impl.types.Variance;

public abstract class VarianceSwitchMap
{
    // Ordinal-to-case table for switches over variances
    public static final int[] $SwitchMap$types$Variance = new int[Variance.values().length];

    static {
        $SwitchMap$types$Variance[Variance.INVARIANT.ordinal()] = 1;
        $SwitchMap$types$Variance[Variance.IN_VARIANCE.ordinal()] = 2;
        $SwitchMap$types$Variance[Variance.OUT_VARIANCE.ordinal()] = 3;
    }
}
