/*
 * Fans each configuration change out to registered listeners, then hands it to the base class and
 * keeps it for getConfiguration. Registration and dispatch all lock on the instance, so other
 * threads cannot add or remove listeners while a dispatch is running.
 */
package app.config;

import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

import app.base.ConfigurationBase;

public abstract class ConfigurationDispatcher extends ConfigurationBase {
  private List listeners = new ArrayList();
  private Configuration configuration = null;

  public Configuration getConfiguration() {
    return configuration;
  }

  public synchronized void addListener(ConfigurationListener listener) {
    // Duplicate registrations are ignored, so each listener hears a change once.
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  public synchronized void removeListener(ConfigurationListener listener) {
    listeners.remove(listener);
  }

  @Override
  public void onConfigurationChanged(final Configuration configuration) {
    synchronized (this) {
      for (final Object listener : listeners) {
        ((ConfigurationListener) listener).onConfigurationChanged(configuration);
      }
    }
    super.onConfigurationChanged(configuration);
    // Stored last, so inside a listener callback getConfiguration still returns the previous
    // value, or null before the first change.
    this.configuration = configuration;
  }
}
