/*
 * Creates and versions the SQLite file Spot2.db, which holds three tables. The spot table holds
 * spot records, update_status holds a prefCode with its last update timestamp and expiry, and
 * visit holds the footprint list. onCreate builds all three tables plus a trigger that caps the
 * number of visit rows. An upgrade from version 4 rebuilds only visit and keeps the other data;
 * any other upgrade drops every table and calls onCreate. The spot columns here must stay in step
 * with COLUMN_NAMES in Spot2Provider, whose bulkInsert names them directly.
 */
package jp.co.welrirel.android.environment.catcher.spot2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * スポット情報2用データベースヘルパ
 */
internal class SpotDatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION){

    /**
     * The database is nullable here; if it is null, each statement is skipped through the safe
     * call and no tables are created.
     */
    override fun onCreate(db: SQLiteDatabase?) {
        db?.execSQL(StringBuilder().apply {
            append("CREATE TABLE $SPOT_TABLE_NAME (")
            append("$COLUMN_NAME_ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
            append("$COLUMN_NAME_INDEX INTEGER, ")
            append("$COLUMN_NAME_NAME TEXT, ")
            append("$COLUMN_NAME_READ_NAME TEXT, ")
            append("$COLUMN_NAME_LATITUDE REAL, ")
            append("$COLUMN_NAME_LONGITUDE REAL, ")
            append("$COLUMN_NAME_URL TEXT, ")
            append("$COLUMN_NAME_PROVIDER TEXT, ")
            append("$COLUMN_NAME_CITY_CODE TEXT, ")
            append("$COLUMN_NAME_ACCESS TEXT, ")
            append("$COLUMN_NAME_ADDRESS TEXT, ")
            append("$COLUMN_NAME_GENRE TEXT, ")
            append("$COLUMN_NAME_DESC TEXT, ")
            append("$COLUMN_NAME_UPDATE_AT INTEGER,")
            append("$COLUMN_NAME_SCHEMA TEXT, ")
            append("$COLUMN_NAME_KIND TEXT, ")
            append("$COLUMN_NAME_EMBEDDING TEXT ")
            append(")")
        }.toString())
        db?.execSQL(StringBuilder().apply {
            append("CREATE TABLE $UPDATE_STATUS_TABLE_NAME (")
            append("$COLUMN_NAME_ID INTEGER PRIMARY KEY AUTOINCREMENT, ")
            append("$COLUMN_NAME_PREF_CODE TEXT,")
            append("$COLUMN_NAME_LAST_UPDATE_TIMESTAMP INTEGER, ")
            append("$COLUMN_NAME_EXPIRE INTEGER ")
            append(")")
        }.toString())
        // After each insert, the trigger finds the _id of the 300th newest row (OFFSET 299 in
        // descending order) and deletes rows with a smaller _id. For example, with _id 1 to 301
        // present, the 300th newest is 2, so row 1 is removed. With fewer than 300 rows, the
        // subquery yields NULL, `_id < NULL` is never true, and nothing is deleted.
        db?.execSQL("CREATE TABLE $VISIT_TABLE_NAME (" +
                "$COLUMN_NAME_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "$COLUMN_NAME_INDEX INTEGER, " +
                "$COLUMN_NAME_NAME TEXT, " +
                "$COLUMN_NAME_LATITUDE REAL, " +
                "$COLUMN_NAME_LONGITUDE REAL, " +
                "$COLUMN_NAME_VISIT_START INTEGER, " +
                "$COLUMN_NAME_VISIT_END INTEGER, " +
                "$COLUMN_NAME_EMBEDDING TEXT, " +
                "$COLUMN_NAME_INSERT_TIME INTEGER " +
                ")"
        )
        // 足あとは最新300件までを残す
        db?.execSQL("CREATE TRIGGER STAY_LIMIT_TRIGGER AFTER INSERT ON $VISIT_TABLE_NAME BEGIN DELETE FROM $VISIT_TABLE_NAME WHERE _id <  (SELECT _id FROM $VISIT_TABLE_NAME ORDER BY _id DESC LIMIT 1 OFFSET 299); END")
    }

    /**
     * Only an exact oldVersion of 4 takes the partial path. For example, 3 → 5 falls through to
     * the full rebuild and loses all stored spots and status rows.
     */
    override fun onUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int){
        if (oldVersion == 4 && newVersion >= 5) {
            // 足あとだけDrop&Create
            db?.execSQL("DROP TABLE IF EXISTS $VISIT_TABLE_NAME")
            // This schema repeats the visit table from onCreate and must be kept identical to it.
            // Dropping visit above also drops its trigger in SQLite, so recreating
            // STAY_LIMIT_TRIGGER does not collide.
            db?.execSQL(
                "CREATE TABLE $VISIT_TABLE_NAME (" +
                        "$COLUMN_NAME_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "$COLUMN_NAME_INDEX INTEGER, " +
                        "$COLUMN_NAME_NAME TEXT, " +
                        "$COLUMN_NAME_LATITUDE REAL, " +
                        "$COLUMN_NAME_LONGITUDE REAL, " +
                        "$COLUMN_NAME_VISIT_START INTEGER, " +
                        "$COLUMN_NAME_VISIT_END INTEGER, " +
                        "$COLUMN_NAME_EMBEDDING TEXT, " +
                        "$COLUMN_NAME_INSERT_TIME INTEGER " +
                        ")"
            )
            // 足あとは最新300件までを残す
            db?.execSQL("CREATE TRIGGER STAY_LIMIT_TRIGGER AFTER INSERT ON $VISIT_TABLE_NAME BEGIN DELETE FROM $VISIT_TABLE_NAME WHERE _id <  (SELECT _id FROM $VISIT_TABLE_NAME ORDER BY _id DESC LIMIT 1 OFFSET 299); END")
            // Returning here skips the full drop below, so spot and update_status rows survive.
            return
        }

        // 問答無用でDrop&Create
        db?.execSQL("DROP TABLE $SPOT_TABLE_NAME")
        // All tables are dropped before onCreate, which then runs every CREATE statement.
        db?.execSQL("DROP TABLE IF EXISTS $UPDATE_STATUS_TABLE_NAME")
        db?.execSQL("DROP TABLE IF EXISTS $VISIT_TABLE_NAME")
        // onCreate runs on the same database the open helper is upgrading, so the tables are
        // recreated in that step and the database is opened with the new schema.
        onCreate(db)
    }

    /**
     * DB_VERSION is what SQLiteOpenHelper compares with the stored version. Raising it runs
     * onUpgrade on existing files; with the current branches, a version-4 file only has visit
     * rebuilt.
     */
    companion object {

        // データベースのDB名称
        private const val DB_NAME = "Spot2.db"

        /**
         * When this is raised past 5, onUpgrade still routes version 4 to the visit-only rebuild;
         * any other old version gets the full drop and rebuild.
         */
        private const val DB_VERSION = 5

        /*
         * 定数
         */
        // カラム設定用

        /** idカラム名 */
        const val COLUMN_NAME_ID = "_id"

        /** indexカラム名 */
        const val COLUMN_NAME_INDEX = "_index"

        /** nameカラム名 */
        const val COLUMN_NAME_NAME = "name"

        /** read_name カラム名 */
        const val COLUMN_NAME_READ_NAME = "read_name"

        /** latitudeカラム名 */
        const val COLUMN_NAME_LATITUDE = "latitude"

        /** longitudeカラム名 */
        const val COLUMN_NAME_LONGITUDE = "longitude"

        /** URLカラム名 */
        const val COLUMN_NAME_URL = "url"

        /** providerカラム名 */
        const val COLUMN_NAME_PROVIDER = "provider"

        /** prefcodeカラム名 */
        const val COLUMN_NAME_PREF_CODE = "prefCode"

        /** citycodeカラム名 */
        const val COLUMN_NAME_CITY_CODE = "city_code"

        /** accessカラム名 */
        const val COLUMN_NAME_ACCESS = "access"

        /** addressカラム名 */
        const val COLUMN_NAME_ADDRESS = "address"

        /** genreカラム名 */
        @Suppress("SpellCheckingInspection")
        const val COLUMN_NAME_GENRE = "genre"
        /** descカラム名 */
        @Suppress("SpellCheckingInspection")
        const val COLUMN_NAME_DESC = "desc"

        /** updatedカラム名 */
        const val COLUMN_NAME_UPDATE_AT = "updated_at"

        /** kindカラム名 */
        const val COLUMN_NAME_KIND = "kind"
        /** SCHEMAカラム名 */
        const val COLUMN_NAME_SCHEMA = "schema"

        /** EMBEDDINGカラム名 **/
        const val COLUMN_NAME_EMBEDDING = "embedding"

        /** 最終更新時間カラム名 */
        const val COLUMN_NAME_LAST_UPDATE_TIMESTAMP = "last_update_timestamp"

        /** expireカラム名 **/
        const val COLUMN_NAME_EXPIRE = "expire"

        /** Visit Insert Time カラム名*/
        const val COLUMN_NAME_INSERT_TIME = "insert_time"

        /** 滞在開始カラム名*/
        const val COLUMN_NAME_VISIT_START = "visit_start"

        /** 滞在終了カラム名*/
        const val COLUMN_NAME_VISIT_END = "visit_end"

        // テーブル名称
        /** spotテーブル名称 */
        const val SPOT_TABLE_NAME = "spot"

        /** spot更新情報テーブル名称 */
        const val UPDATE_STATUS_TABLE_NAME = "update_status"

        /** 足あとテーブル名 */
        const val VISIT_TABLE_NAME = "visit"

    }
}
