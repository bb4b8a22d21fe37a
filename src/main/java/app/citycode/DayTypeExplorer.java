/*
 * Predicts whether a day is a holiday or a working day with a shared BayesClassifier trained on
 * rows from DayTypeRows. Each query first calls learnIfNeeded, which retrains at most once per
 * calendar day and only in production mode. Then a five-value status row for today or tomorrow is
 * built and classified. Rows that are missing or of the wrong length, and an untrained classifier,
 * give DayType.UNKNOWN.
 */
package app.citycode;

import app.db.DayStatusChecker;
import app.device2.DebugFlags;
import app.device2.Logger2;
import bayes.BayesClassifier;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.welrirel.android.environment.db.data.DayType;

public class DayTypeExplorer {
    private static DayTypeExplorer instance = new DayTypeExplorer();

    private BayesClassifier cache = new BayesClassifier(5);

    /**
     * Checked only after the classifier is trained, so the first training happens whatever this
     * holds; afterwards it holds the day of the last training as yyyy-MM-dd.
     */
    private String lastLearnedDate = "2014-01-01";

    private DayType toDayType(String[] row) {
        // todayStatus and tomorrowStatus return an empty array when the current summary lacks
        // departure or return data, which ends here as UNKNOWN.
        if (!cache.isTrained() || row.length != 5) {
            return DayType.UNKNOWN;
        }
        Object category = cache.classify(row).getKey();
        // Only the category "HOLIDAY" maps to HOLIDAY; every other category counts as WEEKDAY.
        if (((String)category).equals("HOLIDAY")) {
            return DayType.HOLIDAY;
        }
        return DayType.WEEKDAY;
    }

    public static DayTypeExplorer getInstance() {
        return instance;
    }

    private DayTypeExplorer() {
    }

    private void learnIfNeeded(Context ctx) {
        if (!DebugFlags.isProductionMode()) {
            return;
        }
        String today = (String) DateFormat.format("yyyy-MM-dd", new Date());

        if (cache.isTrained() && lastLearnedDate.equals(today)) {
            return;
        }
        // Rows come back empty when data is too thin. Training is then skipped and lastLearnedDate
        // is left alone, so the next call tries again.
        ArrayList rows = DayTypeRows.buildCalendarRows(ctx);
        if (rows.isEmpty()) {
            // データがなく学習結果として適切ではない場合
            return;
        }

        Logger2.debug("DayTypeExplorer", "startLearn");

        learn(rows);

        Logger2.debug("DayTypeExplorer", "endLearn");
        lastLearnedDate = today;
    }

    public DayType getTodayDayType(Context ctx) {
        learnIfNeeded(ctx);
        String row[] = DayTypeRows.todayStatus(ctx, DayStatusChecker.getNextAlarmTime(ctx));
        DayType res = toDayType(row);
        // The length check keeps the log from indexing an empty array; the row is classified first
        // regardless.
        if (row.length >= 5) {
            Logger2.debug("DayTypeExplorer", "getTodayDayType " + row[0] + "," + row[1] + "," + row[2] + "," + row[3] + "," + row[4] + "," + res);
        }
        return res;
    }

    public DayType getTomorrowDayType(Context ctx) {
        learnIfNeeded(ctx);
        String row[] = DayTypeRows.tomorrowStatus(ctx, DayStatusChecker.getNextAlarmTime(ctx));
        DayType res = toDayType(row);
        if (row.length >= 5) {
            Logger2.debug("DayTypeExplorer", "getTomorrowDayType " + row[0] + "," + row[1] + "," + row[2] + "," + row[3] + "," + row[4] + "," + res);
        }
        return res;
    }

    public boolean isTodayHoliday(Context ctx) {
        return (getTodayDayType(ctx) == DayType.HOLIDAY);
    }

    /**
     * Expects rows in the shape built by DayTypeRows.buildCalendarRows: five attribute strings
     * followed by the day type label.
     */
    public void learn(List dataset) {
        cache.train(dataset);
    }
}
