/*
 * EnvListener callback with one no-argument selection notification.
 */
package app.environment.listener;

public interface SelectionListener extends EnvListener {
    public void onSelected();
}
