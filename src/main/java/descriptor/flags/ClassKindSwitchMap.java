package descriptor.flags;

import app.speak.proto.ProtoNameTable;

public abstract class ClassKindSwitchMap {
    /**
     * Maps each ClassKind ordinal to a case number from 1 to 3. Unlisted kinds stay 0 and match no
     * case.
     */
    public static final int[] $SwitchMap$app$speak$proto$ProtoNameTable$Entry$ClassKind = new int[ProtoNameTable.Entry.ClassKind.values().length];

    static {
        $SwitchMap$app$speak$proto$ProtoNameTable$Entry$ClassKind[ProtoNameTable.Entry.ClassKind.CLASS.ordinal()] = 1;
        $SwitchMap$app$speak$proto$ProtoNameTable$Entry$ClassKind[ProtoNameTable.Entry.ClassKind.PACKAGE.ordinal()] = 2;
        $SwitchMap$app$speak$proto$ProtoNameTable$Entry$ClassKind[ProtoNameTable.Entry.ClassKind.LOCAL.ordinal()] = 3;
    }
}
