package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * ユーザ興味状態のインターフェースクラス
 */
public final class InterestsDataIf extends DataInterface {
}
