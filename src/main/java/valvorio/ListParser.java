package valvorio;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a list value of the voice PF's variables, written as "[a,b,c]" (brackets optional),
 * into its trimmed items; null gives null and "[]" an empty list.
 */
public abstract class ListParser {

    public static List<String> parse(String value) {
        if (value == null) {
            return null;
        }
        String body = value.trim();
        if (body.startsWith("[") && body.endsWith("]")) {
            body = body.substring(1, body.length() - 1);
        }
        List<String> items = new ArrayList<>();
        if (body.trim().isEmpty()) {
            return items;
        }
        for (String item : body.split(",")) {
            items.add(item.trim());
        }
        return items;
    }
}
