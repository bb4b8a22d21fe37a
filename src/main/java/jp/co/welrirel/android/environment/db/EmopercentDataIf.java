package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * キャラクタ親密度のインターフェースクラス
 */
public final class EmopercentDataIf extends DataInterface {
}
