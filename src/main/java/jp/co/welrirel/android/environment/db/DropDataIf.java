package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 落下データのインターフェースクラス
 */
public final class DropDataIf extends DataInterface {
}
