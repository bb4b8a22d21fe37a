package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 訪問データのインターフェース
 */
public class VisitDataIf  extends DataInterface {
}
