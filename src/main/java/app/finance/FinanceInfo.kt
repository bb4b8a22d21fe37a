package app.finance

import android.content.Context
import app.list.ListItem

/**
 * The deck section DeckSections names "FINANCE". DeckAdapter registers no holder for it and no
 * file feeds it data, so the item is always empty and never added to the deck.
 */
class FinanceInfo(context: Context) : ListItem(context) {
    override fun isEmpty(): Boolean = true
}
