/*
 * Start, stop and restore hooks VolumeController calls around speech.
 */
package app.volume;

public interface Ducker {
    void start();
    void stop();
    void restore();
}
