/*
 * Backup record for one day-habit row. The static methods read rows through HabitRepository and
 * the content provider, copying each into a record of day time, habit type, day count and day
 * type. restoreToDB rebuilds a DayHabitData from those four values and inserts it.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import app.db.HabitRepository;
import jp.co.welrirel.android.environment.db.contact.EnvInteligenceDBData;
import jp.co.welrirel.android.environment.db.data.DayHabitData;

/**
 * Keeps its four values unchanged from read to restore; the getters expose them.
 */
public class DayHabitDBRecord
  implements Restorable {

  private static final long serialVersionUID = -7460498750590249012L;

  private long mDaytime;
  private int mHabitTypeId;
  private int mDaycount;
  private int mDayType;

  public DayHabitDBRecord(final long daytime, final int habitTypeId, final int daycount,
    final int dayType) {
    mDaytime = daytime;
    mHabitTypeId = habitTypeId;
    mDaycount = daycount;
    mDayType = dayType;
  }

  /**
   * @param context
   * @return read oldest timestamp from HabitData
   */
  public static long getOldestTimestamp(final Context context) {
    // The current time is the default, so an empty table or a null cursor gives now rather than
    // zero.
    final long currentTimeMillis = System.currentTimeMillis();

    long oldestTimestamp = currentTimeMillis;

    final String HABIT_DB_COL_DATE = "DAYTIME";
    final String[] columns = {
      HABIT_DB_COL_DATE
    };
    // Appending limit 1 to the ascending DAYTIME order returns only the oldest row.
    final String sortOrder = HABIT_DB_COL_DATE + " ASC limit 1";
    final Cursor cursor =
      context.getContentResolver().query(EnvInteligenceDBData.DayHabit.URI,
         columns,
         null,
         null,
         sortOrder);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        final long daytime =
          cursor.getLong(cursor.getColumnIndex(HABIT_DB_COL_DATE));
        // A stored time later than now is ignored: with now at 1000 and the oldest row at 1500,
        // the method returns 1000.
        if (daytime < oldestTimestamp) {
          oldestTimestamp = daytime;
        }
      }
      cursor.close();
    }
    return oldestTimestamp;
  }

  /**
   * @param context
   * @return read record count from HabitData
   */
  public static int getRecordCount(final Context context) {
    return HabitRepository.countDayHabits(context);
  }

  /**
   * @param begin_timestamp
   * @param end_timestamp
   * @return read record LIST from HabitData
   */
  public static List<DayHabitDBRecord> getRecords(final Context context,
    final long begin_timestamp, final long end_timestamp) {
    // The range goes to HabitRepository unchanged, and each returned row becomes one record in the
    // same order.
    final List<DayHabitData> lata = HabitRepository.getDayHabits(context,
      begin_timestamp, end_timestamp);
    final List<DayHabitDBRecord> lr = new ArrayList<DayHabitDBRecord>();
    for (final DayHabitData da : lata) {
      final DayHabitDBRecord rec = new DayHabitDBRecord(da.getDaytime(), da
        .getHabitTypeId(), da.getDaycount(), da.getDayType());
      lr.add(rec);
    }
    return lr;
  }

  public int getDayType() {
    return mDayType;
  }

  public int getDaycount() {
    return mDaycount;
  }

  public long getDaytime() {
    return mDaytime;
  }

  public int getHabitTypeId() {
    return mHabitTypeId;
  }

  @Override
  public void restoreToDB(final Context context) {
    // Built from the stored fields in the same order the DayHabitData constructor receives them in
    // getRecords.
    final DayHabitData da = new DayHabitData(mDaytime, mHabitTypeId, mDaycount, mDayType);
    HabitRepository.insertDayHabit(context, da);
  }
}
