/*
 * Keeps login credentials and backup scheduling values in one private SharedPreferences file. The
 * link token is the exception: it lives in CocoroMembersDao and is moved there from an old
 * preference key. Each path that reads that old key calls CocoroMembersDao.markUpdated afterwards,
 * and checks isUpdated first. Many setters, and any change to the link token, end in refreshState,
 * which hands the state to BlockstoreCredentialBackup.backup. ensureCroudKey and triggerBackupSync
 * go the other way through BlockstoreCredentialBackup.restore. When a key is absent, getters
 * return -1, null, false, or true for the need-check flag.
 */
package jp.co.welrirel.android.emopar.preference.cocoroid;

import app.db.CocoroMembersDao;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

/**
 * CocoroID認証情報の永続化アクセス。
 */
public abstract class CocoroPrefs {
    /**
     * Every key below is stored in this one file, opened in MODE_PRIVATE.
     */
    private static final String PREF_FILENAME = "jp.co.welrirel.android.emopar.preference.cocoroid";
    private static final String KEY_FCMTOKEN = "pref_key_fcmtoken";
    /**
     * Old location of the link token; it is read only to move the value into CocoroMembersDao or
     * to clear it.
     */
    private static final String KEY_LINKTOKEN = "pref_key_linktoken";
    private static final String KEY_CROUDKEY = "pref_key_croudkey";
    private static final String KEY_MSID = "pref_key_msid";
    private static final String KEY_COCORONAME = "pref_key_cocoroname";
    private static final String KEY_BACKUPTIME = "pref_key_backuptime";
    private static final String KEY_BACKUPINTERVAL = "pref_key_backupinterval";
    /**
     * Holds the long passed to setNameGetTime.
     */
    private static final String KEY_HAS_NAME_DATE = "pref_key_namegettime";
    private static final String KEY_BACKUP_TRIGGER_TIME = "pref_key_backup_triggertime";
    private static final String KEY_UPDATETOKEN_INTERVAL = "pref_key_updatetokeninterval";
    private static final String KEY_UPDATETOKEN_TRIGGER_TIME = "pref_key_updatetoken_triggertime";
    private static final String KEY_ERROR_LOGOUT = "pref_key_error_logout_flg";
    private static final String KEY_NEED_CHECK = "pref_key_need_check_flg";

    /**
     * A path inside the app's internal files directory; writeRestoreFile writes its output there.
     */
    public static String getLinkTokenFileName(Context context) {
        return context.getFilesDir() + "/cocoro_restore.ebk";
    }

    // 次にバックアップが必要な時刻
    public static void setBackupTriggerTime(Context context, long time) {
        context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE).edit().putLong(KEY_BACKUP_TRIGGER_TIME, time).apply();
    }

    public static long getBackupTriggerTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);
        return preferences.getLong(KEY_BACKUP_TRIGGER_TIME, -1);
    }

    /**
     * Package-private; after storing the value, refreshState pushes the change to
     * BlockstoreCredentialBackup.
     */
    static void setUpdateTokenTriggerTime(Context context, long time) {
        context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE).edit().putLong(KEY_UPDATETOKEN_TRIGGER_TIME, time).apply();

        refreshState(context);
    }

    public static long getUpdateTokenTriggerTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);
        return preferences.getLong(KEY_UPDATETOKEN_TRIGGER_TIME, -1);
    }

    // backup関連情報
    static void setBackupInterval(Context context, int interval) {
        context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE).edit().putInt(KEY_BACKUPINTERVAL, interval).apply();
    }

    public static int getBackupInterval(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);
        return preferences.getInt(KEY_BACKUPINTERVAL, -1);
    }

    /**
     * A null or empty date stores null, which SharedPreferences treats as removing the key, so
     * getBackupTime then returns -1.
     */
    static void setBackupTime(Context context, String date) {
        if (TextUtils.isEmpty(date)) {
            context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).edit().
                    putString(KEY_BACKUPTIME, null).
                    apply();
        } else {
            context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).edit().
                    putString(KEY_BACKUPTIME, date).
                    apply();
        }
    }

    /**
     * Parses the stored string into epoch milliseconds; returns -1 when nothing is stored or when
     * parsing fails.
     */
    public static long getBackupTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);

        String dateString = preferences.getString(KEY_BACKUPTIME, null);
        if (dateString != null) {
            // No locale or time zone is given, so the device defaults apply, and parse ignores any
            // text after a matching prefix.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = format.parse(dateString);
                return date.getTime();
            } catch (ParseException e) {
                // A parse failure is only logged, and the method falls through to -1.
                e.printStackTrace();
            }
        }

        return -1;
    }

    static void setUpdateTokenInterval(Context context, int interval) {
        context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE).edit().
                putInt(KEY_UPDATETOKEN_INTERVAL, interval).
                apply();
        refreshState(context);
    }

    public static int getUpdateTokenInterval(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);
        return preferences.getInt(KEY_UPDATETOKEN_INTERVAL, -1);
    }

    static void setNameGetTime(Context context, long value) {
        context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE).edit().putLong(KEY_HAS_NAME_DATE, value).apply();
        refreshState(context);
    }

    public static long getNameGetTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);
        return preferences.getLong(KEY_HAS_NAME_DATE, -1);
    }

    // CocoroID関連情報
    static void setCocoroName(Context context, String cocoroName) {
        context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE).edit().putString(KEY_COCORONAME, cocoroName).apply();
        refreshState(context);
    }

    /**
     * Unlike most setters here, this does not call refreshState.
     */
    static void setErrorLogout(Context context, boolean errorLogout) {
        context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).edit().
                putBoolean(KEY_ERROR_LOGOUT, errorLogout).
                apply();
    }

    public static boolean isErrorLogout(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);

        return preferences.getBoolean(KEY_ERROR_LOGOUT, false);
    }

    public static void setNeedCheckFlg(Context context, boolean needCheck) {
        context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).edit().
                putBoolean(KEY_NEED_CHECK, needCheck).apply();
    }

    public static boolean isNeedCheckFlg(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);

        // Defaults to true, so a check is reported as needed until setNeedCheckFlg(false) is
        // stored.
        return preferences.getBoolean(KEY_NEED_CHECK, true);
    }

    // リストア時にファイルに復帰する
    static void writeRestoreFile(Context context, String data) {
        // data is Base64 without line wrapping of gzip-compressed bytes; the decompressed bytes
        // overwrite the file at getLinkTokenFileName. I/O errors are logged and not thrown to the
        // caller.
        String filename = getLinkTokenFileName(context);

        try (FileOutputStream fos = new FileOutputStream(filename)) {
            byte[] bytes = Base64.decode(data , Base64.NO_WRAP);
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            GZIPInputStream gis = new GZIPInputStream(bais);
            try {
                byte[] buf = new byte[1024];
                int count;

                // read returns -1 at end of stream; each pass copies up to 1024 bytes.
                while ((count = gis.read(buf)) > 0) {
                    fos.write(buf, 0, count);
                }

                fos.flush();
                fos.close();
            } finally {
                gis.close();
            }
            bais.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String getFcmToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);
        return preferences.getString(KEY_FCMTOKEN, null);
    }

    static void setFcmToken(Context context, String token) {
        context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE).edit().putString(KEY_FCMTOKEN, token).apply();
    }

    /**
     * Reads the DAO first. Only when it is empty and isUpdated is false does it fall back to the
     * old key. A value found there is copied into the DAO and removed from the old key, and
     * markUpdated is called whether or not a value was found. The old-key value is what gets
     * returned in that case.
     */
    public static String getLinkToken(Context context) {
        String token = CocoroMembersDao.getLinkToken(context);
        if (TextUtils.isEmpty(token) && !CocoroMembersDao.isUpdated(context)) {
            // 旧保存先に残っていれば移し替える
            token = readLinkToken(context);
            if (!TextUtils.isEmpty(token)) {
                CocoroMembersDao.setLinkToken(context, token);
                clearLinkToken(context);
            }

            CocoroMembersDao.markUpdated(context);
        }

        return token;
    }

    /**
     * A null or empty token deletes the DAO entry instead of storing it.
     */
    static void setLinkToken(Context context, String token) {
        if (!TextUtils.isEmpty(token)) {
            CocoroMembersDao.setLinkToken(context, token);
        } else {
            CocoroMembersDao.deleteLinkToken(context);
        }

        // Before the move has been marked, any value still under the old key is removed and
        // markUpdated is called, the same step that ends the fallback in getLinkToken and
        // hasLinkToken.
        if(!CocoroMembersDao.isUpdated(context)) {
            if(!TextUtils.isEmpty(readLinkToken(context))) {
                clearLinkToken(context);
            }

            CocoroMembersDao.markUpdated(context);
        }

        refreshState(context);
    }

    /**
     * Null when no cloud key is stored; ensureCroudKey relies on this and calls restore on null or
     * empty.
     */
    public static String getCroudKey(Context context) {
        return context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE)
                .getString(KEY_CROUDKEY, null);
    }

    static void setCroudKey(Context context, String key) {
        context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE).edit().putString(KEY_CROUDKEY, key).apply();

        refreshState(context);
    }

    public static String getMsid(Context context) {
        return context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE)
                .getString(KEY_MSID, null);
    }

    static void setMsid(Context context, String msid) {
        context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE).edit().putString(KEY_MSID, msid).apply();
    }

    public static String getCocoroName(Context context) {
        return context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE)
                .getString(KEY_COCORONAME, null);
    }

    /**
     * State changes that should reach the credential backup go through here.
     */
    public static void refreshState(Context context) {
        BlockstoreCredentialBackup.backup(context);
    }

    public static void clearAll(Context context) {
        //フラグとクラウドキー以外をクリア
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).edit();

        // If the move is not marked yet, the old key is removed and the move marked; otherwise the
        // DAO entry is deleted.
        if(!CocoroMembersDao.isUpdated(context)) {
            editor.remove(KEY_LINKTOKEN);
            CocoroMembersDao.markUpdated(context);
        } else {
            CocoroMembersDao.deleteLinkToken(context);
        }

        editor.remove(KEY_FCMTOKEN);
        editor.remove(KEY_MSID);
        editor.remove(KEY_COCORONAME);
        editor.remove(KEY_BACKUPTIME);
        editor.remove(KEY_BACKUPINTERVAL);
        editor.remove(KEY_UPDATETOKEN_INTERVAL);
        editor.remove(KEY_UPDATETOKEN_TRIGGER_TIME);
        editor.remove(KEY_BACKUP_TRIGGER_TIME);
        editor.remove(KEY_HAS_NAME_DATE);

        // All removals are committed in one apply, followed by a single refreshState.
        editor.apply();

        refreshState(context);
    }

    /**
     * Tests the DAO value with != null, so an empty string counts as present, unlike the isEmpty
     * check in getLinkToken. It runs the same move from the old key and calls refreshState only
     * when a token was actually moved.
     */
    public static boolean hasLinkToken(Context context) {
        String save = CocoroMembersDao.getLinkToken(context);
        boolean ret = (save != null);
        if (!ret && !CocoroMembersDao.isUpdated(context)) {
            save = readLinkToken(context);
            if (!TextUtils.isEmpty(save)) {
                CocoroMembersDao.setLinkToken(context, save);
                clearLinkToken(context);
                refreshState(context);
                ret = true;
            }

            CocoroMembersDao.markUpdated(context);
        }

        return ret;
    }

    /**
     * Calls restore with true; ensureCroudKey calls it with false, and only when no cloud key is
     * stored.
     */
    public static void triggerBackupSync(Context context) {
        BlockstoreCredentialBackup.restore(context, true);
    }

    public static void ensureCroudKey(Context context) {
        if (TextUtils.isEmpty(getCroudKey(context))) {
            BlockstoreCredentialBackup.restore(context, false);
        }
    }

    /**
     * Removes only the old-key token, then refreshes the backup state.
     */
    private static void clearLinkToken(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).edit();
        editor.remove(KEY_LINKTOKEN);
        editor.apply();
        refreshState(context);
    }

    /**
     * Raw read of the old key, null when it is absent.
     */
    private static String readLinkToken(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREF_FILENAME,
                Context.MODE_PRIVATE);
        return preferences.getString(KEY_LINKTOKEN, null);
    }
}
