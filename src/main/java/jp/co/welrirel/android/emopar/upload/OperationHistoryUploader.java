/*
 * Records a re-consent operation by wrapping its name and the current time in a JSON object and
 * uploading it as type "reconsent" through OneTimeUploadTask.
 */
package jp.co.welrirel.android.emopar.upload;

import app.util.DebugLog;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class OperationHistoryUploader
{
	/**
	 * 再同意時のログアップロード
	 */
    public static void uploadReconsentLog(Context context, String operation)
    {
    	DebugLog.debugLog("OperationHistoryUploader", "uploadReConsentLog : " + operation);

    	JSONObject jo = new JSONObject();
		try {
			jo.put("operation", operation);
			jo.put("timestamp", System.currentTimeMillis());
			OneTimeUploadTask task = new OneTimeUploadTask(context, null, "reconsent" , jo);

			// Runs on the thread pool executor, so this upload does not queue behind other
			// AsyncTasks on the serial default executor; if building the JSON failed, nothing is
			// uploaded.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (JSONException e) {
			// 例外は無視する
		}
    }
}
