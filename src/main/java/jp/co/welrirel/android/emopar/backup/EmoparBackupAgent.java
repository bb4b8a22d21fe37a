/*
 * Connects the Android key-value backup framework to BackupHelper. onBackup reads the last run's
 * timestamps from the old state file, lets backupToGoogleBackup fill a map of entity keys to
 * bytes, writes each entry to the output, and stores the returned timestamps as raw longs in the
 * new state file. onRestore does nothing when the policy is already agreed; otherwise it reads
 * every entity into a map, passes the map with the app version code to restoreFromGoogleBackup,
 * and marks or clears the restoring flag from the result.
 */
package jp.co.welrirel.android.emopar.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import app.settings.PreferenceStore;
import app.util.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmoparBackupAgent extends BackupAgent {

  /**
   * Reads longs until the stream ends, so an empty state file gives an empty list; the end arrives
   * as an EOFException caught with other I/O errors, so a trailing value shorter than 8 bytes or a
   * read error just stops the list.
   */
  private static List readTimestamps(final ParcelFileDescriptor oldState) {
    FileInputStream inputStream = null;
    DataInputStream inputData = null;
    final ArrayList<Long> resultList = new ArrayList<Long>();

    // Streamメソッドで読み込む
    inputStream = new FileInputStream(oldState.getFileDescriptor());
    inputData = new DataInputStream(inputStream);
    try {
      while (true) {
        final long timeValue = inputData.readLong();
        resultList.add(timeValue);
      }
    } catch (final IOException e) {
      // 末尾に達した EOFException もここに入ってくる
      e.printStackTrace();
    } finally {
      // 後始末をする
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (final IOException ex) {
        ex.printStackTrace();
      }
      try {
        if (inputData != null) {
          inputData.close();
        }
      } catch (final IOException ex) {
        ex.printStackTrace();
      }
    }
    return resultList;
  }

  @Override
  public void onBackup(final ParcelFileDescriptor oldState, final BackupDataOutput data,
    final ParcelFileDescriptor newState) throws IOException {

    // 直近の処理完了時刻をoldStateから読み取る
    final List timeList = readTimestamps(oldState);
    // Source DBからデータをロードしてDataOutputに保存する
    final HashMap<String, byte[]> eachData = new HashMap<String, byte[]>();
    // The helper receives the old timestamps and returns the list to store for the next run, while
    // filling eachData with the entities to write.
    final List outTimeList = BackupHelper.backupToGoogleBackup(EmoparBackupAgent.this.getApplicationContext(), timeList, eachData);
    // DataOutputにデータを書き出す
    for (final Map.Entry<String, byte[]> entry : eachData.entrySet()) {
      final String key = entry.getKey();
      final byte[] dataBuf = entry.getValue();
      // A null value becomes size -1, which the backup framework treats as deleting that key; an
      // empty array writes a header of size zero and no data.
      int dataSize = -1;
      if (dataBuf != null) {
        dataSize = dataBuf.length;
      }
      // NG系データもここに来る
      data.writeEntityHeader(key, dataSize);
      if (dataSize > 0) {
          data.writeEntityData(dataBuf, dataSize);
      }
    }

    // サイクル終了時刻をnewStateに残す
    FileOutputStream outputStream = null;
    DataOutputStream outputData = null;
    // Streamメソッドで出力する
    outputStream = new FileOutputStream(newState.getFileDescriptor());
    try {
      outputData = new DataOutputStream(outputStream);
      try {
        // Each timestamp is written in list order as an 8-byte long, the format readTimestamps
        // expects on the next run.
        for (final Long outTime : (List<Long>)outTimeList) {
          outputData.writeLong(outTime);
        }
      } finally {
        if (outputData != null) {
          outputData.close();
        }
      }
    } finally {
      if (outputStream != null) {
        outputStream.close();
      }
    }
  }

  @Override
  public void onRestore(final BackupDataInput data, final int arg1_appVersionCode,
    final ParcelFileDescriptor arg2_newState) throws IOException {
    // すでにポリシー同意済みの場合は何もしない。
    final PreferenceStore preferenceStore = new PreferenceStore(EmoparBackupAgent.this.getApplicationContext());
    // Once isPolicyAgreed is true, no entity is read and the restoring flag is left unchanged.
    if (preferenceStore.isPolicyAgreed()) {
    	// リストアを抑止する
    	DebugLog.debugLog("EmoparBackupAgent", "nothing to do");
    	return;
    }
    
    DebugLog.setEnabled(true);
    final HashMap<String, byte[]> eachData = new HashMap<String, byte[]>();
    DebugLog.setEnabled(true);
	DebugLog.debugLog("EmoparBackupAgent", "onRestore start");
	
    // 各エンティティのデータをすべて読み出しておく
    while (data.readNextHeader()) {
      final String key = data.getKey();
      final int dataSize = data.getDataSize();
      DebugLog.debugLog("EmoparBackupAgent", "dataSize:" + dataSize);
      // Each entity is read whole into memory before any is restored, so the helper sees all keys
      // at once.
      final byte[] dataBuf = new byte[dataSize];
      data.readEntityData(dataBuf, 0, dataSize);
      eachData.put(key, dataBuf);
    }
    // 読み出したデータをDBに納める
    final int nResult = BackupHelper.restoreFromGoogleBackup(EmoparBackupAgent.this.getApplicationContext(), eachData, arg1_appVersionCode);
    final PreferenceStore store = new PreferenceStore(EmoparBackupAgent.this.getApplicationContext());
    // Only a result of 1 marks a restore; every other code clears the flag.
    if (nResult == 1) {
      store.markRestoring();
    } else { // 失敗は、リストアを抑止する
      store.clearRestoring();
    }
    DebugLog.debugLog("EmoparBackupAgent", "onRestore finish");
    return;
  }

}
