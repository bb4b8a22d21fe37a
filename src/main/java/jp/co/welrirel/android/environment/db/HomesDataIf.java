package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 自宅データのインターフェース
 */
public class HomesDataIf extends DataInterface {
}
