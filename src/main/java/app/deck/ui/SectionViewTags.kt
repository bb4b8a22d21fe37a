package app.deck.ui

import android.view.View

/**
 * Stores owner on this view under the viewTreeSavedStateRegistryOwner tag id.
 */
fun View.setSectionTag(owner: SavedStateOwner) {
    this.setTag(R.id.viewTreeSavedStateRegistryOwner, owner)
}
