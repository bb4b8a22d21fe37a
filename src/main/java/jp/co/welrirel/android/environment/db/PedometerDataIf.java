package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 歩数のインターフェースクラス
 */
public final class PedometerDataIf  extends DataInterface {
}
