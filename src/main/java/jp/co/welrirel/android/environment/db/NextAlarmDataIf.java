package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 次回アラームデータのインターフェース
 */
public class NextAlarmDataIf  extends DataInterface {
}
