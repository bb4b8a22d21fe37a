/*
 * Supplies memo-related variables read from AppPreferences for the keys declared from two static
 * lists. loadVariable answers the spoken text and trigger word first, then uses the parsed data
 * stored under "MEMO_LISTEN_DATA" for the weight and appliance checks, and lets every other key
 * fall through to the memo currently shown, stored under "EmoMemoDisplayDataKey". Most weight
 * checks require health support to be on in HealthSupportSettings and consult flags on the parsed
 * MemoData. The keyword check and the last-notify value are stored as the strings "true" and
 * "false" rather than as booleans.
 */
package app.collector;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.device.HealthSupportSettings;
import app.memo.MemoData;
import app.memo.MemoTextHelper;
import app.speech2.VoiceCommandMatcher;
import app.util.JapaneseText;
import settings.AppPreferences;

public class MemoDataProvider extends AbstractDataCollector {
    /**
     * Filled in the static block at the end of the class; this initializer runs before that block,
     * so the list exists when the adds run.
     */
    private static final List<String> memoStringKeys = new ArrayList<>();
    private static final List<String> memoBooleanKeys;
    private Context context;

    /**
     * Package-private, so only classes in app.collector can create it; every key in both lists is
     * declared with its type here.
     */
    MemoDataProvider(Context context) {
        this.context = context;

        for (String key : memoStringKeys) {
            addVariable(ValueType.String, key);
        }

        for (String key : memoBooleanKeys) {
            addVariable(ValueType.Boolean, key);
        }
    }

    /**
     * Returns "true" at the first word found in text and "false" when none is found, including
     * when no words are passed; an empty word matches any text because String.contains("") is
     * true.
     */
    private String containsAny(String text, String... dissmyWord) {
        for (String aDissmyWord1 : dissmyWord) {
            if (text.contains(aDissmyWord1)) {
                return "true";
            }
        }
        return "false";
    }

    @Override
    void loadVariable(String key, String... dissmyWord) {
        AppPreferences preferences = AppPreferences.getInstance();

        if (key.equals("EmoMemoSpeakText")) {
            String memoSpeakText = preferences.getString("EmoMemoSpeakText");
            // Pauses are added only to non-null text; a missing value is stored as null.
            if (memoSpeakText != null) {
                memoSpeakText = JapaneseText.addPauseAfterTime(memoSpeakText);
            }
            this.putString(key, memoSpeakText);
        } else if ("EmoMemoTrigger".equals(key)) {
            String trigger = preferences.getString("EmoMemoTrigger");
            // A missing trigger falls back to the fixed value "EMOMEMO".
            if (trigger == null) {
                trigger = "EMOMEMO";
            }
            this.putString(key, trigger);
        } else {
            // まずメモデータ解析を試みる
            MemoData parseResult = (MemoData) preferences.getObject("MEMO_LISTEN_DATA");

            if (parseResult == null) {
                // With no parsed data the weight amount is null and every check is false, so no
                // check can pass without a parse result.
                switch (key) {
                    case "EmoMemoWeightKg":
                        this.putString(key, null);
                        return;
                    case "EmoMemoWeightFulfillAll":
                    case "EmoMemoWeightLackWord":
                    case "EmoMemoWeightLackUnit":
                    case "EmoMemoWeightTenseNotCovered":
                    case "EmoMemoWeightKgOutOfRange":
                    case "EmoMemoWeightKaradamateOff":
                    case "EmoMemoWeightHealthCareOff":
                    case "EmoMemoApplianceOff":
                        this.putBoolean(key, false);
                        return;
                }
            } else {
                switch (key) {
                    case "EmoMemoWeightKg":
                        // 体重（kg）を返す
                        this.putString(key, parseResult.getWeightKg());
                        return;
                    // This and the next five checks are false whenever health support is off, and
                    // && then skips the parse-result calls.
                    case "EmoMemoWeightFulfillAll":
                        // 体重記録可能条件を全て満たすか
                        this.putBoolean(key, HealthSupportSettings.isHealthSupportEnabled(context) && parseResult.isWeightRecordable());
                        return;
                    case "EmoMemoWeightLackWord":
                        // 語の欠落があるか
                        this.putBoolean(key, HealthSupportSettings.isHealthSupportEnabled(context) && parseResult.hasWeightFlagsExcept(2));
                        return;
                    case "EmoMemoWeightLackUnit":
                        // 単位の欠落があるか
                        this.putBoolean(key, HealthSupportSettings.isHealthSupportEnabled(context) && parseResult.hasWeightFlagsExcept(8));
                        return;
                    case "EmoMemoWeightTenseNotCovered":
                        // 時制が対象外か
                        this.putBoolean(key, HealthSupportSettings.isHealthSupportEnabled(context) && parseResult.hasWeightFlagsExcept(1));
                        return;
                    case "EmoMemoWeightKgOutOfRange":
                        // 数値が範囲外か
                        this.putBoolean(key, HealthSupportSettings.isHealthSupportEnabled(context) && parseResult.hasWeightFlag(15) && !parseResult.isWeightValid());
                        return;
                    case "EmoMemoWeightKaradamateOff":
                        // カラダメイトがオフか
                        this.putBoolean(key, HealthSupportSettings.isHealthSupportEnabled(context) && !HealthSupportSettings.isKaradamateEnabled(context));
                        return;
                    case "EmoMemoWeightHealthCareOff":
                        // 体重記録の条件を満たすが、カラダケアがオフか
                        this.putBoolean(key, parseResult.isWeightRecordable() && !HealthSupportSettings.isHealthSupportEnabled(context));
                        return;
                    case "EmoMemoApplianceOff":
                        // 家電操作のコマンドかどうか
                        this.putBoolean(key, VoiceCommandMatcher.isDeviceCommand(parseResult.getTitle()));
                        return;
                }
            }

            // 表示中のメモの詳細情報
            MemoData memoData = (MemoData) preferences.getObject("EmoMemoDisplayDataKey");

            if (memoData == null) {
                this.putString(key, null);
            } else if ("EmoMemoKeyword".equals(key)) {
                String title = memoData.getTitle();
                if (title != null) {
                    // String.replace takes its argument literally, so each exact occurrence of the
                    // bracketed marker text is removed.
                    title = title.replace("[\u30a8\u30e2\u30d1\u30fc]", "");
                    // The result is the string "true" or "false"; when the title is null nothing
                    // is stored for this key.
                    this.putString(key, containsAny(title, dissmyWord), dissmyWord);
                }
            } else {
                // Locale.US fixes the digits and separators whatever the device locale; times use
                // the default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

                String viewText = null;
                switch (key) {
                    case "EmoMemoBeginTime": {
                        long tStart = memoData.getStartMillis();
                        viewText = sdf.format(new Date(tStart));
                        break;
                    }
                    case "EmoMemoEndTime": {
                        long tEnd = memoData.getEndMillis();
                        viewText = sdf.format(new Date(tEnd));
                        break;
                    }
                    case "EmoMemoScheduleTitle": {
                        // 説明から本文を取り出し、取れない場合はタイトルを使う
                        viewText = MemoTextHelper.extractMemoBody(memoData.getDescription());
                        // The title is used only when extraction returns null, and pauses after
                        // times are then added to whichever text was chosen.
                        if (viewText == null) {
                            viewText = memoData.getTitle();
                            if (viewText != null) {
                                viewText = viewText.replace("[\u30a8\u30e2\u30d1\u30fc]", "");
                            }
                        }

                        if (viewText != null) {
                            viewText = JapaneseText.addPauseAfterTime(viewText);
                        }

                        break;
                    }
                    case "EmoMemoKeyword": {
                        break;
                    }
                    case "EmoMemoLastNotify": {
                        viewText = String.valueOf(preferences.getBoolean("EmoMemoIsLastNotify"));
                        break;
                    }
                    case "EmoMemoRegisterDate": {
                        viewText = preferences.getString("EmoMemoRegisterDate");
                        // A missing or empty date becomes a single space, so this key never stores
                        // null or empty text while a memo is displayed.
                        if(viewText==null||viewText.isEmpty()) viewText=" ";
                        break;
                    }
                }

                // A key not matched by the switch stores null.
                this.putString(key, viewText);
            }
        }
    }

    static {
        memoStringKeys.add("EmoMemoBeginTime");
        memoStringKeys.add("EmoMemoEndTime");
        memoStringKeys.add("EmoMemoScheduleTitle");
        memoStringKeys.add("EmoMemoSpeakText");
        memoStringKeys.add("EmoMemoRegisterDate");
        memoStringKeys.add("EmoMemoKeyword");
        memoStringKeys.add("EmoMemoLastNotify");
        memoStringKeys.add("EmoMemoWeightKg");
        memoStringKeys.add("EmoMemoTrigger");

        // Boolean type keys
        memoBooleanKeys = new ArrayList<>();
        memoBooleanKeys.add("EmoMemoWeightFulfillAll");
        memoBooleanKeys.add("EmoMemoWeightLackWord");
        memoBooleanKeys.add("EmoMemoWeightLackUnit");
        memoBooleanKeys.add("EmoMemoWeightTenseNotCovered");
        memoBooleanKeys.add("EmoMemoWeightKgOutOfRange");
        memoBooleanKeys.add("EmoMemoWeightKaradamateOff");
        memoBooleanKeys.add("EmoMemoWeightHealthCareOff");
        memoBooleanKeys.add("EmoMemoApplianceOff");
    }
}
