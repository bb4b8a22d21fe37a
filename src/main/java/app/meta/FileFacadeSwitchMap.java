package app.meta;

import metadata.ClassMetadata;

public abstract class FileFacadeSwitchMap
{
    // Ordinal-to-case table for switches over class kinds
    public static final int[] $SwitchMap$metadata$ClassMetadata$Kind = new int[ClassMetadata.Kind.values().length];

    static {
        $SwitchMap$metadata$ClassMetadata$Kind[ClassMetadata.Kind.FILE_FACADE.ordinal()] = 1;
        $SwitchMap$metadata$ClassMetadata$Kind[ClassMetadata.Kind.MULTIFILE_CLASS_PART.ordinal()] = 2;
        $SwitchMap$metadata$ClassMetadata$Kind[ClassMetadata.Kind.MULTIFILE_CLASS.ordinal()] = 3;
    }
}
