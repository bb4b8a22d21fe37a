package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 売場待受データのインターフェースクラス
 */
public final class OfflineDataDataIf extends DataInterface {
}
