package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * バッテリー状態のアクセスデータインターフェース
 */
public final class BatteryDataIf extends DataInterface {
}
