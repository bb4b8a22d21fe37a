/*
 * Resumes each place gadget on values placed in AppPreferences and reads its text with
 * NoticeGadgetsTest.shown. Within a test, later steps change one key and keep the rest, so the
 * order of writes inside a test decides what each gadget sees. The most-far-visit test sets the
 * debuggable flag only before the step that looks up a city, so the earlier steps do not depend on
 * the storage provider.
 */
package jp.co.welrirel.android.emopar.gripsupporter.gadget;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.collector.RegionalFoodData;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.cafe.CafeGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.home.HomeGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.mostfarvisit.MostFarVisitGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.mostfarvisit.MostFarVisitMonthGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.regionalfood.RegionalFoodGadget;
import jp.co.welrirel.android.emopar.gripsupporter.gadget.station.StationGadget;
import jp.co.welrirel.android.environment.db.contact.MostFarVisit;
import jp.co.welrirel.android.environment.db.data.LandmarkDistanceData;
import jp.co.welrirel.android.environment.db.data.LandmarkStationData;
import location.model.LocationFix;
import settings.AppPreferences;
import station.StationData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lock-screen gadgets that tell of places: the farthest visits, the month's distance, the way
 * home, the nearest cafe and station and a regional food, each resumed on what its planner stores.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaceGadgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = AppPreferences.getInstance();

    @Test
    public void mostFarVisitCaptionsTheRecordAndItsDirection() {
        // These four keys make up one record: the period, the kind of record, its value and the
        // time since the previous record.
        prefs.putString("MostFarVisit_PERIOD", MostFarVisit.Period.ENTIRE.toString());
        prefs.putString("MostFarVisit_TYPE", "Distance");
        prefs.putDouble("MostFarVisit_VALUE", 150000);
        // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, which the caption must show as three days.
        prefs.putLong("MostFarVisit_TIMESTAMP_DIFF", 3L * 24 * 60 * 60 * 1000);
        String text = NoticeGadgetsTest.shown(new MostFarVisitGadget(context));
        assertTrue(text, text.contains("最も遠い訪問先") && text.contains("3日ぶりの記録更新"));

        // Only the period changes; the type, value and time difference stay from the first step.
        prefs.putString("MostFarVisit_PERIOD", MostFarVisit.Period.PAST_3MONTH.toString());
        text = NoticeGadgetsTest.shown(new MostFarVisitGadget(context));
        assertTrue(text, text.contains("最近の最長移動"));

        // the place's city is looked up in the app's storage provider, which trusts a debuggable build
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // Only the type changes, to a direction; the period stays at the past three months.
        prefs.putString("MostFarVisit_TYPE", "Dir-n");
        text = NoticeGadgetsTest.shown(new MostFarVisitGadget(context));
        assertTrue(text, text.contains("北端"));
    }

    @Test
    public void mostFarVisitMonthShowsTheMonthAndItsChange() {
        // The monthly total is 478,850.361 and the change 65,327.45; the text must read 478 and
        // +65, so 478.85 km loses its fraction rather than rounding up to 479.
        prefs.putDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_TOTAL_MONTH", 478850.361);
        prefs.putDouble("MostFarVisitMonthPlanner_KEY_VISIT_DISTANCE_DIFF", 65327.45);
        SupporterGadget gadget = new MostFarVisitMonthGadget(context);
        String text = NoticeGadgetsTest.shown(gadget);
        assertTrue(text, text.contains("月,") && text.contains("478km") && text.contains("前月比+65km"));
        assertEquals("移動距離", gadget.getGroup());
        // The regular expression requires one or more digits before the month word, so any month
        // number passes, while the distance and change must match exactly.
        assertTrue(gadget.getSubtitle(), gadget.getSubtitle().matches("\\d+月の移動距離 478km 前月比\\+65km"));
    }

    @Test
    public void homeCaptionsTheCompass() {
        // The fix wraps an empty platform Location with two float values; only the compass caption
        // is checked.
        prefs.putObject("HomePlannerDataKey", new LocationFix(new Location("fix"), 120f, 30f));
        String text = NoticeGadgetsTest.shown(new HomeGadget(context));
        assertTrue(text, text.contains("自宅の方角"));
    }

    @Test
    public void cafeAndStationCaptionTheirDistance() {
        // no cafe found yet: the distance reads "- m"
        String text = NoticeGadgetsTest.shown(new CafeGadget(context));
        // Nothing has been stored for the cafe, so the gadget resumes on no data and shows a dash
        // in place of the distance.
        assertTrue(text, text.contains("現在地から") && text.contains("- m"));

        LandmarkStationData station = LandmarkStationData.createStationData("十和田南駅", "トワダミナミエキ",
                40.26, 140.77, 100, "55412501", "3", "地方交通線", "ＪＲ");
        // The station data holds a single distance entry, so the nearest station can only be this
        // one.
        prefs.putObject("StationDataKey", new StationData(new Location("fix"), Collections.singletonList(
                new LandmarkDistanceData(station, 300f, 90f, new Location("fix")))));
        text = NoticeGadgetsTest.shown(new StationGadget(context));
        // The check uses contains, so it passes whether or not the shown name keeps the name's
        // last character.
        assertTrue(text, text.contains("最寄り駅") && text.contains("十和田南"));
    }

    @Test
    public void regionalFoodNamesTheDish() {
        // The region's name must appear along with the quoted dish name.
        prefs.putObject("RegionalFoodDataKey", new RegionalFoodData("きりたんぽ", "キリタンポ", "秋田県", "秋田市", "http://localhost/"));
        String text = NoticeGadgetsTest.shown(new RegionalFoodGadget(context));
        assertTrue(text, text.contains("ご当地グルメ「きりたんぽ」") && text.contains("秋田県"));
    }
}
