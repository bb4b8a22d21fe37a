/*
 * Maps keys to values immutably. Entries are grouped by key.hashCode() into PersistentList buckets
 * of MapEntry, and the buckets sit in a HashBuckets tree indexed by that hash. put returns a new
 * map and leaves the old one unchanged.
 */
package persistent;

// Immutable hash map; buckets are stored in a balanced tree keyed by hash.
public final class PersistentMap
{
    private static final PersistentMap EMPTY = new PersistentMap(HashBuckets.empty(), 0);

    public static PersistentMap empty()
    {
        return EMPTY;
    }

    private final HashBuckets root;

    private final int size;

    private PersistentMap(final HashBuckets root, final int size)
    {
        this.root = root;
        this.size = size;
    }

    private PersistentList bucketFor(final int hash)
    {
        // A hash with no bucket returns null and is treated as an empty list.
        final PersistentList result = (PersistentList) root.valueAt(hash);
        return result == null ? PersistentList.empty() : result;
    }

    private static int indexOf(final PersistentList root, final Object key)
    {
        int index = 0;
        for (PersistentList bucket = root; bucket != null && bucket.size() > 0; bucket = bucket.next, ++index)
        {
            if (((MapEntry) bucket.value).key.equals(key))
            {
                return index;
            }
        }
        return -1;
    }

    public Object get(final Object key)
    {
        for (PersistentList bucket = bucketFor(key.hashCode()); bucket != null && bucket.size() > 0; bucket = bucket.next)
        {
            final MapEntry entry = ((MapEntry) bucket.value);
            if (entry.key.equals(key))
            {
                return entry.value;
            }
        }
        return null;
    }

    public PersistentMap put(final Object key, final Object value)
    {
        final PersistentList oldBucket = bucketFor(key.hashCode());
        final int oldLength = oldBucket.size();
        final int oldIndex = indexOf(oldBucket, key);
        // Any existing entry for the key is removed before the new one is prepended, so a key
        // appears at most once in a bucket.
        final PersistentList baseBucket = oldIndex != -1 ? oldBucket.removeAt(oldIndex) : oldBucket;
        final PersistentList newBucket = baseBucket.prepend(new MapEntry(key, value));
        // Size changes by the bucket's growth. Replacing a key in a 2-entry bucket goes to 1 and
        // then back to 2, so the size is unchanged; a new key makes 3, so the size grows by 1.
        return new PersistentMap(root.put(key.hashCode(), newBucket), size - oldLength + newBucket.size());
    }
}
