/*
 * Supplies context variables about one event whose data object is kept in AppPreferences under
 * "EventInfoDataKey", plus topic-word variables for the keyword stored under
 * "EventInfoMatchKeyword". The three static key lists decide each key's type. The constructor
 * declares every listed key through addVariable, and loadVariable checks membership in the same
 * lists to choose a branch. A request for any string or topic key writes all eight event strings
 * at once, and topic keys also fill the four topic values through a MyElementRepository lookup.
 * Numeric keys compute day counts against today's local midnight.
 */
package app.collector;

import android.content.Context;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import app.citycode.CityCodeExplorer;
import app.format.DateFormatter;
import app.db.HomesDao;
import app.db.MyElementRepository;
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data;
import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.MyElementData;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;
import settings.AppPreferences;

/**
 * イベント情報からコンテキスト変数を取得するプロバイダ。
 */
public class EventDataProvider extends AbstractDataCollector {

    /**
     * The initializer here runs before the static block below because static initialization
     * follows source order, so the add calls there find a ready list; the lists are shared by
     * every instance.
     */
    private static final List<String> eventStringKeys = new ArrayList<>();

    private static final List<String> eventTopicKeys;

    private static final List<String> eventNumberKeys;

    private Context context;

    /**
     * Every key in the three lists is declared with its type; a key left out of them is neither
     * declared nor handled by loadVariable.
     */
    public EventDataProvider(Context context) {
        this.context = context;

        for (String key : eventStringKeys) {
            this.addVariable(ValueType.String, key);
        }

        for (String key : eventTopicKeys) {
            this.addVariable(ValueType.String, key);
        }

        for (String key : eventNumberKeys) {
            this.addVariable(ValueType.Number, key);
        }
    }
    static {
        // イベント情報の文字列型の変数
        eventStringKeys.add("EventID");
        eventStringKeys.add("EventName");
        eventStringKeys.add("EventKana");
        eventStringKeys.add("EventGenre");
        eventStringKeys.add("EventGenreSpeak");
        eventStringKeys.add("EventPlace");
        eventStringKeys.add("EventGenreID");
        eventStringKeys.add("EventFormatDate");


        // 自分ワード関連の文字列型の変数
        eventTopicKeys = new ArrayList<>();
        eventTopicKeys.add("EventTopicAICategory");
        eventTopicKeys.add("EventTopicAIHitWord");
        eventTopicKeys.add("EventTopicAIParentWord");
        eventTopicKeys.add("EventTopicAIScheduleDate");

        // 日数の数値型の変数
        eventNumberKeys = new ArrayList<>();
        eventNumberKeys.add("EventRemainDay");
        eventNumberKeys.add("EventDays");
    }

    /**
     * イベント情報の変数を読み込む。
     *
     * @param key 変数名
     * @param dissmyWord 母数
     */
    @Override
    void loadVariable(String key, String... dissmyWord) {
        // String and topic keys share this branch because topic values are written only after the
        // base event strings; numeric keys go to the second branch and any other key is ignored.
        if (eventStringKeys.contains(key) || eventTopicKeys.contains(key)) {
            EventInfo2Data eventInfoData = (EventInfo2Data) AppPreferences.getInstance().getObject("EventInfoDataKey");

            // Without stored event data only the requested key is set to null; the other keys are
            // not touched.
            if (eventInfoData == null) {
                this.putString(key, null);
                return;
            }

            // イベントID
            this.putString("EventID", String.valueOf(eventInfoData.getIndex()));

            // イベント名
            this.putString("EventName", eventInfoData.getName());

            // イベント名（読み）
            String readName = eventInfoData.getRead_name();

            // A null or empty reading falls back to the plain name.
            if (TextUtils.isEmpty(readName)) {
                readName = eventInfoData.getName();
            }

            this.putString("EventKana", readName);

            // イベントジャンル
            this.putString("EventGenre", eventInfoData.getGenre());

            this.putString("EventGenreSpeak", eventInfoData.getGenre_speak());

            // イベント場所（読み）
            // 場所が無い場合は市区町村の読み、自宅と同じ市区町村なら町名の読みを使う
            String eventPlace = eventInfoData.getPlace();
            // With a null or empty place, the city pronunciation is used, unless the home
            // landmark's cached city has the same city code as the event, in which case the town
            // pronunciation replaces it. TextUtils.equals also counts two null codes as equal, and
            // with no home record or no cached city the city pronunciation stays.
            if (TextUtils.isEmpty(eventPlace)) {
                eventPlace = eventInfoData.getCity_name_pronounce();

                LandmarkData home = HomesDao.getHomeRecord(context);
                if (home != null) {
                    CityCodeData cityCodeData = CityCodeExplorer.getInstance(context).getCachedCity(home.getLocation());
                    if (cityCodeData != null && TextUtils.equals(cityCodeData.getCityCode(), eventInfoData.getCity_code())) {
                        eventPlace = eventInfoData.getTown_name_pronounce();
                    }
                }
            }

            this.putString("EventPlace", eventPlace);

            // プレワードのジャンル
            String preword = eventInfoData.getPreword_genre();
            // Lower-cased using the default locale's rules; a null genre stays null.
            this.putString("EventGenreID", preword != null ? preword.toLowerCase() : preword);

            // イベント予定日
            Calendar scheduleDateCal = Calendar.getInstance();
            // Only the start time is formatted, in the default time zone, with the weekday name
            // taken from the default locale.
            scheduleDateCal.setTimeInMillis(eventInfoData.getPeriod_start());
            SimpleDateFormat formatter = new SimpleDateFormat("M月d日(E)", Locale.getDefault());

            this.putString("EventFormatDate", formatter.format(scheduleDateCal.getTime()));

            // 自分ワード関連
            if (eventTopicKeys.contains(key)) {
                // If the matched keyword or its element is missing, only the requested topic key
                // becomes null, while the event strings above are already written.
                MyElementKeyword myElementKeyword = (MyElementKeyword) AppPreferences.getInstance().getObject("EventInfoMatchKeyword");

                if (myElementKeyword == null) {
                    this.putString(key, null);
                    return;
                }

                MyElementData myElementData = MyElementRepository.getElementOfKeyword(context, myElementKeyword);

                if (myElementData == null) {
                    this.putString(key, null);
                    return;
                }

                this.putString("EventTopicAIHitWord", myElementKeyword.getWord());
                this.putString("EventTopicAICategory", myElementKeyword.getCategory());
                this.putString("EventTopicAIParentWord", myElementData.getSpeak());

                // スケジュールの場合は日付
                this.putString("EventTopicAIScheduleDate", null);
                if ("schedule".equals(myElementKeyword.getCategory())) {
                    MyElementData scheduleElement = MyElementRepository.getElementOfKeyword(context, myElementKeyword);
                    if (scheduleElement != null) {
                        String scheduleDate = DateFormatter.toDateString(scheduleElement.getTimeLimit());
                        this.putString("EventTopicAIScheduleDate", scheduleDate);
                    }
                }
            }
        } else if (eventNumberKeys.contains(key)) {
            EventInfo2Data eventInfoData = (EventInfo2Data) AppPreferences.getInstance().getObject("EventInfoDataKey");

            if (eventInfoData == null) {
                this.putNumber(key, null);
                return;
            }

            // Both numeric values are written together, whichever numeric key was requested.
            long eventTimeStart = eventInfoData.getPeriod_start();
            long eventTimeEnd = eventInfoData.getPeriod_end();

            // Today's local midnight is the reference, so the day count does not depend on the
            // time of this call.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0); // 時を0に
            calendar.set(Calendar.MINUTE, 0);      // 分を0に
            calendar.set(Calendar.SECOND, 0);      // 秒を0に
            calendar.set(Calendar.MILLISECOND, 0); // ミリ秒を0に

            long beginTime = calendar.getTimeInMillis();

            // イベント開始日までの残日数
            long day = (eventTimeStart - beginTime) / (1000 * 60 * 60 * 24);
            this.putNumber("EventRemainDay", (float) day);

            // イベントの開催日数
            this.putNumber("EventDays", (float) ((eventTimeEnd - eventTimeStart) / (1000 * 60 * 60 * 24) + 1));
        }

    }
}
