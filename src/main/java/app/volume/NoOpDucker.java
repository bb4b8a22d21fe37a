/*
 * Ducker doing nothing, chosen when capability level is not 3.
 */
package app.volume;

public class NoOpDucker implements Ducker {
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void restore() {

    }
}
