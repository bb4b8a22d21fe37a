/*
 * Decides whether a recognized Japanese utterance is a command for a supported device, and
 * rewrites utterances into canonical command text. normalizeCommand returns a pair of strings:
 * either a fixed reply pair, or the input after substring replacements. matchesDeviceCommand finds
 * a device keyword and tests the text after it against that device's regex lists. Both methods
 * read only the static lists below, which are never modified here, so calls share no changing
 * state. Matching does not normalize its input first, which is why the pattern lists still accept
 * variants such as 音 and 過失.
 */
package app.speech2;

import app.device.VoiceUtility;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Holds only static members and is used through its static methods.
 */
public abstract class VoiceCommandMatcher {
    /**
     * List order decides which keyword matchesDeviceCommand acts on. For エアコンのレシピ the
     * air-conditioner branch runs, gets the remainder のレシピ, matches no pattern and returns false,
     * even though レシピ also appears.
     */
    private final static List<String> deviceKeywords = new ArrayList<>(Arrays.asList(
            "エアコン",
            "空気清浄機",
            "空気清浄器",
            "レシピ",
            "メニュー",
            "ごはん",
            "ご飯"
    ));
    
    /**
     * Each pattern is matched against the whole text after the device keyword, so it must cover
     * that remainder exactly. The ?+ quantifiers are possessive and never give back text they
     * consumed.
     */
    private final static List<String> generalStartPatterns = new ArrayList<>(Arrays.asList(
            "を?+つけて(ください)?+",
            "を?+(オン|ON|ＯＮ|音)(に)?+(してください|して)?+",
            "を?+動かして(ください)?+",
            "を?+運転(してください|して)?+",
            "を?+スター(ト|と)(してください|して)?+",
            "を?+自動運転(に)?+(してください|して)?+",
            "を?+(自動|児童)(オン|ON|ＯＮ|音)(に)?+(してください|して)?+",
            "を?+自動に(して|してください)",
            "(自動|児童)"
    ));
    
    private final static List<String> heatingPatterns = new ArrayList<>(Arrays.asList(
            "(の|で)?+暖房(を)?+(つけて|つけてください)?+",
            "(の|で|を)?+暖房(を|で)?+(オン|ON|ＯＮ|音)(に)?+(して|してください)?+",
            "(の|で|を)?+暖房運転(に)?+(して|してください)?+",
            "(の|で)?+暖房(を)?+お願い(します)?+",
            "を?+暖房で動かして(ください)?+"
    ));
    
    private final static List<String> coolingPatterns = new ArrayList<>(Arrays.asList(
            "(の|で)?+冷房(を)?+(つけて|つけてください)?+",
            "(の|で|を)?+冷房(を|で)?+(オン|ON|ＯＮ|音)(に)?+(して|してください)?+",
            "(の|で|を)?+冷房運転(に)?+(して|してください)?+",
            "(の|で)?+冷房(を)?+お願い(します)?+",
            "を?+冷房で動かして(ください)?+"
    ));
    
    private final static List<String> dehumidifyPatterns = new ArrayList<>(Arrays.asList(
            "(の|で|を)?+除湿(を|に)?+(して|してください)?+",
            "で?+湿気(を)?+(とって|取って)(ください)?+",
            "(の|で|を)?+除湿(を|で)?+(オン|ON|ＯＮ|音)(に)?+(して|してください)?+",
            "(の|で|を)?+除湿運転(に)?+(して|してください)?+",
            "(の|で)?+除湿(を)?+お願い(します)?+",
            "を?+除湿で動かして(ください)?+",
            "で?+湿度(を)?+下げて(ください)?+"
    ));
    
    private final static List<String> plasmaclusterPatterns = new ArrayList<>(Arrays.asList(
            "(の|で)?+プラズマクラスター(を)?+(つけて|つけてください)?+",
            "(の|で|を)?+プラズマクラスター(で|を)?+(オン|イオン|ON|ＯＮ|音)(に)?+(して|してください)?+",
            "(の|で|を)?+プラズマクラスター(で|を)?+運転(して|してください)?+",
            "を?+プラズマクラスターで動かして(ください)?+",
            "(の|で|を)?+送風(に)?+(して|してください)?+",
            "(の|で|を)?+送風(を|で)?+動かして(ください)?+",
            "(の|で|を)?+送風運転(に)?+(して|してください)?+",
            "(の|で|を)?+送風運転(を|で)?+(オン|ON|ＯＮ|音)(に)?+(して|してください)?+"
    ));
    
    /**
     * Reachable only through acCommandSetsWithDelivery, which is chosen when the region code is
     * NC.
     */
    private final static List<String> deliveryPatterns = new ArrayList<>(Arrays.asList(
            "(の|で|を)?+送付(に)?+(して|してください)?+",
            "(の|で|を)?+送付(を|で)?+動かして(ください)?+",
            "(の|で|を)?+送付運転(に)?+(して|してください)?+",
            "(の|で|を)?+送付運転(を|で)?+(オン|ON|ＯＮ|音)(に)?+(して|してください)?+"
    ));
    
    private final static List<String> stopPatterns = new ArrayList<>(Arrays.asList(
            "を?+消して(ください)?+",
            "を?+停止(に)?+(して|してください)?+",
            "を?+(オフ|OFF|ＯＦＦ)(に)?+(して|してください)?+",
            "を?+止めて(ください)?+",
            "を?+ストップ(して|してください)?+",
            "は?+もういい"
    ));
    
    private final static List<String> statusQueryPatterns = new ArrayList<>(Arrays.asList(
            "は?+(今)?+(何|なん)(の運転|の運転してる|してる)",
            "の?+(今の)?+状態(を)?+教えて(ください)?+",
            "の?+(今の)?+状態は",
            "の?+(今の)?+運転状況は",
            "の?+(今の)?+運転状況(を)?+教えて(ください)?+",
            "の?+(今の)?+設定(を)?+教えて(ください)?+",
            "の?+(今の)?+設定は"
    ));
    
    /**
     * (さ|下) accepts the kana or kanji spelling of the same verb; the raise list mirrors this with
     * (あ|上).
     */
    private final static List<String> lowerTemperaturePatterns = new ArrayList<>(Arrays.asList(
            "の?+温度(を)?+(さ|下)げて(ください)?+"
    ));
    
    private final static List<String> raiseTemperaturePatterns = new ArrayList<>(Arrays.asList(
            "の?+温度(を)?+(あ|上)げて(ください)?+"
    ));
    
    private final static List<String> humidifyPatterns = new ArrayList<>(Arrays.asList(
            "(の|で)?+(加湿|過失)(を)?+つけて(ください)?+",
            "(の|で|を)?+(加湿|過失)(運転)?+(を|で)?+(オン|ON|ＯＮ|音)(に)?+(して|してください)?+",
            "か室温(に)?+(して|してください)?+",
            "(を|の|で)?+(加湿|過失)(運転)?+(に)?+(して|してください)?+"
    ));
    
    /**
     * Listed before humidifyPatterns in purifierCommandSets, but the order does not change the
     * result, since any match returns true.
     */
    private final static List<String> humidifyStopPatterns = new ArrayList<>(Arrays.asList(
            "(の|で)?+(加湿|過失)(運転)?+(を)?+消して(ください)?+",
            "(の|で)?+貸付(して|してください)?+",
            "(の|で)?+かしつけ(して|してください)?+",
            "(の|で)?+(加湿|過失)(運転)?+(を)?+やめて(ください)?+",
            "(の|で|を)?+(加湿|過失)(運転)?+(を)?+(オフ|OFF|ＯＦＦ)(に)?+(して|してください)?+"
    ));
    
    /**
     * Used only for the food keywords. The bare は accepts remainders such as in レシピは, and (.*?)
     * lets anything follow 教えて or the question word.
     */
    private final static List<String> questionPatterns = new ArrayList<>(Arrays.asList(
            "を?+教えて(.*?)",
            "は",
            "は?+(何|どう|なん)(.*?)"
    ));
    
    /**
     * Used in two ways: as regexes in matchesDeviceCommand, and as plain substrings in
     * normalizeCommand, where they turn the text into an on command.
     */
    private final static List<String> setModePatterns = new ArrayList<>(Arrays.asList(
            "をにして",
            "をして"
    ));
    
    /**
     * Like setModePatterns, also used as substrings in normalizeCommand, where they turn the text
     * into an off command.
     */
    private final static List<String> levelPatterns = new ArrayList<>(Arrays.asList(
            "を付して",
            "も多い",
            "もいい",
            "モイ",
            "モーイ"
    ));
    
    /**
     * Any pattern in any list returning a match is enough, so list order affects only which
     * pattern is tried first.
     */
    private final static List<List<String>> acCommandSets = new ArrayList<>(Arrays.asList(
            generalStartPatterns,
            heatingPatterns,
            coolingPatterns,
            dehumidifyPatterns,
            plasmaclusterPatterns,
            stopPatterns,
            statusQueryPatterns,
            lowerTemperaturePatterns,
            raiseTemperaturePatterns,
            setModePatterns,
            levelPatterns
    ));
    
    /**
     * Same lists as acCommandSets plus deliveryPatterns.
     */
    private final static List<List<String>> acCommandSetsWithDelivery = new ArrayList<>(Arrays.asList(
            generalStartPatterns,
            heatingPatterns,
            coolingPatterns,
            dehumidifyPatterns,
            plasmaclusterPatterns,
            stopPatterns,
            statusQueryPatterns,
            lowerTemperaturePatterns,
            raiseTemperaturePatterns,
            setModePatterns,
            levelPatterns,
            deliveryPatterns
    ));
    
    private final static List<List<String>> purifierCommandSets = new ArrayList<>(Arrays.asList(
            generalStartPatterns,
            stopPatterns,
            statusQueryPatterns,
            humidifyStopPatterns,
            humidifyPatterns,
            setModePatterns,
            levelPatterns
    ));
    
    /**
     * Compared with equals against the whole input, so オッケだよ is not caught.
     */
    private final static List<String> okayWords = new ArrayList<>(Arrays.asList(
            "オッケ",
            "ホッケ",
            "桶",
            "ホッケー"
    ));
    
    private final static List<String> ambiguousWords = new ArrayList<>(Arrays.asList(
            "脳",
            "梨"
    ));
    
    /**
     * Both arguments must be non-null, because contains and replace are called on them. result[0]
     * is display text. result[1] is actualInput, or a katakana form when a fixed reply is
     * returned. The checks run in order and the first that applies returns.
     */
    public static String[] normalizeCommand(String input, String actualInput) {
        String[] result = new String[2];
        
        // Runs on the raw input before every other rule, so any food keyword wins even inside a
        // longer sentence.
        if (input.contains("レシピ") || input.contains("メニュー") ||
                input.contains("ごはん") || input.contains("ご飯")) {
            result[0] = "ヘルシオ献立相談";
            result[1] = "ヘルシオコンダテソウダン";
            return result;
        }
        
        for (String word : okayWords) {
            if (input.equals(word)) {
                result[0] = "オッケー";
                result[1] = "オッケー";
                return result;
            }
        }
        
        for (String word : ambiguousWords) {
            if (input.equals(word)) {
                result[0] = "違うよ";
                result[1] = "チガウヨ";
                return result;
            }
        }
        
        // Checked before the replacements. Unlike the replacements, it needs エアコン as well and
        // returns a fixed pair.
        if (input.contains("送付") && input.contains("エアコン")) {
            result[0] = "エアコン送風";
            result[1] = "エアコンソウフウ";
            return result;
        }
        
        // Replace common misrecognitions with the intended words
        input = input.replace("過失","加湿");
        input = input.replace("か室温","加湿オン");
        input = input.replace("貸付","加湿消");
        input = input.replace("難度","納戸");
        // After this, the later contains("空気清浄機") checks cover both spellings.
        input = input.replace("空気清浄器","空気清浄機");
        input = input.replace("暖房音","暖房オン");
        input = input.replace("冷房音","冷房オン");
        input = input.replace("除湿音","除湿オン");
        input = input.replace("運転音","運転オン");
        input = input.replace("プラズマクラスター音","プラズマクラスターオン");
        input = input.replace("プラズマクラスターイオン","プラズマクラスターオン");
        // The only replacement applied to actualInput; all the others change result[0] alone.
        actualInput = actualInput.replace("プラズマクラスターイオン","プラズマクラスターオン");
        
        input = input.replace("スターと","スタート");
        input = input.replace("何度","納戸");
        input = input.replace("か自室","家事室");
        input = input.replace("かしつけ","加湿消");
        // Set before the loops, so an early return with no device word still yields the normalized
        // text.
        result[0] = input;
        result[1] = actualInput;
        
        // Example: 空気清浄機をにして contains をにして and becomes 空気清浄機オンして. This loop runs before the level
        // loop, so エアコンをにしてもいい becomes an on command.
        for (String word : setModePatterns) {
            if (input.contains(word)) {
                if (input.contains("エアコン")) {
                    result[0] = "エアコンオンして";
                    result[1] = "エアコンオンシテ";
                } else if (input.contains("空気清浄機")) {
                    result[0] = "空気清浄機オンして";
                    result[1] = "クウキセイジョウキオンシテ";
                }
                return result;
            }
        }
        
        // Example: エアコンもいい contains もいい and becomes エアコンオフして.
        for (String word : levelPatterns) {
            if (input.contains(word)) {
                if (input.contains("エアコン")) {
                    result[0] = "エアコンオフして";
                    result[1] = "エアコンオフシテ";
                } else if (input.contains("空気清浄機")) {
                    result[0] = "空気清浄機オフして";
                    result[1] = "クウキセイジョウキオフシテ";
                }
                return result;
            }
        }
        
        result[0] = input;
        result[1] = actualInput;
        return result;
    }
    
    /**
     * A null context skips the region lookup, so the delivery patterns are never tried.
     */
    public static boolean isDeviceCommand(String input) {
        return matchesDeviceCommand(input, null);
    }

    // Only the first device keyword contained in the input is examined
    public static boolean matchesDeviceCommand(String input, Context context) {
        String keySubstr;
        String restStr;

        for (String keyword : deviceKeywords) {
            if (input.contains(keyword)) {
                // Uses the first occurrence and drops everything before it. Example: ねえエアコンつけて
                // leaves つけて, which matches the first general start pattern.
                int keywordIndex = input.indexOf(keyword);
                keySubstr = keyword;
                restStr = input.substring(keywordIndex + keySubstr.length());

                switch (keySubstr) {
                    case "エアコン":
                        List<List<String>> commandSets;
                        // Only a non-null context whose region code equals NC gets the list with
                        // delivery patterns.
                        if (context == null || !"NC".equals(VoiceUtility.getRegionCode(context))) {
                            commandSets = acCommandSets;
                        } else {
                            commandSets = acCommandSetsWithDelivery;
                        } 
                        for (List<String> patternList : commandSets) {
                            for (String pattern : patternList) {
                                // The pattern is compiled on every test, and matches() needs the
                                // whole remainder. Example: エアコンを暖房でオンにして leaves を暖房でオンにして, which
                                // fits the second heating pattern through を, 暖房, で, オン, に and して.
                                if (Pattern.compile(pattern).matcher(restStr).matches()) {
                                    return true;
                                }
                            }
                        }
                        // Returning here means a later keyword in the list is never tried, even if
                        // the input contains one.
                        return false;
                    // Both spellings need a case here, because this method does not apply
                    // normalizeCommand's 器 to 機 replacement.
                    case "空気清浄器":
                    case "空気清浄機":
                        for (List<String> patternList : purifierCommandSets) {
                            for (String pattern : patternList) {
                                if (Pattern.compile(pattern).matcher(restStr).matches()) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    case "ごはん":
                    case "ご飯":
                    case "レシピ":
                    case "メニュー":
                        // Example: レシピを教えて leaves を教えて, which fits the first question pattern.
                        for (String pattern : questionPatterns) {
                            if (Pattern.compile(pattern).matcher(restStr).matches()) {
                                return true;
                            }
                        }
                        return false;
                }
            }
        }
        // Reached only when the input contains no keyword, since every keyword has a case that
        // returns.
        return false;
    }
}
