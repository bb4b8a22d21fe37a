/*
 * Wraps one SharedPreferences entry as a serializable key, value and type tag, so that values of
 * different types can be backed up and restored the same way. The constructor picks the tag from
 * the value's runtime class. restoreToDB writes the value back into the default SharedPreferences
 * with the matching put method, except for keys it skips or overrides. Collecting and counting the
 * entries to back up is delegated to PreferenceStore.
 */
package jp.co.welrirel.android.emopar.backup;

import app.appliance2.ApplianceUtility;
import app.device.HealthSupportSettings;
import app.settings.PreferenceStore;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.List;
import java.util.Set;

/**
 * バックアップ用SharedPreferences値エミュレータクラス
 * 様々な型の値を統一的に扱うために使用します。
 */
public class PreferenceVirtualDBRecord implements Restorable {
    /**
     * Java serialization stream identifier. Changing it makes previously written records of this
     * class fail to deserialize.
     */
    private static final long serialVersionUID = -437647732854012037L;
    private String mKey;
    private Object mValue;
    /**
     * Null when the value type is unsupported, in which case restoreToDB does nothing.
     */
    private PrefType mType;

    private enum PrefType {
        BOOLEAN, FLOAT, INT, LONG, STRING, STRINGSET
    }

    public PreferenceVirtualDBRecord(String key, Object value) {
        mKey = key;
        mValue = value;
        if (value instanceof Boolean) {
            mType = PrefType.BOOLEAN;
        } else if (value instanceof Float) {
            mType = PrefType.FLOAT;
        } else if (value instanceof Integer) {
            mType = PrefType.INT;
        } else if (value instanceof Long) {
            mType = PrefType.LONG;
        } else if (value instanceof String) {
            mType = PrefType.STRING;
        } else if (value instanceof Set) {
            mType = PrefType.STRINGSET;
        } else {
            /* 型が対応していないのでキーを無効化 */
            mKey = null;
            mValue = null;
            mType = null;
        }
    }

    /**
     * バックアップすべき SharedPreferences のレコード数を返します。
     * @param context コンテキスト
     * @return レコード数
     */
    public static int getRecordCount(Context context) {
        return PreferenceStore.countUserPrefs(context);
    }

    /**
     * バックアップすべき SharedPreferences の全レコードを取得します。
     * @param context コンテキスト
     * @return バックアップレコードのリスト
     */
    public static List<PreferenceVirtualDBRecord> getRecords(Context context) {
        return PreferenceStore.collectBackupRecords(context);
    }

    /*
     * (非 Javadoc)
     * @see Restorable#restoreToDB(android.content.Context)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void restoreToDB(Context context) {
        // Records built from unsupported types have all three fields null and are dropped here.
        if (mType == null || mKey == null || mValue == null) {
            return;
        }

        // 以下のキーは復元しない
        if ("preference_pending_restore".equals(mKey)) {
            return;
        }

        if (HealthSupportSettings.isHealthSupportPreferenceKey(mKey)) {
            return;
        }

        if (ApplianceUtility.isLinkedPreferenceKey(mKey)) {
            return;
        }

        if ("pref_key_beforestate_cocorobackup".equals(mKey)) {
            return;
        }

        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Handles the two proactive interaction keys. With no link token, the setting is forced to
        // false whatever was backed up. If the value is already true on the device, it is kept.
        // Only otherwise does the backed-up value reach the switch below.
        if (context.getString(R.string.settings_key_proactive_interaction).equals(mKey)
            || context.getString(R.string.settings_key_proactive_interaction_conversation).equals(mKey)) {
            // 連携トークンがない場合は、falseで復元する
            if (CocoroPrefs.getLinkToken(context) == null) {
                ed.putBoolean(mKey, false).apply();
                return;
            }
            // 既に有効になっている場合は上書きしない
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(mKey, false)) {
                return;
            }
        }

        // Each case casts mValue to the type the constructor recorded in mType, so the cast
        // matches the tag.
        switch (mType) {
        case BOOLEAN:
            ed.putBoolean(mKey, (Boolean) mValue);
            break;
        case FLOAT:
            ed.putFloat(mKey, (Float) mValue);
            break;
        case INT:
            ed.putInt(mKey, (Integer) mValue);
            break;
        case LONG:
            ed.putLong(mKey, (Long) mValue);
            break;
        case STRING:
            ed.putString(mKey, (String) mValue);
            break;
        case STRINGSET:
            ed.putStringSet(mKey, (Set<String>) mValue);
            break;
        default:
            break;
        }
        // apply writes asynchronously: the new value is visible in memory at once but may not be
        // on disk when this method returns.
        ed.apply();
    }
}
