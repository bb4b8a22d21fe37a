/*
 * Exposes the ordinal of DayType.WEEKDAY as an int, so the value changes if the enum's constants
 * are reordered.
 */
package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

import jp.co.welrirel.android.environment.db.data.DayType;

/**
 * 曜日種別データのインターフェース
 */
public class DayTypeDataIf extends DataInterface {
    public static final int WEEKDAY = DayType.WEEKDAY.ordinal();
}
