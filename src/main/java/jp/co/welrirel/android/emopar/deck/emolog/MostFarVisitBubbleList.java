/*
 * Picks at most one farthest-visit record for the day of baseTime and registers a bubble for it.
 * For each of the four directions it loads the all-time record and keeps it only if it lies inside
 * that day and far enough from the confirmed home. It then compares normalized values, and the
 * winner is bound to a new MostFarVisitBubbleData and added as a listener.
 */
package jp.co.welrirel.android.emopar.deck.emolog;

import app.db.HomesDao;
import app.db.DistanceHistoryDb;

import app.history2.ListenerHolder;

import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;

import java.util.Calendar;

import jp.co.welrirel.android.emopar.planner.mostfarvisit.MostFarVisitPlanner;
import jp.co.welrirel.android.environment.db.contact.MostFarVisit;
import jp.co.welrirel.android.environment.db.data.MostFarVisitData;

public class MostFarVisitBubbleList extends ListenerHolder {
    private static final String directions[] = {
        "Dir-n",
        "Dir-s",
        "Dir-e",
        "Dir-w",
    };

    private long startOfDay(long ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }

    @Override
    public void notifyRecorded(@NonNull Context ctx, int levelResId, long baseTime) {
        // baseTime の日に記録された最遠訪問地のうち、正規化した値が最大のものを選ぶ
        long startDayMS = startOfDay(baseTime);

        MostFarVisitData selected = null;
        // Because the start value is 0, a record whose normalized value is negative is never
        // chosen.
        double selectedValue = 0.0f;
        for (String dir : directions) {
            MostFarVisitData r = DistanceHistoryDb.getMostFarVisit(ctx,
                    MostFarVisit.Period.ENTIRE, dir);
            if (r == null) {
                continue;
            }
            long mfvTimestamp = r.getTimestamp();
            // Both bounds are exclusive, so a record stamped exactly at that day's midnight is
            // skipped.
            if (mfvTimestamp > startDayMS && mfvTimestamp < (startDayMS + (24 * 60 * 60 * 1000))) {
                Location event = new Location("MostFraVisitBubbleList");
                event.setLatitude(r.getLatitude());
                event.setLongitude(r.getLongitude());
                if (HomesDao.getConfirmedHomeDistance(ctx, event) < 50000) {
                    continue;    /* 自宅から50km未満は除外 */
                }

                double normalize = MostFarVisitPlanner.normalizeValue(ctx, dir, r.getValue());
                // The comparison is strict, so on a tie the later direction in the array wins, for
                // example west over north.
                if (normalize < selectedValue) {
                    continue;
                }

                selected = r;
                selectedValue = normalize;
            }
        }

        if (selected != null) {
            MostFarVisitBubbleData runtime = new MostFarVisitBubbleData();
            runtime.bindVisit(ctx, selected);
            addListener(runtime);
        }
    }
}
