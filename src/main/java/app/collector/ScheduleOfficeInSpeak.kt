/*
 * Turns the Reminder saved under ScheduleOfficeInScheduleData into speech variables: its title, a
 * spoken start time, and the minutes remaining as both text and a number. Each call reads the
 * reminder anew and fills only the requested key. String keys go to putString and the minute key
 * goes to putNumber.
 */
package app.collector

import app.reminder.Reminder
import settings.AppPreferences
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * 出社スケジュールを読み上げるためのデータコレクター。
 * 保存済みのスケジュール（[Reminder]）からタイトル・開始時刻・残り時間を取得し、
 * 読み上げ変数に設定する。
 */
class ScheduleOfficeInSpeak : app.collector.AbstractDataCollector() {

    /** 取得・注入する文字列キー一覧 */
    private val keys: List<String>

    /** 取得・注入する数値キー一覧 */
    private val timeKeys: List<String>

    init {
        keys = listOf(KEY_TITLE, KEY_START, KEY_LEFT_TIME)

        timeKeys = listOf(KEY_LEFT_MINUTE)

        keys.forEach { this.addVariable(ValueType.String, it) }
        timeKeys.forEach { this.addVariable(ValueType.Number, it) }
    }

    /**
     * システム現在時刻から [targetStamp] までの時間を分単位で返す。
     */
    private fun getLeftTime(targetStamp: Long): Long {
        val diffMs = targetStamp - System.currentTimeMillis()
        // convert truncates toward zero, so 90 seconds ahead gives 1 and 30 seconds past gives 0,
        // not -1.
        return TimeUnit.MINUTES.convert(diffMs, TimeUnit.MILLISECONDS)
    }

    /**
     * 開始時刻を "〇時〇分" の形式にフォーマットする。
     */
    private fun getStartString(startStamp: Long): String {
        return StringBuilder().apply {
            val cal = Calendar.getInstance()
            cal.timeInMillis = startStamp

            // Calendar.HOUR is the 12-hour field, and 0 becomes 12; e.g. 13:05 yields 1時5分 and
            // 12:00 yields 12時.
            var h: Int = cal[Calendar.HOUR]
            if (h == 0) {
                h = 12
            }
            append(h, "時")

            val m = cal[Calendar.MINUTE]
            // Zero minutes are omitted, so only the hour is spoken.
            if (m > 0) {
                append(m, "分")
            }
        }.toString()
    }

    /**
     * 「あと何分で始まるか」を"〇〇分"の形式にフォーマットする。
     * 既に始まっている（過ぎている）場合は null を返す。
     */
    private fun getLeftTimeString(startStamp: Long): String? {
        val diffMin = getLeftTime(startStamp)
        // Because of truncation, a start less than a minute past still gives 0分; only after that
        // does this return null.
        if (diffMin < 0) return null
        return "${diffMin}分"
    }

    /**
     * [key] に応じたスケジュール情報を取得し、スピーカーの置換辞書にセットする。
     */
    override fun loadVariable(key: String?, vararg params: String) {
        val schedule = AppPreferences.getInstance().getObject("ScheduleOfficeInScheduleData") as Reminder?
        
        when {
            // A key that is not registered matches neither branch, so nothing is put.
            keys.contains(key) -> {
                val value = when (key) {
                    KEY_TITLE -> schedule?.title
                    KEY_START -> schedule?.let {
                        getStartString(it.startTime.time)
                    }
                    KEY_LEFT_TIME -> schedule?.let {
                        getLeftTimeString(it.startTime.time)
                    }
                    else -> null
                }
                // A missing reminder puts null for any string key.
                putString(key, value)
            }
            timeKeys.contains(key) -> {
                val value = when (key) {
                    KEY_LEFT_MINUTE -> schedule?.let {
                        // Unlike the text variant, this number can be negative once the start has
                        // passed.
                        getLeftTime(it.startTime.time).toFloat()
                    }
                    else -> null
                }
                putNumber(key, value)
            }
        }
    }

    companion object {
        private const val KEY_TITLE       = "ScheduleOfficeInTitle"
        private const val KEY_START       = "ScheduleOfficeInStartTime"
        private const val KEY_LEFT_TIME   = "ScheduleOfficeInLeftTime"
        private const val KEY_LEFT_MINUTE = "ScheduleOfficeInLeftMinute"
    }
}
