package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 初回起動時間データのインターフェースクラス
 */
public final class InitialBootTimeDataIf extends DataInterface {
}
