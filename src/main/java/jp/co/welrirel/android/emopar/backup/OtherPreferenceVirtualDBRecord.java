/*
 * Backs up and restores the entries of the SharedPreferences files named in TARGET_PREFS, each
 * entry becoming one record of file name, key, value and value type. getRecordCount and getRecords
 * walk the same files, so for unchanged files the count equals the list size. The constructor
 * picks the type from the value's runtime class and blanks every field for any other class.
 * restoreToDB skips such records and otherwise writes the value with the put method matching its
 * type.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * エモパーのその他の設定を保存するためのクラス。
 */
public class OtherPreferenceVirtualDBRecord implements Restorable {

    /**
     * Serialization stamp; keep it fixed so stored records still deserialize.
     */
    private static final long serialVersionUID = 2094711875739423569L;

    /**
     * エモパーのその他の設定データベースに設定が保存されているSharedPreferenceのリスト。
     */
    static final String[] TARGET_PREFS = new String[] {
            "health_preferences", // NON-NLS
    };

    /** SharedPreferenceファイル名 */
    String mPrefName;

    /** SharedPreferenceに格納されているエントリのキー */
    String mKey;

    /** SharedPreferenceに格納されているエントリの値 */
    Object mValue;

    /** エントリの値の型 */
    PreferenceValueType mType;

    /**
     * コンストラクタ
     * @param prefName SharedPreferenceファイル名
     * @param key SharedPreferenceに格納されているエントリのキー
     * @param value SharedPreferenceに格納されているエントリの値
     */
    public OtherPreferenceVirtualDBRecord(final String prefName, final String key, final Object value) {

        // Fields are set first and cleared again below when the value's class is not supported.
        mPrefName = prefName;
        mKey = key;
        mValue = value;

        // Checked against the value classes SharedPreferences.getAll returns. A Set is accepted
        // without checking its elements, and restoreToDB then treats it as Set<String>.
        if (value instanceof Boolean) {
            mType = PreferenceValueType.BOOLEAN;
        } else if (value instanceof Float) {
            mType = PreferenceValueType.FLOAT;
        } else if (value instanceof Integer) {
            mType = PreferenceValueType.INT;
        } else if (value instanceof Long) {
            mType = PreferenceValueType.LONG;
        } else if (value instanceof String) {
            mType = PreferenceValueType.STRING;
        } else if (value instanceof Set) {
            mType = PreferenceValueType.STRINGSET;
        } else {
            // 未対応の型の場合は無効なレコードとする。
            mPrefName = null;
            mKey = null;
            mValue = null;
            mType = null;
        }
    }

    /**
     * エモパーのその他の設定データベースの設定項目数を取得する。
     *
     * @param context コンテキスト
     * @return エモパーのその他の設定データベースの設定項目数
     */
    public static int getRecordCount(final Context context) {
        int count = 0;
        // 既定のSharedPreferenceに対してループ
        for (String pref : TARGET_PREFS) {
            // 指定のファイル名でSharedPreferenceを取得する。
            SharedPreferences sharedPref = context.
                    getSharedPreferences(pref, Context.MODE_PRIVATE);

            // 設定項目数を加算する。
            Map<String, ?> all = sharedPref.getAll();
            // getAll gives every entry of the file, so the count covers all keys, including ones
            // the constructor would blank.
            count += all.size();

        }
        return count;
    }

    /**
     * エモパーのその他の設定データベースの設定項目内容を取得する。
     *
     * @param context コンテキスト
     * @return エモパーのその他の設定データベースの設定項目内容
     */
    public static List<OtherPreferenceVirtualDBRecord> getRecords(final Context context) {

        List<OtherPreferenceVirtualDBRecord> recordList = new ArrayList<OtherPreferenceVirtualDBRecord>();

        // 既定のSharedPreferenceに対してループ
        for (String pref : TARGET_PREFS) {

            // 指定のファイル名でSharedPreferenceを取得する。
            SharedPreferences sharedPref = context.
                    getSharedPreferences(pref, Context.MODE_PRIVATE);

            // 設定項目のキーと値のMapを取得する。
            Map<String, ?> all = sharedPref.getAll();

            // 設定項目の内容のリストを作成する。
            for (Entry<String, ?> entry : all.entrySet()) {
                String entryKey = entry.getKey();
                // Reads the value again by key from the same map, which yields the entry's own
                // value.
                Object entryValue = all.get(entryKey);
                // An unsupported value still adds a record, only with all fields null.
                recordList.add(new OtherPreferenceVirtualDBRecord(
                        pref, entryKey, entryValue));
            }
        }

        return recordList;
    }

    /**
     * エモパーのその他の設定をデータベースに保存する。
     *
     * @param context コンテキスト
     */
    @Override
    public void restoreToDB(final Context context) {

        // Blanked records, and any with a null field, restore nothing.
        if (mPrefName == null || mType == null || mKey == null || mValue == null) {
            return;
        }
        // 指定のファイル名でSharedPreferenceを取得する。
        SharedPreferences sharedPref = context.
                getSharedPreferences(mPrefName, Context.MODE_PRIVATE);

        // SharedPreferenceを編集するためのエディタオブジェクトを作成する。
        Editor editor = sharedPref.edit();

        // 各要素の型に応じて適切なAPIを利用して設定値を保存する。
        switch (mType) {
        // Each cast undoes the matching instanceof check in the constructor. Keys not in this
        // record are left untouched in the file, and apply below writes the edit asynchronously.
        case BOOLEAN:
            editor.putBoolean(mKey, (Boolean) mValue);
            break;
        case FLOAT:
            editor.putFloat(mKey, (Float) mValue);
            break;
        case INT:
            editor.putInt(mKey, (Integer) mValue);
            break;
        case LONG:
            editor.putLong(mKey, (Long) mValue);
            break;
        case STRING:
            editor.putString(mKey, (String) mValue);
            break;
        case STRINGSET:
            editor.putStringSet(mKey, (Set<String>) mValue);
            break;
        default:
            // Do nothing.
            break;
        }

        // 保存。
        editor.apply();
    }

}
