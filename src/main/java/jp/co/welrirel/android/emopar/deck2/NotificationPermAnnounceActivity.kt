/*
 * Shows an announcement about notification-listener access and clears the pending announce flag
 * when it closes. setAnnouncePending sets notification_perm_announce to true, but only on edition
 * version 16 or later and when NotificationAccessFragment reports that no access request is
 * needed; dismiss removes that key. The close button, the skip button and back all end in dismiss.
 * Tapping the second message opens the listener settings and sets waitingForSettings, so the next
 * onResume dismisses the screen.
 */
package jp.co.welrirel.android.emopar.deck2

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.consent.ConsentPreferenceManager
import app.permission.dialog.NotificationAccessFragment
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.planner.notification.NotificationCallerPlanner
import jp.co.welrirel.android.environment.catcher.notification.NotificationTrigger
import jp.co.welrirel.android.systemwrapper.EditionUtility

class NotificationPermAnnounceActivity : AppCompatActivity() {

    /**
     * Once set, it never goes back to false, so every later onResume dismisses.
     */
    private var waitingForSettings = false

    private fun dismiss() {
        val context = applicationContext
        // If access is still needed when the screen closes, the consent for
        // NotificationCallerPlanner is recorded as not agreed.
        if (NotificationAccessFragment.isAccessRequestNeeded(context)) {
            ConsentPreferenceManager.getInstance(context)
                .setAgreedFor(NotificationCallerPlanner::class.java.name, false)
        }
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .apply {
                // The key is removed rather than set to false, so a later setAnnouncePending can
                // store it again.
                remove("notification_perm_announce")
                apply()
            }
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Runs after the superclass back handling, so the consent and preference updates still
        // happen on back.
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notification_perm_announce_activity2)

        val context = this

        findViewById<Button>(R.id.close_button)?.let { button ->
            button.setOnClickListener { onCloseClick(context, it) }
        }
        findViewById<Button>(R.id.skip_button)?.let { button ->
            button.setOnClickListener { onSkipClick(context, it) }
        }
        findViewById<TextView>(R.id.text_message2)?.let { textView ->
            textView.setOnClickListener { openNotificationSettings(context, it) }
        }
    }

    override fun onResume() {
        super.onResume()
        if (waitingForSettings) dismiss()
    }

    companion object {

        private fun onCloseClick(context: NotificationPermAnnounceActivity, view: View) {
            context.dismiss()
        }

        private fun onSkipClick(context: NotificationPermAnnounceActivity, view: View) {
            context.dismiss()
        }

        private fun openNotificationSettings(context: NotificationPermAnnounceActivity, view: View) {
            context.waitingForSettings = true
            // Request code 0 is given, and the return from settings is detected in onResume
            // through waitingForSettings.
            context.startActivityForResult(
                Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS").apply {
                    // The flattened component name of NotificationTrigger in this package selects
                    // which listener's detail page the settings screen opens.
                    putExtra(
                        "android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                        ComponentName(
                            context.packageName,
                            NotificationTrigger::class.java.getName()
                        ).flattenToString()
                    )
                }, 0
            )
        }

        private fun isSupportedVersion(): Boolean =
            EditionUtility.getVersion() >= 16

        @JvmStatic
        fun setAnnouncePending(context: Context) {
            if (!isSupportedVersion()) return

            // The flag is stored only when isAccessRequestNeeded returns false.
            if (NotificationAccessFragment.isAccessRequestNeeded(context)) return

            PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
                putBoolean("notification_perm_announce", true)
                apply()
            }
        }
    }
}
