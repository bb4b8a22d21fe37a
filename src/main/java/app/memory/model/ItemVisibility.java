/*
 * Holds an item's visibility, private unless changed, and reports it as 1 for PUBLIC and 0
 * otherwise.
 */
package app.memory.model;

public class ItemVisibility {
    public enum Visibility {
        PUBLIC,
        PRIVATE
    }

    private Visibility visibility = Visibility.PRIVATE;

    public int getPublicFlag() {
        if (Visibility.PUBLIC == this.visibility) {
            return 1;
        } else {
            return 0;
        }
    }
}
