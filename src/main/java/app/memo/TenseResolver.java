/*
 * Turns a tokenized Japanese time expression into a start/end range, an all-day flag and a
 * description on a MemoData. resolve merges digits with neighbouring prefixes, suffixes and unit
 * words through splitTokens. applyAllRules then runs groups of TenseRule objects: first at most
 * one relative expression (minutes ago, tomorrow, next week and so on), then absolute year, date,
 * month, day-of-month, week, weekday, part-of-day, hour, minute and commute groups, each gated by
 * flags already set. Every rule sets or adjusts the memo's start and end calendars and records the
 * Calendar fields it fixed in a shared TenseState. Later rules read those flags through setRange
 * and applyRange to narrow the range or roll it forward past now; with no flags at all the memo
 * covers today plus three days.
 */
package app.memo;

import android.text.TextUtils;

import app.config.HolidayCalendar;
import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class TenseResolver {

    /**
     * Tries the rules of one group in order against each distinct token, also in list order, and
     * stops at the first pair where matches() is true and apply() succeeds. A rule whose apply()
     * declines, for example because of a range check, lets the search go on with the next token
     * and then the next rule. Returns whether anything was applied, which applyAllRules uses to
     * end the relative phase after one success.
     */
    private static boolean applyFirstMatch(List<TenseRule> rules, List<String> list, MemoData memoData,
            TenseState state) {
        for (TenseRule r : rules) {
            // ConcurrentModificationException 回避
            for (String s : new LinkedHashSet<>(list)) {
                if (r.matches(s)) {
                    DebugLog.debugLog(TAG, "matched: " + s);
                    if (r.apply(s, memoData, state)) {
                        // list.remove(Object) drops only the first equal token, so a token that
                        // appears twice stays available to later groups.
                        list.remove(s);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the token list in three passes so rules can match whole expressions: a digit token
     * is glued to a following 年末/月末/週末, a 第/西暦/平成 prefix is glued to a following digit token, and
     * then each token absorbs the run of unit words after it. Example: [平成, 15, 年末] becomes [平成,
     * 15年末] and then [平成15年末]; [3, 日, 後] becomes [3日後]. Works on a copy, so the caller's list is
     * not modified, and null entries are dropped.
     */
    private static List<String> splitTokens(List<String> list) {
        DebugLog.debugLog(TAG, "before treat: " + list);
        // Words appended to whatever token precedes them in the third pass; only exact token
        // equality counts, so 「か月」 must arrive as one token to be absorbed.
        List<String> regs = Arrays.asList("前", "中", "後", "末", "目", "年", "月",
                "か月", "カ月", "ヶ月", "週", "週間", "日", "時", "時間", "分", "分間");
        // Joined to the following token in the second pass, but only when that token begins with
        // an ASCII digit.
        List<String> prefixes = Arrays.asList("第", "西暦", "平成");
        // Joined to the preceding token in the first pass under the same ASCII-digit test on that
        // token's first character.
        List<String> suffixes = Arrays.asList("年末", "月末", "週末");

        // 「XX年末」的なの

        list = new ArrayList<>(list);
        // Collects each pass's output. The first pass walks backwards and push()es to the front,
        // which keeps the original order while letting a suffix null out the token before it
        // before the loop reaches that slot.
        LinkedList<String> lst = new LinkedList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            String s = list.get(i);
            if (s != null) {
                // i != 0 keeps get(i - 1) in bounds; the merged token takes this slot and the
                // digit slot is nulled so the backward walk skips it.
                if (suffixes.contains(s) && i != 0) {
                    String s1 = list.get(i - 1);
                    if (!TextUtils.isEmpty(s1) && "0123456789".indexOf(s1.charAt(0)) >= 0) {
                        s = s1 + s;
                        list.set(i - 1, null);
                    }
                }
                lst.push(s);
            }
        }
        // The merged result replaces list and lst is emptied for reuse; from here on list holds no
        // nulls.
        list.clear();
        list.addAll(lst);
        lst.clear();

        // 西暦2015
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            if (s != null) {
                // The last token has no successor, hence the size check; a consumed successor is
                // nulled and skipped on the next iteration.
                if (prefixes.contains(s) && i != list.size() - 1) {
                    String s1 = list.get(i + 1);
                    if (!TextUtils.isEmpty(s1) && "0123456789".indexOf(s1.charAt(0)) >= 0) {
                        s += s1;
                        list.set(i + 1, null);
                    }
                }
                lst.add(s);
            }
        }
        list.clear();
        list.addAll(lst);
        lst.clear();

        // 後続の単位語を連結
        for (int i = 0; i < list.size(); i++) {
            String s = list.get(i);
            if (s != null) {
                // Greedily absorbs every consecutive unit word, so 「3」「か月」「後」 becomes 「3か月後」 and
                // 「今」「月」 becomes 「今月」; absorption is not limited to numbers, and absorbed slots
                // are nulled so the outer loop skips them.
                for (int j = i + 1; j < list.size(); j++) {
                    String s1 = list.get(j);
                    if (!regs.contains(s1)) {
                        // The first token that is not a unit word ends the run.
                        break;
                    }
                    s += s1;
                    list.set(j, null);
                }
                lst.add(s);
            }
        }
        DebugLog.debugLog(TAG, "after treat: " + lst);
        return lst;
    }

    /**
     * Runs the rule groups against a working copy of the tokens in a fixed order. Relative groups
     * are tried until one applies; then each absolute group runs only if the fields it would fix
     * are still unflagged, so coarse units fixed earlier bound the finer ones placed later. Ends
     * with the three-day fallback, the description and the done mark.
     */
    private static void applyAllRules(MemoData memoData, TenseState state) {
        // A copy, because applyFirstMatch removes consumed tokens; rules that inspect
        // state.getTokens() still see the full list.
        List<String> list = new ArrayList<>(state.getTokens());

        for (List<TenseRule> rules : Arrays.asList(
                relativeMinuteRules,
                relativeHourRules,
                relativeDayPartRules,
                dayRules,
                relativeWeekRules,
                relativeMonthRules,
                relativeYearRules)) {
            // Once one relative group succeeds, the remaining relative groups are skipped.
            if (applyFirstMatch(rules, list, memoData, state)) {
                break;
            }
        }

        // Skipped when the relative phase already fixed the year, for example after 「来年」 or 「3日後」.
        if (!state.hasFlag(Calendar.YEAR)) {
            applyFirstMatch(absoluteYearRules, list, memoData, state);
        }
        // dateRules come first and monthRules below re-check MONTH, so when 「元旦」 fixes the month a
        // separate 「5月」 token is ignored.
        if (!state.hasFlag(Calendar.MONTH)) {
            applyFirstMatch(dateRules, list, memoData, state);
        }

        if (!state.hasFlag(Calendar.MONTH)) {
            applyFirstMatch(monthRules, list, memoData, state);
        }
        // Day-of-month rules run only if no week, date or weekday is fixed, so 「15日」 cannot
        // override 「明日」.
        if (!state.hasFlag(Calendar.WEEK_OF_MONTH) &&
                !state.hasFlag(Calendar.DATE) && !state.hasFlag(Calendar.DAY_OF_WEEK)) {
            applyFirstMatch(dayOfMonthRules, list, memoData, state);
        }

        // weekRules and weekdayRules share one gate that does not test WEEK_OF_MONTH, so 「第2週」
        // with 「金曜」 applies both: the week first, then the weekday inside it.
        if (!state.hasFlag(Calendar.DATE) && !state.hasFlag(Calendar.DAY_OF_WEEK)) {
            applyFirstMatch(weekRules, list, memoData, state);
            applyFirstMatch(weekdayRules, list, memoData, state);
        }

        // The gate is evaluated once, so after partOfDayRules sets ABS_HOUR the hour rule still
        // runs and uses that window to choose AM or PM; at 10:00, 「夕方」「3時」 ends at 15:00–16:00.
        if (!state.hasFlag(ABS_HOUR) && !state.hasFlag(Calendar.HOUR_OF_DAY)) {
            applyFirstMatch(partOfDayRules, list, memoData, state);
            applyFirstMatch(hourRules, list, memoData, state);
        }
        // Closed after a relative minute or hour expression, which fix MINUTE themselves.
        if (!state.hasFlag(Calendar.MINUTE)) {
            applyFirstMatch(minuteRules, list, memoData, state);
        }

        // Commute phrases are used only when no time of day has been fixed.
        if (!(state.hasFlag(ABS_HOUR) || state.hasFlag(Calendar.HOUR_OF_DAY) || state.hasFlag(Calendar.MINUTE))) {
            applyFirstMatch(commuteRules, list, memoData, state);
        }

        // 条件未指定時は今日から3日間
        if (!state.hasFlags()) {
            // A GregorianCalendar built from year, month and date only carries midnight, so at
            // 2015-06-10 14:00 the range is 06-10 00:00 to 06-13 00:00; no flag is added, so
            // applyDefaultTime then picks hint 0.
            Calendar now = state.getNow();
            Calendar start = new GregorianCalendar(now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH), now.get(Calendar.DATE));
            Calendar cal = (Calendar) start.clone();
            cal.add(Calendar.DATE, 3);
            memoData.setStart(start);
            memoData.setEnd(cal);
            memoData.setAllDay(true);
        }

        // Runs after the fallback so the description is built from the final range.
        applyDefaultTime(memoData, state);
        markTimeSpecified(memoData, state);

        DebugLog.debugLog(TAG, "result: " + memoData);
    }

    private static final String TAG = "EmoMemoTenseResolver";

    /**
     * 「朝」「今晩」などの大まかな時間帯の指定。その他のフラグはCalendarのフィールド番号
     */
    private static final int ABS_HOUR = 999;

    /**
     * Chooses the hint for MemoTextHelper.buildMemoMessage from the most specific fixed field,
     * tested from finest to coarsest: part-of-day alone 5, explicit hour 6, date or weekday 4 or
     * 3, week 3, month 2, year 1, nothing 0. Returns at once when a rule such as the commute rule
     * has already set a description, so that text is kept.
     */
    private static void applyDefaultTime(MemoData memoData, TenseState state) {
        if (memoData.getDescription() != null) {
            return;
        }

        int hint = 0;

        if (state.hasFlag(ABS_HOUR) && !state.hasFlag(Calendar.HOUR_OF_DAY)) {
            hint = 5;
        } else if (state.hasFlag(Calendar.HOUR_OF_DAY)) {
            hint = 6;
        } else if (state.hasFlag(Calendar.DATE) || state.hasFlag(Calendar.DAY_OF_WEEK)) {
            // The date case splits on span length: 「明日」 (1 day) or 「今週末」 (2 days) gives 4, while a
            // 7-day 「年末」 or 「月末」 gives 3, because DAYS.convert truncates to whole days and 7 is
            // not below 7.
            long period = memoData.getEndMillis() - memoData.getStartMillis();
            if (TimeUnit.DAYS.convert(period, TimeUnit.MILLISECONDS) < 7) {
                hint = 4;
            } else {
                hint = 3;
            }
        } else if (state.hasFlag(Calendar.WEEK_OF_MONTH)) {
            hint = 3;
        } else if (state.hasFlag(Calendar.MONTH)) {
            hint = 2;
        } else if (state.hasFlag(Calendar.YEAR)) {
            hint = 1;
        }

        memoData.setDescription(MemoTextHelper.buildMemoMessage(
                hint, memoData, state.getText(), state.getNow()));
    }

    private static void markTimeSpecified(MemoData memoData, TenseState state) {
        // Done becomes true exactly when an hour or a minute was fixed; a part-of-day word
        // (ABS_HOUR) alone leaves it false.
        memoData.setDone(state.hasFlag(Calendar.HOUR_OF_DAY) || state.hasFlag(Calendar.MINUTE));
    }

    // 時刻
    private final static List<TenseRule> hourRules = Collections.singletonList(
            new TenseRule() {

                // Anchored 0 to 24 followed by 時, so tokens such as 「3時間後」 do not match.
                private final Pattern pattern = Pattern.compile("^(0|1[0-9]?|2[0-4]?|[3-9])時$");

                // Resolves a 12-hour reading: values above 12 are kept, otherwise hour and hour +
                // 12 compete. With a part-of-day window, the candidate inside [startH, endH) wins,
                // using the wrap-around test when the window crosses midnight; failing both, the
                // candidate closer to either window edge on the 24-hour circle wins, ties going to
                // the morning value. Without a window, the afternoon value is taken only when now
                // lies in the range and the morning hour has passed.
                private int adjoinAbsoluteHour(int hour, Calendar start, Calendar end, TenseState state) {
                    if (hour > 12) { // am/pmの修正必要なし
                        return hour;
                    }

                    Calendar now = state.getNow();
                    int h2 = hour + 12;

                    if (state.hasFlag(ABS_HOUR)) {
                        // 時間帯の指定が適用されている場合
                        int startH = start.get(Calendar.HOUR_OF_DAY);
                        int endH = end.get(Calendar.HOUR_OF_DAY);
                        // Example: 「今晩」 spans 18 to 0, so endH < startH; for 「9時」 hour 9 fails
                        // both tests, h2 21 satisfies startH <= h2, and 21 is returned.
                        if ((startH < endH && startH <= hour && hour < endH) ||
                                (endH < startH && (startH <= hour || hour < endH))) {
                            return hour; // 開始～終了の間。「3時」を「3時」のままで採用
                        }
                        if ((startH < endH && startH <= h2 && h2 < endH)
                                || (endH < startH && (startH <= h2 || h2 < endH))) {
                            return h2; // 開始～終了の間。「3時」を「15時」として採用
                        }
                        // cos(d·π/12) is 1 for a distance of 0 hours and −1 for 12, so a larger
                        // weight means closer to an edge. Example: 「夕方」 spans 16 to 18 and 「3時」
                        // fits neither as 3 nor 15; weight1 = max(cos(13π/12), cos(15π/12)) ≈
                        // −0.71, weight2 = max(cos(π/12), cos(3π/12)) ≈ 0.97, so 15 is chosen.
                        double weight1 = Math.max(
                                Math.cos((startH - hour) * Math.PI / 12),
                                Math.cos((endH - hour) * Math.PI / 12));
                        double weight2 = Math.max(
                                Math.cos((startH - h2) * Math.PI / 12),
                                Math.cos((endH - h2) * Math.PI / 12));
                        if (weight1 > weight2 ||
                                Math.abs(weight1 - weight2) < 0.000001) { // Math.PIとか使ってるのでEPSILON使う
                            return hour;
                        }

                        return h2;
                    }

                    // Nowがstart～endの間にあり、かつ 時 < Now(時) <= 時+12 なら午後とみなす
                    if (now.compareTo(start) >= 0 && now.compareTo(end) < 0) {
                        // Example: at 14:20 「3時」 becomes 15 because 3 < 14 <= 15, while 「1時」 stays
                        // 1 since 14 > 13, and applyRange later moves it to tomorrow 01:00.
                        int nowHour = now.get(Calendar.HOUR_OF_DAY);
                        if (hour < nowHour && nowHour <= h2) {
                            return h2;
                        }
                    }
                    return hour;
                }

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    int hour;
                    try {
                        hour = Integer.valueOf(m.group(1));
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    // 0～24

                    if (state.hasFlag(ABS_HOUR)) {
                        // 「朝」「昼」などで時間帯が設定されている
                        Calendar start = memoData.getStart();
                        Calendar end = memoData.getEnd();
                        // The hour is chosen against the window first; only then is the range
                        // widened to the whole day of the window's start, so applyRelative can
                        // place the hour anywhere on that day and a window such as 「昨晩」 keeps its
                        // own date.
                        hour = adjoinAbsoluteHour(hour, start, end, state);
                        clearToDay(start);
                        end.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE) + 1);
                        clearToDay(end);
                    } else {
                        // Without a window, setRange first makes today the range so
                        // adjoinAbsoluteHour can compare now against it.
                        setRange(Calendar.HOUR_OF_DAY, memoData, state);
                        hour = adjoinAbsoluteHour(hour, memoData.getStart(), memoData.getEnd(), state);
                    }

                    // endValue 1 gives a one-hour slot such as 15:00–16:00, which applyRange moves
                    // to the next day when it has already passed.
                    applyRelative(Calendar.HOUR_OF_DAY, hour, 1, memoData, state);
                    state.addFlag(Calendar.HOUR_OF_DAY);
                    memoData.setAllDay(false);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            });

    // 分
    private final static List<TenseRule> minuteRules = Collections.singletonList(
            new TenseRule() {

                // Accepts 0 to 60 followed by 分, or 「半」 alone; the 「半」 form leaves group 1 null,
                // which selects 30 below.
                private final Pattern pattern = Pattern.compile("^(?:(0|[1-5][0-9]?|60?|[7-9])分|半)$");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    int min;
                    String minStr = m.group(1);
                    if (minStr != null) {
                        try {
                            min = Integer.valueOf(minStr);
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    } else {
                        // 「半」が入ってるので半分
                        min = 30;
                    }

                    // setRange(MINUTE) narrows the range to the current hour of today only when
                    // neither an hour nor a part-of-day is fixed.
                    setRange(Calendar.MINUTE, memoData, state);

                    Calendar startCal = memoData.getStart();
                    Calendar endCal = memoData.getEnd();
                    Calendar now = state.getNow();

                    // First case: no explicit hour, and either a part-of-day window exists or the
                    // range lies away from now; the minute is placed in the range's first hour as
                    // given. The one-minute slot from applyRelative plus 59 minutes gives a
                    // one-hour memo.
                    if (!state.hasFlag(Calendar.HOUR_OF_DAY)
                            && (state.hasFlag(ABS_HOUR) || now.before(startCal) || now.after(endCal))) {
                        applyRelative(Calendar.MINUTE, min, 1, memoData, state);
                        endCal.add(Calendar.MINUTE, 59);
                        state.addFlag(Calendar.MINUTE);
                        memoData.setAllDay(false);
                        return true;
                    }

                    // Second case: a bare minute with the range around now. The hour comes from
                    // the range start, which setRange set to now's hour; if it is before noon and
                    // the minute has already passed this hour, 12 hours are added unless that is
                    // past too. Example: at 09:40 「半」 gives hour 21, so the memo runs 21:30 to
                    // 22:30.
                    if (!(state.hasFlag(ABS_HOUR) || state.hasFlag(Calendar.HOUR_OF_DAY) || now.before(startCal) || now.after(endCal))) {
                        int startHour = startCal.get(Calendar.HOUR_OF_DAY);
                        int nowHour = now.get(Calendar.HOUR_OF_DAY);
                        int nowMinute = now.get(Calendar.MINUTE);
                        // 時の補完
                        int hour = startHour;
                        if (startHour < 12 && (startHour < nowHour
                                || (startHour == nowHour && min < nowMinute))) {
                            // 過去になる場合は12時間後にする
                            hour = startHour + 12;
                            if (nowHour >= hour && (hour != nowHour || nowMinute > min)) {
                                hour = startHour;
                            }
                        }
                        applyRelative(Calendar.HOUR_OF_DAY, hour, 1, memoData, state);
                        state.addFlag(Calendar.HOUR_OF_DAY);
                    }
                    // With an hour already fixed, only the minute is set inside that hour's slot;
                    // 「3時」「半」 at 14:20 gives 15:30 to 16:30.
                    applyRelative(Calendar.MINUTE, min, 1, memoData, state);
                    endCal.add(Calendar.MINUTE, 59);
                    state.addFlag(Calendar.MINUTE);
                    memoData.setAllDay(false);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            });

    // 大雑把な時間帯(開始時と長さ)
    private final static List<TenseRule> partOfDayRules = Collections.singletonList(
            new TenseRule() {

                // Parallel lists indexed together: partOfDayTimes holds the start hour and
                // partOfDayTimeIsAfter the length in hours, passed to applyRelative as endValue.
                // Example: 「夕方」 is 16:00 for 2 hours, 「午前」 5:00 for 7 hours up to noon, 「夜中」 0:00
                // for 4 hours.
                private final List<String> partOfDay = Arrays.asList(
                        "明け方",
                        "早朝", "午前", "午前中", "朝", "朝に",
                        "お昼前", "昼前", "昼", "お昼", "昼に", "昼間", "昼時", "昼頃",
                        "正午", "お昼過ぎ", "午後", "昼過ぎ",
                        "夕方前", "夕方", "夕方頃", "晩に",
                        "夜", "夜に", "夜中"
                );

                private final List<Integer> partOfDayTimes = Arrays.asList(
                        5, 5, 5, 5, 5, 5,
                        10, 10,
                        11, 11, 11, 11, 11, 11,
                        12, 12, 12, 12,
                        15, 16, 16,
                        18, 18, 18,
                        0
                );

                private final List<Integer> partOfDayTimeIsAfter = Arrays.asList(
                        2, 2, 7, 7, 5, 5,
                        2, 2,
                        2, 2, 2, 2, 2, 2,
                        1, 2, 12, 2,
                        4, 2, 2,
                        6, 6, 6,
                        4
                );

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    int idx = partOfDay.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    int hour = partOfDayTimes.get(idx);
                    int isAfter = partOfDayTimeIsAfter.get(idx);

                    if (token.contains("午前")) {
                        // 時刻、分の指定もある場合は午前全体を対象にする
                        for (String s : state.getTokens()) {
                            List<TenseRule> rules = new ArrayList<>(hourRules);
                            rules.addAll(minuteRules);
                            for (TenseRule r : rules) {
                                if (r.matches(s)) {
                                    isAfter = 12;
                                    hour = 0;
                                    break;
                                }
                            }
                        }
                    }

                    // ABS_HOUR is flagged only afterwards, so setRange still clears today's range
                    // to midnight; applyRange then moves a finished window to tomorrow, e.g. 「朝」
                    // at 14:00 becomes tomorrow 05:00–10:00.
                    applyRelative(Calendar.HOUR_OF_DAY, hour, isAfter, memoData, state);

                    state.addFlag(ABS_HOUR);
                    memoData.setAllDay(false);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return partOfDay.contains(token);
                }

            });

    // 曜日、週末、週初め、平日・休日
    private final static List<TenseRule> weekdayRules = Arrays.asList(
            // 「木曜」「木曜日」
            new TenseRule() {

                // A weekday kanji, optional 日, optional 中; the kanji's index in 日月火水木金土 plus one
                // equals Calendar.SUNDAY through SATURDAY (1–7).
                private final Pattern pattern = Pattern.compile("^([日月火水木金土])曜日?中?$");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    String weekdayStr = "日月火水木金土";

                    Calendar start = memoData.getStart();
                    // Example: on a Friday, 「水曜」 first lands on this week's Wednesday, which has
                    // passed, so applyRange steps one WEEK_OF_MONTH ahead to next Wednesday; end
                    // is then set one day after start.
                    applyRelative(Calendar.DAY_OF_WEEK, weekdayStr.indexOf(m.group(1)) + 1, 1, memoData, state);
                    Calendar endCal = (Calendar) start.clone();
                    endCal.add(Calendar.DATE, 1);
                    memoData.setEnd(endCal);
                    state.addFlag(Calendar.DAY_OF_WEEK);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }

            },

            // 週末
            new TenseRule() {

                private final List<String> weekends = Arrays.asList("週末", "土日");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    if (!matches(token)) return false;

                    setRange(Calendar.DAY_OF_WEEK, memoData, state);

                    Calendar start = memoData.getStart();
                    Calendar end = memoData.getEnd();
                    Calendar now = state.getNow();

                    // Uses the week number of the range start from setRange: the current week when
                    // no week is fixed, otherwise the week an earlier rule chose.
                    int week = start.get(Calendar.WEEK_OF_MONTH);
                    // 範囲内で今日が日曜なら、前の週の土曜からの週末
                    if (now.compareTo(start) >= 0 && now.compareTo(end) < 0 &&
                            now.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        week -= 1;
                    }

                    // Setting DAY_OF_WEEK and then WEEK_OF_MONTH resolves to that week's Saturday,
                    // and end is two days later at Monday 00:00; with a span under 7 days and
                    // DAY_OF_WEEK flagged, applyDefaultTime picks hint 4.
                    start.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    start.set(Calendar.WEEK_OF_MONTH, week);
                    clearToDay(start);
                    Calendar endCal = (Calendar) start.clone();
                    endCal.add(Calendar.DATE, 2);
                    memoData.setEnd(endCal);
                    state.addFlag(Calendar.DAY_OF_WEEK);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return weekends.contains(token);
                }
            },

            // 週初め
            new TenseRule() {

                private final List<String> weekStarts = Arrays.asList("週初め", "週明け");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    if (!matches(token)) {
                        return false;
                    }

                    // Same path as a plain 「月曜」: Monday of the current week, or of the next week
                    // once it has passed.
                    applyRelative(Calendar.DAY_OF_WEEK, Calendar.MONDAY, 1, memoData, state);
                    state.addFlag(Calendar.DAY_OF_WEEK);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return weekStarts.contains(token);
                }
            },

            // 平日、休日
            new TenseRule() {

                private final List<String> weekTypes = Arrays.asList("平日", "休日");
                private final List<Boolean> isHoliday = Arrays.asList(false, true);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    int idx = weekTypes.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    Calendar startCal = memoData.getStart();
                    Calendar endCal = memoData.getEnd();
                    Calendar now = state.getNow();

                    boolean wantHoliday = isHoliday.get(idx);

                    setRange(Calendar.DAY_OF_WEEK, memoData, state);

                    // Searching starts at now when now lies inside the range, otherwise at the
                    // range start, so within the current period a past day is not chosen on the
                    // forward walk.
                    Calendar base = startCal;
                    if (now.compareTo(startCal) >= 0 && now.compareTo(endCal) < 0) {
                        base = now; // adjust to NOW
                    }

                    // The search is confined to the finest period an earlier rule fixed, week
                    // before month before year; with none fixed, field is -1 and the walk below
                    // runs forward without a bound.
                    int field, value;
                    if (state.hasFlag(Calendar.WEEK_OF_MONTH)) {
                        field = Calendar.WEEK_OF_MONTH;
                        value = base.get(Calendar.WEEK_OF_MONTH);
                    } else if (state.hasFlag(Calendar.MONTH)) {
                        field = Calendar.MONTH;
                        value = base.get(Calendar.MONTH);
                    } else if (state.hasFlag(Calendar.YEAR)) {
                        field = Calendar.YEAR;
                        value = base.get(Calendar.YEAR);
                    } else {
                        field = -1;
                        value = -1;
                    }

                    Calendar cal = (Calendar) base.clone();
                    boolean match = false;
                    // Walks day by day while the chosen field keeps its starting value; a day
                    // counts as a holiday if HolidayCalendar says so or it is Saturday or Sunday.
                    // Example: with nothing else fixed, 「平日」 on a Saturday skips Saturday and
                    // Sunday and stops on Monday unless that day is a holiday.
                    while (field == -1 || cal.get(field) == value) {
                        int weekday = cal.get(Calendar.DAY_OF_WEEK);
                        match = HolidayCalendar.isHoliday(cal) ||
                                (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY);
                        if (match == wantHoliday) {
                            break;
                        }
                        cal.add(Calendar.DATE, 1);
                    }
                    // Reached only when the forward walk left the period without a match and now
                    // lies in the range: the period is rewound to its first day through
                    // clearToYear, clearToMonthDay or clearToWeek and searched up to base, so a
                    // day before today can be returned.
                    if ((match != wantHoliday)
                            && (now.compareTo(base) >= 0 && now.compareTo(endCal) < 0)) {
                        // 期間の先頭から探し直す
                        cal = (Calendar) base.clone();
                        switch (field) {
                            case Calendar.YEAR:
                                clearToYear(cal);
                                break;
                            case Calendar.MONTH:
                                clearToMonthDay(cal);
                                break;
                            case Calendar.WEEK_OF_MONTH:
                                clearToWeek(cal);
                                break;
                            default:
                                break;
                        }
                        while (cal.before(base)) {
                            int weekday = cal.get(Calendar.DAY_OF_WEEK);
                            match = HolidayCalendar.isHoliday(cal) ||
                                    (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY);
                            if (match == wantHoliday) {
                                break;
                            }
                            cal.add(Calendar.DATE, 1);
                        }
                    }
                    // No qualifying day anywhere in the period: the rule declines and
                    // applyFirstMatch moves on.
                    if (match != wantHoliday) {
                        return false;
                    }

                    clearToDay(cal);
                    Calendar endCal2 = (Calendar) cal.clone();
                    endCal2.add(Calendar.DATE, 1);

                    memoData.setStart(cal);
                    memoData.setEnd(endCal2);
                    // A concrete day is chosen, so YEAR, MONTH and DATE are flagged;
                    // unitFromKeyFlag then returns -1 for a later hour, which keeps the memo on
                    // this day.
                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return weekTypes.contains(token);
                }
            });

    // 週
    private final static List<TenseRule> weekRules = Collections.singletonList(
            new TenseRule() {

                // Optional 第, a week number 1–6, optional 目 or 中; applyRelative places that week
                // of the current month, moving to the next month when the week is over, and covers
                // one week from its first day.
                private final Pattern pattern = Pattern.compile("^第?([1-6])週[目中]?$");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    int week;
                    try {
                        week = Integer.valueOf(m.group(1));
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    applyRelative(Calendar.WEEK_OF_MONTH, week, 1, memoData, state);
                    state.addFlag(Calendar.WEEK_OF_MONTH);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            });

    // 日
    private final static List<TenseRule> dayRules = Arrays.asList(
            new TenseRule() {

                private final List<String> directions = Arrays.asList("前", "後");
                private final List<Boolean> direction2boolean = Arrays.asList(false, true); //isAfter

                // Four unanchored patterns tried in order year, month, week, day, each capturing a
                // count without a leading zero and the direction 前 or 後, such as 「3か月後」 or 「2週間前」.
                private final Pattern pYear = Pattern.compile("([1-9]\\d*)年(" + TextUtils.join("|", directions) + ")");
                private final Pattern pMonth = Pattern.compile("([1-9]\\d*)(?:か|カ|ヶ)?月(" + TextUtils.join("|", directions) + ")");
                private final Pattern pWeek = Pattern.compile("([1-9]\\d*)週間?(" + TextUtils.join("|", directions) + ")");
                private final Pattern pDay = Pattern.compile("([1-9]\\d*)日(" + TextUtils.join("|", directions) + ")");
                private final List<Pattern> patterns = Arrays.asList(pYear, pMonth, pWeek, pDay);
                // Parallel to patterns; weeks are added as WEEK_OF_MONTH, which moves 7 days per
                // unit.
                private final List<Integer> fields = Arrays.asList(
                        Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_MONTH, Calendar.DATE);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Pattern p = null;
                    Matcher m = null;
                    for (Pattern p2 : patterns) {
                        Matcher matcher = p2.matcher(token);
                        if (matcher.find()) {
                            p = p2;
                            m = matcher;
                            break;
                        }
                    }
                    if (p == null) {
                        return false;
                    }

                    // The pattern only admits 前 or 後 in group 2, so indexOf always finds it.
                    boolean isAfter = direction2boolean.get(directions.indexOf(m.group(2)));

                    int diff;
                    try {
                        // A count too large for an int makes Integer.valueOf throw, and the rule
                        // declines.
                        diff = Integer.valueOf(m.group(1));
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    int field = fields.get(patterns.indexOf(p));

                    // getNow() returns a clone, so adding to it leaves the shared clock alone.
                    // Example: on 2015-06-10, 「3日後」 gives 2015-06-13 00:00 to 06-14 00:00.
                    Calendar date = state.getNow();
                    date.add(field, (isAfter ? 1 : -1) * diff);

                    int y = date.get(Calendar.YEAR);
                    int mo = date.get(Calendar.MONTH);
                    int d = date.get(Calendar.DAY_OF_MONTH);

                    // Results outside 2000–2050 are refused, the same span the absolute year
                    // patterns accept.
                    if (y < 2000 || y > 2050) { // 対象外
                        return false;
                    }

                    Calendar start = memoData.getStart();
                    start.set(y, mo, d);
                    clearToDay(start);
                    Calendar endCal = memoData.getEnd();
                    endCal.set(y, mo, d + 1);
                    clearToDay(endCal);
                    // All three date flags close the year, date, month, day-of-month, week and
                    // weekday gates in applyAllRules.
                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    for (Pattern p : patterns) {
                        if (p.matcher(token).find()) {
                            return true;
                        }
                    }
                    return false;
                }
            },

            // 日
            new TenseRule() {

                // Parallel to dateOffset; each 中 form carries the same offset as its plain form.
                private final List<String> directions = Arrays.asList("一昨日", "おととい", "昨日", "前々日", "前日",
                        "今日", "明日", "明後日", "明々後日", "翌日", "翌々日", "一昨日中", "おととい中", "昨日中", "前々日中", "前日中",
                        "今日中", "明日中", "明後日中", "明々後日中", "翌日中", "翌々日中");

                private final List<Integer> dateOffset = Arrays.asList(-2, -2, -1, -2, -1, 0, 1,
                        2, 3, 1, 2, -2, -2, -1, -2, -1, 0, 1, 2, 3, 1, 2);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    int idx = directions.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    // 年の指定を含む場合はここでは扱わない
                    for (List<TenseRule> rules : Arrays.asList(relativeYearRules, absoluteYearRules)) {
                        for (TenseRule r : rules) {
                            for (String s : state.getTokens()) {
                                if (r.matches(s)) {
                                    return false;
                                }
                            }
                        }
                    }

                    int d = dateOffset.get(idx);

                    // Example: on 2015-06-10, 「明後日」 gives 06-12 00:00 to 06-13 00:00.
                    Calendar start = state.getNow();
                    start.add(Calendar.DATE, d);
                    clearToDay(start);
                    Calendar end = (Calendar) start.clone();
                    end.add(Calendar.DATE, 1);

                    memoData.setStart(start);
                    memoData.setEnd(end);
                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    // "今日" には追加でマーキング
                    if (dateOffset.get(idx) == 0) {
                        memoData.addWeightMemoFlag(1);
                    }
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return directions.contains(token);
                }
            },

            // 次の月曜日、この次の火曜、など
            new TenseRule() {

                private final List<String> nextPrefixes = Arrays.asList("次の", "この次の", "今度の");
                private final List<String> prevPrefixes = Arrays.asList("前の", "この前の");
                private final List<String> weekdays = Arrays.asList("日", "月", "火", "水", "木", "金", "土");
                // One of the prefixes, a weekday kanji, then 曜 with optional 日 and 中; group 1 is
                // the prefix and group 2 the weekday.
                private final Pattern pattern = Pattern
                        .compile("^(" + TextUtils.join("|", nextPrefixes) + "|"
                                + TextUtils.join("|", prevPrefixes) + ")(["
                                + TextUtils.join("", weekdays)
                                + "])曜日?中?$");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher matcher = pattern.matcher(token);
                    if (!matcher.find()) {
                        return false;
                    }

                    Calendar now = state.getNow();

                    int year = now.get(Calendar.YEAR);
                    int month = now.get(Calendar.MONTH);
                    int week = now.get(Calendar.WEEK_OF_YEAR);
                    // Index plus one gives Calendar.SUNDAY (1) to SATURDAY (7); the modulo by 7
                    // leaves the index unchanged.
                    int wday = weekdays.indexOf(matcher.group(2)) % weekdays.size() + 1;
                    int cwday = now.get(Calendar.DAY_OF_WEEK);

                    boolean isNext = nextPrefixes.contains(matcher.group(1));

                    Calendar start1 = memoData.getStart();
                    Calendar end1 = memoData.getEnd();

                    // Fields are set in the order YEAR, MONTH, DAY_OF_WEEK and later WEEK_OF_YEAR;
                    // with WEEK_OF_YEAR set last, the weekday is placed within that week of the
                    // year.
                    start1.set(Calendar.YEAR, year);
                    start1.set(Calendar.MONTH, month);
                    start1.set(Calendar.DAY_OF_WEEK, wday);

                    end1.set(Calendar.YEAR, year);
                    end1.set(Calendar.MONTH, month);
                    end1.set(Calendar.DAY_OF_WEEK, wday);

                    // Example: on a Wednesday (4), 「次の月曜」 (2 ≤ 4) moves to next week's Monday,
                    // 「次の金曜」 (6) stays in this week, and 「前の水曜」 (4 ≤ 4) goes to last week's
                    // Wednesday.
                    if (isNext) {
                        if (wday <= cwday) {
                            // "次の" で今日以前の曜日は翌週
                            week += 1;
                            start1.set(Calendar.WEEK_OF_YEAR, week);
                            end1.set(Calendar.WEEK_OF_YEAR, week);
                        } else {
                            start1.set(Calendar.WEEK_OF_YEAR, week);
                            end1.set(Calendar.WEEK_OF_YEAR, week);
                        }
                    } else {
                        // "前の" で今日以降の曜日は先週
                        if (cwday <= wday) {
                            week -= 1;
                            start1.set(Calendar.WEEK_OF_YEAR, week);
                            end1.set(Calendar.WEEK_OF_YEAR, week);
                        } else {
                            start1.set(Calendar.WEEK_OF_YEAR, week);
                            end1.set(Calendar.WEEK_OF_YEAR, week);
                        }
                    }
                    // end gets one day added before both are truncated, so the memo covers exactly
                    // that weekday.
                    end1.add(Calendar.DATE, 1);

                    clearToDay(start1);
                    clearToDay(end1);
                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            },

            // 先週末、今週末、来週末など
            new TenseRule() {

                private final List<String> items = Arrays.asList(
                        "先々週末", "先週末", "前々週末", "前週末", "今週末", "来週末", "再来週末", "翌週末", "翌々週末"
                );
                // Parallel to items: 先々 and 前々 are -2, 先 and 前 -1, 今 0, 来 and 翌 1, 再来 and 翌々 2.
                private final List<Integer> weekOffset = Arrays.asList(-2, -1, -2, -1, 0, 1, 2, 1, 2);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    Calendar start = state.getNow();
                    // Moves to the Saturday of now's week first, then shifts whole weeks. Example
                    // with weeks starting on Sunday: on Wednesday 2015-06-10 that Saturday is
                    // 06-13, so 「来週末」 spans 06-20 00:00 to 06-22 00:00.
                    start.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    start.add(Calendar.WEEK_OF_MONTH, weekOffset.get(idx));
                    clearToDay(start);
                    Calendar end = (Calendar) start.clone();
                    end.add(Calendar.DATE, 2);

                    memoData.setStart(start);
                    memoData.setEnd(end);
                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return items.contains(token);
                }
            },

            // 次の週末、前の週末など
            new TenseRule() {

                private final List<String> nextItems = Arrays.asList("次の週末", "この次の週末", "今度の週末");
                private final List<String> prevItems = Arrays.asList("前の週末", "この前の週末");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    if (!matches(token)) {
                        return false;
                    }

                    Calendar start = state.getNow();
                    int week = start.get(Calendar.WEEK_OF_MONTH);
                    int weekday = start.get(Calendar.DAY_OF_WEEK);
                    int offset = 0;
                    // Offsets count weeks from now's week: 前の is -1, or -2 on a Sunday; 次の is 0,
                    // or +1 on a Saturday, so on a Saturday 「次の週末」 skips the weekend that starts
                    // today.
                    if (prevItems.contains(token)) {
                        offset = weekday != Calendar.SUNDAY ? -1 : -2;
                    } else if (weekday == Calendar.SATURDAY) {
                        offset = 1;
                    }

                    start.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                    start.set(Calendar.WEEK_OF_MONTH, week + offset);
                    clearToDay(start);
                    Calendar end = (Calendar) start.clone();
                    end.add(Calendar.DATE, 2);

                    memoData.setStart(start);
                    memoData.setEnd(end);
                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return nextItems.contains(token) || prevItems.contains(token);
                }
            },

            // 先月末、今月末、来月末など(月の最後の7日間)
            new TenseRule() {

                private final List<String> items = Arrays.asList(
                        "先々月末", "先月末", "前々月末", "前月末", "今月末", "来月末", "再来月末", "翌月末", "翌々月末"
                );
                private final List<Integer> monthOffset = Arrays.asList(-2, -1, -2, -1, 0, 1, 2, 1, 2);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    // end is the first day of the month after the target and start is 7 days
                    // before it. Example: 「今月末」 in June 2015 gives 06-24 00:00 to 07-01 00:00.
                    Calendar end = state.getNow();
                    end.add(Calendar.MONTH, monthOffset.get(idx) + 1);
                    clearToMonthDay(end);
                    Calendar start = (Calendar) end.clone();
                    start.add(Calendar.DATE, -7);

                    memoData.setStart(start);
                    memoData.setEnd(end);
                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return items.contains(token);
                }
            },

            // 次の月末、前の月末など
            new TenseRule() {

                private final List<String> nextItems = Arrays.asList("次の月末", "この次の月末", "今度の月末");
                private final List<String> prevItems = Arrays.asList("前の月末", "この前の月末");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    if (!matches(token)) {
                        return false;
                    }

                    Calendar now = state.getNow();
                    int offset = 0;
                    if (prevItems.contains(token)) {
                        // The month end counts as begun when fewer than 7 days remain. Example: on
                        // June 25 (30 − 25 = 5) 「次の月末」 targets July, so start is July 25 (31 − 6)
                        // and end August 1.
                        offset = -1;
                    } else if (now.getActualMaximum(Calendar.DATE) - now.get(Calendar.DATE) < 7) {
                        // 既に月末に入っている場合は翌月末
                        offset = 1;
                    }

                    int year = now.get(Calendar.YEAR);
                    int month = now.get(Calendar.MONTH) + offset;

                    Calendar start = memoData.getStart();
                    start.set(year, month, 1);
                    start.set(Calendar.DATE, start.getActualMaximum(Calendar.DATE) - 6);
                    clearToDay(start);
                    Calendar end = memoData.getEnd();
                    end.set(year, month + 1, 1);
                    clearToDay(end);

                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return nextItems.contains(token) || prevItems.contains(token);
                }
            },

            // 去年末、今年末、来年末など(年の最後の7日間)
            new TenseRule() {

                private final List<String> items = Arrays.asList(
                        "一昨年末", "昨年末", "前々年末", "前年末", "去年末", "今年末", "本年末", "来年末",
                        "再来年末", "翌年末", "翌々年末"
                );
                // Parallel to items; 去年, 昨年 and 前年 map to -1, 今年 and 本年 to 0.
                private final List<Integer> yearOffset = Arrays.asList(-2, -1, -2, -1, -1, 0, 0, 1, 2, 1, 2);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    int year = state.getNow().get(Calendar.YEAR) + yearOffset.get(idx);

                    Calendar start = memoData.getStart();
                    // Jan 1 of the following year minus 7 days is Dec 25, so 「今年末」 in 2015 covers
                    // 2015-12-25 to 2016-01-01.
                    start.set(Calendar.YEAR, year + 1);
                    clearToYear(start);
                    start.add(Calendar.DATE, -7);
                    Calendar end = memoData.getEnd();
                    end.set(Calendar.YEAR, year + 1);
                    clearToYear(end);

                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return items.contains(token);
                }
            },

            // 次の年末、前の年末など
            new TenseRule() {

                private final List<String> items = Arrays.asList(
                        "次の年末", "前の年末", "この次の年末", "この前の年末", "今度の年末"
                );
                private final List<Integer> yearOffset = Arrays.asList(1, -1, 1, -1, 1);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    Calendar now = state.getNow();
                    // True in the last 7 days of the year, which is Dec 25–31 in both common and
                    // leap years.
                    boolean inYearEnd = now.getActualMaximum(Calendar.DAY_OF_YEAR) - now.get(Calendar.DAY_OF_YEAR) < 7;
                    int offset = yearOffset.get(idx);
                    // Example: in June 2015 「次の年末」 gives 2015 and covers 2015-12-25 to 2016-01-01;
                    // on 2015-12-28 it gives 2016. 「前の年末」 always goes back one year.
                    int year = now.get(Calendar.YEAR) + offset;
                    // まだ年末に入っていなければ今年の年末
                    if (offset > 0 && !inYearEnd) {
                        year -= 1;
                    }

                    Calendar start = memoData.getStart();
                    start.set(Calendar.YEAR, year + 1);
                    clearToYear(start);
                    start.add(Calendar.DATE, -7);
                    Calendar end = memoData.getEnd();
                    end.set(Calendar.YEAR, year + 1);
                    clearToYear(end);

                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return items.contains(token);
                }
            },

            // 次の平日、前の休日など
            new TenseRule() {

                private final List<String> nextPrefixes = Arrays.asList("次の", "この次の", "今度の");
                private final List<String> prevPrefixes = Arrays.asList("前の", "この前の");
                private final List<String> weekTypes = Arrays.asList("平日", "休日");
                private final Pattern pattern = Pattern
                        .compile("^(" + TextUtils.join("|", nextPrefixes) + "|"
                                + TextUtils.join("|", prevPrefixes) + ")("
                                + TextUtils.join("|", weekTypes) + ")$");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher matcher = pattern.matcher(token);
                    if (!matcher.find()) {
                        return false;
                    }

                    // Index 1 of weekTypes is 休日, so true means a holiday is wanted.
                    boolean wantHoliday = weekTypes.indexOf(matcher.group(2)) == 1;
                    Calendar cal = state.getNow();
                    clearToDay(cal);
                    // The search starts one day away from today in the chosen direction, so today
                    // itself is never picked. Example: on a Friday, 「次の平日」 lands on Monday unless
                    // HolidayCalendar marks that day.
                    int step = nextPrefixes.contains(matcher.group(1)) ? 1 : -1;
                    cal.add(Calendar.DATE, step);
                    // The only exit is the return on a matching day.
                    while (true) {
                        int weekday = cal.get(Calendar.DAY_OF_WEEK);
                        boolean match = HolidayCalendar.isHoliday(cal) ||
                                (weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY);
                        if (match == wantHoliday) {
                            Calendar end = (Calendar) cal.clone();
                            end.add(Calendar.DATE, 1);
                            memoData.setStart(cal);
                            memoData.setEnd(end);
                            state.addFlag(Calendar.YEAR);
                            state.addFlag(Calendar.MONTH);
                            state.addFlag(Calendar.DATE);
                            memoData.setAllDay(true);
                            return true;
                        }
                        cal.add(Calendar.DATE, step);
                    }
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            },

            // 指定年の年末
            new TenseRule() {

                private final List<Pattern> patterns = Arrays.asList(
                        Pattern.compile("^(?:西暦)?(20(?:[0-4]\\d|50))年末$"), // 2000 ~ 2050
                        Pattern.compile("^([0-4]\\d?|50?|[6-9])年末$"), // 下2桁で2000 ~ 2050
                        Pattern.compile("^(?:平成)?(1[2-9]|[2-5]\\d|6[0-2])年末$") // 平成12年~平成62年
                );
                // Parallel to patterns: the captured number is added to 0, 2000 or 1988. Example:
                // 「15年末」 hits the two-digit pattern first and gives 2015, while 「平成15年末」 fits only
                // the third and gives 2003.
                private final List<Integer> yearOffset = Arrays.asList(0, 2000, 1988);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    // Patterns are tried in order and the first that parses wins.
                    Integer year = null;
                    for (int i = 0; i < patterns.size(); i++) {
                        Matcher m = patterns.get(i).matcher(token);
                        if (m.find()) {
                            try {
                                year = Integer.valueOf(m.group(1));
                                year += yearOffset.get(i);
                            } catch (NumberFormatException e) {
                                // 次のパターンへ
                            }
                            if (year != null) {
                                break;
                            }
                        }
                    }
                    if (year == null) {
                        return false;
                    }

                    Calendar start = memoData.getStart();
                    start.set(Calendar.YEAR, year);
                    // Maximum DAY_OF_YEAR minus 6 is Dec 25 in both common and leap years, and end
                    // is Jan 1 of the next year, so the memo covers the last 7 days.
                    start.set(Calendar.DAY_OF_YEAR, start.getActualMaximum(Calendar.DAY_OF_YEAR) - 6);
                    clearToDay(start);
                    Calendar end = memoData.getEnd();
                    end.set(Calendar.YEAR, year + 1);
                    clearToYear(end);

                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    for (Pattern p : patterns) {
                        if (p.matcher(token).find()) {
                            return true;
                        }
                    }
                    return false;
                }
            }
    );

    // 週
    private final static List<TenseRule> relativeWeekRules = Collections.singletonList(
            new TenseRule() {

                private final List<String> weeks = Arrays.asList(
                        "先々週", "先週", "前々週", "前週", "今週", "来週", "再来週", "翌週", "翌々週",
                        "先々週中", "先週中", "前々週中", "前週中", "今週中",
                        "来週中", "再来週中", "翌週中", "翌々週中",
                        "次の週", "前の週", "この次の週", "この前の週", "今度の週"
                );
                // Parallel to weeks; 次の, この次の and 今度の mean +1, 前の and この前の -1.
                private final List<Integer> weekOffset = Arrays.asList(-2, -1, -2, -1, 0, 1, 2, 1, 2,
                        -2, -1, -2, -1, 0, 1, 2, 1, 2, 1, -1, 1, -1, 1);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    int idx = weeks.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    Calendar now = state.getNow();

                    int year = now.get(Calendar.YEAR);
                    int month = now.get(Calendar.MONTH);
                    // Example with weeks starting on Sunday: 2015-06-10 is in week 2, so 「来週」
                    // becomes week 3 with start 06-14 and end 06-21.
                    int week = now.get(Calendar.WEEK_OF_MONTH) + weekOffset.get(idx);

                    Calendar start1 = memoData.getStart();
                    Calendar end1 = memoData.getEnd();

                    start1.set(Calendar.YEAR, year);
                    start1.set(Calendar.MONTH, month);
                    // Setting DAY_OF_WEEK to the first day before WEEK_OF_MONTH makes the calendar
                    // resolve to the start of that week; end resolves to the start of the
                    // following week.
                    start1.set(Calendar.DAY_OF_WEEK, start1.getFirstDayOfWeek());
                    start1.set(Calendar.WEEK_OF_MONTH, week);
                    clearToDay(start1);

                    end1.set(Calendar.YEAR, year);
                    end1.set(Calendar.MONTH, month);
                    end1.set(Calendar.DAY_OF_WEEK, end1.getFirstDayOfWeek());
                    end1.set(Calendar.WEEK_OF_MONTH, week + 1); // 1 week
                    clearToDay(end1);

                    // WEEK_OF_MONTH is flagged instead of DATE, so weekday rules still run;
                    // 「来週」「金曜」 ends on next week's Friday.
                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.WEEK_OF_MONTH);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return weeks.contains(token);
                }
            });

    // 月
    private final static List<TenseRule> relativeMonthRules = Collections.singletonList(
            new TenseRule() {

                private final List<String> months = Arrays.asList(
                        "先々月", "先月", "前々月", "前月", "今月", "来月", "再来月", "翌月", "翌々月",
                        "先々月中", "先月中", "前々月中", "前月中", "今月中", "来月中", "再来月中", "翌月中",
                        "翌々月中", "次の月", "前の月", "この次の月", "この前の月", "今度の月"
                );
                private final List<Integer> monthOffset = Arrays.asList(-2, -1, -2, -1, 0, 1, 2, 1, 2,
                        -2, -1, -2, -1, 0, 1, 2, 1, 2, 1, -1, 1, -1, 1);

                @Override
                public boolean apply(String item, MemoData memoData, TenseState state) {
                    int idx = months.indexOf(item);
                    if (idx < 0) {
                        return false;
                    }

                    Calendar now = state.getNow();

                    int year = now.get(Calendar.YEAR);
                    // Example: 「来月」 in June 2015 gives 07-01 to 08-01; only YEAR and MONTH are
                    // flagged, so 「15日」 can still be placed inside that month.
                    int month = now.get(Calendar.MONTH) + monthOffset.get(idx);

                    Calendar start = memoData.getStart();
                    Calendar end = memoData.getEnd();

                    start.set(Calendar.YEAR, year);
                    start.set(Calendar.MONTH, month);
                    clearToMonthDay(start);

                    end.set(Calendar.YEAR, year);
                    end.set(Calendar.MONTH, month + 1); // 1 month
                    clearToMonthDay(end);

                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String item) {
                    return months.contains(item);
                }
            });

    // 年
    private final static List<TenseRule> relativeYearRules = Collections.singletonList(
            new TenseRule() {

                private final List<String> items = Arrays.asList(
                        "おととし", "一昨年", "昨年", "前々年", "前年", "去年", "今年", "本年", "来年",
                        "再来年", "翌年", "翌々年", "おととし中", "一昨年中", "昨年中", "前々年中", "前年中", "去年中",
                        "今年中", "本年中", "来年中", "再来年中", "翌年中", "翌々年中", "次の年", "前の年", "この次の年", "この前の年", "今度の年"
                );
                // Parallel to items; おととし and 一昨年 map to -2, 昨年, 前年 and 去年 to -1.
                private final List<Integer> yearOffset = Arrays.asList(-2, -2, -1, -2, -1, -1,
                        0, 0, 1, 2, 1, 2, -2, -2, -1, -2, -1, -1, 0, 0, 1, 2, 1, 2, 1, -1, 1, -1, 1);

                @Override
                public boolean apply(String item, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(item);
                    if (idx < 0) {
                        return false;
                    }

                    Calendar now = state.getNow();

                    int year = now.get(Calendar.YEAR) + yearOffset.get(idx);

                    // setRange has no YEAR case and unitFromKeyFlag returns -1 for YEAR, so
                    // nothing rolls; the range is Jan 1 of that year to Jan 1 of the next.
                    applyRelative(Calendar.YEAR, year, 1, memoData, state);
                    state.addFlag(Calendar.YEAR);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String item) {
                    return items.contains(item);
                }
            });

    // 指定年
    private final static List<TenseRule> absoluteYearRules = Collections.singletonList(
            new TenseRule() {

                // The same three year forms as the year-end rule, ending in 年 or 年中 instead of 年末.
                private final List<Pattern> patterns = Arrays.asList(
                        Pattern.compile("^(?:西暦)?(20(?:[0-4]\\d|50))年中?$"), // 2000 ~ 2050
                        Pattern.compile("^([0-4]\\d?|50?|[6-9])年中?$"), // 下2桁で2000 ~ 2050
                        Pattern.compile("^(?:平成)?(1[2-9]|[2-5]\\d|6[0-2])年中?$") // 平成12年~平成62年
                );
                private final List<Integer> yearOffset = Arrays.asList(0, 2000, 1988);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Integer year = null;
                    for (int i = 0; i < patterns.size(); i++) {
                        Matcher m = patterns.get(i).matcher(token);
                        if (m.find()) {
                            try {
                                year = Integer.valueOf(m.group(1));
                                year += yearOffset.get(i);
                            } catch (NumberFormatException e) {
                                // 次のパターンへ
                            }
                            if (year != null) {
                                break;
                            }
                        }
                    }
                    if (year == null) {
                        return false;
                    }

                    // Example: 「西暦2016年」 gives 2016-01-01 to 2017-01-01; because this pattern
                    // matched a token, the plain 「明日」 rule declined earlier and dateRules handles
                    // 「明日」 inside 2016.
                    applyRelative(Calendar.YEAR, year, 1, memoData, state);
                    state.addFlag(Calendar.YEAR);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    for (Pattern p : patterns) {
                        if (p.matcher(token).find()) {
                            return true;
                        }
                    }
                    return false;
                }
            });

    // 絶対/相対問わず、月
    private final static List<TenseRule> monthRules = Collections.singletonList(
            new TenseRule() {

                // 月
                private final Pattern pattern = Pattern.compile("^(1[0-2]?|[2-9])月中?$");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    int month;
                    try {
                        month = Integer.valueOf(m.group(1));
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    // Calendar months are 0-based, hence month − 1. Example: 「5月」 on 2015-06-10
                    // first lands on 2015-05-01 to 06-01, which has ended, so applyRange moves it
                    // to 2016-05-01 to 06-01.
                    applyRelative(Calendar.MONTH, month - 1, 1, memoData, state);
                    state.addFlag(Calendar.MONTH);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            });

    // 分
    private final static List<TenseRule> relativeMinuteRules = Collections.singletonList(
            new TenseRule() {

                private final List<String> prepostgins = Arrays.asList("前", "後");
                private final List<Boolean> prepostgins2Bool = Arrays.asList(false, true);
                // Unanchored, so the count and direction may sit inside a longer token.
                private final Pattern pattern = Pattern.compile("([1-9]\\d*)分("
                        + TextUtils.join("|", prepostgins) + ")");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    boolean after = prepostgins2Bool.get(prepostgins.indexOf(m.group(2)));

                    int min;
                    try {
                        min = Integer.valueOf(m.group(1));
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    Calendar cal = state.getNow();
                    // Example: at 14:20, 「30分後」 gives 14:50 to 15:50; start keeps the minute and
                    // only seconds and milliseconds are cleared.
                    cal.add(Calendar.MINUTE, (after ? 1 : -1) * min);

                    int y = cal.get(Calendar.YEAR);
                    int mo = cal.get(Calendar.MONTH);
                    int d = cal.get(Calendar.DAY_OF_MONTH);
                    int h = cal.get(Calendar.HOUR_OF_DAY);
                    int mi = cal.get(Calendar.MINUTE);

                    if (y < 2000 || y > 2050) { // 対象外
                        return false;
                    }

                    Calendar start = memoData.getStart();
                    start.set(y, mo, d, h, mi);
                    clearToMinute(start);
                    Calendar end = memoData.getEnd();
                    end.set(y, mo, d, h + 1, mi);
                    clearToMinute(end);

                    // All five fields are flagged, which closes every absolute gate in
                    // applyAllRules, commute included, and makes markTimeSpecified set done.
                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    state.addFlag(Calendar.HOUR_OF_DAY);
                    state.addFlag(Calendar.MINUTE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            });

    // 時
    private final static List<TenseRule> relativeHourRules = Collections.singletonList(
            new TenseRule() {

                private final List<String> prepostgins = Arrays.asList("前", "後");
                private final List<Boolean> prepostgins2Bool = Arrays.asList(false, true);
                private final Pattern pattern = Pattern.compile("([1-9]\\d*)時間("
                        + TextUtils.join("|", prepostgins) + ")");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    boolean after = prepostgins2Bool.get(prepostgins.indexOf(m.group(2)));

                    int hour;
                    try {
                        hour = Integer.valueOf(m.group(1));
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    Calendar cal = state.getNow();
                    // Example: at 14:20, 「3時間後」 gives 17:20 to 18:20.
                    cal.add(Calendar.HOUR_OF_DAY, (after ? 1 : -1) * hour);

                    int y = cal.get(Calendar.YEAR);
                    int mo = cal.get(Calendar.MONTH);
                    int d = cal.get(Calendar.DAY_OF_MONTH);
                    int h = cal.get(Calendar.HOUR_OF_DAY);
                    int mi = cal.get(Calendar.MINUTE);

                    if (y < 2000 || y > 2050) { // 対象外
                        return false;
                    }

                    Calendar start = memoData.getStart();
                    start.set(y, mo, d, h, mi);
                    clearToMinute(start);
                    Calendar end = memoData.getEnd();
                    end.set(y, mo, d, h + 1, mi);
                    clearToMinute(end);

                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    state.addFlag(Calendar.HOUR_OF_DAY);
                    state.addFlag(Calendar.MINUTE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            });

    // 昨晩、今朝、今夜など
    private final static List<TenseRule> relativeDayPartRules = Collections.singletonList(
            new TenseRule() {

                // Parallel lists; offsets are hours from today's midnight and may be negative or
                // above 24: 「昨晩」 at -6 starts yesterday 18:00 for 6 hours, 「明朝」 at 29 is tomorrow
                // 05:00 to 10:00.
                private final List<String> items = Arrays.asList(
                        "昨晩", "昨夜", "今朝", "今晩", "今夜", "明朝"
                );
                // 今日の0時からの開始時と長さ
                private final List<Integer> hourOffsets = Arrays.asList(-6, -6, 5, 18, 18, 29);
                private final List<Integer> hourLengths = Arrays.asList(6, 6, 5, 6, 6, 5);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    int hourOffset = hourOffsets.get(idx);
                    int hourLen = hourLengths.get(idx);

                    Calendar start = state.getNow();
                    clearToDay(start);
                    start.add(Calendar.HOUR_OF_DAY, hourOffset);

                    Calendar end = (Calendar) start.clone();
                    end.add(Calendar.HOUR_OF_DAY, hourLen);

                    memoData.setStart(start);
                    memoData.setEnd(end);
                    // Only ABS_HOUR is flagged, so a later 「9時」 is read against this window and
                    // becomes 21:00 for 「今晩」.
                    state.addFlag(ABS_HOUR);
                    memoData.setAllDay(false);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return items.contains(token);
                }
            });

    // 帰宅時、起床時など
    private final static List<TenseRule> commuteRules = Collections.singletonList(
            new TenseRule() {

                private final List<String> items = Arrays.asList(
                        "帰り", "起きたら", "寝る前に", "就寝前に", "家に帰ったら", "家出る前に",
                        "出かける前に", "出発前に", "会社に着いたら", "会社を出たら", "職場に着いたら", "職場を出たら",
                        "学校に着いたら", "学校を出たら"
                );
                // Parallel to items; the value is passed to MemoTextHelper.buildMemoMessage in
                // place of the flag-derived hint.
                private final int[] itemTime = {12, 7, 8, 8, 9, 10, 10, 10, 11, 12, 11, 12, 11, 12};

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    // setRange(ABS_HOUR) sets today unless a range away from now is already fixed,
                    // and end is one day after start. Writing the description here makes
                    // applyDefaultTime keep it.
                    setRange(ABS_HOUR, memoData, state);
                    Calendar cal = (Calendar) memoData.getStart().clone();
                    cal.add(Calendar.DATE, 1);
                    memoData.setEnd(cal);

                    memoData.setAllDay(true);
                    state.addFlag(ABS_HOUR);

                    memoData.setDescription(MemoTextHelper.buildMemoMessage(itemTime[idx], memoData,
                            state.getText(), state.getNow()));
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return items.contains(token);
                }
            });

    // 日付、年末、祝日、行事など
    private final static List<TenseRule> dateRules = Arrays.asList(
            new TenseRule() {

                private final List<String> items = Arrays.asList(
                        "一昨日", "おととい", "昨日", "前々日", "前日", "今日", "明日", "明後日", "明々後日",
                        "翌日", "翌々日",
                        "一昨日中", "おととい中", "昨日中", "前々日中", "前日中", "今日中", "明日中", "明後日中",
                        "明々後日中", "翌日中", "翌々日中"
                );

                private final List<Integer> dateOffset = Arrays.asList(-2, -2, -1, -2, -1, 0, 1,
                        2, 3, 1, 2, -2, -2, -1, -2, -1, 0, 1, 2, 3, 1, 2);

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    // Applies only once a year is fixed; without one the relative-day rule in
                    // dayRules handles the same words.
                    if (!state.hasFlag(Calendar.YEAR)) {
                        return false;
                    }

                    int idx = items.indexOf(token);
                    if (idx < 0) {
                        return false;
                    }

                    Calendar cal = state.getNow(); // today
                    int m = cal.get(Calendar.MONTH);
                    // Example: 「来年」「明日」 on 2015-06-10 sets month 5 (June) and date 11 inside 2016,
                    // giving 2016-06-11.
                    int d = cal.get(Calendar.DATE) + dateOffset.get(idx);

                    applyRelative(Calendar.MONTH, m, 1, memoData, state);
                    state.addFlag(Calendar.MONTH);
                    applyRelative(Calendar.DATE, d, 1, memoData, state);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return items.contains(token);
                }
            },

            // 年末
            new TenseRule() {

                @Override
                public boolean apply(String item, MemoData memoData, TenseState state) {
                    if (!matches(item)) {
                        return false;
                    }

                    // Uses the year of the current range start: start plus one year truncated to
                    // Jan 1 is the end, and 7 days earlier is the start, so after 「来年」 (2016) the
                    // memo covers 2016-12-25 to 2017-01-01.
                    Calendar end = memoData.getStart();
                    end.add(Calendar.YEAR, 1);
                    clearToYear(end);

                    Calendar start = (Calendar) end.clone();
                    start.add(Calendar.DATE, -7);

                    memoData.setStart(start);
                    memoData.setEnd(end);

                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String item) {
                    return "年末".equals(item);
                }
            },

            // 例: 12月末
            new TenseRule() {

                private final Pattern pattern = Pattern.compile("^(1[0-2]?|[2-9])月末$");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    int month;
                    try {
                        month = Integer.valueOf(m.group(1));
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    applyRelative(Calendar.MONTH, month - 1, 1, memoData, state);

                    state.addFlag(Calendar.MONTH);

                    Calendar start = memoData.getStart();
                    // After the month is placed, start moves to the last day minus 6 while end
                    // stays at the first of the next month; for a 28-day February, start is the
                    // 22nd.
                    start.set(Calendar.DATE, start.getActualMaximum(Calendar.DATE) - 6);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            },

            // 祝日に変換
            new TenseRule() {

                private final List<String> items = Arrays.asList(
                        "元日", "成人の日", "建国記念の日", "春分の日", "昭和の日", "憲法記念日", "みどりの日",
                        "こどもの日", "海の日", "山の日", "敬老の日", "秋分の日", "体育の日", "文化の日", "勤労感謝の日",
                        "天皇誕生日", "国民の休日"
                );

                // Maps each name's index to the id passed to HolidayCalendar.getHoliday; here the
                // two coincide.
                private final List<Integer> holidayIds = Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8,
                        9, 10, 11, 12, 13, 14, 15, 16);

                @Override
                public boolean apply(String item, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(item);
                    if (idx < 0) {
                        return false;
                    }

                    int holidayId = holidayIds.get(idx);

                    // setRange(MONTH) spans the current year unless a range away from now is
                    // already fixed; that year is used below when YEAR is flagged.
                    setRange(Calendar.MONTH, memoData, state);

                    Calendar start = memoData.getStart();
                    Calendar end = memoData.getEnd();
                    Calendar now = state.getNow();
                    Calendar next;
                    if (!state.hasFlag(Calendar.YEAR)) {
                        // 今日以降で最も近いもの
                        Calendar clonedNow = (Calendar) now.clone();
                        clearToDay(clonedNow);

                        next = null;
                        // Years are tried from the current one upward until getHoliday returns a
                        // date not before today's midnight; the loop stops before 2100.
                        for (int i = now.get(Calendar.YEAR); i < 2100; ++i) {
                            next = HolidayCalendar.getHoliday(holidayId, i);
                            if (next != null && next.compareTo(clonedNow) >= 0) {
                                break;
                            }
                        }
                    } else {
                        // 年の指定がある場合はその年
                        next = HolidayCalendar.getHoliday(holidayId, start.get(Calendar.YEAR));
                    }

                    if (next == null) {
                        return false;
                    }

                    int y = next.get(Calendar.YEAR);
                    int mo = next.get(Calendar.MONTH);
                    int d = next.get(Calendar.DATE);

                    // start and end receive only year, month and date; their time fields are left
                    // as they were.
                    start.set(Calendar.YEAR, y);
                    start.set(Calendar.MONTH, mo);
                    start.set(Calendar.DATE, d);

                    end.set(Calendar.YEAR, y);
                    end.set(Calendar.MONTH, mo);
                    end.set(Calendar.DATE, d + 1);

                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String item) {
                    return items.contains(item);
                }
            },

            // お正月
            new TenseRule() {

                private final List<String> items = Arrays.asList(
                        "正月", "お正月", "年明け"
                );

                // Day counts from Jan 1: 正月 and お正月 cover 3 days, 年明け 7.
                private final List<Integer> endDay = Arrays.asList(3, 3, 7);

                @Override
                public boolean apply(String item, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(item);
                    if (idx < 0) {
                        return false;
                    }

                    int ed = endDay.get(idx);

                    // 期間を過ぎていれば翌年の正月
                    Calendar start = memoData.getStart();
                    // If the range start is already past the period, its DAY_OF_YEAR exceeds the
                    // count and next year's New Year is used; with a start in June 2015, 「正月」
                    // gives 2016-01-01 to 2016-01-04.
                    if (ed < start.get(Calendar.DAY_OF_YEAR)) {
                        start.add(Calendar.YEAR, 1);
                    }
                    clearToYear(start);

                    Calendar end = (Calendar) start.clone();
                    end.add(Calendar.DATE, ed);
                    memoData.setEnd(end);

                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String item) {
                    return items.contains(item);
                }
            },

            // 元旦、節分、桃の節句、端午の節句、七夕、大晦日
            new TenseRule() {
                private final List<String> items = Arrays.asList(
                        "元旦", "節分", "桃の節句", "端午の節句", "七夕", "大晦日"
                );

                // Parallel 0-based months and days: 元旦 Jan 1, 節分 Feb 3, 桃の節句 Mar 3, 端午の節句 May 5,
                // 七夕 Jul 7, 大晦日 Dec 31.
                private final List<Integer> monthOffset = Arrays.asList(0, 1, 2, 4, 6, 11);

                private final List<Integer> dayOffset = Arrays.asList(1, 3, 3, 5, 7, 31);

                @Override
                public boolean apply(String item, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(item);
                    if (idx < 0) {
                        return false;
                    }

                    int mo = monthOffset.get(idx);
                    int d = dayOffset.get(idx);

                    // Month first, then date. On 2015-07-10, 「七夕」 takes July 2015, the DATE step
                    // finds 07-07 past and, with the month fixed, rolls by a whole year, giving
                    // 2016-07-07.
                    applyRelative(Calendar.MONTH, mo, 1, memoData, state);
                    state.addFlag(Calendar.MONTH);
                    applyRelative(Calendar.DATE, d, 1, memoData, state);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String item) {
                    return items.contains(item);
                }
            },

            // 母の日、父の日
            new TenseRule() {

                private final List<String> items = Arrays.asList("母の日", "父の日");

                // 0-based months 4 (May) and 5 (June) with DAY_OF_WEEK_IN_MONTH 2 and 3: the
                // second Sunday of May and the third Sunday of June.
                private final List<Integer> months = Arrays.asList(4, 5);
                private final List<Integer> days = Arrays.asList(2, 3);
                // Equals Calendar.SUNDAY.
                private final int SUNDAY = 1;

                @Override
                public boolean apply(String item, MemoData memoData, TenseState state) {
                    int idx = items.indexOf(item);
                    if (idx < 0) {
                        return false;
                    }

                    applyRelative(Calendar.MONTH, months.get(idx), 1, memoData, state);
                    state.addFlag(Calendar.MONTH);

                    // The Nth value is set and flagged before the weekday, so setUnitRange's
                    // DAY_OF_WEEK branch re-applies it.
                    applyRelative(Calendar.DAY_OF_WEEK_IN_MONTH, days.get(idx), 1, memoData, state);
                    state.addFlag(Calendar.DAY_OF_WEEK_IN_MONTH);

                    applyRelative(Calendar.DAY_OF_WEEK, SUNDAY, 1, memoData, state);
                    state.addFlag(Calendar.DAY_OF_WEEK);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String item) {
                    return items.contains(item);
                }
            }
    );

    // 日にち、第N何曜、第N週末、月末、振替休日
    private final static List<TenseRule> dayOfMonthRules = Arrays.asList(
            // 「15日」
            new TenseRule() {

                // 1–31 without 0 or a leading zero, followed by 日 and optionally 中.
                private final Pattern pattern = Pattern.compile("^([12][0-9]?|3[01]?|[4-9])日中?$");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    int day;
                    try {
                        day = Integer.valueOf(m.group(1));
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    // Example: 「15日」 on 2015-06-20 first lands on 06-15, which is over, so
                    // applyRange moves it to 2015-07-15.
                    applyRelative(Calendar.DATE, day, 1, memoData, state);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            },

            // 一日
            new TenseRule() {

                // Both words are read as the 1st of the month.
                private final List<String> items = Arrays.asList("一日", "一日中");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    if (!matches(token)) {
                        return false;
                    }

                    applyRelative(Calendar.DATE, 1, 1, memoData, state);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return items.contains(token);
                }
            },

            // 「第2月曜日」
            new TenseRule() {

                // 第, a count 1–5 in digits or kanji, then a weekday; a kanji count maps to its
                // position in 一二三四五 plus one.
                private final Pattern pattern = Pattern.compile("^第([1-5一二三四五])([日月火水木金土])曜日?中?$");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    String numStr = m.group(1);
                    int kanjiIdx = "一二三四五".indexOf(numStr);
                    int num;
                    if (kanjiIdx == -1) {
                        try {
                            num = Integer.valueOf(numStr);
                        } catch (NumberFormatException e) {
                            return false;
                        }
                    } else {
                        num = kanjiIdx + 1;
                    }
                    int weekday = "日月火水木金土".indexOf(m.group(2)) + 1;

                    // The Nth is flagged before the weekday is applied so that setUnitRange keeps
                    // it when DAY_OF_WEEK is set.
                    applyRelative(Calendar.DAY_OF_WEEK_IN_MONTH, num, 1, memoData, state);
                    state.addFlag(Calendar.DAY_OF_WEEK_IN_MONTH);
                    applyRelative(Calendar.DAY_OF_WEEK, weekday, 1, memoData, state);
                    state.addFlag(Calendar.DAY_OF_WEEK);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            },

            // 「第2週末」
            new TenseRule() {

                // Week 1–6 with optional 第; the weekend is that week's Saturday with endValue 2,
                // i.e. Saturday 00:00 to Monday 00:00.
                private final Pattern pattern = Pattern.compile("^第?([1-6])週末$");

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    Matcher m = pattern.matcher(token);
                    if (!m.find()) {
                        return false;
                    }

                    int week;
                    try {
                        week = Integer.valueOf(m.group(1));
                    } catch (NumberFormatException e) {
                        return false;
                    }

                    applyRelative(Calendar.WEEK_OF_MONTH, week, 1, memoData, state);
                    state.addFlag(Calendar.WEEK_OF_MONTH);
                    applyRelative(Calendar.DAY_OF_WEEK, Calendar.SATURDAY, 2, memoData, state);
                    state.addFlag(Calendar.DAY_OF_WEEK);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return pattern.matcher(token).find();
                }
            },

            // 月末(月の最後の7日間)
            new TenseRule() {

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    if (!matches(token)) {
                        return false;
                    }

                    setRange(Calendar.DATE, memoData, state);
                    // The first of the month after start becomes end and 7 days earlier becomes
                    // start; in June 2015 this gives 06-24 to 07-01.
                    Calendar end = memoData.getStart();
                    end.add(Calendar.MONTH, 1);
                    clearToMonthDay(end);
                    Calendar start = (Calendar) end.clone();
                    start.add(Calendar.DATE, -7);

                    memoData.setStart(start);
                    memoData.setEnd(end);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return "月末".equals(token);
                }
            },

            // 振替休日
            new TenseRule() {

                private final String substituteHoliday = "振替休日";

                @Override
                public boolean apply(String token, MemoData memoData, TenseState state) {
                    if (!matches(token)) {
                        return false;
                    }

                    Calendar found = null;
                    if (!state.hasFlag(Calendar.YEAR) && !state.hasFlag(Calendar.MONTH)) {
                        // 今日以降で最も近いもの
                        Calendar today = state.getNow();
                        clearToDay(today);
                        // Scans years from the current one through 2050 and takes the first listed
                        // substitute holiday not before today's midnight.
                        for (int year = today.get(Calendar.YEAR); year <= 2050; year++) {
                            for (Calendar holiday : HolidayCalendar.getSubstituteHolidays(year)) {
                                if (holiday.compareTo(today) >= 0) {
                                    found = holiday;
                                    break;
                                }
                            }
                            if (found != null) {
                                break;
                            }
                        }
                    } else {
                        // 範囲内のもの。現在が範囲内なら今日以降を優先
                        Calendar start = memoData.getStart();
                        Calendar end = memoData.getEnd();
                        Calendar now = state.getNow();
                        boolean nowInRange = now.compareTo(start) >= 0 && now.compareTo(end) < 0;
                        Calendar firstInRange = null;
                        // Walks the years of the range: holidays before start are skipped, and the
                        // first one at or after end stops the search, falling back to the first
                        // in-range holiday seen. When now is outside the range the first in-range
                        // holiday is taken; otherwise the first one not before now wins.
                        search:
                        for (int year = start.get(Calendar.YEAR); year <= end.get(Calendar.YEAR); year++) {
                            for (Calendar holiday : HolidayCalendar.getSubstituteHolidays(year)) {
                                if (holiday.compareTo(end) >= 0) {
                                    found = firstInRange;
                                    break search;
                                }
                                if (holiday.compareTo(start) < 0) {
                                    continue;
                                }
                                if (!nowInRange) {
                                    found = holiday;
                                    break search;
                                }
                                if (firstInRange == null) {
                                    firstInRange = holiday;
                                }
                                if (holiday.compareTo(now) >= 0) {
                                    found = holiday;
                                    break search;
                                }
                            }
                        }
                    }
                    if (found == null) {
                        return false;
                    }

                    int y = found.get(Calendar.YEAR);
                    int mo = found.get(Calendar.MONTH);
                    int d = found.get(Calendar.DATE);

                    // The chosen date becomes a single day from midnight to the next midnight.
                    Calendar start = memoData.getStart();
                    start.set(Calendar.YEAR, y);
                    start.set(Calendar.MONTH, mo);
                    start.set(Calendar.DATE, d);
                    clearToDay(start);
                    Calendar end = memoData.getEnd();
                    end.set(Calendar.YEAR, y);
                    end.set(Calendar.MONTH, mo);
                    end.set(Calendar.DATE, d + 1);
                    clearToDay(end);

                    state.addFlag(Calendar.YEAR);
                    state.addFlag(Calendar.MONTH);
                    state.addFlag(Calendar.DATE);
                    memoData.setAllDay(true);
                    return true;
                }

                @Override
                public boolean matches(String token) {
                    return substituteHoliday.equals(token);
                }
            }
    );

    /**
     * Base of every rule: matches() tests a token and is also used by rules that peek at other
     * tokens, while apply() does the work and may still decline by returning false. The protected
     * helpers set the enclosing range (setRange), place a value in it while rolling past now
     * (applyRelative), and truncate calendars.
     */
    private static abstract class TenseRule {

        public abstract boolean apply(String token, MemoData memoData, TenseState state);

        public abstract boolean matches(String token);

        /**
         * setRange first defines the enclosing period around now, then applyRange sets keyFlag to
         * startValue and makes end that slot plus endValue units. Callers pass 1 for one unit, or
         * a length such as 2 for a weekend or 7 for 「午前」.
         */
        protected void applyRelative(int keyFlag, int startValue, int endValue, MemoData memoData,
                TenseState state) {
            if (endValue < 0) {
                throw new IllegalArgumentException("endValue must be greater than start value");
            }

            setRange(keyFlag, memoData, state);
            applyRange(keyFlag, startValue, endValue, memoData, state);
        }

        /**
         * Returns the next coarser unit that is still free, climbing past flagged ones: for DATE
         * with MONTH flagged it returns YEAR, and with YEAR flagged too it returns -1, since YEAR
         * has no case. applyRange rolls by this unit, so -1 means the value cannot move.
         * DAY_OF_WEEK climbs through a fixed Nth-weekday or week, HOUR_OF_DAY through a fixed date
         * or Nth-weekday.
         */
        private int unitFromKeyFlag(int keyFlag, TenseState state) {
            switch (keyFlag) {
                case Calendar.MONTH:
                    return state.hasFlag(Calendar.YEAR) ? unitFromKeyFlag(Calendar.YEAR, state) : Calendar.YEAR;
                case Calendar.WEEK_OF_MONTH:
                case Calendar.DATE:
                case Calendar.DAY_OF_WEEK_IN_MONTH:
                    return state.hasFlag(Calendar.MONTH) ? unitFromKeyFlag(Calendar.MONTH, state) : Calendar.MONTH;
                case Calendar.DAY_OF_WEEK:
                    if (state.hasFlag(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                        return unitFromKeyFlag(Calendar.DAY_OF_WEEK_IN_MONTH, state);
                    }
                    if (state.hasFlag(Calendar.WEEK_OF_MONTH)) {
                        return unitFromKeyFlag(Calendar.WEEK_OF_MONTH, state);
                    }
                    return Calendar.WEEK_OF_MONTH;
                case Calendar.HOUR_OF_DAY:
                    if (state.hasFlag(Calendar.DATE)) {
                        return unitFromKeyFlag(Calendar.DATE, state);
                    }
                    if (state.hasFlag(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                        return unitFromKeyFlag(Calendar.DAY_OF_WEEK_IN_MONTH, state);
                    }
                    return Calendar.DATE;
                case Calendar.MINUTE:
                    return state.hasFlag(Calendar.HOUR_OF_DAY)
                            ? unitFromKeyFlag(Calendar.HOUR_OF_DAY, state) : Calendar.HOUR_OF_DAY;
                default:
                    return -1;
            }
        }

        /**
         * Takes the rolling unit, not the key flag, and returns the nearest fixed coarser field or
         * -1. applyRange stops rolling once that field would change; with YEAR flagged but not
         * MONTH, 「15日」 rolls by MONTH and stops at the year boundary.
         */
        private int secondaryUnitFromKeyFlag(int unit, TenseState state) {
            switch (unit) {
                case Calendar.MONTH:
                    return state.hasFlag(Calendar.YEAR) ? Calendar.YEAR : -1;
                case Calendar.WEEK_OF_MONTH:
                case Calendar.DATE:
                    if (state.hasFlag(Calendar.MONTH)) {
                        return Calendar.MONTH;
                    }
                    if (state.hasFlag(Calendar.YEAR)) {
                        return Calendar.YEAR;
                    }
                    return -1;
                case Calendar.HOUR_OF_DAY:
                    if (state.hasFlag(Calendar.DATE)) {
                        return Calendar.DATE;
                    }
                    if (state.hasFlag(Calendar.DAY_OF_WEEK)) {
                        return Calendar.DAY_OF_WEEK;
                    }
                    if (state.hasFlag(Calendar.MONTH)) {
                        return Calendar.MONTH;
                    }
                    if (state.hasFlag(Calendar.YEAR)) {
                        return Calendar.YEAR;
                    }
                    return -1;
                default:
                    return -1;
            }
        }

        /**
         * Sets one field on start, truncates everything finer, and makes end start plus endValue
         * of the same field. Example: HOUR_OF_DAY 15 with endValue 1 on a midnight start gives
         * 15:00–16:00; DAY_OF_WEEK SATURDAY with 2 gives Saturday 00:00 to Monday 00:00.
         */
        private void setUnitRange(int unit, int startValue, int endValue, Calendar start,
                Calendar end, TenseState state) {
            if (unit == Calendar.WEEK_OF_MONTH) {
                // Snapping to the week's first day before setting the week number makes the slot
                // begin on that first day.
                start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
                start.set(unit, startValue);
            } else if (unit == Calendar.DAY_OF_WEEK && state.hasFlag(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                // 「第N何曜」の指定がある場合は第Nを維持する
                int week = start.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                start.set(unit, startValue);
                start.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
            } else if (unit == Calendar.DAY_OF_WEEK_IN_MONTH && state.hasFlag(Calendar.MONTH)) {
                // 月と曜日を確定させてから第Nを設定する
                start.set(Calendar.MONTH, start.get(Calendar.MONTH));
                start.set(Calendar.DAY_OF_WEEK, start.get(Calendar.DAY_OF_WEEK));
                start.set(unit, startValue);
            } else {
                start.set(unit, startValue);
            }
            // A month slot starts on the 1st at 00:00, a week slot on its first day, day-like
            // slots at midnight, an hour slot at minute 0; MINUTE falls to default and keeps its
            // seconds.
            switch (unit) {
                case Calendar.YEAR:
                    clearToYear(start);
                    break;
                case Calendar.MONTH:
                    clearToMonthDay(start);
                    break;
                case Calendar.WEEK_OF_MONTH:
                    clearToWeek(start);
                    break;
                case Calendar.DATE:
                case Calendar.DAY_OF_WEEK:
                case Calendar.DAY_OF_WEEK_IN_MONTH:
                    clearToDay(start);
                    break;
                case Calendar.HOUR_OF_DAY:
                    clearToHour(start);
                    break;
                default:
                    break;
            }
            // end copies start's instant, so it begins from the truncated value rather than its
            // own old fields.
            end.setTimeInMillis(start.getTimeInMillis());
            if (unit == Calendar.WEEK_OF_MONTH) {
                end.set(Calendar.DAY_OF_WEEK, end.getFirstDayOfWeek());
            }
            // Calendar.add carries overflow into larger fields, so DATE 31 plus 1 moves into the
            // next month.
            end.add(unit, endValue);
        }

        /**
         * Places the value, first stepping the enclosing range forward while the trial slot lies
         * wholly before now. Stepping happens only when now is inside the current range; a range
         * fixed elsewhere is used as is. It stops when the trial slot reaches now, when the next
         * step still ends before now, or when the step would change the field from
         * secondaryUnitFromKeyFlag.
         */
        private void applyRange(int keyFlag, int startValue, int endValue, MemoData memoData,
                TenseState state) {
            Calendar start = memoData.getStart();
            Calendar end = memoData.getEnd();
            Calendar now = state.getNow();

            // 現在が範囲内なら、指定した値が過去にならないよう範囲を先へ進める
            if (now.compareTo(start) >= 0 && now.compareTo(end) < 0) {
                int unit = unitFromKeyFlag(keyFlag, state);
                int secUnit = secondaryUnitFromKeyFlag(unit, state);
                if (unit != -1) {
                    Calendar s = (Calendar) start.clone();
                    Calendar e = (Calendar) s.clone();
                    // s and e are trial copies; start itself moves only after a step is confirmed
                    // to stay within the protected field.
                    setUnitRange(keyFlag, startValue, endValue, s, e, state);
                    while (s.before(now)) {
                        if (e.after(now)) {
                            break;
                        }
                        // With a weekday fixed, stepping by DATE uses 7 days so the weekday is
                        // kept.
                        if (unit == Calendar.DATE && state.hasFlag(Calendar.DAY_OF_WEEK)) {
                            s.add(unit, 7);
                            e.add(unit, 7);
                        } else {
                            s.add(unit, 1);
                            e.add(unit, 1);
                        }

                        if (unit == Calendar.MONTH && (state.hasFlag(Calendar.WEEK_OF_MONTH)
                                || state.hasFlag(Calendar.DAY_OF_WEEK_IN_MONTH))) {
                            s.set(Calendar.MONTH, s.get(Calendar.MONTH));
                            e.set(Calendar.MONTH, e.get(Calendar.MONTH));
                        }
                        // The protected field is compared with start, which has not moved yet in
                        // this iteration.
                        boolean outOfRange = secUnit != -1 && s.get(secUnit) != start.get(secUnit);
                        if (e.before(now) || outOfRange) {
                            break;
                        }

                        if (unit == Calendar.DATE && state.hasFlag(Calendar.DAY_OF_WEEK)) {
                            start.add(unit, 7);
                        } else {
                            start.add(unit, 1);
                        }
                        if (unit == Calendar.MONTH && (state.hasFlag(Calendar.WEEK_OF_MONTH)
                                || state.hasFlag(Calendar.DAY_OF_WEEK_IN_MONTH))) {
                            start.set(Calendar.MONTH, start.get(Calendar.MONTH));
                        }
                    }
                }
            }
            // The final placement always happens. Example: 「1時」 at 14:20 tries today 01:00–02:00,
            // steps one DATE, and ends at tomorrow 01:00–02:00.
            setUnitRange(keyFlag, startValue, endValue, start, end, state);
        }

        /**
         * Truncates to midnight using each field's actual minimum.
         */
        protected void clearToDay(final Calendar now) {
            now.set(Calendar.HOUR_OF_DAY, now.getActualMinimum(Calendar.HOUR_OF_DAY));
            now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
            now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
            now.set(Calendar.MILLISECOND, now.getActualMinimum(Calendar.MILLISECOND));
        }

        protected void clearToHour(final Calendar now) {
            now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
            now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
            now.set(Calendar.MILLISECOND, now.getActualMinimum(Calendar.MILLISECOND));
        }

        protected void clearToMinute(final Calendar now) {
            now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
            now.set(Calendar.MILLISECOND, now.getActualMinimum(Calendar.MILLISECOND));
        }

        /**
         * Truncates to 00:00 on the 1st of the month.
         */
        protected void clearToMonthDay(final Calendar now) {
            now.set(Calendar.DAY_OF_MONTH, now.getActualMinimum(Calendar.DAY_OF_MONTH));
            now.set(Calendar.HOUR_OF_DAY, now.getActualMinimum(Calendar.HOUR_OF_DAY));
            now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
            now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
            now.set(Calendar.MILLISECOND, now.getActualMinimum(Calendar.MILLISECOND));
        }

        protected void clearToWeek(final Calendar now) {
            // 週の初日に戻す
            int w = now.get(Calendar.WEEK_OF_MONTH);
            now.set(Calendar.DAY_OF_WEEK, now.getFirstDayOfWeek());
            now.set(Calendar.WEEK_OF_MONTH, w);
            now.set(Calendar.HOUR_OF_DAY, now.getActualMinimum(Calendar.HOUR_OF_DAY));
            now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
            now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
            now.set(Calendar.MILLISECOND, now.getActualMinimum(Calendar.MILLISECOND));
        }

        /**
         * Truncates to January 1 at 00:00.
         */
        protected void clearToYear(final Calendar now) {
            now.set(Calendar.MONTH, now.getActualMinimum(Calendar.MONTH));
            now.set(Calendar.DAY_OF_MONTH, now.getActualMinimum(Calendar.DAY_OF_MONTH));
            now.set(Calendar.HOUR_OF_DAY, now.getActualMinimum(Calendar.HOUR_OF_DAY));
            now.set(Calendar.MINUTE, now.getActualMinimum(Calendar.MINUTE));
            now.set(Calendar.SECOND, now.getActualMinimum(Calendar.SECOND));
            now.set(Calendar.MILLISECOND, now.getActualMinimum(Calendar.MILLISECOND));
        }

        // 指定する単位を含む範囲(月なら年、日なら月など)を現在を基準に設定する
        protected void setRange(int keyFlag, MemoData memoData, TenseState state) {
            Calendar start = memoData.getStart();
            Calendar end = memoData.getEnd();
            Calendar now = state.getNow();

            // Without any flag the range is always rebuilt around now; with flags it is rebuilt
            // only when now lies within the current range, and now equal to end still counts as
            // within.
            if (state.hasFlags() && (now.before(start) || now.after(end))) {
                // 既に決まった範囲が現在を含まない場合は何もしない
                return;
            }

            int year = now.get(Calendar.YEAR);
            int month = now.get(Calendar.MONTH);
            int wOfMonth = now.get(Calendar.WEEK_OF_MONTH);
            int dayOfWeekInMonth = now.get(Calendar.DAY_OF_WEEK_IN_MONTH);
            int day = now.get(Calendar.DATE);
            int hour = now.get(Calendar.HOUR_OF_DAY);

            // Periods per key: MONTH this year, ABS_HOUR and HOUR_OF_DAY today to tomorrow,
            // WEEK_OF_MONTH, DATE and DAY_OF_WEEK_IN_MONTH this month, DAY_OF_WEEK this week
            // unless a week or Nth-weekday is fixed, MINUTE today or only the current hour; YEAR
            // and other keys leave the range alone.
            switch (keyFlag) {
                case Calendar.MONTH:
                    start.set(Calendar.YEAR, year);
                    clearToYear(start);
                    end.set(Calendar.YEAR, year + 1);
                    clearToYear(end);
                    break;

                case ABS_HOUR:
                    start.set(Calendar.YEAR, year);
                    start.set(Calendar.MONTH, month);
                    start.set(Calendar.DATE, day);
                    clearToDay(start);
                    end.set(Calendar.YEAR, year);
                    end.set(Calendar.MONTH, month);
                    end.set(Calendar.DATE, day + 1);
                    clearToDay(end);
                    break;

                case Calendar.WEEK_OF_MONTH:
                case Calendar.DATE:
                case Calendar.DAY_OF_WEEK_IN_MONTH:
                    start.set(Calendar.YEAR, year);
                    start.set(Calendar.MONTH, month);
                    clearToMonthDay(start);
                    end.set(Calendar.YEAR, year);
                    end.set(Calendar.MONTH, month + 1);
                    clearToMonthDay(end);
                    break;

                case Calendar.DAY_OF_WEEK:
                    if (!state.hasFlag(Calendar.WEEK_OF_MONTH) && !state.hasFlag(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                        start.set(Calendar.YEAR, year);
                        start.set(Calendar.MONTH, month);
                        end.set(Calendar.YEAR, year);
                        end.set(Calendar.MONTH, month);
                        if (state.hasFlag(Calendar.DAY_OF_WEEK_IN_MONTH)) {
                            int tmpDay = new GregorianCalendar(year,
                                    month,
                                    1).get(Calendar.DATE);
                            start.set(Calendar.DAY_OF_WEEK, tmpDay);
                            start.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth);
                            end.set(Calendar.DATE, tmpDay);
                            end.set(Calendar.DAY_OF_WEEK_IN_MONTH, dayOfWeekInMonth + 1);
                            clearToDay(start);
                            clearToDay(end);
                            break;
                        }
                        // The week row comes from now, and clearToWeek moves both ends to the
                        // first day of their week, giving one week.
                        start.set(Calendar.WEEK_OF_MONTH, wOfMonth);
                        end.set(Calendar.WEEK_OF_MONTH, wOfMonth + 1);
                        clearToWeek(start);
                        clearToWeek(end);
                    }
                    break;

                case Calendar.HOUR_OF_DAY:
                    start.set(Calendar.YEAR, year);
                    start.set(Calendar.MONTH, month);
                    start.set(Calendar.DATE, day);
                    end.set(Calendar.YEAR, year);
                    end.set(Calendar.MONTH, month);
                    end.set(Calendar.DATE, day + 1);
                    // With a part-of-day window the time fields are kept, so only the date moves
                    // to today and the window's hours survive.
                    if (!state.hasFlag(ABS_HOUR)) {
                        clearToDay(start);
                        clearToDay(end);
                    }
                    break;

                case Calendar.MINUTE:
                    start.set(Calendar.YEAR, year);
                    start.set(Calendar.MONTH, month);
                    start.set(Calendar.DATE, day);
                    end.set(Calendar.YEAR, year);
                    end.set(Calendar.MONTH, month);
                    end.set(Calendar.DATE, day + 1);
                    // With no hour information, start's hour becomes now's hour and end is one
                    // hour later on the same day, so a bare minute stays within the current hour.
                    if (!(state.hasFlag(ABS_HOUR) || state.hasFlag(Calendar.HOUR_OF_DAY))) {
                        start.set(Calendar.HOUR_OF_DAY, hour);
                        end.set(Calendar.DATE, day);
                        end.set(Calendar.HOUR_OF_DAY, hour + 1);
                    }
                    break;

                default:
                    break;
            }
        }

    }

    /**
     * Per-resolution state shared by all rules: the fixed fields (Calendar field numbers plus
     * ABS_HOUR), the original text for the description, the merged tokens and the reference time.
     */
    private static final class TenseState {

        /**
         * A HashSet, so adding a flag twice has no effect.
         */
        private final Set<Integer> flags = new HashSet<>();
        private final String text;
        private final List<String> tokens;
        private final Calendar now;

        public TenseState(String text, final List<String> tokens) {
            // Uses the current time in the default time zone and locale as now.
            this(text, tokens, new GregorianCalendar());
        }

        /**
         * Lets a caller supply the reference time that every rule reads through getNow().
         */
        public TenseState(String text, final List<String> tokens, final Calendar now) {
            this.text = text;
            this.tokens = tokens;
            this.now = now;
        }

        public Calendar getNow() {
            // A clone, so rules can add to or truncate the result without moving the shared
            // reference time.
            return (Calendar) now.clone();
        }

        public String getText() {
            return text;
        }

        public List<String> getTokens() {
            // A fresh copy on each call, unaffected by applyFirstMatch removing tokens from its
            // own working list.
            return new ArrayList<>(tokens);
        }

        public boolean hasFlags() {
            return !flags.isEmpty();
        }

        public boolean hasFlag(int flag) {
            return flags.contains(flag);
        }

        public void addFlag(int flag) {
            flags.add(flag);
        }
    }

    /**
     * splitTokens works on a copy, so the caller's token list is not modified; now is taken once
     * when the state is built, so every rule in one call sees the same instant.
     */
    public static void resolve(MemoData memoData, String originalText, List<String> tokens) {
        DebugLog.debugLog(TAG, "input: " + tokens);
        List<String> list = splitTokens(tokens);
        applyAllRules(memoData, new TenseState(originalText, list));
    }
}
