package reflect.model;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Four visibility levels a callable can report; entries is built once from values().
 */
public enum Visibility {
    PUBLIC,
    PROTECTED,
    INTERNAL,
    PRIVATE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

}
