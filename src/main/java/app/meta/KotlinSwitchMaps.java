package app.meta;

import reflect.Parameter;
import types.Variance;

public abstract class KotlinSwitchMaps
{
    // Ordinal-to-case tables for switches over parameter kinds and variances
    public static final int[] $SwitchMap$reflect$Parameter$Kind = new int[Parameter.Kind.values().length];
    public static final int[] $SwitchMap$types$Variance;

    static {
        $SwitchMap$reflect$Parameter$Kind[Parameter.Kind.EXTENSION_RECEIVER.ordinal()] = 1;
        $SwitchMap$reflect$Parameter$Kind[Parameter.Kind.INSTANCE.ordinal()] = 2;
        $SwitchMap$reflect$Parameter$Kind[Parameter.Kind.VALUE.ordinal()] = 3;
        $SwitchMap$types$Variance = new int[Variance.values().length];
        $SwitchMap$types$Variance[Variance.INVARIANT.ordinal()] = 1;
        $SwitchMap$types$Variance[Variance.IN_VARIANCE.ordinal()] = 2;
        $SwitchMap$types$Variance[Variance.OUT_VARIANCE.ordinal()] = 3;
    }
}
