package jp.co.welrirel.android.emopar.upload;

import app.db.SharedDataStore;

import app.device2.AccessLog;

import app.download2.HttpHelper;

import app.util.DebugLog;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.File;
import java.util.ArrayList;

import pridania.EpsUploader;
import pridania.VoiceUploader;

import org.json.JSONException;
import org.json.JSONObject;

import valvorio.ValvoRioManager;

/**
 * Builds and sends user-data payloads.
 *
 * <p>Supports three upload modes:
 * <ul>
 *   <li>{@link #uploadPending} — upload data in the interval since the last upload.</li>
 *   <li>{@link #uploadCurrent} — upload a payload built for the current time.</li>
 *   <li>{@link #uploadWithExtra} — append a one-off JSON object in the same request.</li>
 * </ul>
 */
public class UserDataUploader {

    /**
     * Collects and uploads data from the last upload time to the current moment.
     * Also uploads the collected voice log files and deletes the local files.
     *
     * @param context       application context
     * @param valbeLor       identifier passed to the payload builder
     * @return {@code currentTime} on success, {@code -1} on failure,
     *         {@code -2} if no payload could be built
     */
    protected long uploadPending(Context context, String valbeLor) {
        long currentTime = System.currentTimeMillis();
        // With no stored time, the window defaults to the last 24 hours.
        long lastUploadTime = SharedDataStore.getLong(context, "default_upload_time", currentTime - 86400000L);
        // 10日間を超える場合は10日間のみのデータをアップロードする
        if((currentTime - lastUploadTime) > 864000000L){
            lastUploadTime = currentTime - 864000000L;
        }

        DebugLog.debugLog("UserDataUploader", "lastUpload:" + lastUploadTime);

        JSONObject payload = UploadPayloadBuilder.buildTimedPayload(
                context, lastUploadTime, currentTime, valbeLor);
        // This returns before the Wi-Fi lock is taken, so there is nothing to release.
        if(payload == null){
            return -2;
        }

        // This lock is paired with the release at the end of the method.
        WifiManager.WifiLock multicastLock = HttpHelper.acquireWifiLock(context, 5000, 3, "UserDataUploader");

        // Only the text up to the first '}' is logged, so the log shows just the head of the
        // payload.
        DebugLog.debugLog("UserDataUploader", "upload to server:" + payload.toString().split("\\}")[0]);
        EpsUploader uploader = new EpsUploader(context);
        AccessLog.logEvent(context, "DataUpload", null);
        boolean result = uploader.upload(payload);
        AccessLog.logFlag(context, "DataUpload", result);

        long time = result ? currentTime : -1;

        //音声データのアップロード処理（音声前処理モジュール）
        ArrayList<String> fileNames = ValvoRioManager.getInstance().collectLogFiles();
        VoiceUploader voiceUploader = new VoiceUploader(context, valbeLor);
        voiceUploader.upload(fileNames);
        for(String file : fileNames){
            new File(file).delete();
        }

        multicastLock.release();

        return time;

    }

    /**
     * Uploads immediately with an extra JSON object appended to the payload.
     *
     * @param context     application context
     * @param valbeLor     identifier passed to the payload builder
     * @param key         JSON key for the extra object
     * @param jobj        the extra object to embed
     * @return {@code currentTime} on success, {@code -1} on failure, {@code -2} if no payload could be built
     */
    protected long uploadWithExtra(Context context, String valbeLor, String key, JSONObject jobj) {
        long currentTime = System.currentTimeMillis();
        JSONObject payload = UploadPayloadBuilder.buildBasicPayload(context, currentTime, valbeLor);
        if(payload == null){
            return -2;
        }
        try{
            // put replaces any existing value under the same key. A JSON failure is reported as
            // -2, the same as a missing payload.
            payload.put(key, jobj);
        }catch(JSONException ex) {
            return -2;
        }

        WifiManager.WifiLock multicastLock = HttpHelper.acquireWifiLock(context, 5000, 3, "UserDataUploader");

        DebugLog.debugLog("UserDataUploader", "upload to server:" + payload.toString().split("\\}")[0]);
        EpsUploader uploader = new EpsUploader(context);
        AccessLog.logEvent(context, "DataUpload", null);
        boolean result = uploader.upload(payload);
        AccessLog.logFlag(context, "DataUpload", result);
        long time = result ? currentTime : -1;

        multicastLock.release();

        return time;
    }

    /**
     * Uploads the payload built for the current time.
     *
     * @param context       application context
     * @param valbeLor       identifier passed to the payload builder
     * @return {@code currentTime} on success, {@code -1} on failure, {@code -2} if no payload could be built
     */
    protected long uploadCurrent(Context context, String valbeLor) {
        long currentTime = System.currentTimeMillis();
        // Unlike the other two modes, no Wi-Fi lock is taken here.
        JSONObject jobj = UploadPayloadBuilder.buildConsentPayload(context, currentTime, valbeLor);
        if(jobj == null){
            return -2;
        }
        DebugLog.debugLog("UserDataUploader", "upload to server:" + jobj.toString().split("\\}")[0]);
        EpsUploader uploader = new EpsUploader(context);
        AccessLog.logEvent(context, "DataUpload", null);
        boolean result = uploader.upload(jobj);
        AccessLog.logFlag(context, "DataUpload", result);
        return result ? currentTime : -1;
    }
}
