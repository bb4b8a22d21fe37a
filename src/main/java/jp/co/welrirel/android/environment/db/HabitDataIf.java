package jp.co.welrirel.android.environment.db;

import dataif.DataInterface;

/**
 * 行動傾向データのインターフェース
 */
public class HabitDataIf extends DataInterface {
    
    

}
