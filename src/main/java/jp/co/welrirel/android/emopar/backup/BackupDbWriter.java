/*
 * Writes lists of record objects into the app's local SQLite tables, choosing the write path by
 * the class the caller names. The constructor fills a map from record class to an inserter.
 * writeRecords looks the class up and either runs the matching table writer or, for an unmapped
 * class, lets each record insert itself through restoreToDB. Every table writer follows one
 * pattern: get a writable database from its helper, open one transaction, insert rows fifty at a
 * time through a multi-row INSERT built by buildInsertStatement, report the running count to the
 * listener, then commit. An exception inside a writer leaves the transaction uncommitted, so that
 * table receives none of the list.
 */
package jp.co.welrirel.android.emopar.backup;

import app.device2.EnvironmentDbHelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import androidx.core.content.ContextCompat;

import app.character.CharacterFormatException;
import app.facility.VisitCacheHelper;
import app.util.LocationModeUtils;
import app.vehicle.VehicleDatabaseHelper;
import locationdb.LocationDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.welrirel.android.environment.catcher.battery.ChargeLessTimeProvider;
import jp.co.welrirel.android.environment.catcher.mostfarvisit.MostFarVisitProvider;
import jp.co.welrirel.android.environment.catcher.news.NewsProvider;
import jp.co.welrirel.android.environment.provider.CareListProvider;

/**
 * Each instance is bound to one Context and one listener. The count passed to the listener is
 * 1-based and counts within a single writeRecords call, so it starts again at 1 for the next
 * record type.
 */
class BackupDbWriter {

    /**
     * Keys are record Class objects and values are RecordInserter instances. The map is filled
     * once in the constructor and only read afterwards, and a class with no entry goes to
     * restoreEach.
     */
    private final HashMap handlers = new HashMap();
    private final Context context;
    /**
     * The table writers check this for null before each call and skip reporting when it is null.
     */
    private final RecordRestorer.ProgressListener progressListener;

    /**
     * Lets the handler map hold writers of different record types behind one call; each registered
     * implementation forwards the raw list to exactly one private writer.
     */
    private interface RecordInserter {
        void insert(ArrayList arrayList);
    }

    /**
     * Registers eleven record classes, each to the writer for its own table. Adding a class with a
     * writer here is what takes it off the per-record restore path.
     */
    BackupDbWriter(Context aContext, RecordRestorer.ProgressListener aProgressListener) {
        context = aContext;
        progressListener = aProgressListener;
        handlers.put(CareListTodoDBRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writeCareListTodos(arrayList);
            }
        });
        handlers.put(LocationDBRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writeLocations(arrayList);
            }
        });

        handlers.put(HabitHistoryDBRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writeHabitHistory(arrayList);
            }
        });
        handlers.put(ChargeLessTimeHistoryDBRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writeChargeLessTimeHistory(arrayList);
            }
        });
        handlers.put(VehicleDBRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writeVehicles(arrayList);
            }
        });
        handlers.put(ScenarioHistoryDBRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writeScenarioHistory(arrayList);
            }
        });
        handlers.put(MostFarVisitDailyDBRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writeDailyVisits(arrayList);
            }
        });
        handlers.put(MostFarVisitTotalDBRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writeTotalVisits(arrayList);
            }
        });
        handlers.put(VisitCacheDBRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writeVisitCaches(arrayList);
            }
        });

        handlers.put(PrefVisitDBRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writePrefVisits(arrayList);
            }
        });

        handlers.put(ViewNewsKeywordBackupRecord.class, new RecordInserter() {
            public void insert(ArrayList arrayList) {
                writeViewNewsKeywords(arrayList);
            }
        });
    }

    /**
     * Returns one parenthesized group of columnCount question marks, for example (?,?,?) for 3.
     * The first ? is written unconditionally, so even 0 yields (?).
     */
    private String buildPlaceholders(int columnCount) {
        StringBuilder builder = new StringBuilder("(");
        builder.append("?");
        for (int i = 1; i < columnCount; i++) {
            builder.append(",").append("?");
        }
        builder.append(")");
        return builder.toString();
    }

    // placeholderCount行分の値を一度に挿入するINSERT文を作る
    private SQLiteStatement buildInsertStatement(SQLiteDatabase db, String tableName, String[] columns, int placeholderCount) {
        // The result has the form INSERT INTO table(c1,...,cn) VALUES (group), (group)... with
        // placeholderCount groups. For the three-column history table and a count of 2 it is
        // INSERT INTO history(VALUE,LAST_UNPLUG_TIMESTAMP,TIMESTAMP) VALUES (?,?,?), (?,?,?).
        // Parameters are numbered row by row, so column k of row r (both from 0) is parameter
        // r*n+k+1. Table and column names are pasted into the SQL text rather than bound, and
        // every caller passes literal names.
        StringBuilder builder = new StringBuilder("INSERT INTO " + tableName + "(");
        // columns must hold at least one name, since element 0 is read without a check.
        builder.append(columns[0]);
        for (int i = 1; i < columns.length; i++) {
            builder.append(",").append(columns[i]);
        }
        builder.append(") VALUES ");
        builder.append(buildPlaceholders(columns.length));
        for (int i = 1; i < placeholderCount; i++) {
            builder.append(", ");
            builder.append(buildPlaceholders(columns.length));
        }
        // The caller owns the compiled statement and must close it; one statement is reused for
        // every full batch.
        return db.compileStatement(builder.toString());
    }

    private void writeCareListTodos(ArrayList arrayList) {
        CareListProvider.CareListDatabaseHelper helper = new CareListProvider.CareListDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Number of rows the compiled statement holds. It stays 50 until the tail batch shrinks
        // it, and it decides when a batch is complete.
        int placeHolderCount = 50;
        db.beginTransaction();
        try {
            final String[] COLUMNS = {
                "title",
                "status",
                "finish_timestamp",
                "limit_timestamp",
                "added_timestamp",
                "type"
            };

            final String TABLE_NAME = "todo";
            // Starts with a full 50-row statement even for short lists; for 7 records the check at
            // i=0 at once replaces it with a 7-row statement.
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            // 50件ずつまとめて挿入し、最後の端数は残り件数分の文で挿入する
            for (int i = 0; i < arrayList.size(); i++) {
                // The size check runs only at the first record of each group. With 120 records,
                // rows 0 to 99 use the 50-row statement, and at i=100 a 20-row statement is
                // compiled for the rest.
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        // The outgoing statement is closed before the variable is reassigned;
                        // otherwise its compiled SQL would stay open.
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }

                CareListTodoDBRecord record = (CareListTodoDBRecord) arrayList.get(i);
                // Offset of this record's first parameter within the batch. With six columns, the
                // record at i=53 starts at (53%50)*6=18 and binds parameters 19 to 24.
                int index = (i % 50) * COLUMNS.length;
                stmt.bindString(index + 1, record.mTitle);
                stmt.bindLong(index + 2, record.mStatus);
                stmt.bindLong(index + 3, record.mFinishTimestamp);
                stmt.bindLong(index + 4, record.mLimitTimestamp);
                stmt.bindLong(index + 5, record.mAddedTimestamp);
                stmt.bindString(index + 6, record.mType);

                // Runs only after the last row of a batch is bound: at i%50==49 for full batches
                // and at i%50==remains-1 for the tail. For 120 records that is at i=49, 99 and
                // 119. Bindings are not cleared between runs, but each batch overwrites every one
                // of its parameters first.
                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    // Counts records bound so far, not rows written, because a batch reaches the
                    // table only when it executes.
                    progressListener.onProgress(i + 1);
                }
            }
            // An empty list never enters the loop, so only the initial statement is compiled and
            // closed, and the transaction commits with no rows.
            stmt.close();
            // Reached only after every batch has run. An exception from a bind or an insert skips
            // it, and endTransaction then rolls back all rows of this call.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The helper is closed only after the transaction has ended, because ending it needs
            // the open database.
            helper.close();
        }
    }

    /**
     * Inserts into locationdata through the database returned by LocationDatabase.getInstance,
     * which this method does not close.
     */
    private void writeLocations(ArrayList arrayList) {
        // GPSがONになっていないまたは、パーミッションを付与されていない場合はダミーレコードを追加
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED
                || !LocationModeUtils.isLocationOn(context)) {
            // ダミーレコードを追加
            LocationDBRecord latest = new LocationDBRecord(System.currentTimeMillis(),
                    0x7FFFFFFF, 0x7FFFFFFF, -1, "null");
            // The extra record is appended to the caller's own list, so that list changes, the
            // record becomes the last row written, and the progress count includes it.
            arrayList.add(latest);
        }

        LocationDatabase locationDatabase = LocationDatabase.getInstance(context);
        SQLiteDatabase db = locationDatabase.getWritableDatabase();

        db.beginTransaction();
        try {

            final String[] COLUMNS = {
                "TIME",
                "LATITUDE",
                "LONGITUDE",
                "ACCURACY",
                "PROVIDER"
            };
            final String TABLE_NAME = "locationdata";
            int placeHolderCount = 50;
            // Same batching as writeCareListTodos with five parameters per row. For 51 records, 50
            // passed in plus the appended one, the 50-row statement runs at i=49 and a one-row
            // statement runs at i=50.
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            for (int i = 0; i < arrayList.size(); i++) {
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }

                LocationDBRecord record = (LocationDBRecord) arrayList.get(i);
                int index = (i % 50) * COLUMNS.length;
                stmt.bindLong(index + 1, record.mTimestamp);
                stmt.bindDouble(index + 2, record.mLatitude);
                stmt.bindDouble(index + 3, record.mLongitude);
                // Accuracy is a float widened to double, since SQLiteStatement has no float
                // binder.
                stmt.bindDouble(index + 4, record.mAccuracy);
                stmt.bindString(index + 5, record.mProvider);

                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    progressListener.onProgress(i + 1);
                }
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            // Only the transaction is ended here; the database object stays open.
            db.endTransaction();
        }

    }

    /**
     * Writes HabitHistory rows through the helper from EnvironmentDbHelper.getInstance, which
     * writeScenarioHistory and writePrefVisits also use; none of them closes it.
     */
    private void writeHabitHistory(ArrayList arrayList) {
        EnvironmentDbHelper helper = EnvironmentDbHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        int placeHolderCount = 50;
        db.beginTransaction();
        try {
            final String[] COLUMNS = {
                    "HABITTYPEID",
                    "CLOCKTYPEID",
                    "DAYTYPE",
                    "DAYTIME",
                    "POINT"
            };
            final String TABLE_NAME = "HabitHistory";
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            for (int i = 0; i < arrayList.size(); i++) {
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }
                HabitHistoryDBRecord record = (HabitHistoryDBRecord) arrayList.get(i);
                int index = (i % 50) * COLUMNS.length;
                stmt.bindLong(index + 1, record.getHabitTypeId());
                stmt.bindLong(index + 2, record.getClockTypeId());
                stmt.bindLong(index + 3, record.getDayType());
                stmt.bindLong(index + 4, record.getTimestamp());
                stmt.bindLong(index + 5, record.getPoint());

                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    progressListener.onProgress(i + 1);
                }
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Three parameters per row, so a full batch binds 150 values. The helper is created here and
     * closed in the finally block.
     */
    private void writeChargeLessTimeHistory(ArrayList arrayList) {
        ChargeLessTimeProvider.DbHelper helper = new ChargeLessTimeProvider.DbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        int placeHolderCount = 50;
        db.beginTransaction();
        try {
            final String[] COLUMNS = {
                    "VALUE",
                    "LAST_UNPLUG_TIMESTAMP",
                    "TIMESTAMP"
            };
            final String TABLE_NAME = "history";
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            for (int i = 0; i < arrayList.size(); i++) {
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }

                ChargeLessTimeHistoryDBRecord record = (ChargeLessTimeHistoryDBRecord) arrayList.get(i);
                int index = (i % 50) * COLUMNS.length;
                // The values come from the record's wrapped mData object, not from fields of the
                // record itself.
                stmt.bindLong(index + 1, record.mData.getValue());
                stmt.bindLong(index + 2, record.mData.getLastUnplugTimestamp());
                stmt.bindLong(index + 3, record.mData.getTimestamp());

                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    progressListener.onProgress(i + 1);
                }
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

    /**
     * The _id column is written from mId, so each row gets the id the record carries rather than
     * one chosen during insert.
     */
    private void writeVehicles(ArrayList arrayList) {
        VehicleDatabaseHelper helper = VehicleDatabaseHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        try {
            // Seven columns; the trailing comma adds no element, so a full batch binds 350
            // parameters.
            final String[] COLUMNS = {
                    "_id",
                    "VEHICLETYPE",
                    "ACCURACY",
                    "TIMESTAMP",
                    "LATITUDE",
                    "LONGITUDE",
                    "LANDMARKID",
            };
            final String TABLE_NAME = "vehicledata";
            int placeHolderCount = 50;
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            for (int i = 0; i < arrayList.size(); i++) {
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }

                VehicleDBRecord record = (VehicleDBRecord) arrayList.get(i);
                int index = (i % 50) * COLUMNS.length;
                stmt.bindLong(index + 1, record.mId);
                stmt.bindLong(index + 2, record.mVehicleType);
                stmt.bindLong(index + 3, record.mAccuracy);
                stmt.bindLong(index + 4, record.mTimestamp);
                stmt.bindDouble(index + 5, record.mLatitude);
                stmt.bindDouble(index + 6, record.mLongitude);
                // SQLiteStatement.bindString rejects null, so a missing landmark id must go
                // through bindNull to be stored as SQL NULL.
                if (record.mLandmarkId == null) {
                    stmt.bindNull(index + 7);
                } else {
                    stmt.bindString(index + 7, record.mLandmarkId);
                }
                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    progressListener.onProgress(i + 1);
                }
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Fallback for classes with no registered writer: each element must implement Restorable, or
     * the cast throws. Each record writes itself through restoreToDB, one call per record, with no
     * batching and no transaction here. A CharacterFormatException is printed and the loop moves
     * on, still counting that record. Any other exception stops the loop after earlier records
     * have already been passed to restoreToDB.
     */
    private void restoreEach(List records) {
        int count = 0;
        Iterator iterator = records.iterator();
        // The do-while with a break on hasNext is an ordinary loop over every element; it simply
        // ends for an empty list.
        do {
            if (!iterator.hasNext())
                break;
            Restorable restorable = (Restorable) iterator.next();
            try {
                restorable.restoreToDB(context);
            } catch (CharacterFormatException characterformatexception) {
                characterformatexception.printStackTrace();
            }
            count++;
            progressListener.onProgress(count);
        } while (true);
    }

    /**
     * Writes ScenarioHistory rows, binding SCENARIO_NO as text and the view count and update value
     * as integers.
     */
    private void writeScenarioHistory(ArrayList arrayList) {

        EnvironmentDbHelper helper = EnvironmentDbHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        try {
            final String[] COLUMNS = {
                    "SCENARIO_NO",
                    "VIEW_COUNT",
                    "LAST_UPDATE_DATE",
            };
            final String TABLE_NAME = "ScenarioHistory";
            int placeHolderCount = 50;
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            for (int i = 0; i < arrayList.size(); i++) {
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }
                ScenarioHistoryDBRecord record = (ScenarioHistoryDBRecord) arrayList.get(i);
                int index = (i % 50) * COLUMNS.length;
                stmt.bindString(index + 1, record.mScenarioNo);
                stmt.bindLong(index + 2, record.mViewCount);
                stmt.bindLong(index + 3, record.mLastUpdateDime);

                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    progressListener.onProgress(i + 1);
                }
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes daily_history rows through a helper created here and closed after the transaction.
     * writeTotalVisits repeats this with the same five columns and helper class but writes the
     * total_distance table.
     */
    private void writeDailyVisits(ArrayList arrayList) {
        MostFarVisitProvider.MostFarVisitDatabaseHelper helper = new MostFarVisitProvider.MostFarVisitDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {

            final String[] COLUMNS = {"TYPE",
                    "VALUE",
                    "TIMESTAMP",
                    "LATITUDE",
                    "LONGITUDE"};
            final String TABLE_NAME = "daily_history";
            int placeHolderCount = 50;
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            for (int i = 0; i < arrayList.size(); i++) {
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }
                MostFarVisitDailyDBRecord record = (MostFarVisitDailyDBRecord) arrayList.get(i);
                int index = (i % 50) * COLUMNS.length;
                // TYPE is bound as text, while VALUE, LATITUDE and LONGITUDE are bound as doubles.
                stmt.bindString(index + 1, record.mData.getType());
                stmt.bindDouble(index + 2, record.mData.getValue());
                stmt.bindLong(index + 3, record.mData.getTimestamp());
                stmt.bindDouble(index + 4, record.mData.getLatitude());
                stmt.bindDouble(index + 5, record.mData.getLongitude());
                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    progressListener.onProgress(i + 1);
                }
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

    /**
     * Differs from writeDailyVisits only in the table name and in the record class each element is
     * cast to.
     */
    private void writeTotalVisits(ArrayList arrayList) {
        MostFarVisitProvider.MostFarVisitDatabaseHelper helper = new MostFarVisitProvider.MostFarVisitDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            final String[] COLUMNS = {"TYPE",
                    "VALUE",
                    "TIMESTAMP",
                    "LATITUDE",
                    "LONGITUDE"};
            final String TABLE_NAME = "total_distance";
            int placeHolderCount = 50;
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            for (int i = 0; i < arrayList.size(); i++) {
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }
                MostFarVisitTotalDBRecord record = (MostFarVisitTotalDBRecord) arrayList.get(i);
                int index = (i % 50) * COLUMNS.length;
                stmt.bindString(index + 1, record.mData.getType());
                stmt.bindDouble(index + 2, record.mData.getValue());
                stmt.bindLong(index + 3, record.mData.getTimestamp());
                stmt.bindDouble(index + 4, record.mData.getLatitude());
                stmt.bindDouble(index + 5, record.mData.getLongitude());
                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    progressListener.onProgress(i + 1);
                }
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

    /**
     * Entry point for one record type. cls picks the writer, and every element must be of the
     * matching record class, or the cast in that writer throws ClassCastException. Lookup uses the
     * exact Class object, so a subclass of a registered class is not matched and goes to
     * restoreEach.
     */
    void writeRecords(Class cls, ArrayList arrayList) {
        if (handlers.containsKey(cls))
            ((RecordInserter) handlers.get(cls)).insert(arrayList);
        else
            restoreEach(arrayList);
    }

    /**
     * Ten columns per row, the widest of these tables, so a full batch binds 500 parameters. The
     * VisitCacheHelper instance is not closed.
     */
    private void writeVisitCaches(ArrayList arrayList) {
        VisitCacheHelper helper = VisitCacheHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        int placeHolderCount = 50;
        db.beginTransaction();
        try {
            final String[] COLUMNS = {
                    "enter_time",
                    "exit_time",
                    "landmark_id",
                    "landmark_name",
                    "landmark_latitude",
                    "landmark_longitude",
                    "prev_exit_time",
                    "times",
                    "insert_time",
                    "genre_code"
            };
            final String TABLE_NAME = "visit_cache";
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            for (int i = 0; i < arrayList.size(); i++) {
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }

                VisitCacheDBRecord record = (VisitCacheDBRecord) arrayList.get(i);
                // With ten columns, the record at i=37 starts at offset 370 and binds parameters
                // 371 to 380.
                int index = (i % 50) * COLUMNS.length;
                stmt.bindLong(index + 1, record.mEnterTime);
                stmt.bindLong(index + 2, record.mExitTime);
                stmt.bindString(index + 3, record.mLandmarkId);
                stmt.bindString(index + 4, record.mLandmarkName);
                stmt.bindDouble(index + 5, record.mLatitude);
                stmt.bindDouble(index + 6, record.mLongitude);
                stmt.bindLong(index + 7, record.mPrevExitTime);
                stmt.bindLong(index + 8, record.mTimes);
                stmt.bindDouble(index + 9, record.mInsertTime);
                stmt.bindDouble(index + 10, record.mGenreCode);

                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    progressListener.onProgress(i + 1);
                }
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes PrefVisit rows, four columns each, with PREFID bound as text. The shared
     * EnvironmentDbHelper is left open.
     */
    private void writePrefVisits(ArrayList arrayList) {
        EnvironmentDbHelper helper = EnvironmentDbHelper.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        try {
            final String[] COLUMNS = {
                    "PREFID",
                    "VISITTIME",
                    "LASTVISITTIME",
                    "STAYTIME",
            };
            final String TABLE_NAME = "PrefVisit";
            int placeHolderCount = 50;
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            for (int i = 0; i < arrayList.size(); i++) {
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }
                PrefVisitDBRecord record = (PrefVisitDBRecord) arrayList.get(i);
                int index = (i % 50) * COLUMNS.length;
                stmt.bindString(index + 1, record.mPrefId);
                stmt.bindLong(index + 2, record.mVisitTime);
                stmt.bindLong(index + 3, record.mLastVisitTime);
                stmt.bindLong(index + 4, record.mStayTime);

                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    progressListener.onProgress(i + 1);
                }
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Writes keyword view counts into view_keyword through a NewsDbHelper created here and closed
     * after the transaction ends.
     */
    private void writeViewNewsKeywords(ArrayList arrayList) {
        NewsProvider.NewsDbHelper helper = new NewsProvider.NewsDbHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            final String[] COLUMNS = {
                    "WORD",
                    "COUNT",
                    "UPDATEMILLIS"
            };
            final String TABLE_NAME = "view_keyword";
            int placeHolderCount = 50;
            SQLiteStatement stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, 50);
            for (int i = 0; i < arrayList.size(); i++) {
                if (i % 50 == 0) {
                    int remains = arrayList.size() - i;
                    if (remains < 50) {
                        stmt.close();
                        stmt = buildInsertStatement(db, TABLE_NAME, COLUMNS, remains);
                        placeHolderCount = remains;
                    }
                }

                ViewNewsKeywordBackupRecord record = (ViewNewsKeywordBackupRecord) arrayList.get(i);
                int index = (i % 50) * COLUMNS.length;
                stmt.bindString(index + 1, record.mWord);
                stmt.bindLong(index + 2, record.mCount);
                stmt.bindLong(index + 3, record.mTimestamp);

                if (i % 50 == placeHolderCount - 1) {
                    stmt.executeInsert();
                }

                if (progressListener != null) {
                    progressListener.onProgress(i + 1);
                }
            }
            stmt.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }

}
