/*
 * Migrates topic and greeting settings in the default SharedPreferences to a newer key layout.
 * Boolean switches are either folded from several old keys into one merged key or spread from one
 * old key onto several new ones. Integer agreement values stored under the suffixes "_new_agreed"
 * and "_reagreed" are carried along with them. mergeTopicsToV7 moves switches and uses the merged
 * TV key as its done marker. mergeReagreeTopicsToV7 moves agreement values and then calls
 * mergeKikipaPreferences, which moves the greeting switch to its new key. The two private helpers
 * have no marker of their own and run on every call of either public method.
 */
package app.brain.config;

import app.util.DebugLog;
import app.appliance2.ApplianceUtility;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.emopar.preference.update.KikipaMigrationActivity;

public abstract class  TopicPreferenceMerger {
    private static final List newsPoliticsTopics = Arrays.asList(
            "preference_topics_news_politics",
            "preference_topics_news_social"
    );

    private static final List newsSportsTopics = Arrays.asList(
            "preference_topics_news_sports"
    );

    private static final List tvTopics = Arrays.asList(
            "preference_topics_tv_recommend",
            "preference_topics_program_rating"
    );

    private static final List spotInfoTopics = Arrays.asList(
            "preference_topics_earphone_getoff_station_info",
            "preference_topics_yourlocation_station",
            "preference_topics_yourlocation_convene",
            "preference_topics_yourlocation_cafe",
            "preference_topics_yourlocation_atm",
            "preference_topics_yourlocation_foodie_destination",
            "preference_topics_yourlocation_getoff",
            "preference_topics_yourlocation_stay",
            "preference_topics_yourlocation_house",
            "preference_topics_yourlocation_sightseeing",
            "preference_topics_yourlocation_local_delicacy",
            "preference_topics_yourlocation_sa"
    );

    private static final List miscTopics = Arrays.asList(
            "preference_topics_misc_whatday",
            "preference_topics_misc_thats",
            "preference_topics_misc_flower"
    );

    private static final List pedometerTopics = Arrays.asList(
            "preference_topics_handsetstatus_pedometer",
            "preference_topics_healthsupport_pedometer"
    );

    private static final List dataUsageTopics = Arrays.asList(
            "preference_topics_handsetstatus_datausage",
            "preference_topics_handsetstatus_storagesdcard",
            "preference_topics_handsetstatus_storageinternal",
            "preference_topics_handsetstatus_photo"
    );

    private static final List notificationTopics = Arrays.asList(
            "preference_topics_handsetstatus_calltrigger",
            "preference_topics_handsetstatus_alarm",
            "preference_topics_handsetstatus_notification"
    );

    private static final List gourmetTopics = Arrays.asList(
            "preference_topics_yourlocation_gourmet"
    );

    /**
     * 統合先キーと、その値の元になるキー一覧のマッピング。
     */
    private static final Map topicMappings = new HashMap() {
        {
            // Several merged keys share one source list. The four sport keys all take their value
            // from the single sports switch, so they always end up with the same value.
            put("preference_topics_news_domestic", newsPoliticsTopics);
            put("preference_topics_news_soccer", newsSportsTopics);
            put("preference_topics_news_baseball", newsSportsTopics);
            put("preference_topics_news_golf", newsSportsTopics);
            put("preference_topics_news_tennis", newsSportsTopics);
            put("preference_topics_v7_tv_program", tvTopics);
            // This merged key is also the old key in spotInfoMapping, so once it is written, the
            // gourmet switch can be copied from it.
            put("preference_topics_v7_spot_info", spotInfoTopics);
            put("preference_topics_v7_today_what_day", miscTopics);
            put("preference_topics_v7_pedometer", pedometerTopics);
            put("preference_topics_v7_data_usage", dataUsageTopics);
        }
    };

    /**
     * スイッチが1つから複数に分割されたトピックのマッピング。旧キーは削除する。
     */
    private static final Map notificationMapping = new HashMap() {
        {
            put("preference_topics_v7_notification", notificationTopics);
        }
    };

    /**
     * スイッチが1つから複数に分割されたトピックのマッピング。旧キーは残す。
     */
    private static final Map spotInfoMapping = new HashMap() {
        {
            put("preference_topics_v7_spot_info", gourmetTopics);
        }
    };

    /**
     * 強制的にtrueをセットするトピック。
     */
    private static final List forcedTopics = Arrays.asList(
            "preference_topics_news_it",
            "preference_topics_news_entertainment",
            "preference_topics_news_gourmet",
            "preference_topics_news_love",
            "preference_topics_news_trend",
            "preference_topics_yourlocation_getout_stastion",
            "preference_topics_yourlocation_office_inout"
    );

    /**
     * Maps the old greeting key to its new key. mergeKikipaPreferences uses this map for the
     * agreement values but handles the switch itself through literal key names.
     */
    private static final Map greetMapping = new HashMap(){
        {
            put("preference_greet_more_talk", "preference_greet_more_talk_dftoff");
        }
    };

    /**
     * Spreads each old notification switch onto its new keys, removes it, and carries its
     * "_new_agreed" value across. All reads go to sp, which does not see the editor's pending
     * writes until the caller applies them. So a new switch put in the first block still counts as
     * absent in the second block. Example: the old switch is false, its agreement value is 1, and
     * all new keys are missing. Each new key gets false and a "_new_agreed" of 1, and both old
     * keys are removed.
     */
    private static void migrateTopicKeys(SharedPreferences sp, SharedPreferences.Editor editor) {
        // 単一キーから複数キーに変化したスレーブのマージ
        for (Map.Entry topicEntry : ((Map<String, List>)notificationMapping).entrySet()) {
            String oldKey = (String) topicEntry.getKey();
            if (sp.contains(oldKey)) {
                boolean oldSetting = sp.getBoolean(oldKey, true);
                for (String knickknackKey : (List<String>) topicEntry.getValue()) {
                    if (!sp.contains(knickknackKey)) {
                        editor.putBoolean(knickknackKey, oldSetting);
                    }
                }
                editor.remove(oldKey);
            }
            // 新規同意旧キー存在の場合、新キーをセット
            String agreeKey = oldKey + "_new_agreed";
            // This is checked even when the old switch is already gone, so a leftover agreement
            // key is still moved and removed.
            if (sp.contains(agreeKey)) {
                int oldAgree = sp.getInt(agreeKey, 0);
                for (String knickknackKey : (List<String>) topicEntry.getValue()) {
                    // An existing new agreement value is overwritten whenever the new switch
                    // itself is missing.
                    if (!sp.contains(knickknackKey) || !sp.contains(knickknackKey + "_new_agreed")) {
                        editor.putInt(knickknackKey + "_new_agreed", oldAgree);
                    }
                }
                editor.remove(agreeKey);
            }

        }
    }

    /**
     * The first phase always runs and is applied before the marker check, so the notification and
     * spot-info moves happen on every call. The second phase runs only once. Each merged switch
     * and each forced key is written through its own editor and applied immediately, so sp already
     * sees them when the spot-info helper runs again.
     */
    public static void mergeTopicsToV7(Context context) {
        DebugLog.debugLog("MergeTopics", "merge preferences to v7:start");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        migrateTopicKeys(sp, editor);
        mergeSpotInfoPreferences(sp, editor);
        editor.apply();

        // 設定済みかどうか。
        if (sp.contains("preference_topics_v7_tv_program")) {
            DebugLog.debugLog("MergeTopics", "merge skipped:end");
            return;
        }
        SharedPreferences.Editor spotEditor = sp.edit();

        // For each merged key, the inner loop stops at the first source that is true or missing.
        // The result is false only when every source exists and is false. Every source list is
        // non-empty, so the value left over from the previous entry is always replaced. Example:
        // politics false and social missing gives news_domestic true, and a false sports switch
        // makes all four sport keys false.
        boolean isEnabled = true;
        for (Map.Entry topicEntry : ((Map<String, List>)topicMappings).entrySet()) {
            for (String knickknackKey : (List<String>) topicEntry.getValue()) {
                isEnabled = sp.getBoolean(knickknackKey, true);
                if (isEnabled == true) {
                    break;
                }
            }
            DebugLog.debugLog("MergeTopics", topicEntry.getKey() + " -> " + isEnabled);
            sp.edit().putBoolean((String) topicEntry.getKey(), isEnabled).apply();
        }
        // 強制的にtrue
        for (Object o : forcedTopics) {
            String key = (String) o;
            DebugLog.debugLog("MergeTopics", key + " -> " + "force true");
            sp.edit().putBoolean(key, true).apply();
        }
        // On this second run the merged spot-info switch exists, so the gourmet switch is copied
        // from it if still unset. On a fresh upgrade, the first run at the top had no merged key
        // to copy from.
        mergeSpotInfoPreferences(sp, spotEditor);
        spotEditor.apply();
        DebugLog.debugLog("MergeTopics", "merge preferences to v7:end");
    }

    /**
     * All writes go into one editor, which is applied only after both loops. So the loops read the
     * stored values from before the helpers' pending changes. mergeKikipaPreferences then works
     * through its own preferences editor.
     */
    public static void mergeReagreeTopicsToV7(Context context) {
        DebugLog.debugLog("MergeTopics", "merge reagree preferences to v7:start");
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // マージ新キーの取得
        migrateTopicKeys(sp, editor);
        mergeSpotInfoPreferences(sp, editor);

        // update after merge
        // 新規同意」の取得と保存
        for (Map.Entry topicEntry : ((Map<String, List>)topicMappings).entrySet()) {
            // A merged key's "_new_agreed" is set to 2 if any of its source keys holds 2.
            // Otherwise nothing is written and an existing merged value stays as it is. Example:
            // politics 0 and social 2 gives news_domestic_new_agreed 2.
            for (Object o : (List)topicEntry.getValue()) {
                String key = (String) o;
                int newAgreed = sp.getInt(key + "_new_agreed", 0);
                if (newAgreed == 2) {
                    DebugLog.debugLog("MergeTopics", topicEntry.getKey() + "_new_agreed" + " -> " + newAgreed);
                    editor.putInt((String) topicEntry.getKey() + "_new_agreed", newAgreed);
                    break;
                }
            }
        }
        // 再同意」の取得と保存
        for (Map.Entry topicEntry : ((Map<String, List>)topicMappings).entrySet()) {
            // "_reagreed" follows the same rule: only the value 2 is carried, and one source
            // holding 2 is enough.
            for (Object o : (List)topicEntry.getValue()) {
                String key = (String) o;
                int newReagreed = sp.getInt(key + "_reagreed", 0);
                if (newReagreed == 2) {
                    DebugLog.debugLog("MergeTopics", topicEntry.getKey() + "_reagreed" + " -> " + newReagreed);
                    editor.putInt((String) topicEntry.getKey() + "_reagreed", newReagreed);
                    break;
                }
            }
        }
        editor.apply();

        // This runs after the topic agreement values have been applied, using its own editor on
        // the same preferences.
        mergeKikipaPreferences(context);

        DebugLog.debugLog("MergeTopics", "merge reagree preferences to v7:end");
    }

    /**
     * The new key's "_new_agreed" acts as the done marker, but it is written only when the old
     * value was 2. With any other value, the method runs again on the next call, when the old keys
     * are already gone. Old agreement keys are removed whatever their value, and only a 2 is
     * copied to the new key.
     */
    public static void mergeKikipaPreferences(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp.contains("preference_greet_more_talk_dftoff_new_agreed")) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        for (Object o : greetMapping.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String oldKey = (String)entry.getKey();
            String key = (String)entry.getValue();
            String newAgreedKey = oldKey + "_new_agreed";
            if (sp.contains(newAgreedKey)) {
                int newAgreed = sp.getInt(newAgreedKey, 0);
                if (newAgreed == 2) {
                    DebugLog.debugLog("MergeTopics", key + "_new_agreed" + " -> " + newAgreed);
                    editor.putInt(key + "_new_agreed", newAgreed);
                }
                editor.remove(newAgreedKey);
                // This is reached only when the old agreement key existed, and
                // clearDescriptionShown is then called whatever that key's value was.
                if ("preference_greet_more_talk".equals(oldKey)) {
                    KikipaMigrationActivity.clearDescriptionShown(context);
                }
            }
            String reagreedKey = oldKey + "_reagreed";
            if (sp.contains(reagreedKey)) {
                int reagreed = sp.getInt(reagreedKey, 0);
                if (reagreed == 2) {
                    DebugLog.debugLog("MergeTopics", key + "_reagreed" + " -> " + reagreed);
                    editor.putInt(key + "_reagreed", reagreed);
                }
                editor.remove(reagreedKey);
            }
        }
        // When linked, the old switch value (true if missing) is copied to the new key, unless the
        // old switch is gone and the new key already has a value. The old switch is removed either way.
        if (ApplianceUtility.isLinked(context) && (sp.contains("preference_greet_more_talk")
                || !sp.contains("preference_greet_more_talk_dftoff"))) {
            boolean reply = sp.getBoolean("preference_greet_more_talk", true);
            editor.putBoolean("preference_greet_more_talk_dftoff", reply);
        }
        editor.remove("preference_greet_more_talk");

        editor.apply();
        DebugLog.debugLog("MergeTopics", "merge preferences of kikipa");
    }

    /**
     * Unlike migrateTopicKeys, this never removes the old keys. The old switch is copied only once
     * it exists. New keys that already have a value keep it.
     */
    private static void mergeSpotInfoPreferences(SharedPreferences sp, SharedPreferences.Editor editor) {
        // 複数に分割されたスレーブのマージ
        for (Map.Entry topicEntry : ((Map<String, List>)spotInfoMapping).entrySet()) {
            String oldKey = (String)topicEntry.getKey();
            boolean oldSetting = sp.getBoolean(oldKey, true);
            for (String knickknackKey : (List<String>)topicEntry.getValue()) {
                // The check reads sp, so a value the editor holds but has not yet applied does not
                // count as present.
                if (sp.contains(oldKey) && !sp.contains(knickknackKey)) {
                    editor.putBoolean(knickknackKey, oldSetting);
                }
            }
            // 新規同意旧キー存在の場合、新キーをセット
            String agreeKey = oldKey + "_new_agreed";
            // The overwrite rule matches migrateTopicKeys, but the old agreement key is kept.
            // Every later call copies it again while the gourmet switch or its agreement key is
            // still missing.
            if (sp.contains(agreeKey)) {
                int oldAgree = sp.getInt(agreeKey, 0);
                for (String knickknackKey : (List<String>) topicEntry.getValue()) {
                    if (!sp.contains(knickknackKey) || !sp.contains(knickknackKey + "_new_agreed")) {
                        editor.putInt(knickknackKey + "_new_agreed", oldAgree);
                    }
                }
            }

        }
    }
}
