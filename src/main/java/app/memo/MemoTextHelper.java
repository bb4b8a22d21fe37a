/*
 * Turns a memo's start and end window into a list of Reminder offsets, writes the memo and those
 * reminders as a fixed three-section text, and parses that text back. buildMemoMessage picks a
 * reminder strategy by type number. The builders compute day offsets from the memo start with
 * daysBetween, and formatMemoMessage joins the results one per line through formatReminder.
 * parseReminder, parseReminders, parseDate and extractMemoBody read the same layout, so the
 * section headers, the date pattern and the wording in formatReminder must stay in step with the
 * regular expression and the parsers.
 */
package app.memo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MemoTextHelper {
    /**
     * The same separator joins reminder lines and splits text in parseDate and extractMemoBody.
     */
    private static final String NEW_LINE = System.lineSeparator();

    /**
     * Counts whole days from start to end by dividing the millisecond gap and truncating toward
     * zero: 36 hours gives 1, and an end 36 hours before start gives -1.
     */
    private static long daysBetween(Calendar start, Calendar end) {
        long time1 = end.getTimeInMillis();
        long time2 = start.getTimeInMillis();
        long gap = time1 - time2;

        return TimeUnit.DAYS.convert(gap, TimeUnit.MILLISECONDS);
    }

    private static List<Reminder> buildRemindersByType(int reminderType, Calendar from, Calendar to, Calendar now) {
        // Nothing is scheduled when the window is reversed or already over; a now equal to the end
        // still passes this check.
        if (from.after(to) || now.after(to)) {
            return new ArrayList<>();
        }

        // Types 1 to 6 pick a builder, and 7 to 12 give one same-day reminder in a single time
        // slot. Any other number falls back to the spread builder.
        switch (reminderType) {
            case 1:
                return buildMonthlyReminders(from, to, now);
            case 2:
                return buildSparseReminders(from, to, now);
            case 3:
                return buildSpreadReminders(from, to, now);
            case 4:
                return buildDailyReminders(from, to);
            case 5:
                return buildOnTimeReminder();
            case 6:
                return buildFixedReminders();

            case 7:
                return Collections.singletonList(new Reminder(Calendar.DATE, 0, Reminder.AT_MORNING));
            case 8:
                return Collections.singletonList(new Reminder(Calendar.DATE, 0, Reminder.BEFORE_SLEEP));
            case 9:
                return Collections.singletonList(new Reminder(Calendar.DATE, 0, Reminder.AFTER_RETURNING_HOME));
            case 10:
                return Collections.singletonList(new Reminder(Calendar.DATE, 0, Reminder.BEFORE_OUTSIDE));
            case 11:
                return Collections.singletonList(new Reminder(Calendar.DATE, 0, Reminder.BEFORE_WORK_OR_SCHOOL));
            case 12:
                return Collections.singletonList(new Reminder(Calendar.DATE, 0, Reminder.AFTER_WORK_OR_SCHOOL));

            default:
                return buildSpreadReminders(from, to, now);
        }
    }

    /**
     * Adds two reminders before the start, then three slots for each whole day of the window. A
     * window of 3 days and 5 hours gives daysBetween 3, so offsets 0, 1 and 2 each get noon,
     * after-work and after-home entries, 11 reminders in all.
     */
    private static List<Reminder> buildDailyReminders(Calendar from, Calendar to) {
        List<Reminder> reminders = new ArrayList<>();

        // ３日前、１日前にも通知する
        reminders.add(new Reminder(Calendar.DAY_OF_MONTH, -3));
        reminders.add(new Reminder(Calendar.DAY_OF_MONTH, -1));

        for (int i = 0; i < daysBetween(from, to); i++) {
            reminders.add(new Reminder(Calendar.DAY_OF_MONTH, i, Reminder.AT_NOON));
            reminders.add(new Reminder(Calendar.DAY_OF_MONTH, i, Reminder.AFTER_WORK_OR_SCHOOL));
            reminders.add(new Reminder(Calendar.DAY_OF_MONTH, i, Reminder.AFTER_RETURNING_HOME));
        }

        return reminders;
    }

    private static List<Reminder> buildDefaultReminders() {
        List<Reminder> reminders = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            // i * 6.0 / 3 yields 0, 2, 4 and 6, so the fixed list is days 0, 2, 4 and 6 from the
            // start, whatever the window.
            int day = (int) Math.round(0 + i * 6.0 / 3);
            reminders.add(new Reminder(Calendar.DAY_OF_MONTH, day));
        }

        return reminders;
    }

    private static List<Reminder> buildSparseReminders(Calendar from, Calendar to, Calendar now) {
        // When now is outside the window, including before start, this returns the fixed default
        // list instead of spreading.
        if (!isInRange(from, to, now)) {
            return buildDefaultReminders();
        }

        return buildSpreadReminders(from, to, now);
    }

    private static List<Reminder> buildFixedReminders() {
        // One hour and ten minutes before the start, whatever the window. Arrays.asList gives a
        // fixed-size list, and the singleton lists here cannot be changed at all, so callers
        // cannot add to these results.
        return Arrays.asList(
                new Reminder(Calendar.HOUR_OF_DAY, -1),
                new Reminder(Calendar.MINUTE, -10)
        );
    }

    private static List<Reminder> buildOnTimeReminder() {
        return Collections.singletonList(
                new Reminder(Calendar.MINUTE, 0));
    }

    private static List<Reminder> buildSpreadReminders(Calendar start, Calendar end, Calendar now) {
        // range is the whole days left until end and total is the window length. min is the first
        // day offset still ahead, 0 when now is before start, and max is the last day of the
        // window.
        long range = daysBetween(now, end);
        long total = daysBetween(start, end);

        long min = Math.max(total - range, 0);
        long max = total - 1;

        List<Reminder> reminders = new ArrayList<>();

        // With at least four days left, about four reminders are spread from min to max, and a
        // step below one day is raised to one. A 10-day window with now 2 days in gives range 8,
        // min 2, max 9 and step 7/3, so the offsets are 2, 4, 7 and 9.
        if (4 <= range) {
            double days = Math.max((max - min) / 3., 1);
            for (double i = min; (long) i <= max; i += days) {
                reminders.add(new Reminder(Calendar.DAY_OF_MONTH, (int) Math.round(i)));
            }
        } else {
            // With fewer than four days left, each day from min up to the day before max gets one
            // reminder, and the last day gets four slot reminders. A 5-day window with 2 days left
            // gives min 3 and max 4, so day 3 gets one reminder and day 4 gets four slots.
            for (int i = (int) min; i <= max - 1; i++) {
                reminders.add(new Reminder(Calendar.DAY_OF_MONTH, i));
            }
            reminders.add(new Reminder(Calendar.DAY_OF_MONTH, (int) max, Reminder.AT_MORNING));
            reminders.add(new Reminder(Calendar.DAY_OF_MONTH, (int) max, Reminder.AT_NOON));
            reminders.add(new Reminder(Calendar.DAY_OF_MONTH, (int) max, Reminder.AFTER_WORK_OR_SCHOOL));
            reminders.add(new Reminder(Calendar.DAY_OF_MONTH, (int) max, Reminder.AFTER_RETURNING_HOME));
        }

        return reminders;
    }

    private static List<Reminder> buildMonthlyReminders(Calendar start, Calendar end, Calendar now) {
        if (!isInRange(start, end, now)) {
            return buildDefaultReminders();
        }

        // The month index plus one may be 12; GregorianCalendar is lenient by default and rolls it
        // into January of the next year. The time is midnight on the first of that month.
        Calendar nextDate = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, 1);
        // If the next month start is in or after the end's month, there is no month start to mark
        // before the end, so the spread builder is used instead.
        if (nextDate.get(Calendar.YEAR) > end.get(Calendar.YEAR)
                || (nextDate.get(Calendar.YEAR) == end.get(Calendar.YEAR) && nextDate.get(Calendar.MONTH) >= end.get(Calendar.MONTH))) {
            return buildSpreadReminders(start, end, now);
        } else {
            // 終了月より前の各月初日に通知する
            List<Reminder> reminders = new ArrayList<>();
            while (nextDate.before(end)) {
                // Offsets count whole days from the memo start, as in the other builders. The loop
                // stops at the first month start that is not before end.
                reminders.add(new Reminder(Calendar.DAY_OF_MONTH, (int) daysBetween(start, nextDate)));
                nextDate.add(Calendar.MONTH, 1);
            }
            return reminders;
        }
    }

    private static boolean isInRange(Calendar start, Calendar end, Calendar now) {
        // Start inclusive, end exclusive.
        return now.compareTo(start) >= 0 && now.compareTo(end) < 0;
    }

    private static String joinReminders(List<Reminder> reminders) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;

        for (Reminder r : reminders) {
            // Null entries are skipped without leaving an empty line, and the separator goes only
            // between written entries.
            if (r == null) {
                continue;
            }

            if (first) {
                first = false;
            } else {
                builder.append(NEW_LINE);
            }

            builder.append(formatReminder(r));
        }

        return builder.toString();
    }

    public static String buildMemoMessage(int reminderType, MemoData memo, String selectedText, Calendar now) {
        // Passes the memo's own start and end Calendar objects; none of the builders change them.
        List<Reminder> reminders = buildRemindersByType(reminderType, memo.getStart(), memo.getEnd(), now);
        return formatMemoMessage(selectedText, now, reminders);
    }

    public static String formatMemoMessage(String selectedText, Calendar now, List<Reminder> reminders) {
        final String date = formatDate(now);
        final String reminderDescription = joinReminders(reminders);
        final String newLine = System.lineSeparator();

        // extractMemoBody, parseDate and parseReminder read this layout back. It runs: header,
        // memo text, blank line, header, timestamp, blank line, header, one reminder per line,
        // blank line, then a fixed closing note.
        return "【メモの全文】" + newLine +
                selectedText + newLine +
                newLine +
                "【メモした日時】" + newLine +
                date + newLine +
                newLine +
                "【お知らせ状況】" + newLine +
                reminderDescription + newLine +
                newLine +
                "※編集すると、エモパーがお知らせしなくなることがあります";
    }

    private static Reminder parseMatch(Matcher matcher, long baseTime, long timeMin, long timeMax) {
        Reminder reminder = null;
        try {
            // Groups 1 to 3 are the count, unit and tense, group 4 is the optional time slot and
            // group 5 is the done mark. When the in-window wording matched instead, groups 1 to 3
            // are null, and the result is a minute reminder with offset 0.
            String count = matcher.group(1);
            String scale = matcher.group(2);
            String tense = matcher.group(3);
            String afterSlot = matcher.group(4);
            String status = matcher.group(5);

            int scaleType = Calendar.MINUTE;
            int rawCount = 0;
            int actualCount = 0;

            if (scale != null && count != null) {
                if (scale.equals("日")) {
                    scaleType = Calendar.DATE;
                } else if (scale.equals("時間")) {
                    scaleType = Calendar.HOUR_OF_DAY;
                } else {
                    scaleType = Calendar.MINUTE;
                }

                try {
                    rawCount = Integer.parseInt(count);

                    // Before makes the count negative, so "2時間前" gives an hour reminder at -2. For
                    // hours and minutes, any other tense keeps the count as it is.
                    if ("前".equals(tense)) {
                        actualCount = rawCount * -1;
                    } else {
                        if (Calendar.DATE == scaleType) {
                            // 「N日目」は 1 始まりなので 1 引く
                            actualCount = rawCount - 1;
                        } else {
                            actualCount = rawCount;
                        }
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }

            int slot = 0;
            if (afterSlot != null) {
                // An unknown or missing slot stays 0, and the Reminder constructor drops any slot
                // unless the unit is days.
                switch (afterSlot) {
                    case "の昼":
                        slot = Reminder.AT_NOON;
                        break;
                    case "の朝":
                        slot = Reminder.AT_MORNING;
                        break;
                    case "の寝る前":
                        slot = Reminder.BEFORE_SLEEP;
                        break;
                    case "の外出前":
                        slot = Reminder.BEFORE_OUTSIDE;
                        break;
                    case "の帰宅後":
                        slot = Reminder.AFTER_RETURNING_HOME;
                        break;
                    case "の出社／登校":
                        slot = Reminder.BEFORE_WORK_OR_SCHOOL;
                        break;
                    case "の退社／下校":
                        slot = Reminder.AFTER_WORK_OR_SCHOOL;
                        break;
                }
            }

            boolean isDone = "済".equals(status);
            reminder = new Reminder(scaleType, actualCount, slot, baseTime, timeMin, timeMax);
            reminder.setDone(isDone);
        } catch (Exception e) {
            // Any other failure also yields null, and both callers treat null as no reminder.
            return null;
        }

        return reminder;
    }

    public static Calendar parseDate(String text) {
        if (text == null) {
            return null;
        }

        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        String[] strings = text.split(NEW_LINE);

        // Each line is tried in turn and the first that parses wins. DateFormat.parse reads from
        // the start of the string and may leave trailing text unused, so a line that begins with a
        // timestamp also counts.
        for (String s : strings) {
            try {
                Date d = df.parse(s);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                return c;
            } catch (ParseException e) {
                // ignore
            }
        }

        return null;
    }

    public static Reminder parseReminder(String message, long baseTime, long timeMin, long timeMax) {
        if (message == null) {
            return null;
        }

        // Matches either an optional "予定の" prefix with a count, unit and tense, or the in-window
        // wording, then an optional slot and a full-width colon before the done mark. find takes
        // the first match anywhere in the message.
        Pattern pattern = Pattern.compile("(?:予定の)?(?:([1-9]\\d*)(日|時間|分)(前|後|目)|予定の時間内)(の昼|の朝|の寝る前|の外出前|の帰宅後|の出社／登校|の退社／下校)?：(未|済)");
        Matcher matcher = pattern.matcher(message);

        if (matcher.find()) {
            return parseMatch(matcher, baseTime, timeMin, timeMax);
        }

        return null;
    }

    public static List<Reminder> parseReminders(String message, long baseTime, long timeMin, long timeMax) {
        List<Reminder> reminders = new ArrayList<>();

        if (message == null) {
            return reminders;
        }

        // Same pattern as parseReminder; every match is parsed in order, and matches that yield
        // null are dropped.
        Pattern pattern = Pattern.compile("(?:予定の)?(?:([1-9]\\d*)(日|時間|分)(前|後|目)|予定の時間内)(の昼|の朝|の寝る前|の外出前|の帰宅後|の出社／登校|の退社／下校)?：(未|済)");
        Matcher matcher = pattern.matcher(message);

        while (matcher.find()) {
            Reminder reminder = parseMatch(matcher, baseTime, timeMin, timeMax);
            // A reminder is marked shown when the current time lies between baseTime and timeMin,
            // both inclusive.
            long current = System.currentTimeMillis();
            if (reminder != null && baseTime <= current && current <= timeMin) {
                reminder.setShown(true);
            }

            if (reminder != null) {
                reminders.add(reminder);
            }
        }

        // When more than one reminder was found, the last one is marked sent; a single reminder is
        // left as parsed.
        if (reminders.size() > 1) {
            reminders.get(reminders.size() - 1).setSent(true);
        }

        return reminders;
    }

    public static String extractMemoBody(String text) {
        if (text == null) {
            return null;
        }

        String[] strings = text.split(NEW_LINE);

        for (int i = 0; i < strings.length - 1; i++) {
            String s = strings[i];

            // Returns the line right after the memo-text header, so only the first line of a
            // multi-line memo comes back. The result is null when the header is missing or is the
            // last line; the loop stops one line early to keep i + 1 in bounds.
            if ("【メモの全文】".equals(s) &&
                    !"※編集すると、エモパーがお知らせしなくなることがあります".equals(s) &&
                    !"【メモした日時】".equals(s) &&
                    !"【お知らせ状況】".equals(s) &&
                    parseDate(s) == null &&
                    parseReminder(s, 0, 0, 0) == null) {
                return strings[i + 1];
            }
        }

        return null;
    }

    public static String formatReminder(Reminder r) {
        // Inverse of parseMatch. A negative offset becomes "予定の", N, unit and "前", so HOUR_OF_DAY
        // -1 gives 予定の1時間前. A day offset becomes offset + 1 with "日目", so DATE 2 gives 3日目. A zero
        // minute or hour offset becomes 予定の時間内, and any other positive offset becomes N, unit and
        // 後. Any kind other than DATE or HOUR_OF_DAY is written as minutes.
        String countPrefix = r.getOffset() < 0 ? "予定の" : "";
        String count = r.getOffset() < 0 ? Integer.toString(r.getOffset() * -1) : r.getKind() == Calendar.DATE ? Integer.toString(r.getOffset() + 1) : r.getOffset() == 0 ? "予定の時間内" : Integer.toString(r.getOffset());
        String scale = r.getKind() == Calendar.DATE ? "日" : r.getOffset() == 0 ? "" : r.getKind() == Calendar.HOUR_OF_DAY ? "時間" : "分";
        String tense = r.getOffset() < 0 ? "前" : r.getKind() == Calendar.DATE ? "目" : r.getOffset() == 0 ? "" : "後";
        String afterSlot = "";

        // Slot 0, or any value without a case, adds no slot text.
        switch (r.getSlot()) {
            case Reminder.AT_NOON:
                afterSlot = "の昼";
                break;
            case Reminder.AT_MORNING:
                afterSlot = "の朝";
                break;

            case Reminder.BEFORE_WORK_OR_SCHOOL:
                afterSlot = "の出社／登校";
                break;
            case Reminder.BEFORE_OUTSIDE:
                afterSlot = "の外出前";
                break;
            case Reminder.AFTER_RETURNING_HOME:
                afterSlot = "の帰宅後";
                break;
            case Reminder.AFTER_WORK_OR_SCHOOL:
                afterSlot = "の退社／下校";
                break;
            case Reminder.BEFORE_SLEEP:
                afterSlot = "の寝る前";
                break;
        }

        boolean isDone = r.isDone();

        return countPrefix + count + scale + tense + afterSlot + "：" + (isDone ? "済" : "未");
    }


    public static String formatDate(Calendar c) {
        // A null Calendar gives an empty string, and the pattern is the same one parseDate reads.
        if (c == null) {
            return "";
        }

        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
        return df.format(c.getTime());
    }
}
