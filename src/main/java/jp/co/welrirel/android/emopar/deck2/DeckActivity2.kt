/*
 * Shows a scrolling deck of list items in a RecyclerView, behind consent, preference and
 * permission gates. onCreate sets up two handlers. ActivityHandler runs on the main thread and
 * applies adapter attachment, refreshes, scrolls, clearing and the top effect as messages.
 * dataHandler runs on a background HandlerThread and builds the deck in initializeDeck and
 * refreshDeck. The add/replace helpers build each ListItem by reflection on the calling thread,
 * post the adapter change to the UI thread and then queue MSG_NOTIFY. checkPermissions walks a
 * fixed chain of runtime permissions, background location, overlay, re-consent, character and
 * phone numbers, and starts at most one prompt per call; dialog callbacks and permission results
 * re-enter that chain.
 */
package jp.co.welrirel.android.emopar.deck2

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.View.OnApplyWindowInsetsListener
import android.view.ViewGroup.MarginLayoutParams
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import app.anim.SmoothInterpolator
import bubble.HeadData
import app.consent.ConsentPreference
import app.consent.ConsentPreferenceManager
import app.dialog2.AlertDialogFragment
import app.dialog2.MessageDialogFragment
import app.dialog2.PolicyNoticeDialogFragment
import app.deck.CompletionListener
import app.deck.DeckAdapter
import app.deck.DeckSections
import app.deck.DeckUtils
import deck.weather.DeckWeatherHolderData
import app.deck4.DeckManager
import app.device.PermissionUtils
import app.device.RuntimePermissions
import app.dialog.ConfirmDialogFragment
import app.effect.DisplayEffectController
import app.device2.LorroDorManager
import app.gadget.ui.GadgetRecentHistory
import app.history.ActivityHistoryDao
import app.list.ListItem
import java.lang.ref.WeakReference
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.brain.character.CharacterRepositoryProvider
import jp.co.welrirel.android.emopar.brain.character.ExternalCharacterManager
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity
import jp.co.welrirel.android.emopar.preference.ExplainBackgroundActivity
import jp.co.welrirel.android.emopar.preference.ReConsentActivity
import jp.co.welrirel.android.emopar.preference.SettingTopicsTopActivity
import jp.co.welrirel.android.environment.catcher.handset.HeadsetCatcher
import jp.co.welrirel.android.environment.catcher.location.LocationCatcher
import jp.co.welrirel.android.systemwrapper.EditionUtility
import kotlin.reflect.KClass
import app.localnews.LocalNewsItem
import app.news.NewsListItem
import app.notification.NotificationHelper
import app.permission.dialog.AppSettingsFragment
import app.permission.dialog.NotificationAccessFragment
import app.permission.dialog.OverlayPermissionFragment
import app.permission.dialog.PermissionRationaleFragment
import settings.AppPreferences
import app.settings.PreferenceStore
import app.settings.StoreLinkDialogFragment
import app.util.DebugLog
import app.history2.VisitLogPreLoader

/**
 * Hosts the deck and receives the policy-notice, alert-dialog and notification-access callbacks.
 * onComplete from CompletionListener resumes every adapter item.
 */
open class DeckActivity2 : AppCompatActivity(), CompletionListener,
    PolicyNoticeDialogFragment.PolicyNoticeListener, AlertDialogFragment.AlertDialogListener,
    NotificationAccessFragment.NotificationAccessListener {
    /**
     * Assigned in onCreate only after the re-consent redirect, so any use after an early finish
     * would hit an uninitialized lateinit.
     */
    protected lateinit var recyclerView: RecyclerView
    /**
     * A new adapter is created on the background thread by every initializeDeck. It stays null
     * until the first build runs, and subclasses can read it but not replace it.
     */
    protected var deckAdapter: DeckAdapter? = null
        private set
    /**
     * Replaced on every onResume after the previous one is stopped; onPause stops it too.
     */
    private var backgroundController: DisplayEffectController? = null
    /**
     * One SnapScroller instance is reused for every scroll; scrollToPosition resets its target
     * before each start.
     */
    private lateinit var smoothScroller: RecyclerView.SmoothScroller
    /**
     * Created in onCreate on the main thread, so every message it handles runs on the UI thread.
     */
    private lateinit var handler: ActivityHandler
    /**
     * Bound to the "addViewHandler" thread, whose looper is quit in onDestroy; tasks posted here
     * run one after another, never concurrently.
     */
    private lateinit var dataHandler: Handler

    /**
     * The no-argument Handler constructor binds to the looper of the creating thread, which is
     * main because onCreate creates it. The activity is held weakly so delayed messages do not
     * keep it alive, and every branch tolerates a null activity.
     */
    private class ActivityHandler(activity: DeckActivity2) : Handler() {
        private val activityRef: WeakReference<DeckActivity2> = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()

            when (msg.what) {
                MSG_SHOW_TOP_EFFECT -> {
                    // Sent 800 ms after onResume and removed in onPause; nothing is shown when the
                    // deck name is null, the activity is gone or no controller exists.
                    val deck = DeckManager.getInstance(activity).getActiveDeck()
                    val deckName = deck.getName()
                    if (deckName != null && activity != null) {
                        val bgController = activity.backgroundController
                        bgController?.showSpecialEffect(deckName)
                    }
                }
                MSG_SET_ADAPTER -> {
                    // obj carries the adapter built in initializeDeck, so setAdapter happens on
                    // the main thread even though the adapter was created in the background.
                    val adapter = msg.obj as DeckAdapter
                    activity?.recyclerView?.adapter = adapter
                }
                MSG_NOTIFY -> {
                    // Every MSG_NOTIFY triggers a full notifyDataSetChanged, whichever helper sent
                    // it.
                    val adapter = activity?.recyclerView?.adapter
                    adapter?.notifyDataSetChanged()
                    // Only initializeDeck sets this arg1, and only for the weather item when the
                    // launch intent asked for the weather area.
                    if (msg.arg1 == WEATHER_HOLDER_DATA) {
                        val deckAdapter =
                            activity?.deckAdapter
                        var weatherIndex = -1
                        if (deckAdapter != null) {
                            weatherIndex =
                                deckAdapter.findIndex(DeckWeatherHolderData::class)
                        }
                        // -1 (not found) and 0 (already first) schedule no scroll; for example,
                        // index 3 scrolls there 700 ms later unless a user drag cancels it in
                        // ScrollListener.
                        if (weatherIndex > 0) {
                            val scrollMessage = activity?.handler?.obtainMessage(MSG_SCROLL_TO_POSITION)
                            if (scrollMessage != null) {
                                scrollMessage.arg1 = weatherIndex
                                activity?.handler?.sendMessageDelayed(scrollMessage, 700)
                            }
                        }
                    }
                }
                MSG_SCROLL_TO_POSITION -> {
                    // The handler is already on the main thread, so runOnUiThread runs the scroll
                    // immediately.
                    activity?.runOnUiThread { scrollToPosition(activity, msg) }
                }
                MSG_CLEAR_ALL_DATA -> {
                    // Sent by refreshDeck before a rebuild. It detaches the adapter, drops child
                    // views and removes every attached fragment in its own transaction, dialogs
                    // included.
                    activity?.recyclerView?.adapter = null
                    activity?.recyclerView?.removeAllViews()
                    activity?.supportFragmentManager?.fragments?.forEach {
                        activity.supportFragmentManager.beginTransaction().remove(it).commit()
                    }
                }
            }
        }

        private fun scrollToPosition(activity: DeckActivity2, msg: Message) {
            // targetPosition must be set before startSmoothScroll because the same scroller object
            // is reused.
            activity.smoothScroller.targetPosition = msg.arg1
            activity.recyclerView.layoutManager?.startSmoothScroll(activity.smoothScroller)
        }
    }

    /**
     * Used by onCreate and by refreshDeck when the adapter has timed out; the build runs on the
     * background thread, not the caller's.
     */
    private fun scheduleInit() {
        dataHandler.post { initializeDeck(this) }
    }

    /**
     * Written to ActivityHistoryDao at the start of onCreate; subclasses override it to record a
     * different screen.
     */
    open fun getAnalyticsScreenId(): Int {
        return 4
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this precedes super.onCreate
        // and setContentView.
        window.requestFeature(Window.FEATURE_ACTION_BAR)
        super.onCreate(savedInstanceState)
        DebugLog.debugLog(TAG, "onCreate")
        // Recorded before the consent check, so launches that redirect to re-consent are also
        // logged.
        ActivityHistoryDao.insert(applicationContext, getAnalyticsScreenId())
        val consentManager = ConsentPreferenceManager.getInstance(applicationContext)
        // With consent outstanding, the activity finishes before the layout, handlers,
        // recyclerView or scroller exist. Later lifecycle code must cope with those lateinit
        // fields being unset.
        if (consentManager.hasNotAgreed()) {
            DebugLog.debugLog(TAG, "need reconsent")
            val intent = Intent()
            intent.setClass(applicationContext, ReConsentActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
            return
        }
        setContentView(R.layout.deck_activity2)
        // Translucent navigation together with LAYOUT_HIDE_NAVIGATION lets the deck draw behind
        // the navigation bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        val decorView = window.decorView
        decorView.systemUiVisibility =
            decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        @Suppress("DEPRECATION")
        window.statusBarColor = ContextCompat.getColor(applicationContext, R.color.above_background)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        handler = ActivityHandler(this)
        // The thread's looper backs dataHandler and is quit in onDestroy.
        val thread = HandlerThread("addViewHandler")
        thread.start()
        dataHandler = Handler(thread.looper)
        val refresher = VisitLogPreLoader.getInstance()
        refresher.refreshIfStale(applicationContext)
        recyclerView = findViewById(R.id.recyclerView)
        // The layout manager and the fixed-size flag are set before the first build is scheduled,
        // so items arriving from the background thread lay out normally.
        val layoutManager = SafeLinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        smoothScroller = SnapScroller(recyclerView.context)
        // Must follow the handler, recyclerView and smoothScroller setup, since initializeDeck
        // reads handler and recyclerView from the background thread.
        scheduleInit()
        // The action bar height is read once and captured by the insets listener.
        val styledAttrs = theme.obtainStyledAttributes(
            intArrayOf(android.R.attr.actionBarSize))
        val actionBarHeight = styledAttrs.getDimension(0, 0f).toInt()
        styledAttrs.recycle()
        recyclerView.setOnApplyWindowInsetsListener(
            OnApplyWindowInsetsListener { view: View?, insets: WindowInsets ->
                applyWindowInsets(actionBarHeight, this, view, insets)
            }
        )
        // Runs only on first creation, not when the activity is recreated with saved state.
        if (savedInstanceState == null) {
            checkPermissions()
        }
        val prefs = AppPreferences.getInstance()
        // One-shot flag: it is cleared right after being read, so the snackbar appears once per
        // time it is set to true.
        if (prefs.getBoolean(PREF_SHOW_SNACKBAR, false)) {
            showSnackbar()
        }
        prefs.putBoolean(PREF_SHOW_SNACKBAR, false)
        // Paired with unbindCustomTabs in onDestroy.
        DeckUtils.bindCustomTabs(this)
    }

    /**
     * Item ordering swaps on the special model reported by EditionUtility. There the settings item
     * gets order 1 and the site item order 2, and both stay in the overflow. Otherwise the site
     * item comes first (order 1), settings second (order 2), and both show as actions if room
     * allows. Each item carries an intent that the framework starts when the item is selected and
     * not otherwise handled.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu == null) return false
        val isKddi = EditionUtility.isKddiSpecialModel()
        val ifRoom = if (isKddi) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM
        val index = if (isKddi) 2 else 1
        val settingIndex = if (isKddi) 1 else 2
        // The site item is added only outside the oversea edition; the settings item is added in
        // every edition.
        if (!EditionUtility.isOverseaEdition(applicationContext)) {
            val topsiteSogenMenuItem = menu.add(
                Menu.NONE,
                MENU_ITEM_ID_TOPS_STE_SOGEN,
                index,
                R.string.topssite_titile)
            topsiteSogenMenuItem.setShowAsAction(ifRoom)
            topsiteSogenMenuItem.setIcon(R.drawable.ico_menu_tops)
            topsiteSogenMenuItem.setIntent(Intent(Intent.ACTION_VIEW,
                    Uri.parse(TOPS_SOUGEN_URL)))
        }

        val settingMenuItem = menu.add(Menu.NONE,
                MENU_ITEM_ID_SETTING, settingIndex, R.string.menu_action_setting)
        settingMenuItem.setShowAsAction(ifRoom)
        settingMenuItem.setIcon(R.drawable.ico_menu_setting)
        settingMenuItem.setIntent(Intent(applicationContext, EmoparSettingActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            .putExtra("from", DeckActivity2::class.java.name))

        return true
    }

    /**
     * The snackbar stays up until dismissed; its action opens SettingTopicsTopActivity.
     */
    private fun showSnackbar() {
        val snackbar = Snackbar.make(findViewById<View>(R.id.layout_main) as LinearLayout,
                R.string.emopar_activate_message, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.emopar_activate_message_setting) { view ->
                    openSettingTopics(this, view)
                }
        snackbar.view.setBackgroundColor(resources.getColor(R.color.emopa_purple))
        val snackbarTextView = snackbar.view
            .findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        // The text view is looked up by Material's internal id and may be absent, so it is
        // recolored only when found.
        if (null != snackbarTextView) {
            snackbarTextView.setTextColor(resources.getColor(R.color.snackbar_text_color))
        }
        snackbar.show()
    }

    /**
     * Cancelling notification access continues with the lighter background-location chain instead
     * of stopping.
     */
    override fun onNotificationAccessCancel(dialog: DialogInterface) {
        checkBackgroundLocationPermission()
    }

    /**
     * Declining the policy notice shows the re-consent dialog again; showReConsentDialog skips
     * this while a dialog with that tag is still attached.
     */
    override fun onNegative(dialog: DialogInterface) {
        showReConsentDialog(null)
    }

    /**
     * For each consent preference still pending, resets its disagreed and re-agree-rejected states
     * in default shared preferences. checkPermissions then walks the chain again and shows
     * re-consent once more if hasNotAgreed still holds.
     */
    override fun onPositive(dialog: DialogInterface) {
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val consentManager = ConsentPreferenceManager.getInstance(applicationContext)
        for (pref in consentManager.getNotAgreedPreferences() as List<ConsentPreference>) {
            if (pref.isDisagreed(defaultPrefs)) {
                pref.setAgreeState(defaultPrefs, false)
            }
            if (pref.isReagreeRejected(defaultPrefs)) {
                pref.setReagreed(defaultPrefs, false)
            }
        }
        checkPermissions()
    }

    private fun openSettingTopics(activity: DeckActivity2, view: View?) {
        activity.startActivity(Intent(activity.applicationContext, SettingTopicsTopActivity::class.java))
    }

    /**
     * The missing permissions come from the cached runtime list. The dialog cannot be cancelled
     * and is handed PERMISSION_REQUEST_CODE, one of the two codes onRequestPermissionsResult
     * accepts. The tag check prevents stacking a second copy.
     */
    protected open fun showPermissionRequestDialog() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.findFragmentByTag(TAG_PERMISSION_DIALOG) != null) {
            return
        }
        val permissions = PermissionUtils.getMissingPermissions(
                applicationContext, RuntimePermissions.getCachedPermissions(applicationContext))
        val message = PermissionRationaleFragment.buildPermissionMessage(
                this, permissions)
        val dialog = PermissionRationaleFragment.newInstance(
                message, permissions, PERMISSION_REQUEST_CODE)
        dialog.isCancelable = false
        dialog.show(fragmentManager, TAG_PERMISSION_DIALOG)
    }

    /**
     * Shown when permissions are still missing and no rationale should be shown. It cannot be
     * cancelled, and the tag check prevents duplicates.
     */
    private fun showPermissionNotGrantedDialog() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.findFragmentByTag(TAG_PERMISSION_ERROR_DIALOG) != null) {
            return
        }
        val message = AppSettingsFragment.getPermissionMessage(applicationContext)
        val dialog = AppSettingsFragment.newInstance(message, PERMISSION_ERROR_REQUEST_CODE)
        dialog.isCancelable = false
        dialog.show(fragmentManager, TAG_PERMISSION_ERROR_DIALOG)
    }

    /**
     * Unlike the other permission dialogs, this one can be cancelled.
     */
    private fun showPhoneNumberPermissionDialog() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.findFragmentByTag(TAG_PHONE_NUMBER_PERMISSION_ERROR_DIALOG) != null) {
            return
        }
        val dialog = ConfirmDialogFragment.newInstance()
        dialog.isCancelable = true
        dialog.show(fragmentManager, TAG_PHONE_NUMBER_PERMISSION_ERROR_DIALOG)
    }

    companion object {
        private const val TAG = "DeckActivity2"

        /**
         * Only distinctness matters; the numeric order of these codes plays no part in handling.
         */
        private const val MSG_SHOW_TOP_EFFECT = 1
        private const val MSG_SET_ADAPTER = 2
        private const val MSG_SCROLL_TO_POSITION = 4
        private const val MSG_NOTIFY = 3
        private const val MSG_CLEAR_ALL_DATA = 5

        /**
         * Item ids for the options menu; display order comes from the order values passed in
         * onCreateOptionsMenu.
         */
        private const val MENU_ITEM_ID_TOPS_STE_SOGEN = 0x0001
        private const val MENU_ITEM_ID_SETTING = 0x0002

        /**
         * Target of the site item's ACTION_VIEW intent.
         */
        private const val TOPS_SOUGEN_URL = "http://portal.example/cp/emopa/top/head/"

        // Notify argument that requests scrolling to the weather item once it is shown
        private const val WEATHER_HOLDER_DATA = -1280747069

        /**
         * AppPreferences key for the one-shot snackbar flag.
         */
        private const val PREF_SHOW_SNACKBAR: String = "SnackbarEnable"
        /**
         * AppPreferences key, not an intent extra. It enables the background-location explanation
         * and is cleared when ExplainBackgroundActivity is started.
         */
        private const val EXTRA_EXPLAIN_BG_ENABLE = "ExplainBGEnable"
        /**
         * Default shared preferences key; onResume finishes the activity while it is false or
         * missing.
         */
        private const val PREF_ACCEPTABLE_POLICY_AGREEMENT = "preference_acceptable_policy_agreement"
        /**
         * Fragment tags used to find a dialog that is already showing and skip showing it twice.
         */
        private const val TAG_PERMISSION_DIALOG = "permissionRequestDialog"
        private const val TAG_PERMISSION_ERROR_DIALOG = "permissionNotGrantedDialog"
        private const val TAG_OVERLAY_REQUEST_DIALOG = "overlayRequestDialog"
        private const val TAG_RE_CONSENT_DIALOG = "reConsentDialog"
        private const val TAG_RE_CONSENT_ERROR_DIALOG = "reConsentDisagreeDialog"
        private const val TAG_RE_CONSENT_RESULT_DIALOG = "reConsentResultDialog"
        private const val TAG_UPDATE_CHAR_DIALOG = "UpdateCharDialogFragment"
        private const val TAG_PHONE_NUMBER_PERMISSION_ERROR_DIALOG = "phoneNumberPermissionNotGrantedDialog"
        /**
         * 100 and 300 are handled in onRequestPermissionsResult; 200 is passed to the app-settings
         * dialog.
         */
        private const val PERMISSION_REQUEST_CODE = 100
        private const val PERMISSION_ERROR_REQUEST_CODE = 200
        private const val PERMISSION_REQUEST_READ_PHONE_STATE = 300
        /**
         * Runs on the dataHandler thread. The new adapter is sent to the main thread first, then
         * each section is added in turn. LocalNewsItem is held back from its own slot and added
         * straight after NewsListItem. For example, sections [Head, News, Weather, LocalNews] are
         * added as Head, News, LocalNews, Weather. When no NewsListItem is present, local news is
         * never added.
         */
        private fun initializeDeck(activity: DeckActivity2) {
            activity.deckAdapter = DeckAdapter()
            val adapterMsg = activity.handler.obtainMessage(MSG_SET_ADAPTER)
            adapterMsg.obj = activity.deckAdapter
            activity.deckAdapter?.registerAnimationReceiver(activity.applicationContext)
            activity.handler.sendMessage(adapterMsg)
            // When true, the weather class is passed to buildSectionList and its notify is tagged
            // so the handler scrolls to it.
            val fromWeather = activity.intent.getBooleanExtra("EXTRA_TAP_WEATHER_AREA", false)
            val holderList = DeckSections.buildSectionList(
                    if (fromWeather) DeckWeatherHolderData::class else null)
            for (holder in holderList) {
                if (holder == LocalNewsItem::class) {
                    continue
                }
                if (fromWeather && holder == DeckWeatherHolderData::class) {
                    activity.addHolderDataWithArg(holder, WEATHER_HOLDER_DATA)
                } else {
                    activity.addHolderDataWithArg(holder)
                }
                if (holder == NewsListItem::class) {
                    val localIndex = holderList.indexOf(LocalNewsItem::class)
                    if (0 <= localIndex) {
                        activity.addHolderDataWithArg(holderList[localIndex])
                    }
                }
            }
            // Installed after the items are queued; it replaces any listener left from an earlier
            // build.
            activity.recyclerView.setOnScrollListener(ScrollListener(activity))
        }

        /**
         * Runs on dataHandler from onResume when the adapter already has items. A timed-out
         * adapter is cleared and rebuilt. The clear message is sent before the rebuild's
         * MSG_SET_ADAPTER to the same handler, so the main thread clears first. Otherwise only the
         * recent-history, head and weather items are refreshed.
         */
        private fun refreshDeck(activity: DeckActivity2) {
            if (activity.deckAdapter!!.isTimedOut()) {
                activity.deckAdapter?.stopAnimations()
                activity.handler.sendMessage(activity.handler.obtainMessage(MSG_CLEAR_ALL_DATA))
                activity.scheduleInit()
            } else {
                // The elvis binds tighter than the comparison, so a null adapter counts as 0. For
                // example, index 4 replaces the item in place, while -1 or 0 inserts a new one at
                // position 1.
                if (activity.deckAdapter?.findIndex(GadgetRecentHistory::class) ?:0 > 0) {
                    activity.addHolderDataDelayed(GadgetRecentHistory::class)
                } else {
                    activity.addHolderData(1, GadgetRecentHistory::class)
                }
                // Head and weather are refreshed in place only when the adapter reports
                // matchesFirstFlag for them.
                val lazyHolders = listOf(HeadData::class, DeckWeatherHolderData::class)
                val refreshHolder = lazyHolders
                        .filter { activity.deckAdapter?.matchesFirstFlag(it) == true }

                for (holder in refreshHolder) {
                    activity.addHolderDataDelayed(holder)
                }
            }
        }

        /**
         * The top margin equals the action bar height plus the top inset. A display cutout's safe
         * inset is used when present; otherwise the system status_bar_height dimen is used, and 0
         * if that is not found. For example, 168 px of bar with an 84 px inset gives a 252 px
         * margin. The margin is set absolutely, so repeated inset dispatches do not accumulate.
         * The insets are returned unconsumed.
         */
        private fun applyWindowInsets(actionBarHeight: Int,
                                      activity: DeckActivity2, view: View?,
                                      insets: WindowInsets): WindowInsets {
            var topInset = 0
            val displayCutout = insets.displayCutout
            if (null != displayCutout) {
                topInset = displayCutout.safeInsetTop
            } else {
                val resourceId = activity.resources.getIdentifier(
                        "status_bar_height", "dimen", "android")
                if (0 < resourceId) {
                    topInset = activity.resources.getDimensionPixelSize(resourceId)
                }
            }
            val layoutParams = activity.recyclerView.layoutParams as MarginLayoutParams
            layoutParams.setMargins(layoutParams.leftMargin, actionBarHeight + topInset,
                    layoutParams.rightMargin, layoutParams.bottomMargin)
            activity.recyclerView.layoutParams = layoutParams
            return insets
        }
    }

    /**
     * Aligns the target item with the top of the list.
     */
    private class SnapScroller internal constructor(context: Context?) : LinearSmoothScroller(context) {

        //ここでスクロールさせる向きを変換する
        override fun getVerticalSnapPreference(): Int {
            //SNAP_TO_START は上までスクロール
            return SNAP_TO_START
        }

        /**
         * The deceleration time only decides whether to move. A target already in place gives
         * distance 0 and time 0, so no update is made. Any other distance, for example dx 0 and dy
         * -600, becomes a fixed 500 ms move of (0, 600) using SmoothInterpolator.
         */
        override fun onTargetFound(targetView: View, state: RecyclerView.State,
                                   action: RecyclerView.SmoothScroller.Action) {
            val dx = calculateDxToMakeVisible(targetView, horizontalSnapPreference)
            val dy = calculateDyToMakeVisible(targetView, verticalSnapPreference)
            val distance = Math.sqrt(dx * dx + dy.toDouble() * dy).toInt()
            val time = calculateTimeForDeceleration(distance)
            if (0 < time) {
                action.update(-dx, -dy, 500, SmoothInterpolator())
            }
        }
    }

    /**
     * Replaces a matching item instead of appending. Constructors are tried in declaration order,
     * and one-argument constructors that yield an empty item are skipped. If none fits, nothing
     * changes but a notify is still queued. Pending notifies are removed before a 50 ms delayed
     * one is queued, so several replacements in a row produce one refresh; a removed notify's
     * weather tag is lost with it.
     */
    protected open fun addHolderDataDelayed(cls: KClass<*>) {
        // The item is created through its single-argument (Context) constructor
        for (ctor in cls.constructors) {
            if (1 != ctor.parameters.size) {
                continue
            }

            // The item's constructor runs on the calling thread, which is the background thread
            // during initializeDeck and refreshDeck.
            val listItem = ctor.call(applicationContext) as ListItem

            if (listItem.isEmpty()) {
                continue
            }

            // Only the adapter mutation is moved to the UI thread; from a background thread
            // runOnUiThread posts it, so it may run after the lines below.
            runOnUiThread { deckAdapter?.replaceItem(listItem) }
            // Gives the item the main-thread handler so it can post messages back to this
            // activity.
            listItem.attachHandler(handler)
            break
        }
        val message = handler.obtainMessage(MSG_NOTIFY)
        handler.removeMessages(MSG_NOTIFY)
        handler.sendMessageDelayed(message, 50)
    }

    /**
     * Resumes every adapter item when the listener reports completion.
     */
    override fun onComplete() {
        deckAdapter?.resumeAll()
    }

    /**
     * Any returning activity re-runs the permission chain and sends the call trigger, whatever the
     * request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        checkPermissions()
        sendCallTrigger()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        // Results for other request codes are ignored entirely.
        if (!listOf(PERMISSION_REQUEST_CODE, PERMISSION_REQUEST_READ_PHONE_STATE)
                .contains(requestCode)) {
            return
        }
        // Both Bluetooth permissions must appear in the request; their positions are then matched
        // into grantResults. For example, [FINE_LOCATION, BLUETOOTH_CONNECT, BLUETOOTH_SCAN] gives
        // indexes 1 and 2.
        if (permissions.contains("android.permission.BLUETOOTH_CONNECT")
            && permissions.contains("android.permission.BLUETOOTH_SCAN")) {
            var connectIndex = 0
            var scanIndex = 0
            for ((index, permission) in permissions.withIndex()) {
                if (permission == "android.permission.BLUETOOTH_CONNECT") {
                    connectIndex = index
                } else if (permission == "android.permission.BLUETOOTH_SCAN") {
                    scanIndex = index
                }
            }
            if (PackageManager.PERMISSION_GRANTED == grantResults[connectIndex]
                && PackageManager.PERMISSION_GRANTED == grantResults[scanIndex]) {
                DebugLog.debugLog("HeadsetCatcher", "send bluetooth permission granted message")
                val bundle = Bundle()
                bundle.putBoolean(
                    "BLUETOOTH_PERMISSION_GRANTED", true)
                val manager = LorroDorManager.getInstance(applicationContext)
                manager.sendEvent(
                    HeadsetCatcher.getCatcherName(), TAG, bundle)
            }
        }

        // Once every cached permission is held, the deck alert is turned off, the call trigger is
        // sent and the location catcher is told to force an update. For code 300 the chain is not
        // re-run, because that code only comes from checkPermissions' own phone-number request.
        if (PermissionUtils.hasAllPermissions(applicationContext,
                RuntimePermissions.getCachedPermissions(applicationContext))) {
            NotificationHelper.showDeckAlertPrimary(applicationContext, false)
            if (PERMISSION_REQUEST_READ_PHONE_STATE != requestCode) {
                checkPermissions()
            }
            sendCallTrigger()
            val bundle = Bundle()
            bundle.putBoolean("ForceUpdate", true)
            val manager = LorroDorManager.getInstance(applicationContext)
            manager.sendEvent(LocationCatcher.getTag(), TAG, bundle)
            val readPhoneStateGranted = (PackageManager.PERMISSION_GRANTED
                == ContextCompat.checkSelfPermission(applicationContext,
                    Manifest.permission.READ_PHONE_NUMBERS))
            val settingPref = PreferenceManager.getDefaultSharedPreferences(
                applicationContext)
            val alwaysDeny = settingPref.getBoolean(getString(R.string.pref_only_deny_read_phone_state), false)
            // checkPermissions requests READ_PHONE_NUMBERS with code 300, whose result comes back
            // here and is not requested again.
            if (PERMISSION_REQUEST_READ_PHONE_STATE == requestCode) {
                if (readPhoneStateGranted && alwaysDeny) {
                    showPhoneNumberPermissionDialog()
                }
            }
            return
        }
        // Still missing: if a rationale should be shown, the request dialog is shown again;
        // otherwise the app-settings dialog appears.
        if (PermissionUtils.shouldShowRationale(this, permissions)) {
            showPermissionRequestDialog()
        } else {
            showPermissionNotGrantedDialog()
        }
    }

    /**
     * On the first resume the build is still running in the background, so the adapter is null or
     * empty and no refresh is posted.
     */
    override fun onResume() {
        super.onResume()
        DebugLog.debugLog(TAG, "onResume")
        deckAdapter?.resumeAll()
        if (0 < (deckAdapter?.getItemCount() ?: 0)) {
            dataHandler.post { refreshDeck(this) }
        }
        if (null != backgroundController) {
            backgroundController!!.stopEffectImmediately(true)
        }
        // Created before the gates below, so a finishing activity still replaces its controller.
        backgroundController = DisplayEffectController(applicationContext, true, true)
        val defaultPrefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Finishing here skips the top effect and permission checks.
        if (!defaultPrefs.getBoolean(PREF_ACCEPTABLE_POLICY_AGREEMENT, false)) {
            finish()
            return
        }
        val prefStore = PreferenceStore(applicationContext)
        if (!prefStore.isEmoparEnabled) {
            finish()
            return
        }
        // Delayed 800 ms; onPause removes it if the user leaves first.
        handler.sendEmptyMessageDelayed(MSG_SHOW_TOP_EFFECT, 800)
        checkBackgroundLocationPermission()
    }

    /**
     * A quieter variant of the chain. It prompts only for overlay permission or the
     * background-location explanation. It stops silently on pending consent or when the character
     * refresh reports a dialog, and it sends no broadcast.
     */
    private fun checkBackgroundLocationPermission() {
        val prefs = AppPreferences.getInstance()
        if (PermissionUtils.hasAllPermissions(applicationContext,
                RuntimePermissions.getCachedPermissions(applicationContext))) {
            val hasOverlay = OverlayPermissionFragment.hasOverlayPermission(
                applicationContext)
            if (!hasOverlay) {
                showOverlayRequestDialog()
                return
            }
            val consentManager = ConsentPreferenceManager.getInstance(
                applicationContext)
            val hasNotAgreed = consentManager.hasNotAgreed()
            if (hasNotAgreed) {
                return
            }
            val charRepo = CharacterRepositoryProvider.getInstance(applicationContext)
            val hasActiveCharacter = charRepo.isCurrentSet()
            if (!hasActiveCharacter) {
                val showDialog = ExternalCharacterManager.refreshCharacterState(applicationContext)
                if (showDialog) {
                    return
                }
            }
            val explainBGEnable = prefs.getBoolean(EXTRA_EXPLAIN_BG_ENABLE, false)
            if (explainBGEnable) {
                val permissionString = Manifest.permission.ACCESS_BACKGROUND_LOCATION
                val granted = (PackageManager.PERMISSION_GRANTED
                    == ContextCompat.checkSelfPermission(this,
                        permissionString))
                if (!granted) {
                    showBackgroundLocationExplanation()
                }
            }
        }
    }

    /**
     * Sends paramRequest 1 to the "CallTrigger" receiver through LorroDorManager.
     */
    private fun sendCallTrigger() {
        val bundle = Bundle()
        bundle.putInt("paramRequest", 1)
        val manager = LorroDorManager.getInstance(applicationContext)
        manager.sendEvent("CallTrigger", TAG, bundle)
    }

    /**
     * Checks run in a fixed order and the first unmet one decides the prompt: missing runtime
     * permissions, the background-location explanation, overlay permission, re-consent, then
     * character update or phone numbers. READ_PHONE_NUMBERS is requested with code 300 only when
     * READ_PHONE_STATE is granted and it is not. With no current character, it is requested only
     * if no update dialog is needed.
     */
    private fun checkPermissions() {
        val prefs = AppPreferences.getInstance()
        if (!PermissionUtils.hasAllPermissions(applicationContext,
                RuntimePermissions.getCachedPermissions(applicationContext))) {
            showPermissionRequestDialog()
        } else if (prefs.getBoolean(EXTRA_EXPLAIN_BG_ENABLE, false)
            && (PackageManager.PERMISSION_GRANTED
                != ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {
            showBackgroundLocationExplanation()
        } else if (!OverlayPermissionFragment.hasOverlayPermission(applicationContext)) {
            showOverlayRequestDialog()
        } else {
            val consentManager = ConsentPreferenceManager.getInstance(applicationContext)
            if (consentManager.hasNotAgreed()) {
                showReConsentDialog(null)
            } else {
                val charRepo = CharacterRepositoryProvider.getInstance(applicationContext)
                val hasActiveCharacter = charRepo.isCurrentSet()
                if (!hasActiveCharacter) {
                    val showDialog = ExternalCharacterManager.refreshCharacterState(applicationContext)
                    if (showDialog) {
                        showUpdateCharDialog()
                    } else if (PackageManager.PERMISSION_GRANTED
                            == ContextCompat.checkSelfPermission(applicationContext,
                                    Manifest.permission.READ_PHONE_STATE)
                        && (PackageManager.PERMISSION_GRANTED
                            != ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_PHONE_NUMBERS))) {
                        ActivityCompat.requestPermissions(this,
                            arrayOf(Manifest.permission.READ_PHONE_NUMBERS),
                            PERMISSION_REQUEST_READ_PHONE_STATE)
                    }
                } else if (PackageManager.PERMISSION_GRANTED
                    == ContextCompat.checkSelfPermission(applicationContext,
                            Manifest.permission.READ_PHONE_STATE)
                    && (PackageManager.PERMISSION_GRANTED
                        != ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_NUMBERS))) {
                    ActivityCompat.requestPermissions(this,
                        arrayOf(Manifest.permission.READ_PHONE_NUMBERS),
                        PERMISSION_REQUEST_READ_PHONE_STATE)
                }
            }
        }
        // Sent on every call, whichever branch ran, so listeners re-read permission state.
        LocalBroadcastManager.getInstance(applicationContext)
                .sendBroadcast(Intent("jp.co.welrirel.android.emopar.action.notify_permission_update"))
    }

    /**
     * Nothing happens unless the system says a rationale should be shown; in that case the flag is
     * cleared first, so the explanation opens once per time the flag is set.
     */
    private fun showBackgroundLocationExplanation() {
        val prefs = AppPreferences.getInstance()
        val shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        if (shouldShowRequestPermissionRationale) {
            prefs.putBoolean(EXTRA_EXPLAIN_BG_ENABLE, false)
            startActivity(Intent(this, ExplainBackgroundActivity::class.java))
        }
    }

    /**
     * Only dialogs with a null key are handled, and this class opens re-consent with a null key.
     * The error dialog is skipped if it is already showing or buildErrorMessage returns null.
     */
    override fun onNegativeResult(dialog: DialogInterface, requestKey: String?) {
        if (null != requestKey) {
            return
        }
        val manager = fragmentManager
        if (null != manager.findFragmentByTag(TAG_RE_CONSENT_ERROR_DIALOG)) {
            return
        }
        val message = AlertDialogFragment.buildErrorMessage(applicationContext)
        if (null != message) {
            val dialogFragment = AlertDialogFragment.newInstance(message)
            dialogFragment.show(manager, TAG_RE_CONSENT_ERROR_DIALOG)
        }
    }

    /**
     * The result message is shown only for a null key, but agreeAll runs for every key.
     */
    override fun onPositiveResult(dialog: DialogInterface, requestKey: String?) {
        if (null == requestKey) {
            val manager = fragmentManager
            if (null != manager.findFragmentByTag(TAG_RE_CONSENT_RESULT_DIALOG)) {
                return
            }
            val message = MessageDialogFragment.buildMessage(applicationContext)
            if (null != message) {
                val dialogFragment = MessageDialogFragment.newInstance(message)
                dialogFragment.show(manager, TAG_RE_CONSENT_RESULT_DIALOG)
            }
        }
        ConsentPreferenceManager.getInstance(applicationContext).agreeAll()
    }

    override fun onDestroy() {
        // onCreate may have finished early, before the handler was created
        if (::handler.isInitialized) {
            // Removing all messages stops delayed scrolls, notifies and effects. Quitting the
            // looper drops build or refresh tasks that have not yet started.
            handler.removeCallbacksAndMessages(null)
            dataHandler.looper.quit()
        }
        deckAdapter?.stopAnimations()
        DeckUtils.unbindCustomTabs(this)
        super.onDestroy()
    }

    override fun onPause() {
        // Prevents a top effect scheduled by onResume from firing after the activity is paused.
        handler.removeMessages(MSG_SHOW_TOP_EFFECT)
        if (null != backgroundController) {
            backgroundController!!.stopEffectImmediately(true)
        }
        deckAdapter?.pauseAll()
        super.onPause()
    }

    /**
     * A user drag cancels a pending weather scroll so the list is not moved under the user's
     * finger; every scroll state is forwarded to the adapter.
     */
    private class ScrollListener internal constructor(private val activity: DeckActivity2) : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(view: RecyclerView, newState: Int) {
            if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                val handler = activity.handler
                if (handler.hasMessages(MSG_SCROLL_TO_POSITION)) {
                    activity.handler.removeMessages(MSG_SCROLL_TO_POSITION)
                }
            }
            activity.deckAdapter?.setMode(newState)
        }
    }

    /**
     * Inserts at the given position, falling through constructors like addHolderDataDelayed; the
     * notify is sent at once, without coalescing.
     */
    protected open fun addHolderData(index: Int, cls: KClass<*>) {
        for (ctor in cls.constructors) {
            if (1 != ctor.parameters.size) {
                continue
            }

            val listItem = ctor.call(applicationContext) as ListItem

            if (listItem.isEmpty()) {
                continue
            }

            runOnUiThread { deckAdapter?.insertItem(index, listItem) }
            listItem.attachHandler(handler)
            break
        }
        handler.sendMessage(handler.obtainMessage(MSG_NOTIFY))
    }

    /**
     * Appends the item. An arg1 of 0 means untagged; any other value is copied onto the notify,
     * and WEATHER_HOLDER_DATA there triggers the scroll to the weather item.
     */
    protected open fun addHolderDataWithArg(cls: KClass<*>, arg1: Int = 0) {
        for (ctor in cls.constructors) {
            if (1 != ctor.parameters.size) {
                continue
            }

            val listItem = ctor.call(applicationContext) as ListItem

            if (listItem.isEmpty()) {
                continue
            }

            runOnUiThread { deckAdapter?.addItem(listItem) }
            listItem.attachHandler(handler)
            break
        }
        val message = handler.obtainMessage(MSG_NOTIFY)
        if (0 != arg1) {
            message.arg1 = arg1
        }
        handler.sendMessage(message)
    }

    /**
     * Skipped while a dialog with this tag is attached or when no policy message is available; it
     * cannot be cancelled, so the user must choose.
     */
    private fun showReConsentDialog(requestKey: String?) {
        val manager = supportFragmentManager
        if (null != manager.findFragmentByTag(TAG_RE_CONSENT_DIALOG)) {
            return
        }
        val message = PolicyNoticeDialogFragment.buildPolicyMessage(applicationContext)
        if (null != message) {
            val dialogFragment = PolicyNoticeDialogFragment.newInstanceWithKey(
                message, requestKey)
            dialogFragment.isCancelable = false
            dialogFragment.show(manager, TAG_RE_CONSENT_DIALOG)
        }
    }

    /**
     * Cannot be cancelled; the tag check prevents a second copy.
     */
    private fun showOverlayRequestDialog() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.findFragmentByTag(TAG_OVERLAY_REQUEST_DIALOG) != null) {
            return
        }
        val dialog = OverlayPermissionFragment.newInstance()
        dialog.isCancelable = false
        dialog.show(fragmentManager, TAG_OVERLAY_REQUEST_DIALOG)
    }

    /**
     * Uses the current character's secondaryName and the first value of its pair as the package
     * name; nothing is shown when no current character exists.
     */
    private fun showUpdateCharDialog() {
        if (fragmentManager.findFragmentByTag(TAG_UPDATE_CHAR_DIALOG) != null) {
            return
        }
        val charRepo = CharacterRepositoryProvider.getInstance(applicationContext)
        val scenarioConfig = charRepo.getCurrentCharacter()
        if (null != scenarioConfig) {
            val characterName = scenarioConfig.secondaryName
            val packageName = scenarioConfig.pair.first
            val mDialogFragment = StoreLinkDialogFragment.newInstance(
                characterName, packageName)
            mDialogFragment.show(fragmentManager, TAG_UPDATE_CHAR_DIALOG)
        }
    }
}
