/*
 * Lazily created single manager holding the dated decks in a fixed order; the first deck whose
 * date matches wins, else a fallback deck.
 */
package app.deck4;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DeckManager {

    private static DeckManager instance;

    private final List<Deck> decks = new ArrayList<>();

    private DeckManager() {
        decks.add(new UmeDeck());
        decks.add(new ChristmasDeck());
    }

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized DeckManager getInstance(Context context) {
        if (instance == null) instance = new DeckManager();
        return instance;
    }

    public Deck getActiveDeck() {
        for (Deck deck : decks) {
            if (deck.isActive()) return deck;
        }
        return new FallbackDeck();
    }

}
