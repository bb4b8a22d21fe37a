/*
 * Maps a date to one of the 24 solar terms or to a seasonal day such as 節分 or 土用, and returns null
 * on any other day. getSolarTerm splits the time with the default Calendar and works out the day
 * of month of each term from a pair of coefficients. Month-specific rules for seasonal days can
 * then overwrite that result. getCurrentSolarTerm applies this to the current time, unless a debug
 * term has been stored with setDebugSolarTerm; that static term is shared by every caller and is
 * returned unchanged until it is cleared.
 */
package jp.co.welrirel.android.environment.db.contact;

import android.util.SparseArray;

import java.util.Calendar;

/**
 * <p>24節気クラス</p>
 * <p>節気テーブル独自計算式</p>
 */
public class SolarTermTable {

    //24節気配列
    private static final SparseArray<SolarTerm> SolarTermArray = new SparseArray<SolarTerm>() {
        {
            // Keys month*2 and month*2+1 are the two terms of a zero-based Calendar month; for
            // example, January (0) gives keys 0 and 1, which are 小寒 and 大寒, and getSolarTerm
            // depends on this order.
            put(0, new SolarTerm("小寒","しょうかん"));
            put(1, new SolarTerm("大寒","だいかん"));
            put(2, new SolarTerm("立春","りっしゅん"));
            put(3, new SolarTerm("雨水","うすい"));
            put(4, new SolarTerm("啓蟄","けいちつ"));
            put(5, new SolarTerm("春分","しゅんぶん"));
            put(6, new SolarTerm("清明","せいめい"));
            put(7, new SolarTerm("穀雨","こくう"));
            put(8, new SolarTerm("立夏","りっか"));
            put(9, new SolarTerm("小満","しょうまん"));
            put(10, new SolarTerm("芒種","ぼうしゅ"));
            put(11, new SolarTerm("夏至","げし"));
            put(12, new SolarTerm("小暑","しょうしょ"));
            put(13, new SolarTerm("大暑","たいしょ"));
            put(14, new SolarTerm("立秋","りっしゅう"));
            put(15, new SolarTerm("処暑","しょしょ"));
            put(16, new SolarTerm("白露","はくろ"));
            put(17, new SolarTerm("秋分","しゅうぶん"));
            put(18, new SolarTerm("寒露","かんろ"));
            put(19, new SolarTerm("霜降","そうこう"));
            put(20, new SolarTerm("立冬","りっとう"));
            put(21, new SolarTerm("小雪","しょうせつ"));
            put(22, new SolarTerm("大雪","たいせつ"));
            put(23, new SolarTerm("冬至","とうじ"));
        };
    };
    
    /**
     * Row i belongs to SolarTermArray key i; with y = year - 1900, that term falls on day
     * (int)(row[0] + row[1] * y) - y / 4, so the rows must stay in the same order as the keys.
     */
    private static final float[][] SolarTermCorrections = new float[][] {
        new float[]{6.3811f, .242778f},
        new float[]{21.1046f, .242765f},
        new float[]{4.8693f, .242713f},
        new float[]{19.7062f, .242627f},
        new float[]{6.3968f, .242512f},
        new float[]{21.4471f, .242377f},
        new float[]{5.628f, .242231f},
        new float[]{20.9375f, .242083f},
        new float[]{6.3771f, .241945f},
        new float[]{21.93f, .241825f},
        new float[]{6.5733f, .241731f},
        new float[]{22.2747f, .241669f},
        new float[]{8.0091f, .241642f},
        new float[]{23.7317f, .241654f},
        new float[]{8.4102f, .241703f},
        new float[]{24.0125f, .241786f},
        new float[]{8.5186f, .241898f},
        new float[]{23.8896f, .242032f},
        new float[]{9.1414f, .242179f},
        new float[]{24.2487f, .242328f},
        new float[]{8.2396f, .242469f},
        new float[]{23.1189f, .242592f},
        new float[]{7.9152f, .242689f},
        new float[]{22.6587f, .242752f}
    };
    
    private static SolarTerm debugSolarTerm = null;
    
    
    /**
     * <p>デバッグ用節気を設定する</p>
     * <p>type または name に null が設定された場合はデバッグ用節気をクリアする</p>
     * <p>デバッグ用節気が設定されている場合のみ getCurrentSolarTerm() からデバッグ用節気が返される。</p>
     * @param type 節気名
     * @param name 節気名の読み
     */
    public static void setDebugSolarTerm(String type, String name) {
        // A null in either argument clears the debug term, so a half-filled term is never stored.
        if(type != null && name != null) {
            debugSolarTerm = new SolarTerm(type, name);
        } else {
            debugSolarTerm = null;
        }
    }
    
    
    /**
     * <p>デバッグ用節気定義をクリア</p>
     */
    public static void clearDebugSolarTerm() {
        setDebugSolarTerm(null, null);
    }
    
    /**
     * デバッグ用節気を取得
     * @return デバッグ用節気 / 未定義 (クリア状態)の場合は null を返す
     */
    public static SolarTerm getDebugSolarTerm() {
        return debugSolarTerm;
    }

    /**
     * 現在の節気を取得する。デバッグ用節気が設定されている場合はそれを返す
     * @return  現在の節気エントリ (日付に該当する節気エントリが存在しない場合は null)
     */
    public static SolarTerm getCurrentSolarTerm() {
        SolarTerm dst = SolarTermTable.debugSolarTerm;
        if(dst != null) {
            return dst;
        }
        return getSolarTerm(System.currentTimeMillis());
    }
    

    /** 節気計算 */
    public static SolarTerm getSolarTerm(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        // January and February use the previous year in every formula below, so a date in February
        // 2024 is computed with year 2023.
        if(month < 2) year--;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int day2 = 0;
        int day5 = 0;
        int day10 = 0;
        int day17 = 0;
        int day20 = 0;

        SolarTerm st = null;
        // Worked example for 2024-02-04: month 1 and year 2023 give y = 123; 4.8693 + 0.242713 *
        // 123 = 34.72, which truncates to 34, and 34 - 123 / 4 = 34 - 30 = 4 matches the day, so
        // key 2 (立春) is chosen.
        st = (day == (int)(SolarTermCorrections[month * 2][0] + SolarTermCorrections[month * 2][1] * (float)(year - 1900)) - ((year - 1900) / 4)) ? SolarTermArray.get(month * 2) : st;
        // This check runs after the first, so the second term of the month wins if both formulas
        // give the same day; if neither matches, st stays null.
        st = (day == (int)(SolarTermCorrections[month * 2 + 1][0] + SolarTermCorrections[month * 2 + 1][1] * (float)(year - 1900)) - ((year - 1900) / 4)) ? SolarTermArray.get(month * 2 + 1) : st;

        // These are the anchor days for the seasonal rules, taken from fixed keys with the same
        // year whatever the current month; in the example year 2023, day2 is 4, so February 3
        // becomes 節分.
        day2 = (int)(SolarTermCorrections[2][0] + SolarTermCorrections[2][1] * (float)(year - 1900)) - ((year - 1900) / 4);
        day20 = (int)(SolarTermCorrections[20][0] + SolarTermCorrections[20][1] * (float)(year - 1900)) - ((year - 1900) / 4);
        day5 = (int)(SolarTermCorrections[5][0] + SolarTermCorrections[5][1] * (float)(year - 1900)) - ((year - 1900) / 4);
        day17 = (int)(SolarTermCorrections[17][0] + SolarTermCorrections[17][1] * (float)(year - 1900)) - ((year - 1900) / 4);
        day10 = (int)(SolarTermCorrections[10][0] + SolarTermCorrections[10][1] * (float)(year - 1900)) - ((year - 1900) / 4);

        // A seasonal match replaces any solar term found above and creates a new SolarTerm on each
        // call; November and December have no rule, so only the term lookup applies there.
        switch(month) {
        case Calendar.JANUARY:
            if(day == (day20 + 10)) st = new SolarTerm("冬土用", "ふゆどよう");
            break;
        case Calendar.FEBRUARY:
            if(day == (day2 - 1)) st = new SolarTerm("節分", "せつぶん");
            break;
        case Calendar.MARCH:
            if(day == (day5 - 3)) st = new SolarTerm("春の彼岸", "はるのひがん");
            break;
        case Calendar.APRIL:
            if(day == (day17 - 6)) st = new SolarTerm("春土用", "はるどよう");
            break;
        case Calendar.MAY:
            if(day == (day17 - 21)) st = new SolarTerm("八十八夜", "はちじゅうはちや");
            break;
        case Calendar.JUNE:
            if(day == (day17 - 12)) st = new SolarTerm("入梅", "にゅうばい");
            break;
        case Calendar.JULY:
            if(day == (day17 - 21)) st = new SolarTerm("半夏生", "はんげしょう");
            // This is checked after 半夏生, so if both offsets fall on the same day, 夏土用 is returned.
            if(day == (day10 + 14)) st = new SolarTerm("夏土用", "なつどよう");
            break;
        case Calendar.AUGUST:
            // 二百十日 is tested in August only when the year is divisible by 4, and in September only
            // otherwise.
            if((year % 4) == 0) {
                if(day == (day17 + 9)) st = new SolarTerm("二百十日", "にひゃくとおか");
            }
            break;
        case Calendar.SEPTEMBER:
            if((year % 4) != 0) {
                if(day == (day17 - 22)) st = new SolarTerm("二百十日", "にひゃくとおか");
            }
            // This is checked after 二百十日, so 秋の彼岸 wins if both land on the same day.
            if(day == (day17 - 3)) st = new SolarTerm("秋の彼岸", "あきのひがん");
            break;
        case Calendar.OCTOBER:
            if(day == (day20 + 13)) st = new SolarTerm("秋土用", "あきどよう");
            break;
        case Calendar.NOVEMBER:
            break;
        case Calendar.DECEMBER:
            break;
        }

        // The result is null when neither a solar term nor a seasonal rule matched the date.
        return st;
    }
}
