/*
 * Applies downloaded content packages to the app's data directory and records the installed
 * version of each content type. updateDownloadFile checks a package's SHA-256 hash, decrypts it
 * and reads the download.json manifest from the extracted folder. For each manifest entry that
 * matches the package's type and version, it copies or deletes files according to the entry's
 * download type, then stores the new version through FileDownloadDatabaseHelper. Headline content
 * is also loaded into HeadlineDatabaseHelper, and registered listeners hear about version changes
 * and completed downloads. Every public instance method except updateHeadlines locks the single
 * shared instance.
 */
package app.download4;

import app.device.FileUtility;
import app.device.InternalContentConnector;
import app.device.ZipDecryptor;
import app.storage.FileStorage;
import app.util.DebugLog;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileDownloadManager {

    /**
     * Callbacks run on the thread that called setVersion or updateDownloadFile, while that thread
     * holds the manager's lock.
     */
    public interface FileDownloadListener {
        void onVersionChanged(String fileId);
        void onDownloadCompleted(FileListResponse response);
    }

    private static FileDownloadManager instance;

    private Context context;
    private FileDownloadDatabaseHelper databaseHelper;
    private HeadlineDatabaseHelper headlineStore;

    /**
     * Raw list of FileDownloadListener; duplicates are allowed, so a listener added twice is
     * called twice, and removeListener removes one copy.
     */
    private final List listeners;

    private FileDownloadManager(Context context) {
        this.context = context;

        // database helper
        databaseHelper = new FileDownloadDatabaseHelper(context);
        headlineStore = HeadlineDatabaseHelper.getInstance(context);

        listeners = new ArrayList();
    }

    /**
     * The context passed on the first call is kept for the life of the singleton; contexts passed
     * later are ignored.
     */
    public static synchronized FileDownloadManager getInstance(Context context) {
        if (instance == null)
            instance = new FileDownloadManager(context);

        return instance;
    }

    /**
     * Returns null when the file cannot be read as a JSON object or reading throws IOException;
     * callers treat null as a missing manifest.
     */
    public synchronized FileListResponse loadDownloadJson(
            String downloadJsonPath) {
        JSONObject downloadJson;
        try {
            FileStorage fs = new FileStorage(context);
            downloadJson = fs.readJsonObject(downloadJsonPath);
            if(downloadJson == null) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return new FileListResponse(downloadJson);
    }

    public synchronized int getVersion(String type) {
        return databaseHelper.getVersion(type);
    }

    /**
     * Copies or deletes each listed file between the extracted folder and the data directory
     * joined with the item's path. A failing file does not stop the loop and only makes the result
     * false, so files before and after it may still have been changed.
     */
    private boolean applyPatches(List files, DownloadItem item,
            String fromPath) {
        boolean fileItemsAllApplyed = true;
        String dataPath = context.getApplicationInfo().dataDir + "/" +
                item.getPath();
        // Rejects an item path such as "../x", whose canonical form leaves the data directory,
        // before any file is touched.
        if (!isInsideDirectory(context.getApplicationInfo().dataDir, dataPath)) {
            DebugLog.debugLog("FileDownloadManager",
                    dataPath + " is outside of the data directory!");
            return false;
        }
        for (Object file : files) {
            FileItem fileItem = (FileItem) file;
            String fromFilePath = fromPath + "/" + fileItem.getName();
            String toFilePath = dataPath + "/" + fileItem.getName();
            // Each name is checked on both sides, because a name containing ".." could point
            // outside either folder.
            if (!isInsideDirectory(fromPath, fromFilePath)
                    || !isInsideDirectory(dataPath, toFilePath)) {
                DebugLog.debugLog("FileDownloadManager",
                        toFilePath + " is outside of the target directory!");
                fileItemsAllApplyed = false;
                continue;
            }
            switch (fileItem.getAction()) {
                case "add":
                case "update":
                    // The expected hash is upper-cased before it is compared with the MD5 result
                    // from FileUtility; a mismatch skips the copy.
                    if (fileItem.getHash().toUpperCase()
                            .equals(FileUtility.md5(new File(fromFilePath)))) {
                        try {
                            FileUtility.copyFileByPath(fromFilePath,
                                    toFilePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            fileItemsAllApplyed = false;
                        }
                    } else {
                        DebugLog
                                .debugLog(
                                        "FileDownloadManager",
                                        toFilePath +
                                                " hash value is not match!");
                        fileItemsAllApplyed = false;
                    }
                    break;
                // Deletion skips the hash check and never changes the result; actions other than
                // add, update and delete are ignored.
                case "delete":
                    File testFile = new File(toFilePath);
                    ZipDecryptor.deleteRecursively(testFile);
                    break;
            }
        }
        return fileItemsAllApplyed;
    }

    /**
     * Compares canonical paths, so ".." and links are resolved, and the separator suffix stops a
     * sibling such as "/d/app2" from matching the base "/d/app". For base "/d/app", the path
     * "/d/app/../x" resolves to "/d/x" and returns false; an IOException also gives false.
     */
    private static boolean isInsideDirectory(String basePath, String path) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Replaces all stored headlines with the JSON array from an asset. It returns false when the
     * array is missing or empty, or when the stored "headline-json" version is higher than the one
     * given. An equal version still reloads, a type never recorded reads as -1, and this method
     * does not record the version.
     */
    public boolean updateHeadlines(String headlinePathFromAsset,
            int version) {
        FileStorage fs = new FileStorage(context);
        JSONArray headlineList = fs.readAssetJson(headlinePathFromAsset);
        if (headlineList == null || headlineList.length() < 1) {
            return false;
        }

        if (databaseHelper.getVersion("headline-json") > version) {
            return false;
        }

        headlineStore.clearHeadlines();
        headlineStore.saveHeadlines(headlineList);
        return true;
    }

    public synchronized void addListener(FileDownloadListener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are told whenever the database write succeeds, including when the value written
     * equals the one already stored.
     */
    public synchronized boolean setVersion(String fileId, int version) {
        boolean result = databaseHelper.update(fileId, version);

        // notify listeners if version changed
        if (result) {
            for (Object listener : listeners) {
                FileDownloadListener l = (FileDownloadListener) listener;
                l.onVersionChanged(fileId);
            }
        }

        return result;
    }

    public synchronized void removeListener(FileDownloadListener listener) {
        listeners.remove(listener);
    }

    /**
     * The file must already be at downloadPath joined with the info's file name; each check below
     * returns early when it fails and leaves the stored versions unchanged.
     */
    public synchronized void updateDownloadFile(
            DownloadFileInfo downloadFileInfo, String downloadPath) {
        DebugLog.debugLog("FileDownloadManager",
                "updateDownloadFile(" + downloadFileInfo.getFileName() +
                        ")");
        String downloadFilePath = downloadPath + "/" +
                downloadFileInfo.getFileName();

        File downloadFile = new File(downloadFilePath);
        if (!downloadFile.exists()) {
            DebugLog.debugLog("FileDownloadManager",
                    downloadFile.getPath() + " is not exist!");
            return;
        }

        // This checks the whole package with SHA-256, while applyPatches checks each extracted
        // file with MD5.
        if (!downloadFileInfo.getHash().toUpperCase()
                .equals(FileUtility.sha256(downloadFile))) {
            DebugLog.debugLog("FileDownloadManager",
                    downloadFile.getPath() + " hash value is not match!");
            return;
        }

        if (!InternalContentConnector.decryptFile(context,
                downloadFilePath, downloadPath)) {
            DebugLog.debugLog("FileDownloadManager",
                    downloadFile.getPath() + " open encrypted files failed!");
            return;
        }

        // Strips the last extension, so the manifest of "pkg.zip" is read from the folder "pkg"; a
        // file name without a dot makes substring throw.
        String zipExtractPath = downloadPath + "/" +
                downloadFileInfo.getFileName().substring(0,
                        downloadFileInfo.getFileName().lastIndexOf("."));

        String downloadJsonPath = zipExtractPath + "/download.json";

        FileListResponse response = loadDownloadJson(downloadJsonPath);

        if (response == null) {
            DebugLog.debugLog("FileDownloadManager",
                    "download.json is not exist!");
            return;
        }

        List dlist = response.getDownloadList();
        List flist = response.getFileList();
        // Only manifest entries with the same type and version as the downloaded package are
        // applied, and each one is patched with the manifest's whole file list.
        for (Object aDlist : dlist) {
            DownloadItem item = (DownloadItem) aDlist;
            if (item.getType().equals(downloadFileInfo.getType())) {
                if (item.getVersion() == downloadFileInfo.getVersion()) {
                    boolean fileItemsAllApplyed = true;
                    switch (item.getDownloadType()) {
                        case "overwrite":
                            DebugLog.debugLog(
                                    "FileDownloadManager",
                                    item.getType() +
                                            "[ver. " +
                                            item.getVersion() +
                                            "] : DOWNLOAD_TYPE_OVERWRITE");
                            // Overwrite accepts a stored version equal to or below the entry's:
                            // stored 3 with entry 3 is applied again, while stored 4 with entry 3
                            // is skipped.
                            if (getVersion(item.getType()) > item
                                    .getVersion()) {
                                DebugLog.debugLog(
                                        "FileDownloadManager",
                                        item.getType() +
                                                " version is old!");
                                continue;
                            } else {
                                // The target folder is deleted before copying, so files not in the
                                // file list are gone afterwards; if applyPatches then fails, the
                                // folder is left partly filled and no version is recorded.
                                File downloadDirectory = new File(
                                        context.getApplicationInfo().dataDir + "/" +
                                                item.getPath());
                                if (!isInsideDirectory(
                                        context.getApplicationInfo().dataDir,
                                        downloadDirectory.getPath())) {
                                    DebugLog.debugLog(
                                            "FileDownloadManager",
                                            downloadDirectory.getPath() +
                                                    " is outside of the data directory!");
                                    continue;
                                }
                                ZipDecryptor
                                        .deleteRecursively(downloadDirectory);
                                fileItemsAllApplyed = applyPatches(flist, item,
                                        zipExtractPath);
                            }
                            break;
                        case "bulk_delta":
                            DebugLog.debugLog(
                                    "FileDownloadManager",
                                    item.getType() +
                                            "[ver. " +
                                            item.getVersion() +
                                            "] : DOWNLOAD_TYPE_BULK_DELTA");
                            // Uses the same version check as overwrite but keeps existing files
                            // and only applies the listed changes on top of them.
                            if (getVersion(item.getType()) > item
                                    .getVersion()) {
                                DebugLog.debugLog(
                                        "FileDownloadManager",
                                        item.getType() +
                                                " version is old!");
                                continue;
                            } else {
                                fileItemsAllApplyed = applyPatches(flist, item,
                                        zipExtractPath);
                            }
                            break;
                        case "delta":
                            DebugLog.debugLog(
                                    "FileDownloadManager",
                                    item.getType() +
                                            "[ver. " +
                                            item.getVersion() +
                                            "] : DOWNLOAD_TYPE_DELTA");
                            // A delta needs the stored version to equal the entry's target
                            // version: with stored 2, target 2 and version 3, the delta is applied
                            // and 3 is recorded.
                            if (getVersion(item.getType()) != item
                                    .getTargetVersion()) {
                                DebugLog.debugLog(
                                        "FileDownloadManager",
                                        item.getType() +
                                                " target version(" +
                                                item.getTargetVersion() +
                                                ") is not match!");
                                // On a base mismatch nothing is copied and the stored version
                                // stays, so the delta is not taken as applied.
                                continue;
                            } else {
                                fileItemsAllApplyed = applyPatches(flist, item,
                                        zipExtractPath);
                            }
                            break;
                        // A preset copies no files and only has its version recorded below.
                        case "preset":
                            DebugLog.debugLog(
                                    "FileDownloadManager",
                                    item.getType() +
                                            "[ver. " +
                                            item.getVersion() +
                                            "] : DOWNLOAD_TYPE_PRESET");
                            break;
                        // An unknown download type skips the entry without recording a version.
                        default:
                            continue;
                    }
                    // A version is recorded only when every file of the entry was applied.
                    if (!fileItemsAllApplyed)
                        continue;

                    DebugLog.debugLog("FileDownloadManager",
                            item.getType() + " setVersion " +
                                    getVersion(item.getType()) + " -> " +
                                    item.getVersion());
                    setVersion(item.getType(), item.getVersion());
                    // extract headline
                    if (headlineStore.isHeadlineFile(item.getType())) {
                        // Headlines are reloaded from the installed files under the data
                        // directory, not from the extracted folder; a file that throws IOException
                        // or yields null is skipped, although the old headlines have already been
                        // cleared.
                        headlineStore.clearHeadlines();
                        String docPath = context.getApplicationInfo().dataDir + "/" +
                                item.getPath();
                        for (Object aFlist1 : flist) {
                            FileItem fileItem = (FileItem) aFlist1;
                            String fromFilePath = docPath + "/" +
                                    fileItem.getName();
                            if (!isInsideDirectory(docPath, fromFilePath)) {
                                continue;
                            }
                            FileStorage fs = new FileStorage(context);
                            try {
                                JSONArray headlineList = fs
                                        .readJsonArray(fromFilePath);
                                if (headlineList != null) {
                                    headlineStore.saveHeadlines(headlineList);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Each applied entry notifies every listener with the whole manifest response,
                    // so a manifest with two matching entries triggers two calls.
                    for (Object listener : listeners) {
                        FileDownloadListener l = (FileDownloadListener) listener;
                        l.onDownloadCompleted(response);
                    }
                } else {
                    DebugLog.debugLog(
                            "FileDownloadManager",
                            "DL VERSION : " + item.getVersion() +
                                    " and " + downloadFileInfo.getVersion() +
                                    " are not match!");
                    continue;
                }
            } else {
                DebugLog.debugLog("FileDownloadManager",
                        "DL NAME : " + item.getType() + " and " +
                                downloadFileInfo.getType() + " are not match!");
            }
        }
    }
}
