/*
 * Collects usage and profile values and sends them in one explicit broadcast to a fixed receiver
 * in another package. sendAddLog is the static entry. sendPreferenceLog turns the pairs from
 * buildPreferenceEntries into key and value arrays in matching order, then adds gender, birth
 * month, home postal code and start month where these are known. The postal code comes from
 * reverse geocoding the location of the confirmed home record.
 */
package app.device

import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.Location
import android.text.format.DateFormat
import app.db.HomesDao
import app.db.OperatingTimeStore
import app.model.UserProfile
import app.settings.PreferenceStore
import app.util.DebugLog.debugLog
import jp.co.welrirel.android.environment.db.data.LandmarkHomeData
import java.io.IOException
import java.util.Locale

/**
 * メーカーサイトアプリへのログ送信
 */
class MakerSiteLogger {

    companion object {

        @JvmStatic
        fun sendAddLog(context: Context) {
            sendPreferenceLog(context)
        }

        /**
         * 郵便番号を取得
         */
        private fun getPostalCodeFromLocation(context: Context, location: Location) : String? {
            // Uses a Japanese locale and asks for at most one address.
            val geocoder = Geocoder(context, Locale.JAPAN)
            return try {
                val result = geocoder.getFromLocation(
                        location.latitude,
                        location.longitude,
                        1
                )?.let {
                    it.getOrNull(0)?.postalCode
                }?.let {
                    // A postal code "123-4567" yields groups "123" and "4567", which are joined
                    // into "1234567". A code without this hyphen pattern gives null.
                    val match = Regex("(\\d{3})-(\\d{4})").find(it)
                    match?.let {
                        // Group index 0 is the whole match, so it is dropped to keep only the two
                        // digit groups.
                        val group = match.groups.filterIndexed { index, matchGroup ->
                            if (index > 0) true else false
                        }.mapNotNull {
                            it!!.value
                        }.joinToString(separator = "")
                        group
                    }
                }
                result
            } catch (e: IOException) {
                // When the geocoder throws, the result is null, and EXTRA_ZIP_CODE is then put
                // with a null value rather than left out.
                null
            }
        }

        /**
         * 送信値を取得
         */
        private fun buildPreferenceEntries(context: Context): ArrayList<Pair<String, String>> {
            // Each pair keeps a key beside its value, so the parallel arrays built from them in
            // sendPreferenceLog have matching indexes.
            val entries = arrayListOf<Pair<String, String>>()

            val prefStore = PreferenceStore(context)
            entries.add(Pair("preference_emopar_enable", prefStore.isEmoparEnabled.toString()))

            entries.add(Pair("BEGINNER_CHARA_TOTAL_DAY",
                    OperatingTimeStore.getBeginnerCharaTotalDay(context).toString()))

            entries.add(Pair("NORMAL_CHARA_TOTAL_DAY",
                    OperatingTimeStore.getNormalCharaTotalDay(context).toString()))

            return entries
        }

        /**
         * プリファレンス値などをメーカーサイトアプリへブロードキャストする
         */
        fun sendPreferenceLog(context: Context) {
            val keys = arrayListOf<String>()
            val values = arrayListOf<String>()

            val entries = buildPreferenceEntries(context)
            for (entry in entries) {
                keys.add(entry.first)
                values.add(entry.second)
            }

            val intent = Intent()
            intent.setClassName(
                    "sharp.jp.android.makersiteappli",
                    "sharp.jp.android.makersiteappli.logmanager.AddLogReciever"
            )
            intent.action = "sharp.jp.android.makersiteappli.addlog.preference"
            intent.putExtra("EXTRA_PACKAGE_NAME", context.packageName)
            intent.putExtra("EXTRA_APP_VERSION", "13.2.13")
            intent.putExtra("EXTRA_TIMESTAMP", System.currentTimeMillis())
            intent.putExtra("EXTRA_PREF_KEYS_ARRAY", keys.toTypedArray())
            intent.putExtra("EXTRA_PREF_VALUES_ARRAY", values.toTypedArray())
            // A stored sex of "3" is sent as "1", and "2" stays "2". Anything else, including the
            // default "1" used when nothing is stored, is sent as "0".
            var sex = "0"
            val userSex = UserProfile.getSex(context, "1")
            if (userSex == "3") {
                sex = "1"
            } else if (userSex == "2") {
                sex = "2"
            }
            intent.putExtra("EXTRA_GENDER", sex)
            // Long.MIN_VALUE marks an unset birthday, and then EXTRA_BYMD is left out. Otherwise
            // only the year and month are kept, with the day fixed to 01.
            val birthdayLong = UserProfile.getBirthday(context, Long.MIN_VALUE)
            if (birthdayLong != Long.MIN_VALUE) {
                intent.putExtra("EXTRA_BYMD",
                        DateFormat.format("yyyy/MM/01", birthdayLong))
            }
            val homeRecord: LandmarkHomeData? = HomesDao.getHomeRecord(context)
            // A postal code is added only when a home record exists and is confirmed.
            if (homeRecord != null && homeRecord.isConfirmed) {
                val location = homeRecord.location
                intent.putExtra("EXTRA_ZIP_CODE" , getPostalCodeFromLocation(context, location))
            }
            val startTime = OperatingTimeStore.getStartTime(context)
            // A value of -1 marks an unknown start time and leaves the extra out; otherwise only
            // the year and month are sent.
            if (startTime != -1L) {
                intent.putExtra("EXTRA_START_TIME",
                        DateFormat.format("yyyy/MM", startTime))
            }

            debugLog("DataUtility", "[DEBUG]bundle: ${intent.extras}")
            context.sendBroadcast(intent)
        }

    }
}
