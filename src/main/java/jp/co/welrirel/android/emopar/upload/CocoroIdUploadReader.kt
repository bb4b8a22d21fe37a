/*
 * Builds a snapshot of the current Cocoro account state: whether a link token exists, whether the
 * backup preference is on, and the stored cloud key. startTime and endTime are not used.
 */
package jp.co.welrirel.android.emopar.upload

import android.content.Context
import androidx.preference.PreferenceManager
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs
import org.json.JSONObject

class CocoroIdUploadReader : UploadDataSource {
    override fun getKey(): String {
        return "cocoro_id"
    }

    override fun collectData(context: Context, startTime: Long, endTime: Long): Any {
        val json = JSONObject()
        json.put("login", CocoroPrefs.getLinkToken(context) != null)
        val preferenceKey = context.getString(R.string.key_emohas_backup_settings);
        // Reads false when the preference was never written.
        json.put("backup_enabled", PreferenceManager.getDefaultSharedPreferences(context).getBoolean(preferenceKey, false))
        val croudKey = CocoroPrefs.getCroudKey(context)
        // A missing key is written as JSONObject.NULL so that cloud_key is always present, because
        // put with a plain null removes the key instead.
        if (croudKey == null) {
            json.put("cloud_key", JSONObject.NULL);
        } else {
            json.put("cloud_key", croudKey)
        }
        return json
    }

}
