/*
 * Builds, in its constructor, the ordered list of home-screen summary cards from counters, habit
 * clock times, farthest-visit records, monthly distances and visit histories. Cards go into the
 * shared cards list in display order: three standalone cards first, then sections that each start
 * with a header card. Every section passes through addSection, which drops empty sections and
 * marks the last card so SectionViewHolder draws it with a border. Clickable cards carry a map
 * Intent from buildMapIntent; cards without one get no click handling. Every read happens
 * synchronously inside the constructor.
 */
package home.cards

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.DisplayMetrics
import android.view.WindowManager
import app.list.ListItem
import app.citycode.CityCodeExplorer
import app.db.ChargeLessTimeStore
import app.db.DistanceHistoryDb
import app.db.HabitRepository
import app.db.MonthlyClimbDao
import app.db.OperatingTimeStore
import app.db.PedometerDao
import app.db.PrefVisitDao
import app.device.TimeFormatUtility
import java.text.Format
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.environment.db.contact.ChargeLessTime
import jp.co.welrirel.android.environment.db.contact.MostFarVisit
import jp.co.welrirel.android.environment.db.data.MoveDistanceHistoryData
import jp.co.welrirel.android.environment.db.data.PrefVisitData
import kotlin.math.floor
import app.facility.CloudVisitEvent
import app.facility.LocationEvent
import app.facility.VisitDatabase
import app.model.UserProfile
import app.util.DateUtils
import java.util.Collections

class HomeSummaryData(context: Context) : ListItem(context) {

    /**
     * iconRes is the layout resource that SectionViewHolder inflates for the card, not a drawable.
     */
    open class CardItem(
        val title: String?,
        val subtitle: String?,
        val iconRes: Int,
        /** When not null, on tapping the card the Intent must be fired.  */
        val intent: Intent? = null
    ) {
        /**
         * Set only by addSection on the last card of a section; the view holder then gives that
         * card a border and a 6 dp bottom margin.
         */
        var selected: Boolean = false
    }

    /**
     * Monthly distance card: detail holds the year label or null, title the month label, subtitle
     * the formatted total, and distance the climb ratio that the view holder shows only when it is
     * at least 0.1.
     */
    class DistanceCardItem(
        val detail: String?,
        title: String?,
        subtitle: String?,
        intent: Intent? = null,
        val distance: Double
    ) : CardItem(title, subtitle, R.layout.home_summary_distance, intent)

    /**
     * Headers and cards together, in display order; isEmpty is true only when nothing at all was
     * added.
     */
    val cards: MutableList<CardItem> = ArrayList()

    init {
        /**
         * This card and the next two are added before any section header, so they appear without
         * one.
         */
        context.getString(R.string.active_day_value_day).let { activeDay ->
            String.format(activeDay, OperatingTimeStore.getTodayDayCount(context))
        }.also { str ->
            cards.add(CardItem(context.getString(R.string.record_from_beginner), str,
                R.layout.home_summary_ic_days))
        }

        context.getString(R.string.active_day_value_day).let { dayFormat ->
            String.format(dayFormat, UserProfile.getAgeInDays(context, Calendar.getInstance()))
        }.also { str ->
            cards.add(CardItem(context.getString(R.string.age), str,
                R.layout.home_summary_ic_age))
        }

        context.getString(R.string.record_note_steps).let { steps ->
            String.format(steps, PedometerDao.getTotalSteps(context))
        }.also { str ->
            cards.add(CardItem(context.getString(R.string.total_steps), str,
                R.layout.home_summary_ic_steps))
        }

        /**
         * Collects up to four habit clock cards for dayDelta 1 to 4, plus the charge-less time
         * card; a null from buildCalendarCard means neither clock time exists and is skipped.
         */
        val calendarCards: MutableList<CardItem> = ArrayList()
        context.getString(R.string.today)
            .also { title -> buildCalendarCard(title, 1)?.let { calendarCards.add(it) } }

        context.getString(R.string.before_yesterday)
            .also { title -> buildCalendarCard(title, 2)?.let { calendarCards.add(it) } }

        context.getString(R.string.before_before_yesterday)
            .also { title -> buildCalendarCard(title, 3)?.let { calendarCards.add(it) } }

        context.getString(R.string.three_or_more_days_ago)
            .also { title -> buildCalendarCard(title, 4)?.let { calendarCards.add(it) } }

        /**
         * data.value is divided by 1000 and truncated to Int before formatting, e.g. 90500 becomes
         * 90.
         */
        ChargeLessTimeStore.getValueData(context, ChargeLessTime.Period.ENTIRE)?.also { data ->
            TimeFormatUtility.formatDuration(context, (data.value / 1000).toInt())
                .also { time ->
                    val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    val dm = DisplayMetrics()
                    wm.getDefaultDisplay().getMetrics(dm)
                    // Screen width in inches, pixel width over dots per inch: 1080 px at 480 dpi
                    // gives 2.25, above 2.0, so the month title is used; 720 px at 480 dpi gives
                    // 1.5 and picks the week title.
                    val wi = dm.widthPixels.toFloat() / dm.densityDpi.toFloat()
                    val title = if (wi <= 2.0f) {
                        context.getString(R.string.charge_less_week_time)
                    } else {
                        context.getString(R.string.charge_less_month_time)
                    }
                    calendarCards.add(CardItem(title, time, R.layout.home_ic_brush))
                }
        }

        context.getString(R.string.record_time_for_habit)
            .also { title -> addSection(title, calendarCards) }


        /**
         * One farthest-visit card per type key; buildMostFarCard returns null when no record
         * exists for that key.
         */
        val distanceCards: MutableList<CardItem> = ArrayList()
        context.getString(R.string.long_trip_entire)
            .also { title -> buildMostFarCard("Distance", title)?.let { distanceCards.add(it) } }

        context.getString(R.string.north_entire)
            .also { title -> buildMostFarCard("Dir-n", title)?.let { distanceCards.add(it) } }

        context.getString(R.string.east_entire)
            .also { title -> buildMostFarCard("Dir-e", title)?.let { distanceCards.add(it) } }

        context.getString(R.string.west_entire)
            .also { title -> buildMostFarCard("Dir-w", title)?.let { distanceCards.add(it) } }

        context.getString(R.string.south_entire)
            .also { title -> buildMostFarCard("Dir-s", title)?.let { distanceCards.add(it) } }

        context.getString(R.string.most_far_visit_title_entire)
            .also { title -> addSection(title, distanceCards) }

        context.getString(R.string.move_distance_summary_title)
            .also { title -> addSection(title, buildMoveDistanceCards()) }

        context.getString(R.string.visit_pref_summary_title)
            .also { title -> addSection(title, buildPrefVisitCards()) }

        context.getString(R.string.visit_gps_summary_title)
            .also { title -> addSection(title, buildCloudVisitCards()) }
    }

    override fun isEmpty(): Boolean = cards.isEmpty()

    /**
     * Skips an empty list so no header stands alone; otherwise adds a header card with no
     * subtitle, marks the list's last card selected and appends the list after the header.
     */
    private fun addSection(title: String?, list: List<CardItem>) {
        if (list.isEmpty()) return
        cards.add(CardItem(title, null, R.layout.home_cards_section))
        list.last().selected = true
        cards.addAll(list)
    }

    /**
     * The stored value is formatted with the template from localizeDirection; for the "Distance"
     * type it is first divided by 1000, e.g. 42000 becomes 42.
     */
    private fun buildMostFarCard(type: String, title: String): CardItem? {
        val most =
            DistanceHistoryDb.getMostFarVisit(context, MostFarVisit.Period.ENTIRE, type)
        if (most == null) return null
        var value = most.value
        if (most.getType() == "Distance") {
            value /= 1000
        }
        return String.format(localizeDirection(most.getType()), value).let { s ->
            CardItem(
                title, s, R.layout.home_summary_ic_pin,
                buildMapIntent(most.latitude, most.longitude, title)
            )
        }
    }

    /**
     * Builds a geo: URI centred on the point with a pin labelled by label; Locale.US keeps a dot
     * as decimal separator on any device, and six decimals round 35.1234567 to 35.123457. NEW_TASK
     * with CLEAR_TASK starts the target in a new task, clearing any existing one.
     */
    private fun buildMapIntent(latitude: Double, longitude: Double, label: String): Intent {
        val uri = String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
            latitude, longitude, latitude, longitude, label)
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        return i
    }

    /**
     * The clock-in line is prefixed with the current time formatted in the Japanese locale, the
     * clock-out line with the end_time_63 text. Returns null when both lookups return null;
     * otherwise joins the lines with a newline.
     */
    private fun buildCalendarCard(title: String, dayDelta: Int): CardItem? {
        val texts: MutableList<String> = ArrayList()
        val c = Calendar.getInstance()
        val dof = c[Calendar.DAY_OF_WEEK]

        val clockIn = HabitRepository.getHabitClockCalendar(context, dayDelta, dof)
        if (clockIn != null) {
            val df = SimpleDateFormat(context.getString(R.string.habit_time_common_format),
                Locale.JAPANESE)
            texts.add(df.format(System.currentTimeMillis()) +
                    TimeFormatUtility.formatDateTimeMillis(context, clockIn.timeInMillis))
        }

        val clockOut = HabitRepository.getHabitClockCalendar(context, dayDelta, 8)
        if (clockOut != null) {
            texts.add(context.getString(R.string.end_time_63) + TimeFormatUtility.formatDateTimeMillis(context, clockOut.timeInMillis))
        }

        if (texts.isEmpty()) return null

        return CardItem(title, texts.joinToString("\n"), R.layout.home_summary_ic_pin)
    }

    /**
     * Groups distance history into monthly cards. After the reverse, consecutive entries with the
     * same month number add up in dsum, e.g. 1200 and 800 give 2000, shown as 2.0 through
     * from_beginning_km. A month change emits the finished group and starts a new one. The year
     * label is set only when a group's year differs from the previous group's, so it shows once
     * per year.
     */
    private fun buildMoveDistanceCards(): List<CardItem> {
        val list: MutableList<CardItem> = ArrayList()
        var month = -1
        var year = -1
        val c = Calendar.getInstance()
        val now = c.timeInMillis
        DateUtils.clearTimeOfDay(c)
        // Clearing the time, stepping back 11 months and moving to day 1 spans 12 calendar months
        // including the current one, e.g. from mid-June back to 1 July of the previous year.
        c.add(Calendar.MONTH, -11)
        c[Calendar.DAY_OF_MONTH] = 1
        val since = c.timeInMillis
        val values: List<MoveDistanceHistoryData> =
            DistanceHistoryDb.getDistanceHistory(context, since, now) as List<MoveDistanceHistoryData>
        Collections.reverse(values)
        var dsum = -1.0
        var dalt = 0.0
        val cy: Format = SimpleDateFormat("yy\u5e74", Locale.getDefault())
        val cm: Format = SimpleDateFormat("M\u6708", Locale.getDefault())
        var yy: String? = null
        var mm: String? = null
        for (v in values) {
            val entryCalendar = Calendar.getInstance()
            entryCalendar.setTimeInMillis(v.timestamp)
            val entryMonth = entryCalendar[Calendar.MONTH]
            val entryYear = entryCalendar[Calendar.YEAR]
            if (month == entryMonth) {
                dsum += v.distance
            } else {
                // mm is null only before the first group, so nothing is emitted on the first
                // entry.
                if (mm != null) {
                    String.format(context.getString(R.string.from_beginning_km), dsum / 1000).also { dist ->
                        list.add(DistanceCardItem(yy, mm, dist, null, dalt))
                    }
                }
                if (year != entryYear) {
                    yy = cy.format(v.timestamp)
                    mm = cm.format(v.timestamp)
                } else {
                    yy = null
                    mm = cm.format(v.timestamp)
                }
                dsum = v.distance
                // Climb ratio for the month, read with the calendar of the group's first entry:
                // climb distance over 3776, floored to one decimal, e.g. 5000 gives 1.324 and then
                // 1.3.
                dalt = floor(MonthlyClimbDao.getClimbByDate(context, entryCalendar)
                    .distance / 3776.0 * 10.0) / 10.0
                year = entryYear
                month = entryMonth

            }
        }
        // With no history mm stays null and the empty list is returned; otherwise the last open
        // group still needs its card.
        if (mm == null) return list

        String.format(context.getString(R.string.from_beginning_km), dsum / 1000).also { dist ->
            list.add(DistanceCardItem(yy, mm, dist, null, dalt))
        }
        return list
    }

    /**
     * Reverses the loaded events and keeps the first event per id prefix, the text before the
     * first underscore, so "a_1" and "a_2" both count as "a". Each kept event becomes a map card,
     * and at most the first 30 are returned as a subList view.
     */
    private fun buildCloudVisitCards(): List<CardItem> {
        val cards: MutableList<CardItem> = ArrayList()

        val values: List<LocationEvent> =
            VisitDatabase.loadVisits(context, 0, System.currentTimeMillis())

        Collections.reverse(values)

        val df = SimpleDateFormat(context.getString(R.string.dateFormatForDebug),
            Locale.getDefault())

        val ids = LinkedHashSet<String?>()
        val fs0 = context.getString(R.string.visit_pref_visit_summary)
        for (v in values) {
            val id = v.id.split("_")[0]
            if (ids.contains(id)) continue
            ids.add(id)
            // Every loaded event must be a CloudVisitEvent, or this cast throws
            // ClassCastException.
            val e = v as CloudVisitEvent
            val ds = df.format(e.time)
            val i = buildMapIntent(e.latitude, e.longitude, e.name)
            val vd = String.format(fs0, e.visitCount, ds)
            cards.add(CardItem(e.name, vd, R.layout.home_cards_cloud_visit, i))
        }
        return if (cards.size > 30) cards.subList(0, 30) else cards
    }

    private fun buildPrefVisitCards(): List<CardItem> {
        val cards: MutableList<CardItem> = ArrayList()

        val sampleList: MutableList<PrefVisitData> =
            PrefVisitDao.getVisitsBetween(context, 0, System.currentTimeMillis())

        val iter = sampleList.iterator()

        // Keep only the first entry for each id
        val pchecker = ArrayList<String?>()
        while (iter.hasNext()) {
            val ce: PrefVisitData = iter.next()
            if (pchecker.contains(ce.getId())) {
                iter.remove()
            } else {
                pchecker.add(ce.getId())
            }
        }

        val fstr = context.getString(R.string.visit_pref_visit_summary)
        val df = SimpleDateFormat(context.getString(R.string.dateFormatForDebug),
            Locale.getDefault())

        val cce = CityCodeExplorer.getInstance(context)
        for (item in sampleList) {
            var i: Intent? = null
            val pname = cce.getPrefectureNameByCode(item.getId())
            // Ids without a prefecture name are skipped; with no location the card keeps a null
            // intent, so the view holder attaches no click listener.
            if (pname == null) continue

            val date = df.format(item.getLastVisitTime())

            val loc =
                cce.getPrefectureLocation(pname)
            if (loc != null) {
                i = buildMapIntent(loc.latitude, loc.longitude, pname)
            }

            val vd = String.format(fstr, item.count, date)
            cards.add(CardItem(pname, vd, R.layout.home_cards_cloud_visit, i))
        }
        return cards
    }

    /**
     * North and south share one template and east and west another; any other key is returned
     * unchanged and then used itself as the format string.
     */
    private fun localizeDirection(type: String): String {
        when (type) {
            "Dir-n" -> return context.getString(R.string.home_summary_from_home)
            "Dir-e" -> return context.getString(R.string.home_summary_from_home_east_west)
            "Dir-w" -> return context.getString(R.string.home_summary_from_home_east_west)
            "Dir-s" -> return context.getString(R.string.home_summary_from_home)
            "Distance" -> return context.getString(R.string.from_beginning_km)
        }
        return type
    }
}
