/*
 * Receives search results as a total count, a start offset and the list.
 */
package finance.search;

import java.util.List;

public interface ListCallback {
    void onResults(
            int total,
            int start,
            List list);
}
