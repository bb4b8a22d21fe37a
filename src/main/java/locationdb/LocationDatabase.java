/*
 * Opens one shared SQLite database of location fixes, the reasons that caused each fix, a lookup
 * table of trigger names, per-fix extra sensor data and monthly climb totals. SQL triggers inside
 * the database cap the size of the location and climb tables and delete dependent reason and
 * appendix rows when a location row goes. Fresh installs build the full schema in onCreate, while
 * onUpgrade brings older schemas forward through cumulative version checks. Trigger names are
 * seeded from the static map, so the reasons table can store small integer ids.
 */
package locationdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class LocationDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "locationdata.db";
    /**
     * Raising this number makes the platform call onUpgrade with the stored version, so each new
     * schema step needs its own branch there as well as in onCreate.
     */
    private static final int DATABASE_VERSION = 6;
    private static LocationDatabase instance = null;

    /**
     * Each id is written as the explicit _id of a triggers row and is stored in
     * reasons.trigger_id, so existing ids must stay fixed once databases have been created with
     * them.
     */
    public static final Map<String, Integer> TRIGGER_IDS = new HashMap<String, Integer>();
    static {
        TRIGGER_IDS.put("Start",        1);
        TRIGGER_IDS.put("Update",       2);
        TRIGGER_IDS.put("GpsOn",        3);
        TRIGGER_IDS.put("Pedometer",    4);
        TRIGGER_IDS.put("Vehicle",      5);
        TRIGGER_IDS.put("GetoffStation",6);
        TRIGGER_IDS.put("OfficeInOut",  7);
        TRIGGER_IDS.put("Alarm",        8);
        TRIGGER_IDS.put("Charger",      9);
        TRIGGER_IDS.put("Wifi",         10);
        TRIGGER_IDS.put("ScreenOff",    11);
        TRIGGER_IDS.put("Debug",        12);
        TRIGGER_IDS.put("SetParameter", 13);
        TRIGGER_IDS.put("AirplaneMode", 14);
        TRIGGER_IDS.put("Geofence",     15);
        TRIGGER_IDS.put("GeofenceMove", 16);
    }

    /**
     * Keeps only the newest 6000 location rows: OFFSET 5999 selects the 6000th largest _id, and
     * every row below it is deleted. With 5999 rows or fewer the subquery is NULL, the comparison
     * matches nothing and nothing is removed.
     */
    private static String LOCATION_TRIGGER_SQL = "CREATE TRIGGER trigger_delete_location AFTER INSERT ON locationdata "
            + "BEGIN"
            + " DELETE "
            + " FROM locationdata"
            + " WHERE _id"
            + " <  (SELECT _id FROM locationdata ORDER BY _id DESC LIMIT 1 OFFSET 5999);"
            + " END"
            ;

    private LocationDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls still create one helper; the context from the first
     * call is the one kept.
     */
    public static synchronized LocationDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabase(context);
        }
        return instance;
    }

    /**
     * Each insert sets _id explicitly, and SQLiteDatabase.insert reports a conflict by returning
     * -1 instead of throwing, so an id already present leaves that row unchanged.
     */
    private void insertTriggers(SQLiteDatabase db, int oldVersion) {
        for (Map.Entry<String, Integer> entry : TRIGGER_IDS.entrySet()) {
            ContentValues values = new ContentValues();
            values.put("_id", entry.getValue());
            values.put("name", entry.getKey());
            db.insert("triggers", null, values);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps _id values rising, which the row-cap trigger depends on when it
        // treats the largest ids as the newest rows.
        db.execSQL("create table locationdata (_id integer primary key autoincrement,"
                + "TIME integer,"
                + "LATITUDE real,"
                + "LONGITUDE real,"
                + "ACCURACY real,"
                + "PROVIDER text)");

        // Has no foreign key; reason rows are removed only by trigger_delete_reason when their
        // location row is deleted.
        db.execSQL("CREATE TABLE reasons ("
                + "location_id INTEGER NOT NULL,"
                + "trigger_id INTEGER NOT NULL,"
                + "trigger_info TEXT)"
        );
        db.execSQL("CREATE TABLE triggers ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL)"
        );
        // Must run after locationdata exists, because SQLite rejects a trigger on a missing table.
        db.execSQL(LOCATION_TRIGGER_SQL);
        // Fires on every delete from locationdata, including the rows removed by the row-cap
        // trigger, so reasons never keep a location_id whose location row is gone.
        db.execSQL("CREATE TRIGGER trigger_delete_reason DELETE ON locationdata "
                + "BEGIN"
                + " DELETE"
                + " FROM reasons"
                + " WHERE location_id = OLD._id;"
                + " END"
        );

        // _id here is the matching locationdata _id, not a key of its own, as
        // trigger_delete_appendix shows by joining on it.
        db.execSQL("CREATE TABLE location_appendix ("
                + "_id INTEGER NOT NULL,"
                + "TIME INTEGER NOT NULL,"
                + "altitude REAL NOT NULL,"
                + "vertical_accuracy REAL NOT NULL,"
                + "pressure REAL NOT NULL,"
                + "vehicle TEXT)"
        );

        // 1カ月ごとの上昇量保存用テーブル・トリガー
        db.execSQL("CREATE TABLE monthly_climb ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "date INTEGER NOT NULL,"
                + "monthly_climb REAL NOT NULL)"
        );
        db.execSQL("CREATE TRIGGER trigger_delete_appendix DELETE ON locationdata "
                + "BEGIN"
                + " DELETE"
                + " FROM location_appendix"
                + " WHERE _id = OLD._id;"
                + " END"
        );
        // Keeps the 100 newest climb rows: after each insert, any row whose _id is not among the
        // 100 largest is deleted, so the 101st insert removes the oldest row.
        db.execSQL("CREATE TRIGGER trigger_delete_monthly_climb AFTER INSERT ON monthly_climb "
                + "BEGIN"
                + " DELETE"
                + " FROM monthly_climb"
                + " WHERE _id NOT IN "
                + " (SELECT _id FROM monthly_climb ORDER BY _id DESC LIMIT 100);"
                + " END"
        );

        // Seeding runs last, after the triggers table exists, and inserts one row for every map
        // entry.
        insertTriggers(db, 0);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database has no reasons or triggers tables. It gets them here with every id
        // seeded, including 14, and is then treated as version 3. That skips the version-2 insert
        // of id 14 but still runs the later branches.
        if (oldVersion == 1) {
            db.execSQL("CREATE TABLE reasons ("
                    + "location_id INTEGER NOT NULL,"
                    + "trigger_id INTEGER NOT NULL,"
                    + "trigger_info TEXT)"
            );
            db.execSQL("CREATE TABLE triggers ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "name TEXT NOT NULL)"
            );
            db.execSQL(LOCATION_TRIGGER_SQL);
            db.execSQL("CREATE TRIGGER trigger_delete_reason DELETE ON locationdata "
                    + "BEGIN"
                    + " DELETE"
                    + " FROM reasons"
                    + " WHERE location_id = OLD._id;"
                    + " END"
            );
            insertTriggers(db, oldVersion);

            oldVersion = 3;
        }

        // Version 2 already has the triggers table and lacks only the AirplaneMode row. Control
        // then continues into the later branches.
        if (oldVersion == 2) {
            ContentValues values = new ContentValues();
            values.put("_id", 14);
            values.put("name", "AirplaneMode");
            db.insert("triggers", null, values);
        }

        // Both drops use IF EXISTS, so this works whether or not the table and trigger exist. The
        // trigger must be dropped because CREATE TRIGGER fails on an existing name. Appendix rows
        // present before the upgrade are lost.
        if (oldVersion <= 4) {
            db.execSQL("DROP TRIGGER IF EXISTS trigger_delete_appendix");
            db.execSQL("DROP TABLE IF EXISTS location_appendix");
            db.execSQL("CREATE TABLE location_appendix ("
                    + "_id INTEGER NOT NULL,"
                    + "TIME INTEGER NOT NULL,"
                    + "altitude REAL NOT NULL,"
                    + "vertical_accuracy REAL NOT NULL,"
                    + "pressure REAL NOT NULL,"
                    + "vehicle TEXT)"
            );
            db.execSQL("CREATE TRIGGER trigger_delete_appendix DELETE ON locationdata "
                    + "BEGIN"
                    + " DELETE"
                    + " FROM location_appendix"
                    + " WHERE _id = OLD._id;"
                    + " END"
            );
        }
        // The checks are cumulative: from version 3, both the version 4 and version 5 branches
        // run, and from version 5 only this one does.
        if (oldVersion <= 5) {
            // 1カ月ごとの上昇量保存用テーブル・トリガー追加
            db.execSQL("CREATE TABLE monthly_climb ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "date INTEGER NOT NULL,"
                    + "monthly_climb REAL NOT NULL)"
            );
            db.execSQL("CREATE TRIGGER trigger_delete_monthly_climb AFTER INSERT ON monthly_climb "
                    + "BEGIN"
                    + " DELETE"
                    + " FROM monthly_climb"
                    + " WHERE _id NOT IN "
                    + " (SELECT _id FROM monthly_climb ORDER BY _id DESC LIMIT 100);"
                    + " END"
            );
        }
    }
}
