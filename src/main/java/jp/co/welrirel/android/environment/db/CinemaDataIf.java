package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 映画館データのインターフェース
 */

public class CinemaDataIf extends DataInterface {
}
