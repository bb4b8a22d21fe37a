/*
 * Builds the shortcut rows for the appliance card, but only when ApplianceUtility.isLinked is
 * true. The init block fills shortcuts with kitchen cards and the home-app row, sorts them by id
 * and sets isUpdated for ApplianceCardHolder. Air-control rows arrive later through the
 * ApplianceConnector callback. The callback appends them to the same list, sorts again and calls
 * requestUpdate. If the account is not linked, nothing is loaded and isEmpty reports true.
 */
package app.home.shortcut

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import app.appliance.Appliance2
import app.appliance.ApplianceConnector
import app.appliance2.ApplianceUtility
import app.list.ListItem
import app.db.ApplianceStore
import java.text.SimpleDateFormat
import java.util.Locale
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.preference.cocoroid.CocoroPrefs
import jp.co.welrirel.android.environment.db.data.KitchenCardData

/**
 * Provides card data for [ApplianceCardHolder.bind].
 */
class HomeShortcutProvider(context: Context) : ListItem(context) {

    /**
     * This list is shared by the init block and the air callback. The id is 1 for kitchen and air
     * rows and 2 for the home-app row, and only this id decides the order.
     */
    val shortcuts = ArrayList<ShortcutItem>()
    /**
     * This flag is set only when the account is linked. Otherwise isEmpty is true and shortcuts
     * stays empty.
     */
    private var initialized = false

    init {
        if (ApplianceUtility.isLinked(context)) {
            initialized = true

            // Kitchen appliances.
            shortcuts.addAll(loadKitchenShortcuts())

            // Air control appliances.
            loadAirShortcuts()

            // The home app card has the highest ID, so it ends up last.
            shortcuts.add(createHomeShortcut())

            // Sort shortcuts by ID.
            if (shortcuts.size > 1) {
                shortcuts.sortWith(ShortcutOrderComparator())
            }

            // This flag makes ApplianceCardHolder.bind rebuild its rows; the holder clears it
            // again after binding.
            isUpdated = true
        }
    }

    private fun createHomeShortcut(): ShortcutItem {
        val intent: Intent?
        if (ApplianceUtility.isCocoroHomeInstalled(context)) {
            // getLaunchIntentForPackage can return null, and the holder then shows this row
            // without a click action.
            intent = context.packageManager.getLaunchIntentForPackage("jp.co.welrirel.android.cocoroapp.home")
        } else {
            intent = ApplianceUtility.createPlayStoreIntent("jp.co.welrirel.android.cocoroapp.home")
        }
        val title = context.getString(R.string.home_store_item_title)
        val subtitle = context.getString(R.string.home_store_item_subtitle)
        val actionLabel = context.getString(R.string.title_add_to_contents)
        // Id 2 is higher than the 1 used by every other row, so sorting puts this row last. It has
        // no caption and no bitmap, so the holder shows the icon resource.
        return ShortcutItem(2, title, subtitle, null, null,
                R.drawable.ic_cocoroad, actionLabel, intent)
    }

    /**
     * Kitchen appliances.
     */
    private fun loadKitchenShortcuts(): List<ShortcutItem> {
        // Only KitchenCardData entries are kept. A null result from the store gives an empty list.
        val cards = ApplianceStore.loadKitchenCards(context, 1)?.filterIsInstance<KitchenCardData>()
        val shortcuts = ArrayList<ShortcutItem>()
        if (cards != null) {
            for (card in cards) {
                // Cards without an intent URL are skipped, because that URL is what the row's
                // click opens.
                if (card.intentUrl == null) {
                    continue
                }

                val cookIntent = Intent(Intent.ACTION_VIEW, Uri.parse(card.intentUrl))
                // The card's cooking time is filled into the formatted subtitle string.
                val subtitle = String.format(context.getString(R.string.cooking_card_subtitle_fmt), card.cookingTime)

                // The photo is decoded from its file on every build. If there is no path, or
                // BitmapFactory cannot decode the file, image stays null and the holder uses the
                // icon.
                val image = if (card.imagePath != null) BitmapFactory.decodeFile(card.imagePath) else null
                val shortcut = ShortcutItem(1, card.menu, subtitle,
                        context.getString(R.string.appliance_card_kitchen_caption), image,
                        R.drawable.ic_cocoropot,
                        context.getString(R.string.title_add_to_contents), cookIntent)
                shortcuts.add(shortcut)
            }
        }
        return shortcuts
    }

    private fun loadAirShortcuts() {
        // Air control appliances.
        val listener = object : ApplianceConnector.ApplianceListener {
            override fun onRequestStarted(apiRequest: ApplianceConnector.ApiRequest?) {
                // Empty.
            }

            override fun onRequestResult(apiRequest: ApplianceConnector.ApiRequest?, resultCode: Int) {
                // Empty.
            }

            override fun onAppliancesLoaded(resultCode: Int, applianceList: MutableList<Any?>?) {
                // Only results 0 and -2 carry a usable list.
                if ((resultCode != -2) && (resultCode != 0) || (applianceList == null)) {
                    return
                }

                // Without the air app installed, every card opens its store page.
                val isAirInstalled = ApplianceUtility.isCocoroAirInstalled(context)
                val defaultIntent = if (!isAirInstalled)
                    ApplianceUtility.createPlayStoreIntent("jp.co.welrirel.hms.smartlink")
                else
                    null

                // This formatter produces the suffix appended to the status. A lastUpdate at 9:05
                // gives " (9:05)", with a leading space and no zero-padded hour.
                val sdf = SimpleDateFormat(" (H:mm)", Locale.getDefault())
                // This refers to the provider's own list, not a copy, so air rows join the rows
                // added in init.
                val shortcuts = shortcuts
                for (appliance in applianceList.filterIsInstance<Appliance2>()) {
                    // Only air_conditioner and air_cleaner get an icon. Every other type maps to
                    // -1 and is skipped just below.
                    var drawableRes = when (appliance.applianceType) {
                        "air_conditioner" -> R.drawable.ic_aircon
                        "air_cleaner" -> R.drawable.ic_cleaner
                        else -> -1
                    }

                    if (drawableRes < 0) {
                        continue
                    }

                    // With result -2 the appliances are still listed, but each subtitle shows the
                    // not-registered message instead of status and time.
                    val subtitle = if (resultCode == -2)
                        context.getString(R.string.error_not_registered)
                    else
                        appliance.status + sdf.format(appliance.lastUpdate)

                    // Otherwise the card opens the control screen of its own device.
                    val intent = defaultIntent ?: Intent(Intent.ACTION_VIEW, Uri.parse(
                            "cocoro-air://launch?screen=control&device_id="
                                    + appliance.deviceId))

                    // The title joins name and place without a space: name "A" and place "B" give
                    // "A(B)".
                    val shortcut = ShortcutItem(1,
                            appliance.name + "(" + appliance.place + ")", subtitle,
                            context.getString(R.string.appliance_card_air_control_caption), null,
                            drawableRes, context.getString(R.string.title_add_to_contents),
                            intent)
                    shortcuts.add(shortcut)
                }

                // Sort by ID.
                if (shortcuts.size > 1) {
                    // The sort is stable. For example, kitchen(1), home(2) and then air(1) are
                    // reordered to kitchen, air, home, so the home row stays last.
                    shortcuts.sortWith(AirControlOrderComparator())
                }

                // Notify that the list changed.
                requestUpdate()
            }
        }
        // This call starts the load. Air rows appear only if onAppliancesLoaded later receives a
        // usable result.
        ApplianceConnector(context, listener)
                .getApplianceInfo(CocoroPrefs.getLinkToken(context))
    }

    override fun isEmpty(): Boolean {
        return !initialized
    }

    /**
     * Comparator for shortcut.
     */
    private class ShortcutOrderComparator : Comparator<ShortcutItem> {
        override fun compare(o1: ShortcutItem, o2: ShortcutItem): Int {
            // This sorts by id in ascending order. Since only ids 1 and 2 occur, it only moves the
            // home row behind the rest. Rows with equal ids keep the order they were added in.
            return compareValues(o1.id, o2.id)
        }
    }

    /**
     * Comparator for air shortcut.
     */
    private class AirControlOrderComparator : Comparator<ShortcutItem> {
        override fun compare(o1: ShortcutItem, o2: ShortcutItem): Int {
            // This uses the same ascending-id order as ShortcutOrderComparator and is applied
            // after the air rows are appended.
            return compareValues(o1.id, o2.id)
        }
    }
}
