/*
 * Wraps Drive calls on the app's hidden appDataFolder: listing, reading, uploading and deleting
 * files, plus a pairing marker file. Every public call builds a fresh Drive client for the given
 * account. Drive errors are caught per call. A Play Services problem shows an error dialog, and a
 * recoverable auth error starts the consent intent. Both happen only when an activity was given
 * through setActivity, and the consent intent only when requestCode is not negative. Uploads and
 * reads share this object's lock.
 */
package jp.co.welrirel.android.emopar.backup

import android.app.Activity
import android.content.Context
import app.db.SharedDataStore
import app.util.DebugLog
import com.google.android.gms.common.GoogleApiAvailability
import com.google.api.client.extensions.android.http.AndroidHttp
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException
import com.google.api.client.http.FileContent
import com.google.api.client.json.jackson2.JacksonFactory
import com.google.api.client.util.ExponentialBackOff
import com.google.api.services.drive.Drive
import com.google.api.services.drive.DriveScopes
import com.google.api.services.drive.model.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Arrays
import java.util.Collections
import java.util.LinkedList
import java.util.UUID

class GoogleDriveManager(
    private val context: Context
) {
    /**
     * Host for error dialogs and consent intents; while it is null, caught errors are only logged
     * or printed.
     */
    private var activity: Activity? = null

    private fun buildDriveService(accountName: String): Drive {
        // Only the app data scope is requested, so the client sees just files in appDataFolder;
        // token requests are retried with exponential back-off.
        val credential = GoogleAccountCredential.usingOAuth2(
            context,
            Arrays.asList(DriveScopes.DRIVE_APPDATA)
        ).setBackOff(ExponentialBackOff())
        val transport = AndroidHttp.newCompatibleTransport()
        val jsonFactory = JacksonFactory.getDefaultInstance()
        credential.selectedAccountName = accountName
        return Drive.Builder(
            transport,
            jsonFactory,
            credential
        ).setApplicationName(context.packageName).build()
    }

    /**
     * Collects every page of the listing, with only id, name and createdTime filled in; on a
     * caught error it returns null rather than a partial list.
     */
    private fun listFiles(drive: Drive, requestCode: Int): List<File>? {
        try {
            val files = LinkedList<File>()
            var pageToken: String? = null
            do {
                val result = drive.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("nextPageToken, files(id, name, createdTime)")
                    .setPageToken(pageToken)
                    .execute()

                val fileList = result.files
                // An empty or missing page ends the loop even if a page token was sent, and the
                // files gathered so far are returned.
                if (fileList.isNullOrEmpty()) {
                    break
                }
                files.addAll(fileList)
                pageToken = result.nextPageToken
            } while (pageToken != null)
            return files
        } catch (e: GooglePlayServicesAvailabilityIOException) {
            DebugLog.debugLog(TAG, "not hasResolution")
            activity?.let {
                val errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    it,
                    e.connectionStatusCode,
                    0
                )
                errorDialog?.show()
            }
        } catch (e: UserRecoverableAuthIOException) {
            // A negative requestCode, such as the -1 used by createPairGuid, means no consent
            // screen is started.
            if (requestCode >= 0 && activity != null) {
                DebugLog.debugLog(TAG, "request confirm")
                activity?.startActivityForResult(e.intent, requestCode)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Errors are handled as in listFiles, but nothing is returned, so a caller cannot tell whether
     * the delete succeeded.
     */
    fun deleteFileFromDrive(
        driveService: Drive,
        driveId: String,
        requestCode: Int
    ) {
        try {
            val result = driveService.files().delete(driveId).execute()
            DebugLog.debugLog(TAG, "writeToFile result: $result")
        } catch (e: GooglePlayServicesAvailabilityIOException) {
            DebugLog.debugLog(TAG, "not hasResolution")
            activity?.let {
                val errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                    it,
                    e.connectionStatusCode,
                    0
                )
                errorDialog?.show()
            }
        } catch (e: UserRecoverableAuthIOException) {
            if (requestCode >= 0 && activity != null) {
                DebugLog.debugLog(TAG, "request confirm")
                activity?.startActivityForResult(e.intent, requestCode)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun deleteFile(
        account: String,
        driveId: String,
        requestCode: Int
    ) {
        DebugLog.debugLog(TAG, "deleteFile start: $account")
        deleteFileFromDrive(buildDriveService(account), driveId, requestCode)
    }

    fun getFileList(
        account: String,
        requestCode: Int
    ): List<File>? {
        DebugLog.debugLog(TAG, "getFileList start: $account")
        return listFiles(buildDriveService(account), requestCode)
    }

    /**
     * True only when guid equals the value createPairGuid saved under
     * default_google_drive_pair_guid.
     */
    fun isPairedGuid(guid: String): Boolean {
        return SharedDataStore.getString(
            context,
            "default_google_drive_pair_guid",
            ""
        ) == guid
    }

    fun readFromFile(
        account: String,
        driveId: String,
        requestCode: Int
    ): InputStream? {
        // Holds the same lock as writeToFile, so a read does not start while an upload on this
        // object is in progress.
        synchronized(this) {
            DebugLog.debugLog(TAG, "syncReadFromFile start: $account")
            val drive = buildDriveService(account)
            try {
                // The stream is handed to the caller, who has to close it; a null return means a
                // caught error.
                return drive.files().get(driveId).executeMediaAsInputStream()
            } catch (e: GooglePlayServicesAvailabilityIOException) {
                DebugLog.debugLog(TAG, "not hasResolution")
                activity?.let {
                    val errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(
                        it,
                        e.connectionStatusCode,
                        0
                    )
                    errorDialog?.show()
                }
            } catch (e: UserRecoverableAuthIOException) {
                if (requestCode >= 0 && activity != null) {
                    DebugLog.debugLog(TAG, "request confirm")
                    activity?.startActivityForResult(e.intent, requestCode)
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return null
        }
    }

    fun searchAndDeleteFiles(
        account: String,
        regex: Regex,
        requestCode: Int
    ) {
        DebugLog.debugLog(TAG, "searchAndDeleteFile start: $account")
        // A failed listing returns without deleting anything.
        val drive = buildDriveService(account); val files = listFiles(drive, requestCode) ?: return
        // matches needs the whole name to fit, for example abc.guid.txt against .*\.guid\.txt.
        val filesForDelete = files.filter { regex.matches(it.name) }
        filesForDelete.forEach { file ->
            deleteFileFromDrive(drive, file.id, requestCode)
        }
    }

    fun setActivity(activity: Activity) {
        this.activity = activity
    }

    /**
     * Replaces the pairing marker: deletes every matching .guid.txt file in appDataFolder, uploads
     * an empty file named after a new random UUID, then saves that UUID locally. Returns 1 when
     * the upload succeeds and -99 on any exception; the UUID is saved in both cases.
     */
    fun createPairGuid(account: String): Int {
        // delete old file
        searchAndDeleteFiles(
            account,
            FileNames.getPairGuidFileNameRegex(),
            -1
        )

        val driveService = buildDriveService(account)
        val fileMetadata = File()

        // create guid file
        val guid = UUID.randomUUID().toString()
        val guidFileName = "${guid}${FileNames.GUID_FILE_POSTFIX}"
        // The empty local file exists only to give FileContent something to upload and is deleted
        // right after the upload.
        val guidFile = java.io.File(context.filesDir.path, guidFileName)
        guidFile.createNewFile()

        fileMetadata.name = guidFileName
        fileMetadata.parents = Collections.singletonList("appDataFolder")
        val mediaContent = FileContent("text/plain", guidFile)
        val resultCode = try {
            driveService.files().create(
                fileMetadata,
                mediaContent
            ).setFields("id").execute()
            1
        } catch (e: Exception) {
            DebugLog.debugLog(TAG, e.toString())
            -99
        }

        guidFile.delete()

        // save pair guid
        SharedDataStore.putString(context, "default_google_drive_pair_guid", guid)
        return resultCode
    }

    @Synchronized
    fun writeToFile(
        account: String,
        fileName: String,
        data: ByteArray,
        requestCode: Int
    ): Int {
        DebugLog.debugLog(TAG, "writeToFile: $fileName")
        val driveService = buildDriveService(account)
        val fileMetadata = File()
        fileMetadata.name = fileName
        fileMetadata.parents = Collections.singletonList("appDataFolder")
        // Every call reuses one fixed temp path; @Synchronized keeps two uploads on this object
        // from overwriting it at the same time.
        val tempFile = java.io.File("${context.filesDir.path}/google_drive_backup.ebk")
        FileOutputStream(tempFile).use { fos ->
            fos.write(data); fos.flush()
        }

        // Returns 1 after the create call succeeds and -99 for each caught Drive or I/O error; the
        // temp file is removed in both cases.
        val resultCode = try {
            val mediaContent = FileContent("application/ebk", tempFile)
            val result = driveService.files().create(fileMetadata, mediaContent)
                .setFields("id")
                .execute()
            DebugLog.debugLog(TAG, "writeToFile result: $result")
            1
        } catch (e: GooglePlayServicesAvailabilityIOException) {
            DebugLog.debugLog(TAG, "not hasResolution")
            activity?.let {
                val errorDialog =
                    GoogleApiAvailability.getInstance().getErrorDialog(it, e.connectionStatusCode, 0)
                errorDialog?.show()
            }
            -99
        } catch (e: UserRecoverableAuthIOException) {
            if (requestCode >= 0 && activity != null) {
                DebugLog.debugLog(TAG, "request confirm")
                activity!!.startActivityForResult(e.intent, requestCode)
            }
            -99
        } catch (e: IOException) {
            e.printStackTrace()
            -99
        }
        tempFile.delete()
        return resultCode
    }

    companion object FileNames {
        private const val TAG = "GoogleDriveManager"

        fun getPairGuidFileNameRegex(): Regex {
            // Escapes the dots of .guid.txt, giving .*\.guid\.txt, which matches any name ending
            // in that suffix.
            val regex = ".*${"$GUID_FILE_POSTFIX".replace(".", "\\.")}"
            return Regex(regex)
        }

        /**
         * Drops the 9-character suffix: abc.guid.txt (12 characters) gives substring(0, 3) = abc.
         * A name shorter than the suffix throws.
         */
        fun stripGuidSuffix(fileName: String): String {
            return fileName.substring(0, fileName.length - GUID_FILE_POSTFIX.length)
        }

        private const val GUID_FILE_POSTFIX = ".guid.txt"
    }
}
