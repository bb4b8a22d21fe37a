/*
 * Creates and migrates the SQLite file behind the visit cache, at schema version 5. VisitDatabase
 * opens readable and writable databases from one shared helper instance. Opening runs onCreate for
 * a new file or onUpgrade for an older one. An insert trigger caps the table size.
 */
package app.facility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class VisitCacheHelper extends SQLiteOpenHelper {
    private static VisitCacheHelper instance = null;
    // Keeps only the newest 10,000 rows
    private static String triggerSql = "CREATE TRIGGER VISIT_CACHE_LIMIT_SIZE_TRIGGER "
            + "AFTER INSERT ON visit_cache "
            + "BEGIN "
            + "DELETE " + " FROM visit_cache "
            + "WHERE _id < " + " (SELECT _id FROM visit_cache ORDER BY _id DESC "
            + "LIMIT 1 OFFSET 9999"
            + "); "
            + "END";

    private VisitCacheHelper(final Context context) {
        super(context, "visit_cache.db", null, 5);
    }

    /**
     * Created lazily on the first call; later calls return the same helper and ignore their
     * context.
     */
    public static VisitCacheHelper getInstance(Context context) {
        if (instance == null) {
            instance = new VisitCacheHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // UNIQUE(times, landmark_name) makes a second row with the same name and visit count fail
        // to insert.
        database.execSQL("create table visit_cache (_id integer primary key autoincrement,"
                + "enter_time integer," + "exit_time integer," + "landmark_id text," + "landmark_name text,"
                + "landmark_latitude double," + "landmark_longitude double," + "prev_exit_time integer,"
                + "times integer," + "insert_time integer," + "genre_code integer," + "UNIQUE(times,landmark_name)"
                + ");");

        // The trigger finds the _id ranked 10,000th from the newest and deletes smaller ids. With
        // ids 1 to 10,001 that is id 2, so id 1 goes. With fewer rows the lookup yields NULL and
        // nothing is deleted.
        database.execSQL(triggerSql);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        if (oldVersion == 1 && newVersion <= 2) {
            database.execSQL(triggerSql);
        } else if (oldVersion <= 2 && newVersion <= 3) { // Add a new column (insert_time)
            database.execSQL("ALTER TABLE visit_cache ADD insert_time integer DEFAULT "
                    + System.currentTimeMillis() + ";");
        } else if (oldVersion <= 3 && newVersion <= 4) {
            if (oldVersion <= 2) {
                // If you update with an older version, add the missing
                // columns (insert_time).
                database.execSQL("ALTER TABLE visit_cache ADD insert_time integer DEFAULT "
                        + System.currentTimeMillis() + ";");
            }
            database.execSQL("ALTER TABLE visit_cache ADD COLUMN landmark_latitude DOUBLE;");
            database.execSQL("ALTER TABLE visit_cache ADD COLUMN landmark_longitude DOUBLE;");
        } else if (oldVersion <= 4 && newVersion <= 5) {
            if (oldVersion == 1) {
                database.execSQL(triggerSql);
            }
            if (oldVersion <= 2) {
                // If you update with an older version, add the missing
                // columns (insert_time).
                database.execSQL("ALTER TABLE visit_cache ADD insert_time integer DEFAULT "
                        + System.currentTimeMillis() + ";");
            }
            if (oldVersion <= 3) {
                database.execSQL("ALTER TABLE visit_cache ADD COLUMN landmark_latitude DOUBLE;");
                database.execSQL("ALTER TABLE visit_cache ADD COLUMN landmark_longitude DOUBLE;");
            }
            database.execSQL("ALTER TABLE visit_cache ADD COLUMN genre_code integer;");
        } else {
            // Otherwise, recreate the table.
            database.execSQL("drop table visit_cache;");
            this.onCreate(database);
        }
    }
}
