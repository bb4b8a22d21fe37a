/*
 * Extends SavedStateRegistryOwner and redeclares getSavedStateRegistry, adding no further members.
 */
package app.deck.ui;

import androidx.savedstate.SavedStateRegistry;
import androidx.savedstate.SavedStateRegistryOwner;

public interface SavedStateOwner extends SavedStateRegistryOwner {
    SavedStateRegistry getSavedStateRegistry();

}
