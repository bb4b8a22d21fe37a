/*
 * EnvListener callback that receives a Bundle message together with an integer index.
 */
package app.environment.listener;

import android.os.Bundle;

public interface IndexedBundleListener extends EnvListener {
    /**
     * データ受信
     */
    void onIndexedBundle(int index, Bundle message);
}
