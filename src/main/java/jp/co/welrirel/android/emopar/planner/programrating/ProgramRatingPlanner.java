/*
 * Decides whether the previous broadcast day's program ratings are worth speaking about.
 * refreshRatings loads every feed item through FeedLoader and keeps those dated at the rating-day
 * start in ratingDataList and AppPreferences. When none match that date, it falls back to the
 * latest date present. Priority becomes MIDDLE only when the expected day's data is found, the
 * device is near a home, the local hour is 18 to 1, and the parser counts programs for that day in
 * the default ranking area; every other path leaves it INVISIBLE. Refreshes run on resume, on
 * named bundles, when the switch or flag 1 turns on, and on the inner receiver's start alarm.
 */
package jp.co.welrirel.android.emopar.planner.programrating;

import app.db.HomesDao;
import app.db.TvAreaHelper;
import app.environment.listener.IndexedFlagListener;
import app.environment.listener.NamedBundleListener;
import app.environment.listener.SwitchListener;
import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;
import app.util.DebugLog;

import epg.schedule.FeedItem;
import epg.schedule.FeedLoader;
import epg.schedule.ProgramRatingParser;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.OptionalLong;

import jp.co.welrirel.android.cdl.content.feed.FeedServiceManager;

import settings.AppPreferences;

public class ProgramRatingPlanner extends AbstractSpeechAgent implements NamedBundleListener, IndexedFlagListener, SwitchListener {

    private static final String AGENT_NAME = "ProgramRating";

    private RatingAlarmReceiver alarmScheduler;
    /**
     * Raw list of the FeedItem objects for the chosen rating day. It is created in onResume and
     * cleared at the start of every refresh.
     */
    private ArrayList ratingDataList = null;

    @Override
    public void onIndexedFlag(int index, boolean newState) {
        // Only flag index 1 is handled; every other index is ignored.
        if (index == 1) {
            if (newState) {
                refreshRatings();
            }
            else {
                setPriority(SpeechPriority.INVISIBLE);
            }
        }
    }

    @Override
    public void onSwitchChanged(boolean newState) {
        if (newState) {
            refreshRatings();
        }
        else {
            setPriority(SpeechPriority.INVISIBLE);
        }
    }

    private void refreshRatings() {
        AppPreferences appPrefs = AppPreferences.getInstance();
        // The published list and priority are reset first, so any early return leaves nothing to
        // speak.
        appPrefs.putList("ProgramingRatingDataListKey", null);
        setPriority(SpeechPriority.INVISIBLE);
        ratingDataList.clear();
        long currentTime = System.currentTimeMillis();
        Map<?, ?> ratings = FeedLoader.loadItems(getAppContext());
        if (ratings == null) {
            DebugLog.debugLog("ProgramRatingPlanner", "cannot get program rating data");
            return;
        }
        collectRatingsForDay(ratings, getRatingDayStart(currentTime));
        if (ratingDataList.isEmpty()) {
            DebugLog.debugLog("ProgramRatingPlanner", "cannot get yesterday's program rating data");
            // No item matched the expected day, so the latest date in the feed is collected
            // instead. Priority stays INVISIBLE on this path.
            OptionalLong maxDay = ratings.values().stream().mapToLong(ProgramRatingPlanner::ratingDay).max();
            if (maxDay.isPresent()) {
                collectRatingsForDay(ratings, maxDay.getAsLong());
            }
        }
        else {
            boolean isActive = HomesDao.isNearAnyHome(getAppContext());
            // All three checks must pass to raise the priority. Outside 18:00–01:59, or away from
            // every home, the ratings are kept but stay hidden.
            if (isActive && isOutsideBroadcastWindow(currentTime) && hasRatingsOn(currentTime)) {
                setPriority(SpeechPriority.MIDDLE);
            }
            else {
                setPriority(SpeechPriority.INVISIBLE);
            }
        }
    }

    private void collectRatingsForDay(Map<?, ?> ratings, long day) {
        // Every map value is cast to FeedItem, and only items whose date equals day exactly are
        // kept. An item is therefore picked up only when its date is stored as that same midnight
        // value.
        FeedItem[] dayRatings = ratings.values().stream().map(ProgramRatingPlanner::castToRating).toArray(ProgramRatingPlanner::newRatingArray);
        for (FeedItem rating : dayRatings) {
            if (day == rating.getDate()) {
                ratingDataList.add(rating);
            }
        }

        // Published only when non-empty; otherwise the null stored at the start of refreshRatings
        // stays in place.
        if (ratingDataList != null && !ratingDataList.isEmpty()) {
            AppPreferences appPrefs = AppPreferences.getInstance();
            appPrefs.putList("ProgramingRatingDataListKey", ratingDataList);
        }
    }

    /**
     * Returns local midnight of the previous day, or of two days back when the hour is 0 or 1. For
     * example, 01:00 on the 10th gives the 8th and 09:00 on the 10th gives the 9th.
     */
    private long getRatingDayStart(long currentTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        if (hourOfDay < 2) {
            cal.add(Calendar.DAY_OF_YEAR, -2);
        }
        else {
            cal.add(Calendar.DAY_OF_YEAR, -1);
        }

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static FeedItem castToRating(Object obj) {
        return (FeedItem) obj;
    }

    private static FeedItem[] newRatingArray(int arraySize) {
        return new FeedItem[arraySize];
    }

    private static long ratingDay(Object obj) {
        FeedItem rating = (FeedItem) obj;
        return rating.getDate();
    }

    /**
     * True when ProgramRatingParser counts at least one program on the rating day for the default
     * ranking area.
     */
    private boolean hasRatingsOn(long currentTime) {
        Calendar cal = Calendar.getInstance();
        long dayStartMs = getRatingDayStart(currentTime);
        cal.setTimeInMillis(dayStartMs);
        long dayMs = cal.getTimeInMillis();
        long count = ProgramRatingParser.countProgramsOnDay(getAppContext(), dayMs, TvAreaHelper.getDefaultRankingArea(getAppContext()));
        if (count > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * True from 18:00 through 01:59 local time and false for hours 2 to 17.
     */
    private boolean isOutsideBroadcastWindow(long currentTime) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
        if ((0 <= hourOfDay && hourOfDay < 2) || (18 <= hourOfDay && hourOfDay <= 23)) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onNamedBundle(String key, Bundle value) {
        refreshRatings();
    }

    @Override
    public String getAgentName() {
        return AGENT_NAME;
    }

    @Override
    public void onResume() {
        super.onResume();
        getDispatcher().registerTypeListener(AGENT_NAME, this, new Handler());
        getDispatcher().registerListener(this, new Handler());
        long currentTime = System.currentTimeMillis();
        alarmScheduler = new RatingAlarmReceiver(currentTime);
        alarmScheduler.registerReceivers();
        alarmScheduler.scheduleAlarm();
        // Must exist before refreshRatings runs, because refreshRatings calls clear on it.
        ratingDataList = new ArrayList();
        refreshRatings();
    }

    @Override
    public void onReset() {
        // Cancels any pending alarm and detaches the receiver before leaving the dispatcher.
        alarmScheduler.unregisterReceivers();
        getDispatcher().unregisterListener(this);
        super.onReset();
    }

    @Override
    public void onMessage(OutputType outType) {
        super.onMessage(outType);
        // Any delivered message hides the agent until a later refresh raises the priority again.
        setPriority(SpeechPriority.INVISIBLE);
    }

    /**
     * Keeps at most one pending alarm. Each broadcast is acted on and then followed by scheduling
     * the next boundary, so the chain runs until unregisterReceivers cancels it.
     */
    class RatingAlarmReceiver extends BroadcastReceiver {
        private static final String ACTION_ALARM_START = "jp.co.welrirel.android.emopar.planner.programrating.intent.action.activate_start";
        private static final String ACTION_ALARM_END = "jp.co.welrirel.android.emopar.planner.programrating.intent.action.activate_end";
        private AlarmManager alarmManager;
        private PendingIntent pendingIntent;

        public RatingAlarmReceiver(long currentTime) {
            alarmManager = (AlarmManager) getAppContext().getSystemService(Context.ALARM_SERVICE);
            pendingIntent = null;
        }

        /**
         * Returns the next boundary after currentTime: 02:00 today before 02:00, 18:00 today
         * before 18:00, otherwise 02:00 tomorrow. For example, 20:15 on the 10th gives 02:00 on
         * the 11th.
         */
        private Calendar nextTriggerTime(long currentTime) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(currentTime);
            int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
            if (hourOfDay < 2) {
                cal.set(Calendar.HOUR_OF_DAY, 2);
            }
            else if (hourOfDay < 18) {
                cal.set(Calendar.HOUR_OF_DAY, 18);
            }
            else {
                cal.add(Calendar.DATE, 1);
                cal.set(Calendar.HOUR_OF_DAY, 2);
            }

            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            return cal;
        }

        public void cancelAlarm() {
            // Nothing is scheduled, so there is nothing to cancel.
            if (pendingIntent == null) {
                return;
            }

            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }

        public void registerReceivers() {
            getAppContext().registerReceiver(this, new IntentFilter(ACTION_ALARM_START), Context.RECEIVER_EXPORTED);
            getAppContext().registerReceiver(this, new IntentFilter(ACTION_ALARM_END), Context.RECEIVER_EXPORTED);
        }

        public void scheduleAlarm() {
            cancelAlarm();
            long currentTime = System.currentTimeMillis();
            Calendar cal = nextTriggerTime(currentTime);
            // From 18:00 to 01:59 the next boundary is 02:00, so the END action is armed. From
            // 02:00 to 17:59 the next boundary is 18:00, so the START action is armed.
            if (isOutsideBroadcastWindow(currentTime)) {
                pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0, new Intent(ACTION_ALARM_END), PendingIntent.FLAG_IMMUTABLE);
            }
            else {
                pendingIntent = PendingIntent.getBroadcast(getAppContext(), 0, new Intent(ACTION_ALARM_START), PendingIntent.FLAG_IMMUTABLE);
            }
            // RTC_WAKEUP uses wall-clock time and wakes the device; set() may deliver the alarm
            // later than requested on newer Android versions.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }

        public void unregisterReceivers() {
            cancelAlarm();
            getAppContext().unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The alarm that carried this broadcast has already fired, so cancelAlarm in
            // scheduleAlarm skips it.
            pendingIntent = null;
            String action = intent.getAction();
            if (ACTION_ALARM_START.equals(action)) {
                // At 18:00 the window opens, so this refresh can raise priority to MIDDLE.
                refreshRatings();
            }
            else if (ACTION_ALARM_END.equals(action)) {
                // At 02:00 the window closes, and the agent is hidden without reloading.
                setPriority(SpeechPriority.INVISIBLE);
            }

            // Arms the next boundary, which keeps the START/END alternation going.
            scheduleAlarm();
        }

    }
}
