/*
 * Gives wizard pages access to the host's WizardControls.
 */
package app.setup;

public interface WizardHost {

    WizardControls getControls();
}
