/*
 * Stores character settings in an SQLite database with two tables: one row per character keyed by
 * its ID, and a single-row table (row _id 0) that holds the ID of the current character. Read
 * methods open a readable database, walk a cursor into strings or ScenarioConfig objects, then
 * close the cursor and the database. Write methods build ContentValues, mostly through
 * toContentValues, and report success from the affected-row count or the insert row id. Every
 * non-private read or write method synchronizes on this helper, so open-query-close sequences from
 * different threads do not interleave. onCreate builds both tables; onUpgrade either migrates
 * older data, including name and selection preferences, to the version 3 schema, or drops and
 * rebuilds the tables.
 */
package jp.co.welrirel.android.emopar.brain.character;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.preference.PreferenceManager;

import jp.co.welrirel.android.emopar.R;
import app.character.CharacterFile;
import app.character.NamePair;
import app.character.ScenarioComparator;
import app.character.ScenarioConfig;
import app.character.TtsSettings;
import app.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SQLiteOpenHelper継承クラス
 *
 */
public class CharacterDbHelper extends SQLiteOpenHelper {

    /**
     * Table with one row per character; its columns are the CHAR_* names below.
     */
    private static final String CHAR_EXPRESSION = "char_expression";
    /**
     * Temporary table that exists only while onUpgrade copies rows into the rebuilt character
     * table.
     */
    private static final String CHAR_EXPRESSION_BACKUP = "char_expression_backup";
    /**
     * Table meant to hold a single row with _id 0 whose value is the ID of the current character.
     */
    private static final String CURRENT_CHAR = "current_char";

    /**
     * Primary key column of the character table; getCharacter and the update and delete methods
     * match rows on it.
     */
    private static final String CHAR_ID = "character_id";
    private static final String CHAR_PACKAGE = "char_package";
    private static final String CHAR_VERSION = "char_version";
    private static final String CHAR_NAME_JA = "char_name_ja";
    private static final String CHAR_NAME_EN = "char_name_eng";
    private static final String CHAR_FEATURE = "char_feature";
    private static final String CHAR_IMAGE = "char_image";
    private static final String CHAR_DETAIL = "char_detail";
    private static final String CHAR_ACTIVITY = "char_activity";
    private static final String CHAR_PRE_SE_FILE = "pre_se_file";
    private static final String CHAR_TTS_PACKAGE = "tts_package";
    private static final String CHAR_TTS_SPEED = "tts_speed";
    private static final String CHAR_TTS_PITCH = "tts_pitch";
    private static final String CHAR_DISP_EFFECT = "disp_effect";
    private static final String CHAR_TARGET_VERSION = "target_version";
    private static final String CHAR_PRESET = "preset";

    /**
     * Column of CURRENT_CHAR; it has the same text as CHAR_ID but belongs to the other table.
     */
    private static final String SELECT_CHARACTER_ID = "character_id";

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    CharacterDbHelper(Context context) {
        // Database file name and schema version 3; a stored version lower than this triggers
        // onUpgrade, whose migration branch checks for newVersion == 3, so raising this number
        // without changing onUpgrade sends existing installs down the drop-and-recreate branch.
        super(context, "character.db", null, 3);
        // Kept so onUpgrade can read SharedPreferences and string resources.
        this.context = context;
    }

    /**
     * キャラクタIDリストの取得
     */
    List getCharacterIds() {
        synchronized (this) {
            SQLiteDatabase db = this.getReadableDatabase();
            // No selection and no ORDER BY, so every row is returned in whatever order SQLite
            // yields.
            Cursor cursor = db.query(CHAR_EXPRESSION, new String[]{CHAR_ID, }, null,
                    null, null, null, null, null);

            // A null cursor yields null rather than an empty list, so callers must handle both.
            if(cursor == null) {
                return null;
            }

            List<String> id = new ArrayList<String>();
            while (cursor.moveToNext()) {
                id.add(cursor.getString(0));
            }
            cursor.close();
            // The database is closed after each call, so the next call reopens it.
            db.close();
            return id;
        }
    }

    /**
     * キャラクタパッケージリストの取得
     */
    List getCharacterPackages() {
        synchronized (this) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.query(CHAR_EXPRESSION, new String[]{CHAR_PACKAGE}, null,
                    null, null, null, null, null);

            if(cursor == null) {
                return null;
            }

            List<String> pkg = new ArrayList<String>();
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(0);
                // The package column is nullable, so rows without a package are skipped and this
                // list can be shorter than the ID list.
                if (packageName != null) {
                    pkg.add(packageName);
                }
            }
            cursor.close();
            db.close();
            return pkg;
        }
    }

    /**
     * キャラクタIDの取得(パッケージ指定)
     * @param charPkg キャラクタパッケージ
     */
    synchronized String getCharacterIdByPackage(String charPkg) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The package column is not unique in the schema, so more than one row can match.
        Cursor cursor = db.query(CHAR_EXPRESSION, new String[]{CHAR_ID, }, CHAR_PACKAGE + " = ?",
                new String[]{charPkg}, null, null, null, null);

        if(cursor == null) {
            return null;
        }

        String id = null;
        // When several rows match, the last one the cursor returns wins; no match leaves the
        // result null.
        while (cursor.moveToNext()) {
            id = cursor.getString(0);
        }
        cursor.close();
        db.close();
        return id;
    }

    /**
     * キャラクタ設定の取得
     * @param charID キャラクタID
     */
    synchronized ScenarioConfig getCharacter(String charID) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The column order here fixes the indices read below; adding a column means updating the
        // indices here and in getAllCharacters.
        Cursor cursor = db.query(CHAR_EXPRESSION, new String[]
                {CHAR_ID, CHAR_PACKAGE, CHAR_VERSION,
                 CHAR_NAME_JA, CHAR_NAME_EN, CHAR_FEATURE, CHAR_IMAGE,
                 CHAR_DETAIL, CHAR_ACTIVITY,
                 CHAR_PRE_SE_FILE,
                 CHAR_TTS_PACKAGE, CHAR_TTS_SPEED, CHAR_TTS_PITCH,
                 CHAR_DISP_EFFECT, CHAR_TARGET_VERSION, CHAR_PRESET
        }, CHAR_ID + " = ?",
          new String[]{charID}, null, null, null, null);

        if(cursor == null) {
            return null;
        }

        ScenarioConfig conf = null;
        // The ID is the primary key, so at most one row matches; no match returns null.
        while (cursor.moveToNext()) {
            String pkg = cursor.getString(1);
            String versionStr = cursor.getString(2);
            NamePair name = new NamePair(cursor.getString(3), cursor.getString(4));
            String feature = cursor.getString(5);
            // Only the stored file name is loaded; the data part is left null here, whereas
            // getAllCharacters passes empty byte arrays.
            CharacterFile sound = new CharacterFile(cursor.getString(6), null);
            String detail = cursor.getString(7);
            String activity = cursor.getString(8);
            CharacterFile preSound = new CharacterFile(cursor.getString(9), null);
            String packageName = cursor.getString(10);
            int speed = cursor.getInt(11);
            int pitch = cursor.getInt(12);
            String effect = cursor.getString(13);
            int target = cursor.getInt(14);
            // A stored 1 gives true; any other value, including 0, gives false.
            boolean preset = (cursor.getInt(15) == 1) ? true : false;

            TtsSettings tts = new TtsSettings(packageName, speed, pitch);

            // The ID comes from the charID argument rather than from column 0, which holds the
            // same value for a match.
            conf = new ScenarioConfig(charID, name, pkg, versionStr, feature, sound, detail, activity, preSound, tts, effect, target, preset);
        }
        cursor.close();
        db.close();
        return conf;
    }

    /**
     * キャラクタリストの取得
     */
    synchronized List getAllCharacters() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(CHAR_EXPRESSION, new String[]
                {CHAR_ID, CHAR_PACKAGE, CHAR_VERSION,
                 CHAR_NAME_JA, CHAR_NAME_EN, CHAR_FEATURE, CHAR_IMAGE,
                 CHAR_DETAIL, CHAR_ACTIVITY, CHAR_PRE_SE_FILE,
                 CHAR_TTS_PACKAGE, CHAR_TTS_SPEED, CHAR_TTS_PITCH,
                 CHAR_DISP_EFFECT, CHAR_TARGET_VERSION, CHAR_PRESET
        }, null,
          null, null, null, null, null);

        if(cursor == null) {
            return null;
        }

        List<ScenarioConfig> charList = new ArrayList<ScenarioConfig>();
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            String pkg = cursor.getString(1);
            String versionStr = cursor.getString(2);
            NamePair name = new NamePair(cursor.getString(3), cursor.getString(4));
            String feature = cursor.getString(5);
            // Only names are loaded for the list, with empty byte arrays as the data part.
            CharacterFile sound = new CharacterFile(cursor.getString(6), new byte[0]);
            String detail = cursor.getString(7);
            String activity = cursor.getString(8);
            CharacterFile preSound = new CharacterFile(cursor.getString(9), new byte[0]);
            String packageName = cursor.getString(10);
            int speed = cursor.getInt(11);
            int pitch = cursor.getInt(12);
            String effect = cursor.getString(13);
            int target = cursor.getInt(14);
            boolean preset = (cursor.getInt(15) == 1) ? true : false;


            TtsSettings tts = new TtsSettings(packageName, speed, pitch);


            charList.add(new ScenarioConfig(id, name, pkg, versionStr, feature, sound, detail, activity, preSound, tts, effect, target, preset));
        }
        cursor.close();
        db.close();

        // The list is sorted after the cursor is closed, so its order depends on
        // ScenarioComparator, not on the table.
        Collections.sort(charList, new ScenarioComparator());

        return charList;

    }

    /**
     * キャラクタ設定の更新
     * @param conf キャラクタ設定
     * @return 更新結果
     */
    synchronized boolean updateCharacter(ScenarioConfig conf) {

        // A null config returns false without opening the database.
        if(conf == null) {
            return false;
        }
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues args = toContentValues(conf);
        // The Japanese name is left out so that an update never overwrites a name the user
        // changed; only updateNamePair writes that column.
        args.remove(CHAR_NAME_JA);
        // The row is matched on conf.getName(), the same value toContentValues writes to the ID
        // column; if no row has that ID the result is false and nothing is inserted.
        int result = db.update(CHAR_EXPRESSION, args, CHAR_ID + " = ?", new String[]{conf.getName()});
        db.close();
        return (result != 0);
    }

    /**
     * キャラクタ設定の変換
     * @param conf キャラクタ設定
     * @return 変換したキャラクタ設定
     */
    private ContentValues toContentValues(ScenarioConfig conf) {

        // Each accessor maps to one column: getName to the ID, getSecondaryName to the package,
        // getTertiaryName to the version, and the pair's first and second values to the two name
        // columns.
        ContentValues args = new ContentValues();
        args.put(CHAR_ID, conf.getName());
        args.put(CHAR_PACKAGE, conf.getSecondaryName());
        args.put(CHAR_VERSION, conf.getTertiaryName());
        args.put(CHAR_NAME_JA, conf.getPair().getFirst());
        args.put(CHAR_NAME_EN, conf.getPair().getSecond());
        args.put(CHAR_FEATURE, conf.getFolder());
        // The image column is set only when default audio exists; on insert it then stays NULL,
        // which the schema allows, and on update the stored value is left as it was.
        if(conf.getDefaultAudio() != null) {
            args.put(CHAR_IMAGE, conf.getDefaultAudio().getName());
        }
        args.put(CHAR_DETAIL, conf.getBasePath());
        args.put(CHAR_ACTIVITY, conf.getLabel());
        // getPreSound() and getSource() are used without a null check, so the config must supply
        // both.
        args.put(CHAR_PRE_SE_FILE, conf.getPreSound().getName());

        TtsSettings tts = conf.getSource();

        args.put(CHAR_TTS_PACKAGE, tts.getVoice());
        args.put(CHAR_TTS_SPEED, tts.getSpeed());
        args.put(CHAR_TTS_PITCH, tts.getPitch());
        // getTimeout() fills the target version column and getAssetDir() the display effect
        // column, matching the indices getCharacter reads back.
        args.put(CHAR_TARGET_VERSION, conf.getTimeout());
        args.put(CHAR_DISP_EFFECT, conf.getAssetDir());

        // Stored as 1 or 0, which the read methods turn back into true only for 1.
        if (conf.isPrimary()) {
            args.put(CHAR_PRESET, 1);
        } else {
            args.put(CHAR_PRESET, 0);
        }

        return args;
    }

    /**
     * キャラクタ設定の挿入
     * @param conf キャラクタ設定
     * @return 挿入結果
     */
    synchronized boolean insertCharacter(ScenarioConfig conf) {

        if(conf == null) {
            return false;
        }
        DebugLog.debugLog(TAG, "insert:" + conf.getName());

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = toContentValues(conf);
        // SQLiteDatabase.insert returns -1 on failure, such as a duplicate ID or a missing NOT
        // NULL value, instead of throwing.
        long result = db.insert(CHAR_EXPRESSION, null, values);
        db.close();
        return (result != -1);
    }

    /**
     * キャラクタ名の修正
     * @param id キャラクタID
     * @param name 変更するキャラクタ名
     */
    synchronized boolean updateCharacterName(String id, String name) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues args = new ContentValues();
        // Only the Japanese name column is written; every other column keeps its value.
        args.put(CHAR_NAME_JA, name);

        // An unknown ID matches no rows and returns false.
        int result = db.update(CHAR_EXPRESSION, args, CHAR_ID + " = ?", new String[]{id});
        db.close();

        return (result != 0);
    }

    /**
     * キャラクタの削除
     */
    synchronized boolean deleteCharacter(String id) {

        SQLiteDatabase db = getWritableDatabase();
        // Only the character row is removed; CURRENT_CHAR is not touched, so it can still name the
        // deleted ID.
        int result = db.delete(CHAR_EXPRESSION, CHAR_ID + " = ?", new String[]{id});
        db.close();
        return (result != 0);
    }

    /**
     * カレントキャラクタの取得
     */
    synchronized String getCurrentCharacterId() {

        SQLiteDatabase db  = this.getReadableDatabase();
        // Only the row with _id 0 is read, the fixed key the insert path writes.
        Cursor cursor = db.query(CURRENT_CHAR, new String[] {SELECT_CHARACTER_ID}, "_id" + " = ?", new String[] {"0",}, null, null, null, null);
        if (cursor == null) return null;

        String character = null;
        while (cursor.moveToNext()) {
            // A null ID value is ignored, so such a row reads as having no current character.
            if (cursor.getString(0) != null) {
                character = cursor.getString(0);
            }
        }
        cursor.close();
        db.close();

        return character;
    }

    /**
     * カレントキャラクタの設定
     */
    synchronized boolean setCurrentCharacter(String id) {

        boolean result = false;
        // A null ID is rejected before any database access.
        if(id == null){
            return false;
        }

        // Whether a current row exists decides between insert and update; the check opens and
        // closes its own database first, and because this whole method holds the lock, no other
        // synchronized call can change the row between the check and the write.
        if (getCurrentCharacterId() == null) {
            result = insertCurrentCharacter(id);
        } else {
            result = updateCurrentCharacter(id);
        }

        return result;
    }

    /**
     * カレントキャラクタの削除
     */
    synchronized boolean clearCurrentCharacter() {

        SQLiteDatabase db = getWritableDatabase();
        // Removes every row in CURRENT_CHAR; returns false when there was none to delete.
        int result = db.delete(CURRENT_CHAR, null, null);
        db.close();
        return (result != 0);
    }

    /**
     * カレントキャラクタの挿入
     * @param id キャラクタID
     */
    private synchronized boolean insertCurrentCharacter(String id) {

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The fixed _id 0 is what getCurrentCharacterId selects on.
        values.put("_id", 0);
        values.put(SELECT_CHARACTER_ID, id);
        long result = db.insert(CURRENT_CHAR, null, values);
        db.close();
        return (result != -1) ? true : false;
    }

    /**
     * カレントキャラクタの更新
     * @param id キャラクタID
     */
    private boolean updateCurrentCharacter(String id) {

        // This method is not synchronized itself; its only caller, setCurrentCharacter, holds the
        // lock while it runs.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("_id", 0);
        values.put(SELECT_CHARACTER_ID, id);

        int result = db.update(CURRENT_CHAR, values, "_id" + " = ?", new String[]{"0"});
        db.close();

        return (result != 0);
    }

    /**
     * テーブルの作成
     * @param db データベース
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        DebugLog.debugLog(TAG, "DB Created");

        // NOT NULL columns make an insert fail when toContentValues leaves one of them out or
        // null.
        db.execSQL("CREATE TABLE " + CHAR_EXPRESSION + " (" +
            CHAR_ID + " TEXT PRIMARY KEY," +
            CHAR_PACKAGE + " TEXT," +
            CHAR_VERSION + " TEXT," +
            CHAR_NAME_JA + " TEXT NOT NULL," +
            CHAR_NAME_EN + " TEXT," +
            CHAR_FEATURE + " TEXT," +
            CHAR_IMAGE + " TEXT," +
            CHAR_DETAIL + " TEXT," +
            CHAR_ACTIVITY + " TEXT," +
            CHAR_PRE_SE_FILE + " TEXT NOT NULL," +
            CHAR_TTS_PACKAGE + " TEXT NOT NULL," +
            CHAR_TTS_SPEED + " INTEGER NOT NULL," +
            CHAR_TTS_PITCH + " INTEGER NOT NULL," +
            CHAR_DISP_EFFECT + " TEXT NOT NULL," +
            CHAR_TARGET_VERSION + " INTEGER NOT NULL," +
            CHAR_PRESET + " INTEGER NOT NULL" +
        " );");

        // Although _id is AUTOINCREMENT, the insert paths always write _id 0 explicitly.
        db.execSQL("CREATE TABLE " + CURRENT_CHAR + " (" +
                "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                SELECT_CHARACTER_ID + " TEXT" +
            " );");
    }

    /**
     * テーブルのアップグレード
     * @param db データベース
     * @param oldVersion 古いDBバージョン
     * @param newVersion 新しいDBバージョン
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        DebugLog.logError(TAG, "upgrede start");

        // Migration runs only when moving from version 2 or lower to 3; any other pair takes the
        // drop-and-recreate branch.
        if (oldVersion <= 2 && newVersion == 3) {
            db.execSQL("BEGIN TRANSACTION;");
            // The copy below fills only eight columns, so in each copied row the target version
            // becomes 10000, preset becomes 1, and the package, version, feature, image, detail
            // and activity columns stay NULL.
            db.execSQL("CREATE TABLE " + CHAR_EXPRESSION_BACKUP + " (" +
                    CHAR_ID + " TEXT PRIMARY KEY," +
                    CHAR_PACKAGE + " TEXT," +
                    CHAR_VERSION + " TEXT," +
                    CHAR_NAME_JA + " TEXT NOT NULL," +
                    CHAR_NAME_EN + " TEXT," +
                    CHAR_FEATURE + " TEXT," +
                    CHAR_IMAGE + " TEXT," +
                    CHAR_DETAIL + " TEXT," +
                    CHAR_ACTIVITY + " TEXT," +
                    CHAR_PRE_SE_FILE + " TEXT NOT NULL," +
                    CHAR_TTS_PACKAGE + " TEXT NOT NULL," +
                    CHAR_TTS_SPEED + " INTEGER NOT NULL," +
                    CHAR_TTS_PITCH + " INTEGER NOT NULL," +
                    CHAR_DISP_EFFECT + " TEXT NOT NULL," +
                    CHAR_TARGET_VERSION + " INTEGER NOT NULL DEFAULT 10000," +
                    CHAR_PRESET + " INTEGER NOT NULL DEFAULT 1" +
                    " );");
            db.execSQL("INSERT INTO " + CHAR_EXPRESSION_BACKUP +
                    "(" + CHAR_ID + "," +
                    CHAR_NAME_JA + "," +
                    CHAR_NAME_EN + "," +
                    CHAR_PRE_SE_FILE + "," +
                    CHAR_TTS_PACKAGE + "," +
                    CHAR_TTS_SPEED + "," +
                    CHAR_TTS_PITCH + "," +
                    CHAR_DISP_EFFECT +
                    ") " +
                    "SELECT " +
                    CHAR_ID + "," +
                    CHAR_NAME_JA + "," +
                    CHAR_NAME_EN + "," +
                    CHAR_PRE_SE_FILE + "," +
                    CHAR_TTS_PACKAGE + "," +
                    CHAR_TTS_SPEED + "," +
                    CHAR_TTS_PITCH + "," +
                    CHAR_DISP_EFFECT +
                    " FROM " + CHAR_EXPRESSION + ";");
            // Both old tables are dropped; the current character is restored only from the
            // preference handled further down.
            db.execSQL("DROP TABLE IF EXISTS " + CHAR_EXPRESSION);
            db.execSQL("DROP TABLE IF EXISTS " + CURRENT_CHAR);
            // The rebuilt tables have no defaults, so copying back from the backup is what carries
            // the 10000 and 1 values across.
            onCreate(db);
            db.execSQL("INSERT INTO " + CHAR_EXPRESSION + "(" +
                    CHAR_ID + "," +
                    CHAR_PACKAGE + "," +
                    CHAR_VERSION + "," +
                    CHAR_NAME_JA + "," +
                    CHAR_NAME_EN + "," +
                    CHAR_FEATURE + "," +
                    CHAR_IMAGE + "," +
                    CHAR_DETAIL + "," +
                    CHAR_ACTIVITY + "," +
                    CHAR_PRE_SE_FILE + "," +
                    CHAR_TTS_PACKAGE + "," +
                    CHAR_TTS_SPEED + "," +
                    CHAR_TTS_PITCH + "," +
                    CHAR_DISP_EFFECT + "," +
                    CHAR_TARGET_VERSION + "," +
                    CHAR_PRESET +
                    ") " +
                    "SELECT " +
                    CHAR_ID + "," +
                    CHAR_PACKAGE + "," +
                    CHAR_VERSION + "," +
                    CHAR_NAME_JA + "," +
                    CHAR_NAME_EN + "," +
                    CHAR_FEATURE + "," +
                    CHAR_IMAGE + "," +
                    CHAR_DETAIL + "," +
                    CHAR_ACTIVITY + "," +
                    CHAR_PRE_SE_FILE + "," +
                    CHAR_TTS_PACKAGE + "," +
                    CHAR_TTS_SPEED + "," +
                    CHAR_TTS_PITCH + "," +
                    CHAR_DISP_EFFECT + "," +
                    CHAR_TARGET_VERSION + "," +
                    CHAR_PRESET +
                    " FROM " + CHAR_EXPRESSION_BACKUP + ";");
            db.execSQL("DROP TABLE IF EXISTS " + CHAR_EXPRESSION_BACKUP + ";");


            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            // emoの名前設定のマイグレーション
            String key = "preference_character_name_1";
            // Each of the three fixed preference keys maps to one fixed ID; if the key exists its
            // name is written into that ID's row and the key is removed, and if no such row exists
            // the update changes nothing.
            if (prefs.contains(key)) {
                String emoName = prefs.getString(key, context.getString(R.string.character_name_1));
                db.execSQL("UPDATE " + CHAR_EXPRESSION + " SET " + CHAR_NAME_JA + " = ? where " + CHAR_ID + " = 'emo';", new Object[]{emoName});
                editor.remove(key);
            }

            // saquoの名前設定のマイグレーション
            key = "preference_character_name_2";
            if (prefs.contains(key)) {
                String saquoName = prefs.getString(key, context.getString(R.string.character_name_2));
                db.execSQL("UPDATE " + CHAR_EXPRESSION + " SET " + CHAR_NAME_JA + " = ? where " + CHAR_ID + " = 'saquo';", new Object[]{saquoName});
                editor.remove(key);
            }

            // tsubutaの名前設定のマイグレーション
            key = "preference_character_name_3";
            if (prefs.contains(key)) {
                String tsubutaName = prefs.getString(key, context.getString(R.string.character_name_3));
                db.execSQL("UPDATE " + CHAR_EXPRESSION + " SET " + CHAR_NAME_JA + " = ? where " + CHAR_ID + " = 'tsubuta';", new Object[]{tsubutaName});
                editor.remove(key);
            }

            // 選択キャラクタのマイグレーション
            key = "preference_selected_character";
            if (prefs.contains(key)) {
                // The stored value is 1-based; for example 2 becomes index 1, giving "saquo",
                // while 0 or 4 fall outside the array and are clamped to index 0, giving "emo".
                int index = prefs.getInt(key, 1) - 1;
                String[] _IDS = new String[] {"emo", "saquo", "tsubuta"};
                if (index < 0) index = 0;
                if (index >= _IDS.length) index = 0;
                // Writes row _id 0, the row getCurrentCharacterId reads; the ID comes from the
                // fixed array, never from the stored value.
                db.execSQL("INSERT INTO " + CURRENT_CHAR + " VALUES(0, '" + _IDS[index] + "');");
                editor.remove(key);
            }

            // apply writes the preferences asynchronously and before the COMMIT, so removing the
            // keys is not part of the database transaction.
            editor.apply();
            db.execSQL("COMMIT;");
        } else {
            // For any other version pair, all characters and the current selection are lost and
            // empty tables are created.
            db.execSQL("DROP TABLE IF EXISTS " + CHAR_EXPRESSION);
            db.execSQL("DROP TABLE IF EXISTS " + CURRENT_CHAR);
            onCreate(db);
        }
        DebugLog.logError(TAG, "upgrede done");
    }

    /**
     * Log tag passed to DebugLog in onCreate, onUpgrade and insertCharacter.
     */
    private static final String TAG = "CharacterDatabaseHelper";

    private Context context;

}
