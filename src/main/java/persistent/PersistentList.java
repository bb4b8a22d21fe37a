/*
 * Builds an immutable singly linked list in which each node records how many nodes start from it,
 * ending in a shared empty node with count 0. prepend uses the existing list as the tail, and
 * removal copies only the nodes before the one removed. Index access reaches a node through nodeAt
 * and reads its value with a NodeIterator.
 */
package persistent;

import java.util.Iterator;
import java.util.NoSuchElementException;

// Immutable linked list.
final class PersistentList
        implements Iterable
{
    private static final PersistentList EMPTY = new PersistentList();

    public static PersistentList empty()
    {
        return EMPTY;
    }

    /**
     * Number of values from this node to the end. It is 0 only for the empty end node, and both
     * the iterator and withoutValue stop on it.
     */
    private final int count;

    final Object value;

    final PersistentList next;

    private PersistentList()
    {
        count = 0;
        value = null;
        next = null;
    }

    private PersistentList(final Object value, final PersistentList next)
    {
        this.value = value;
        this.next = next;
        count = next.count + 1;
    }

    private Iterator iteratorFrom(final int index)
    {
        return new NodeIterator(nodeAt(index));
    }

    /**
     * Removes the first node from the head whose value equals the argument. It returns this when
     * nothing matches, so the caller can test by identity whether anything changed.
     */
    private PersistentList withoutValue(final Object value)
    {
        if (count == 0)
        {
            return this;
        }
        else if (this.value.equals(value))
        {
            return next;
        }
        else
        {
            final PersistentList newNext = next.withoutValue(value);
            return newNext == next ? this : new PersistentList(this.value, newNext);
        }
    }

    /**
     * Accepts index == count and returns the empty end node. The lookup makes one hop per step.
     */
    private PersistentList nodeAt(final int index)
    {
        if (index < 0 || index > count)
        {
            throw new IndexOutOfBoundsException();
        }
        else if (index == 0)
        {
            return this;
        }
        else
        {
            return next.nodeAt(index - 1);
        }
    }

    public PersistentList removeAt(final int index)
    {
        // Removes the first node from the head whose value equals the value at index. That is the
        // node at index unless an equal value comes before it.
        return withoutValue(get(index));
    }

    public Object get(final int index)
    {
        if (index < 0 || index >= count)
        {
            throw new IndexOutOfBoundsException();
        }
        else
        {
            try
            {
                return iteratorFrom(index).next();
            }
            catch (NoSuchElementException ex)
            {
                // Report a missing element as an index error.
                throw new IndexOutOfBoundsException("Index: " + index);
            }
        }
    }

    public PersistentList prepend(final Object value)
    {
        return new PersistentList(value, this);
    }

    @Override
    public Iterator iterator()
    {
        return iteratorFrom(0);
    }

    public int size()
    {
        return count;
    }

    private static class NodeIterator
            implements Iterator
    {
        private PersistentList node;

        public NodeIterator(final PersistentList node)
        {
            this.node = node;
        }

        @Override
        public boolean hasNext()
        {
            return node.count > 0;
        }

        @Override
        public Object next()
        {
            final Object result = node.value;
            node = node.next;
            return result;
        }

        @Override
        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
}
