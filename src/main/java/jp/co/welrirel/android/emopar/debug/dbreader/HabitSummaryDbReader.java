/*
 * Lists the habit-summary provider rows sorted by day type and then habit type, one debug text
 * line per row. Each line pairs the stored SUMPOINT with a time of day that
 * HabitExplorer.nextSlotTime computes from the row's clock type id and the current time. The time
 * is not read from the table. openItem does nothing.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import app.citycode.HabitExplorer;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;

public class HabitSummaryDbReader implements DbReader {
    /**
     * Day ids 1..7 map to SUN..SAT and 8 maps to "EVE"; any other id is shown as "unknown:<id>".
     */
    private String dayName(int dayTypeId) {
        switch (dayTypeId) {
            case 1:
                return "SUN";
            case 2:
                return "MON";
            case 3:
                return "TUE";
            case 4:
                return "WED";
            case 5:
                return "THU";
            case 6:
                return "FRI";
            case 7:
                return "SAT";
            case 8:
                return "EVE";
            default:
                return "unknown:" + dayTypeId;
        }
    }

    /**
     * Ids 7, 9, 10 and any unlisted id all fall through to "unknown:<id>".
     */
    private String habitTypeName(int habitTypeId) {
        switch (habitTypeId) {
            case 1:
                return "起床";
            case 2:
                return "出発";
            case 3:
                return "帰宅";
            case 4:
                return "就寝";
            case 5:
                return "カメラ";
            case 6:
                return "出勤";
            case 8:
                return "アラーム";
            default:
                return "unknown:" + habitTypeId;
        }
    }

    @Override
    public List readItems(Context context) {
        List res = new ArrayList();
        // The sort string is passed to the provider as the ORDER BY clause, grouping rows by
        // DAYTYPE first and then by HABITTYPEID.
        Cursor cursor = context.getContentResolver().query(EnvInteligenceDBData.HabitSummary.URI, null, null, null, "DAYTYPE, HABITTYPEID");
        if (cursor == null)
            return res;
        if (cursor.moveToFirst())
            do {
                String habitName = habitTypeName(cursor.getInt(cursor.getColumnIndex("HABITTYPEID")));
                int clockTypeId = cursor.getInt(cursor.getColumnIndex("CLOCKTYPEID"));
                // Each row reads the clock afresh, so rows handled across a minute boundary can
                // base their times on different "now" values.
                long now = Calendar.getInstance().getTimeInMillis();
                Date date = new Date(HabitExplorer.nextSlotTime(clockTypeId, now));
                // Only hours and minutes are shown, so the date part of the computed slot time is
                // dropped.
                SimpleDateFormat fmt = new SimpleDateFormat("HH':'mm", Locale.getDefault());
                int points = cursor.getInt(cursor.getColumnIndex("SUMPOINT"));
                // Produces, for example, "MON 起床 07:30 (12) 5": the day label, the habit label,
                // the slot time, the clock type id in parentheses and the summed points.
                res.add(dayName(cursor.getInt(cursor.getColumnIndex("DAYTYPE"))) + " " + habitName + " " + fmt.format(date) + " (" + clockTypeId + ") " + points);
            } while (cursor.moveToNext());
        cursor.close();

        return res;
    }

    @Override
    public void openItem(Context context, int position) {

    }

    @Override
    public String getTitle() {
        return "習慣サマリ";
    }
}
