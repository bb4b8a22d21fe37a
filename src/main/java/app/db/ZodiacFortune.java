/*
 * Maps a timestamp to a Japanese zodiac sign name by its calendar month and day. It then reads the
 * fortune text, grade and ranking stored for that sign from a content provider. getFortune and
 * getRanking both derive the sign first and then query rows whose CONSTELLATION equals it.
 * hasRecentFortune checks whether the stored DATEMILLIS of the first row is less than a day old. A
 * missing sign, cursor or row yields null, -1 or false.
 */
package app.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import jp.co.welrirel.android.environment.db.contact.Fortune;
import jp.co.welrirel.android.environment.db.data.FortuneDescription;

public abstract class ZodiacFortune {

    public static String getZodiacSign(Context context, long timestamp) {
        // Calendar.getInstance uses the default time zone, so the same timestamp can fall on
        // different dates, and therefore different signs, on devices in different zones.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        // Calendar.MONTH counts from 0, so adding 1 gives the 1-to-12 numbering that the switch
        // expects.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        return zodiacForDate(month, day);
    }

    // month is 1-based (1 = January)
    private static String zodiacForDate(int month, int day) {
        switch (month) {
            case 1:
                return day < 20 ? "山羊座" : "水瓶座";
            case 2:
                return day < 19 ? "水瓶座" : "魚座";
            case 3:
                return day < 21 ? "魚座" : "牡羊座";
            case 4:
                return day < 20 ? "牡羊座" : "牡牛座";
            case 5:
                return day < 21 ? "牡牛座" : "双子座";
            case 6:
                return day < 22 ? "双子座" : "蟹座";
            case 7:
                return day < 23 ? "蟹座" : "獅子座";
            case 8:
                return day < 23 ? "獅子座" : "乙女座";
            case 9:
                return day < 23 ? "乙女座" : "天秤座";
            case 10:
                return day < 24 ? "天秤座" : "蠍座";
            case 11:
                return day < 22 ? "蠍座" : "射手座";
            case 12:
                return day < 22 ? "射手座" : "山羊座";
        }
        // This is reached only for a month outside 1 to 12.
        return null;
    }

    /**
     * If no sign can be derived, null is returned without querying the provider.
     */
    public static FortuneDescription getFortune(Context context, long timestamp, FortuneDescription.FortuneCategory category) {
        String zodiacSign = getZodiacSign(context, timestamp);
        if (zodiacSign == null)
            return null;
        return queryFortune(context, zodiacSign, category);
    }

    /**
     * The category selects one pair of text and grade columns, and only those two columns are
     * projected. The first matching row supplies the result, and null is returned when there is no
     * cursor or no row.
     */
    public static FortuneDescription queryFortune(Context context, String sign, FortuneDescription.FortuneCategory category) {
        ContentResolver resolver = context.getContentResolver();
        String textColumn = "";
        String gradeColumn = "";
        switch (category) {
            case All:
                textColumn = "TOTAL_FORTUNE_TEXT";
                gradeColumn = "TOTAL_FORTUNE_GRADE";
                break;
            case Love:
                textColumn = "LOVE_FORTUNE_TEXT";
                gradeColumn = "LOVE_FORTUNE_GRADE";
                break;
            case Money:
                textColumn = "MONEY_FORTUNE_TEXT";
                gradeColumn = "MONEY_FORTUNE_GRADE";
                break;
            case Business:
                textColumn = "BUSINESS_FORTUNE_TEXT";
                gradeColumn = "BUSINESS_FORTUNE_GRADE";
                break;
        }
        String[] columns = new String[]{textColumn, gradeColumn};
        String where = "CONSTELLATION=?";
        String args[] = {sign};
        Cursor cursor = resolver.query(Fortune.URI, columns, where, args, null);
        if (cursor == null)
            return null;
        String text = "";
        int gradeValue = -1;

        // An empty result or a failed move closes the cursor before returning null. Otherwise the
        // cursor is already on the first row when the values below are read.
        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        if (cursor.moveToFirst()) {
            text = cursor.getString(cursor.getColumnIndex(textColumn));
            gradeValue = cursor.getInt(cursor.getColumnIndex(gradeColumn));
        }
        cursor.close();

        return new FortuneDescription(text, gradeValue);
    }

    /**
     * -1 is returned when no sign can be derived, when the query returns no cursor, or when no row
     * matches. Otherwise the RANKING of the first matching row is returned.
     */
    public static int getRanking(Context context, long timestamp) {
        String sign = getZodiacSign(context, timestamp);
        if (sign == null)
            return -1;
        ContentResolver resolver = context.getContentResolver();
        String[] columns = new String[]{"RANKING"};
        String where = "CONSTELLATION =? ";
        String args[] = new String[] { sign };
        Cursor cursor = resolver.query(Fortune.URI, columns, where, args, null);
        if (cursor == null)
            return -1;
        if (cursor.getCount() == 0 || !cursor.moveToFirst()) {
            cursor.close();
            return -1;
        }
        int ranking = -1;
        if (cursor.moveToFirst()) {
            ranking = cursor.getInt(cursor.getColumnIndex("RANKING"));
        }
        cursor.close();
        return ranking;
    }

    /**
     * Only DATEMILLIS from the first row, in the provider's default order, is considered.
     */
    public static boolean hasRecentFortune(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String[] columns = new String[] {"DATEMILLIS"};
        Cursor cursor = resolver.query(Fortune.URI, columns, null, null, null);
        if (cursor == null)
            return false;

        long value = 0;
        if (cursor.moveToFirst()) {
            value = cursor.getLong(0);
        }
        cursor.close();

        long now = System.currentTimeMillis();
        // No row, or a stored value of zero or less, gives false. A delta of 3,600,000 (one hour)
        // gives true, and a stored time in the future makes the delta negative and gives false.
        if (value > 0) {
            long delta = now - value;
            // stored fortune must be less than one day old
            if (delta < 0 || delta >= 86400000L)
                return false;
            return true;
        }
        return false;
    }
}
