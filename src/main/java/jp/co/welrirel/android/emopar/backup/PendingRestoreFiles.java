/*
 * Manages two temporary directories under the app data directory that hold restore data.
 * writeBackupFiles replaces backuptemp/ with a new set of named byte files. restoreFromBackup
 * later lists those files in name order, passes them to BackupHelper.restoreFromFiles, and removes
 * the directory only when that call returns 1. restoreCharacterSettings reads each file in
 * charactertemp/ as one serialized Restorable, applies it, and deletes the file. Both restore
 * paths leave files in place when they fail, so a later call can try them again.
 */
package jp.co.welrirel.android.emopar.backup;

import android.content.Context;

import app.util.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * リストアペンディング用ファイル群の管理クラス
 * restore専用データディレクトリの確保/削除機能等を含みます
 * 
 */
public abstract class PendingRestoreFiles {
    
    /**
     * Compares canonical paths, so ".", ".." and symlinks are resolved before the check. The
     * separator appended to the directory stops a sibling such as backuptemp2/x from counting as
     * inside backuptemp, and the directory itself does not count as inside. Canonicalization can
     * throw IOException.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }
    
    /**
     * Deletes children depth-first before the directory itself, because File.delete only removes
     * empty directories. A path that does not exist returns true. Because success is combined with
     * &&, the first child that fails stops deletion of its later siblings and of the directory,
     * and false is returned. A path that is neither a file nor a directory returns false.
     */
    private static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        
        if (file.isFile()) {
            return file.delete();
        } else if (file.isDirectory()){
            File[] children = file.listFiles();
            boolean success = true;
            for (File child : children) {
                success = success && deleteRecursively(child);
            }
            if (success) {
                return file.delete();
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * アプリ復元データを一時格納しているフォルダ内にあるファイル一覧を取得します
     * 
     * @param context コンテキスト
     * @return 一時フォルダ内にあるファイルオブジェクト一覧、または null
     */
    public static File[] listBackupFiles(Context context) {
        File tmpBackupDir = new File(getBackupTempPath(context));
        // Returns null, never an empty array, when the directory is missing, cannot be listed, or
        // has no entries.
        if (!tmpBackupDir.exists()) {
            return null;
        }

        File[] files = tmpBackupDir.listFiles();
        if (files == null) {
            return null;
        }
        if (files.length <= 0) {
            return null;
        }
        
        // sort list ascending order
        Arrays.sort(files);
        
        // File ordering compares pathnames, and all entries share one directory, so the order is
        // by file name; for example, 01.dat comes before 02.dat.
        return files;
    }
    
    /**
     * キャラクター設定データの一時保存先パスを取得します
     * 
     * @param context コンテキスト
     * @return キャラクター設定データの一時保存先パス（ファイル区切り文字付き）
     */
    private static String getCharacterTempPath(Context context) {
        String base = context.getApplicationInfo().dataDir;
        return base + "/charactertemp/";
    }
    
    /**
     * アプリデータの一時保存先パスを取得します
     * 
     * @param context コンテキスト
     * @return アプリデータの一時保存先パス（ファイル区切り文字付き）
     */
    private static String getBackupTempPath(Context context) {
        String base = context.getApplicationInfo().dataDir;
        // writeBackupFiles appends map keys directly to this string, so the trailing slash is
        // required.
        return base + "/backuptemp/";
    }
    
    /**
     * キャラクター設定データ一時保存ディレクトリが存在しない場合に削除処理を呼び出します
     * @param context コンテキスト
     */
    public static void ensureCharacterTempDir(Context context) {
        File charaTmpDir = new File(getCharacterTempPath(context));
        if (!charaTmpDir.exists()) {
            deleteRecursively(charaTmpDir);
        }
    }
    
    /**
     * キャラクター設定データの一時ファイルから復帰を行います
     * @param context コンテキスト
     * @return 一時ファイルが存在し復帰処理を行った場合 true
     */
    public static boolean restoreCharacterSettings(Context context) {
        // Returns false only when the directory is missing or empty. Once files exist it returns
        // true, even if every file fails to restore.
        File tmpCharaDir = new File(getCharacterTempPath(context));
        if (!tmpCharaDir.exists()) {
            return false;
        }
        File[] files = tmpCharaDir.listFiles();
        if (files == null || files.length <= 0) {
            return false;
        }
        
        for (File file : files) {
            DebugLog.debugLog("RestorePendigAgent", "restoreCharacterSetting:" + file.getName());
            FileInputStream in = null;
            ObjectInputStream objIn = null;
            try {
                in = new FileInputStream(file);
                objIn = new ObjectInputStream(in);
                // Each file must hold exactly one serialized Restorable. Any other object fails
                // the cast with ClassCastException, which the catch below handles like a read
                // error.
                Restorable restoreTarget = (Restorable) objIn.readObject();
                // reflect to db or settings file
                restoreTarget.restoreToDB(context);
                in.close();
                objIn.close();
            } catch (Exception ex) {
                DebugLog.debugLog("RestorePendigAgent", "restoreCharacterSetting can't restore:" + file.getName() + " " + ex);
                // The finally block still runs before continue. The failed file is not deleted, so
                // the next call tries it again.
                continue;
            } finally {
                try {
                    // Closing the ObjectInputStream also closes the FileInputStream it wraps, so
                    // the inner stream is closed directly only when the outer one was never
                    // created.
                    if (objIn != null) {
                        objIn.close();
                    } else if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
            // delete file
            boolean res = file.delete();
            // A file that cannot be deleted after a successful restore stays in the directory and
            // is applied again by the next call.
            if (!res) {
                DebugLog.debugLog("RestorePendigAgent", "failed delete file:" + file.getName());
            }
        }
        
        return true;
    }
    
    /**
     * ファイルリストをもとにGoogleバックアップデータの復帰を行います。
     * @param context コンテキスト
     * @param listener 進捗リスナー
     * @return リストア結果 : 1 = success, otherwise failed
     */
    public static int restoreFromBackup(Context context,
            ProgressListener listener) {
        
        // Returns -10 when there are no files, without calling BackupHelper.
        File[] files = listBackupFiles(context);
        if (files == null) {
            return -10;
        }
        if (files.length <= 0) {
            return -10;
        }

        DebugLog.debugLog("RestorePendigAgent", "restore start");
        // The files arrive sorted by name from listBackupFiles; the other arguments are passed
        // through unchanged.
        int res = BackupHelper.restoreFromFiles(context, "key_sharpaquos02", files, false,
                listener, "startup", "google_backup");

        // remove temp files
        File tmpBackup = new File(getBackupTempPath(context));
        // The temp directory is removed only when the result is 1. Any other result keeps the
        // files, so the restore can be run again.
        if (res == 1) {
            deleteRecursively(tmpBackup);
            DebugLog.debugLog("RestorePendigAgent", "restore finish");
        } else {
            DebugLog.debugLog("RestorePendigAgent", "restore error:" + res);
        }
        
        return res;
    }
    
    /**
     * バックアップデータをファイルに変換し、一時ファイルのパスに格納します
     * 全ファイルの保存に成功すれば true 、失敗すれば false が返ります
     * 引数で与えるMapデータはファイル名をキーに持ち、
     * byte配列のファイルデータを値に持つファイル名とファイルデータのセットです。
     * 同名ファイルは上書きされます。
     * 
     * @param context コンテキスト
     * @param filedata 保存ファイルデータのペアを含むMap
     * @return 保存結果 true=保存成功 false=保存失敗
     */
    static boolean writeBackupFiles(Context context, HashMap filedata) {
        // Keys must be String file names and values must be byte[]. Other types fail the casts
        // below with ClassCastException, which the IOException handler does not catch. The
        // directory is cleared first, so afterwards it holds only this call's files.
        String backupDirPath = getBackupTempPath(context);
        File backupDir = new File(backupDirPath);
        // 存在したら一度削除しておく
        deleteRecursively(backupDir);
        
        // フォルダがない場合は作成
        if (!backupDir.mkdirs()) {
            // 作成に失敗した場合はエラー
            return false;
        }
        
        try {
            Iterator it = filedata.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String filePath = backupDirPath + (String) entry.getKey();
                byte[] content = (byte[]) entry.getValue();
                File out = new File(filePath);
                // Rejects names that resolve outside backuptemp, such as ../x or a/../../x, so no
                // write goes elsewhere in the data directory.
                if (!isInsideDir(backupDir, out)) {
                    throw new IOException("invalid file name: " + entry.getKey());
                }
                // 既存ファイルは上書きされる
                FileOutputStream fo = new FileOutputStream(out);
                try {
                    fo.write(content);
                } finally {
                    fo.close();
                }
            }
        } catch (IOException ex) {
            // Any failed entry discards the whole directory, including entries already written, so
            // restoreFromBackup never sees a partial set.
            ex.printStackTrace();
            // 一度削除しておく
            deleteRecursively(backupDir);
            return false;
        }
        
        return true;
    }
}
