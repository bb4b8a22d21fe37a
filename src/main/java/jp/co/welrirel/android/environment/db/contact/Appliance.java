package jp.co.welrirel.android.environment.db.contact;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 家電環境DB Columns定義クラス.
 *
 */
public final class Appliance implements BaseColumns {

    /** TABLE_MIME_TYPE. */
    public static final String TABLE_MIME_TYPE = null;

    /** AUTHORITY. */
    public static final String AUTHORITY = "jp.co.welrirel.android.emopar.provider.appliance";

    /** URI_APPLIANCE_MAIN. */
    public static final Uri URI_APPLIANCE_MAIN = Uri.parse("content://"
            + AUTHORITY + "/appliance_main");

    /** URI_APPLIANCE_DETAIL. */
    public static final Uri URI_APPLIANCE_DETAIL = Uri.parse("content://"
            + AUTHORITY + "/appliance_detail");

    /** TABLE_NAME_APPLIANCE_MAIN. */
    public static final String TABLE_NAME_APPLIANCE_MAIN = "appliance_main";
    
    /** TABLE_NAME_APPLIANCE_DETAIL. */
    public static final String TABLE_NAME_APPLIANCE_DETAIL = "appliance_detail";

    /** CL_MAIN_ID. */
    public static final String CL_MAIN_ID = "main_id";

    /** CL_DETAIL_ID. */
    public static final String CL_DETAIL_ID = "detail_id";

    /** CL_CATEGORY(air,kitchen). */
    public static final String CL_CATEGORY = "category";
    
    /** CL_BEHAVIOR. */
    public static final String CL_BEHAVIOR = "behavior";

    /** CL_APPLIANCE_KEY. */
    public static final String CL_APPLIANCE_KEY = "appliance_key";

    /** CL_APPLIANCE_VALUE. */
    public static final String CL_APPLIANCE_VALUE = "appliance_value";
    
    /** CL_VALID_START. */
    public static final String CL_VALID_START = "valid_start";

    /** CL_EXPIRE. */
    public static final String CL_EXPIRE = "expire";

    /** CL_READ_FLG. */
    public static final String CL_READ_FLG = "read_flg";

    /** CL_CREATED_AT. */
    public static final String CL_CREATED_AT = "created_at";

    /** APPLIANCE_CATEGORY_AIR. */
    public static final String APPLIANCE_CATEGORY_AIR = "air";
    
    /** APPLIANCE_CATEGORY_KITCHEN. */
    public static final String APPLIANCE_CATEGORY_KITCHEN = "kitchen";
    
    /** APPLIANCE_BEHAVIOR_SPEAK. */
    public static final String APPLIANCE_BEHAVIOR_SPEAK = "speak";
    
    /** APPLIANCE_BEHAVIOR_DISPLAY. */
    public static final String APPLIANCE_BEHAVIOR_DISPLAY = "display";
    
    /** APPLIANCE_BEHAVIOR_SENSOR. */
    public static final String APPLIANCE_BEHAVIOR_SENSOR = "sensor";
    
    /** APPLIANCE_BEHAVIOR_CARD. */
    public static final String APPLIANCE_BEHAVIOR_CARD = "card";
    
    /** APPLIANCE_BEHAVIOR_LIST. */
    public static final String[] behaviorList = {
        APPLIANCE_BEHAVIOR_SPEAK,
        APPLIANCE_BEHAVIOR_DISPLAY,
        APPLIANCE_BEHAVIOR_SENSOR,
        APPLIANCE_BEHAVIOR_CARD
    };
    
    /** APPLIANCE_PARAM_MENU_SPEAK. */
    public static final String APPLIANCE_PARAM_MENU_SPEAK = "menu_speak";
    
    /** APPLIANCE_PARAM_REASON. */
    public static final String APPLIANCE_PARAM_REASON = "reason";
    
    /** APPLIANCE_PARAM_MENU. */
    public static final String APPLIANCE_PARAM_MENU = "menu";
    
    /** APPLIANCE_PARAM_NAME. */
    public static final String APPLIANCE_PARAM_NAME = "name";
    
    /** APPLIANCE_PARAM_STATUS. */
    public static final String APPLIANCE_PARAM_STATUS = "status";
    
    /** APPLIANCE_PARAM_TITLE. */
    public static final String APPLIANCE_PARAM_TITLE = "title";
    
    /** APPLIANCE_PARAM_DETAIL. */
    public static final String APPLIANCE_PARAM_DETAIL = "detail";
    
    /** APPLIANCE_PARAM_OPERATION_WORD. */
    public static final String APPLIANCE_PARAM_OPERATION_WORD = "operation_word";
    
    /** APPLIANCE_PARAM_TEMPERATURE. */
    public static final String APPLIANCE_PARAM_TEMPERATURE = "temperature";
    
    /** APPLIANCE_PARAM_HUMIDITY. */
    public static final String APPLIANCE_PARAM_HUMIDITY = "humidity";
    
    /** APPLIANCE_PARAM_BUTTON_TEXT. */
    public static final String APPLIANCE_PARAM_BUTTON_TEXT = "button_text";
    
    /** APPLIANCE_PARAM_INTENT_URL. */
    public static final String APPLIANCE_PARAM_INTENT_URL = "intent_url";
    
    /** APPLIANCE_PARAM_IMAGE_URL. */
    public static final String APPLIANCE_PARAM_IMAGE_URL = "image_url";
    
    /** APPLIANCE_PARAM_TYPE. */
    public static final String APPLIANCE_PARAM_TYPE = "type";
    
    /** APPLIANCE_PARAM_COOKING_TIME. */
    public static final String APPLIANCE_PARAM_COOKING_TIME = "cooking_time";

    /** APPLIANCE_PARAM_PLACE. */
    public static final String APPLIANCE_PARAM_PLACE = "place";
    
    /** APPLIANCE_PARAM_LIST. */
    public static final String[] parameterList = {
        APPLIANCE_PARAM_TYPE,
        APPLIANCE_PARAM_PLACE,
        APPLIANCE_PARAM_MENU,
        APPLIANCE_PARAM_MENU_SPEAK,
        APPLIANCE_PARAM_REASON,
        APPLIANCE_PARAM_COOKING_TIME,
        APPLIANCE_PARAM_INTENT_URL,
        APPLIANCE_PARAM_IMAGE_URL,
        APPLIANCE_PARAM_OPERATION_WORD,
        APPLIANCE_PARAM_NAME,
        APPLIANCE_PARAM_STATUS,
        Appliance.APPLIANCE_PARAM_STATUS_TIME,
        APPLIANCE_PARAM_TEMPERATURE,
        APPLIANCE_PARAM_HUMIDITY,
        APPLIANCE_PARAM_TITLE,
        APPLIANCE_PARAM_DETAIL,
        APPLIANCE_PARAM_BUTTON_TEXT
    };
    
    /** APPLIANCE_PARAM_STATUS_TIME. */
    public static final String APPLIANCE_PARAM_STATUS_TIME = "time";

    /** リスナータイプ. */
    public static final String LISTENER_TYPE = "Appliance";

    // Activityに送るActionのキー情報
    /** キー_情報取得決定. */
    public static final String KEY_HABIT_EVENT = "HabitEvent";
    /** イベントキー_起床. */
    public static final String KEY_EVENT_WAKEUP = "wakeup";
    /** イベントキー_就寝. */
    public static final String KEY_EVENT_SLEEP = "sleep";
    /** イベントキー_外出. */
    public static final String KEY_EVENT_OUTHOME = "out_home";
    /** イベントキー_帰宅. */
    public static final String KEY_EVENT_BACKHOME = "back_home";
    /** イベントキー_出社. */
    public static final String KEY_EVENT_ARRIVEOFFICE = "arrive_office";
    /** イベントキー_退社. */
    public static final String KEY_EVENT_LEAVEOFFICE = "leave_office";
    /** イベントキー_離床. */
    public static final String KEY_EVENT_GETOFF = "getoff";
    
}
