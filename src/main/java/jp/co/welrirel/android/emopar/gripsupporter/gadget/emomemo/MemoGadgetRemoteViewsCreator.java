/*
 * Turns one MemoData into a titled RemoteViews card. It shows either a relative label (today or
 * tomorrow) with a start time, or an absolute date or date range. Gadgets pass the current time
 * in. The private helpers compute year and day offset in the device's default calendar and time
 * zone.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget.emomemo;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import app.memo.MemoData;

import java.util.Calendar;

import jp.co.welrirel.android.emopar.R;

import app.format.RemoteViewsProvider;

public class MemoGadgetRemoteViewsCreator {
    public static RemoteViews createRemoteViews(Context context,MemoData memoData, long currentTime) {
        if (memoData == null) {
            return null;
        }
        
        // スケジュールから文字列を作成する。
        long startTime = memoData.getStartMillis();
        long endTime = memoData.getEndMillis();

        int nowYear = getYear(currentTime);
        int startYear = getYear(startTime);
        
        String bottomTime = null;
        String time = null;
        String dateLabel = null;
        
        // Integer division makes any span under two whole days single-day, e.g. 36 hours divides
        // to 1 and still takes this branch.
        if ((endTime - startTime) / DateUtils.DAY_IN_MILLIS <= 1) {
            // 1日以内のスケジュール
            int day = dayOffset(startTime, currentTime);
            // Today and tomorrow get a label and leave time null. Any other start, including day 2
            // or a past day, gets an absolute date, with the year shown only when it differs from
            // the current year.
            if (day == 0) {
                dateLabel = context.getString(R.string.emomemo_relate_date_today);
            } else if (day == 1) {
                dateLabel = context.getString(R.string.emomemo_relate_date_tomorrow);
            } else {
                if (nowYear == startYear) {
                    time = (String)DateFormat.format("M/d(E)", startTime);
                } else {
                    time = (String)DateFormat.format("yyyy/M/d(E)", startTime);
                }
            }
            
            // Timed events put the start time beside the label for today and tomorrow, or append
            // it to the date otherwise, e.g. " 9:05～".
            if (!memoData.isAllDay()) {
                if (day == 0 || day == 1) {
                    bottomTime = " " + formatTime(startTime, endTime);
                } else {
                    time += " " + formatTime(startTime, endTime);
                }
            }
        } else {
            // 複数日に渡るスケジュール。

            if (memoData.isAllDay()) {
                // The end moves back one day, so an all-day range ending at the start of the 4th
                // shows as ending on the 3rd.
                endTime -= DateUtils.DAY_IN_MILLIS;
            }
            int endYear = getYear(endTime);

            // 複数日を表示する場合は日付のみ
            if (nowYear == startYear) {
                time = new StringBuilder()
                    .append(DateFormat.format("M/d(E)" , startTime))
                    .append('\uff5e')
                    .toString(); 
            } else {
                time = new StringBuilder()
                    .append(DateFormat.format("yyyy/M/d(E)", startTime))
                    .append('\uff5e')
                    .toString();
            }
            // The end year appears only when it differs from the start year, not the current year.
            if (startYear == endYear) {
                time += DateFormat.format("M/d(E)", endTime);
            } else {
                time += DateFormat.format("yyyy/M/d(E)", endTime);
            }
        }

        String title = memoData.getTitle();
        if (title != null) {
            // Removes every occurrence of the [エモパー] marker from the title.
            title = title.replace("[エモパー]", "");
        }
        
        RemoteViews rv = RemoteViewsProvider.createTitled(context, null
                , dateLabel, bottomTime, time, title);

        return rv;
    }
    
    private static String formatTime(long start, long end) {
        return new StringBuilder()
                .append(DateFormat.format("k:mm", start))
                .append('\uff5e') // 全角のチルダ（～）
                .toString();
    }

    private static int getYear(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return cal.get(Calendar.YEAR);
    }
    /**
     * 日にちのオフセットを返す。
     * @param target 日付を比較する日付。
     * @param base 比較する日付。
     * @return target の日付が base の日付から何日後か（0～2）を返す。
     *   それ以外の場合は -1 を返す。
     */
    private static int dayOffset(long target, long base) {
        // baseCal holds target. The loop compares it with base plus 0, 1 and 2 days by year and
        // day of year, e.g. a target at 23:00 tomorrow returns 1, and a past date returns -1.
        Calendar baseCal = Calendar.getInstance();
        baseCal.setTimeInMillis(target);
        final int MAX_DAY_OFFSET = 2;
        for (int i = 0; i <= MAX_DAY_OFFSET; i++) {
            Calendar compCal = Calendar.getInstance();
            compCal.setTimeInMillis(base);
            compCal.add(Calendar.DAY_OF_YEAR, i);
            if ((baseCal.get(Calendar.YEAR) == compCal.get(Calendar.YEAR))
                    && (baseCal.get(Calendar.DAY_OF_YEAR) == compCal.get(Calendar.DAY_OF_YEAR))) {
                return i;
            }
        }
        return -1;
    }
}
