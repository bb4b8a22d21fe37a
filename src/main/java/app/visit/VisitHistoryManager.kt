/*
 * Generates visit history from a landmark CSV in external storage and reports the per-landmark
 * visit counts. The constructor loads the landmarks into an insertion-ordered map. buildBeforeData
 * and buildAfterData clear the locations table, insert timed points through addVisitTimes and
 * write the counts to a CSV. buildAfterData reads ids back from the before file, so
 * buildBeforeData must run first. startUploadAndSync triggers an upload and, five minutes later, a
 * server fetch on a background thread.
 */
package app.visit

import app.facility.CloudVisitEvent
import app.db.LocationDb
import app.db.SharedDataStore
import app.util.DebugLog
import jp.co.welrirel.android.environment.db.contact.Locations
import locationdb.LocationDatabase
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.widget.Toast
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.ArrayList
import java.util.Calendar
import java.util.concurrent.TimeUnit

class VisitHistoryManager(private val context: Context) {
    /**
     * Keyed by landmark id. mutableMapOf keeps insertion order, so values follow the CSV line
     * order, and the index-based picks in the build methods rely on that order.
     */
    private val landmarks = mutableMapOf<String, Landmark>()

    init {
        // Each line: id,name,latitude,longitude,stay minutes
        openExternalReader("/PRIVATE/SHARP/BACKUP/EMOPAR_TEST/visit_landmarks.csv")?.let { bufferedReader ->
            var line = bufferedReader.readLine()
            while (line != null) {
                val row = line.replace("\n", "")
                val split = row.split(",")
                // A repeated id replaces the earlier landmark but keeps its first position. A row
                // with fewer than five fields or a non-numeric coordinate or stay throws and ends
                // construction.
                landmarks[split[0]] = Landmark(
                    landmarkId = split[0],
                    name = split[1],
                    latitude = split[2].toDouble(),
                    longitude = split[3].toDouble(),
                    stayMinutes = split[4].toInt()
                )
                line = bufferedReader.readLine()
            }
            DebugLog.debugLog("VisitGenerator","loaded ${landmarks.size} landmarks")
            bufferedReader.close()
        } ?: run {
            DebugLog.debugLog("VisitGenerator","fileNotFound")
            Toast.makeText(context, "内部ストレージの/PRIVATE/SHARP/BACKUP/EMOPAR_TEST/にvisit_landmarks.csvを置いてください。", Toast.LENGTH_LONG,).show()
        }
    }

    /**
     * Resolves the path under the external storage root and returns null only when the file is
     * absent. The caller must close the reader.
     */
    private fun openExternalReader(filePath: String): BufferedReader? {
        val sdcard: File = File(Environment.getExternalStorageDirectory(), filePath)

        if (!sdcard.exists()) return null

        val fis: InputStream = FileInputStream(sdcard)

        return BufferedReader(InputStreamReader(fis))
    }

    /**
     * Deletes any existing file first, so writing starts on an empty file. The caller must close
     * the writer to flush it.
     */
    private fun openExternalWriter(filePath: String): OutputStreamWriter? {
        val sdcard: File = File(Environment.getExternalStorageDirectory(), filePath)

        if (sdcard.exists()) {
            sdcard.delete()
        }

        val fos = FileOutputStream(sdcard)

        return OutputStreamWriter(fos)
    }

    /**
     * Writes one line per entry in insertion order. The id is the first comma field, which
     * buildAfterData reads back.
     */
    private fun writeEntries(visitEntries: Map<*, *>, vw: OutputStreamWriter?) {
        for ((key, value) in visitEntries) {
            val landmark = key as Landmark
            vw?.write("${landmark.landmarkId},${landmark.name}.${(value as Number).toInt()}\n")
        }
    }

    /**
     * Runs on the handler thread. It rewinds the stored last-get time 300 days, requests the range
     * from 300 days ago to now, then quits the thread.
     */
    private fun runDelayedSync(obj: VisitHistoryManager, hth: HandlerThread) {
        val nowMillis = System.currentTimeMillis()
        SharedDataStore.putLong(
            obj.context,
            "visit_cache_last_get_time",
            nowMillis - TimeUnit.DAYS.toMillis(300L)
        )
        val sunckuuro = System.currentTimeMillis()
        val enRere = sunckuuro - TimeUnit.DAYS.toMillis(300L)
        CloudVisitEvent.fetchFromServer(obj.context, enRere, sunckuuro, enRere)
        DebugLog.debugLog("VisitLocationInsertManager", "Get visit data from server.")
        hth.quit()
    }

    // Inserts an arrival point, a departure point after the stay and a point away from the landmark.
    private fun addVisitTimes(landmark: Landmark, calendar: Calendar) {
        // All three points share one trigger map keyed by the Debug trigger id; the !! throws if
        // that id is missing.
        val triggerMap: LinkedHashMap<Int?, Short?> = linkedMapOf(LocationDatabase.TRIGGER_IDS["Debug"]!! to null)
        val lat = landmark.latitude
        val lng = landmark.longitude
        DebugLog.debugLog("VisitGenerator", "Visit " + landmark.name)
        // The calendar advances in place, so consecutive calls chain visits. Example: a 30-minute
        // stay from 10:00 gives points at 10:00, 10:30 and 10:35, and leaves the calendar at
        // 10:40.
        LocationDb.insertLocation(context, lat - 1E-4, lng - 1E-4, 5.5F, "Last", calendar.timeInMillis, triggerMap)
        calendar.add(Calendar.MINUTE, landmark.stayMinutes)
        LocationDb.insertLocation(context, lat + 1E-4, lng + 1E-4, 5.5F, "Last", calendar.timeInMillis, triggerMap)
        calendar.add(Calendar.MINUTE, 5)
        LocationDb.insertLocation(context, lat + 2E-2, lng + 2E-2, 5.5F, "Last", calendar.timeInMillis, triggerMap)
        calendar.add(Calendar.MINUTE, 5)
    }

    fun buildAfterData(): Map<*, *> {
        val visitEntries: MutableMap<Landmark, Int> = mutableMapOf()
        val lines = ArrayList<String>()
        // Keeps only each line's first field, the id. Without the file, an empty map is returned
        // before the table is touched.
        openExternalReader("/PRIVATE/SHARP/BACKUP/EMOPAR_TEST/visit_before_data.csv")?.let { bufferedReader ->
            var line = bufferedReader.readLine()
            while (line != null) {
                val split = line.split(",")
                lines.add(split[0])
                line = bufferedReader.readLine()
            }
            bufferedReader.close()
        } ?: return visitEntries
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, -3)
        // A null selection deletes every locations row.
        context.contentResolver.delete(Locations.CONTENT_URI, null, null)
        // Uses the first and third ids of the before file, starting three days back. This throws
        // unless the file has three lines and each of those ids is still loaded.
        var landmark = landmarks[lines[0]]!!
        addVisitTimes(landmark, calendar)
        visitEntries[landmarks[lines[0]]!!] = 1
        landmark = landmarks[lines[2]]!!
        addVisitTimes(landmark, calendar)
        visitEntries[landmarks[lines[2]]!!] = 1
        val values = landmarks.values.toList()
        var i = 0
        var j = 0
        // Add three landmarks that were not part of the "before" data
        while (j < 3 && i < values.size) {
            // Scans in load order and skips ids from the before file. Fewer than three are added
            // if the list runs out.
            if (!lines.contains(values[i].landmarkId)) {
                addVisitTimes(values[i], calendar)
                visitEntries[values[i]] = 1
                j++
            }
            i++
        }
        val vw: OutputStreamWriter = openExternalWriter("/PRIVATE/SHARP/BACKUP/EMOPAR_TEST/visit_after_data.csv") ?: run {
            Toast.makeText(context, "一時ファイルの書き込みに失敗しました。", Toast.LENGTH_LONG).show()
            return visitEntries
        }
        writeEntries(visitEntries, vw)
        vw.close()
        return visitEntries
    }

    fun buildBeforeData(): Map<*, *> {
        val visitEntries: MutableMap<Landmark, Int> = mutableMapOf()
        if (landmarks.isEmpty()) {
            return visitEntries
        }
        // Clears every locations row. Visits start seven days back.
        context.contentResolver.delete(Locations.CONTENT_URI, null, null)
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, -7)
        val values = landmarks.values.toList()
        // Reads values[0] through values[5], so at least six landmarks must be loaded.
        for (j in 0..5) {
            addVisitTimes(values[j], calendar)
            visitEntries[values[j]] = 1
        }
        // One day later values[0] and values[1] are visited again with count 2. Updating existing
        // keys keeps their order, so the file lists values[0] to values[5] and buildAfterData's
        // first and third ids are values[0] and values[2].
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        var landmark = values[0]
        addVisitTimes(landmark, calendar)
        visitEntries[values[0]] = 2
        landmark = values[1]
        addVisitTimes(landmark, calendar)
        visitEntries[values[1]] = 2
        val vw: OutputStreamWriter = openExternalWriter("/PRIVATE/SHARP/BACKUP/EMOPAR_TEST/visit_before_data.csv") ?: run {
            Toast.makeText(context, "一時ファイルの書き込みに失敗しました。", Toast.LENGTH_LONG).show()
            return visitEntries
        }
        writeEntries(visitEntries, vw)
        vw.close()
        return visitEntries
    }

    /**
     * True when the before file exists; use closes the reader opened for the check.
     */
    fun hasBeforeData(): Boolean = openExternalReader("/PRIVATE/SHARP/BACKUP/EMOPAR_TEST/visit_before_data.csv")?.use { true } ?: false

    fun hasLandmarks(): Boolean = landmarks.isNotEmpty()

    fun startUploadAndSync() {
        SharedDataStore.putLong(
            context,
            "default_upload_time",
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10L)
        )
        context.sendBroadcast(android.content.Intent("jp.co.welrirel.android.emopar.intent.action.alarm.upload"))
        // Starts a new thread on each call; runDelayedSync quits it after its single task.
        val hth = HandlerThread("visitProcess")
        hth.start()
        // Fetch the visits from the server once the upload had time to be processed
        Handler(hth.looper).postDelayed({ runDelayedSync(this, hth) }, TimeUnit.MINUTES.toMillis(5L))
    }
}
