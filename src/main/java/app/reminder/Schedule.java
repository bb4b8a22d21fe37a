/*
 * Models one calendar entry and decides, from its title and times, how it is shown and when it
 * next needs a notification. Title keywords set three flags in the constructor and in update:
 * keep-foreground, long-event and special-day. These flags drive updateForTime, applyHolidayState,
 * foregroundOneDayBefore and nextNotifyTime, which compare the current time with start and end in
 * local calendar days or whole minutes. The state methods write displayState, handled and redraw
 * together through setState, while select and deselect track a separate selected flag. Each
 * construction or update rebuilds the Reminder returned by getInfo.
 */
package app.reminder;

import app.util.DebugLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Schedule {
    /**
     * Day distances before a special day that bring it to the foreground. contains autoboxes the
     * int day count, so Integer equality applies.
     */
    private static final List dayOffsets = Arrays.asList(new Integer[] { 7, 3, 1 });

    /**
     * Any title containing one of these substrings sets keepForeground; matching is plain
     * case-sensitive substring search.
     */
    private static final List foregroundKeywords = Arrays.asList(new String[] { "打合せ", "予約",
            "ミーティング", "海水浴", "買い物", "ショッピング", "プール", "送別会", "同窓会", "歓迎会", "通院", "入院", "合コン",
            "観戦", "カラオケ", "ボーリング", "打ち上げ", "バーベキュー", "歯医者", "コンパ", "食事", "お休み", "ヒミツ",
            "飲み会", "MTG", "虫歯", "シークレット", "極秘", "ひみつ", "リハーサル", "プレゼン", "会議", "バイト",
            "練習", "出演", "収録", "夜勤", "出張", "ジム", "大掃除", "引っ越し", "稽古", "商談", "トレーニング",
            "人間ドック", "出勤", "接待", "アルバイト", "引越し", "引越", "ひっこし", "旅行", "試験", "テスト",
            "本番", "運動会", "お見合い", "模試", "旅", "記念日", "誕生日", "記念", "卒業式", "入学式", "パーティー",
            "ライブ", "フェス", "コンサート", "成人式", "イベント", "デート", "合格発表", "LIVE", "ライヴ",
            "結婚式", "旅行", "試験", "テスト", "本番", "運動会", "お見合い", "模試", "旅" });

    /**
     * Matches set longEvent, which adds end-of-event handling in nextNotifyTime and updateForTime.
     */
    private static final List multiDayKeywords = Arrays.asList(new String[] { "誕生日",
            "リハーサル", "プレゼン", "会議", "バイト", "練習", "出演", "収録", "夜勤", "出張",
            "ジム", "大掃除", "引っ越し", "稽古", "商談", "トレーニング", "人間ドック", "出勤", "接待",
            "アルバイト", "引越し", "引越", "ひっこし", "旅行", "試験", "テスト", "本番", "運動会",
            "お見合い", "模試", "旅" });

    /**
     * Matches set holiday; the list holds every name HolidayProvider gives its rules, so the
     * schedules it builds are always special.
     */
    private static final List holidayKeywords = Arrays.asList(new String[] { "記念日", "誕生日",
            "記念", "卒業式", "入学式", "パーティー", "ライブ", "フェス", "コンサート", "成人式",
            "イベント", "デート", "合格発表", "LIVE", "ライヴ", "結婚式", "旅行", "試験", "テスト",
            "本番", "運動会", "お見合い", "模試", "旅", "元日", "バレンタインデー", "ホワイトデー",
            "ハロウィン", "クリスマス", "父の日", "母の日" });

    private long startTime;

    private String title;

    private long endTime;

    private boolean allDay;

    private Reminder info;

    private DisplayState displayState;

    private String scheduleKey;

    private boolean handled;

    private boolean redraw;

    private boolean keepForeground;

    private boolean longEvent;

    private boolean holiday;

    private boolean selected;

    public void deselect() {
        this.selected = false;
    }

    public String getScheduleKey() {
        return this.scheduleKey;
    }

    /**
     * Returns the next notification time, or -1 when none is left. Checks run in this order:
     * special-day countdown, then the start of a timed event, then its end. Example: a timed event
     * starting in 90 minutes gives startTime minus 1 hour; at 30 minutes before it gives startTime
     * minus 10 minutes; 5 minutes after start it gives startTime plus 10 minutes.
     */
    public long nextNotifyTime(long nowTime) {
        int days = daysBetween(nowTime, startTime);
        if (dayOffsets.contains(days)) {
            if (holiday) {
                return nextDayStart(nowTime);
            }
        }
        if (allDay == false) {
            // around the start: 1 hour before, 10 minutes before, 10 minutes after
            int minutes = minutesBetween(nowTime, startTime);
            if (minutes > 60) {
                return startTime - 1 * 60 * 60 * 1000;
            }
            if (minutes > 10) {
                return startTime - 10 * 60 * 1000;
            }
            if (minutes > -10) {
                return startTime + 10 * 60 * 1000;
            }
        }
        // Ordinary events, and long-event titles spanning under 30 minutes, only get the end time
        // when all-day and not yet ended.
        if (longEvent == false || minutesBetween(startTime, endTime) < 30) {
            if (allDay) {
                if (nowTime < endTime) {
                    return endTime;
                }
            }
            return -1L;
        }
        // An all-day long event is notified 3 hours before its end, then at its end.
        if (allDay) {
            if (nowTime < (endTime - 3 * 60 * 60 * 1000)) {
                return endTime - 3 * 60 * 60 * 1000;
            }
            if (nowTime < endTime) {
                return endTime;
            }
        } else {
            // Minutes since end, negative while the event runs, so a running timed long event
            // returns end plus 10 minutes.
            int minutes = minutesBetween(endTime, nowTime);
            if (minutes < 10) {
                return endTime + 10 * 60 * 1000;
            }
            if (minutes < 60) {
                return endTime + 1 * 60 * 60 * 1000;
            }
        }
        return -1L;
    }

    /**
     * Counts local calendar days between the midnights of both times; rounding absorbs 23- or
     * 25-hour days at daylight-saving changes. Example: 23:00 today to 01:00 two days later gives
     * 2, though only 26 hours apart. Negative when endTime falls on an earlier day.
     */
    public int daysBetween(long startTime, long endTime) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(startTime);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long startDay = day.getTimeInMillis();
        day.setTimeInMillis(endTime);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long endDay = day.getTimeInMillis();
        return (int) Math.round((endDay - startDay) / (double) (24 * 60 * 60 * 1000));
    }

    private long nextDayStart(long nowTime) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(nowTime);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Moves the local midnight of nowTime forward by one calendar day.
        day.add(Calendar.DATE, 1);
        return day.getTimeInMillis();
    }

    private int minutesBetween(long startTime, long endTime) {
        return (int) ((endTime - startTime) / (60 * 1000));
    }

    public Reminder getInfo() {
        return info;
    }

    public long getStartTime() {
        return startTime;
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    public boolean isHandled() {
        return handled;
    }

    /**
     * Writes the three display fields in one step so callers never set only part of the state.
     */
    private void setState(DisplayState displayState, boolean handled, boolean redraw) {
        this.displayState = displayState;
        this.handled = handled;
        this.redraw = redraw;
    }

    public boolean isRedraw() {
        return redraw;
    }

    public boolean isSelected() {
        return selected;
    }

    /** True for a special day (a title with a holiday keyword: anniversary, birthday, trip ...). */
    public boolean isSpecial() {
        return holiday;
    }

    /** True while a special day is still ahead on a later date, so its days can be counted down. */
    public boolean isCountdown() {
        // Reads the system clock instead of taking a time argument like the other state methods.
        return holiday && daysBetween(System.currentTimeMillis(), startTime) > 0;
    }

    /**
     * A null title matches nothing, leaving every keyword flag false.
     */
    private boolean containsAnyKeyword(String title, List keywords) {
        if (title == null) {
            return false;
        }
        Iterator keyword = keywords.iterator();
        while (keyword.hasNext()) {
            String k = (String) keyword.next();
            if (title.contains(k)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on the day before the start: a keep-foreground schedule becomes FOREGROUND and
     * handled without redraw, and true is returned; otherwise nothing changes and false is
     * returned.
     */
    public boolean foregroundOneDayBefore(long nowTime) {
        if (daysBetween(nowTime, startTime) != 1) {
            return false;
        }
        if (keepForeground) {
            setState(DisplayState.FOREGROUND, true, false);
            return true;
        } else {
            return false;
        }
    }

    public void select(long nowTime) {
        DebugLog.debugLog("SchedulePlanner", "onSelected " + title);
        // Selecting an ended schedule hides it, otherwise it goes to BACKGROUND; handled and
        // redraw stay as they are.
        if (endTime <= nowTime) {
            displayState = DisplayState.INVISIBLE;
        } else {
            displayState = DisplayState.BACKGROUND;
        }
        selected = true;
    }

    /**
     * Sets the display state for nowTime and returns true only from branches that hide the
     * schedule once its time is over. Branches are tried in order, and each later one assumes the
     * earlier ones did not return.
     */
    public boolean updateForTime(long nowTime) {
        int days = daysBetween(nowTime, startTime);
        // On a later day, the day before a keep-foreground schedule and a special day's countdown
        // days are left unchanged here; foregroundOneDayBefore and applyHolidayState set
        // FOREGROUND on exactly those days. Every other future day is hidden with redraw.
        if (days > 0) {
            if (days == 1) {
                if (keepForeground) {
                    return false;
                }
            }
            if (dayOffsets.contains(days)) {
                if (holiday) {
                    return false;
                }
            }
            setState(DisplayState.INVISIBLE, true, true);
            return false;
        }
        if (longEvent) {
            // Example: an all-day long event ending in 2 hours gives -120, inside the last three
            // hours, so it turns FOREGROUND.
            int minutes = minutesBetween(endTime, nowTime);
            if (allDay) {
                if (-3 * 60 <= minutes && minutes < 0) {
                    setState(DisplayState.FOREGROUND, true, false);
                    return false;
                }
                if (minutes >= 0) {
                    setState(DisplayState.INVISIBLE, true, false);
                    return true;
                }
            } else {
                // A timed long event is hidden from 60 minutes after its end and foreground from
                // 10 to 59 minutes after it. Earlier times fall through to the start-based rules.
                if (minutes >= 60) {
                    setState(DisplayState.INVISIBLE, true, false);
                    return true;
                }
                if (minutes >= 10) {
                    setState(DisplayState.FOREGROUND, true, false);
                    return false;
                }
            }
        }
        if (allDay) {
            if (endTime <= nowTime) {
                setState(DisplayState.INVISIBLE, true, false);
                return true;
            }
        } else {
            // From 10 minutes after start the schedule hides, handled only if keep-foreground, and
            // returns true unless it is a long event. Between 60 minutes before and 10 after start
            // it turns FOREGROUND; earlier it is unchanged.
            int minutes = minutesBetween(nowTime, startTime);
            if (minutes <= -10) {
                setState(DisplayState.INVISIBLE, keepForeground, false);
                return !longEvent;
            }
            if (minutes <= 60) {
                setState(DisplayState.FOREGROUND, keepForeground, false);
            }
        }
        return false;
    }

    /**
     * A special schedule on a countdown day turns FOREGROUND, handled with redraw. Any other
     * schedule starting today turns FOREGROUND with handled taken from keepForeground. Returns
     * whether the state was set.
     */
    public boolean applyHolidayState(long nowTime) {
        int days = daysBetween(nowTime, startTime);
        if (dayOffsets.contains(days)) {
            if (holiday) {
                setState(DisplayState.FOREGROUND, true, true);
                return true;
            }
        }
        if (days == 0) {
            setState(DisplayState.FOREGROUND, keepForeground, false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Re-derives the keyword flags and the Reminder from new values, keeping scheduleKey,
     * displayState and selected as they are, and clearing handled.
     */
    public void update(String title, long startTime, long endTime, boolean allDay, String etcInfo,
            String provider) {
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;
        handled = false;
        keepForeground = containsAnyKeyword(title, foregroundKeywords);
        longEvent = containsAnyKeyword(title, multiDayKeywords);
        holiday = containsAnyKeyword(title, holidayKeywords);
        boolean enableDisplay = true;
        // A provider string containing the fixed marker turns display off in the Reminder; a null
        // provider leaves it on. Only the presence of etcInfo is passed on, not its text.
        if (provider != null) {
            if (provider.contains("docomo")) {
                enableDisplay = false;
            }
        }
        this.info = new Reminder(title, new Date(this.startTime), new Date(endTime), allDay,
                etcInfo != null, enableDisplay);
        if (DebugLog.isEnabled()) {
            DateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
            DebugLog.debugLog("SchedulePlanner", "update schedule(" + scheduleKey + ", " + title
                    + ", " + format.format(new Date(this.startTime)) + ", "
                    + format.format(new Date(endTime)) + ", " + allDay + ", " + provider + ")");
        }
    }

    public Schedule(String scheduleKey, String title, long startTime, long endTime, boolean allDay,
            String etcInfo, String provider) {
        this.scheduleKey = scheduleKey;
        this.title = title;
        this.startTime = startTime;
        this.endTime = endTime;
        this.allDay = allDay;

        // New schedules start hidden, unhandled and unselected.
        displayState = DisplayState.INVISIBLE;
        handled = false;
        keepForeground = containsAnyKeyword(this.title, foregroundKeywords);
        longEvent = containsAnyKeyword(this.title, multiDayKeywords);
        holiday = containsAnyKeyword(this.title, holidayKeywords);
        selected = false;

        boolean enableDisplay = true;
        if (provider != null) {
            if (provider.contains("docomo")) {
                enableDisplay = false;
            }
        }
        this.info = new Reminder(title, new Date(this.startTime), new Date(endTime), allDay,
                etcInfo != null, enableDisplay);
        // The date format is built only while debug logging is on.
        if (DebugLog.isEnabled()) {
            DateFormat format = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
            DebugLog.debugLog("SchedulePlanner", "create schedule(" + scheduleKey + ", " + title
                    + ", " + format.format(new Date(this.startTime)) + ", "
                    + format.format(new Date(endTime)) + ", " + allDay + ", " + provider + ")");
        }
    }
}
