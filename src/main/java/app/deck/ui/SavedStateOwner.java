package app.deck.ui;

import androidx.lifecycle.h_2;

/**
 * A lifecycle owner that also exposes the registry holding its saved state.
 */
public interface SavedStateOwner extends h_2 {
    StateRegistry getSavedStateRegistry();

}
