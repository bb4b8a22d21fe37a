/*
 * Maps each of the twelve zodiac sign names to its date-range text, which is shown next to a sign.
 * getTermPeriod returns null for any name not in the table, including null.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.fortunetelling;

import java.util.HashMap;

public class FortuneTellingTermConverter {
    private static final HashMap termsByConstellation = new HashMap<String, String>() {
        {
            put("牡羊座", "3/21 ～ 4/19");
            put("山羊座", "12/22 ～ 1/19");
            put("水瓶座", "1/20 ～ 2/18");
            put("魚座", "2/19 ～ 3/20");
            put("牡牛座", "4/20 ～ 5/20");
            put("双子座", "5/21 ～ 6/21");
            put("蟹座", "6/22 ～ 7/22");
            put("獅子座", "7/23 ～ 8/22");
            put("乙女座", "8/23 ～ 9/22");
            put("天秤座", "9/23 ～ 10/23");
            put("蠍座", "10/24 ～ 11/21");
            put("射手座", "11/22 ～ 12/21");
        }
    };
    public static String getTermPeriod(String constellationName) {
         return (String) termsByConstellation.get(constellationName);
    }
}
