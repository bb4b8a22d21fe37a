/*
 * Holds two ordinal-indexed case tables, one for KParameter.Kind and one for Variance, each filled
 * once in the static block; unassigned constants stay 0.
 */
package app.meta;

import kotlin.reflect.KParameter;
import kotlin.reflect.jvm.internal.impl.types.Variance;

public abstract class KotlinSwitchMaps
{
    // Ordinal-to-case tables for switches over parameter kinds and variances
    public static final int[] $SwitchMap$reflect$Parameter$Kind = new int[KParameter.Kind.values().length];
    public static final int[] $SwitchMap$types$Variance;

    static {
        $SwitchMap$reflect$Parameter$Kind[KParameter.Kind.EXTENSION_RECEIVER.ordinal()] = 1;
        $SwitchMap$reflect$Parameter$Kind[KParameter.Kind.INSTANCE.ordinal()] = 2;
        $SwitchMap$reflect$Parameter$Kind[KParameter.Kind.VALUE.ordinal()] = 3;
        // The Variance table is created here, which a blank final static field permits exactly
        // once, and its numbers match VarianceSwitchMap.
        $SwitchMap$types$Variance = new int[Variance.values().length];
        $SwitchMap$types$Variance[Variance.INVARIANT.ordinal()] = 1;
        $SwitchMap$types$Variance[Variance.IN_VARIANCE.ordinal()] = 2;
        $SwitchMap$types$Variance[Variance.OUT_VARIANCE.ordinal()] = 3;
    }
}
