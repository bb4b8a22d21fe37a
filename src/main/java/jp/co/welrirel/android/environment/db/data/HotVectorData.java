/*
 * Mutable holder with public fields and no constructor logic. Until assigned, the date and lists
 * are null and the ints are zero.
 */
package jp.co.welrirel.android.environment.db.data;

import java.util.Date;
import java.util.List;

public class HotVectorData {
    /** Vector ID. */
    public int id;
    /** 最終更新日時. */
    public Date modifyDate;
    /** カウント. */
    public int count;
    /** Vector. */
    public List<Float> vector;
    /** GUIDリスト. */
    public List<String> guidList;
}
