/*
 * Immutable pair of a string key and a long value, both fixed by the constructor.
 */
package api;

public class KeyValue {
    private final String key;
    private final long value;

    public KeyValue(String key, long value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return this.key;
    }

    public long getValue() {
        return this.value;
    }
}
