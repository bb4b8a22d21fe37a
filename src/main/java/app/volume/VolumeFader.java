/*
 * Contract: fadeOut lowers a stream, restore brings it back.
 */
package app.volume;

public interface VolumeFader {
    void restore();
    void fadeOut();
}
