package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 環境情報データのインターフェース
 *
 */
public class DailyAreaDataIf extends DataInterface {
}
