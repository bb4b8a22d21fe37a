/*
 * Shows the next alarm time and the alarm clock set for the coming day as a gadget view, choosing
 * the layout from the day status that DayStatusChecker returns. onResume and each data-change
 * callback call showAlarm, which routes to one of three notify methods. Each of those builds
 * RemoteViews and passes a joined plain-text string to setViews. The data-change listener is
 * registered under "AlarmDataKey" in onActivate and unregistered in onDeactivate.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.alarm;

import app.db.DayStatusChecker;
import app.db.HabitRepository;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.SupporterGadget;

import app.format.RemoteViewsProvider;

import settings.AppPreferences;
import settings.DataChangeListener;

import app.util.AlarmScheduler;

public class AlarmGadget extends SupporterGadget implements DataChangeListener {
    /**
     * Kept alongside the base class context and used by the display and formatting helpers below.
     */
    private Context context;

    public AlarmGadget(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected String getFullScreenWallpaper() {
        return "fullscreen/fullscreen_wallpaper_normal.webp";
    }

    @Override
    protected int getIconResId() {
        return R.drawable.ic_grip_gadget_icon_alarm_clock;
    }

    /**
     * Shows the next alarm as HH:mm, or blank when getNextAlarmTime returns -1. It is followed by
     * today's label and the set clock with the setting suffix, but only when getTodayClockText
     * finds a clock.
     */
    private void notifyTimeAlarm() {
        long nextAlarm = DayStatusChecker.getNextAlarmTime(context);
        String time = "";
        String today = "";
        if (nextAlarm != -1) {
            Date alarmDate = new Date();
            alarmDate.setTime(nextAlarm);
            // HH pads the hour to two digits, so an alarm at 7:05 shows as 07:05.
            time = new SimpleDateFormat("HH:mm", Locale.JAPAN).format(alarmDate);
        }
        String alarmSetTime = getTodayClockText();
        if (alarmSetTime != null) {
            today = context.getResources().getString(R.string.gadget_alarm_today);
            alarmSetTime = alarmSetTime + context.getResources().getString(R.string.gadget_setting);
        } else {
            alarmSetTime = "";
        }
        RemoteViews remoteViews = RemoteViewsProvider.createDefaultViews(context, null, context.getResources().getString(R.string.gadget_title_alarm), null, time, today, alarmSetTime);
        setViews(remoteViews, null, time + " " + today + alarmSetTime);
    }

    /**
     * Shows the next alarm time together with the tomorrow label and the event time from
     * formatAlarmTime. Unlike the other two notify methods, it does not consult the habit clock
     * index.
     */
    private void notifyClockAlarm() {
        long nextAlarm = DayStatusChecker.getNextAlarmTime(context);
        String nextAlarmTime = "";

        if (nextAlarm != -1) {
            Date alarmDate = new Date();
            alarmDate.setTime(nextAlarm);
            nextAlarmTime = new SimpleDateFormat("HH:mm", Locale.JAPAN).format(alarmDate);
        }

        // The current time and the next alarm time, which may be -1, are both handed to
        // getNextEventTime to pick the event shown.
        String tomorrow = formatAlarmTime(context, Calendar.getInstance().getTimeInMillis(), nextAlarm);
        String tomorrowText = context.getResources().getString(R.string.gadget_alarm_tomorrow);
        RemoteViews remoteViews = RemoteViewsProvider.createDefaultViews(context, null,
                context.getResources().getString(R.string.gadget_title_alarm),
                null, nextAlarmTime, tomorrowText, tomorrow);
        setViews(remoteViews, null, nextAlarmTime + " " + tomorrowText + tomorrow);
    }

    /**
     * Shows the fixed default alarm text in place of a time, plus today's set clock when one
     * exists.
     */
    private void notifyDefaultAlarm() {
        String defaultAlarmText = context.getResources().getString(R.string.gadget_alarm_default);
        String defaultToday = "";
        String defaultAlarmSetTime = "";
        String defaultAlarmSetTimeText = getTodayClockText();
        if (defaultAlarmSetTimeText != null) {
            defaultToday = context.getResources().getString(R.string.gadget_alarm_today);
            defaultAlarmSetTime = defaultAlarmSetTimeText + context.getResources().getString(R.string.gadget_setting);
        }
        RemoteViews remoteViews = RemoteViewsProvider.createDefaultViews(context, null, context.getResources().getString(R.string.gadget_title_alarm), null, defaultAlarmText, defaultToday, defaultAlarmSetTime);
        setViews(remoteViews, null, defaultAlarmText + " " + defaultToday + defaultAlarmSetTime);
    }

    /**
     * Formats the event time as H:mm without padding the hour. For example, 7 hours and 5 minutes
     * becomes "7:05", and 23:40 stays "23:40".
     */
    private String formatAlarmTime(Context context, long now, long otherTime) {
        long eventAt = DayStatusChecker.getNextEventTime(context, now, otherTime);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(eventAt);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        String time = hour + ":";
        if (minute < 10) {
            time += "0";
        }
        time += minute;
        return time;
    }

    /**
     * Returns the clock set for the chosen weekday as H:mm, or null when findClockIndex returns
     * -1.
     */
    private String getTodayClockText() {
        Calendar calendar = Calendar.getInstance();
        // From 03:00 onward the lookup moves to the next day's weekday; from midnight to 02:59 it
        // stays on the current day.
        if (calendar.get(Calendar.HOUR_OF_DAY) > 2) {
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }
        int result = HabitRepository.findClockIndex(context, 1, calendar.get(Calendar.DAY_OF_WEEK));
        String todayClockText = null;
        if (result != -1) {
            // インデックスは5分刻み
            todayClockText = ((result - 1) / 12) + ":";
            int minute = ((result - 1) * 5) % 60;
            if (minute < 10) {
                todayClockText += "0";
            }
            todayClockText += minute;
        }
        return todayClockText;
    }

    private void showAlarm() {
        // Status 1 shows the default text, 2 and 4 show the next alarm with today's clock, and 3
        // shows the next alarm with tomorrow's event. Any other value leaves the views unchanged.
        switch (DayStatusChecker.getStatus(context)) {
            case 1:
                notifyDefaultAlarm();
                break;
            case 2:
            case 4:
                notifyTimeAlarm();
                break;
            case 3:
                notifyClockAlarm();
                break;
        }
    }

    @Override
    public void onResume() {
        showAlarm();
    }

    @Override
    public void onActivate() {
        super.onActivate();
        // データ変更時のコールバック先を登録
        AppPreferences.getInstance().registerListener("AlarmDataKey", this);
    }

    @Override
    public void onDeactivate() {
        super.onDeactivate();
        // データ変更時のコールバック先を登録解除
        AppPreferences.getInstance().unregisterListener(this);
    }

    @Override
    public Intent getIntent() {
        return AlarmScheduler.getIntent(getContext());
    }

    @Override
    public void onDataChanged(String keys) {
        showAlarm();
    }

    @Override
    public String getGadgetName() {
        return "RecommendAlarm";
    }

    @Override
    public String getGroup() {
        return getContext().getString(R.string.gadget_group_name_sub);
    }
}
