/*
 * EnvListener callback that receives a message as an Android Bundle.
 */
package app.environment.listener;

import android.os.Bundle;

public interface DataListener extends EnvListener {
    /**
     * データ受信
     */
    void onDataReceived(Bundle message);
}
