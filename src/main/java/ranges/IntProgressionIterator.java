/*
 * Yields first, first+step and so on up to last, where last must be the exact final element
 * reached, as getProgressionLastElement computes, because stopping relies on equality with end.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {

    private final int end;
    private boolean hasNext;
    private int next;
    private final int step;


    public IntProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.end = last;
        // A positive step needs first <= last, and a zero or negative step needs first >= last;
        // e.g. (1, 7, 3) yields 1, 4, 7.
        boolean notEmpty = step <= 0 ? first >= last : first <= last;
        this.hasNext = notEmpty;
        this.next = !notEmpty ? last : first;
    }

    @Override
    public int nextInt() {
        int value = this.next;
        if (value == this.end) {
            if (!this.hasNext) {
                throw new NoSuchElementException();
            }
            this.hasNext = false;
        } else {
            this.next = this.step + value;
        }
        return value;
    }

    @Override
    public boolean hasNext() {
        return this.hasNext;
    }
}
