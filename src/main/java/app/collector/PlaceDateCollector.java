/*
 * Derives two conversation helpers from word lists passed in opts. One is a place name found by a
 * regular expression built from city and prefecture names; the other is a day offset looked up in
 * a small word table. Both read their lists through parseList on opts strings. PlaceString takes
 * the first list entry that matches. RelativeDate scans every entry of the current list, followed
 * by an optional previous list. Both requests write a value even when nothing matches: "" for the
 * place and 0 for the day.
 */
package app.collector;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 会話から場所や相対日付の補助データを収集
 *
 */
class PlaceDateCollector extends AbstractDataCollector {
    /**
     * Maps exact words to day offsets 0, 1 or 2. The key "null" is the literal four-letter string,
     * not a null reference, and lookups compare whole words with equals.
     */
    private static final Map DAY_WORDS = new HashMap() {
        {
            final Integer ZERO = Integer.valueOf(0);
            put("null", ZERO);
            put("今日", ZERO);

            final Integer ONE = Integer.valueOf(1);
            put("明日", ONE);
            put("下", ONE);
            put("したの", ONE);

            put("明後日", Integer.valueOf(2));
        }
    };

    private static final List CityNames = Arrays.asList(
            "札幌", "仙台", "横浜", "川崎", "相模原", "浜松", "名古屋",
            "堺", "神戸", "北九州");
    private static final List RegionNames = Arrays.asList(
            "北海道", "東京", "京都", "大阪", "青森", "岩手", "宮城", "秋田", "山形",
            "福島", "茨城", "栃木", "群馬", "埼玉", "千葉", "神奈川", "新潟", "富山",
            "石川", "福井", "山梨", "長野", "岐阜", "静岡", "愛知", "三重", "滋賀",
            "兵庫", "奈良", "和歌山", "鳥取", "島根", "岡山", "広島", "山口", "徳島",
            "香川", "愛媛", "高知", "福岡", "佐賀", "長崎", "熊本", "大分", "宮崎",
            "鹿児島", "沖縄");
    /**
     * A single capturing group alternating every city name, then every region name. find returns
     * the leftmost match in an entry, and at one position the city names are tried first, so for
     * "明日の横浜" group 1 is "横浜".
     */
    private static final Pattern PLACE_PATTERN = Pattern.compile("("
            + join("|", CityNames) + "|"
            + join("|", RegionNames) + ")");

    PlaceDateCollector() {
        addVariable(ValueType.Number, "RelativeDate");
        addVariable(ValueType.String, "PlaceString");
    }

    /**
     * Puts separator only between tokens, using each token's toString, so an empty iterable gives
     * "". It runs at class load to build PLACE_PATTERN.
     */
    public static String join(CharSequence separator, Iterable tokens) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object token : tokens) {
            if (first) {
                first = false;
            } else {
                sb.append(separator);
            }
            sb.append(token);
        }
        return sb.toString();
    }

    /*
     * (1)会話中に場所情報があれば取り出す(リストの先頭から最初に一致したもの)
     * (2)RelativeDate用データリストから相対日数を決める
     */

    private void matchPlace(final String[] opts) {
        // Stays "" when opts is empty or no entry matches, so PlaceString is never null.
        String placeString = "";
        final List list;
        if (opts.length >= 1) {
            list = parseList(opts[0]);
            // Entries are tried in list order, and the loop stops at the first entry containing
            // any name, so later entries are ignored even if they hold another place.
            for (int i = 0; i < list.size(); i++) {
                final Matcher matcher = PLACE_PATTERN.matcher((String) list.get(i));
                if (matcher.find()) {
                    placeString = matcher.group(1);
                    break;
                }
            }
        }
        putString("PlaceString", placeString, opts);
    }

    private void calculateRelativeDay(final String[] opts) {
        // Defaults to 0 when no word is recognized or opts is empty.
        int day = 0;
        if (opts.length >= 1) {
            // 最初に本会話からのRelative Dateを探す
            List list = parseList(opts[0]);
            // もし前会話からデータが渡されていればそれも含めて決める
            String preList = (opts.length >= 2) ? opts[1] : null;
            if (preList != null) {
                // Previous-conversation words are appended after the current ones, so they are
                // scanned last.
                list.addAll(parseList(preList));
            }

            // Every entry is checked, and each recognized word overwrites day, so the last
            // recognized word wins. With current {"明日"} and previous {"今日"} the result is 0. The
            // break only leaves the inner map scan.
            for (int i = 0; i < list.size(); i++) {
                final String string = (String) list.get(i);
                for (final Map.Entry entry : (Set<Map.Entry>) DAY_WORDS.entrySet()) {
                    if (string.equals(entry.getKey())) {
                        day = ((Integer) entry.getValue()).intValue();
                        break;
                    }
                }
            }
        }
        putNumber("RelativeDate", (float) day, opts);
    }

    @Override
    void loadVariable(final String pluginId, final String... opts) {
        // A null pluginId is ignored without writing any value.
        if (pluginId == null) {
            return;
        }
        if (pluginId.equals("RelativeDate")) {
            calculateRelativeDay(opts);
        } else if (pluginId.equals("PlaceString")) {
            matchPlace(opts);
        }
    }
}
