/*
 * Builds a list card of summary rows for steps, health figures, network traffic, storage space and
 * the next alarm. Each row is an icon, main and sub text and an optional Intent to open. loadItems
 * rebuilds the shared items list while holding its monitor. Each kind of row is added only when
 * the consent manager reports full agreement for the matching planner class, and the health rows
 * also need the pedometer to be enabled. The constructor loads synchronously. refresh reloads on a
 * new thread and then calls requestUpdate, so other code reading items during a refresh sees a
 * consistent list only if it takes the same lock.
 */
package app.summary

import android.content.Context
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import app.citycode.NewsHeadlineSpeakListCreator
import app.consent.ConsentPreferenceManager
import app.db.DayStatusChecker
import app.db.DiskUsageStore
import app.db.NetworkUsageRepository
import app.db.PedometerDao
import app.device.HealthSupportSettings
import app.format.FormatUtils
import app.list.ListItem
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.systemwrapper.DeviceCapability
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.emopar.backup.BackupHelper
import jp.co.welrirel.android.emopar.planner.alarm.AlarmPlanner
import jp.co.welrirel.android.emopar.planner.diskusage.InternalDiskUsagePlanner
import jp.co.welrirel.android.emopar.planner.networkusage.NetworkUsagePlanner
import jp.co.welrirel.android.emopar.planner.pedometer.PedometerPlanner
import jp.co.welrirel.android.systemwrapper.PedometerPackageFinder
import kotlin.concurrent.thread

class SummaryCards(context: Context) : ListItem(context) {
    /**
     * Cleared and refilled only inside loadItems, under synchronized on this list.
     */
    val items: MutableList<SummaryItem> = ArrayList()

    /**
     * extraText and extraSubText are filled only by the step row; the other rows leave them null.
     */
    class SummaryItem(
        val iconRes: Int,
        val mainText: String,
        val subText: String,
        val intent: Intent? = null,
        val extraText: String? = null,
        val extraSubText: String? = null
    ) {
        // This is set only by the secondary constructor. mainText is then "", so the spanned text
        // takes its place.
        var spannedMain: SpannableStringBuilder? = null
            private set

        // Used by the network row, whose main line carries a smaller time span.
        constructor(
            iconRes: Int,
            spannedMain1: SpannableStringBuilder,
            sub1: String,
            intent: Intent
        ) : this(iconRes, "", sub1, intent) {
            this.spannedMain = spannedMain1
        }
    }

    init {
        loadItems()
    }

    /**
     * Reads the size without taking the lock that loadItems holds.
     */
    override fun isEmpty(): Boolean = items.isEmpty()

    override fun refresh() {
        // requestUpdate is called from this worker thread, after the rebuild has finished.
        thread {
            loadItems()
            requestUpdate()
        }
    }

    private fun loadItems() {
        synchronized(items) {
            // Clearing first makes a row drop out once its consent or data condition no longer
            // holds.
            items.clear()

            val consentPreferenceManager = ConsentPreferenceManager.getInstance(context)
            if (PedometerDao.isPedometerEnabled(context)) {
                val pedometerIntent = Intent()
                val findInstalledPackage = PedometerPackageFinder.findInstalledPackage(context)
                // When no package is found, pedometerIntent stays an empty Intent with no
                // component, yet both health rows still carry it.
                if (findInstalledPackage != null) {
                    pedometerIntent.setClassName(findInstalledPackage, "$findInstalledPackage.PedometerMainActivity")
                        .putExtra("VIEW_TAB", "WALKINFO")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                }
                // When this check passes, the exercise line and the health row appear even when
                // their values are zero.
                val supportedStepCounter = DeviceCapability.supportsApiLevel(context, 29)
                if (consentPreferenceManager.isFullyAgreedFor(PedometerPlanner::class.java.name)) {
                    val todayData = PedometerDao.getTodayData(context)
                    if (todayData != null) {
                        val subText = String.format(context.getString(R.string.current_steps), todayData.step)
                        val subText2 = String.format(context.getString(R.string.current_distance), todayData.distance)
                        val subText3 = String.format(context.getString(R.string.hourly_achievement_rate), todayData.achievementRate)
                        var extraSubText: String? = null
                        // Worked example: timeMsec 5,400,000 gives hours 1 and minutes (5,400,000
                        // − 3,600,000) / 60,000 = 30, so the text is the credit label, "1", the
                        // hours word, "30" and the minutes word. Under one hour the hours part is
                        // left out, and zero time gives "0" minutes.
                        if (supportedStepCounter || todayData.timeMsec != 0L) {
                            val hours = todayData.timeMsec / TimeUnit.HOURS.toMillis(1)
                            val minutes = (todayData.timeMsec - (TimeUnit.HOURS.toMillis(1) * hours)) / TimeUnit.MINUTES.toMillis(1)
                            val stringBuffer = StringBuffer()
                            stringBuffer.append(context.getString(R.string.exercise_credit))
                            if (hours > 0) {
                                stringBuffer.append(hours.toString()).append(context.getString(R.string.hours))
                            }
                            extraSubText = stringBuffer.append(minutes).append(context.getString(R.string.minutes)).toString()
                        }
                        items.add(SummaryItem(R.drawable.item_healthcare, subText, subText2, pedometerIntent, subText3, extraSubText))
                    }
                }
                if (HealthSupportSettings.isHealthSupportEnabled(context)) {
                    val calorie = PedometerDao.getCalorie(context)
                    val bodyFat = PedometerDao.getBodyFat(context)
                    // The row is added if the capability check passed or if either calorie or body
                    // fat is non-zero.
                    if (supportedStepCounter || calorie != 0.0f || bodyFat != 0.0f) {
                        items.add(
                            SummaryItem(
                                R.drawable.item_healthcare_setting_green,
                                String.format(context.getString(R.string.current_calorie), calorie),
                                String.format(context.getString(R.string.current_bodyfat), bodyFat),
                                pedometerIntent
                            )
                        )
                    }
                }
            }
            if (consentPreferenceManager.isFullyAgreedFor(NetworkUsagePlanner::class.java.name)) {
                val spannableStringBuilder = SpannableStringBuilder()
                val relativeSizeSpan = RelativeSizeSpan(0.75f)
                spannableStringBuilder.append(context.getString(R.string.net_today))
                val newsHeadlineSpeakListCreator = NewsHeadlineSpeakListCreator(context)
                val todayTraffic = newsHeadlineSpeakListCreator.getTodayTraffic(Calendar.getInstance())
                // The main line starts as the today label followed by today's traffic in binary
                // units.
                spannableStringBuilder.append(FormatUtils.formatBytesBinary(todayTraffic!!))
                val latestUsage = NetworkUsageRepository.getLatestUsage(context)
                val timestamp = if (latestUsage != null) latestUsage.timestamp else -1L
                // The whole network row is added only when a latest usage record exists with a
                // positive timestamp. Otherwise the text built above is thrown away.
                if (timestamp > 0) {
                    val length = spannableStringBuilder.length
                    spannableStringBuilder.append(SimpleDateFormat(" (H:mm)", Locale.getDefault()).format(java.lang.Long.valueOf(timestamp)))
                    // The 0.75 size span covers only the appended " (H:mm)" time, from the old
                    // length to the new end.
                    spannableStringBuilder.setSpan(relativeSizeSpan, length, spannableStringBuilder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    val trafficText = StringBuffer()
                        .append(context.getString(R.string.net_yesterday))
                        .append(FormatUtils.formatBytesBinary(newsHeadlineSpeakListCreator.yesterdayTraffic))
                        .append(context.getString(R.string.net_monthly))
                        .append(FormatUtils.formatBytesBinary(newsHeadlineSpeakListCreator.getMonthTraffic(true)))
                    val dataUsageIntent = Intent()
                    dataUsageIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Names the data usage screen inside the system Settings app by its explicit
                    // component.
                    dataUsageIntent.setClassName("com.android.settings", "com.android.settings.Settings\$DataUsageSummaryActivity")
                    items.add(SummaryItem(R.drawable.item_network, spannableStringBuilder, trafficText.toString(), dataUsageIntent))
                }
            }
            if (consentPreferenceManager.isFullyAgreedFor(InternalDiskUsagePlanner::class.java.name)) {
                // Free space uses decimal units, while the change shown below uses binary units. A
                // null change leaves the sub text empty.
                val formatBytesDecimal = FormatUtils.formatBytesDecimal(DiskUsageStore.getInternalFreeBytes(context).toLong())
                val usedBytesChange = DiskUsageStore.getUsedBytesChange(context, 3)
                items.add(
                    SummaryItem(
                        R.drawable.item_disk,
                        context.getString(R.string.memory_in_short) + formatBytesDecimal,
                        if (usedBytesChange == null) "" else (context.getString(R.string.net_last_month) + FormatUtils.formatBytesBinary(usedBytesChange)),
                        Intent("android.settings.INTERNAL_STORAGE_SETTINGS")
                    )
                )
                // The SD row needs both an available card and a non-null used-bytes value. It
                // opens the same internal storage settings action as the row above.
                if (BackupHelper.isSdCardAvailable(context)) {
                    val usedBytes = DiskUsageStore.getUsedBytes(context, 6)
                    if (usedBytes != null) {
                        val sdUsedBytesChange = DiskUsageStore.getUsedBytesChange(context, 4)
                        items.add(
                            SummaryItem(
                                R.drawable.item_sd,
                                context.getString(R.string.external_memory_in_short) + FormatUtils.formatBytesDecimal(usedBytes),
                                if (sdUsedBytesChange == null) "" else (context.getString(R.string.net_last_month) + FormatUtils.formatBytesBinary(sdUsedBytesChange)),
                                Intent("android.settings.INTERNAL_STORAGE_SETTINGS")
                            )
                        )
                    }
                }
            }
            if (consentPreferenceManager.isFullyAgreedFor(AlarmPlanner::class.java.name)) {
                // Formats the alarm string with an empty argument and trims it, keeping only its
                // fixed label text.
                val alarmLabel = context.getString(R.string.next_alarm, "").trim()
                val nextAlarmTime = DayStatusChecker.getNextAlarmTime(context)
                // A non-positive alarm time shows the no-alarm text instead of an H:mm time.
                val alarmTime = if (nextAlarmTime > 0) SimpleDateFormat("H:mm", Locale.getDefault()).format(java.lang.Long.valueOf(nextAlarmTime)) else context.getString(R.string.no_alarm)
                val alarmIntent = Intent()
                alarmIntent.action = "android.intent.action.SHOW_ALARMS"
                items.add(SummaryItem(R.drawable.item_alarm, alarmLabel, alarmTime, alarmIntent))
            }
            // Marks the card as updated after every rebuild, even when no row was added.
            setUpdated(true)
        }
    }
}
