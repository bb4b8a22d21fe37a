/*
 * Deck active only on December 24 and 25 by the default-zone calendar, mapping names to a
 * christmas variant.
 */
package app.deck4;

import java.util.Calendar;

public class ChristmasDeck implements Deck {

    @Override
    public String getName() {
        return "christmas_deck";
    }

    @Override
    public String getAlternate(String name) {
        if (name.contains("anniversary") || name.equals(getName())) return null;
        // Any other name maps by the no-sound marker alone: e.g. foo_nosound becomes
        // christmas_nosound, foo becomes christmas.
        if (name.contains("_nosound"))
            name = "christmas" + "_nosound";
        else
            name = "christmas";
        return name;
    }

    @Override
    public boolean isActive() {
        Calendar cal = Calendar.getInstance();
        int mm = cal.get(Calendar.MONTH);
        int dd = cal.get(Calendar.DAY_OF_MONTH);
        return ((mm == Calendar.DECEMBER)
                && ((dd == 24) || (dd == 25)));
    }

}
