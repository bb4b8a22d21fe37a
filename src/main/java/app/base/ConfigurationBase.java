package app.base;

import android.app.Application;

/**
 * The application base that ConfigurationDispatcher extends: the process-wide Application whose
 * configuration changes it hands on to its listeners.
 */
public abstract class ConfigurationBase extends Application {
}
