/*
 * Chooses one weather topic for a speech agent, from two sources: schedule or memo elements whose
 * place lies 1 to 3 days ahead, and the user's hometown. A place is used only when it lies outside
 * the user's home prefecture. updateWeatherData optionally rebuilds the candidate list, optionally
 * starts downloads for areas whose weather is stale, and selects the first candidate that has
 * stored daily weather. It saves the selection to preferences and sets the agent's priority. Alarm
 * broadcasts, time changes and enabled changes rebuild everything, download callbacks only
 * reselect, and onMessage marks the spoken topic and moves on. The callbacks share candidates,
 * selectedTopic and lastUpdateTimes, and each one locks on the candidates list.
 */
package jp.co.welrirel.android.emopar.planner.weather;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.MyElementRepository;
import app.db.WeatherDao;
import app.db.WeatherTopicDao;

import app.db.HomesDao;

import app.environment.listener.EnabledListener;
import app.environment.listener.KeyListener;

import app.util.DateUtils;
import app.util.DebugLog;

import app.consent.ConsentPreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.citycode.CityCodeExplorer;

import settings.AppPreferences;

import jp.co.welrirel.android.emopar.planner.schedule.SchedulePlanner;
import jp.co.welrirel.android.environment.db.WeatherDataIf;
import jp.co.welrirel.android.environment.db.data.CityCodeData;
import jp.co.welrirel.android.environment.db.data.MyElementData;
import jp.co.welrirel.android.environment.db.data.MyElementKeyword;
import jp.co.welrirel.android.environment.db.data.WeatherData;

public class WeatherTopicPlanner extends AbstractSpeechAgent
        implements KeyListener, EnabledListener {

    /**
     * One possible topic: the element word, the area keyword that was resolved to a place, its
     * category, the time limit, the location, the day offset and, once chosen, its weather.
     * collectCandidates and findHometownCandidate always build these with diffDays 0, and
     * updateWeatherData copies them with the real offset.
     */
    public static class TopicCandidate {

        private String baseWord;
        /**
         * Epoch millis of the element's time limit, or midnight of today or tomorrow for the
         * hometown topic; together with baseWord and category it identifies the topic in
         * WeatherTopicDao.
         */
        private long timeLimit;
        private String keyWord;
        private String category;
        private Location location;
        /**
         * Calendar-day offset from today, passed to WeatherDao.getDailyWeather to pick the
         * forecast day.
         */
        private int diffDays;
        private WeatherData weatherData;

        TopicCandidate(
                WeatherData weatherData,
                Location location,
                String baseWord,
                String keyWord,
                String category,
                long timeLimit,
                int diffDays) {
            this.weatherData = weatherData;
            this.location = location;
            this.baseWord = baseWord;
            this.keyWord = keyWord;
            this.category = category;
            this.timeLimit = timeLimit;
            this.diffDays = diffDays;
        }

        public String getBaseWord() {
            return baseWord;
        }

        public String getCategory() {
            return category;
        }

        public int getDiffDays() {
            return diffDays;
        }

        public String getKeyWord() {
            return keyWord;
        }

        public Location getLocation() {
            return location;
        }

        public long getTimeLimit() {
            return timeLimit;
        }

        public WeatherData getWeatherData() {
            return weatherData;
        }

        /**
         * The only mutable field; it is set just when updateWeatherData selects this candidate.
         */
        public void setWeatherData(WeatherData weatherData) {
            this.weatherData = weatherData;
        }
    }

    private static final String TAG = "WeatherTopicPlanner";

    /**
     * Ordered with destinations first by time and the hometown last. The list object also serves
     * as the lock that every callback takes before it touches candidates or selectedTopic.
     */
    private final List candidates;
    /**
     * Maps an area keyword to the millis when a download for it was last reported. Each new record
     * prunes entries older than three days.
     */
    private HashMap lastUpdateTimes;
    private AlarmReceiver alarmReceiver;
    // Keyword types checked for a destination, in order of preference
    private static List keywordTypes = new ArrayList() {
        {
            add(1);
            add(2);
        }
    };

    private TopicCandidate selectedTopic;
    /**
     * True between startListening and stopListening.
     */
    private boolean started = false;

    public WeatherTopicPlanner() {
        candidates = new ArrayList();
        lastUpdateTimes = new HashMap();
    }

    /**
     * Keys are gathered first and removed afterwards, because removing from a HashMap while
     * iterating its entry set would throw ConcurrentModificationException. Math.abs means that a
     * clock moved back by three days or more also drops an entry.
     */
    private void cleanLastUpdateTimes() {
        long now = System.currentTimeMillis();
        ArrayList arrayList = new ArrayList();
        for (Map.Entry entry : (Set<Map.Entry>) lastUpdateTimes.entrySet()) {
            long elapsedDay = Math.abs(now - ((Long) entry.getValue()).longValue());
            if (elapsedDay >= TimeUnit.DAYS.toMillis(3)) {
                arrayList.add((String) entry.getKey());
            }
        }
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            String area = (String) it.next();
            lastUpdateTimes.remove(area);
            DebugLog.logVerbose(TAG, "clean lastUpdateTime: " + area);
        }
    }

    /**
     * An area with no record has lastUpdate 0, so the difference is huge and it downloads.
     * Otherwise it downloads only after a full day, or when the clock has moved a day behind the
     * record. This agent is passed as the listener for the result.
     */
    private void downloadWeatherIfStale(Location location, String area) {
        long now = System.currentTimeMillis();
        long lastUpdate = getLastUpdateTime(area);
        if (Math.abs(now - lastUpdate) >= TimeUnit.DAYS.toMillis(1)) {
            new WeatherDataIf().updateSpecifiedLocation(
                    getAppContext(),
                    location,
                    area,
                    this);
            return;
        }
        DebugLog.logVerbose(TAG, "skip downloading weather: " + area + ", lastUpdate: "
                + new SimpleDateFormat("yyyy'/'MM'/'dd' 'HH':'mm':'ss", Locale.getDefault())
                       .format(new Date(lastUpdate)));
    }

    /**
     * Compares midnights, not elapsed time, so tomorrow at 00:30 is 1 even when now is 23:50.
     * Rounding absorbs daylight-saving days: a 23-hour gap gives 0.958, which rounds to 1. Past
     * days come out negative.
     */
    private static int diffDays(long timeLimit) {
        long day = startOfDayMillis(timeLimit);
        long todayMidnight = todayMidnightMillis();
        return (int) Math.round((day - todayMidnight) / 86400000.0);
    }

    /**
     * Only the first keyword of the homecountry category is used, and it is resolved as a
     * prefecture only, never as a city. Returns null when there is no keyword, its word is null,
     * the prefecture is unknown or the user lives in it.
     */
    private TopicCandidate findHometownCandidate() {
        TopicCandidate candidate = null;
        String[] strArr = new String[]{"homecountry"};
        List<MyElementKeyword> list = MyElementRepository.getKeywordsByCategories(
                getAppContext(), strArr);
        if (list != null && !list.isEmpty()) {
            MyElementKeyword keyword = list.get(0);
            String word = keyword.getWord();
            if (word != null) {
                DebugLog.debugLog(TAG, "found hometown candidate: " + word);
                Location location = CityCodeExplorer.getInstance(getAppContext())
                                            .getPrefectureLocation(word);
                if (location != null) {
                    DebugLog.logVerbose(TAG, "found hometown, area: " + word + ", location: "
                            + location.toString());
                    if (!isInHometownPrefecture(getAppContext(), location)) {
                        candidate = new TopicCandidate(null, location, keyword.getWord(),
                                keyword.getWord(), keyword.getCategory(), 0, 0);
                    } else {
                        DebugLog.logVerbose(TAG, "Living in hometown prefecture, skip.");
                    }
                }
            }
        }
        return candidate;
    }

    /**
     * Returning 0 for an unknown area makes downloadWeatherIfStale treat it as never downloaded.
     */
    private long getLastUpdateTime(String area) {
        if (lastUpdateTimes.containsKey(area)) {
            return ((Long) lastUpdateTimes.get(area)).longValue();
        }
        return 0;
    }

    /**
     * Used as the expiry that onMessage stores with each spoken topic.
     */
    private long tomorrowMidnightMillis() {
        Calendar instance = Calendar.getInstance();
        instance.add(Calendar.DAY_OF_YEAR, 1);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis();
    }

    /**
     * Builds destination candidates from elements 1 to 3 calendar days ahead, at most one per day.
     * The schedule category is queried only when consent for SchedulePlanner is fully given, and
     * memo elements are always included. Returns an empty list when nothing qualifies.
     */
    public static List collectCandidates(Context context) {
        boolean canSchedule = ConsentPreferenceManager.getInstance(context).isFullyAgreedFor(SchedulePlanner.class.getName());
        String[] strArr = canSchedule
                ? new String[]{"schedule", "emomemo"}
                : new String[]{"emomemo"};
        List<MyElementData> list = MyElementRepository.getElementsByCategories(context, strArr);

        ArrayList arrayList = new ArrayList();
        if (!list.isEmpty()) {
            // Start of the day of the last added candidate; 0 until the first one is added.
            long day = 0;
            if (list.size() > 1) {
                // Sorting ascending by time limit keeps same-day elements next to each other and
                // puts the earliest first. This is why comparing with only the last added day
                // enforces one per day. For example, with elements tomorrow at 10:00, tomorrow at
                // 18:00 and the day after, the first and third are kept.
                Collections.sort(list, new TimeLimitComparator());
            }
            for (MyElementData myelem : list) {
                if (myelem != null) {
                    DebugLog.debugLog(TAG, "MyElementData = " + myelem.getWord());
                    Long timeLimit = myelem.getTimeLimit();
                    if (timeLimit == null) {
                        DebugLog.debugLog(TAG, "timelimit = null, skip.");
                    } else {
                        long startDay = startOfDayMillis(timeLimit);
                        // A past element gives a negative value and today's gives 0; both are
                        // skipped, as is anything four or more days out.
                        int diff = diffDays(timeLimit);
                        // Only one destination per day, 1 to 3 days ahead
                        if (diff < 1 || 3 < diff || day == startDay) {
                            DebugLog.debugLog(TAG, "today = " + todayMidnightMillis()
                                    + ", startDay = " + startDay
                                    + ", addedDay = " + day + ", skip.");
                        } else {
                            // An element with no child keywords has no place to look up and adds
                            // nothing.
                            List children = MyElementRepository.getChildKeywords(context, myelem);
                            if (children != null && !children.isEmpty()) {
                                // Set when a child yields a candidate; it stops the outer loop
                                // over keyword types so that each element adds at most one
                                // candidate.
                                boolean done = false;
                                Iterator it = keywordTypes.iterator();
                                while (true) {
                                    if (!it.hasNext()) {
                                        break;
                                    }
                                    int type = ((Integer) it.next()).intValue();
                                    Iterator it2 = children.iterator();
                                    while (true) {
                                        if (!it2.hasNext()) {
                                            break;
                                        }
                                        MyElementKeyword child = (MyElementKeyword) it2.next();
                                        // All children are scanned for the first type before any
                                        // child of the second type is tried, so type order
                                        // outranks child order.
                                        if (type == child.getType()) {
                                            String area = child.getWord();
                                            if (area == null) {
                                                continue;
                                            }
                                            DebugLog.debugLog(TAG,
                                                    "found destination candidate: " + area);
                                            Location location;
                                            // A word that MyElementRepository judges to carry an
                                            // honorific or title with its parent is not looked up
                                            // at all, which leaves it without a location.
                                            if (!MyElementRepository
                                                    .containsHonorificOrTitle(area,
                                                            child.getParent())) {
                                                // The prefecture lookup comes first and a city
                                                // lookup is the fallback; a word that matches
                                                // neither is skipped.
                                                location = CityCodeExplorer
                                                                   .getInstance(context)
                                                                   .getPrefectureLocation(area);
                                                if (location == null) {
                                                    location = CityCodeExplorer
                                                                       .getInstance(context)
                                                                       .getCityLocation(area);
                                                }
                                            } else {
                                                location = null;
                                            }
                                            if (location == null) {
                                                continue;
                                            }
                                            DebugLog.debugLog(TAG, "found destination, area: "
                                                    + area
                                                    + ", type: " + type
                                                    + ", timeLimit: " + timeLimit
                                                    + ", location: " + location.toString());
                                            // A place inside the home prefecture does not end the
                                            // search; the remaining children and types are still
                                            // tried.
                                            if (!isInHometownPrefecture(context, location)) {
                                                arrayList.add(
                                                        new TopicCandidate(null, location, myelem.getWord(),
                                                                child.getWord(), child.getCategory(),
                                                                timeLimit.longValue(), 0));
                                                // Recording the day here is what makes the next
                                                // element on the same day fail the check above.
                                                day = startDay;
                                                done = true;
                                                break;
                                            }
                                            DebugLog.debugLog(TAG,
                                                    "Living in destination prefecture, skip.");
                                        }
                                    }
                                    if (done) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Midnight today in the default time zone; diffDays measures against it.
     */
    private static long todayMidnightMillis() {
        Calendar instance = Calendar.getInstance();
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis();
    }

    /**
     * Looks up the city at the location and compares its prefecture code with the stored home
     * code. Returns false for a null location or when no city is found there.
     */
    private static boolean isInHometownPrefecture(Context context, Location location) {
        boolean z = false;
        if (location != null) {
            String prefCode = HomesDao.getHomePrefCode(context);
            CityCodeData cityCodeData = CityCodeExplorer.getInstance(context).lookupCity(location);
            if (cityCodeData != null) {
                z = cityCodeData.getPrefCode().equals(prefCode);
            }
        }
        return z;
    }

    /**
     * Pruning on every record keeps the map from growing with areas that are no longer topics.
     */
    private void recordLastUpdate(String area) {
        cleanLastUpdateTimes();
        lastUpdateTimes.put(area, Long.valueOf(System.currentTimeMillis()));
    }

    /**
     * A Handler with no arguments binds to the calling thread's Looper, so dispatcher callbacks
     * arrive on that thread. The first alarm fires one minute later and performs the first full
     * refresh.
     */
    private void startListening() {
        getDispatcher().registerListener(this, new Handler());
        alarmReceiver = new AlarmReceiver();
        alarmReceiver.registerListeners();
        alarmReceiver.scheduleAlarm();
        started = true;
    }

    /**
     * The null check lets this run even when listening never started; the dispatcher
     * unregistration is not guarded that way.
     */
    private void stopListening() {
        getDispatcher().unregisterListener(this);
        if (alarmReceiver != null) {
            alarmReceiver.cancelAlarm();
            alarmReceiver.unregisterListeners();
            alarmReceiver = null;
        }
        started = false;
    }

    /**
     * Midnight of the given instant's day in the default time zone; collectCandidates uses it for
     * the one-per-day rule.
     */
    private static long startOfDayMillis(long timeLimit) {
        Calendar instance = Calendar.getInstance();
        instance.setTimeInMillis(timeLimit);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        return instance.getTimeInMillis();
    }

    /**
     * With refresh set, the candidate list is rebuilt; without it, the current list is reused.
     * With download set, a stale-weather download is started for every candidate, even after one
     * has been selected. Selection takes the first candidate in list order whose daily weather is
     * stored. Callers hold the candidates lock.
     */
    private void updateWeatherData(boolean refresh, boolean download) {
        DebugLog.debugLog(TAG,
                "updateWeatherData refresh: " + refresh + ", download: " + download);
        // Cleared first so that a candidate without weather now does not stay selected.
        selectedTopic = null;
        if (refresh) {
            // Ends as today's midnight, or tomorrow's from 17:00 on; for example, 18:30 gives
            // tomorrow 00:00 with diffDays 1. This becomes the hometown topic's time limit.
            Calendar instance = Calendar.getInstance();
            int diffDays = 0;
            int hourOfDay = instance.get(Calendar.HOUR_OF_DAY);
            // From 17:00 on, the hometown topic is about tomorrow
            if (hourOfDay >= 17) {
                instance.add(Calendar.DAY_OF_YEAR, 1);
                diffDays = 1;
            }
            instance.set(Calendar.HOUR_OF_DAY, 0);
            instance.set(Calendar.MINUTE, 0);
            instance.set(Calendar.SECOND, 0);
            instance.set(Calendar.MILLISECOND, 0);
            candidates.clear();
            // Expired records are deleted before the spoken-topic checks below, so their topics
            // can be offered again.
            WeatherTopicDao.deleteExpiredTopics(getAppContext());
            Iterator it = collectCandidates(getAppContext()).iterator();
            while (it.hasNext()) {
                TopicCandidate candidate = (TopicCandidate) it.next();
                if (candidate != null) {
                    // Destinations are matched with their time limit, so the same element moved to
                    // another time counts as a new topic. The hometown check below ignores the
                    // time limit and stays suppressed while its stored record remains.
                    if (WeatherTopicDao.hasTopicWithTimeLimit(getAppContext(),
                                candidate.getBaseWord(), candidate.getCategory(), candidate.getTimeLimit())) {
                        DebugLog.logVerbose(TAG, "already spoken Element: " + candidate.getBaseWord());
                    } else {
                        // The offset is recomputed here because collectCandidates leaves it at 0.
                        int diff = diffDays(candidate.getTimeLimit());
                        candidates.add(new TopicCandidate(
                                null, candidate.getLocation(), candidate.getBaseWord(),
                                candidate.getKeyWord(), candidate.getCategory(), candidate.getTimeLimit(), diff));
                    }
                }
            }
            TopicCandidate candidate = findHometownCandidate();
            if (candidate != null) {
                if (WeatherTopicDao.hasTopic(getAppContext(),
                            candidate.getBaseWord(), candidate.getCategory())) {
                    DebugLog.logVerbose(TAG, "already spoken Element: " + candidate.getBaseWord());
                } else {
                    candidates.add(new TopicCandidate(null, candidate.getLocation(),
                            candidate.getBaseWord(), candidate.getKeyWord(), candidate.getCategory(),
                            instance.getTimeInMillis(), diffDays));
                }
            }
        }
        Iterator it2 = candidates.iterator();
        while (it2.hasNext()) {
            DebugLog.logVerbose(TAG,
                    "candidate Elements List: " + ((TopicCandidate) it2.next()).getBaseWord());
        }
        Iterator it3 = candidates.iterator();
        while (it3.hasNext()) {
            TopicCandidate candidate = (TopicCandidate) it3.next();
            if (download) {
                // The keyword serves as the area key for staleness. Any finished download comes
                // back through onKeyChanged, which reselects.
                downloadWeatherIfStale(candidate.getLocation(), candidate.getKeyWord());
            }
            if (selectedTopic == null) {
                WeatherData weatherData = WeatherDao.getDailyWeather(getAppContext(),
                        candidate.getDiffDays(), candidate.getLocation(),
                        getPreferenceStore().getString("character"));
                if (weatherData != null) {
                    candidate.setWeatherData(weatherData);
                    selectedTopic = candidate;
                    DebugLog.debugLog(TAG,
                            "selected Element: " + candidate.getBaseWord());
                } else {
                    DebugLog.debugLog(TAG,
                            "weather data is null: " + candidate.getBaseWord());
                }
            }
        }
        // The selection is written under fixed preference keys for use elsewhere. When nothing is
        // selected, the earlier stored values are left in place.
        AppPreferences prefs = AppPreferences.getInstance();
        if (selectedTopic != null) {
            prefs.putWeatherData("WeatherTopicDataKey", selectedTopic.getWeatherData());
            prefs.putLong("WeatherTopicDataTimestampKey", selectedTopic.getTimeLimit());
            prefs.putInt("WeatherTopicDataDiffDaysKey", selectedTopic.getDiffDays());
            prefs.putLocation("WeatherTopicLocationKey", selectedTopic.getLocation());
            prefs.putString("WeatherTopicBaseWordKey", selectedTopic.getBaseWord());
            prefs.putString("WeatherTopicKeyWordKey", selectedTopic.getKeyWord());
            prefs.putString("WeatherTopicCategoryKey", selectedTopic.getCategory());
            setPriorityWithValue(SpeechPriority.MIDDLE, 25);
            DebugLog.logVerbose(TAG, "updateWeatherData() setPriority: MIDDLE");
            return;
        }
        // Reached when the list is empty or no candidate has stored weather.
        setPriority(SpeechPriority.INVISIBLE);
        DebugLog.logVerbose(TAG, "updateWeatherData() none. setPriority: INVISIBLE");
    }

    @Override
    public String getAgentName() {
        return "WeatherTopic";
    }

    @Override
    public void onKeyChanged(String keyword) {
        DebugLog.debugLog(TAG, "onWeatherDownloaded(" + keyword + ")");
        synchronized (candidates) {
            updateWeatherData(false, false);
            if (keyword != null) {
                if (!keyword.equals("Fail")) {
                    recordLastUpdate(keyword);
                }
            }
        }
    }

    @Override
    public void onEnabledChanged(boolean pauseOrResume) {
        DebugLog.debugLog(TAG, "onMyElementChanged(" + pauseOrResume + ")");
        synchronized (candidates) {
            updateWeatherData(true, true);
        }
    }

    @Override
    public void onResume() {
        // The base class resumes before the listeners and alarm start; onReset tears them down
        // before calling the base class.
        super.onResume();
        startListening();
    }

    @Override
    public void onReset() {
        stopListening();
        super.onReset();
    }

    @Override
    public void onProgress(int p) {
        DebugLog.logVerbose(TAG, "onOutputError(" + p + ")");
        onMessage(OutputType.SPEAK);
    }

    @Override
    public void onMessage(OutputType outputType) {
        DebugLog.logVerbose(TAG, "onSelected()");
        synchronized (candidates) {
            if (selectedTopic != null) {
                WeatherTopicDao.addTopic(getAppContext(), selectedTopic.getBaseWord(),
                        selectedTopic.getCategory(), selectedTopic.getTimeLimit(),
                        tomorrowMidnightMillis());
                // selectedTopic is the same object held in the list, so removal by default equals
                // finds it.
                candidates.remove(selectedTopic);
                DebugLog.debugLog(TAG,
                        "removed Element: " + selectedTopic.getBaseWord());
                if (!candidates.isEmpty()) {
                    updateWeatherData(false, true);
                    return;
                }
                selectedTopic = null;
            }
        }
        setPriority(SpeechPriority.INVISIBLE);
        DebugLog.logVerbose(TAG, "onSelected() setPriority: INVISIBLE");
    }

    /**
     * Keeps a single one-shot RTC alarm. Alarm broadcasts and local time or time-zone broadcasts
     * all lead to a full refresh, after which the next alarm is scheduled from the current clock.
     */
    class AlarmReceiver extends BroadcastReceiver {
        private AlarmManager alarmManager;
        private Context context;
        private PendingIntent pendingIntent;

        public AlarmReceiver() {
            this.pendingIntent = null;
            context = getAppContext();
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            pendingIntent = null;
        }

        private long nextMinuteMillis() {
            Calendar instance = Calendar.getInstance();
            instance.add(Calendar.MINUTE, 1);
            return instance.getTimeInMillis();
        }

        public void cancelAlarm() {
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent = null;
            }
        }

        public void registerListeners() {
            // The alarm's PendingIntent broadcasts this action, and this receiver is registered
            // for it with the RECEIVER_EXPORTED flag.
            context.registerReceiver(
                    this,
                    new IntentFilter("jp.co.welrirel.android.emopar.planner.weather.weathertopic.ACTION_UPDATE"),
                    Context.RECEIVER_EXPORTED);
            IntentFilter intentFilter = new IntentFilter();
            // Time and time-zone changes arrive through LocalBroadcastManager. Handling them
            // reschedules the alarm against the new clock.
            intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIMEZONE_CHANGED");
            intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED");
            LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
        }

        /**
         * The next 17:00 or midnight, whichever comes first: from 17:00 the hometown topic is about
         * tomorrow, and at midnight the days of every topic move on.
         */
        private long nextRefreshMillis() {
            Calendar instance = Calendar.getInstance();
            // For example, at 09:00 the result is 17:00 today, and at 18:00 it is the coming
            // midnight.
            boolean evening = instance.get(Calendar.HOUR_OF_DAY) >= 17;
            DateUtils.clearTimeOfDay(instance);
            if (evening) {
                instance.add(Calendar.DATE, 1);
            } else {
                instance.set(Calendar.HOUR_OF_DAY, 17);
            }
            return instance.getTimeInMillis();
        }

        /**
         * Any earlier alarm is cancelled first so only one pending intent is held. set fires once,
         * one minute from now, and onReceive schedules the next one at nextRefreshMillis.
         */
        public void scheduleAlarm() {
            scheduleAlarm(nextMinuteMillis());
        }

        /**
         * The same action and request code 0 identify the PendingIntent each time. Cancelling
         * first keeps only one alarm pending. An RTC alarm does not wake the device; it is
         * delivered once the device is awake.
         */
        private void scheduleAlarm(long alarmMillis) {
            cancelAlarm();
            if (alarmMillis > 0) {
                pendingIntent = PendingIntent.getBroadcast(
                        context, 0,
                        new Intent(
                            "jp.co.welrirel.android.emopar.planner.weather.weathertopic.ACTION_UPDATE"),
                        PendingIntent.FLAG_IMMUTABLE);
                alarmManager.set(AlarmManager.RTC, alarmMillis, pendingIntent);
            }
        }

        /**
         * The receiver was registered both with the context and with LocalBroadcastManager, so it
         * is removed from both. The alarm is cancelled as well.
         */
        public void unregisterListeners() {
            cancelAlarm();
            context.unregisterReceiver(this);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DebugLog.logVerbose(TAG, "Alarm onReceive");
            synchronized (candidates) {
                updateWeatherData(true, true);
            }
            scheduleAlarm(nextRefreshMillis());
        }
    }

    /**
     * Orders elements by ascending time limit so that collectCandidates sees the earliest element
     * of each day first.
     */
    private static class TimeLimitComparator implements Comparator {
        // Entries without a time limit sort first
        public int compareByTimeLimit(MyElementData left, MyElementData right) {
            Long leftTimeLimit = left.getTimeLimit();
            Long rightTimeLimit = right.getTimeLimit();
            if (leftTimeLimit == null) {
                return rightTimeLimit == null ? 0 : -1;
            }
            if (rightTimeLimit == null) {
                return 1;
            }
            if (leftTimeLimit.longValue() > rightTimeLimit.longValue()) {
                return 1;
            }
            return leftTimeLimit.equals(rightTimeLimit) ? 0 : -1;
        }

        @Override
        public int compare(Object obj, Object obj2) {
            return compareByTimeLimit((MyElementData) obj, (MyElementData) obj2);
        }
    }
}
