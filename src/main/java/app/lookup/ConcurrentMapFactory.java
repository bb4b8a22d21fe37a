/*
 * Creates a ConcurrentHashMap with the given initial capacity, returned as a raw Map.
 */
package app.lookup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ConcurrentMapFactory
{
    public static final Map newConcurrentMap(int initialCapicity)
    {
        return new ConcurrentHashMap(initialCapicity);
    }
}
