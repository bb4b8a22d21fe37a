/*
 * Manages the SQLite file vehicle.db at schema version 11 through one process-wide instance
 * returned by getInstance. onCreate builds the current schema directly: a vehicledata table of
 * typed, timestamped coordinate rows, a getonoffhistory table pairing a from row and a to row, a
 * view that flattens each pair, a trigger capping vehicledata at 2000 rows, and three unrelated
 * rail tables. onUpgrade brings an older file to the same shape with blocks chosen by the stored
 * version. onOpen turns on foreign keys so that deletes in vehicledata cascade into
 * getonoffhistory.
 */
package app.vehicle;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

public class VehicleDatabaseHelper extends SQLiteOpenHelper {
    /**
     * The view joins vehicledata twice under these two aliases, once for each end of a
     * getonoffhistory row, so each end gets its own set of columns.
     */
    private static String fromAlias = "VEHICLEDATA_FROM";
    private static String toAlias = "VEHICLEDATA_TO";
    /**
     * Built once at class initialization, after both aliases are set, so later changes to them do
     * not reach it. With INNER JOIN, a history row whose from or to row is gone does not appear in
     * the view. Readers must use the to-side column names exactly as spelled, with the
     * VEHICLDEDATA_TO_ prefix.
     */
    private static final String createViewSql = "CREATE VIEW getonoffvehicles AS " +
            "SELECT getonoffhistory._id AS _id," +
            fromAlias + ".VEHICLETYPE AS VEHICLEDATA_FROM_VEHICLETYPE," +
            fromAlias + ".ACCURACY AS VEHICLEDATA_FROM_ACCURACY,"+
            fromAlias + ".LATITUDE AS VEHICLEDATA_FROM_LATITUDE,"+
            fromAlias + ".LONGITUDE AS VEHICLEDATA_FROM_LONGITUDE,"+
            fromAlias + ".LANDMARKID AS VEHICLEDATA_FROM_LANDMARKID,"+
            fromAlias + ".TIMESTAMP AS VEHICLEDATA_FROM_TIMESTAMP,"+
            toAlias + ".VEHICLETYPE AS VEHICLDEDATA_TO_VEHICLETYPE,"+
            toAlias + ".ACCURACY AS VEHICLDEDATA_TO_ACCURACY,"+
            toAlias + ".LATITUDE AS VEHICLDEDATA_TO_LATITUDE,"+
            toAlias + ".LONGITUDE AS VEHICLDEDATA_TO_LONGITUDE,"+
            toAlias + ".LANDMARKID AS VEHICLDEDATA_TO_LANDMARKID,"+
            toAlias + ".TIMESTAMP AS VEHICLDEDATA_TO_TIMESTAMP " +
            "FROM getonoffhistory " +
            "INNER JOIN vehicledata " + fromAlias + " ON " + fromAlias + "._id = getonoffhistory.VEHICLE_DATA_ID_FROM "+
            "INNER JOIN vehicledata " + toAlias + " ON " + toAlias + "._id = getonoffhistory.VEHICLE_DATA_ID_TO";

    /**
     * getInstance is synchronized, so concurrent first calls still create only one helper.
     */
    private static VehicleDatabaseHelper instance;

    /**
     * Only the context from the first call is used; contexts passed in later calls are ignored
     * once the instance exists.
     */
    public synchronized static VehicleDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VehicleDatabaseHelper(context);
        }
        return instance;
    }

    private VehicleDatabaseHelper(Context context) {
        // The version stored in the file is compared with 11: a new file goes to onCreate, and an
        // older one goes to onUpgrade with the stored number as oldVersion.
        super(context, "vehicle.db", null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE vehicledata ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "VEHICLETYPE INTEGER, "
                + "ACCURACY INTEGER, "
                + "TIMESTAMP INTEGER, "
                + "LATITUDE REAL, "
                + "LONGITUDE REAL, "
                + "LANDMARKID TEXT)"
        );

        // Both references are UNIQUE, so a vehicledata row can be the from end of at most one
        // history row and the to end of at most one. ON DELETE CASCADE removes the history row
        // when either end is deleted, but only while foreign keys are on.
        db.execSQL("CREATE TABLE getonoffhistory ("
                + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                + "VEHICLE_DATA_ID_FROM INTEGER UNIQUE REFERENCES vehicledata(_id) ON DELETE CASCADE,"
                + "VEHICLE_DATA_ID_TO INTEGER UNIQUE REFERENCES vehicledata(_id) ON DELETE CASCADE)"
        );

        // The view reads both tables, so it must be created after them.
        db.execSQL(createViewSql);

        // After each insert, deletes the vehicledata rows whose _id is below the 2000th-highest
        // _id. For example, with ids 1 to 2001, OFFSET 1999 picks id 2, so id 1 goes and 2000 rows
        // remain. With 2000 or fewer rows the subquery yields NULL, no comparison is true, and
        // nothing is deleted.
        db.execSQL("CREATE TRIGGER VEHICLES_LIMIT_SIZE_TRIGGER AFTER INSERT ON vehicledata "
                + "BEGIN "
                + "DELETE "
                + " FROM vehicledata "
                + "WHERE _id <  (SELECT _id FROM vehicledata ORDER BY _id DESC LIMIT 1 OFFSET 1999); "
                + "END");

        // The three rail tables have no link to the vehicle tables. Their column lists must match
        // the copies in onUpgrade, which recreates them for older files.
        db.execSQL("CREATE TABLE rail_route ("
                + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                + "line_ids TEXT,"
                + "timestamp INTEGER,"
                + "status INTEGER)"
        );
        db.execSQL("CREATE TABLE rail_line_section ("
                + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                + "ride_station_id TEXT,"
                + "ride_station_code TEXT,"
                + "get_off_station_id TEXT,"
                + "get_off_station_code TEXT,"
                + "line_name TEXT,"
                + "line_color TEXT,"
                + "rescue_code TEXT,"
                + "rescue_name TEXT,"
                + "read_name TEXT)"
        );
        db.execSQL("CREATE TABLE rail_delay ("
                + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                + "line_id TEXT,"
                + "flag TEXT,"
                + "info_id TEXT,"
                + "followup_id TEXT,"
                + "occurrence_time INTEGER,"
                + "publish_time INTEGER,"
                + "line_name TEXT,"
                + "category TEXT,"
                + "situation TEXT,"
                + "cause TEXT,"
                + "fn_timestamp TEXT)"
        );
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            //in order to remove data in getonoffhistory when delete row in vehicledata
            db.execSQL("pragma foreign_keys=ON;");
        }
    }

    /**
     * Each block tests oldVersion on its own, and every block whose range holds it runs, in order.
     * For example, oldVersion 4 runs only the below-5 and below-6 blocks, while oldVersion 7 runs
     * only the two drop-and-recreate blocks at the end.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // TIME_OF_DAY is added only when the target is exactly 2, so a jump from 1 straight to 11
        // skips it.
        if(oldVersion == 1) {
            if(newVersion == 2) {
                db.execSQL("ALTER TABLE vehicledata ADD COLUMN TIME_OF_DAY INTEGER");
            }
            db.execSQL("CREATE TABLE getonoffhistory ("
                    + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                    + "VEHICLE_DATA_ID_FROM INTEGER UNIQUE REFERENCES vehicledata(_id) ON DELETE CASCADE,"
                    + "VEHICLE_DATA_ID_TO INTEGER UNIQUE REFERENCES vehicledata(_id) ON DELETE CASCADE)"
            );
        }
        // Rebuilding vehicledata with only the seven listed columns drops any other column, such
        // as TIME_OF_DAY. Copying _id keeps the history references pointing at the same rows.
        if(oldVersion == 2){
            //rename vehicledata table
            db.execSQL("ALTER TABLE vehicledata RENAME TO TEMP_vehicledata");
            //create new vehicledata table
            db.execSQL("CREATE TABLE vehicledata ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "VEHICLETYPE INTEGER, "
                    + "ACCURACY INTEGER, "
                    + "TIMESTAMP INTEGER, "
                    + "LATITUDE REAL, "
                    + "LONGITUDE REAL, "
                    + "LANDMARKID TEXT)"
            );
            //copy data from old table to new table
            String columns = TextUtils.join(",", new String[]{"_id","VEHICLETYPE","ACCURACY","TIMESTAMP","LATITUDE","LONGITUDE","LANDMARKID"});
            // The history table is rebuilt the same way, but its _id is not copied, so its rows
            // get fresh ids.
            db.execSQL("INSERT INTO vehicledata ("+ columns +") SELECT "+ columns +" FROM TEMP_vehicledata");

            //rename getonoffhistory table
            db.execSQL("ALTER TABLE getonoffhistory RENAME TO TEMP_getonoffhistory");
            //create new getonoffhistory table
		    db.execSQL("CREATE TABLE getonoffhistory ("
                    + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                    + "VEHICLE_DATA_ID_FROM INTEGER UNIQUE REFERENCES vehicledata(_id) ON DELETE CASCADE,"
                    + "VEHICLE_DATA_ID_TO INTEGER UNIQUE REFERENCES vehicledata(_id) ON DELETE CASCADE)"
		    );
            //copy data from old table to new table
            db.execSQL("INSERT INTO getonoffhistory (VEHICLE_DATA_ID_FROM, VEHICLE_DATA_ID_TO) SELECT VEHICLE_DATA_ID_FROM, VEHICLE_DATA_ID_TO FROM TEMP_getonoffhistory");

            // The temporary tables are dropped only after both copies have finished.
            db.execSQL("DROP TABLE TEMP_vehicledata");
            db.execSQL("DROP TABLE TEMP_getonoffhistory");
        }

        // The view joins getonoffhistory and vehicledata, so it runs after the blocks above have
        // created or rebuilt them.
        if(oldVersion < 4) {
            db.execSQL(createViewSql);

            //trigger to limit number of saved vehicles to 2000 only
            db.execSQL("CREATE TRIGGER VEHICLES_LIMIT_SIZE_TRIGGER AFTER INSERT ON vehicledata "
                    + "BEGIN "
                    +"DELETE "
                    +" FROM vehicledata "
                    +"WHERE _id <  (SELECT _id FROM vehicledata ORDER BY _id DESC LIMIT 1 OFFSET 1999); "
                    +"END");
        }

        // Files below 5 get the route and section tables fresh here.
        if(oldVersion <5) {
            db.execSQL("CREATE TABLE rail_route ("
                    + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                    + "line_ids TEXT,"
                    + "timestamp INTEGER,"
                    + "status INTEGER)"
            );
            db.execSQL("CREATE TABLE rail_line_section ("
                    + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                    + "ride_station_id TEXT,"
                    + "ride_station_code TEXT,"
                    + "get_off_station_id TEXT,"
                    + "get_off_station_code TEXT,"
                    + "line_name TEXT,"
                    + "line_color TEXT,"
                    + "rescue_code TEXT,"
                    + "rescue_name TEXT,"
                    + "read_name TEXT)"
            );
        }

        // Files below 6 get rail_delay fresh here.
        if(oldVersion <6) {
            db.execSQL("CREATE TABLE rail_delay ("
                    + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                    + "line_id TEXT,"
                    + "flag TEXT,"
                    + "info_id TEXT,"
                    + "followup_id TEXT,"
                    + "occurrence_time INTEGER,"
                    + "publish_time INTEGER,"
                    + "line_name TEXT,"
                    + "category TEXT,"
                    + "situation TEXT,"
                    + "cause TEXT,"
                    + "fn_timestamp TEXT)"
            );
        }

        // Files from 5 to 9 already hold these tables, so they are dropped and recreated empty
        // with the current columns. Files below 5 are excluded because they were just created
        // above.
        if(oldVersion <10 && oldVersion >= 5) {
            db.execSQL("DROP TABLE rail_route");
            db.execSQL("CREATE TABLE rail_route ("
                    + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                    + "line_ids TEXT,"
                    + "timestamp INTEGER,"
                    + "status INTEGER)"
            );
            db.execSQL("DROP TABLE rail_line_section");
            db.execSQL("CREATE TABLE rail_line_section ("
                    + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                    + "ride_station_id TEXT,"
                    + "ride_station_code TEXT,"
                    + "get_off_station_id TEXT,"
                    + "get_off_station_code TEXT,"
                    + "line_name TEXT,"
                    + "line_color TEXT,"
                    + "rescue_code TEXT,"
                    + "rescue_name TEXT,"
                    + "read_name TEXT)"
            );
        }
        // Files from 6 to 10 already hold rail_delay and get it recreated empty; files below 6
        // created it in the block above.
        if(oldVersion <11 && oldVersion >= 6) {
            db.execSQL("DROP TABLE rail_delay");
            db.execSQL("CREATE TABLE rail_delay ("
                    + "_id INTEGER UNIQUE PRIMARY KEY AUTOINCREMENT,"
                    + "line_id TEXT,"
                    + "flag TEXT,"
                    + "info_id TEXT,"
                    + "followup_id TEXT,"
                    + "occurrence_time INTEGER,"
                    + "publish_time INTEGER,"
                    + "line_name TEXT,"
                    + "category TEXT,"
                    + "situation TEXT,"
                    + "cause TEXT,"
                    + "fn_timestamp TEXT)"
            );
        }
    }
}
