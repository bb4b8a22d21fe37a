package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * セルフチェックデータのインターフェースクラス
 */
public final class SelfCheckDataIf extends DataInterface {
}
