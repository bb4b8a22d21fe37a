/*
 * Stores values under long positions in an immutable binary tree where each node keeps its subtree
 * size and a key relative to its parent's absolute key, and only the root's key is absolute.
 * Lookup and insert subtract the current node's key before they descend. Insert copies the nodes
 * on its path and calls rebuild, which reuses an unchanged node and otherwise passes the parts to
 * balance for at most one single or double rotation at that level.
 */
package persistent;

// Immutable size-balanced binary tree. Keys are stored relative to the parent node's key.
final class AvlNode
{
    /**
     * Shared empty node: its size is 0 and its children are null. Every leaf uses it for both
     * children, and the methods test size == 0 to find it.
     */
    static final AvlNode EMPTY = new AvlNode();

    private final int size;

    /**
     * Offset from the parent's absolute key, so a node's absolute key is the sum of the keys on
     * its path from the root.
     */
    private final long key;
    private final Object value;
    private final AvlNode left;
    private final AvlNode right;

    private AvlNode()
    {
        size = 0;
        key = 0;
        value = null;
        left = null;
        right = null;
    }

    private AvlNode(final long key, final Object value, final AvlNode left, final AvlNode right)
    {
        this.key = key;
        this.value = value;
        this.left = left;
        this.right = right;
        size = left.size + 1 + right.size;
    }

    private static AvlNode balance(final long key, final Object value, final AvlNode left, final AvlNode right)
    {
        final int leftSize = left.size;
        final int rightSize = right.size;
        if (leftSize + rightSize <= 1)
        {
            return new AvlNode(key, value, left, right);
        }
        else if (leftSize >= 5 * rightSize)
        {
            // Reached when the left side holds at least five times as many nodes as the right.
            // With an empty right side this happens for any left size of 2 or more.
            final AvlNode leftsLeft = left.left;
            final AvlNode leftsRight = left.right;
            if (leftsRight.size < 2 * leftsLeft.size)
            {
                // Single rotation: the left child becomes the root at key + v, and the old root
                // moves down to its right with key -v, which is absolute key again. The moved
                // right subtree gains v so its absolute key stays the same.
                final long v = left.key;
                final AvlNode lefts = left;
                final AvlNode newRight = new AvlNode(-v, value, leftsRight.withKey(leftsRight.key + v), right);
                return new AvlNode(v + key, lefts.value, leftsLeft, newRight);
            }
            else
            {
                // Double rotation: the left child's right child becomes the root, and each moved
                // subtree's key is shifted by the offsets it no longer passes through.
                final AvlNode leftsrLeft = leftsRight.left;
                final AvlNode leftsrRight = leftsRight.right;
                final long lx = leftsRight.key;
                final long ly = left.key;
                final AvlNode newLeft = new AvlNode(-lx, left.value, leftsLeft, leftsrLeft.withKey(leftsrLeft.key + lx));
                final AvlNode newRight = new AvlNode(-lx - ly, value, leftsrRight.withKey(leftsrRight.key + lx + ly), right);
                return new AvlNode(leftsRight.key + left.key + key, leftsRight.value, newLeft, newRight);
            }
        }
        else if (rightSize >= 5 * leftSize)
        {
            final AvlNode rightsLeft = right.left;
            final AvlNode rightsRight = right.right;
            if (rightsLeft.size < 2 * rightsRight.size)
            {
                // Example: inserting 0, 1 and 2 in that order leaves root 0 with a right chain 1,
                // 2, so this branch runs with v = 1. The new root has key 1, its left child has
                // key -1 (absolute 0), and its right child keeps key 1 (absolute 2).
                final long v = right.key;
                final AvlNode newLeft = new AvlNode(-v, value, left, rightsLeft.withKey(rightsLeft.key + v));
                return new AvlNode(v + key, right.value, newLeft, rightsRight);
            }
            else
            {
                final AvlNode rightslLeft = rightsLeft.left;
                final AvlNode rightslRight = rightsLeft.right;
                final long lz = rightsLeft.key;
                final long ly = right.key;
                final AvlNode newLeft = new AvlNode(-ly - lz, value, left, rightslLeft.withKey(rightslLeft.key + ly + lz));
                final AvlNode newRight = new AvlNode(-lz, right.value, rightslRight.withKey(rightslRight.key + lz), rightsRight);
                return new AvlNode(rightsLeft.key + right.key + key, rightsLeft.value, newLeft, newRight);
            }
        }
        else
        {
            return new AvlNode(key, value, left, right);
        }
    }

    /**
     * Returns this when neither child changed, so the ancestors of an unchanged node are reused as
     * well.
     */
    private AvlNode rebuild(final AvlNode newLeft, final AvlNode newRight)
    {
        if (newLeft == left && newRight == right)
        {
            return this;
        }
        else
        {
            return balance(key, value, newLeft, newRight);
        }
    }

    /**
     * Returns an empty node or an unchanged key as it is, so EMPTY stays the one shared empty
     * node.
     */
    private AvlNode withKey(final long newKey)
    {
        if (size != 0 && newKey != key)
        {
            return new AvlNode(newKey, value, left, right);
        }
        else
        {
            return this;
        }
    }

    /**
     * Returns null for an absent position. Example: root key 10 with a left child of key -4 holds
     * absolute 6, and a lookup of 6 goes left with 6 - 10 = -4, which matches.
     */
    Object valueAt(final long position)
    {
        if (size == 0)
        {
            return null; // Empty tree.
        }
        else if (position < key)
        {
            return left.valueAt(position - key);
        }
        else if (position > key)
        {
            return right.valueAt(position - key);
        }
        else
        {
            return value;
        }
    }

    AvlNode insert(final long position, final Object newValue)
    {
        if (size == 0)
        {
            return new AvlNode(position, newValue, this, this); // Insert at root
        }
        else if (position < key)
        {
            return rebuild(left.insert(position - key, newValue), right);
        }
        else if (position > key)
        {
            return rebuild(left, right.insert(position - key, newValue));
        }
        else if (newValue == value)
        {
            // The same value object at this position returns the node itself, so rebuild can reuse
            // the whole path.
            return this;
        }
        else
        {
            return new AvlNode(position, newValue, left, right);
        }
    }
}
