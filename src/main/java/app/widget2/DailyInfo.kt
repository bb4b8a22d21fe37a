/*
 * Gathers the data for one list row when it is constructed: today's date, an anniversary with its
 * link, a flower search, the current solar term, a moon phase and a zodiac ranking. Two consent
 * checks decide which groups are loaded, and every field of a group stays null when its consent is
 * missing. Each clickable item carries a prebuilt Intent, so a view holder only reads fields and
 * launches them.
 */
package app.widget2

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import app.list.ListItem
import app.consent.ConsentPreferenceManager
import app.db.AnniversaryDao
import app.db.ZodiacFortune
import app.device.IconResolver
import app.model.UserProfile
import app.seasons.SeasonalCalendar
import java.util.Calendar
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.planner.anniversary.AnniversaryPlanner
import jp.co.welrirel.android.emopar.planner.fortunetelling.FortuneTellingPlanner

class DailyInfo(context: Context) : ListItem(context) {
    val month: String
    val day: String
    val holiday: String?
    val holidayIntent: Intent?
    val searchQuery: String?
    val searchExtra: String?
    val webSearchIntent: Intent?
    val solarTerm: SolarTerm?
    val moon: Moon?
    val zodiacName: String?
    val zodiacImage: Int?
    val fortuneText: String?
    val fortuneIntent: Intent?

    init {
        val calendar = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so March (2) becomes "3月".
        month = "${calendar.get(Calendar.MONTH) + 1}月"
        day = calendar.get(Calendar.DAY_OF_MONTH).toString()
        val consent = ConsentPreferenceManager.getInstance(context)
        if (consent.isFullyAgreedFor(AnniversaryPlanner::class.java.name)) {
            // A missing name becomes an empty string, not null, so the holiday block can still
            // appear when a URL exists, while isEmpty treats the name as absent.
            holiday = AnniversaryDao.getAnniversaryName(context) ?: ""
            holidayIntent =
                AnniversaryDao.getAnniversaryUrl(context)?.run {
                    Intent(Intent.ACTION_VIEW, Uri.parse(this)).apply {
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    }
                }
            searchQuery = AnniversaryDao.getAnniversaryFName(context)
            searchExtra = AnniversaryDao.getAnniversaryWord(context)
            webSearchIntent = Intent(Intent.ACTION_WEB_SEARCH).apply {
                putExtra(
                    SearchManager.QUERY,
                    "花 $searchQuery"
                )
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            solarTerm = buildSolarTerm()
            moon = buildMoon()
        } else {
            holiday = null
            holidayIntent = null
            searchQuery = null
            searchExtra = null
            webSearchIntent = null
            solarTerm = null
            moon = null
        }

        if (consent.isFullyAgreedFor(FortuneTellingPlanner::class.java.name)) {
            // Long.MIN_VALUE is passed as the fallback and compared right after, so that value
            // marks a profile without a usable birthday.
            val birthday = UserProfile.getBirthday(context, Long.MIN_VALUE)
            if (birthday != Long.MIN_VALUE) {
                val zodiacName = ZodiacFortune.getZodiacSign(context, birthday) ?: "星座不明"
                this.zodiacName = zodiacName
                // The name, including the fallback, must be a key of the icon map, because
                // getValue throws otherwise.
                this.zodiacImage = ZodiacIcons.getZodiacIcons().getValue(zodiacName) as Int
                val fortuneRank = ZodiacFortune.getRanking(context, birthday)
                // A rank of 3 gives "3位"; a rank of zero or less leaves the text empty.
                this.fortuneText = if (fortuneRank > 0) "${fortuneRank}位" else ""
            } else {
                this.zodiacName = null
                this.zodiacImage = null
                this.fortuneText = null
            }
            // This is set even without a birthday; the view holder still hides the fortune block
            // because zodiacName is null.
            fortuneIntent = Intent().apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                setClassName(
                    context.packageName,
                    "${context.packageName}.gripsupporter.gadget.fortunetelling.FortuneTellingDetailActivity"
                )
            }
        } else {
            zodiacName = null
            zodiacImage = null
            fortuneText = null
            fortuneIntent = null
        }
    }

    private fun buildSolarTerm(): SolarTerm? {
        // Returns null when no solar term is current; otherwise the term's name is both the label
        // and the web search query.
        val solarTermName = SeasonalCalendar.getCurrent()?.name
        return solarTermName?.run {
            val solarTermIntent = Intent(Intent.ACTION_WEB_SEARCH).apply {
                putExtra(SearchManager.QUERY, solarTermName)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
            SolarTerm(solarTermName, solarTermIntent)
        }
    }

    private fun buildMoon(): Moon? {
        // Without a resolved moon entry there is no moon item. The query joins the one-based
        // month, the ins_month string and the moon name, so March gives "3", that string, a space
        // and the name.
        val moon = IconResolver().resolve() ?: return null
        val moonName = context.getString(moon.textRes)
        val moonIntent = Intent(Intent.ACTION_WEB_SEARCH).apply {
            putExtra(
                SearchManager.QUERY,
                "${Calendar.getInstance().get(Calendar.MONTH) + 1}${context.getString(R.string.ins_month)} $moonName"
            )
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        return Moon(moonName, moon.image, moonIntent)
    }

    /**
     * True only when nothing would render: the flower pair is incomplete, the holiday text is
     * empty, there is no solar term or moon, and the fortune text is empty. A zodiac name with an
     * empty fortune text still counts as empty.
     */
    override fun isEmpty(): Boolean =
        (TextUtils.isEmpty(searchQuery) || TextUtils.isEmpty(searchExtra)) &&
            TextUtils.isEmpty(holiday) &&
            solarTerm == null &&
            TextUtils.isEmpty(fortuneText) &&
            moon == null

    data class SolarTerm(
        val name: String,
        val intent: Intent
    )

    data class Moon(
        val text: String,
        val image: Int,
        val intent: Intent
    )
}
