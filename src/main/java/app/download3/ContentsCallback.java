package app.download3;

/**
 * Told once when a content download job has finished, with whether it succeeded.
 */
public interface ContentsCallback {
    void onComplete(boolean success);
}
