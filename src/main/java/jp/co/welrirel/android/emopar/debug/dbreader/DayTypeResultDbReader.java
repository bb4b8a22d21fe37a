/*
 * Turns each row of the day-type result table into one line: the target date, how many days before
 * it the prediction was made, the predicted day type and the result, each after a bracketed label.
 * Tapping an item does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.db.DayTypeResultUris;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 習慣休日の予想と結果の情報を取得するクラス。
 */
public class DayTypeResultDbReader implements DbReader {

    @Override
    public List readItems(final Context context) {
        List<String> list = new ArrayList<String>();
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(DayTypeResultUris.dayTypeResultUri, null, null, null, null);
        if (c == null) {
            return list;
        }
        while (c.moveToNext()) {
            // The weekday comes from the default locale, and the trailing newline puts the date on
            // its own line above the rest.
            SimpleDateFormat format = new SimpleDateFormat("MM/dd(E)\n", Locale.getDefault());
            long targetDay = c.getLong(c.getColumnIndex("target_day"));
            String tagertDtring = format.format(targetDay);
            long diff = targetDay - c.getLong(c.getColumnIndex("predict_day"));
            // Adds one day before dividing, and the division truncates toward zero: a diff of 0 or
            // 12 h gives 1 (前日), 30 h gives 2 (2日前), and only a predict_day after target_day, such
            // as -1 h, gives 0 (当日).
            int diffInDays = (int) ((diff + TimeUnit.DAYS.toMillis(1)) / TimeUnit.DAYS.toMillis(1));
            String predictString;
            switch (diffInDays) {
                case 0:
                    predictString = tagertDtring + "[予想日]" + "当日 ";
                    break;
                case 1:
                    predictString = tagertDtring + "[予想日]" + "前日 ";
                    break;
                default:
                    predictString = tagertDtring + "[予想日]" + diffInDays + "日前 ";
                    break;
            }
            predictString += "[予想]";
            String dayType = c.getString(c.getColumnIndex("day_type"));
            // Values other than the three listed add nothing after the [予想] label; the result
            // switch below behaves the same way.
            switch (dayType) {
                case "HOLIDAY":
                    predictString += "休日 ";
                    break;
                case "WEEKDAY":
                    predictString += "平日 ";
                    break;
                case "UNKNOWN":
                    predictString += "不明 ";
                    break;
                default:
                    break;
            }

            predictString += "[結果]";
            String result = c.getString(c.getColumnIndex("result"));
            // TRUE, FALSE, UNKNOWN and NONE map to correct, incorrect, unknown and undecided.
            switch (result) {
                case "TRUE":
                    predictString += "正解 ";
                    break;
                case "FALSE":
                    predictString += "不正解";
                    break;
                case "UNKNOWN":
                    predictString += "不明";
                    break;
                case "NONE":
                    predictString += "未定";
                    break;
                default:
                    break;
            }

            list.add(predictString);
        }
        c.close();
        return list;
    }

    @Override
    public void openItem(final Context context, final int position) {
    }

    @Override
    public String getTitle() {
        return "習慣休日予想と結果";
    }
}
