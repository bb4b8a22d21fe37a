/*
 * Single shared instance; the private constructor passes null to Catcher.
 */
package descriptors;

public final class NoSource extends Catcher {
    public static final NoSource INSTANCE = new NoSource();
    private NoSource() {
        super(null);
    }
}
