/*
 * Builds the appliance card's rows from a HomeShortcutProvider. bind acts only while the
 * provider's isUpdated flag is set and clears it afterwards, so a repeated bind of the same data
 * keeps the rows already shown. Each bind that acts shows the header views, then builds one row
 * view per ShortcutItem on a worker thread. Those rows replace the container's children on the UI
 * thread with staggered animations, and the settings popup menu is attached.
 */
package app.home.shortcut

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import app.list.BaseHolder
import app.list.ListItem
import jp.co.welrirel.android.emopar.R
import jp.co.welrirel.android.emopar.deck2.holders.appliance.DeckApplianceImageView
import jp.co.welrirel.android.emopar.preference.SettingApplianceActivity
import kotlin.concurrent.thread

/**
 * Appliance card.
 */
class ApplianceCardHolder(val inflater: LayoutInflater, rootView: ViewGroup) : BaseHolder(inflater, rootView, R.layout.list_item_appliance_card, true) {

    /**
     * Bind appliances.
     */
    private fun bindAppliances(appliances: List<ShortcutItem>) {
        // Row views are only built here; they are attached to the container inside runOnUiThread
        // below.
        thread {
            val container = itemView.findViewById<View>(R.id.appliance_item_list) as LinearLayout

            val applianceViews = ArrayList<View>()
            for (shortcut in appliances) {
                val view = inflater.inflate(R.layout.list_item_appliance, container, false)
                val imageView = view.findViewById<View>(R.id.item_image_view) as DeckApplianceImageView
                // A bitmap takes precedence and is drawn with a 20 dp corner radius. Without one,
                // the row falls back to the shortcut's icon resource.
                if (shortcut.image != null) {
                    imageView.radius = dpToPx(20)
                    imageView.setImageBitmap(shortcut.image)
                } else {
                    imageView.setImageResource(shortcut.iconRes)
                }
                (view.findViewById<View>(R.id.list_item_appliance_title) as TextView).text = shortcut.text1
                (view.findViewById<View>(R.id.list_item_appliance_subtitle) as TextView).text = shortcut.text2
                (view.findViewById<View>(R.id.bottom_caption) as TextView).text = shortcut.caption
                val actionLabelView = view.findViewById<View>(R.id.list_item_appliance_action_label) as TextView
                // Only shortcuts with an intent get an action label and a click handler. A row
                // built from a null intent, such as a home app with no launch intent, cannot be
                // tapped.
                if (shortcut.intent != null) {
                    actionLabelView.text = shortcut.actionLabel
                    view.setOnClickListener { launchIntent(shortcut.intent, "appliance", shortcut.text1) }
                }

                applianceViews.add(view)
            }

            // Update UI.
            (itemView.context as Activity).runOnUiThread {
                // Clearing first keeps old rows from piling up when the card is rebound after the
                // provider sets isUpdated again.
                container.removeAllViews()
                var count = 0
                for (view in applianceViews) {
                    // For animation, hide here.
                    view.visibility = View.INVISIBLE
                    container.addView(view)
                    // The delay grows by 30 ms per row: the first row waits 30 and the third waits
                    // 90. The last argument is true only for the first row.
                    animateView(view, 30L * ++count, true, count == 1)
                }
            }

            // Only the settings entry is handled, by opening SettingApplianceActivity. Returning
            // false leaves any other menu item unhandled here.
            setMenuListener(R.menu.popup_menu, PopupMenu.OnMenuItemClickListener { item ->
                if (item.itemId == R.id.menu_setting) {
                    val context = itemView.context as Activity
                    val intent = Intent(context, SettingApplianceActivity::class.java)
                    val label = context.getString(R.string.appliance_setting_title)
                    launchIntent(intent, "applianceMenu", label)
                    true
                } else {
                    false
                }
            })
        }
    }

    /**
     * Passes the card's header views to the base holder.
     */
    private fun bindPlaceholder() {
        showDecorations(listOf(itemView.findViewById<View>(R.id.home_card_appliance) as ImageView,
                itemView.findViewById<View>(R.id.home_card_text) as TextView,
                itemView.findViewById<View>(R.id.settings_menu) as ImageButton))
    }

    override fun bind(data: ListItem) {
        if (data is HomeShortcutProvider) {
            // isUpdated works as a one-shot flag. Clearing it after binding means later binds of
            // the same provider skip rebuilding.
            if (data.isUpdated) {
                setAnimated(false)
                bindPlaceholder()
                bindAppliances(data.shortcuts)
                data.isUpdated = false
            }
        } else {
            // Any other item type is reported rather than bound.
            reportUnsupported(data, HomeShortcutProvider::class.java.simpleName)
        }
    }
}
