/*
 * Orders IconMapping items by calling b_2.a on each argument and then delegating to
 * BasePlanner.compareItems.
 */
package planner;

import java.util.Comparator;

public final class PriorityComparator implements Comparator<BasePlanner.IconMapping> {

    @Override
    public final int compare(BasePlanner.IconMapping a, BasePlanner.IconMapping b) {
        android.support.v4.media.session.b_2.a(a);
        android.support.v4.media.session.b_2.a(b);
        return BasePlanner.compareItems(a, b);
    }
}
