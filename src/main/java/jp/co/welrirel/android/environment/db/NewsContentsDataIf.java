package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * ニュータイトル情報データのインターフェース
 */
public final class NewsContentsDataIf extends DataInterface {
}
