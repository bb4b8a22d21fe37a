package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 稼働時間データのインターフェース
 */
public class OperatingTimeDataIf extends DataInterface {
    
}
