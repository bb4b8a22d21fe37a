/*
 * Uploads pending user data in the background and reports a result code to an optional Listener on
 * the main thread. doInBackground returns the long from UserDataUploader.uploadPending.
 * onPostExecute treats a positive value as the upload time, may rotate the stored upload times,
 * and deletes uploaded planner history. It then passes on 1, or the non-positive value itself.
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.SharedDataStore;
import app.download2.ValbeLor;
import app.planner.PlannerHistoryDao;
import app.util.DebugLog;

import android.content.Context;
import android.os.AsyncTask;

public class UploadTask extends AsyncTask
{
    /**
     * Receives 1 on success, or the uploader's non-positive result otherwise.
     */
    public interface Listener {
        void onResult(int code);
    }

    protected Context context;
    protected String valbeLor;
    protected Listener listener;
    // true の場合はアップロード時間を更新しない
    private boolean advanceUploadTime; 
    public UploadTask(Context c, Listener l, boolean addUpload)
    {
        this.context = c;
        this.listener = l;
        this.advanceUploadTime = addUpload;
        // The flag passed to fetchValbeLor is the inverse of addUpload.
        this.valbeLor = ValbeLor.fetchValbeLor(context, 
        		(addUpload == false));
    }
    
	@Override
	protected Object doInBackground(Object... arg0) {
        UserDataUploader uploader = new UserDataUploader();
        return Long.valueOf(uploader.uploadPending(context, valbeLor));
	}

    @Override
    protected void onPostExecute(Object result)
    {
        // Relies on doInBackground returning a Long; a subclass that returns anything else must
        // override this method, as RestoreVisitUploadTask does.
        long longResult = ((Long)result).longValue();
        DebugLog.debugLog("UploadTask", "updated result:" + longResult);
        int ret;

        if ( longResult > 0 )
        {
            if ( advanceUploadTime == false )
            {
                // アップロード時間を更新する
                long updateTime = longResult;
                // The previous upload time becomes the second-last time; with none stored, it
                // defaults to one day, 86,400,000 ms, before the new time.
                long last = SharedDataStore.getLong(context,
                        "default_upload_time",
                        updateTime - 24 * 60 * 60 * 1000);
                SharedDataStore.putLong(context,
                        "default_upload_time", updateTime);
                SharedDataStore.putLong(context,
                        "default_second_last_upload_time", last);
            }
            // Runs on every success, whether or not the times were updated.
            PlannerHistoryDao.deleteUploadedData(context);
            ret = 1;
        }
        else
        {
            // The non-positive result is passed on unchanged, so 0 stays 0.
            ret = (int)longResult;
        }

        if ( listener != null ) {
            listener.onResult(ret);
        }

    }
}
