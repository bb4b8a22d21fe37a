package app.deck.ui

import android.view.View
import jp.co.welrirel.android.emopar.R

/**
 * Stores owner on this view under the tag id that androidx.savedstate reads it by.
 */
fun View.setSectionTag(owner: SavedStateOwner) {
    this.setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
