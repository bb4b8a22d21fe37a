/*
 * Copies a fixed set of Cocoro link values from CocoroPrefs into Google Play services Block Store
 * and writes them back from it. Backup serializes the values as JSON, gzip-compresses the UTF-8
 * bytes and stores them. Restore reverses these steps asynchronously inside the retrieveBytes
 * success callback. The backup and restore wrappers in the companion object are exposed to Java as
 * static methods. Both directions use the same JSON keys, so renaming a key on either side breaks
 * the restore of data stored earlier.
 */
package jp.co.welrirel.android.emopar.preference.cocoroid

import android.content.Context
import android.text.TextUtils
import com.google.android.gms.auth.blockstore.Blockstore
import com.google.android.gms.auth.blockstore.StoreBytesData
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipException
import org.json.JSONObject
import app.util.DebugLog

abstract class BlockstoreCredentialBackup {

    companion object {

        @JvmStatic
        fun backup(context: Context) {
            backupCredentials(context)
        }

        @JvmStatic
        fun restore(context: Context, bForce: Boolean) {
            restoreCredentials(context, bForce)
        }

        fun backupCredentials(context: Context) {
            // Each value is read from CocoroPrefs when this runs, so the stored blob is a snapshot
            // taken at the time of the call.
            val jsonObj = JSONObject()

            // Values to backup
            jsonObj.put("LINKTOKEN", CocoroPrefs.getLinkToken(context))
            jsonObj.put("UPDATETOKENINTERVAL", CocoroPrefs.getUpdateTokenInterval(context))
            jsonObj.put("UPDATETOKENTRIGGERTIME", CocoroPrefs.getUpdateTokenTriggerTime(context))
            jsonObj.put("CLOUDKEY", CocoroPrefs.getCroudKey(context))
            jsonObj.put("NAME", CocoroPrefs.getCocoroName(context))
            jsonObj.put("NAMEGETTIME", CocoroPrefs.getNameGetTime(context))

            val out = ByteArrayOutputStream()
            val gzos = GZIPOutputStream(out)
            gzos.write(jsonObj.toString().toByteArray(Charsets.UTF_8))
            // The gzip stream must be closed before toByteArray so its trailer is written; bytes
            // taken earlier would not decompress.
            gzos.close()

            val storeBytesData = StoreBytesData.Builder()
                .setBytes(out.toByteArray())
                .build()
            // Both listeners are empty, so neither success nor failure is reported, and this
            // method returns before the store finishes.
            Blockstore.getClient(context).storeBytes(storeBytesData)
                .addOnSuccessListener(OnSuccessListener<Int> { result -> })
                .addOnFailureListener(OnFailureListener { e -> })
        }

        fun restoreCredentials(context: Context, bForce: Boolean) {
            Blockstore.getClient(context).retrieveBytes().addOnSuccessListener { restoredData ->
                try {
                    val retByte = restoredData!!
                    // An empty byte array means nothing is stored, and the restore ends without
                    // touching the prefs.
                    if (retByte.size == 0) {
                        return@addOnSuccessListener
                    }

                    val bin = ByteArrayInputStream(retByte)
                    // A payload without a gzip header makes GZIPInputStream throw ZipException,
                    // which the catch below swallows. readBytes then inflates the whole payload
                    // into memory.
                    val gzin = GZIPInputStream(bin)
                    val retBytes = gzin.readBytes()
                    val decodedPayload = String(retBytes, Charsets.UTF_8)
                    DebugLog.debugLog("BlockstoreCredentialStorage", "[DEBUG]Retrieved: retBytes(" + retBytes.size + ")")

                    // A forced restore writes the values back like any other; only the caller's
                    // check before an unforced one differs.
                    if (decodedPayload.isBlank()) {
                        return@addOnSuccessListener
                    }

                    val jsonObj = JSONObject(decodedPayload)

                    // Both the link token and the cloud key must be non-empty before anything is
                    // written, so a payload missing either leaves every stored value as it was.
                    // Missing numeric fields come back as 0 from optInt and optLong, and a missing
                    // name comes back as an empty string.
                    if (!TextUtils.isEmpty(jsonObj.optString("LINKTOKEN")) && !TextUtils.isEmpty(jsonObj.optString("CLOUDKEY"))) {
                        CocoroPrefs.setLinkToken(context, jsonObj.optString("LINKTOKEN"))
                        CocoroPrefs.setUpdateTokenInterval(context, jsonObj.optInt("UPDATETOKENINTERVAL"))
                        CocoroPrefs.setUpdateTokenTriggerTime(context, jsonObj.optLong("UPDATETOKENTRIGGERTIME"))
                        CocoroPrefs.setCroudKey(context, jsonObj.optString("CLOUDKEY"))
                        CocoroPrefs.setCocoroName(context, jsonObj.optString("NAME"))
                        CocoroPrefs.setNameGetTime(context, jsonObj.optLong("NAMEGETTIME"))
                    }

                } catch (e: ZipException) {
                    // Ignore data that is not gzip-compressed
                }
            }
        }
    }
}
