/*
 * Orders Reminder objects by ascending priority ordinal. A null on either side compares as equal,
 * and a non-Reminder argument makes compare throw ClassCastException.
 */
package sorting;

import app.memo.Reminder;

import java.util.Comparator;

public class OrdinalComparator implements Comparator {

    public int compareKind(Reminder obj1, Reminder obj2) {
        if (obj1 == null || obj2 == null) {
            return 0;
        } else {
            return obj1.getPriority().ordinal() - obj2.getPriority().ordinal();
        }
    }

    @Override
    public int compare(Object a, Object b) {
        return compareKind((Reminder)a, (Reminder)b);
    }
}
