package future

import android.content.Context
import app.list.ListItem

/**
 * The deck card that DeckAdapter registers for FutureHolder. No section of DeckSections lists it
 * and no data feeds it, so it is always empty and never added to the deck.
 */
class FutureItem(context: Context) : ListItem(context) {
    override fun isEmpty(): Boolean = true
}
