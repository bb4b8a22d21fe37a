/*
 * Picks upcoming events to announce and publishes the current one, its matched keyword and the
 * list of event indexes through AppPreferences, together with a speech priority. updatePlan
 * chooses one of three windows. On a holiday morning, when DailyAreaExplorer.checkCurrentLocation
 * returns true, it takes today's events. Otherwise, with that check true, it takes seven days
 * around home, and with it false, seven days around the last known location. Each plan method
 * fills events, matchedKeywords, mode and lastLocation, which showCurrentEvent and onMessage then
 * read. After each spoken message, onMessage records the event as read under its URL and moves on
 * to the next playable one.
 */
package jp.co.welrirel.android.emopar.planner.eventinfo;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.EventDbKt;
import app.db.HomesDao;
import app.db.LocationDb;
import app.db.MyElementRepository;

import app.citycode.DailyAreaExplorer;
import app.citycode.DayTypeExplorer;

import app.events.visit.EventRecommender;
import app.events.visit.VisitEventDetector;

import app.environment.listener.EnabledListener;
import app.environment.listener.HomeLandmarkListener;
import app.environment.listener.IndexedFlagListener;
import app.environment.listener.NamedBundleListener;
import app.environment.listener.PreparedListener;
import app.environment.listener.StartStopListener;
import app.environment.listener.TimedLocationListener;

import app.util.DebugLog;

import settings.AppPreferences;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.welrirel.android.environment.db.contact.EventInfo2Data;
import jp.co.welrirel.android.environment.db.data.DayType;
import jp.co.welrirel.android.environment.db.data.LandmarkData;
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;

/**
 * イベント情報プランナー。
 *
 * <p>自宅と現在地の状態に応じてイベント情報を取得し、
 * メッセージ出力完了のたびに[onMessage]を起点に次候補を設定する。</p>
 */
public class EventInfoPlanner extends AbstractSpeechAgent implements StartStopListener, NamedBundleListener, TimedLocationListener, HomeLandmarkListener, EnabledListener, PreparedListener, IndexedFlagListener {

    /**
     * タグ名.
     */
    private static final String TAG = "EventInfoPlanner";

    /**
     * Key名：イベント情報データ.
     */
    private static final String KEY_EVENT_INFO_DATA = "EventInfoDataKey";

    /**
     * Key名：キーワード情報.
     */
    private static final String KEY_EVENT_INFO_MATCH_KEYWORD = "EventInfoMatchKeyword";

    /**
     * Key名：イベント情報インデックスリスト.
     */
    private static final String KEY_EVENT_INFO_INDEX_LIST = "EventInfo2IndexList";

    /**
     * リクエストID：イベント情報.
     */
    private static final String REQUEST_ID_EVENT_INFO = "EventInfo2";

    /**
     * キー名：スクレイピングNGタイトル.
     */
    private static final String KEY_SCRAPING_CONTENTS_BLACKLIST = "ScrapingContentsBlacklist";

    /**
     * キー名：画像.
     */
    private static final String KEY_CONTENTS_IMAGE = "ContentsImage";

    /**
     * 位置情報・日時チェック.
     */
    private DailyAreaExplorer locationChecker = null;

    /**
     * 日タイプチェッカー.
     */
    private DayTypeExplorer dayTypeResolver = null;

    /**
     * イベント情報リスト.
     */
    private List events = null;

    /**
     * プランナーモード：なし.
     */
    private static final int MODE_NONE = 0;

    /**
     * プランナーモード：7日以内.
     */
    private static final int MODE_WEEK = 1;

    /**
     * プランナーモード：当日.
     */
    private static final int MODE_TODAY = 2;

    /**
     * プランナーモード：近場.
     */
    private static final int MODE_NEAR = 3;

    /**
     * プランナーモード：現在モード.
     */
    private int mode = MODE_NONE;

    /**
     * イベント情報リストポインターインデックス.
     */
    private int index = 0;

    /**
     * イベント名とキーワードのマップ.
     */
    private Map matchedKeywords;

    /**
     * 前回のイベント取得基準位置.
     */
    private Location lastLocation = null;

    /**
     * 訪問イベント検出.
     */
    private VisitEventDetector locationTracker = new VisitEventDetector();

    @Override
    public String getAgentName() {
        return "EventInfo";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both explorers must be set before updatePlan runs, since updatePlan calls them without a
        // null check.
        locationChecker = DailyAreaExplorer.getInstance();
        dayTypeResolver = DayTypeExplorer.getInstance();

        // リスナー登録
        getDispatcher().registerListener(this, new Handler());
        // 画像・Blacklistの変更を受け取る
        getDispatcher().registerListenerTypes(Arrays.asList(KEY_CONTENTS_IMAGE, KEY_SCRAPING_CONTENTS_BLACKLIST),
                this, new Handler());

        matchedKeywords = new HashMap<>();
        // Plans once immediately, so a current event and priority exist as soon as the planner
        // resumes.
        updatePlan(System.currentTimeMillis());
        // 訪問イベント検出を開始する
        locationTracker.start(getAppContext());
    }

    @Override
    public void onReset() {
        // Unregistering and stopping the visit detector mirror the registrations and start made in
        // onResume.
        getDispatcher().unregisterListener(this);
        locationTracker.stop();
        super.onReset();
    }

    @Override
    public void onStart() {
        // Replans with the current time on every start, so a start after the date has changed gets
        // a fresh window.
        updatePlan(System.currentTimeMillis());
        locationTracker.reload();
    }

    @Override
    public void onStop() {
        // Only the visit detector is deactivated; listeners stay registered until onReset, so
        // replanning callbacks can still arrive while stopped.
        locationTracker.onDeactivate();
    }

    /**
     * プランを更新し、優先度を設定する.
     *
     * @param now 基準日時(ミリ秒).
     */
    private void updatePlan(long now) {
        SpeechPriority priority;
        // With the area check true on a holiday, the hour decides: 09:30 gives nowHour 9 and takes
        // planTodayEvents, while 12:00 gives 12 and takes planWeekEvents. With the check false,
        // the nearby plan is used whatever the day.
        if (locationChecker.checkCurrentLocation(getAppContext())) {
            if (dayTypeResolver.getTodayDayType(getAppContext())
                    == DayType.HOLIDAY) {
                Calendar calNow = Calendar.getInstance();
                calNow.setTimeInMillis(now);
                int nowHour = calNow.get(Calendar.HOUR_OF_DAY);
                if (0 <= nowHour && nowHour < 12) { // 0:00～12:00
                    priority = planTodayEvents(now);
                } else {
                    priority = planWeekEvents(now);
                }
            } else {
                priority = planWeekEvents(now);
            }
        } else {
            priority = planNearbyEvents(now);
        }
        // The plan methods that call clearEvent also return INVISIBLE, so this final call never
        // contradicts them.
        setPriority(priority);
    }

    /**
     * 当日のイベント情報をセットする.
     *
     * @param now 基準時刻（ミリ秒）.
     */
    private SpeechPriority planTodayEvents(long now) {
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(now);
        // Moves the window end to 23:59:59 of the same day. Only these fields are set, so the
        // milliseconds of now are kept; 09:30 gives an end of 23:59:59 that day.
        target.set(target.get(Calendar.YEAR), target.get(Calendar.MONTH),
                target.get(Calendar.DATE), 23, 59, 59);
        long margin = target.getTimeInMillis();
        // The home landmark is the base here, and lastLocation also becomes the reference for the
        // 50 km check in onTimedLocation; it is null when no home record exists.
        lastLocation = getLandmarkLocation();
        events = collectEvents(getAppContext(), lastLocation, now, margin);
        if (events.size() > 0) {
            matchedKeywords = buildKeywordMap(events);
            mode = MODE_TODAY;
            return showCurrentEvent();
        }
        // With nothing left today the week window is tried, so MODE_TODAY is only ever set with a
        // non-empty list.
        return planWeekEvents(now);
    }

    /**
     * 7日以内のイベント情報をセットする.
     * <p>DBからイベント情報レコードを取得する.</p>
     *
     * @param now 基準時刻（ミリ秒）.
     */
    private SpeechPriority planWeekEvents(long now) {
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(now);
        // Adds seven days, then snaps to the end of that day: Monday 10:00 gives the following
        // Monday 23:59:59, covering eight calendar days.
        target.add(Calendar.DAY_OF_MONTH, 7);
        target.set(target.get(Calendar.YEAR), target.get(Calendar.MONTH),
                target.get(Calendar.DATE), 23, 59, 59);
        long margin = target.getTimeInMillis();
        lastLocation = getLandmarkLocation();
        events = collectEvents(getAppContext(), lastLocation, now, margin);
        if (events.size() > 0) {
            matchedKeywords = buildKeywordMap(events);
            mode = MODE_WEEK;
            return showCurrentEvent();
        }
        // mode and index keep their previous values; only the stored event, the index list and the
        // priority are cleared.
        clearEvent();
        return SpeechPriority.INVISIBLE;
    }

    /**
     * 現在地付近のイベント情報をセットする.
     *
     * @param now 基準時刻（ミリ秒）.
     */
    private SpeechPriority planNearbyEvents(long now) {
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(now);
        target.add(Calendar.DAY_OF_MONTH, 7);
        target.set(target.get(Calendar.YEAR), target.get(Calendar.MONTH),
                target.get(Calendar.DATE), 23, 59, 59);
        long margin = target.getTimeInMillis();
        // Unlike the other two windows, the base is the last stored location instead of the home
        // landmark.
        lastLocation = LocationDb.getLastLocation(getAppContext());
        events = collectEvents(getAppContext(), lastLocation, now, margin);
        if (events.size() > 0) {
            matchedKeywords = buildKeywordMap(events);
            mode = MODE_NEAR;
            return showCurrentEvent();
        }
        clearEvent();
        return SpeechPriority.INVISIBLE;
    }

    /**
     * 指定したイベント情報の名前に含まれるキーワードのマップを取得する.
     *
     * @param events イベント情報のリスト.
     * @return イベント名とマッチしたキーワードのマップ.
     */
    private Map buildKeywordMap(List events) {
        // Keys are event names, so events that share a name share one entry.
        Map map = new HashMap();
        for (Iterator ite = events.iterator(); ite.hasNext(); ) {
            EventInfo2Data each = (EventInfo2Data) ite.next();
            String name = each.getName();
            if (name != null) {
                // Keywords are queried and sorted again for every named event.
                List mpmotoList = getSortedKeywords();
                for (Iterator mpmotoIte = mpmotoList.iterator(); mpmotoIte.hasNext(); ) {
                    MyElementKeyword mpmoto = (MyElementKeyword) mpmotoIte.next();
                    if (name.contains(mpmoto.getWord())) {
                        // Later matches overwrite earlier ones, so the kept keyword is the last
                        // match in the order getSortedKeywords returns. Its sort puts the earlier
                        // priority category and, within one category, the larger weight toward the
                        // end.
                        map.put(name, mpmoto);
                    }
                }
            }
        }
        return map;
    }

    private Location getLandmarkLocation() {
        // Null when no home record is stored.
        LandmarkData landmarkData = HomesDao.getHomeRecord(getAppContext());
        return landmarkData == null ? null : landmarkData.getLocation();
    }

    /**
     * イベント情報のリストを取得する.
     *
     * @param context     コンテキスト.
     * @param location    基準位置.
     * @param baseTime    開始日時(ミリ秒).
     * @param statusLimit 終了日時(ミリ秒).
     * @return イベント情報のリスト.
     */
    private static List collectEvents(Context context, Location location,
                                      long baseTime, long statusLimit) {
        // Results are appended in three passes: by visit count around home, by distance, then by
        // similarity; the later passes receive the list built so far.
        ArrayList mixedList = new ArrayList();
        LandmarkData landmarkData = HomesDao.getHomeRecord(context);
        Location originLocation = (landmarkData == null)
                ? null : landmarkData.getLocation();

        // 自宅位置を基準に取得
        if (null != originLocation) {
            // Only runs when a home location exists.
            List sortedListByTime = EventRecommender.Companion.recommendByVisitCount(
                    context, originLocation, baseTime, statusLimit);
            mixedList.addAll(sortedListByTime);
        }

        // 自宅位置または指定位置を基準に取得
        Location balanceLocation = location;
        // When updateScore returns true, the distance search uses home even if another location
        // was passed; with no home, the distance pass is then skipped.
        if (DailyAreaExplorer.getInstance().updateScore(context, location)) {
            balanceLocation = originLocation;
        }
        if (null != balanceLocation) {
            List sortedListByDistance = EventRecommender.Companion.recommendByDistance(
                    context, balanceLocation, baseTime, statusLimit, mixedList);
            mixedList.addAll(sortedListByDistance);
        }

        // The similarity pass runs even when both location-based passes were skipped.
        List similarRecommendedList = EventRecommender.Companion.recommendBySimilarity(
                context, baseTime, mixedList);
        mixedList.addAll(similarRecommendedList);

        return mixedList;
    }

    /**
     * 表示優先カテゴリでソートしたキーワードのリストを取得する.
     *
     * @return キーワードのリスト
     */
    private List getSortedKeywords() {
        // 表示優先カテゴリ（上位のものを優先する）
        List categories = Arrays.asList("emomemo", "schedule",
                "search", "photo", "season");
        // Queried with the five category names, 1 and null; the list is sorted before listed words
        // are excluded.
        List list = MyElementRepository.queryKeywords(getAppContext(),
                (String[]) categories.toArray(new String[0]),
                1, null);
        Collections.sort(list, (obj1, obj2) -> compareKeywords(categories, (MyElementKeyword) obj1, (MyElementKeyword) obj2));
        list = MyElementRepository.excludeListedWords(getAppContext(), list);
        return list;
    }

    /**
     * 再生可能なイベントデータのインデックス値を取得.
     *
     * @param context     コンテキスト.
     * @param eventList   イベントデータリスト
     * @param plannerMode プランナーモード
     * @return (見つかったインデックス値、見つからなかったら-1)
     */
    private static int findPlayableIndex(Context context, List eventList, int plannerMode) {
        int index;
        // Always scans from the start of the list rather than from the current index, so the first
        // unread event wins. Week and nearby modes skip any status of 1 or more, and today mode
        // skips only 2 or more. Statuses [2, 1, 0] give 1 in today mode and 2 in week mode.
        for (index = 0; index < eventList.size(); index++) {
            EventInfo2Data data = (EventInfo2Data) eventList.get(index);
            int status = EventDbKt.getStatus(
                    context, String.valueOf(data.getUrl()));
            if ((plannerMode == MODE_WEEK || plannerMode == MODE_NEAR)
                    && status >= 1) {
                continue;
            }
            if (plannerMode == MODE_TODAY && status >= 2) {
                continue;
            }
            // 再生可能なデータ
            break;
        }
        // When nothing matched, the loop ends at size, which maps to -1.
        return (index >= eventList.size()) ? -1 : index;
    }

    /**
     * キーワードの比較を行う.
     *
     * @param categories カテゴリの順番
     * @param obj1       キーワード1
     * @param obj2       キーワード2
     * @return 比較結果
     */
    private static int compareKeywords(List categories, MyElementKeyword obj1, MyElementKeyword obj2) {
        // カテゴリで比較
        int i1 = categories.indexOf(obj2.getCategory());
        // The operands are swapped, so categories later in the list sort first. Comparing an
        // emomemo keyword (position 0) with a season keyword (position 4) gives 4 - 0 = 4, placing
        // emomemo after season. Equal categories fall back to ascending weight.
        int i2 = categories.indexOf(obj1.getCategory());
        int result = i1 - i2;
        if (result != 0) {
            return result;
        }
        // カテゴリが同じなら重みで比較
        return obj1.getWeight() - obj2.getWeight();
    }

    /**
     * 現在のイベント情報をセットする.
     *
     * @return 設定する優先度.
     */
    private SpeechPriority showCurrentEvent() {
        // 再生可能なデータが見つかるまで先に進める
        int tmpIndex = findPlayableIndex(getAppContext(), events, mode);
        // If no event is playable, index keeps its previous value (reset to 0 if past the end),
        // the event at that index is stored again, and the priority stays BACKGROUND.
        SpeechPriority isEventFound = SpeechPriority.BACKGROUND;
        // A found index replaces index, and mode then picks the priority.
        if (tmpIndex >= 0) {
            index = tmpIndex;
            switch (mode) {
                case MODE_NEAR:
                    isEventFound = SpeechPriority.MIDDLE;
                    break;
                case MODE_TODAY:
                    // HIGH only when the event starts on the current clock's day of the year, not
                    // the plan's now; events starting later in the window get LOW.
                    Calendar calToday = Calendar.getInstance();
                    int today = calToday.get(Calendar.DAY_OF_YEAR);
                    EventInfo2Data data = (EventInfo2Data) events.get(index);
                    calToday.setTimeInMillis(data.getPeriod_start());
                    int day = calToday.get(Calendar.DAY_OF_YEAR);
                    isEventFound = (day == today) ? SpeechPriority.HIGH : SpeechPriority.LOW;
                    break;
                case MODE_WEEK:
                    isEventFound = SpeechPriority.MIDDLE;
                    break;
                default:
                    break;
            }
        }

        // Only reachable through onMessage, since each plan method checks the size before calling
        // here.
        if (events.isEmpty()) {
            clearEvent();
            isEventFound = SpeechPriority.INVISIBLE;
        } else {
            // A new, shorter list can leave index past its end when no playable event was found.
            if (index >= events.size()) {
                index = 0;
            }
            EventInfo2Data data = (EventInfo2Data) events.get(index);
            AppPreferences.getInstance().putParcelable(KEY_EVENT_INFO_DATA, data);
            // Stores null for the keyword when no keyword matched this event's name.
            AppPreferences.getInstance().putParcelable(KEY_EVENT_INFO_MATCH_KEYWORD, (Parcelable) matchedKeywords.get(data.getName()));
        }

        // インデクスリストを保存
        AppPreferences.getInstance().putIntArray(KEY_EVENT_INFO_INDEX_LIST, toIndexArray(events));
        return isEventFound;
    }

    /**
     * Copies each event's own index value, not its list position, one entry per event in list
     * order.
     */
    private int[] toIndexArray(List source) {
        int[] indexes = new int[source.size()];
        for (int i = 0; i < source.size(); i++) {
            EventInfo2Data data = (EventInfo2Data) source.get(i);
            indexes[i] = data.getIndex();
        }
        return indexes.clone();
    }

    /**
     * 現在のイベントをクリアする.
     */
    private void clearEvent() {
        // Readers of these keys then see no current event and an empty index list.
        AppPreferences.getInstance().putParcelable(KEY_EVENT_INFO_DATA, null);
        AppPreferences.getInstance().putIntArray(KEY_EVENT_INFO_INDEX_LIST, new int[]{});
        setPriority(SpeechPriority.INVISIBLE);
    }

    /**
     * 時刻の一致した区間内で位置情報を受け取った時に呼ばれます。.
     *
     * @param location 検知した位置情報.
     * @param baseTime 基準日時（ミリ秒）.
     */
    @Override
    public void onTimedLocation(Location location, long baseTime) {
        if (location == null) {
            return;
        }
        // 訪問イベント検出へ位置情報を渡す
        locationTracker.onLocationChanged(location);
        // lastLocation is set only by the plan methods, so the gate measures from the last plan's
        // base, and with no base every location is sent. A point 49.9 km away returns here; 50 km
        // or more sends a request.
        if (lastLocation != null) {
            float[] result = new float[1];
            Location.distanceBetween(
                    location.getLatitude(),
                    location.getLongitude(),
                    lastLocation.getLatitude(),
                    lastLocation.getLongitude(),
                    result);
            // 前回の基準位置から50km以上離れている場合のみ通信する
            if (result[0] < 50000.0f) {
                return;
            }
        }

        Bundle params = new Bundle();
        params.putParcelable("Location", location);
        // Asks the dispatcher for event data around this location; the plan itself is not rebuilt
        // here.
        getDispatcher().sendEvent(REQUEST_ID_EVENT_INFO, TAG, params);
    }

    /**
     * フラグの変化を受け取る.
     *
     * @param index フラグのインデックス.
     * @param flag  フラグの値.
     */
    @Override
    public void onIndexedFlag(int index, boolean flag) {
        // Only flag index 1 turning true triggers a replan; false values and other indexes are
        // ignored.
        if (index == 1
                && flag) {
            updatePlan(System.currentTimeMillis());
        }
    }

    @Override
    public void onEnabledChanged(boolean enabled) {
    }

    /**
     * 自宅ランドマークが変化した場合に呼ばれます。.
     *
     * @param newLandmark 新しい自宅ランドマーク
     */
    @Override
    public void onHomeLandmark(LandmarkHomeData newLandmark) {
        // Missing or unconfirmed landmarks are ignored, so only a confirmed home change replans.
        if (null == newLandmark || !newLandmark.isConfirmed()) {
            return;
        }
        updatePlan(System.currentTimeMillis());
    }

    @Override
    public void onPrepared() {
        updatePlan(System.currentTimeMillis());
    }

    /**
     * NamedDataが変更されると呼ばれる.
     */
    @Override
    public void onNamedBundle(String key, Bundle b) {
        // Blacklist更新のときはイベント情報を再取得する
        if (KEY_SCRAPING_CONTENTS_BLACKLIST.equals(key)) {
            // Changes under the image key also arrive here through the registration in onResume,
            // but they do not replan.
            updatePlan(System.currentTimeMillis());
        }
    }

    @Override
    public void onProgress(int percentage) {
        super.onProgress(percentage);
        // A progress of -1 hides this agent.
        if (percentage == -1) {
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    @Override
    public void onMessage(OutputType outputType) {
        super.onMessage(outputType);
        EventInfo2Data eventData
                = (EventInfo2Data) AppPreferences.getInstance().getParcelable(KEY_EVENT_INFO_DATA);
        if (eventData != null) {
            // Status is saved under the event URL here, the same key findPlayableIndex reads it
            // under.
            String url = String.valueOf(eventData.getUrl());
            // 状態が2でなければ再生済みとして記録する
            if (2 != EventDbKt.getStatus(
                    getAppContext(), url)) {
                // Today mode writes status 2 and other modes write 1, and a status already at 2 is
                // never lowered. With findPlayableIndex, an event read in today mode is then
                // skipped in every mode, while one read in week mode can still be picked in today
                // mode.
                if (mode == MODE_TODAY) {
                    EventDbKt.saveStatus(getAppContext(), url, 2);
                } else {
                    EventDbKt.saveStatus(getAppContext(), url, 1);
                }
            }
        } else {
            DebugLog.logInfo(TAG, "Skip markEventRead because KEY_EVENT_INFO_DATA is null.");
        }

        // The increment only decides the result when nothing is playable; otherwise
        // showCurrentEvent replaces index with the first unread event from the start. Events A, B,
        // C with A just read give index 1, and the scan also lands on B.
        index++;
        if (index >= events.size()) {
            index = 0;
        }
        // 次のイベント情報をセットする
        SpeechPriority priority = showCurrentEvent();
        // Any priority whose value is at or above LOW's is replaced by LOW before being set; lower
        // values pass unchanged.
        if (priority.getValue() >= SpeechPriority.LOW.getValue()) {
            priority = SpeechPriority.LOW;
        }
        setPriority(priority);
    }
}
