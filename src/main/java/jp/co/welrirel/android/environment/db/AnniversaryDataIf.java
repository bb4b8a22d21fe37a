package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 記念日データのインターフェースクラス
 */
public final class AnniversaryDataIf extends DataInterface {
}
