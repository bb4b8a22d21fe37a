package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 占い情報データのインターフェース
 */
public final class FortuneDataIf extends DataInterface {
}
