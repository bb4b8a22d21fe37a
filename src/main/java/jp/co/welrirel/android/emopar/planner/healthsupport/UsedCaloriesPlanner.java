/*
 * Decides whether to show a pedometer-based activity message and which of five categories it
 * features. The chosen category is stored under the "used_calories_activity_category" preference
 * and the agent's speech priority is set to match. refreshDisplay does this work. It runs on
 * resume, on each timed location callback, on each message and on pedometer start, and builds a
 * weighted random draw in CategoryPicker from today's pedometer figures. UsedCaloriesAlarm fires
 * at the pedometer's daily reset hour, hides the output, forgets the last category and reschedules
 * itself for the next reset. PedometerReceiver reacts to in-process pedometer start, stop and
 * reset-time broadcasts by starting or stopping the alarm and location listening.
 */
package jp.co.welrirel.android.emopar.planner.healthsupport;

import app.model.AbstractSpeechAgent;
import app.model.OutputType;
import app.model.SpeechPriority;

import app.db.PedometerDao;

import app.environment.listener.TimedLocationListener;

import app.util.DebugLog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import jp.co.welrirel.android.environment.db.data.PedometerData;

import app.util.AlarmScheduler;
import jp.co.welrirel.android.systemwrapper.DeviceCapability;
import settings.AppPreferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

public class UsedCaloriesPlanner extends AbstractSpeechAgent
    implements TimedLocationListener {
  /**
   * Category last read back from preferences in onMessage; CategoryPicker leaves it out of the
   * first draw, and it is cleared on the reset alarm and on pedometer stop.
   */
  private String category = null;
  private UsedCaloriesAlarm alarm;
  private PedometerReceiver pedometerReceiver;

  private long nextResetMillis() {
    int reset_hour = PedometerDao.getResetHour(getAppContext());
    return computeNextReset(Calendar.getInstance(), reset_hour);
  }

  private long resetMillisForHour(int hour) {
    return computeNextReset(Calendar.getInstance(), hour);
  }

  /**
   * Mutates the given Calendar to hour:00:00.000 today and moves it one day ahead if the current
   * hour is already at or past that hour. With hour 4 at 14:30 the result is tomorrow 04:00, and
   * at 02:10 it is today 04:00. At 04:20 it is also tomorrow, so the result is always in the
   * future.
   */
  private long computeNextReset(Calendar now, int hour) {
    int now_hour = now.get(Calendar.HOUR_OF_DAY);

    now.set(Calendar.HOUR_OF_DAY, hour);
    now.set(Calendar.MINUTE, 0);
    now.set(Calendar.SECOND, 0);
    now.set(Calendar.MILLISECOND, 0);

    if (now_hour >= hour) {
      now.add(Calendar.DAY_OF_YEAR, 1);
    }

    DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mmZ", Locale.getDefault());
    DebugLog.debugLog("UsedCaloriesPlanner", "Pedometer reset hour: " + hour + ", now hour: " + now_hour);
    DebugLog.debugLog("UsedCaloriesPlanner", "next register time: " + sdf.format(now.getTime()));

    return now.getTimeInMillis();
  }

  /**
   * Before noon the message is offered at BACKGROUND priority; from noon on, at LOW.
   */
  private SpeechPriority displayLevelForTime() {
    Calendar now = Calendar.getInstance();
    boolean isAM = now.get(Calendar.AM_PM) == Calendar.AM;

    return isAM ? SpeechPriority.BACKGROUND : SpeechPriority.LOW;
  }

  private void clearCategory() {
    category = null;
  }

  private boolean isHealthSupportEnabled() {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getAppContext());
    return preferences.getBoolean("preference_healthsupport_enable", false);
  }

  /**
   * Hides the output and clears the stored category when the pedometer is off, the health-support
   * setting is off, there is no data for today, or fewer than 1000 steps are recorded.
   */
  private void refreshDisplay() {
    PedometerData data = PedometerDao.getTodayData(getAppContext());
    boolean enable = PedometerDao.isPedometerEnabled(getAppContext());
    if (!enable || !isHealthSupportEnabled() || data == null || data.getStep() < 1000) {
      AppPreferences.getInstance().putString("used_calories_activity_category", null);
      setPriority(SpeechPriority.INVISIBLE);
      return;
    }

    // Each qualifying category is added once with weight 1, and the category whose achievement
    // band holds the rate gets a second add with weight 5. For example, with rate 50 and distance
    // 2.0, distance holds 6 of the entries in the draw.
    CategoryPicker picker = new CategoryPicker();
    int achievement_rate = data.getAchievementRate();
    if (data.getTimeMsec() >= 600000L) {
      picker.addCategory("category_time", 1);

      if (20 <= achievement_rate && achievement_rate < 40) {
        picker.addCategory("category_time", 5);
      }
    }
    if (data.getDistance() >= 1.0F) {
      picker.addCategory("category_distance", 1);

      if (40 <= achievement_rate && achievement_rate < 60) {
        picker.addCategory("category_distance", 5);
      }
    }
    float bodyfat = PedometerDao.getBodyFat(getAppContext());
    if (bodyfat >= 5.0F) {
      picker.addCategory("category_fat", 1);
    }

    float calorie = PedometerDao.getCalorie(getAppContext());
    if (calorie >= 5.0F) {
      picker.addCategory("category_calorie", 1);

      if (60 <= achievement_rate && achievement_rate < 80) {
        picker.addCategory("category_calorie", 5);
      }
    }
    if (achievement_rate >= 25) {
      picker.addCategory("category_rate", 1);

      if (80 <= achievement_rate && achievement_rate < 100) {
        picker.addCategory("category_rate", 5);
      }
    }

    // Below API level Q, zero time, body fat and calories together hide the output. This branch
    // leaves the stored category preference as it is.
    if (!DeviceCapability.supportsApiLevel(getAppContext(), Build.VERSION_CODES.Q)) {
      if (data.getTimeMsec() == 0 &&
          bodyfat == 0 &&
          calorie == 0) {
        setPriority(SpeechPriority.INVISIBLE);
        return;
      }
    }

    // Null here means no category qualified at all, because a draw with entries always selects
    // one.
    String selected = picker.pickCategory();
    if (selected != null) {
      AppPreferences.getInstance().putString("used_calories_activity_category", selected);
      setPriority(displayLevelForTime());
      return;
    }

    AppPreferences.getInstance().putString("used_calories_activity_category", null);
    setPriority(SpeechPriority.INVISIBLE);
  }

  @Override
  public void onTimedLocation(Location location, long time) {
    DebugLog.debugLog("UsedCaloriesPlanner", "onLocationChange");
    refreshDisplay();
  }

  @Override
  public String getAgentName() {
    return "UsedCalories";
  }

  /**
   * Registers the pedometer receiver every time, but starts the reset alarm and location listening
   * only while the pedometer is enabled. Starts hidden, then refreshes at once.
   */
  @Override
  public void onResume() {
    super.onResume();

    pedometerReceiver = new PedometerReceiver();
    pedometerReceiver.register(getAppContext());

    alarm = new UsedCaloriesAlarm(getAppContext());
    boolean enable = PedometerDao.isPedometerEnabled(getAppContext());
    if (enable) {
      alarm.start();
      getDispatcher().registerListener(this, new Handler());
    }

    setPriority(SpeechPriority.INVISIBLE);

    this.refreshDisplay();
  }

  @Override
  public void onReset() {
    super.onReset();

    // Uses the receiver and alarm that onResume created, so it relies on onResume having run
    // first.
    pedometerReceiver.unregister(getAppContext());

    alarm.unregister();
    getDispatcher().unregisterListener(this);

    setPriority(SpeechPriority.INVISIBLE);
  }

  @Override
  public void onMessage(OutputType type) {
    super.onMessage(type);

    DebugLog.debugLog("UsedCaloriesPlanner", "onSelected");
    // Takes the category that the last refreshDisplay stored, which is the one being shown, so the
    // next draw prefers a different one.
    category = AppPreferences.getInstance().getString("used_calories_activity_category");

    this.refreshDisplay();
  }

  /**
   * Pairs a dynamically registered receiver with an AlarmManager alarm, holding at most one
   * PendingIntent at a time.
   */
  private class UsedCaloriesAlarm extends BroadcastReceiver {
    private Context context;
    private PendingIntent pendingIntent;
    private AlarmManager alarmManager;

    public UsedCaloriesAlarm(Context context) {
      this.context = context;
      pendingIntent = null;
      alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Does nothing when no alarm is scheduled.
     */
    private void cancelAlarm() {
      if (pendingIntent == null) {
        return;
      }

      alarmManager.cancel(pendingIntent);
      pendingIntent = null;
    }

    private void scheduleAlarm(long reset_millis) {
      // Cancels first so that rescheduling never leaves two alarms pending.
      cancelAlarm();

      final Intent intent = new Intent("intent.action.emopar.alarm.usedCalories");
      pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

      AlarmScheduler.setAlarm(alarmManager,
          AlarmManager.RTC, reset_millis, pendingIntent);
    }

    public void start() {
      register(nextResetMillis());
    }

    /**
     * Registers this receiver for the alarm action and schedules the alarm at the given time. It
     * is called from start and when the reset hour changes.
     */
    public void register(long nextAlarmTimeMillis) {
      DebugLog.debugLog("UsedCaloriesPlanner", "registerAlarm");

      IntentFilter filter = new IntentFilter();
      filter.addAction("intent.action.emopar.alarm.usedCalories");
      context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);

      scheduleAlarm(nextAlarmTimeMillis);
    }

    public void unregister() {
      DebugLog.debugLog("UsedCaloriesPlanner", "unregisterAlarm");
      cancelAlarm();

      try {
        context.unregisterReceiver(this);
      } catch (IllegalArgumentException e) {
        // unregisterReceiverでIllegalArgumentExceptionが発生する場合はすでに登録解除された状態なので何もしない
      }
    }

    /**
     * Runs the daily cycle: hides, forgets the last category and books the next reset. It does not
     * refresh, so the output stays hidden until the next location callback or message.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      DebugLog.debugLog("UsedCaloriesPlanner", "Alarm time.");

      setPriority(SpeechPriority.INVISIBLE);
      clearCategory();

      scheduleAlarm(nextResetMillis());
    }
  }

  /**
   * Registered through LocalBroadcastManager, so it only sees broadcasts sent within this app's
   * process.
   */
  private class PedometerReceiver extends BroadcastReceiver {
    public void register(Context context) {
      final IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START");
      intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP");
      intentFilter.addAction("jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_RESETTIME_CHANGED");
      LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    public void unregister(Context context) {
      LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();
      if (action != null) {
        switch (action) {
          // Does the same work as the enabled branch of onResume, then refreshes at once.
          case "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_START":
            DebugLog.debugLog("UsedCaloriesPlanner", "Pedometer started.");
            alarm.start();
            getDispatcher().registerListener(UsedCaloriesPlanner.this, new Handler());
            refreshDisplay();
            break;
          // Reverses the start branch and also forgets the last shown category.
          case "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_STOP":
            DebugLog.debugLog("UsedCaloriesPlanner", "Pedometer stopped.");
            alarm.unregister();
            getDispatcher().unregisterListener(UsedCaloriesPlanner.this);

            setPriority(SpeechPriority.INVISIBLE);
            clearCategory();
            break;
          case "jp.co.welrirel.android.emopa.action.local.pedometer.ACTION_RESETTIME_CHANGED":
            // Falls back to hour 0 when the extra is missing. It reschedules only while the
            // pedometer is enabled.
            int reset_hour = intent.getIntExtra("ResetTimeInfo", 0);
            DebugLog.debugLog("UsedCaloriesPlanner", "Pedometer changed reset hour: " + reset_hour);
            boolean enable = PedometerDao.isPedometerEnabled(getAppContext());
            if (enable) {
              alarm.register(resetMillisForHour(reset_hour));
            }
            break;
        }
      }
    }
  }

  /**
   * Holds two draw pools, built in parallel by addCategory.
   */
  private class CategoryPicker {
    // 前回選択されたカテゴリは除いて抽選したパターン
    ArrayList pickedCategories;

    // 前回選択されたカテゴリも含めて抽選したパターン
    ArrayList history;

    public CategoryPicker() {
      pickedCategories = new ArrayList();
      history = new ArrayList();
    }

    /**
     * history gets one entry per call regardless of weight, so a category added twice, with
     * weights 1 and 5, appears twice there.
     */
    public void addCategory(String category, int weight) {
      // 前回選択されたカテゴリは除いてまずは追加
      if (!category.equals(UsedCaloriesPlanner.this.category)) {
        for (int i = 0; i < weight; ++i) {
          pickedCategories.add(category);
        }
      }
      // 前回選択されたカテゴリも含めて抽選したパターンにも追加
      history.add(category);
    }

    public String pickCategory() {
      String selected = null;

      ArrayList category_block = new ArrayList();
      // The history pool is used only when every added category equals the previous one, so the
      // same category is shown again.
      if (pickedCategories.size() > 0) {  // 前回選択されたカテゴリは除いて抽選したパターン
        category_block = pickedCategories;
      } else if (history.size() > 0) {  // 前回選択されたカテゴリも含めて抽選したパターン
        DebugLog.debugLog("UsedCaloriesPlanner", "previous category redisplay.");
        category_block = history;
      }

      if (category_block.size() > 0) {  // カテゴリが一つも追加されなかった場合は選択しない
        // Picks a uniform index in [0, size), so each category's chance is its share of entries.
        // For example, 6 distance entries out of 8 give 6/8.
        Random rand = new Random();
        int index = rand.nextInt(category_block.size());

        try {
          selected = (String)category_block.get(index);
        } catch (IndexOutOfBoundsException e) {
          e.printStackTrace();
        }
        DebugLog.debugLog("UsedCaloriesPlanner", "Category block: " + category_block.toString());
        DebugLog.debugLog("UsedCaloriesPlanner", "Category selected: " + index + ", " + selected);
      }

      return selected;
    }
  }
}
