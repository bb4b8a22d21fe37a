/*
 * Back and next controls of a setup wizard: labels, enabled state and back-request handling.
 */
package app.setup;

public interface WizardControls {

    boolean onBackRequested(boolean requestedBySystem);

    void setTextBack(String text);
    void setTextNext(String text);

    void setEnableBack(boolean enable);
    void setEnableNext(boolean enable);
}
