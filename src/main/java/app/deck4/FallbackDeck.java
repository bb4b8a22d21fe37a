/*
 * Default deck that always reports active and yields null for both its name and any variant.
 */
package app.deck4;

public class FallbackDeck implements Deck {

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getAlternate(String name) {
        return null;
    }

    @Override
    public boolean isActive() {
        return true;
    }

}
