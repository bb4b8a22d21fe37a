package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 滞留データのインターフェース
 */
public class StayingCountDataIf extends DataInterface {
}
