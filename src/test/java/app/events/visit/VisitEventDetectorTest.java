/*
 * Inserts an event through the provider, starts a VisitEventDetector, then writes a memo for that
 * event. It checks that location updates turn the memo into a visit only once the device is close.
 * The main looper is idled after the memo insert so pending change notifications run before any
 * location arrives. A far location records no visit. A near one records a visit with the event's
 * index and clears the day's memo.
 */
package app.events.visit;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import app.db.EventRepository;

import java.util.List;

import jp.co.welrirel.android.environment.db.contact.EventInfo2;
import jp.co.welrirel.android.environment.db.contact.VisitEventInfo2Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A memo written to the event provider after start() reaches the detector through its observer. */
@RunWith(RobolectricTestRunner.class)
public class VisitEventDetectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    /**
     * Stamped with the current time, the same clock that sets the memo's memo_day.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void memoWrittenAfterStartBecomesVisitNearIt() {
        // The downloader fills every text column of an event; the repository reads none as null.
        ContentValues event = new ContentValues();
        for (String column : new String[] {"address", "date", "desc", "read_name", "genre", "preword_genre",
                "read_genre", "image_url", "provider", "schema", "url", "place", "preword_place", "city_code",
                "city_name", "city_read_name", "town_name", "town_read_name", "duplicate"}) {
            event.put(column, "");
        }
        // _index 7 ties the memo below to this event.
        event.put("_index", 7);
        event.put("name", "Expo");
        event.put("embedding", "0.1,0.2");
        event.put("latitude", 35.0);
        event.put("longitude", 135.0);
        resolver.insert(EventInfo2.URI, event);

        VisitEventDetector detector = new VisitEventDetector();
        detector.start(context);

        ContentValues memo = new ContentValues();
        memo.put("_index", 7);
        memo.put("name", "Expo");
        memo.put("latitude", 35.0);
        memo.put("longitude", 135.0);
        memo.put("memo_day", System.currentTimeMillis());
        resolver.insert(EventInfo2.URI_MEMO, memo);
        // Runs the work queued on the main looper, including content change notifications, before
        // the locations are sent.
        ShadowLooper.idleMainLooper();

        // About 1.1 km away: the memo stays pending.
        detector.onLocationChanged(at(35.01, 135.0));
        assertEquals(0, EventRepository.Companion.getVisits(context).size());

        // 0.0005 degrees of latitude is about 56 m from the event.
        detector.onLocationChanged(at(35.0005, 135.0));
        List<VisitEventInfo2Data> visits = EventRepository.Companion.getVisits(context);
        assertEquals(1, visits.size());
        assertEquals(7, visits.get(0).getIndex());
        // The memo for today is gone once it has become a visit.
        assertEquals(0, EventRepository.Companion.getMemosOnDay(context, System.currentTimeMillis()).size());
        detector.stop();
    }
}
