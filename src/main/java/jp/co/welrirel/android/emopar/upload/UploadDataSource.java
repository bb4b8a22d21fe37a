package jp.co.welrirel.android.emopar.upload;

import android.content.Context;

import org.json.JSONException;

/**
 * Source of one component of an upload payload.
 */
interface UploadDataSource {
    /**
     * Collects the data this source contributes to the upload payload.
     *
     * @param context application context
     * @param from    start of the time range (epoch ms)
     * @param to      end of the time range (epoch ms)
     * @return the collected data
     * @throws JSONException if serialization fails
     */
    Object collectData(Context context, long from, long to) throws JSONException;

    /**
     * @return the JSON key to use in the payload body
     */
    String getKey();
}
