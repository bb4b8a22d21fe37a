/*
 * Holds one key and value pair. equals compares both parts with equals, where null matches only
 * null, and hashCode XORs their hashes with null counting as 0. PersistentMap stores these pairs
 * in its buckets.
 */
package persistent;

import java.io.Serializable;

// Internal helper class to represent key-value pairs.
final class MapEntry
        implements Serializable
{
    public final Object key;
    public final Object value;

    public MapEntry(final Object key, final Object value)
    {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(final Object obj)
    {
        if (!(obj instanceof MapEntry))
        {
            return false;
        }
        else
        {
            MapEntry other = (MapEntry) obj;
            return (key == null ? other.key == null : key.equals(other.key)) &&
                    (value == null ? other.value == null : value.equals(other.value));
        }
    }

    @Override
    public int hashCode()
    {
        // Because of the XOR, a pair whose key and value have the same hash code hashes to 0.
        return (key == null ? 0 : key.hashCode()) ^
                (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString()
    {
        return key + "=" + value;
    }
}
