/*
 * Backs up the app's private data into a target named by time and device, through a BackupWriter,
 * and restores selected databases through a RestoreStrategy. backupData picks an archive or
 * directory writer and opens it under getBackupDirectoryPath. It then walks the database folder,
 * the files folder, shared_prefs, the two exported_raw folders and, if asked, a durable file, and
 * closes the writer. restore switches the emopar setting off while a strategy copies back only the
 * names in DATABASE_NAMES, then switches it on again if it had been on.
 */
package app.dbbackup;

import app.device.FileUtility;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;

import app.settings.PreferenceStore;

import app.util.DebugLog;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import jp.co.welrirel.android.emopar.service.EmoparService;
import jp.co.welrirel.android.systemwrapper.DurableFileHelper;

public class DbBackupController {
    private Context  context;
    /**
     * Set by backupData before the writer is opened, so it holds the latest attempt's name even
     * when opening fails; null until the first backup.
     */
    private String backupName;
    /**
     * Only databases with these names are copied back by restore, while backup writes every entry
     * in the database folder except Landmark.db.
     */
    private static final List DATABASE_NAMES = Arrays.asList("environment.db", "locationdata.db", "diskusagehistory.db", "networkusage.db","operationhistory.db", "plannersetting.db");

    public DbBackupController(Context context, EmoparService service) {
        this.context = context;
    }

    /**
     * The flag goes straight to backupData as isArchive, so true yields an archive writer; the
     * durable file is never included from here.
     */
    public int backup(boolean rename) {
        return backupData(rename, false);
    }

    private void setEmoparSettingEnabled(boolean enabled) {
        PreferenceStore ps = new PreferenceStore(this.context);
        ps.setEmoparEnabled(enabled);
    }

    /**
     * A SecurityException and a null ID both end in the same fixed string of zeros, so the backup
     * name always has an identifier part.
     */
    private String getDeviceIdentifier() {
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId;
        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            e.printStackTrace();
            deviceId = null;
        }
        if (deviceId == null) {
            deviceId = "000000000000000";
        }
        return deviceId;
    }

    /**
     * Fixed-width local time down to the second, fourteen digits, so backup names sort by the time
     * they were made.
     */
    private String getTimestampString() {
        return ((String) DateFormat.format("yyyyMMddHHmmss", Calendar.getInstance()));
    }

    /**
     * Pairs with restore: it only re-enables the setting, so a setting that was off before restore
     * is left untouched.
     */
    private void restoreEmoparSetting(boolean isEnabled) {
        if (isEnabled) {
            DebugLog.debugLog("DbBackupController", "restore emopar setting on");
            setEmoparSettingEnabled(true);
        }
    }

    /**
     * Returns -1 when open fails, otherwise 0 if every write returned 0, or else the first nonzero
     * write code; after a failure, the later groups are still written.
     */
    public int backupData(boolean isArchive, boolean includeDurableFile) {
        BackupWriter writer = null;
        if (isArchive) {
            writer = new ArchiveBackupWriter();
        } else {
            writer = new DirectoryBackupWriter();
        }
        // The timestamp's fourteen digits, an underscore, then the device identifier; the writer
        // uses this as its file name.
        this.backupName = getTimestampString() + "_" + getDeviceIdentifier();
        // close is called even when open fails, and -1 is returned before any file is written.
        if (writer.open(getBackupDirectoryPath(), this.backupName)!= 0) {
            writer.close();
            return -1;
        }

        // SQLite
        File files[] = context.getDatabasePath("environment.db").getParentFile().listFiles();
        int ret = 0;
        // Each entry beside environment.db is written with mode 1, except Landmark.db, which is
        // left out of the backup.
        for (File file: files) {
            if (file.getName().equals("Landmark.db")) {
                continue;
            }
            DebugLog.debugLog("DbBackupController", "saving... " + file.getPath());
            ret = firstFailure(ret, writer.writeFile(1, file));
        }
        // Internal files
        files = context.getFilesDir().listFiles();
        // Mode 2 covers only the top-level files; subdirectories, including the ValvoRio folders
        // handled below, are skipped here.
        for (File file: files) {
            if (file.isDirectory()) continue;
            DebugLog.debugLog("DbBackupController", "saving... " + file.getPath());
            ret = firstFailure(ret, writer.writeFile(2, file));
        }

        // Shared preferences
        File dir = new File(context.getFilesDir().getAbsoluteFile() + "/../shared_prefs");
        // shared_prefs sits one level above the files folder; its files are written with mode 3
        // only if the folder exists.
        if (dir.exists()) {
            files = dir.listFiles();
            for(File file : files) {
                if (file.isDirectory()) continue;
                DebugLog.debugLog("DbBackupController", "saving... " + file.getPath());
                ret = firstFailure(ret, writer.writeFile(3, file));
            }
        }
        // Each before_vad file is copied into the cache folder under the same name and written
        // with mode 4 from that copy.
        dir = new File(context.getFilesDir().getAbsoluteFile() + "/ValvoRio/exported_raw/before_vad");
        if (dir.exists()) {
            files = dir.listFiles();
            for(File file : files) {
                if (file.isDirectory()) continue;
                File copiedFile = new File(context.getCacheDir().getAbsolutePath() + "/" + file.getName());
                try {
                    FileUtility.copyFileByPath(file.getAbsolutePath(), copiedFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DebugLog.debugLog("DbBackupController", "saving... " + file.getPath());
                ret = firstFailure(ret, writer.writeFile(4, copiedFile));
                // Each cache copy is deleted right after its write, so copies don't pile up in the
                // cache.
                copiedFile.delete();
            }
        }
        // Same steps as for before_vad, tagged with mode 5.
        dir = new File(context.getFilesDir().getAbsoluteFile() + "/ValvoRio/exported_raw/after_vad");
        if (dir.exists()) {
            files = dir.listFiles();
            for(File file : files) {
                if (file.isDirectory()) continue;
                File copiedFile = new File(context.getCacheDir().getAbsolutePath() + "/" + file.getName());
                try {
                    FileUtility.copyFileByPath(file.getAbsolutePath(), copiedFile.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                DebugLog.debugLog("DbBackupController", "saving... " + file.getPath());
                ret = firstFailure(ret, writer.writeFile(5, copiedFile));
                copiedFile.delete();
            }
        }

        // Mode 6 is written only when requested, when a path is known and when the file exists; a
        // missing file is not an error.
        if (includeDurableFile) {
            String durablePath = DurableFileHelper.getDurableFilePath(context);
            if (durablePath != null) {
                File f = new File(durablePath);
                if (f.exists()) {
                    ret = firstFailure(ret, writer.writeFile(6, f));
                }
            }
        }

        // close runs after all groups, and its return value is ignored, so it never changes the
        // result.
        writer.close();

        return ret;
    }

    /**
     * Keeps the earliest nonzero code: (0, -2) gives -2, and after that both (-2, 0) and (-2, -3)
     * stay -2.
     */
    private static int firstFailure(int ret, int result) {
        return ret != 0 ? ret : result;
    }

    /**
     * EmoPar/Backup inside the files folder; backupData opens every writer here.
     */
    public String getBackupDirectoryPath() {
        return (new File(context.getFilesDir(), "EmoPar/Backup")).toString();
    }

    public String getBackupName() {
        return backupName;
    }

    /**
     * Returns the strategy's code. The output root is the parent of the database folder, which
     * DirectoryRestorer extends with /databases/, so restored files land back beside the live
     * databases.
     */
    public int restore(File inputDir, boolean isArchive) {
        boolean isEnabled = false;
        PreferenceStore ps = new PreferenceStore(this.context);
        isEnabled = ps.isEmoparEnabled();
        if (isEnabled) {
            setEmoparSettingEnabled(false);
        }

        RestoreStrategy strategy;
        if (isArchive) {
            strategy = new ZipRestoreStrategy();
        } else {
            strategy = new DirectoryRestorer();
        }
        int ret = strategy.restoreFromDirectory(inputDir,
                context.getDatabasePath("environment.db").getParentFile().getParent(),
                DATABASE_NAMES);

        restoreEmoparSetting(isEnabled);

        return ret;
    }
}
