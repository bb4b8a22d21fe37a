/*
 * EnvListener callback that receives network usage as a single NetworkUsageData argument.
 */
package app.environment.listener;

import jp.co.welrirel.android.environment.db.data.NetworkUsageData;

public interface NetworkUsageListener extends EnvListener {
    /**
     * ネットワーク使用量受信
     * @param data NetworkUsageData
     */
    void onNetworkUsage(NetworkUsageData data);
}
