/*
 * A place-name data interface that holds a tag set to its own simple class name.
 */
package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 地名データのインターフェース
 */
public class PlaceNameDataIf extends DataInterface {
    private final String tag = PlaceNameDataIf.class.getSimpleName();
    
}
