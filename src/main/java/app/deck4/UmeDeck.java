/*
 * Deck active only on January 1 by the default-zone calendar, mapping names to an ume variant.
 */
package app.deck4;

import java.util.Calendar;

public class UmeDeck implements Deck {

    @Override
    public String getName() {
        return "ume_deck";
    }

    @Override
    public String getAlternate(String name) {
        // Anniversary names and the deck's own name get none; otherwise x_nosound becomes
        // ume_nosound, x becomes ume.
        if (name.contains("anniversary") || name.equals(getName())) return null;
        if (name.contains("_nosound"))
            name = "ume" + "_nosound";
        else
            name = "ume";
        return name;
    }

    @Override
    public boolean isActive() {
        Calendar cal = Calendar.getInstance();
        int mm = cal.get(Calendar.MONTH);
        int dd = cal.get(Calendar.DAY_OF_MONTH);
        return ((mm == Calendar.JANUARY)
                && (dd == 1));
    }

}
