/*
 * Runs a single extra upload off the main thread. The constructor resolves the id with
 * ValbeLor.fetchValbeLor on the calling thread, doInBackground passes the type and payload to
 * UserDataUploader.uploadWithExtra, and onPostExecute only logs the code that comes back.
 */
package jp.co.welrirel.android.emopar.upload;

import app.download2.ValbeLor;
import app.util.DebugLog;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;

public class OneTimeUploadTask extends AsyncTask {

    public interface Callback {
    }

    private Context context;
    private String valbeLor;
    private String type;
    private JSONObject payload;

    OneTimeUploadTask(Context context, Callback listener, String type,
            JSONObject payload) {
        this.context = context;
        this.valbeLor = ValbeLor.fetchValbeLor(context, 
        		false);
        this.type = type;
        this.payload = payload;
    }

    @Override
    protected Object doInBackground(Object... params) {
        UserDataUploader uploader = new UserDataUploader();
        return Long.valueOf(uploader.uploadWithExtra(context, valbeLor, type,
                payload));
    }

    @Override
    protected void onPostExecute(Object result) {
        // The cast relies on doInBackground always returning a Long.
        DebugLog.debugLog("OneTimeUploadTask", "updated result:" + ((Long)result).longValue());
    }
}
