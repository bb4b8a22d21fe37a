/*
 * Static helpers for voice memos: they check whether speech input can be used on this device, read
 * emo-memo settings and consent, and turn recognized speech into flags and second counts on a
 * MemoData. parseSpeechCommand and parseWeightCommand only add to the MemoData passed in, and
 * sendEmoMemoEvent pushes the current emo-memo settings to a LorroDorManager as an event bundle.
 */
package app.memo;

import app.device.VoiceUtility;

import app.device2.LorroDorManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.consent.ConsentPreferenceManager;

import jp.co.welrirel.android.systemwrapper.EditionUtility;
import jp.co.welrirel.android.systemwrapper.SystemServiceManager;

public abstract class VoiceCommandParser {
    public static boolean isSpeechAvailable(Context context) {
        // True when isSpeechSupported passes or, failing that, when
        // EditionUtility.isNextLiteEdition returns true.
        return isSpeechSupported(context) || EditionUtility.isNextLiteEdition(context);
    }

    public static boolean isSpeechSupported(Context context) {
        List<String> str;

        // Devices whose Build.DEVICE equals one of these two names are excluded even when the
        // edition and library checks pass.
        str = Arrays.asList("SH-03G", "SHV32");

        return EditionUtility.isStandardEdition(context) &&
                SystemServiceManager.checkLibraryAvailable(context) &&
                !str.contains(Build.DEVICE);
    }

    // 現在の時の00分以降かつ現在時刻より前ならtrue
    private static boolean isWithinToday(long now) {
        boolean isWithinToday = false;
        // The calendar keeps the current date and hour and zeroes only minutes, seconds and
        // milliseconds; at 14:37 a value from 14:00:00.000 up to just before now gives true, while
        // 13:59 or any future time gives false.
        Calendar todayZerohour = Calendar.getInstance();
        todayZerohour.set(Calendar.MINUTE, 0);
        todayZerohour.set(Calendar.SECOND, 0);
        todayZerohour.set(Calendar.MILLISECOND, 0);

        if (now >= todayZerohour.getTimeInMillis() && now < System.currentTimeMillis()) {
            isWithinToday = true;
        }

        return isWithinToday;
    }
    /**
     * スクリーンON時のエモメモトリガー発動可否
     * 設定が有効かつ同意済みの場合のみ
     */
    public static boolean isEmoMemoScreenOn(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ConsentPreferenceManager consentPreferenceManager = ConsentPreferenceManager.getInstance(context);
        boolean isDsCapabilityAgreed = consentPreferenceManager.isFullyAgreedFor("emomemo");
        // The screen-on setting counts as enabled when it was never stored, but consent for
        // emomemo must still be fully agreed.
        return preferences.getBoolean("preference_emomemo_screen_on", true) && isDsCapabilityAgreed;
    }
    // 文字列を音声ボタン押下時のパターンで解析し、フラグと時間をmemoに設定する
    public static void parseSpeechCommand(Context context, MemoData memo, List<String> keywordList, String result, String timer) {
        boolean isJapanese = "FD".equals(VoiceUtility.getRegionCode(context));

        // A recognized timer word decides the flag on its own and returns before result or
        // keywordList is looked at; any other timer value falls through to the text parsing.
        if (timer != null) {
            if ("アラーム".equals(timer)) {
                memo.addValdeNiaFlag(48);
                return;
            } else if ("タイマー".equals(timer)) {
                memo.addValdeNiaFlag(80);
                return;
            }
        }

        if (result != null) {
            // These checks are independent, so one utterance can add several flags; a result
            // containing アラーム and 起こして adds both 48 and 32.
            if (Pattern.compile("アラーム|目覚まし|めざまし|起こして").matcher(result).find()) {
                memo.addValdeNiaFlag(48);
            }
            if (Pattern.compile("タイマー|はかって|図って|測って|計って").matcher(result).find()) {
                memo.addValdeNiaFlag(80);
            }
            if (Pattern.compile(
                    isJapanese ? (
                            "起こ|起き|おこして|寝る|寝ま|あらも|アラモ|あらん|アラン|あらむ|アラム|あらま|アラマ|アラブ")
                            : (
                            "起こ|起き|おこして|寝る|寝ま")).matcher(result).find()) {
                memo.addValdeNiaFlag(32);
            }
            if (Pattern.compile(
                    isJapanese ? (
                            "カウント|はかれ|図れ|測れ|計れ|大麻|体も|たいも")
                            : (
                            "カウント|はかれ|図れ|測れ|計れ")).matcher(result).find()) {
                memo.addValdeNiaFlag(64);
            }
            boolean hasTeach = Pattern.compile("教え").matcher(result).find();

            // isPm is set by a 午前 or 午後 unit and only affects hour units later in the list;
            // finalHour holds the last bare number so a following 時間 unit can use it.
            boolean isPm = false;
            Integer finalHour = null;
            for (String unit : keywordList) {
                // Checked before the plain hour pattern because a unit such as "3時間" also matches
                // "[0-9]時"; cutting the last two characters gives 3, adding 3 × 3600 = 10800
                // seconds.
                if (Pattern.compile("[0-9]時間").matcher(unit).find()) {
                    memo.addValdeNiaFlag(11);
                    try {
                        memo.addSentCount(Integer.parseInt(unit.substring(0, unit.length() - 2)) * 3600);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (Pattern.compile("[0-9]時").matcher(unit).find() || "正午".equals(unit)) {
                    memo.addValdeNiaFlag(9);
                    // 開始時刻が現在の時の00分以降かつ過去なら、12時間または24時間先へ送る
                    if (isWithinToday(memo.getStartMillis())) {
                        int addHours = 24;
                        try {
                            // Dropping the trailing 時 gives the hour, so "7時" becomes 7, which is
                            // under 13 and moves 12 hours when no 午前 or 午後 came before; "正午" fails
                            // to parse and keeps 24.
                            int hourOfDay = Integer.parseInt(unit.substring(0, unit.length() - 1));
                            if (!isPm && hourOfDay < 13) {
                                addHours = 12;
                            }
                        } catch (NumberFormatException e) {
                            // 数字でない場合は24時間後
                        }
                        Calendar startDate = memo.getStart();
                        startDate.add(Calendar.HOUR_OF_DAY, addHours);
                        memo.setStart(startDate);
                    }
                } else if (Pattern.compile("[0-9]分").matcher(unit).find()) {
                    memo.addValdeNiaFlag(1);
                    try {
                        memo.addSentCount(Integer.parseInt(unit.substring(0, unit.length() - 1)) * 60);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if (Pattern.compile("[0-9]秒").matcher(unit).find()) {
                    memo.addValdeNiaFlag(1);
                    try {
                        memo.addSentCount(Integer.parseInt(unit.substring(0, unit.length() - 1)));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else if ("午前".equals(unit) || "午後".equals(unit)) {
                    isPm = true;
                } else if ("半".equals(unit)) {
                    memo.addSentCount(30 * 60);
                } else if ("後".equals(unit)) {
                    memo.addValdeNiaFlag(2);
                } else if ("時間".equals(unit)) {
                    // A 時間 unit on its own uses the number from the unit just before it, so ["2",
                    // "時間"] adds flag 11 and 7200 seconds; without a preceding number nothing
                    // happens.
                    if (finalHour != null) {
                        memo.addValdeNiaFlag(11);
                        memo.addSentCount(finalHour * 60 * 60);
                    }
                } else {
                    finalHour = null;
                    try {
                        finalHour = Integer.parseInt(unit);
                    } catch (NumberFormatException e) {
                        // 無視
                    }
                }
            }

            // 「いつも」を含む場合
            if (Pattern.compile("いつも").matcher(result).find()) {
                if (hasTeach || memo.hasVoiceFlag(32)) {
                    memo.addValdeNiaFlag(5);
                }
                if (isJapanese) {
                    if (Pattern.compile("いつもならん|いつもならむ|いつもなら無").matcher(result).find()) {
                        memo.addValdeNiaFlag(37);
                    }
                }
            }

            // 「経ったら」「たったら」「後に」
            if (Pattern.compile("経ったら|たったら|後に").matcher(result).find()) {
                memo.addValdeNiaFlag(2);
            }

            // 2桁以上の「時間」指定
            Matcher m = Pattern.compile("\\d{2,}時間").matcher(result);
            if (m.find() && !keywordList.contains(m.group(0))) {
                try {
                    memo.addSentCount(Integer.parseInt(m.group(0).substring(0, m.group(0).length() - 2)) * 60 * 60);
                    memo.addValdeNiaFlag(11);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // 「教えて」または「〜たら教え」の場合
            if ((result.equals("教えて") || Pattern.compile("(経ったら|たったら|なったら|後に)教え").matcher(result).find()) && memo.hasVoiceFlag(1)) {
                if (memo.hasVoiceFlag(8)) {
                    memo.addValdeNiaFlag(32);
                } else {
                    memo.addValdeNiaFlag(64);
                }
            }
        }
    }

    public static void parseWeightCommand(MemoData memo, List<String> keywordList, String voiceText) {
        if (voiceText != null) {
            // A keyword list holding a single empty string adds flag 1; an empty list does not.
            if (keywordList.size() == 1 && keywordList.get(0).equals("")) {
                memo.addWeightMemoFlag(1);
            }
            if (voiceText.contains("体重")) {
                memo.addWeightMemoFlag(2);
            }
            // Flag 4 needs any digit, including kanji numerals, 十, 百 and full-width or ASCII
            // periods.
            Pattern p = Pattern.compile("[〇一二三四五六七八九．十百0-9\\.]+");
            Matcher m = p.matcher(voiceText);
            if (m.find()) {
                memo.addWeightMemoFlag(4);
            }
            // The lookaheads reject キロメートル and キロカロリー, so "体重65.5キロ" stores "65.5" with flags 2, 4
            // and 8, while "5キロメートル" sets no weight; only the first match is used.
            p = Pattern.compile("([0-9\\.]+)((?!キロメートル)(?!キロカロリー)キロ)");
            m = p.matcher(voiceText);
            if (m.find()) {
                memo.setWeightKg(m.group(1));
                memo.addWeightMemoFlag(8);
            }
        }
    }

    public static void sendEmoMemoEvent(Context context, LorroDorManager lorroDorManager) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        ConsentPreferenceManager consentPreferenceManager = ConsentPreferenceManager.getInstance(context);
        boolean isDsCapabilityAgreed = consentPreferenceManager.isFullyAgreedFor("emomemo");

        // スクリーンOFF時の発動はスクリーンON時の発動が有効な場合のみ
        boolean paramEmoMemoEnableScreenOn = preferences.getBoolean("preference_emomemo_screen_on", true) && isDsCapabilityAgreed;
        boolean paramEmoMemoEnableScreenOff =
                preferences.getBoolean("preference_emomemo_screen_off", false) && paramEmoMemoEnableScreenOn;
        Bundle parameters = new Bundle();
        parameters.putBoolean("ParamEmoMemoEnableScreenOn", paramEmoMemoEnableScreenOn);
        parameters.putBoolean("ParamEmoMemoEnableScreenOff", paramEmoMemoEnableScreenOff);
        lorroDorManager.sendEvent("EmoMemoTrigger", "EmoMemoPlanner", parameters);
    }
}
