package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * ソフト起動時間データのインターフェースクラス
 */
public final class ElapsedTimeDataIf extends DataInterface {
}
