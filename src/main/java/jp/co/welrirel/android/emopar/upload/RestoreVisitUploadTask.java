/*
 * A variant of UploadTask that uploads current data through UserDataUploader.uploadCurrent and
 * handles the result inside doInBackground. On a positive result, which is taken as the upload
 * time, it moves default_upload_time into default_second_last_upload_time, stores the new time and
 * reports 1. Otherwise it reports the result cast to int.
 */
package jp.co.welrirel.android.emopar.upload;

import app.db.SharedDataStore;
import app.util.DebugLog;

import android.content.Context;

public class RestoreVisitUploadTask extends UploadTask
{
    public RestoreVisitUploadTask(Context c, Listener l)
    {
        // Passing false makes the base constructor call fetchValbeLor with true, and upload times
        // are recorded below.
        super(c, l, false);
    }
    
    @Override
    protected Object doInBackground(Object... params)
    {
        // 0.1 秒待つ
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        UserDataUploader uploader = new UserDataUploader();
        long result = uploader.uploadCurrent(context, valbeLor);
        DebugLog.debugLog("RestoreVisitUploadTask", "updated result:" + result);
        
        int ret;
        if ( result > 0 )
        {
            long updateTime = result;
            // With no stored time, the second-last time becomes 86,400,000 ms, one day, before the
            // new time.
            long last = SharedDataStore.getLong(
                    context,
                    "default_upload_time",
                    updateTime - 24 * 60 * 60 * 1000);
            SharedDataStore.putLong(context, 
                    "default_upload_time", updateTime);
            SharedDataStore.putLong(context,
                    "default_second_last_upload_time", last);
            ret = 1;
        }
        else
        {
            ret = (int)result;
        }
        if ( listener != null )
        {
            // Called on the background thread rather than the main thread as in UploadTask, so the
            // listener must not touch views directly.
            listener.onResult(ret);
        }
        return null;
    }

    /**
     * Overridden so that the base version, which unboxes a Long, never sees the null returned
     * above.
     */
    @Override
    protected void onPostExecute(Object result)
    {
        // 何もしない

    }
}
