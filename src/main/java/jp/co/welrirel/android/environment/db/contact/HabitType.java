package jp.co.welrirel.android.environment.db.contact;

/**
 * 習慣DB定義
 *
 */
public final class HabitType {
    /**
     * Constants only, so the class cannot be instantiated. The int codes are split into separate
     * families that overlap in value. DTYPE_OUT_HOME and TYPE_NONE are both 0, and TYPE_IN_HOME
     * and DTYPE_IN_OFFICE are both 3. The value alone therefore does not tell which family a code
     * belongs to. DTYPE_OUT_OFFICE is 2 and DTYPE_IN_OFFICE is 3, so the DTYPE values do not
     * follow declaration order.
     */
    private HabitType() {

    }

    /** TYPE: ACTIVATE */
    public static final int TYPE_ACTIVATE = 1;

    /** TYPE: DEACTIVATE */
    public static final int TYPE_DEACTIVATE = 2;

    /** TYPE: in home */
    public static final int TYPE_IN_HOME = 3;

    /** TYPE: out home */
    public static final int TYPE_OUT_HOME = 4;

    /** TYPE: in speakable place */
    public static final int TYPE_IN_SPEAKABLE = 5;

    /** TYPE: out speakable place */
    public static final int TYPE_OUT_SPEAKABLE = 6;

    /** DTYPE: out home */
    public static final int DTYPE_OUT_HOME = 0;
    /** DTYPE: in home */
    public static final int DTYPE_IN_HOME = 1;
    /** DTYPE: in office */
    public static final int DTYPE_IN_OFFICE = 3;
    /** DTYPE: out office */
    public static final int DTYPE_OUT_OFFICE = 2;
    /** DTYPE: active */
    public static final int DTYPE_ACTIVE = 4;
    /** DTYPE: deactive */
    public static final int DTYPE_DEACTIVE = 5;
    /** DTYPE: wakeup */
    public static final int DTYPE_WAKEUP = 6;
    /** DTYPE: go out */
    public static final int DTYPE_GOOUT = 7;
    /** DTYPE: back */
    public static final int DTYPE_BACK = 8;
    /** DTYPE: sleep */
    public static final int DTYPE_SLEEP = 9;

    /** タイプなし */
    public static final int TYPE_NONE = 0;

    /** wakup:起床時 */
    public static final int TYPE_WAKEUP = 101;

    /** after wakup:起床後 */
    public static final int TYPE_AFTER_WAKEUP = 102;

    /** before goout home:外出前 */
    public static final int TYPE_BEFORE_GOOUT_HOME = 103;

    /**  AFTer goback home:帰宅後の処理 */
    public static final int TYPE_AFTER_GOBACK_HOME = 104;

    /** before sleep 就寝前の処理 */
    public static final int TYPE_BEFORE_SLEEP = 105;

    /** SLEEP 就寝 */
    public static final int TYPE_SLEEP = 106;

    /** event:タイプ put down の処理  */
    public static final int TYPE_PUTDOWN = 107;

    /** event:タイプ GRIP の処理  */
    public static final int TYPE_GRIP = 108;

    /** event:タイプ CHARGE START(充電開始) */
    public static final int TYPE_CHARGE_START = 109;

    /** event:タイプ CHARGE STOP(充電停止) */
    public static final int TYPE_CHARGE_STOP = 110;

    /** event:タイプ LOW BATTERY  */
    public static final int TYPE_LOW_BATT = 111;

    /** event:タイプ STOP_ALARM  */
    public static final int TYPE_STOP_ALARM = 112;

    /** event:タイプ COMPLETE CHARGE */
    public static final int TYPE_COMPLETE_BATT = 113;

    /** event:タイプ Shake */
    public static final int TYPE_SHAKE = 201;

    /** event:タイプ Drop */
    public static final int TYPE_DROP = 301;

    /** event:タイプ Headset */
    public static final int TYPE_HEADSET = 401;

    /** 受信イベント：イベント種類*/
    public static final String EXTRA_HABIT_TYPE = "EventType";

    /** 受信イベント: 発生したイベントの種類 */
    public static final String EXTRA_FROM_ACTION = "EventAction";

    /** 受信イベント：発生した時刻 */
    public static final String EXTRA_CURRENTTIME = "EventCurrentTime";

}
