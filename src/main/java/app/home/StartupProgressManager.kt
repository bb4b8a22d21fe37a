/*
 * Keeps startup progress in the default shared preferences, storing each stage's string plus the
 * time it was written. getProgress reads the stored string. setProgress stamps the current time
 * and passes the stage to saveProgress. isFinished checks both the stored stage and the policy
 * agreement flag. Once the finish stage is stored, no later write can replace it.
 */
package app.home

import android.content.Context
import androidx.preference.PreferenceManager
import app.settings.PreferenceStore
import app.util.DebugLog

abstract class StartupProgressManager {
    companion object {
        private const val KEY_STARTUP_PROGRESS = "startup_progress"
        private const val KEY_STARTUP_PROGRESS_AT = "updated_progress_at"

        @JvmStatic
        fun isFinished(context: Context): Boolean {
            var result = false
            // With no stage stored, an agreed policy counts as finished, and the finish stage is
            // written with -1 instead of a real time. Every intermediate stage yields false.
            when (getProgress(context)) {
                StartupProgress.PROGRESS_NONE -> {
                    result = PreferenceStore(context).isPolicyAgreed()
                    if (result) {
                        saveProgress(context, StartupProgress.PROGRESS_FINISH_STARTUP, -1L)
                    }
                }

                StartupProgress.PROGRESS_FINISH_STARTUP -> {
                    result = true
                }

                else -> {}
            }
            return result
        }

        fun getProgress(context: Context): StartupProgress {
            val value = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_STARTUP_PROGRESS, null)
                ?: return StartupProgress.PROGRESS_NONE
            return StartupProgress.fromValue(value)
        }

        @JvmStatic
        fun setProgress(context: Context, progress: StartupProgress) {
            saveProgress(context, progress, System.currentTimeMillis())
        }

        private fun saveProgress(
            context: Context,
            progress: StartupProgress,
            updatedAt: Long
        ) {
            DebugLog.debugLog("StartupProgressManager", "updateProgress:" + progress.value + ", " + updatedAt)
            val sp = PreferenceManager.getDefaultSharedPreferences(context)
            // Finish is terminal, so writes after it are dropped, although the debug log above
            // still records them.
            if (sp.getString(KEY_STARTUP_PROGRESS, null) == StartupProgress.PROGRESS_FINISH_STARTUP.value) {
                return
            }
            val edit = sp.edit()
            edit.putString(KEY_STARTUP_PROGRESS, progress.value)
            edit.putLong(KEY_STARTUP_PROGRESS_AT, updatedAt)
            edit.apply()
        }
    }
}
