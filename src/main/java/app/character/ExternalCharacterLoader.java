/*
 * Reads character metadata from another app's content provider and turns it into a character
 * object. findProviderAuthority picks, from a package's declared providers, the first authority
 * whose root query exposes every required column. loadExternalCharacter then reads the first row
 * at that authority. When isNoSD is true, it also queries the row's file table, copies each
 * encrypted asset into a temp directory under the cache and extracts it into a cache folder named
 * after char_name_eng. It then checks that folder's download.json against versions recorded by
 * FileDownloadManager. queryCharNameEng and queryCharVersion read single columns from the same
 * root row, and all copies share the one temp directory, which is wiped before and after each use.
 */
package app.character;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import app.download4.DownloadItem;
import app.download4.FileDownloadManager;
import app.download4.FileListResponse;
import app.device.ZipDecryptor;
import app.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers; because it is abstract it cannot be instantiated directly.
 */
public abstract class ExternalCharacterLoader {

    /**
     * Removes the whole temp directory given by getTempDir; returns false if any entry in it could
     * not be deleted.
     */
    private static boolean clearTempDir(Context context) {
        String path = getTempDir(context);
        return deleteRecursive(new File(path));
    }

    /**
     * Deletes a file or directory tree depth-first and returns true when the path no longer exists
     * or every deletion succeeded. The && short-circuits, so after the first failed child the
     * remaining children are skipped and the directory itself is kept, giving false. A path that
     * exists but is neither a file nor a directory also gives false.
     */
    private static boolean deleteRecursive(File path) {
        if (!path.exists()) return true;

        if (path.isFile()) {
            return path.delete();
        } else if (path.isDirectory()) {
            boolean result = true;
            for (File child : path.listFiles()) {
                result = result && deleteRecursive(child);
            }
            if (result) {
                return path.delete();
            }
            return false;
        }

        return false;
    }

    /**
     * Recursively deletes <cacheDir>/<authority>, using the argument purely as a folder name; true
     * when that folder is gone afterwards.
     */
    public static boolean deleteCacheDir(Context context, String authority) {
        String path = context.getCacheDir() + "/" + authority;
        return deleteRecursive(new File(path));
    }

    public static ExternalBasedCharacter loadExternalCharacter(Context context, String authority, boolean isNoSD) {
        ContentResolver resolver = context.getContentResolver();

        String charTable = authority;
        // Only file rows whose file_from equals this value are copied.
        String fileAssets = "assets";

        Uri uriChar = Uri.parse("content://" + charTable);

        Cursor cursorChar = null;
        try {
            // Any exception thrown by the provider query is logged and turned into null rather
            // than propagated.
            cursorChar = resolver.query(uriChar, null, null, null, null);
        } catch (Exception e) {
            DebugLog.logError("ExternalCharacterAgent", e.toString());
            return null;
        }

        if (cursorChar == null) {
            DebugLog.logError("ExternalCharacterAgent", "CharCursor is null");
            return null;
        }
        // Only the first row is used; on an empty cursor moveToFirst simply fails, and the
        // getCount check below turns that into null.
        cursorChar.moveToFirst();

        int idxCharVer = cursorChar.getColumnIndex("char_version");
        int idxCharNameJa = cursorChar.getColumnIndex("char_name_ja");
        int idxCharNameEng = cursorChar.getColumnIndex("char_name_eng");
        // char_feature, char_detail, char_activity and preset are optional and are left out of the
        // check below; every other column must exist.
        int idxFeature = cursorChar.getColumnIndex("char_feature");
        int idxDetail = cursorChar.getColumnIndex("char_detail");
        int idxActivity = cursorChar.getColumnIndex("char_activity");
        int idxTTSPackage = cursorChar.getColumnIndex("tts_package");
        int idxTTSSpeed = cursorChar.getColumnIndex("tts_speed");
        int idxTTSPitch = cursorChar.getColumnIndex("tts_pitch");
        int idxReturnEffect = cursorChar.getColumnIndex("disp_effect");
        int idxCompatibleVersion = cursorChar.getColumnIndex("target_version");
        int idxPreset = cursorChar.getColumnIndex("preset");
        int idxFileTable = cursorChar.getColumnIndex("file_table");

        if (idxCharVer < 0
                || idxCharNameJa < 0
                || idxCharNameEng < 0
                || idxTTSPackage < 0
                || idxTTSSpeed < 0
                || idxTTSPitch < 0
                || idxReturnEffect < 0
                || idxCompatibleVersion < 0
                || idxFileTable < 0
                || cursorChar.getCount() < 1) {
            cursorChar.close();
            DebugLog.logError("ExternalCharacterAgent", "Character column or data is not enough");
            return null;
        }

        String charVersion = cursorChar.getString(idxCharVer);
        String charNameJa = cursorChar.getString(idxCharNameJa);
        String charNameEng = cursorChar.getString(idxCharNameEng);
        // Missing optional columns give null and a missing preset column gives false; preset
        // counts as set only when its value is exactly 1, so 2 also gives false.
        String feature = idxFeature >= 0 ? cursorChar.getString(idxFeature) : null;
        String detail = idxDetail >= 0 ? cursorChar.getString(idxDetail) : null;
        String activity = idxActivity >= 0 ? cursorChar.getString(idxActivity) : null;
        String presoundId = cursorChar.getString(idxTTSPackage);
        String speed = cursorChar.getString(idxTTSSpeed);
        String pitch = cursorChar.getString(idxTTSPitch);
        String returnEffect = cursorChar.getString(idxReturnEffect);
        int compatibleVersion = cursorChar.getInt(idxCompatibleVersion);
        boolean hasPreset = idxPreset >= 0 && cursorChar.getInt(idxPreset) == 1;
        String fileTable = cursorChar.getString(idxFileTable);

        // The cursor is closed once every value is copied out, before any file work, so the early
        // returns below need no cursor cleanup.
        cursorChar.close();

        ExternalBasedCharacter character;
        if (isNoSD) {
            // char_name_eng becomes a folder name under the cache dir, so a value containing a
            // slash or equal to . or .. is rejected to keep extraction inside that folder; a null
            // name passes this check.
            if (charNameEng != null && (charNameEng.contains("/") || charNameEng.equals("..") || charNameEng.equals("."))) {
                DebugLog.logError("ExternalCharacterAgent", "Character name is invalid");
                return null;
            }
            Uri uriFile = Uri.parse("content://" + charTable + "/" + fileTable);

            Cursor cursorFile;
            try {
                cursorFile = resolver.query(uriFile, null, null, null, null);
            } catch (Exception e) {
                DebugLog.logError("ExternalCharacterAgent", e.toString());
                return null;
            }

            if (cursorFile == null) {
                DebugLog.logError("ExternalCharacterAgent", "FileCursor is null");
                return null;
            }
            cursorFile.moveToFirst();

            int idxFileType = cursorFile.getColumnIndex("file_type");
            int idxFilePath = cursorFile.getColumnIndex("file_path");
            int idxFileFrom = cursorFile.getColumnIndex("file_from");
            int idxFileProtection = cursorFile.getColumnIndex("file_protection");
            int idxFileVersion = cursorFile.getColumnIndex("file_version");

            // All five file columns must exist and at least one row must be present; otherwise the
            // file cursor is closed and null is returned.
            if (idxFileType < 0
                    || idxFilePath < 0
                    || idxFileFrom < 0
                    || idxFileProtection < 0
                    || idxFileVersion < 0
                    || cursorFile.getCount() < 1) {
                cursorFile.close();
                DebugLog.logError("ExternalCharacterAgent", "File column or data is not enough");
                return null;
            }

            boolean charFileOpened = false;

            // Walks every row; each skip path must call moveToNext itself, because the loop
            // counter alone does not move the cursor.
            for (int i = 0; i < cursorFile.getCount(); i++) {
                String value = cursorFile.getString(idxFilePath);

                // Only rows with a non-null path, file_from equal to assets and file_protection
                // equal to encrypted_compressed are processed; all other rows are skipped without
                // touching the temp dir.
                if (value == null
                        || !cursorFile.getString(idxFileFrom).equals(fileAssets)
                        || !cursorFile.getString(idxFileProtection).equals("encrypted_compressed")) {
                    cursorFile.moveToNext();
                    continue;
                }
                ArrayList<String> relativePathList = new ArrayList<>();
                relativePathList.add(value);

                if (copyAssetFiles(context, uriChar, relativePathList)) {
                    String tempPath = getTempDir(context);

                    FileInputStream fs = null;
                    try {
                        File file = new File(tempPath + value);
                        fs = new FileInputStream(file);

                        // Passes the copied file to AssetExtractor.extractEncrypted with
                        // <cacheDir>/<char_name_eng> as the target. The flag takes the result of
                        // the latest extracted row, so a later row whose extraction returns false
                        // sets it back to false.
                        charFileOpened = AssetExtractor.extractEncrypted(context, fs, context.getCacheDir() + "/" + charNameEng);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        if (fs != null) {
                            try {
                                fs.close();
                            } catch (IOException e) {
                                DebugLog.logError("ExternalCharacterAgent", e.toString());
                            }
                        }
                    }
                }

                // The temp copy is wiped after each processed row, whether copying or extraction
                // succeeded or not.
                clearTempDir(context);
                cursorFile.moveToNext();
            }

            cursorFile.close();

            if (!charFileOpened) {
                DebugLog.logError("ExternalCharacterAgent", "character file is not opened");
                return null;
            }

            // download.json is read from the folder the extraction wrote to; a null result stops
            // the load.
            FileListResponse res = FileDownloadManager
                    .getInstance(context)
                    .loadDownloadJson(context.getCacheDir() + "/" + charNameEng + "/download.json");

            if (res != null) {
                // If any listed file is newer, the character folder under the app data dir is
                // deleted and an ExternalBasedCharacter with id <name>/<name> is used; otherwise a
                // PlainCharacter with id <name> is used.
                if (needsUpdate(context, res)) {
                    // 更新が必要なら既存のファイルを削除する
                    ZipDecryptor.deleteRecursively(new File(context.getApplicationInfo().dataDir + "/character/" + charNameEng));
                    character = new ExternalBasedCharacter(context, charNameEng + "/" + charNameEng);
                } else {
                    character = new PlainCharacter(context, charNameEng);
                }
            } else {
                DebugLog.logError("ExternalCharacterAgent", "download file is not opened");
                return null;
            }
        } else {
            // With isNoSD false no provider files are read, and PlainCharacter resolves paths
            // under the app data dir.
            character = new PlainCharacter(context, charNameEng);
        }

        // The English name is passed as both the first and third arguments, and the fourth
        // argument is null.
        character.configure(charNameEng, charNameJa, charNameEng, null, charVersion, feature, detail, activity,
                presoundId, speed, pitch, returnEffect, compatibleVersion, hasPreset);
        return character;
    }

    public static String queryCharNameEng(Context context, String authority) {
        ContentResolver resolver = context.getContentResolver();

        Uri uriChar = Uri.parse("content://" + authority);

        Cursor cursorChar = null;
        try {
            cursorChar = resolver.query(uriChar, null, null, null, null);
        } catch (Exception e) {
            DebugLog.logError("ExternalCharacterAgent", e.toString());
            return null;
        }

        if (cursorChar == null) {
            DebugLog.logError("ExternalCharacterAgent", "CharCursor is null");
            return null;
        }
        cursorChar.moveToFirst();

        int idxCharNameEng = cursorChar.getColumnIndex("char_name_eng");

        if (idxCharNameEng < 0 || cursorChar.getCount() < 1) {
            cursorChar.close();
            DebugLog.logError("ExternalCharacterAgent", "CHAR_ID(CHAR_NAME_ENG) column is not exist");
            return null;
        }
        String charNameEng = cursorChar.getString(idxCharNameEng);

        cursorChar.close();

        return charNameEng;
    }

    /**
     * Same pattern as queryCharNameEng but for char_version; the provider's string is returned as
     * is, with no parsing.
     */
    public static String queryCharVersion(Context context, String authority) {
        ContentResolver resolver = context.getContentResolver();

        Uri uriChar = Uri.parse("content://" + authority);

        Cursor cursorChar = null;
        try {
            cursorChar = resolver.query(uriChar, null, null, null, null);
        } catch (Exception e) {
            DebugLog.logError("ExternalCharacterAgent", e.toString());
            return null;
        }

        if (cursorChar == null) {
            DebugLog.logError("ExternalCharacterAgent", "CharCursor is null");
            return null;
        }
        cursorChar.moveToFirst();

        int idxCharVer = cursorChar.getColumnIndex("char_version");

        if (idxCharVer < 0 || cursorChar.getCount() < 1) {
            cursorChar.close();
            DebugLog.logError("ExternalCharacterAgent", "CHAR_VERSION column is not exist");
            return null;
        }
        String charVer = cursorChar.getString(idxCharVer);

        cursorChar.close();

        return charVer;
    }

    /**
     * Looks up the providers declared by the package named providerKey and returns the authority
     * of the first one whose root query has the same nine columns loadExternalCharacter requires,
     * or null if none has them.
     */
    public static String findProviderAuthority(Context context, String providerKey) {
        ContentResolver resolver = context.getContentResolver();

        PackageManager pm = context.getPackageManager();
        PackageInfo info;

        try {
            info = pm.getPackageInfo(providerKey, PackageManager.GET_PROVIDERS);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logErrorWithStack("ExternalCharacterAgent", "NameNotFoundException", e);
            return null;
        }

        // providers is null when the package declares none, which is logged and turned into null.
        ProviderInfo[] providers = info.providers;

        if (providers == null) {
            DebugLog.logError("ExternalCharacterAgent", "ProviderInfo is null");
            return null;
        }

        for (ProviderInfo provider : providers) {
            Uri uri = Uri.parse("content://" + provider.authority);

            Cursor cursor = null;

            // A provider that throws or returns no cursor is skipped so a later one can still
            // match.
            try {
                cursor = resolver.query(uri, null, null, null, null);
            } catch (Exception e) {
                DebugLog.logErrorWithStack("ExternalCharacterAgent", "Exception!", e);

                continue;
            }

            if (cursor == null) {
                DebugLog.logError("ExternalCharacterAgent", "Cursor is null");
                continue;
            }

            int idxCharVer = cursor.getColumnIndex("char_version");
            int idxFileTable = cursor.getColumnIndex("file_table");
            int idxCharNameJa = cursor.getColumnIndex("char_name_ja");
            int idxCharNameEng = cursor.getColumnIndex("char_name_eng");
            int idxTTSPackage = cursor.getColumnIndex("tts_package");
            int idxTTSSpeed = cursor.getColumnIndex("tts_speed");
            int idxTTSPitch = cursor.getColumnIndex("tts_pitch");
            int idxReturnEffect = cursor.getColumnIndex("disp_effect");
            int idxCompatibleVersion = cursor.getColumnIndex("target_version");
            // Only column presence is checked: the cursor is closed first and rows are not
            // counted. A provider with the right columns but no rows is therefore still returned
            // here and rejected later by loadExternalCharacter.
            cursor.close();

            if (idxCharVer >= 0
                    && idxFileTable >= 0
                    && idxCharNameJa >= 0
                    && idxCharNameEng >= 0
                    && idxTTSPackage >= 0
                    && idxTTSSpeed >= 0
                    && idxTTSPitch >= 0
                    && idxReturnEffect >= 0
                    && idxCompatibleVersion >= 0) {
                return provider.authority;
            }
        }

        DebugLog.logError("ExternalCharacterAgent", "Character column or data is not enough");

        return null;
    }

    /**
     * The trailing slash lets callers append a relative path directly, e.g.
     * <cacheDir>/charactertemp/ + a/b.bin.
     */
    private static String getTempDir(Context context) {
        return context.getCacheDir() + "/charactertemp/";
    }

    /**
     * Compares canonical paths, so .. segments are resolved before the prefix test. The appended
     * separator keeps a sibling such as charactertemp2 from matching charactertemp, and the
     * directory itself does not count as inside.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Returns true as soon as any listed item has a version greater than the one
     * FileDownloadManager records for that file name; a null result or an empty list gives false.
     * Example: item version 3 against a recorded 2 triggers an update, while 2 against 2 does not.
     */
    private static boolean needsUpdate(Context context, FileListResponse result) {
        if (result == null) {
            return false;
        }

        for (DownloadItem item : (List<DownloadItem>) result.getDownloadList()) {
            if (item.getVersion() > FileDownloadManager.getInstance(context).getVersion(item.getFileName())) {
                DebugLog.debugLog("ExternalCharacterAgent", "Update external character files : " + item.getFileName() + ", " +
                        FileDownloadManager.getInstance(context).getVersion(item.getFileName()) + " -> " + item.getVersion());
                return true;
            }
        }

        DebugLog.debugLog("ExternalCharacterAgent", "Not need to update external character files.");
        return false;
    }

    /**
     * Copies each relative path from <assetPath>/<path> into a freshly recreated temp dir. A path
     * resolving outside the temp dir, or any read or write error, deletes the temp dir and gives
     * false.
     */
    private static boolean copyAssetFiles(Context context, Uri assetPath, ArrayList<String> relativePathList) {
        String tempPath = getTempDir(context);
        File tempDir = new File(tempPath);

        // The dir is deleted first so mkdirs has to create it; if mkdirs returns false the copy
        // stops before any stream is opened.
        deleteRecursive(tempDir);
        if (!tempDir.mkdirs()) return false;

        ContentResolver contentResolver = context.getContentResolver();

        if (contentResolver == null) {
            return false;
        }

        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            for (int i = 0; i < relativePathList.size(); i++) {
                Uri uri = Uri.parse(assetPath.toString() + "/" + relativePathList.get(i));

                File newFile = new File(tempPath + relativePathList.get(i));
                // Checked before any stream is opened, so a path such as ../x never reaches
                // FileOutputStream.
                if (!isInsideDir(tempDir, newFile)) {
                    throw new IOException("File path is outside of temp dir: " + relativePathList.get(i));
                }

                bis = new BufferedInputStream(contentResolver.openInputStream(uri));
                byte[] buffer = new byte[8192];

                // The file is opened in append mode; since the dir was just recreated empty, the
                // first write of each file starts from nothing.
                bos = new BufferedOutputStream(new FileOutputStream(newFile, true));
                int len;
                while ((len = bis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, len);
                }

                bos.flush();
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();

            deleteRecursive(tempDir);
            return false;
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        }
    }
}
