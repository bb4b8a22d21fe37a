/*
 * EnvListener callback that receives a data payload as an Android Bundle.
 */
package app.environment.listener;

import android.os.Bundle;

public interface BundleListener extends EnvListener {
    /**
     * データ受信
     */
    void onBundleReceived(Bundle bundle);
}
