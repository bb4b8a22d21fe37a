/*
 * Maps the ordinal of each qualified-name kind to a small case number, CLASS to 1, PACKAGE to 2
 * and LOCAL to 3, so a switch can branch on an int; any other ordinal stays 0.
 */
package descriptor.flags;

import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf;

public abstract class ClassKindSwitchMap {
    public static final int[] $SwitchMap$app$speak$proto$ProtoNameTable$Entry$ClassKind = new int[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.values().length];

    static {
        $SwitchMap$app$speak$proto$ProtoNameTable$Entry$ClassKind[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.CLASS.ordinal()] = 1;
        $SwitchMap$app$speak$proto$ProtoNameTable$Entry$ClassKind[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.PACKAGE.ordinal()] = 2;
        $SwitchMap$app$speak$proto$ProtoNameTable$Entry$ClassKind[ProtoBuf.QualifiedNameTable.QualifiedName.Kind.LOCAL.ordinal()] = 3;
    }
}
