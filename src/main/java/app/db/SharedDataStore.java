/*
 * Stores typed key-value settings in one provider table at SharedData.URI, where each row has a
 * KEY and a value in VALUE_INTEGER, VALUE_TEXT or VALUE_REAL. Each put method first deletes
 * existing rows for the key and then inserts one row, so a later write replaces an earlier value
 * of any type. Booleans are stored as the integers 1 and 0 and read back as true only for 1. The
 * typed getters return the caller's default when the key is null or empty, no row exists, or the
 * needed column is null.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

import jp.co.welrirel.android.environment.db.contact.SharedData;

public abstract class SharedDataStore {
    // SharedDataテーブルのKEYが存在するかをチェックする
    public static boolean containsKey(Context context, String key) {
        // Any row with this key counts as present, even one whose value columns are all null.
        Cursor cursor = context.getContentResolver().query(
                SharedData.URI,
                null,
                "KEY = ?",
                new String[]{key},
                null);

        if (cursor == null) {
            return false;
        }

        boolean result = cursor.getCount() > 0;
        cursor.close();

        return result;
    }

    // SharedDataテーブルから指定したKEYのデータを削除する
    public static void removeKey(Context context, String key) {
        // Deletes every row with this key, so duplicate rows are cleared as well.
        context.getContentResolver().delete(
                SharedData.URI,
                "KEY = ?",
                new String[]{key});
    }

    // SharedDataテーブルから全てのデータ取得を取得
    public static HashMap getAll(Context context) {
        HashMap result = new HashMap();

        Cursor cursor = context.getContentResolver().query(
                SharedData.URI,
                null,
                null,
                null,
                null);

        if (cursor == null) {
            return result;
        }

        while (cursor.moveToNext()) {
            String key = cursor.getString(cursor.getColumnIndex("KEY"));

            // Columns are checked in the order integer, text, real, so the first non-null one
            // decides the value's type. Rows with all three null are left out, and a repeated key
            // keeps the value from the later row.
            if (!cursor.isNull(cursor.getColumnIndex("VALUE_INTEGER"))) {
                // Values are boxed as Long, String or Double, which callers must cast out of the
                // raw map.
                result.put(key, cursor.getLong(cursor.getColumnIndex("VALUE_INTEGER")));
            } else if (!cursor.isNull(cursor.getColumnIndex("VALUE_TEXT"))) {
                result.put(key, cursor.getString(cursor.getColumnIndex("VALUE_TEXT")));
            } else if (!cursor.isNull(cursor.getColumnIndex("VALUE_REAL"))) {
                result.put(key, cursor.getDouble(cursor.getColumnIndex("VALUE_REAL")));
            }
        }
        cursor.close();

        return result;
    }

    // SharedDataテーブルから特定フィールドのBooleanのデータ取得を取得
    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // Null or empty keys skip the query entirely and return the default.
        if (key == null || key.equals("")) {
            return defValue;
        }

        Cursor cursor = context.getContentResolver().query(
                SharedData.URI,
                null,
                "KEY = ?",
                new String[]{key},
                null);

        if (cursor == null) {
            return defValue;
        }

        // Only the first matching row is read.
        if (cursor.moveToFirst()
                && !cursor.isNull(
                cursor.getColumnIndex("VALUE_INTEGER"))) {
            long value =
                    cursor.getLong(cursor.getColumnIndex("VALUE_INTEGER"));
            // Only 1 maps to true; 0 or any other integer, such as 2, gives false.
            defValue = (value == 1) ? true : false;
        }
        cursor.close();
        return defValue;
    }

    // SharedDataテーブルから特定フィールドのLongのデータ取得を取得
    public static long getLong(Context context, String key, long defValue) {
        if (key == null || key.equals("")) {
            return defValue;
        }

        Cursor cursor = context.getContentResolver().query(
                SharedData.URI,
                null,
                "KEY = ?",
                new String[]{key},
                null);
        if (cursor == null) {
            return defValue;
        }
        if (cursor.moveToFirst()
                && !cursor.isNull(
                cursor.getColumnIndex("VALUE_INTEGER"))) {
            // A key stored only as text or real yields the default here.
            defValue = cursor.getLong(cursor.getColumnIndex("VALUE_INTEGER"));
        }
        cursor.close();

        return defValue;
    }

    // SharedDataテーブルから特定フィールドのStringのデータ取得を取得
    public static String getString(Context context, String key, String defValue) {
        if (key == null || key.equals("")) {
            return defValue;
        }

        Cursor cursor = context.getContentResolver().query(
                SharedData.URI,
                null,
                "KEY = ?",
                new String[]{key},
                null);
        if (cursor == null) {
            return defValue;
        }
        if (cursor.moveToFirst()
                && !cursor.isNull(
                cursor.getColumnIndex("VALUE_TEXT"))) {
            // A key stored only as an integer or real yields the default here.
            defValue = cursor.getString(cursor.getColumnIndex("VALUE_TEXT"));
        }
        cursor.close();

        return defValue;
    }

    // SharedDataテーブルからBoolean型のデータを登録する
    public static void putBoolean(Context context, String key, boolean value) {
        // SharedDataテーブルから指定したKEYのデータを削除する
        removeKey(context, key);

        // 値を設定する
        ContentValues contentValues = new ContentValues();
        contentValues.put("KEY", key);

        // True is stored as 1 and false as 0, the values that getBoolean reads back.
        if (value) {
            contentValues.put("VALUE_INTEGER", 1L);
        } else {
            contentValues.put("VALUE_INTEGER", 0L);
        }

        context.getContentResolver().insert(
                SharedData.URI,
                contentValues);
    }

    // SharedDataテーブルからLong型のデータを登録する
    public static void putLong(Context context, String key, long value) {
        // SharedDataテーブルから指定したKEYのデータを削除する
        removeKey(context, key);

        // 値を設定する
        ContentValues contentValues = new ContentValues();
        contentValues.put("KEY", key);

        // This uses the same integer column as booleans, so getBoolean on this key is true only
        // when the long is 1.
        contentValues.put("VALUE_INTEGER", value);

        context.getContentResolver().insert(
                SharedData.URI,
                contentValues);
    }

    // SharedDataテーブルからString型のデータを登録する
    public static void putString(Context context, String key, String value) {
        // SharedDataテーブルから指定したKEYのデータを削除する
        removeKey(context, key);

        // 値を設定する
        ContentValues contentValues = new ContentValues();
        contentValues.put("KEY", key);

        // The text goes into VALUE_TEXT and the other value columns are left unset, so getLong on
        // this key returns its default.
        contentValues.put("VALUE_TEXT", value);

        context.getContentResolver().insert(
                SharedData.URI,
                contentValues);
    }
}
