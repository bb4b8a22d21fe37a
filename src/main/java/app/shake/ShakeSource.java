package app.shake;

/**
 * A shake detector that ShakeCatcher switches on and off; it reports shakes to its ShakeListener.
 */
public interface ShakeSource {
    void start();

    void stop();
}
