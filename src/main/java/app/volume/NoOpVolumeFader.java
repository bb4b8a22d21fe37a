/*
 * VolumeFader doing nothing; VolumeController uses it for streams.
 */
package app.volume;

public class NoOpVolumeFader implements VolumeFader {
    @Override
    public void restore() {

    }

    @Override
    public void fadeOut() {

    }
}
