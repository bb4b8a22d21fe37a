/*
 * Yields first, first+step and so on up to last; last must be exactly reachable from first,
 * because iteration stops only when next equals end.
 */
package ranges;

import java.util.NoSuchElementException;

import kotlin.collections.LongIterator;

public final class LongProgressionIterator extends LongIterator {

    private final long end;
    private boolean hasNext;
    private long next;
    private final long step;


    public LongProgressionIterator(long first, long last, long step) {
        this.step = step;
        this.end = last;
        boolean notEmpty = true;
        // For example, (10, 4, -3) yields 10, 7, 4, while (4, 10, -3) is empty.
        if (step <= 0 ? first < last : first > last) {
            notEmpty = false;
        }
        this.hasNext = notEmpty;
        this.next = !notEmpty ? last : first;
    }

    @Override
    public long nextLong() {
        long value = this.next;
        // When empty, next already equals end with hasNext false, so the first call throws.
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
