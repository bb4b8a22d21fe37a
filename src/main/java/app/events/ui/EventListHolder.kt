/*
 * Shows a list item of events as cards in two interleaved columns, and offers a dialog that adds a
 * chosen event day to the device calendar. bind starts a background thread for an EventInfo that
 * is not yet loaded. On that thread, bindEvents, addEventItem and bindEventItem inflate and fill
 * each card, and they post every change to the column layouts through runOnUiThread. Because those
 * posts come from one thread, the column clears, card additions and trailing spacers run in the
 * order they were posted. Tapping a card's memo row creates EventRegisterDialog, passes it the
 * event and the lock flag through its arguments, and keeps it in registerDialog so onRecycle can
 * dismiss it. The dialog builds date choices from the event period, can open a DatePickerDialog,
 * and on confirmation inserts a calendar event and a memo and then shows a snackbar.
 */
package app.events.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import app.citycode.CityCodeExplorer
import app.consent.ConsentPreferenceManager
import app.db.EventDbKt
import app.db.HomesDao
import app.deck.DeckUtils
import app.device.getStatusBarOverlapHeight
import app.device.MapLauncher
import app.list.BaseHolder
import app.list.ListItem
import app.memo.CalendarHelper
import app.memo.EventRegistration
import app.util.DateUtils
import app.util.JapaneseText
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.planner.schedule.SchedulePlanner
import jp.co.welrirel.android.environment.db.contact.EventInfo2Data
import kotlin.concurrent.thread

/**
 * The item view's context is cast to Activity in several places, so this holder must be inflated
 * with an Activity context.
 */
class EventListHolder(private val inflater: LayoutInflater, rootView: ViewGroup) :
    BaseHolder(inflater, rootView, R.layout.holder_event_list) {

    /**
     * Holds the most recently shown registration dialog only so that onRecycle can dismiss it;
     * each memo tap replaces it.
     */
    private var registerDialog: EventRegisterDialog? = null

    /**
     * Runs on the thread started by bind, not on the UI thread. Even indices go to the left column
     * and odd ones to the right, so with five events the left column gets 0, 2 and 4 and the right
     * column gets 1 and 3.
     */
    private fun bindEvents(items: EventInfo) {
        val columns = arrayOf<LinearLayout>(itemView.findViewById(R.id.column_layout_left),
                itemView.findViewById(R.id.column_layout_right))
        val activity = itemView.context as Activity
        // Clearing is posted instead of done inline; every addView below is posted later from this
        // same thread, so the clears run first.
        activity.runOnUiThread {
            clearContainer(columns[0])
            clearContainer(columns[1])
        }
        // Picks which card gets lastAnimated: the last card of the first row. A lastIndex of 0
        // (one event) gives 0, a lastIndex of 1 or more gives 1, and an empty list gives -1, so no
        // card is flagged.
        val i = if (items.events.lastIndex > 1) 1 else items.events.lastIndex
        var index = 0
        for (event in items.events) {
            addEventItem(columns[index % 2], event, index == i)
            ++index
        }
        // Adds a 100-pixel-wide Space to close each column. It is posted after every card, so it
        // always ends up last.
        activity.runOnUiThread{
            columns[0].addView(Space(activity).apply {
                layoutParams = LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
            columns[1].addView(Space(activity).apply {
                layoutParams = LinearLayout.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT)
            })
        }
    }

    /**
     * Inflates the card without attaching it (attachToRoot is false) so it can be filled off the
     * UI thread; bindEventItem posts the attach.
     */
    private fun addEventItem(layout: LinearLayout, data: EventInfo2Data, lastAnimated: Boolean) {
        val layoutInflater = inflater
        val holder = layoutInflater.inflate(R.layout.item_event_holder, layout, false)
        bindEventItem(layout, data, holder, lastAnimated)
        // The icon key comes from the lowercased preword_genre, not from the genre text that is
        // displayed. A null genre leaves an empty key, which matches no entry.
        var s = ""
        val genre = data.preword_genre
        val lowerCase = genre?.lowercase(Locale.US)

        lowerCase?.let {
            s = it
        }

        val activity = itemView.context as Activity
        activity.runOnUiThread {
            val view = holder.findViewById(R.id.icon_imageview) as ImageView
            // A key that is not in the map, for example "Food-Stall" lowercased to "food-stall",
            // falls back to the other-genre icon.
            view.setImageResource(if (genreToIcon.containsKey(s)) genreToIcon.getValue(s) else R.drawable.ic_event_genre_other)
        }
    }
    
    /**
     * Returns the prefecture code joined to the city code of the saved home location. It returns
     * null when there is no home record or when the location maps to no city. It is called once
     * per card from bindEventItem, so it runs on the loading thread.
     */
    private fun currentCityCode(context: Context): String? {
        val homeRecord = HomesDao.getHomeRecord(context) ?: return null
        val currentLocation = homeRecord.location
        val cityInfo = CityCodeExplorer.getInstance(context).lookupCityOrNull(currentLocation) ?: return null
        return cityInfo.prefCode + cityInfo.cityCode
    }

    /**
     * Fills the card's texts and click listeners while the card is still detached, then posts its
     * attach and animation to the UI thread.
     */
    private fun bindEventItem(layout: LinearLayout, data: EventInfo2Data, view: View, lastAnimated: Boolean) {
        val genre = view.findViewById(R.id.genre_textview) as TextView
        val name = view.findViewById(R.id.name_textview) as TextView
        val provider = view.findViewById(R.id.provider_textview) as TextView
        val date = view.findViewById(R.id.date_textview) as TextView
        val place = view.findViewById(R.id.place_textview) as TextView
        val link = view.findViewById(R.id.light_link1) as LinearLayout
        val memo = view.findViewById(R.id.light_memo1) as LinearLayout
        val map = view.findViewById(R.id.light_map1) as LinearLayout
        val nameText = data.name
        name.text = nameText ?: ""
        // The provider line falls back to the host of the event URL, and then to an empty string.
        if (data.provider == null) {
            if (data.url == null) {
                provider.text = ""
            } else {
                provider.text = Uri.parse(data.url).host
            }
        } else {
            provider.text = data.provider
        }
        val genreText = data.genre
        genre.text = genreText ?: ""
        // All three days are cut to midnight so that the comparisons below look at dates only.
        val startDay = Calendar.getInstance().apply {
            timeInMillis = data.period_start
            DateUtils.clearTimeOfDay(this)
        }
        val endDay = Calendar.getInstance().apply {
            timeInMillis = data.period_end
            DateUtils.clearTimeOfDay(this)
        }
        val today = Calendar.getInstance().apply {
            DateUtils.clearTimeOfDay(this)
        }
        val activity = itemView.context as Activity
        val displayDate = StringBuilder().apply {
            append(JapaneseText.relativeWeekLabel(data.period_start))
            append(" ")
            // An event that starts today or later shows its start date, plus the to-date suffix
            // when it spans more than one day. An event already running shows the from-date prefix
            // and its end date. For example, with today the 12th and an event from the 10th to the
            // 15th, the else branch formats the 15th.
            if (startDay.compareTo(today) >= 0) {
                append(SimpleDateFormat("M/d(E)", Locale.JAPANESE).format(startDay.time))
                if (startDay != endDay) {
                    append(activity.getString(R.string.event_date_range_display_todate))
                }
            } else {
                append(activity.getString(R.string.event_date_range_display_fromdate))
                append(SimpleDateFormat("M/d(E)", Locale.JAPANESE).format(endDay.time))
            }
        }.toString()
        date.text = displayDate
        // Place uses the trimmed place text first, and a blank one falls through. The town name is
        // shown only when the event's city_code equals the home's combined code; otherwise the
        // city name is shown.
        val dataPlace = data.place?.let { it.trim() }
        if (!TextUtils.isEmpty(dataPlace)) {
            place.text = dataPlace
        } else if (data.city_code == currentCityCode(itemView.context) && !TextUtils.isEmpty(data.town_name)) {
            place.text = data.town_name
        } else {
            place.text = data.city_name ?: ""
        }
        // Without a URL, the link row gets no listener.
        if (data.url != null) {
            link.setOnClickListener {
                val i = Intent("android.intent.action.VIEW", Uri.parse(data.url))
                launchIntent(i, "Event2Name", data.name ?: "")
            }
        }
        // Uses the framework fragment manager, to match the framework DialogFragment that the
        // dialog extends.
        memo.setOnClickListener {
            val fragmentManager = activity.fragmentManager
            if (fragmentManager != null) {
                DeckUtils.recordNewsEvent(activity.applicationContext, null, "Event2MemoOpen", data.name ?: "", if (isBrivaTec) "brivatec" else "bubble")
                // attachView gives the dialog this holder's view as the snackbar anchor and as its
                // context. The event and the lock flag travel in the arguments, so a recreated
                // dialog can still read them.
                registerDialog = EventRegisterDialog().apply {
                    attachView(itemView)
                    val bundle = Bundle().apply {
                        putParcelable(EventRegisterDialog.EXTRA_EVENT_DATA, data)
                        putBoolean(EventRegisterDialog.EXTRA_IS_LOCK, isBrivaTec)
                    }
                    arguments = bundle
                    // The dialog is not cancelable, so only its buttons close it.
                    isCancelable = false
                    show(fragmentManager, EventRegisterDialog.TAG)
                }
            }
        }
        map.setOnClickListener {
            val mapIntent = MapLauncher.getMapIntent(data.latitude, data.longitude, data.name)
            launchIntent(mapIntent, "Event2Map", data.name ?: "")
        }
        // The card starts invisible and is attached and animated on the UI thread. The animation
        // is told whether this is the last card of the first row.
        activity.runOnUiThread {
            view.apply {
                visibility = View.INVISIBLE
                layout.addView(this)
                animateView(this, 30, true, lastAnimated)
            }
        }
    }

    private fun setPlaceholderViews() {
        showDecorations(listOf<View>(
                itemView.findViewById<ImageView>(R.id.thumb_image),
                itemView.findViewById<TextView>(R.id.headline_text)
        ))
    }

    /**
     * Dismisses any open registration dialog when this holder is recycled, because that dialog's
     * snackbar anchor is this holder's view.
     */
    override fun onRecycle() {
        super.onRecycle()
        registerDialog?.dismiss()
    }

    /**
     * Loading starts only for a EventInfo that is not yet loaded, and it runs off the UI thread.
     */
    override fun bind(data: ListItem) {
        // Any item other than an EventInfo is reported and left unbound.
        if (data is EventInfo) {
            val items = data
            setAnimated(false)
            setPlaceholderViews()
            // Items that are already loaded are not rebuilt. Otherwise the cards are built on a
            // new thread, which changes the column layouts only through runOnUiThread.
            if (!items.isLoaded) {
                thread {
                    bindEvents(items)
                }
            }
        } else {
            reportUnsupported(data, EventInfo::class.java.simpleName)
        }
    }

    /**
     * Lets the user pick one day of the event. On the positive button, it writes that day to the
     * calendar and to the memo repository.
     */
    class EventRegisterDialog : DialogFragment() {

        private var anchorView: View? = null
        private var holderContext: Context? = null

        /**
         * Holds the day that the positive button registers. It starts as the current time and
         * changes whenever the spinner selects a dated entry or the picker sets a day.
         */
        private var selectedDate: Calendar = Calendar.getInstance()

        /**
         * Parallel lists: dateValues[i] is the day for dateLabels[i]. The choose-date label, when
         * present, is last and has no value.
         */
        private val dateLabels = ArrayList<String>()
        private val dateValues = ArrayList<Calendar>()
        private var datePicker: DatePickerDialog? = null
        /**
         * Becomes true once a picked day sits in slot 0 of both lists, so later picks replace it
         * instead of inserting another.
         */
        private var dateChosen = false

        /**
         * Called before the dialog is shown. A dialog recreated without it, as after a rotation,
         * uses its activity as holderContext and the activity's content view as the snackbar's
         * anchor.
         */
        fun attachView(view: View) {
            anchorView = view
            holderContext = view.context
        }

        /**
         * Adds at most four dated entries, in the order from, today, tomorrow, to, followed by the
         * choose-date label. For an event from day 10 to day 15 viewed on day 12: from is skipped,
         * today (12) and tomorrow (13) lie strictly inside the period, to (15) is added, and the
         * six-day span adds the chooser.
         */
        private fun setupDateSpinner(data: EventInfo2Data, spinner: Spinner) {
            // position to restore when the date picker is cancelled
            var lastSelected = 0
            val startCal = Calendar.getInstance().apply {
                timeInMillis = data.period_start
                DateUtils.clearTimeOfDay(this)
            }
            val endCal = Calendar.getInstance().apply {
                timeInMillis = data.period_end
                DateUtils.clearTimeOfDay(this)
            }
            val todayCal = Calendar.getInstance().apply {
                DateUtils.clearTimeOfDay(this)
            }
            // The from entry appears only while the event has not started yet or starts today.
            if (todayCal.compareTo(startCal) <= 0) {
                dateLabels.add(holderContext!!.getString(R.string.event_date_range_picker_from_text)
                        + SimpleDateFormat("(M月d日(E))", Locale.JAPANESE).format(data.period_start))
                dateValues.add(startCal)
            }
            if (todayCal.compareTo(startCal) > 0 && todayCal.compareTo(endCal) < 0) {
                dateLabels.add(holderContext!!.getString(R.string.event_date_range_picker_today_text)
                        + SimpleDateFormat("(M月d日(E))", Locale.JAPANESE).format(todayCal.timeInMillis))
                dateValues.add(todayCal)
            }
            // Tomorrow is today's midnight plus 24 hours. Like today, it appears only when it
            // falls strictly between start and end.
            val tmrF = Calendar.getInstance()
            tmrF.timeInMillis = todayCal.timeInMillis + TimeUnit.DAYS.toMillis(1L)
            if (tmrF.compareTo(startCal) > 0 && tmrF.compareTo(endCal) < 0) {
                dateLabels.add(holderContext!!.getString(R.string.event_date_range_picker_tomorrow_text)
                        + SimpleDateFormat("(M月d日(E))", Locale.JAPANESE).format(tmrF.timeInMillis))
                dateValues.add(tmrF)
            }
            // A one-day event gets no to entry, so a future one-day event offers only its from
            // entry.
            if (todayCal.compareTo(endCal) <= 0 && startCal != endCal) {
                dateLabels.add(holderContext!!.getString(R.string.event_date_range_picker_to_text)
                        + SimpleDateFormat("(M月d日(E))", Locale.JAPANESE).format(data.period_end))
                dateValues.add(endCal)
            }
            // Counts the span in whole days from the raw timestamps, inclusive. For example, a
            // start at 10:00 on day 1 and an end at 09:00 on day 3 differ by 47 hours, which gives
            // 1 + 1 = 2, so no chooser is added.
            if (((data.period_end - data.period_start) / TimeUnit.DAYS.toMillis(1L)) + 1 >= 3) {
                dateLabels.add(holderContext!!.getString(R.string.event_date_range_picker_choose_date_text))
            }
            ArrayAdapter(holderContext!!, android.R.layout.simple_spinner_item, dateLabels).apply {
                setDropDownViewResource(R.layout.spinner_item)
                spinner.adapter = this
            }
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Choosing the chooser label opens the picker and passes the last dated position,
                // to be restored on cancel. Any other position records its day.
                override fun onItemSelected(adapterView: AdapterView<*>, view: View?, i: Int, id: Long) {
                    val itemAtPosition = adapterView.getItemAtPosition(i)
                    // Detects the chooser by comparing label text, not by position.
                    if (itemAtPosition == holderContext!!.getString(R.string.event_date_range_picker_choose_date_text)) {
                        showDatePicker(data, spinner, lastSelected)
                    }  else {
                        lastSelected = i
                        selectedDate = dateValues[i]
                    }
                }

                override fun onNothingSelected(arg0: AdapterView<*>) {}
            }
        }

        /**
         * The picker opens on today and only allows days from the later of now and the event
         * start, up to the event end.
         */
        private fun showDatePicker(data: EventInfo2Data, spinner: Spinner, previousPosition: Int) {
            val now = Calendar.getInstance()
            val year = now[Calendar.YEAR]
            val month = now[Calendar.MONTH]
            val day = now[Calendar.DAY_OF_MONTH]
            val dialog = DatePickerDialog(activity, DatePickerDialog.OnDateSetListener { _, pickedYear, pickedMonth, pickedDay ->
                selectedDate = (selectedDate.clone() as Calendar).apply { set(pickedYear, pickedMonth, pickedDay) }
                if (dateChosen) {
                    dateLabels[0] = SimpleDateFormat("M月d日(E)", Locale.JAPANESE).format(selectedDate.timeInMillis)
                    dateValues[0] = selectedDate
                } else {
                    dateLabels.add(0, SimpleDateFormat("M月d日(E)", Locale.JAPANESE).format(selectedDate.timeInMillis))
                    dateValues.add(0, selectedDate)
                }
                // Moves the spinner to slot 0, where the picked day now sits.
                spinner.setSelection(0)
                dateChosen = true
            }, year, month, day)
            // Cancelling puts the spinner back on the entry that was chosen before the chooser.
            dialog.setOnCancelListener {
                spinner.setSelection(previousPosition)
            }
            val datePicker = dialog.datePicker
            val startCal = now.run {
                maxOf(timeInMillis, data.period_start)
            }
            datePicker.minDate = startCal
            datePicker.maxDate = data.period_end
            // Kept so that onDetach can dismiss the picker together with the fragment.
            this.datePicker = dialog
            dialog.show()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            if (holderContext == null) holderContext = activity
            val dialogContext = holderContext!!
            @SuppressLint("InflateParams") val inflatedView = (activity.getSystemService("layout_inflater") as LayoutInflater).inflate(R.layout.fragment_dialog_event_register, null)
            val dateSpinner = inflatedView.findViewById(R.id.date_range_spinner) as Spinner
            val arguments = arguments
            // The event argument is required; if it is missing, this line throws.
            val parcelable = arguments.getParcelable<EventInfo2Data>(EXTRA_EVENT_DATA)!!
            val isLock = arguments.getBoolean(EXTRA_IS_LOCK)
            // selectedDate is read when the button is pressed, so it reflects the last spinner or
            // picker choice.
            val builder = AlertDialog.Builder(dialogContext, R.style.EventRegisterDialogTheme).setView(inflatedView).setPositiveButton(R.string.event_register_dialog_positive) { _, _ ->
                val regCal = selectedDate
                val insertedId = CalendarHelper.insertEvent(dialogContext, EventRegistration(parcelable, regCal))
                // A non-positive id from CalendarHelper.insertEvent counts as a failure. Only a
                // success records the event, stores the memo and offers the calendar action.
                val snackText = if (insertedId <= 0) {
                    R.string.event_register_dialog_failed
                } else {
                    val mode = if (isLock) "brivatec" else "bubble"
                    DeckUtils.recordNewsEvent(activity.applicationContext, null, "Event2MemoRegister", parcelable.name ?: "", mode)
                    EventDbKt.repository.insertMemo(activity, parcelable.index, parcelable.name ?: "", parcelable.latitude, parcelable.longitude, selectedDate.timeInMillis)
                    val prefMgr = ConsentPreferenceManager.getInstance(dialogContext)
                    // The first successful registration made without full consent for
                    // SchedulePlanner marks it as agreed and shows the promotion text. Later
                    // registrations show the plain finished text.
                    if (!prefMgr.isFullyAgreedFor(SchedulePlanner::class.java.name)) {
                        prefMgr.setAgreedFor(SchedulePlanner::class.java.name, true)
                        R.string.event_register_dialog_finished_promotion
                    } else R.string.event_register_dialog_finished
                }
                // Anchors the snackbar to the holder view when attachView ran, and otherwise to
                // the activity's content view. holderContext must be an Activity for the casts
                // below.
                @SuppressLint("RestrictedApi") val snackBar = Snackbar.make(anchorView ?: activity.findViewById<View>(android.R.id.content), snackText, Snackbar.LENGTH_LONG).apply {
                    val activity = dialogContext as Activity
                    view.setBackgroundColor(ContextCompat.getColor(activity, R.color.default_background))
                    if (insertedId > 0) {
                        setActionTextColor(Color.YELLOW)
                        setAction(dialogContext.getString(R.string.event_register_dialog_calendar_app)) {
                            activity.runOnUiThread{
                                val calIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_CALENDAR)
                                DeckUtils.openIntentWithBubble(activity, calIntent, "Event2LaunchCalendar", parcelable.name ?: "", isLock)
                            }
                        }
                    }
                }
                val snackView = snackBar.view as FrameLayout
                val params = snackView.getChildAt(0).layoutParams as FrameLayout.LayoutParams
                val barHeight = getStatusBarOverlapHeight(dialogContext as Activity)
                // Raises the snackbar's content by the status-bar overlap height reported for this
                // activity.
                params.setMargins(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin + barHeight)
                snackBar.show()
            }.setNegativeButton(R.string.event_register_dialog_negative, null)
            dateSpinner.let {
                setupDateSpinner(parcelable, it)
            }
            return builder.create()
        }

        /**
         * Dismisses an open date picker so it does not outlive the fragment.
         */
        override fun onDetach() {
            datePicker?.dismiss()
            super.onDetach()
        }

        companion object {

            /**
             * The fragment tag, plus the argument keys that the holder writes and onCreateDialog
             * reads.
             */
            const val TAG = "event_register_dialog"
            const val EXTRA_EVENT_DATA = "eventData"
            const val EXTRA_IS_LOCK = "isLock"
        }
    }

    companion object {

        /**
         * Keys are lowercase, matching the Locale.US lowercasing in addEventItem; a key that is
         * not present falls back to the other-genre icon.
         */
        private val genreToIcon = mapOf(
            "fireworks" to R.drawable.ic_event_genre_fireworks,
            "food" to R.drawable.ic_event_genre_food,
            "flower-nature" to R.drawable.ic_event_genre_flower_nature,
            "snow" to R.drawable.ic_event_genre_snow,
            "illumination" to R.drawable.ic_event_genre_illumination,
            "music" to R.drawable.ic_event_genre_music,
            "animal-fish-park" to R.drawable.ic_event_genre_animal_fish_park,
            "school" to R.drawable.ic_event_genre_school,
            "festival" to R.drawable.ic_event_genre_festival,
            "sports" to R.drawable.ic_event_genre_sports,
            "fair" to R.drawable.ic_event_genre_fair,
            "stage" to R.drawable.ic_event_genre_stage,
            "museum" to R.drawable.ic_event_genre_museum,
            "talk" to R.drawable.ic_event_genre_talk,
            "industry" to R.drawable.ic_event_genre_industry,
            "anniversary" to R.drawable.ic_event_genre_anniversary,
            "experience" to R.drawable.ic_event_genre_experience,
            "traditional-performing-arts-and-dance" to R.drawable.ic_event_genre_traditional_performing_arts_and_dance,
            "traditional-festivalsand-annual-events" to R.drawable.ic_event_genre_traditional_festivalsand_annual_events,
            "other" to R.drawable.ic_event_genre_other
        )
    }
}
