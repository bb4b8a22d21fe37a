package jp.co.welrirel.android.emopar.planner.anniversary;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.db.AnniversaryDao;
import app.model.SpeechPriority;
import jp.co.welrirel.android.emopar.planner.PlannerStarter;
import jp.co.welrirel.android.environment.db.contact.Anniversary;

/**
 * The flower of the day planner offers today's flower; when the clock is changed it keeps it while
 * the day still has a flower and hides once the day has none.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowerPlannerTest {

    private static final String TIME_CHANGED = "jp.co.welrirel.android.emopa.action.local.ACTION_TIME_CHANGED";

    /** Writes the anniversary data as a delivery does: between the provider's replace marks. */
    private static void deliver(Context context, String flower) {
        context.getContentResolver().insert(Uri.parse("content://" + Anniversary.AUTHORITY + "/REPLACE_START"), null);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("anniversary.db"), null);
        db.delete("anniversary", null, null);
        if (flower != null) {
            ContentValues row = new ContentValues();
            row.put("DATE", new SimpleDateFormat("M/d", Locale.getDefault()).format(new Date()));
            row.put("F_NAME", flower);
            db.insert("anniversary", null, row);
        }
        db.close();
        context.getContentResolver().insert(Uri.parse("content://" + Anniversary.AUTHORITY + "/REPLACE_END"), null);
    }

    private static void changeClock(Context context) {
        // the broadcast repeater hands the system's TIME_SET on under the local name
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(TIME_CHANGED));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void clockChangeToADayWithoutFlowerHidesIt() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        AnniversaryDao.getAnniversaryFName(starter.context);
        deliver(starter.context, "薔薇");
        FlowerPlanner planner = starter.start(FlowerPlanner.class);
        planner.onStart();
        assertEquals(SpeechPriority.MIDDLE, planner.getPriority());
        assertEquals(25, planner.getPriorityValue());

        changeClock(starter.context);
        assertEquals(SpeechPriority.MIDDLE, planner.getPriority());

        deliver(starter.context, null);
        changeClock(starter.context);
        assertEquals(SpeechPriority.INVISIBLE, planner.getPriority());
        starter.manager.destroy();
    }
}
