/*
 * EnvListener callback for a Bundle under a string name; EnvironmentListenerManager calls it with
 * the event name and a Bundle copy.
 */
package app.environment.listener;

import android.os.Bundle;

public interface NamedBundleListener extends EnvListener {
    /**
     * データ受信
     */
    void onNamedBundle(String name, Bundle message);
}
