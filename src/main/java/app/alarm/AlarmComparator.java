/*
 * Orders alarm windows by descending interest point, then by descending program length, then by
 * ascending start time, and returns 0 only when all three match. For example, a window with
 * interest 5 sorts before one with 3, and at equal interest a 60-minute program sorts before a
 * 30-minute one.
 */
package app.alarm;

import java.io.Serializable;
import java.util.Comparator;

public class AlarmComparator implements Comparator<AlarmWindow>, Serializable {
    public int compareAlarms(AlarmWindow a1, AlarmWindow a2) {
        // 関心度が大きい方が前
        if (a1.getInterestPoint() < a2.getInterestPoint()) {
            return 1;
        } else if (a1.getInterestPoint() > a2.getInterestPoint()) {
            return -1;
        }

        // 番組時間が長い方が前
        long a1LengthTime = a1.getEndDate() - a1.getStartDate();
        long a2LengthTime = a2.getEndDate() - a2.getStartDate();
        if (a1LengthTime < a2LengthTime) {
            return 1;
        } else if (a1LengthTime > a2LengthTime) {
            return -1;
        }

        // 番組開始時間が早い方が前
        if (a1.getStartDate() < a2.getStartDate()) {
            return -1;
        } else if (a1.getStartDate() > a2.getStartDate()) {
            return 1;
        }

        // ここまで全て同じであれば等しい
        return 0;
    }

    @Override
    public int compare(AlarmWindow a1, AlarmWindow a2) {
        return compareAlarms(a1, a2);
    }
}
