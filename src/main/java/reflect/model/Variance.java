package reflect.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Three variance kinds; entries holds the list built from values().
 */
public enum Variance {
    INVARIANT,
    IN,
    OUT;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

}
