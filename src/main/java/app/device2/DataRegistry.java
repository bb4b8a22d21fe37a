/*
 * Builds, for each registry, one initialized instance of every data interface class listed against
 * an event category. A static table filled once at class load maps each EventCategory to its
 * DataInterface implementation. The constructor walks that table, creates each class reflectively,
 * calls init with the given context and stores the result under the same category key. A
 * reflection failure or an exception from init aborts the whole construction, so a registry either
 * holds an instance for every category or is not created.
 */
package app.device2;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import dataif.DataInterface;
import jp.co.welrirel.android.environment.db.AnniversaryDataIf;
import jp.co.welrirel.android.environment.db.BatteryDataIf;
import jp.co.welrirel.android.environment.db.CinemaDataIf;
import jp.co.welrirel.android.environment.db.CityCodeDataIf;
import jp.co.welrirel.android.environment.db.DailyAreaDataIf;
import jp.co.welrirel.android.environment.db.DayTypeDataIf;
import jp.co.welrirel.android.environment.db.DiskUsageDataIf;
import jp.co.welrirel.android.environment.db.DropDataIf;
import jp.co.welrirel.android.environment.db.ElapsedTimeDataIf;
import jp.co.welrirel.android.environment.db.EmopercentDataIf;
import jp.co.welrirel.android.environment.db.FortuneDataIf;
import jp.co.welrirel.android.environment.db.HabitDataIf;
import jp.co.welrirel.android.environment.db.HomesDataIf;
import jp.co.welrirel.android.environment.db.InitialBootTimeDataIf;
import jp.co.welrirel.android.environment.db.InterestsDataIf;
import jp.co.welrirel.android.environment.db.LightDataIf;
import jp.co.welrirel.android.environment.db.NetworkUsageDataIf;
import jp.co.welrirel.android.environment.db.NewsContentsDataIf;
import jp.co.welrirel.android.environment.db.NextAlarmDataIf;
import jp.co.welrirel.android.environment.db.OfflineDataDataIf;
import jp.co.welrirel.android.environment.db.OperatingTimeDataIf;
import jp.co.welrirel.android.environment.db.PedometerDataIf;
import jp.co.welrirel.android.environment.db.PlaceNameDataIf;
import jp.co.welrirel.android.environment.db.SyviVexDataIf;
import jp.co.welrirel.android.environment.db.SelfCheckDataIf;
import jp.co.welrirel.android.environment.db.SolarTermDataIf;
import jp.co.welrirel.android.environment.db.StayingCountDataIf;
import jp.co.welrirel.android.environment.db.TVRecommendDataIf;
import jp.co.welrirel.android.environment.db.VehicleDataIf;
import jp.co.welrirel.android.environment.db.VisitDataIf;
import jp.co.welrirel.android.environment.db.WeatherDataIf;

public class DataRegistry {
    /**
     * Category-to-class table, static and shared by all registries. The static block below fills
     * it before any constructor can read it. Every listed class must be instantiable through an
     * accessible no-argument constructor, or construction fails.
     */
    private static Map dataClasses = new HashMap();
    /**
     * Instances for this registry, keyed by the same category objects as the table; each registry
     * creates its own, and none are shared between registries.
     */
    private final Map instances = new HashMap();
    private final EnvironmentServiceClient connector;

    public DataRegistry(Context ctx, EnvironmentServiceClient conn) {
        this.connector = conn;

        try { 
            // HashMap iteration order is unspecified, so the order of creation and init is not
            // fixed, and no init call can rely on another category having been initialized first.
            for(Map.Entry e: (Set<Map.Entry>)dataClasses.entrySet()) {
                Class cls = (Class)dataClasses.get(e.getKey());
                // newInstance throws InstantiationException for an abstract class or one without a
                // no-argument constructor, and IllegalAccessException when that constructor is not
                // accessible. The cast fails with ClassCastException if a listed class does not
                // implement DataInterface.
                DataInterface inst = (DataInterface)cls.newInstance();
                inst.init(ctx);
                this.instances.put(e.getKey(), inst);
            }
        } catch(InstantiationException exception) {
            exception.printStackTrace();
            // Both reflection failures are printed and turned into an IllegalStateException with
            // no message, so callers get an unchecked failure and never receive a half-filled
            // registry.
            throw new IllegalStateException();
        } catch(IllegalAccessException exception) {
            exception.printStackTrace();
            throw new IllegalStateException();
        }
    }

    static {
        // Each category appears once here; a second put with the same key would replace the
        // earlier class, leaving one instance per category.
        dataClasses.put(EventCategory.Anniversary, AnniversaryDataIf.class);
        dataClasses.put(EventCategory.Battery, BatteryDataIf.class);
        dataClasses.put(EventCategory.Cinema, CinemaDataIf.class);
        dataClasses.put(EventCategory.CityCode, CityCodeDataIf.class);
        dataClasses.put(EventCategory.DailyArea, DailyAreaDataIf.class);
        dataClasses.put(EventCategory.DayType, DayTypeDataIf.class);
        dataClasses.put(EventCategory.DiskUsage, DiskUsageDataIf.class);
        dataClasses.put(EventCategory.Drop, DropDataIf.class);
        dataClasses.put(EventCategory.ElapsedTime, ElapsedTimeDataIf.class);
        dataClasses.put(EventCategory.Emopercent, EmopercentDataIf.class);
        dataClasses.put(EventCategory.Fortune, FortuneDataIf.class);
        dataClasses.put(EventCategory.Habit, HabitDataIf.class);
        dataClasses.put(EventCategory.Homes, HomesDataIf.class);
        dataClasses.put(EventCategory.InitialBootTime, InitialBootTimeDataIf.class);
        dataClasses.put(EventCategory.Interests, InterestsDataIf.class);
        dataClasses.put(EventCategory.Light, LightDataIf.class);
        dataClasses.put(EventCategory.NetworkUsage, NetworkUsageDataIf.class);
        dataClasses.put(EventCategory.NewsContents, NewsContentsDataIf.class);
        dataClasses.put(EventCategory.NextAlarm, NextAlarmDataIf.class);
        dataClasses.put(EventCategory.Offline, OfflineDataDataIf.class);
        dataClasses.put(EventCategory.OperatingTime, OperatingTimeDataIf.class);
        dataClasses.put(EventCategory.Pedometer, PedometerDataIf.class);
        dataClasses.put(EventCategory.SelfCheck, SelfCheckDataIf.class);
        dataClasses.put(EventCategory.SolarTerm, SolarTermDataIf.class);
        dataClasses.put(EventCategory.StayingCount, StayingCountDataIf.class);
        dataClasses.put(EventCategory.TVRecommend, TVRecommendDataIf.class);
        dataClasses.put(EventCategory.Vehicle, VehicleDataIf.class);
        dataClasses.put(EventCategory.Visit, VisitDataIf.class);
        dataClasses.put(EventCategory.Weather, WeatherDataIf.class);
        dataClasses.put(EventCategory.PlaceName, PlaceNameDataIf.class);
        dataClasses.put(EventCategory.SyviVex, SyviVexDataIf.class);
    }
}
