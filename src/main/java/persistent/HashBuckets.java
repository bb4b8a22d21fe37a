package persistent;

// Implements a hash map with buckets. Buckets are immutable lists, hash buckets are an immutable 1 dimensional sparse array.
final class HashBuckets
{
    private static final HashBuckets EMPTY = new HashBuckets(AvlNode.EMPTY);

    public static HashBuckets empty()
    {
        return EMPTY;
    }

    private final AvlNode root;

    private HashBuckets(final AvlNode root)
    {
        this.root = root;
    }

    /**
     * Keeping the same instance when the tree did not change lets a no-op put be detected by
     * identity.
     */
    private HashBuckets withRoot(final AvlNode newRoot)
    {
        if (newRoot == root)
        {
            return this;
        }
        else
        {
            return new HashBuckets(newRoot);
        }
    }

    /**
     * Null means no bucket is stored at this hash.
     */
    public Object valueAt(int position)
    {
        return root.valueAt(position);
    }

    public HashBuckets put(int position, Object value)
    {
        return withRoot(root.insert(position, value));
    }
}
