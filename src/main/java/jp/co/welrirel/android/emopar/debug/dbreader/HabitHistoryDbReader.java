/*
 * Lists every row of the habit-history content provider as one debug text line, after a fixed
 * "DebugInput" entry. readItems turns the numeric day and habit type columns into labels through
 * the two lookup helpers and formats the row timestamp. openItem does nothing, so the list is
 * view-only.
 */
package jp.co.welrirel.android.emopar.debug.dbreader;

import android.content.Context;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;

public class HabitHistoryDbReader implements DbReader {
    /**
     * Maps 1..7 to SUN..SAT in java.util.Calendar day-of-week order; any other value becomes
     * "unknown:" plus the number, so bad data shows up in the list instead of failing.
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
            default:
                return "unknown:" + dayTypeId;
        }
    }

    /**
     * Id 7, and any id not listed, falls through to "unknown:<id>".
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
            case 9:
                return "ON";
            case 10:
                return "OFF";
            default:
                return "unknown:" + habitTypeId;
        }
    }

    @Override
    public List readItems(Context context) {
        List res = new ArrayList();
        // This fixed first entry shifts the cursor rows to start at list index 1.
        res.add("DebugInput");
        Cursor cursor = context.getContentResolver().query(EnvInteligenceDBData.HabitHistory.URI, null, null, null, null);
        // A null cursor yields only the fixed entry instead of an exception.
        if (cursor == null)
            return res;
        if (cursor.moveToFirst())
            do {
                String habitName = habitTypeName(cursor.getInt(cursor.getColumnIndex("HABITTYPEID")));
                int clockTypeId = cursor.getInt(cursor.getColumnIndex("CLOCKTYPEID"));
                String dayTypeName = dayName(cursor.getInt(cursor.getColumnIndex("DAYTYPE")));
                Date date = new Date();
                // DAYTIME is taken as epoch milliseconds and is formatted in the device's default
                // time zone.
                date.setTime(cursor.getLong(cursor.getColumnIndex("DAYTIME")));
                SimpleDateFormat fmt = new SimpleDateFormat("MM'/'dd' 'HH':'mm", Locale.getDefault());
                float point = cursor.getFloat(cursor.getColumnIndex("POINT"));
                // Produces, for example, "03/05 07:30 MON 12 [0.5] 起床": the date, the day label,
                // the raw clock type id, the point in brackets and the habit label.
                res.add(fmt.format(date) + " " + dayTypeName + " " + clockTypeId + " [" + point + "] " + habitName);
            } while (cursor.moveToNext());
        cursor.close();
        return res;
    }

    @Override
    public void openItem(Context context, int position) {

    }

    @Override
    public String getTitle() {
        return "習慣履歴";
    }
}
