package app.deck4;

/**
 * DeckManager picks the first deck whose isActive returns true.
 */
public interface Deck {
    String getName();

    /** Returns this deck's variant for the given name, or null if none applies. */
    String getAlternate(String name);

    boolean isActive();
}
