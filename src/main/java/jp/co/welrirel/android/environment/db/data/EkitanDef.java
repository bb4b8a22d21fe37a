/*
 * Shared string constants: two status codes and key names for from, to and four via points.
 * KEY_VIAS is a fixed-size list from Arrays.asList.
 */
package jp.co.welrirel.android.environment.db.data;

import java.util.Arrays;
import java.util.List;

public class EkitanDef {

    public static final String ST_OK = "0";
    public static final String ST_SEVER_ERR = "200";

    public static final String KEY_FROM = "from";
    public static final String KEY_TO = "to";
    public static final List<String> KEY_VIAS = Arrays.asList("via1","via2","via3","via4");
}
