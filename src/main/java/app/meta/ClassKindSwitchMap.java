/*
 * Maps KotlinClassHeader.Kind constants to case numbers one to six by ordinal. The array is sized
 * from Kind.values(), so every ordinal indexes inside it, and any constant left unassigned keeps
 * the default 0.
 */
package app.meta;

import kotlin.reflect.jvm.internal.impl.load.kotlin.header.KotlinClassHeader;

public abstract class ClassKindSwitchMap
{
    // Ordinal-to-case table for switches over class kinds
    public static final int[] $SwitchMap$metadata$ClassMetadata$Kind = new int[KotlinClassHeader.Kind.values().length];

    static {
        // For example, FILE_FACADE gets 1 and CLASS gets 6.
        $SwitchMap$metadata$ClassMetadata$Kind[KotlinClassHeader.Kind.FILE_FACADE.ordinal()] = 1;
        $SwitchMap$metadata$ClassMetadata$Kind[KotlinClassHeader.Kind.MULTIFILE_CLASS.ordinal()] = 2;
        $SwitchMap$metadata$ClassMetadata$Kind[KotlinClassHeader.Kind.MULTIFILE_CLASS_PART.ordinal()] = 3;
        $SwitchMap$metadata$ClassMetadata$Kind[KotlinClassHeader.Kind.SYNTHETIC_CLASS.ordinal()] = 4;
        $SwitchMap$metadata$ClassMetadata$Kind[KotlinClassHeader.Kind.UNKNOWN.ordinal()] = 5;
        $SwitchMap$metadata$ClassMetadata$Kind[KotlinClassHeader.Kind.CLASS.ordinal()] = 6;
    }
}
