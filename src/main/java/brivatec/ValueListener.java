package brivatec;

/**
 * Told the new value, such as the app's new on/off state, each time it changes.
 */
public interface ValueListener {
    void onValueChanged(int value);
}
