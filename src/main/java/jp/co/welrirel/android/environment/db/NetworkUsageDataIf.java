package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * ネットワーク通信量のアクセスデータインターフェース
 */
public final class NetworkUsageDataIf extends DataInterface {
}
