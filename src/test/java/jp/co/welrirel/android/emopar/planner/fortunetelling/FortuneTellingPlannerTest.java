package jp.co.welrirel.android.emopar.planner.fortunetelling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.SpeechPriority;
import app.model.UserProfile;
import app.model2.NameCount;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import jp.co.welrirel.android.environment.db.contact.Fortune;
import jp.co.welrirel.android.rb.addressbook.AddressBookManager;
import jp.co.welrirel.android.rb.addressbook.AddressBookVariable.OwnerProfileData;
import settings.AppPreferences;

/**
 * The two fortune planners, started by the planner manager, offer today's fortune of the owner's
 * sign (a rank outside 1..12 is dropped) and hide again when their midnight alarm rings, which
 * sets the next one. An owner without a birthday gets no fortune.
 */
@RunWith(RobolectricTestRunner.class)
public class FortuneTellingPlannerTest {

    private static final String MIDNIGHT = "jp.co.welrirel.android.emopar.brain.planner.fortunetelling.ACTION_ALARM_MIDNIGHT";
    private static final String OTHER_MIDNIGHT = "jp.co.welrirel.android.emopar.brain.planner.fortunetellingother.ACTION_ALARM_MIDNIGHT";

    @Test
    public void fortuneOfTheDayHidesAtMidnight() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        Context context = starter.context;
        UserProfile.setBirthday(context, new GregorianCalendar(1990, 5, 1).getTimeInMillis());
        ContentValues row = new ContentValues();
        row.put(Fortune.CONSTELLATION_KEY, "双子座");
        row.put(Fortune.RANKING_KEY, 13);
        row.put(Fortune.DATEMILLIS_KEY, System.currentTimeMillis());
        context.getContentResolver().insert(Fortune.URI, row);
        FortuneTellingPlanner fortune = starter.start(FortuneTellingPlanner.class);
        FortuneTellingPlannerOther other = starter.start(FortuneTellingPlannerOther.class);

        // the catcher's start: a rank 13 is no rank; the other mode needs only a recent fortune
        fortune.onStart();
        other.onStart();
        assertEquals(SpeechPriority.INVISIBLE, fortune.getPriority());
        assertEquals(SpeechPriority.MIDDLE, other.getPriority());

        row.put(Fortune.RANKING_KEY, 3);
        context.getContentResolver().update(Fortune.URI, row, null, null);
        fortune.onStart();
        assertEquals(SpeechPriority.MIDDLE, fortune.getPriority());
        assertEquals(25, fortune.getPriorityValue());
        NameCount published = (NameCount) AppPreferences.getInstance().get("FortuneTellingPlannerDataKey");
        assertEquals("双子座", published.getName());
        assertEquals(3, published.getCount());

        long midnight = starter.alarm(MIDNIGHT).getTriggerAtMs();
        starter.fire(MIDNIGHT);
        starter.fire(OTHER_MIDNIGHT);
        assertEquals(SpeechPriority.INVISIBLE, fortune.getPriority());
        assertEquals(SpeechPriority.INVISIBLE, other.getPriority());
        // each receiver sets the next midnight again
        assertNotNull(starter.alarm(MIDNIGHT));
        assertNotNull(starter.alarm(OTHER_MIDNIGHT));
        assertEquals(midnight, starter.alarm(OTHER_MIDNIGHT).getTriggerAtMs());
        starter.manager.destroy();
    }

    @Test
    public void queryResultsRetryUntilTheFortuneArrives() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        Context context = starter.context;
        UserProfile.setBirthday(context, new GregorianCalendar(1990, 5, 1).getTimeInMillis());
        FortuneTellingPlanner fortune = starter.start(FortuneTellingPlanner.class);

        // no fortune yet, also at the first query result: hidden, and the next one tries again
        fortune.onStart();
        fortune.onQueryResult(null);
        assertEquals(SpeechPriority.INVISIBLE, fortune.getPriority());

        ContentValues row = new ContentValues();
        row.put(Fortune.CONSTELLATION_KEY, "双子座");
        row.put(Fortune.RANKING_KEY, 3);
        row.put(Fortune.DATEMILLIS_KEY, System.currentTimeMillis());
        context.getContentResolver().insert(Fortune.URI, row);
        fortune.onQueryResult(null);
        assertEquals(SpeechPriority.MIDDLE, fortune.getPriority());
        starter.manager.destroy();
    }

    @Test
    public void noFortuneWithoutABirthday() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        Context context = starter.context;
        // The address book keeps zeros while the owner has entered no birthday.
        OwnerProfileData profile = AddressBookManager.getService(context).getOwnerProfileData();
        profile.setBirthday_year(0);
        profile.setBirthday_month(0);
        profile.setBirthday_day(0);
        // today's fortune of the sign that the zero date (November 30) falls in
        ContentValues row = new ContentValues();
        row.put(Fortune.CONSTELLATION_KEY, "射手座");
        row.put(Fortune.RANKING_KEY, 3);
        row.put(Fortune.DATEMILLIS_KEY, System.currentTimeMillis());
        context.getContentResolver().insert(Fortune.URI, row);
        FortuneTellingPlanner fortune = starter.start(FortuneTellingPlanner.class);

        fortune.onStart();
        assertEquals(SpeechPriority.INVISIBLE, fortune.getPriority());
        starter.manager.destroy();
    }
}
