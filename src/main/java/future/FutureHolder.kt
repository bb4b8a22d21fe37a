/*
 * Holder of an empty deck card; bind only checks that the item is a FutureItem.
 */
package future

import android.view.LayoutInflater
import android.view.ViewGroup
import app.list.BaseHolder
import app.list.ListItem
import jp.co.welrirel.android.emopar.R

/** The holder DeckAdapter pairs with FutureItem: an empty card. */
class FutureHolder(inflater: LayoutInflater, rootView: ViewGroup) :
    BaseHolder(inflater, rootView, R.layout.holder_future) {

    override fun bind(data: ListItem) {
        if (data !is FutureItem) {
            // A wrong item is reported, and the card is left as inflated.
            reportUnsupported(data, FutureItem::class.java.simpleName)
        }
    }
}
