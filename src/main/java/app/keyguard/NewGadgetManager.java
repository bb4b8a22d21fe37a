/*
 * Behaves exactly like its no-op parent but reports version -2.
 */
package app.keyguard;

class NewGadgetManager extends NoOpGadgetManager {
    @Override
    public int getVersion() {
        return -2;
    }
}
