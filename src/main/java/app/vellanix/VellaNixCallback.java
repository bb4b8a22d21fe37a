/*
 * Receives each VellaNixReading the managers and registries deliver for a registered sensor type.
 */
package app.vellanix;

public interface VellaNixCallback {
    void onVellaNixChanged(VellaNixReading reading);
}
