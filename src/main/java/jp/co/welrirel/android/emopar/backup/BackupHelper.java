/*
 * Creates, checks and restores encrypted backups of the app's record tables. Each backup is a
 * Java-serialized record list, written to local storage, to an SD-card document tree or to a
 * key/value map for the platform backup service. Record classes are reached by reflection: each
 * listed class must offer static getRecords, getRecordCount and, for timed classes,
 * getOldestTimestamp. A backup holds a mapped version code, an edition marker and the list, all
 * AES-encrypted under a PBKDF2-derived key. Most entry points return an int status where 1 is
 * success and negatives name a failure, and they share the static cancelled flag and the
 * sdBackupFolder target.
 */
package jp.co.welrirel.android.emopar.backup;

import app.db.SharedDataStore;

import app.device.FileUtility;

import app.util.EventLogger;

import app.util.DebugLog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseIntArray;

import androidx.documentfile.provider.DocumentFile;
import androidx.preference.PreferenceManager;

import app.settings.PreferenceStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import jp.co.welrirel.android.emopar.preference.PreferenceProvider;

import lombok.SneakyThrows;

import valvorio.ValvoRioManager;

import veltevik.DecryptingObjectInputStream;

import jp.co.welrirel.android.systemwrapper.EditionUtility;

public abstract class BackupHelper {
   /**
    * Stays empty, so mapLegacyVersion returns codes at or above 10000 that fall outside
    * 10102–10499 unchanged.
    */
   private static final SparseIntArray legacyVersionMap;
   /**
    * Lookup used by mapLegacyVersion for codes in 10102–10499 and below 10000; codes not listed
    * map to -1.
    */
   private static final SparseIntArray versionMap;
   /**
    * Last restore runner, kept so cancelRestore can stop it from another thread; it is replaced on
    * each restore and never cleared.
    */
   private static RecordRestorer restoreTask;
   /**
    * One static flag shared by backup, restore and validation; most entry points reset it to false
    * on entry, so a cancel only affects the run in progress.
    */
   private static boolean cancelled;
   /**
    * Build.MODEL values for which isModelSupported returns false.
    */
   private static final List excludedModels = new ArrayList() {
      {
         this.add("801SH");
         this.add("SH-01M");
      }
   };
   /**
    * Holds the backup file entry itself, not its folder: findSdBackupFolder sets it to an existing
    * file and prepareSdBackupFile to a newly created one, and the read and write steps open its
    * URI right after.
    */
   private static DocumentFile sdBackupFolder = null;
   /**
    * Classes whose records can be fetched for a time range; backupToGoogleBackup also reads their
    * oldest timestamp to prune stale entries.
    */
   private static final Class[] timedRecordClasses;
   /**
    * Classes fetched without a range; their data is always stored whole.
    */
   private static final Class[] noTimestampRecordClasses;

   /**
    * Encryption and decryption both derive their key here, so a backup decrypts only with the
    * password that wrote it: PBKDF2 with HMAC-SHA1 over a fixed salt, 1024 iterations, 128-bit
    * output, used as the raw AES key.
    */
   private static SecretKey deriveAesKey(char[] pwd) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
      String secretSalt = "<PBKDF2_SALT>";
      byte[] saltBytes = secretSalt.getBytes("UTF-8");
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      PBEKeySpec spec = new PBEKeySpec(pwd, saltBytes, 1024, 128);
      Key secretKey = factory.generateSecret(spec);
      return new SecretKeySpec(secretKey.getEncoded(), "AES");
   }

   /**
    * Sums the static getRecordCount(Context) of each timed class; a class whose call throws adds
    * 0, so the total can be lower than the records actually fetched.
    */
   private static int getTimedRecordCount(Context context) {
      int count = 0;
      Class[] classes = timedRecordClasses;
      int len = classes.length;

      for(int index = 0; index < len; ++index) {
         Class c = classes[index];

         try {
            Method method = c.getMethod("getRecordCount", Context.class);
            Object retval_ = method.invoke((Object)null, context);
            count += (Integer)retval_;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return count;
   }

   /**
    * Appends every timed class's records for the given range into one list and advances progress
    * by each batch size. For example, with maxProgress 100 and currentProgress 0, a first batch of
    * 30 reports (100, 30). A failing class is skipped and adds nothing.
    */
   private static List collectTimedRecords(Context context, long startTimestamp, long endTimestamp, ProgressListener listener, int maxProgress, int currentProgress) {
      List allRecords = new ArrayList();
      if (listener != null) {
         // Reports the starting point before any fetch, so the listener shows progress even if
         // every class fails.
         listener.onProgress(maxProgress, currentProgress);
      }

      Class[] classes = timedRecordClasses;
      int len = classes.length;

      for(int index = 0; index < len; ++index) {
         Class c = classes[index];

         try {
            Method method = c.getMethod("getRecords", Context.class, Long.TYPE, Long.TYPE);
            List records = (List)method.invoke((Object)null, context, startTimestamp, endTimestamp);
            allRecords.addAll(records);
            if (listener != null) {
               currentProgress += records.size();
               listener.onProgress(maxProgress, currentProgress);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return allRecords;
   }

   /**
    * True as soon as any class reports a positive count. Scenario history is skipped in the first
    * loop, so that table alone never counts as having data.
    */
   static boolean hasAnyRecords(Context context) {
      Class[] classes = noTimestampRecordClasses;
      int len = classes.length;

      Class c;
      Method method;
      int index;
      for(index = 0; index < len; ++index) {
         c = classes[index];
         if (!c.equals(ScenarioHistoryDBRecord.class)) {
            try {
               method = c.getMethod("getRecordCount", Context.class);
               Object retval_ = method.invoke((Object)null, context);
               if ((Integer)retval_ > 0) {
                  return true;
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }

      classes = timedRecordClasses;
      len = classes.length;

      for(index = 0; index < len; ++index) {
         c = classes[index];

         try {
            method = c.getMethod("getRecordCount", Context.class);
            Object retval_ = method.invoke((Object)null, context);
            if ((Integer)retval_ > 0) {
               return true;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return false;
   }

   /**
    * A code counts as new-style when it is 10000 or more and outside the old range 10102–10499.
    * For example, 10111 gives false, 20102 and 10500 give true, and 9999 gives false.
    */
   private static boolean isPureVersion(int appVersionCode) {
      if (appVersionCode >= 10102 && appVersionCode <= 10499) {
         return false;
      } else {
         return appVersionCode >= 10000;
      }
   }

   /**
    * Compares the exact device model string against the exclusion list.
    */
   public static boolean isModelSupported() {
      return !excludedModels.contains(Build.MODEL);
   }

   public static boolean isSdCardAvailable(Context context) {
      return isRemovableStorageMounted(context);
   }

   /**
    * Only the first removable volume found is checked; its state string must equal "mounted", the
    * value the platform uses for a mounted volume. With no removable volume the state stays null
    * and the result is false.
    */
   private static boolean isRemovableStorageMounted(Context context) {
      StorageManager sm = (StorageManager)context.getSystemService("storage");
      String removableState = null;
      Iterator iterator = sm.getStorageVolumes().iterator();

      // The outer loop runs once; after the scan it always returns.
      while(true) {
         while(iterator.hasNext()) {
            StorageVolume volume = (StorageVolume)iterator.next();
            if (volume.isRemovable()) {
               DebugLog.debugLog("BackupHelper", volume.toString());
               removableState = volume.getState();
               break;
            }
         }

         return removableState != null && removableState.equals("mounted");
      }
   }

   /**
    * Used to sort SD-card listings; getName is assumed non-null for every child.
    */
   private static int compareByName(DocumentFile o1, DocumentFile o2) {
      return o1.getName().compareTo(o2.getName());
   }

   private static void notifyDataChanged(Context context) {
      context.getContentResolver().notifyChange(PreferenceProvider.CONTENT_URI, null);
   }

   /**
    * Restores a list that has already been decrypted. When clear is set, existing data is wiped
    * first. The cancelled flag is checked before and after the restore; a cancel arriving during
    * restore wipes the data again, so no partial restore is left, and the call returns -1. On
    * success it notifies observers, records the caller name, type and time, and returns 1.
    */
   private static int applyRestore(Context context, boolean clear, List records, ProgressListener listener, boolean excludeLocation, String adid, String account) {
      if (clear) {
         DataClearUtil.clearAllData(context, true);
      }

      if (cancelled) {
         return -1;
      } else {
         // Stored in the static field before restore() runs, so cancelRestore can reach the
         // running task.
         restoreTask = new RecordRestorer(context, records, listener, excludeLocation);
         restoreTask.restore();
         if (cancelled) {
            DataClearUtil.clearAllData(context, true);
            DebugLog.debugLog("BackupHelper", "restore CANCEL");
            return -1;
         } else {
            notifyDataChanged(context);
            SharedDataStore.putString(context, "restore_activity", adid);
            SharedDataStore.putString(context, "restore_type", account);
            SharedDataStore.putLong(context, "restore_timestamp", System.currentTimeMillis());
            DebugLog.debugLog("BackupHelper", "restore SUCCESS");
            return 1;
         }
      }
   }

   /**
    * Decrypts the whole file into memory before touching existing data. Any read or decrypt code
    * other than 1 is returned without clearing anything.
    */
   public static synchronized int restoreFromFile(Context context, String pwd, String filename, boolean clearFirst, ProgressListener listener, String activityName, String programName) {
      cancelled = false;
      List records = new ArrayList();
      int error = readBackupFile(context, pwd, filename, records);
      return error != 1 ? error : applyRestore(context, clearFirst, records, listener, false, activityName, programName);
   }

   /**
    * All files are decrypted into one combined list before any data is cleared; the first file
    * that fails stops the merge and its code is returned. Only this path passes excludeLocation as
    * true.
    */
   static synchronized int restoreFromFiles(Context context, String pwd, File[] mergeFiles, boolean clearFirst, ProgressListener listener, String activityName, String programName) {
      cancelled = false;
      List records = new ArrayList();
      File[] files = mergeFiles;
      int len = mergeFiles.length;

      for(int index = 0; index < len; ++index) {
         File f = files[index];
         int error = readBackupFile(context, pwd, f.getPath(), records);
         if (error != 1) {
            return error;
         }
      }

      return applyRestore(context, clearFirst, records, listener, true, activityName, programName);
   }

   /**
    * Every path returns -1; no records are restored here. A valid payload is staged through
    * PendingRestoreFiles and the pending-restore preference is set, so later code can run the
    * restore. New-style codes are rejected on the lite edition, and old codes without a mapping
    * entry are rejected. Nothing is staged while an earlier restore is still pending.
    */
   static synchronized int restoreFromGoogleBackup(Context context, HashMap entryMap, int appVersionCode) {
      int curVer = getBackupVersion(context);
      DebugLog.debugLog("BackupHelper", "restoreFromGoogleBackup entryMap.size:" + entryMap.size() + " appVersionCode:" + appVersionCode);
      int backupVer;
      if (isPureVersion(appVersionCode)) {
         backupVer = appVersionCode;
         if (EditionUtility.isLiteEdition(context)) {
            DebugLog.debugLog("BackupHelper", "GoogleRestore Rejected: PURE to LITE not supported");
            return -1;
         }
      } else {
         backupVer = mapLegacyVersion(appVersionCode);
         if (backupVer == -1) {
            DebugLog.debugLog("BackupHelper", "GoogleRestore Rejected: Invalid appVersionCode");
            return -1;
         }
      }

      EventLogger.logMessage("GoogleRestore PENDING backupVer:" + backupVer + " curVer:" + curVer);
      DebugLog.debugLog("BackupHelper", "GoogleRestore PENDING backupVer:" + backupVer + " curVer:" + curVer);
      PreferenceStore pref = new PreferenceStore(context);
      // Keeps an earlier staged restore from being overwritten by a second incoming one.
      if (pref.isPendingRestore()) {
         return -1;
      }

      // The pending flag is set only when staging succeeds, so a failed write leaves no restore
      // marked pending.
      if (PendingRestoreFiles.writeBackupFiles(context, entryMap)) {
         pref.setPendingRestore(true);
      }

      return -1;
   }

   public static int restoreFromSdCard(Context context, String pwd, String filename, ProgressListener listener, String activityName) {
      return restoreFromSdCardImpl(context, pwd, filename, listener, activityName);
   }

   /**
    * Locates the named file under the SD backup path, then restores from it with clearFirst true.
    * The existing data is wiped only after the stream decrypts cleanly. The account type "sd" is
    * recorded as the restore type.
    */
   private static int restoreFromSdCardImpl(Context context, String pwd, String filename, ProgressListener listener, String activityName) {
      DebugLog.debugLog("BackupHelper", "restoreFromSD START, listener_not_null:" + (listener != null));
      cancelled = false;
      int error = findSdBackupFolder(context, filename);
      if (error != 1) {
         return error;
      } else {
         String account = "sd";
         InputStream inputStream = null;

         try {
            ContentResolver resolver = context.getContentResolver();
            inputStream = resolver.openInputStream(sdBackupFolder.getUri());
         } catch (FileNotFoundException e) {
            // The file was found but could not be opened, so the cached target is dropped and -2
            // is returned, the same code used when the tree is missing.
            sdBackupFolder = null;
            return -2;
         }

         return restoreFromStream(context, pwd, inputStream, true, listener, activityName, account);
      }
   }

   /**
    * Shared by the file and SD paths. The stream is read to the end and closed inside
    * readBackupStream before any data is changed.
    */
   public static synchronized int restoreFromStream(Context context, String pwd, InputStream inputStream, boolean clearFirst, ProgressListener listener, String activityName, String programName) {
      cancelled = false;
      List records = new ArrayList();
      int error = readBackupStream(context, pwd, inputStream, records);
      return error != 1 ? error : applyRestore(context, clearFirst, records, listener, false, activityName, programName);
   }

   /**
    * Records who made the backup, its type and the current time in SharedDataStore, then sends an
    * in-process broadcast that only receivers inside this app can get.
    */
   public static void notifyBackupDone(Context context, String adid, String account) {
      SharedDataStore.putString(context, "backup_activity", adid);
      SharedDataStore.putString(context, "backup_type", account);
      SharedDataStore.putLong(context, "backup_timestamp", System.currentTimeMillis());
      Intent intent = new Intent("jp.co.welrirel.android.emopar.backup.backuphelper.ACTION_BACKUP_DONE");
      androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
   }

   /**
    * commit() writes synchronously, so the URI is saved before getSdCardUri reads it back.
    */
   public static void saveSdCardUri(Context context, String treeUriString) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      prefs.edit().putString("pref_key_sdcard_uri", treeUriString).commit();
   }

   /**
    * A null output list makes the read a pure decrypt-and-check: the status is computed the same
    * way as for a restore, but the records are discarded.
    */
   public static int validateBackupFile(Context context, String pwd, String filePath) {
      return readBackupFile(context, pwd, filePath, (List)null);
   }

   public static int validateSdCard(Context context, String pwd, String filename) {
      cancelled = false;
      return validateSdCardBackup(context, pwd, filename);
   }

   /**
    * Reuses the SD lookup, so on success sdBackupFolder points at the file being validated, the
    * same field the writer uses.
    */
   private static int validateSdCardBackup(Context context, String pwd, String filename) {
      int error = findSdBackupFolder(context, filename);
      if (error != 1) {
         return error;
      } else {
         InputStream inputStream = null;

         try {
            ContentResolver resolver = context.getContentResolver();
            inputStream = resolver.openInputStream(sdBackupFolder.getUri());
         } catch (FileNotFoundException e) {
            sdBackupFolder = null;
            return -2;
         }

         return readBackupStream(context, pwd, inputStream, (List)null);
      }
   }

   /**
    * The done notice is sent only when the write and the read-back check both return 1.
    */
   public static synchronized int backupToSdCard(Context context, String pwd, String filename, ProgressListener listener, String activityName) {
      cancelled = false;
      int error = writeSdCardBackup(context, pwd, filename, listener);
      if (error == 1) {
         notifyBackupDone(context, activityName, "sd");
      }

      return error;
   }

   /**
    * Creates the target file, encrypts the full data set and writes it in one call. The written
    * file is then checked three ways: it must exist (-10), be non-empty (-10) and decrypt with the
    * same password (-11). A cancel seen after writing deletes the file and returns -1.
    */
   private static int writeSdCardBackup(Context context, String pwd, String filename, ProgressListener listener) {
      int error = prepareSdBackupFile(context, filename);
      if (error != 1) {
         return error;
      } else {
         OutputStream outputStream = null;

         try {
            // Encryption runs before the output is opened. An empty result from encryptBackup
            // writes 0 bytes and falls through to the length check below.
            byte[] encrypted = createBackupBytes(context, listener, pwd);
            ContentResolver resolver = context.getContentResolver();
            outputStream = resolver.openOutputStream(sdBackupFolder.getUri());
            outputStream.write(encrypted);
            outputStream.close();
         } catch (IOException e) {
            e.printStackTrace();
            if (outputStream != null) {
               try {
                  outputStream.close();
               } catch (IOException e1) {
                  e.printStackTrace();
               }
            }

            // A failed write removes the partial file, so the existence check below then returns
            // -10.
            if (sdBackupFolder.exists()) {
               sdBackupFolder.delete();
            }
         }

         if (cancelled) {
            sdBackupFolder.delete();
            listener.onProgress(0, 0);
            return -1;
         } else if (!sdBackupFolder.exists()) {
            return -10;
         } else if (sdBackupFolder.length() == 0L) {
            sdBackupFolder.delete();
            return -10;
         } else {
            // validateSdCard runs findSdBackupFolder again, which resets sdBackupFolder, so the
            // written file is kept here for deletion if validation fails.
            DocumentFile writtenFile = sdBackupFolder;
            error = validateSdCard(context, pwd, filename);
            if (error != 1) {
               writtenFile.delete();
               error = -11;
            }

            // Both branches return error: it is either 1 or -11.
            return error != 1 ? error : 1;
         }
      }
   }

   public static int backupToFile(Context context, String pwd, String filename) {
      return writeBackupFile(context, pwd, filename, (List)null);
   }

   /**
    * Writes to the app's private backup folder. A null records list builds a full backup with
    * raised table limits; otherwise the given list is encrypted with the current mapped version.
    * Codes: -3 when the folder cannot be made, -4 when an old file cannot be deleted, -5 when both
    * writes fail, -10 for a missing or empty result, -11 when it does not decrypt.
    */
   static int writeBackupFile(Context context, String pwd, String filename, List records) {
      String backupDirPath = getLocalBackupDir(context);
      File backupDir = new File(backupDirPath);
      if (!backupDir.exists()) {
         boolean created = backupDir.mkdirs();
         if (!created) {
            return -3;
         }
      }

      // getLocalBackupDir already ends in "/", so the path holds a double slash; java.io.File
      // drops repeated separators when it builds the file.
      String fullPath = backupDirPath + "/" + filename;
      File file = new File(fullPath);
      if (file.exists()) {
         boolean deleted = file.delete();
         if (!deleted) {
            return -4;
         }
      }

      FileOutputStream outputStream = null;
      byte[] encrypted_ = null;

      try {
         if (records == null) {
            encrypted_ = createFullBackupBytes(context, pwd);
         } else {
            int version = getBackupVersion(context);
            encrypted_ = encryptBackup(context, pwd, records, version);
         }

         outputStream = new FileOutputStream(file);
         outputStream.write(encrypted_);
         outputStream.close();
      } catch (IOException e) {
         e.printStackTrace();
         if (outputStream != null) {
            try {
               outputStream.close();
            } catch (IOException e1) {
               e.printStackTrace();
            }
         }

         if (file.exists()) {
            FileUtility.deleteWithRetry(file);
         }

         // Falls back to FileUtility.writeFileToSd with the same folder and name. It is tried only
         // when encryption produced bytes, and -5 is returned only when that also fails.
         if (encrypted_ == null || !FileUtility.writeFileToSd(context, backupDirPath, filename, encrypted_)) {
            return -5;
         }
      }

      // Re-created from the path so the checks see the result of either write route.
      file = new File(fullPath);
      if (!file.exists()) {
         return -10;
      } else if (file.length() == 0L) {
         FileUtility.deleteWithRetry(file);
         return -10;
      } else {
         int validateResult = validateBackupFile(context, pwd, fullPath);
         if (validateResult != 1) {
            FileUtility.deleteWithRetry(file);
            validateResult = -11;
         }

         return validateResult != 1 ? validateResult : 1;
      }
   }

   /**
    * Adds an incremental backup to entryMap and returns the new list of stored entry timestamps,
    * oldest first. Timed records after the last stored timestamp go under the current time as key.
    * No-timestamp data is rewritten whole under one fixed key. Older entries are then pruned, as
    * described at the pruning loop.
    */
   static synchronized List backupToGoogleBackup(Context context, List oldStateList, HashMap entryMap) {
      DebugLog.debugLog("BackupHelper", "backupToGoogleBackup oldStateList.size:" + oldStateList.size() + " entryMap.size:" + entryMap.size());
      long timestamp = System.currentTimeMillis();
      // Copied so the caller's list is not changed by the removals and the append below.
      oldStateList = new ArrayList(oldStateList);
      // Starts one millisecond after the newest stored entry, so records at that exact time are
      // not stored twice. With no entries, -1 is passed, the same value full backups use for the
      // start.
      long oldestTimestamp = oldStateList.size() > 0 ? (Long)oldStateList.get(oldStateList.size() - 1) + 1L : -1L;
      int appVersionCode = getBackupVersion(context);
      // Progress is not reported on this path.
      List timedRecords = collectTimedRecords(context, oldestTimestamp, timestamp, (ProgressListener)null, 0, 0);
      byte[] encrypted;
      if (timedRecords.size() > 0) {
         String stime = Long.toString(timestamp);
         encrypted = encryptBackup(context, "<GOOGLE_BACKUP_PASSWORD>", timedRecords, appVersionCode);
         entryMap.put(stime, encrypted);
      }

      List noTimedRecords = collectNoTimestampRecords(context, (ProgressListener)null, 0, 0, false);
      if (noTimedRecords.size() > 0) {
         entryMap.put("NoTimestamp_data", encryptBackup(context, "<GOOGLE_BACKUP_PASSWORD>", noTimedRecords, appVersionCode));
      }

      // Starts at the current time and drops to the smallest oldest-timestamp any timed class
      // reports at or above the constant threshold. If no class reports one, it stays at now and
      // every earlier entry is pruned.
      long orgOldestTimestamp = System.currentTimeMillis();
      Class[] classes = timedRecordClasses;
      int len = classes.length;

      int i;
      for(i = 0; i < len; ++i) {
         Class c = classes[i];

         try {
            Method method = c.getMethod("getOldestTimestamp", Context.class);
            Object retval_ = method.invoke((Object)null, context);
            long timestamp_ = (Long)retval_;
            if (timestamp_ >= 1396278000000L && orgOldestTimestamp > timestamp_) {
               orgOldestTimestamp = timestamp_;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Walks backwards so removing index i does not shift entries not yet visited. For example,
      // with stored [100, 200, 300] and an oldest record at 250, keys "100" and "200" are mapped
      // to null, which marks them for deletion, and the list becomes [300] before the new
      // timestamp is added.
      for(i = oldStateList.size() - 1; i >= 0; --i) {
         Long oldStateTimestamp = (Long)oldStateList.get(i);
         if (oldStateTimestamp < orgOldestTimestamp) {
            entryMap.put(Long.toString(oldStateTimestamp), null);
            oldStateList.remove(i);
         }
      }

      DebugLog.debugLog("BackupHelper", "bakup timed.size:" + timedRecords.size() + " noTimed.size:" + noTimedRecords.size());
      oldStateList.add(timestamp);
      return oldStateList;
   }

   /**
    * Sets the flag before stopping the task, so applyRestore sees the cancel once restore()
    * returns and wipes the partial data.
    */
   public static void cancelRestore() {
      cancelled = true;
      RecordRestorer task = restoreTask;
      if (task != null) {
         task.cancel();
      }

   }

   /**
    * New-style codes pass through legacyVersionMap, which is empty, so they come back unchanged.
    * Old codes are looked up in versionMap with -1 for any code not listed. For example, 10111
    * gives 20102, 10124 gives -1 and 20102 gives 20102.
    */
   private static int mapLegacyVersion(int appVersionCode) {
      if (isPureVersion(appVersionCode)) {
         return legacyVersionMap.indexOfKey(appVersionCode) >= 0 ? legacyVersionMap.get(appVersionCode) : appVersionCode;
      } else {
         return versionMap.get(appVersionCode, -1);
      }
   }

   /**
    * The first try reads with a plain ObjectInputStream. A StreamCorruptedException, thrown when
    * the serialization header does not match, triggers a second full decrypt that reads through
    * DecryptingObjectInputStream. Any other failure, or a failure on the second try, propagates.
    */
   static List decryptBackup(Context context, String pwd, byte[] encrypted, int appVersionCode) throws IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, BackupHelper.IncompatibleBackupException, NewerVersionBackupException {
      List records;
      try {
         records = decryptBackupStream(context, pwd, encrypted, appVersionCode, false);
      } catch (StreamCorruptedException e) {
         records = decryptBackupStream(context, pwd, encrypted, appVersionCode, true);
      }

      return records;
   }

   /**
    * Decrypts the whole buffer into memory, then reads in order an int data version, for versions
    * 10500 and up an int edition, then the record list. Decryption uses the same key derivation as
    * encryptBackup, and mode 2 is Cipher.DECRYPT_MODE.
    */
   private static List decryptBackupStream(Context context, String pwd, byte[] encrypted, int appVersionCode, boolean isLegacyMiko) throws IOException, ClassNotFoundException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, BackupHelper.IncompatibleBackupException, NewerVersionBackupException {
      Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
      Key secretKey = deriveAesKey(pwd.toCharArray());
      cipher.init(2, secretKey);
      ByteArrayInputStream encryptedStream = new ByteArrayInputStream(encrypted);
      CipherInputStream cipherStream = new CipherInputStream(encryptedStream, cipher);
      // Closing a ByteArrayInputStream has no effect, so the cipher stream can still read from it.
      encryptedStream.close();
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];

      int nread;
      while((nread = cipherStream.read(buffer, 0, buffer.length)) != -1) {
         outputStream.write(buffer, 0, nread);
      }

      byte[] decrypted = outputStream.toByteArray();
      cipherStream.close();
      ByteArrayInputStream inputStream = new ByteArrayInputStream(decrypted);
      ObjectInputStream objectStream;
      if (isLegacyMiko) {
         objectStream = new DecryptingObjectInputStream(context, inputStream);
      } else {
         objectStream = new ObjectInputStream(inputStream);
      }

      int dataVersion = objectStream.readInt();
      // For these two data versions the stream is reopened over the decrypted bytes by
      // BackupStreamOpener, and reading continues from the stream it returns.
      if (dataVersion == 70100 || dataVersion == 70101) {
         objectStream.close();
         objectStream = BackupStreamOpener.openBackupStream(context, decrypted, isLegacyMiko);
      }

      // Rejects data written by a newer mapped version than the running app, for example data
      // 30200 on an app that maps to 30100.
      if (dataVersion > appVersionCode) {
         DebugLog.debugLog("BackupHelper", "RESTORE-ERROR(NewerVersionBackupException) dataVersion:" + dataVersion + " currentVersion:" + appVersionCode);
         EventLogger.logMessage("RESTORE-ERROR(NewerVersionBackupException) dataVersion:" + dataVersion + " currentVersion:" + appVersionCode);
         throw new NewerVersionBackupException();
      } else {
         // Edition rules: standard-edition data cannot go into the lite edition, and any marker
         // other than 1 or 2 is rejected. Data older than 10500 has no marker and is rejected on
         // the lite edition. Lite data may go into the standard edition.
         if (dataVersion >= 10500) {
            // 1 = written by the standard edition, 2 = written by the lite edition
            int sourceEdition = objectStream.readInt();
            if (sourceEdition == 1 && EditionUtility.isLiteEdition(context)) {
               throw new BackupHelper.IncompatibleBackupException();
            }

            if (sourceEdition != 1 && sourceEdition != 2) {
               throw new BackupHelper.IncompatibleBackupException();
            }
         } else if (EditionUtility.isLiteEdition(context)) {
            throw new BackupHelper.IncompatibleBackupException();
         }

         List records = (List)objectStream.readObject();
         objectStream.close();
         return records;
      }
   }

   /**
    * Returns -6 when the path does not exist and -5 when it cannot be opened. Otherwise the status
    * is the one readBackupStream returns, and that method closes the stream.
    */
   static int readBackupFile(Context context, String pwd, String fullPath, List outRecords) {
      File file = new File(fullPath);
      if (!file.exists()) {
         return -6;
      } else {
         getBackupVersion(context);
         FileInputStream inputStream = null;

         try {
            inputStream = new FileInputStream(file);
            return readBackupStream(context, pwd, inputStream, outRecords);
         } catch (IOException e) {
            e.printStackTrace();
            if (inputStream != null) {
               try {
                  inputStream.close();
               } catch (IOException e1) {
                  e.printStackTrace();
               }
            }

            return -5;
         }
      }
   }

   /**
    * Reads the input to the end into memory and closes it, then decrypts against the running app's
    * mapped version. Status: -5 on a read failure; -8 on cipher, I/O or class errors, which covers
    * a wrong password or damaged data; -12 for newer data; -13 for an edition mismatch; 1 on
    * success.
    */
   private static int readBackupStream(Context context, String pwd, InputStream inputStream, List outRecords) {
      int version = getBackupVersion(context);

      byte[] encrypted;
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         byte[] byteBuffer = new byte[1024];

         while(true) {
            int nread = inputStream.read(byteBuffer);
            if (nread < 0) {
               encrypted = buffer.toByteArray();
               inputStream.close();
               buffer.close();
               break;
            }

            buffer.write(byteBuffer, 0, nread);
         }
      } catch (IOException e) {
         e.printStackTrace();
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (IOException e1) {
               e.printStackTrace();
            }
         }

         return -5;
      }

      List records;
      try {
         records = decryptBackup(context, pwd, encrypted, version);
      } catch (GeneralSecurityException e) {
         e.printStackTrace();
         return -8;
      } catch (IOException e) {
         e.printStackTrace();
         return -8;
      } catch (ClassNotFoundException e) {
         e.printStackTrace();
         return -8;
      } catch (NewerVersionBackupException e) {
         e.printStackTrace();
         return -12;
      } catch (BackupHelper.IncompatibleBackupException e) {
         e.printStackTrace();
         return -13;
      }

      // Appends rather than replaces, which lets restoreFromFiles gather several files into one
      // list.
      if (outRecords != null) {
         outRecords.addAll(records);
      }

      return 1;
   }

   @SneakyThrows
   static byte[] encryptBackup(Context context, String pwd, List urecords, int appVersionCode) {
      byte[] encrypted = new byte[0];

      try {
         Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
         Key secretKey = deriveAesKey(pwd.toCharArray());
         cipher.init(1, secretKey);
         ByteArrayOutputStream encryptedStream = new ByteArrayOutputStream();
         CipherOutputStream cipherOutputStream = new CipherOutputStream(encryptedStream, cipher);
         ObjectOutputStream objectOutputStream = new ObjectOutputStream(cipherOutputStream);
         int lite = EditionUtility.isLiteEdition(context) ? 2 : 1;
         objectOutputStream.writeInt(appVersionCode);
         objectOutputStream.writeInt(lite);
         objectOutputStream.writeObject(urecords);
         objectOutputStream.close();
         cipherOutputStream.close();
         encrypted = encryptedStream.toByteArray();
         encryptedStream.close();
      } catch (GeneralSecurityException e) {
         e.printStackTrace();
         return encrypted;
      }

      return encrypted;
   }

   /**
    * Progress runs over the sum of both record counts: timed records advance from 0, then
    * no-timestamp records continue from the timed count. For example, with 40 timed and 10 other
    * records, the last report is (50, 50) when every fetch matches its count. Scenario history is
    * read through getRecordsFromLocal here.
    */
   public static synchronized byte[] createBackupBytes(Context context, ProgressListener listener, String pwd) {
      Object mutex = new Object();
      ValvoRioManager valvoRioManager = ValvoRioManager.getInstance();
      if (valvoRioManager.isInstalled(context)) {
         // The connection is opened only when installed, yet disconnect is called with the same
         // mutex in either case.
         valvoRioManager.connect(context, mutex);
      }

      int timedRecordCount = getTimedRecordCount(context);
      int noTimedRecordCount = getNoTimestampRecordCount(context);
      int maxProgress = timedRecordCount + noTimedRecordCount;
      List allRecords = collectTimedRecords(context, -1L, -1L, listener, maxProgress, 0);
      allRecords.addAll(collectNoTimestampRecords(context, listener, maxProgress, timedRecordCount, true));
      ValvoRioManager.getInstance().disconnect(mutex);
      int appVersionCode = getBackupVersion(context);
      return encryptBackup(context, pwd, allRecords, appVersionCode);
   }

   /**
    * Like createBackupBytes but without progress, and it reads scenario history through
    * getRecords. The record limits of the location and vehicle tables are raised while collecting.
    * Afterward they are set back to fixed values, not to whatever they held before.
    */
   private static synchronized byte[] createFullBackupBytes(Context context, String pwd) {
      Object mutex = new Object();
      ValvoRioManager valvoRioManager = ValvoRioManager.getInstance();
      if (valvoRioManager.isInstalled(context)) {
         valvoRioManager.connect(context, mutex);
      }

      LocationDBRecord.RECORD_LIMIT = 6000;
      VehicleDBRecord.RECORD_LIMIT = 2000;
      List allRecords = collectTimedRecords(context, -1L, -1L, (ProgressListener)null, 0, 0);
      allRecords.addAll(collectNoTimestampRecords(context, (ProgressListener)null, 0, 0, false));
      LocationDBRecord.RECORD_LIMIT = 1200;
      VehicleDBRecord.RECORD_LIMIT = 600;
      ValvoRioManager.getInstance().disconnect(mutex);
      int appVersionCode = getBackupVersion(context);
      return encryptBackup(context, pwd, allRecords, appVersionCode);
   }

   /**
    * Returns only SD-card entries; the local backup folder is not listed.
    */
   public static ArrayList listBackupFiles(Context context) {
      ArrayList files = new ArrayList();
      return listSdCardBackups(context);
   }

   /**
    * Walks the fixed segment path from the granted tree root, skipping the empty segments split
    * produces. A missing PRIVATE folder is tolerated, and the walk goes on in the current folder.
    * Any other missing segment yields an empty list, as does a missing or unreadable tree.
    */
   private static ArrayList listSdCardBackups(Context context) {
      ArrayList files = new ArrayList();
      Uri treeUri = getSdCardUri(context);
      if (treeUri == null) {
         return files;
      } else {
         DocumentFile treeRoot = DocumentFile.fromTreeUri(context, treeUri);
         if (treeRoot != null && !treeRoot.exists()) {
            return files;
         } else {
            DocumentFile docFile = treeRoot;
            String[] parts = (new String("/PRIVATE/SHARP/BACKUP/EMOPAR/")).split("/");
            int len = parts.length;

            for(int index = 0; index < len; ++index) {
               String part = parts[index];
               if (!TextUtils.isEmpty(part)) {
                  if (docFile == null) {
                     break;
                  }

                  DocumentFile nextFile = docFile.findFile(part);
                  if (nextFile == null) {
                     if (part.equals("PRIVATE")) {
                        continue;
                     }

                     docFile = null;
                     break;
                  }

                  docFile = nextFile;
               }
            }

            if (docFile == null) {
               return files;
            } else {
               DocumentFile[] children = docFile.listFiles();
               // Name order equals time order, because every accepted name starts with 14 digits.
               Arrays.sort(children, (o1, o2) -> {
                  return compareByName(o1, o2);
               });
               // find() with only a leading anchor accepts names that start with 14 digits
               // followed by any character and "ebk"; anything may follow, since there is no end
               // anchor.
               Pattern pattern = Pattern.compile("^[0-9]{14}\\.ebk");
               DocumentFile[] childArray = children;
               len = children.length;

               for(int index = 0; index < len; ++index) {
                  DocumentFile child = childArray[index];
                  String name = child.getName();
                  Matcher matcher = pattern.matcher(name);
                  if (!name.equals(".") && !name.equals("..") && matcher.find()) {
                     files.add(name);
                  }
               }

               return files;
            }
         }
      }
   }

   /**
    * The encrypted bytes are gzip-compressed, then Base64-encoded with flag 2 (NO_WRAP), so the
    * string has no line breaks.
    */
   public static synchronized String exportBackupBase64(Context context, ProgressListener listener, String pwd) throws IOException {
      ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
      OutputStream gzipOutputStream = new GZIPOutputStream(byteOutputStream);
      byte[] backupBytes = createBackupBytes(context, listener, pwd);
      gzipOutputStream.write(backupBytes);
      gzipOutputStream.close();
      byteOutputStream.close();
      byte[] base64Result = byteOutputStream.toByteArray();
      return Base64.encodeToString(base64Result, 2);
   }

   /**
    * Maps the installed versionCode through mapLegacyVersion; for example, an install at 10120
    * writes and accepts data up to 30100. Returns -1 when the package lookup fails; an unlisted
    * old code also gives -1. The flag 1 is GET_ACTIVITIES.
    */
   static int getBackupVersion(Context context) {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo pkgInfo = null;

      try {
         pkgInfo = packageManager.getPackageInfo(context.getPackageName(), 1);
      } catch (PackageManager.NameNotFoundException e) {
         e.printStackTrace();
         return -1;
      }

      return mapLegacyVersion(pkgInfo.versionCode);
   }

   /**
    * Read-only counterpart of prepareSdBackupFile. Nothing is created, and on success
    * sdBackupFolder holds the existing file. Codes: -14 with no saved tree URI, -2 for a missing
    * tree, -3 when the folder or the file is absent, -1 when cancelled.
    */
   private static int findSdBackupFolder(Context context, String filename) {
      sdBackupFolder = null;
      Uri treeUri = getSdCardUri(context);
      if (treeUri == null) {
         DebugLog.logError("BackupHelper", "ERR_PERMISSION_NOT_GRANTED");
         return -14;
      } else {
         DocumentFile treeRoot = DocumentFile.fromTreeUri(context, treeUri);
         if (treeRoot != null && !treeRoot.exists()) {
            DebugLog.logError("BackupHelper", "ERR_SD_NOT_FOUND");
            return -2;
         } else {
            DocumentFile docFile = treeRoot;
            String[] parts = (new String("/PRIVATE/SHARP/BACKUP/EMOPAR/")).split("/");
            int len = parts.length;

            for(int index = 0; index < len; ++index) {
               String part = parts[index];
               if (!TextUtils.isEmpty(part) && docFile != null) {
                  DocumentFile nextFile = docFile.findFile(part);
                  if (nextFile == null) {
                     if (part.equals("PRIVATE")) {
                        continue;
                     }

                     // Setting null ends the walk; the loop keeps running but skips the remaining
                     // segments.
                     docFile = null;
                  } else {
                     docFile = nextFile;
                  }
               }
            }

            if (docFile != null && docFile.exists()) {
               DocumentFile fileEntry = docFile.findFile(filename);
               if (fileEntry != null && fileEntry.exists()) {
                  if (cancelled) {
                     return -1;
                  } else {
                     sdBackupFolder = fileEntry;
                     return 1;
                  }
               } else {
                  DebugLog.logError("BackupHelper", "ERR_CANT_CREATE_FOLDER");
                  return -3;
               }
            } else {
               DebugLog.logError("BackupHelper", "ERR_CANT_CREATE_FOLDER");
               return -3;
            }
         }
      }
   }

   /**
    * The same relative path as on the SD card, placed under the app's private files directory,
    * with a trailing slash.
    */
   static String getLocalBackupDir(Context context) {
      StringBuffer path = new StringBuffer();
      File filesDir = context.getFilesDir();
      path.append(filesDir);
      path.append("/PRIVATE/SHARP/BACKUP/EMOPAR/");
      return path.toString();
   }

   /**
    * Walks the same path as the readers but creates each missing folder, PRIVATE included. An
    * existing file of that name is deleted first (-4 if that fails). A new one is then created and
    * kept in sdBackupFolder (-5 if creation returns null). If a folder cannot be created the walk
    * ends with null, which gives -3.
    */
   private static int prepareSdBackupFile(Context context, String filename) {
      sdBackupFolder = null;
      Uri treeUri = getSdCardUri(context);
      if (treeUri == null) {
         DebugLog.logError("BackupHelper", "ERR_PERMISSION_NOT_GRANTED");
         return -14;
      } else {
         DocumentFile treeRoot = DocumentFile.fromTreeUri(context, treeUri);
         if (treeRoot != null && !treeRoot.exists()) {
            DebugLog.logError("BackupHelper", "ERR_SD_NOT_FOUND");
            return -2;
         } else {
            DocumentFile docFile = treeRoot;
            String[] parts = (new String("/PRIVATE/SHARP/BACKUP/EMOPAR/")).split("/");
            String[] partArray = parts;
            int len = parts.length;

            for(int index = 0; index < len; ++index) {
               String part = partArray[index];
               if (!TextUtils.isEmpty(part)) {
                  if (docFile == null) {
                     break;
                  }

                  DocumentFile nextFile = docFile.findFile(part);
                  if (nextFile == null) {
                     nextFile = docFile.createDirectory(part);
                  }

                  docFile = nextFile;
               }
            }

            if (docFile != null && docFile.exists()) {
               DocumentFile fileEntry = docFile.findFile(filename);
               if (fileEntry != null && !fileEntry.delete()) {
                  DebugLog.logError("BackupHelper", "ERR_CANT_OVERWRITE_FILE");
                  return -4;
               } else if (cancelled) {
                  return -1;
               } else {
                  sdBackupFolder = docFile.createFile("application/x-expandedbook", filename);
                  if (sdBackupFolder == null) {
                     return -5;
                  } else {
                     return 1;
                  }
               }
            } else {
               DebugLog.logError("BackupHelper", "ERR_CANT_CREATE_FOLDER");
               return -3;
            }
         }
      }
   }

   /**
    * Parses the leading timestamp of each SD backup name and keeps the latest. The comparison is
    * >=, so among equal times the later name in list order wins. Names that fail to parse are
    * skipped. Returns null when there are none.
    */
   public static String getLatestBackupName(Context context) {
      ArrayList fileList = listBackupFiles(context);
      // "kk" is hour of day from 1 to 24; the pattern must match the one used to name the files.
      DateFormat df = new SimpleDateFormat("yyyyMMddkkmmss", Locale.getDefault());
      String latestName = null;
      long latestTime = -1L;

      Iterator iterator = fileList.iterator();

      while(iterator.hasNext()) {
         String name = (String)iterator.next();
         String stamp = name.replace(".ebk", "");

         try {
            Date date = df.parse(stamp);
            long time = date.getTime();
            if (time >= latestTime) {
               latestName = name;
               latestTime = time;
            }
         } catch (ParseException e) {
            e.printStackTrace();
         }
      }

      return latestName;
   }

   /**
    * The no-timestamp counterpart of collectTimedRecords. fromLocal switches only scenario history
    * to getRecordsFromLocal, and a class whose call throws contributes nothing.
    */
   private static ArrayList collectNoTimestampRecords(Context context, ProgressListener listener, int maxProgress, int currentProgress, boolean fromLocal) {
      ArrayList allRecords = new ArrayList();
      if (listener != null) {
         listener.onProgress(maxProgress, currentProgress);
      }

      Class[] classes = noTimestampRecordClasses;
      int len = classes.length;

      for(int index = 0; index < len; ++index) {
         Class c = classes[index];

         try {
            Method method = null;
            if (c.equals(ScenarioHistoryDBRecord.class) && fromLocal) {
               method = c.getMethod("getRecordsFromLocal", Context.class);
            } else {
               method = c.getMethod("getRecords", Context.class);
            }

            List records = (List)method.invoke((Object)null, context);
            allRecords.addAll(records);
            if (listener != null) {
               currentProgress += records.size();
               listener.onProgress(maxProgress, currentProgress);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return allRecords;
   }

   /**
    * Supplies the second half of the progress maximum in createBackupBytes. Unlike hasAnyRecords
    * it also counts scenario history.
    */
   private static int getNoTimestampRecordCount(Context context) {
      int count = 0;
      Class[] classes = noTimestampRecordClasses;
      int len = classes.length;

      for(int index = 0; index < len; ++index) {
         Class c = classes[index];

         try {
            Method method = c.getMethod("getRecordCount", Context.class);
            Object retval_ = method.invoke((Object)null, context);
            count += (Integer)retval_;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return count;
   }

   /**
    * Reads the tree URI stored by saveSdCardUri; null when none was saved, which the SD paths
    * report as -14.
    */
   public static Uri getSdCardUri(Context context) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
      String uriString = prefs.getString("pref_key_sdcard_uri", (String)null);
      return uriString != null ? Uri.parse(uriString) : null;
   }

   static {
      // Maps old app version codes to the data version written into backups
      versionMap = new SparseIntArray();
      versionMap.append(10102, 10500);
      versionMap.append(10103, 10500);
      versionMap.append(10104, 10500);
      // Several old codes can share one data version, for example 10121 to 10123 all map to 30102.
      // A code missing from the list, such as 10124, maps to -1 and is refused.
      versionMap.append(10110, 20101);
      versionMap.append(10111, 20102);
      versionMap.append(10112, 20103);
      versionMap.append(10113, 20104);
      versionMap.append(10114, 20105);
      versionMap.append(10115, 20106);
      versionMap.append(10116, 20107);
      versionMap.append(10117, 20108);
      versionMap.append(10118, 20109);
      versionMap.append(10119, 20200);
      versionMap.append(10120, 30100);
      versionMap.append(10121, 30102);
      versionMap.append(10122, 30102);
      versionMap.append(10123, 30102);
      versionMap.append(10125, 30200);
      versionMap.append(10126, 30230);
      versionMap.append(-999, 99999999);
      // Left empty, so new-style codes are used as their own data version.
      legacyVersionMap = new SparseIntArray();
      // Array order sets the order of records in a backup and of progress steps. Timed classes
      // always come before no-timestamp ones in the stored list.
      timedRecordClasses = new Class[]{DayHabitDBRecord.class, HabitHistoryDBRecord.class, LocationDBRecord.class, LocationPointDBRecord.class, PedometerHistoryDBRecord.class, MostFarVisitDailyDBRecord.class, MostFarVisitTotalDBRecord.class, ChargeLessTimeHistoryDBRecord.class, PrefVisitDBRecord.class, VisitCacheDBRecord.class, EventVisitDBRecord.class, SpotVisitDBRecord.class};
      noTimestampRecordClasses = new Class[]{HabitSummaryDBRecord.class, HomeDBRecord.class, ScenarioHistoryDBRecord.class, OperationHistoryDBRecord.class, CharacterExpressionDBRecord.class, CurrentCharacterDBRecord.class, InterestsDBRecord.class, VehicleDBRecord.class, GetOnOffHistoryRecord.class, MostFarVisitDBRecord.class, SharedDataDBRecord.class, ChargeLessTimeDBRecord.class, OtherPreferenceVirtualDBRecord2.class, PhotopaHistoryDBRecord.class, PhotopaMyTopicDBRecord.class, CareListTodoDBRecord.class, ViewNewsKeywordBackupRecord.class, RailLineSectionDBRecord.class, RailRouteDBRecord.class, SpeakCountHistoryDBRecord.class, CharacterUseDBRecord.class, MonthlyClimbDBRecord.class, PreferenceVirtualDBRecord.class};
   }

   /**
    * Raised for edition mismatches or unknown edition markers; readBackupStream turns it into -13.
    */
   private static class IncompatibleBackupException extends Exception {
      private IncompatibleBackupException() {
      }
   }

   /**
    * Raised when backup data carries a higher version than the running app; readBackupStream turns
    * it into -12.
    */
   static class NewerVersionBackupException extends Exception {
   }
}
