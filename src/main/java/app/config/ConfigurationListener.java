/*
 * Callback contract receiving each new Configuration from a dispatcher.
 */
package app.config;

import android.content.res.Configuration;

public interface ConfigurationListener {
  void onConfigurationChanged(
      Configuration configuration
  );
}
