/*
 * Callback with one no-argument method, invoked when some work completes.
 */
package app.deck;

public interface CompletionListener {
    void onComplete();
}
