/*
 * Enumerates the six value kinds a preference entry can have: boolean, float, int, long, string
 * and string set.
 */
package jp.co.welrirel.android.emopar.backup;

public enum PreferenceValueType {
    BOOLEAN,
    FLOAT,
    INT,
    LONG,
    STRING,
    STRINGSET;

    private static final PreferenceValueType[] types = {
            BOOLEAN,
            FLOAT,
            INT,
            LONG,
            STRING,
            STRINGSET
    };
}
