/*
 * Maps the ordinal of each version-requirement level to a case number, WARNING to 1, ERROR to 2
 * and HIDDEN to 3, so a switch can branch on an int; other ordinals stay 0.
 */
package descriptor.flags;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf.VersionRequirement;

public abstract class SeveritySwitchMap {
    public static final int[] $SwitchMap$app$speak$proto$VersionRequirement$Level = new int[VersionRequirement.Level.values().length];

    static {
        $SwitchMap$app$speak$proto$VersionRequirement$Level[VersionRequirement.Level.WARNING.ordinal()] = 1;
        $SwitchMap$app$speak$proto$VersionRequirement$Level[VersionRequirement.Level.ERROR.ordinal()] = 2;
        $SwitchMap$app$speak$proto$VersionRequirement$Level[VersionRequirement.Level.HIDDEN.ordinal()] = 3;
    }
}
