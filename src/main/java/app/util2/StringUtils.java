package app.util2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * String helpers that accept null.
 */
public abstract class StringUtils {

    /**
     * The pieces of str between the separators, empty pieces left out; none for a null str.
     */
    public static List<String> split(String str, String separator) {
        List<String> pieces = new ArrayList<>();
        if (str == null) {
            return pieces;
        }
        int start = 0;
        int at;
        while ((at = str.indexOf(separator, start)) >= 0) {
            if (at > start) pieces.add(str.substring(start, at));
            start = at + separator.length();
        }
        if (start < str.length()) pieces.add(str.substring(start));
        return pieces;
    }

    /**
     * Whether str holds search, with or without regard to case; false for a null str.
     */
    public static boolean contains(String str, String search, boolean ignoreCase) {
        if (str == null) {
            return false;
        }
        if (ignoreCase) {
            return str.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT));
        }
        return str.contains(search);
    }
}
