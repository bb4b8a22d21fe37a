/*
 * Builds the "preference" section of an upload as a JSON array of {"key", "value"} objects that
 * describe the user's settings and app state. collectData ignores start and limit. It first
 * appends computed values, such as character, birth month, interest slots, finance items, counters
 * and formatted timestamps. Then addPreferences copies selected raw entries from the default
 * SharedPreferences. It also writes one preference as a side effect, and that write happens before
 * addPreferences, so the updated value goes out in the same array.
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.CareListRepository;
import app.db.FinanceItem;
import app.db.FinanceSettings;
import app.db.InterestsManager;
import app.db.OperatingTimeStore;
import app.db.SharedDataStore;
import app.db.ZodiacFortune;
import app.device.LockScreenState;
import app.device.VoiceUtility;
import app.model.UserProfile;

import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PreferenceDBReader implements UploadDataSource
{
    /**
     * Exact preference keys that addPreferences copies as they are; any other key is sent only if
     * it matches the topic rule there.
     */
    private static final List allowedKeys = Arrays.asList(
            "preference_emopa_bgm",
            "preference_talk_even_in_manner_mode",
            "preference_talk_even_in_soft_voice",
            "preference_greet_more_talk_dftoff",
            "preference_setting_speak_by_illuminance",
            "preference_setting_home_use_wifi",
            "preference_your_sex",
            "preference_your_homecountry",
            "preference_your_fav_season",
            "tv_area_area",
            "tv_area_rankingarea",
            "preference_emomemo_screen_on",
            "preference_emomemo_screen_off",
            "preference_healthsupport_enable",
            "preference_healthsupport_bodycompositionmeter_registered",
            "preference_healthsupport_bodycompositionmeter_autoupload",
            "preference_tormevan_on",
            "preference_speak_with_earphone",
            "preference_speak_with_talk_style",
            "preference_appliance_linked",
            "preference_appliance_registered_list",
            "preference_background_permission",
            "preference_voice_action_trigger",
            "startup_progress",
            "device_ip");
    
    /**
     * Appends one {"key", "value"} object per matching preference, in whatever order getAll yields
     * them, with each value put as it is stored.
     */
    private void addPreferences(Context context, JSONArray list) throws JSONException
    {
        // 設定の取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> map = pref.getAll();
        for ( Map.Entry<String, ?> entry : map.entrySet() )
        {
            Object value = entry.getValue();

            String key = entry.getKey();
            // 対象キー、または同意済みフラグ以外のトピック設定
            if ( allowedKeys.contains(key) ||
                    (key.startsWith("preference_topics_") && !key.endsWith("agreed")) ) 
            {
                // For example, preference_topics_news is sent but preference_topics_news_agreed is
                // not, because any key ending in agreed is excluded.
                list.put(keyValue(entry.getKey(), value));
            }
        }
    }

    /**
     * Wraps one pair; with org.json a null value removes the mapping, so such an entry carries
     * only "key".
     */
    private JSONObject keyValue(String key, Object value) throws JSONException
    {
        JSONObject obj = new JSONObject();
        obj.put("key", key);
        obj.put("value", value);
        return obj;
    }
    
    @Override
    public Object collectData(Context context, long start, long limit)
            throws JSONException
    {
        JSONArray ret = new JSONArray();
        
        // キャラクタ
        String character = CharacterRepositoryProvider
                .getInstance(context).getCurrentPackage();
        // The provider may return null; "none" is sent so that the character entry always has a
        // value.
        if ( character == null )
        {
            character = "none";
        }
        ret.put(keyValue("character", character));
        
        // ユーザ情報
        // 生年月日
        long birthday = UserProfile.getBirthday(context, Long.MIN_VALUE);
        // Long.MIN_VALUE is the default passed above, so this branch runs only when a birthday is
        // stored; otherwise both the birth month and the zodiac are omitted.
        if ( birthday != Long.MIN_VALUE )
        {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(birthday);
            // Only the month is meant to be exposed: a birthday on the 17th becomes the 1st of
            // that month, keeping year and time of day, in the default time zone.
            c.set(Calendar.DAY_OF_MONTH, 1);
            ret.put(keyValue("user_birth_month", c.getTimeInMillis()));
        
            // 星座
            String zodiac = ZodiacFortune.getZodiacSign(context, birthday);
            ret.put(keyValue("user_constellation",zodiac));

        }
        // OREPA の TV
        String strTVInterest = null;
        // Slots 0 and 1 are sent as orepaTV0 and orepaTV1; the news loop below keeps its own
        // indices, so its keys are orepaNews2 and orepaNews3.
        for ( int i = 0; i < 2; i++ )
        {
            strTVInterest = InterestsManager.getDefaultInterest(context, i);
            ret.put(keyValue("orepaTV" + i, strTVInterest));
        }
        // OREPA の NEWS
        String strNewsInterest = null;
        for ( int i = 2; i < 4; i++ )
        {
            strNewsInterest = InterestsManager.getDefaultInterest(context, i);
            ret.put(keyValue("orepaNews" + i, strNewsInterest));
        }
        // 初期値発声方法の設定
        if(SharedDataStore.containsKey(context, "default_speak_by_oscillation") )
        {
            // Read only when the key exists, so the default of true here is never reported for an
            // unset value.
            Boolean bSpeakOscillation = SharedDataStore.getBoolean(context, "default_speak_by_oscillation", true);
            ret.put(keyValue("oscillation", bSpeakOscillation));
        }
        // 資産設定
        List<FinanceItem> asset = FinanceSettings.loadFinanceSettings(context);
        for ( FinanceItem item : asset ) 
        {
            // Disabled items are skipped. Each enabled item becomes finance_<code>, with price and
            // quantity joined by a comma: price 1200 and quantity 3 give "1200,3".
            if ( item.isEnabled() )
            {
                ret.put(keyValue("finance_" + item.getCode(), 
                        item.getPrice() + "," + item.getQuantity()));
            }
        }

        // 運用日数
        int operationday = OperatingTimeStore.getTodayDayCount(context);
        ret.put(keyValue("operation_day", operationday));

        // VAD制約
        boolean vadRestriction = VoiceUtility.isWeeklyReminderDue(context);
        // Sent as 1 or 0 rather than as a boolean.
        ret.put(keyValue("vad_restriction", vadRestriction ? 1 : 0));

        // ケアリストのやることカウント
        int careListTodoCount = CareListRepository.getTodoCount(context);
        ret.put(keyValue("carelist_todo_count", careListTodoCount));

        // TTS音量
        int ttsVolume = MannerModeHelper.applyVolumeSetting(context);
        ret.put(keyValue("tts_volume", ttsVolume));

        // マナーモード設定
        Boolean mannerMode = MannerModeHelper.readMannerModeSetting(context);
        // The entry is omitted when the helper returns null.
        if (mannerMode != null) {
            ret.put(keyValue("manner_mode_setting", mannerMode));
        }

        // BackgroundLocationPermission
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // With both fine and background location granted, the stored value is set to 7 if it
            // isn't already. apply updates the in-memory preferences at once, so addPreferences
            // below, which lists this key, reads 7.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            if (pref.getInt("preference_background_permission", 0) != 7) {
                pref.edit().putInt("preference_background_permission", 7).apply();
            }
        }
        // ロック画面-表示モード
        int lockscreenShow;
        // 1 means the glance lock screen is enabled; otherwise the visibility preference gives 2
        // for visible, which is the default, or 3 for hidden.
        if(LockScreenState.isGlanceLockscreenEnabled(context)) {
            lockscreenShow = 1;
        } else {
            //グランスでなければ、2: LS:表示、3: LS:非表示
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            lockscreenShow = pref.getBoolean("preference_emopa_lockscreen_visible", true) ? 2 : 3;
        }
        ret.put(keyValue("preference_emopa_lockscreen_show", lockscreenShow));

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // 最終更新時間
        long updateTime = pref.getLong("updated_progress_at", -1);
        // Formats to minute precision with an offset such as +09:00, in the default time zone;
        // Locale.JAPAN only picks the symbols. A missing value formats -1, one millisecond before
        // the epoch.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX", Locale.JAPAN);
        ret.put(keyValue("updated_progress_at", sdf.format(updateTime)));
        long deviceIpTime = pref.getLong("device_ip_timestamp", -1);
        // device_ip_timestamp gets the same format and the same -1 fallback.
        sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmXXX", Locale.JAPAN);
        ret.put(keyValue("device_ip_timestamp", sdf.format(deviceIpTime)));

        // Preference
        addPreferences(context, ret);
        
        // The raw preferences were appended last, after every computed entry.
        return ret;
    }

    @Override
    public String getKey()
    {
        return "preference";
    }

}
